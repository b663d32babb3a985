/*
 * Shows hour and minute pickers for one zone's manual run time and, on save, sends the chosen
 * values to the current BLE device before leaving the screen. The address, zone number and
 * starting seconds come in as fragment arguments; onCreate reads them, and onCreateView builds the
 * views only when an address is present. Button colour changes, saving, going back and command
 * results all pass through UIHandler as message codes, so every UI step runs on the handler's
 * thread in the order it was queued. Saving disables the button, replaces the device command queue
 * with a write and a read, starts that queue, and pops the back stack after 150 ms.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings;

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

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.R;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.SystemStatusBarController;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.List;

public class BTT2StationManualRunTimeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = BTT2StationManualRunTimeFragment.class.getSimpleName();

    private Context context;
    private Handler backHandler;

    /**
     * Message codes handled here: 0 goes back, 777 enables the save button, 778 disables it, 779
     * runs the save, and 8987 handles a command result.
     */
    private UIHandler uiHandler = new UIHandler(this);
    private ImageView set_time_save_btn_iv;

    private SystemStatusBarController systemStatusBarController;

    private DeviceHandler mDeviceHandler;
    private BLEDevice CurrentDevice = null;

    private LoopView vHourLV;
    private LoopView vMinuteLV;
    /**
     * The pickers report a position in these lists, and that position is what gets sent to the
     * device.
     */
    private final List<String> HourList = PickViewList.SetTimeWithTwoValue(true, 12);
    private final List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true, 59);

    private String current_address;
    private int zones_num;
    /**
     * Starting run time in seconds, which is split into the initial hour and minute picker
     * positions.
     */
    private int total_sec;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BTT2StationManualRunTimeFragment.
     */
    public static BTT2StationManualRunTimeFragment newInstance(String param_address, int param_zones_num, int sec) {
        BTT2StationManualRunTimeFragment fragment = new BTT2StationManualRunTimeFragment();
        Bundle args = new Bundle();

        args.putString("PARAM_ADDRESS", param_address);
        args.putInt("PARAM_ZONES_NUM", param_zones_num);
        args.putInt("SECOND_KEY", sec);

        fragment.setArguments(args);
        return fragment;
    }

    public BTT2StationManualRunTimeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the address stays null, and onCreateView then returns a bare layout.
        if (getArguments() != null) {
            current_address = getArguments().getString("PARAM_ADDRESS");
            zones_num = getArguments().getInt("PARAM_ZONES_NUM");
            total_sec = getArguments().getInt("SECOND_KEY");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_btt2_station_manual_run_time, container, false);
        context = getContext();

        // With no address, no device is fetched, the pickers are not set up and the save button is
        // never enabled.
        if (current_address == null) return view;
        mDeviceHandler = DeviceHandler.instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;

        initView(view);

        // The save button is enabled right after setup, so the starting time can be saved without
        // changing anything.
        uiHandler.obtainMessage(777).sendToTarget();

        return view;
    }

    private void initView(View view) {
        //標題列 與 上方返回箭頭處理
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        // Zone index 0 is labelled "1" and any other value is labelled "2".
        systemStatusBarController.system_status_device_name_TV.setText(String.format(getString(R.string.Zone), zones_num == 0 ? "1" : "2"));
        systemStatusBarController.setOnClickListener(this);

        set_time_save_btn_iv = (ImageView) view.findViewById(R.id.save_btn_iv);
        set_time_save_btn_iv.setOnClickListener(this);

        vHourLV = (LoopView) view.findViewById(R.id.manual_run_time_picker_hour_LV);
        vMinuteLV = (LoopView) view.findViewById(R.id.manual_run_time_picker_minute_LV);

        // Element 0 sets the hour picker's start position and element 1 sets the minute picker's.
        final int[] second = Common.secToTimeArray(total_sec);

        vHourLV.setItems(HourList);
        vHourLV.setCenterTextColor(getResources().getColor(R.color.black));
        vHourLV.setInitPosition(second[0]);
        vHourLV.setTextSize(20);

        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setCenterTextColor(getResources().getColor(R.color.black));
        vMinuteLV.setInitPosition(second[1]);
        vMinuteLV.setTextSize(20);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.system_status_title_icon_IV:
                // The back arrow uses message 0, which is the same exit path the save takes.
                uiHandler.obtainMessage(0).sendToTarget();
                break;
            case R.id.save_btn_iv:
                uiHandler.obtainMessage(779).sendToTarget();
                break;
        }
    }

    private void SaveBtnTurnBlue() {
        try {
            set_time_save_btn_iv.setClickable(true);
            set_time_save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_blue_background));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void SaveBtnTurnGray() {
        try {
            set_time_save_btn_iv.setClickable(false);
            set_time_save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_gray_background));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void SaveClickedEvent() {
        uiHandler.obtainMessage(778).sendToTarget();

        // Picker positions are passed unchanged as the hour and minute values.
        int hour = vHourLV.getSelectedItem();
        int min = vMinuteLV.getSelectedItem();

        // The pending queue is ended first, then a write of the new time and a zone read are
        // queued, so the zone info is fetched after the write.
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().setZoneExtManualTime(context, zones_num, hour, min, 0);
        CurrentDevice.getCommandHandlerBTT2().getZoneInfo(zones_num);
        // Posting defers startActions to the handler queue, which already holds message 778, so
        // the button turns gray before the commands start.
        uiHandler.post(sendRunnable);

        // The screen is left 150 ms later whatever the outcome of the commands.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                uiHandler.obtainMessage(0).sendToTarget();
            }
        }, 150);
    }

    public void setBackHandler(Handler handler) {
        backHandler = handler;
    }

    /**
     * Static with a weak reference, so delayed messages do not keep the fragment alive; once it is
     * collected, messages are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<BTT2StationManualRunTimeFragment> mFragment;

        UIHandler(BTT2StationManualRunTimeFragment rf) {
            mFragment = new WeakReference<>(rf);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2StationManualRunTimeFragment fragment = mFragment.get();
            if (fragment == null) return;
            switch (msg.what) {
                case 0: {
                    // popBackStackImmediate removes the fragment at once, so a second message 0,
                    // such as a back tap followed by the delayed post, finds it detached and stops
                    // here.
                    if (!fragment.isAdded())
                        break;
                    if (fragment.backHandler != null) {
                        // Code 888 tells the owning screen that this fragment is closing.
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                }
                case 777: {
                    fragment.SaveBtnTurnBlue();
                    break;
                }
                case 778: {
                    fragment.SaveBtnTurnGray();
                    break;
                }
                case 779: {
                    fragment.SaveClickedEvent();
                    break;
                }
                // After a non-read action or a failed read the next queued command is sent.
                case 8987:
                    // msg.obj must be a CommandAction. A successful read does not advance the
                    // queue in this handler.
                    if (!((CommandAction) msg.obj).action.equals(CommandAction.actionType.READ) || !((CommandAction) msg.obj).isSuccess)
                        fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.uiHandler);
                    break;
                default:
                    break;
            }
        }
    }

    private void SendCommand() {
        // uiHandler is handed to the command handler as its reply target, and case 8987 handles
        // what comes back.
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }

    private Runnable sendRunnable = new Runnable() {

        @Override
        public void run() {
            SendCommand();

        }

    };

}
