/*
 * Lets the user pick a duration on hour and minute wheels and start or stop a manual run on the
 * first connected BLE device, in either timer or cycling mode. On creation it registers its
 * UIHandler with the parent fragment and queues getSelectModel. A "53" reply picks the mode and
 * queues reads of that mode's manual minutes. Those replies ("69" or "7b") position the wheels and
 * queue a detail query, while status replies ("61", "71") switch which of Start and Stop is
 * enabled. Every command batch follows the order endActions, queue requests, post sendRunnable,
 * and command feedback advances the queue through the same handler. minStartValue, isOnTimerMode
 * and isManualRunning carry the run state between clicks, replies and visibility changes.
 */
package com.gardevo.btt.ScheduleTAB.ManualGroup;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Serves as the click listener for both buttons, as the manualListener the parent calls with a
 * minute total, and as the provider of the handler the parent asks for.
 */
public class ManualChildFragment extends Fragment implements View.OnClickListener, FragmentInterface.manualListener, FragmentInterface.getFragementHandlerInterface {
    public static final String TAG = "ManualChildFragment";
    private static final boolean DEBUG = true;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Message codes for UIHandler; clicks and wheel touches are posted as messages, so they are
     * processed on the same queue as command feedback and device data.
     */
    public static final int START_CLICKED      = 121;
    public static final int STOP_CLICKED       = 122;
    public static final int LOOP_VIEW_COULD_SAVE = 555;

    private RelativeLayout vManualGroupRL,vStartBtnRL, vStopBtnRL;
    private TextView vPickerTextTV, vPickerHourTextTV, vStopBtnTV;
    private LoopView vMinLV, vHourLV, vMaskLV;
    /**
     * Minute wheel items. The list is replaced whenever the hour moves between the 0, 6 and other
     * zones, and its size is read later to tell which list is showing.
     */
    private List<String> minList = PickViewList.SetTime(true,59);
    private List<String> hourList = PickViewList.SetTime(true,6);
    private boolean isOnHourIdx6 = false;
    private boolean isOnHourIdx0 = false;
    private boolean isOnHourIdxAnother = false;
    /**
     * Set by FCC3Event, true for "00" and false for "01"; chooses the timer or cycling commands
     * for start, stop and detail queries.
     */
    private boolean isOnTimerMode = false;
    /**
     * Total minutes of the last started run, or 0 when none is recorded; sent with the stop
     * command and compared with reported minutes in GetMinEvent and manualEvent.
     */
    private int minStartValue = 0;
    /**
     * Latest status strings from the "61" and "71" replies; an FCD1_Status of "04" makes a timer
     * start queue a timer-off first.
     */
    private String FCD1_Status = "";
    private String FCE1_Status = "";
    /**
     * True between StopBtnTurnBlue and StopBtnTurnGray; adjustPickViewPosition uses it to keep the
     * minute wheel locked while a run is active.
     */
    private boolean isManualRunning;


    private UIHandler     mUIHandler = new UIHandler(this);
    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it alive; once it
     * is collected, incoming messages are dropped.
     */
    private static class UIHandler extends Handler
    {
        private WeakReference<ManualChildFragment> mFragment;
        UIHandler(ManualChildFragment fragment)
        {
            mFragment = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            ManualChildFragment fragment = mFragment.get();
            if(fragment == null)
                return;

            if(DEBUG)
                Log.e(TAG,"STATE:" + msg.what);
            switch (msg.what)
            {
                case START_CLICKED:
                   fragment.startClickedEvent();
                    break;
                case STOP_CLICKED:
                    fragment.stopClickedEvent();
                    break;
                case LOOP_VIEW_COULD_SAVE:
                    fragment.StartBtnTurnBlue();
                    break;
                // Command feedback carries a CommandAction in obj.
                case 8987:
                    // Command feedback
                    CommandAction action = (CommandAction) msg.obj;
                    if(action.isSuccess)
                    {
                        if(action.action.equals(CommandAction.actionType.WRITE))
                        {
                        }
                        else if(action.action.equals(CommandAction.actionType.NOTIFY))
                        {
                        }
                        else if(action.action.equals(CommandAction.actionType.READ) )
                        {
                            if(!action.characteristic.equals("FCEB"))
                            {
                                action.characteristic.equals("FCD9");
                            }
                        }
                    }
                    // A successful READ leaves the queue where it is; writes, notifies and every
                    // failed command send the next queued command through this handler.
                    if(!action.action.equals(CommandAction.actionType.READ) || !action.isSuccess) {
                        //send next command
                        fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    }
                    break;
                case 4334:
                    // Device data received
                    if(DEBUG)
                        Log.e(TAG,"DEVICE_DATA_RECEIVED");
                    // Device data carries a Bundle with a hex commandHead; each head stores its
                    // value under its own key, as a String for status and mode and as an int for
                    // minutes.
                    Bundle arg = (Bundle) msg.obj;
                    if(arg ==null) {
                        Log.e(TAG,"arg == null");
                    }
                    else {
                        String temp = arg.getString("hex_string_receiver");
                        String commandHead = arg.getString("commandHead");
                        // A Bundle without a head is ignored.
                        if(commandHead != null) {
                            switch (commandHead)
                            {
                                // Both status heads go through GetStatusEvent; the string is also
                                // kept in a field.
                                case "61":
                                    Log.e(TAG, "FCD1 hex String : " + temp);
                                    fragment.FCD1_Status = arg.getString("fcd1_receiver");
                                    fragment.GetStatusEvent(fragment.FCD1_Status);
                                    break;
                                case "71":
                                    fragment.FCE1_Status = arg.getString("fce1_receiver");
                                    fragment.GetStatusEvent(fragment.FCE1_Status);
                                    Log.e(TAG,"FCE1 hex String : " + temp);
                                    break;
                                case "53":
                                    Log.e(TAG, "FCC3 hex String : " + temp);
                                    String ModeStatus = arg.getString("fcc3_receiver");
                                    // FCC3Event selects timer or cycling mode and queues that
                                    // mode's notify and read.
                                    fragment.FCC3Event(ModeStatus);
                                    break;
                                case "69":
                                    Log.e(TAG, "FCD9 hex String : " + temp);
                                    int TimerManualMinutes = arg.getInt("fcd9_receiver");
                                    // commandHead tells GetMinEvent which detail query to queue.
                                    fragment.GetMinEvent(TimerManualMinutes,commandHead);
                                    break;
                                case "7b":
                                    Log.e(TAG,"FCEB hex String : " + temp);
                                    int CycManualMinutes = arg.getInt("fceb_receiver");
                                    fragment.GetMinEvent(CycManualMinutes,commandHead);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                default:break;
            }
        }
    }

    /**
     * Any touch on the minute wheel makes Start blue and clickable.
     */
    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            Log.e(TAG,"item on touch");
            mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();

        }
    };

    /**
     * The three flags make each branch run once when the hour enters that zone (6, 0, or any
     * other). The minute list is rebuilt only when the zone changes. All flags start false, so the
     * first touch always rebuilds; adjustPickViewPosition sets them to the zone that it shows.
     */
    private LoopView.itemTouchListener mHourItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            int index = 0;
            Log.e(TAG,"item on touch");
            judgementHourText();
            mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            // index is 0 here, so SetTime(true, 0) builds the hour-6 list and the wheel goes to
            // its first position.
            if(vHourLV.getSelectedItem() == 6 && !isOnHourIdx6) {
                isOnHourIdx6 = true;
                isOnHourIdx0 = false;
                isOnHourIdxAnother = false;
                index = 0;
                minList = PickViewList.SetTime(true,index);
                if(DEBUG)
                    Log.e(TAG,"onItemTouch: Hour = 6,  PV Index = " + index);
                vMinLV.setItems(minList);
                vMinLV.setLoop(false);
                vMinLV.setCurrentPosition(index);
                vMinLV.stopOnTouchEvent(true);
            } else if (vHourLV.getSelectedItem() == 0 && !isOnHourIdx0){
                isOnHourIdx0 = true;
                isOnHourIdx6 = false;
                isOnHourIdxAnother = false;
                // Moving to the one-based list shifts the position down by one to keep the same
                // minute, e.g. position 15 (minute 15) becomes position 14. Position 0 clamps to
                // 0, which at hour 0 means one minute.
                index = vMinLV.getSelectedItem();
                index = index-1;
                if(index < 0) {
                    index = 0;
                }
                if(DEBUG)
                    Log.e(TAG,"onItemTouch: Hour = 0, PV Index = " + index);
                minList = PickViewList.SetTime(false,59);
                vMinLV.setItems(minList);
                vMinLV.setLoop(true);
                vMinLV.setCurrentPosition(index);
                vMinLV.stopOnTouchEvent(false);
            } else if (!isOnHourIdxAnother && vHourLV.getSelectedItem() != 6 && vHourLV.getSelectedItem() != 0){
                isOnHourIdxAnother = true;
                isOnHourIdx6 = false;
                isOnHourIdx0 = false;
                // A 59-item list is taken to be the one-based hour-0 list, so the position moves
                // up by one, e.g. 14 becomes 15. Coming from hour 6 the position, 0, is kept.
                if(minList.size() == 59) {
                    index = vMinLV.getSelectedItem();
                    index = index + 1;
                } else {
                    index = vMinLV.getSelectedItem();
                }
                if(DEBUG)
                Log.e(TAG,"onItemTouch: Hour = another, PV Index = " + index);
                minList = PickViewList.SetTime(true,59);
                vMinLV.setItems(minList);
                vMinLV.setLoop(true);
                vMinLV.setCurrentPosition(index);
                vMinLV.stopOnTouchEvent(false);
            }

        }
    };
    private CommandHandler mCommandHandler;
    private DeviceHandler  mDeviceHandler;
    private DBHandler      mDBHandler;
    /**
     * First connected device at creation; every command batch in this fragment is sent to it.
     */
    private BLEDevice      CurrentDevice;


    public ManualChildFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ManualChildFragment.
     */
    public static ManualChildFragment newInstance(String param1, String param2) {
        ManualChildFragment fragment = new ManualChildFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_manual_child, container, false);
        // These singletons are set before the device check. Without a connected device the layout
        // is returned with no views bound, no handler registered and no commands sent.
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        if (mDeviceHandler.getConnectedDevices().size() == 0)
            return view;
        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        setMainActivityHandler();

        initUI(view);
        initManual();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes this fragment's handler from the parent. Any exception, such as a parent lacking
        // the interface, is only logged.
        try{
            ((FragmentInterface.setFragmentHandlerInterface)getParentFragment()).setHandler(null);
        }catch (Exception e)
        {
            Log.e(TAG,e.toString());
        }
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are queued as messages; each button receives clicks only while the Turn* methods
        // leave it clickable.
        switch (v.getId())
        {
            case R.id.manual_group_start_RL:
                Log.e(TAG,"Start Clicked");
                mUIHandler.obtainMessage(START_CLICKED).sendToTarget();
                break;
            case R.id.manual_group_stop_RL:
                mUIHandler.obtainMessage(STOP_CLICKED).sendToTarget();
                break;
        }
    }

    private void DeclareUI (View v)
    {
        vStopBtnTV = (TextView)v.findViewById(R.id.manual_group_stop_TV);
        vPickerTextTV = (TextView)v.findViewById(R.id.manual_group_time_picker_text_LV);
        vPickerHourTextTV = (TextView)v.findViewById(R.id.manual_group_time_picker_text_Hour_LV);
        vManualGroupRL = (RelativeLayout) v.findViewById(R.id.manual_group_RL);
        vStartBtnRL = (RelativeLayout) v.findViewById(R.id.manual_group_start_RL);
        vStartBtnRL.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so clickable is turned off after it. Start
        // waits for a wheel touch or a status reply, and Stop waits for a start or a status reply.
        vStartBtnRL.setClickable(false);
        vStopBtnRL = (RelativeLayout) v.findViewById(R.id.manual_group_stop_RL);
        vStopBtnRL.setOnClickListener(this);
        vStopBtnRL.setClickable(false);

        vMaskLV = (LoopView)v.findViewById(R.id.manual_group_time_picker_mask_LV);
        vMaskLV.setItems();
        vMinLV = (LoopView)v.findViewById(R.id.manual_group_time_picker_LV);
        vMinLV.setItems(minList);
        vMinLV.setInitPosition(0);
        vMinLV.setTextSize(20);
        vMinLV.setOnItemTouchListener(mItemTouchListener);

        vHourLV = (LoopView)v.findViewById(R.id.manual_group_time_picker_hour_LV);
        vHourLV.setItems(hourList);
        vHourLV.setInitPosition(0);
        vHourLV.setTextSize(20);
        vHourLV.setOnItemTouchListener(mHourItemTouchListener);
    }

    private void initUI(View v)
    {
        DeclareUI(v);
    }

    private void setMainActivityHandler()
    {
        // Hands mUIHandler to the parent, which must implement setFragmentHandlerInterface; a
        // failed cast is logged and otherwise ignored.
        try{
            ((FragmentInterface.setFragmentHandlerInterface)getParentFragment()).setHandler(mUIHandler);
        }catch (Exception e)
        {
            Log.e(TAG,e.toString());
        }
    }



    /**
     * Posting this runnable instead of calling SendCommand directly makes startActions run after
     * the current message has finished.
     */
    private Runnable sendRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            SendCommand();
        }
    };

    private void SendCommand()
    {
        mCommandHandler.startActions(CurrentDevice,mUIHandler);

    }

    /**
     * Reports the current start value (0 on first creation) to the parent, then queues the mode
     * query and posts the send.
     */
    private void initManual()
    {
        ((FragmentInterface.manualListener)getParentFragment()).manualEvent(minStartValue);
        mCommandHandler.endActions();
        mCommandHandler.getSelectModel();
        mUIHandler.post(sendRunnable);
    }


    private void judgementHourText()
    {
        // Plural text only for 2 or more hours; 0 and 1 use the singular.
        if(vHourLV.getSelectedItem() > 1)
            vPickerHourTextTV.setText(getString(R.string.hours));
        else
            vPickerHourTextTV.setText(getString(R.string.hour));
    }

    private void startClickedEvent()
    {
        if(getActivity()==null)
            return;
        if (mDeviceHandler.getConnectedDevices().size() == 0)
            return;
        StartBtnTurnGray();
        StopBtnTurnBlue();
        // Examples: hour 2 with minute position 15 gives 135; hour 0 with position 14 gives 15.
        int hour = vHourLV.getSelectedItem();
        int temp = hour * 60 ;
        int index = 0;

        // With zero hours the minute list starts at 1 instead of 0
        if(hour == 0)
        {
            index = temp + vMinLV.getSelectedItem() + 1;
        }
        else
        {
            index = temp + vMinLV.getSelectedItem();
        }
        minStartValue = index;
        // Both modes send the same total with a true flag and then report it to the parent.
        if(this.isOnTimerMode)
        {
            setTimerManual(true,index,this.FCD1_Status.equals("04"));
            ((FragmentInterface.manualListener)getParentFragment()).manualEvent(index);
        }
        else
        {
            setCyclingManual(true,index);
            ((FragmentInterface.manualListener)getParentFragment()).manualEvent(index);
        }
    }
    private void stopClickedEvent()
    {
        if(getActivity() == null)
            return;
        if (mDeviceHandler.getConnectedDevices().size() == 0)
            return;
        // StopBtnTurnGray runs first so isManualRunning is false and adjustPickViewPosition leaves
        // the minute wheel unlocked, except at hour 6. Start stays gray until a wheel touch or
        // status reply.
        StopBtnTurnGray();

        if(this.isOnTimerMode)
        {
            setTimerManual(false,minStartValue,false);
        }
        else
        {
            setCyclingManual(false,minStartValue);
        }

        adjustPickViewPosition(minStartValue);

    }

    private void setTimerManual(boolean boolValue,int manualMinute, boolean needTimerOff)
    {
        mCommandHandler.endActions();
        // needTimerOff queues setTimerOff ahead of the manual command in the same batch.
        if(needTimerOff){
            mCommandHandler.setTimerOff();
        }
        mCommandHandler.setTimerManual(boolValue,manualMinute);
        mUIHandler.post(sendRunnable);
    }

    private void setCyclingManual(boolean boolValue,int manualMinute)
    {
        mCommandHandler.endActions();
        mCommandHandler.setCyclingManual(boolValue,manualMinute);
        mUIHandler.post(sendRunnable);
    }

    /**
     * Ends the running state on screen: Stop turns gray, the wheels unlock and they show the given
     * total.
     */
    private void manualFinishedEvent(int _minStartValue)
    {
        StopBtnTurnGray();
        adjustPickViewPosition(_minStartValue);

    }

    /**
     * Start is clickable only while blue; StartBtnTurnGray disables it again.
     */
    private void StartBtnTurnBlue()
    {
        vStartBtnRL.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.relativelayout_with_radius_blue));
        vStartBtnRL.setClickable(true);
    }

    private void StartBtnTurnGray()
    {
        vStartBtnRL.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.relativelayout_with_radius));
        vStartBtnRL.setClickable(false);
    }

    /**
     * Marks the run active and locks both wheels so the shown duration cannot change while it
     * runs.
     */
    private void StopBtnTurnBlue()
    {
        isManualRunning = true;
        vStopBtnRL.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.relativelayout_with_radius_blue));
        vStopBtnTV.setTextColor(ContextCompat.getColor(getContext(),R.color.btn_blue_background));
        vStopBtnRL.setClickable(true);
        vMinLV.stopOnTouchEvent(true);
        vHourLV.stopOnTouchEvent(true);
    }

    private void StopBtnTurnGray()
    {
        isManualRunning = false;
        vStopBtnRL.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.relativelayout_with_radius));
        vStopBtnTV.setTextColor(ContextCompat.getColor(getContext(),R.color.btn_gray_background));
        vStopBtnRL.setClickable(false);
        vMinLV.stopOnTouchEvent(false);
        vHourLV.stopOnTouchEvent(false);
    }


    private void FCC3Event(String str)
    {
        // Mode strings other than "00" and "01" leave the mode and the queue unchanged.
        switch (str)
        {
            case "00":
                isOnTimerMode = true;
                mCommandHandler.endActions();
                mCommandHandler.notifyTimerManual();
                mCommandHandler.getTimerManual();
                mUIHandler.post(sendRunnable);
                break;
            case "01":
                isOnTimerMode = false;
                mCommandHandler.endActions();
                mCommandHandler.notifyCyclingManual();
                mCommandHandler.getCyclingManual();
                mUIHandler.post(sendRunnable);
                break;
        }
    }

    private void getTimerDetail()
    {
        mCommandHandler.endActions();
        mCommandHandler.getTimerDetail();
        mUIHandler.post(sendRunnable);
    }

    private void getCyclingDetail()
    {
        mCommandHandler.endActions();
        mCommandHandler.getCyclingDetail();
        mUIHandler.post(sendRunnable);
    }

    /**
     * Queues the detail query for the replying mode, then updates the wheels. A report equal to a
     * nonzero minStartValue goes through manualFinishedEvent. A stored 0 never matches, because 0
     * means no start is recorded.
     */
    private void GetMinEvent(int _hex,String str)
    {
        switch (str)
        {
            case "69":
                getTimerDetail();
                break;
            case "7b":
                getCyclingDetail();
                break;
        }

        if(minStartValue != 0 && minStartValue == _hex)
        {
            manualFinishedEvent(_hex);
            return;
        }
        adjustPickViewPosition(_hex);
    }

    /**
     * Splits total minutes into hour and minute positions. The hour-0 list is one-based, so its
     * position is min - 1. For example, 135 gives hour 2, position 15; 15 gives hour 0, position
     * 14. At hour 6 the minute wheel gets the single 0 entry without looping and is locked, as a
     * touch on hour 6 does.
     */
    private void adjustPickViewPosition(int _hex)
    {
        int hour = _hex / 60;
        int min = _hex % 60;
        // The zone flags follow the shown hour, so the next hour touch in the same zone does not
        // rebuild the minute list.
        isOnHourIdx0 = (hour == 0);
        isOnHourIdx6 = (hour == 6);
        isOnHourIdxAnother = (hour != 0 && hour != 6);
        if (hour == 0) {
            minList = PickViewList.SetTime(false, 59);
            vMinLV.setItems(minList);
            vMinLV.setLoop(true);
            vMinLV.setCurrentPosition(min - 1);
            vMinLV.stopOnTouchEvent(isManualRunning);
        } else if (hour == 6) {
            minList = PickViewList.SetTime(true, 0);
            vMinLV.setItems(minList);
            vMinLV.setLoop(false);
            vMinLV.setCurrentPosition(0);
            vMinLV.stopOnTouchEvent(true);
        } else {
            minList = PickViewList.SetTime(true, 59);
            vMinLV.setItems(minList);
            vMinLV.setLoop(true);
            vMinLV.setCurrentPosition(min);
            vMinLV.stopOnTouchEvent(isManualRunning);
        }
        // The hour wheel position is the hour value itself, the same mapping startClickedEvent
        // reads back.
        vHourLV.setCurrentPosition(hour);
        judgementHourText();
    }

    /**
     * Each listed status either enables Start and disables Stop, or the reverse. Unlisted strings
     * leave both buttons as they are.
     */
    private void GetStatusEvent(String str)
    {
        switch (str) {
            case "01":
            case "02":
            case "04":
            case "82":
            case "81":
                StopBtnTurnGray();
                StartBtnTurnBlue();
                break;
            case "08":
            case "09":
            case "0a":
            case "89":
            case "8a":
                StopBtnTurnBlue();
                StartBtnTurnGray();
                break;
            default:
                break;
        }
    }

    @Override
    public Handler getFragmentHandler() {
        return mUIHandler;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden) {
            Log.e(TAG,"onHiddenChanged: hide");
        }
        else
        {
            Log.e(TAG,"onHiddenChanged: show");
            // When the fragment is shown again, the handler is re-registered with the parent
            // before new commands are queued.
            setMainActivityHandler();
            if(!isManualRunning)
            {
                // Clearing the stored start keeps GetMinEvent and manualEvent from matching a
                // later report against an old run.
                minStartValue = 0;
                StartBtnTurnBlue();
            }
            // Refreshes the detail for whichever mode the last "53" reply selected.
            if(isOnTimerMode)
            {
                getTimerDetail();
            }
            else
            {
                getCyclingDetail();
            }
        }
    }

    @Override
    public void manualEvent(int min) {

        if(minStartValue == min)
            StopBtnTurnGray();
        adjustPickViewPosition(min);
    }
}
