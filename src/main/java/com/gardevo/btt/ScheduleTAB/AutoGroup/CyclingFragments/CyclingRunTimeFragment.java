/*
 * Shows a run-time picker with three wheels for hours, minutes and seconds, seeded from the
 * fragment arguments. Button clicks and wheel touches post message codes to a weakly bound
 * UIHandler, which runs the matching fragment method. TimeData holds the last committed time, and
 * the touch listener compares each wheel against it. Saving requires a connected BLE device; it
 * commits the wheels into TimeData and reports to the host activity, while getPickViewData lets
 * other code read the current wheels as a Bundle.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments;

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
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingInterface.PickViewDataGetter;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class CyclingRunTimeFragment extends Fragment implements View.OnClickListener, PickViewDataGetter {

    public static final String TAG = CyclingRunTimeFragment.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final int DEFAULT_TIME_VALUE = 0;

    private final static String HOURS_TAG = "hours";
    private final static String MINUTE_TAG = "minute";
    private final static String SECOND_TAG = "second";
    private TextView vHourTV;
    private TextView vTitleTV;
    private TextView vMsgBoxTV;

    private RelativeLayout vMsgBoxRL;

    private ImageView vMsgBoxHideIV;
    private ImageView vSaveBtnIV;
    private ImageView vBackIV;
    // 滚动部分的循环对象
    private LoopView vMaskLV;
    private LoopView vHourLV;
    private LoopView vMinuteLV;
    private LoopView vSecLV;

    /**
     * Keyed by HOURS_TAG, MINUTE_TAG and SECOND_TAG. It is filled in onCreate and overwritten on
     * each successful save, and its values double as the wheels' initial positions.
     */
    private HashMap<String, Integer> TimeData = new HashMap<>();

    private UIHandler mUIHandler = new UIHandler(this);
    /**
     * Holds the fragment only through a WeakReference; once the fragment has been collected, any
     * pending message is dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<CyclingRunTimeFragment> mFragment;
        UIHandler(CyclingRunTimeFragment f) { mFragment = new WeakReference<>(f); }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            CyclingRunTimeFragment fragment = mFragment.get();
            if(fragment == null) return;

            if(DEBUG) Log.e(TAG, "STATE:" + msg.what);

            switch (msg.what) {
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                // Result of a BLE command. The success branches do nothing yet, but doNextCommand
                // runs whether or not the command succeeded, so the command queue keeps moving
                // after a failure.
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;
                    if(action.isSuccess) {
                        if(action.action.equals(CommandAction.actionType.WRITE)){

                        } else if(action.action.equals(CommandAction.actionType.NOTIFY)) {

                        } else if(action.action.equals(CommandAction.actionType.READ)) {

                        }
                    }
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;
                // Posted by the touch listener once a wheel differs from TimeData. The save button
                // is re-enabled but never greyed again here.
                case LOOP_VIEW_COULD_SAVE:
                    fragment.SaveBtnTurnBlue();
                    break;

                case MSG_BOX_HIDE_CLICKED:
                    fragment.MsgBoxHideEvent();
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
            }
        }

    }

    /**
     * The three click codes are 1, 2 and 3, and the save-enable code is 11. All of them must stay
     * distinct from 8987, which UIHandler treats as a command result.
     */
    public static final int BACK_CLICKED = 1;
    public static final int SAVE_CLICKED = BACK_CLICKED + 1;
    public static final int MSG_BOX_HIDE_CLICKED = BACK_CLICKED + 2;
    public static final int LOOP_VIEW_COULD_SAVE = 11;

    /**
     * Wheel contents are built by PickViewList.SetTime with upper bounds 23 and 59. Positions in
     * these lists are read and written as the time values themselves.
     */
    private final List<String> HourList = PickViewList.SetTime(true, 23);
    private final List<String> MinuteList = PickViewList.SetTime(true, 59);
    private final List<String> SecList = PickViewList.SetTime(true, 59);

    /**
     * Wraps SendCommand; results come back to mUIHandler as message 8987.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    private BLEDevice CurrentDevice;
    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBHandler;

    /**
     * Packs the time into the arguments Bundle, which onCreate copies into TimeData.
     */
    public static CyclingRunTimeFragment newInstance(int hours, int minute, int second) {
        CyclingRunTimeFragment fragment = new CyclingRunTimeFragment();
        Bundle args = new Bundle();
        args.putInt(HOURS_TAG, hours);
        args.putInt(MINUTE_TAG, minute);
        args.putInt(SECOND_TAG, second);
        fragment.setArguments(args);
        return fragment;
    }

    public CyclingRunTimeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three fields default to 0, so the wheels start at position 0.
        if (getArguments() != null) {
            TimeData.put(HOURS_TAG, getArguments().getInt(HOURS_TAG));
            TimeData.put(MINUTE_TAG, getArguments().getInt(MINUTE_TAG));
            TimeData.put(SECOND_TAG, getArguments().getInt(SECOND_TAG));
        } else {
            if (DEBUG) Log.e(TAG, "onCreate: Arguments are null");
            TimeData.put(HOURS_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(MINUTE_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(SECOND_TAG, DEFAULT_TIME_VALUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.pickview_hour_min_sec_type_without_off, container, false);

        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no connected device, initUI is skipped: the views stay null and no click or touch
        // listeners are attached. getPickViewData and the touch listener depend on initUI having
        // run.
        if(mDeviceHandler.getConnectedDevices().size() == 0) return view;

        // Only the first connected device is used as the command target.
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

    /**
     * Each click is posted to mUIHandler rather than handled inline, so the work runs later on the
     * handler's looper thread.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hour_min_sec_type_without_off_Btn:
                if(DEBUG) Log.e(TAG, "Save Clicked");
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.hour_min_sec_type_without_off_X_IV:
                if(DEBUG) Log.e(TAG, "onClick: msg box hide clicked");
                mUIHandler.obtainMessage(MSG_BOX_HIDE_CLICKED).sendToTarget();
                break;
            case R.id.hour_min_sec_type_without_off_go_back_IV:
                if(DEBUG) Log.e(TAG, "Back Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
        }
    }

    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            // TimeData.get returns an Integer that is unboxed for the comparison with the selected
            // position. A missing key would therefore throw, which is why onCreate always fills
            // all three keys.
            if (TimeData.get(HOURS_TAG) != vHourLV.getSelectedItem()) {
                Log.e(TAG, "onItemTouch: Hour On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else {
                Log.e(TAG, "onItemTouch: hour same value");
            }
            // Runs on every touch so the hour label's singular or plural form follows the wheel.
            HourJudgement(vHourLV.getSelectedItem());

            // The minute and second checks can each post their own message, so one touch may
            // enable the save button up to three times.
            if (TimeData.get(MINUTE_TAG) != vMinuteLV.getSelectedItem()) {
                Log.e(TAG, "onItemTouch: Minute On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else {
                Log.e(TAG, "onItemTouch: minute same value");
            }

            if (TimeData.get(SECOND_TAG) != vSecLV.getSelectedItem()) {
                Log.e(TAG, "onItemTouch: sec On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else {
                Log.e(TAG, "onItemTouch: sec same value");
            }
        }
    };

    private void DeclareUI(View view) {
        // 界面上用到的图形对象的声明，定义
        vMsgBoxRL = (RelativeLayout) view.findViewById(R.id.hour_min_sec_type_without_off_info_RL);
        vMsgBoxTV = (TextView) view.findViewById(R.id.hour_min_sec_type_without_off_info_TV);
        vHourTV = (TextView) view.findViewById(R.id.hour_min_sec_type_without_off_time_picker_hour_text_LV);
        vTitleTV = (TextView) view.findViewById(R.id.hour_min_sec_type_without_off_head_TV);
        if (getActivity() != null) {
            vTitleTV.setText(getString(R.string.run_time));
        }

        vMsgBoxHideIV = (ImageView) view.findViewById(R.id.hour_min_sec_type_without_off_X_IV);
        vMsgBoxHideIV.setOnClickListener(this);

        // Starts unclickable, but initUI turns it blue and clickable right after DeclareUI
        // returns.
        vSaveBtnIV = (ImageView) view.findViewById(R.id.hour_min_sec_type_without_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        vSaveBtnIV.setClickable(false);

        vBackIV = (ImageView) view.findViewById(R.id.hour_min_sec_type_without_off_go_back_IV);
        vBackIV.setOnClickListener(this);

        vMaskLV = (LoopView) view.findViewById(R.id.hour_min_sec_type_without_off_time_picker_mask_LV);
        vMaskLV.setItems();

        vHourLV = (LoopView) view.findViewById(R.id.hour_min_sec_type_without_off_time_picker_hour_LV);
        vHourLV.setItems(HourList);
        vHourLV.setTextSize(20);
        // Positions come from TimeData, so an hour of 5 opens the hour wheel on its sixth entry.
        vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
        vHourLV.setOnItemTouchListener(mItemTouchListener);

        vMinuteLV = (LoopView) view.findViewById(R.id.hour_min_sec_type_without_off_time_picker_minute_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setTextSize(20);
        vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
        vMinuteLV.setOnItemTouchListener(mItemTouchListener);

        vSecLV = (LoopView) view.findViewById(R.id.hour_min_sec_type_without_off_time_picker_second_LV);
        vSecLV.setItems(SecList);
        vSecLV.setTextSize(20);
        vSecLV.setInitPosition(TimeData.get(SECOND_TAG));
        vSecLV.setOnItemTouchListener(mItemTouchListener);
    }

    /**
     * The order matters: DeclareUI must bind vSaveBtnIV and vHourTV before the next two calls use
     * them.
     */
    private void initUI(View view) {
        DeclareUI(view);
        SaveBtnTurnBlue();
        HourJudgement(TimeData.get(HOURS_TAG));
    }

    /**
     * Starts the CommandHandler queue for CurrentDevice. Each result then arrives as message 8987,
     * whose handler requests the next command.
     */
    private void SendCommand() {
        // 执行指令
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    /**
     * Values below 2, that is 0 and 1, use the singular hour string; 2 and above use the plural.
     * The method returns early when detached, since getString needs a context.
     */
    private void HourJudgement(int hour_TV) {
        if(getActivity() == null) return;

        if (hour_TV < 2) {
            vHourTV.setText(getString(R.string.hour));
        } else {
            vHourTV.setText(getString(R.string.hours));
        }
    }

    private void SaveBtnTurnBlue() {
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray() {
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }

    /**
     * The wheels are read before the device check, but TimeData is updated only when a device is
     * connected. Without one, nothing is committed and the listener is not called.
     */
    private void SaveClickedEvent() {
        if(getActivity() == null) return;

        String hourMinSecString;
        int SelectedHour = vHourLV.getSelectedItem();
        int SelectedMinute = vMinuteLV.getSelectedItem();
        int SelectedSecond = vSecLV.getSelectedItem();

        hourMinSecString = getHourMinSecString(
                SelectedHour, SelectedMinute, SelectedSecond);

        if (mDeviceHandler.getConnectedDevices().size() == 0) return;

        // Committing here makes later touches compare against the saved values instead of the
        // original arguments.
        TimeData.put(HOURS_TAG, SelectedHour);
        TimeData.put(MINUTE_TAG, SelectedMinute);
        TimeData.put(SECOND_TAG, SelectedSecond);

        // The host activity must implement autoEventListener, or this cast throws
        // ClassCastException. Code 715 is passed through unchanged.
        FragmentInterface.autoEventListener listener = (FragmentInterface.autoEventListener)getActivity();
        listener.AutoListenerEvent(715);
    }

    /**
     * Builds a string from the nonzero parts, each followed by a space except the seconds part.
     * For 1, 0, 5 the result is "1 " + hours + "  " + "5 " + sec, with a double space where the
     * minutes would go. Returns null when the fragment is detached.
     */
    private String getHourMinSecString(int selectedHour, int selectedMinute, int selectedSecond) {
        if(getActivity() == null) return null;

        String StringReturned;
        StringReturned = (selectedHour == 0 ? "" : selectedHour + " " + getString(R.string.hours)) + " ";
        StringReturned += (selectedMinute == 0 ? "" : selectedMinute + " " + getString(R.string.min)) + " ";
        StringReturned += selectedSecond == 0 ? "" : selectedSecond + " " + getString(R.string.sec);
        // When all three parts are zero, the joined string would be only two spaces, so it is
        // replaced with "0 " + the sec string.
        if (selectedHour == 0 && selectedMinute == 0 && selectedSecond == 0) {
            StringReturned = selectedSecond + " " + getString(R.string.sec);
        }

        return StringReturned;
    }

    /**
     * The isAdded check guards against a BACK_CLICKED message that arrives after the fragment has
     * left its activity. popBackStackImmediate pops synchronously instead of scheduling the pop.
     */
    private void BackToLastFragment() {
        if (!isAdded()) return;
        getFragmentManager().popBackStackImmediate();
    }

    private void MsgBoxHideEvent() {
        vMsgBoxRL.setVisibility(View.GONE);
    }

    /**
     * Reads the live wheel positions, not TimeData, so unsaved changes are included. Other code
     * reads the values back under these receiver keys.
     */
    @Override
    public Bundle getPickViewData() {
        int selectedHour = vHourLV.getSelectedItem();
        int selectedMinute = vMinuteLV.getSelectedItem();
        int selectedSecond = vSecLV.getSelectedItem();

        Bundle args = new Bundle();
        args.putInt("fce6_hour_receiver", selectedHour);
        args.putInt("fce6_minute_receiver", selectedMinute);
        args.putInt("fce6_second_receiver", selectedSecond);

        return args;
    }
}
