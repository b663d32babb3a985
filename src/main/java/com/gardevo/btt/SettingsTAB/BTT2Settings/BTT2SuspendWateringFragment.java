/*
 * Lets the user pick a suspend-watering value, either "not set" or 1 to 7, for the current device
 * and writes it to the device. The picker holds a not-set entry followed by 1 to 7 and starts at
 * the position given by the suspend argument. Save posts 779 to the static UIHandler, which sets
 * up the suspend write and a mode-state read and starts them on uiHandler. After 150 ms it goes
 * back, sending 888 to the parent before popping the back stack.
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
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SystemStatusBarController;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BTT2SuspendWateringFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BTT2SuspendWateringFragment";

    private static final String PARAM_SUSPEND = "PARAM_SUSPEND";

    /**
     * Weak-referencing handler created with the fragment; clicks and the startup step all run
     * through its messages.
     */
    private UIHandler uiHandler = new UIHandler(this);
    //Runnable
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    private Context context;
    private DBHandler mDBhandler;
    private DeviceHandler mDeviceHandler;
    private Handler backHandler;
    private BLEDevice CurrentDevice = null;

    private String current_address;
    private String suspend_watering;
    private SystemStatusBarController systemStatusBarController;
    private ImageView save_btn_iv;
    private LoopView suspend_watering_lv;
    private List<String> dayList;


    /**
     * suspend_watering is expected to be "ff" or a decimal picker position; see initView.
     */
    public static BTT2SuspendWateringFragment newInstance(String address ,String suspend_watering) {
        BTT2SuspendWateringFragment fragment = new BTT2SuspendWateringFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", address);
        args.putString(PARAM_SUSPEND, suspend_watering);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            current_address = getArguments().getString("PARAM_ADDRESS");
            suspend_watering = getArguments().getString(PARAM_SUSPEND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_btt2_suspend_watering, container, false);
        context = getContext();

        // Without an address, the plain layout is returned and nothing is initialised, so the save
        // button never gets its listener.
        if (current_address == null)
            return view;

        mDeviceHandler = DeviceHandler.instance();
        mDBhandler = DBHandler.Instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;
        initView(view);
        // Sent instead of called directly, so the save button turns blue and clickable only when
        // the handler runs this message, after onCreateView returns.
        uiHandler.obtainMessage(777).sendToTarget();

        return view;
    }

    private void initView(View view) {
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        //系統列名稱顯示-----------------------------------------------------------//
        systemStatusBarController.system_status_device_name_TV.setText(getString(R.string.Suspend));
        systemStatusBarController.setOnClickListener(this);
        //-------------------------------------------------------------------------//
        save_btn_iv = (ImageView) view.findViewById(R.id.save_btn_iv);
        save_btn_iv.setOnClickListener(this);

        // Must run before setItems, which takes dayList.
        getDayList();

        suspend_watering_lv = (LoopView) view.findViewById(R.id.suspend_watering_lv);
        suspend_watering_lv.setItems(dayList);
        // "ff" opens on position 0, the not-set entry. Any other argument is parsed as a decimal
        // number, so "03" opens on position 3, labelled "3"; a non-decimal value throws here.
        int day = suspend_watering.equals("ff")? 0:Integer.parseInt(suspend_watering);
        suspend_watering_lv.setInitPosition(day);
        suspend_watering_lv.setTextSize(20);
    }

    /**------------------------------------------OnClick-----------------------------------------------*/
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.system_status_title_icon_IV: //Back
                uiHandler.obtainMessage(0).sendToTarget();
                break;
            case R.id.save_btn_iv:
                uiHandler.obtainMessage(779).sendToTarget();
                break;

        }
    }

    private void getDayList() {
        // Position 0 holds the not-set text and position i holds the label "i" for 1 to 7, so a
        // picker index equals the day count it shows.
        dayList = new ArrayList<>();
        dayList.add(getString(R.string.Not_Set));
        String day = "";
        for (int i = 1; i <= 7; i++) {
            day = "" + i;
            dayList.add(day);
        }
    }

    private void SaveBtnTurnBlue() {
        save_btn_iv.setClickable(true);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_blue_background));
    }

    /**
     * The gray state also turns off clicking; it is reached through message 778.
     */
    private void SaveBtnTurnGray() {
        save_btn_iv.setClickable(false);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_gray_background));
    }

    private void SaveEvent() {
        // The picker index is written as two lowercase hex digits: index 5 gives "05", and the
        // not-set entry, index 0, gives "00".
        int select = suspend_watering_lv.getSelectedItem();
        String suspend_watering = String.format("%02x", select);
        Log.e(TAG, "select " + suspend_watering);
        // endActions runs first; then the suspend write and a mode-state read are set up, and
        // sendRunnable starts them on uiHandler.
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().setModeState_SuspendWatering(context, suspend_watering);
        CurrentDevice.getCommandHandlerBTT2().getModeStateInfo();
        uiHandler.post(sendRunnable);
        // sendRunnable was posted first on the same handler, so it runs before this back message,
        // which fires 150 ms later and pops the screen.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uiHandler.obtainMessage(0).sendToTarget();
            }
        }, 150);
    }

    private void SendCommand() {
        // The 8987 reports that uiHandler then receives drive doNextCommand.
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }


    /**
     * The handler given here receives 888 when this screen goes back.
     */
    public void setBackHandler(Handler backHandler) {
        this.backHandler = backHandler;
    }


    /**-----------------------------UI Handler------------------------------*/
    private static class UIHandler extends Handler {
        private WeakReference<BTT2SuspendWateringFragment> mFragment;

        UIHandler(BTT2SuspendWateringFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2SuspendWateringFragment fragment = mFragment.get();
            if (fragment == null)
                return;

            switch (msg.what) {

                case 777:
                    fragment.SaveBtnTurnBlue();
                    break;
                case 778:
                    fragment.SaveBtnTurnGray();
                    break;
                // Action report on uiHandler: after any non-read action or failed read the next
                // queued command is sent; successful reads do not advance here.
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;
                    if(!action.action.equals(CommandAction.actionType.READ) || !action.isSuccess)
                        fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.uiHandler);
                    break;
                case 779:
                    fragment.SaveEvent();
                    break;

                case 0: //Back
                    // isAdded guards the getActivity call below; the parent is told with 888
                    // before this fragment is popped.
                    if (!fragment.isAdded())
                        break;
                    if (fragment.backHandler != null) {
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
            }
        }
    }
}
