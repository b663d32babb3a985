/*
 * Shows the manual-run screen for one zone or for all zones, with three wheel pickers for hours,
 * minutes and seconds, a back icon and a start/stop button. newInstance stores the arguments and
 * onCreate reads them back. onCreateView then builds the views and hands uiHandler to the
 * registered setFragmentHandlerInterface, so outside code can post device notifications to it.
 * Clicks and notifications both run through UIHandler: what 0 closes the screen, 1 reports the
 * picked time or a stop through the timeSelection callback, and 4334 carries a device time that
 * moves the pickers and may end the running state.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.ManualRun;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BTT2;
import com.gardevo.btt.Common;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.SystemStatusBarController;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ZoneTimeSelectionFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ZoneTimeSelectionFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constant.
     */
    private static final String PARAM_POSITION = "PARAM_POSITION";
    private static final String PARAM_IS_RUNNING = "PARAM_IS_RUNNING";
    private static final String PARAM_TOTAL_SEC = "PARAM_TOTAL_SEC";
    private static final String PARAM_IS_RUN_ALL = "PARAM_IS_RUN_ALL";

    /**
     * Created in the constructor so it already exists when onCreateView passes it out; it handles
     * the what codes 0, 1 and 4334.
     */
    private UIHandler uiHandler;
    /**
     * Picker items; onTimeSelected maps each wheel's selected index back through the matching
     * list, so a wheel and its list must stay paired. Hours are built up to 23, minutes and
     * seconds up to 59.
     */
    private final List<String> HourList = PickViewList.SetTimeWithTwoValue(true, 23);
    private final List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true, 59);
    private final List<String> SecList = PickViewList.SetTimeWithTwoValue(true, 59);

    private Context context;
    /**
     * Zone position: 0 and 1 are the two single zones, and any other value is treated as Run All.
     */
    private int zone_num;
    /**
     * Run time this screen was opened with. A notification reporting exactly this many seconds
     * ends the running view, and the pickers start from it when not running.
     */
    private int totalSec;
    /**
     * Starts from the argument and is only ever cleared, by setIsRunningView(false), never set to
     * true here; it decides whether confirming sends a stop or a time.
     */
    private boolean isRunning;
    private boolean isRunAll;

    private FragmentInterface.timeSelection timeSelection;
    private FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface;

    private SystemStatusBarController systemStatusBarController;
    private RelativeLayout zone_image_rl;
    private TextView zone_name_tv;
    private LoopView vHourLV, vMinuteLV, vSecLV;
    private ImageView bottom_btn_iv;
    private TextView bottom_btn_tv;
    /**
     * Button label as inflated, saved before initView may replace it with the stop text, so that
     * setIsRunningView(false) can put it back.
     */
    private CharSequence bottomBtnIdleText;
    private RelativeLayout mask_rl;

    /**
     * All four values go into the arguments bundle rather than fields; the framework keeps
     * arguments when it recreates the fragment through the no-argument constructor, and onCreate
     * reads them again.
     */
    public static ZoneTimeSelectionFragment newInstance(int position, boolean isRunning, int totalSec, boolean isRunAll) {
        ZoneTimeSelectionFragment fragment = new ZoneTimeSelectionFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_POSITION, position);
        bundle.putBoolean(PARAM_IS_RUNNING, isRunning);
        bundle.putInt(PARAM_TOTAL_SEC, totalSec);
        bundle.putBoolean(PARAM_IS_RUN_ALL, isRunAll);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Handler() with no Looper binds to the Looper of the constructing thread, so messages are
     * handled on that thread. The WeakReference inside keeps queued messages from holding the
     * fragment alive.
     */
    public ZoneTimeSelectionFragment() {
        this.uiHandler = new UIHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default: zone 0, not running, 0 seconds, not Run
        // All.
        if (getArguments() != null) {
            zone_num = getArguments().getInt(PARAM_POSITION);
            isRunning = getArguments().getBoolean(PARAM_IS_RUNNING);
            totalSec = getArguments().getInt(PARAM_TOTAL_SEC);
            isRunAll = getArguments().getBoolean(PARAM_IS_RUN_ALL);
        }
    }

    /**
     * Needs context set first, as onCreateView does, because the strings here are read from it.
     */
    private void initView(View view) {
        // init system status bar
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back)
                .into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV
                .setText(context.getString(R.string.Manual_Run));
        systemStatusBarController.setOnClickListener(this);

        zone_image_rl = view.findViewById(R.id.zone_image_rl);
        if (zone_num != 0 && zone_num != 1) {
            zone_image_rl.setVisibility(View.GONE);
        }
        zone_name_tv = view.findViewById(R.id.zone_name_tv);
        // Position 0 is shown as "Zone 1", 1 as "Zone 2" and any other position as Run All.
        if (zone_num == 0) {
            zone_name_tv.setText(String.format(context.getString(R.string.Zone), "1"));
        } else if (zone_num == 1) {
            zone_name_tv.setText(String.format(context.getString(R.string.Zone), "2"));
        } else {
            zone_name_tv.setText(context.getString(R.string.Run_All));
        }

        bottom_btn_iv = view.findViewById(R.id.bottom_btn_iv);
        bottom_btn_tv = view.findViewById(R.id.bottom_btn_tv);
        bottomBtnIdleText = bottom_btn_tv.getText();

        // In a Run All session the button is hidden on the single-zone screens 0 and 1, and it is
        // the only view that posts message 1, so start and stop are then possible only from the
        // Run All screen.
        if (isRunAll) {
            if (zone_num == 0 || zone_num == 1) {
                bottom_btn_iv.setVisibility(View.GONE);
            }
        }
        bottom_btn_iv.setOnClickListener(this);
        // Only the label changes here; setIsRunningView sets the mask and the picker positions at
        // the end of this method.
        if (isRunning) {
            bottom_btn_tv.setText(context.getString(R.string.stop));
        }

        // set hour loop view
        vHourLV = view.findViewById(R.id.picker_hours_LV);
        vHourLV.setItems(HourList);
        vHourLV.setCenterTextColor(getActivity().getResources().getColor(R.color.black));
        vHourLV.setLineDisplayed(false);
        vHourLV.setTextSize(20);
        // Every wheel starts at 0. setIsRunningView then moves the wheels to totalSec when not
        // running, while a running screen stays at 0 until a notification arrives.
        vHourLV.setCurrentPosition(0);

        // set minute loop view
        vMinuteLV = view.findViewById(R.id.picker_minutes_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setCenterTextColor(getActivity().getResources().getColor(R.color.black));
        vMinuteLV.setLineDisplayed(false);
        vMinuteLV.setTextSize(20);
        vMinuteLV.setCurrentPosition(0);

        // set second loop view
        vSecLV = view.findViewById(R.id.picker_seconds_LV);
        vSecLV.setItems(SecList);
        vSecLV.setCenterTextColor(getActivity().getResources().getColor(R.color.black));
        vSecLV.setLineDisplayed(false);
        vSecLV.setTextSize(20);
        vSecLV.setCurrentPosition(0);

        mask_rl = view.findViewById(R.id.mask_rl);
        setIsRunningView(isRunning);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zone_time_selection, container, false);
        context = getContext();

        initView(rootView);

        // The handler is handed out only when setHandler was called before the view is created;
        // registering later does not pass it on.
        if (setFragmentHandlerInterface != null) {
            setFragmentHandlerInterface.setHandler(uiHandler);
        }

        return rootView;
    }

    /**
     * Posts a message instead of acting directly, so clicks and device notifications are processed
     * by the same handleMessage.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.system_status_title_icon_IV:
                uiHandler.obtainMessage(0).sendToTarget();
                break;
            case R.id.bottom_btn_iv:
                uiHandler.obtainMessage(1).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Must be set before the button is pressed; with no callback the press does nothing.
     */
    public void setTimeSelectionInterface(FragmentInterface.timeSelection timeSelectionInterface) {
        this.timeSelection = timeSelectionInterface;
    }

    public void setHandler(FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface) {
        this.setFragmentHandlerInterface = setFragmentHandlerInterface;
    }

    /**
     * While running, this sends the literal "stop" with empty minute and second strings. Otherwise
     * it sends the text of each wheel's selected item; for example, indexes 1, 2 and 5 send the
     * items at those positions of HourList, MinuteList and SecList.
     */
    private void onTimeSelected() {
        if (timeSelection != null) {
            if (isRunning){
                timeSelection.OnTimeSelected(zone_num, "stop", "", "");
            } else {
                timeSelection.OnTimeSelected(zone_num, HourList.get(vHourLV.getSelectedItem()), MinuteList.get(vMinuteLV.getSelectedItem()), SecList.get(vSecLV.getSelectedItem()));
            }
        }
    }

    /**
     * Running: the mask covers the pickers. Not running: the button gets its start label back and
     * the pickers are set from totalSec, e.g. 3725 s gives positions 1, 2 and 5.
     */
    private void setIsRunningView(boolean isRunning) {
        if (isRunning) {
            mask_rl.setVisibility(View.VISIBLE);
        } else {
            mask_rl.setVisibility(View.GONE);
            this.isRunning = false;
            bottom_btn_tv.setText(bottomBtnIdleText);
            int[] totalTime = Common.secToTimeArray(totalSec);
            vHourLV.setCurrentPosition(totalTime[0]);
            vMinuteLV.setCurrentPosition(totalTime[1]);
            vSecLV.setCurrentPosition(totalTime[2]);
        }
    }

    /**
     * Static nested class, so it holds no implicit reference to the fragment. It reaches the
     * fragment only through mFragment and drops the message once the fragment has been collected.
     */
    private static class UIHandler extends Handler {
        private WeakReference<ZoneTimeSelectionFragment> mFragment;

        UIHandler(ZoneTimeSelectionFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ZoneTimeSelectionFragment fragment = mFragment.get();

            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // close
                    if (!fragment.isAdded()) break;
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;

                case 1:
                    fragment.onTimeSelected();
                    break;

                case 4334:
                    // characteristic notification from the device
                    Bundle arg = (Bundle) msg.obj;
                    if (arg == null) {
                        Log.e(TAG, "arg == null");
                    } else {
                        String charUUID = arg.getString("KEY_CHAR_UUID");
                        switch (charUUID) {
                            // For ManualTime and ExtManualTime this branch returns for zone 1 and
                            // for Run All positions, so only zone 0 is updated. For any other
                            // notify type the zone filter is skipped and the time is applied
                            // whatever the zone.
                            case "FF8A":
                            {
                                BTT2.ZoneNotifyType type = (BTT2.ZoneNotifyType) arg.getSerializable("KEY_NOTIFY_TYPE");
                                // A notification without a type carries no time and is dropped.
                                if (type == null) return;
                                // ignore notifications that belong to the other zone
                                switch (type) {
                                    case ManualTime:
                                        if (charUUID.equals("FF8A") && fragment.zone_num == 1) {
                                            return;
                                        }
                                        if (charUUID.equals("FF8F") && fragment.zone_num == 0) {
                                            return;
                                        }
                                        if (fragment.zone_num != 0 && fragment.zone_num != 1) {
                                            return;
                                        }
                                        break;
                                    case ExtManualTime:
                                        if (charUUID.equals("FF8A") && fragment.zone_num == 1) {
                                            return;
                                        }
                                        if (charUUID.equals("FF8F") && fragment.zone_num == 0) {
                                            return;
                                        }
                                        if (fragment.zone_num != 0 && fragment.zone_num != 1) {
                                            return;
                                        }
                                        break;
                                }

                                int hour = arg.getInt("KEY_HOUR");
                                int minute = arg.getInt("KEY_MINUTE");
                                int second = arg.getInt("KEY_SECOND");
                                Log.e(TAG, charUUID +" "+ type+ " : " + hour+":"+minute+":"+second);
                                // This local totalSec shadows the field, which is why the
                                // comparison below names fragment.totalSec explicitly.
                                int totalSec = Common.getTotalSec(hour, minute, second);
                                // When the reported time equals the time this screen opened with,
                                // the run is over: the mask is removed, the pickers become
                                // editable again and confirming sends the picked time.
                                // Either way, the pickers follow the reported time.
                                if (totalSec == fragment.totalSec) {
                                    fragment.setIsRunningView(false);
                                }
                                int[] totalTime = Common.secToTimeArray(totalSec);
                                fragment.vHourLV.setCurrentPosition(totalTime[0]);
                                fragment.vMinuteLV.setCurrentPosition(totalTime[1]);
                                fragment.vSecLV.setCurrentPosition(totalTime[2]);
                                break;
                            }

                            // Mirror of the FF8A branch for the second zone: with ManualTime or
                            // ExtManualTime, zone 0 and Run All positions return, so only zone 1
                            // is updated. Other notify types skip the filter here too.
                            case "FF8F":
                            {
                                BTT2.ZoneNotifyType type = (BTT2.ZoneNotifyType) arg.getSerializable("KEY_NOTIFY_TYPE");
                                // A notification without a type carries no time and is dropped.
                                if (type == null) return;
                                // ignore notifications that belong to the other zone
                                switch (type) {
                                    case ManualTime:
                                        if (charUUID.equals("FF8A") && fragment.zone_num == 1) {
                                            return;
                                        }
                                        if (charUUID.equals("FF8F") && fragment.zone_num == 0) {
                                            return;
                                        }
                                        if (fragment.zone_num != 0 && fragment.zone_num != 1) {
                                            return;
                                        }
                                        break;
                                    case ExtManualTime:
                                        if (charUUID.equals("FF8A") && fragment.zone_num == 1) {
                                            return;
                                        }
                                        if (charUUID.equals("FF8F") && fragment.zone_num == 0) {
                                            return;
                                        }
                                        if (fragment.zone_num != 0 && fragment.zone_num != 1) {
                                            return;
                                        }
                                        break;
                                }

                                int hour = arg.getInt("KEY_HOUR");
                                int minute = arg.getInt("KEY_MINUTE");
                                int second = arg.getInt("KEY_SECOND");
                                Log.e(TAG, charUUID +" "+ type+ " : " + hour+":"+minute+":"+second);
                                int totalSec2 = Common.getTotalSec(hour, minute, second);

                                // Same end-of-run test as the FF8A branch, against the field
                                // totalSec.
                                if (totalSec2 == fragment.totalSec) {
                                    fragment.setIsRunningView(false);
                                }
                                int[] totalTime2 = Common.secToTimeArray(totalSec2);
                                fragment.vHourLV.setCurrentPosition(totalTime2[0]);
                                fragment.vMinuteLV.setCurrentPosition(totalTime2[1]);
                                fragment.vSecLV.setCurrentPosition(totalTime2[2]);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
