/*
 * Shows three wheel pickers for hour, minute and AM/PM that set the first cycling end time, seeded
 * from the values given to newInstance. Button clicks and wheel touches become messages on
 * UIHandler, so going back, saving and enabling the save button all run inside its handleMessage.
 * On save, the selection is stored and converted to a 24-hour hour when needed. It is then paired
 * with the start time read from the fragment tagged "cycling_start_time1" and queued on the shared
 * CommandHandler, whose result messages (what 8987) request each next command. getPickViewData
 * lets other fragments read this picker's current selection.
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

public class CyclingEndTimeOneFragment extends Fragment implements View.OnClickListener, PickViewDataGetter {
    public static final String TAG = CyclingEndTimeOneFragment.class.getSimpleName();
    /**
     * These are message codes handled by UIHandler, and they must differ from each other and from
     * the command result code 8987.
     */
    public static final int BACK_CLICKED = 0x01;
    public static final int SAVE_CLICKED = 0x02;
    public static final int LOOP_VIEW_COULD_SAVE = 0x0b;
    /**
     * These keys are shared by the arguments Bundle and TimeData.
     */
    private static final String HOURS_TAG = "Hours";
    private static final String MINUTE_TAG = "Minute";
    private static final String AMPM_TAG = "AmPm";
    private static final int DEFAULT_TIME_VALUE = 0;
    private static final boolean DEBUG = true;
    private TextView vTitleTV;
    private ImageView vSaveBtnIV;
    private ImageView vBackIV;
    private LoopView vAmPmLV;
    private LoopView vMaskLV;
    private LoopView vHourLV;
    private LoopView vMinuteLV;

    /**
     * Holds the last saved picker index for each key. Wheel touches compare against it to decide
     * whether saving should be offered.
     */
    private HashMap<String, Integer> TimeData = new HashMap<>();
    private UIHandler mUIHandler = new UIHandler(this);
    private BLEDevice CurrentDevice;
    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBHandler;
    /**
     * This is the default 12-hour list. DeclareUI swaps in a 24-hour list before setting it on the
     * wheel.
     */
    private List<String> HourList = PickViewList.SetTime(false, 12);
    private List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true, 59);
    private List<String> AmPmList = PickViewList.SetAmPm();
    /**
     * It is posted rather than called directly, so startActions runs on a later pass of the UI
     * handler, after the start and end times have been queued.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            // Each wheel is checked against TimeData, and every changed wheel posts its own
            // LOOP_VIEW_COULD_SAVE. If two wheels changed, two messages are posted, and each one
            // only enables the button.
            int HourValue, MinuteValue, AmPmValue;
            HourValue = vHourLV.getSelectedItem();
            // The Integer from the map unboxes to int here, so this is a numeric comparison.
            if (TimeData.get(HOURS_TAG) != HourValue) {
                Log.e(TAG, "onItemTouch: Hour On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else {
                Log.e(TAG, "onItemTouch: hour same value");
            }
            MinuteValue = vMinuteLV.getSelectedItem();
            if (TimeData.get(MINUTE_TAG) != MinuteValue) {
                Log.e(TAG, "onItemTouch: Minute On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else {
                Log.e(TAG, "onItemTouch: minute same value");
            }
            AmPmValue = vAmPmLV.getSelectedItem();
            if (TimeData.get(AMPM_TAG) != AmPmValue) {
                Log.e(TAG, "onItemTouch: ampm On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            } else {
                Log.e(TAG, "onItemTouch: ampm same value");
            }
        }
    };

    public static CyclingEndTimeOneFragment newInstance(int iHour, int iMinute, int iAmPm) {
        CyclingEndTimeOneFragment fragment = new CyclingEndTimeOneFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(HOURS_TAG, iHour);
        bundle.putInt(MINUTE_TAG, iMinute);
        bundle.putInt(AMPM_TAG, iAmPm);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The wheels take zero-based indexes, so the clock hour is shifted down by one. For
            // example, hour 8 becomes index 7. Minute and AM/PM are used as indexes exactly as
            // given.
            int Hour = getArguments().getInt(HOURS_TAG) - 1;
            int Minute = getArguments().getInt(MINUTE_TAG);
            int AmPm = getArguments().getInt(AMPM_TAG);
            TimeData.put(HOURS_TAG, Hour);
            TimeData.put(MINUTE_TAG, Minute);
            TimeData.put(AMPM_TAG, AmPm);
        } else {
            if (DEBUG) {
                Log.e(TAG, "onCreate: Arguments are null");
            }
            // Without arguments, every wheel starts at index 0.
            TimeData.put(HOURS_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(MINUTE_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(AMPM_TAG, DEFAULT_TIME_VALUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mAMPMType = inflater.inflate(R.layout.pickview_am_pm_type_without_off, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no connected device, the view is returned without initUI, so no wheel is filled and
        // no click listener is set.
        if (mDeviceHandler.getConnectedDevices().size() == 0) {
            return mAMPMType;
        }
        // Commands sent from this screen go to the first connected device.
        CurrentDevice = mDeviceHandler.getConnectedDevices().get(0);

        initUI(mAMPMType);
        return mAMPMType;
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.am_pm_type_without_off_Btn:
                if (DEBUG) {
                    Log.e(TAG, "Save Clicked");
                }
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.am_pm_type_without_off_go_back_IV:
                if (DEBUG) {
                    Log.e(TAG, "Back Clicked");
                }
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Declare All UI Object Here
     *
     * @param view use for findViewById
     */
    private void DeclareUI(View view) {
        vTitleTV = view.findViewById(R.id.am_pm_type_without_off_head_TV);
        if (getActivity() != null) {
            vTitleTV.setText(getString(R.string.end_time_1));
        }
        vSaveBtnIV = view.findViewById(R.id.am_pm_type_without_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // The button starts unclickable, but initUI enables it right after, so saving is possible
        // before any wheel moves.
        vSaveBtnIV.setClickable(false);
        vBackIV = view.findViewById(R.id.am_pm_type_without_off_go_back_IV);
        vBackIV.setOnClickListener(this);
        vMaskLV = view.findViewById(R.id.am_pm_type_without_off_time_picker_mask_LV);
        vMaskLV.setItems();
        vHourLV = view.findViewById(R.id.am_pm_type_without_off_time_picker_hour_LV);

        // is24FormatType is read once, when the view is built, and picks the hour list used from
        // then on.
        if (AutoCyclingChildFragment.is24FormatType) {
            HourList = PickViewList.SetTime(true, 23);
        }

        vHourLV.setItems(HourList);
        vHourLV.setIsAddLabel(false);
        vHourLV.setTextSize(20f);
        // setInitPosition takes an index, which is why onCreate stored the hour minus one.
        vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
        vHourLV.setOnItemTouchListener(mItemTouchListener);
        vMinuteLV = view.findViewById(R.id.am_pm_type_without_off_time_picker_minute_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setIsAddLabel(false);
        vMinuteLV.setTextSize(20f);
        vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
        vMinuteLV.setOnItemTouchListener(mItemTouchListener);
        vAmPmLV = view.findViewById(R.id.am_pm_type_without_off_time_picker_am_pm_LV);
        // The wheel is hidden in 24-hour mode but still filled, so reading its selection on save
        // keeps working.
        if (AutoCyclingChildFragment.is24FormatType) {
            vAmPmLV.setVisibility(View.GONE);
        }
        vAmPmLV.setItems(AmPmList);
        vAmPmLV.setTextSize(20f);
        vAmPmLV.setIsSetValueToLeft(true);
        vAmPmLV.setLoop(false);
        vAmPmLV.setIsAddLabel(false);
        vAmPmLV.setInitPosition(TimeData.get(AMPM_TAG));
        vAmPmLV.setOnItemTouchListener(mItemTouchListener);
    }

    private void initUI(View iView) {
        // DeclareUI must run first because it assigns vSaveBtnIV, which SaveBtnTurnBlue uses.
        DeclareUI(iView);
        SaveBtnTurnBlue();
    }

    private void SendCommand() {
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    /**
     * Using the FragmentManager object to get backstack entry
     *
     * @return the entry counts.
     */
    private int getBackStackEntry() {
        FragmentManager mFragmentManager = getFragmentManager();
        // With no FragmentManager this counts as zero, which makes SaveClickedEvent skip the
        // start-time lookup.
        if (mFragmentManager == null) {
            return 0;
        }
        return mFragmentManager.getBackStackEntryCount();
    }

    private void SaveBtnTurnBlue() {
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray() {
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }

    private void ClearAllStack() {
        FragmentManager mFragmentManager = getFragmentManager();
        for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); ++i) {
            mFragmentManager.popBackStack();
        }
    }

    private void SaveClickedEvent() {
        if (this.getActivity() == null) {
            return;
        }
        boolean isRtl = this.getResources().getBoolean(R.bool.isRtl);
        int hourValue = vHourLV.getSelectedItem() + 1;
        int minuteValue = vMinuteLV.getSelectedItem();
        int ampmValue = vAmPmLV.getSelectedItem();
        getAmPmString(hourValue, minuteValue, ampmValue, isRtl);

        // Without a connected device, nothing is stored or sent.
        if (mDeviceHandler.getConnectedDevices().size() == 0) {
            return;
        }

        int mHour, mMinute, mAmPm;
        mHour = vHourLV.getSelectedItem();
        mMinute = vMinuteLV.getSelectedItem();
        mAmPm = vAmPmLV.getSelectedItem();
        // Indexes are stored rather than clock values, so later touches compare against exactly
        // what was just saved.
        TimeData.put(HOURS_TAG, mHour);
        TimeData.put(MINUTE_TAG, mMinute);
        TimeData.put(AMPM_TAG, mAmPm);

        if (!AutoCyclingChildFragment.is24FormatType) {
            // In 12-hour mode, the hour sent is parse12TypeTo24 applied to the hour index and the
            // AM/PM index.
            mHour = TranslateUtil.parse12TypeTo24(mHour, mAmPm);
        }

        if (getBackStackEntry() >= 2) {
            // This lookup needs a fragment added under the tag "cycling_start_time1" that
            // implements PickViewDataGetter.
            PickViewDataGetter mStartTimeGetter = (PickViewDataGetter) getFragmentManager().findFragmentByTag("cycling_start_time1");
            Bundle mBundle = mStartTimeGetter.getPickViewData();
            // These are the fce2 keys the start-time fragment writes. A missing key reads as 0
            // from the Bundle.
            int fce2_hour = mBundle.getInt("fce2_hour_receiver");
            int fce2_minute = mBundle.getInt("fce2_minute_receiver");
            int fce2_am_pm = mBundle.getInt("fce2_am_pm_receiver");

            if (!AutoCyclingChildFragment.is24FormatType) {
                fce2_hour = TranslateUtil.parse12TypeTo24(fce2_hour, fce2_am_pm);
            }

            // The order is endActions first, then the start time, then the end time, and finally
            // the posted sendRunnable that starts the queue.
            mCommandHandler.endActions();
            mCommandHandler.setCyclingStartTime1(fce2_hour, fce2_minute);
            mCommandHandler.setCyclingEndTime1(mHour, mMinute);
            mUIHandler.post(sendRunnable);
        }

        ((FragmentInterface.autoEventListener) getActivity()).AutoListenerEvent(712);
    }

    /**
     * @param iHour The Hour value
     * @param iMin  The Minute value
     * @param iAmPm The Am or Pm value
     * @param isRtl True puts the minute before the hour
     * @return return a string statement. e.g, off or 8 : 05 PM or 05 : 8 PM
     */
    private String getAmPmString(int iHour, int iMin, int iAmPm, boolean isRtl) {
        // It returns null when detached, because getString needs an attached fragment.
        if (this.getActivity() == null) {
            return null;
        }
        String PM;
        if (iAmPm == 1) {
            PM = getString(R.string.pm);
        } else {
            PM = getString(R.string.am);
        }
        String mString, finalString;
        // Minutes below 10 get a leading zero. For example, hour 8, minute 5 and PM gives "8 : 05
        // PM", or "05 : 8 PM" when isRtl is true.
        if (iMin >= 10) {
            mString = "" + iMin;
        } else {
            mString = "0" + iMin;
        }
        if (isRtl) {
            finalString = mString + " : " + iHour + " " + PM;
        } else {
            finalString = iHour + " : " + mString + " " + PM;
        }

        // A 255/255 pair replaces the formatted time with the off string.
        if (IsAmPmTypeOff(iHour, iMin)) {
            finalString = getString(R.string.off);
        }
        return finalString;
    }

    private void BackToLastFragment() {
        // The pop is skipped when the fragment is not added, and popBackStackImmediate pops
        // synchronously.
        if (!isAdded()) return;
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public Bundle getPickViewData() {
        // These are raw wheel indexes under fce3 keys, with no 12-to-24 conversion, so the caller
        // does any conversion itself.
        int hourValue = vHourLV.getSelectedItem();
        int minuteValue = vMinuteLV.getSelectedItem();
        int ampmValue = vAmPmLV.getSelectedItem();
        Bundle mBundle = new Bundle();
        mBundle.putInt("fce3_hour_receiver", hourValue);
        mBundle.putInt("fce3_minute_receiver", minuteValue);
        mBundle.putInt("fce3_am_pm_receiver", ampmValue);
        return mBundle;
    }

    /**
     * The handler is static and holds only a WeakReference, so queued messages do not keep the
     * fragment alive. Messages that arrive after the fragment is collected are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<CyclingEndTimeOneFragment> mFragment;

        UIHandler(CyclingEndTimeOneFragment iFragment) {
            mFragment = new WeakReference<>(iFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CyclingEndTimeOneFragment theFragment = mFragment.get();
            if (theFragment == null) {
                return;
            }
            if (DEBUG) {
                Log.e(TAG, "STATE:" + msg.what);
            }
            switch (msg.what) {
                // Command result callback from CommandHandler
                case 8987:
                    CommandAction mAction = (CommandAction) msg.obj;
                    if (mAction.isSuccess) {
                        if (mAction.action.equals(CommandAction.actionType.WRITE)) {
                        } else if (mAction.action.equals(CommandAction.actionType.NOTIFY)) {
                        } else if (mAction.action.equals(CommandAction.actionType.READ)) {
                        }
                    }
                    // The next queued command is requested after every result, whether or not it
                    // succeeded.
                    theFragment.mCommandHandler.doNextCommand(theFragment.mUIHandler);
                    break;
                case BACK_CLICKED:
                    theFragment.BackToLastFragment();
                    break;
                case SAVE_CLICKED:
                    theFragment.SaveClickedEvent();
                    break;
                case LOOP_VIEW_COULD_SAVE:
                    // This only enables the button, and nothing in this handler turns it gray
                    // again.
                    theFragment.SaveBtnTurnBlue();
                    break;
                default:
                    break;
            }
        }
    }

    private boolean IsAmPmTypeOff(int iHour, int iMinute) {
        // Hour and minute both at 255 mark the off state, which getAmPmString shows as the off
        // text.
        return (iHour == 255 && iMinute == 255);
    }
}
