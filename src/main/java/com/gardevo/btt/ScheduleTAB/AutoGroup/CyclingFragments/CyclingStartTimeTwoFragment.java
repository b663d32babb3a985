/*
 * Shows a picker for the second cycling start time, with hour, minute and AM/PM wheels and Back,
 * Save and Off buttons. Clicks and wheel touches are not handled in place; they are posted as
 * message codes to UIHandler, which calls back into the fragment. TimeData holds the picker
 * positions: onCreate seeds it from the arguments, DeclareUI reads it for the initial wheel
 * positions, and the touch listener compares against it. Save and Off convert the chosen time to
 * 24-hour form, queue a start/end pair on CommandHandler, post sendRunnable to start sending to
 * the first connected device, and then notify the activity.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.gardevo.btt.ScheduleTAB.AutoGroup.AutoCyclingChildFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingInterface.PickViewDataGetter;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.TranslateUtil;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Implements PickViewDataGetter so another fragment can read this screen's current wheel positions
 * through getPickViewData.
 */
public class CyclingStartTimeTwoFragment extends Fragment implements View.OnClickListener, PickViewDataGetter {
    public static final String TAG = "CyclingStartTimeTwoFragment";
    private static final boolean DEBUG = true;

    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBHandler;
    private BLEDevice CurrentDevice;

    /**
     * Maps the six tag keys to zero-based picker positions. Save overwrites only the three start
     * keys, so the end keys keep their onCreate values for the life of the fragment.
     */
    private HashMap<String, Integer> TimeData = new HashMap<>();

    private RelativeLayout vOffBtnRL;
    private TextView vTitleTV;
    private ImageView vBackIV;
    private ImageView vSaveBtnIV;
    private LoopView vHourLV;
    private LoopView vMinuteLV;
    private LoopView vAmPmLV;
    private LoopView vMaskLV;

    /**
     * These are the 12-hour defaults; DeclareUI replaces HourList before use when
     * AutoCyclingChildFragment.is24FormatType is set.
     */
    private List<String> HourList = PickViewList.SetTime(false, 12);
    private List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true, 59);
    private List<String> AmPmList = PickViewList.SetAmPm();

    private static final String HOURS_TAG = "Hours";
    private static final String MINUTE_TAG = "Minute";
    private static final String AMPM_TAG = "AmPm";

    private static final String ENDTIME_HOURS_TAG = "EndTimeHours";
    private static final String ENDTIME_MINUTE_TAG = "EndTimeMinute";
    private static final String ENDTIME_AMPM_TAG = "EndTimeAmPm";

    private static final int DEFAULT_TIME_VALUE = 0;
    /**
     * Message codes shared by onClick, the touch listener and UIHandler; they must stay distinct
     * from each other and from the 8987 code that UIHandler also handles.
     */
    public static final int BACK_CLICKED = 1;
    public static final int SAVE_CLICKED = 2;
    public static final int OFF_CLICKED = 3;
    public static final int LOOP_VIEW_COULD_SAVE = 11;

    /**
     * Created during field initialisation, so the handler binds to the Looper of the thread that
     * constructs the fragment.
     */
    private UIHandler mUIHandler = new UIHandler(this);

    public CyclingStartTimeTwoFragment() { }

    /**
     * Stores all six values in the argument bundle so they come back if the fragment is recreated.
     * Hour arguments are treated as one-based, because onCreate subtracts one from them.
     */
    public static CyclingStartTimeTwoFragment newInstance(int Hours, int Minute, int Am_Pm,
                                                          int Hours_End, int Minute_End, int Am_Pm_End) {

        CyclingStartTimeTwoFragment fragment = new CyclingStartTimeTwoFragment();
        Bundle args = new Bundle();
        args.putInt(HOURS_TAG, Hours);
        args.putInt(MINUTE_TAG, Minute);
        args.putInt(AMPM_TAG, Am_Pm);

        args.putInt(ENDTIME_HOURS_TAG, Hours_End);
        args.putInt(ENDTIME_MINUTE_TAG, Minute_End);
        args.putInt(ENDTIME_AMPM_TAG, Am_Pm_End);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int Hours;
        int Minute;
        int AmPm;
        int Hours_End;
        int Minute_End;
        int AmPm_End;
        if (getArguments() != null) {
            // Hours are stored as zero-based picker positions
            Hours = getArguments().getInt(HOURS_TAG) - 1;
            Minute = getArguments().getInt(MINUTE_TAG);
            AmPm = getArguments().getInt(AMPM_TAG);

            Hours_End = getArguments().getInt(ENDTIME_HOURS_TAG) - 1;
            Minute_End = getArguments().getInt(ENDTIME_MINUTE_TAG);
            AmPm_End = getArguments().getInt(ENDTIME_AMPM_TAG);

            // For example, a start Hours argument of 3 is stored as position 2, and DeclareUI
            // later passes that to setInitPosition.
            TimeData.put(HOURS_TAG, Hours);
            TimeData.put(MINUTE_TAG, Minute);
            TimeData.put(AMPM_TAG, AmPm);

            TimeData.put(ENDTIME_HOURS_TAG, Hours_End);
            TimeData.put(ENDTIME_MINUTE_TAG, Minute_End);
            TimeData.put(ENDTIME_AMPM_TAG, AmPm_End);
        } else {
            if (DEBUG) Log.e(TAG, "onCreate: Arguments are null");
            // Without arguments all six values are 0 with no subtraction, so every wheel starts at
            // its first entry.
            Hours = DEFAULT_TIME_VALUE;
            Minute = DEFAULT_TIME_VALUE;
            AmPm = DEFAULT_TIME_VALUE;

            Hours_End = DEFAULT_TIME_VALUE;
            Minute_End = DEFAULT_TIME_VALUE;
            AmPm_End  = DEFAULT_TIME_VALUE;

            TimeData.put(HOURS_TAG, Hours);
            TimeData.put(MINUTE_TAG, Minute);
            TimeData.put(AMPM_TAG, AmPm);

            TimeData.put(ENDTIME_HOURS_TAG, Hours_End);
            TimeData.put(ENDTIME_MINUTE_TAG, Minute_End);
            TimeData.put(ENDTIME_AMPM_TAG, AmPm_End);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pickview_am_pm_type_with_off, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no connected device, initUI is skipped, so no listeners are attached and every view
        // field and CurrentDevice stay null.
        if(mDeviceHandler.getConnectedDevices().size() == 0) {
            return view;
        }
        // Only the first connected device becomes the target for the commands sent from this
        // screen.
        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        initUI(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Each click only posts a message, so the real work runs in UIHandler after this callback
        // returns.
        switch (v.getId()) {
            case R.id.am_pm_type_with_off_go_back_IV:
                if(DEBUG) Log.e(TAG, "Back clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            case R.id.am_pm_type_with_off_Btn:
                if(DEBUG) Log.e(TAG, "Save clicked");
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.am_pm_type_with_off_off_RL:
                if(DEBUG) Log.e(TAG, "Off clicked ");
                mUIHandler.obtainMessage(OFF_CLICKED).sendToTarget();
                break;
            default:
                break;
        }
    }

    private void DeclareUI(View view) {
        vOffBtnRL = (RelativeLayout) view.findViewById(R.id.am_pm_type_with_off_off_RL);
        vOffBtnRL.setOnClickListener(this);

        vTitleTV = (TextView) view.findViewById(R.id.am_pm_type_with_off_head_TV);
        if(getActivity() != null) vTitleTV.setText(getString(R.string.start_time_2));

        vSaveBtnIV = (ImageView) view.findViewById(R.id.am_pm_type_with_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // Save starts out unclickable, but initUI calls SaveBtnTurnBlue straight after DeclareUI,
        // so it becomes clickable once setup finishes.
        vSaveBtnIV.setClickable(false);

        vBackIV = (ImageView) view.findViewById(R.id.am_pm_type_with_off_go_back_IV);
        vBackIV.setOnClickListener(this);

        vMaskLV = (LoopView) view.findViewById(R.id.am_pm_type_with_off_time_picker_mask_LV);
        vMaskLV.setItems();

        vHourLV = (LoopView) view.findViewById(R.id.am_pm_type_with_off_time_picker_hour_LV);
        // The hour list has to be swapped before setItems so that the wheel positions index into
        // the 24-hour entries.
        if(AutoCyclingChildFragment.is24FormatType) HourList = PickViewList.SetTime(true, 23);
        vHourLV.setItems(HourList);
        vHourLV.setIsAddLabel(false);
        vHourLV.setTextSize(20);
        // This unboxing cannot meet null, because onCreate runs before onCreateView and fills all
        // six keys in both branches.
        vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
        vHourLV.setOnItemTouchListener(mItemTouchListener);

        vMinuteLV = (LoopView) view.findViewById(R.id.am_pm_type_with_off_time_picker_minute_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setIsAddLabel(false);
        vMinuteLV.setTextSize(20);
        vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
        vMinuteLV.setOnItemTouchListener(mItemTouchListener);

        vAmPmLV = (LoopView) view.findViewById(R.id.am_pm_type_with_off_time_picker_am_pm_LV);
        // In 24-hour mode the AM/PM wheel is hidden but still filled, and Save and Off still read
        // its selected item.
        if(AutoCyclingChildFragment.is24FormatType) vAmPmLV.setVisibility(View.GONE);
        vAmPmLV.setItems(AmPmList);
        vAmPmLV.setTextSize(20);
        vAmPmLV.setIsSetValueToLeft(true);
        vAmPmLV.setLoop(false);
        vAmPmLV.setIsAddLabel(false);
        vAmPmLV.setInitPosition(TimeData.get(AMPM_TAG));
        vAmPmLV.setOnItemTouchListener(mItemTouchListener);
    }

    private void initUI(View view) {
        DeclareUI(view);
        SaveBtnTurnBlue();
    }

    private void SendCommand() {
        // The UIHandler is passed in so that each command result comes back as a message to
        // handleMessage.
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    /**
     * Posting this runnable makes SendCommand run only after the current message finishes, once
     * the start and end commands have been queued.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    /**
     * Returns 0 when the fragment has no FragmentManager, and that makes SaveClickedEvent skip
     * sending commands.
     */
    private int getBackStackEntry() {
        FragmentManager mFragmentManager = getFragmentManager();
        if(mFragmentManager == null) return 0;
        return mFragmentManager.getBackStackEntryCount();
    }

    /**
     * On each touch, every wheel is compared with its saved position, and one LOOP_VIEW_COULD_SAVE
     * message is posted for each wheel that differs, so a touch can post up to three. For example,
     * if the hour moves from saved position 2 to 5 while the minute and AM/PM stay put, one
     * message is posted.
     */
    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            if(TimeData.get(HOURS_TAG) != vHourLV.getSelectedItem()) {
                if(DEBUG) Log.e(TAG, "onItemTouch: Hour On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }
            else {
                if(DEBUG) Log.e(TAG, "onItemTouch: hour same value");
            }

            if(TimeData.get(MINUTE_TAG) != vMinuteLV.getSelectedItem()) {
                if(DEBUG) Log.e(TAG, "onItemTouch: Minute On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else {
                if(DEBUG) Log.e(TAG, "onItemTouch: minute same value");
            }

            if(TimeData.get(AMPM_TAG) != vAmPmLV.getSelectedItem()) {
                if(DEBUG) Log.e(TAG, "onItemTouch: ampm On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else {
                if(DEBUG) Log.e(TAG, "onItemTouch: ampm same value");
            }
        }
    };

    /**
     * Static, with a WeakReference, so that queued messages do not keep a destroyed fragment
     * alive. A message that arrives after the fragment has been collected is dropped by the null
     * check.
     */
    private static class UIHandler extends Handler {

        private WeakReference<CyclingStartTimeTwoFragment> mFragment;

        UIHandler(CyclingStartTimeTwoFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CyclingStartTimeTwoFragment fragment = mFragment.get();
            if(fragment == null) {
                return;
            }

            if(DEBUG) Log.e(TAG, "STATE:" + msg.what);

            switch (msg.what) {
                // The message carries a CommandAction in obj. Whether or not it succeeded, the
                // next queued command is started, so the commands go out one at a time, each
                // triggered by the result of the one before.
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;

                    if (action.isSuccess) {
                        action.action.equals(CommandAction.actionType.WRITE);
                        action.action.equals(CommandAction.actionType.NOTIFY);
                        action.action.equals(CommandAction.actionType.READ);
                    }

                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;

                case LOOP_VIEW_COULD_SAVE:
                    fragment.SaveBtnTurnBlue();
                    break;
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
                case OFF_CLICKED:
                    fragment.OffClickedEvent();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needs initUI to have set vSaveBtnIV, and the fragment must be attached, because getContext
     * supplies the colour.
     */
    private void SaveBtnTurnBlue() {
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.btn_blue_background));
    }

    /**
     * The reverse of SaveBtnTurnBlue: it shows the gray background and blocks clicks.
     */
    private void SaveBtnTurnGray() {
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.btn_gray_background));
    }

    /**
     * Stops at once when the fragment is detached; otherwise getResources and the activity cast
     * below would have nothing to work on.
     */
    private void SaveClickedEvent() {
        if(getActivity() == null) return;
        int Hours, Minute, AmPm;
        boolean isRtl = getResources().getBoolean(R.bool.isRtl);

        getAmPmString(
                vHourLV.getSelectedItem() + 1
                , vMinuteLV.getSelectedItem()
                , vAmPmLV.getSelectedItem()
                , isRtl
        );
        // With no connected device it returns before TimeData is updated and before the activity
        // is notified.
        if(mDeviceHandler.getConnectedDevices().size() == 0) return;
        Hours = vHourLV.getSelectedItem();
        Minute = vMinuteLV.getSelectedItem();
        AmPm = vAmPmLV.getSelectedItem();

        // Raw wheel positions are saved before any 24-hour conversion, so later touches compare
        // wheel positions against wheel positions.
        TimeData.put(HOURS_TAG, Hours);
        TimeData.put(MINUTE_TAG, Minute);
        TimeData.put(AMPM_TAG, AmPm);

        if (!AutoCyclingChildFragment.is24FormatType) Hours = TranslateUtil.parse12TypeTo24(Hours, AmPm);

        // Commands are sent only when the back stack has at least two entries. In that case the
        // fragment tagged "cycling_end_time2" must exist and implement PickViewDataGetter, and it
        // supplies the end time under its fce5 keys.
        if(getBackStackEntry() >= 2) {
            Bundle mBundle = ((PickViewDataGetter) getFragmentManager().findFragmentByTag("cycling_end_time2")).getPickViewData();
            int EndHours = mBundle.getInt("fce5_hour_receiver");
            int EndMinute = mBundle.getInt("fce5_minute_receiver");
            int EndAmPm = mBundle.getInt("fce5_am_pm_receiver");
            if (!AutoCyclingChildFragment.is24FormatType) EndHours = TranslateUtil.parse12TypeTo24(EndHours, EndAmPm);
            // The earlier action queue is ended before the new start/end pair is added. The pair
            // carries false here, while Off sends the same pair with true. The activity is
            // notified with 713 whether or not commands were sent.
            mCommandHandler.endActions();
            mCommandHandler.setCyclingStartTime2(Hours, Minute, false);
            mCommandHandler.setCyclingEndTime2(EndHours, EndMinute, false);
            mUIHandler.post(sendRunnable);
        }
        ((FragmentInterface.autoEventListener) getActivity()).AutoListenerEvent(713);
    }

    /**
     * Builds the display text for a time, or returns null when detached. For example, Hours 7,
     * Minute 5 and AmPm 1, not RTL, give "7 : 05 " followed by the pm string; with RTL the minute
     * comes first. Hours and Minute both 255 give the off string instead.
     */
    private String getAmPmString(int Hours, int Minute, int AmPm, boolean isRtl) {
        if(getActivity() == null) return null;
        String AmPmString;
        if(AmPm == 1) {
            AmPmString = getString(R.string.pm);
        } else {
            AmPmString = getString(R.string.am);
        }

        String MinuteString;
        if(Minute >= 10) MinuteString = "" + Minute;
        else MinuteString = "0" + Minute;

        String TimeString;
        if(isRtl) TimeString = MinuteString + " : " + Hours + " " + AmPmString;
        else TimeString = Hours + " : " + MinuteString + " " + AmPmString;

        return  IsAmPmTypeOff(Hours, Minute) ? getString(R.string.off) : TimeString;
    }

    /**
     * Takes the start time from the wheels and the end time from the end keys in TimeData, not
     * from the end-time fragment. It sends the pair with the true flag and then notifies the
     * activity with 717.
     */
    private void OffClickedEvent() {
        int Hours, Minutes, AmPm;
        Hours = vHourLV.getSelectedItem();
        Minutes = vMinuteLV.getSelectedItem();
        AmPm = vAmPmLV.getSelectedItem();
        int EndHours = TimeData.get(ENDTIME_HOURS_TAG) - 1;
        int EndMinute = TimeData.get(ENDTIME_MINUTE_TAG);
        int EndAmPm = TimeData.get(ENDTIME_AMPM_TAG);

        if (!AutoCyclingChildFragment.is24FormatType) Hours = TranslateUtil.parse12TypeTo24(Hours, AmPm);

        if (!AutoCyclingChildFragment.is24FormatType) EndHours = TranslateUtil.parse12TypeTo24(EndHours, EndAmPm);

        // Same order as Save: end the old queue, queue start, then end, then post the send.
        mCommandHandler.endActions();
        mCommandHandler.setCyclingStartTime2(Hours, Minutes, true);
        mCommandHandler.setCyclingEndTime2(EndHours, EndMinute, true);
        mUIHandler.post(sendRunnable);
        ((FragmentInterface.autoEventListener) getActivity()).AutoListenerEvent(717);
    }

    /**
     * The isAdded check matters because the message can be handled after the fragment has been
     * removed. popBackStackImmediate pops synchronously.
     */
    private void BackToLastFragment() {
        if (!isAdded()) return;
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Returns this screen's raw wheel positions under the fce4 keys: the hour is zero-based and no
     * 12-to-24 conversion is applied, whatever the local names say.
     */
    @Override
    public Bundle getPickViewData() {
        int EndHours = vHourLV.getSelectedItem();
        int EndMinute = vMinuteLV.getSelectedItem();
        int EndAmPm = vAmPmLV.getSelectedItem();

        Bundle mBundle = new Bundle();
        mBundle.putInt("fce4_hour_receiver", EndHours);
        mBundle.putInt("fce4_minute_receiver", EndMinute);
        mBundle.putInt("fce4_am_pm_receiver", EndAmPm);
        return mBundle;
    }

    /**
     * Both values must be 255; for example, Hours 255 with Minutes 0 is not treated as off.
     */
    private boolean IsAmPmTypeOff(int Hours, int Minutes) {
        return (Hours == 255 && Minutes == 255);
    }
}
