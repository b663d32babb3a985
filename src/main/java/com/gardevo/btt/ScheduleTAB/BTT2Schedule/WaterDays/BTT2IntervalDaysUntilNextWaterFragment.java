/*
 * Screen for picking how many days remain until the next interval watering, shown as a wheel of
 * Today plus 1 up to one less than the passed maximum. On creation it reads the zone's stored hex
 * setting to preselect the current value. Saving either forwards the choice to the Water Every
 * screen, when setup starts here, or queues device commands that write both interval values and
 * read the zone back, starts them, and pops back after a fixed delay. Button and command traffic
 * goes through a static UIHandler that holds the fragment weakly, and results reach the opener
 * through backHandler.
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
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.BTT2;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SystemStatusBarController;
import com.gardevo.btt.Util.NoDoubleClickUtil;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BTT2IntervalDaysUntilNextWaterFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "BTT2IntervalDaysUntilNextWaterFragment";

    /** Handler 訊息代碼 */
    private static final int HANDLER_ON_BACK_PRESSD = 0;
    private static final int UI_TURN_SAVE_BTN_BLUE = 777;
    private static final int UI_TURN_SAVE_BTN_GRAY = 778;
    private static final int UI_SAVE_EVENT = 779;
    /**
     * BACK_WITHOUT_SAVE and DATA_RETURN are what this screen sends to backHandler before popping
     * itself. DATA_RETURN is also handled here, so a child screen's result passes through.
     */
    private static final int BACK_WITHOUT_SAVE = 888;
    private static final int DATA_RETURN = 999;
    /**
     * Handled by asking the device command handler to run its next command with uiHandler, the
     * same handler given to it in SendCommand.
     */
    private static final int UI_DO_NEXT_COMMAND = 8987;

    private SystemStatusBarController systemStatusBarController;
    /** 通訊藍芽更新畫面Handler */
    private UIHandler uiHandler = new UIHandler(this);
    /**
     * Handler of the screen that opened this one. If it is null, popping still happens but nothing
     * is reported.
     */
    private Handler backHandler;
    private int current_station;
    /**
     * Mode code from the arguments: "01" selects the timer hex setting and any other value the
     * cycling one.
     */
    private String current_mode;
    /**
     * Sets the wheel size and is the value saved as Interval_1.
     */
    private int maxmum;
    /**
     * Initial wheel position, taken from characters 6–7 of current_hex.
     */
    private int init_value;
    /**
     * When true, saving opens the Water Every screen instead of writing to the device.
     */
    private boolean setting_first;
    private String current_hex;
    private BLEDevice CurrentDevice;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBhandler;
    private FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface;
    private ImageView save_btn_iv;
    private static final String PARAM_MAXMUM = "PARAM_MAXMUM";
    private List<String> dayList;
    private LoopView interval_next_water_LV;


    public static BTT2IntervalDaysUntilNextWaterFragment newInstance(int station, String mode, boolean settingFirst, int maximum) {
        BTT2IntervalDaysUntilNextWaterFragment fragment = new BTT2IntervalDaysUntilNextWaterFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_STATION", station);
        args.putString("PARAM_MODE", mode);
        args.putBoolean("PARAM_SETTING_FIRST", settingFirst);
        args.putInt(PARAM_MAXMUM, maximum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, leaving current_mode null, which
        // getCurrentHex cannot handle.
        if (getArguments() != null) {
            current_station = getArguments().getInt("PARAM_STATION");
            current_mode = getArguments().getString("PARAM_MODE");
            setting_first = getArguments().getBoolean("PARAM_SETTING_FIRST");
            maxmum = getArguments().getInt(PARAM_MAXMUM);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_btt2_interval_days_until_next_water, container, false);
        mDeviceHandler = DeviceHandler.instance();
        mDBhandler = DBHandler.Instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;
        // Order matters: current_hex needs CurrentDevice, and init_value needs current_hex before
        // initView uses it. current_hex must have at least 8 characters.
        getCurrentHex();
        init_value = Common.getHexInt(current_hex.substring(6, 8));
        initView(view);
        // Lets the host route messages to this screen; this only happens if setHandler was called
        // before the view is created.
        if (setFragmentHandlerInterface != null) {
            setFragmentHandlerInterface.setHandler(uiHandler);
        }
        uiHandler.obtainMessage(UI_TURN_SAVE_BTN_BLUE).sendToTarget();
        return view;
    }

    private void initView(View view) {
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV.setText(getString(R.string.Days_Until_Next_Water));
        systemStatusBarController.setOnClickListener(this);
        save_btn_iv = (ImageView) view.findViewById(R.id.interval_pickview_Btn);
        save_btn_iv.setOnClickListener(this);
        // The day list must exist before setItems. Position 0 is Today and position n is the
        // string n, so an init_value of 3 starts the wheel on "3".
        getDayList(maxmum);
        interval_next_water_LV = (LoopView) view.findViewById(R.id.interval_next_water_LV);
        interval_next_water_LV.setItems(dayList);
        interval_next_water_LV.setTextSize(20);
        interval_next_water_LV.setInitPosition(init_value);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.system_status_title_icon_IV:
                // Back clicks that NoDoubleClickUtil reports as repeated are ignored, so only one
                // pop is queued.
                if(!NoDoubleClickUtil.isDoubleClick(666)) {
                    uiHandler.obtainMessage(HANDLER_ON_BACK_PRESSD).sendToTarget();
                }
                break;
            case R.id.interval_pickview_Btn:
                uiHandler.obtainMessage(UI_SAVE_EVENT).sendToTarget();
                break;
        }
    }

    /**
     * Static with a weak reference, so queued or delayed messages do not keep the fragment alive.
     * Once the fragment is collected, messages are dropped.
     */
    private static class UIHandler extends Handler{

        private WeakReference<BTT2IntervalDaysUntilNextWaterFragment> mFragment;

        UIHandler(BTT2IntervalDaysUntilNextWaterFragment BTT2IntervalDaysUntilNextWaterFragment){
            mFragment = new WeakReference<>(BTT2IntervalDaysUntilNextWaterFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2IntervalDaysUntilNextWaterFragment fragment = mFragment.get();
            if(fragment == null){
                return;
            }
            switch (msg.what){
                case HANDLER_ON_BACK_PRESSD:
                    if (fragment.backHandler != null) {
                        fragment.backHandler.obtainMessage(BACK_WITHOUT_SAVE).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                case UI_DO_NEXT_COMMAND:
                    fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.uiHandler);
                    break;
                case UI_TURN_SAVE_BTN_BLUE:
                    fragment.SaveBtnTurnBlue();
                    break;
                case UI_TURN_SAVE_BTN_GRAY:
                    fragment.SaveBtnTurnGray();
                    break;
                case DATA_RETURN:
                    // The delayed DATA_RETURN may arrive after the screen is detached; it is then
                    // ignored.
                    if (fragment.getActivity() == null) {
                        break;
                    }
                    if (fragment.backHandler != null) {
                        fragment.backHandler.obtainMessage(DATA_RETURN).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                case UI_SAVE_EVENT:
                    fragment.SaveEvent();
                    break;
            }
        }
    }

    /**
     * Must be set before onCreateView to take effect, since the handler is handed over only there.
     */
    public void setHandler(FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface) {
        this.setFragmentHandlerInterface = setFragmentHandlerInterface;
    }

    public void setBackHandler(Handler backHandler) {
        this.backHandler = backHandler;
    }

    private void SendCommand() {
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }

    /**
     * Picks one of four stored hex strings. Station 0 uses the zone 1 keys and any other station
     * the zone 2 keys; mode "01" picks timer and anything else cycling. For example, station 1 in
     * mode "02" reads KEY_ZONE2_CYCLING_HEX_STR.
     */
    private void getCurrentHex() {
        if (current_station == 0) {
            current_hex = current_mode.equals("01") ? CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_HEX_STR"):CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR");
        } else {
            current_hex = current_mode.equals("01") ? CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_HEX_STR"):CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR");
        }
    }

    /**
     * For MAX 5 the list is Today, 1, 2, 3, 4, so an item's position equals its day count; a MAX
     * of 1 or less gives only Today.
     */
    private void getDayList(int MAX){
        dayList = new ArrayList<>();
        dayList.add(getString(R.string.Today));
        for(int i=1; i<MAX; i++){
            dayList.add(i+"");
        }
    }


    private void SaveBtnTurnBlue()
    {
        save_btn_iv.setClickable(true);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    /**
     * Both clickability and color change, so a gray button also stops taking clicks.
     */
    private void SaveBtnTurnGray()
    {
        save_btn_iv.setClickable(false);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }


    private void SaveEvent() {
        // The selected position is the day count, with 0 meaning Today.
        int item = interval_next_water_LV.getSelectedItem();
        if (setting_first) {
            TurnToWaterEvery(item);
        } else {
            // Both values become two-digit lowercase hex: maxmum 14 gives "0e" and item 3 gives
            // "03". Values over 255 give more digits.
            String interval_h_1 = String.format("%02x", maxmum);
            String interval_h_2 = String.format("%02x", item);
            Log.e(TAG, "set interval1 "+interval_h_1+ " interval2"+interval_h_2);
            // Called before the new commands are queued. The queue then writes Interval_1 and
            // Interval_2 and reads back the zone and its conflict and interval data.
            CurrentDevice.getCommandHandlerBTT2().endActions();
            CurrentDevice.getCommandHandlerBTT2().setZoneTimerCycling_WaterDaysValue(getContext(),
                    current_station, current_mode, BTT2.ZoneSettingType.Interval_1, interval_h_1);
            CurrentDevice.getCommandHandlerBTT2().setZoneTimerCycling_WaterDaysValue(getContext(),
                    current_station, current_mode, BTT2.ZoneSettingType.Interval_2, interval_h_2);
            CurrentDevice.getCommandHandlerBTT2().getZoneInfo(current_station);
            CurrentDevice.getCommandHandlerBTT2().getZoneConflictionAndInterval();
            // Sending starts once the current message finishes. The return after 300 ms is fixed
            // and does not wait for any device reply.
            uiHandler.post(sendRunnable);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(DATA_RETURN).sendToTarget();
                }
            },300);
        }
    }

    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    /**
     * 前往 Water Every 設定頁面
     */
    private void TurnToWaterEvery(int value) {
        // Passes false as the settings-first flag and the picked position as the last argument.
        // Its back handler is uiHandler, so a DATA_RETURN from it makes this screen forward the
        // result and pop as well.
        BTT2IntervalWaterEveryFragment someFragment = BTT2IntervalWaterEveryFragment.newInstance(current_station, current_mode, false, value);
        someFragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content,
                someFragment, BTT2IntervalWaterEveryFragment.class.getSimpleName());
    }

}
