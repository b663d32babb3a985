/*
 * Shows a list of cycling-schedule settings (water days, two start/end time windows, run time and
 * soak time) for the first connected device, fills it from device replies, and opens an editor
 * page when a row is tapped. onCreateView queues getter commands on the shared CommandHandler and
 * posts sendRunnable, which starts them with mUIHandler as the reply target. UIHandler stores each
 * received Bundle in mReceivedBundle, formats the matching row through CyclingModel and steps the
 * queue with doNextCommand. The stored bundle feeds both the editor pages opened by the TurnTo
 * methods and ConflictEvent, which marks overlapping or too-short windows on the rows and in a
 * dialog. Editor pages report back through listener codes that either chain to the paired editor
 * or clear the back stack and re-read the changed values.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardevo.btt.Analytics.AnalyticsConstants;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.Dialog.MyDialog;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.Adapter.CyclingAdapter;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingEndTimeOneFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingEndTimeTwoFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingRunTimeFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingSoakTimeFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingStartTimeOneFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingStartTimeTwoFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.CyclingWaterDaysFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.Model.CyclingModel;
import com.gardevo.btt.SettingsTAB.BttSettingsFragment;
import com.gardevo.btt.TranslateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the parent's callbacks for load failure, schedule shown and dialog dismissal; all UI
 * work started by device replies, row taps and editor pages runs on mUIHandler's message loop.
 */
public class AutoCyclingChildFragment extends Fragment implements FragmentInterface.loadingFailListener, FragmentInterface.scheduleShownEvent, FragmentInterface.dismissModeDialog {

    public static final String TAG = "AutoCyclingChildFragment";
    private static boolean DEBUG = true;
    private static final String ADDRESS = "address";
    /**
     * Delay in milliseconds before sendRunnable runs after an editor page reports back; the first
     * load and reloadEvent post it without delay.
     */
    private static final int UPDATE_DATA_DELAY = 150;


    //FCE8
    private static final int WATER_DAYS_DATA_POSITION = 0;
    /**
     * Each DATA_POSITION is a row index in CyclingModel's data, used with ChangeSubTitleValue,
     * ChangeIsConflict and ChangeIsRunning; each CLICKED_POSITION is that row's ListView position,
     * one higher because DeclareUI adds a header view at position 0. For example the start time 1
     * row is data position 2 and list position 3. The FCE comments name the characteristic whose
     * reply fills the row, matching the logs in UIHandler where commandHead "72" is FCE2 and so
     * on.
     */
    private static final int WATER_DAYS_CLICKED_POSITION = 1;
    public static final String WATER_DAYS_FRAGMENT_TAG = "cycling_water_days";


    //FCE2
    private static final int START_TIME1_DATA_POSITION = 2;
    private static final int START_TIME1_CLICKED_POSITION = 3;
    public static final String START_TIME1_FRAGMENT_TAG = "cycling_start_time1";

    //FCE3
    private static final int END_TIME1_DATA_POSITION = 3;
    private static final int END_TIME1_CLICKED_POSITION = 4;
    public static final String END_TIME1_FRAGMENT_TAG = "cycling_end_time1";

    //FCE4
    private static final int START_TIME2_DATA_POSITION = 5;
    private static final int START_TIME2_CLICKED_POSITION = 6;
    public static final String START_TIME2_FRAGMENT_TAG = "cycling_start_time2";

    //FCE5
    private static final int END_TIME2_DATA_POSITION = 6;
    private static final int END_TIME2_CLICKED_POSITION = 7;
    public static final String END_TIME2_FRAGMENT_TAG = "cycling_end_time2";

    //FCE6
    private static final int RUN_TIME_DATA_POSITION = 8;
    private static final int RUN_TIME_CLICKED_POSITION = 9;
    public static final String RUN_TIME_FRAGMENT_TAG = "cycling_run_time";

    //FCE7
    private static final int SOAK_TIME_DATA_POSITION = 10;
    private static final int SOAK_TIME_CLICKED_POSITION = 11;
    public static final String SOAK_TIME_FRAGMENT_TAG = "cycling_soak_time";

    /**
     * Message what codes that UIHandler maps to the TurnTo methods; they must stay distinct from
     * 8987, 4334 and 666, which the same handler uses for command results, device data and
     * listener events.
     */
    public static final int WATER_DAYS_CLICKED = 11;
    public static final int START_TIME1_CLICKED = 33;
    public static final int END_TIME1_CLICKED = 44;
    public static final int START_TIME2_CLICKED = 66;
    public static final int END_TIME2_CLICKED = 77;
    public static final int RUN_TIME_CLICKED = 99;
    public static final int SOAK_TIME_CLICKED = 111;


    //Listener
    public static final int CYCLING_WATER_DAY_LISTENER = 710;
    /**
     * Codes carried in msg.obj of a 666 message; each selects one ListenerEvent method, which
     * either chains to another editor or re-reads values from the device.
     */
    public static final int CYCLING_START_TIME_ONE_LISTENER = 711;
    public static final int CYCLING_END_TIME_ONE_LISTENER = 712;
    public static final int CYCLING_START_TIME_TWO_LISTENER = 713;
    public static final int CYCLING_END_TIME_TWO_LISTENER = 714;
    public static final int CYCLING_RUN_TIME_LISTENER = 715;
    public static final int CYCLING_SOAK_TIME_LISTENER = 716;
    public static final int CYCLING_START_TIME_TWO_OFF_LISTENER = 717;

    //Conflict
    private static final int S1_OVER_E1_CONFLICT = 1;
    /**
     * Keys in mConflictArray; showConflictDialog builds its message from keys 1 to 5. The conflict
     * methods also pass these codes to ChangeIsConflict as row positions, where 2, 3, 5 and 6 are
     * the rows of start time 1, end time 1, start time 2 and end time 2.
     */
    private static final int S2_OVER_E2_CONFLICT = 2;
    private static final int E1_OVER_S2_CONFLICT = 3;
    private static final int RUNTIME_CONFLICT = 4;
    private static final int SOAKTIME_CONFLICT = 5;
    private static final int S2_OVER_S1_CONFLICT = 6;
    private static final int E2_OVER_E1_CONFLICT = 7;


    private ListView mListView;
    private CyclingAdapter mAdapter;
    private CyclingModel mModel;

    //Service
    private DeviceHandler mDeviceHandler;
    private BLEDevice CurrentDevice;
    private CommandHandler mCommandHandler;

    /**
     * Kept so a later check can replace the text of a dialog that is still showing instead of
     * building a second one.
     */
    private MyDialog.Builder mConflictDialog;

    /**
     * Set when a window's duration check marks the run or soak time; ConflictEventTwo reads them
     * so that the second window passing does not clear a mark the first window set.
     */
    private boolean isDurationRunTimeAlreadyConflict = false;
    private boolean isDurationSoakTimeAlreadyConflict = false;

    private boolean isLoadingFinish = false;
    /**
     * True until the FCE7 read completes or soak time data arrives while the status is not "04";
     * while true, end time replies ("73" and "75") skip the conflict check.
     */
    private boolean isLoading = true;
    /**
     * Set by a successful read's ACTION_DONE; run and soak time replies step the queue only when
     * it is set and then clear it, so such data arriving without a preceding read leaves the queue
     * where it is.
     */
    private boolean isCommandSendByRead = false;
    /**
     * Refreshed from the system clock setting in every onResume; when true, times are shown and
     * handed to editors in 24-hour form.
     */
    public static boolean is24FormatType;


    /**
     * Replaced, not merged, by every received device Bundle, so all lookups read the latest one;
     * Bundle.getInt returns 0 for a missing key, which ConflictEvent treats as an unset hour.
     */
    private Bundle mReceivedBundle = new Bundle();
    /**
     * Collects the conflict keys found by one ConflictEvent pass; cleared at the start of each
     * pass.
     */
    private SparseBooleanArray mConflictArray = new SparseBooleanArray();

    /**
     * Stores the device address in the arguments under ADDRESS.
     */
    public static AutoCyclingChildFragment newInstance(String address) {
        AutoCyclingChildFragment fragment = new AutoCyclingChildFragment();
        Bundle args = new Bundle();
        args.putString(ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    public AutoCyclingChildFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_auto_cycling_child, container, false);
        // Model shared with CyclingAdapter, which is built on getCyclingData, so model changes
        // appear after notifyDataSetChanged.
        mModel = CyclingModel.Instance(this);

        mDeviceHandler = DeviceHandler.instance();
        mCommandHandler = CommandHandler.Instance();
        // With no connected device the bare layout is returned: no list, no handler given to the
        // parent and no queued commands.
        if (mDeviceHandler.getConnectedDevices().size() == 0) {

            return rootView;
        } else {
            // Only the first connected device is used.
            CurrentDevice = mDeviceHandler.getConnectedDevices().get(0);
            initUI(rootView);
            setMainActivityHandler();
        }

        // Every load in this class follows the same order: endActions, then the getters, then
        // sendRunnable, which starts them with startActions. Soak time is queued last; its
        // completed read clears isLoading.
        mCommandHandler.endActions();
        mCommandHandler.getCyclingDetail();
        mCommandHandler.getCyclingWaterDays();
        mCommandHandler.getCyclingStartTime1();
        mCommandHandler.getCyclingEndTime1();
        mCommandHandler.getCyclingStartTime2();
        mCommandHandler.getCyclingEndTime2();
        mCommandHandler.getCyclingRunTime();
        mCommandHandler.getCyclingSoakTime();

        // Posted rather than called, so startActions runs on a later turn of the handler, after
        // onCreateView returns.
        mUIHandler.post(sendRunnable);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (DEBUG) Log.e(TAG, "onAttach: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) Log.e(TAG, "onResume: ");
        // Read on every resume so a change to the system 12/24-hour setting made while away takes
        // effect.
        boolean isSystem24 = DateFormat.is24HourFormat(getActivity().getApplicationContext());
        if (isSystem24) {
            if (DEBUG) Log.e(TAG, "onResume: 24 format");
            is24FormatType = true;
        } else {
            if (DEBUG) Log.e(TAG, "onResume: 12 format");
            is24FormatType = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) Log.e(TAG, "onPause: ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Takes this fragment's handler back from the parent; the catch covers a parent that is
        // missing or does not implement the interface.
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getParentFragment()).setHandler(null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }


    private void DeclareUI(View v) {
        mListView = (ListView) v.findViewById(R.id.cycling_list);
        // The adapter reads the model's list directly, so rows change only through mModel and a
        // following notifyDataSetChanged.
        mAdapter = new CyclingAdapter(mModel.getCyclingData(), this);
        mListView.setAdapter(mAdapter);
        View header = getLayoutInflater().inflate(R.layout.item_schedule_head, mListView, false);

        // The header shifts every item's position by one, which the CLICKED_POSITION constants
        // account for; the footer reuses the same layout.
        mListView.addHeaderView(header);
        mListView.addFooterView(getLayoutInflater().inflate(R.layout.item_schedule_head, mListView, false));
        mListView.setOnItemClickListener(onItemClickListener);
    }

    private void setMainActivityHandler() {
        // Gives mUIHandler to the parent fragment; called on creation and each time the page is
        // shown again, and undone in onDetach.
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getParentFragment()).setHandler(mUIHandler);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void SendCommand() {
        // Starts the queued commands on CurrentDevice, with command results and device data sent
        // to mUIHandler.
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    private void initUI(View v) {
        DeclareUI(v);
    }


    private void TurnFragment(Fragment f, String tag) {
        // Adds the editor on top of this page instead of replacing it and records a back stack
        // entry under the tag, so each opened editor raises getBackStackEntry by one; the listener
        // events rely on that count.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.content, f, tag)
                .addToBackStack(tag)
                .commit();
    }

    private void TurnToWaterDays() {
        // Passes the last received water days list; if the latest bundle has no "fce8_receiver"
        // key the editor gets null.
        TurnFragment(CyclingWaterDaysFragment.newInstance(
                mReceivedBundle.getIntegerArrayList("fce8_receiver")), WATER_DAYS_FRAGMENT_TAG);

    }

    private void TurnToStartTimeOne() {

        int hour = mReceivedBundle.getInt("fce2_hour_receiver");
        int min = mReceivedBundle.getInt("fce2_minute_receiver");
        int ampm = mReceivedBundle.getInt("fce2_am_pm_receiver");

        // Stored hours are one above the value TranslateUtil takes (ConflictEvent subtracts 1
        // before converting and treats 0 as unset), so in 24-hour mode the hour is lowered by 1,
        // converted with the AM/PM flag and raised by 1 again; in 12-hour mode it is passed as
        // stored.
        TurnFragment(CyclingStartTimeOneFragment.newInstance(
                is24FormatType ? TranslateUtil.parse12TypeTo24(hour - 1, ampm) + 1 : hour, min, ampm)
                , START_TIME1_FRAGMENT_TAG);
        AnalyticsConstants.AnalyticsCyclingStartTimeOne();
    }

    private void TurnToEndTimeOne() {
        int hour = mReceivedBundle.getInt("fce3_hour_receiver");
        int min = mReceivedBundle.getInt("fce3_minute_receiver");
        int ampm = mReceivedBundle.getInt("fce3_am_pm_receiver");
        TurnFragment(CyclingEndTimeOneFragment.newInstance(
                is24FormatType ? TranslateUtil.parse12TypeTo24(hour - 1, ampm) + 1 : hour, min, ampm)
                , END_TIME1_FRAGMENT_TAG);
    }

    private void TurnToStartTimeTwo() {
        int start_hour = mReceivedBundle.getInt("fce4_hour_receiver");
        int start_min = mReceivedBundle.getInt("fce4_minute_receiver");
        int start_ampm = mReceivedBundle.getInt("fce4_am_pm_receiver");
        int end_hour = mReceivedBundle.getInt("fce5_hour_receiver");
        int end_min = mReceivedBundle.getInt("fce5_minute_receiver");
        int end_ampm = mReceivedBundle.getInt("fce5_am_pm_receiver");
        // If start time 2 is the off marker (hour and minute both 0xFF) the editor opens with all
        // zeros; otherwise it gets start time 2, converted as in TurnToStartTimeOne, followed by
        // the stored end time 2, passed unconverted.
        TurnFragment(IsAmPmTypeOff(start_hour, start_min) ?
                        CyclingStartTimeTwoFragment.newInstance(0, 0, 0, 0, 0, 0) :
                        CyclingStartTimeTwoFragment.newInstance(
                                is24FormatType ? TranslateUtil.parse12TypeTo24(start_hour - 1, start_ampm) + 1 : start_hour,
                                start_min, start_ampm, end_hour, end_min, end_ampm)
                , START_TIME2_FRAGMENT_TAG);
        AnalyticsConstants.AnalyticsCyclingStartTimeTwo();
    }

    private void TurnToEndTimeTwo() {
        int start_hour = mReceivedBundle.getInt("fce4_hour_receiver");
        int start_min = mReceivedBundle.getInt("fce4_minute_receiver");
        int start_ampm = mReceivedBundle.getInt("fce4_am_pm_receiver");
        int end_hour = mReceivedBundle.getInt("fce5_hour_receiver");
        int end_min = mReceivedBundle.getInt("fce5_minute_receiver");
        int end_ampm = mReceivedBundle.getInt("fce5_am_pm_receiver");
        // Mirror of TurnToStartTimeTwo with end time 2 first and start time 2 after; the off test
        // uses end time 2.
        TurnFragment(IsAmPmTypeOff(end_hour, end_min) ?
                        CyclingEndTimeTwoFragment.newInstance(0, 0, 0, 0, 0, 0) :
                        CyclingEndTimeTwoFragment.newInstance(
                                is24FormatType ? TranslateUtil.parse12TypeTo24(end_hour - 1, end_ampm) + 1 : end_hour,
                                end_min, end_ampm, start_hour, start_min, start_ampm)
                , END_TIME2_FRAGMENT_TAG);

    }

    private void TurnToRunTime() {
        // Durations are passed as stored hour, minute and second, with no 12/24-hour conversion.
        TurnFragment(CyclingRunTimeFragment.newInstance(
                mReceivedBundle.getInt("fce6_hour_receiver"),
                mReceivedBundle.getInt("fce6_minute_receiver"),
                mReceivedBundle.getInt("fce6_second_receiver")), RUN_TIME_FRAGMENT_TAG);
    }

    private void TurnToSoakTime() {
        TurnFragment(CyclingSoakTimeFragment.newInstance(
                mReceivedBundle.getInt("fce7_hour_receiver"),
                mReceivedBundle.getInt("fce7_minute_receiver"),
                mReceivedBundle.getInt("fce7_second_receiver")), SOAK_TIME_FRAGMENT_TAG);
        AnalyticsConstants.AnalyticsCyclingSoakTime();
    }

    /**
     * Turns the water days list into the row subtitle: indexes 0 to 6 map to Monday to Sunday and
     * an entry equal to 0x6F counts as a selected day. For example 0x6F at indexes 0 and 2 only
     * gives the Monday and Wednesday strings, each followed by a space.
     */
    private void GetWeekEvent(List<Integer> list) {
        String week = "";
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            //Week Data
            if (list.get(i) == 0x6F) {
                // getString needs an attached activity; when detached the row is left unchanged.
                if (getActivity() == null) {
                    return;
                }
                switch (i) {
                    case 0:
                        week += getString(R.string.mon) + " ";
                        break;
                    case 1:
                        week += getString(R.string.tue) + " ";
                        break;
                    case 2:
                        week += getString(R.string.wed) + " ";
                        break;
                    case 3:
                        week += getString(R.string.thu) + " ";
                        break;
                    case 4:
                        week += getString(R.string.fri) + " ";
                        break;
                    case 5:
                        week += getString(R.string.sat) + " ";
                        break;
                    case 6:
                        week += getString(R.string.sun) + " ";
                        break;
                    default:
                        // Indexes past 6 add nothing and are not counted toward the every-day
                        // total.
                        continue;
                }
                count++;
            } else {
                Log.e(TAG, "GetFCD3Event: didn't select week " + (i + 1));
            }
        }
        // No selected day shows "--.--"; all seven selected replaces the day list with the
        // every-day string.
        if (week.equals("")) {
            week = "--.--";
        }
        if (count == 7) {
            week = getString(R.string.every_day);
        }
        mModel.ChangeSubTitleValue(WATER_DAYS_DATA_POSITION, week);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Formats a stored time into the subtitle of row num; amPm 1 means PM, any other value AM.
     */
    private void GetAmPmEvent(int hour, int minute, int amPm, int num) {
        if (getActivity() == null) {
            return;
        }
        String ap;
        if (amPm == 1) {
            ap = getString(R.string.pm);
        } else {
            ap = getString(R.string.am);
        }
        String min = "";
        // Pads single-digit minutes, so 5 becomes "05".
        if (minute >= 10) {
            min += minute;
        } else {
            min += "0" + minute;
        }

        boolean isRtl = getResources().getBoolean(R.bool.isRtl);
        // 24-hour mode shows parse12TypeTo24 of hour - 1 with no 1 added back, and no AM/PM;
        // 12-hour mode shows "hour : min ap", with minutes and hours swapped in right-to-left
        // layouts. Example in 12-hour mode: hour 7, minute 5, amPm 1 gives "7 : 05" followed by
        // the PM string.
        String AmPm = is24FormatType ?
                TranslateUtil.parse12TypeTo24(hour - 1, amPm) + " : " + min:
                !isRtl ? hour + " : " + min + " " + ap :
                        min + " : " + hour + " " + ap;

        // Tested after formatting so the off marker (0xFF, 0xFF) replaces whatever was built.
        if (IsAmPmTypeOff(hour, minute)) {
            AmPm = getString(R.string.off);
        }
        mModel.ChangeSubTitleValue(num, AmPm);
        mAdapter.notifyDataSetChanged();


    }

    /**
     * Formats a stored duration into row num's subtitle, leaving out parts that are zero.
     */
    private void GetHourMinSecEvent(int hour, int minute, int second, int num) {
        if (getActivity() == null) {
            return;
        }
        // Singular unit for 0 or 1 hour; a zero hour is left out anyway.
        String Hour = hour < 2 ? getString(R.string.hour) : getString(R.string.hours);
        String Min = getString(R.string.min);
        String sec = getString(R.string.sec);
        String wholeTime;


        String h = hour != 0 ? hour + " " + Hour : "";
        String m = minute != 0 ? minute + " " + Min : "";
        String s = second != 0 ? second + " " + sec : "";

        // Parts are joined with single spaces even when empty, so 0 h 5 min 30 s gives " 5 min 30
        // sec" with a leading space, in the localized unit strings.
        wholeTime = h + " " + m + " " + s;

        if ((hour == 0 && minute == 0) && second == 0) {
            // An all-zero duration shows the off string on the soak time row (data position 10)
            // and "0 sec" on any other row, such as run time.
            wholeTime = num == 10 ? getString(R.string.off) : second + " " + sec;
        }

        mModel.ChangeSubTitleValue(num, wholeTime);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Last status text from a "71" reply, empty until one arrives; "04" makes run and soak replies
     * mark rows as running instead of running the conflict check.
     */
    private String FCE1Status = "";

    /**
     * Checks the two watering windows against each other and against the run and soak times, marks
     * rows through ChangeIsConflict and shows the result in the dialog. It does nothing while this
     * page or its grandparent fragment is hidden, or while any of the four stored hours is 0.
     */
    private void ConflictEvent(boolean isSendCommand) {
        if (isHidden()) {
            return;
        }
        if (getParentFragment().getParentFragment().isHidden()) {
            return;
        }
        int Event1StartHour = mReceivedBundle.getInt("fce2_hour_receiver");
        int Event1StartMin = mReceivedBundle.getInt("fce2_minute_receiver");
        int Event1StartAmPm = mReceivedBundle.getInt("fce2_am_pm_receiver");
        int Event1EndHour = mReceivedBundle.getInt("fce3_hour_receiver");
        int Event1EndMin = mReceivedBundle.getInt("fce3_minute_receiver");
        int Event1EndAmPm = mReceivedBundle.getInt("fce3_am_pm_receiver");

        if (Event1StartHour == 0) {
            return;
        }
        if (Event1EndHour == 0) {
            return;
        }
        // Stored hours are one above TranslateUtil's range, so 1 is subtracted before converting
        // to 24-hour form and then to minutes; S1, E1 and later S2, E2 are compared as minute
        // values.
        Event1StartHour -= 1;
        Event1StartHour = TranslateUtil.parse12TypeTo24(Event1StartHour, Event1StartAmPm);
        Event1EndHour -= 1;
        Event1EndHour = TranslateUtil.parse12TypeTo24(Event1EndHour, Event1EndAmPm);
        int S1 = TranslateUtil.TurnToMinute(Event1StartHour, Event1StartMin);
        int E1 = TranslateUtil.TurnToMinute(Event1EndHour, Event1EndMin);

        int Event2StartHour = mReceivedBundle.getInt("fce4_hour_receiver");
        int Event2StartMin = mReceivedBundle.getInt("fce4_minute_receiver");
        int Event2StartAmPm = mReceivedBundle.getInt("fce4_am_pm_receiver");
        int Event2EndHour = mReceivedBundle.getInt("fce5_hour_receiver");
        int Event2EndMin = mReceivedBundle.getInt("fce5_minute_receiver");
        int Event2EndAmPm = mReceivedBundle.getInt("fce5_am_pm_receiver");

        if (Event2StartHour == 0) {
            return;
        }

        if (Event2EndHour == 0) {
            return;
        }
        Event2StartHour -= 1;
        Event2StartHour = TranslateUtil.parse12TypeTo24(Event2StartHour, Event2StartAmPm);
        Event2EndHour -= 1;
        Event2EndHour = TranslateUtil.parse12TypeTo24(Event2EndHour, Event2EndAmPm);
        int S2 = TranslateUtil.TurnToMinute(Event2StartHour, Event2StartMin);
        int E2 = TranslateUtil.TurnToMinute(Event2EndHour, Event2EndMin);

        int RunTime = TranslateUtil.TurnToSecond(
                mReceivedBundle.getInt("fce6_hour_receiver"),
                mReceivedBundle.getInt("fce6_minute_receiver"),
                mReceivedBundle.getInt("fce6_second_receiver"));

        int SoakTime = TranslateUtil.TurnToSecond(
                mReceivedBundle.getInt("fce7_hour_receiver"),
                mReceivedBundle.getInt("fce7_minute_receiver"),
                mReceivedBundle.getInt("fce7_second_receiver"));

        int OverallTime = RunTime + SoakTime;
        int OverallTimeMin;
        if (OverallTime % 60 != 0) {
            OverallTimeMin = OverallTime / 60;
        } else {
            OverallTimeMin = OverallTime / 60;
        }

        // Run and soak times are reduced to whole minutes, dropping seconds: 150 s becomes 2, 59 s
        // becomes 0.
        int RunTimeMin = turnValueToMinute(RunTime);
        int SoakTimeMin = turnValueToMinute(SoakTime);
        // Cleared so the dialog reflects only this pass.
        mConflictArray.clear();
        // Java evaluates arguments left to right, so ConflictEventOne runs before
        // ConflictEventTwo; Two reads the already-conflict flags that One sets, and Three receives
        // both results to decide which marks it may clear.
        ConflictEventThree(S2, E1,
                ConflictEventOne(E1, S1, RunTimeMin, SoakTimeMin, isSendCommand),
                ConflictEventTwo(S2, E2, RunTimeMin, SoakTimeMin, isSendCommand)
                , isSendCommand);
        // Run after Three so Three cannot clear their marks; they set row marks only and record no
        // key, so on their own they add nothing to the dialog.
        ConflictEventFour(S1, S2);
        ConflictEventFive(E1, E2);
        showConflictDialog();
    }


    /**
     * Window 1 check; returns true when end time 1 is not after start time 1.
     */
    private boolean ConflictEventOne(int E1, int S1, int RunTimeMin, int SoakTimeMin, boolean isSendCommand) {
        int DuringTIme = E1 - S1;
        // An inverted or empty window records key 1, marks rows 2 and 3, clears the run and soak
        // row marks and both already-conflict flags, and skips the duration checks.
        if (E1 <= S1) {
            mConflictArray.append(S1_OVER_E1_CONFLICT, true);
            ChangeIsConflict(S2_OVER_E2_CONFLICT, true);
            ChangeIsConflict(E1_OVER_S2_CONFLICT, true);
            ChangeIsConflict(RUN_TIME_DATA_POSITION, false);
            ChangeIsConflict(SOAK_TIME_DATA_POSITION, false);
            isDurationRunTimeAlreadyConflict = false;
            isDurationSoakTimeAlreadyConflict = false;
            return true;
        }
        ChangeIsConflict(S2_OVER_E2_CONFLICT, false);
        ChangeIsConflict(E1_OVER_S2_CONFLICT, false);
        // Window length in minutes is compared with each duration, and equality counts as a
        // conflict. Example: S1 = 360 and E1 = 390 give 30, so a run time of 1800 s (30 min) is
        // marked.
        DurationRunTimeConflict(DuringTIme, RunTimeMin, isSendCommand);
        DurationSoakTimeConflict(DuringTIme, SoakTimeMin, isSendCommand);
        return false;
    }

    /**
     * Window 2 check; returns true when window 2 is out of range or inverted, which keeps
     * ConflictEventThree from clearing row 5.
     */
    private boolean ConflictEventTwo(int S2, int E2, int RunTimeMin, int SoakTimeMin, boolean isSendCommand) {
        int a = E2 - S2;
        // A start or end of 1440 minutes (24 × 60) or more clears rows 5 and 6 and skips every
        // other window 2 check.
        if (S2 >= 24 * 60 || E2 >= 24 * 60) {
            ChangeIsConflict(SOAKTIME_CONFLICT, false);
            ChangeIsConflict(S2_OVER_S1_CONFLICT, false);
            return true;
        }
        // An inverted or empty window 2 records key 2 and marks rows 5 and 6; the run and soak
        // marks are cleared only if window 1 did not already set them.
        if (E2 <= S2) {
            ChangeIsConflict(SOAKTIME_CONFLICT, true);
            ChangeIsConflict(S2_OVER_S1_CONFLICT, true);
            mConflictArray.append(S2_OVER_E2_CONFLICT, true);
            if (!isDurationRunTimeAlreadyConflict) {
                ChangeIsConflict(RUN_TIME_DATA_POSITION, false);
                isDurationRunTimeAlreadyConflict = false;
            }
            if (!isDurationSoakTimeAlreadyConflict) {
                ChangeIsConflict(SOAK_TIME_DATA_POSITION, false);
                isDurationSoakTimeAlreadyConflict = false;
            }
            return true;

        }
        //無衝突
        ChangeIsConflict(SOAKTIME_CONFLICT, false);
        ChangeIsConflict(S2_OVER_S1_CONFLICT, false);
        // Window 2's duration checks run only for a duration window 1 did not already mark, so
        // passing here cannot clear window 1's mark.
        if (!isDurationRunTimeAlreadyConflict) {
            DurationRunTimeConflict(a, RunTimeMin, isSendCommand);
        }
        if (!isDurationSoakTimeAlreadyConflict) {
            DurationSoakTimeConflict(a, SoakTimeMin, isSendCommand);
        }
        return false;

    }

    /**
     * While the settings page is open, an open conflict dialog is dismissed and nothing is
     * shown.
     */
    private void showConflictDialog() {
        if (getActivity().getSupportFragmentManager()
                .findFragmentByTag(BttSettingsFragment.class.getSimpleName()) != null) {
            if (mConflictDialog != null && mConflictDialog.isShowing()) {
                mConflictDialog.dismiss();
            }
            return;
        }

        // Range message for keys 1, 2 or 3; the run and soak lines are each prefixed with a
        // newline, so a message with only a run time conflict starts with a line break.
        String Msg = "";
        if (mConflictArray.get(S1_OVER_E1_CONFLICT)
                || mConflictArray.get(S2_OVER_E2_CONFLICT)
                || mConflictArray.get(E1_OVER_S2_CONFLICT)) {
            Msg += getString(R.string.enther_the_earliest_start_time_S1_E1);
        }

        if (mConflictArray.get(RUNTIME_CONFLICT)) {
            Msg += "\n" + getString(R.string.run_time_conflict_please_adjust_R_S2_E2);
        }

        if (mConflictArray.get(SOAKTIME_CONFLICT)) {
            Msg += "\n" + getString(R.string.soak_time_conflict_please_adjust_S_S2_E2);
        }

        // No keys means no new dialog; one already showing keeps its old text.
        if (Msg.equals("")) {
            return;
        }

        // An open dialog gets the new text; otherwise a new one is built through DialogHandler
        // with an OK button and kept for later updates.
        if (mConflictDialog != null && mConflictDialog.isShowing()) {
            mConflictDialog.changeMsgContent(Msg);
        } else {
            mConflictDialog = DialogHandler.DialogWithTitleMessageBuilder(
                    getContext(),
                    Msg,
                    null,
                    getString(R.string.ok),
                    null,
                    null, null);
        }
    }


    /**
     * Marks run time on row 8 and records key 4 when the window length a (minutes) is at most the
     * run time in minutes, otherwise clears the mark; the flag it sets is read by
     * ConflictEventTwo.
     */
    private void DurationRunTimeConflict(int a, int RunTimeMin, boolean isSendCommand) {
        if (a <= RunTimeMin) {
            ChangeIsConflict(RUN_TIME_DATA_POSITION, true);
            mConflictArray.append(RUNTIME_CONFLICT, true);
            isDurationRunTimeAlreadyConflict = true;
        } else {
            ChangeIsConflict(RUN_TIME_DATA_POSITION, false);
            isDurationRunTimeAlreadyConflict = false;
        }

    }

    /**
     * Same rule for soak time, on row 10 with key 5.
     */
    private void DurationSoakTimeConflict(int a, int SoakTimeMin, boolean isSendCommand) {
        if (a <= SoakTimeMin) {
            ChangeIsConflict(SOAK_TIME_DATA_POSITION, true);
            mConflictArray.append(SOAKTIME_CONFLICT, true);
            isDurationSoakTimeAlreadyConflict = true;
        } else {
            ChangeIsConflict(SOAK_TIME_DATA_POSITION, false);
            isDurationSoakTimeAlreadyConflict = false;
        }
    }

    /**
     * Checks that window 2 starts after window 1 ends; mainConflict and durationConflict are the
     * results of ConflictEventOne and ConflictEventTwo.
     */
    private void ConflictEventThree(int S2, int E1, boolean mainConflict, boolean durationConflict, boolean isSendCommand) {
        // Overlap (S2 at or before E1) records key 3 and marks rows 5 and 3.
        if (S2 <= E1) {
            ChangeIsConflict(SOAKTIME_CONFLICT, true);
            ChangeIsConflict(E1_OVER_S2_CONFLICT, true);
            mConflictArray.append(E1_OVER_S2_CONFLICT, true);
        } else {
            // A row is cleared only when the earlier check for it found nothing, so row 5 keeps a
            // window 2 mark and row 3 keeps a window 1 mark.
            if (!durationConflict) {
                ChangeIsConflict(SOAKTIME_CONFLICT, false);
            }
            if (!mainConflict) {
                ChangeIsConflict(E1_OVER_S2_CONFLICT, false);
            }
        }

    }

    /**
     * Window 2 starting at or before start time 1 marks rows 5 and 2; no key is recorded.
     */
    private void ConflictEventFour(int S1, int S2) {
        if (S2 <= S1) {
            ChangeIsConflict(SOAKTIME_CONFLICT, true);
            ChangeIsConflict(S2_OVER_E2_CONFLICT, true);
        }
    }

    /**
     * Window 2 ending at or before end time 1 marks rows 6 and 3; no key is recorded.
     */
    private void ConflictEventFive(int E1, int E2) {
        if (E2 <= E1) {
            ChangeIsConflict(S2_OVER_S1_CONFLICT, true);
            ChangeIsConflict(E1_OVER_S2_CONFLICT, true);
        }

    }

    /**
     * Whole minutes of a seconds value; the remainder is dropped.
     */
    private int turnValueToMinute(int duringTIme) {
        int sec = duringTIme % 60;
        int min = (int) Math.floor(duringTIme / 60);
        return min;
    }

    /**
     * Each call refreshes the adapter, so one conflict pass causes several refreshes.
     */
    private void ChangeIsConflict(int position, boolean isConflict) {
        mModel.ChangeIsConflict(position, isConflict);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Created with the fragment, so it exists before onCreateView posts to it or gives it to the
     * parent.
     */
    private UIHandler mUIHandler = new UIHandler(this);

    /**
     * Static with a weak reference so pending or delayed messages do not keep the fragment
     * reachable; messages arriving after it is collected are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<AutoCyclingChildFragment> mFragment;

        UIHandler(AutoCyclingChildFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final AutoCyclingChildFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }
            // 8987 reports a finished command, 4334 carries device data, 666 carries a listener
            // code from an editor page, and the click codes open editors.
            switch (msg.what) {
                // command action finished
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;
                    if (DEBUG)
                        Log.e(TAG, "ACTION_DONE isSuccess:" + action.isSuccess + " action:" + action.action + " c:" + action.characteristic);
                    if (action.isSuccess) {
                        if (action.action.equals(CommandAction.actionType.READ)) {
                            // Tells the run and soak data handlers that their data answers a read
                            // and should step the queue.
                            fragment.isCommandSendByRead = true;

                            if (action.characteristic.equals("FCE7")) {
                                //讀取完全部資料 才算是讀取完成
                                fragment.isLoading = false;
                            }
                        }
                    }

                    // A successful read does not step the queue here; the queue moves on when that
                    // read's data arrives under 4334. A failed read or any other action steps it
                    // as soon as it completes; the command handler sends a failed read again.
                    if (!action.isSuccess || !action.action.equals(CommandAction.actionType.READ)) {
                        fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    }
                    break;
                // data received from the device
                case 4334:
                    // A null bundle is only logged; nothing is stored and doNextCommand is not
                    // called for it.
                    Bundle b = (Bundle) msg.obj;
                    String hex_string;
                    String commandHead;
                    if (b == null) {
                        Log.e(TAG, "arg == null");
                    } else {
                        // Stored before parsing so editor pages and ConflictEvent read the newest
                        // values.
                        fragment.mReceivedBundle = b;
                        hex_string = b.getString("hex_string_receiver");
                        commandHead = b.getString("commandHead");
                        if (DEBUG)
                            Log.e(TAG, "DEVICE_DATA_RECEIVED HexString : " + hex_string);

                        // As the logs name them, "71" to "78" carry FCE1 to FCE8; every branch
                        // except "76" and "77" steps the queue unconditionally, and an unknown
                        // head steps nothing.
                        if (commandHead != null) {
                            switch (commandHead) {
                                case "71":
                                    if (DEBUG)
                                        Log.e(TAG, "FCE1 received hex is " + hex_string);

                                    // Status is the hex text after its first four characters; a
                                    // null hex string counts as "01".
                                    String status = hex_string != null ?
                                            hex_string.substring(4, hex_string.length())
                                            : "01";

                                    fragment.FCE1Status = status;
                                    // Status "04" marks the run time row running and the soak row
                                    // idle; any other status marks both idle.
                                    if (status.equals("04")) {
                                        fragment.mModel.ChangeIsRunning(RUN_TIME_DATA_POSITION, true);
                                        fragment.mModel.ChangeIsRunning(SOAK_TIME_DATA_POSITION, false);
                                        fragment.mAdapter.notifyDataSetChanged();
                                        AnalyticsConstants.AnalyticsSelectedMode("Cycling_Irrigating");
                                    } else {
                                        fragment.mModel.ChangeIsRunning(RUN_TIME_DATA_POSITION, false);
                                        fragment.mModel.ChangeIsRunning(SOAK_TIME_DATA_POSITION, false);
                                        fragment.mAdapter.notifyDataSetChanged();
                                    }
                                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                                    break;
                                case "72":
                                    if (DEBUG)
                                        Log.e(TAG, "FCE2 received hex is : " + hex_string);
                                    int S1_hour = b.getInt("fce2_hour_receiver");
                                    int S1_min = b.getInt("fce2_minute_receiver");
                                    int S1_am_pm = b.getInt("fce2_am_pm_receiver");
                                    fragment.GetAmPmEvent(S1_hour, S1_min, S1_am_pm, START_TIME1_DATA_POSITION);
                                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                                    break;
                                case "73":
                                    if (DEBUG)
                                        Log.e(TAG, "FCE3 received hex is : " + hex_string);
                                    int E1_hour = b.getInt("fce3_hour_receiver");
                                    int E1_min = b.getInt("fce3_minute_receiver");
                                    int E1_am_pm = b.getInt("fce3_am_pm_receiver");
                                    fragment.GetAmPmEvent(E1_hour, E1_min, E1_am_pm, END_TIME1_DATA_POSITION);
                                    // End time replies run the conflict check only once isLoading
                                    // is cleared.
                                    if (!fragment.isLoading) {
                                        fragment.ConflictEvent(true);
                                    }
                                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);

                                    break;
                                case "74":
                                    //S2
                                    if (DEBUG)
                                        Log.e(TAG, "FCE4 received hex is : " + hex_string);
                                    int S2_hour = b.getInt("fce4_hour_receiver");
                                    int S2_min = b.getInt("fce4_minute_receiver");
                                    int S2_am_pm = b.getInt("fce4_am_pm_receiver");

                                    fragment.GetAmPmEvent(S2_hour, S2_min, S2_am_pm, START_TIME2_DATA_POSITION);
                                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                                    break;
                                case "75":
                                    if (DEBUG)
                                        Log.e(TAG, "FCE5 received hex is : " + hex_string);
                                    //E2
                                    int E2_hour = b.getInt("fce5_hour_receiver");
                                    int E2_min = b.getInt("fce5_minute_receiver");
                                    int E2_am_pm = b.getInt("fce5_am_pm_receiver");

                                    fragment.GetAmPmEvent(E2_hour, E2_min, E2_am_pm, END_TIME2_DATA_POSITION);
                                    if (!fragment.isLoading) {
                                        fragment.ConflictEvent(true);
                                    }
                                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                                    break;
                                case "76":
                                    if (DEBUG)
                                        Log.e(TAG, "FCE6 received hex is : " + hex_string);

                                    int hour0 = b.getInt("fce6_hour_receiver");
                                    int min0 = b.getInt("fce6_minute_receiver");
                                    int sec0 = b.getInt("fce6_second_receiver");
                                    fragment.GetHourMinSecEvent(hour0, min0, sec0, RUN_TIME_DATA_POSITION);
                                    // Status other than "04": clear both running marks and recheck
                                    // conflicts with the new run time. Status "04": mark only the
                                    // run time row as running.
                                    if (!fragment.FCE1Status.equals("04")) {
                                        fragment.mModel.ChangeIsRunning(RUN_TIME_DATA_POSITION, false);
                                        fragment.mModel.ChangeIsRunning(SOAK_TIME_DATA_POSITION, false);
                                        fragment.mAdapter.notifyDataSetChanged();
                                        fragment.ConflictEvent(true);
                                    } else {
                                        fragment.mModel.ChangeIsRunning(RUN_TIME_DATA_POSITION, true);
                                        fragment.mModel.ChangeIsRunning(SOAK_TIME_DATA_POSITION, false);
                                        fragment.mAdapter.notifyDataSetChanged();
                                    }

                                    // Steps the queue only for data that answers a read, then
                                    // resets the flag for the next read.
                                    if (fragment.isCommandSendByRead) {
                                        fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                                        fragment.isCommandSendByRead = false;
                                    }
                                    break;
                                case "77":
                                    if (DEBUG)
                                        Log.e(TAG, "FCE7 received hex is : " + hex_string);
                                    int hour = b.getInt("fce7_hour_receiver");
                                    int min = b.getInt("fce7_minute_receiver");
                                    int sec = b.getInt("fce7_second_receiver");
                                    fragment.GetHourMinSecEvent(hour, min, sec, SOAK_TIME_DATA_POSITION);
                                    // While status is "04", the soak row is marked running and a
                                    // zero soak shows "0 sec" in place of the off text
                                    // GetHourMinSecEvent set.
                                    if (fragment.FCE1Status.equals("04")) {
                                        if ((hour == 0 && min == 0) && sec == 0) {
                                            if (fragment.getActivity() == null) {
                                                // Returns from handleMessage, so the running marks
                                                // below are not set and the queue is not stepped.
                                                return;
                                            }
                                            String value = 0 + " " + fragment.getString(R.string.sec);
                                            fragment.mModel.ChangeSubTitleValue(SOAK_TIME_DATA_POSITION, value);
                                            fragment.mAdapter.notifyDataSetChanged();
                                        }
                                        fragment.mModel.ChangeIsRunning(RUN_TIME_DATA_POSITION, false);
                                        fragment.mModel.ChangeIsRunning(SOAK_TIME_DATA_POSITION, true);
                                        fragment.mAdapter.notifyDataSetChanged();

                                    } else {
                                        // Status other than "04": clear running marks, recheck
                                        // conflicts and end loading.
                                        fragment.mModel.ChangeIsRunning(RUN_TIME_DATA_POSITION, false);
                                        fragment.mModel.ChangeIsRunning(SOAK_TIME_DATA_POSITION, false);
                                        fragment.mAdapter.notifyDataSetChanged();
                                        fragment.ConflictEvent(true);
                                        fragment.isLoading = false;

                                    }

                                    if (fragment.isCommandSendByRead) {
                                        fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                                        fragment.isCommandSendByRead = false;
                                    }
                                    break;
                                case "78":
                                    if (DEBUG)
                                        Log.e(TAG, "FCE8 received hex is : " + hex_string);
                                    // Water days arrive as an integer list under "fce8_receiver".
                                    fragment.GetWeekEvent(b.getIntegerArrayList("fce8_receiver"));
                                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                                    break;
                            }
                        }


                    }
                    break;
                // listener event sent back by a child page
                case 666:
                    // The listener code travels in msg.obj as a boxed int; unknown codes are
                    // ignored.
                    int ListenerEvent = (int) msg.obj;
                    switch (ListenerEvent) {
                        case CYCLING_WATER_DAY_LISTENER:
                            fragment.WaterDayListenerEvent();
                            break;
                        case CYCLING_START_TIME_ONE_LISTENER:
                            fragment.StartTimeOneListenerEvent();
                            break;
                        case CYCLING_END_TIME_ONE_LISTENER:
                            fragment.EndTimeOneListenerEvent();
                            break;
                        case CYCLING_START_TIME_TWO_LISTENER:
                            fragment.StartTimeTwoListenerEvent();
                            break;
                        case CYCLING_END_TIME_TWO_LISTENER:
                            fragment.EndTimeTwoListenerEvent();
                            break;
                        case CYCLING_RUN_TIME_LISTENER:
                            fragment.RunTimeListenerEvent();
                            break;
                        case CYCLING_SOAK_TIME_LISTENER:
                            fragment.SoakTimeListenerEvent();
                            break;
                        case CYCLING_START_TIME_TWO_OFF_LISTENER:
                            fragment.StartTimeTwoOffListenerEvent();
                            break;
                    }
                    break;
                // Sent by onItemClickListener, or by a listener event chaining to the paired
                // editor.
                case WATER_DAYS_CLICKED:
                    fragment.TurnToWaterDays();
                    break;
                case START_TIME1_CLICKED:
                    fragment.TurnToStartTimeOne();
                    break;
                case END_TIME1_CLICKED:
                    fragment.TurnToEndTimeOne();
                    break;
                case START_TIME2_CLICKED:
                    fragment.TurnToStartTimeTwo();
                    break;
                case END_TIME2_CLICKED:
                    fragment.TurnToEndTimeTwo();
                    break;
                case RUN_TIME_CLICKED:
                    fragment.TurnToRunTime();
                    break;
                case SOAK_TIME_CLICKED:
                    fragment.TurnToSoakTime();
                    break;
            }
        }
    }

    /**
     * popBackStack is asynchronous, so the entry count stays the same during the loop and one pop
     * is queued per entry, emptying the activity's back stack.
     */
    private void ClearAllStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm == null) {
            return;
        }
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }

    }

    /**
     * Returns the activity's back stack count, or 0 when there is no fragment manager.
     */
    private int getBackStackEntry() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm == null) {
            return 0;
        }
        return fm.getBackStackEntryCount();
    }

    /**
     * Shared by every load path; runs SendCommand on the handler thread.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    /**
     * Re-reads start time 2, end time 2 and the detail after window 2 is edited.
     */
    private void sendStartTime2GroupCommend() {
        mCommandHandler.endActions();
        mCommandHandler.getCyclingStartTime2();
        mCommandHandler.getCyclingEndTime2();
        mCommandHandler.getCyclingDetail();

        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }

    private void sendStartTime1GroupCommend() {
        mCommandHandler.endActions();
        mCommandHandler.getCyclingStartTime1();
        mCommandHandler.getCyclingEndTime1();
        mCommandHandler.getCyclingDetail();

        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }

    /**
     * After the water days editor reports back, re-reads water days and the detail; the editor
     * page is not popped here.
     */
    private void WaterDayListenerEvent() {
        mCommandHandler.endActions();
        mCommandHandler.getCyclingWaterDays();
        mCommandHandler.getCyclingDetail();

        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }

    /**
     * Example: tapping start time 1 opens one editor (count 1); its save chains to the end time 1
     * editor (count 2); saving that finds 2 entries, clears the stack and re-reads window 1.
     * Opened from end time 1 instead, the chain runs the other way.
     */
    private void StartTimeOneListenerEvent() {
        int backStack = getBackStackEntry();
        if (backStack >= 2) {
            ClearAllStack();
            sendStartTime1GroupCommend();
        } else {
            // Goes through the handler so the paired editor opens by the same TurnTo path as a
            // tap.
            mUIHandler.obtainMessage(END_TIME1_CLICKED).sendToTarget();
        }
    }

    private void EndTimeOneListenerEvent() {
        int backStack = getBackStackEntry();
        if (backStack >= 2) {
            ClearAllStack();
            sendStartTime1GroupCommend();
        } else {
            mUIHandler.obtainMessage(START_TIME1_CLICKED).sendToTarget();
        }

    }

    /**
     * Same chaining as window 1, except the re-read is queued before the stack is cleared.
     */
    private void StartTimeTwoListenerEvent() {
        int backStack = getBackStackEntry();
        if (backStack >= 2) {
            sendStartTime2GroupCommend();
            ClearAllStack();
        } else {
            mUIHandler.obtainMessage(END_TIME2_CLICKED).sendToTarget();
        }
    }

    /**
     * Turning start time 2 off skips the end time 2 editor and goes straight to re-reading and
     * clearing.
     */
    private void StartTimeTwoOffListenerEvent() {
        sendStartTime2GroupCommend();
        ClearAllStack();
    }

    private void EndTimeTwoListenerEvent() {
        int backStack = getBackStackEntry();
        if (backStack >= 2) {
            sendStartTime2GroupCommend();
            ClearAllStack();
        } else {
            mUIHandler.obtainMessage(START_TIME2_CLICKED).sendToTarget();
        }
    }

    /**
     * Saving run time always chains to the soak time editor; the re-read happens when soak time
     * reports back.
     */
    private void RunTimeListenerEvent() {
        mUIHandler.obtainMessage(SOAK_TIME_CLICKED).sendToTarget();
    }

    /**
     * Re-reads run time, soak time and the detail; the back stack is not cleared here.
     */
    private void SoakTimeListenerEvent() {
        mCommandHandler.endActions();
        mCommandHandler.getCyclingRunTime();
        mCommandHandler.getCyclingSoakTime();
        mCommandHandler.getCyclingDetail();

        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }


    /**
     * i counts the header view, so it is compared with the CLICKED_POSITION constants; taps at
     * other positions do nothing, and the position sent in msg.obj is not read by the handler.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


            switch (i) {
                case WATER_DAYS_CLICKED_POSITION:
                    if (DEBUG) Log.e(TAG, "water days Click" + i);
                    mUIHandler.obtainMessage(WATER_DAYS_CLICKED, i).sendToTarget();
                    break;
                case START_TIME1_CLICKED_POSITION:
                    if (DEBUG) Log.e(TAG, "start time1 Click" + i);
                    mUIHandler.obtainMessage(START_TIME1_CLICKED, i).sendToTarget();
                    break;
                case END_TIME1_CLICKED_POSITION:
                    if (DEBUG) Log.e(TAG, "end time1 Click" + i);
                    mUIHandler.obtainMessage(END_TIME1_CLICKED, i).sendToTarget();
                    break;
                case START_TIME2_CLICKED_POSITION:
                    if (DEBUG) Log.e(TAG, "start time2 Click" + i);
                    mUIHandler.obtainMessage(START_TIME2_CLICKED, i).sendToTarget();
                    break;
                case END_TIME2_CLICKED_POSITION:
                    if (DEBUG) Log.e(TAG, "end time2 Click" + i);
                    mUIHandler.obtainMessage(END_TIME2_CLICKED, i).sendToTarget();
                    break;
                case RUN_TIME_CLICKED_POSITION:
                    if (DEBUG) Log.e(TAG, "run time Click" + i);
                    mUIHandler.obtainMessage(RUN_TIME_CLICKED, i).sendToTarget();
                    break;
                case SOAK_TIME_CLICKED_POSITION:
                    if (DEBUG) Log.e(TAG, "soak time Click" + i);
                    mUIHandler.obtainMessage(SOAK_TIME_CLICKED, i).sendToTarget();
                    break;
            }
        }
    };

    /**
     * Re-reads values when the page is shown again. IsAllGotValue reports whether every row has a
     * value and, when not, the data positions still at their defaults.
     */
    private void reloadEvent() {
        Bundle bundle = mModel.IsAllGotValue();
        boolean isGotAllValue = bundle.getBoolean("is_got_all_value");
        ArrayList<Integer> position_array = bundle.getIntegerArrayList("position_default_value");
        if (!isGotAllValue) {
            if (position_array != null) {
                mCommandHandler.endActions();
                // Queues one getter per listed data position; positions without a getter are
                // skipped.
                for (int i = 0; i < position_array.size(); i++) {
                    switch (position_array.get(i)) {
                        case WATER_DAYS_DATA_POSITION:
                            mCommandHandler.getCyclingWaterDays();
                            break;
                        case START_TIME1_DATA_POSITION:
                            mCommandHandler.getCyclingStartTime1();
                            break;
                        case END_TIME1_DATA_POSITION:
                            mCommandHandler.getCyclingEndTime1();
                            break;
                        case START_TIME2_DATA_POSITION:
                            mCommandHandler.getCyclingStartTime2();
                            break;
                        case END_TIME2_DATA_POSITION:
                            mCommandHandler.getCyclingEndTime2();
                            break;
                        case RUN_TIME_DATA_POSITION:
                            mCommandHandler.getCyclingRunTime();
                            break;
                        case SOAK_TIME_DATA_POSITION:
                            mCommandHandler.getCyclingSoakTime();
                            break;
                    }
                }
                mUIHandler.post(sendRunnable);
            } else {
                Log.e(TAG, "reloadEvent: positin data missing");
            }
            if (DEBUG) {
                Log.e(TAG, "reloadEvent: didn't loading finish");
            }
        } else {
            // With every value present only the detail is re-read.
            mCommandHandler.endActions();
            mCommandHandler.getCyclingDetail();
            mUIHandler.post(sendRunnable);

            if (DEBUG) {
                Log.e(TAG, "reloadEvent: load finish");
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (DEBUG) {
                Log.e(TAG, "onHiddenChanged: hide");
            }
        } else {
            if (DEBUG) {
                Log.e(TAG, "onHiddenChanged: show");
            }
            // Gives the handler back to the parent, rechecks conflicts on the stored values, then
            // re-reads from the device.
            setMainActivityHandler();
            ConflictEvent(true);
            reloadEvent();

        }
    }

    /**
     * Called by the parent to close the conflict dialog if it is showing.
     */
    @Override
    public void dismissDialog() {
        if (mConflictDialog != null && mConflictDialog.isShowing()) {
            mConflictDialog.dismiss();
        }
    }

    /**
     * Runs the conflict check when the parent shows the schedule, unless this page is hidden;
     * ConflictEvent also checks the grandparent.
     */
    @Override
    public void scheduleShownEvent() {
        if (!isHidden()) {
            ConflictEvent(false);
        }
    }

    @Override
    public void isLoadingFail() {
    }

    /**
     * Off marker for a time: hour and minute both 0xFF. GetAmPmEvent shows it as the off string,
     * and the time 2 editors open with zeros for it.
     */
    private boolean IsAmPmTypeOff(int Hour, int Min) {
        return (Hour == 0xFF && Min == 0xFF);
    }
}
