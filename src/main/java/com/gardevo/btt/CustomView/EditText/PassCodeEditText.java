/*
 * Edit text that tells a registered listener when the user presses Enter or releases Back before
 * the input method handles it; the code treats both as the soft keyboard being hidden.
 * KeyBoardHideEvent sets the listener, and with none set both paths only log.
 */
package com.gardevo.btt.CustomView.EditText;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.gardevo.btt.FragmentInterface;

public class PassCodeEditText extends android.support.v7.widget.AppCompatEditText {
    private static final String TAG=PassCodeEditText.class.getSimpleName();
    /**
     * Shared by both key handlers; stays null until KeyBoardHideEvent is called.
     */
    private FragmentInterface.softKeyBoardListener mHideListener;
    public PassCodeEditText(Context context) {
        super(context);
    }
    public PassCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void KeyBoardHideEvent(FragmentInterface.softKeyBoardListener listener){
        mHideListener=listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of Back counts, so one press notifies once instead of on both down and
        // up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Log.e(TAG, "onKeyPreIme: key down:"  );
            super.onKeyPreIme(keyCode, event);
            if(mHideListener!=null){
                mHideListener.softKeyBoardEvent();
            }else{
                Log.e(TAG, "onKeyDown: null object" );
            }
            // Returning false leaves the event unconsumed, so the input method and the system
            // still process Back and close the keyboard.
            return false;
        }
        return super.onKeyPreIme(keyCode,event);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            // Enter notifies on key down, then continues to the default handling below, so the
            // edit text still receives the key.
            case KeyEvent.KEYCODE_ENTER:
                Log.e(TAG, "onKeyDown: hide" );
                if(mHideListener!=null){
                    mHideListener.softKeyBoardEvent();
                }else{
                    Log.e(TAG, "onKeyDown: null object" );
                }
        }

        return super.onKeyDown(keyCode, event);
    }
}
