/*
 * Shows a pick screen where the user sets a cycling soak time as hours, minutes and seconds on
 * three LoopViews, and sends it to the first connected BLE device. Clicks and picker touches do
 * not act directly; they post message codes to UIHandler, which calls the matching event method on
 * the fragment. Save and Off queue the soak time in the shared CommandHandler, plus the run time
 * read from the fragment tagged "cycling_run_time" when the back stack is deep enough. They then
 * post sendRunnable to start the command chain, notify the activity and pop the back stack. Each
 * command completion comes back to UIHandler, which asks CommandHandler for the next command.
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
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingInterface.PickViewDataGetter;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class CyclingSoakTimeFragment extends Fragment implements View.OnClickListener{
    /**
     * Also used as the log tag inside the static UIHandler, which has no fragment instance of its
     * own.
     */
    public final static String TAG = CyclingSoakTimeFragment.class.getSimpleName();
    private final static boolean DEBUG = true;
    /**
     * Used for all three fields when no arguments were given, so every picker starts at position
     * 0.
     */
    private final static int DEFAULT_TIME_VALUE = 0;
    private final static String HOURS_TAG = "hours";
    private final static String MINUTE_TAG = "minute";
    private final static String SECOND_TAG = "second";
    /**
     * Holds the last committed hour, minute and second. It is filled in onCreate, gives the
     * pickers their start positions, is compared against the pickers on each touch, and is
     * overwritten by a successful save.
     */
    private HashMap<String, Integer> TimeData = new HashMap<>();
    /**
     * Created when the fragment is constructed, so it is bound to the Looper of the constructing
     * thread; every click and command-completion message is handled there.
     */
    private UIHandler mUIHandler = new UIHandler(this);
    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    /**
     * Set only when onCreateView finds at least one connected device; it is the target of every
     * command this screen starts.
     */
    private BLEDevice CurrentDevice;
    private DBHandler mDBHandler;
    //-------------------------view----------------------------------//
    private RelativeLayout vOffBtnRL, vMsgBoxRL;
    private TextView vMsgBoxTV, vHourTV, vTitleTV;
    private ImageView vMsgBoxHideIV, vSaveBtnIV, vBackIV;
    private LoopView vMaskLV, vHourLV, vMinuteLV, vSecLV;
    //-------------------------pickView-------------------------//
    //小時list
    private final List<String> HourList = PickViewList.SetTime(true, 23);
    //分鐘list
    private final List<String> MinuteList = PickViewList.SetTime(true, 59);
    // 秒的list
    private final List<String> SecList = PickViewList.SetTime(true, 59);

    /**
     * Message codes dispatched by UIHandler. They must stay distinct from each other and from the
     * command-completion code 8987.
     */
    public final static int SAVE_CLICKED = 2;
    public final static int BACK_CLICKED = 1;
    public final static int OFF_CLICKED = 3;
    public final static int MSG_BOX_HIDE_CLICKED = 4;
    public final static int LOOP_VIEW_COULD_SAVE = 11;

    public CyclingSoakTimeFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the values in the arguments Bundle rather than in fields, so they are read back in
     * onCreate even when the fragment is recreated.
     */
    public static CyclingSoakTimeFragment newInstance(int hour, int mintue, int sec) {
        CyclingSoakTimeFragment fragment = new CyclingSoakTimeFragment();
        Bundle args = new Bundle();
        args.putInt(HOURS_TAG, hour);
        args.putInt(MINUTE_TAG, mintue);
        args.putInt(SECOND_TAG, sec);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, the time falls back to 0:0:0 instead of leaving the map
        // empty, because DeclareUI unboxes these entries.
        if(getArguments()!=null){
            TimeData.put(HOURS_TAG, getArguments().getInt(HOURS_TAG));
            TimeData.put(MINUTE_TAG, getArguments().getInt(MINUTE_TAG));
            TimeData.put(SECOND_TAG, getArguments().getInt(SECOND_TAG));

        }else{
            if (DEBUG) {Log.e(TAG, "onCreate: Arguments is null" );}
            TimeData.put(HOURS_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(MINUTE_TAG, DEFAULT_TIME_VALUE);
            TimeData.put(SECOND_TAG, DEFAULT_TIME_VALUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.pickview_hour_min_sec_type_with_off, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        //check connecting is success
        if(mDeviceHandler.getConnectedDevices().size() == 0){
            return view;
        }else {
            // Only the first connected device is used, even when several are connected.
            CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        }
        initUI(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each branch only posts a message; the actual work runs later in UIHandler.handleMessage.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.hour_min_sec_type_with_off_X_IV:
                if(DEBUG){Log.e(TAG, "onClick: msg box hide clicked" );}
                mUIHandler.obtainMessage(MSG_BOX_HIDE_CLICKED).sendToTarget();
                break;
            case R.id.hour_min_sec_type_with_off_go_back_IV:
                if(DEBUG){Log.e(TAG, "Back Clicked" );}
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            case R.id.hour_min_sec_type_with_off_Btn:
                if(DEBUG){Log.e(TAG, "Save Clicked" );}
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.hour_min_sec_type_with_off_off_RL:
                if(DEBUG){Log.e(TAG, "Off Clicked" );}
                mUIHandler.obtainMessage(OFF_CLICKED).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Static, and holds the fragment through a WeakReference, so queued messages do not keep the
     * fragment alive. A message that arrives after the fragment is collected is dropped at the
     * null check.
     */
    private static class UIHandler extends Handler {
        private WeakReference<CyclingSoakTimeFragment> mFragment;

        UIHandler(CyclingSoakTimeFragment fragment){
            mFragment = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CyclingSoakTimeFragment fragment = mFragment.get();
            if(fragment == null){
                return;
            }
            if(DEBUG){Log.e(TAG, "STATE:" + msg.what);}
            switch (msg.what){
                // command finished
                case 8987:
                    // A command-completion message carries its CommandAction in msg.obj.
                    CommandAction action = (CommandAction) msg.obj;
                    if(action.isSuccess){
                        if(action.action.equals(CommandAction.actionType.WRITE)){
                        } else if (action.action.equals(CommandAction.actionType.NOTIFY)){
                        } else if(action.action.equals(CommandAction.actionType.READ)){
                        }
                    }
                    // Called whether or not the command succeeded, so a failed step does not stop
                    // the chain. Passing this handler makes the next completion arrive here again.
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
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
                case MSG_BOX_HIDE_CLICKED:
                    fragment.MsgBoxHideEvent();
                    break;
                default:
                    break;
            }
        }
    }
    //----------------------------------------------------------------------------------------------------------//
    private void DeclareUI(View view){
        //-------------------off btn------------------------//
        vOffBtnRL = (RelativeLayout) view.findViewById(R.id.hour_min_sec_type_with_off_off_RL);
        // The Off area sends the soak time as 0:0:0 through OffClickedEvent.
        vOffBtnRL.setOnClickListener(this);
        //------------------message box----------------------//
        vMsgBoxRL = (RelativeLayout) view.findViewById(R.id.hour_min_sec_type_with_off_info_RL);
        vMsgBoxTV = (TextView) view.findViewById(R.id.hour_min_sec_type_with_off_info_TV);
        //-----------------loop view header----------------//
        vHourTV = (TextView) view.findViewById(R.id.hour_min_sec_type_with_off_time_picker_hour_text_LV);
        vTitleTV = (TextView) view.findViewById(R.id.hour_min_sec_type_with_off_head_TV);
        if(getActivity() != null){
            // getString needs an attached context, hence the getActivity check above.
            vTitleTV.setText(getString(R.string.soak_time));
        }
        //-------------msg box hide btn----------------//
        vMsgBoxHideIV = (ImageView) view.findViewById(R.id.hour_min_sec_type_with_off_X_IV);
        vMsgBoxHideIV.setOnClickListener(this);
        //-------------save btn----------------------//
        vSaveBtnIV = (ImageView) view.findViewById(R.id.hour_min_sec_type_with_off_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // Save starts unclickable, but initUI enables it right after DeclareUI returns.
        vSaveBtnIV.setClickable(false);
        //--------------back btn---------------------------//
        vBackIV = (ImageView) view.findViewById(R.id.hour_min_sec_type_with_off_go_back_IV);
        vBackIV.setOnClickListener(this);
        //-------------loop view---------------------------//
        vMaskLV = (LoopView) view.findViewById(R.id.hour_min_sec_type_with_off_time_picker_mask_LV);
        vMaskLV.setItems();

        //hour loop view
        vHourLV = (LoopView) view.findViewById(R.id.hour_min_sec_type_with_off_time_picker_hour_LV);
        vHourLV.setItems(HourList);
        vHourLV.setTextSize(20);
        // The stored value is used directly as the picker position; for example, a stored hour of
        // 5 starts the hour wheel at position 5, which shows hour 5.
        vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
        // All three wheels share one touch listener, which rechecks every wheel on each touch.
        vHourLV.setOnItemTouchListener(mItemTouchListener);

        //minute loop view
        vMinuteLV = (LoopView) view.findViewById(R.id.hour_min_sec_type_with_off_time_picker_minute_LV);
        vMinuteLV.setItems(MinuteList);
        vMinuteLV.setTextSize(20);
        vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
        vMinuteLV.setOnItemTouchListener(mItemTouchListener);

        //second loop view
        vSecLV = (LoopView) view.findViewById(R.id.hour_min_sec_type_with_off_time_picker_second_LV);
        vSecLV.setItems(SecList);
        vSecLV.setTextSize(20);
        vSecLV.setInitPosition(TimeData.get(SECOND_TAG));
        vSecLV.setOnItemTouchListener(mItemTouchListener);

    }

    private void initUI(View view){
        // Must run first, because SaveBtnTurnBlue and HourJudgement write to the views it looks
        // up.
        DeclareUI(view);
        //user can save
        SaveBtnTurnBlue();
        // Sets the hour label's singular or plural form for the starting value before any touch
        // happens.
        HourJudgement(TimeData.get(HOURS_TAG));
    }
    // -----------------------BLE COMMAND------------------------//
    private void SendCommand(){
        // Runs whatever CommandHandler has queued against CurrentDevice; each completion reports
        // back to mUIHandler as message 8987.
        mCommandHandler.startActions(CurrentDevice,mUIHandler);
    }
//-------------------------UI judge-----------------------//
    //小時,hour OR hours
    private void HourJudgement(int value){
        if(getActivity() == null){
            return;
        }
        // Values 0 and 1 get the singular label and 2 or more get the plural; for example, 1 shows
        // R.string.hour and 3 shows R.string.hours.
        if(value < 2){
            vHourTV.setText(getString(R.string.hour));
        }else{
            vHourTV.setText(getString(R.string.hours));
        }
    }

    /**
     * Returns 0 when the fragment has no FragmentManager, which sends the Save and Off handlers
     * down their single-fragment branch.
     */
    private int getBackStackEntry(){
        FragmentManager manager = getFragmentManager();
        if(manager == null){
            return 0;
        }else {
            return manager.getBackStackEntryCount();
        }
    }
    // ---------------------------help function ------------------------------//
    //turn save btn turn blue
    private void SaveBtnTurnBlue(){
        // Making the view clickable is what lets onClick receive Save clicks.
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }
    //turn save btn turn gray
    private void SaveBtnTurnGray(){
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }
    //Clear All Fragment Stack
    private void ClearAllStack() {
        FragmentManager manager = getFragmentManager();
        // popBackStack only enqueues a pop, so the count read in the loop condition does not drop
        // while the loop is running.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
    }

//---------------------------loop view Listener ---------------------------//
    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            //hour save btn turn on
            if(TimeData.get(HOURS_TAG) != vHourLV.getSelectedItem()){
                if(DEBUG){
                    Log.e(TAG, "onItemTouch: Hour On Touch");
                }
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else{
                if(DEBUG){
                    Log.e(TAG, "onItemTouch: hour same value" );
                }

            }
            //hour + s 判斷
            HourJudgement(vHourLV.getSelectedItem());
            //minute save btn turn on
            if(TimeData.get(MINUTE_TAG) != vMinuteLV.getSelectedItem()){
                if(DEBUG){
                    Log.e(TAG, "onItemTouch: Minute On Touch");
                }
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else{
                if(DEBUG){
                    Log.e(TAG, "onItemTouch: minute same value" );
                }

            }
            //second save btn turn on
            if(TimeData.get(SECOND_TAG) != vSecLV.getSelectedItem()){
                if(DEBUG){
                    Log.e(TAG, "onItemTouch: sec On Touch");
                }
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }else{
                if(DEBUG){
                    Log.e(TAG, "onItemTouch: sec same value" );
                }
            }
        }
    };
//--------------------click event--------------------------//
    //hide msg box
    private void MsgBoxHideEvent() {
        // GONE also frees the message box's space in the layout.
        vMsgBoxRL.setVisibility(View.GONE);
    }
    private void SaveClickedEvent() {
        if(getActivity() == null){
            return;
        }
        gettHourMinSecString(vHourLV.getSelectedItem(), vMinuteLV.getSelectedItem(), vSecLV.getSelectedItem());
        // With no connected device the method returns before the activity is notified and before
        // the stack is cleared, so this screen stays open.
        if(mDeviceHandler.getConnectedDevices().size() == 0){
            return;
        }else {
            int tempHour = vHourLV.getSelectedItem();
            int tempMinute = vMinuteLV.getSelectedItem();
            int tempSec = vSecLV.getSelectedItem();
            // The picked values become the new committed values, which the touch listener compares
            // against from now on.
            TimeData.put(HOURS_TAG,tempHour);
            TimeData.put(MINUTE_TAG, tempMinute);
            TimeData.put(SECOND_TAG, tempSec);
            //如果back stack 夠的話
            if(getBackStackEntry() >= 2){
                PickViewDataGetter receiver = (PickViewDataGetter) getFragmentManager().findFragmentByTag("cycling_run_time");
                Bundle data = receiver.getPickViewData();
                // These keys must match the ones the run time fragment writes into the Bundle it
                // returns.
                int runHour = data.getInt("fce6_hour_receiver");
                int runMinute = data.getInt("fce6_minute_receiver");
                int runSec = data.getInt("fce6_second_receiver");
                // Both branches call endActions before setting new values, in the same order as
                // OffClickedEvent.
                mCommandHandler.endActions();
                mCommandHandler.setCyclingRunTime(runHour, runMinute, runSec);
                mCommandHandler.setCyclingSoakTime(tempHour, tempMinute, tempSec);
                // Posting defers SendCommand to a later turn of the looper, after this method has
                // notified the activity and requested the back stack pops.
                mUIHandler.post(sendRunnable);
            }else{
                mCommandHandler.endActions();
                mCommandHandler.setCyclingSoakTime(tempHour, tempMinute, tempSec);
                mUIHandler.post(sendRunnable);
            }
        }
        // The hosting activity must implement autoEventListener for this cast to work; it receives
        // event code 716.
        FragmentInterface.autoEventListener autoListener = (FragmentInterface.autoEventListener) getActivity();
        autoListener.AutoListenerEvent(716);
        ClearAllStack();
    }
    /**
     * Builds a readable duration, leaving out zero parts but keeping their separator spaces. For
     * example, 1, 0, 30 gives "1 <hours>  30 <sec>". All zeros give "0 <sec>", and a detached
     * fragment gives null.
     */
    private String gettHourMinSecString(int hour, int min, int sec) {
        if(getActivity() == null){
            return  null;
        }
        String MessageString = "";
        MessageString += hour != 0 ? hour + " " + getString(R.string.hours) : "";
        MessageString += " ";
        MessageString += min != 0 ? min + " " + getString(R.string.min) : "";
        MessageString += " ";
        MessageString += sec != 0 ? sec + " " + getString(R.string.sec) : "";
        if(hour == 0 && min ==0  && sec == 0){
            return sec + " " + getString(R.string.sec);
        }
        return MessageString;
    }
    /**
     * Works like SaveClickedEvent with a soak time of 0:0:0, but it does not check for a connected
     * device and does not change TimeData.
     */
    private void OffClickedEvent() {
        if (getBackStackEntry() >= 2) {
            // The same lookup and keys as in SaveClickedEvent, so the run time is resent unchanged
            // next to the cleared soak time.
            PickViewDataGetter receiver = (PickViewDataGetter) getFragmentManager().findFragmentByTag("cycling_run_time");
            Bundle data = receiver.getPickViewData();
            int runHour = data.getInt("fce6_hour_receiver");
            int runMinute = data.getInt("fce6_minute_receiver");
            int runSec = data.getInt("fce6_second_receiver");
            mCommandHandler.endActions();
            mCommandHandler.setCyclingRunTime(runHour, runMinute, runSec);
            mCommandHandler.setCyclingSoakTime(0, 0, 0);
            mUIHandler.post(sendRunnable);
        } else {
            mCommandHandler.endActions();
            mCommandHandler.setCyclingSoakTime(0,0,0);
            mUIHandler.post(sendRunnable);
        }
        FragmentInterface.autoEventListener autoListener = (FragmentInterface.autoEventListener) getActivity();
        autoListener.AutoListenerEvent(716);
        ClearAllStack();
    }

    private void BackToLastFragment(){
        // Returns early when the fragment is not added, because getFragmentManager can then return
        // null.
        if (!isAdded()) return;
        FragmentManager manager = getFragmentManager();
        // Pops right away instead of enqueuing, so the previous fragment is showing as soon as
        // this returns.
        manager.popBackStackImmediate();
    }
//-----------------------------runnable--------------------------------//
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };
}
