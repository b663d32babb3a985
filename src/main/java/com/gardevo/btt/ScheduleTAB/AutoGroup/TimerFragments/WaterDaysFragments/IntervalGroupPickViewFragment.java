/*
 * Lets the user pick a watering interval in days on a LoopView wheel, then writes it to the first
 * connected BLE device together with the week-day flags the fragment was given. newInstance packs
 * the week list and day count into arguments, and onCreate turns the day count into a zero-based
 * wheel index. Clicks and wheel touches become messages on UIHandler, which calls the matching
 * method on the main thread. Saving queues a command on the shared CommandHandler, posts its
 * start, notifies the activity and returns to the parent fragment 150 ms later. Each handler
 * message with what 8987 carries a CommandAction and makes the CommandHandler run its next
 * command.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.TimerWaterDaysFragment;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntervalGroupPickViewFragment extends Fragment implements View.OnClickListener
{
    public static final String TAG = IntervalGroupPickViewFragment.class.getSimpleName();
    /**
     * When true, every click and every handler message is logged at error level.
     */
    private static final boolean DEBUG = true;

    private static final String WEEK_LIST_TAG = "week_list";
    private static final String DAY_TAG = "day";

    private static final int DEFAULT_TIME_VALUE = 0;
    /**
     * Holds only the DAY_TAG key, as the zero-based wheel index. onCreate always puts it on both
     * branches, so later unboxing reads see a value.
     */
    private HashMap<String, Integer> TimeData = new HashMap<>();
    /**
     * Per-day markers from the caller. It becomes null when arguments are missing, and
     * turnToWriteWeekData then returns null, so saving sends nothing.
     */
    private ArrayList<Integer> WeekList = new ArrayList<>();

    /*==============================
            UI ELEMENT
    ==============================*/
    private TextView vPickerTextTV;
    private ImageView vBackIV;
    private ImageView vSaveBtnIV;
    private LoopView vDayLV;
    private LoopView vMaskLV ;
    private RelativeLayout vMsgBoxRL;
    private ImageView vMsgBoxHideIV;

    /*==============================
            HANDLER
    ==============================*/
    private UIHandler mUIHandler = new UIHandler(this);
    /**
     * Message codes handled by UIHandler. LOOP_VIEW_COULD_SAVE is sent when the wheel moves away
     * from the saved value.
     */
    public static final int BACK_CLICKED = 1;
    public static final int SAVE_CLICKED = 2;
    public static final int MSG_BOX_HIDE_CLICKED = 3;
    public static final int LOOP_VIEW_COULD_SAVE = 11;

    /*==============================
            SetTime Data
    ==============================*/
    private final List<String> DayList = PickViewList.SetTime(false, 15);
    /*==============================
            Bluetooth
    ==============================*/
    private BLEDevice CurrentDevice;
    private DeviceHandler mDeviceHandler;
    private CommandHandler mCommandHandler;
    private DBHandler mDBHandler;

    /**
     * Posted to the handler rather than called inline, so startActions runs after the current
     * message has finished.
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
     * Here day is the interval count, which starts at 1. For example, day 3 is stored by onCreate
     * as wheel index 2.
     */
    public static IntervalGroupPickViewFragment newInstance(ArrayList<Integer> weekList, int day)
    {
        IntervalGroupPickViewFragment fragment = new IntervalGroupPickViewFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(WEEK_LIST_TAG, weekList);
        bundle.putInt(DAY_TAG, day);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // stored as the picker index, one below the day count
            int Day = getArguments().getInt(DAY_TAG) - 1;
            // The value stored here is also the wheel's initial position in DeclareUI and the
            // reference value in the touch listener.
            TimeData.put(DAY_TAG, Day);

            WeekList = getArguments().getIntegerArrayList(WEEK_LIST_TAG);
        }
        else
        {
            Log.e(TAG, "onCreate: Arguments is null");
            TimeData.put(DAY_TAG, DEFAULT_TIME_VALUE);
            WeekList = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated before the device check, so a view is always returned even when
        // the UI is left unwired.
        View v = inflater.inflate(R.layout.fragment_interval_pickview, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = com.gardevo.btt.BLEService.DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no connected device, initUI is skipped. No listeners are attached, and the view
        // fields stay null.
        if (mDeviceHandler.getConnectedDevices().size() == 0)
        {
            //doNothing
            return v;
        }
        // The first connected device is the one every command from this screen targets.
        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        initUI(v);
        return v;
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
        switch (v.getId())
        {
            case R.id.interval_pickview_go_back_IV:
                if (DEBUG)
                {
                    Log.e(TAG, "BACK clicked");
                }
                // Clicks are only turned into messages here; the real work runs later in
                // UIHandler.handleMessage, in the order the clicks arrived.
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            case R.id.interval_pickview_Btn:
                if (DEBUG)
                {
                    Log.e(TAG, "onClick: Save Clicked");
                }
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.intervals_picker_X_IV:
                if (DEBUG)
                {
                    Log.e(TAG, "onClick: Msg Box Hide clicked");
                }
                mUIHandler.obtainMessage(MSG_BOX_HIDE_CLICKED).sendToTarget();
                break;
        }
    }

    /**
     * The handler is static and holds a WeakReference, so queued or delayed messages don't keep a
     * destroyed fragment alive. Messages that arrive after the fragment has been collected are
     * dropped.
     */
    private static class UIHandler extends Handler
    {
        private WeakReference<IntervalGroupPickViewFragment> mFragment;

        UIHandler(IntervalGroupPickViewFragment aFragment)
        {
            mFragment = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            IntervalGroupPickViewFragment fragment = mFragment.get();
            if (fragment == null)
            {
                return;
            }
            if (DEBUG)
            {
                Log.e(TAG, "STATE:"+msg.what);
            }
            switch (msg.what)
            {
                case MSG_BOX_HIDE_CLICKED:
                    fragment.MsgBoxHideClickedEvent();
                    break;
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
                // The wheel listener sends this when the selection differs from the saved index,
                // which makes the save button clickable again.
                case LOOP_VIEW_COULD_SAVE:
                    fragment.SaveBtnTurnBlue();
                    break;
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;
                    if ( action.isSuccess )
                    {
                        action.action.equals(CommandAction.actionType.WRITE);
                        action.action.equals(CommandAction.actionType.NOTIFY);
                        action.action.equals(CommandAction.actionType.READ);
                    }
                    // This runs whether or not the action succeeded, so one failed step does not
                    // stop the queue from moving on.
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;
            }
        }
    }

    /**
     * Finds the views and attaches listeners. The save button starts non-clickable, and the label
     * and wheel position are set from the stored index.
     */
    private void DeclareUI(View v)
    {
        vMsgBoxRL = (RelativeLayout) v.findViewById(R.id.intervals_picker_info_RL);

        vPickerTextTV = (TextView) v.findViewById(R.id.interval_pickview_time_picker_day_text_LV);

        vMsgBoxHideIV = (ImageView) v.findViewById(R.id.intervals_picker_X_IV);
        vMsgBoxHideIV.setOnClickListener(this);

        vSaveBtnIV = (ImageView) v.findViewById(R.id.interval_pickview_Btn);
        vSaveBtnIV.setOnClickListener(this);
        vSaveBtnIV.setClickable(false);

        vBackIV = (ImageView) v.findViewById(R.id.interval_pickview_go_back_IV);
        vBackIV.setOnClickListener(this);

        vMaskLV = (LoopView) v.findViewById(R.id.interval_pickview_time_picker_day_mask_LV);
        vMaskLV.setItems();

        vDayLV = (LoopView) v.findViewById(R.id.interval_pickview_time_picker_day_LV);
        vDayLV.setItems(DayList);
        vDayLV.setIsAddLabel(true);
        // Index 0 means a one-day interval, so the singular label is shown; any higher index uses
        // the plural.
        if (TimeData.get(DAY_TAG) < 1)
        {
            if (getActivity() != null)
            {
                vPickerTextTV.setText(getString(R.string.day));
            }
        }
        else
        {
            if (getActivity() != null)
            {
                vPickerTextTV.setText(getString(R.string.days_lowercased));
            }
        }
        vDayLV.setTextSize(20.0F);
        vDayLV.setInitPosition(TimeData.get(DAY_TAG));
        vDayLV.setOnItemTouchListener(mItemTouchListener);
    }

    /**
     * Calling SaveBtnTurnBlue right after DeclareUI makes the save button clickable and blue from
     * the start, overriding the setClickable(false) in DeclareUI.
     */
    private void initUI(View v)
    {
        DeclareUI(v);
        SaveBtnTurnBlue();
    }

    /**
     * Hands the commands queued by setTimerWaterDays to the shared CommandHandler for the current
     * device. Results come back to mUIHandler as 8987 messages.
     */
    private void SendCommand()
    {
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    /**
     * Maps each marker to a flag of the same position: 111, the value the days-group screen uses
     * for a chosen day, gives true, and anything else gives false. For example, [111, 222, 111]
     * becomes [true, false, true]. A null WeekList gives null.
     */
    private List<Boolean> turnToWriteWeekData()
    {
        if (WeekList == null){ return null; }
        List<Boolean> tempList = new ArrayList<>();
        for (int Week = 0; Week < WeekList.size(); Week ++)
        {
            if (WeekList.get(Week) == 111)
            {
                tempList.add(true);
            }
            else
            {
                tempList.add(false);
            }

        }
        return tempList;
    }

    /**
     * Runs on each wheel touch. It enables save only when the selection differs from the last
     * saved index, and then updates the singular or plural label to match the new selection.
     */
    private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch()
        {
            if (TimeData.get(DAY_TAG) != vDayLV.getSelectedItem())
            {
                if (DEBUG) {
                    Log.e(TAG, "onItemTouch: Day On Touch");
                }
                mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
            }
            else
            {
                if (DEBUG)
                {
                    Log.e(TAG, "onItemTouch: Day same value");
                }
            }

            // The getString calls below need an attached fragment, so the label is not updated
            // once the activity is gone.
            if (getActivity() == null) { return; }
            if (vDayLV.getSelectedItem() < 1)
            {
                vPickerTextTV.setText(getString(R.string.day));
            }
            else
            {
                vPickerTextTV.setText(getString(R.string.days_lowercased));
            }
        }
    };

    /**
     * Makes save clickable and blue. The colour lookup uses getContext, so this is only reached
     * while the fragment is attached.
     */
    private void SaveBtnTurnBlue()
    {
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray()
    {
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }

    /**
     * The wheel index plus one is the interval sent to the device; for example, index 2 sends 3
     * days. Nothing happens when the fragment is detached or no device is connected.
     */
    private void SaveClickedEvent()
    {
        if (getActivity() == null)
        {
            return;
        }
        String Day = ""+(vDayLV.getSelectedItem()+1);

        if (mDeviceHandler.getConnectedDevices().size() == 0)
        {
            return;
        }
        // Graying the button before the command is queued stops a second tap from queuing the
        // write again.
        SaveBtnTurnGray();
        int IntervalDays = (vDayLV.getSelectedItem()+1);

        // Storing the new index means the next wheel touch compares against the value just saved.
        TimeData.put(DAY_TAG, vDayLV.getSelectedItem());
        if ( turnToWriteWeekData() != null )
        {
            // endActions runs before setTimerWaterDays, and the queue is started by posting
            // sendRunnable only after the new command has been set.
            mCommandHandler.endActions();
            mCommandHandler.setTimerWaterDays(turnToWriteWeekData(), false, IntervalDays);
            mUIHandler.post(sendRunnable);
            ((FragmentInterface.autoEventListener)getActivity()).AutoListenerEvent(6101);
            // The return to the parent fragment is delayed 150 ms and sent as BACK_CLICKED, so it
            // runs after the posted send.
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                }
            }, 150);
        }
    }

    /**
     * The parent must be a TimerWaterDaysFragment; any other parent makes the cast throw
     * ClassCastException.
     */
    private void BackToLastFragment()
    {
        ((TimerWaterDaysFragment)getParentFragment()).RunBackStack();
    }

    /**
     * Only hides the info box; nothing here shows it again.
     */
    private void MsgBoxHideClickedEvent()
    {
        vMsgBoxRL.setVisibility(View.GONE);
    }

}
