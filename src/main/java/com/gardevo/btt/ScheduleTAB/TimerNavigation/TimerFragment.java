/*
 * Shows three schedule tabs (auto, off, manual) for the first connected BLE timer and keeps the
 * selected tab in step with the status the device reports. Tab taps, device data and command
 * results all arrive as messages on UIHandler, which acts on them and forwards device data to the
 * handler the visible child fragment registered through setHandler. When the fragment is created
 * or shown again, it clears the CommandHandler queue, queues reads (plus notify subscriptions on
 * creation), and posts sendRunnable to start them. Each write or failed result then advances the
 * queue through doNextCommand. OnWhichGroup, FCD1_Status, ManualStartMin and the isFromNotifyData,
 * isSetOffByClicked, isSetOffByIrrigatingToManual and isBlinking flags are shared between the
 * click paths and the message paths.
 */
package com.gardevo.btt.ScheduleTAB.TimerNavigation;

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
import com.gardevo.btt.ScheduleTAB.AutoGroup.AutoTimerChildFragment;
import com.gardevo.btt.ScheduleTAB.ManualGroup.ManualChildFragment;
import com.gardevo.btt.ScheduleTAB.OffGroup.OffChildFragment;
import com.gardevo.btt.ScheduleTAB.ScheduleFragment;

import java.lang.ref.WeakReference;

/**
 * Hands mUIHandler to the parent through setFragmentHandlerInterface and gives it out through
 * getFragmentHandler. Child fragments call setHandler to receive forwarded messages, and the
 * manual child reports its start minute through manualEvent.
 */
public class TimerFragment extends Fragment implements View.OnClickListener, FragmentInterface.setFragmentHandlerInterface, FragmentInterface.manualListener, FragmentInterface.loadingFailListener, FragmentInterface.reStartFragment, FragmentInterface.getFragementHandlerInterface  {


    public static final String TAG = TimerFragment.class.getSimpleName();
    public static final boolean DEBUG = true;

    // ********** Declare button UI **********
    private RelativeLayout vManualToastRL;
    private RelativeLayout vAutoButtonRL;
    private RelativeLayout vManualButtonRL;
    private RelativeLayout vOffButtonRL;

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
     * Message codes for tab taps (11, 22 and 33 in decimal). They must stay distinct from the
     * other codes handleMessage switches on: 666, 4334, 8987 and 2567.
     */
    public static final int AUTO_GROUP_BTN = 0x0B;
    public static final int OFF_GROUP_BTN = 0x16;
    public static final int MANUAL_GROUP_BTN = 0x21;

    /**
     * Tags used to find each child in the child FragmentManager, so each child is added once and
     * then shown or hidden by tag.
     */
    public static final String TIMER_AUTO_FRAGMENT_TAG = "tiemr_auto_fragment_tag";
    public static final String TIMER_OFF_FRAGMENT_TAG = "timer_off_fragment_tag";
    public static final String TIMER_MANUAL_FRAGMENT_TAG = "timer_manual_fragment_tag";

    /**
     * Values for OnWhichGroup. blinkingRunnable compares OnWhichGroup with the literal 3, which
     * equals ON_MANUAL_GROUP, so these values and that check must change together.
     */
    private static final int ON_AUTO_GROUP = 0x01;
    private static final int ON_OFF_GROUP = 0x02;
    private static final int ON_MANUAL_GROUP = 0x03;

    private DeviceHandler mDeviceHandler;
    private CommandHandler mCommandHandler;

    private static final String ADDRESS = "address";
    /**
     * Set to the first connected device in onCreateView. It stays null when no device is connected
     * at that moment, and in that case no commands are queued.
     */
    private BLEDevice CurrentDevice;

    /**
     * Set once a status report has switched the tab, and cleared by initTimerCommand and
     * showTimerFragmentEvent. Only the first report after a reset forces a tab change in the
     * normal branch of GetFCD1Event; later reports only adjust the blinking.
     */
    private boolean isFromNotifyData = false;
    /**
     * Set after a successful FCD8 write that was not started from the manual tap. It makes the
     * next FCD1 report switch the tab even if isFromNotifyData is already true.
     */
    private boolean isSetOffByClicked = false;
    /**
     * Set when a manual tap issues an off write while the status is "04". The FCD8 result consumes
     * it, so that result does not trigger the re-read done after an off click.
     */
    private boolean isSetOffByIrrigatingToManual = false;

    private boolean isLoadingFinish = false;

    /**
     * Zero until the first Turn*Group call. The click handlers have no case for zero, so taps
     * before the first status report do nothing.
     */
    private int OnWhichGroup = 0x00;

    /**
     * Last status string from a "61" report. While it is empty, the click handlers fall through to
     * their default branches.
     */
    private String FCD1_Status = "";

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment; all UI
     * work in handleMessage depends on that thread.
     */
    private UIHandler mUIHandler = new UIHandler(this);

    /**
     * Handler registered by the visible child through setHandler; messages 666 and 4334 are
     * forwarded to it when it is not null.
     */
    private Handler currentModeHandler = null;

    /**
     * Stores the address in the arguments Bundle under ADDRESS so the value survives fragment
     * recreation.
     */
    public static TimerFragment newInstance(String address) {
        TimerFragment fragment = new TimerFragment();
        Bundle args = new Bundle();
        args.putString(ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Looks up every tab view and makes this fragment the click listener of the three tab
     * containers. It must run before any focus or blinking call, since those dereference these
     * fields.
     */
    private void DeclareButtonUI(View layout) {

        vManualToastRL = (RelativeLayout) layout.findViewById(R.id.manual_group_toast_RL);

        vAutoButtonRL = (RelativeLayout) layout.findViewById(R.id.schedule_fragment_auto_RL);
        vAutoButtonRL.setOnClickListener(this);

        vOffButtonRL = (RelativeLayout) layout.findViewById(R.id.schedule_fragment_off_RL);
        vOffButtonRL.setOnClickListener(this);

        vManualButtonRL = (RelativeLayout) layout.findViewById(R.id.schedule_fragment_manual_RL);
        vManualButtonRL.setOnClickListener(this);


        vAutoIV = (ImageView) layout.findViewById(R.id.schedule_fragment_auto_IV);
        vOffIV = (ImageView) layout.findViewById(R.id.schedule_fragment_off_IV);
        vManualIV = (ImageView) layout.findViewById(R.id.schedule_fragment_manual_IV);
        vAutoBaseLineIV = (ImageView) layout.findViewById(R.id.schedule_fragment_auto_clicked_IV);
        vOffBaseLineIV = (ImageView) layout.findViewById(R.id.schedule_fragment_off_clicked_IV);
        vManualBaseLineIV = (ImageView) layout.findViewById(R.id.schedule_fragment_manual_clicked_IV);

        vAutoTV = (TextView) layout.findViewById(R.id.schedule_fragment_auto_TV);
        vOffTV = (TextView) layout.findViewById(R.id.schedule_fragment_off_TV);
        vManualTV = (TextView) layout.findViewById(R.id.schedule_fragment_manual_TV);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_schedule_group, container, false);

        initUI(view);

        mDeviceHandler = DeviceHandler.instance();
        mCommandHandler = CommandHandler.Instance();

        // With no connected device it returns early: the parent never receives mUIHandler and no
        // commands are queued.
        if(mDeviceHandler.getConnectedDevices().size() == 0) return view;

        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);

        // A parent that does not implement the interface throws ClassCastException, and a missing
        // parent throws NullPointerException; both are caught and only logged.
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getParentFragment()).setHandler(mUIHandler);
        } catch (Exception e) {
            if(DEBUG) Log.e(TAG, e.toString());
        }
        initTimerCommand();
        if(DEBUG) Log.e(TAG, "onCreateView");

        return view;
    }

    private void initUI(View view) {
        DeclareButtonUI(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters from the parent by passing null, so the parent stops routing messages to a
        // detached fragment.
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getParentFragment()).setHandler(null);
        } catch (Exception e) {
            if(DEBUG) Log.e(TAG, e.toString());
        }

        // Only clears the flag; a blink step that is already posted runs once more and then stops
        // rescheduling.
        stopBlinking();
    }

    @Override
    public void onClick(View view) {

        // Taps are posted as messages rather than handled directly, so they go through
        // handleMessage and its isAdded check like every other event.
        switch (view.getId()) {
            case R.id.schedule_fragment_auto_RL :
                if(DEBUG) Log.e(TAG, "Auto Click");

                mUIHandler.obtainMessage(AUTO_GROUP_BTN).sendToTarget();

                break;
            case R.id.schedule_fragment_off_RL:
                    if (DEBUG) Log.e(TAG, "Off Click");

                    mUIHandler.obtainMessage(OFF_GROUP_BTN).sendToTarget();

                break;
            case R.id.schedule_fragment_manual_RL:
                    if (DEBUG) Log.e(TAG, "Manual Click");

                    mUIHandler.obtainMessage(MANUAL_GROUP_BTN).sendToTarget();
                break;
        }

    }

    private void setHandlerToCurrentFragment() {
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getParentFragment()).setHandler(mUIHandler);
        } catch (Exception e) {
            if(DEBUG) Log.e(TAG, e.toString());
        }
    }

    /**
     * Starts the queued actions for CurrentDevice; each result is delivered to mUIHandler as
     * message 8987.
     */
    private void SendCommand() {
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    /**
     * Posted rather than called, so the queue starts after the current message finishes.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    // switches the tab according to the FCD1 status reported by the device
    private void GetFCD1Event(String data) {

        // After an off click, the next report switches the tab unconditionally: "02", "04", "82",
        // "0a" and "8a" go to auto, and "01", "81", "89" and "09" go to off. Any other code, such
        // as "08", changes nothing, and the one-shot flag is still cleared.
        if (isSetOffByClicked) {
            isSetOffByClicked = false;

            switch (data) {
                case "02" :
                case "04" :
                case "82" :
                case "0a" :
                case "8a" :
                    TurnToAutoGroup();
                    isFromNotifyData = true;
                    break;
                case "01" :
                case "81" :
                case "89" :
                case "09" :
                    TurnToOffGroup();
                    isFromNotifyData = true;
                    break;
            }
        } else {
            // Normal branch. Example: with "0a" and isFromNotifyData false, the manual tab is
            // selected and starts blinking. A later "02" only stops the blinking and greys the
            // manual tab, unless manual is the selected group.
            switch (data) {
                case "02" :
                case "04" :
                case "82" :
                    if (!isFromNotifyData) {
                        TurnToAutoGroup();
                        isFromNotifyData = true;
                    }
                    if (isBlinking) {
                        stopBlinking();
                        if (OnWhichGroup != ON_MANUAL_GROUP) OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
                    }
                    break;
                case "01" :
                case "81" :
                    if (!isFromNotifyData) {
                        TurnToOffGroup();
                        isFromNotifyData = true;
                    }
                    if (isBlinking) {
                        stopBlinking();
                        if (OnWhichGroup != ON_MANUAL_GROUP) OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
                    }
                    break;
                case "08" :
                case "09" :
                case "0a" :
                case "89" :
                case "8a" :
                    if (!isFromNotifyData) {
                        TurnToManualGroup();
                        isFromNotifyData = true;
                    }
                    if (!isBlinking) startBlinking();
                    break;
            }
        }
    }

    /**
     * The queue is cleared before the new commands are added, so leftovers from another screen
     * never run first.
     */
    private void initTimerCommand() {

        isFromNotifyData = false;

        mCommandHandler.endActions();

        // ScheduleFragment.isTurnAutoImmediate is cleared in handleMessage once a status other
        // than "01" or "81" arrives, so an auto write is queued first on every (re)start until
        // then.
        if(ScheduleFragment.isTurnAutoImmediate) mCommandHandler.setTimerAuto();

        mCommandHandler.notifyTimerDetail();
        mCommandHandler.notifyTimerRunTime();
        mCommandHandler.notifyTimerRainDelay();
        mCommandHandler.getTimerDetail();


        mUIHandler.post(sendRunnable);
    }

    /**
     * Example: on the manual tab with status "02", the tab switches locally and no command is
     * sent; with "81", an auto write is sent instead.
     */
    private void AutoClickedEvent() {
        switch (OnWhichGroup) {
            case ON_AUTO_GROUP: break;
            case ON_OFF_GROUP: ShowTurnToAutoDialog(); break;
            case ON_MANUAL_GROUP:

                switch (FCD1_Status) {
                    case "01":
                    case "81":
                    case "09":
                    case "89": ShowTurnToAutoDialog(); break;
                    default: TurnToAutoGroup(); break;

                }
                break;
        }
    }

    /**
     * No dialog is shown here. The auto write goes out directly once an activity and a device are
     * present, and the auto tab is selected later, when handleMessage receives a successful FCD7
     * write.
     */
    private void ShowTurnToAutoDialog() {
        if(getActivity() == null) return;

        if (mDeviceHandler.getConnectedDevices().size() == 0) {
            return;
        }

        setTimerAuto();

    }

    /**
     * From auto it always asks for confirmation. From manual it asks only for "02", "82", "04",
     * "0a" and "8a", and otherwise switches the tab locally without a command.
     */
    private void OffClickedEvent() {
        switch (OnWhichGroup) {
            case ON_AUTO_GROUP: ShowTurnToOffDialog(); break;
            case ON_OFF_GROUP: break;
            case ON_MANUAL_GROUP:

                switch (FCD1_Status) {
                    case "02" :
                    case "82" :
                    case "04" :
                    case "0a" :
                    case "8a" :
                        ShowTurnToOffDialog();
                        break;
                    default:  TurnToOffGroup(); break;
                }

                break;
        }
    }

    /**
     * OK sends the off write. The cancel listener is null, so cancelling leaves the device and the
     * tab as they are. The tab follows after the FCD8 write result triggers a re-read.
     */
    private void ShowTurnToOffDialog() {
        if(getActivity() == null) return;

        DialogHandler.DialogWithTitleMessage(
                getContext(),
                getString(R.string.confirm_off_schedule),
                null,
                getString(R.string.ok),
                getString(R.string.cancel_uppercased),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(mDeviceHandler.getConnectedDevices().size() == 0) return;

                        setTimerOff();
                    }
                }, null);
    }


    /**
     * Acts only from auto or off. With status "04", it first sends an off write, flagged so its
     * result is ignored, then switches to manual at once without waiting for that result.
     */
    private void ManualClickedEvent() {
        if ((OnWhichGroup == ON_AUTO_GROUP) || (OnWhichGroup == ON_OFF_GROUP)) {
            if (FCD1_Status.equals("04")) {
                if(getActivity() == null) return;

                if(mDeviceHandler.getConnectedDevices().size() == 0) return;

                isSetOffByIrrigatingToManual = true;
                setTimerOff();

                TurnToManualGroup();
            }
            else TurnToManualGroup();
        }
    }

    /**
     * Start minute reported by the manual child through manualEvent. It stays 0 until one is
     * recorded.
     */
    private int ManualStartMin;

    // handles the start minute reported by FCD9
    private void ManualEvent(int startMin) {
        // A non-zero match means the FCD9 report equals the minute recorded here. Example:
        // ManualStartMin 15 with startMin 15 stops the blinking and shows the toast for 3000 ms.
        // With 0 and 0, or 15 and 20, the value goes to the manual child instead.
        if((ManualStartMin == startMin) && (ManualStartMin != 0)) {
            stopBlinking();

            if(OnWhichGroup != ON_MANUAL_GROUP) {
                OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);
            }
            vManualToastRL.setVisibility(View.VISIBLE);

            Runnable hideToastRunnable = new Runnable() {
                @Override
                public void run() {
                    vManualToastRL.setVisibility(View.GONE);
                }
            };
            mUIHandler.postDelayed(hideToastRunnable, 3000);

        } else {
            // Does nothing when the manual child has not been added or has been removed by
            // HiddenAllChildFragment.
            Fragment ManualChildFragment = getChildFragmentManager().findFragmentByTag(TIMER_MANUAL_FRAGMENT_TAG);
            if (ManualChildFragment != null) ((FragmentInterface.manualListener) ManualChildFragment).manualEvent(startMin);
        }
    }

    /**
     * Adds without replacing, so earlier children stay in the container and must be hidden
     * separately. commitAllowingStateLoss avoids an exception after state is saved, but the
     * transaction may then be lost.
     */
    private void TurnFragment(Fragment mFragment, String TAG) {
        getChildFragmentManager().beginTransaction()
                                .add(R.id.schedule_group_content, mFragment, TAG)
                                .commitAllowingStateLoss();
    }

    /**
     * Returns whether the tagged fragment exists. The Turn*Group methods use that result to choose
     * between showing an existing child and adding a new one.
     */
    private boolean ShowFragment(String tag) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentByTag(tag) != null) {
            ft.show(fm.findFragmentByTag(tag)).commitAllowingStateLoss();
            return true;
        } else {
            if(DEBUG) Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        }
    }

    /**
     * Hides the tagged fragment if it exists; it returns false and does nothing when it is absent.
     */
    private boolean HideFragment(String tag) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentByTag(tag) != null) {
            ft.hide(fm.findFragmentByTag(tag)).commitAllowingStateLoss();
            return true;
        } else {
            if(DEBUG) Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        }
    }

    /**
     * Removes rather than hides, so the next show of that tag fails and a new child is added.
     */
    private boolean RemoveFragment(String tag) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentByTag(tag) != null) {
            ft.remove(fm.findFragmentByTag(tag)).commitAllowingStateLoss();
            return true;
        } else {
            if(DEBUG) Log.e(TAG, "ShowFragment: fragment are null");
            return false;
        }
    }

    /**
     * Clears the queue, queues the auto write and starts it. The tab switch waits for the FCD7
     * write result in handleMessage.
     */
    private void setTimerAuto() {
        mCommandHandler.endActions();
        mCommandHandler.setTimerAuto();
        mUIHandler.post(sendRunnable);
    }

    /**
     * Same pattern for off. The FCD8 write result decides whether a re-read follows.
     */
    private void setTimerOff() {
        mCommandHandler.endActions();
        mCommandHandler.setTimerOff();
        mUIHandler.post(sendRunnable);
    }

    /**
     * Updates the three tab looks and OnWhichGroup, shows or adds the auto child, and hides the
     * other two. It is the only tab switch that records an analytics event.
     */
    private void TurnToAutoGroup() {

        isLoadingFinish = true;

        OnFocusTab(R.drawable.ic_auto_active, vAutoIV, vAutoBaseLineIV, vAutoTV);
        OffFocusTab(R.drawable.ic_off, vOffIV, vOffBaseLineIV, vOffTV);
        OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);

        OnWhichGroup = ON_AUTO_GROUP;

        if(ShowFragment(TIMER_AUTO_FRAGMENT_TAG)) {
            if(DEBUG) Log.e(TAG, "TurnToAutoGroup: using show ");
        } else {
            if(DEBUG) Log.e(TAG, "TurnToAutoGroup: using add");
            TurnFragment(new AutoTimerChildFragment(), TIMER_AUTO_FRAGMENT_TAG);
        }

        AnalyticsConstants.AnalyticsTimerAuto();

        HideFragment(TIMER_OFF_FRAGMENT_TAG);
        HideFragment(TIMER_MANUAL_FRAGMENT_TAG);
    }

    private void TurnToOffGroup() {

        isLoadingFinish = true;

        OffFocusTab(R.drawable.ic_auto, vAutoIV, vAutoBaseLineIV, vAutoTV);
        OnFocusTab(R.drawable.ic_off_active, vOffIV, vOffBaseLineIV, vOffTV);
        OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);

        OnWhichGroup = ON_OFF_GROUP;

        if(ShowFragment(TIMER_OFF_FRAGMENT_TAG)) {
            if(DEBUG) Log.e(TAG, "TurnToOffGroup: using show ");
        } else {
            if(DEBUG) Log.e(TAG, "TurnToOffGroup: using add");
            TurnFragment(new OffChildFragment(), TIMER_OFF_FRAGMENT_TAG);
        }



        HideFragment(TIMER_AUTO_FRAGMENT_TAG);
        HideFragment(TIMER_MANUAL_FRAGMENT_TAG);


    }

    private void TurnToManualGroup() {

        isLoadingFinish = true;

        OffFocusTab(R.drawable.ic_auto, vAutoIV, vAutoBaseLineIV, vAutoTV);
        OffFocusTab(R.drawable.ic_off, vOffIV, vOffBaseLineIV, vOffTV);
        OnFocusTab(R.drawable.ic_manual_active, vManualIV, vManualBaseLineIV, vManualTV);

        OnWhichGroup = ON_MANUAL_GROUP;

        if(ShowFragment(TIMER_MANUAL_FRAGMENT_TAG)) {
            if(DEBUG) Log.e(TAG, "TurnToManualGroup: using show ");
        } else {
            if(DEBUG) Log.e(TAG, "TurnToManualGroup: using add");
            TurnFragment(new ManualChildFragment(), TIMER_MANUAL_FRAGMENT_TAG);
        }



        HideFragment(TIMER_AUTO_FRAGMENT_TAG);
        HideFragment(TIMER_OFF_FRAGMENT_TAG);

    }

    /**
     * Hides auto and off but removes manual, so the next manual switch builds a fresh
     * ManualChildFragment.
     */
    private void HiddenAllChildFragment() {
        // OnWhichGroup and FCD1_Status are left as they were, so taps after the fragment is shown
        // again are judged against the previous group.
        OffFocusTab(R.drawable.ic_auto, vAutoIV, vAutoBaseLineIV, vAutoTV);
        OffFocusTab(R.drawable.ic_off, vOffIV, vOffBaseLineIV, vOffTV);
        OffFocusTab(R.drawable.ic_manual, vManualIV, vManualBaseLineIV, vManualTV);

        HideFragment(TIMER_AUTO_FRAGMENT_TAG);
        HideFragment(TIMER_OFF_FRAGMENT_TAG);
        RemoveFragment(TIMER_MANUAL_FRAGMENT_TAG);
    }

    /**
     * Requires an attached activity for getActivity(); callers reach it after the isAdded check in
     * handleMessage or from lifecycle callbacks.
     */
    private void OnFocusTab(int drawable, ImageView IV, ImageView BL, TextView TV) {
        Glide.with(getActivity().getApplicationContext()).load(drawable).into(IV);
        TV.setTextColor(ContextCompat.getColor(getContext(),R.color.navigationSecond));
        TV.setAlpha(1f);
        BL.setVisibility(View.VISIBLE);
    }

    private void OffFocusTab(int drawable, ImageView IV, ImageView BL, TextView TV) {
        Glide.with(getActivity().getApplicationContext()).load(drawable).into(IV);
        TV.setTextColor(ContextCompat.getColor(getContext(),R.color.navigationSecondText));
        TV.setAlpha(0.54f);
        BL.setVisibility(View.GONE);
    }

    /**
     * Like OnFocusTab and OffFocusTab, but leaves the baseline untouched, so the blinking only
     * alternates icon and text colour.
     */
    private void BlinkingBlue(int drawable, ImageView IV, TextView TV) {
        Glide.with(getActivity().getApplicationContext()).load(drawable).into(IV);
        TV.setTextColor(ContextCompat.getColor(getContext(),R.color.navigationSecond));
        TV.setAlpha(1f);
    }

    private void BlinkingGray(int drawable, ImageView IV, TextView TV) {
        Glide.with(getActivity().getApplicationContext()).load(drawable).into(IV);
        TV.setTextColor(ContextCompat.getColor(getContext(),R.color.navigationSecondText));
        TV.setAlpha(0.54f);
    }

    /**
     * Separate handler for the blink loop; it holds only blinkingRunnable.
     */
    private Handler blinking = new Handler();
    private boolean isBlinking = false;

    /**
     * Removing pending callbacks before posting keeps repeated calls from running two interleaved
     * loops.
     */
    private void startBlinking(){
        isBlinking = true;
        blinking.removeCallbacks(blinkingRunnable);
        blinking.post(blinkingRunnable);
    }

    private void stopBlinking(){
        isBlinking = false;
    }

    private Runnable blinkingRunnable = new Runnable(){
        @Override
        public void run() {
            if(isBlinking) {
                // Toggles by comparing the current text colour: grey becomes blue; blue becomes
                // grey unless manual is selected, in which case it stays blue. With a 500 ms step,
                // one full blink takes one second.
                if(vManualTV.getCurrentTextColor() == ContextCompat.getColor(getContext(), R.color.navigationSecondText)) {
                    BlinkingBlue(R.drawable.ic_manual_active, vManualIV, vManualTV);
                } else {
                    if(OnWhichGroup != 3) BlinkingGray(R.drawable.ic_manual, vManualIV, vManualTV);
                }
                blinking.postDelayed(blinkingRunnable, 500);
            }
        }
    };

    @Override
    public void setHandler(Handler mHandler) {
        // Replaces any earlier child handler, so only the most recently registered child receives
        // forwarded messages.
        currentModeHandler = mHandler;
        if(DEBUG) Log.e(TAG, "TimerFragment Set current handler : " + currentModeHandler.toString());
    }

    @Override
    public Handler getFragmentHandler() {
        return mUIHandler;
    }

    @Override
    public void isLoadingFail() {
    }

    @Override
    public void manualEvent(int startMin) {
        ManualStartMin = startMin;
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. Messages arriving after
     * it is collected or detached are dropped.
     */
    private static class UIHandler extends Handler {

        private WeakReference<TimerFragment> mTimerFragment;

        UIHandler(TimerFragment timerFragment) {
            mTimerFragment = new WeakReference<>(timerFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TimerFragment TimerFragment = mTimerFragment.get();
            // Drops messages after the fragment is collected or no longer added, so no view or
            // child manager is touched without a host.
            if(null == TimerFragment || !TimerFragment.isAdded()) return;

            switch (msg.what) {
                case AUTO_GROUP_BTN: TimerFragment.AutoClickedEvent(); break;
                case OFF_GROUP_BTN: TimerFragment.OffClickedEvent(); break;
                case MANUAL_GROUP_BTN: TimerFragment.ManualClickedEvent(); break;

                // Forwards the Integer payload unchanged to the current child.
                case 666:
                    int value = (Integer) msg.obj;
                    if(TimerFragment.currentModeHandler != null) {
                        TimerFragment.currentModeHandler.obtainMessage(666, Integer.valueOf(value)).sendToTarget();
                    }
                    break;

                // Device data Bundle: "61" carries a status string under "fcd1_receiver", and "69"
                // carries an int under "fcd9_receiver". Afterwards the whole bundle goes to the
                // child handler.
                case 4334:

                    Bundle bundle = (Bundle) msg.obj;
                    if(bundle == null) {
                        if(DEBUG) Log.e(TAG, "arg == null");
                    } else {
                        String HexString = bundle.getString("hex_string_receiver");
                        String commandHead = bundle.getString("commandHead");

                        if(DEBUG) Log.e(TAG, "DEVICE_DATA_RECEIVED HexString : " + HexString);

                        if(commandHead != null) {
                            switch (commandHead) {
                                case "61":
                                    if(DEBUG) Log.e(TAG, "FCD1 received hex is : " + HexString);

                                    String fcd1_status = bundle.getString("fcd1_receiver");
                                    // A "61" report without a status returns before the bundle is
                                    // forwarded to the child.
                                    if(fcd1_status == null ) return;
                                    else {
                                        TimerFragment.FCD1_Status = fcd1_status;
                                    }

                                    // While an immediate auto switch is pending, "01" and "81" are
                                    // stored but do not move the tab. The first other status is
                                    // applied and ends the pending state.
                                    if(ScheduleFragment.isTurnAutoImmediate) {
                                        switch (fcd1_status) {
                                            case "01":
                                            case "81":
                                                break;
                                            default:
                                                TimerFragment.GetFCD1Event(fcd1_status);
                                                ScheduleFragment.isTurnAutoImmediate = false;
                                                break;
                                        }
                                    } else TimerFragment.GetFCD1Event(fcd1_status);

                                    break;
                                case "69":
                                    if(DEBUG) Log.e(TAG, "FCD9 received hex is : " + HexString);

                                    TimerFragment.ManualEvent(bundle.getInt("fcd9_receiver"));
                                    break;
                            }
                        }

                        if(TimerFragment.currentModeHandler != null) {
                            TimerFragment.currentModeHandler.obtainMessage(4334, bundle).sendToTarget();
                        }
                    }

                    break;
                // Command result. A successful FCD7 write selects auto. A successful FCD8 write
                // either consumes the manual flag, or sets isSetOffByClicked and queues a fresh
                // read so GetFCD1Event picks the tab.
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;

                    if(action.isSuccess) {

                        if(action.action.equals(CommandAction.actionType.WRITE)) {
                            if(action.characteristic.equals("FCD7")) {

                                TimerFragment.TurnToAutoGroup();

                            }

                            if(action.characteristic.equals("FCD8")) {

                                if(TimerFragment.isSetOffByIrrigatingToManual) TimerFragment.isSetOffByIrrigatingToManual = false;
                                else {
                                    TimerFragment.isSetOffByClicked = true;
                                    TimerFragment.mCommandHandler.endActions();
                                    TimerFragment.mCommandHandler.getTimerDetail();
                                    TimerFragment.mUIHandler.post(TimerFragment.sendRunnable);
                                }


                            }

                        }
                    }

                    // Advances the queue after every write and after any failure; a successful
                    // read does not advance it from here.
                    if(!action.action.equals(CommandAction.actionType.READ) || !action.isSuccess) TimerFragment.mCommandHandler.doNextCommand(TimerFragment.mUIHandler);

                    break;

                // Received but deliberately ignored.
                case 2567:

                    break;

            }
        }
    }


    @Override
    public void reStartFragmentEvent() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding deselects every tab, hides auto and off and removes manual. Showing re-registers
        // with the parent and re-reads the status.
        if(hidden) {
            if(DEBUG) Log.e(TAG, "onHiddenChanged: hidden");
            HiddenAllChildFragment();
        }
        else{
            showTimerFragmentEvent();
        }
    }

    /**
     * Same sequence as initTimerCommand without the notify subscriptions. It relies on
     * CurrentDevice from onCreateView, so a device connected later is not picked up here.
     */
    private void showTimerFragmentEvent() {

        setHandlerToCurrentFragment();

        isFromNotifyData = false;

        mCommandHandler.endActions();

        if(ScheduleFragment.isTurnAutoImmediate) mCommandHandler.setTimerAuto();

        mCommandHandler.getTimerDetail();


        mUIHandler.post(sendRunnable);
    }

}
