/*
 * Drives a three-tab cycling schedule screen (auto, off, manual) for the first connected BLE
 * device, keeping the selected tab in step with status codes the device reports. Tab clicks,
 * device data and command results all arrive as messages on UIHandler, which dispatches them to
 * click handlers, GetFCE1Event and ManualEvent, and forwards device data and manual minutes to the
 * handler a child fragment registers through setHandler. Each command sequence follows one order:
 * endActions, then the commandHandler calls for the request, then posting sendRunnable so
 * startActions runs with mUIHandler. OnWhichGroup, FCE1_Status and several boolean flags are
 * shared between the click path and the notification path and decide whether a click sends a
 * command or only switches the tab locally.
 */
package com.gardevo.btt.ScheduleTAB.CyclingNavigation;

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
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.AutoCyclingChildFragment;
import com.gardevo.btt.ScheduleTAB.ManualGroup.ManualChildFragment;
import com.gardevo.btt.ScheduleTAB.OffGroup.OffChildFragment;
import com.gardevo.btt.ScheduleTAB.ScheduleFragment;

import java.lang.ref.WeakReference;

public class CyclingFragment extends Fragment implements View.OnClickListener,
        FragmentInterface.setFragmentHandlerInterface,
        FragmentInterface.manualListener,
        FragmentInterface.loadingFailListener,
        FragmentInterface.reStartFragment,
        FragmentInterface.getFragementHandlerInterface {
    /**
     * Gates the verbose Log.e calls below; with true every tab switch and received hex string is
     * logged.
     */
    public static final boolean DEBUG = true;
    public static final String TAG = "CyclingFragment";
    /**
     * Message what-codes for tab clicks, kept distinct from 4334, 8987 and 666, which UIHandler
     * uses for device data, command results and manual time.
     */
    public static final int AUTO_GROUP_BTN = 11;
    public static final int OFF_GROUP_BTN = 22;
    public static final int MANUAL_GROUP_BTN = 33;

    /**
     * Values of OnWhichGroup; it starts at 0, which matches none of the click switches, so clicks
     * do nothing until a first status notification or switch has selected a tab.
     */
    private static final int ON_AUTO_GROUP = 1;
    private static final int ON_OFF_GROUP = 2;
    private static final int ON_MANUAL_GROUP = 3;

    public static final String CYCLING_AUTO_FRAGMENT_TAG = "cycling_auto_fragment_tag";
    public static final String CYCLING_OFF_FRAGMENT_TAG = "cycling_off_fragment_tag";
    public static final String CYCLING_MANUAL_FRAGMENT_TAG = "cycling_manual_fragment_tag";

    private static final String ADDRESS = "address";
    /**
     * Once a status notification has switched the tab, later notifications in GetFCE1Event's
     * normal branch leave the tab alone; initCyclingCommand and showCyclingFragmentEvent reset it
     * to false.
     */
    private boolean isFromNotifyData = false;
    /**
     * Set after a successful off write from the click path, so the next status code forces a tab
     * switch even when isFromNotifyData is already true.
     */
    private boolean isSetOffByClicked = false;
    /**
     * Set when manual is pressed while the status is "04"; the matching off write result then
     * clears it instead of requesting the cycling detail again.
     */
    private boolean isSetOffByIrrigatingToManual = false;
    private boolean isLoadingFinish = false;
    private int OnWhichGroup = 0;
    /**
     * Last status code from a "71" notification; while still empty it matches only the default
     * branches of the click switches.
     */
    private String FCE1_Status = "";
    /**
     * Set from outside through manualEvent and compared with incoming minutes in ManualEvent.
     */
    private int ManualStartMin;
    /**
     * Stays null when no device is connected at view creation.
     */
    private BLEDevice CurrentDevice;
    private DeviceHandler mDeviceHandler;
    private CommandHandler mCommandHandler;
    /**
     * Created at field initialisation so it exists before onCreateView registers it with the
     * parent and passes it to the command handler.
     */
    private UIHandler mUIHandler = new UIHandler(this);

    /**
     * Handler registered by a child fragment; device data (4334) and manual minutes (666) are
     * forwarded to it when it is not null.
     */
    private Handler currentModeHandler = null;

    private RelativeLayout vManualToastRL;
    private RelativeLayout vAutoButtonRL;
    private RelativeLayout vOffButtonRL;
    private RelativeLayout vManualButtonRL;

    private ImageView vAutoIV;
    private ImageView vOffIV;
    private ImageView vManualIV;
    private ImageView vAutoBaseLineIV;
    private ImageView vOffBaseLineIV;
    private ImageView vManualBaseLineIV;

    private TextView vAutoTV;
    private TextView vOffTV;
    private TextView vManualTV;

    /**
     * Stores the device address in the arguments Bundle under the ADDRESS key.
     */
    public static CyclingFragment newInstance(String address) {

        Bundle args = new Bundle();
        args.putString(ADDRESS, address);
        CyclingFragment fragment = new CyclingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CyclingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_group, container, false);

        initUI(v);

        mDeviceHandler = DeviceHandler.instance();
        mCommandHandler = CommandHandler.Instance();

        // With no connected device the view is returned without registering the handler or sending
        // any command, so CurrentDevice stays null.
        if (mDeviceHandler.getConnectedDevices().size() == 0) {
            return v;
        } else {
            CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        }

        // The parent fragment must implement setFragmentHandlerInterface; if it does not, or there
        // is no parent, the exception is only logged and setup continues.
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getParentFragment()).setHandler(mUIHandler);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Runs after the handler is registered with the parent, so every command in this sequence
        // reports back to the already registered mUIHandler.
        initCyclingCommand();
        Log.e(TAG, "onCreateView");
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the registration with the parent so it no longer holds this fragment's handler
        // after detach.
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getParentFragment()).setHandler(null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Only clears the flag; an already posted blinkingRunnable runs once more, sees false and
        // stops rescheduling itself.
        stopBlinking();
    }

    @Override
    public void onClick(View v) {
        // Clicks are turned into messages so they go through UIHandler, which drops them when the
        // fragment is no longer added.
        switch (v.getId()) {
            case R.id.schedule_fragment_auto_RL:
                Log.e(TAG, "Auto Click");
                mUIHandler.obtainMessage(AUTO_GROUP_BTN).sendToTarget();
                break;
            case R.id.schedule_fragment_off_RL:
                Log.e(TAG, "Off Click");
                mUIHandler.obtainMessage(OFF_GROUP_BTN).sendToTarget();
                break;
            case R.id.schedule_fragment_manual_RL:
                Log.e(TAG, "Manual Click");
                mUIHandler.obtainMessage(MANUAL_GROUP_BTN).sendToTarget();
                break;
        }
    }

    /**
     * Looks up every tab view and attaches this fragment as click listener to the three tab
     * containers; the Turn and Focus methods rely on these fields being non-null.
     */
    private void DeclareButtonUI(View v) {
        vManualToastRL = v.findViewById(R.id.manual_group_toast_RL);

        vAutoButtonRL = v.findViewById(R.id.schedule_fragment_auto_RL);
        vAutoButtonRL.setOnClickListener(this);

        vOffButtonRL = v.findViewById(R.id.schedule_fragment_off_RL);
        vOffButtonRL.setOnClickListener(this);

        vManualButtonRL = v.findViewById(R.id.schedule_fragment_manual_RL);
        vManualButtonRL.setOnClickListener(this);

        vAutoIV = v.findViewById(R.id.schedule_fragment_auto_IV);
        vOffIV = v.findViewById(R.id.schedule_fragment_off_IV);
        vManualIV = v.findViewById(R.id.schedule_fragment_manual_IV);

        vAutoBaseLineIV = v.findViewById(R.id.schedule_fragment_auto_clicked_IV);
        vOffBaseLineIV = v.findViewById(R.id.schedule_fragment_off_clicked_IV);
        vManualBaseLineIV = v.findViewById(R.id.schedule_fragment_manual_clicked_IV);

        vAutoTV = v.findViewById(R.id.schedule_fragment_auto_TV);
        vOffTV = v.findViewById(R.id.schedule_fragment_off_TV);
        vManualTV = v.findViewById(R.id.schedule_fragment_manual_TV);

    }

    private void initUI(View v) {
        DeclareButtonUI(v);
    }

    private void setHandlerToCurrentFragment() {
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getParentFragment()).setHandler(mUIHandler);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Hands mUIHandler to startActions so results come back as messages, where the 8987 branch
     * calls doNextCommand to advance.
     */
    private void SendCommand() {
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    // Switches the tab according to the FCE1 status code reported by the device
    private void GetFCE1Event(String fce1HexString) {
        if (isSetOffByClicked) {
            isSetOffByClicked = false;
            switch (fce1HexString) {
                case "02":
                case "04":
                case "82":
                case "0a":
                case "8a":
                    TurnToAutoGroup();
                    isFromNotifyData = true;
                    break;
                case "01":
                case "81":
                case "09":
                case "89":
                    TurnToOffGroup();
                    isFromNotifyData = true;
                    break;

            }
        } else {
            switch (fce1HexString) {
                case "02":
                case "04":
                case "82":
                    if (!isFromNotifyData) {
                        TurnToAutoGroup();
                        isFromNotifyData = true;
                    }
                    if (isBlinking) {
                        stopBlinking();
                        // Leaves the manual tab styled as selected when it is the current tab and
                        // only greys it when blinking stopped elsewhere.
                        if (OnWhichGroup != ON_MANUAL_GROUP) OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
                    }
                    break;
                case "01":
                case "81":
                    if (!isFromNotifyData) {
                        TurnToOffGroup();
                        isFromNotifyData = true;
                    }
                    if (isBlinking) {
                        stopBlinking();
                        if (OnWhichGroup != ON_MANUAL_GROUP) OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
                    }
                    break;
                case "08":
                case "09":
                case "0a":
                case "89":
                case "8a":
                    if (!isFromNotifyData) {
                        TurnToManualGroup();
                        isFromNotifyData = true;
                    }
                    if (!isBlinking) {
                        startBlinking();
                    }
                    break;
            }
        }
    }

    private void initCyclingCommand() {
        // Reset so the first status notification after setup selects the tab.
        isFromNotifyData = false;
        // Ends any running sequence before building the new one, so setCyclingAuto, the three
        // notify calls and getCyclingDetail make up a fresh sequence started by sendRunnable.
        mCommandHandler.endActions();
        // While this shared flag is set, auto is requested first; the 4334 handler clears it on
        // the first status other than "01" or "81".
        if (ScheduleFragment.isTurnAutoImmediate) {
            mCommandHandler.setCyclingAuto();
        }
        mCommandHandler.notifyCyclingDetail();
        mCommandHandler.notifyCyclingRunTime();
        mCommandHandler.notifyCyclingSoakTime();
        mCommandHandler.getCyclingDetail();
        mUIHandler.post(sendRunnable);
    }

    /**
     * From off, auto always goes to the device; from manual the device is asked only for codes
     * "01", "81", "09", "89", while any other code switches the tab locally. Already on auto, or
     * with no tab selected yet, nothing happens.
     */
    private void AutoClickedEvent() {
        switch (OnWhichGroup) {
            case ON_AUTO_GROUP:
                break;
            case ON_OFF_GROUP:
                ShowTurnToAutoDialog();
                break;
            case ON_MANUAL_GROUP:
                switch (FCE1_Status) {
                    case "01":
                    case "81":
                    case "09":
                    case "89":
                        ShowTurnToAutoDialog();
                        break;
                    default:
                        TurnToAutoGroup();
                }
                break;
        }
    }

    /**
     * Sends the auto request directly with no dialog, provided the fragment is attached and a
     * device is connected.
     */
    private void ShowTurnToAutoDialog() {
        if (getActivity() == null) {
            return;
        }
        if (mDeviceHandler.getConnectedDevices().size() == 0) {
            return;
        }
        setCyclingAuto();
    }

    /**
     * Mirrors AutoClickedEvent: from auto a confirmation is shown; from manual it is shown only
     * for codes "02", "82", "04", "0a", "8a", and other codes switch to off locally.
     */
    private void OffClickedEvent() {
        switch (OnWhichGroup) {
            case ON_AUTO_GROUP:
                ShowTurnToOffDialog();
                break;
            case ON_OFF_GROUP:
                break;
            case ON_MANUAL_GROUP:
                switch (FCE1_Status) {
                    case "02":
                    case "82":
                    case "04":
                    case "0a":
                    case "8a":
                        ShowTurnToOffDialog();
                        break;
                    default:
                        TurnToOffGroup();
                }
                break;
        }
    }

    private void ShowTurnToOffDialog() {
        if (getActivity() == null) {
            return;
        }
        // The connection is checked again inside the OK listener, since the device may drop while
        // the dialog is open; cancel passes null and does nothing.
        DialogHandler.DialogWithTitleMessage(getContext(), getString(R.string.confirm_off_schedule), null, getString(R.string.ok), getString(R.string.cancel_uppercased), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mDeviceHandler.getConnectedDevices().size() == 0) {
                    return;
                }
                setCyclingOff();
            }
        }, null);
    }

    /**
     * From auto or off with status "04", an off command is sent and the manual tab is shown at
     * once, without waiting for a new status; every other code just switches to manual.
     */
    private void ManualClickedEvent() {
        switch (OnWhichGroup) {
            case ON_AUTO_GROUP:
            case ON_OFF_GROUP:
                switch (FCE1_Status) {
                    case "04":
                        if (getActivity() == null) {
                            return;
                        }
                        if (mDeviceHandler.getConnectedDevices().size() == 0) {
                            return;
                        }
                        // Must be set before setCyclingOff so the FCEA write result takes the
                        // branch that only clears this flag.
                        isSetOffByIrrigatingToManual = true;
                        setCyclingOff();
                        TurnToManualGroup();
                        break;
                    default:
                        TurnToManualGroup();
                }
                break;
            case ON_MANUAL_GROUP:
                break;
        }
    }

    /**
     * When the reported minutes equal a non-zero ManualStartMin, e.g. both 5, blinking stops and
     * the toast shows for 3000 ms; otherwise the minutes go to the manual child fragment if it has
     * been added.
     */
    private void ManualEvent(int manualMinute) {
        if (ManualStartMin == manualMinute && ManualStartMin != 0) {
            stopBlinking();
            if (OnWhichGroup != ON_MANUAL_GROUP) {
                OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
            }
            vManualToastRL.setVisibility(View.VISIBLE);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    vManualToastRL.setVisibility(View.GONE);
                }
            };
            // Posted on mUIHandler, so the hide runs on the same thread and is skipped only if the
            // handler's queue is cleared.
            mUIHandler.postDelayed(r, 3000);
        } else {
            Fragment f = getChildFragmentManager().findFragmentByTag(CYCLING_MANUAL_FRAGMENT_TAG);
            if (f != null) {
                ((FragmentInterface.manualListener) f).manualEvent(manualMinute);
            }
        }
    }

    /**
     * Adds under the given tag so ShowFragment, HideFragment and RemoveFragment can find it later;
     * commitAllowingStateLoss lets this run from handler messages after state is saved.
     */
    private void TurnFragment(Fragment fragment, String tagName) {
        getChildFragmentManager().beginTransaction().add(R.id.schedule_group_content, fragment, tagName).commitAllowingStateLoss();
    }

    /**
     * Returns false when no fragment has that tag yet, which tells the Turn methods to add a new
     * one instead.
     */
    private boolean ShowFragment(String tagName) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(tagName) != null) {
            transaction.show(fragmentManager.findFragmentByTag(tagName)).commitAllowingStateLoss();
            return true;
        } else {
            Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        }

    }

    /**
     * A missing fragment only logs and returns false, so hiding a tab that was never opened is
     * harmless.
     */
    private boolean HideFragment(String tagName) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(tagName) != null) {
            transaction.hide(fragmentManager.findFragmentByTag(tagName)).commitAllowingStateLoss();
            return true;
        } else {
            Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        }

    }

    /**
     * Used for the manual child only, so the next manual switch adds a new ManualChildFragment.
     */
    private boolean RemoveFragment(String tagName) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(tagName) != null) {
            transaction.remove(fragmentManager.findFragmentByTag(tagName)).commitAllowingStateLoss();
            return true;
        } else {
            Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        }

    }

    /**
     * Running startActions from a posted runnable lets the current message finish before the new
     * command sequence starts.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    /**
     * endActions first so the auto write is not appended to a sequence already in progress;
     * setCyclingOff follows the same order.
     */
    private void setCyclingAuto() {
        mCommandHandler.endActions();
        mCommandHandler.setCyclingAuto();
        mUIHandler.post(sendRunnable);
    }

    private void setCyclingOff() {
        mCommandHandler.endActions();
        mCommandHandler.setCyclingOff();
        mUIHandler.post(sendRunnable);
    }

    //tab click event
    private void TurnToAutoGroup() {
        isLoadingFinish = true;
        OnFocusTab(R.drawable.ic_auto_active, vAutoIV, vAutoBaseLineIV, vAutoTV);
        OffFocusTab(R.drawable.ic_off, vOffIV, vOffBaseLineIV, vOffTV);
        OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
        OnWhichGroup = ON_AUTO_GROUP;
        if (ShowFragment(CYCLING_AUTO_FRAGMENT_TAG)) {
            if (DEBUG)
                Log.e(TAG, "TurnToAutoGroup: using show ");
        } else {
            if (DEBUG)
                Log.e(TAG, "TurnToAutoGroup: using add");
            TurnFragment(new AutoCyclingChildFragment(), CYCLING_AUTO_FRAGMENT_TAG);
        }

        //埋點
        AnalyticsConstants.AnalyticsCyclingAuto();

        // Hiding happens after show or add, so the other two children are hidden even when they
        // were never added.
        HideFragment(CYCLING_OFF_FRAGMENT_TAG);
        HideFragment(CYCLING_MANUAL_FRAGMENT_TAG);
    }

    private void TurnToOffGroup() {
        isLoadingFinish = true;
        OffFocusTab(R.drawable.ic_auto, vAutoIV, vAutoBaseLineIV, vAutoTV);
        OnFocusTab(R.drawable.ic_off_active, vOffIV, vOffBaseLineIV, vOffTV);
        OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
        OnWhichGroup = ON_OFF_GROUP;
        if (ShowFragment(CYCLING_OFF_FRAGMENT_TAG)) {
            if (DEBUG)
                Log.e(TAG, "TurnToOffGroup: using show ");
        } else {
            if (DEBUG)
                Log.e(TAG, "TurnToOffGroup: using add");
            TurnFragment(new OffChildFragment(), CYCLING_OFF_FRAGMENT_TAG);
        }

        HideFragment(CYCLING_AUTO_FRAGMENT_TAG);
        HideFragment(CYCLING_MANUAL_FRAGMENT_TAG);
    }

    private void TurnToManualGroup() {
        isLoadingFinish = true;
        OffFocusTab(R.drawable.ic_auto, vAutoIV, vAutoBaseLineIV, vAutoTV);
        OffFocusTab(R.drawable.ic_off, vOffIV, vOffBaseLineIV, vOffTV);
        OnFocusTab(R.drawable.ic_manual_active, vManualIV, vManualBaseLineIV, vManualTV);
        OnWhichGroup = ON_MANUAL_GROUP;
        if (ShowFragment(CYCLING_MANUAL_FRAGMENT_TAG)) {
            if (DEBUG)
                Log.e(TAG, "TurnToManualGroup: using show ");
        } else {
            if (DEBUG)
                Log.e(TAG, "TurnToManualGroup: using add");
            TurnFragment(new ManualChildFragment(), CYCLING_MANUAL_FRAGMENT_TAG);
        }

        HideFragment(CYCLING_AUTO_FRAGMENT_TAG);
        HideFragment(CYCLING_OFF_FRAGMENT_TAG);
    }

    /**
     * Runs when this fragment is hidden: all tabs lose their selected style, auto and off are
     * hidden, and manual is removed.
     */
    private void HiddenAllChildFragment() {
        OffFocusTab(R.drawable.ic_auto, vAutoIV, vAutoBaseLineIV, vAutoTV);
        OffFocusTab(R.drawable.ic_off, vOffIV, vOffBaseLineIV, vOffTV);
        OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
        HideFragment(CYCLING_AUTO_FRAGMENT_TAG);
        HideFragment(CYCLING_OFF_FRAGMENT_TAG);
        RemoveFragment(CYCLING_MANUAL_FRAGMENT_TAG);
    }

    //設定選中的工具nav
    private void OnFocusTab(int resID, ImageView imageView, ImageView lineImg, TextView textView) {
        // getActivity() must be non-null here, so these styling methods are only usable while the
        // fragment is attached.
        Glide.with(getActivity().getApplicationContext())
                .load(resID)
                .into(imageView);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.navigationSecond));
        textView.setAlpha(1f);
        lineImg.setVisibility(View.VISIBLE);
    }

    //取消選中的工具nav
    private void OffFocusTab(int resID, ImageView imageView, ImageView lineImg, TextView textView) {
        Glide.with(getActivity().getApplicationContext())
                .load(resID)
                .into(imageView);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.navigationSecondText));
        textView.setAlpha(0.54f);
        lineImg.setVisibility(View.GONE);
    }

    //設定選中的工具nav
    private void BlinkingBlue(int resID, ImageView imageView, TextView textView) {
        Glide.with(getActivity().getApplicationContext())
                .load(resID)
                .into(imageView);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.navigationSecond));
        textView.setAlpha(1f);
    }

    //取消選中的工具nav
    private void BlinkingGray(int resID, ImageView imageView, TextView textView) {
        Glide.with(getActivity().getApplicationContext())
                .load(resID)
                .into(imageView);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.navigationSecondText));
        textView.setAlpha(0.54f);
    }

    /**
     * Separate handler for the blink loop so removeCallbacks on it touches only blinkingRunnable.
     */
    private Handler blinking = new Handler();
    private boolean isBlinking = false;

    private void startBlinking() {
        isBlinking = true;
        // Removing pending callbacks first keeps a second startBlinking from running two loops at
        // double rate.
        blinking.removeCallbacks(blinkingRunnable);
        blinking.post(blinkingRunnable);
    }

    private void stopBlinking() {
        isBlinking = false;
    }

    /**
     * Every 500 ms it toggles manual between blue and grey by comparing the current text colour
     * with the grey colour; while manual is the selected tab the grey step is skipped, so the tab
     * stays blue.
     */
    private Runnable blinkingRunnable = new Runnable() {
        @Override
        public void run() {
            if (isBlinking) {
                if (vManualTV.getCurrentTextColor() == ContextCompat.getColor(getContext(), R.color.navigationSecondText)) {
                    BlinkingBlue(R.drawable.ic_manual_active, vManualIV, vManualTV);
                } else {
                    if (OnWhichGroup != ON_MANUAL_GROUP) {
                        BlinkingGray(R.drawable.ic_manual, vManualIV, vManualTV);
                    }
                }
                blinking.postDelayed(blinkingRunnable, 500);
            }
        }
    };

    /**
     * Same sequence as initCyclingCommand minus the three notify calls, and it re-registers
     * mUIHandler with the parent because onHiddenChanged can run without a new onCreateView.
     */
    private void showCyclingFragmentEvent() {
        setHandlerToCurrentFragment();
        isFromNotifyData = false;
        mCommandHandler.endActions();
        if (ScheduleFragment.isTurnAutoImmediate) {
            mCommandHandler.setCyclingAuto();
        }
        mCommandHandler.getCyclingDetail();
        mUIHandler.post(sendRunnable);
    }

    /**
     * Called by a child fragment to receive forwarded device data and manual minutes; a null
     * handler stops forwarding.
     */
    @Override
    public void setHandler(Handler handler) {
        currentModeHandler = handler;
        if (DEBUG)
            Log.e(TAG, "CyclingFragment Set current handler : " + currentModeHandler);
    }

    @Override
    public Handler getFragmentHandler() {
        return mUIHandler;
    }

    /**
     * Stores the start minute for the next ManualEvent comparison.
     */
    @Override
    public void manualEvent(int manualMin) {
        ManualStartMin = manualMin;
    }

    /**
     * Hiding resets the tabs and children; showing again restarts the status read, which selects
     * the tab once the next code arrives.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (DEBUG)
                Log.e(TAG, "onHiddenChanged: hidden");
            HiddenAllChildFragment();
        } else {
            showCyclingFragmentEvent();
        }
    }

    @Override
    public void isLoadingFail() {

    }

    @Override
    public void reStartFragmentEvent() {

    }

    /**
     * The fragment is held weakly so queued messages do not keep it alive. Once it is collected or
     * detached, messages are dropped.
     */
    private static class UIHandler extends Handler {
        /**
         * Each message checks both that the fragment is still reachable and that it is added
         * before touching it.
         */
        private WeakReference<CyclingFragment> mFragment;

        UIHandler(CyclingFragment cyclingFragment) {
            mFragment = new WeakReference<>(cyclingFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            CyclingFragment f = mFragment.get();

            if (f == null || !f.isAdded()) {
                return;
            }

            switch (msg.what) {
                // device data received
                case 4334:
                    // Expects a Bundle with the keys "hex_string_receiver", "commandHead" and,
                    // depending on the head, "fce1_receiver" or "fceb_receiver".
                    Bundle arg = (Bundle) msg.obj;

                    if (arg == null) {
                        Log.e(TAG, "arg == null");
                    } else {
                        String hex_string = arg.getString("hex_string_receiver");
                        String command_head = arg.getString("commandHead");

                        if (DEBUG)
                            Log.e(TAG, "DEVICE_DATA_RECEIVED HexString : " + hex_string);

                        if (command_head != null) {
                            switch (command_head) {
                                case "71": {
                                    if (DEBUG)
                                        Log.e(TAG, "FCE1 received hex is : " + hex_string);
                                    String fce1_status = arg.getString("fce1_receiver");
                                    // Returns without forwarding to the child handler when the
                                    // status string is missing.
                                    if (fce1_status == null) {
                                        return;
                                    }
                                    f.FCE1_Status = fce1_status;
                                    // While the auto-on-entry flag is set, codes "01" and "81" are
                                    // ignored; the first other code is applied and clears the
                                    // flag, e.g. "02" switches to auto and later "01" codes apply
                                    // normally.
                                    if (ScheduleFragment.isTurnAutoImmediate) {
                                        switch (fce1_status) {
                                            case "01":
                                            case "81":
                                                break;
                                            default:
                                                f.GetFCE1Event(fce1_status);
                                                ScheduleFragment.isTurnAutoImmediate = false;
                                        }
                                    } else {
                                        f.GetFCE1Event(fce1_status);
                                    }
                                }
                                break;
                                case "7b": {
                                    if (DEBUG)
                                        Log.e(TAG, "FCEB received hex is : " + hex_string);
                                    // getInt yields 0 when the key is absent, which ManualEvent
                                    // treats as a non-matching start minute.
                                    int fceb_min = arg.getInt("fceb_receiver");
                                    f.ManualEvent(fceb_min);
                                }
                                break;
                            }
                        }

                        // Every device message is forwarded with the same Bundle, whatever its
                        // command head, once this fragment has processed it.
                        if (f.currentModeHandler != null) {
                            f.currentModeHandler.obtainMessage(4334, arg).sendToTarget();
                        }

                    }
                    break;

                // characteristic written
                case 8987:
                    // action to next item in action manager
                    CommandAction cmd = (CommandAction) msg.obj;

                    // A successful FCE9 write switches to auto without waiting for a status
                    // notification.
                    if (cmd.isSuccess) {
                        if (cmd.action.equals(CommandAction.actionType.WRITE)) {
                            if (cmd.characteristic.equals("FCE9")) {
                                f.TurnToAutoGroup();
                            }
                            if (cmd.characteristic.equals("FCEA")) {
                                // For off writes from the click path, isSetOffByClicked is set and
                                // a new detail read is started, so the next status code forces the
                                // matching tab.
                                if (f.isSetOffByIrrigatingToManual) {
                                    f.isSetOffByIrrigatingToManual = false;
                                } else {
                                    f.isSetOffByClicked = true;
                                    f.mCommandHandler.endActions();
                                    f.mCommandHandler.getCyclingDetail();
                                    f.mUIHandler.post(f.sendRunnable);
                                }

                            }
                        }
                        if (cmd.action.equals(CommandAction.actionType.NOTIFY)) {
                            //setNotify
                        }
                        if (cmd.action.equals(CommandAction.actionType.READ)) {
                            //reading
                        }
                    }
                    // Successful READ actions do not advance the command queue here
                    if (!cmd.action.equals(CommandAction.actionType.READ) || !cmd.isSuccess) {
                        f.mCommandHandler.doNextCommand(f.mUIHandler);
                    }
                    break;

                // manual time
                case 666:
                    // msg.obj must be a boxed Integer; it is unboxed and sent on to the child
                    // handler as is.
                    int minute = (int) msg.obj;
                    if (f.currentModeHandler != null) {
                        f.currentModeHandler.obtainMessage(666, minute).sendToTarget();
                    }
                    break;
                // Click messages posted by onClick; they reach the click handlers only while the
                // fragment is added.
                case CyclingFragment.AUTO_GROUP_BTN:
                    f.AutoClickedEvent();
                    break;
                case CyclingFragment.OFF_GROUP_BTN:
                    f.OffClickedEvent();
                    break;
                case CyclingFragment.MANUAL_GROUP_BTN:
                    f.ManualClickedEvent();
                    break;
            }


        }
    }

}
