/*
 * Shows hour, minute and optional second picker wheels for one time setting of a BTT2 station and
 * writes the choice to the device over BLE. Arguments come in through newInstance, and onCreate
 * copies them into fields. onCreateView sets up the wheels, and clicks and wheel touches become
 * messages to the UIHandler, which runs save, off, back and command steps on the main thread. Each
 * write follows the same order: endActions, then the queued set and info commands, then
 * startActions through sendRunnable, then a delayed back message. On the first save of a cycling
 * pair, a second instance of this fragment opens for the partner setting, and that screen writes
 * both values at once.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station;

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

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.BTT2;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Bean.StationBean;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.SystemStatusBarController;
import com.gardevo.btt.TranslateUtil;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class BTT2SetTimeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = BTT2SetTimeFragment.class.getSimpleName();
    private FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface;
    private DBHandler mDBhandler;
    private DeviceHandler mDeviceHandler;
    /**
     * Taken from DeviceHandler.CurrentDevice in onCreateView; every write and read goes through
     * its getCommandHandlerBTT2(), so it must be set before any click is handled.
     */
    private BLEDevice CurrentDevice;
    private Context context;
    private String current_address;
    private int current_station;
    /**
     * "01" selects the timer commands in SaveClickedEvent and OffClickedEvent, and any other value
     * selects the cycling commands; it is compared with equals, so it must not be null by then.
     */
    private String current_mode;
    private boolean offEnable;
    /**
     * Decides the title, whether the seconds wheel appears, which BTT2 Timer or Cycling slot is
     * written and which setting is the partner.
     */
    private StationBean.BeanType setTimeType;

    private ImageView set_time_save_btn_iv;
    private RelativeLayout set_time_off_btn_rl;

    private SystemStatusBarController systemStatusBarController;
    private LoopView  set_time_picker_hour_lv;
    private LoopView  set_time_picker_minute_lv;
    private LoopView  set_time_picker_am_pm_lv;
    private LoopView set_time_picker_second_lv;

    private List<String> HourList;
    private List<String> MinuteList;
    private List<String> AmPmList = PickViewList.SetAmPm();
    private List<String> SecondList;
    /**
     * Initial wheel positions under the same keys as the arguments; in 12-hour mode initView
     * rewrites HOURS_KEY and AMPM_KEY, and onItemTouch compares the wheels against these values.
     */
    private HashMap<String,Integer> TimeData = new HashMap<>();

    /**
     * Set from the arguments but forced to true in initView for run and soak types, so later saves
     * and a partner screen treat those types as 24-hour.
     */
    private boolean is24FormatType;

    /**
     * Built at field init with this fragment; it is handed to the command handler, to
     * setFragmentHandlerInterface and, as the back handler, to a partner screen.
     */
    private UIHandler uiHandler  = new UIHandler(this);
    private static final String IS_24HOUR = "IS_24HOUR";
    private static final String SET_TYPE = "SET_TYPE";
    private static final String OFF_ENABLE = "OFF_ENABLE";
    private static final String PREVIOUS_HOUR = "PREVIOUS_HOUR";
    private static final String PREVIOUS_MINUTE = "PREVIOUS_MINUTE";
    private static final String PREVIOUS_SECOND = "PREVIOUS_SECOND";

    private int previous_minute;
    /**
     * The partner's hour in 24-hour form, read from the PREVIOUS_HOUR argument; only a second
     * screen (setting_first false) writes it, together with previous_minute and previous_second.
     */
    private int previous_time_24_type;
    /**
     * True on the screen opened from the station list; false on the partner screen that
     * TurnToSetTime opens.
     */
    private boolean setting_first;

    /**
     * Handler of the screen that opened this one; back paths send it 888 or 999 before popping
     * this fragment.
     */
    private Handler backHandler;
    private int previous_second;

    /**
     * hours is the initial 24-hour hour; minute, second and ampm_position are initial wheel
     * positions (in 12-hour mode AM/PM follows from hours). previous_hour,
     * previous_minute and previous_second are the values a first screen carries to the screen for
     * the partner type.
     */
    public static BTT2SetTimeFragment newInstance(String address, int station, String mode, boolean offEnable, StationBean.BeanType setTimeType,boolean is24FormatType
            ,int hours,int minute,int second,int ampm_position,boolean setting_first,int previous_hour,int previous_minute,int previous_second) {

        // Values go into the arguments Bundle, which Android keeps when it recreates the fragment,
        // and not into fields.
        BTT2SetTimeFragment fragment = new BTT2SetTimeFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", address);
        args.putInt("PARAM_STATION", station);
        args.putString("PARAM_MODE", mode);
        args.putBoolean(OFF_ENABLE, offEnable);
        args.putSerializable(SET_TYPE, setTimeType);
        args.putBoolean(IS_24HOUR, is24FormatType);
        args.putInt("HOURS_KEY",hours);
        args.putInt("MINUTE_KEY",minute);
        args.putInt("SECOND_KEY",second);
        args.putInt("AMPM_KEY",ampm_position);
        args.putBoolean("PARAM_SETTING_FIRST",setting_first);
        args.putInt(PREVIOUS_HOUR,previous_hour);
        args.putInt(PREVIOUS_MINUTE,previous_minute);
        args.putInt(PREVIOUS_SECOND,previous_second);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments every field keeps its default, current_address stays null and
        // onCreateView then skips all setup.
        if(getArguments()!=null)
        {
            current_address = getArguments().getString("PARAM_ADDRESS");
            current_station = getArguments().getInt("PARAM_STATION");
            current_mode = getArguments().getString("PARAM_MODE");
            offEnable = getArguments().getBoolean(OFF_ENABLE);
            // get returns a Serializable, so the enum is cast back; putSerializable stored it in
            // newInstance.
            setTimeType = (StationBean.BeanType) getArguments().get(SET_TYPE);
            is24FormatType = getArguments().getBoolean(IS_24HOUR);
            TimeData.put("HOURS_KEY",getArguments().getInt("HOURS_KEY"));
            TimeData.put("MINUTE_KEY",getArguments().getInt("MINUTE_KEY"));
            TimeData.put("SECOND_KEY",getArguments().getInt("SECOND_KEY"));
            TimeData.put("AMPM_KEY",getArguments().getInt("AMPM_KEY"));
            setting_first = getArguments().getBoolean("PARAM_SETTING_FIRST");
            previous_time_24_type = getArguments().getInt(PREVIOUS_HOUR);
            previous_minute = getArguments().getInt(PREVIOUS_MINUTE);
            previous_second = getArguments().getInt(PREVIOUS_SECOND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_btt2_set_time, container, false);
        context = getContext();

        // Without an address the bare layout is returned with no wheels, listeners or handler
        // messages.
        if(current_address!=null) {
            mDeviceHandler = DeviceHandler.instance();
            mDBhandler = DBHandler.Instance();
            CurrentDevice = mDeviceHandler.CurrentDevice;

            initView(rootView);
            // setHandler must have been called before this point for the owner to receive
            // uiHandler.
            if(setFragmentHandlerInterface!=null)
            {
                setFragmentHandlerInterface.setHandler(uiHandler);
            }

            // Code 777 is UIHandler.SCROLL_STOP, which turns the save button blue and clickable
            // once the view exists.
            uiHandler.obtainMessage(777).sendToTarget();
        }
        return rootView;
    }

    private void initView(View rootView) {
        systemStatusBarController = new SystemStatusBarController(rootView);
        systemStatusBarController.setBackMode();
        systemStatusBarController.setOnClickListener(this);
        Glide.with(rootView).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        String Title = getTitle();
        String set_station_str = Title;

        systemStatusBarController.system_status_device_name_TV.setText(set_station_str);

        //Save button
        set_time_save_btn_iv = rootView.findViewById(R.id.set_time_save_btn_iv);
        set_time_save_btn_iv.setOnClickListener(this);

        //Off_enable
        set_time_off_btn_rl = rootView.findViewById(R.id.set_time_off_btn_rl);
        set_time_off_btn_rl.setOnClickListener(this);

        // offEnable comes from the caller; TurnToSetTime sets it to false for some partner types
        // so those screens have no Off button.
        if(offEnable)
            set_time_off_btn_rl.setVisibility(View.VISIBLE);
        else
            set_time_off_btn_rl.setVisibility(View.GONE);



        set_time_picker_hour_lv = rootView.findViewById(R.id.set_time_picker_hour_lv);
        set_time_picker_minute_lv = rootView.findViewById(R.id.set_time_picker_minute_lv);
        set_time_picker_second_lv = rootView.findViewById(R.id.set_time_picker_second_lv);
        set_time_picker_am_pm_lv = rootView.findViewById(R.id.set_time_picker_am_pm_lv);

        // PickViewList builds the lists; 24-hour hours run over positions 0..23 and 12-hour hours
        // over 12 positions, while minutes always use the 0..59 list.
        if(is24FormatType) {
            HourList = PickViewList.SetTime(true,23);
            MinuteList = PickViewList.SetTime(true,59);
            set_time_picker_am_pm_lv.setVisibility(View.GONE);
        }
        else {
            HourList = PickViewList.SetTime(false,12);
            MinuteList = PickViewList.SetTime(true,59);
            set_time_picker_am_pm_lv.setVisibility(View.VISIBLE);
        }

        // Run and soak durations override the format: 24-hour hour list, a visible seconds wheel
        // and no AM/PM, and is24FormatType becomes true for the save path.
        if(setTimeType == StationBean.BeanType.TIMER_RUN_TIME || setTimeType == StationBean.BeanType.CYCLING_RUN_TIME || setTimeType == StationBean.BeanType.CYCLING_SOAK_TIME)
        {
            HourList = PickViewList.SetTime(true,23);
            SecondList = PickViewList.SetTime(true,59);
            set_time_picker_am_pm_lv.setVisibility(View.GONE);
            is24FormatType = true;
            set_time_picker_second_lv.setVisibility(View.VISIBLE);
        }
        else
        {
            set_time_picker_second_lv.setVisibility(View.GONE);
        }


        // In 12-hour mode the hour becomes its "1".."12" position and AM/PM.
        if(!is24FormatType && TimeData.get("HOURS_KEY") < 24)
        {
            TimeData.put("AMPM_KEY", TimeData.get("HOURS_KEY") / 12);
            TimeData.put("HOURS_KEY", (TimeData.get("HOURS_KEY") + 11) % 12);
        }
        set_time_picker_hour_lv.setItems(HourList);
        set_time_picker_hour_lv.setTextSize(20);
        set_time_picker_hour_lv.setInitPosition(TimeData.get("HOURS_KEY"));
        set_time_picker_hour_lv.setOnItemTouchListener(mItemTouchListener);

        set_time_picker_minute_lv.setItems(MinuteList);
        set_time_picker_minute_lv.setTextSize(20);
        set_time_picker_minute_lv.setInitPosition(TimeData.get("MINUTE_KEY"));
        set_time_picker_minute_lv .setOnItemTouchListener(mItemTouchListener);

        set_time_picker_am_pm_lv.setItems(AmPmList);
        // Unlike the other wheels, the two-item AM/PM wheel does not wrap around.
        set_time_picker_am_pm_lv.setLoop(false);
        set_time_picker_am_pm_lv.setTextSize(20);

        set_time_picker_am_pm_lv.setInitPosition(TimeData.get("AMPM_KEY"));
        set_time_picker_am_pm_lv.setOnItemTouchListener(mItemTouchListener);

        // SecondList is only built for run and soak types; for the others this wheel is hidden.
        set_time_picker_second_lv.setItems(SecondList);
        set_time_picker_second_lv.setTextSize(20);
        set_time_picker_second_lv.setInitPosition(TimeData.get("SECOND_KEY"));
        set_time_picker_second_lv.setOnItemTouchListener(mItemTouchListener);

    }

    /**
     * Maps the setting type to its title string; types not listed in the switch give an empty
     * title.
     */
    private String getTitle() {
        String Title = "";

        switch (setTimeType)
        {
            case TIMER_START_TIME_1:
                Title = getString(R.string.start_time_1);
                break;
            case TIMER_START_TIME_2:
                Title = getString(R.string.start_time_2);
                break;
            case TIMER_START_TIME_3:
                Title = getString(R.string.start_time)+"3";
                break;
            case TIMER_START_TIME_4:
                Title = getString(R.string.start_time)+"4";
                break;
            case TIMER_RUN_TIME:
                Title = getString(R.string.run_time);
                break;
            case CYCLING_START_TIME_1:
                Title = getString(R.string.start_time_1);
                break;
            case CYCLING_END_TIME_1:
                Title = getString(R.string.end_time_1);
                break;
            case CYCLING_START_TIME_2:
                Title = getString(R.string.start_time_2);
                break;
            case CYCLING_END_TIME_2:
                Title = getString(R.string.end_time_2);
                break;
            case CYCLING_RUN_TIME:
                Title = getString(R.string.run_time);
                break;
            case CYCLING_SOAK_TIME:
                Title = getString(R.string.soak_time);
                break;
        }

        return Title;
    }

    /**
     * Clicks only post messages, so the actual work runs on uiHandler after the click callback
     * returns.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.system_status_title_icon_IV:
                uiHandler.obtainMessage(UIHandler.onBackPress).sendToTarget();
                break;
            case R.id.set_time_save_btn_iv:
                uiHandler.obtainMessage(UIHandler.ClickSave).sendToTarget();
                break;
            case R.id.set_time_off_btn_rl:
                uiHandler.obtainMessage(UIHandler.ClickOff).sendToTarget();
                break;
        }
    }


    /**
     * Holds the fragment through a WeakReference so queued or delayed messages do not keep a
     * removed fragment alive; every case returns early if it has been collected.
     */
    private static class UIHandler extends Handler {
        private final static int SCROLL_STOP = 777;
        /**
         * SaveTurnGray and the other click codes follow SCROLL_STOP, which is why the code can
         * send SCROLL_STOP+1 to mean SaveTurnGray.
         */
        private final static int SaveTurnGray = SCROLL_STOP+1;
        private final static int ClickSave = SCROLL_STOP+2;
        private final static int ClickOff = SCROLL_STOP+3;
        private static final int SendCommand = 8987;
        private static final int onBackPress = 0;
        private static final int onBackBySelected = 999;
        private WeakReference<BTT2SetTimeFragment> mFragment;

        UIHandler(BTT2SetTimeFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2SetTimeFragment fragment = mFragment.get();
            if (fragment == null) return;

            switch (msg.what)
            {
                case onBackPress:
                    // A delayed back message can arrive after the fragment has left its activity;
                    // then it is dropped so getActivity is not used.
                    if (!fragment.isAdded())
                        break;
                    if(fragment.backHandler!=null)
                    {
                        // This UIHandler has no case for 888, so when the back handler belongs to
                        // a first screen of a pair, that screen stays open after a plain back.
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                // Used by a second screen after it writes both settings: it pops itself and sends
                // 999 to the first screen's handler, which pops that screen in turn, so both
                // close.
                case onBackBySelected:
                    if(fragment.backHandler!=null)
                    {
                        fragment.backHandler.obtainMessage(999).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                case ClickSave:
                    fragment.SaveClickedEvent();
                    break;
                case ClickOff:
                    fragment.OffClickedEvent();
                    break;
                case SendCommand:
                    // A message with this code makes the command handler take its next queued
                    // command, again with uiHandler as the receiver.
                    fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.uiHandler);
                    break;
                case SCROLL_STOP:
                    fragment.SaveBtnTurnBlue();
                    break;
                case SaveTurnGray:
                    fragment.SaveBtnTurnGray();
                    break;
            }
        }
    }

    /**
     * Set the interface that receives this fragment's uiHandler
     * @param setFragmentHandlerInterface
     *        receiver of the handler
     */
    public void setHandler(FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface)
    {
        this.setFragmentHandlerInterface = setFragmentHandlerInterface;
    }

    /**
     * Start sending the queued commands, replies go to uiHandler
     */
    private void SendCommand() {
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }

    /**
     * TurnToSetTime sets this to the first screen's uiHandler so that screen is told when the
     * partner screen closes.
     */
    public void setBackHandler(Handler backHandler) {
        this.backHandler = backHandler;
    }

    /**
     * Enables the save button and colours it blue; any exception, such as from a view or context
     * not yet set, is logged instead of thrown.
     */
    private void SaveBtnTurnBlue()
    {
        try
        {
            set_time_save_btn_iv.setClickable(true);
            set_time_save_btn_iv.setBackgroundColor(ContextCompat.getColor(context,R.color.btn_blue_background));
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

    }
    /**
     * Disables the save button while a write is in progress so a second tap cannot queue the
     * commands again.
     */
    private void SaveBtnTurnGray()
    {
        try
        {
            set_time_save_btn_iv.setClickable(false);
            set_time_save_btn_iv.setBackgroundColor(ContextCompat.getColor(context,R.color.btn_gray_background));
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * After a touch, each wheel's position is compared with its starting value in TimeData; if any
     * one differs, the save button is set blue again. In 12-hour mode the hour compared is the
     * converted position.
     */
    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            if(TimeData.get("HOURS_KEY")!=set_time_picker_hour_lv.getSelectedItem())
                uiHandler.obtainMessage(UIHandler.SCROLL_STOP).sendToTarget();
            else
                Log.e(TAG,"onItemTouch: "+"hour same value");

            if(TimeData.get("MINUTE_KEY")!=set_time_picker_minute_lv.getSelectedItem())
                uiHandler.obtainMessage(UIHandler.SCROLL_STOP).sendToTarget();
            else
                Log.e(TAG,"onItemTouch: "+"minute same value");

            if(TimeData.get("AMPM_KEY")!=set_time_picker_am_pm_lv.getSelectedItem())
                uiHandler.obtainMessage(UIHandler.SCROLL_STOP).sendToTarget();
            else
                Log.e(TAG,"onItemTouch: "+"ampm same value");

        }
    };

    /**
     * Posted rather than called directly, so startActions runs on a later pass of the main loop,
     * after the current message finishes queuing commands.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };


    /**
     * Reads all wheel positions, converts the hour to 24-hour form and writes it in timer mode, or
     * hands off to CyclingSaveEvent otherwise.
     */
    private void SaveClickedEvent() {
        uiHandler.obtainMessage(UIHandler.SCROLL_STOP+1).sendToTarget();
        int hour24;
        int position_hour = set_time_picker_hour_lv.getSelectedItem();
        int position_minute = set_time_picker_minute_lv.getSelectedItem();
        int position_ampm = set_time_picker_am_pm_lv.getSelectedItem();
        int position_second = set_time_picker_second_lv.getSelectedItem();

        // In 12-hour mode TranslateUtil turns the hour position and AM/PM position into a 24-hour
        // hour; run and soak types never take this path because initView forced 24-hour.
        if(!is24FormatType)
        {
            hour24 = TranslateUtil.parse12TypeTo24(position_hour,position_ampm);
        }else {
            hour24 = position_hour;
        }

        if(current_mode.equals("01")) {
            // endActions comes first, then the set command and the info request for the same
            // station are queued, so startActions sends them in that order.
            CurrentDevice.getCommandHandlerBTT2()
                    .endActions();

            CurrentDevice.getCommandHandlerBTT2().setZoneTimer_Time(context
                            ,current_station
                            ,getTimerType()
                            ,hour24
                            ,position_minute
                            ,position_second);

            CurrentDevice.getCommandHandlerBTT2().getZoneTimerInfo(current_station);

            uiHandler.post(sendRunnable);
            // The back message is delayed 150 ms so that sendRunnable, posted just before, has
            // already started the commands when the screen is popped.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(UIHandler.onBackPress).sendToTarget();
                }
            },150);
        } else {
            CyclingSaveEvent(hour24,position_minute,position_second);
        }

    }

    /**
     * On a first screen, only a soak time is written directly; any other cycling type opens the
     * partner screen. On a second screen, this setting and the partner's carried values are
     * written together.
     */
    private void CyclingSaveEvent(int hour24,int position_minute,int position_second) {
        if(setting_first )
        {
             // Soak is the only cycling type saved alone from a first screen; a run time on a
             // first screen goes through the soak screen instead.
             if(setTimeType==StationBean.BeanType.CYCLING_SOAK_TIME)
             {
                 CurrentDevice.getCommandHandlerBTT2().endActions();
                 CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                         ,current_station
                         ,getCyclingType()
                         ,hour24
                         ,position_minute
                         ,position_second);
                 CurrentDevice.getCommandHandlerBTT2().getZoneCyclingInfo(current_station);
                 uiHandler.post(sendRunnable);
                 uiHandler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         uiHandler.obtainMessage(UIHandler.onBackPress).sendToTarget();
                     }
                 },150);

             }else
             {
                 // Example: saving CYCLING_START_TIME_1 at 06:30 opens a CYCLING_END_TIME_1 screen
                 // with previous values 6, 30 and the second position, and nothing is sent yet.
                 TurnToSetTime(getNextCyclingBeanType(),hour24,position_minute,position_second);
             }

        }
        else
        {
            CurrentDevice.getCommandHandlerBTT2().endActions();
            CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                    ,current_station
                    ,getCyclingType()
                    ,hour24
                    ,position_minute
                    ,position_second);

            // Writes the partner slot with the values the first screen carried, so both halves of
            // a start/end or run/soak pair reach the device in one queue.
            CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                    ,current_station
                    ,getNextCyclingType()
                    ,previous_time_24_type
                    ,previous_minute
                    ,previous_second);

            CurrentDevice.getCommandHandlerBTT2().getZoneCyclingInfo(current_station);

            uiHandler.post(sendRunnable);

            // The delay is 300 ms here, against 150 ms for single writes, and onBackBySelected
            // closes both this screen and the one that opened it.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(UIHandler.onBackBySelected).sendToTarget();
                }
            },300);

        }
    }

    /**
     * Writes 255 into the hour, minute and second of the current setting; in timer mode it then
     * reads the timer info back and closes, and in cycling mode CyclingOffEvent is used.
     */
    private void OffClickedEvent()
    {
        uiHandler.obtainMessage(UIHandler.SCROLL_STOP+1).sendToTarget();
        if(current_mode.equals("01")) {
            CurrentDevice.getCommandHandlerBTT2()
                    .endActions();

            CurrentDevice.getCommandHandlerBTT2().setZoneTimer_Time(context
                    , current_station
                    , getTimerType()
                    , 255
                    , 255
                    , 255);

            CurrentDevice.getCommandHandlerBTT2().getZoneTimerInfo(current_station);
            uiHandler.post(sendRunnable);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(UIHandler.onBackPress).sendToTarget();
                }
            },150);
        } else {
            CyclingOffEvent();
        }
    }

    /**
     * On a first screen, turning off clears this setting and, unless it is a soak time, the
     * partner too. On a second screen, a soak time clears itself and keeps the run time the first
     * screen carried; any other type clears both.
     */
    private void CyclingOffEvent() {

        if(setting_first) {
            CurrentDevice.getCommandHandlerBTT2().endActions();
            CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                    ,current_station
                    ,getCyclingType()
                    ,255
                    ,255
                    ,255);

            // A first-screen soak time leaves its run time unchanged; all other first-screen types
            // also clear their partner.
            if (setTimeType!=StationBean.BeanType.CYCLING_SOAK_TIME)
                CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                    ,current_station
                    ,getNextCyclingType()
                    ,255
                    ,255
                    ,255);
            CurrentDevice.getCommandHandlerBTT2().getZoneCyclingInfo(current_station);

            uiHandler.post(sendRunnable);

            // A first screen closes only itself with onBackPress, since no partner screen has been
            // opened.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(UIHandler.onBackPress).sendToTarget();
                }
            },300);
        }
        else
        {
            CurrentDevice.getCommandHandlerBTT2().endActions();

            // The run time the first screen chose is still written when its soak time is turned
            // off.
            if(setTimeType==StationBean.BeanType.CYCLING_SOAK_TIME)
            {
                CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                        ,current_station
                        ,getCyclingType()
                        ,255
                        ,255
                        ,255);

                CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                        ,current_station
                        ,getNextCyclingType()
                        ,previous_time_24_type
                        ,previous_minute
                        ,previous_second);
            }
            else
            {
                CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                        ,current_station
                        ,getCyclingType()
                        ,255
                        ,255
                        ,255);
                CurrentDevice.getCommandHandlerBTT2().setZoneCycling_Time(context
                        ,current_station
                        ,getNextCyclingType()
                        ,255
                        ,255
                        ,255);
            }

            CurrentDevice.getCommandHandlerBTT2().getZoneCyclingInfo(current_station);

            uiHandler.post(sendRunnable);

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(UIHandler.onBackBySelected).sendToTarget();
                }
            },300);

        }


    }

    /**
     * Opens a new instance for the partner type, with setting_first false, and passes this
     * screen's chosen time as the previous values that the partner screen will write later.
     */
    private void TurnToSetTime(StationBean.BeanType setTimeType,int previous_24_hour,int previous_minute,int previous_second) {
        boolean offEnable = true;
        // The Off button is hidden for the types listed; for example, the end time after a first
        // start time has none, while the soak time after a run time does.
        switch (setTimeType)
        {
            case TIMER_START_TIME_1:
            case TIMER_RUN_TIME:
            case CYCLING_START_TIME_1:
            case CYCLING_END_TIME_1:
            case CYCLING_RUN_TIME:
                offEnable = false;
                break;
        }

        // The stored value must have at least six characters: two each for hour, minute and
        // second, which Common.getTimeArray turns into the partner screen's starting values.
        String result = getTimeHex(setTimeType);
        String hex_hour = result.substring(0,2);
        String hex_minute = result.substring(2,4);
        String hex_second = result.substring(4,6);
        int[] setting = Common.getTimeArray(hex_hour,hex_minute,hex_second);

        // The AM/PM position is passed as 0 because in 12-hour mode initView derives it from the
        // hour anyway.
        BTT2SetTimeFragment setTimeFragment =BTT2SetTimeFragment.newInstance(current_address,current_station,current_mode,offEnable,setTimeType,is24FormatType,setting[0],setting[1],setting[2],0,false,previous_24_hour,previous_minute,previous_second);
        setTimeFragment.setBackHandler(uiHandler);

        // The partner screen goes into R.id.content through Common.TurnFragment, so this screen
        // stays below it until onBackBySelected pops both.
        Common.TurnFragment(getActivity().getSupportFragmentManager(),R.id.content,setTimeFragment,BTT2SetTimeFragment.class.getSimpleName());
    }


    private String getTimeHex(StationBean.BeanType setTimeType)
    {
        String result="";
        // Station 0 reads the zone 1 keys; any other station number reads the zone 2 keys.
        String z = current_station == 0 ? "KEY_ZONE1_" : "KEY_ZONE2_";
        switch (setTimeType)
        {
            case TIMER_START_TIME_1:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "TIMER_ST1");
                break;
            case TIMER_START_TIME_2:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "TIMER_ST2");
                break;
            case TIMER_START_TIME_3:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "TIMER_ST3");
                break;
            case TIMER_START_TIME_4:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "TIMER_ST4");
                break;
            case TIMER_RUN_TIME:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "TIMER_RT");
                break;
            case CYCLING_START_TIME_1:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "CYCLING_ST1");
                break;
            case CYCLING_END_TIME_1:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "CYCLING_ET1");
                break;
            case CYCLING_START_TIME_2:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "CYCLING_ST2");
                break;
            case CYCLING_END_TIME_2:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "CYCLING_ET2");
                break;
            case CYCLING_RUN_TIME:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "CYCLING_RT");
                break;
            case CYCLING_SOAK_TIME:
                result = CurrentDevice.getBtt2Settings().all_settings.getString(z + "CYCLING_ST");
                break;
        }
        return result;
    }

    /**
     * Maps timer setting types to the device's Timer slot; any other type falls back to
     * StartTime1.
     */
    private BTT2.Timer getTimerType() {
        switch (setTimeType)
        {
            case TIMER_START_TIME_1:
                return BTT2.Timer.StartTime1;
            case TIMER_START_TIME_2:
                return BTT2.Timer.StartTime2;
            case TIMER_START_TIME_3:
                return BTT2.Timer.StartTime3;
            case TIMER_START_TIME_4:
                return BTT2.Timer.StartTime4;
            case TIMER_RUN_TIME:
                return BTT2.Timer.RunTime;
        }

        return BTT2.Timer.StartTime1;
    }
    /**
     * Maps cycling setting types to the device's Cycling slot; any other type falls back to
     * StartTime1.
     */
    private BTT2.Cycling getCyclingType() {
        switch (setTimeType)
        {
            case CYCLING_START_TIME_1:
                return BTT2.Cycling.StartTime1;
            case CYCLING_END_TIME_1:
                return BTT2.Cycling.EndTime1;
            case CYCLING_START_TIME_2:
                return BTT2.Cycling.StartTime2;
            case CYCLING_END_TIME_2:
                return BTT2.Cycling.EndTime2;
            case CYCLING_RUN_TIME:
                return BTT2.Cycling.RunTime;
            case CYCLING_SOAK_TIME:
                return BTT2.Cycling.SoakTime;
        }
        return BTT2.Cycling.StartTime1;
    }
    /**
     * Each start pairs with its end, and run with soak, in both directions; any other type falls
     * back to StartTime1.
     */
    private BTT2.Cycling getNextCyclingType() {
        switch (setTimeType)
        {
            case CYCLING_START_TIME_1:
                return BTT2.Cycling.EndTime1;
            case CYCLING_END_TIME_1:
                return BTT2.Cycling.StartTime1;
            case CYCLING_START_TIME_2:
                return BTT2.Cycling.EndTime2;
            case CYCLING_END_TIME_2:
                return BTT2.Cycling.StartTime2;
            case CYCLING_RUN_TIME:
                return BTT2.Cycling.SoakTime;
            case CYCLING_SOAK_TIME:
                return BTT2.Cycling.RunTime;
        }
        return BTT2.Cycling.StartTime1;
    }
    /**
     * Same pairing as getNextCyclingType, but as a screen type for TurnToSetTime; any other type
     * falls back to CYCLING_START_TIME_1.
     */
    private StationBean.BeanType getNextCyclingBeanType() {
        switch (setTimeType)
        {
            case CYCLING_START_TIME_1:
                return StationBean.BeanType.CYCLING_END_TIME_1;
            case CYCLING_END_TIME_1:
                return StationBean.BeanType.CYCLING_START_TIME_1;
            case CYCLING_START_TIME_2:
                return StationBean.BeanType.CYCLING_END_TIME_2;
            case CYCLING_END_TIME_2:
                return StationBean.BeanType.CYCLING_START_TIME_2;
            case CYCLING_RUN_TIME:
                return StationBean.BeanType.CYCLING_SOAK_TIME;
            case CYCLING_SOAK_TIME:
                return StationBean.BeanType.CYCLING_RUN_TIME;
        }
        return StationBean.BeanType.CYCLING_START_TIME_1;
    }


}
