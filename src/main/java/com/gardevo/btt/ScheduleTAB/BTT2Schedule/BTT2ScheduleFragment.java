/*
 * Shows the two-zone watering schedule of one BTT2 controller, starts and stops manual, auto and
 * run-all watering, and keeps the screen in step with the device. Each device action calls
 * endActions on the command handler, queues reads or writes, then posts sendRunnable so
 * startActions runs from uiHandler. UIHandler takes both click codes and device messages; replies
 * are stored through DBHandler and advance the queue with doNextCommand. After the first read ends
 * with FF8D, checkOfflineSettings may push settings saved while disconnected, then
 * checkHistoryData fetches zone history. FF8A and FF8F run reports drive the progress bars and
 * running flags.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.BTT2;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.DataReceviedHandlerBTT2;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.Dialog.MyDialogSelectTime;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.MyBTTsTAB.Bean.ModelBean;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Bean.BTT2ScheduleListStation;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Interface.BTT2ScheduleInterface;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.ManualRun.ZoneSelectionFragment;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Model.BTT2ScheduleModel;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.BTT2ScheduleStationChildFragment;
import com.gardevo.btt.SettingsTAB.BTT2Settings.BTT2ControllerSettingsFragment;
import com.gardevo.btt.SettingsTAB.BttSettingsFragment;
import com.gardevo.btt.SystemStatusBarController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Gets station row callbacks through BTT2ScheduleInterface.OnStationClick and status bar and FAB
 * clicks through View.OnClickListener. Click handlers only post codes to uiHandler, so the real
 * work runs later in UIHandler.handleMessage.
 */
public class BTT2ScheduleFragment extends Fragment implements BTT2ScheduleInterface.OnStationClick, View.OnClickListener {
    private final static String TAG = "BTT2ScheduleFragment";
    /**
     * Message code that asks for one zone's history. arg1 carries the zone index (0 or 1), and
     * handleMessage passes it to getZoneHistory.
     */
    private static final int GET_DATA = 44;
    /**
     * Message code sent after a zone history reply. arg1 carries the zone index passed to
     * setZoneHistoryResponse.
     */
    private static final int SET_RESPONSE = 55;
    /**
     * The four click codes share uiHandler's what-space with the device codes 8987, 4334 and 888
     * and the history codes 44 and 55, so any new code must differ from all of these.
     */
    private static final int DEVICE_NAME_CLICKED = 0;
    private static final int FAB_CLICKED = 1;
    private static final int MORE_CLICKED = 2;
    private static final int SETTING_CLICKED = 3;
    private ListView schedule_list;
    private ImageView btt2_fab_iv;
    private DeviceHandler mDeviceHandler;
    private BLEDevice CurrentDevice;
    private Handler dataHandler;
    private DBHandler mDBhandler;
    private BTT2ScheduleModel btt2ScheduleModel;
    private String current_address;
    /**
     * True from the moment setCurrentDevice queues the first read of a connected device until the
     * read, offline check and history step finish. While true, FF82 replies do not start the
     * history check, and FF8D replies run the offline check instead of only refreshing.
     */
    private boolean isReading = false;
    /**
     * Set when the user accepts the offline-settings dialog. The next FF8D reply then ends the
     * read and moves to history, instead of running checkOfflineSettings again on the values that
     * were just written.
     */
    private boolean offlineSetting = false;
    private Context context;
    /**
     * Length in seconds of the run shown on each zone's bar. FF8A/FF8F compare a reported time
     * against these to decide between completed and running, and setZoneManualInfoRunning uses
     * them as the bar maximum.
     */
    private int zone1_total_sec = 0, zone2_total_sec = 0;
    /**
     * Manual flags are set by ManualTime and ExtManualTime reports, auto flags by the timer and
     * cycling reports. selectTime reads them to offer a stop dialog instead of a time picker, and
     * a completion report clears both flags of that zone.
     */
    private boolean isZone1ManualRunning = false, isZone2ManualRunning = false, isZone1AutoRunning = false, isZone2AutoRunning = false;
    /**
     * Picks the FAB image (stop or play) and what a FAB tap does. It is set by a run-all start or
     * a RunAllTime report, and cleared by a run-all stop, a run-all completion or a non-run-all
     * zone 1 report.
     */
    private boolean isRunAll = false;
    /**
     * Holds the run-all length in seconds, written when a run-all is started.
     */
    private int runAllTotal = 0;
    /**
     * Whether the device reports pending history for each zone. Both are set from the B12/B13
     * values of each FF82 reply, and cleared by the FF89 and FF8E replies.
     */
    private boolean zone1History = false, zone2History = false;
    /**
     * Worked out from the zone B12/B13 values on every FF82 reply, together with the history
     * flags.
     */
    private boolean zone1TimerConfliction = false, zone2TimerConfliction = false;
    private boolean zone1CyclingConfliction = false, zone2CyclingConfliction = false;
    /**
     * Reset to null each time a device is chosen.
     */
    private BTT2.ZoneNotifyType z1PreviouslyType = null, z2PreviouslyType = null;
    private Runnable RssiRunnable;
    private SystemStatusBarController systemStatusBarController;
    private TextView main_title;
    private TextView sub_title;
    /**
     * Created at field setup, so it exists before onCreateView's call chain posts sendRunnable.
     * The same handler receives click codes, device results and messages from child fragments.
     */
    private UIHandler uiHandler = new UIHandler(this);
    /**
     * Posted instead of called, so startActions runs after the current message or click has
     * finished and every command queued before the post is in place.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };
    /**
     * Given to child fragments so they can install their own handler as dataHandler. While
     * dataHandler is set, data messages are forwarded to it, and most reply cases below stop
     * calling doNextCommand.
     */
    private FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface = new FragmentInterface.setFragmentHandlerInterface() {
        @Override
        public void setHandler(Handler handler) {
            dataHandler = handler;
        }
    };
    /**
     * Set by checkOfflineSettings when the stored suspend value differs from the device's. The
     * dialog's Yes path reads and clears it to save a suspend revert date.
     */
    boolean setSuspend = false;

    /**
     * Must run after setCurrentDevice, because BTT2ScheduleModel is built with the chosen
     * CurrentDevice and its adapter is attached to the list here.
     */
    private void initUI(View v) {
        systemStatusBarController = new SystemStatusBarController(v);
        systemStatusBarController.setOnClickListener(this);

        main_title = (TextView) v.findViewById(R.id.main_title);
        sub_title = (TextView) v.findViewById(R.id.sub_title);

        btt2_fab_iv = (ImageView) v.findViewById(R.id.btt2_fab_iv);

        schedule_list = (ListView) v.findViewById(R.id.btt2_schedule_list);
        // A null divider removes the lines between station rows.
        schedule_list.setDivider(null);

        btt2ScheduleModel = new BTT2ScheduleModel(this, CurrentDevice);
        schedule_list.setAdapter(btt2ScheduleModel.scheduleListAdapter);
    }

    /**
     * The address is stored under "PARAM_ADDRESS" and read back in onCreate. Creating the fragment
     * this way keeps it when Android re-creates the fragment.
     */
    public static BTT2ScheduleFragment newInstance(String address) {
        BTT2ScheduleFragment fragment = new BTT2ScheduleFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android re-creates fragments through this public no-argument constructor, so state must come
     * from the arguments bundle and not from constructor parameters.
     */
    public BTT2ScheduleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, current_address stays null.
        if (getArguments() != null) {
            current_address = getArguments().getString("PARAM_ADDRESS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. The activity must route messages to uiHandler before
        // setCurrentDevice queues reads. CurrentDevice must exist before initUI builds the model.
        // loadDevice needs the views that initUI finds.
        View rootView = inflater.inflate(R.layout.fragment_btt2_schedule, container, false);
        context = getContext();
        setUIHandler();
        mDeviceHandler = DeviceHandler.instance();
        mDBhandler = DBHandler.Instance();
        setCurrentDevice(current_address);
        initUI(rootView);
        loadDevice(CurrentDevice);
        return rootView;
    }

    /**
     * Registers uiHandler with the activity, which must implement setFragmentHandlerInterface. If
     * the cast fails, the exception is only logged. Clearing dataHandler stops data from being
     * forwarded to a child that registered earlier.
     */
    public void setUIHandler() {
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getActivity()).setHandler(uiHandler);
            dataHandler = null;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Clears all run, history and conflict state, so nothing from the previously shown device
     * remains. Only the first connected device is checked. If its address matches, it is read
     * live. In every other case, the device is rebuilt from the database and no commands are
     * queued.
     */
    private void setCurrentDevice(String mac_address) {
        zone1_total_sec = 0;
        zone2_total_sec = 0;
        isZone1ManualRunning = false;
        isZone2ManualRunning = false;
        isZone1AutoRunning = false;
        isZone2AutoRunning = false;
        isRunAll = false;
        zone1History = false;
        zone2History = false;
        zone1TimerConfliction = false;
        zone2TimerConfliction = false;
        zone1CyclingConfliction = false;
        zone2CyclingConfliction = false;
        z1PreviouslyType = null;
        z2PreviouslyType = null;
        if (mDeviceHandler.getConnectedDevices().size() > 0) {
            CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
            if (mac_address.equals(CurrentDevice.getAddress())) {
                // The reads queued below end with an FF8D reply. UIHandler uses that reply, while
                // isReading is set, to go on to the offline check and history.
                isReading = true;
                Common.showProgress(getActivity());
                // Ends the handler's current action run before the new read commands are queued.
                CurrentDevice.getCommandHandlerBTT2().endActions();
                CurrentDevice.getCommandHandlerBTT2().getModeStateInfo();
                CurrentDevice.getCommandHandlerBTT2().getZoneConflictionAndInterval();
                CurrentDevice.getCommandHandlerBTT2().getZoneInfo(2);
                CurrentDevice.getCommandHandlerBTT2().getZoneTimerInfo(2);
                CurrentDevice.getCommandHandlerBTT2().getZoneCyclingInfo(2);
                // The queued reads start only when this runnable runs on uiHandler.
                uiHandler.post(sendRunnable);
            } else {
                CurrentDevice = mDBhandler.getBLEDevice(context, mac_address);
            }
        } else
            CurrentDevice = mDBhandler.getBLEDevice(context, mac_address);
        // Makes the choice visible to other code through DeviceHandler's CurrentDevice field.
        mDeviceHandler.CurrentDevice = CurrentDevice;
    }

    /**
     * Entry point used after the device picker. It resets state and may queue reads for a
     * connected device, then redraws the title, status and schedule.
     */
    public void loadDeviceByAddress(String mac_address) {
        setCurrentDevice(mac_address);
        loadDevice(CurrentDevice);
    }

    /**
     * A connected device shows the title and the run-all FAB and gets a green dot. A disconnected
     * one hides both and gets a red dot. In both cases the schedule list is rebuilt, and the total
     * seconds returned by reloadSchedule become the title text.
     */
    private void loadDevice(BLEDevice device) {
        loadTitleDeviceName(device);
        if (device.isConnected()) {
            main_title.setVisibility(View.VISIBLE);
            btt2_fab_iv.setVisibility(View.VISIBLE);
            // The FAB listener is attached only for a connected device. When disconnected the FAB
            // is hidden, so it cannot be tapped.
            btt2_fab_iv.setOnClickListener(this);
            Glide.with(this).load(R.drawable.ic_greendot).into(systemStatusBarController.system_status_connected_dot_IV);
        } else {
            main_title.setVisibility(View.GONE);
            btt2_fab_iv.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.ic_reddoc).into(systemStatusBarController.system_status_connected_dot_IV);
        }
        loadWateringTime(btt2ScheduleModel.reloadSchedule(device));
    }

    /**
     * Each click is turned into a uiHandler message, so the handling runs after the click event
     * returns. IDs not listed here are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.system_status_device_RL:
                uiHandler.obtainMessage(DEVICE_NAME_CLICKED).sendToTarget();
                break;
            case R.id.btt2_fab_iv:
                uiHandler.obtainMessage(FAB_CLICKED).sendToTarget();
                break;
            case R.id.system_status_info_IV:
                uiHandler.obtainMessage(SETTING_CLICKED).sendToTarget();
                break;
        }
    }

    /**
     * Marks a zone's run as finished: the state becomes COMPLETE, the progress and bar return to
     * zero, the time text shows zero formatted, and the progress layout is hidden.
     */
    private void setZoneManualInfoComplete(ManualRunInfo info) {
        info.setManualRunState(ManualRunInfo.ManualRunState.COMPLETE);
        info.setProgress(0);
        info.getProgressBar().setProgress(0);
        info.getmStartText().setText(Common.secToTimeStr(info.getProgress()));
        info.getmRelativeLayout().setVisibility(View.GONE);
    }

    /**
     * The bar's maximum is the run length and its value is total minus the reported time. For
     * example, total 600 and now 450 give progress 150, and the text shows 150 seconds formatted
     * by secToTimeStr. invalidate makes the bar redraw at once.
     */
    private void setZoneManualInfoRunning(ManualRunInfo info, int total, int now) {
        info.setManualRunState(ManualRunInfo.ManualRunState.RUNNING);
        info.getmRelativeLayout().setVisibility(View.VISIBLE);
        info.setMaxValue(total);
        info.setProgress(total - now);
        info.getProgressBar().setProgress(info.getProgress());
        info.getProgressBar().invalidate();
        info.getmStartText().setText(Common.secToTimeStr(info.getProgress()));
    }

    /**
     * Tapping a zone image does nothing while the device is disconnected. Otherwise it opens the
     * stop dialog or time picker through selectTime.
     */
    @Override
    public void OnImageClick(int position, View view) {
        Log.e(TAG, "OnImageClick " + position);
        if (CurrentDevice.isConnected())
            selectTime(position);
    }

    /**
     * The row position goes in arg1 and reaches TurnToStation through the MORE_CLICKED case.
     */
    @Override
    public void OnMoreClick(int position, View view) {
        Log.e(TAG, "OnMoreClick position:" + position);
        uiHandler.obtainMessage(MORE_CLICKED, position, 0).sendToTarget();
    }

    @Override
    public void OnStationSelectionClick(int position, View view) {
        Log.e(TAG, "OnStationSelectionClick position:" + position);
    }

    /**
     * Polls signal strength every second and picks a bar icon from the absolute RSSI. For example,
     * -80 becomes 80, fails the test for less than 70, passes the test for less than 85, and shows
     * ic_status_3. Values of 110 or more show ic_status_0. The _rtl images are chosen when the
     * isRtl resource is true.
     */
    private void StartRssi() {
        RssiRunnable = new Runnable() {
            @Override
            public void run() {
                // A throw anywhere before the re-post, for example when getActivity returns null,
                // skips the re-post, so the polling stops at that point.
                try {
                    CurrentDevice.openRSSI();
                    boolean isRTL = getResources().getBoolean(R.bool.isRtl);
                    int rssi = Math.abs(CurrentDevice.getRSSI());
                    if (rssi < 70) {
                        if (isRTL)
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_4_rtl).into(systemStatusBarController.system_status_signal_IV);
                        else
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_4).into(systemStatusBarController.system_status_signal_IV);
                    } else if (rssi < 85) {
                        if (isRTL)
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_3_rtl).into(systemStatusBarController.system_status_signal_IV);
                        else
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_3).into(systemStatusBarController.system_status_signal_IV);
                    } else if (rssi < 95) {
                        if (isRTL)
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_2_rtl).into(systemStatusBarController.system_status_signal_IV);
                        else
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_2).into(systemStatusBarController.system_status_signal_IV);
                    } else if (rssi < 110) {
                        if (isRTL)
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_1_rtl).into(systemStatusBarController.system_status_signal_IV);
                        else
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_1).into(systemStatusBarController.system_status_signal_IV);
                    } else {
                        if (isRTL)
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_0_rtl).into(systemStatusBarController.system_status_signal_IV);
                        else
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_0).into(systemStatusBarController.system_status_signal_IV);
                    }
                    Log.e("RSSI VALUE IS", "-->" + rssi);
                    // Re-posts itself, so the poll repeats every 1000 ms for as long as no
                    // exception occurs.
                    uiHandler.postDelayed(this, 1000);
                } catch(Throwable t) {
                }
            }
        };
        // The first poll runs one second after StartRssi.
        uiHandler.postDelayed(RssiRunnable, 1000);
    }

    /**
     * Shows the level as text and picks an icon. Above 75 gives ic_battery_100, 51 to 75 gives
     * ic_battery_75, and 26 to 50 gives ic_battery_50. Every value of 25 or less gives
     * ic_battery_25, so a value of 60 shows the 75 image.
     */
    private void SetBatteryValue(int value) {
        systemStatusBarController.system_status_battery_TV.setText("" + value);
        // The text is set before this check, so it still updates without an activity. Only the
        // Glide image load needs the activity context.
        if (getActivity() == null) return;
        if (value > 75) {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_100).into(systemStatusBarController.system_status_battery_IV);
        } else if (value > 50) {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_75).into(systemStatusBarController.system_status_battery_IV);
        } else if (value > 25) {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_50).into(systemStatusBarController.system_status_battery_IV);
        } else if (value > 20) {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_25).into(systemStatusBarController.system_status_battery_IV);
        } else if (value <= 20) {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_25).into(systemStatusBarController.system_status_battery_IV);
        } else if (value <= 10) {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_25).into(systemStatusBarController.system_status_battery_IV);
        } else if (value <= 5) {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_25).into(systemStatusBarController.system_status_battery_IV);
        }
    }

    /**
     * Starts the handler's queued commands and reports their progress to uiHandler. This is where
     * the 8987 and 4334 messages handled below come from.
     */
    private void SendCommand() {
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }

    /**
     * Uses the activity's application context, so it must only be called while the fragment is
     * attached.
     */
    private void setFabImage() {
        if (isRunAll)
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_fab_stop).into(btt2_fab_iv);
        else
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_fab_play).into(btt2_fab_iv);
    }

    /**
     * Opens the station detail page. Position 0 passes zone 1's R2 setting, and any other position
     * passes zone 2's. The child gets the handler-registration callback so it can take data
     * messages, and gets uiHandler as its back handler so it can post messages to this fragment.
     */
    private void TurnToStation(int position) {
        BTT2ScheduleStationChildFragment myFragment = BTT2ScheduleStationChildFragment.newInstance(CurrentDevice.getAddress(), position,
                position == 0 ? CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_R2") : CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_R2"));
        myFragment.setHandler(setFragmentHandlerInterface);
        myFragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, myFragment, BTT2ScheduleStationChildFragment.class.getSimpleName());
    }

    /**
     * A null zone 1 manual setting means the zone settings have not been read yet, so the
     * selection page is not opened. Both totals are recomputed from the stored manual times, so
     * the page opens with the current defaults and running states.
     */
    private void TurnToZoneSelection() {
        if (CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_MANUAL") == null) return;
        zone1_total_sec = Common.getTotalSec(CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_MANUAL"));
        zone2_total_sec = Common.getTotalSec(CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_MANUAL"));
        ZoneSelectionFragment myFragment = ZoneSelectionFragment.newInstance(current_address, isZone1ManualRunning, isZone2ManualRunning,
                zone1_total_sec, zone2_total_sec, isRunAll);
        myFragment.setHandler(setFragmentHandlerInterface);
        myFragment.setTimeSelectionInterface(new FragmentInterface.timeSelection() {
            @Override
            public void OnTimeSelected(int position, String hour, String minute, String second) {
                Log.e(TAG, "Position:" + position + " Hour:" + hour + " Minute:" + minute + " Second:" + second);
                // Two back-stack entries are popped at once before acting, so the selection
                // screens are closed before the commands are queued.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                // The literal hour "stop" is a signal from the selection page, not a number. It
                // routes to stopManualRunTask, where position 2 means stop run-all.
                if (hour.equals("stop"))
                    stopManualRunTask(position);
                else {
                    // positions other than zone 1 (0) and zone 2 (1) mean "run all" (2)
                    if (position == 0 || position == 1)
                        addManualRunTask(position, hour, minute, second);
                    else
                        addManualRunTask(2, hour, minute, second);
                }
            }
        });
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, myFragment, ZoneSelectionFragment.class.getSimpleName());
    }

    private void gotoBttSetting() {
        BttSettingsFragment myFragment = BttSettingsFragment.newInstance(current_address);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, myFragment, BttSettingsFragment.class.getSimpleName());
    }

    /**
     * Opens the BTT2 controller settings for the same address; SETTING_CLICKED leads here.
     */
    private void gotoControllerSetting() {
        BTT2ControllerSettingsFragment myFragment = BTT2ControllerSettingsFragment.newInstance(current_address);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, myFragment, BTT2ControllerSettingsFragment.class.getSimpleName());
    }

    /**
     * With fewer than two known devices there is nothing to switch to, so no dialog opens. The
     * device list is kept final because the dialog callback looks it up by the clicked position.
     */
    private void selectDevice() {
        final List<ModelBean> mModelData = new ArrayList<>();
        List<BLEDevice> mBleDevices = mDeviceHandler.getAllDevices(context);
        if (mBleDevices.size() < 2) return;
        for (BLEDevice liveData : mBleDevices) {
            ModelBean mModelBean = new ModelBean();
            mModelBean.Device = liveData;
            mModelBean.MacAddress = liveData.getAddress();
            mModelBean.ModeText = liveData.getDisplayName(context);
            mModelData.add(mModelBean);
        }
        DialogHandler.SelectDevice(context, mModelData, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.e(TAG, "Clicked : " + mModelData.get(position).ModeText);
                // The name is set at once, and loadDeviceByAddress sets it again through
                // loadTitleDeviceName once the device is loaded.
                systemStatusBarController.system_status_device_name_TV.setText(mModelData.get(position).ModeText);
                loadDeviceByAddress(mModelData.get(position).MacAddress);
            }
        });
    }

    /**
     * Position 0 means zone 1 and any other position means zone 2. The stored manual time is split
     * into hour, minute and second as the picker's defaults. A running zone gets a stop dialog,
     * with manual checked before auto. During run-all the dialog stops just this zone. Otherwise
     * the time picker starts a manual run.
     */
    private void selectTime(final int position) {
        int hour, minute, second;
        int[] resut_total_time;
        String zone_manual_test;
        boolean isManualRunning, isAutoRunning;
        String zoneText;
        if (position == 0) {
            zone_manual_test = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_MANUAL");
            isManualRunning = isZone1ManualRunning;
            isAutoRunning = isZone1AutoRunning;
            zoneText = String.format(getString(R.string.Zone), "1");
        } else {
            zone_manual_test = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_MANUAL");
            isManualRunning = isZone2ManualRunning;
            isAutoRunning = isZone2AutoRunning;
            zoneText = String.format(getString(R.string.Zone), "2");
        }
        resut_total_time = Common.secToTimeArray(Common.getTotalSec(zone_manual_test));
        hour = resut_total_time[0];
        minute = resut_total_time[1];
        second = resut_total_time[2];
        if (isManualRunning || isAutoRunning) {
            String mString = "";
            if (isManualRunning)
                mString = String.format(getString(R.string.Are_you_sure_you_want_to_stop_Manual_Run), zoneText);
            else
                mString = String.format(getString(R.string.Are_you_sure_you_want_to_stop_Auto_Run), zoneText);
            // Captures which kind of run to stop, so the dialog callback calls stopManualRunTask
            // or stopAutoRunTask.
            final boolean isManual = isManualRunning;
            DialogHandler.DialogWithTitleMessage(context, getString(R.string.Stop_Manual_Watering), mString,
                    getString(R.string.stop), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isManual)
                                stopManualRunTask(position);
                            else
                                stopAutoRunTask(position);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    });
        } else {
            if (isRunAll) {
                DialogHandler.DialogWithTitleMessage(context, getString(R.string.Stop_Manual_Watering), "Stop one zone when RunAll.",
                        getString(R.string.stop), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopOneZoneRunAll(position);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                        });
            } else {
                DialogHandler.SelectTime(context, new MyDialogSelectTime.SelectTimeInterface() {
                    @Override
                    public void OnStartClicked(String hour, String minute, String second) {
                        Log.e(TAG, "Position:" + position + " Hour:" + hour + " Minute:" + minute + " " +
                                "Second:" + second);
                        addManualRunTask(position, hour, minute, second);
                    }
                }, hour, minute, second, false);
            }
        }
    }

    /**
     * The strings go through Integer.parseInt, so non-numeric input throws NumberFormatException
     * before any state changes. Zone 0 or 1 sets that row's bar, flag and total. Any other
     * position starts run-all on both rows and sets isRunAll. Only zone1_total_sec gets the
     * run-all length, because FF8A RunAllTime reports feed both bars from zone 1's total.
     */
    private void addManualRunTask(int position, String hour, String minute, String second) {
        int hr_number, min_number, sec_number;
        hr_number = Integer.parseInt(hour);
        min_number = Integer.parseInt(minute);
        sec_number = Integer.parseInt(second);

        if (position == 0) {
            ((BTT2ScheduleListStation) btt2ScheduleModel.scheduleListAdapter.getModelData().get(position)).manualRunInfo.setMaxValue(Common.getTotalSec(hr_number, min_number, sec_number));
            ((BTT2ScheduleListStation) btt2ScheduleModel.scheduleListAdapter.getModelData().get(position)).manualRunInfo.setProgress(0);
            // The manual-on value is set before the device confirms it. The next FF82 reply
            // overwrites it with the device's own state.
            CurrentDevice.getBtt2Settings().zone1_manual_on = BTT2.getOnOffStr(true);
            isZone1ManualRunning = true;
            zone1_total_sec = Common.getTotalSec(hr_number, min_number, sec_number);
        } else if (position == 1) {
            ((BTT2ScheduleListStation) btt2ScheduleModel.scheduleListAdapter.getModelData().get(position)).manualRunInfo.setMaxValue(Common.getTotalSec(hr_number, min_number, sec_number));
            ((BTT2ScheduleListStation) btt2ScheduleModel.scheduleListAdapter.getModelData().get(position)).manualRunInfo.setProgress(0);
            CurrentDevice.getBtt2Settings().zone2_manual_on = BTT2.getOnOffStr(true);
            isZone2ManualRunning = true;
            zone2_total_sec = Common.getTotalSec(hr_number, min_number, sec_number);
        } else {
            ((BTT2ScheduleListStation) btt2ScheduleModel.scheduleListAdapter.getModelData().get(0)).manualRunInfo.setMaxValue(Common.getTotalSec(hr_number, min_number, sec_number));
            ((BTT2ScheduleListStation) btt2ScheduleModel.scheduleListAdapter.getModelData().get(1)).manualRunInfo.setMaxValue(Common.getTotalSec(hr_number, min_number, sec_number));
            ((BTT2ScheduleListStation) btt2ScheduleModel.scheduleListAdapter.getModelData().get(0)).manualRunInfo.setProgress(0);
            ((BTT2ScheduleListStation) btt2ScheduleModel.scheduleListAdapter.getModelData().get(1)).manualRunInfo.setProgress(0);
            CurrentDevice.getBtt2Settings().zone1_manual_on = BTT2.getOnOffStr(true);
            CurrentDevice.getBtt2Settings().zone2_manual_on = BTT2.getOnOffStr(true);
            isRunAll = true;
            zone1_total_sec = Common.getTotalSec(hr_number, min_number, sec_number);
            runAllTotal = Common.getTotalSec(hr_number, min_number, sec_number);
        }
        // The adapter redraws the bars from their new maximum and zero progress before any device
        // reply arrives.
        btt2ScheduleModel.scheduleListAdapter.notifyDataSetChanged();
        CurrentDevice.getCommandHandlerBTT2().endActions();
        // The run time is written before the mode state, so the zone switches on with the new
        // length.
        CurrentDevice.getCommandHandlerBTT2().setZoneManualTime(context, position, hr_number, min_number, sec_number);
        if (position == 0 || position == 1) {
            CurrentDevice.getCommandHandlerBTT2().setModeState_ManualOnOff(position, true);
        } else {
            // The FAB changes to the stop image at once, because isRunAll was set above.
            setFabImage();
            CurrentDevice.getCommandHandlerBTT2().setModeState_RunAll(context, current_address, true, hr_number, min_number, sec_number);
        }
        // The queued writes start only when this runnable runs.
        uiHandler.post(sendRunnable);
    }

    /**
     * For zone 0 or 1, only a manual-off command is queued, and the running flags stay set until a
     * completion report arrives. Any other position stops run-all: isRunAll is cleared and the FAB
     * changes at once, and the time fields are sent as zero.
     */
    private void stopManualRunTask(int position) {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        if (position == 0 || position == 1) {
            CurrentDevice.getCommandHandlerBTT2().setModeState_ManualOnOff(position, false);
        } else {
            isRunAll = false;
            setFabImage();
            CurrentDevice.getCommandHandlerBTT2().setModeState_RunAll(context, current_address, false, 0, 0, 0);
        }
        uiHandler.post(sendRunnable);
    }

    /**
     * Only positions 0 and 1 queue an auto-run-off. For any other position sendRunnable is still
     * posted, but nothing new is queued.
     */
    private void stopAutoRunTask(int position) {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        if (position == 0 || position == 1) {
            CurrentDevice.getCommandHandlerBTT2().setModeState_AutoRunOff(position);
        }
        uiHandler.post(sendRunnable);
    }

    /**
     * Stops a single zone while run-all continues. Positions other than 0 and 1 queue nothing.
     */
    private void stopOneZoneRunAll(int position) {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        if (position == 0 || position == 1) {
            CurrentDevice.getCommandHandlerBTT2().setModeState_StopOneZoneRunAll(context, current_address, position);
        }
        uiHandler.post(sendRunnable);
    }

    /**
     * An empty nickname hides the nickname line and shows only the local name. Otherwise both
     * lines are shown, with the nickname above the local name.
     */
    private void loadTitleDeviceName(BLEDevice device) {
        if (device.getBTTNickname(context).equals("")) {
            systemStatusBarController.system_status_nickname_name_TV.setVisibility(View.GONE);
            systemStatusBarController.system_status_device_name_TV.setVisibility(View.VISIBLE);
            systemStatusBarController.system_status_device_name_TV.setText(device.getLocalName());
        } else {
            systemStatusBarController.system_status_nickname_name_TV.setVisibility(View.VISIBLE);
            systemStatusBarController.system_status_device_name_TV.setVisibility(View.VISIBLE);
            systemStatusBarController.system_status_nickname_name_TV.setText(device.getBTTNickname(context));
            systemStatusBarController.system_status_device_name_TV.setText(device.getLocalName());
        }
    }

    /**
     * A total of zero is written directly as "0" plus the min string. Any other value is formatted
     * by secToIntervalTime.
     */
    private void loadWateringTime(int totalSec) {
        if (totalSec == 0) {
            main_title.setText("0 " + getString(R.string.min));
        } else
            main_title.setText(Common.secToIntervalTime(context, totalSec));
    }

    /**
     * Compares the device values just read with values saved while disconnected, and queues a
     * write for each difference. An empty btt_state means nothing was saved, so the read finishes
     * and history is checked. The user then confirms or cancels the queued writes.
     */
    private void checkOfflineSettings() {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        String suspend_now, zone1_R1_now, zone1_R2_now, zone2_R1_now, zone2_R2_now;
        String zone1_timer_now, zone1_cycling_now, zone1_manual_now, zone1_ext_manual_now;
        String zone2_timer_now, zone2_cycling_now, zone2_manual_now, zone2_ext_manual_now;
        boolean needSetting = false;

        // These current values come from the read that has just ended with FF8D.
        suspend_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_SUSPEND_WATERING");
        zone1_R1_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_R1");
        zone1_R2_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_R2");
        zone2_R1_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_R1");
        zone2_R2_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_R2");
        zone1_timer_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_HEX_STR");
        zone1_cycling_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR");
        zone1_manual_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_MANUAL");
        zone1_ext_manual_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_EXT_MANUAL");
        zone2_timer_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_HEX_STR");
        zone2_cycling_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR");
        zone2_manual_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_MANUAL");
        zone2_ext_manual_now = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_EXT_MANUAL");

        HashMap<String, String> mData = mDBhandler.getBTT2DisconnectSettingsData(context, CurrentDevice.getAddress());
        if (mData.get("btt_state").equals("")) {
            isReading = false;
            Common.dismissProgress();
            checkHistoryData();
            return;
        }
        // An empty write_state skips the mode-state comparison, but the zone, timer and cycling
        // columns are still compared.
        String write_state = mData.get("write_state");
        if (!write_state.equals("")) {
            Bundle stateBundle = DataReceviedHandlerBTT2.receiveFF83(new Bundle(), write_state);
            String suspend_res = stateBundle.getString("KEY_SUSPEND_WATERING");
            String zone1_S1_res = stateBundle.getString("KEY_ZONE1_S1");
            String zone1_S2_res = stateBundle.getString("KEY_ZONE1_S2");
            String zone2_S1_res = stateBundle.getString("KEY_ZONE2_S1");
            String zone2_S2_res = stateBundle.getString("KEY_ZONE2_S2");

            // Any difference in suspend or the four zone R values queues a single mode-state write
            // built from the stored values. Only a suspend difference sets setSuspend.
            if (!suspend_now.equals(suspend_res) || !zone1_R1_now.equals(zone1_S1_res) || !zone1_R2_now.equals(zone1_S2_res)
                    || !zone2_R1_now.equals(zone2_S1_res) || !zone2_R2_now.equals(zone2_S2_res)) {
                needSetting = true;
                if (!suspend_now.equals(suspend_res)) {
                    setSuspend = true;
                }
                String hex_str = BTT2.FF83("01", suspend_res, zone1_S1_res, zone1_S2_res, "00", zone2_S1_res, zone2_S2_res,
                        "00", "00", "00", "00", "00");
                CurrentDevice.getCommandHandlerBTT2().setModeState(hex_str);
            }
        }

        // Each zone 1 field that differs queues its own setZone1State write. Each write carries
        // all four stored values and a different ZoneWIndex, so up to four writes may be queued.
        Bundle zone1Bundle = DataReceviedHandlerBTT2.receiveFF86FF8B(new Bundle(), mData.get("z1_state"));
        String zone1_timer_res = zone1Bundle.getString("KEY_ZONE1_TIMER_HEX_STR");
        String zone1_cycling_res = zone1Bundle.getString("KEY_ZONE1_CYCLING_HEX_STR");
        String zone1_manual_res = zone1Bundle.getString("KEY_ZONE1_MANUAL");
        String zone1_ext_manual_res = zone1Bundle.getString("KEY_ZONE1_EXT_MANUAL");
        if (!zone1_timer_now.equals(zone1_timer_res)) {
            needSetting = true;
            String hex_str = BTT2.FF86FF8B(BTT2.ZoneWIndex.WriteTimer, zone1_timer_res, zone1_cycling_res, zone1_manual_res, zone1_ext_manual_res);
            CurrentDevice.getCommandHandlerBTT2().setZone1State(hex_str);
        }
        if (!zone1_cycling_now.equals(zone1_cycling_res)) {
            needSetting = true;
            String hex_str = BTT2.FF86FF8B(BTT2.ZoneWIndex.WriteCycling, zone1_timer_res, zone1_cycling_res, zone1_manual_res, zone1_ext_manual_res);
            CurrentDevice.getCommandHandlerBTT2().setZone1State(hex_str);
        }
        if (!zone1_manual_now.equals(zone1_manual_res)) {
            needSetting = true;
            String hex_str = BTT2.FF86FF8B(BTT2.ZoneWIndex.Manual, zone1_timer_res, zone1_cycling_res, zone1_manual_res, zone1_ext_manual_res);
            CurrentDevice.getCommandHandlerBTT2().setZone1State(hex_str);
        }
        if (!zone1_ext_manual_now.equals(zone1_ext_manual_res)) {
            needSetting = true;
            String hex_str = BTT2.FF86FF8B(BTT2.ZoneWIndex.ExtManual, zone1_timer_res, zone1_cycling_res, zone1_manual_res, zone1_ext_manual_res);
            CurrentDevice.getCommandHandlerBTT2().setZone1State(hex_str);
        }

        // the stored zone 2 data is read back under the zone 1 keys
        Bundle zone2Bundle = DataReceviedHandlerBTT2.receiveFF86FF8B(new Bundle(), mData.get("z2_state"));
        String zone2_timer_res = zone2Bundle.getString("KEY_ZONE1_TIMER_HEX_STR");
        String zone2_cycling_res = zone2Bundle.getString("KEY_ZONE1_CYCLING_HEX_STR");
        String zone2_manual_res = zone2Bundle.getString("KEY_ZONE1_MANUAL");
        String zone2_ext_manual_res = zone2Bundle.getString("KEY_ZONE1_EXT_MANUAL");
        // Zone 2 follows the same rule as zone 1, with setZone2State for each field that differs.
        if (!zone2_timer_now.equals(zone2_timer_res)) {
            needSetting = true;
            String hex_str = BTT2.FF86FF8B(BTT2.ZoneWIndex.WriteTimer, zone2_timer_res, zone2_cycling_res, zone2_manual_res, zone2_ext_manual_res);
            CurrentDevice.getCommandHandlerBTT2().setZone2State(hex_str);
        }
        if (!zone2_cycling_now.equals(zone2_cycling_res)) {
            needSetting = true;
            String hex_str = BTT2.FF86FF8B(BTT2.ZoneWIndex.WriteCycling, zone2_timer_res, zone2_cycling_res, zone2_manual_res, zone2_ext_manual_res);
            CurrentDevice.getCommandHandlerBTT2().setZone2State(hex_str);
        }
        if (!zone2_manual_now.equals(zone2_manual_res)) {
            needSetting = true;
            String hex_str = BTT2.FF86FF8B(BTT2.ZoneWIndex.Manual, zone2_timer_res, zone2_cycling_res, zone2_manual_res, zone2_ext_manual_res);
            CurrentDevice.getCommandHandlerBTT2().setZone2State(hex_str);
        }
        if (!zone2_ext_manual_now.equals(zone2_ext_manual_res)) {
            needSetting = true;
            String hex_str = BTT2.FF86FF8B(BTT2.ZoneWIndex.ExtManual, zone2_timer_res, zone2_cycling_res, zone2_manual_res, zone2_ext_manual_res);
            CurrentDevice.getCommandHandlerBTT2().setZone2State(hex_str);
        }

        // The timer and cycling schedules are compared as whole strings between the disconnected
        // column and the main settings column of the same name. A difference queues the saved
        // string unchanged.
        String new_zone1_timer = mData.get("z1_timer_settings");
        String old_zone1_timer = mDBhandler.getBTT2SettingsColumnData(context, CurrentDevice.getAddress(), "z1_timer_settings");
        if (!new_zone1_timer.equals(old_zone1_timer)) {
            needSetting = true;
            CurrentDevice.getCommandHandlerBTT2().setZone1Timer(new_zone1_timer);
        }
        String new_zone1_cycling = mData.get("z1_cycling_settings");
        String old_zone1_cycling = mDBhandler.getBTT2SettingsColumnData(context, CurrentDevice.getAddress(), "z1_cycling_settings");
        if (!new_zone1_cycling.equals(old_zone1_cycling)) {
            needSetting = true;
            CurrentDevice.getCommandHandlerBTT2().setZone1Cycling(new_zone1_cycling);
        }
        String new_zone2_timer = mData.get("z2_timer_settings");
        String old_zone2_timer = mDBhandler.getBTT2SettingsColumnData(context, CurrentDevice.getAddress(), "z2_timer_settings");
        if (!new_zone2_timer.equals(old_zone2_timer)) {
            needSetting = true;
            CurrentDevice.getCommandHandlerBTT2().setZone2Timer(new_zone2_timer);
        }
        String new_zone2_cycling = mData.get("z2_cycling_settings");
        String old_zone2_cycling = mDBhandler.getBTT2SettingsColumnData(context, CurrentDevice.getAddress(), "z2_cycling_settings");
        if (!new_zone2_cycling.equals(old_zone2_cycling)) {
            needSetting = true;
            CurrentDevice.getCommandHandlerBTT2().setZone2Cycling(new_zone2_cycling);
        }

        // The progress spinner is closed before the dialog so the user can answer it. Yes appends
        // a re-read after the queued writes and starts the queue. Cancel calls endActions and
        // never posts sendRunnable. Either choice clears the saved values, so the prompt does not
        // return for the same data.
        if (needSetting) {
            Common.dismissProgress();
            DialogHandler.DialogWithTitleMessage(context, null, "Offline Setting?", getString(R.string.yes), getString(R.string.cancel_uppercased),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.e(TAG, "Offline Setting yes");
                            if (setSuspend) {
                                setSuspend = false;
                                // Saves the start of today, formatted by dateToFormatString, under
                                // SUSPEND_WATERING_KEY, when the suspend value was among the
                                // changes.
                                String revertDate = Common.dateToFormatString(Common.getDayBegin(new Date()));
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SUSPEND_WATERING_KEY", revertDate).apply();
                            }
                            // With isReading still true, the FF8D reply to this re-read takes the
                            // offlineSetting branch, ends the read and moves on to history. The
                            // re-read queues the same reads as setCurrentDevice except
                            // getZoneConflictionAndInterval.
                            offlineSetting = true;
                            CurrentDevice.getCommandHandlerBTT2().getModeStateInfo();
                            CurrentDevice.getCommandHandlerBTT2().getZoneInfo(2);
                            CurrentDevice.getCommandHandlerBTT2().getZoneTimerInfo(2);
                            CurrentDevice.getCommandHandlerBTT2().getZoneCyclingInfo(2);
                            uiHandler.post(sendRunnable);
                            Common.showProgress(getActivity());
                            clearDisconnectSettings();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.e(TAG, "Offline Setting cancel");
                            CurrentDevice.getCommandHandlerBTT2().endActions();
                            clearDisconnectSettings();
                            offlineSetting = false;
                            isReading = false;
                            setSuspend = false;
                            checkHistoryData();
                        }
                    });
        } else {
            // With nothing to write, the read ends here and goes straight to the history check.
            CurrentDevice.getCommandHandlerBTT2().endActions();
            clearDisconnectSettings();
            offlineSetting = false;
            isReading = false;
            Common.dismissProgress();
            checkHistoryData();
        }
    }

    /**
     * Blanks the eight disconnected-setting columns. write_state is not among them, but because
     * btt_state is cleared, the next checkOfflineSettings returns before reading it.
     */
    private void clearDisconnectSettings() {
        mDBhandler.updateBTT2DisconnectSettings(context, CurrentDevice.getAddress(), "btt_state", "");
        mDBhandler.updateBTT2DisconnectSettings(context, CurrentDevice.getAddress(), "btt_nickname", "");
        mDBhandler.updateBTT2DisconnectSettings(context, CurrentDevice.getAddress(), "z1_state", "");
        mDBhandler.updateBTT2DisconnectSettings(context, CurrentDevice.getAddress(), "z1_timer_settings", "");
        mDBhandler.updateBTT2DisconnectSettings(context, CurrentDevice.getAddress(), "z1_cycling_settings", "");
        mDBhandler.updateBTT2DisconnectSettings(context, CurrentDevice.getAddress(), "z2_state", "");
        mDBhandler.updateBTT2DisconnectSettings(context, CurrentDevice.getAddress(), "z2_timer_settings", "");
        mDBhandler.updateBTT2DisconnectSettings(context, CurrentDevice.getAddress(), "z2_cycling_settings", "");
    }

    /**
     * Requests history one zone at a time, zone 1 first. Each request's flag is cleared by its
     * FF89 or FF8E reply.
     */
    private void checkHistoryData() {
        // Zone 1 is asked for first. Each request goes through uiHandler as GET_DATA with the zone
        // in arg1. checkHistoryData is re-entered from FF82 handling once isReading is false, and
        // that is how zone 2 follows.
        if (zone1History) {
            uiHandler.obtainMessage(GET_DATA, 0, -1)
                    .sendToTarget();
        } else if (zone2History) {
            uiHandler.obtainMessage(GET_DATA, 1, -1)
                    .sendToTarget();
        } else {
            Log.e(TAG, "load history data finished");
            // With no history pending, the schedule and the title total are refreshed from the
            // stored settings.
            loadWateringTime(btt2ScheduleModel.reloadSchedule(CurrentDevice));
        }
    }

    /**
     * Replaces the pending actions with a single history read for the zone. Its FF89 or FF8E reply
     * clears that zone's flag.
     */
    private void getZoneHistory(int which_zone) {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().getZoneHistoryData(which_zone);
        uiHandler.post(sendRunnable);
    }

    /**
     * Queued after a history reply arrives, as SET_RESPONSE with the same zone index.
     */
    private void setZoneHistoryResponse(int which_zone) {
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().setZoneHistoryResponse(which_zone);
        uiHandler.post(sendRunnable);
    }

    /**
     * Static, and holding the fragment only weakly, so messages still queued do not keep a
     * destroyed fragment in memory. Once the fragment is collected, messages are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<BTT2ScheduleFragment> mFragment;

        UIHandler(BTT2ScheduleFragment parent) {
            super();
            mFragment = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final BTT2ScheduleFragment mFragment = this.mFragment.get();
            if (mFragment == null) return;
            // arg1 is used only by MORE_CLICKED (row position), GET_DATA and SET_RESPONSE (zone
            // index).
            final int arg = msg.arg1;

            switch (msg.what) {
                case 8987: // command action done
                    CommandAction mCommandAction = (CommandAction) msg.obj;
                    // Successful reads are only logged, because their replies arrive as data
                    // messages that advance the queue. A failed read or any other action advances
                    // the queue here.
                    if (mCommandAction.action.equals(CommandAction.actionType.READ) && mCommandAction.isSuccess) {
                        Log.e(TAG, "CommandHandler.ACTION_DONE " + mCommandAction.characteristic);
                    } else
                        mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                    break;
                // The payload is a Bundle with the reply's characteristic in KEY_CHAR_UUID and its
                // raw value in KEY_HEX_STR. A null payload is logged and dropped.
                case 4334: // data received from the device
                    Bundle myBundle = (Bundle) msg.obj;
                    if (myBundle == null) {
                        Log.e(TAG, "arg == null");
                        return;
                    }
                    // A registered child gets the same object before this fragment handles it, so
                    // both react to every data message.
                    if (mFragment.dataHandler != null)
                        mFragment.dataHandler.obtainMessage(4334, msg.obj).sendToTarget();
                    // Rows 0 and 1 of the adapter must be the zone 1 and zone 2 stations. Every
                    // data message reads both rows, even replies that do not touch them.
                    ManualRunInfo manualRunInfo_Zone1 = ((BTT2ScheduleListStation) mFragment.btt2ScheduleModel.scheduleListAdapter.getModelData().get(0)).manualRunInfo;
                    ManualRunInfo manualRunInfo_Zone2 = ((BTT2ScheduleListStation) mFragment.btt2ScheduleModel.scheduleListAdapter.getModelData().get(1)).manualRunInfo;
                    String hex_timer;
                    int hour, minute, second, total_sec;
                    BTT2.ZoneNotifyType mZoneNotifyType;
                    String ZoneInfo_UUID = myBundle.getString("KEY_CHAR_UUID");
                    myBundle.getString("DEVICE_ADDRESS");
                    // Characteristic IDs not listed below fall through with no effect, and the
                    // queue is not advanced.
                    switch (ZoneInfo_UUID) {
                        case "FF82":
                            // Stores the full status, then copies the manual, state and B12/B13
                            // values into the device settings, where selectTime, the stop dialogs
                            // and the run reports read them.
                            mFragment.mDBhandler.setFF82Data(myBundle.getString("KEY_HEX_STR"), mFragment.CurrentDevice.getBtt2Settings());
                            mFragment.CurrentDevice.getBtt2Settings().zone1_manual_on = myBundle.getString("KEY_ZONE1_R3");
                            mFragment.CurrentDevice.getBtt2Settings().zone1_ext_manual_on = myBundle.getString("KEY_ZONE1_R4");
                            mFragment.CurrentDevice.getBtt2Settings().zone2_manual_on = myBundle.getString("KEY_ZONE2_R3");
                            mFragment.CurrentDevice.getBtt2Settings().zone2_ext_manual_on = myBundle.getString("KEY_ZONE2_R4");
                            mFragment.CurrentDevice.getBtt2Settings().zone1_state = myBundle.getString("KEY_ZONE1_STATE");
                            mFragment.CurrentDevice.getBtt2Settings().zone2_state = myBundle.getString("KEY_ZONE2_STATE");
                            mFragment.CurrentDevice.getBtt2Settings().zone1_b12 = myBundle.getString("KEY_ZONE1_B12");
                            mFragment.CurrentDevice.getBtt2Settings().zone2_b13 = myBundle.getString("KEY_ZONE2_B13");
                            // During run-all, manual-on is worked out from each zone's state
                            // through isRunAllIrrigating instead of from the R3 values.
                            if (mFragment.isRunAll) {
                                mFragment.CurrentDevice.getBtt2Settings().zone1_manual_on = BTT2.isRunAllIrrigating(mFragment.CurrentDevice.getBtt2Settings().zone1_state) ? "01" : "00";
                                mFragment.CurrentDevice.getBtt2Settings().zone2_manual_on = BTT2.isRunAllIrrigating(mFragment.CurrentDevice.getBtt2Settings().zone2_state) ? "01" : "00";
                            }
                            mFragment.zone1History = BTT2.hasHistory(mFragment.CurrentDevice.getBtt2Settings().zone1_b12);
                            mFragment.zone2History = BTT2.hasHistory(mFragment.CurrentDevice.getBtt2Settings().zone2_b13);
                            mFragment.zone1TimerConfliction = BTT2.hasTimerConfliction(mFragment.CurrentDevice.getBtt2Settings().zone1_b12);
                            mFragment.zone2TimerConfliction = BTT2.hasTimerConfliction(mFragment.CurrentDevice.getBtt2Settings().zone2_b13);
                            mFragment.zone1CyclingConfliction = BTT2.hasCyclingConfliction(mFragment.CurrentDevice.getBtt2Settings().zone1_b12);
                            mFragment.zone2CyclingConfliction = BTT2.hasCyclingConfliction(mFragment.CurrentDevice.getBtt2Settings().zone2_b13);
                            // Unlike the other replies, FF82 always advances the queue, even when
                            // a child has registered dataHandler.
                            mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            // After the first read has finished, each status reply also starts the
                            // history check. This is how a zone 1 history reply leads on to zone
                            // 2.
                            if (!mFragment.isReading)
                                mFragment.checkHistoryData();
                            break;
                        case "FF85":
                            mFragment.mDBhandler.setFF85Data(myBundle.getString("KEY_HEX_STR"), mFragment.CurrentDevice.getBtt2Settings());
                            // When a child has registered dataHandler, this reply does not advance
                            // the queue here. The same rule holds for the zone, timer, cycling and
                            // history replies below.
                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            break;
                        case "FF86"://Zone1
                            mFragment.mDBhandler.setFF86Data(myBundle.getString("KEY_HEX_STR"), mFragment.CurrentDevice.getBtt2Settings());
                            // After the zone 1 data is stored, the zone 1 total is refreshed from
                            // the new manual time. FF8B does the same for zone 2.
                            mFragment.zone1_total_sec = Common.getTotalSec(mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_MANUAL"));

                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            break;
                        case "FF8B"://Zone2
                            mFragment.mDBhandler.setFF8bData(myBundle.getString("KEY_HEX_STR"), mFragment.CurrentDevice.getBtt2Settings());
                            mFragment.zone2_total_sec = Common.getTotalSec(mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_MANUAL"));

                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            break;
                        case "FF87":
                            mFragment.mDBhandler.setFF87Data(myBundle.getString("KEY_HEX_STR"), mFragment.CurrentDevice.getBtt2Settings());
                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            break;
                        case "FF8C":
                            mFragment.mDBhandler.setFF8cData(myBundle.getString("KEY_HEX_STR"), mFragment.CurrentDevice.getBtt2Settings());
                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            break;
                        case "FF88":
                            mFragment.mDBhandler.setFF88Data(myBundle.getString("KEY_HEX_STR"), mFragment.CurrentDevice.getBtt2Settings());
                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            break;
                        // FF8D ends each read sequence. While reading, it either ends an accepted
                        // offline write (offlineSetting) or starts the offline comparison. The
                        // device is redrawn after every FF8D, whether or not a read is in
                        // progress.
                        case "FF8D":
                            mFragment.mDBhandler.setFF8dData(myBundle.getString("KEY_HEX_STR"), mFragment.CurrentDevice.getBtt2Settings());
                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            if (mFragment.isReading) {
                                if (mFragment.offlineSetting) {
                                    mFragment.offlineSetting = false;
                                    mFragment.isReading = false;
                                    Common.dismissProgress();
                                    mFragment.checkHistoryData();
                                } else
                                    mFragment.checkOfflineSettings();
                            }
                            mFragment.loadDevice(mFragment.CurrentDevice);
                            break;
                        // The flag is cleared before the response step is queued, so the next
                        // checkHistoryData moves to zone 2 or finishes.
                        case "FF89"://Zone1 history
                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            mFragment.zone1History = false;
                            mFragment.uiHandler.obtainMessage(SET_RESPONSE, 0, -1).sendToTarget();
                            break;
                        case "FF8E"://Zone2 history
                            if (mFragment.dataHandler == null)
                                mFragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(mFragment.uiHandler);
                            mFragment.zone2History = false;
                            mFragment.uiHandler.obtainMessage(SET_RESPONSE, 1, -1).sendToTarget();
                            break;
                        // The report type picks which stored time is the run's full length, and
                        // which running flag to set. RunAllTime sets no flag and takes the length
                        // from the run-all value stored by DBHandler. A null stored value drops
                        // the report without changing the display.
                        case "FF8A"://Zone1 Run Info
                            mZoneNotifyType = (BTT2.ZoneNotifyType) myBundle.getSerializable("KEY_NOTIFY_TYPE");
                            if (mZoneNotifyType == null) return;
                            switch (mZoneNotifyType) {
                                case ManualTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_MANUAL");
                                    mFragment.isZone1ManualRunning = true;
                                    break;
                                case TimerModeRunTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_RT");
                                    mFragment.isZone1AutoRunning = true;
                                    break;
                                case CyclingModeRunTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_RT");
                                    mFragment.isZone1AutoRunning = true;
                                    break;
                                case CyclingModeSoakTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST");
                                    mFragment.isZone1AutoRunning = true;
                                    break;
                                case ExtManualTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_EXT_MANUAL");
                                    mFragment.isZone1ManualRunning = true;
                                    break;
                                case RunAllTime:
                                    hex_timer = DBHandler.Instance().getRunAllHex(mFragment.context, mFragment.current_address);
                                    break;
                                default:
                                    hex_timer = "000000";
                            }
                            if (hex_timer == null) return;
                            if (mZoneNotifyType == BTT2.ZoneNotifyType.RunAllTime)
                                mFragment.zone1_total_sec = Common.getTotalSec(DBHandler.Instance().getRunAllHex(mFragment.context, mFragment.current_address));
                            else
                                mFragment.zone1_total_sec = Common.getTotalSec(hex_timer);
                            hour = myBundle.getInt("KEY_HOUR");
                            minute = myBundle.getInt("KEY_MINUTE");
                            second = myBundle.getInt("KEY_SECOND");
                            Log.e(TAG, "Zone1 " + mZoneNotifyType + " : " + hour + ":" + minute + ":" + second + " Total:" + mFragment.zone1_total_sec);
                            // The reported hour, minute and second become the compared time. For
                            // example, with a total of 600, a report of 450 gives a bar value of
                            // 150.
                            total_sec = Common.getTotalSec(hour, minute, second);
                            // A combined run/soak report carries two six-character times at
                            // offsets 8 and 14, so KEY_HEX_STR must be at least 20 characters
                            // long. If both match the stored values, the run counts as complete.
                            // If only the soak time changed, it is compared against the stored
                            // soak time. If only the run time changed, it is compared against the
                            // stored run time.
                            if (mZoneNotifyType == BTT2.ZoneNotifyType.CyclingModeRunSoakTime) {
                                String b089_new = myBundle.getString("KEY_HEX_STR");
                                String b01e_new = b089_new.substring(8, 14);
                                String b01f_new = b089_new.substring(14, 20);
                                int new_run_time = Common.getTotalSec(b01e_new);
                                int new_soak_time = Common.getTotalSec(b01f_new);
                                int old_run_time = Common.getTotalSec(mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_RT"));
                                int old_soak_time = Common.getTotalSec(mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_ST"));
                                if (new_run_time == old_run_time && new_soak_time == old_soak_time) {
                                    total_sec = mFragment.zone1_total_sec;
                                } else if (new_run_time == old_run_time) {
                                    mFragment.zone1_total_sec = old_soak_time;
                                    total_sec = new_soak_time;
                                } else if (new_soak_time == old_soak_time) {
                                    mFragment.zone1_total_sec = old_run_time;
                                    total_sec = new_run_time;
                                }
                            }
                            // A reported time equal to the run length, or zero, completes zone 1.
                            // Its flags and manual-on value are cleared.
                            if (total_sec == mFragment.zone1_total_sec || total_sec == 0) {
                                mFragment.setZoneManualInfoComplete(manualRunInfo_Zone1);
                                mFragment.isZone1ManualRunning = false;
                                mFragment.isZone1AutoRunning = false;
                                mFragment.CurrentDevice.getBtt2Settings().zone1_manual_on = BTT2.getOnOffStr(false);
                                // A finished run-all report also completes zone 2 and ends
                                // run-all, resetting the FAB to play.
                                if (mZoneNotifyType == BTT2.ZoneNotifyType.RunAllTime) {
                                    mFragment.setZoneManualInfoComplete(manualRunInfo_Zone2);
                                    mFragment.isZone2ManualRunning = false;
                                    mFragment.isRunAll = false;
                                    mFragment.setFabImage();
                                    mFragment.CurrentDevice.getBtt2Settings().zone2_manual_on = BTT2.getOnOffStr(false);
                                }
                            } else {
                                // Zone 1's bar is updated, and the report type decides whether
                                // run-all stays active and which FAB image shows.
                                mFragment.setZoneManualInfoRunning(manualRunInfo_Zone1, mFragment.zone1_total_sec, total_sec);
                                if (mZoneNotifyType == BTT2.ZoneNotifyType.RunAllTime) {
                                    // Zone 2's bar is fed from zone 1's total and reported time
                                    // while zone 2 still runs. Both zones run the same run-all
                                    // duration.
                                    if ("01".equals(mFragment.CurrentDevice.getBtt2Settings().zone2_manual_on))
                                        mFragment.setZoneManualInfoRunning(manualRunInfo_Zone2, mFragment.zone1_total_sec, total_sec);
                                    mFragment.isRunAll = true;
                                    mFragment.setFabImage();
                                } else {
                                    mFragment.isRunAll = false;
                                    mFragment.setFabImage();
                                }
                                mFragment.btt2ScheduleModel.scheduleListAdapter.notifyDataSetChanged();
                            }
                            break;
                        case "FF8F"://Zone2 Run Info
                            mZoneNotifyType = (BTT2.ZoneNotifyType) myBundle.getSerializable("KEY_NOTIFY_TYPE");
                            if (mZoneNotifyType == null) return;
                            switch (mZoneNotifyType) {
                                case ManualTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_MANUAL");
                                    mFragment.isZone2ManualRunning = true;
                                    break;
                                case TimerModeRunTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_RT");
                                    mFragment.isZone2AutoRunning = true;
                                    break;
                                case CyclingModeRunTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_RT");
                                    mFragment.isZone2AutoRunning = true;
                                    break;
                                case CyclingModeSoakTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST");
                                    mFragment.isZone2AutoRunning = true;
                                    break;
                                case ExtManualTime:
                                    hex_timer = mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_EXT_MANUAL");
                                    mFragment.isZone2ManualRunning = true;
                                    break;
                                case RunAllTime:
                                    hex_timer = DBHandler.Instance().getRunAllHex(mFragment.context, mFragment.current_address);
                                    break;
                                default:
                                    hex_timer = "000000";
                            }
                            // The zone 2 length is always taken from the selected hex value,
                            // including for RunAllTime.
                            if (hex_timer == null) return;
                            mFragment.zone2_total_sec = Common.getTotalSec(hex_timer);
                            hour = myBundle.getInt("KEY_HOUR");
                            minute = myBundle.getInt("KEY_MINUTE");
                            second = myBundle.getInt("KEY_SECOND");
                            Log.e(TAG, "Zone2 " + mZoneNotifyType + " : " + hour + ":" + minute + ":" + second + " Total:" + mFragment.zone2_total_sec);
                            total_sec = Common.getTotalSec(hour, minute, second);
                            if (mZoneNotifyType == BTT2.ZoneNotifyType.CyclingModeRunSoakTime) {
                                String b08a_new = myBundle.getString("KEY_HEX_STR");
                                String b020_new = b08a_new.substring(8, 14);
                                String b021_new = b08a_new.substring(14, 20);
                                int new_run_time = Common.getTotalSec(b020_new);
                                int new_soak_time = Common.getTotalSec(b021_new);
                                int old_run_time = Common.getTotalSec(mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_RT"));
                                int old_soak_time = Common.getTotalSec(mFragment.CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_ST"));
                                if (new_run_time == old_run_time && new_soak_time == old_soak_time) {
                                    total_sec = mFragment.zone2_total_sec;
                                } else if (new_run_time == old_run_time) {
                                    mFragment.zone2_total_sec = old_soak_time;
                                    total_sec = new_soak_time;
                                } else if (new_soak_time == old_soak_time) {
                                    mFragment.zone2_total_sec = old_run_time;
                                    total_sec = new_run_time;
                                }
                            }
                            // Zone 2 completes only when the reported time equals the run length.
                            // Unlike zone 1, a reported zero does not complete the run unless the
                            // length is also zero, and a zone 2 report never changes isRunAll or
                            // the FAB.
                            if (total_sec == mFragment.zone2_total_sec) {
                                mFragment.setZoneManualInfoComplete(manualRunInfo_Zone2);
                                mFragment.isZone2ManualRunning = false;
                                mFragment.isZone2AutoRunning = false;
                                mFragment.CurrentDevice.getBtt2Settings().zone2_manual_on = BTT2.getOnOffStr(false);
                            } else {
                                mFragment.setZoneManualInfoRunning(manualRunInfo_Zone2, mFragment.zone2_total_sec, total_sec);
                                mFragment.btt2ScheduleModel.scheduleListAdapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    break;
                case DEVICE_NAME_CLICKED:
                    mFragment.selectDevice();
                    break;
                // During run-all the FAB stops it, sending position 2. Otherwise it opens the zone
                // selection page.
                case FAB_CLICKED:
                    if (mFragment.isRunAll)
                        mFragment.stopManualRunTask(2);
                    else
                        mFragment.TurnToZoneSelection();
                    break;
                case MORE_CLICKED:
                    // arg carries the station row position from OnMoreClick.
                    mFragment.TurnToStation(arg);
                    break;
                case SETTING_CLICKED:
                    mFragment.gotoControllerSetting();
                    break;
                case GET_DATA:
                    // arg carries the zone index set by checkHistoryData.
                    mFragment.getZoneHistory(arg);
                    break;
                case SET_RESPONSE:
                    // arg carries the zone index set by the FF89 or FF8E case.
                    mFragment.setZoneHistoryResponse(arg);
                    break;
                case 888: // schedule changed, reload the watering time
                    mFragment.loadWateringTime(mFragment.btt2ScheduleModel.reloadSchedule(mFragment.CurrentDevice));
                    break;
            }
        }
    }
}
