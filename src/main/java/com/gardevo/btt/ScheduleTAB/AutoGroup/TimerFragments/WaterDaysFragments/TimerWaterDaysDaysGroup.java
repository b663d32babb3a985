/*
 * Shows the seven week days as toggleable rows in a ListView and writes the chosen days, with the
 * interval received from the caller, to the first connected BLE device. Arguments mark each day
 * with 111 for chosen or 222 for not chosen, and SyncWeekList copies these marks into the
 * DaysGroupBean rows of DaysGroupModel that DaysGroupAdapter is built on. Row taps, save and
 * message-box close go through UIHandler to the main thread. Saving checks that at least one day
 * is chosen, and otherwise shows a dialog whose OK still saves. It then queues the command,
 * notifies the activity, grays the button and goes back after 150 ms. Each 8987 message advances
 * the command queue.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.TimerWaterDaysFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.Adapter.DaysGroupAdapter;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.Bean.DaysGroupBean;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.Model.DaysGroupModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TimerWaterDaysDaysGroup extends Fragment implements View.OnClickListener
{
    public static final String TAG = TimerWaterDaysDaysGroup.class.getSimpleName();
    /**
     * When true, clicks, row taps, handler messages and unchosen days are logged at error level.
     */
    private static boolean DEBUG = true;

    private ListView mListView;
    /**
     * Per-day markers in Monday-to-Sunday order, using CHOOSE_WEEK or UN_CHOOSE_WEEK. The list is
     * read only once, when the rows are synced in onCreateView.
     */
    private List<Integer> WeekList = new ArrayList<>();
    private DaysGroupAdapter mAdapter;
    private DaysGroupModel mModel;

    /**
     * The interval_days value is kept and sent unchanged with the chosen days; this screen never
     * edits it.
     */
    public static TimerWaterDaysDaysGroup newInstance(ArrayList<Integer> week_list, int interval_days) {
        TimerWaterDaysDaysGroup f = new TimerWaterDaysDaysGroup();
        Bundle args = new Bundle();
        args.putIntegerArrayList(WEEK_LIST_TAG, week_list);
        args.putInt(INTERVAL_DAYS_TAG, interval_days);
        f.setArguments(args);
        return f;
    }

    private static final String WEEK_LIST_TAG = "week_list";
    private static final String INTERVAL_DAYS_TAG = "interval_days";
    private static final int CHOOSE_WEEK = 111;
    private static final int UN_CHOOSE_WEEK = 222;
    /**
     * The interval is passed straight to setTimerWaterDays on save.
     */
    private int IntervalDays;

    /*==============================
            UI ELEMENT
    ==============================*/
    private RelativeLayout vMsgBoxRL;
    private TextView vMsgBoxTV;
    private ImageView vMsgBoxHideIV;
    private ImageView vSaveBtnIV;

    /*==============================
            HANDLER
    ==============================*/
    private UIHandler mUIHandler = new UIHandler(this);
    /**
     * Message codes for UIHandler. Row taps carry the row position in msg.obj.
     */
    public static final int DAYS_ITEM_CLICKED = 0x164;
    public static final int SAVE_CLICKED = 0x165;
    public static final int MSG_BOX_HIDE_CLICKED = 0x166;

    /*==============================
            FIXED DATA
    ==============================*/
    private static final int DAYS_OF_WEEK = 7;

    /*==============================
            Bluetooth
    ==============================*/
    private BLEDevice CurrentDevice;
    private DeviceHandler mDeviceHandler;
    private CommandHandler mCommandHandler;
    private DBHandler mDBHandler;

    private Runnable sendRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            SendCommand();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            WeekList = getArguments().getIntegerArrayList(WEEK_LIST_TAG);
            IntervalDays = getArguments().getInt(INTERVAL_DAYS_TAG);
        }
        else
        {
            Log.e(TAG, "onCreate: Arguments are null");
            // Without arguments the list becomes seven UN_CHOOSE_WEEK entries, so every row starts
            // unchosen, and the interval becomes 0.
            WeekList = ClearWeekList(WeekList);
            IntervalDays = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_timer_water_days_days_group, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = com.gardevo.btt.BLEService.DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no connected device, the model, adapter and listeners are never set up, and only
        // the bare layout is shown.
        if (mDeviceHandler.getConnectedDevices().size() == 0)
        {
            //doNothing
            return v;
        }
        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        // The model must exist before initUI, because DeclareUI builds the adapter from its data.
        mModel = DaysGroupModel.Instance(this);
        initUI(v);
        // Syncing runs after initUI because it calls notifyDataSetChanged on the adapter that
        // DeclareUI creates.
        SyncWeekList(WeekList);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.days_group_save_Btn:
                if (DEBUG)
                {
                    Log.e(TAG, "onClick: Save Clicked");
                }
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.days_group_X_IV:
                if (DEBUG)
                {
                    Log.e(TAG, "Msg Box Hide Clicked");
                }
                mUIHandler.obtainMessage(MSG_BOX_HIDE_CLICKED).sendToTarget();
                break;
        }
    }

    /**
     * Static, and holds the fragment through a WeakReference, so pending or delayed messages don't
     * keep a destroyed fragment alive. Messages that arrive after the fragment has been collected
     * are ignored.
     */
    private static class UIHandler extends Handler
    {
        private WeakReference<TimerWaterDaysDaysGroup> mFragment;

        UIHandler(TimerWaterDaysDaysGroup aFragment)
        {
            mFragment = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            TimerWaterDaysDaysGroup fragment = mFragment.get();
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
                case DAYS_ITEM_CLICKED:
                    // The position was boxed into msg.obj by the item click listener and is
                    // unboxed here.
                    fragment.ItemClickedEvent((int)msg.obj);
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
                case MSG_BOX_HIDE_CLICKED:
                    fragment.MsgBoxHideEvent();
                    break;
                case 8987:
                    CommandAction action = (CommandAction) msg.obj;
                    if ( action.isSuccess )
                    {
                        action.action.equals(CommandAction.actionType.WRITE);
                        action.action.equals(CommandAction.actionType.NOTIFY);
                        action.action.equals(CommandAction.actionType.READ);
                    }
                    // Runs whether or not the action succeeded, so the CommandHandler always moves
                    // on to its next command.
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;
            }
        }
    }

    /**
     * Wires the info box, save button and list. The adapter is built on the model's list, so
     * changes written to the beans show up once notifyDataSetChanged is called.
     */
    private void DeclareUI(View v)
    {
        vMsgBoxRL = (RelativeLayout) v.findViewById(R.id.days_group_info_RL);
        vMsgBoxTV = (TextView) v.findViewById(R.id.days_group_info_TV);

        vMsgBoxHideIV = (ImageView) v.findViewById(R.id.days_group_X_IV);
        vMsgBoxHideIV.setOnClickListener(this);

        vSaveBtnIV = (ImageView) v.findViewById(R.id.days_group_save_Btn);
        vSaveBtnIV.setOnClickListener(this);
        vSaveBtnIV.setClickable(false);

        mListView = (ListView) v.findViewById(R.id.days_group_LV);
        mAdapter = new DaysGroupAdapter(mModel.getDaysGroupData(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(itemClickListener);
    }

    private void initUI(View v)
    {
        DeclareUI(v);
        // Makes save clickable and blue straight away, overriding the setClickable(false) in
        // DeclareUI.
        SaveBtnTurnBlue();
    }

    /**
     * Starts the shared CommandHandler on the current device. Its step results come back to
     * mUIHandler as 8987 messages.
     */
    private void SendCommand()
    {
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            if (DEBUG)
            {
                Log.e(TAG, "item Click" + position);
            }
            // Only forwards the tapped position; the toggle itself runs in handleMessage.
            mUIHandler.obtainMessage(DAYS_ITEM_CLICKED, position).sendToTarget();
        }
    };

    /**
     * Flips the tapped row's IsClicked flag, enables save, and refreshes the list so the row
     * redraws in its new state.
     */
    private void ItemClickedEvent(int position)
    {
        ((DaysGroupBean) mModel.getDaysGroupData().get(position)).IsClicked = !((DaysGroupBean) mAdapter.getDaysGroupData().get(position)).IsClicked;
        SaveBtnTurnBlue();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing happens once the fragment is detached. Otherwise the days chosen in the adapter
     * decide whether to save directly or to warn first.
     */
    private void SaveClickedEvent()
    {
        if (getActivity() == null)
        {
            return;
        }
        List<Boolean> clickedList = mAdapter.getClickedWeek();
        // Returns null when no day is chosen or when the fragment is detached during the loop, and
        // either case leads to the warning dialog.
        String waterWeekString = getWaterWeekString(clickedList);
        if ( clickedList == null || waterWeekString == null )
        {
            // Saving when the dialog's OK is pressed means an empty day selection is still written
            // once the user confirms.
            DialogHandler.DialogWithTitleMessage(getContext(),
                    getString(R.string.please_select_water_days), null,
                    getString(R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SaveAndGoBack();
                        }
                    }, null);
        }
        else
        {
            SaveAndGoBack();
        }
    }

    /**
     * Requires a connected device; otherwise nothing is sent and the screen stays open. The second
     * argument to setTimerWaterDays is true here, while the interval screen passes false.
     */
    private void SaveAndGoBack()
    {
        if (mDeviceHandler.getConnectedDevices().size() == 0)
        {
            return;
        }
        // Any running actions are ended before the new command is set and its start is posted
        // through sendRunnable.
        mCommandHandler.endActions();
        mCommandHandler.setTimerWaterDays(mAdapter.getClickedWeek(), true, IntervalDays);
        mUIHandler.post(sendRunnable);
        ((FragmentInterface.autoEventListener)getActivity()).AutoListenerEvent(6100);
        // Graying the button right after queueing stops a second tap from sending the same write.
        SaveBtnTurnGray();
        // Returning 150 ms later lets the posted send run before the back stack is popped.
        mUIHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                BackToLastFragment();
            }
        }, 150);
    }

    /**
     * Index 0 is Monday through index 6 for Sunday. Each chosen day adds its label and a space,
     * and is counted. For example, [true, false, true, false, false, false, false] gives the
     * Monday and Wednesday labels, each followed by a space. A count of 0 gives null, and a count
     * of 7 gives the every-day string.
     */
    private String getWaterWeekString(List<Boolean> aList)
    {
        String indexOfTrueWeek = "";
        int howManyDays = 0;
        for (int DaysIndicator = 0 ; DaysIndicator < aList.size(); DaysIndicator ++)
        {
            // getString needs an attached fragment, so the loop stops with null as soon as the
            // fragment is detached.
            if (getActivity() == null)
            {
                return null;
            }
            if (aList.get(DaysIndicator))
            {
                switch (DaysIndicator)
                {
                    case 0:
                        indexOfTrueWeek =  indexOfTrueWeek + getString(R.string.mon) + " ";
                        break;
                    case 1:
                        indexOfTrueWeek =  indexOfTrueWeek + getString(R.string.tue) + " ";
                        break;
                    case 2:
                        indexOfTrueWeek =  indexOfTrueWeek + getString(R.string.wed) + " ";
                        break;
                    case 3:
                        indexOfTrueWeek =  indexOfTrueWeek + getString(R.string.thu) + " ";
                        break;
                    case 4:
                        indexOfTrueWeek =  indexOfTrueWeek + getString(R.string.fri) + " ";
                        break;
                    case 5:
                        indexOfTrueWeek =  indexOfTrueWeek + getString(R.string.sat) + " ";
                        break;
                    case 6:
                        indexOfTrueWeek =  indexOfTrueWeek + getString(R.string.sun) + " ";
                        break;
                    default:
                        // An index beyond 6 is skipped without adding a label or counting toward
                        // the total.
                        continue;
                }
                howManyDays = howManyDays + 1;
            }
            else
            {
                // The day number is logged starting from 1.
                Log.e(TAG, "noneOfweek " + (DaysIndicator+1));
            }
        }
        if(howManyDays == 0)
        {
            return null;
        }
        else if (howManyDays == 7)
        {
            return getString(R.string.every_day);
        }
        return indexOfTrueWeek;
    }

    /*==============================
        fill the list with seven
        unchosen days
    ==============================*/
    private List<Integer> ClearWeekList(List<Integer> aList)
    {
        // Clearing first makes sure the list ends with exactly seven entries, whatever it held
        // before.
        aList.clear();
        for (int d = 0;  d < DAYS_OF_WEEK; d ++)
        {
            aList.add(UN_CHOOSE_WEEK);
        }
        return aList;
    }

    /**
     * A day's bean is marked clicked only when its marker equals CHOOSE_WEEK. The model needs at
     * least as many rows as the list has entries, and an empty model is left untouched.
     */
    private void SyncWeekList(List<Integer> aList)
    {
        if (mModel.getDaysGroupData().size() == 0) { return; }
        for (int Weeks = 0; Weeks < aList.size(); Weeks ++)
        {
            ((DaysGroupBean) mModel.getDaysGroupData().get(Weeks)).IsClicked = aList.get(Weeks) == CHOOSE_WEEK;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Makes save clickable and blue. The colour lookup uses getContext, so this runs only while
     * the fragment is attached.
     */
    private void SaveBtnTurnBlue()
    {
        vSaveBtnIV.setClickable(true);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    /**
     * Makes save non-clickable and gray, so the save cannot be sent twice while the delayed return
     * is pending.
     */
    private void SaveBtnTurnGray()
    {
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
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
    private void MsgBoxHideEvent()
    {
        vMsgBoxRL.setVisibility(View.GONE);
    }
}
