/*
 * Shows a scrolling wheel for choosing the watering interval in days for one zone of a BTT2
 * device, starting from the interval held in the device's stored settings. onCreateView reads the
 * zone's settings hex string for timer or cycling mode, takes the interval from it and positions
 * the wheel. All UI actions go through UIHandler messages. On save, the fragment either passes the
 * choice on to the days-until-next-water screen (first-time setup) or queues interval commands,
 * starts sending them and pops itself after 300 ms, notifying the handler given to setBackHandler.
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

public class BTT2IntervalWaterEveryFragment extends Fragment implements View.OnClickListener {
    private String TAG = BTT2IntervalWaterEveryFragment.class.getSimpleName();
    private SystemStatusBarController systemStatusBarController;
    private LoopView interval_water_every_LV;
    private DeviceHandler mDeviceHandler;
    private BLEDevice CurrentDevice;
    private static final String PARAM_MINIMUM = "PARAM_MINIMUM";
    private DBHandler mDBhandler;
    private Handler backHandler;
    private FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface;

    /**
     * Holds the fragment only weakly, and drops any message that arrives after the fragment has
     * been collected.
     */
    private UIHandler uiHandler = new UIHandler(this);

    private List<String> dayList;


    private String current_hex;
    /**
     * Interval currently stored on the device, taken from current_hex in onCreateView.
     */
    private int init_value;
    private int current_station;
    private String current_mode;
    /**
     * Lower bound of the interval: wheel entries start at minimum + 1, and the value itself is
     * written as Interval_2 on save.
     */
    private int minimum;
    /**
     * When true, saving opens the next setup screen instead of writing to the device.
     */
    private boolean setting_first;
    private ImageView save_btn_iv;

    /**
     * The bundle keys used here must match the ones read back in onCreate.
     */
    public static BTT2IntervalWaterEveryFragment newInstance(int station, String current_mode, boolean setting_first, int minimum) {

        BTT2IntervalWaterEveryFragment fragment = new BTT2IntervalWaterEveryFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_STATION", station);
        args.putString("PARAM_MODE", current_mode);
        args.putBoolean("PARAM_SETTING_FIRST", setting_first);
        args.putInt(PARAM_MINIMUM, minimum);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            current_station = getArguments().getInt("PARAM_STATION");
            current_mode = getArguments().getString("PARAM_MODE");
            setting_first = getArguments().getBoolean("PARAM_SETTING_FIRST");
            minimum = getArguments().getInt(PARAM_MINIMUM);
        }
    }

    private void initView(View v) {
        systemStatusBarController = new SystemStatusBarController(v);
        systemStatusBarController.setBackMode();
        Glide.with(v).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV.setText(getString(R.string.water_every));
        systemStatusBarController.setOnClickListener(this);
        save_btn_iv = v.findViewById(R.id.interval_pickview_Btn);
        save_btn_iv.setOnClickListener(this);
        getDayList(minimum);
        interval_water_every_LV = v.findViewById(R.id.interval_water_every_LV);
        interval_water_every_LV.setItems(dayList);
        interval_water_every_LV.setTextSize(20f);
        // Maps a stored value to a wheel index with value - minimum - 1; for example, minimum 2
        // and stored 5 give index 2, which is the item "5".
        interval_water_every_LV.setInitPosition(init_value - minimum - 1);
    }

    public BTT2IntervalWaterEveryFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_btt2_interval_water_every, container, false);
        mDeviceHandler = DeviceHandler.instance();
        mDBhandler = DBHandler.Instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;
        // getCurrentHex must run first, because the next line reads current_hex. That line needs
        // the string to be at least 6 characters long, or substring throws.
        getCurrentHex();
        // The characters at positions 4 and 5 (the third hex pair) hold the current interval and
        // are converted by Common.getHexInt.
        init_value = Common.getHexInt(current_hex.substring(4, 6));
        initView(v);
        // Gives the host this fragment's handler, if the host registered an interface before the
        // view was created.
        if (setFragmentHandlerInterface != null)
            setFragmentHandlerInterface.setHandler(uiHandler);
        uiHandler.obtainMessage(UIHandler.SAVE_BTN_TURN_BLUE).sendToTarget();
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.system_status_title_icon_IV:
                // NoDoubleClickUtil, called with 666, filters out repeated taps on the back arrow
                // so the back stack is not popped twice.
                if (!NoDoubleClickUtil.isDoubleClick(666))
                    uiHandler.obtainMessage(UIHandler.EVENT_FINISH).sendToTarget();
                break;
            case R.id.interval_pickview_Btn:
                uiHandler.obtainMessage(UIHandler.EVENT_SAVE).sendToTarget();
                break;
        }
    }

    public void setHandler(FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface) {
        this.setFragmentHandlerInterface = setFragmentHandlerInterface;
    }

    public void setBackHandler(Handler backHandler) {
        this.backHandler = backHandler;
    }



    /**
     * Starts the BTT2 command handler's queue, reporting to uiHandler. SEND_COMMAND messages
     * received there advance the queue through doNextCommand.
     */
    private void SendCommand() {
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }

    private Runnable sendRunnable = new Runnable() {
        public void run() {
            SendCommand();
        }
    };

    /**
     * Station 0 reads zone 1 keys and any other station reads zone 2 keys. Mode "01" selects the
     * TIMER string and any other mode selects the CYCLING string.
     */
    private void getCurrentHex() {
        if (current_station == 0) {
            current_hex = CurrentDevice.getBtt2Settings().all_settings.getString(current_mode.equals("01") ? "KEY_ZONE1_TIMER_HEX_STR" : "KEY_ZONE1_CYCLING_HEX_STR");
        } else {
            current_hex = CurrentDevice.getBtt2Settings().all_settings.getString(current_mode.equals("01") ? "KEY_ZONE2_TIMER_HEX_STR" : "KEY_ZONE2_CYCLING_HEX_STR");
        }
    }

    // Day choices run from minimum + 1 up to 31
    private void getDayList(int minimum_) {
        dayList = new ArrayList<>();
        // With minimum 2 this gives "3" through "31", which is 29 entries; with minimum 31 or more
        // the list is empty.
        for (int i = minimum_ + 1; i < 32; i++) {
            dayList.add(i + "");
        }
    }

    private static class UIHandler extends Handler {

        private static final int EVENT_FINISH = 0;
        /**
         * Codes that are private to this handler; the back handler also receives the code 888 when
         * the back arrow is used.
         */
        private static final int EVENT_SAVE = 779;
        private static final int SEND_COMMAND = 8987;
        private static final int EVENT_BACK = 999;

        private static final int SAVE_BTN_TURN_GRAY = 778;
        private static final int SAVE_BTN_TURN_BLUE = 777;

        private WeakReference<BTT2IntervalWaterEveryFragment> mFragment;

        UIHandler(BTT2IntervalWaterEveryFragment activity) {
            mFragment = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2IntervalWaterEveryFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                // The back arrow sends 888 to the back handler, if one is set, before popping this
                // fragment.
                case EVENT_FINISH:
                    if (fragment.backHandler != null)
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                case SAVE_BTN_TURN_BLUE:
                    fragment.SaveBtnTurnBlue();
                    break;
                case SAVE_BTN_TURN_GRAY:
                    fragment.SaveBtnTurnGray();
                    break;
                case EVENT_SAVE:
                    fragment.SaveEvent();
                    break;
                case SEND_COMMAND:
                    fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.uiHandler);
                    break;
                // Arrives 300 ms after a save, or from a screen this fragment opened. The isAdded
                // check avoids popping when the fragment has already left its activity.
                case EVENT_BACK:
                    if (fragment.backHandler != null)
                        fragment.backHandler.obtainMessage(EVENT_BACK).sendToTarget();
                    if (fragment.isAdded())
                        fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
            }
        }
    }

    private void SaveBtnTurnBlue() {
        save_btn_iv.setClickable(true);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray() {
        save_btn_iv.setClickable(false);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.btn_gray_background));
    }

    private void SaveEvent() {
        // Reverses the mapping used in initView; for example, selected index 2 with minimum 2
        // gives 5.
        int interval1 = interval_water_every_LV.getSelectedItem() + minimum + 1;
        if (setting_first) {
            TurnToDaysUntilNextWater(interval1);
        } else {
            // Disables the button so a second tap cannot queue the same commands again while they
            // are being sent.
            SaveBtnTurnGray();
            // Formats as two-digit lowercase hex, for example 5 becomes "05" and 12 becomes "0c";
            // every wheel value up to 31 fits in two digits.
            String interval1_str = String.format("%02x", interval1);
            String interval2_str = String.format("%02x", minimum);

            Log.e(TAG, "set interval1 " + interval1_str + " interval2" + interval2_str);

            // Ends the current command run before queuing four commands in order: Interval_1,
            // Interval_2, then the zone info and conflict/interval reads.
            CurrentDevice.getCommandHandlerBTT2().endActions();

            CurrentDevice.getCommandHandlerBTT2().setZoneTimerCycling_WaterDaysValue(getContext(), current_station, current_mode, BTT2.ZoneSettingType.Interval_1, interval1_str);
            CurrentDevice.getCommandHandlerBTT2().setZoneTimerCycling_WaterDaysValue(getContext(), current_station, current_mode, BTT2.ZoneSettingType.Interval_2, interval2_str);
            CurrentDevice.getCommandHandlerBTT2().getZoneInfo(current_station);
            CurrentDevice.getCommandHandlerBTT2().getZoneConflictionAndInterval();


            // Sending starts on the handler's next loop pass; the delayed EVENT_BACK then closes
            // this screen whether or not the queue has finished.
            uiHandler.post(sendRunnable);
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    uiHandler.obtainMessage(UIHandler.EVENT_BACK).sendToTarget();
                }
            }, 300);
        }
    }

    private void TurnToDaysUntilNextWater(int interval1) {
        // Passes interval1 as the new screen's last argument and false as its setting-first flag.
        // Its back handler is this uiHandler, so messages it sends back are handled by the
        // UIHandler cases above.
        BTT2IntervalDaysUntilNextWaterFragment fragment = BTT2IntervalDaysUntilNextWaterFragment.newInstance(current_station, current_mode, false, interval1);
        fragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BTT2IntervalDaysUntilNextWaterFragment.class.getSimpleName());
    }
}
