/*
 * Shows an irrigation timer's schedule read over Bluetooth LE as list rows for watering days, two
 * start times, run time and rain delay. onCreateView queues read commands on the CommandHandler
 * and starts them; each completion and reply comes back to UIHandler as a message, which formats
 * values into TimerModel, refreshes TimerAdapter and tells the command handler when to send the
 * next command. Tapping a row opens an editor fragment seeded from mReceivedBundle, the latest
 * reply, and the parent later posts a listener code so that value is read again. Start-time and
 * run-time values are then checked for overlap or for running past the end of the day, which marks
 * rows and can show a dialog.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.gardevo.btt.ScheduleTAB.AutoGroup.Adapter.TimerAdapter;
import com.gardevo.btt.ScheduleTAB.AutoGroup.Bean.TimerBean;
import com.gardevo.btt.ScheduleTAB.AutoGroup.Model.TimerModel;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.TimerRainDelayFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.TimerRunTimeFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.TimerStartTimeOneFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.TimerStartTimeTwoFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.TimerWaterDaysFragment;
import com.gardevo.btt.SettingsTAB.BttSettingsFragment;
import com.gardevo.btt.TranslateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Of its three parent callbacks, a loading failure does nothing, a shown schedule reruns the
 * conflict check, and a dismiss request closes the conflict dialog.
 */
public class AutoTimerChildFragment extends Fragment implements FragmentInterface.loadingFailListener, FragmentInterface.scheduleShownEvent, FragmentInterface.dismissModeDialog {


    //判斷設備是否為12還是24小時制
    public static boolean is24FormatType ;


    //判斷當前fragment持有的 tag
    public static final String TAG = "AutoTimerChildFragment";
    /**
     * Gates the detailed Log.e traces in reply handling and the conflict checks; lifecycle and
     * click logs are written regardless.
     */
    private static final boolean DEBUG = true;

    //list view 對應到的點擊事件
    private static final int WATER_DAYS_DATA_POSITION = 0;
    /**
     * Clicked positions are ListView positions, which count the header view added in DeclareUI,
     * while data positions index the model list; so water days at model index 0 is tapped as
     * position 1, and rain delay at index 7 as position 8.
     */
    private static final int WATER_DAYS_CLICKED_POSITION = 1;
    /**
     * Start time one sits at model index 2 and is tapped as ListView position 3.
     */
    private static final int START_TIME1_DATA_POSITION = 2;
    private static final int START_TIME1_CLICKED_POSITION = 3;
    /**
     * START_TIME2_DATA_POSITION shares the value 3 with START_TIME1_CLICKED_POSITION, but they are
     * never compared: one indexes the model, the other a ListView position.
     */
    private static final int START_TIME2_DATA_POSITION = 3;
    private static final int START_TIME2_CLICKED_POSITION = 4;
    /**
     * Index 5 is also written directly as 5 in the detail-reply branch of UIHandler, as index 7 is
     * for rain delay.
     */
    private static final int RUN_TIME_DATA_POSITION = 5;
    private static final int RUN_TIME_CLICKED_POSITION = 6;
    private static final int RAIN_DELAY_DATA_POSITION = 7;
    private static final int RAIN_DELAY_CLICKED_POSITION = 8;


    //model 和 adapter
    private TimerModel mModel;
    /**
     * Built in DeclareUI over mModel.getTimerData(); every model change below is followed by
     * notifyDataSetChanged on it.
     */
    private TimerAdapter mAdapter;
    /**
     * Kept so an open conflict dialog can have its text replaced, or be closed by dismissDialog or
     * when the settings screen is found.
     */
    private MyDialog.Builder mConflictDialog;
    /**
     * Count of selected weekdays from the last weekly water-days reply, set by HandleWeek;
     * IsWateringOverNonWaterDays skips its check for weekly schedules when it is 0 or 7.
     */
    private int mSelectWeekCount = 0;

    //子Activity Fragment tag
    //各個點的 fragment tag
    public static final String WATER_DAYS_FRAGMENT_TAG = "timer_water_days";
    /**
     * Each tag names both the added editor fragment and its back stack entry in TurnFragment.
     */
    public static final String START_TIME1_FRAGMENT_TAG = "timer_start_time1";
    public static final String START_TIME2_FRAGMENT_TAG = "timer_start_time2";
    public static final String RUN_TIME_FRAGMENT_TAG = "timer_run_time";
    public static final String RAIN_DELAY_FRAGMENT_TAG = "timer_rain_delay";

    //點擊事件
    public static final int WATER_DAYS_CLICKED = 11;
    /**
     * These what codes reach UIHandler from onItemClick and must stay distinct from the other what
     * codes it switches on: 8987, 4334 and 666.
     */
    public static final int START_TIME1_CLICKED = 33;
    public static final int START_TIME2_CLICKED = 44;
    public static final int RUN_TIME_CLICKED = 66;
    public static final int RAIN_DELAY_CLICKED = 88;


    //listener data
    public static final int TIMER_WEEK_LISTENER = 6100;
    /**
     * Listener codes arrive as the Integer obj of a 666 message; the week and interval codes both
     * lead to a water-days reread.
     */
    public static final int TIMER_INTERVAL_LISTENER = 6101;
    public static final int TIMER_START_TIME_ONE_LISTENER = 611;
    public static final int TIMER_START_TIME_TWO_LISTENER = 612;
    public static final int TIMER_RUN_TIME_LISTENER = 613;
    public static final int TIMER_RAIN_DELAY_LISTENER = 614;

    //handler
    private UIHandler mUIHandler = new UIHandler(this);
    private DeviceHandler mDeviceHandler;
    private CommandHandler mCommandHandler;
    /**
     * Argument key under which newInstance stores the device address.
     */
    private static final String ADDRESS = "address";
    /**
     * First connected device at view creation; every command batch started by SendCommand targets
     * it.
     */
    private BLEDevice CurrentDevice;
    /**
     * Latest reply bundle from a 4334 message, replaced on each reply; before any reply it is
     * empty, so its getInt calls return 0 and getString returns null.
     */
    private Bundle mReceivedBundle = new Bundle();

    //list view
    private ListView mListView;

    //判斷Loading 是否已經拿到有效資料
    private boolean isLoadingFinish = false;
    //取得運作時間和 Rain Delay 時是否是透過讀取指令發送出去的
    private boolean isCommandSendByRead = false;

    //error flag handler
    private static final int START_TIME_CONFLICT = 1;
    /**
     * Both are keys in mConflictArray, which showConflictDialog reads to pick its message.
     */
    private static final int RUN_TIME_CONFLICT = 2;
    private SparseBooleanArray mConflictArray = new SparseBooleanArray();

    /**
     * Set by the start-time checks so that IsWateringOverNonWaterDays leaves a row already flagged
     * for a start-time or run-time overlap untouched.
     */
    private boolean isS1ConflictByStartTime = false;
    private boolean isS2ConflictByStartTime = false;

    //用來判斷透過讀取fcd1 的資料來知道當前正在運作的是調變器或者是開關機
    private String FCD1Status = "";


    @Override
    public void isLoadingFail() {

    }

    @Override
    public void dismissDialog() {
        if (mConflictDialog != null) {
            if (mConflictDialog.isShowing()) {
                mConflictDialog.dismiss();
            }
        }
    }

    /**
     * Runs the check only while this child is not hidden, so a hidden sibling does not raise the
     * dialog.
     */
    @Override
    public void scheduleShownEvent() {
        if (!this.isHidden()) {
            judgementConflict(false);
        }
    }

    //handler UI
    private static class UIHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a destroyed fragment alive; messages that
         * arrive after it is collected are dropped.
         */
        private WeakReference<AutoTimerChildFragment> mFragment;

        UIHandler(AutoTimerChildFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AutoTimerChildFragment f = mFragment.get();
            if (f == null)
                return;
            Bundle arg;
            switch (msg.what) {
                //每個點擊事件接收

                case WATER_DAYS_CLICKED:
                    f.TurnToWaterDays();
                    break;
                case START_TIME1_CLICKED:
                    f.TurnToStartTimeOne();
                    break;
                case START_TIME2_CLICKED:
                    f.TurnToStartTimeTwo();
                    break;
                case RUN_TIME_CLICKED:
                    f.TurnToRunTime();
                    break;
                case RAIN_DELAY_CLICKED:
                    f.TurnToRainDelay();
                    break;

                //指令動作完成
                case 8987:
                    // On success the action type decides the next step: a successful READ only
                    // sets isCommandSendByRead, and the queue then advances later in the 62 or 66
                    // reply branch.
                    CommandAction ca = (CommandAction) msg.obj;

                    if (DEBUG)
                        Log.e(TAG, "ACTION_DONE isSuccess:" + ca.isSuccess + " action:" + ca.action + " c:" + ca.characteristic);

                    if (ca.isSuccess) {
                        if (ca.action.equals(CommandAction.actionType.READ)) {
                            //讀取指令要等收到資料後才送出下一個指令
                            f.isCommandSendByRead = true;
                        }
                    }

                    // Every action other than READ moves the queue on straight away, whether it
                    // succeeded or not. A failed READ does too, as no data will follow: the
                    // command handler then sends that READ again.
                    if (!ca.action.equals(CommandAction.actionType.READ) || !ca.isSuccess) {
                        f.mCommandHandler.doNextCommand(f.mUIHandler);
                    }

                    break;


                //收到裝置資料
                case 4334:

                    //基本的handle
                    arg = (Bundle) msg.obj;
                    String hexResult = null;
                    if (arg == null) {
                        Log.e(TAG, "arg == null");
                        break;
                    }
                    // The whole latest reply replaces the stored bundle, and the click handlers
                    // and conflict checks read their fcd keys from it.
                    f.mReceivedBundle = arg;
                    hexResult = arg.getString("hex_string_receiver");
                    String whatFCDPlease = arg.getString("commandHead");
                    if (DEBUG)
                        Log.e(TAG, "DEVICE_DATA_RECEIVED HexString : " + hexResult);

                    // A reply without a command head is ignored and does not advance the queue.
                    if (whatFCDPlease == null)
                        break;
                    switch (whatFCDPlease) {
                        //收到第一筆資料
                        case "61":
                            if (DEBUG)
                                Log.e(TAG, "FCD1 received hex is " + hexResult);
                            // Keeps the hex after its first four characters as the status; a null
                            // hex sets the status to "01", which takes the not-running branch.
                            f.FCD1Status = hexResult != null ? hexResult.substring(4, hexResult.length()) : "01";

                            //如果收到的status是running, 代表調變器作動中
                            if (f.FCD1Status.equals("04")) {
                                // Indices 5 and 7 are RUN_TIME_DATA_POSITION and
                                // RAIN_DELAY_DATA_POSITION: while status "04" is reported the
                                // run-time row is marked running and the rain-delay row is not.
                                f.mModel.ChangeIsRunning(5, true);
                                f.mModel.ChangeIsRunning(7, false);
                                f.mAdapter.notifyDataSetChanged();
                                AnalyticsConstants.AnalyticsSelectedMode("Timer_Irrigating");
                            } else {
                                f.mModel.ChangeIsRunning(5, false);
                                // Otherwise the rain-delay row runs only for a nonzero fcd6 value;
                                // getInt returns 0 when the current bundle lacks that key.
                                if (f.mReceivedBundle.getInt("fcd6_receiver") == 0) {
                                    f.mModel.ChangeIsRunning(7, false);
                                } else {
                                    f.mModel.ChangeIsRunning(7, true);
                                }
                                f.mAdapter.notifyDataSetChanged();
                            }
                            // This reply always advances the queue, unlike the run-time and
                            // rain-delay replies below.
                            f.mCommandHandler.doNextCommand(f.mUIHandler);
                            break;

                        //收到第二筆資料
                        case "63":
                            if (DEBUG)
                                Log.e(TAG, "FCD3 received hex is : " + hexResult);
                            // Type, day count and week list come from the same reply; the check
                            // afterwards passes false, while the start-time replies pass true.
                            f.GetWeekEvent(arg.getIntegerArrayList("fcd3_week_receiver"), arg.getString("fcd3_type_receiver"), arg.getInt("fcd3_days_key"));
                            f.mCommandHandler.doNextCommand(f.mUIHandler);
                            f.judgementConflict(false);


                            break;

                        //收到第三筆資料
                        case "64":
                            if (DEBUG)
                                Log.e(TAG, "FCD4 received hex is : " + hexResult);
                            // Start time one is written to model index 2, and the next command is
                            // requested before the conflict check runs.
                            f.GetAmPmEvent(arg.getInt("fcd4_hour_receiver"), arg.getInt("fcd4_minute_receiver"), arg.getInt("fcd4_am_pm_receiver"), START_TIME1_DATA_POSITION);
                            f.mCommandHandler.doNextCommand(f.mUIHandler);
                            f.judgementConflict(true);
                            break;

                        //收到第四筆資料
                        case "65":
                            if (DEBUG)
                                Log.e(TAG, "FCD5 received hex is : " + hexResult);
                            f.GetAmPmEvent(arg.getInt("fcd5_hour_receiver"), arg.getInt("fcd5_minute_receiver"), arg.getInt("fcd5_am_pm_receiver"), START_TIME2_DATA_POSITION);
                            f.mCommandHandler.doNextCommand(f.mUIHandler);
                            f.judgementConflict(true);
                            break;

                        //收到第五筆資料
                        case "62":
                            if (DEBUG)
                                Log.e(TAG, "FCD2 received hex is : " + hexResult);
                            f.GetRunTimeEvent(arg.getInt("fcd2_hour_receiver"), arg.getInt("fcd2_minute_receiver"));

                            //判斷狀態碼是否代表調變器開著
                            if (f.FCD1Status.equals("04")) {
                                f.mModel.ChangeIsRunning(RUN_TIME_DATA_POSITION, true);
                                f.mAdapter.notifyDataSetChanged();
                            }
                            else {
                                f.mModel.ChangeIsRunning(RUN_TIME_DATA_POSITION, false);
                                if (f.mReceivedBundle.getInt("fcd6_receiver") != 0) {
                                    f.mModel.ChangeIsRunning(RAIN_DELAY_DATA_POSITION, true);
                                }
                                f.mAdapter.notifyDataSetChanged();
                                f.judgementConflict(true);
                            }

                            // Only a reply answering a successful READ advances the queue here;
                            // the flag is cleared so the next such reply without a READ does not.
                            if (f.isCommandSendByRead) {
                                f.mCommandHandler.doNextCommand(f.mUIHandler);
                                f.isCommandSendByRead = false;
                            }
                            break;

                        //收到第六筆資料
                        case "66":
                            if (DEBUG)
                                Log.e(TAG, "FCD6 received hex is : " + hexResult);
                            int returnDay = arg.getInt("fcd6_receiver");
                            f.GetRainDelayEvent(returnDay );

                            //判斷狀態碼是否代表調變器開著
                            if (f.FCD1Status.equals("04")) {
                                f.mModel.ChangeIsRunning(RAIN_DELAY_DATA_POSITION, false);
                                f.mAdapter.notifyDataSetChanged();
                            } else {

                                if (returnDay != 0) {
                                    f.mModel.ChangeIsRunning(RAIN_DELAY_DATA_POSITION, true);
                                } else {
                                    f.mModel.ChangeIsRunning(RAIN_DELAY_DATA_POSITION, false);
                                }
                                f.mAdapter.notifyDataSetChanged();
                            }

                            if (f.isCommandSendByRead) {
                                f.mCommandHandler.doNextCommand(f.mUIHandler);
                                f.isCommandSendByRead = false;
                            }

                            break;
                    }

                    break;


                //MainActivity 傳來的 listener 通知
                case 666:
                    // The obj is cast and unboxed directly, so senders must post a non-null
                    // Integer.
                    int listener = (Integer) msg.obj;
                    switch (listener) {
                        case TIMER_WEEK_LISTENER:
                        case TIMER_INTERVAL_LISTENER:
                            f.WaterDayWeekListenerEvent();
                            break;
                        case TIMER_START_TIME_ONE_LISTENER:
                            f.StartTimeOneListenerEvent();
                            break;
                        case TIMER_START_TIME_TWO_LISTENER:
                            f.StartTimeTwoListenerEvent();
                            break;
                        case TIMER_RUN_TIME_LISTENER:
                            f.RunTimeListenerEvent();
                            break;
                        case TIMER_RAIN_DELAY_LISTENER:
                            f.RainDelayListenerEvent();
                            break;
                    }

                    break;
            }
        }

    }


    //建構子帶值
    public static AutoTimerChildFragment newInstance(String address) {
        // The address goes in as a fragment argument, which the fragment manager keeps when it
        // recreates the fragment.
        AutoTimerChildFragment fragment = new AutoTimerChildFragment();
        Bundle args = new Bundle();
        args.putString(ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    //生命週期 前部
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: ");
        getArguments();
    }

    //生命週期 起始
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");
        View rootView = inflater.inflate(R.layout.fragment_auto_timer_child, container, false);
        mModel = TimerModel.Instance(this);
        mDeviceHandler = DeviceHandler.instance();
        mCommandHandler = CommandHandler.Instance();


        //假如連線狀態為無裝置
        if (mDeviceHandler.getConnectedDevices().size() == 0) {
            return rootView;
        }


            //沒斷線的話,連線後立即收集資料
            CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
            initUI(rootView);
            // Giving the handler to the parent lets it post listener codes (what 666) here.
            setMainActivityHandler();

            //連線到裝置後馬上收取TAB命令
            mCommandHandler.endActions();
            // endActions runs before the six reads are queued; the batch starts only when
            // sendRunnable calls startActions, and each reply then reaches UIHandler as a 4334
            // message.
            mCommandHandler.getTimerDetail();
            mCommandHandler.getTimerWaterDays();
            mCommandHandler.getTimerStartTime1();
            mCommandHandler.getTimerStartTime2();
            mCommandHandler.getTimerRunTime();
            mCommandHandler.getTimerRainDelay();
            mUIHandler.post(sendRunnable);




        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        // is24FormatType is static, so the last resumed instance sets it for every instance; it is
        // reread on each resume, and rows formatted earlier keep the format in force at that time.
        if (DateFormat.is24HourFormat(getActivity().getApplicationContext())) {
            Log.e(TAG, "onResume: 24 format");
            is24FormatType = true;
        } else {
            Log.e(TAG, "onResume: 12 format");
            is24FormatType = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView: ");

    }

    //生命週期 尾部
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach: ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach: ");
        try {
            // Takes the handler back from the parent so it stops posting here; a null parent, or
            // one that does not implement the interface, throws, and that is caught and logged.
            FragmentInterface.setFragmentHandlerInterface sendDataInterface = ((FragmentInterface.setFragmentHandlerInterface) getParentFragment());
            sendDataInterface.setHandler(null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void DeclareUI(View rootView) {
        mListView = (ListView) rootView.findViewById(R.id.timer_list);

        //設置 list view 的reference
        mAdapter = new TimerAdapter(mModel.getTimerData(), this);
        mListView.setAdapter(mAdapter);

        //讓list view 加入header
        LayoutInflater headView = getLayoutInflater();
        // The header takes ListView position 0 and shifts every model row down by one, which the
        // CLICKED_POSITION constants account for.
        View mView = headView.inflate(R.layout.item_schedule_head, mListView, false);
        mListView.addHeaderView(mView);

        mListView.setOnItemClickListener(onItemClickListener);

    }

    //讓list view的dat都加入到物件中
    private void initUI(View rootView) {
        DeclareUI(rootView);
    }

    //讓自身handler送去給mainActivity
    private void setMainActivityHandler() {
        try {
            // Same cast as in onDetach; a failure is only logged, and the parent is then left
            // without this handler.
            FragmentInterface.setFragmentHandlerInterface sendDataInterface = ((FragmentInterface.setFragmentHandlerInterface) getParentFragment());
            sendDataInterface.setHandler(mUIHandler);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    private void SendCommand() {
        // Runs the queued commands against CurrentDevice with results routed to mUIHandler; it is
        // called only through sendRunnable.
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    private void TurnFragment(Fragment f, String fragTag) {
        // Adds the editor over R.id.content rather than replacing the list, with a back stack
        // entry of the same tag so Back removes it and the list shows again.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.content, f, fragTag).addToBackStack(fragTag).commit();
    }

    private void TurnToWaterDays() {
        // Seeds the editor from the last stored reply, so before any water-days reply it gets null
        // and 0 values.
        ArrayList<Integer> mWeekCount = mReceivedBundle.getIntegerArrayList("fcd3_week_receiver");
        TimerWaterDaysFragment waterDaysFragment = TimerWaterDaysFragment.newInstance(
                mReceivedBundle.getString("fcd3_type_receiver")
                , mReceivedBundle.getInt("fcd3_days_key")
                , mWeekCount);
        TurnFragment(waterDaysFragment, WATER_DAYS_FRAGMENT_TAG);
    }

    private void TurnToStartTimeOne() {
        int finalHour;
        int mHour = mReceivedBundle.getInt("fcd4_hour_receiver");
        int mMinute = mReceivedBundle.getInt("fcd4_minute_receiver");
        int mAmPm = mReceivedBundle.getInt("fcd4_am_pm_receiver");
        // In 24-hour mode the stored hour goes through parse12TypeTo24 as hour - 1 and is raised
        // by 1 afterwards; in 12-hour mode the raw hour is passed, and the am/pm byte goes along
        // either way.
        if (is24FormatType)
            finalHour = TranslateUtil.parse12TypeTo24(mHour - 1, mAmPm) + 1;
        else
            finalHour = mHour;

        TimerStartTimeOneFragment startTimeOneFragment = TimerStartTimeOneFragment.newInstance(
                finalHour, mMinute, mAmPm);
        TurnFragment(startTimeOneFragment, START_TIME1_FRAGMENT_TAG);
        AnalyticsConstants.AnalyticsTimerStartTimeOne();
    }

    private void TurnToStartTimeTwo() {
        int finalHour;
        int mHour = mReceivedBundle.getInt("fcd5_hour_receiver");
        int mMinute = mReceivedBundle.getInt("fcd5_minute_receiver");
        int mAmPm = mReceivedBundle.getInt("fcd5_am_pm_receiver");

        TimerStartTimeTwoFragment startTimeTwoFragment;
        // When both fields hold the off value the editor opens with 0, 0, 0 instead of a converted
        // time.
        if (IsAmPmTypeOff(mHour, mMinute)) {
            startTimeTwoFragment = TimerStartTimeTwoFragment.newInstance(0, 0, 0);
        } else {
            if (is24FormatType)
                finalHour = TranslateUtil.parse12TypeTo24(mHour - 1, mAmPm) + 1;
            else
                finalHour = mHour;
            startTimeTwoFragment = TimerStartTimeTwoFragment.newInstance(
                    finalHour, mMinute, mAmPm);
        }
        TurnFragment(startTimeTwoFragment, START_TIME2_FRAGMENT_TAG);
        AnalyticsConstants.AnalyticsTimerStartTimeTwo();
    }

    private void TurnToRunTime() {
        TimerRunTimeFragment runTimeFragment = TimerRunTimeFragment.newInstance(
                mReceivedBundle.getInt("fcd2_hour_receiver"),
                mReceivedBundle.getInt("fcd2_minute_receiver"));
        TurnFragment(runTimeFragment, RUN_TIME_FRAGMENT_TAG);
    }

    private void TurnToRainDelay() {
        TimerRainDelayFragment rainDelayFragment = TimerRainDelayFragment.newInstance(
                mReceivedBundle.getInt("fcd6_receiver")
        );
        TurnFragment(rainDelayFragment, RAIN_DELAY_FRAGMENT_TAG);
        AnalyticsConstants.AnalyticsTimerRainDelay();
    }

    /**
     * whichTypePlease must be non-null, as a switch on a null String throws. Type "00" shows a day
     * count, "01" the weekday list, and any other type writes an empty subtitle; for example 3
     * gives "3 " plus the plural days string, and 1 the singular.
     */
    private void GetWeekEvent(List<Integer> mWeek, String whichTypePlease, int getDaysAmount) {
        String weekString = "";

        switch (whichTypePlease) {
            case "00":
                if (getActivity() == null)
                    return;
                weekString = getDaysAmount + " " + (getDaysAmount > 1 ? getString(R.string.days_lowercased) : getString(R.string.day));
                break;
            case "01":
                weekString = HandleWeek(mWeek);
                break;
        }

        mModel.ChangeSubTitleValue(WATER_DAYS_DATA_POSITION, weekString);
        mAdapter.notifyDataSetChanged();
    }

    //轉換weekList
    private String HandleWeek(List<Integer> mWeek) {
        // Index i maps to Monday through Sunday for i from 0 to 6; only entries equal to 0x6F
        // count as selected, and indices past 6 are skipped without counting.
        String result = "";
        int daySelected = 0;

        for (int i = 0; i < mWeek.size(); i++) {

            if (mWeek.get(i) == 0x6F) {
                // Returns null if the fragment detaches mid-loop, before mSelectWeekCount is
                // updated, and GetWeekEvent then stores that null as the subtitle.
                if (getActivity() == null)
                    return null;
                switch (i) {
                    case 0:
                        result += getString(R.string.mon) + " ";
                        break;
                    case 1:
                        result += getString(R.string.tue) + " ";
                        break;
                    case 2:
                        result += getString(R.string.wed) + " ";
                        break;
                    case 3:
                        result += getString(R.string.thu) + " ";
                        break;
                    case 4:
                        result += getString(R.string.fri) + " ";
                        break;
                    case 5:
                        result += getString(R.string.sat) + " ";
                        break;
                    case 6:
                        result += getString(R.string.sun) + " ";
                        break;
                    default:
                        continue;
                }
                daySelected++;
            } else {
                if (DEBUG) Log.e(TAG, "GetFCD3Event: didn't select week " + (i + 1));
            }
        }
        // No selected day shows "--.--" and all seven give the every-day string; Mon, Wed and Fri
        // selected give three names, each followed by a space.
        if (result.equals("")) result = "--.--";
        if (daySelected == 7) result = getString(R.string.every_day);

        // Recorded for IsWateringOverNonWaterDays, which skips weekly schedules with 0 or 7
        // selected days.
        mSelectWeekCount = daySelected;
        return result;
    }

    private void GetAmPmEvent(int hour, int minute, int ampm, int adapterPosition) {
        String ansMin = "";
        String finalTimeString = "";
        String mAmpm = "";

        // Only ampm 0x01 selects the PM label; every other value shows AM.
        if (ampm == 0x01) {
            if (getActivity() == null)
                return;
            mAmpm = getString(R.string.pm);
        } else {
            if (getActivity() == null)
                return;
            mAmpm = getString(R.string.am);
        }

        // Pads single-digit minutes, so 5 becomes "05" and 30 stays "30".
        if (minute >= 10) {
            ansMin = minute + "";
        } else {
            ansMin = 0 + "" + minute;
        }

        //判斷是否是反向語系,反向語系先印出分鐘,再印出小時
        boolean isReverseLanguage = getResources().getBoolean(R.bool.isRtl);


        // 24-hour text drops the AM/PM label; in 12-hour mode a right-to-left layout prints
        // minutes first, so hour 7, minute 5, PM gives "7 : 05" and then the PM label, or "05 : 7"
        // and then the label when reversed.
        if (is24FormatType) {
            finalTimeString = TranslateUtil.parse12TypeTo24(hour - 1, ampm) + " : " + ansMin;
        } else {
            if (!isReverseLanguage) {
                finalTimeString = hour + " : " + ansMin + " " + mAmpm;
            } else {
                finalTimeString = ansMin + " : " + hour + " " + mAmpm;
            }
        }

        // The off value overrides whatever text was built above.
        if (IsAmPmTypeOff(hour, minute)) {
            if (getActivity() == null)
                return;
            finalTimeString = getString(R.string.off);
        }


        mModel.ChangeSubTitleValue(adapterPosition, finalTimeString);
        mAdapter.notifyDataSetChanged();
    }

    private boolean IsAmPmTypeOff(int hour, int minute) {
        // Both hour and minute must be 0xFF; a single field at 0xFF is treated as a real time.
        if (hour == 0xFF && minute == 0xFF) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Start time one as a minute count: parse12TypeTo24(hour - 1, ampm) * 60 + minute, so a
     * conversion result of 14 with minute 30 gives 870.
     */
    private int getStartTime1AmountWithMinute() {
        int StartTime1Amount;

        int mHour = mReceivedBundle.getInt("fcd4_hour_receiver");
        int mMinute = mReceivedBundle.getInt("fcd4_minute_receiver");
        int mAmPm = mReceivedBundle.getInt("fcd4_am_pm_receiver");

        StartTime1Amount = TranslateUtil.parse12TypeTo24(mHour - 1, mAmPm) * 60 + mMinute;
        return StartTime1Amount;
    }

    /**
     * Same computation for start time two, reading the fcd5 keys.
     */
    private int getStartTime2AmountWithMinute() {
        int StartTime2mount;

        int mHour = mReceivedBundle.getInt("fcd5_hour_receiver");
        int mMinute = mReceivedBundle.getInt("fcd5_minute_receiver");
        int mAmPm = mReceivedBundle.getInt("fcd5_am_pm_receiver");

        StartTime2mount = TranslateUtil.parse12TypeTo24(mHour -1, mAmPm) * 60 + mMinute;
        return StartTime2mount;
    }

    private void showConflictDialog() {
        //如果有找到設定頁面開啟中的提示,隱藏掉慎重提醒
        if (getActivity().getSupportFragmentManager().findFragmentByTag(BttSettingsFragment.class.getSimpleName()) != null) {
            if (mConflictDialog == null || !mConflictDialog.isShowing()) {
                return;
            }
            mConflictDialog.dismiss();
            return;
        }

        String content = "";
        // A start-time conflict takes precedence; the run-time message is used only when none is
        // recorded, and it then starts with a newline.
        if (mConflictArray.get(START_TIME_CONFLICT)) {
            content += getString(R.string.enter_the_earliest_start_time_S1);
        } else if (mConflictArray.get(RUN_TIME_CONFLICT)) {
            content += "\n" + getString(R.string.run_time_conflict_please_adjust_R_S2);
        }

        // An open dialog has its text replaced instead of a second dialog being built.
        if (mConflictDialog != null && mConflictDialog.isShowing()) {
            mConflictDialog.changeMsgContent(content);
        } else {
            mConflictDialog = DialogHandler.DialogWithTitleMessageBuilder(getContext(), content, null, getString(R.string.ok), null, null, null);
        }


    }

    /**
     * Returns true when start time one is at or after start time two, or when the run started at
     * one reaches the other; each outcome also sets both start rows' conflict flags and the
     * by-start-time fields.
     */
    private boolean IsStartTimeConflict(boolean isCharacteristicChecked) {

        int s2Hour = mReceivedBundle.getInt("fcd2_hour_receiver");
        int s2Minute = mReceivedBundle.getInt("fcd2_minute_receiver");

        //如果目前不是此fragment正在載入中,隱藏不作轉換
        if (this.isHidden())
            return false;

        // Assumes this fragment is nested two levels deep; a hidden grandparent means the schedule
        // is not on screen, so nothing is checked.
        if (this.getParentFragment().getParentFragment().isHidden()) {
            return false;
        }

        //如果目前的submit值都是initiate的狀態的話,直接跳過
        if (((TimerBean) mModel.getTimerData().get(RUN_TIME_DATA_POSITION)).SubTitleString.equals("position_default_value")) {
            if (DEBUG) Log.e(TAG, "IsWateringOverNonWaterDays: loading value");
            return false;
        }


        //如果開始時間1,2的運作時間為0, 就不須判斷,因為不會衝突
        if (s2Hour == 0 && s2Minute == 0) {
            if (DEBUG) Log.e(TAG, "IsWateringOverNonWaterDays: non Water Time");
            return false;
        }

        int s2StartHour = mReceivedBundle.getInt("fcd5_hour_receiver");
        int s2StartMinute = mReceivedBundle.getInt("fcd5_minute_receiver");

        int s1Amount = getStartTime1AmountWithMinute();
        int s2Amount = getStartTime2AmountWithMinute();
        int mAmount = s2Hour * 60 + s2Minute;

        // Returns above this line keep the earlier conflict entries and row flags; from here on
        // they are rebuilt.
        mConflictArray.clear();

        // With start time two off only start time one runs, so both rows are cleared.
        if (IsAmPmTypeOff(s2StartHour, s2StartMinute)) {
            if (DEBUG) Log.e(TAG, "IsStartTimeConflict: start time two are off");
            ChangeIsConflict(START_TIME1_DATA_POSITION, false);
            ChangeIsConflict(START_TIME2_DATA_POSITION, false);
            isS1ConflictByStartTime = false;
            isS2ConflictByStartTime = false;
            return false;
        }


        // Equal start times, or start time one later than start time two, record a start-time
        // conflict; for example 480 and 360 minutes give s1 > s2.
        if (s1Amount == s2Amount) {
            ChangeIsConflict(START_TIME1_DATA_POSITION, true);
            ChangeIsConflict(START_TIME2_DATA_POSITION, true);
            isS1ConflictByStartTime = true;
            isS2ConflictByStartTime = true;
            mConflictArray.append(START_TIME_CONFLICT, true);
            return true;
        }

        if (s1Amount > s2Amount) {
            ChangeIsConflict(START_TIME1_DATA_POSITION, true);
            ChangeIsConflict(START_TIME2_DATA_POSITION, true);
            isS1ConflictByStartTime = true;
            isS2ConflictByStartTime = true;
            mConflictArray.append(START_TIME_CONFLICT, true);
            return true;
        } else {

            // Here s1 is strictly less than s2.
            return judgementOfRunTimeConflict(s1Amount, s2Amount, mAmount);
        }
    }

    /**
     * Measures the shorter way around a 1440-minute day between the two starts and reports a
     * conflict when the run time is longer. With s1 360 and s2 480, distance is 360 + 1440 - 480 =
     * 1320, which is above 720, so it becomes 120 and isS2InLitter flips; a run time of 150 then
     * conflicts, and 120 does not.
     */
    private boolean judgementOfRunTimeConflict(int s1, int s2, int runTime) {
        int distance = 0;

        boolean isS2InLitter = true;
        if (s1 > s2) {
            distance = s2 + 1440 - s1;
            isS2InLitter = true;
        } else {
            distance = s1 + 1440 - s2;
            isS2InLitter = false;
        }

        if (distance > 720) {
            isS2InLitter = !isS2InLitter;
            distance = 1440 - distance;
        }

        // Both branches mark the two start rows and record RUN_TIME_CONFLICT; with no conflict
        // both rows and both by-start-time fields are cleared.
        if (runTime > distance) {
            if (isS2InLitter) {
                ChangeIsConflict(START_TIME1_DATA_POSITION, true);
                ChangeIsConflict(START_TIME2_DATA_POSITION, true);
                mConflictArray.append(RUN_TIME_CONFLICT, true);
                isS1ConflictByStartTime = true;
                isS2ConflictByStartTime = true;
            } else {
                ChangeIsConflict(START_TIME1_DATA_POSITION, true);
                ChangeIsConflict(START_TIME2_DATA_POSITION, true);
                mConflictArray.append(RUN_TIME_CONFLICT, true);
                isS1ConflictByStartTime = true;
                isS2ConflictByStartTime = true;
            }
            return true;
        } else {
            ChangeIsConflict(START_TIME2_DATA_POSITION, false);
            ChangeIsConflict(START_TIME1_DATA_POSITION, false);
            isS1ConflictByStartTime = false;
            isS2ConflictByStartTime = false;
        }

        return false;
    }

    /**
     * Checks whether watering runs past the end of the day (1440 minutes) and marks the start rows
     * whose run crosses it; the return value follows the later start's run.
     */
    private boolean IsWateringOverNonWaterDays() {

        int s2Hour = mReceivedBundle.getInt("fcd2_hour_receiver");
        int s2Minute = mReceivedBundle.getInt("fcd2_minute_receiver");
        String typeCaption = mReceivedBundle.getString("fcd3_type_receiver");


        //如果目前不是此fragment正在載入中,隱藏不作轉換
        if (this.isHidden())
            return false;

        if (this.getParentFragment().getParentFragment().isHidden()) {
            return false;
        }

        //如果目前的submit值都是initiate的狀態的話,直接跳過
        if (((TimerBean) mModel.getTimerData().get(RAIN_DELAY_DATA_POSITION)).SubTitleString.equals("position_default_value")) {
            if (DEBUG) Log.e(TAG, "IsWateringOverNonWaterDays: loading value");
            return false;
        }


        //如果星期數目是七天不用判斷,一定是要填滿
        if (mSelectWeekCount == 7 || mSelectWeekCount ==0) {
            if (typeCaption == null) return false;
            switch (typeCaption) {
                //依照Week, 每天澆水或都不澆水時直接略過判斷
                case "01":
                    if (DEBUG) Log.e(TAG, "IsWateringOverNonWaterDays: Water Every Day Or Water Non Day");
                    return false;
            }

        }



        //如果運作時間為0, 就不須判斷,因為不會衝突
        if (s2Hour == 0 && s2Minute == 0) {
            if (DEBUG) Log.e(TAG, "IsWateringOverNonWaterDays: non Water Time");
            return false;
        }

        int s1Amount = getStartTime1AmountWithMinute();

        int s2Hour2 = mReceivedBundle.getInt("fcd5_hour_receiver");
        int s2Minute2 = mReceivedBundle.getInt("fcd5_minute_receiver");
        int s2Amount2 = getStartTime2AmountWithMinute();

        int finalAmount = s2Hour * 60 + s2Minute;
        boolean isS1LessThanS2 = true;
        boolean isS2LessThanS1 = true;
        // With start time two off only start time one's run is tested, and rows change only when
        // the total exceeds 1440: start time one is flagged and start time two cleared, for
        // example with start 1380 and run 120 giving 1500.
        if (IsAmPmTypeOff(s2Hour2, s2Minute2)) {
            finalAmount += s1Amount;
            isS1LessThanS2 = true;
            if (finalAmount > 1440) {
                isS2LessThanS1 = false;
                isS1LessThanS2 = true;
            } else {
                isS2LessThanS1 = false;
                isS1LessThanS2 = false;
            }
        } else {
            // With both starts set each run is tested separately, and the later start's total
            // decides: s1 1200, s2 1380 and a run of 90 give 1290 and 1470, so the result is true,
            // start time two is flagged and start time one cleared.
            int finalAmount1 = finalAmount + s1Amount;
            if (finalAmount1 > 1440) isS1LessThanS2 = true;
            else isS1LessThanS2 = false;

            int finalAmount2 = finalAmount + s2Amount2;
            if (finalAmount2 > 1440) isS2LessThanS1 = true;
            else isS2LessThanS1 = false;

            if (s1Amount > s2Amount2)
                finalAmount = finalAmount1;
            else
                finalAmount = finalAmount2;
        }

        if (finalAmount > 1440) {
            // Rows already flagged by IsStartTimeConflict are left alone, so this check never
            // clears an overlap found there.
            if (!isS1ConflictByStartTime) {
                if (isS1LessThanS2) {
                    ChangeIsConflict(START_TIME1_DATA_POSITION, true);
                } else {
                    ChangeIsConflict(START_TIME1_DATA_POSITION, false);
                }
            }


            if (!isS2ConflictByStartTime) {
                if (isS2LessThanS1) {
                    ChangeIsConflict(START_TIME2_DATA_POSITION, true);

                } else {
                    ChangeIsConflict(START_TIME2_DATA_POSITION, false);
                }
            }

            return true;
        } else {
            return false;
        }

    }

    /**
     * Each flag change refreshes the list at once.
     */
    private void ChangeIsConflict(int position, boolean isConflicted) {
        mModel.ChangeIsConflict(position, isConflicted);
        mAdapter.notifyDataSetChanged();
    }

    private void GetRunTimeEvent(int hour, int minute) {
        if (getActivity() == null)
            return;
        // Below 2 the singular hour word is used and zero parts are dropped, so 1 hour 30 minutes
        // gives "1" and the hour word, then "30" and the min word, and 0 hours with 45 minutes
        // gives a leading space before "45".
        String hourString = hour < 2 ? getString(R.string.hour) : getString(R.string.hours);
        String result = (hour != 0 ? hour + " " + hourString : "") +
                " " + (minute != 0 ? minute + " " + getString(R.string.min) : "");

        // Both zero would leave only a space, so the text becomes "0 " and the min word.
        if ((hour == 0) & (minute == 0)) {
            result = minute + " " + getString(R.string.min);
        }

        mModel.ChangeSubTitleValue(RUN_TIME_DATA_POSITION, result);
        mAdapter.notifyDataSetChanged();
    }

    private void GetRainDelayEvent(int day) {
        if (getActivity() == null)
            return;
        // Above 1 the plural days string is used, so 3 gives "3" and the plural word and 1 the
        // singular, while 0 is replaced by the off string.
        String dayString = day > 1 ? getString(R.string.days_lowercased) : getString(R.string.day);
        String result = day + " " + dayString;

        if (day == 0) result = getString(R.string.off);

        mModel.ChangeSubTitleValue(RAIN_DELAY_DATA_POSITION, result);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 收到通知時進行的動作
     * */

    //如果更改到星期,instruction也要執行
    private void WaterDayWeekListenerEvent() {
        mCommandHandler.endActions();
        mCommandHandler.getTimerWaterDays();
        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }

    private void StartTimeOneListenerEvent() {
        mCommandHandler.endActions();
        mCommandHandler.getTimerStartTime1();
        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }

    private void StartTimeTwoListenerEvent() {
        mCommandHandler.endActions();
        mCommandHandler.getTimerStartTime2();
        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }

    private void RunTimeListenerEvent() {
        mCommandHandler.endActions();
        mCommandHandler.getTimerRunTime();
        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }

    private void RainDelayListenerEvent() {
        mCommandHandler.endActions();
        mCommandHandler.getTimerRainDelay();
        mUIHandler.postDelayed(sendRunnable, UPDATE_DATA_DELAY);
    }

    /**
     * Delay in milliseconds used only by the listener events; the first load and reloadEvent post
     * sendRunnable without a delay.
     */
    private static final int UPDATE_DATA_DELAY = 150;
    /**
     * Posted on mUIHandler, so SendCommand runs on that handler's thread after the queue has been
     * filled.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    /**
     * IsAllGotValue reports whether every row is loaded and lists the positions still at their
     * default; only those are read again, and positions matching no data constant are ignored.
     * When all are loaded only the detail read repeats, which refreshes the running state through
     * the 61 reply.
     */
    private void reloadEvent() {
        Bundle dontHaveValue = mModel.IsAllGotValue();
        boolean isReadAll = dontHaveValue.getBoolean("is_got_all_value");
        ArrayList<Integer> positions = dontHaveValue.getIntegerArrayList("position_default_value");

        if (!isReadAll) {

            if (positions != null) {
                mCommandHandler.endActions();
                for (int i = 0; i < positions.size(); i++) {
                    switch (positions.get(i)) {
                        case WATER_DAYS_DATA_POSITION:
                            mCommandHandler.getTimerWaterDays();
                            break;
                        case START_TIME1_DATA_POSITION:
                            mCommandHandler.getTimerStartTime1();
                            break;
                        case START_TIME2_DATA_POSITION:
                            mCommandHandler.getTimerStartTime2();
                            break;
                        case RUN_TIME_DATA_POSITION:
                            mCommandHandler.getTimerRunTime();
                            break;
                        case RAIN_DELAY_DATA_POSITION:
                            mCommandHandler.getTimerRainDelay();
                            break;
                    }
                }
                mUIHandler.post(sendRunnable);
            }else{
                // Nothing is queued when the position list is missing.
                Log.e(TAG, "reloadEvent: positin data missing");
            }

            Log.e(TAG, "reloadEvent: didn't loading finish");
        } else {
            mCommandHandler.endActions();
            mCommandHandler.getTimerDetail();
            mUIHandler.post(sendRunnable);
            Log.e(TAG, "reloadEvent: load finish");
        }
    }

    /**
     * The start-time check runs first because it sets the by-start-time fields that
     * IsWateringOverNonWaterDays reads; only an overlap opens the dialog, while a run past the end
     * of the day just marks rows.
     */
    private void judgementConflict(boolean calculateStartTime) {
        if (IsStartTimeConflict(calculateStartTime)) {
            showConflictDialog();
            if (DEBUG) Log.e(TAG, "judgementConflict: Start Time Conflict");
        }

        if (IsWateringOverNonWaterDays()) {
            if (DEBUG) Log.e(TAG, "judgementConflict: Watering to next day Conflict");
        }
    }

    @Override
    public void onHiddenChanged(boolean isHiddened) {
        super.onHiddenChanged(isHiddened);
        if (isHiddened) {
            Log.e(TAG, "onHiddenChanged: hide");
        } else {
            Log.e(TAG, "onHiddenChanged: show");
            // On becoming visible the conflicts are checked, the handler is given to the parent
            // again so listener codes reach this fragment, and missing values are read again.
            judgementConflict(true);
            setMainActivityHandler();
            reloadEvent();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks become handler messages; the header at position 0 and any position not listed
            // do nothing.
            switch (position) {
                case WATER_DAYS_CLICKED_POSITION:
                    Log.e(TAG, "water days Click" + position);
                    mUIHandler.obtainMessage(WATER_DAYS_CLICKED, position).sendToTarget();
                    break;
                case START_TIME1_CLICKED_POSITION:
                    Log.e(TAG, "start time1 Click" + position);
                    mUIHandler.obtainMessage(START_TIME1_CLICKED, position).sendToTarget();
                    break;
                case START_TIME2_CLICKED_POSITION:
                    Log.e(TAG, "start time2 Click" + position);
                    mUIHandler.obtainMessage(START_TIME2_CLICKED, position).sendToTarget();
                    break;
                case RUN_TIME_CLICKED_POSITION:
                    Log.e(TAG, "run time Click" + position);
                    mUIHandler.obtainMessage(RUN_TIME_CLICKED, position).sendToTarget();
                    break;
                case RAIN_DELAY_CLICKED_POSITION:
                    Log.e(TAG, "rain delay Click" + position);
                    mUIHandler.obtainMessage(RAIN_DELAY_CLICKED, position).sendToTarget();
                    break;
            }
        }
    };
}
