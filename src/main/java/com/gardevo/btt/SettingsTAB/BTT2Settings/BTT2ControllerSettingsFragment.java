/*
 * Shows the settings list for one controller, chosen by the address given to newInstance, and
 * turns taps on that list into child screens or device commands. onCreateView resolves the device.
 * It reuses the first connected device when its address matches and otherwise loads the device
 * from DBHandler, then shares it through DeviceHandler.CurrentDevice before the list is built.
 * Every tap becomes a message on UIHandler, which opens the matching child fragment and hands that
 * child the same handler through setBackHandler. Commands are queued on the device's command
 * handler and started by posting sendRunnable; their results arrive on the same handler as
 * CommandAction or Bundle messages.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2ControllerSettingsAdapter;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Battery.BatteryChangeFragment;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Battery.BatteryRemindFragment;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2ControllerSettingsBean;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Interface.BTT2ControllerSettingsInterface;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Model.BTT2ControllerSettingsModel;
import com.gardevo.btt.SettingsTAB.BttSettingsFragment;
import com.gardevo.btt.SystemStatusBarController;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.GregorianCalendar;

public class BTT2ControllerSettingsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, BTT2ControllerSettingsInterface {
    private static final String TAG = BTT2ControllerSettingsFragment.class.getSimpleName();

    private Context context;
    private String current_address;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBhandler;
    /**
     * The device this screen acts on. It is resolved in onCreateView and stays null when no
     * address argument was given.
     */
    private BLEDevice CurrentDevice = null;

    private SystemStatusBarController systemStatusBarController;
    private ListView controller_settings_list_lv;
    private BTT2ControllerSettingsModel controllerSettingsModel;
    private BTT2ControllerSettingsAdapter controllerSettingsAdapter;

    /**
     * Created with the fragment, so it exists before any view does. It receives tap messages and
     * command results, and it is handed to the activity, the command handler and every child
     * screen.
     */
    private UIHandler uiHandler = new UIHandler(this);

    private static final int CONTROLLER_CLICKED = 0;
    private static final int STATION_CLICKED = 1;
    private static final int SUSPEND_WATERING_CLICKED = 2;
    private static final int LAST_CHANGE_CLICKED = 3;
    private static final int FACTORY_RESET_CLICKED = 5;
    private static final int CHANGE_REMINDER_CLICKED = 6;

    /**
     * Set once a factory reset is confirmed. The next FF82 bundle clears it and schedules the
     * disconnect.
     */
    private boolean reset = false;

    /**
     * CurrentDevice must be non-null here, because the header shows its serial number and a green
     * or red dot for its connection state. The model has to exist before the adapter, since the
     * adapter is built on the model's bean list, which reloadPage later refills.
     */
    private void initView(View view) {
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV.setText("Hunter BTT");
        systemStatusBarController.system_status_nickname_name_TV.setVisibility(View.VISIBLE);
        systemStatusBarController.system_status_nickname_name_TV.setText(CurrentDevice.getSerialNumber());
        systemStatusBarController.system_status_connected_dot_IV.setVisibility(View.VISIBLE);
        if (CurrentDevice.isConnected()) {
            Glide.with(view).load(R.drawable.ic_greendot).into(systemStatusBarController.system_status_connected_dot_IV);
        } else {
            Glide.with(view).load(R.drawable.ic_reddoc).into(systemStatusBarController.system_status_connected_dot_IV);
        }

        systemStatusBarController.setOnClickListener(this);

        controllerSettingsModel = new BTT2ControllerSettingsModel(context);

        controllerSettingsAdapter = new BTT2ControllerSettingsAdapter(this, controllerSettingsModel.getControllerSettingsBeanList());

        controller_settings_list_lv = view.findViewById(R.id.controller_settings_list_lv);
        controller_settings_list_lv.setDivider(null);
        controller_settings_list_lv.setAdapter(controllerSettingsAdapter);
        controller_settings_list_lv.setOnItemClickListener(this);
    }

    /**
     * The address is stored under PARAM_ADDRESS in the fragment arguments, and onCreate reads it
     * back from there.
     */
    public static BTT2ControllerSettingsFragment newInstance(String current_address) {
        BTT2ControllerSettingsFragment fragment = new BTT2ControllerSettingsFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", current_address);
        fragment.setArguments(args);
        return fragment;
    }

    public BTT2ControllerSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was created without newInstance. In that
        // case current_address stays null and onCreateView binds nothing.
        if (getArguments() != null) {
            current_address = getArguments().getString("PARAM_ADDRESS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_btt2_controller_settings, container, false);

        // The context is kept for the model, the database lookups and the dialogs for as long as
        // the view exists.
        context = getContext();

        // Without an address, no device is resolved and the bare inflated layout is returned.
        if (current_address == null)    return view;

        mDeviceHandler = DeviceHandler.instance();
        mDBhandler = DBHandler.Instance();

        // The first connected device is reused only when its address equals the requested one.
        // Otherwise, or when nothing is connected, the device is loaded from the database by
        // address.
        if (mDeviceHandler.getConnectedDevices().size() > 0) {
            CurrentDevice = mDeviceHandler.getConnectedDevices().get(0);
            if (!current_address.equals(CurrentDevice.getAddress()))
                CurrentDevice = mDBhandler.getBLEDevice(context, current_address);
        } else {
            CurrentDevice = mDBhandler.getBLEDevice(context, current_address);
        }
        // Publishes the resolved device as the shared current device on the DeviceHandler
        // singleton.
        mDeviceHandler.CurrentDevice = CurrentDevice;

        initView(view);

        // Fills the list and registers uiHandler with the hosting activity.
        reloadPage();

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the back icon in the status bar is handled here; it pops this fragment off the back
        // stack immediately.
        switch (v.getId()) {
            case R.id.system_status_title_icon_IV:
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The action depends on the tapped row's cell type. CONTROLLER and BUTTON rows map
        // straight to one message each, while normal rows are told apart by their position.
        switch (controllerSettingsModel.getControllerSettingsBeanList().get(position).cellType) {
            case CONTROLLER_TYPE:
                uiHandler.obtainMessage(CONTROLLER_CLICKED).sendToTarget();
                break;
            case BUTTON_TYPE:
                uiHandler.obtainMessage(FACTORY_RESET_CLICKED).sendToTarget();
                break;

            case NORMAL_PHOTO_TYPE:
            case NORMAL_TYPE:
                // Normal rows are matched by fixed offsets from 3, shifted down by one when the
                // device is connected. For example, a connected device with two zones gives zone 1
                // at 4, zone 2 at 5, suspend watering at 7, last change at 8 and reminder at 9. A
                // disconnected device with one zone gives zone 1 at 3, suspend watering at 5, last
                // change at 6 and reminder at 7. Positions in between send nothing.
                int shift = 0;
                if (CurrentDevice.isConnected())    shift = 1;
                if (CurrentDevice.getZonesNumber() == 2) {
                    if (position == 3 + shift) {
                        // arg1 is the zero-based zone index. arg2 is 1 when that zone's R1 setting
                        // equals "01" and 0 otherwise; the handler passes both on to
                        // gotoZoneSetting.
                        uiHandler.obtainMessage(STATION_CLICKED, 0, CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_R1").equals("01") ? 1 : 0).sendToTarget();
                    } else if (position == 3 + shift + 1) {
                        uiHandler.obtainMessage(STATION_CLICKED, 1, CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_R1").equals("01") ? 1 : 0).sendToTarget();
                    } else if (position == 3 + shift + 3) {
                        uiHandler.obtainMessage(SUSPEND_WATERING_CLICKED).sendToTarget();
                    } else if (position == 3 + shift + 4) {
                        uiHandler.obtainMessage(LAST_CHANGE_CLICKED).sendToTarget();
                    } else if (position == 3 + shift + 5) {
                        uiHandler.obtainMessage(CHANGE_REMINDER_CLICKED).sendToTarget();
                    }
                } else {
                    if (position == 3 + shift) {
                        uiHandler.obtainMessage(STATION_CLICKED, 0, CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_R1").equals("01") ? 1 : 0).sendToTarget();
                    } else if (position == 3 + shift + 2) {
                        uiHandler.obtainMessage(SUSPEND_WATERING_CLICKED).sendToTarget();
                    } else if (position == 3 + shift + 3) {
                        uiHandler.obtainMessage(LAST_CHANGE_CLICKED).sendToTarget();
                    } else if (position == 3 + shift + 4) {
                        uiHandler.obtainMessage(CHANGE_REMINDER_CLICKED).sendToTarget();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Public so that BTT2SettingsFragment can call it on a freshly created instance. It opens the
     * general controller settings for the same address.
     */
    public void gotoBTTSetting() {
        BttSettingsFragment fragment = BttSettingsFragment.newInstance(current_address);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BttSettingsFragment.class.getSimpleName());
    }

    /**
     * zone and r come from the arg1 and arg2 of a STATION_CLICKED message.
     */
    private void gotoZoneSetting(int zone, int r) {
        BTT2StationSettingsFragment fragment = BTT2StationSettingsFragment.newInstance(
                                                                current_address,
                                                                zone,
                                                                r);
        // The child screen gets uiHandler so that it can post messages that this fragment's
        // handler processes.
        fragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BTT2StationSettingsFragment.class.getSimpleName());
    }

    private void gotoSuspendWatering() {
        // Passes the device's current KEY_SUSPEND_WATERING value so the child screen starts from
        // that value.
        BTT2SuspendWateringFragment fragment = BTT2SuspendWateringFragment.newInstance(
                                                                CurrentDevice.getAddress(),
                                                                CurrentDevice.getBtt2Settings().all_settings.getString("KEY_SUSPEND_WATERING"));

        fragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BTT2SuspendWateringFragment.class.getSimpleName());
    }

    private void gotoLastChange() {
        Log.e(TAG, "gotoLastChange");

        // When the device has no stored battery change date, today's date is used instead.
        GregorianCalendar gc = new GregorianCalendar();
        Date d = CurrentDevice.getDeviceBatteryChangeDate(context);
        if (d == null) {
            gc.setTime(new Date());
        } else {
            gc.setTime(d);
        }
        int theYear = gc.get(gc.YEAR);
        // GregorianCalendar.MONTH is zero-based, so January reaches BatteryChangeFragment as 0.
        int theMonth = gc.get(gc.MONTH);
        int theDay = gc.get(gc.DAY_OF_MONTH);

        BatteryChangeFragment fragment = BatteryChangeFragment.newInstance(
                CurrentDevice.getAddress(),
                theYear, theMonth, theDay);

        fragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BatteryChangeFragment.class.getSimpleName());
    }

    private void gotoChangeReminder() {
        Log.e(TAG, "gotoChangeReminder");
        // The child screen starts from the reminder interval that getBatteryRemindMonths currently
        // returns.
        BatteryRemindFragment fragment = BatteryRemindFragment.newInstance(
                CurrentDevice.getAddress(), CurrentDevice.getBatteryRemindMonths(context));

        fragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BatteryRemindFragment.class.getSimpleName());
    }

    private void doFactoryReset() {
        Log.e(TAG, "doFactoryReset");
        // On confirmation, the listener ends the current actions, queues the factory-reset mode
        // command, starts the queue by posting sendRunnable and marks reset, so that the later
        // FF82 result leads to a disconnect.
        DialogHandler.DialogWithTitleMessage(context, null, getString(R.string.Factory_Reset), getString(R.string.yes), getString(R.string.cancel_uppercased),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CurrentDevice.getCommandHandlerBTT2().endActions();
                        CurrentDevice.getCommandHandlerBTT2().setModeState_FactoryReset();
                        uiHandler.post(sendRunnable);
                        // post only queues sendRunnable for a later pass of the message loop, so
                        // setting reset after it still happens before the commands start.
                        reset = true;
                    }
                },null);
    }

    @Override
    public void OnCheckedChange(boolean open) {
        Log.e(TAG, "System change to " + open);
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().setModeState_SystemOnOff(context, open);
        CurrentDevice.getCommandHandlerBTT2().getModeStateInfo();
        uiHandler.post(sendRunnable);
        reloadPage();
    }

    /**
     * Lets the start of the command queue be posted to uiHandler instead of running inside the
     * caller.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    private void SendCommand() {
        // The command handler is given uiHandler, the same handler whose 8987 case calls
        // doNextCommand.
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }

    /**
     * Rebuilds the model's rows from CurrentDevice, redraws the list and registers uiHandler with
     * the activity again.
     */
    private void reloadPage() {
        controllerSettingsModel.initList(context, CurrentDevice);
        controllerSettingsAdapter.notifyDataSetChanged();
        setUIHandler();
    }

    public void setUIHandler() {
        // The activity must implement setFragmentHandlerInterface. Otherwise the cast throws
        // ClassCastException, which is logged and ignored, and the activity is left without this
        // handler.
        try {
            FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface = (FragmentInterface.setFragmentHandlerInterface) getActivity();
            setFragmentHandlerInterface.setHandler(uiHandler);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Holds the fragment only weakly, so queued or delayed messages do not keep it alive. Messages
     * that arrive after it has been collected are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<BTT2ControllerSettingsFragment> mFragment;

        UIHandler(BTT2ControllerSettingsFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            BTT2ControllerSettingsFragment theFragment = mFragment.get();
            if (theFragment == null)
                return;

            switch (message.what) {
                case CONTROLLER_CLICKED:
                    theFragment.gotoBTTSetting();
                    break;
                case STATION_CLICKED:
                    theFragment.gotoZoneSetting(message.arg1, message.arg2);
                    break;
                case SUSPEND_WATERING_CLICKED:
                    theFragment.gotoSuspendWatering();
                    break;
                case LAST_CHANGE_CLICKED:
                    theFragment.gotoLastChange();
                    break;
                case CHANGE_REMINDER_CLICKED:
                    theFragment.gotoChangeReminder();
                    break;
                case FACTORY_RESET_CLICKED:
                    theFragment.doFactoryReset();
                    break;

                // Refreshes the list from the current device data, the same as reloadPage called
                // directly.
                case 888:
                    theFragment.reloadPage();
                    break;
                case 8987:
                    // obj must be a CommandAction. After a completed non-READ action or a failed
                    // READ the next queued command is started; successful READ actions do not
                    // advance the queue here.
                    CommandAction action = (CommandAction) message.obj;
                    if (!action.action.equals(CommandAction.actionType.READ) || !action.isSuccess)
                        theFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(theFragment.uiHandler);
                    break;
                case 4334:
                    // obj is a Bundle; one without KEY_CHAR_UUID (a BTT's data) matches no case.
                    // A null bundle is logged and ignored.
                    Bundle arg = (Bundle) message.obj;
                    if (arg == null) {
                        Log.e(TAG, "arg == null");
                        break;
                    }

                    String CharUUID = arg.getString("KEY_CHAR_UUID", "");
                    switch (CharUUID) {
                        case "FF82":
                            Log.e(TAG, "FF82");
                            // Only the first FF82 result after a confirmed reset has an effect:
                            // the flag is cleared, and 300 ms later the device is disconnected if
                            // it is still connected.
                            if (theFragment.reset) {
                                theFragment.reset = false;
                                theFragment.uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (theFragment.CurrentDevice.isConnected())
                                            theFragment.CurrentDevice.disconnect();
                                    }
                                }, 300);
                            }
                            break;
                    }
                    break;
            }
        }
    }
}
