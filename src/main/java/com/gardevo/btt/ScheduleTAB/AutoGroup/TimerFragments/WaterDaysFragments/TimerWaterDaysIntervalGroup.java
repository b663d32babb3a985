/*
 * Fragment showing the "every N day(s)" watering interval together with a dismissible info box.
 * Taps are turned into UIHandler messages, and the handler later calls TurnToIntervalPicker or
 * MsgBoxHideEvent. The interval and week list come from the arguments written by newInstance, and
 * the interval also survives recreation through saved state. The picker is added on top of this
 * fragment; a picked value returns through intervalReturnValue, which updates the label and the
 * field and passes the value up to the parent fragment.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments;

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

import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TimerWaterDaysIntervalGroup extends Fragment implements View.OnClickListener
        ,FragmentInterface.intervalDaysPassValue {
    public static final String TAG = TimerWaterDaysIntervalGroup.class.getSimpleName();
    private static final String INTERVAL_DAYS = "interval_days";
    private static final String WEEK_LIST = "week_list";
    /**
     * Gates only the click logs; the handler logs every message regardless.
     */
    private static boolean DEBUG = true;

    // weak ref handler to avoid mem leak
    private UIHandler mUIHandler = new UIHandler(this);
    /**
     * Message codes that onClick sends and UIHandler dispatches on.
     */
    public static final int WATER_EVERY_CLICKED = 1;
    public static final int MSG_BOX_HIDE_CLICKED = 2;
    /**
     * Back stack name used when the picker fragment is pushed.
     */
    public static final String WATER_EVERY_FRAGMENT_TAG = "timer_water_every";

    private ImageView vMsgBoxHideIV;
    private RelativeLayout vMsgBoxRL;
    private TextView vSubTitleTV,vMsgBoxTV;
    private RelativeLayout vWaterEveryRL;

    // if days are interval days then load the saved value
    private int mIntervalDays;
    /**
     * May become null when no arguments are set, and then the picker cannot open.
     */
    private ArrayList<Integer> mWeekList=new ArrayList<>();

    /**
     * Both values travel in the arguments bundle, so they are read back in onCreate after
     * recreation as well.
     */
    public static TimerWaterDaysIntervalGroup newInstance(ArrayList<Integer> weekList,int intervalDays) {
        TimerWaterDaysIntervalGroup fragment = new TimerWaterDaysIntervalGroup();
        Bundle args = new Bundle();
        args.putIntegerArrayList(WEEK_LIST,weekList);
        args.putInt(INTERVAL_DAYS,intervalDays);
        fragment.setArguments(args);
        return fragment;
    }

    // weak reference handler declaration
    private static class UIHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the fragment alive.
         */
        private WeakReference<TimerWaterDaysIntervalGroup> mFragment;

        UIHandler(TimerWaterDaysIntervalGroup frag){
            mFragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TimerWaterDaysIntervalGroup f = mFragment.get();
            // If the fragment has been collected, the message is dropped.
            if(f==null){
                return;
            }
            Log.e(TAG,"STATE:"+msg.what);
            switch (msg.what){
                case TimerWaterDaysIntervalGroup.WATER_EVERY_CLICKED:{
                    f.TurnToIntervalPicker();
                break;}
                case TimerWaterDaysIntervalGroup.MSG_BOX_HIDE_CLICKED:{
                    f.MsgBoxHideEvent();
                break;}
            }
        }

    }

    // fragment declaration
    public TimerWaterDaysIntervalGroup() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIntervalDays = getArguments().getInt(INTERVAL_DAYS);
            // Null if the bundle holds no list under this key.
            mWeekList = getArguments().getIntegerArrayList(WEEK_LIST);
        }else{
            // Without arguments the label shows one day, and the picker stays disabled.
            mIntervalDays = 1;
            mWeekList = null;
            Log.e(TAG, "onCreate: arguments are null" );
        }
        // Saved state wins over the arguments for the interval, because picker results change
        // mIntervalDays after creation; the week list is always taken from the arguments.
        if (savedInstanceState != null) {
            mIntervalDays = savedInstanceState.getInt(INTERVAL_DAYS, mIntervalDays);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer_water_days_interval_group, container, false);
        initUI(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the interval is saved; the week list comes back from the arguments.
        outState.putInt(INTERVAL_DAYS, mIntervalDays);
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
        switch (view.getId()){
            case R.id.intervals_water_every_RL:{
                if(DEBUG) Log.e(TAG, "water every Click" );
                // The message is handled later on the looper of the thread that built the
                // fragment, not inside this click call.
                mUIHandler.obtainMessage(WATER_EVERY_CLICKED).sendToTarget();
            break;}
            case R.id.intervals_X_IV:{
                if(DEBUG) Log.e(TAG, "msg box hide clicked" );
                mUIHandler.obtainMessage(MSG_BOX_HIDE_CLICKED).sendToTarget();
            break;}
        }
    }

    // UI Declaration
    private void DeclareUI(View view){
        vMsgBoxRL = view.findViewById(R.id.intervals_info_RL);

        vMsgBoxHideIV = view.findViewById(R.id.intervals_X_IV);
        vMsgBoxHideIV.setOnClickListener(this);

        vMsgBoxTV = view.findViewById(R.id.intervals_info_TV);

        vSubTitleTV = view.findViewById(R.id.intervals_water_every_TV);

        vWaterEveryRL = view.findViewById(R.id.intervals_water_every_RL);
        vWaterEveryRL.setOnClickListener(this);
    }

    // UI initialization
    private void initUI(View view){
        DeclareUI(view);
        // DeclareUI must run first, because daysJudgement writes to vSubTitleTV.
        daysJudgement(mIntervalDays);
    }

    // change the intervals text
    private void daysJudgement(int days){
        // getString needs an attached fragment, so the label is left unchanged when detached.
        if (getActivity() == null) {
            return;
        }
        // Only values above 1 use the plural, e.g. 3 gives "3 " plus the days string, while 1, 0
        // or a negative value use the singular.
        String everyStr = days>1?getString(R.string.days_lowercased):getString(R.string.day);
        vSubTitleTV.setText(days+" "+everyStr);
    }

    // turn another fragment
    private void TurnFragment(Fragment fragment,String tag){
        // add keeps this fragment underneath, and addToBackStack lets Back pop the picker.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content,fragment)
                .addToBackStack(tag)
                .commit();
    }

    // turn to the interval group pick view fragment
    private void TurnToIntervalPicker(){
        // With no week list a tap does nothing.
        if(mWeekList!=null){
            // pass the current values to the picker fragment
            TurnFragment(IntervalGroupPickViewFragment
                    .newInstance(mWeekList,mIntervalDays),WATER_EVERY_FRAGMENT_TAG);
        }
    }


    // msg box hide event
    private void MsgBoxHideEvent(){
        // GONE also frees its layout space; the hidden state is not saved, so the box shows again
        // after recreation.
        vMsgBoxRL.setVisibility(View.GONE);
    }

    @Override
    public void intervalReturnValue(int daysPassValue) {
        Log.e(TAG, "intervalReturnValue: " );
        // The label is updated first, then the field, then the value is forwarded; the parent
        // fragment must implement intervalDaysPassValue, or the cast on the next line throws.
        daysJudgement(daysPassValue);
        mIntervalDays = daysPassValue;
        ((FragmentInterface.intervalDaysPassValue) getParentFragment()).intervalReturnValue(daysPassValue);
    }
}
