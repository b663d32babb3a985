/*
 * Shows a day picker for the rain delay setting and, after the user confirms, sends the value to
 * the first connected device. Clicks and picker touches become UIHandler messages, so they run in
 * queue order on the handler's thread. TimeData keeps the last saved day, and picker touches are
 * compared against it to re-enable saving. A confirmed save grays the button, stores the new day,
 * queues the rain delay command through CommandHandler, notifies the host activity and pops the
 * fragment 150 ms later. UIHandler also handles messages carrying a CommandAction, asking
 * CommandHandler for the next command after each one.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class TimerRainDelayFragment extends Fragment implements View.OnClickListener {

    private static final boolean DEBUG = true;
    private static final String DAY_TAG = "day";

    public static final String TAG = "TimerRainDelayFragment";

    /**
     * Day used when the fragment is created without arguments.
     */
    private static final int DEFAULT_TIME_VALUE = 0;

    /**
     * Message codes handled by UIHandler; LOOP_VIEW_COULD_SAVE is sent when the picker moves off
     * the saved day.
     */
    public static final int BACK_CLICKED = 1;
    public static final int SAVE_CLICKED = 2;
    public static final int MSG_BOX_HIDE_CLICKED = 3;
    public static final int LOOP_VIEW_COULD_SAVE = 11;

    private ImageView vBackIV;
    private ImageView vSaveBtnIV;
    private ImageView vMsgBoxHideIV;


    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBHandler;

    /**
     * Holds the saved day under DAY_TAG; it is set in onCreate and updated on a confirmed save.
     */
    private HashMap<String, Integer> TimeData = new HashMap<>();

    private TextView vMsgBoxTV;
    private TextView vTitleTV;
    private TextView vPickerText;

    private RelativeLayout vMsgBoxRL;

    private LoopView vMaskLV;
    private LoopView vDayLV;

    private BLEDevice CurrentDevice;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    private UIHandler mUIHandler = new UIHandler(this);

    private final List<String> DayList = PickViewList.SetTime(true, 7);

    /**
     * Defers startActions until after the dialog callback that posts it has returned.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    /**
     * Stores the day in the arguments, so it survives the framework recreating the fragment and
     * reaches onCreate.
     */
    public static TimerRainDelayFragment newInstance(int Day){
        TimerRainDelayFragment mTimerRainDelayFragment = new TimerRainDelayFragment();
        Bundle mBundle = new Bundle();
        mBundle.putInt(DAY_TAG, Day);
        mTimerRainDelayFragment.setArguments(mBundle);
        return mTimerRainDelayFragment;
    }

    /**
     * TimeData is filled here, before onCreateView, because DeclareUI reads the day to set the
     * label and the initial position.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            int Day = getArguments().getInt(DAY_TAG);
            TimeData.put(DAY_TAG, Day);
        }else{
            Log.e(TAG, "onCreate: Arguments is null");
            TimeData.put(DAY_TAG, DEFAULT_TIME_VALUE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.pickview_day_type_without_off, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no device connected, the layout is returned unwired: no listeners are set and
        // CurrentDevice stays null, so nothing on the screen responds.
        if(mDeviceHandler.getConnectedDevices().size() == 0){
            return mView;
        }
        // Only the first connected device is targeted, fixed when the view is created.
        CurrentDevice = mDeviceHandler.getConnectedDevices().get(0);

        initUI(mView);

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Clicks are turned into messages instead of being handled here, so save, back and hide run in
     * queue order with the other handler messages.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.day_type_without_off_go_back_IV:
                if(DEBUG)Log.e(TAG,"BACK Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            case R.id.day_type_without_off_Btn:
                if(DEBUG)Log.e(TAG,"Save Clicked");
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.day_type_without_off_X_IV:
                if(DEBUG)Log.e(TAG,"MsgBox Hide Clicked");
                mUIHandler.obtainMessage(MSG_BOX_HIDE_CLICKED).sendToTarget();
                break;
        }
    }

    private void DeclareUI(View View){
        vMsgBoxRL = (RelativeLayout) View.findViewById(R.id.day_type_without_off_info_RL);
        vMsgBoxTV = (TextView) View.findViewById(R.id.day_type_without_off_info_TV);

        vTitleTV = (TextView) View.findViewById(R.id.day_type_without_off_head_TV);
        if(getActivity() != null)
            vTitleTV.setText(getString(R.string.rain_delay));

        vPickerText = (TextView) View.findViewById(R.id.day_type_without_off_time_picker_day_text_LV);

        vMsgBoxHideIV = (ImageView) View.findViewById(R.id.day_type_without_off_X_IV);
        vMsgBoxHideIV.setOnClickListener(this);

        vSaveBtnIV = (ImageView) View.findViewById(R.id.day_type_without_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // Disabled here, but initUI enables it right after, so the button starts clickable and
        // blue.
        vSaveBtnIV.setClickable(false);

        vBackIV = (ImageView) View.findViewById(R.id.day_type_without_off_go_back_IV);
        vBackIV.setOnClickListener(this);

        vMaskLV = (LoopView) View.findViewById(R.id.day_type_without_off_time_picker_mask_LV);
        vMaskLV.setItems();

        vDayLV = (LoopView) View.findViewById(R.id.day_type_without_off_time_picker_day_LV);
        vDayLV.setItems(DayList);
        // Singular label for 0 or 1, plural for 2 and up; for example, 3 gives the days label.
        if(TimeData.get(DAY_TAG) < 2){
            if(getActivity()!=null)
                vPickerText.setText(getString(R.string.day));
        }else{
            if(getActivity()!=null)
                vPickerText.setText(getString(R.string.days_lowercased));
        }
        vDayLV.setTextSize(20f);
        vDayLV.setInitPosition(TimeData.get(DAY_TAG));
        vDayLV.setOnItemTouchListener(mItemTouchListener);
    }

    /**
     * SaveBtnTurnBlue must run after DeclareUI, which assigns vSaveBtnIV.
     */
    private void initUI(View View){
        DeclareUI(View);
        SaveBtnTurnBlue();
    }

    /**
     * Hands CommandHandler this fragment's handler, which then receives the CommandAction
     * messages.
     */
    private void SendCommand(){
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    private void SaveBtnTurnBlue(){
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray(){
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }

    /**
     * Shows a confirm dialog naming the device and the selected day; only its OK button acts, and
     * a cancel leaves the saved day and the button as they were.
     */
    private void SaveClickedEvent(){
        if (getActivity() == null) {
            return;
        }
        String Day =  vDayLV.getSelectedItem() + "";
        DialogHandler.DialogWithTitleMessage(getContext(), getString(R.string.confirm_rain_delay),
                String.format(getString(R.string.device_name_will_have_rain),
                        CurrentDevice.getDisplayName(getContext()),
                        Day),
                getString(R.string.ok),
                getString(R.string.cancel_uppercased),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rechecks the connection, since it can drop while the dialog is open; if
                        // it did, nothing is saved or sent.
                        if(mDeviceHandler.getConnectedDevices().size() == 0){
                            return;
                        }

                        // Grays out save; it turns blue again only if a later touch leaves the
                        // picker on a day other than the new one.
                        SaveBtnTurnGray();
                        int NewTime =  vDayLV.getSelectedItem();
                        TimeData.put(DAY_TAG, NewTime);

                        // Because sendRunnable is posted, startActions runs only after endActions
                        // and setTimerRainDelay have both returned.
                        mCommandHandler.endActions();
                        mCommandHandler.setTimerRainDelay(NewTime);
                        mUIHandler.post(sendRunnable);

                        ((FragmentInterface.autoEventListener)getActivity()).AutoListenerEvent(614);
                        // Pops the fragment 150 ms later through a BACK_CLICKED message, so the
                        // already posted send runs first.
                        mUIHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                            }
                        }, 150);
                    }
                },
                null);
    }

    private void BackToLastFragment(){
        // Skips the pop when the fragment is no longer added, as when the delayed back message
        // arrives after removal.
        if (!isAdded()) return;
        getFragmentManager().popBackStackImmediate();
    }

    private void MsgBoxHideEvent(){
        vMsgBoxRL.setVisibility(View.GONE);
    }

    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            // The boxed day is unboxed for this test, so values are compared; any touch ending on
            // a day other than the saved one re-enables save.
            if(TimeData.get(DAY_TAG) != vDayLV.getSelectedItem()){
                if(DEBUG)Log.e(TAG, "onItemTouch: Day On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else{
                if(DEBUG)Log.e(TAG, "onItemTouch: Day same value");
            }
            // getString needs an attached fragment, so the label is left unchanged once detached.
            if(getActivity() == null) return;
            if(vDayLV.getSelectedItem() < 2){
                vPickerText.setText(getString(R.string.day));
            }else{
                vPickerText.setText(getString(R.string.days_lowercased));
            }
        }
    };

    /**
     * Static and holding the fragment weakly, so queued or delayed messages don't keep a removed
     * fragment in memory; once it is collected, its messages are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<TimerRainDelayFragment> mFragment;

        UIHandler(TimerRainDelayFragment Fragment){
            mFragment = new WeakReference<>(Fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TimerRainDelayFragment fragment = mFragment.get();
            if(fragment == null) return;
            if (DEBUG)
                Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what){
                // Messages with this code carry a CommandAction in obj; the next command is
                // requested whether or not this one succeeded.
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;
                    if(action.isSuccess){
                        action.action.equals(CommandAction.actionType.WRITE);
                        action.action.equals(CommandAction.actionType.NOTIFY);
                        action.action.equals(CommandAction.actionType.READ);
                    }
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case MSG_BOX_HIDE_CLICKED:
                    fragment.MsgBoxHideEvent();
                    break;
                case LOOP_VIEW_COULD_SAVE:
                    fragment.SaveBtnTurnBlue();
                    break;
            }
        }
    }
}
