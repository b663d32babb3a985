/*
 * Shows and edits one zone's watering schedule, in timer or cycling mode, for the device held by
 * DeviceHandler. All values come from that device's settings Bundle. newInstance packs the
 * address, station and mode, and onCreate unpacks them. onCreateView builds the views and posts a
 * tab message. The tab message sets the mode on the device, queues reads and redraws the list.
 * Replies and command results come back as messages to UIHandler, which moves the command queue on
 * and calls reloadPage again. List clicks open a set-time or water-days fragment, or ask before
 * copying this zone's schedule to the other zone.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.BTT2;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Adapter.StationAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Bean.StationBean;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Model.StationModel;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.WaterDays.BTT2ScheduleWaterDaysFragment;
import com.gardevo.btt.SystemStatusBarController;

import java.lang.ref.WeakReference;

public class BTT2ScheduleStationChildFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "BTT2ScheduleStationChildFragment";
    /**
     * Argument keys used by newInstance to write the Bundle and by onCreate to read it back.
     */
    private static final String PARAM_ADDRESS = "PARAM_ADDRESS";
    private static final String PARAM_STATION = "PARAM_STATION";
    /**
     * The mode is "01" for the timer page. Any other value selects the cycling page, and
     * setModeToTimer only ever stores "01" or "02".
     */
    private static final String PARAM_MODE = "PARAM_MODE";

    /**
     * Only tested for null in onCreateView. If it is null, the view is returned without device,
     * handlers or listeners, so none of the other methods can run.
     */
    private String current_address;
    /**
     * 0 selects zone 1 and its KEY_ZONE1_* settings. Any other value selects zone 2, as in
     * initView, getCurrentSettings and TurnToSetTime.
     */
    private int current_station;
    private String current_mode;
    /**
     * Hex settings string for the current zone and mode, reloaded by getCurrentSettings.
     * getWaterDaysText parses its first ten characters.
     */
    private String current_settings;

    /**
     * Local message codes for uiHandler. They must not clash with 0 (back), 888, 999, 4334 or
     * 8987, which handleMessage already uses.
     */
    private static final int TIMER_CLICKED = 1;
    private static final int CYCLING_CLICKED = 2;
    private static final int LIST_ITEM_CLICKED = 3;

    /**
     * Made when the field is set, so it exists before onCreateView hands it to the parent and to
     * child fragments.
     */
    private UIHandler uiHandler = new UIHandler(this);
    /**
     * Static, so every instance shares the value written by the last onResume. reloadPage and
     * TurnToSetTime read it to format start times.
     */
    public static boolean is24FormatType;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBhandler;

    /**
     * Supplied through setHandler. onCreateView passes uiHandler through it, if it is set, so the
     * holder of the interface can send messages to this fragment.
     */
    private FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface;
    /**
     * Receives message 888 when the user leaves this page through the back icon.
     */
    private Handler backHandler;

    /**
     * Taken from DeviceHandler in onCreateView. Every settings read and every command in this
     * class goes through it.
     */
    private BLEDevice CurrentDevice;

    private Context context;
    private RelativeLayout navigation_timer_RL;
    private RelativeLayout navigation_cycling_RL;
    private TextView navigation_timer_TV;
    private TextView navigation_cycling_TV;
    private ImageView navigation_timer_IV;
    private ImageView navigation_cycling_IV;
    private ListView schedule_station_lv;
    private StationModel stationModel;
    private StationAdapter stationAdapter;

    private SystemStatusBarController systemStatusBarController;


    /**
     * Copied from the FF85 reply in UIHandler.
     */
    private String z1_confilct_tm_hex;
    private String z1_confilct_cyc_hex;
    private String z2_confilct_tm_hex;
    private String z2_confilct_cyc_hex;

    public BTT2ScheduleStationChildFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments Bundle rather than fields, so the framework keeps them when it
     * recreates the fragment. onCreate reads them back.
     */
    public static BTT2ScheduleStationChildFragment newInstance(String address, int station, String mode) {
        BTT2ScheduleStationChildFragment fragment = new BTT2ScheduleStationChildFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_ADDRESS, address);
        args.putInt(PARAM_STATION, station);
        args.putString(PARAM_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the three fields stay null, and onCreateView then returns the bare
        // view.
        if (getArguments() != null) {
            current_address = getArguments().getString(PARAM_ADDRESS);
            current_station = getArguments().getInt(PARAM_STATION);
            current_mode = getArguments().getString(PARAM_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_btt2_schedule_station_child, container, false);
        context = this.getContext();
        // Stops before any device or handler setup. Every later method assumes CurrentDevice and
        // the views are set.
        if (current_address == null) return view;

        // Both singletons are fetched here rather than in onCreate, so CurrentDevice is whatever
        // device is current when the view is built.
        mDeviceHandler = DeviceHandler.instance();
        mDBhandler = DBHandler.Instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;
        initView(view);
        // Done before the tab message is posted, so replies from the commands that the tab queues
        // can reach this fragment's handler.
        if (setFragmentHandlerInterface != null)
            setFragmentHandlerInterface.setHandler(uiHandler);

        // Sent as a message, so setModeToTimer and reloadPage run later on the main looper, after
        // the views from initView exist. current_mode must not be null here.
        if (current_mode.equals("01"))
            uiHandler.obtainMessage(TIMER_CLICKED).sendToTarget();
        else
            uiHandler.obtainMessage(CYCLING_CLICKED).sendToTarget();

        // Loads current_settings for the starting mode. reloadPage calls it again each time the
        // tab changes.
        getCurrentSettings();
        Log.e(TAG, "Zone" + (current_station + 1) + " Mode:" + current_mode);
        return view;


    }

    /**
     * Sets up the status bar, the tab bar and the list. The adapter is given stationModel's data
     * list, which reloadPage later changes in place, so one notifyDataSetChanged redraws it.
     */
    private void initView(View view) {
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view)
                .load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        // Station 0 puts "1" into the Zone string, and any other station puts "2".
        String station_str = current_station == 0 ?
                String.format(getString(R.string.Zone), "1") :
                String.format(getString(R.string.Zone), "2");
        systemStatusBarController.system_status_device_name_TV.setText(station_str);
        systemStatusBarController.setOnClickListener(this);
        navigation_timer_RL = (RelativeLayout) view.findViewById(R.id.navigation_timer_RL);
        navigation_timer_RL.setOnClickListener(this);
        navigation_cycling_RL = (RelativeLayout) view.findViewById(R.id.navigation_cycling_RL);
        navigation_cycling_RL.setOnClickListener(this);
        navigation_timer_TV = (TextView) view.findViewById(R.id.navigation_timer_TV);
        navigation_cycling_TV = (TextView) view.findViewById(R.id.navigation_cycling_TV);
        navigation_timer_IV = (ImageView) view.findViewById(R.id.navigation_timer_IV);
        navigation_cycling_IV = (ImageView) view.findViewById(R.id.navigation_cycling_IV);

        stationModel = new StationModel(context);
        stationAdapter = new StationAdapter(stationModel.getStationModelData(), this);
        schedule_station_lv = (ListView) view.findViewById(R.id.schedule_station_lv);
        // A null divider removes the separator lines between rows.
        schedule_station_lv.setDivider(null);
        schedule_station_lv.setAdapter(stationAdapter);
        schedule_station_lv.setOnItemClickListener(this);


    }

    /**
     * Reads the system clock format on every resume, so a change made in system settings is used
     * the next time reloadPage formats times.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DateFormat.is24HourFormat(this.getActivity().getApplicationContext())) {
            Log.e(TAG, "onResume: 24 format");
            is24FormatType = true;
        } else {
            Log.e(TAG, "onResume: 12 format");
            is24FormatType = false;
        }
    }

    /**
     * Each click only posts a message, so the real work runs in UIHandler.handleMessage on the
     * main looper.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.system_status_title_icon_IV:
                // message 0: go back
                uiHandler.obtainMessage(0).sendToTarget();
                break;
            case R.id.navigation_timer_RL:
                uiHandler.obtainMessage(TIMER_CLICKED).sendToTarget();
                break;
            case R.id.navigation_cycling_RL:
                uiHandler.obtainMessage(CYCLING_CLICKED).sendToTarget();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position goes in arg1. arg2 is set to -1 and is not read.
        uiHandler.obtainMessage(LIST_ITEM_CLICKED, position, -1).sendToTarget();
    }

    /**
     * Must be called before onCreateView for uiHandler to be passed on.
     */
    public void setHandler(FragmentInterface.setFragmentHandlerInterface handler) {
        setFragmentHandlerInterface = handler;
    }

    /**
     * Optional. If it is null, case 0 just pops the back stack.
     */
    public void setBackHandler(Handler backHandler) {
        this.backHandler = backHandler;
    }

    /**
     * Given to the water-days fragment so that it can hand back its own Handler. UIHandler then
     * forwards each 4334 reply to that handler as well.
     */
    private FragmentInterface.setFragmentHandlerInterface setDataHandlerInterface = new FragmentInterface.setFragmentHandlerInterface() {
        @Override
        public void setHandler(Handler handler) {
            dataHandler = handler;
        }
    };
    private Handler dataHandler;

    /**
     * Posted on uiHandler, so SendCommand runs only after the caller has finished queueing its
     * commands.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };


    /**
     * Starts the queued BTT2 commands and sends their results to uiHandler as 4334 and 8987
     * messages, which move the queue on.
     */
    private void SendCommand() {
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }


    /**
     * Opens the water-days editor for the same address, zone and mode. uiHandler is passed as its
     * back handler, and here messages 888 and 999 lead to reloadPage.
     */
    private void TurnToWaterDays() {
        BTT2ScheduleWaterDaysFragment waterDaysFragment = BTT2ScheduleWaterDaysFragment.newInstance(
                current_address, current_station, current_mode);
        waterDaysFragment.setHandler(setDataHandlerInterface);
        waterDaysFragment.setBackHandler(uiHandler);
        Common.TurnFragment(this.getActivity().getSupportFragmentManager(),
                R.id.content,
                waterDaysFragment,
                BTT2ScheduleWaterDaysFragment.class.getSimpleName()
        );
    }

    /**
     * Opens the time editor for one schedule row, starting from the value stored for that row.
     */
    private void TurnToSetTime(StationBean.BeanType beanType) {

        // false for timer start 1, timer run, cycling start 1, cycling end 1 and cycling run. true
        // for every other type, so TIMER_START_TIME_2 gives true.
        boolean isTimerFormat = !(beanType == StationBean.BeanType.TIMER_START_TIME_1 ||
                beanType == StationBean.BeanType.TIMER_RUN_TIME ||
                beanType == StationBean.BeanType.CYCLING_START_TIME_1 ||
                beanType == StationBean.BeanType.CYCLING_END_TIME_1 ||
                beanType == StationBean.BeanType.CYCLING_RUN_TIME);

        String TimeHex;
        // Chooses the zone 1 or zone 2 settings key for this bean type.
        if (current_station == 0) TimeHex = getZone1TimeHex(beanType);
        else TimeHex = getZone2TimeHex(beanType);

        // The hex must have at least six characters, split into three two-character fields. A type
        // that neither getter handles returns "", and substring then throws
        // StringIndexOutOfBoundsException.
        int[] TimeArray = Common.getTimeArray(
                TimeHex.substring(0, 2),
                TimeHex.substring(2, 4),
                TimeHex.substring(4, 6)
        );

        BTT2SetTimeFragment setTimeFragment = BTT2SetTimeFragment.newInstance(
                current_address,
                current_station,
                current_mode,
                isTimerFormat,
                beanType,
                is24FormatType,
                TimeArray[0],
                TimeArray[1],
                TimeArray[2],
                0,
                true,
                0,
                0,
                0
        );
        // uiHandler is the back handler, so a 888 or 999 message from the editor reloads this
        // page.
        setTimeFragment.setBackHandler(uiHandler);
        Common.TurnFragment(this.getActivity().getSupportFragmentManager(),
                R.id.content,
                setTimeFragment,
                BTT2SetTimeFragment.class.getSimpleName()
        );
    }


    /**
     * Marks the tab as selected: the indicator image is shown and the label turns white.
     */
    private void OnFocusTab(ImageView imageView, TextView textView) {
        imageView.setVisibility(View.VISIBLE);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
    }

    /**
     * GONE takes the indicator out of the layout. The label is given the unfocused colour.
     */
    private void OffFocusTab(ImageView imageView, TextView textView) {
        imageView.setVisibility(View.GONE);
        textView.setTextColor(ContextCompat.getColor(context, R.color.navigation_not_focus_item));
    }

    /**
     * setModeToTimer must run first, because it changes current_mode, and reloadPage reads
     * current_mode to choose the rows.
     */
    private void TimerClicked() {
        setModeToTimer(true);
        reloadPage();
        OnFocusTab(navigation_timer_IV, navigation_timer_TV);
        OffFocusTab(navigation_cycling_IV, navigation_cycling_TV);

    }

    /**
     * The cycling version of TimerClicked, with the same order of calls.
     */
    private void CyclingClicked() {
        setModeToTimer(false);
        reloadPage();
        OnFocusTab(navigation_cycling_IV, navigation_cycling_TV);
        OffFocusTab(navigation_timer_IV, navigation_timer_TV);
    }

    /**
     * endActions comes first, dropping any unfinished queue. Then the mode change and the reads
     * are queued, and sendRunnable starts them. For isTimer true, current_mode becomes "01" and
     * getZoneTimerInfo(current_station) is queued before getModeStateInfo.
     */
    private void setModeToTimer(boolean isTimer) {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().setModeState_TimerCycling(context, current_station, isTimer);
        if (isTimer) {
            current_mode = "01";
            CurrentDevice.getCommandHandlerBTT2().getZoneTimerInfo(current_station);
        } else {
            current_mode = "02";
            CurrentDevice.getCommandHandlerBTT2().getZoneCyclingInfo(current_station);
        }
        CurrentDevice.getCommandHandlerBTT2().getModeStateInfo();
        uiHandler.post(sendRunnable);

    }

    /**
     * The position indexes the same list that the adapter shows, so it picks the row the user
     * tapped. Row types with no case, such as header rows, do nothing.
     */
    private void listItemClickedHandle(int position) {
        Log.e(TAG, "ItemClicked:" + stationModel.getStationModelData().get(position).beanType.toString());
        switch (stationModel.getStationModelData().get(position).beanType) {

            case TIMER_START_TIME_1:
                TurnToSetTime(StationBean.BeanType.TIMER_START_TIME_1);
                break;
            case TIMER_START_TIME_2:
                TurnToSetTime(StationBean.BeanType.TIMER_START_TIME_2);
                break;
            case TIMER_START_TIME_3:
                TurnToSetTime(StationBean.BeanType.TIMER_START_TIME_3);
                break;
            case TIMER_START_TIME_4:
                TurnToSetTime(StationBean.BeanType.TIMER_START_TIME_4);
                break;
            case TIMER_RUN_TIME:
                TurnToSetTime(StationBean.BeanType.TIMER_RUN_TIME);
                break;
            case TIMER_COPY:
                timerCopyFrom(current_station);
                break;
            case CYCLING_START_TIME_1:
                TurnToSetTime(StationBean.BeanType.CYCLING_START_TIME_1);
                break;
            case CYCLING_END_TIME_1:
                TurnToSetTime(StationBean.BeanType.CYCLING_END_TIME_1);
                break;

            case CYCLING_START_TIME_2:
                TurnToSetTime(StationBean.BeanType.CYCLING_START_TIME_2);
                break;
            case CYCLING_END_TIME_2:
                TurnToSetTime(StationBean.BeanType.CYCLING_END_TIME_2);
                break;

            case CYCLING_RUN_TIME:
                TurnToSetTime(StationBean.BeanType.CYCLING_RUN_TIME);
                break;
            case CYCLING_SOAK_TIME:
                TurnToSetTime(StationBean.BeanType.CYCLING_SOAK_TIME);
                break;
            case CYCLING_COPY:
                cyclingCopyFrom(current_station);
                break;
            // Both water-days types open the same fragment. That fragment gets current_mode to
            // tell the two apart.
            case TIMER_WATER_DAYS:
            case CYCLING_WATER_DAYS:
                TurnToWaterDays();
                break;
        }

    }


    /**
     * Copies the timer schedule of the given station onto the other zone. The write and a
     * read-back are queued before the dialog appears. Yes posts sendRunnable to run them, and
     * Cancel calls endActions to drop them. For station 0, the KEY_ZONE1_TIMER_* values go to
     * setZone2Timer and the dialog names zone 2.
     */
    private void timerCopyFrom(int station) {
        // Clears any earlier queue, so only the copy and its read-back wait for the user's answer.
        CurrentDevice.getCommandHandlerBTT2().endActions();
        String status_msg;
        if (station == 0) {
            status_msg = String.format(getString(R.string.Copy_Timer_Schedule_to_Zone), "2");
            CurrentDevice.getCommandHandlerBTT2().setZone2Timer(
                    BTT2.FF87FF8C(
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST1"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST2"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST3"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST4"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_RT")
                    )
            );
        } else {
            status_msg = String.format(getString(R.string.Copy_Timer_Schedule_to_Zone), "1");
            CurrentDevice.getCommandHandlerBTT2().setZone1Timer(
                    BTT2.FF87FF8C(
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST1"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST2"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST3"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST4"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_RT")
                    )
            );

        }

        // The read is for the zone being written.
        CurrentDevice.getCommandHandlerBTT2().getZoneTimerInfo(station == 0 ? 1 : 0);
        // A null title gives a dialog with only the message and two buttons.
        DialogHandler.DialogWithTitleMessage(
                context,
                null,
                status_msg,
                getString(R.string.yes),
                getString(R.string.cancel_uppercased),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Log.e(TAG, "copy yes");
                        uiHandler.post(sendRunnable);

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "copy cancel");
                        CurrentDevice.getCommandHandlerBTT2().endActions();
                    }
                });

    }

    /**
     * The cycling version of timerCopyFrom. It takes six values, start and end for two windows
     * plus run and soak times, from the source zone and writes them to the other zone. The
     * commands run only if the user confirms.
     */
    private void cyclingCopyFrom(int station) {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        String status_msg;
        if (station == 0) {
            status_msg = String.format(getString(R.string.Copy_Cycling_Schedule_to_Zone), "2");
            CurrentDevice.getCommandHandlerBTT2().setZone2Cycling(
                    BTT2.FF88FF8D(
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST1"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ET1"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST2"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ET2"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_RT"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST")
                    )
            );
        } else {
            status_msg = String.format(getString(R.string.Copy_Cycling_Schedule_to_Zone), "1");
            CurrentDevice.getCommandHandlerBTT2().setZone1Cycling(
                    BTT2.FF88FF8D(
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST1"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ET1"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST2"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ET2"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_RT"),
                            CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST")
                    )
            );

        }

        // Reads back the zone that was just written, so the stored settings match the device after
        // the copy.
        CurrentDevice.getCommandHandlerBTT2().getZoneCyclingInfo(station == 0 ? 1 : 0);
        DialogHandler.DialogWithTitleMessage(
                context,
                null,
                status_msg,
                getString(R.string.yes),
                getString(R.string.cancel_uppercased),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "copy yes");
                        uiHandler.post(sendRunnable);

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "copy cancel");
                        CurrentDevice.getCommandHandlerBTT2().endActions();
                    }
                });
    }


    /**
     * Picks one of four keys from the station and the mode. For example, station 1 with mode "02"
     * reads KEY_ZONE2_CYCLING_HEX_STR.
     */
    private void getCurrentSettings() {
        if (current_station == 0)
            current_settings = CurrentDevice.getBtt2Settings().all_settings.
                    getString((current_mode.equals("01") ? "KEY_ZONE1_TIMER_HEX_STR" : "KEY_ZONE1_CYCLING_HEX_STR"));
        else
            current_settings = CurrentDevice.getBtt2Settings().all_settings.
                    getString((current_mode.equals("01") ? "KEY_ZONE2_TIMER_HEX_STR" : "KEY_ZONE2_CYCLING_HEX_STR"));
        Log.e(TAG, "SettingsHex:" + current_settings);

    }

    /**
     * Treats the settings hex as two-character fields at offsets 0, 2, 4, 6 and 8, so it needs at
     * least ten characters. The type field decides which other field gives the text.
     */
    private String getWaterDaysText(String SettingsHex) {
        String Type = SettingsHex.substring(0, 2);
        String Days = SettingsHex.substring(2, 4);
        String Interval = SettingsHex.substring(4, 6);
        String IntervalSkip = SettingsHex.substring(6, 8);
        String OddEven = SettingsHex.substring(8, 10);

        switch (BTT2.getZoneSettingType(Type)) {
            case Days:
                return BTT2.getDaysStr(
                        context,
                        BTT2.getWeekList(Days));
            // Both interval types read the same Interval field.
            case Interval_1:
            case Interval_2:
                return BTT2.getIntervalStr(context, Interval);
            case ODD_EVEN:
                return BTT2.getOddEvenStr(context, OddEven);
            case NOT_SET:
                return String.format(getString(R.string.Not_Set));
        }
        // Used when the type matches none of the cases above.
        return String.format(getString(R.string.Not_Set));
    }

    /**
     * Maps a row type to its zone 1 settings key. Types with no case, such as COPY or WATER_DAYS,
     * return "".
     */
    private String getZone1TimeHex(StationBean.BeanType beanType) {
        String time_hex = "";
        switch (beanType) {
            case TIMER_START_TIME_1:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST1");
                break;

            case TIMER_START_TIME_2:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST2");
                break;


            case TIMER_START_TIME_3:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST3");
                break;


            case TIMER_START_TIME_4:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST4");
                break;


            case TIMER_RUN_TIME:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_RT");
                break;


            case CYCLING_START_TIME_1:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST1");
                break;


            case CYCLING_END_TIME_1:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ET1");
                break;

            case CYCLING_START_TIME_2:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST2");
                break;


            case CYCLING_END_TIME_2:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ET2");
                break;


            case CYCLING_RUN_TIME:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_RT");
                break;


            case CYCLING_SOAK_TIME:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST");

                break;
        }
        return time_hex;
    }

    /**
     * The same mapping as getZone1TimeHex, using the KEY_ZONE2_* keys.
     */
    private String getZone2TimeHex(StationBean.BeanType beanType) {
        String time_hex = "";
        switch (beanType) {
            case TIMER_START_TIME_1:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST1");
                break;


            case TIMER_START_TIME_2:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST2");
                break;


            case TIMER_START_TIME_3:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST3");
                break;


            case TIMER_START_TIME_4:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST4");
                break;


            case TIMER_RUN_TIME:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_RT");
                break;

            case CYCLING_START_TIME_1:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST1");
                break;


            case CYCLING_END_TIME_1:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ET1");
                break;
            case CYCLING_START_TIME_2:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST2");
                break;


            case CYCLING_END_TIME_2:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ET2");
                break;


            case CYCLING_RUN_TIME:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_RT");
                break;


            case CYCLING_SOAK_TIME:
                time_hex = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST");
                break;
        }
        return time_hex;
    }


    /**
     * Rebuilds the rows for the current mode and zone, then fills in each row's subtitle and
     * conflict flag by fixed position. These positions must match the layout that changeToMode
     * makes. Timer: 1 water days, 3 to 6 start times 1 to 4, 8 run time. Cycling: 1 water days, 3
     * and 4 the first start and end, 6 and 7 the second, 9 run, 10 soak.
     */
    private void reloadPage() {
        // Runs first, so getWaterDaysText parses the string for the mode that was just chosen.
        getCurrentSettings();
        if (current_mode.equals("01")) {   //Timer page

            // Mode 0 builds the timer rows and mode 1 the cycling rows.
            stationModel.changeToMode(0, current_station);

            stationModel.getStationModelData().get(1).SubTitleString = getWaterDaysText(
                    current_settings);
            if (current_station == 0) {
                boolean[] isConflict = getTimerConfliction(
                        CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CONFLICT_TM"));
                // Start times are stored as hex, turned into seconds, then shown as a clock time
                // in 12 or 24 hour form, following is24FormatType.
                stationModel.getStationModelData().get(3).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST1")),
                        is24FormatType);
                stationModel.getStationModelData().get(3).IsConflict = isConflict[0];

                stationModel.getStationModelData().get(4).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST2")),
                        is24FormatType);
                stationModel.getStationModelData().get(4).IsConflict = isConflict[1];

                stationModel.getStationModelData().get(5).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST3")),
                        is24FormatType);
                stationModel.getStationModelData().get(5).IsConflict = isConflict[2];

                stationModel.getStationModelData().get(6).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_ST4")),
                        is24FormatType);
                stationModel.getStationModelData().get(6).IsConflict = isConflict[3];

                // Run time is a duration, so it uses secToIntervalTime with no clock format.
                stationModel.getStationModelData().get(8).SubTitleString = Common.secToIntervalTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_RT")));
                stationModel.getStationModelData().get(8).IsConflict = isConflict[4];

            } else {
                // Zone 2 fills the same row positions from the KEY_ZONE2_* keys.
                boolean[] isConflict = getTimerConfliction(
                        CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CONFLICT_TM"));
                stationModel.getStationModelData().get(3).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST1")),
                        is24FormatType);
                stationModel.getStationModelData().get(3).IsConflict = isConflict[0];

                stationModel.getStationModelData().get(4).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST2")),
                        is24FormatType);
                stationModel.getStationModelData().get(4).IsConflict = isConflict[1];

                stationModel.getStationModelData().get(5).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST3")),
                        is24FormatType);
                stationModel.getStationModelData().get(5).IsConflict = isConflict[2];

                stationModel.getStationModelData().get(6).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_ST4")),
                        is24FormatType);
                stationModel.getStationModelData().get(6).IsConflict = isConflict[3];

                stationModel.getStationModelData().get(8).SubTitleString = Common.secToIntervalTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_RT")));
                stationModel.getStationModelData().get(8).IsConflict = isConflict[4];
            }


        } else {    //Cycling page
            stationModel.changeToMode(1, current_station);

            stationModel.getStationModelData().get(1).SubTitleString = getWaterDaysText(
                    current_settings);
            if (current_station == 0) {
                // Six conflict flags are needed: indices 0 to 3 for the two windows, 4 for run and
                // 5 for soak.
                boolean[] isConflict = getCyclingConfliction(
                        CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CONFLICT_CYC"));
                stationModel.getStationModelData().get(3).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST1")),
                        is24FormatType);
                stationModel.getStationModelData().get(3).IsConflict = isConflict[0];

                stationModel.getStationModelData().get(4).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ET1")),
                        is24FormatType);
                stationModel.getStationModelData().get(4).IsConflict = isConflict[1];

                stationModel.getStationModelData().get(6).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST2")),
                        is24FormatType);
                stationModel.getStationModelData().get(6).IsConflict = isConflict[2];

                stationModel.getStationModelData().get(7).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ET2")),
                        is24FormatType);
                stationModel.getStationModelData().get(7).IsConflict = isConflict[3];

                stationModel.getStationModelData().get(9).SubTitleString = Common.secToIntervalTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_RT")));
                stationModel.getStationModelData().get(9).IsConflict = isConflict[4];

                // Soak time is also a duration and is formatted like run time.
                stationModel.getStationModelData().get(10).SubTitleString = Common.secToIntervalTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST")));
                stationModel.getStationModelData().get(10).IsConflict = isConflict[5];

            } else {
                boolean[] isConflict = getCyclingConfliction(
                        CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CONFLICT_CYC"));
                stationModel.getStationModelData().get(3).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST1")),
                        is24FormatType);
                stationModel.getStationModelData().get(3).IsConflict = isConflict[0];

                stationModel.getStationModelData().get(4).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ET1")),
                        is24FormatType);
                stationModel.getStationModelData().get(4).IsConflict = isConflict[1];

                stationModel.getStationModelData().get(6).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST2")),
                        is24FormatType);
                stationModel.getStationModelData().get(6).IsConflict = isConflict[2];

                stationModel.getStationModelData().get(7).SubTitleString = Common.secToFormatTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ET2")),
                        is24FormatType);
                stationModel.getStationModelData().get(7).IsConflict = isConflict[3];

                stationModel.getStationModelData().get(9).SubTitleString = Common.secToIntervalTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_RT")));
                stationModel.getStationModelData().get(9).IsConflict = isConflict[4];

                stationModel.getStationModelData().get(10).SubTitleString = Common.secToIntervalTime(
                        context,
                        Common.getTotalSec(
                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST")));
                stationModel.getStationModelData().get(10).IsConflict = isConflict[5];
            }
        }


        // The rows were changed in the list the adapter holds, so this call is what redraws them.
        stationAdapter.notifyDataSetChanged();
    }


    /**
     * Splits a six-character hex into three bytes. All three are joined into a bit string that is
     * only written to the log. The flags returned come from the third byte alone, passed through
     * BTT2.reverseBitArray. reloadPage reads indices 0 to 4 of the result.
     */
    private boolean[] getTimerConfliction(String conflict) {
        String i = conflict.substring(0, 2);
        String h = conflict.substring(2, 4);
        String j = conflict.substring(4, 6);

        boolean[] bit_str_i = BTT2.getBitArrayFromHex(i);
        boolean[] bit_str_h = BTT2.getBitArrayFromHex(h);
        boolean[] bit_str_j = BTT2.getBitArrayFromHex(j);

        boolean[] bit_combine = BTT2.combineReverseBitArray(bit_str_i, bit_str_h, bit_str_j);
        String s = "";
        for (int I = 0; I < bit_combine.length; I++) {
            s += bit_combine[I] ? "1" : "0";
        }

        Log.e(TAG, "timer : " + s);

        // Only the third byte's bits reach the caller. The first two appear only in the log line
        // above.
        return BTT2.reverseBitArray(bit_str_j);
    }

    /**
     * The cycling version of getTimerConfliction. The flags returned again come only from the
     * third byte, and reloadPage reads indices 0 to 5.
     */
    private boolean[] getCyclingConfliction(String conflict) {
        String k = conflict.substring(0, 2);
        String l = conflict.substring(2, 4);
        String m = conflict.substring(4, 6);

        boolean[] bit_str_k = BTT2.getBitArrayFromHex(k);
        boolean[] bit_str_l = BTT2.getBitArrayFromHex(l);
        boolean[] bit_str_m = BTT2.getBitArrayFromHex(m);

        boolean[] bit_combine = BTT2.combineReverseBitArray(bit_str_k, bit_str_l, bit_str_m);
        String s = "";
        for (int I = 0; I < bit_combine.length; I++) {
            s += bit_combine[I] ? "1" : "0";
        }

        Log.e(TAG, "cycling : " + s);

        return BTT2.reverseBitArray(bit_str_m);
    }


    /**
     * Replaces the command queue with a single conflict and interval read and starts it. UIHandler
     * calls this when an FF82 reply arrives.
     */
    private void readFF85() {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().getZoneConflictionAndInterval();
        uiHandler.post(sendRunnable);
    }


    /**
     * Static, and holds the fragment only through a WeakReference, so pending messages do not keep
     * a fragment alive after it is gone. Every message is dropped once the fragment has been
     * collected.
     */
    private final static class UIHandler extends Handler {
        private WeakReference<BTT2ScheduleStationChildFragment> mFragment;

        UIHandler(BTT2ScheduleStationChildFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2ScheduleStationChildFragment fragment = mFragment.get();
            if (fragment == null) return;
            switch (msg.what) {
                // 4334 carries a reply Bundle. It goes to the child's dataHandler first, then is
                // handled here according to the characteristic id in KEY_CHAR_UUID.
                case 4334:

                    Bundle arg = (Bundle) msg.obj;
                    if (arg == null)
                        Log.e(TAG, "arg == null");
                    else {

                        // Forwarding happens before any handling here, so a child page that is
                        // open sees every reply too.
                        if (fragment.dataHandler != null)
                            fragment.dataHandler.obtainMessage(4334, msg.obj).sendToTarget();

                        String Character = arg.getString("KEY_CHAR_UUID");
                        String Address = arg.getString("DEVICE_ADDRESS");
                        Log.e(TAG, Character);
                        switch (Character) {

                            // FF82 does not move the queue on. Instead readFF85 clears the queue
                            // and starts a conflict read, whose FF85 reply then refreshes the
                            // page.
                            case "FF82":
                                fragment.readFF85();
                                break;
                            // There is no break, so FF85 falls through to the shared branch below
                            // after storing the four conflict strings.
                            case "FF85":
                                fragment.z1_confilct_tm_hex = arg.getString("KEY_ZONE1_CONFLICT_TM");
                                fragment.z1_confilct_cyc_hex = arg.getString("KEY_ZONE1_CONFLICT_CYC");
                                fragment.z2_confilct_tm_hex = arg.getString("KEY_ZONE2_CONFLICT_TM");
                                fragment.z2_confilct_cyc_hex = arg.getString("KEY_ZONE2_CONFLICT_CYC");
                            case "FF88":
                            case "FF8B":
                            case "FF86":
                            case "FF87":
                            case "FF8D":
                            case "FF8C":

                                // For the ids listed, the next queued command is started and the
                                // page is redrawn from the updated settings. Any other id does
                                // nothing here.
                                fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.uiHandler);
                                fragment.reloadPage();
                                break;

                        }

                    }

                    break;


                // 8987 reports a finished command. For successful READ actions the queue is advanced
                // when the 4334 reply arrives instead, so it is not advanced here as well.
                case 8987:
                    // msg.obj must be a CommandAction, or the cast fails.
                    CommandAction CA = (CommandAction) msg.obj;
                    if (!CA.action.equals(CommandAction.actionType.READ) || !CA.isSuccess)
                        fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.uiHandler);
                    break;
                // 888 is also the value case 0 sends to backHandler. Either code simply redraws
                // from the stored settings.
                case 888:
                case 999:
                    fragment.reloadPage();
                    break;

                case 0:
                    // Stops here once the fragment is detached, because getActivity would then
                    // give no activity to pop from.
                    if (!fragment.isAdded()) break;
                    // The back handler is told before the pop, so the page below can reload.
                    if (fragment.backHandler != null)
                        fragment.backHandler.obtainMessage(888).sendToTarget();

                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                case TIMER_CLICKED:
                    fragment.TimerClicked();
                    break;
                case CYCLING_CLICKED:
                    fragment.CyclingClicked();
                    break;
                case LIST_ITEM_CLICKED:
                    // arg1 holds the list position set in onItemClick.
                    fragment.listItemClickedHandle(msg.arg1);
                    break;

            }
        }

    }


}
