/*
 * Shows a list of weekdays that the user toggles to pick cyclic watering days, then sends the
 * choice to the first connected BLE device. The starting selection comes in as an integer list in
 * the fragment arguments and is copied onto the model's day entries once the view is built. Button
 * and row clicks are posted as messages to a static UIHandler, which calls back into the fragment
 * on the main looper. Saving queues the chosen days on the shared CommandHandler and starts it
 * through that handler, which also takes each command result and requests the next command.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments;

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
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.Adapter.DaysAdapter;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.Bean.DaysBean;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.Model.DaysModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Module           : Cycling Watering Days { Setting an automatic watering schedule by watering days }
 * Function         : Be Able to monitor when to water.
 */

public class CyclingWaterDaysFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = CyclingWaterDaysFragment.class.getSimpleName();
    /**
     * Gates only the click logs; UIHandler logs every message it receives regardless of this flag.
     */
    private static boolean DEBUG = true;

    private static final String WEEK_LIST_TAG = "week_list";
    /**
     * Marker values stored per day in WeekList: SyncWeekList checks a day only when its value
     * equals CHOOSE_WEEK, so any other value, not just UN_CHOOSE_WEEK, leaves it unchecked.
     */
    private static final int CHOOSE_WEEK = 111, UN_CHOOSE_WEEK = 222;
    private static final int DAYS_OF_WEEK = 7; // week only have 7 days.

    private DBHandler mDBHandler;
    private DeviceHandler mDeviceHandler;
    private CommandHandler mCommandHandler;
    private BLEDevice CurrentDevice;

    /*================================ Week Day List ==================================
     * Keeps the days passed in the arguments.
     * @WeekList : use to sync the day list when the view is created.
     */
    private List<Integer> WeekList = new ArrayList<>();

    /*================================= UI Handler =======================================
     * handle the UI event when on click.
     * Notify the adapter, and update ListView UI.
     */
    private UIHandler mUIHandler = new UIHandler(this);
    /**
     * Message codes for UIHandler; clicks are turned into these messages so their work runs in a
     * later looper pass, after the listener has returned.
     */
    public static final int BACK_CLICKED = 1,
            DAYS_ITEM_CLICKED = 356, SAVE_CLICKED = 357,
            MSG_BOX_HIDE_CLICKED = 358;

    /*================================= Model ========================================
     * Provide all data.
     */
    private DaysModel mModel;

    /*================================= Adapter ================================
     * Set the adapter for ListView UI.
     * Every Item in ListView will represent day of a week.
     */
    private DaysAdapter mAdapter;


    private ListView mListView;
    private TextView vMsgBoxTV;
    private RelativeLayout vMsgBoxRL;
    private ImageView vBackIV, vMsgBoxHideIV, vSaveBtnIV;


    /**
     * Puts the per-day list into the arguments Bundle, which the framework keeps when the fragment
     * is recreated, so onCreate can read it back.
     */
    public static CyclingWaterDaysFragment newInstance(ArrayList<Integer> WeekList) {
        CyclingWaterDaysFragment fragment = new CyclingWaterDaysFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(WEEK_LIST_TAG, WeekList);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the default list becomes seven UN_CHOOSE_WEEK entries, so every day
        // starts unchecked.
        if (getArguments() != null) {
            WeekList = getArguments().getIntegerArrayList(WEEK_LIST_TAG);
        } else {
            Log.e(TAG, "onCreate: Arguments are null");
            ClearWeekList(WeekList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_cycling_water_days, container, false);
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();
        // With no connected device the bare layout is returned: no adapter, model or click
        // listeners are set up, so the screen is inert.
        if (mDeviceHandler.getConnectedDevices().size() == 0)
            return mView;
        // Only the first connected device is used as the command target.
        CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
        mModel = DaysModel.Instance(this);
        initUI(mView);
        // Must run after initUI, because it notifies the adapter that DeclareUI creates.
        SyncWeekList(WeekList);
        return mView;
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
    public void onClick(View v) {
        // Clicks on views other than these three ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.cycling_water_days_save_Btn:
                if (DEBUG) Log.e(TAG, "onClick: Save Clicked");
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            case R.id.cycling_water_days_back_IV:
                if (DEBUG) Log.e(TAG, "BACK Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            case R.id.cycling_water_days_X_IV:
                if (DEBUG) Log.e(TAG, "onClick: msg box hide clicked");
                mUIHandler.obtainMessage(MSG_BOX_HIDE_CLICKED).sendToTarget();
                break;
        }
    }

    /**
     * Finds the views and wires this fragment as their click listener; mModel must already be set
     * because the adapter is built from its day data.
     */
    private void DeclareUI(View mView) {

        vMsgBoxRL = mView.findViewById(R.id.cycling_water_days_info_RL);
        vMsgBoxTV = mView.findViewById(R.id.cycling_water_days_info_TV);
        vMsgBoxHideIV = mView.findViewById(R.id.cycling_water_days_X_IV);
        vMsgBoxHideIV.setOnClickListener(this);

        vSaveBtnIV = mView.findViewById(R.id.cycling_water_days_save_Btn);
        vSaveBtnIV.setOnClickListener(this);
        // Save starts disabled here, but initUI calls SaveBtnTurnBlue straight afterwards, so it
        // is shown blue and clickable once setup finishes.
        vSaveBtnIV.setClickable(false);

        vBackIV = mView.findViewById(R.id.cycling_water_days_back_IV);
        vBackIV.setOnClickListener(this);

        mListView = mView.findViewById(R.id.cycling_water_days_LV);
        mAdapter = new DaysAdapter(mModel.getDaysData(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(itemClickListener);
    }

    /*initialized the UI*/
    private void initUI(View mView) {
        DeclareUI(mView);
        SaveBtnTurnBlue();
    }

    /*===================================== Command Handler ===================================
     * Send command to BLE device.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

    private void SendCommand() {
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    /**
     * Holds the fragment through a WeakReference, so queued or delayed messages do not keep a
     * discarded fragment reachable; once it is collected, messages are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<CyclingWaterDaysFragment> mFragment;

        UIHandler(CyclingWaterDaysFragment mFragment) {
            this.mFragment = new WeakReference<>(mFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final CyclingWaterDaysFragment fragment = mFragment.get();
            if (fragment == null) return;

            Log.e(TAG, "STATE:" + msg.what);

            switch (msg.what) {

                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case MSG_BOX_HIDE_CLICKED:
                    fragment.MsgBoxHideEvent();
                    break;
                case SAVE_CLICKED:
                    fragment.SaveClickedEvent();
                    break;
                case DAYS_ITEM_CLICKED:
                    fragment.ItemClickedEvent((Integer) msg.obj);
                    break;

                // Result of a command sent to the device.
                case 8987:
                    CommandAction mCA = (CommandAction) msg.obj;
                    if (mCA.isSuccess) {
                        if (mCA.action.equals(CommandAction.actionType.WRITE)) {
                        } else if (mCA.action.equals(CommandAction.actionType.NOTIFY)) {
                        } else if (mCA.action.equals(CommandAction.actionType.READ)) {
                        }
                    }
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    break;
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (DEBUG) Log.e(TAG, "item Click" + position);

            // The row position travels as msg.obj and is unboxed in the DAYS_ITEM_CLICKED case.
            mUIHandler.obtainMessage(DAYS_ITEM_CLICKED, position).sendToTarget();
        }
    };

    /**
     * Flips the checked state of the day at the given position, re-enables Save and redraws the
     * list, for example turning a checked Tuesday, position 1, unchecked.
     */
    public void ItemClickedEvent(int position) {

        // Change to opposite action.
        ((DaysBean) mModel.getDaysData().get(position)).IsClicked = !((DaysBean) mAdapter.getDaysData().get(position)).IsClicked;
        SaveBtnTurnBlue();
        mAdapter.notifyDataSetChanged();
    }


    private void SaveClickedEvent() {
        if (getActivity() == null) return;
        // One Boolean per day from the adapter; index 0 is Monday through index 6 Sunday, matching
        // getWaterWeekString.
        List<Boolean> mDaysBeanList = mAdapter.getClickedWeek();

        String waterWeekGoToUI = getWaterWeekString(mDaysBeanList);

        // A null string means no day was chosen or the activity went away; the dialog's OK button
        // still runs SaveAndGoBack.
        if (mDaysBeanList == null || waterWeekGoToUI == null) {
            DialogHandler.DialogWithTitleMessage(getContext(), getString(R.string.please_select_water_days), null,
                    getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SaveAndGoBack();
                        }
                    }, null);
        } else {
            SaveAndGoBack();
        }
    }

    /**
     * Disables Save, ends the current command actions, queues the new water days and posts the
     * send, notifies the activity with event 710, then posts BACK_CLICKED after 150 ms to leave
     * the screen.
     */
    private void SaveAndGoBack() {
        // Returns without saving or navigating when the device has disconnected since the view was
        // built.
        if (mDeviceHandler.getConnectedDevices().size() == 0)
            return;
        SaveBtnTurnGray();
        mCommandHandler.endActions();
        mCommandHandler.setCyclingWaterDays(mAdapter.getClickedWeek());
        mUIHandler.post(sendRunnable);
        ((FragmentInterface.autoEventListener) getActivity()).AutoListenerEvent(710);
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
            }
        }, 150);
    }

    /**
     * Builds the label from the checked days; for example, Monday and Wednesday checked give the
     * mon string, a space, the wed string and a trailing space, with count 2.
     */
    private String getWaterWeekString(List<Boolean> mDaysBeanList){
        String waterWeekGoToUI = "";
        int noneOfweek = 0;
        for (int i = 0; i < mDaysBeanList.size(); i++) {
            // getString needs an attached activity, so the whole result becomes null if it
            // detaches during the loop.
            if (getActivity() != null) {
                if (mDaysBeanList.get(i)) {
                    switch (i) {
                        case 0:
                            waterWeekGoToUI += getString(R.string.mon) + " ";
                            noneOfweek++;
                            break;
                        case 1:
                            waterWeekGoToUI += getString(R.string.tue) + " ";
                            noneOfweek++;
                            break;
                        case 2:
                            waterWeekGoToUI += getString(R.string.wed) + " ";
                            noneOfweek++;
                            break;
                        case 3:
                            waterWeekGoToUI += getString(R.string.thu) + " ";
                            noneOfweek++;
                            break;
                        case 4:
                            waterWeekGoToUI += getString(R.string.fri) + " ";
                            noneOfweek++;
                            break;
                        case 5:
                            waterWeekGoToUI += getString(R.string.sat) + " ";
                            noneOfweek++;
                            break;
                        case 6:
                            waterWeekGoToUI += getString(R.string.sun) + " ";
                            noneOfweek++;
                            break;
                    }
                } else {
                    Log.e(TAG, "noneOfweek " + (i + 1));
                }
            } else {
                return null;
            }
        }
        // No checked day yields null, which SaveClickedEvent treats as an empty selection.
        if (noneOfweek == 0) {
            return null;
        }
        // All seven checked replaces the joined names with the single every_day string.
        if (noneOfweek == DAYS_OF_WEEK) { // Every Day !
            waterWeekGoToUI = getString(R.string.every_day);
        }
        return waterWeekGoToUI;
    }

    /**
     * @param WeekList 7 Days. Each one indicates "choose" or "un chose"
     * @return the cleared WeekList
     */
    private List<Integer> ClearWeekList(List<Integer> WeekList) {
        // Mutates and returns the same list instance, filled with exactly seven UN_CHOOSE_WEEK
        // entries.
        WeekList.clear();
        for (int i = 0; i < DAYS_OF_WEEK; i++) {
            WeekList.add(UN_CHOOSE_WEEK);
        }
        return WeekList;
    }

    private void SyncWeekList(List<Integer> WeekList) {
        // An empty model means there are no rows to sync, so the arguments are ignored.
        if (mModel.getDaysData().size() == 0)
            return;

        // Loops over the argument list length, so the model must hold at least that many day
        // entries.
        for (int i = 0; i < WeekList.size(); i++) {
            ((DaysBean) mModel.getDaysData().get(i)).IsClicked = WeekList.get(i) == CHOOSE_WEEK;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Re-enables Save after any change; called on setup and on every row toggle.
     */
    private void SaveBtnTurnBlue() {
        vSaveBtnIV.setClickable(true);
        // Change Color.
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));
    }

    /**
     * Disables Save while a send is in progress, so it cannot be pressed again before the fragment
     * pops.
     */
    private void SaveBtnTurnGray() {
        vSaveBtnIV.setClickable(false);
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
    }

    private void BackToLastFragment() {
        // The delayed BACK_CLICKED can arrive after the fragment is removed, and
        // getFragmentManager cannot be used then.
        if (!isAdded()) return;
        getFragmentManager().popBackStackImmediate();
    }

    private void MsgBoxHideEvent() {
        // Hides the info box; it stays hidden only until the view is rebuilt.
        vMsgBoxRL.setVisibility(View.GONE);
    }
}
