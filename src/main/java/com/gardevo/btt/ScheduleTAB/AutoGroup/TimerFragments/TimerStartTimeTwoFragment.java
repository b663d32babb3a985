/*
 * Shows three LoopView wheels (hour, minute, AM/PM) for the timer's second start time and writes
 * the chosen time to the first connected BLE device through CommandHandler. onCreate stores the
 * initial wheel positions in TimeData, and onCreateView builds the UI only when a device is
 * connected. Clicks and wheel touches post codes to UIHandler, which calls back into the fragment
 * on the main thread. Save and off both follow the same order: close the action queue, queue
 * setTimerStartTime2, post sendRunnable, send event 612 to the activity, then pop this fragment
 * 150 ms later. While the commands run, each device reply (message 8987) moves the queue on to the
 * next command.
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
import com.gardevo.btt.ScheduleTAB.AutoGroup.AutoTimerChildFragment;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.TranslateUtil;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class TimerStartTimeTwoFragment extends Fragment implements View.OnClickListener{

    static final public String TAG = TimerStartTimeTwoFragment.class.getSimpleName();

    /** Debug mode */
    private static final boolean DEBUG = true;

    /**
     * public UI Handler to transfer
     */
    public static final int BACK_CLICKED = 1;
    public static final int SAVE_CLICKED = 2;
    public static final int OFF_CLICKED = 3 ;
    /**
     * Posted by the wheel touch listener whenever a wheel differs from TimeData; it re-enables the
     * save button.
     */
    public static final int LOOP_VIEW_COULD_SAVE = 11;

    /**
     * Bundle keys
     */
    private static final String AMPM_TAG                = "AmPm";
    /**
     * These keys name the newInstance arguments and are also the keys of the TimeData map.
     */
    private static final String HOURS_TAG               = "Hours";
    private static final String MINUTE_TAG              = "Minute";

    /**
     * CONSTANT
     */
    private static final int DEFAULT_TIME_VALUE     = 0;

    /**
     * connect device
     */
    private BLEDevice CurrentDevice;
    /**
     * The three handlers are fetched as singletons in onCreateView, not in onCreate.
     */
    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBHandler;

    /**
     * handle result data
     */
    private HashMap<String, Integer> TimeData = new HashMap<>();

    /**
     * UI
     */
    // declare
    private UIHandler mUIHandler = new UIHandler(this);

    private ImageView       vBackIV;
    private TextView        vTitleTV;
    private ImageView       vSaveBtnIV;
    /**
     * The mask wheel is filled by the no-argument setItems and is never read back.
     */
    private LoopView        vMaskLV;
    private LoopView        vHourLV , vMinuteLV, vAmPmLV;
    private RelativeLayout  vOffBtnRL;

    // Data List
    private List<String> HourList = PickViewList.SetTime(false,12);
    /**
     * Wheel positions are used directly as minute values on save, so item i of this list must
     * stand for minute i.
     */
    private List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true,59);
    private List<String> AmPmList = PickViewList.SetAmPm();

    /**
     * The hours argument is one-based in 12-hour use: onCreate subtracts one to get the wheel
     * index, so hours 3 starts the wheel at position 2.
     */
    public static TimerStartTimeTwoFragment newInstance(int hours,int minute,int ampm){
        TimerStartTimeTwoFragment timerStartTimeTwoFragment = new TimerStartTimeTwoFragment();
        Bundle args =  new Bundle();
        args.putInt(HOURS_TAG,hours);
        args.putInt(MINUTE_TAG,minute);
        args.putInt(AMPM_TAG,ampm);
        timerStartTimeTwoFragment.setArguments(args);
        return timerStartTimeTwoFragment;
    }
    public TimerStartTimeTwoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, all three wheels start at position 0 and an error is logged.
        if (getArguments() != null) {
            int hours   = getArguments().getInt(HOURS_TAG) - 1;
            int minute  = getArguments().getInt(MINUTE_TAG);
            int ampm    = getArguments().getInt(AMPM_TAG);

            TimeData.put(HOURS_TAG,hours);
            TimeData.put(MINUTE_TAG,minute);
            TimeData.put(AMPM_TAG,ampm);
        } else {
            Log.e(TAG, "onCreate: Arguments are null" );
            TimeData.put(HOURS_TAG,DEFAULT_TIME_VALUE);
            TimeData.put(MINUTE_TAG,DEFAULT_TIME_VALUE);
            TimeData.put(AMPM_TAG,DEFAULT_TIME_VALUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View RootView = inflater.inflate(R.layout.pickview_am_pm_type_with_off, container, false);

        // The singletons are taken here, so they exist before any click can reach SaveClickedEvent
        // or the command callback.
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();

        boolean isConnected = mDeviceHandler.getConnectedDevices().size() != 0;

        // With no connected device, the layout is returned without initUI, so no click or touch
        // listeners are attached and none of the handlers below can be triggered.
        if (!isConnected){
            return RootView;
        }

        // Only the first entry of the connected list becomes the command target.
        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);

        initUI(RootView);

        return RootView;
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
     * button statement
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Each click only posts a message, so the real work runs on a later pass of the main
        // looper through UIHandler.
        switch (v.getId()){
            case R.id.am_pm_type_with_off_Btn:
                Log.e(TAG, "Save Clicked" );
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.am_pm_type_with_off_go_back_IV:
                Log.e(TAG, "Back Clicked" );
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            case R.id.am_pm_type_with_off_off_RL:
                Log.e(TAG, "Off Clicked " );
                // The off button is disabled before the message is posted, so a second tap cannot
                // queue another OFF command; nothing in this class re-enables it.
                vOffBtnRL.setClickable(false);
                mUIHandler.obtainMessage(OFF_CLICKED).sendToTarget();
                break;
        }
    }

    /**
     * UI Setting
     */

    private void DeclareUI(View rootView) {

        // off button
        vOffBtnRL = (RelativeLayout)rootView.findViewById(R.id.am_pm_type_with_off_off_RL);
        vOffBtnRL.setOnClickListener(this);

        // title
        vTitleTV = (TextView)rootView.findViewById(R.id.am_pm_type_with_off_head_TV);
        // getString needs an attached activity, so the title stays unset when the fragment is
        // detached.
        if(getActivity() != null){
            vTitleTV.setText(getString(R.string.start_time_2));
        }

        // save button
        vSaveBtnIV = (ImageView)rootView.findViewById(R.id.am_pm_type_with_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // The button starts unclickable here, but initUI calls SaveBtnTurnBlue right after
        // DeclareUI, so saving is enabled as soon as the view is built.
        vSaveBtnIV.setClickable(false);

        // back button
        vBackIV = (ImageView)rootView.findViewById(R.id.am_pm_type_with_off_go_back_IV);
        vBackIV.setOnClickListener(this);

        // MaskView
        vMaskLV = (LoopView)rootView.findViewById(R.id.am_pm_type_with_off_time_picker_mask_LV);
        vMaskLV.setItems();

        // HourView
        vHourLV = (LoopView)rootView.findViewById(R.id.am_pm_type_with_off_time_picker_hour_LV);
        // declare the hour data which would listing
        if (AutoTimerChildFragment.is24FormatType){
            // In 24-hour mode the list is replaced, so wheel index and hour (0 to 23) match. In
            // 12-hour mode index 0 shows hour 1, which matches the minus one in onCreate.
            HourList = PickViewList.SetTime(true,23);
        }
        // set the hour data to the pick view
        vHourLV.setItems(HourList);
        vHourLV.setIsAddLabel(false);
        vHourLV.setTextSize(20);
        // set the initial position from the stored value
        vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
        vHourLV.setOnItemTouchListener(mItemTouchListener);

        // MinuteView
        vMinuteLV = (LoopView)rootView.findViewById(R.id.am_pm_type_with_off_time_picker_minute_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setIsAddLabel(false);
        vMinuteLV.setTextSize(20);
        vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
        vMinuteLV.setOnItemTouchListener(mItemTouchListener);

        // AmPmView
        vAmPmLV = (LoopView)rootView.findViewById(R.id.am_pm_type_with_off_time_picker_am_pm_LV);
        if (AutoTimerChildFragment.is24FormatType){
            // The AM/PM wheel is hidden but still filled and read on save; its value is not used
            // in the 24-hour conversion.
            vAmPmLV.setVisibility(View.GONE);
        }
        vAmPmLV.setItems(AmPmList);
        vAmPmLV.setTextSize(20);
        vAmPmLV.setIsSetValueToLeft(true);
        // Looping is turned off, so the two AM/PM entries do not wrap around.
        vAmPmLV.setLoop(false);
        vAmPmLV.setIsAddLabel(false);
        vAmPmLV.setInitPosition(TimeData.get(AMPM_TAG));
        vAmPmLV.setOnItemTouchListener(mItemTouchListener);
    }

    private void initUI(View rootView){
        DeclareUI(rootView);
        // Saving is allowed at once, even before any wheel is touched.
        SaveBtnTurnBlue();
    }

    /**
     * start sending the queued commands to the current device
     */
    private void SendCommand(){
        // mUIHandler is passed as the reply target; each command result comes back as message
        // 8987.
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    private void SaveBtnTurnBlue(){
        vSaveBtnIV.setClickable(true);
        // ContextCompat.getColor needs getContext, so this must run while the fragment is
        // attached.
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray(){
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.btn_gray_background));
    }

    private void SaveClickedEvent(){
        // Resources and the activity listener below need an attached activity.
        if (getActivity() == null){
            return;
        }

        boolean isRLTReadable = getResources().getBoolean(R.bool.isRtl);

        // Adds one to the hour index to get the displayed 12-hour value, e.g. index 6 gives hour
        // 7.
        getAmPmString(vHourLV.getSelectedItem()+1, vMinuteLV.getSelectedItem(),vAmPmLV.getSelectedItem(), isRLTReadable);

        // Checked before any state changes, so a disconnected save leaves TimeData and the button
        // colour as they were.
        boolean isConnected = mDeviceHandler.getConnectedDevices().size() != 0;
        if (!isConnected){
            //Todo Send alert that show user device disconnect
            return;
        }

        // Graying the button blocks repeat saves until a wheel touch posts LOOP_VIEW_COULD_SAVE.
        SaveBtnTurnGray();

        int hour    = vHourLV.getSelectedItem();
        int minute  = vMinuteLV.getSelectedItem();
        int ampm    = vAmPmLV.getSelectedItem();

        // TimeData now holds the saved positions, so later wheel touches are compared against what
        // was sent.
        TimeData.put(HOURS_TAG,hour);
        TimeData.put(MINUTE_TAG,minute);
        TimeData.put(AMPM_TAG,ampm);

        // In 24-hour mode the index already is the hour; otherwise the 12-hour index and the AM/PM
        // index are converted by TranslateUtil.
        int hour24 =AutoTimerChildFragment.is24FormatType ? hour : TranslateUtil.parse12TypeTo24(hour,ampm);

        // Order matters: the queue is ended, the new command is queued with off=false, and
        // sendRunnable starts it on a later looper pass, after the command is already queued.
        mCommandHandler.endActions();
        mCommandHandler.setTimerStartTime2(hour24,minute,false);
        mUIHandler.post(sendRunnable);

        ((FragmentInterface.autoEventListener)getActivity()).AutoListenerEvent(612);

        // BACK_CLICKED is posted after 150 ms rather than sent straight away; BackToLastFragment
        // then checks isAdded.
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
            }
        },150);
    }

    /**
     * Builds a display string. For hour 7, minute 5 and AmPm 1 it gives "7 : 05" plus the PM
     * string, or "05 : 7" plus PM when isRtl is set. It returns the off string when hour and
     * minute are both 255, and null when detached.
     */
    private String getAmPmString(int hour, int minute, int AmPm,boolean isRtl){

        if (getActivity() == null){
            return null;
        }

        String amPm = "";
        // Any value other than 1 counts as AM.
        if (AmPm == 1){
            amPm = getString(R.string.pm);
        }else {
            amPm = getString(R.string.am);
        }

        String minuteString = "";
        // Minutes below ten get a leading zero: 5 becomes "05", 12 stays "12".
        if (minute >= 10){
            minuteString = minute + "";
        }else {
            minuteString = 0 + "" + minute;
        }

        String result;

        if (isRtl) {
            result = minuteString + " : " + hour + " " + amPm;
        }else {
            result = hour + " : " + minuteString + " "  + amPm;
        }

        return IsAmPmTypeOff(hour,minute) ? getString(R.string.off) : result;
    }

    /**
     * Same send sequence as SaveClickedEvent but with off=true. It has no connection check, leaves
     * TimeData unchanged and does not gray the save button.
     */
    private void OffClickedEvent(){

        int hour    = vHourLV.getSelectedItem();
        int minute  = vMinuteLV.getSelectedItem();
        int ampm    = vAmPmLV.getSelectedItem();
        int hour24  = AutoTimerChildFragment.is24FormatType ? hour : TranslateUtil.parse12TypeTo24(hour,ampm);

        mCommandHandler.endActions();
        mCommandHandler.setTimerStartTime2(hour24,minute,true);
        mUIHandler.post(sendRunnable);

        ((FragmentInterface.autoEventListener)getActivity()).AutoListenerEvent(612);

        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
            }
        },150);

    }

    private void BackToLastFragment(){
        // A delayed BACK_CLICKED can arrive after the fragment has been removed; isAdded stops
        // popBackStackImmediate in that case.
        if (!isAdded()) return;
        getFragmentManager().popBackStackImmediate();
    }


    /**
     * The time counts as off when both hour and minute are 255
     * @param hour
     * @param minute
     * @return
     */
    private boolean IsAmPmTypeOff(int hour , int minute){
        // Both values must be 255: hour 255 with minute 0 returns false.
        if (hour == 255){
            return minute == 255;
        }
        return false;
    }

    /**
     * Runnable that sends the commands
     */
    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through mUIHandler.post, after the command queued just
            // before it.
            SendCommand();
        }
    };

    /**
     * Static, and holding only a weak reference, so pending or delayed messages do not keep a
     * removed fragment reachable.
     */
    private static class UIHandler extends Handler {

        private WeakReference<TimerStartTimeTwoFragment> mFragment;

        UIHandler(TimerStartTimeTwoFragment aFragment) {
            super();
            mFragment = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TimerStartTimeTwoFragment fragment = mFragment.get();

            // Once the fragment has been garbage-collected, any queued message is dropped.
            if (fragment == null) {
                return;
            }

            if (DEBUG) {
                Log.e(TAG, "STATE:"+msg.what);
            }

            switch (msg.what) {
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
                case OFF_CLICKED:
                    fragment.OffClickedEvent();
                    break;
                case LOOP_VIEW_COULD_SAVE:
                    fragment.SaveBtnTurnBlue();
                    break;
                case 8987:
                    // command callback

                    CommandAction readCommand = (CommandAction)msg.obj;
                    if (readCommand.isSuccess){
                        readCommand.action.equals(CommandAction.actionType.WRITE);
                        readCommand.action.equals(CommandAction.actionType.NOTIFY);
                        readCommand.action.equals(CommandAction.actionType.READ);
                    }
                    // The next queued command is requested whatever isSuccess is, so one failed
                    // reply does not stall the queue.
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;

                default:
                    break;
            }
        }
    }

    /* ===== item touch listener ===== */
    private LoopView.itemTouchListener mItemTouchListener= new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {

            // The Integer from TimeData is unboxed for the comparison. Each wheel that differs
            // posts its own message, so one touch can post up to three; each one re-enables
            // saving.
            if (TimeData.get(HOURS_TAG) !=  vHourLV.getSelectedItem()){
                Log.e(TAG, "onItemTouch: Hour On Touch" );
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else {
                Log.e(TAG, "onItemTouch: hour same value" );
            }

            if (TimeData.get(MINUTE_TAG) !=  vMinuteLV.getSelectedItem()){
                Log.e(TAG, "onItemTouch: minute On Touch" );
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else {
                Log.e(TAG, "onItemTouch: minute same value" );
            }

            if (TimeData.get(AMPM_TAG) !=  vAmPmLV.getSelectedItem()){
                Log.e(TAG, "onItemTouch: ampm On Touch" );
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else {
                Log.e(TAG, "onItemTouch: ampm same value" );
            }
        }
    };

}
