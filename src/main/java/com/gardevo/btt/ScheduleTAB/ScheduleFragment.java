/*
 * Drives the schedule screen for the first connected BLE device. The screen has a header with the
 * name, signal and battery, and two tabs that swap a timer child fragment and a cycling child
 * fragment inside schedule_content. When the view is created, it queues a battery read and a
 * model-info read, starts one-second signal and battery polls on the shared UIHandler, and arms a
 * 1600 ms check that warns if no model reply came. Device replies and command results arrive as
 * messages on UIHandler, which updates the battery and mode statuses, picks the starting tab from
 * the model reply, advances the CommandHandler queue and forwards each data bundle to both child
 * fragments. Tab clicks also go through UIHandler, and switching tabs sends the chosen model to
 * CommandHandler before restarting its actions.
 */
package com.gardevo.btt.ScheduleTAB;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.Analytics.AnalyticsConstants;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DataReceivedHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.Dialog.DialogUtil;
import com.gardevo.btt.Dialog.MyDialog;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.CyclingNavigation.CyclingFragment;
import com.gardevo.btt.ScheduleTAB.TimerNavigation.TimerFragment;
import com.gardevo.btt.SettingsTAB.BttSettingsFragment;
import com.gardevo.btt.Util.NoDoubleClickUtil;

import java.lang.ref.WeakReference;

/**
 * Implements the interfaces the activity and child screens use: it hands out its UIHandler,
 * accepts the handler of the active mode screen, and reports the last battery and signal values.
 */
public class ScheduleFragment extends Fragment
        implements
        View.OnClickListener,
        FragmentInterface.setFragmentHandlerInterface,
        FragmentInterface.reStartFragment,
        FragmentInterface.getFragementHandlerInterface,
        FragmentInterface.getBatteryAndRssi {

    /**
     * Gates only the click logs in onClick; the other log calls run regardless of it.
     */
    public static boolean DEBUG = true;
    /**
     * Bundle key under which newInstance stores the device address.
     */
    private static final String ADDRESS = "address";
    public static final String TAG = "ScheduleFragment";

    // Follow the number of navigation
    public static final int NAVIGATION_TIMER_BTN = 11;
    /**
     * These three values are the msg.what codes that onClick sends to UIHandler, so they must stay
     * distinct from the device codes 4334, 8987, 666 and 777 handled in the same switch.
     */
    public static final int NAVIGATION_CYCLING_BTN = 22;
    public static final int INFO_BTN = 33;

    /**************************
     * Views
     **************************/
    // navigation - Timer Group
    private RelativeLayout TimerBtnRL;
    /**
     * The image of each tab is visible only while that tab has focus; see OnFocusTab and
     * OffFocusTab.
     */
    private ImageView TimerIV;
    private TextView TimerTV;

    // navigation - Cycling Group
    private RelativeLayout CyclingBtnRL;
    private ImageView CyclingIV;
    private TextView CyclingTV;

    //Header
    private ImageView vInfoIV, vSignalIV, vBatteryIV;
    private TextView vTitleTV, vNickNameTV, vBatteryTV;
    /*************************
     * Methods
     ************************/
    // CommandHandler
    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBHandler;
    // Android
    private UIHandler mUIHandler = new UIHandler(this);
    /**
     * Handler registered by the active mode screen through setHandler; UIHandler relays message
     * 666 to it, and nothing is relayed while it is null.
     */
    private Handler currentModeHandler = null;
    // Device
    private BLEDevice CurrentDevice;

    // Variable :
    private int BatteryValueSaver = 0;
    /**
     * RssiValueSaver and BatteryValueSaver keep the latest readings, so each update can share both
     * values with the settings fragment and the getters can return them.
     */
    private int RssiValueSaver = 0;
    /**
     * True after timer mode is selected and false after cycling mode; it starts false, so a
     * cycling tap is ignored until the timer tab has been chosen.
     */
    private boolean isOnTimerMode = false;
    /**
     * Set once either tab has been turned to; onHiddenChanged notifies a mode fragment only when
     * it is true.
     */
    private boolean isLoadingFinish = false;

    // Auto Data :
    private String FCD1Status = "01";
    /**
     * FCD1Status and FCE1Status hold the last status strings received under heads "61" and "71".
     * Both start at "01", which lets the first tap switch tabs without a confirmation dialog.
     */
    private String FCE1Status = "01";
    /**
     * Lets only the first tab change after view creation log a "Connected" analytics event.
     */
    private boolean isFirst = true;
    /**
     * Set by a "52" reply; the one-shot check scheduled by CheckFCC2 reads it.
     */
    private boolean getFCC2 = false;

    // Dialog :
    private MyDialog lowBatteryDialog;

    // Runnable :
    private Runnable RssiRunnable;
    private Runnable BatteryRunnable;
    private Runnable CheckRunnable;
    /**
     * Starts the CommandHandler queue for the current device; it is posted rather than called, so
     * the start runs on a later pass of the looper, after the current code finishes queuing.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    /**
     * Static flag set by the tab taps. It is false for a direct switch or for a confirmed status
     * of "08", "89" or "09", and true for any other confirmed status.
     */
    public static boolean isTurnAutoImmediate;

    /**
     * Builds the fragment with the device address stored in its arguments under ADDRESS.
     */
    public static ScheduleFragment newInstance(String address) {
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putString(ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is built, so it happens before this fragment sends any command.
        DataReceivedHandler.clearData();

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);

        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();

        // Without a connected device the bare layout is returned: no views are bound, no poll
        // starts, no command is queued and CurrentDevice stays null.
        if (mDeviceHandler.getConnectedDevices().size() == 0) {
            return rootView;
        }
        // Only the first connected device is used, here and in every later device call.
        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        initUI(rootView);

        // Registers UIHandler with the activity so that device messages reach it; a failed cast is
        // only logged.
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getActivity()).setHandler(mUIHandler);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Both polls first fire 1000 ms after this call and then repost themselves every second.
        StartRssi();
        StartGetBattery();

        isFirst = true;
        // endActions is called before the battery and model-info requests are queued, and
        // sendRunnable then starts the queue on a later looper pass.
        mCommandHandler.endActions();
        mCommandHandler.getBatteryFromDevice();
        mCommandHandler.getCurrentModelInfo();
        mUIHandler.post(sendRunnable);
        // getFCC2 is cleared before the 1600 ms check is armed, so only a "52" reply handled after
        // this point keeps the failure dialog away.
        getFCC2 = false;
        CheckFCC2();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.schedule_fragment_timer_RL:
                if (DEBUG) Log.e(TAG, "TIMER Click");
                // Taps inside the window passed to isDoubleClick are dropped; the tabs use 666 and
                // the info icon uses 1000.
                if (NoDoubleClickUtil.isDoubleClick(666)) return;

                // Clicks are posted to UIHandler instead of being handled here, so they are
                // processed in the same message order as device replies.
                mUIHandler.obtainMessage(NAVIGATION_TIMER_BTN).sendToTarget();
                break;
            case R.id.schedule_fragment_cycling_RL:
                if (DEBUG) Log.e(TAG, "CYCLING Click");
                if (NoDoubleClickUtil.isDoubleClick(666)) return;

                mUIHandler.obtainMessage(NAVIGATION_CYCLING_BTN).sendToTarget();
                break;
            case R.id.schedule_fragment_info_IV:
                if (DEBUG) Log.e(TAG, "INFO Click");
                if (NoDoubleClickUtil.isDoubleClick(1000)) return;

                mUIHandler.obtainMessage(INFO_BTN).sendToTarget();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach: ");
    }

    /**
     * Stops both polling loops and the pending mode check so none of them runs after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        StopRssi();
        StopGetBattery();
        if (CheckRunnable != null) {
            mUIHandler.removeCallbacks(CheckRunnable);
        }
        Log.e(TAG, "onDetach: ");
    }



    /*********************************
     * Local Methods  - UIs
     ********************************/
    private void declareUI(View view) {
        // These view ids must match the cases in onClick; only the two tabs and the info icon get
        // this fragment as their click listener.
        TimerBtnRL = (RelativeLayout) view.findViewById(R.id.schedule_fragment_timer_RL);
        TimerBtnRL.setOnClickListener(this);
        CyclingBtnRL = (RelativeLayout) view.findViewById(R.id.schedule_fragment_cycling_RL);
        CyclingBtnRL.setOnClickListener(this);
        vInfoIV = (ImageView) view.findViewById(R.id.schedule_fragment_info_IV);
        vInfoIV.setOnClickListener(this);
        vSignalIV = (ImageView) view.findViewById(R.id.schedule_fragment_signal_IV);
        vBatteryIV = (ImageView) view.findViewById(R.id.schedule_fragment_battery_IV);

        TimerIV = (ImageView) view.findViewById(R.id.schedule_fragment_timer_IV);
        CyclingIV = (ImageView) view.findViewById(R.id.schedule_fragment_cycling_IV);

        TimerTV = (TextView) view.findViewById(R.id.schedule_fragment_timer_TV);
        CyclingTV = (TextView) view.findViewById(R.id.schedule_fragment_cycling_TV);
        vBatteryTV = (TextView) view.findViewById(R.id.schedule_fragment_battery_TV);

        vTitleTV = (TextView) view.findViewById(R.id.schedule_fragment_device_name_TV);
        vNickNameTV = (TextView) view.findViewById(R.id.schedule_fragment_nickname_name_TV);
    }

    /**
     * Requires CurrentDevice to be set, because judgementOfNickName reads it.
     */
    private void initUI(View view) {
        declareUI(view);
        judgementOfNickName();
    }

    /**
     * Makes the same registration as onCreateView; onHiddenChanged repeats it each time the
     * fragment becomes visible again.
     */
    private void setHandlerToCurrentFragment() {
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getActivity()).setHandler(mUIHandler);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /*********************************
     * Local Methods
     ********************************/
    private void SendCommand() {
        // Runs the queued actions against CurrentDevice, with mUIHandler passed as the handler for
        // the run.
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }
    private void StartRssi() {
        RssiRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // openRSSI is called on every tick before the value is read.
                    CurrentDevice.openRSSI();
                    // isRtl picks the mirrored drawable variants for right-to-left layouts in
                    // every branch below.
                    boolean isRtl = getResources().getBoolean(R.bool.isRtl);
                    // The absolute value is compared against the thresholds. A reading of -80
                    // becomes 80, which fails the check below 70 but passes the check below 85, so
                    // ic_status_3 is shown.
                    int rssi = Math.abs(CurrentDevice.getRSSI());
                    RssiValueSaver = rssi;

                    ShareBatteryAndRssiValue(BatteryValueSaver, rssi);

                    if (rssi < 70) {
                        if (isRtl) {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_4_rtl).into(vSignalIV);
                        } else {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_4).into(vSignalIV);
                        }
                    }
                    else if (rssi < 85) {
                        if (isRtl) {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_3_rtl).into(vSignalIV);
                        } else {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_3).into(vSignalIV);
                        }
                    }
                    else if (rssi < 95) {
                        if (isRtl) {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_2_rtl).into(vSignalIV);
                        } else {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_2).into(vSignalIV);
                        }
                    }
                    else if (rssi < 110) {
                        if (isRtl) {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_1_rtl).into(vSignalIV);
                        } else {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_1).into(vSignalIV);
                        }
                    }
                    else {
                        // Readings of 110 or more, such as -115, end here with ic_status_0.
                        if (isRtl) {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_0_rtl).into(vSignalIV);
                        } else {
                            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_0).into(vSignalIV);
                        }
                    }
                    Log.e("RSSI VALUE IS", "-->" + rssi);
                    // The repost is the last statement in the try block, so a throwable from any
                    // step above is swallowed and ends the loop; StopRssi removes a pending tick.
                    mUIHandler.postDelayed(this, 1000);
                } catch (Throwable ex) {}
            }
        };
        mUIHandler.postDelayed(RssiRunnable, 1000);
    }

    private void StartGetBattery() {
        BatteryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // A battery request is queued only when the command queue is empty, so the
                    // poll runs only between other command sequences. As with RSSI, a throwable
                    // before the repost ends this loop.
                    if (mCommandHandler.getActionListSize() == 0) {
                        mCommandHandler.endActions();
                        mCommandHandler.getBatteryFromDevice();
                        mCommandHandler.startActions(CurrentDevice, mUIHandler);
                    }
                    mUIHandler.postDelayed(this, 1000);
                } catch (Throwable e) {}
            }
        };
        mUIHandler.postDelayed(BatteryRunnable, 1000);
    }

    /**
     * Fires once, 1600 after creation, and is not reposted. If no "52" reply has arrived by then,
     * it shows the connection failure dialog, and OK disconnects the first connected device.
     */
    private void CheckFCC2() {
        CheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (!getFCC2) {
                    DialogHandler.DialogWithTitleMessage(
                            getContext(),
                            String.format(getString(R.string.failed_to_connect_to_device_name),
                                    DialogUtil.JudgementOfNickname(mDBHandler, CurrentDevice.getLocalName(), CurrentDevice.getAddress())),
                            getString(R.string.please_move_closer_to_btt_check),
                            getString(R.string.ok),
                            null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The dialog can outlive the connection, so OK does nothing if
                                    // no device is still connected.
                                    if (mDeviceHandler.getConnectedDevices().size() == 0) return;

                                    ((BLEDevice) mDeviceHandler.getConnectedDevices().get(0)).disconnect();
                                }
                            }, null);
                }
            }
        };

        mUIHandler.postDelayed(CheckRunnable, 1600);
    }
    private void StopRssi() {
        if (RssiRunnable != null) {
            mUIHandler.removeCallbacks(RssiRunnable);
        }
    }

    private void StopGetBattery() {
        if (BatteryRunnable != null) {
            mUIHandler.removeCallbacks(BatteryRunnable);
        }
    }

    private void ShareBatteryAndRssiValue(int batValue, int rssiValue) {
        // Share Information : Battery/Rssi
        if (getActivity() == null) return;

        // Looks up the settings fragment in the activity's manager, using its simple class name as
        // the tag; when it is not added, the values are not shared.
        Fragment mFragment = getActivity().getSupportFragmentManager().findFragmentByTag(BttSettingsFragment.class.getSimpleName());
        if (mFragment != null) {
            ((FragmentInterface.shareBatteryAndRssi)mFragment).share(batValue, rssiValue);
        }


    }
    private void SetBatteryValue(int value) {

        // The text is set before the getActivity check, so it updates even when the icon and
        // sharing steps are skipped.
        vBatteryTV.setText("" + value);

        if (getActivity() == null) return;

        BatteryValueSaver = value;
        ShareBatteryAndRssiValue(value, RssiValueSaver);

        // Example: 60 fails the check above 75 and passes the check above 50, so ic_battery_75 is
        // shown; 22 shows ic_battery_25 without a dialog.
        if (value > 75) {
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_battery_100)
                    .into(vBatteryIV);
        }
        else if (value > 50) {
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_battery_75)
                    .into(vBatteryIV);
        }
        else if (value > 25) {
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_battery_50)
                    .into(vBatteryIV);
        }
        else if (value > 20) {
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_battery_25)
                    .into(vBatteryIV);
        }
        else if (value <= 20) {
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_battery_25)
                    .into(vBatteryIV);
            ShowLowBatteryDialog();
        }
        else if (value <= 10) {
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_battery_25)
                    .into(vBatteryIV);
            ShowLowBatteryDialog();
        }
        else if (value <= 5) {
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_battery_25)
                    .into(vBatteryIV);
            ShowLowBatteryDialog();
        }

    }

    private void ShowLowBatteryDialog() {
        if (getActivity() == null) return;
        // Keeps a new dialog from stacking on each battery reply while one is open; once it is
        // dismissed, the next low reading opens it again.
        if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) return;

        lowBatteryDialog = DialogHandler.DialogWithTitleMessage(getContext()
                , getString(R.string.low_battery)
                , String.format(getString(R.string.please_replace_device_name_betteries), CurrentDevice.getDisplayName(getContext()))
                , getString(R.string.ok)
                , null, null, null);
    }

    private void judgementOfNickName() {
        String bttNickname = CurrentDevice.getBTTNickname(getContext());
        String deviceName = CurrentDevice.getLocalName();
        // For a null or empty nickname, the device name becomes the title and the second line is
        // hidden; otherwise the nickname is the title and the device name is shown below it.
        if (bttNickname == null || bttNickname.equals("")) {
            vTitleTV.setText(deviceName);
            vNickNameTV.setVisibility(View.GONE);
        }else {
            vNickNameTV.setVisibility(View.VISIBLE);
            vTitleTV.setText(bttNickname);
            vNickNameTV.setText(deviceName);
        }
    }

    /*********************************
     * Local Methods - Events
     ********************************/

    private void TimerClickedEvent() {
        // Already in timer mode, so the tap does nothing.
        if (isOnTimerMode) return;

        switch (FCE1Status) {
            // Status "81" or "01" switches to timer at once, without asking.
            case "81":
            case "01":
                // not auto
                isTurnAutoImmediate = false;
                AnalyticsConstants.AnalyticsSelectedMode("Timer_Clicked");
                TurnToTimerGroup();
                NoDoubleClickUtil.setLastClickTimeToCurrent();
                break;
            // Any other FCE1 status asks for confirmation first, and only OK switches.
            default:
                if (getActivity() == null) return;

                DialogHandler.DialogWithTitleMessage(getContext(),
                        getString(R.string.confirm_switch_to_timer_mode),
                        null,
                        getString(R.string.ok),
                        getString(R.string.cancel_uppercased),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The device can disconnect while the dialog is open; in that case
                                // the switch is skipped.
                                if (mDeviceHandler.getConnectedDevices().size() == 0) return;


                                // For example, status "08" leaves the flag false, while any status
                                // outside the three listed sets it true.
                                isTurnAutoImmediate = FCE1Status.equals("08") || FCE1Status.equals("89") || FCE1Status.equals("09") ? false : true ;
                                NoDoubleClickUtil.setLastClickTimeToCurrent();
                                AnalyticsConstants.AnalyticsSelectedMode("Timer_Clicked");
                                TurnToTimerGroup();
                            }
                        }, null);
                break;
        }
    }

    private void CyclingClickedEvent() {
        // Acts only while timer mode is current; this tap checks FCD1Status, not FCE1Status.
        if (!isOnTimerMode) return;

        switch (FCD1Status) {
            case "81":
            case "01":
                // not auto
                isTurnAutoImmediate = false;
                TurnToCyclingGroup();
                AnalyticsConstants.AnalyticsSelectedMode("Cycling_Clicked");
                NoDoubleClickUtil.setLastClickTimeToCurrent();
                break;
            default:
                if (getActivity() == null) return;

                DialogHandler.DialogWithTitleMessage(getContext(),
                        getString(R.string.confirm_switch_to_cycling_mode),
                        null,
                        getString(R.string.ok),
                        getString(R.string.cancel_uppercased),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mDeviceHandler.getConnectedDevices().size() == 0) return;

                                // Uses the same rule as the timer tap, applied to FCD1Status.
                                isTurnAutoImmediate = FCD1Status.equals("08") || FCD1Status.equals("89") || FCD1Status.equals("09") ? false : true ;
                                NoDoubleClickUtil.setLastClickTimeToCurrent();
                                AnalyticsConstants.AnalyticsSelectedMode("Cycling_Clicked");
                                TurnToCyclingGroup();
                            }
                        }, null);
                break;
        }
    }
    /**
     * Handles the "52" reply. It first marks the reply as received, then maps "00" and "01" to the
     * timer tab and "02" to the cycling tab; any other model string leaves the tabs as they are,
     * though getFCC2 is still set.
     */
    private void GetFCC2Event(String model) {
        getFCC2 = true;
        int num = -1;
        switch (model) {
            case "00":
                num = 0;
                break;
            case "01":
                num = 1;
                break;
            case "02":
                num = 2;
                break;
        }

        switch (num) {
            case 0:
            case 1:
                TurnToTimerGroup();
                break;
            case 2:
                TurnToCyclingGroup();
                break;
        }

    }
    /**
     * Passes the device address to the activity, which must implement infoListener or the cast
     * throws.
     */
    private void InfoClickedEvent() {
        // Open the Info screen
        ((FragmentInterface.infoListener)getActivity()).infoClickedEvent(true, CurrentDevice.getAddress());
    }



    /*********************************
     * Local Methods - Fragment
     ********************************/
    private void TurnFragment(Fragment mFragment, String tag) {
        // Adds the child under the given tag, and later Show, Hide and lookups find it by that
        // tag, which is the simple class name. commitAllowingStateLoss lets the add go through
        // even after the state is saved.
        getChildFragmentManager().beginTransaction()
                .add(R.id.schedule_content, mFragment, tag)
                .commitAllowingStateLoss();
    }


    /**
     * Returns false when no child has the tag, which tells the caller to add a new one; the
     * transaction is committed only when the child is found.
     */
    private boolean ShowFragment(String tag) {
        FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        if (mFragmentManager.findFragmentByTag(tag) == null) {
            Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        } else {
            mTransaction.show(mFragmentManager.findFragmentByTag(tag)).commit();
            return true;
        }
    }
    /**
     * Returns false when there is nothing to hide, such as the cycling child before it has ever
     * been added.
     */
    private boolean HideFragment(String tag) {
        FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        if (mFragmentManager.findFragmentByTag(tag) == null) {
            Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        } else {
            mTransaction.hide(mFragmentManager.findFragmentByTag(tag)).commit();
            return true;
        }
    }

    /**
     * Uses the same lookup as ShowFragment but removes the child it finds.
     */
    private boolean RemoveFragment(String tag) {
        FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        if (mFragmentManager.findFragmentByTag(tag) == null) {
            Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        } else {
            mTransaction.remove(mFragmentManager.findFragmentByTag(tag)).commit();
            return true;
        }
    }
    /*********************************
     * Local Methods - Mode
     ********************************/
    private void SelectTimerMode() {
        // The mode flag changes first; then the queue is cleared, model 0 is set for timer, and
        // sendRunnable restarts the actions.
        isOnTimerMode = true;
        mCommandHandler.endActions();
        mCommandHandler.setSelectModel(0);
        mUIHandler.post(sendRunnable);
    }

    private void SelectCyclingMode() {
        isOnTimerMode = false;
        mCommandHandler.endActions();
        // Cycling is sent as model 1, with the same clear and restart order as timer.
        mCommandHandler.setSelectModel(1);
        mUIHandler.post(sendRunnable);
    }

    private void TurnToTimerGroup() {
        // Marks loading as finished first, so from now on onHiddenChanged notifies the active mode
        // fragment.
        isLoadingFinish = true;
        OnFocusTab(TimerIV, TimerTV);
        OffFocusTab(CyclingIV, CyclingTV);
        SelectTimerMode();

        // Shows the existing timer child if there is one, otherwise adds a new TimerFragment under
        // its simple class name.
        if (ShowFragment(TimerFragment.class.getSimpleName())) {
            Log.e(TAG, "TurnToTimerGroup: show");
        } else {
            TurnFragment(new TimerFragment(), TimerFragment.class.getSimpleName());
        }

        if (isFirst) {
            AnalyticsConstants.AnalyticsSelectedMode("Timer_Connected");
            isFirst = false;
        }

        // Hides the cycling child without removing it, so it still receives the forwarded 4334
        // data, and dismisses its auto child's dialog.
        HideFragment(CyclingFragment.class.getSimpleName());
        if (getCyclingAutoFragment() != null) {
            ((FragmentInterface.dismissModeDialog)getCyclingAutoFragment()).dismissDialog();
        }
    }

    private void TurnToCyclingGroup() {
        isLoadingFinish = true;
        OffFocusTab(TimerIV, TimerTV);
        OnFocusTab(CyclingIV, CyclingTV);
        SelectCyclingMode();

        if (ShowFragment(CyclingFragment.class.getSimpleName())) {
            Log.e(TAG, "TurnToCyclingGroup: show");
        } else {
            TurnFragment(new CyclingFragment(), CyclingFragment.class.getSimpleName());
        }

        if (isFirst) {
            AnalyticsConstants.AnalyticsSelectedMode("Cycling_Connected");
            isFirst = false;
        }
        HideFragment(TimerFragment.class.getSimpleName());
        if (getTimerAutoFragment() != null) {
            ((FragmentInterface.dismissModeDialog)getTimerAutoFragment()).dismissDialog();
        }
    }

    /*********************************
     * Local Methods - Navigation
     ********************************/
    private void OnFocusTab(ImageView vImage, TextView vText) {
        // A focused tab shows its image and white text; OffFocusTab uses GONE, so the image takes
        // no space while unfocused.
        vImage.setVisibility(View.VISIBLE);
        vText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    private void OffFocusTab(ImageView vImage, TextView vText) {
        vImage.setVisibility(View.GONE);
        vText.setTextColor(ContextCompat.getColor(getContext(), R.color.navigation_not_focus_item));
    }

    /**
     * Looks up the auto child inside the timer child by the tag "tiemr_auto_fragment_tag"; returns
     * null when either fragment is absent.
     */
    private Fragment getTimerAutoFragment() {
        Fragment mFragment = getChildFragmentManager().findFragmentByTag(TimerFragment.class.getSimpleName());
        if (mFragment == null) return null;

        return mFragment.getChildFragmentManager().findFragmentByTag("tiemr_auto_fragment_tag");
    }

    /**
     * Works the same way for the cycling child, with the tag "cycling_auto_fragment_tag".
     */
    private Fragment getCyclingAutoFragment() {
        Fragment mFragment = getChildFragmentManager().findFragmentByTag(CyclingFragment.class.getSimpleName());
        if (mFragment == null) return null;

        return mFragment.getChildFragmentManager().findFragmentByTag("cycling_auto_fragment_tag");
    }

    @Override
    public void setHandler(Handler handler) {
        // Called by the active mode screen; later 666 messages are relayed to this handler.
        currentModeHandler = handler;
        Log.e(TAG, "ScheduleFragment Set current handler : " + currentModeHandler.toString());
    }

    @Override
    public Handler getFragmentHandler() {
        return mUIHandler;
    }

    @Override
    public int getBatteryValue() {
        return BatteryValueSaver;
    }

    @Override
    public int getRssiValue() {
        return RssiValueSaver;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible matters; hiding does nothing here.
        if (hidden) return;

        // When shown again, it reclaims the activity's handler, refreshes the name if a device was
        // set, unlocks the activity's screen locker and notifies both auto children.
        setHandlerToCurrentFragment();
        if (CurrentDevice != null) judgementOfNickName();
        ((FragmentInterface.setDeviceConnectSuccess) getActivity()).UnlockScreenLocker();

        if (getTimerAutoFragment() != null) {
            ((FragmentInterface.scheduleShownEvent) getTimerAutoFragment()).scheduleShownEvent();
        }
        if (getCyclingAutoFragment() != null) {
            ((FragmentInterface.scheduleShownEvent) getCyclingAutoFragment()).scheduleShownEvent();
        }

        // The active mode child gets isLoadingFail only after a tab has been chosen; before that
        // the event is only logged.
        if (isLoadingFinish) {
            if (isOnTimerMode) {
                Fragment mTimerFragment = getChildFragmentManager().findFragmentByTag(TimerFragment.class.getSimpleName());
                if (mTimerFragment != null) {
                    ((FragmentInterface.loadingFailListener) mTimerFragment).isLoadingFail();
                }
            } else {
                Fragment mCyclingFragment = getChildFragmentManager().findFragmentByTag(CyclingFragment.class.getSimpleName());
                if (mCyclingFragment != null) {
                    ((FragmentInterface.loadingFailListener) mCyclingFragment).isLoadingFail();
                }
            }
        } else {
            Log.e(TAG, "onHiddenChanged: loading fail");
        }
    }

    /*********************************
     * Local Methods - Interface
     ********************************/
    @Override
    public void reStartFragmentEvent() {
    }

    /*********************************
     * Local Methods - Handler
     ********************************/
    private static class UIHandler extends Handler {
        /**
         * A weak reference, so queued runnables and messages do not keep the fragment alive;
         * messages arriving after it is collected are dropped at the null check.
         */
        private WeakReference<ScheduleFragment> mFragment;

        UIHandler(ScheduleFragment fragment) {
            mFragment = new WeakReference<ScheduleFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ScheduleFragment mFragment_C = mFragment.get();
            if (mFragment_C == null) return;
            boolean success = false;
            switch (msg.what) {
                case NAVIGATION_TIMER_BTN:
                    mFragment_C.TimerClickedEvent();
                    break;
                case NAVIGATION_CYCLING_BTN:
                    mFragment_C.CyclingClickedEvent();
                    break;
                case INFO_BTN:
                    mFragment_C.InfoClickedEvent();
                    break;

            // Data received from the device
            case 4334:
                Bundle arg = (Bundle)msg.obj;
                if (arg == null) {
                    Log.e(TAG, "arg == null");
                } else {
                    String head = arg.getString("commandHead");
                    String notifyHex = arg.getString("hex_string_receiver");
                    Log.e(TAG, "DEVICE_DATA_RECEIVED HexString : " + notifyHex);
                    // A hex string shorter than 4 characters is treated as a battery reply: the
                    // battery value from the bundle is shown and the command queue advances.
                    // Longer strings skip this step.
                    if (notifyHex!=null && notifyHex.length()<4) {
                        int data = arg.getInt("battery_receiver");
                        mFragment_C.SetBatteryValue(data);
                        mFragment_C.mCommandHandler.doNextCommand(mFragment_C.mUIHandler);
                    }


                    // Heads "61" and "71" store the statuses that the tab taps check, and "52" is
                    // the model reply that picks the starting tab.
                    if (head != null) {
                        switch (head) {
                            case "61":
                                Log.e(TAG, "FCD1 received hex is " + notifyHex);
                                String FCD1_Status = arg.getString("fcd1_receiver");
                                // A missing status key keeps the previous value.
                                if (FCD1_Status != null) mFragment_C.FCD1Status = FCD1_Status;
                                break;
                            case "71":
                                Log.e(TAG, "FCE1 received hex is " + notifyHex);
                                String FCE1_Status = arg.getString("fce1_receiver");
                                if (FCE1_Status != null) mFragment_C.FCE1Status = FCE1_Status;
                                break;
                            case "52":
                                mFragment_C.GetFCC2Event(arg.getString("fcc2_receiver"));
                                break;
                        }
                    }

                    // Every data bundle, battery replies included, is passed on to each mode child
                    // that exists, visible or hidden, through that child's own handler.
                    Fragment mTimerFragment = mFragment_C.getChildFragmentManager().findFragmentByTag(TimerFragment.class.getSimpleName());
                    Fragment mCyclingFragment = mFragment_C.getChildFragmentManager().findFragmentByTag(CyclingFragment.class.getSimpleName());
                    if (mTimerFragment != null) {
                        ((FragmentInterface.getFragementHandlerInterface) mTimerFragment).getFragmentHandler().obtainMessage(4334, arg).sendToTarget();
                    }
                    if (mCyclingFragment != null) {
                        ((FragmentInterface.getFragementHandlerInterface) mCyclingFragment).getFragmentHandler().obtainMessage(4334, arg).sendToTarget();
                    }

                }

                break;
            // Result of a sent command
            case 8987:
                CommandAction mCommandAction = (CommandAction) msg.obj;
                success = mCommandAction.isSuccess;
                if (success) {
                    if (mCommandAction.action.equals(CommandAction.actionType.WRITE)) {

                    } else if (mCommandAction.action.equals(CommandAction.actionType.NOTIFY)) {

                    } else if (mCommandAction.action.equals(CommandAction.actionType.READ)) {

                    }
                }

                // A successful READ result leaves handleMessage at once, so it never advances the
                // command queue from here. WRITE and NOTIFY results, and failed reads, call
                // doNextCommand below.
                if (mCommandAction.action.equals(CommandAction.actionType.READ) && mCommandAction.isSuccess) return;

                mFragment_C.mCommandHandler.doNextCommand(mFragment_C.mUIHandler);

                break;
            // Forwarded to the current mode handler
            case 666:
                // The payload must be an Integer; it is unboxed and sent again under 666 to the
                // active mode screen.
                int value = (int)msg.obj;
                if (mFragment_C.currentModeHandler != null) {
                    mFragment_C.currentModeHandler.obtainMessage(666, value).sendToTarget();
                }
                break;

                case 777:
                    // Message 777 only refreshes the title and nickname lines.
                    mFragment_C.judgementOfNickName();
                    break;
            }
        }
    }
}
