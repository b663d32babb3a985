/*
 * Shows two wheel pickers for a run time in hours and minutes, seeded from the fragment arguments,
 * and writes the chosen value to the first connected BLE device. Every click and wheel touch is
 * turned into a message on UIHandler, so state changes and command stepping run through the main
 * thread's message loop. TimeData holds the last saved hour and minute, and a wheel touch that
 * differs from it enables the save button. Saving stores the selection in TimeData, sets the timer
 * value on CommandHandler, starts sending, reports event 613 to the hosting activity and pops back
 * 150 ms later. Command results come back as message 8987, and each one asks CommandHandler for
 * the next command.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnClickListener so the save, close and back images all route through one onClick; the
 * views are only wired when a device is connected at view creation.
 */
public class TimerRunTimeFragment extends Fragment implements View.OnClickListener
{
    public static final String TAG = TimerRunTimeFragment.class.getSimpleName();
    private static final boolean DEBUG = true;
    /************************************************************************************************/
    public final static int BACK_CLICKED = 1;
    /**
     * Message codes for UIHandler: 1 to 3 come from onClick, 11 comes from wheel touches, and
     * command results arrive separately under 8987.
     */
    public final static int SAVE_CLICKED = 2;
    public final static int MSG_BOX_HIDE_CLICKED = 3;
    /**
     * Sent from mItemTouchListener when a wheel's selection differs from TimeData; the handler
     * reacts by turning the save button blue.
     */
    public static final int LOOP_VIEW_COULD_SAVE = 11;
    /************************************************************************************************/
    private static final int DEFAULT_TIME_VALUE = 0;
    /**
     * Bundle keys for the newInstance arguments, reused as the keys of TimeData.
     */
    private static final String HOURS_TAG = "Hours";
    private static final String MINUTE_TAG = "Minute";
    /************************************************************************************************/
    private HashMap<String, Integer> TimeData;
    /************************************************************************************************/
    private TextView vTitleTV, vMsgBoxTV, vHourTV;
    private ImageView vMsgBoxHideIV, vSaveBtnIV, vBackIV;
    private LoopView vHourLV, vMinuteLV, vMaskLV;
    private RelativeLayout vMsgBoxRL, vFatherRL;
    /************************************************************************************************/
    private final List<String> HourList = PickViewList.SetTime(true, 5);
    /**
     * The wheel's selected index, not the item text, is what gets stored and sent, so a saved
     * value equals its position in these lists.
     */
    private final List<String> MinuteList = PickViewList.SetTime(true, 59);
    /************************************************************************************************/
    private CommandHandler mCommandHandler;
    private BLEDevice CurrentDevice;
    private DeviceHandler mDeviceHandler;
    /**
     * Created in the constructor and kept for the fragment's lifetime; it holds the fragment only
     * through a weak reference.
     */
    private UIHandler mUIHandler;
    private DBHandler mDBHandler;
    /************************************************************************************************/
    public static TimerRunTimeFragment newInstance(int hour, int minutes)
    {
        // Hour and minute are wheel positions; onCreate copies them into TimeData and DeclareUI
        // uses them as the initial wheel positions.
        TimerRunTimeFragment fragment = new TimerRunTimeFragment();
        Bundle args = new Bundle();
        args.putInt(HOURS_TAG, hour);
        args.putInt(MINUTE_TAG, minutes);
        fragment.setArguments(args);
        return fragment;
    }
    /************************************************************************************************/
    public TimerRunTimeFragment()
    {
        // TimeData and the handler are created here, before any lifecycle callback, so onCreate
        // can fill TimeData straight away.
        TimeData = new HashMap<>();
        mUIHandler = new UIHandler(this);
    }

    /************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments both values fall back to 0, so each wheel starts at its first item.
        if(getArguments()!=null)
        {
            TimeData.put(HOURS_TAG,getArguments().getInt(HOURS_TAG));
            TimeData.put(MINUTE_TAG, getArguments().getInt(MINUTE_TAG));
        }
        else
        {
            Log.e(TAG, "onCreate: Arguments is null");
            TimeData.put(HOURS_TAG,DEFAULT_TIME_VALUE);
            TimeData.put(MINUTE_TAG, DEFAULT_TIME_VALUE);
        }
    }

    /************************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pickview_hour_min_type_without_off, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();   /* init */
        mDBHandler = DBHandler.Instance();
        // When nothing is connected, initUI is skipped: no views are looked up and no listeners
        // are set, so nothing on the screen reacts to taps.
        if (mDeviceHandler.getConnectedDevices().size() == 0)
        {
            /* error, do nothing and return*/
            return view;
        }
        // Only the first connected device becomes the command target.
        CurrentDevice = mDeviceHandler.getConnectedDevices().get(0);
        initUI(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {super.onAttach(context);}

    @Override
    public void onDetach() {super.onDetach();}

    /************************************************************************************************/
    @Override
    public void onClick(View view)
    {
        // Each click only posts a message; the work itself runs later in UIHandler.handleMessage.
        switch (view.getId())
        {
            case R.id.hour_minute_type_without_off_Btn:
                if(DEBUG) Log.e(TAG, "Save Clicked");
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.hour_minute_type_without_off_X_IV:
                if(DEBUG) Log.e(TAG, "MsgBox Hide Clicked ");
                mUIHandler.obtainMessage(MSG_BOX_HIDE_CLICKED).sendToTarget();
                break;
            case R.id.hour_minute_type_without_off_go_back_IV:
                if(DEBUG) Log.e(TAG, "BACK Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
        }
    }

    /************************************************************************************************/
    private void DeclareUI(View view)
    {
        vMsgBoxRL = (RelativeLayout) view.findViewById(R.id.hour_minute_type_without_off_info_RL);
        vTitleTV = (TextView) view.findViewById(R.id.hour_minute_type_without_off_head_TV);
        vHourTV = (TextView) view.findViewById(R.id.hour_minute_type_without_off_time_picker_hour_text_LV);
        // getString needs an attached activity; without one the title keeps its inflated text.
        if (getActivity()!=null) vTitleTV.setText(getString(R.string.run_time));
        vMsgBoxTV = (TextView) view.findViewById(R.id.hour_minute_type_without_off_info_TV);
        vMsgBoxHideIV = (ImageView) view.findViewById(R.id.hour_minute_type_without_off_X_IV);
        vMsgBoxHideIV.setOnClickListener(this);
        vSaveBtnIV = (ImageView) view.findViewById(R.id.hour_minute_type_without_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // Starts unclickable, but initUI calls SaveBtnTurnBlue right after DeclareUI, so the
        // button is enabled and blue when the screen appears.
        vSaveBtnIV.setClickable(false);
        vBackIV = (ImageView) view.findViewById(R.id.hour_minute_type_without_off_go_back_IV);
        vBackIV.setOnClickListener(this);
        vMaskLV = (LoopView) view.findViewById(R.id.hour_minute_type_without_off_time_picker_mask_LV);
        vMaskLV.setItems();

        vHourLV = (LoopView) view.findViewById(R.id.hour_minute_type_without_off_time_picker_hour_LV);
        vHourLV.setItems(HourList);
        vHourLV.setTextSize(20);
        // onCreate runs before onCreateView, so TimeData already holds both keys and these gets
        // unbox without a null.
        vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
        vHourLV.setOnItemTouchListener(mItemTouchListener);

        vMinuteLV = (LoopView) view.findViewById(R.id.hour_minute_type_without_off_time_picker_minute_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setTextSize(20);
        vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
        vMinuteLV.setOnItemTouchListener(mItemTouchListener);
    }

    /************************************************************************************************/
    private void initUI(View view)
    {
        DeclareUI(view);
        SaveBtnTurnBlue();
        // Sets the singular or plural unit label for the initial hour.
        HourJudgement(TimeData.get(HOURS_TAG));
    }

    /************************************************************************************************/
    private void SendCommand() { mCommandHandler.startActions(CurrentDevice, mUIHandler); }
    /************************************************************************************************/
    private void HourJudgement(int GetHour)
    {
        // getString needs an activity; a touch arriving after detach leaves the label unchanged.
        if (getActivity() == null) return;
        if (DEBUG) Log.e(TAG, "HourJudgement: get item is :" + vHourLV.getSelectedItem());
        // Hours 0 and 1 get the singular label, 2 and above the plural one; for example GetHour 1
        // gives hour and GetHour 3 gives hours.
        if (GetHour < 2)
            vHourTV.setText(getString(R.string.hour));
        else
            vHourTV.setText(getString(R.string.hours));
    }

    /************************************************************************************************/
    private void SaveBtnTurnBlue()
    {
        // Called once at setup and again whenever a LOOP_VIEW_COULD_SAVE message arrives.
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    /************************************************************************************************/
    private void SaveBtnTurnGray()
    {
        // Gray and unclickable, so a second save tap is not taken while the command and the
        // delayed back navigation are pending.
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }

    /************************************************************************************************/
    private void SaveClickedEvent()
    {
        if (getActivity()==null)return;
        getRunTimeString(vHourLV.getSelectedItem(), vMinuteLV.getSelectedItem());
        // If the device disconnected since the view was created, nothing is stored or sent and the
        // button stays enabled.
        if (mDeviceHandler.getConnectedDevices().size() == 0) return;
        SaveBtnTurnGray();
        int save_hour_value = vHourLV.getSelectedItem();
        int save_minute_value = vMinuteLV.getSelectedItem();
        TimeData.put(HOURS_TAG,save_hour_value);
        TimeData.put(MINUTE_TAG, save_minute_value);
        // Pending actions are ended before the new timer value is set on CommandHandler, and
        // sending starts only afterwards through sendRunnable.
        mCommandHandler.endActions();
        mCommandHandler.setTimerRunTime(save_hour_value, save_minute_value);
        // Posted rather than called, so startActions runs on a later loop pass; its results come
        // back to mUIHandler as message 8987.
        mUIHandler.post(sendRunnable);
        ((FragmentInterface.autoEventListener)getActivity()).AutoListenerEvent(613);
        // Popping back waits 150 ms, so the send posted just before runs first; it reuses the same
        // BACK_CLICKED path as the back button.
        mUIHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
            }
        },150);
    }

    /************************************************************************************************/
    private String getRunTimeString(int hours, int minutes)
    {
        // Returns null without an activity, because the unit labels come from resources.
        if (getActivity()==null)return null;
        String hours_string = "";
        String minutes_string = "";
        // A zero part stays empty and the parts are joined with one space: hours 2 and minutes 15
        // give "2 hours 15 min", hours 2 and minutes 0 give "2 hours " with a trailing space, and
        // hours 0 and minutes 5 give " 5 min" with a leading space.
        if (hours != 0) hours_string = hours + " " + getString(R.string.hours);
        if (minutes != 0) minutes_string = minutes + " " + getString(R.string.min);
        String result_string = hours_string + " " + minutes_string;
        // Both zero would leave a lone space, so the result is replaced with "0" and the minute
        // label.
        if (hours == 0 & minutes == 0)
        {
            result_string = minutes + " " + getString(R.string.min);
        }
        return result_string;
    }

    /************************************************************************************************/
    private void BackToLastFragment(){if (!isAdded()) return; getFragmentManager().popBackStackImmediate();}
    /************************************************************************************************/
    private void MsgBoxHideEvent(){this.vMsgBoxRL.setVisibility(View.GONE);}

    /************************************************************************************************/
    private static class UIHandler extends Handler
    {
        /**
         * The weak reference lets the fragment be collected while messages are still queued; a
         * cleared reference makes handleMessage drop the message.
         */
        private WeakReference<TimerRunTimeFragment> mFragment;
        UIHandler(TimerRunTimeFragment fragment) { mFragment = new WeakReference<>(fragment);}

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            TimerRunTimeFragment fragment_ui = mFragment.get();
            if (fragment_ui == null) return;
            if (DEBUG) Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what)
            {
                case BACK_CLICKED:
                    fragment_ui.BackToLastFragment();
                    break;
                case SAVE_CLICKED:
                    fragment_ui.SaveClickedEvent();
                    break;
                case MSG_BOX_HIDE_CLICKED:
                    fragment_ui.MsgBoxHideEvent();
                    break;
                case LOOP_VIEW_COULD_SAVE:
                    fragment_ui.SaveBtnTurnBlue();
                    break;
                // Messages with this code are expected to carry a CommandAction in obj; any other
                // object would fail the cast.
                case 8987:
                    CommandAction mCommand = (CommandAction) msg.obj;
                    // The branches for each action type do nothing on success; only moving to the
                    // next command matters here.
                    if (mCommand.isSuccess)
                    {
                        if (mCommand.action.equals(CommandAction.actionType.WRITE))
                        {
                        }
                        else if (mCommand.action.equals(CommandAction.actionType.NOTIFY))
                        {
                        }
                        else if (mCommand.action.equals(CommandAction.actionType.READ))
                        {
                        }
                    }
                    // Called whether or not the command succeeded, so a failure does not stop the
                    // queue; each result message advances the command sequence by one step.
                    fragment_ui.mCommandHandler.doNextCommand(fragment_ui.mUIHandler);
                    break;
            }
        }
    }

    /************************************************************************************************/
    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener()
    {
        public void onItemTouch()
        {
            // The Integer from TimeData is unboxed, so values are compared, not references. Either
            // wheel differing posts LOOP_VIEW_COULD_SAVE, and one touch may post two; turning a
            // wheel back to the saved value does not gray the button again.
            if (TimeData.get(HOURS_TAG)!=vHourLV.getSelectedItem())
            {
                Log.e(TAG, "onItemTouch: Hour On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else {
                Log.e(TAG, "onItemTouch: hour same value");
            }
            // The unit label follows the current hour selection on every touch, before the minute
            // check.
            HourJudgement(vHourLV.getSelectedItem());
            if(TimeData.get(MINUTE_TAG)!=vMinuteLV.getSelectedItem())
            {
                Log.e(TAG, "onItemTouch: Minute On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else {
                Log.e(TAG, "onItemTouch: minute same value");
            }
        }
    };
    /************************************************************************************************/
    private Runnable sendRunnable = new Runnable()
    {
        // Wraps SendCommand so SaveClickedEvent can post it to mUIHandler.
        public void run() { SendCommand(); }
    };
    /************************************************************************************************/

}
