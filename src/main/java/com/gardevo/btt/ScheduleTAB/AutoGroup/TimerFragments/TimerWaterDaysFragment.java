/*
 * Hosts two tabs for choosing watering days, a weekly day picker and an interval picker, shown one
 * at a time in a child container. The starting tab comes from the waterDaysType argument: "01"
 * opens days and "00" opens interval. Each tab switch logs an analytics event, restyles both tabs,
 * sets the title and replaces the child fragment with a new instance built from weekList and
 * interval_days. Clicks go through UIHandler. The class also implements interfaces through which a
 * child can pop this fragment or report a new interval value.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments;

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

import com.gardevo.btt.Analytics.AnalyticsConstants;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.IntervalGroupPickViewFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.TimerWaterDaysDaysGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TimerWaterDaysFragment extends Fragment implements View.OnClickListener, FragmentInterface.waterDaysBackStack, FragmentInterface.intervalDaysPassValue{

    public static final String TAG = TimerWaterDaysFragment.class.getSimpleName();

    /** Debug mode */
    private static boolean DEBUG = true;

    /**
     * Bundle
     */
    private static final String WATER_DAY_TYPE  = "water_day_type";
    /**
     * Keys of the newInstance argument bundle; onCreate reads them back into the fields below.
     */
    private static final String WEEK_LIST       = "week_list";
    private static final String INTERVAL_DAYS   = "interval_days";

    /**
     * public UI Handler to transfer
     */
    public static final int NAVIGATION_DAYS_CLICKED     = 0;
    /**
     * Message codes posted by onClick and handled by UIHandler.
     */
    public static final int NAVIGATION_INTERVAL_CLICKED = 1;
    public static final int BACK_CLICKED                = 2;

    /**
     * PASS DATA
     */
    private String waterDaysType;
    /**
     * Replaced by intervalReturnValue, so a later tab switch passes the updated value into the new
     * child.
     */
    private int interval_days;
    /**
     * The same list instance is passed into both child fragments on every switch.
     */
    private ArrayList<Integer> weekList;

    /**
     * UI
     */
    // declare
    private UIHandler mUIHandler = new UIHandler(this);

    private TextView    TitleTV;
    private ImageView   DaysIV,IntervalIV,GoBackIV;
    private RelativeLayout DaysBtnRL,IntervalBtnRL;
    private TextView DaysTV,IntervalTV;

    /**
     * waterDayType should be "01" or "00"; initEvent opens no tab for any other string.
     */
    public static TimerWaterDaysFragment newInstance(String waterDayType, int interval_days,ArrayList<Integer> weekList){
        TimerWaterDaysFragment twdf = new TimerWaterDaysFragment();
        Bundle args = new Bundle();
        args.putString(WATER_DAY_TYPE,waterDayType);
        args.putInt(INTERVAL_DAYS,interval_days);
        args.putIntegerArrayList(WEEK_LIST,weekList);
        twdf.setArguments(args);
        return twdf;
    }

    // Required empty public constructor
    public TimerWaterDaysFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            waterDaysType   = getArguments().getString(WATER_DAY_TYPE);
            interval_days   = getArguments().getInt(INTERVAL_DAYS);
            weekList        = getArguments().getIntegerArrayList(WEEK_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timer_water_days, container, false);
        // initUI must come first, because initEvent's tab switch writes to the views DeclareUI
        // looks up.
        initUI(rootView);
        initEvent();
        return rootView;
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
        switch (v.getId()){
            case R.id.timer_water_days_navigation_days_RL:
                if (DEBUG) {
                    Log.e(TAG, "Days Click");
                }
                mUIHandler.obtainMessage(NAVIGATION_DAYS_CLICKED).sendToTarget();
                break;
            case R.id.timer_water_days_navigation_intervals_RL:
                if (DEBUG) {
                    Log.e(TAG, "Interval Click");
                }
                mUIHandler.obtainMessage(NAVIGATION_INTERVAL_CLICKED).sendToTarget();
                break;
            case R.id.timer_water_days_back_IV:
                if (DEBUG) {
                    Log.e(TAG, "Back Click");
                }
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * UI SETTING
     */

    private void DeclareUI(View rootview){

        DaysBtnRL           = (RelativeLayout)rootview.findViewById(R.id.timer_water_days_navigation_days_RL);
        DaysBtnRL.setOnClickListener(this);
        IntervalBtnRL       = (RelativeLayout)rootview.findViewById(R.id.timer_water_days_navigation_intervals_RL);
        IntervalBtnRL.setOnClickListener(this);

        DaysIV       = (ImageView)rootview.findViewById(R.id.timer_water_days_navigation_days_IV);
        IntervalIV   = (ImageView)rootview.findViewById(R.id.timer_water_days_navigation_intervals_IV);

        GoBackIV            = (ImageView)rootview.findViewById(R.id.timer_water_days_back_IV);
        GoBackIV.setOnClickListener(this);

        DaysTV  = (TextView)rootview.findViewById(R.id.timer_water_days_navigation_days_TV);
        IntervalTV  = (TextView)rootview.findViewById(R.id.timer_water_days_navigation_intervals_TV);

        TitleTV = (TextView)rootview.findViewById(R.id.timer_water_days_head_TV);
    }


    private void initUI(View rootview){
        DeclareUI(rootview);
    }

    private void initEvent(){
        // Each case sets the tab styling and loads a child. Any other string leaves both tabs in
        // their layout state and the content container empty.
        switch (waterDaysType){
            case "01"://Days Type
                TurnToDays();
                break;
            case "00"://Interval Type
                TurnToInterval();
                break;
        }
    }

    /**
     * Handle Fragment Event
     */
    private void TurnFragment(Fragment fragment,String fragmentTAG){
        // Uses the child fragment manager and does not add to a back stack, so switching tabs is
        // never undone by back navigation. Back instead pops this fragment from the parent
        // manager.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.timer_water_days_content,
                        fragment
                        ,fragmentTAG)
                .commit();
    }

    private void TurnToDays(){

        // The analytics code matches the waterDaysType value of the tab being opened.
        AnalyticsConstants.AnalyticsTimerWaterDays("01");

        OnFocusTab(DaysIV,DaysTV);
        OffFocusTab(IntervalIV,IntervalTV);

        TitleTV.setText(getString(R.string.water_days));
        // A fresh child is built on every switch, so picks made in the other tab are not carried
        // over, except interval_days updated through intervalReturnValue.
        TurnFragment(TimerWaterDaysDaysGroup.newInstance(weekList,interval_days), TimerWaterDaysDaysGroup.class.getSimpleName());
    }

    private void TurnToInterval(){

        AnalyticsConstants.AnalyticsTimerWaterDays("00");

        OffFocusTab(DaysIV,DaysTV);
        OnFocusTab(IntervalIV,IntervalTV);

        TitleTV.setText(getString(R.string.water_every));
        // This child is tagged with a fixed string, while the days child is tagged with its class
        // name.
        TurnFragment(IntervalGroupPickViewFragment.newInstance(weekList,interval_days),"timer_water_every");
    }

    /**
     * Fragment BackStack
     */
    private void BackToLastFragment(){
        // isAdded guards against a back message arriving after the fragment is removed, when the
        // fragment manager is no longer valid.
        if (!isAdded()) return;
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * UI METHOD
     * @param imageView
     * @param textView
     */
    private void OnFocusTab(ImageView imageView,TextView textView){
        // The indicator image is shown only for the active tab; getContext must be non-null for
        // the colour lookup.
        imageView.setVisibility(View.VISIBLE);
        textView.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
    }
    private void OffFocusTab(ImageView imageView,TextView textView){
        // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
        imageView.setVisibility(View.GONE);
        textView.setTextColor(ContextCompat.getColor(getContext(),R.color.navigation_not_focus_item));
    }

    /**
     * Handler
     */
    private static class UIHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep a removed fragment reachable.
         */
        private WeakReference<TimerWaterDaysFragment> mFragment;

        UIHandler(TimerWaterDaysFragment aFragment) {
            super();
            mFragment = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TimerWaterDaysFragment fragment = mFragment.get();

            if (fragment == null) {
                return;
            }

            // Logged on every message whatever DEBUG is, unlike the click logs in onClick.
            Log.e(TAG, "STATE:"+msg.what);

            switch (msg.what) {
                case NAVIGATION_DAYS_CLICKED:
                    fragment.TurnToDays();
                    break;
                case NAVIGATION_INTERVAL_CLICKED:
                    fragment.TurnToInterval();
                    break;
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * interface event
     */
    @Override
    public void RunBackStack() {
        // Lets a child fragment close this whole screen through the same isAdded-guarded pop.
        BackToLastFragment();
    }

    @Override
    public void intervalReturnValue(int days){
        // Only stores the value; no child is rebuilt until the next tab switch.
        interval_days = days;
    }

}
