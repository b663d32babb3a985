/*
 * A time-picker screen that lets the user choose the first timer start time and send it to the
 * first connected Bluetooth device. Hour, minute and AM/PM wheels open at positions taken from the
 * arguments and kept in TimeData. Every click and wheel touch becomes a message on UIHandler, so
 * all work runs on the handler's thread. On save, the chosen hour (turned into 24-hour form when
 * the 12-hour wheel is shown) and minute are queued in CommandHandler and started. The handler
 * then steps through the command queue on each 8987 reply and, after 150 ms, pops this fragment
 * off the back stack.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments;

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

public class TimerStartTimeOneFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "TimerStartTimeOneFragment";
    private static final String HOURS_TAG = "Hours";
    private static final String MINUTE_TAG = "Minute";
    private static final String AMPM_TAG = "AmPm";
    public static final int BACK_CLICKED = 1;
    public static final int SAVE_CLICKED = 2;
    public static final int LOOP_VIEW_COULD_SAVE = 11;
    private static final boolean DEBUG = true;
    private static final int DEFAULT_TIME_VALUE = 0;
    /**
     * Wheel positions keyed by the three tags; the hour entry is zero-based, one less than the
     * hour argument. It is set in onCreate and replaced on each save, so later touches are
     * compared against the last saved picks.
     */
    private HashMap<String, Integer> TimeData = new HashMap<>();
    private BLEDevice CurrentDevice;//Current Device
    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBHandler;

    /**
     * Holds the fragment only weakly, so messages that are still queued do nothing once the
     * fragment has been collected.
     */
    private UIHandler mUIHandler = new UIHandler(this);
    private TextView vTitleTV;
    private ImageView vSaveBtnIV;
    private ImageView vBackIV;
    private LoopView vMaskLV;
    private LoopView vHourLV;
    private LoopView vMinuteLV;
    private LoopView vAmPmLV;
    /**
     * Default 12-hour list; DeclareUI swaps it for a 23-based list when the 24-hour format is on.
     */
    private List<String> HourList = PickViewList.SetTime(false, 12);
    private List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true, 59);
    private List<String> AmPmList = PickViewList.SetAmPm();

    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    /**
     * Hour is expected one higher than its wheel position, because onCreate subtracts one; for
     * example, Hour 7 opens the hour wheel at position 6.
     */
    public static TimerStartTimeOneFragment newInstance(int Hour, int Minute, int AmPm) {
        TimerStartTimeOneFragment fragment = new TimerStartTimeOneFragment();
        Bundle args = new Bundle();
        args.putInt(HOURS_TAG, Hour);
        args.putInt(MINUTE_TAG, Minute);
        args.putInt(AMPM_TAG, AmPm);
        fragment.setArguments(args);
        return fragment;
    }

    public TimerStartTimeOneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, all three wheels open at position 0.
        if (getArguments() != null) {
            int Hour = getArguments().getInt(HOURS_TAG) - 1;//調整Hour的Data
            int Minute = getArguments().getInt(MINUTE_TAG);
            int AmPm = getArguments().getInt(AMPM_TAG);
            TimeData.put(HOURS_TAG, Hour);
            TimeData.put(MINUTE_TAG, Minute);
            TimeData.put(AMPM_TAG, AmPm);
        } else {
            Log.e(TAG, "onCreate: Arguments are null");
            TimeData.put(HOURS_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(MINUTE_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(AMPM_TAG, DEFAULT_TIME_VALUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pickview_am_pm_type_without_off, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no connected device, initUI is skipped, so the views stay null and no click or
        // touch listeners are attached.
        if (mDeviceHandler.getConnectedDevices().size() == 0)
            return view;
        CurrentDevice = mDeviceHandler.getConnectedDevices().get(0);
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
        // Clicks are turned into handler messages instead of being handled here, so save and back
        // run in the same queue as command replies.
        switch (v.getId()) {
            case R.id.am_pm_type_without_off_Btn:
                if (DEBUG) Log.e(TAG, "Save Clicked");
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.am_pm_type_without_off_go_back_IV:
                if (DEBUG) Log.e(TAG, "Back Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
        }
    }

    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            // Integer from the map is unboxed before comparing with the int position. Each wheel
            // that differs posts its own message, so up to three arrive, but each one only enables
            // the button. A wheel that matches never grays the button again.
            if (TimeData.get(HOURS_TAG) != vHourLV.getSelectedItem()) {
                if (DEBUG) Log.e(TAG, "onItemTouch: Hour On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else
                if (DEBUG) Log.e(TAG, "onItemTouch: hour same value");
            if (TimeData.get(MINUTE_TAG) != vMinuteLV.getSelectedItem()) {
                if (DEBUG) Log.e(TAG, "onItemTouch: Minute On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else
                if (DEBUG) Log.e(TAG, "onItemTouch: minute same value");
            if (TimeData.get(AMPM_TAG) != vAmPmLV.getSelectedItem()) {
                if (DEBUG) Log.e(TAG, "onItemTouch: ampm On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else
                if (DEBUG) Log.e(TAG, "onItemTouch: ampm same value");
        }
    };

    private void DeclareUI(View view) {
        vTitleTV = view.findViewById(R.id.am_pm_type_without_off_head_TV);
        if (getActivity() != null) {
            String title = getString(R.string.start_time_1);
            vTitleTV.setText(title);
        }
        vSaveBtnIV = view.findViewById(R.id.am_pm_type_without_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // Starts unclickable; initUI then turns it blue and clickable straight after this method
        // returns.
        vSaveBtnIV.setClickable(false);

        vBackIV = view.findViewById(R.id.am_pm_type_without_off_go_back_IV);
        vBackIV.setOnClickListener(this);

        vMaskLV = view.findViewById(R.id.am_pm_type_without_off_time_picker_mask_LV);
        vMaskLV.setItems();

        vHourLV = view.findViewById(R.id.am_pm_type_without_off_time_picker_hour_LV);
        // Reads a static flag on AutoTimerChildFragment, so the format is fixed when the view is
        // built.
        if (AutoTimerChildFragment.is24FormatType)
            HourList = PickViewList.SetTime(true, 23);
        vHourLV.setItems(HourList);
        vHourLV.setIsAddLabel(false);
        vHourLV.setTextSize(20f);
        vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
        vHourLV.setOnItemTouchListener(mItemTouchListener);

        vMinuteLV = view.findViewById(R.id.am_pm_type_without_off_time_picker_minute_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setIsAddLabel(false);
        vMinuteLV.setTextSize(20f);
        vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
        vMinuteLV.setOnItemTouchListener(mItemTouchListener);

        vAmPmLV = view.findViewById(R.id.am_pm_type_without_off_time_picker_am_pm_LV);
        // In 24-hour mode the AM/PM wheel is hidden but still filled and positioned, and
        // SaveClickedEvent still reads its selection.
        if (AutoTimerChildFragment.is24FormatType)
            vAmPmLV.setVisibility(View.GONE);
        vAmPmLV.setItems(AmPmList);
        vAmPmLV.setTextSize(20f);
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
        // Starts running whatever commands were queued on CommandHandler, with replies sent to
        // mUIHandler.
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    private void SaveBtnTurnBlue() {
        vSaveBtnIV.setClickable(true);
        int colorDrawable = ContextCompat.getColor(getContext(), R.color.btn_blue_background);
        vSaveBtnIV.setBackgroundColor(colorDrawable);
    }

    private void SaveBtnTurnGray() {
        vSaveBtnIV.setClickable(false);
        int colorDrawable = ContextCompat.getColor(getContext(), R.color.btn_gray_background);
        vSaveBtnIV.setBackgroundColor(colorDrawable);
    }

    /**
     * Order matters: the old queue is ended, the new start time is queued, and sending is posted
     * to the handler. The back-stack pop is delayed 150 ms and runs through BACK_CLICKED, which
     * checks isAdded before popping.
     */
    private void SaveClickedEvent() {
        if (getActivity() == null)
            return;
        boolean isRtl = getResources().getBoolean(R.bool.isRtl);
        // Adds one to undo the shift from onCreate; this one-based hour only feeds the display
        // string, whose result is not used here.
        int Hour = vHourLV.getSelectedItem() + 1;
        int Minute = vMinuteLV.getSelectedItem();
        int AmPm = vAmPmLV.getSelectedItem();
        getAmPmString(Hour, Minute, AmPm, isRtl);
        if (mDeviceHandler.getConnectedDevices().size() == 0)
            return;

        SaveBtnTurnGray();
        // The raw positions are what get stored and sent, not the one-based hour above.
        int HourData = vHourLV.getSelectedItem();
        int MinuteData = vMinuteLV.getSelectedItem();
        int AmPmData = vAmPmLV.getSelectedItem();
        TimeData.put(HOURS_TAG, HourData);
        TimeData.put(MINUTE_TAG, MinuteData);
        TimeData.put(AMPM_TAG, AmPmData);

        if (!AutoTimerChildFragment.is24FormatType)
            HourData = TranslateUtil.parse12TypeTo24(HourData, AmPmData);
        mCommandHandler.endActions();
        mCommandHandler.setTimerStartTime1(HourData, MinuteData);
        mUIHandler.post(sendRunnable);
        // The activity must implement autoEventListener, or this cast throws ClassCastException.
        FragmentInterface.autoEventListener listener = (FragmentInterface.autoEventListener) getActivity();
        listener.AutoListenerEvent(611);
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
            }
        }, 150);
    }

    /**
     * Builds "hour : minute suffix", with the minute padded to two digits. For example, Hour 3,
     * Minute 5, AmPm 1 gives "3 : 05 " followed by the pm string, or "05 : 3 …" under RTL. Returns
     * null when detached.
     */
    private String getAmPmString(int Hour, int Minute, int AmPm, boolean isRtl) {
        if (getActivity() == null)
            return null;

        String ValueString;
        String Value;
        String TempMinute;
        if (AmPm == 1)
            Value = getString(R.string.pm);
        else
            Value = getString(R.string.am);

        if (Minute >= 10)
            TempMinute = "" + Minute;
        else
            TempMinute = "0" + Minute;

        if (isRtl) {
            ValueString = TempMinute + " : " + Hour + " " + Value;
        } else {
            ValueString = Hour + " : " + TempMinute + " " + Value;
        }

        // Hour and minute both 255 replace the whole text with the off string.
        if (IsAmPmTypeOff(Hour, Minute))
            ValueString = getString(R.string.off);

        return ValueString;
    }

    private void BackToLastFragment() {
        // Guards against the delayed back message arriving after the fragment has already left its
        // activity.
        if (!isAdded()) return;
        FragmentManager fm = getFragmentManager();
        fm.popBackStackImmediate();
    }

    private boolean IsAmPmTypeOff(int val1, int val2) {
        return val1 == 255 && val2 == 255;
    }

    private static class UIHandler extends Handler {
        private WeakReference<TimerStartTimeOneFragment> mFragment;

        UIHandler(TimerStartTimeOneFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TimerStartTimeOneFragment fragment = mFragment.get();
            if (fragment == null)
                return;
            if (DEBUG) Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what) {
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
                case LOOP_VIEW_COULD_SAVE:
                    fragment.SaveBtnTurnBlue();
                    break;
                // Message code 8987 carries a CommandAction in obj. Whether or not it succeeded,
                // the next queued command is requested, so one failure does not stall the queue.
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;
                    boolean Write = action.isSuccess;
                    if (Write) {
                        action.action.equals(CommandAction.actionType.WRITE);
                        action.action.equals(CommandAction.actionType.NOTIFY);
                        action.action.equals(CommandAction.actionType.READ);
                    }
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;
            }
        }
    }
}
