/*
 * Shows a wheel picker for hour, minute and AM/PM that edits the second cycling end time of the
 * first connected BLE device. The arguments carry both this end time and a start time; onCreate
 * copies them into TimeData, which seeds the wheels and is the baseline that touches are compared
 * against. Clicks and wheel touches become messages on UIHandler, which dispatches save, off and
 * back on its looper. Save and Off both call CommandHandler.endActions, queue a start-time and an
 * end-time command, then post sendRunnable to start them. The 8987 result message then advances
 * the queue one command at a time.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.AutoGroup.AutoCyclingChildFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingInterface.PickViewDataGetter;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.TranslateUtil;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class CyclingEndTimeTwoFragment extends Fragment implements View.OnClickListener,
                                                                   PickViewDataGetter
{
    public static final  String TAG = "CyclingEndTimeTwoFragment";
    private static final boolean DEBUG                   = true;
    /**
     * Used for all six TimeData entries when no arguments were supplied, so every wheel then opens
     * at position 0.
     */
    private static final int     DEFAULT_TIME_VALUE      = 0;
    private static final String  HOURS_TAG               = "Hours";
    private static final String  MINUTE_TAG              = "Minute";
    private static final String  AMPM_TAG                = "AmPm";
    private static final String  STARTTIME_HOURS_TAG     = "StartTimeHours";
    private static final String  STARTTIME_MINUTE_TAG    = "StartTimeMinute";
    private static final String  STARTTIME_AMPM_TAG      = "StartTimeAmPm";
    private              RelativeLayout vOffBtnRL;
    private              ImageView      vSaveBtnIV;
    private              ImageView      vBackIV;
    //UI
    private LoopView             vMaskLV;
    private LoopView             vHourLV;
    private LoopView             vMinuteLV;
    private LoopView             vAmPmLV;
    /**
     * Holds the six time values under the tag keys; the two hour entries are stored one lower than
     * the value passed in, so they line up with wheel positions.
     */
    private HashMap<String, Integer> TimeData         = new HashMap<>();
    private BLEDevice        CurrentDevice;
    private UIHandler        mUIHandler       = new UIHandler(this);
    private DeviceHandler    mDeviceHandler;
    private DBHandler mDBHandler;

    /**
     * HourList is replaced with a 0–23 list in DeclareUI when the 24-hour format flag is set, so
     * it must not be read before DeclareUI runs.
     */
    private List<String> HourList   = PickViewList.SetTime(false, 12);
    private List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true, 59);
    private List<String> AmPmList   = PickViewList.SetAmPm();
    private              TextView          vTitleTV;
    /**
     * Message codes handled by UIHandler; 8987 is a separate code handled there for command
     * results.
     */
    public static final  int               BACK_CLICKED         = 1;
    public static final  int               SAVE_CLICKED         = 2;
    public static final  int               OFF_CLICKED          = 3;
    public static final  int               LOOP_VIEW_COULD_SAVE = 11;

    private CommandHandler mCommandHandler;


    /**
     * Posted through mUIHandler, so SendCommand runs on the handler's looper after the commands
     * have been queued and the current message has finished.
     */
    private Runnable sendRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            SendCommand();

        }

    };
    /**
     * Called on each wheel touch; it checks all three wheels against the last saved values in
     * TimeData.
     */
    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener()
    {
        @Override
        public void onItemTouch()
        {

            // One touch can send up to three LOOP_VIEW_COULD_SAVE messages, one per wheel that
            // differs; each only turns the save button blue, so the repeats have the same effect
            // as one.
            if (TimeData.get(HOURS_TAG) != vHourLV.getSelectedItem())
            {
                Log.e(TAG, "onItemTouch: Hour On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE)
                        .sendToTarget();
            }
            else
            {
                Log.e(TAG, "onItemTouch: hour same value");
            }
            if (TimeData.get(MINUTE_TAG) != vMinuteLV.getSelectedItem())
            {
                Log.e(TAG, "onItemTouch: Minute On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE)
                        .sendToTarget();
            }
            else
            {
                Log.e(TAG, "onItemTouch: minute same value");
            }
            if (TimeData.get(AMPM_TAG) != vAmPmLV.getSelectedItem())
            {
                Log.e(TAG, "onItemTouch: ampm On Touch");
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE)
                        .sendToTarget();
            }
            else
            {
                Log.e(TAG, "onItemTouch: ampm same value");
            }

        }

    };


    public CyclingEndTimeTwoFragment()
    {
    }

    /**
     * Hour arguments are expected to start at 1, because onCreate lowers them by one to get a
     * wheel position.
     */
    public static CyclingEndTimeTwoFragment newInstance(int Hour
            , int Minute
            , int AmPm
            , int StartTimeHour
            , int StartTimeMinute
            , int StartTimeAmPm

    )
    {
        CyclingEndTimeTwoFragment fragment = new CyclingEndTimeTwoFragment();
        Bundle                    args     = new Bundle();
        args.putInt(HOURS_TAG, Hour);
        args.putInt(MINUTE_TAG, Minute);
        args.putInt(AMPM_TAG, AmPm);
        args.putInt(STARTTIME_HOURS_TAG, StartTimeHour);
        args.putInt(STARTTIME_MINUTE_TAG, StartTimeMinute);
        args.putInt(STARTTIME_AMPM_TAG, StartTimeAmPm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Turns a 1-based hour into a wheel position, for example an hour of 7 becomes
            // position 6; SaveClickedEvent adds the 1 back when it formats the time.
            int HourInfo        = getArguments().getInt(HOURS_TAG) - 1;
            int MinuteInfo      = getArguments().getInt(MINUTE_TAG);
            int AmPmInfo        = getArguments().getInt(AMPM_TAG);
            int StartHourInfo   = getArguments().getInt(STARTTIME_HOURS_TAG) - 1;
            int StartMinuteInfo = getArguments().getInt(STARTTIME_MINUTE_TAG);
            int StartAmPmInfo   = getArguments().getInt(STARTTIME_AMPM_TAG);
            TimeData.put(HOURS_TAG, HourInfo);
            TimeData.put(MINUTE_TAG, MinuteInfo);
            TimeData.put(AMPM_TAG, AmPmInfo);
            TimeData.put(STARTTIME_HOURS_TAG,StartHourInfo);
            TimeData.put(STARTTIME_MINUTE_TAG,StartMinuteInfo);
            TimeData.put(STARTTIME_AMPM_TAG,StartAmPmInfo);

        }
        else
        {
            Log.e(TAG, "onCreate: Arguments are null");
            TimeData.put(HOURS_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(MINUTE_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(AMPM_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(STARTTIME_HOURS_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(STARTTIME_MINUTE_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(STARTTIME_AMPM_TAG, DEFAULT_TIME_VALUE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pickview_am_pm_type_with_off, container, false);

        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no connected device, initUI is skipped: the view comes back with no listeners, no
        // wheel items and no CurrentDevice, so none of the click paths below can start.
        if (mDeviceHandler.getConnectedDevices().size() == 0)
        {
            return view;
        }
        // Only the first connected device is targeted by the commands sent from this screen.
        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        initUI(view);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onClick(View v)
    {
        // Each known id is turned into a message rather than handled here, so all actions run
        // through UIHandler.handleMessage.
        switch (v.getId())
        {
            default:
                break;
            case R.id.am_pm_type_with_off_off_RL:
                Log.e(TAG, "Off Clicked");
                mUIHandler.obtainMessage(OFF_CLICKED).sendToTarget();
                break;
            case R.id.am_pm_type_with_off_Btn:
                Log.e(TAG, "Save Clicked");
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.am_pm_type_with_off_go_back_IV:
                Log.e(TAG, "Back Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
        }
    }

    private void DeclareUI(View view)
    {
        vOffBtnRL = (RelativeLayout) view.findViewById(R.id.am_pm_type_with_off_off_RL);
        vOffBtnRL.setOnClickListener(this);
        vTitleTV = (TextView) view.findViewById(R.id.am_pm_type_with_off_head_TV);
        if (getActivity() != null)
        {
            // getString needs the fragment to be attached, so the title keeps its layout text when
            // there is no activity.
            vTitleTV.setText(getString(R.string.end_time_2));
        }
        vSaveBtnIV = (ImageView) view.findViewById(R.id.am_pm_type_with_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // Starts disabled here, but initUI enables it straight after DeclareUI returns.
        vSaveBtnIV.setClickable(false);
        vBackIV = (ImageView) view.findViewById(R.id.am_pm_type_with_off_go_back_IV);
        vBackIV.setOnClickListener(this);

        vMaskLV = (LoopView) view.findViewById(R.id.am_pm_type_with_off_time_picker_mask_LV);
        vMaskLV.setItems();

        vHourLV = (LoopView) view.findViewById(R.id.am_pm_type_with_off_time_picker_hour_LV);
        // In 24-hour mode the hour wheel gets a 0–23 list and the AM/PM wheel is hidden below.
        // That wheel still gets its items and position, so getSelectedItem can still be read from
        // it.
        if (AutoCyclingChildFragment.is24FormatType)
        {
            HourList = PickViewList.SetTime(true, 23);
        }
        vHourLV.setItems(HourList);
        vHourLV.setIsAddLabel(false);
        vHourLV.setTextSize(20);
        // The initial position is the stored index, for example position 6 for an argument hour of
        // 7.
        vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
        vHourLV.setOnItemTouchListener(mItemTouchListener);

        vMinuteLV = (LoopView) view.findViewById(R.id.am_pm_type_with_off_time_picker_minute_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setIsAddLabel(false);
        vMinuteLV.setTextSize(20);
        vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
        vMinuteLV.setOnItemTouchListener(mItemTouchListener);

        vAmPmLV = (LoopView) view.findViewById(R.id.am_pm_type_with_off_time_picker_am_pm_LV);
        if (AutoCyclingChildFragment.is24FormatType)
        {
            vAmPmLV.setVisibility(View.GONE);
        }
        vAmPmLV.setItems(AmPmList);
        vAmPmLV.setTextSize(20);
        vAmPmLV.setIsSetValueToLeft(true);
        // The AM/PM wheel is set not to loop; the hour and minute wheels keep the default.
        vAmPmLV.setLoop(false);
        vAmPmLV.setIsAddLabel(false);
        vAmPmLV.setInitPosition(TimeData.get(AMPM_TAG));
        vAmPmLV.setOnItemTouchListener(mItemTouchListener);

    }

    private void initUI(View view)
    {
        DeclareUI(view);
        // Save is clickable from the start, so the values passed in can be saved without touching
        // a wheel.
        SaveBtnTurnBlue();
    }

    private void SendCommand()
    {
        // Hands CurrentDevice and mUIHandler to CommandHandler; the 8987 case of that handler
        // calls doNextCommand with the same handler to move through the queue.
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    /**
     * Returns 0 when the fragment has no FragmentManager, so SaveClickedEvent then skips reading
     * the start-time fragment.
     */
    private int getBackStackEntry()
    {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)
        {
            return 0;
        }
        return fragmentManager.getBackStackEntryCount();
    }

    private void SaveBtnTurnBlue()
    {
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    /**
     * Counterpart of SaveBtnTurnBlue: disables the save button and paints it gray. getContext must
     * be non-null for the color lookup.
     */
    private void SaveBtnTurnGray()
    {
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }

    /**
     * popBackStack is asynchronous, so the count stays the same during the loop and one pop is
     * queued for each entry present when the loop began.
     */
    private   void ClearAllStack()
    {
        FragmentManager fm = getFragmentManager();

        for (int i = 0; i < fm.getBackStackEntryCount(); i++)
        {
            fm.popBackStack();
        }
    }

    /**
     * Does nothing when detached or when no device is connected. Otherwise it stores the current
     * wheel positions in TimeData, so later touches compare against the saved values.
     */
    private void SaveClickedEvent()
    {
        if (getActivity() == null)
        {
            return;
        }
        // The formatted string from getAmPmString is not stored; the hour is passed as position
        // plus one to undo the shift from onCreate.
        boolean IsRtl =getResources().getBoolean(R.bool.isRtl);
        getAmPmString(vHourLV.getSelectedItem() + 1, vMinuteLV.getSelectedItem(), vAmPmLV.getSelectedItem(),IsRtl);
        if (mDeviceHandler.getConnectedDevices().size() == 0)
        {
            return;
        }
            int SelectedHour   = vHourLV.getSelectedItem();
            int SelectedMinute = vMinuteLV.getSelectedItem();
            int SelectedAmPm   = vAmPmLV.getSelectedItem();

            TimeData.put(HOURS_TAG, SelectedHour);
            TimeData.put(MINUTE_TAG, SelectedMinute);
            TimeData.put(AMPM_TAG, SelectedAmPm);

            // In 12-hour mode the hour position and AM/PM position go through
            // TranslateUtil.parse12TypeTo24 before being sent.
            if (AutoCyclingChildFragment.is24FormatType == false)
            {
                SelectedHour = TranslateUtil.parse12TypeTo24(SelectedHour, SelectedAmPm);
            }
        // The start time is read only when at least two back-stack entries exist. It comes from
        // the fragment tagged "cycling_start_time2", which must implement PickViewDataGetter and
        // return its values under the fce4 keys. The activity is then sent event 714 whether or
        // not this block ran.
        if (getBackStackEntry() >= 2)
        {
            PickViewDataGetter fce1 = (PickViewDataGetter) getFragmentManager().findFragmentByTag("cycling_start_time2");
            Bundle                              fce1Bundle = fce1.getPickViewData();
            int Hour   = fce1Bundle.getInt("fce4_hour_receiver");
            int Minute = fce1Bundle.getInt("fce4_minute_receiver");
            int AmPm   = fce1Bundle.getInt("fce4_am_pm_receiver");
            if (AutoCyclingChildFragment.is24FormatType == false)
            {
                Hour = TranslateUtil.parse12TypeTo24(Hour, AmPm);
            }
            // endActions runs before the two set calls, and both calls pass false; OffClickedEvent
            // uses the same order with true.
            mCommandHandler.endActions();
            mCommandHandler.setCyclingStartTime2(Hour, Minute, false);
            mCommandHandler.setCyclingEndTime2(SelectedHour, SelectedMinute, false);
            mUIHandler.post(sendRunnable);
        }

        ((FragmentInterface.autoEventListener) getActivity()).AutoListenerEvent(714);


    }

    /**
     * Example: hour 7, minute 5, AM/PM 1 gives "7 : 05 " followed by the pm string, or "05 : 7 "
     * plus that string in right-to-left layouts. Minutes under 10 get a leading zero.
     */
    private String getAmPmString(int Hour, int Minute, int AmPm,boolean IsRtl)
    {
        if (getActivity()==null)
        {
            return null;
        }
        String result = null;
        String AmPmString = null;
        if (AmPm == 1)
        {
            AmPmString = getString(R.string.pm);
        }
        else
        {
            AmPmString = getString(R.string.am);
        }
        String MinuteString = "";
        if (Minute >= 10)
        {
            MinuteString =  MinuteString+Minute;
        }
        else
        {
            MinuteString = "0"+Minute;
        }
        if(IsRtl)
        {
            result = MinuteString +" : "+ Hour + " " + AmPmString;
        }
        else
        {
            result = Hour + " : " + MinuteString + " " + AmPmString;
        }

        // An hour and minute of 255 each override the formatted text with the off string, even
        // though the formatting above has already run.
        if (IsAmPmTypeOff(Hour, Minute))
        {
            return getString(R.string.off);
        }
        return result;
    }

    /**
     * Unlike Save, this reads the start time from TimeData instead of another fragment, passes
     * true to both set calls, and sends activity event 717. It has no device check or activity
     * check.
     */
    private void OffClickedEvent()
    {
        int SelectedHour   = vHourLV.getSelectedItem();
        int SelectedMinute = vMinuteLV.getSelectedItem();
        int SelectedAmPm   = vAmPmLV.getSelectedItem();
        int StartTimeHours     = TimeData.get(STARTTIME_HOURS_TAG)-1;
        int StartTimeMinute   = TimeData.get(STARTTIME_MINUTE_TAG);
        int StartTimeAmPm    = TimeData.get(STARTTIME_AMPM_TAG);
        // In 12-hour mode both the selected end hour and the stored start hour are run through
        // parse12TypeTo24 with their own AM/PM values.
        if (AutoCyclingChildFragment.is24FormatType == false)
        {
            SelectedHour = TranslateUtil.parse12TypeTo24(SelectedHour, SelectedAmPm);
            StartTimeHours = TranslateUtil.parse12TypeTo24(StartTimeHours,StartTimeAmPm);
        }
        mCommandHandler.endActions();
        mCommandHandler.setCyclingStartTime2(StartTimeHours,StartTimeMinute,true);
        mCommandHandler.setCyclingEndTime2(SelectedHour,SelectedMinute,true);
        mUIHandler.post(sendRunnable);
        ((FragmentInterface.autoEventListener) getActivity()).AutoListenerEvent(717);
    }

    /**
     * The isAdded check runs first because getFragmentManager can return null once the fragment is
     * detached. popBackStackImmediate pops synchronously.
     */
    private void BackToLastFragment()
    {
        if (!isAdded()) return;
        getFragmentManager().popBackStackImmediate();
    }


    /**
     * Returns the raw wheel positions under the fce5 keys: the hour is neither raised by one nor
     * converted to 24-hour time.
     */
    @Override
    public Bundle getPickViewData()
    {
        int SelectedHour   = vHourLV.getSelectedItem();
        int SelectedMinute = vMinuteLV.getSelectedItem();
        int SelectedAmPm   = vAmPmLV.getSelectedItem();
        Bundle bundle = new Bundle();
        bundle.putInt("fce5_hour_receiver", SelectedHour);
        bundle.putInt("fce5_minute_receiver", SelectedMinute);
        bundle.putInt("fce5_am_pm_receiver", SelectedAmPm);
        return bundle;
    }

    /**
     * Only the pair 255 and 255 counts as off; 255 in just one of them does not.
     */
    private boolean IsAmPmTypeOff(int Hour, int Minute)
    {
        if (Hour == 255 && Minute == 255)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Static and holding only a WeakReference, so queued messages do not keep a removed fragment
     * in memory. Messages that arrive after it has been collected are dropped. The no-argument
     * Handler constructor binds it to the looper of the thread that creates the fragment.
     */
    private static class UIHandler extends Handler
    {
        private WeakReference<CyclingEndTimeTwoFragment> mFragment;

        UIHandler(CyclingEndTimeTwoFragment fragment)
        {
            mFragment = new WeakReference<CyclingEndTimeTwoFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            CyclingEndTimeTwoFragment fragment = mFragment.get();
            if (fragment == null)
            {
                return;
            }
            if (DEBUG) Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what)
            {
                default:
                    break;
                case LOOP_VIEW_COULD_SAVE:
                    fragment.SaveBtnTurnBlue();
                    break;
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case OFF_CLICKED:
                    fragment.OffClickedEvent();
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
                // Result message carrying a CommandAction in msg.obj. doNextCommand is called
                // whether or not the action succeeded, so one failed command does not stop the
                // rest of the queue.
                case 8987:
                    CommandAction commandAction = (CommandAction) msg.obj;
                    if (commandAction.isSuccess)
                    {
                        if (commandAction.action.equals(CommandAction.actionType.WRITE))
                        {
                            //成功寫入的命令
                        }
                        else if (commandAction.action.equals(CommandAction.actionType.NOTIFY))
                        {
                            //成功提醒的命令
                        }
                        else if (commandAction.action.equals(CommandAction.actionType.READ))
                        {
                            //成功讀取
                        }
                    }
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;

            }

        }
    }


}
