/*
 * Shows and edits how often one zone of the connected BTT2 device waters, using three tabs:
 * weekdays, interval and odd/even days. Clicks and device data are all posted as messages to a
 * single UIHandler, which calls back into the fragment in order. On opening, the zone's setting
 * hex is read from the device's cached settings and decoded into a type, and the matching tab
 * message is posted. Picking a different type queues a type-change command and a zone-info read,
 * then starts the queue. Saving encodes the list state into a value, queues it the same way and
 * closes the page 150 ms later. Data messages for FF86 or FF8B, and messages 888 and 999, call
 * reloadPage, which re-reads the hex and refills the shared WaterDaysModel for current_page.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.WaterDays;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.gardevo.btt.BLEService.DataReceviedHandlerBTT2;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Adapter.WaterDaysAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Model.WaterDaysModel;
import com.gardevo.btt.SystemStatusBarController;
import com.gardevo.btt.Util.NoDoubleClickUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BTT2ScheduleWaterDaysFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "BTT2ScheduleWaterDaysFragment";
    /**
     * Taken from DeviceHandler in onCreateView; every command and cached setting on this page goes
     * through it, so it must be set before any handler message that uses it runs.
     */
    private BLEDevice CurrentDevice;
    private SystemStatusBarController systemStatusBarController;

    /**
     * Set only from the arguments; when it is null, onCreateView returns the bare layout and
     * nothing else is wired.
     */
    private String current_address;
    /**
     * Station 0 selects the zone 1 setting keys, and any other value selects zone 2 (see
     * getCurrentHex).
     */
    private int current_station;
    /**
     * Mode "01" selects the timer setting keys, and any other string selects the cycling keys.
     */
    private String current_mode;

    /**
     * Supplied by the opener through setBackHandler; it receives 888 when this page closes through
     * message 0.
     */
    private Handler backHandler;
    /**
     * Assigned through setDataHandlerInterface; when non-null it gets a copy of every 4334 data
     * message before this page handles it.
     */
    private Handler dataHandler;
    /**
     * Supplied through setHandler; it is given uiHandler in onCreateView so messages can be routed
     * here, and null on back so routing stops.
     */
    private FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface;

    /**
     * Cached setting hex for the current station and mode; decoded both for the zone type and for
     * each tab's values, and refreshed by getCurrentHex.
     */
    private String current_hex;

    private RelativeLayout DaysBtnRL, IntervalBtnRL, OddEvenBtnRL;
    private TextView DaysTV, IntervalTV, OddEvenTV;
    private ImageView DaysIV, IntervalIV, OddEvenIV;

    private ListView water_days_lv;
    private WaterDaysAdapter waterDaysAdapter;
    private WaterDaysModel waterDaysModel;

    private RelativeLayout save_btn_rl;
    private ImageView save_btn_iv;

    /**
     * Tab, list and save message codes; these must stay distinct from the raw codes 0, 777, 778,
     * 888, 999, 4334 and 8987 that UIHandler also switches on.
     */
    private static final int NAVIGATION_DAYS_BTN = 11;
    private static final int NAVIGATION_INTERVAL_BTN = 22;
    private static final int NAVIGATION_ODDEVEN_BTN = 33;
    private static final int LIST_ITEM_CLICKED = 44;
    private static final int SAVE_CLICKED = 55;

    /**
     * One of the NAVIGATION_* codes, set by sendTypeCommand; it decides which mode reloadPage
     * loads and which branch SaveEvent takes. It stays 0 until the first tab message, and in that
     * state both methods do nothing but notify the adapter.
     */
    private int current_page;

    private DBHandler mDBhandler;
    private DeviceHandler mDeviceHandler;
    /**
     * Clicks and item taps are posted here instead of being handled directly, so they run later
     * and in order with device messages.
     */
    private UIHandler uiHandler = new UIHandler(this);
    /**
     * Handed out so another component can register the handler that receives copies of received
     * data.
     */
    private FragmentInterface.setFragmentHandlerInterface setDataHandlerInterface = new FragmentInterface.setFragmentHandlerInterface() {
        @Override
        public void setHandler(Handler mHandler) {
            dataHandler = mHandler;
        }
    };

    /**
     * Holds the fragment only weakly, so queued or delayed messages do not keep a closed fragment
     * reachable; once it is collected, messages are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<BTT2ScheduleWaterDaysFragment> mFragment;

        UIHandler(BTT2ScheduleWaterDaysFragment mFragment) {
            this.mFragment = new WeakReference<>(mFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2ScheduleWaterDaysFragment mBTT2ScheduleWaterDaysFragment = mFragment.get();
            if (mBTT2ScheduleWaterDaysFragment == null)
                return;

            switch (msg.what) {
                case NAVIGATION_DAYS_BTN:
                    mBTT2ScheduleWaterDaysFragment.DaysClickedEvent();
                    break;
                case NAVIGATION_INTERVAL_BTN:
                    mBTT2ScheduleWaterDaysFragment.IntervalClickedEvent();
                    break;
                case NAVIGATION_ODDEVEN_BTN:
                    mBTT2ScheduleWaterDaysFragment.OddEvenClickedEvent();
                    break;
                case LIST_ITEM_CLICKED:
                    mBTT2ScheduleWaterDaysFragment.listItemClickedHandle(msg.arg1);
                    break;
                case SAVE_CLICKED:
                    mBTT2ScheduleWaterDaysFragment.SaveEvent();
                    break;
                case 0://返回键
                    // After detachment getActivity() would be null, so closing is skipped.
                    if (!mBTT2ScheduleWaterDaysFragment.isAdded())
                        break;
                    // 888 tells the opener to refresh before this page is popped; clearing the
                    // registered handler stops further messages from being routed here.
                    if (mBTT2ScheduleWaterDaysFragment.backHandler != null)
                        mBTT2ScheduleWaterDaysFragment.backHandler.obtainMessage(888).sendToTarget();
                    if (mBTT2ScheduleWaterDaysFragment.setFragmentHandlerInterface != null)
                        mBTT2ScheduleWaterDaysFragment.setFragmentHandlerInterface.setHandler(null);
                    mBTT2ScheduleWaterDaysFragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                //保存按钮改为蓝色
                case 777:
                    mBTT2ScheduleWaterDaysFragment.SaveBtnTurnBlue();
                    break;
                //保存按钮改为灰色
                case 778:
                    mBTT2ScheduleWaterDaysFragment.SaveBtnTurnGray();
                    break;
                case 8987://执行下一个发送
                    // Continues the command queue started by SendCommand, passing uiHandler again
                    // so it keeps receiving the queue's messages.
                    mBTT2ScheduleWaterDaysFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mBTT2ScheduleWaterDaysFragment.uiHandler);
                    break;
                case 4334://当接收到数据
                    Bundle arg = (Bundle) msg.obj;
                    if (arg == null)
                        Log.e(TAG, "arg == null");
                    else {
                        // The raw message object is forwarded unchanged before this page reacts to
                        // it.
                        if (mBTT2ScheduleWaterDaysFragment.dataHandler != null)
                            mBTT2ScheduleWaterDaysFragment.dataHandler.obtainMessage(4334, msg.obj).sendToTarget();

                        String char_hex = arg.getString("KEY_CHAR_UUID");
                        arg.getString("DEVICE_ADDRESS");
                        String hex_value = arg.getString("KEY_HEX_STR");
                        Log.e(TAG, char_hex + " " + hex_value);
                        // Only the FF86 and FF8B characteristics cause a reload from the cached
                        // hex; other characteristics are logged and ignored.
                        switch (char_hex) {
                            case "FF86":
                            case "FF8B":
                                mBTT2ScheduleWaterDaysFragment.reloadPage();
                                break;
                        }
                    }
                    break;
                case 888:
                    // 888 and 999 both redraw the current tab from the cached hex without sending
                    // anything.
                    mBTT2ScheduleWaterDaysFragment.reloadPage();
                    break;
                case 999:
                    mBTT2ScheduleWaterDaysFragment.reloadPage();
                    break;
            }
        }
    }

    public BTT2ScheduleWaterDaysFragment() {
    }

    /**
     * Packs the device address, station index and mode string into the arguments so they survive
     * fragment recreation.
     */
    public static BTT2ScheduleWaterDaysFragment newInstance(String address, int station, String mode) {
        BTT2ScheduleWaterDaysFragment fragment = new BTT2ScheduleWaterDaysFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", address);
        args.putInt("PARAM_STATION", station);
        args.putString("PARAM_MODE", mode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, current_address stays null and onCreateView skips all setup.
        if (getArguments() != null) {
            current_address = getArguments().getString("PARAM_ADDRESS");
            current_station = getArguments().getInt("PARAM_STATION");
            current_mode = getArguments().getString("PARAM_MODE");
        }
    }

    /**
     * Wires the title bar, the three tab buttons, the list and the save button. The adapter is
     * built from the model's data list, and later edits go through waterDaysModel followed by
     * notifyDataSetChanged.
     */
    private void initView(View v) {
        systemStatusBarController = new SystemStatusBarController(v);
        systemStatusBarController.setBackMode();
        Glide.with(v).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV.setText(getString(R.string.water_days));
        systemStatusBarController.setOnClickListener(this);

        //three type tab
        DaysBtnRL = (RelativeLayout) v.findViewById(R.id.water_days_days_rl);
        IntervalBtnRL = (RelativeLayout) v.findViewById(R.id.water_days_interval_rl);
        OddEvenBtnRL = (RelativeLayout) v.findViewById(R.id.water_days_odd_even_rl);
        DaysBtnRL.setOnClickListener(this);
        IntervalBtnRL.setOnClickListener(this);
        OddEvenBtnRL.setOnClickListener(this);

        DaysIV = (ImageView) v.findViewById(R.id.water_days_days_iv);
        IntervalIV = (ImageView) v.findViewById(R.id.water_days_interval_iv);
        OddEvenIV = (ImageView) v.findViewById(R.id.water_days_odd_even_iv);
        DaysTV = (TextView) v.findViewById(R.id.water_days_days_tv);
        IntervalTV = (TextView) v.findViewById(R.id.water_days_interval_tv);
        OddEvenTV = (TextView) v.findViewById(R.id.water_days_odd_even_tv);

        //listview
        waterDaysModel = new WaterDaysModel(getContext());
        waterDaysAdapter = new WaterDaysAdapter(waterDaysModel.getWaterDaysModelData(), this);
        water_days_lv = (ListView) v.findViewById(R.id.water_days_lv);
        water_days_lv.setDivider(null);
        water_days_lv.setAdapter(waterDaysAdapter);
        water_days_lv.setOnItemClickListener(this);

        save_btn_rl = (RelativeLayout) v.findViewById(R.id.save_btn_rl);
        save_btn_iv = (ImageView) v.findViewById(R.id.save_btn_iv);
        save_btn_iv.setOnClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_btt2_schedule_water_days, container, false);

        if (current_address == null)
            return v;

        mDeviceHandler = DeviceHandler.instance();
        mDBhandler = DBHandler.Instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;

        initView(v);

        // Registers uiHandler with the caller before any messages are posted.
        if (setFragmentHandlerInterface != null)
            setFragmentHandlerInterface.setHandler(uiHandler);

        getCurrentHex();
        BTT2.ZoneSettingType type;
        // Interval_1 and Interval_2 both open the interval tab, and any other type falls back to
        // Days. For example, NOT_SET posts the Days message, and because NOT_SET is not Days,
        // sendTypeCommand then queues a Days type change. A zone that is already Days sends
        // nothing.
        type = DataReceviedHandlerBTT2.getWaterDaysType(current_hex);
        switch (type) {
            case Days:
                uiHandler.obtainMessage(NAVIGATION_DAYS_BTN).sendToTarget();
                break;
            case Interval_1:
            case Interval_2:
                uiHandler.obtainMessage(NAVIGATION_INTERVAL_BTN).sendToTarget();
                break;
            case ODD_EVEN:
                uiHandler.obtainMessage(NAVIGATION_ODDEVEN_BTN).sendToTarget();
                break;
            default:
                uiHandler.obtainMessage(NAVIGATION_DAYS_BTN).sendToTarget();
                break;
        }
        // Posted after the tab message, so the save button turns blue after the first tab is
        // drawn.
        uiHandler.obtainMessage(777).sendToTarget();
        return v;

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.system_status_title_icon_IV:
                if (NoDoubleClickUtil.isDoubleClick(666))
                    break;
                uiHandler.obtainMessage(0).sendToTarget();
                break;

            case R.id.water_days_days_rl:
                Log.e(TAG, "Days Click");
                if (NoDoubleClickUtil.isDoubleClick(666))
                    break;
                uiHandler.obtainMessage(NAVIGATION_DAYS_BTN).sendToTarget();
                break;

            case R.id.water_days_interval_rl:
                Log.e(TAG, "Interval Click");
                if (NoDoubleClickUtil.isDoubleClick(666))
                    break;
                uiHandler.obtainMessage(NAVIGATION_INTERVAL_BTN).sendToTarget();
                break;

            case R.id.water_days_odd_even_rl:
                Log.e(TAG, "OddEven Click");
                if (NoDoubleClickUtil.isDoubleClick(666))
                    break;
                uiHandler.obtainMessage(NAVIGATION_ODDEVEN_BTN).sendToTarget();
                break;
            case R.id.save_btn_iv:
                if (NoDoubleClickUtil.isDoubleClick(666))
                    break;
                uiHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int listIndex = position;
        // The tapped position travels in arg1; arg2 is not read.
        uiHandler.obtainMessage(LIST_ITEM_CLICKED, listIndex, -1).sendToTarget();
    }


    /**
     * Lets the opener obtain uiHandler; it is called back with null when this page closes.
     */
    public void setHandler(FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface) {
        this.setFragmentHandlerInterface = setFragmentHandlerInterface;
    }

    private void SendCommand() {
        // Runs the commands queued so far, with uiHandler receiving the queue's messages (8987
        // continues it).
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }

    private void getCurrentHex() {
        // For example, station 0 with mode "01" reads KEY_ZONE1_TIMER_HEX_STR, and station 1 with
        // mode "02" reads KEY_ZONE2_CYCLING_HEX_STR. current_mode must be non-null.
        if (current_station == 0)
            current_hex = CurrentDevice.getBtt2Settings().all_settings.getString(current_mode.equals("01") ? "KEY_ZONE1_TIMER_HEX_STR" : "KEY_ZONE1_CYCLING_HEX_STR");
        else
            current_hex = CurrentDevice.getBtt2Settings().all_settings.getString(current_mode.equals("01") ? "KEY_ZONE2_TIMER_HEX_STR" : "KEY_ZONE2_CYCLING_HEX_STR");
    }

    private void TurnToWaterEvery() {
        // uiHandler becomes the child's back handler, so messages the child sends back reach this
        // page's handler.
        BTT2IntervalWaterEveryFragment waterEveryFragment = BTT2IntervalWaterEveryFragment.newInstance(current_station, current_mode, true, 0);
        waterEveryFragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, waterEveryFragment, BTT2IntervalWaterEveryFragment.class.getSimpleName());
    }

    private void TurnToDaysUntilNextWater() {
        // Same as TurnToWaterEvery, but for the days-until-next-water value.
        BTT2IntervalDaysUntilNextWaterFragment daysUntilNextWaterFragment = BTT2IntervalDaysUntilNextWaterFragment.newInstance(current_station, current_mode, true, 31);
        daysUntilNextWaterFragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, daysUntilNextWaterFragment, BTT2IntervalDaysUntilNextWaterFragment.class.getSimpleName());
    }

    /**
     * Shows the tab's indicator image and makes its label white.
     */
    private void OnFocusTab(ImageView iv, TextView tv) {
        iv.setVisibility(View.VISIBLE);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    /**
     * Hides the tab's indicator image and greys its label.
     */
    private void OffFocusTab(ImageView iv, TextView tv) {
        iv.setVisibility(View.GONE);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.navigation_not_focus_item));
    }

    /**
     * The handler given here receives 888 when this page closes.
     */
    public void setBackHandler(Handler mBackHandler) {
        this.backHandler = mBackHandler;
    }

    private void DaysClickedEvent() {
        // sendTypeCommand must run before reloadPage because it sets current_page, which
        // reloadPage uses to pick the mode.
        sendTypeCommand(NAVIGATION_DAYS_BTN);
        reloadPage();
        OnFocusTab(DaysIV, DaysTV);
        OffFocusTab(IntervalIV, IntervalTV);
        OffFocusTab(OddEvenIV, OddEvenTV);
        // Save is shown for Days and Odd/Even only; interval values are edited in child pages, and
        // SaveEvent has no interval branch.
        save_btn_rl.setVisibility(View.VISIBLE);
    }

    private void IntervalClickedEvent() {
        sendTypeCommand(NAVIGATION_INTERVAL_BTN);
        reloadPage();
        OffFocusTab(DaysIV, DaysTV);
        OnFocusTab(IntervalIV, IntervalTV);
        OffFocusTab(OddEvenIV, OddEvenTV);
        save_btn_rl.setVisibility(View.GONE);
    }

    private void OddEvenClickedEvent() {
        sendTypeCommand(NAVIGATION_ODDEVEN_BTN);
        reloadPage();
        OffFocusTab(DaysIV, DaysTV);
        OffFocusTab(IntervalIV, IntervalTV);
        OnFocusTab(OddEvenIV, OddEvenTV);
        save_btn_rl.setVisibility(View.VISIBLE);
    }

    /**
     * current_page is updated even when the early returns below skip sending. That way, selecting
     * the tab the zone already uses only redraws it.
     */
    private void sendTypeCommand(int type) {
        current_page = type;

        BTT2.ZoneSettingType zoneType = BTT2.ZoneSettingType.NOT_SET;
        BTT2.ZoneSettingType currentZoneType = DataReceviedHandlerBTT2.getWaterDaysType(current_hex);

        switch (type) {
            case NAVIGATION_DAYS_BTN:
                if (currentZoneType == BTT2.ZoneSettingType.Days)
                    return;
                zoneType = BTT2.ZoneSettingType.Days;
                break;
            case NAVIGATION_INTERVAL_BTN:
                if (currentZoneType == BTT2.ZoneSettingType.Interval_1 || currentZoneType == BTT2.ZoneSettingType.Interval_2)
                    return;
                // Switching to the interval type always requests Interval_1.
                zoneType = BTT2.ZoneSettingType.Interval_1;
                break;
            case NAVIGATION_ODDEVEN_BTN:
                if (currentZoneType == BTT2.ZoneSettingType.ODD_EVEN)
                    return;
                zoneType = BTT2.ZoneSettingType.ODD_EVEN;
                break;
        }

        // Ends any running command sequence before queueing the type change and a zone-info read;
        // sendRunnable then starts the queue.
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().setZoneTimerCycling_WaterDaysType(getContext(), current_station, current_mode, zoneType);
        CurrentDevice.getCommandHandlerBTT2().getZoneInfo(current_station);
        uiHandler.post(sendRunnable);

        // Re-reads the cached hex right away; the page is reloaded again when a 4334 message for
        // FF86 or FF8B arrives.
        getCurrentHex();
    }

    /**
     * Interval rows open child editors, and weekday rows toggle independently. The odd and even
     * rows act as a pair of radio buttons fixed at positions 1 and 2, the same positions SaveEvent
     * reads.
     */
    private void listItemClickedHandle(int index) {
        Log.e(TAG, "ItemClicked:" + waterDaysModel.getWaterDaysModelData().get(index).beanType.toString());
        switch (waterDaysModel.getWaterDaysModelData().get(index).beanType) {
            case INTERVAL_WATER_EVERY:
                TurnToWaterEvery();
                break;
            case INTERVAL_DAYS_UNTIL_NEXT_WATER:
                TurnToDaysUntilNextWater();
                break;

            case MONDAY:
            case TUESDAY:
            case WEDNESDAY:
            case THURSDAY:
            case FRIDAY:
            case SATURDAY:
            case SUNDAY:
                waterDaysModel.getWaterDaysModelData().get(index).isSelected = !waterDaysModel.getWaterDaysModelData().get(index).isSelected;
                waterDaysAdapter.notifyDataSetChanged();
                break;
            case ODDEVEN_ODD:
            case ODDEVEN_EVEN:
                if (index == 1) { //点击ODD选项
                    // Tapping the row that is already selected does nothing, so one of odd or even
                    // stays chosen once set.
                    if (!waterDaysModel.getWaterDaysModelData().get(index).isSelected) {
                        waterDaysModel.getWaterDaysModelData().get(index).isSelected = true;
                        waterDaysModel.getWaterDaysModelData().get(index + 1).isSelected = false;
                        waterDaysAdapter.notifyDataSetChanged();
                    }
                } else if (index == 2) {//点击EVEN选项
                    if (!waterDaysModel.getWaterDaysModelData().get(index).isSelected) {
                        waterDaysModel.getWaterDaysModelData().get(index).isSelected = true;
                        waterDaysModel.getWaterDaysModelData().get(index - 1).isSelected = false;
                        waterDaysAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }

    }

    private void SaveBtnTurnBlue() {
        // Blue means enabled: the save image becomes clickable again.
        save_btn_iv.setClickable(true);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray() {
        // Grey means disabled: clicks on the save image are switched off.
        save_btn_iv.setClickable(false);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }

    private void SaveEvent() {
        // On the Days tab, list positions 1 to 7 become seven booleans in list order, and position
        // 0 is not read. For example, with only positions 1 and 3 selected, BTT2.getWeekHex
        // receives [true, false, true, false, false, false, false].
        if (current_page == NAVIGATION_DAYS_BTN) {  //星期数据请求
            ArrayList<Boolean> days = new ArrayList<>();

            for (int i = 1; i < 8; i++) {
                if (waterDaysModel.getWaterDaysModelData().get(i).isSelected)
                    days.add(true);
                else
                    days.add(false);
            }

            String weekHex;
            weekHex = BTT2.getWeekHex(days);
            CurrentDevice.getCommandHandlerBTT2().endActions();
            CurrentDevice.getCommandHandlerBTT2().setZoneTimerCycling_WaterDaysValue(getContext(), current_station, current_mode, BTT2.ZoneSettingType.Days, weekHex);
            CurrentDevice.getCommandHandlerBTT2().getZoneInfo(current_station);
            uiHandler.post(sendRunnable);
            // sendRunnable is posted first, so the queue starts before message 0 closes the page
            // 150 ms later.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(0).sendToTarget();
                }
            }, 150);
        } else if (current_page == NAVIGATION_ODDEVEN_BTN) {
            String oddOrEven;
            // Position 1 selected gives "00", position 2 gives "01", and neither gives "ff". On
            // the interval tab, SaveEvent does nothing.
            if (waterDaysModel.getWaterDaysModelData().get(1).isSelected)
                oddOrEven = "00";
            else if (waterDaysModel.getWaterDaysModelData().get(2).isSelected)
                oddOrEven = "01";
            else oddOrEven = "ff";
            CurrentDevice.getCommandHandlerBTT2().endActions();
            CurrentDevice.getCommandHandlerBTT2().setZoneTimerCycling_WaterDaysValue(getContext(), current_station, current_mode, BTT2.ZoneSettingType.ODD_EVEN, oddOrEven);
            CurrentDevice.getCommandHandlerBTT2().getZoneInfo(current_station);
            uiHandler.post(sendRunnable);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(0).sendToTarget();
                }
            }, 150);
        }
    }

    /**
     * Re-reads the cached hex and switches the model to the current tab's mode. It then loads that
     * mode's values, decoded from the hex for that zone setting type.
     */
    private void reloadPage() {
        getCurrentHex();

        switch (current_page) {
            case NAVIGATION_DAYS_BTN:
                waterDaysModel.changeToMode(WaterDaysModel.WaterDaysMode.MODE_DAYS);
                waterDaysModel.setDaysData(DataReceviedHandlerBTT2.getTypeHexValue(BTT2.ZoneSettingType.Days, current_hex));
                break;
            case NAVIGATION_INTERVAL_BTN:
                waterDaysModel.changeToMode(WaterDaysModel.WaterDaysMode.MODE_INTERVAL);
                updateInterval(DataReceviedHandlerBTT2.getTypeHexValue(BTT2.ZoneSettingType.Interval_1, current_hex),
                        DataReceviedHandlerBTT2.getTypeHexValue(BTT2.ZoneSettingType.Interval_2, current_hex));
                break;
            case NAVIGATION_ODDEVEN_BTN:
                waterDaysModel.changeToMode(WaterDaysModel.WaterDaysMode.MODE_ODDEVEN);
                waterDaysModel.setOddEvenData(DataReceviedHandlerBTT2.getTypeHexValue(BTT2.ZoneSettingType.ODD_EVEN, current_hex));
                break;
        }
        waterDaysAdapter.notifyDataSetChanged();
    }

    /**
     * Converts both interval hex values into display strings and hands them to the model together.
     */
    private void updateInterval(String interval_1Hex, String interval_2Hex) {
        String one_str = BTT2.getIntervalStr(getContext(), interval_1Hex);
        String two_str = BTT2.getIntervalStr(getContext(), interval_2Hex);
        waterDaysModel.setIntervalsData(one_str, two_str);
    }

    /**
     * Posted rather than called directly, so SendCommand runs only after the current handler
     * message has finished queueing commands.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };
}
