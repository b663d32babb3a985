/*
 * Lets the user pick the date a device's battery was last changed, using three linked wheels for
 * year, month and day, and stores that date on the current device. Position 0 of each wheel is a
 * blank or "not set" entry. The touch listeners keep the wheels consistent: choosing 0 on one
 * wheel moves the others to 0, and choosing a real value pulls the others off 0 and may rebuild
 * the day list for the chosen month. The Save and back buttons only post messages to a handler,
 * which saves a date or null and then pops the fragment, notifying an optional back handler first.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Battery;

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

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.R;
import com.gardevo.btt.SystemStatusBarController;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class BatteryChangeFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = BatteryChangeFragment.class.getSimpleName();
    private Context context;
    private DeviceHandler mDeviceHandler;
    private BLEDevice CurrentDevice;

    // Methods for receiving & sending back data
    private Handler backHandler;

    // UI
    private SystemStatusBarController systemStatusBarController;
    private ImageView save_btn_iv;

    private LoopView set_year_lv;
    private LoopView set_month_lv;
    private LoopView set_day_lv;

    /**
     * Argument keys read in onCreate; newInstance also stores the address under the literal key
     * "PARAM_ADDRESS".
     */
    private static final String PARAM_DAY = "PARAM_DAY";
    private static final String PARAM_MONTH = "PARAM_MONTH";
    private static final String PARAM_YEAR = "PARAM_YEAR";
    /**
     * Last known positions of the three wheels, where 0 means the blank entry. The listeners
     * compare these with each wheel's live selection to detect a move, and SaveClickedEvent saves
     * null when any of them is 0.
     */
    private int set_year_index;
    private int set_month_index;
    private int set_day_index;
    /**
     * Starting date from the arguments. current_month is 0-based like Calendar.MONTH, so it sits
     * at position current_month + 1 on the month wheel. current_day equals its day-wheel position
     * because day position 0 is blank.
     */
    private int current_year;
    private int current_month;
    private int current_day;
    /**
     * Backing lists for the wheels, cleared and refilled in place; a wheel position is an index
     * into its list.
     */
    private List<String> dayList = new ArrayList<>();
    private List<String> monthList = new ArrayList<>();
    private List<String> yearList = new ArrayList<>();
    /**
     * Month names in Calendar order, so entry i is Calendar month i and shows on the month wheel
     * at position i + 1, after Not_Set.
     */
    private static final int months_res[] = {
            R.string.Jan,
            R.string.Feb,
            R.string.Mar,
            R.string.Apr,
            R.string.May,
            R.string.Jun,
            R.string.Jul,
            R.string.Aug,
            R.string.Sep,
            R.string.Oct,
            R.string.Nov,
            R.string.Dec };

    // Handler
    private UIHandler uiHandler = new UIHandler(this);
    /**
     * Holds the fragment weakly so queued messages don't keep a destroyed fragment alive. Messages
     * that arrive after it is collected or detached are dropped.
     */
    private static class UIHandler extends Handler {
        private WeakReference<BatteryChangeFragment> mFragment;
        UIHandler(BatteryChangeFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final BatteryChangeFragment fragment = mFragment.get();
            if (fragment == null || !fragment.isAdded()) return;

            switch (msg.what) {
                // Message 0 closes the screen: the caller's handler, if set, gets message 888,
                // then the back stack is popped immediately.
                case 0:
                    if (fragment.backHandler != null) {
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                // Message 779 runs the save, which posts message 0 itself, so saving always ends
                // by closing.
                case 779:
                    fragment.SaveClickedEvent();
                    break;
            }
        }
    }

    // Scrolling Detector & Method
    private LoopView.itemTouchListener mYearTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            // Acts only when the year wheel moved away from set_year_index. Moving to the blank
            // clears month and day. Moving to a real year rebuilds the day list for January of
            // that year, then puts month at position 1 (January) and day at position 1.
            if (set_year_index != set_year_lv.getSelectedItem()) {
                if (set_year_lv.getSelectedItem() == 0) {
                    set_month_lv.setCurrentPosition(0);
                    set_month_index = 0;
                    set_day_lv.setCurrentPosition(0);
                    set_day_index = 0;
                    return;
                } else {
                    // The day list is rebuilt before the day wheel is set, so position 1 refers to
                    // the new list.
                    int year = getYear();
                    int month = 0;
                    getDaysList(year, month);
                    set_month_lv.setCurrentPosition(1);
                    set_month_index = 1;
                    set_day_lv.setCurrentPosition(1);
                    set_day_index = 1;
                }
            }
            set_year_index = set_year_lv.getSelectedItem();
        }
    };

    // Scrolling Detector & Method
    private LoopView.itemTouchListener mMonthTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            // A move to a real month first lifts a blank year to position 1 (the previous year),
            // then rebuilds the days for Calendar month position - 1 and resets the day to 1. For
            // example, position 2 gives Calendar month 1, February, with 28 or 29 days.
            if (set_month_index != set_month_lv.getSelectedItem()) {
                if (set_month_lv.getSelectedItem() == 0) {
                    set_year_lv.setCurrentPosition(0);
                    set_year_index = 0;
                    set_day_lv.setCurrentPosition(0);
                    set_day_index = 0;
                    return;
                } else {
                    if (set_year_lv.getSelectedItem() == 0) {
                        set_year_lv.setCurrentPosition(1);
                        set_year_index = 1;
                    }
                    // getYear reads the year wheel again after the possible reposition above; a
                    // blank there falls back to current_year.
                    int year = getYear();
                    int month;
                    month = set_month_lv.getSelectedItem() - 1;
                    getDaysList(year, month);
                    set_day_lv.setCurrentPosition(1);
                    set_day_index = 1;
                }
            }
            set_month_index = set_month_lv.getSelectedItem();
        }
    };

    // Scrolling Detector & Method
    private LoopView.itemTouchListener mDayTouchListener = new LoopView.itemTouchListener() {
        @Override
        public void onItemTouch() {
            // A day move does not rebuild the day list because year and month are unchanged. A
            // real day only fills a blank year or month with position 1.
            if (set_day_index != set_day_lv.getSelectedItem()) {
                if (set_day_lv.getSelectedItem() == 0) {
                    set_year_lv.setCurrentPosition(0);
                    set_year_index = 0;
                    set_month_lv.setCurrentPosition(0);
                    set_month_index = 0;
                    return;
                } else {
                    if (set_year_lv.getSelectedItem() == 0) {
                        set_year_lv.setCurrentPosition(1);
                        set_year_index = 1;
                    }
                    if (set_month_lv.getSelectedItem() == 0) {
                        set_month_lv.setCurrentPosition(1);
                        set_month_index = 1;
                    }
                }
            }
            set_day_index = set_day_lv.getSelectedItem();
        }
    };

    public BatteryChangeFragment() {
        // Required empty public constructor
    }
    /**
     * month should be 0-based (0 = January) and day 1-based, matching how initView turns them into
     * wheel positions.
     */
    public static BatteryChangeFragment newInstance(String param1, int year, int month, int day) {
        BatteryChangeFragment fragment = new BatteryChangeFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", param1);
        args.putInt(PARAM_YEAR, year);
        args.putInt(PARAM_MONTH, month);
        args.putInt(PARAM_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            current_year = getArguments().getInt(PARAM_YEAR);
            current_month = getArguments().getInt(PARAM_MONTH);
            current_day = getArguments().getInt(PARAM_DAY);
        }
    }
    private void initView(View view){
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV.setText(getString(R.string.Last_Battery_Change_Date));
        systemStatusBarController.setOnClickListener(this);

        save_btn_iv = (ImageView) view.findViewById(R.id.save_btn_iv);
        save_btn_iv.setOnClickListener(this);

        set_year_lv = (LoopView) view.findViewById(R.id.set_year_lv);
        set_month_lv = (LoopView) view.findViewById(R.id.set_month_lv);
        set_day_lv = (LoopView) view.findViewById(R.id.set_day_lv);

    // Year
        getYearList(current_year);
        // The year wheel starts at position 2, which getYearList fills with current_year.
        set_year_index = 2;
        set_year_lv.setTextSize(20);
        set_year_lv.setInitPosition(2);
        set_year_lv.setOnItemTouchListener(mYearTouchListener);
        set_year_lv.setLoop(false);

    // Months
        getMonthsList();
    /*set month*/
        set_month_index = current_month + 1;
        set_month_lv.setTextSize(20);
        // For example, current_month 11 starts the wheel at position 12, which is Dec.
        set_month_lv.setInitPosition(current_month + 1);
        set_month_lv.setOnItemTouchListener(mMonthTouchListener);

    // Days
        getDaysList(current_year, current_month);
    /*set day*/
        set_day_index = current_day;
        set_day_lv.setTextSize(20);
        // A current_day of 0 starts the day wheel on its blank entry.
        set_day_lv.setInitPosition(current_day);
        set_day_lv.setOnItemTouchListener(mDayTouchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_battery_change, container, false);

        context = getContext();
        mDeviceHandler = DeviceHandler.instance();
        // The device is taken from the DeviceHandler singleton when the view is created, and
        // SaveClickedEvent writes to this instance.
        CurrentDevice = mDeviceHandler.CurrentDevice;

        // initView must run before SaveBtnTurnBlue because it assigns save_btn_iv. SaveBtnTurnBlue
        // also needs the context set above.
        initView(view);
        SaveBtnTurnBlue();
        return view;
    }

    @Override
    public void onClick(View view) {
        // Clicks only post messages; the back and save work runs later in UIHandler.handleMessage.
        switch (view.getId()) {
            case R.id.system_status_title_icon_IV:
                uiHandler.obtainMessage(0).sendToTarget(); break;
            case R.id.save_btn_iv:
                uiHandler.obtainMessage(779).sendToTarget(); break;
        }
    }

    public void setBackHandler(Handler backHandler) {
        this.backHandler = backHandler;
    }

    // 1. Get Year List
    private void getYearList(int current_year) {
        // Three entries: blank, previous year, current year. Position 1 is therefore current_year
        // - 1 and position 2 is current_year.
        yearList.clear();
        yearList.add("");
        yearList.add("" + (current_year - 1));
        yearList.add("" + current_year);
        set_year_lv.setItems(yearList);
    }

    // 2. Get Months List
    private void getMonthsList() {
        // Thirteen entries: Not_Set at position 0, then January to December at positions 1 to 12.
        monthList.clear();
        monthList.add(getString(R.string.Not_Set));
        for(int i = 0; i < months_res.length; i++){
            monthList.add(getString(months_res[i]));
        }
        set_month_lv.setItems(monthList);
    }

    // 3. Get Days List
    private void getDaysList(int year, int month) {
        // Starts from the first of this month, then the year and month are replaced.
        // getActualMaximum then gives 28 to 31. For example, February in a leap year gives 29
        // days, so the list holds 30 items including the blank.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(Common.getDayBegin(new Date()));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        int max_days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayList.clear();
        dayList.add("");
        for(int i = 1; i <= max_days; i++){
            dayList.add("" + i);
        }
        set_day_lv.setItems(dayList);
    }

    /**
     * Maps the blank year entry to current_year so a day count can still be computed; otherwise it
     * parses the selected year string.
     */
    private int getYear(){
        if(yearList.get(set_year_lv.getSelectedItem()).equals("")){
            return current_year;
        } else {
            return Integer.parseInt(yearList.get(set_year_lv.getSelectedItem()));
        }
    }
    private int getMonth(){
        return Integer.parseInt(monthList.get(set_month_lv.getSelectedItem()));
    }

    /**
     * Any exception, such as one from a missing button or context, is logged rather than thrown.
     */
    private void SaveBtnTurnBlue(){
        try {
            save_btn_iv.setClickable(true);
            save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_blue_background));
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }
    private void SaveBtnTurnGray() {
        try {
            save_btn_iv.setClickable(false);
            save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_gray_background));
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    private void SaveClickedEvent(){
        Log.e(TAG, "Index = d "+set_day_index+" m "+set_month_index+" y "+set_year_index);
        // If any wheel is on its blank entry, no date is built and null is passed to the device.
        if(set_year_index == 0 || set_month_index == 0 || set_day_index == 0){
            CurrentDevice.setDeviceBatteryChangeDate(context, null);
        } else {
            // Wheel positions map back to Calendar fields. For example, month position 3 gives
            // month 2 (March), year position 2 parses current_year from yearList, and day position
            // 15 is day 15.
            int month = set_month_index - 1;
            int year = Integer.parseInt(yearList.get(set_year_index));
            Log.e(TAG, "date = d "+set_day_index+" m "+month+" y "+year);
            GregorianCalendar calendar = new GregorianCalendar();
            // The time of day comes from Common.getDayBegin of now. The day is set last, and the
            // day list is rebuilt whenever the year or month listener changes the month, so the
            // day position fits the chosen month.
            calendar.setTime(Common.getDayBegin(new Date()));
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, set_day_index);
            Log.e(TAG, "set date "+calendar.getTime().toString());
            CurrentDevice.setDeviceBatteryChangeDate(context, calendar.getTime());
        }
        // Posting message 0 closes the screen after either branch.
        uiHandler.obtainMessage(0).sendToTarget();
    }
}
