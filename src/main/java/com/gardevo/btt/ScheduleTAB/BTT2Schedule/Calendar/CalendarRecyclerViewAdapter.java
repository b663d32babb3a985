/*
 * Builds the outer list of a watering calendar. setCalendar turns a date into rows, each a
 * CalendarCell with its own CalendarWeekRecyclerViewAdapter, and onBindViewHolder attaches that
 * nested adapter to the row's inner RecyclerView. For adapter type 8 the rows are the
 * Monday-to-Sunday weeks covering the date's month, and each row header shows the day numbers just
 * before and after the week plus its range. Any other type yields one row whose start and end are
 * the given date, with the header hidden. The zone data maps pass straight through to the nested
 * adapters, which read them when they bind.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CalendarRecyclerViewAdapter extends RecyclerView.Adapter<CalendarRecyclerViewAdapter.CalendarViewHolder> {
    private static final String TAG = "CalendarRecyclerViewAdapter";

    private Context mContext;
    /**
     * Must be non-null by the time setCalendar runs, since its zone count is handed to every
     * nested adapter.
     */
    private BLEDevice current_device;
    /**
     * Set only by the constructor; setCalendar passes its own current_zone argument to the nested
     * adapters instead of this field.
     */
    private int current_zone;
    
    private List<CalendarCell> calendarCellList;

    /**
     * Read by onCreateViewHolder to show or hide the week header, while setCalendar goes by its
     * own adapterType argument.
     */
    private int mAdapterType;

    private GregorianCalendar first_day;
    private GregorianCalendar last_day;
    private int current_month;

    public void setCalendar(int adapterType, Date day, HashMap<Date, ArrayList<WateringInfo>> zone1_data, HashMap<Date, ArrayList<WateringInfo>> zone2_data, int current_zone) {

        // Old rows and their nested adapters are dropped, so each call fully replaces the grid.
        calendarCellList.clear();

        first_day = new GregorianCalendar();
        first_day.setTime(day);
        current_month = first_day.get(Calendar.MONTH);

        // Maps DAY_OF_WEEK to 1 for Monday through 7 for Sunday; for example Sunday gives 1 - 1 =
        // 0, which becomes 7. This is how many days to step back so that the +1 below lands on a
        // Monday.
        int firstDayOfWeekInMonth = first_day.get(Calendar.DAY_OF_WEEK) - 1;
        if (firstDayOfWeekInMonth == 0) {
            firstDayOfWeekInMonth = 7;
        }
        int lastDayOfMonth = first_day.getActualMaximum(Calendar.DAY_OF_MONTH);
        last_day = new GregorianCalendar();
        last_day.setTime(day);
        // last_day keeps day's time of day, as does personalCalendar, so the before() test below
        // effectively compares dates only.
        last_day.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);

        // WEEK_OF_MONTH is counted with Monday-first weeks, the first holding the 1st, to match
        // the rows. The last-row check below adds a row while the grid still ends before last_day.
        first_day.setFirstDayOfWeek(Calendar.MONDAY);
        first_day.setMinimalDaysInFirstWeek(1);
        int weekInMonth = first_day.getActualMaximum(Calendar.WEEK_OF_MONTH);
        GregorianCalendar personalCalendar = new GregorianCalendar();
        personalCalendar.setTime(first_day.getTime());

        // Type 8: one cell per week of the month
        if (adapterType == 8) {
            for (int i = 0; i < weekInMonth; i++) {
                CalendarCell calendarCell = new CalendarCell();
                for (int j = 1; j <= 7; j++) {
                    // Example: a 1st falling on a Wednesday gives firstDayOfWeekInMonth 3;
                    // stepping back 3 to the Sunday and then forward 1 starts the grid on the
                    // Monday two days before the 1st.
                    if (i == 0 && j == 1) {
                        //Set start day to Monday
                        personalCalendar.add(Calendar.DAY_OF_MONTH, 0 - firstDayOfWeekInMonth);
                    }
                    personalCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    if (j == 1) {
                        calendarCell.start_date = personalCalendar.getTime();
                        // Each week gets its own nested adapter starting on that Monday; because
                        // type 8 is passed on, it lists just that one week.
                        calendarCell.calendarWeekRecyclerViewAdapter = new CalendarWeekRecyclerViewAdapter(mContext, adapterType, personalCalendar.getTime(), current_month, zone1_data, zone2_data, current_zone, current_device.getZonesNumber());
                    } else if (j == 7) {
                        calendarCell.end_date = personalCalendar.getTime();
                        calendarCellList.add(calendarCell);
                    }
                    // Raising the loop bound here keeps adding weeks until a row ends on a Sunday
                    // on or after last_day, so the month's final day is always in the grid.
                    if (i == weekInMonth - 1 && j == 7) {
                        if (personalCalendar.getTime().before(last_day.getTime())) {
                            weekInMonth++;
                        }
                    }
                }
            }
        } else {
            // Non-week types: one row covering only the given date, whose nested adapter builds
            // its own month grid from that date.
            CalendarCell calendarCell = new CalendarCell();
            calendarCell.start_date = personalCalendar.getTime();
            calendarCell.end_date = personalCalendar.getTime();
            calendarCell.calendarWeekRecyclerViewAdapter = new CalendarWeekRecyclerViewAdapter(mContext, adapterType, personalCalendar.getTime(), current_month, zone1_data, zone2_data, current_zone, current_device.getZonesNumber());
            calendarCellList.add(calendarCell);
        }
        notifyDataSetChanged();
    }

    public CalendarRecyclerViewAdapter(Context context, int adapterType, Date day, BLEDevice device, HashMap<Date, ArrayList<WateringInfo>> zone1_data, HashMap<Date, ArrayList<WateringInfo>> zone2_data, int current_zone) {

        this.mContext = context;
        this.current_device = device;
        this.current_zone = current_zone;
        // Created before setCalendar runs, because setCalendar clears this list first.
        calendarCellList = new ArrayList<>();
        mAdapterType = adapterType;
        setCalendar(adapterType, day, zone1_data, zone2_data, current_zone);
    }

    @Override
    @NonNull
    public CalendarViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_btt2_schedule_calendar_cell, viewGroup, false);
        RelativeLayout week_date_rl = view.findViewById(R.id.week_date_rl);
        // The header with neighbouring dates and the range exists only in the week layout.
        if (mAdapterType == 8) {
            week_date_rl.setVisibility(View.VISIBLE);
        } else {
            week_date_rl.setVisibility(View.GONE);
        }
        return new CalendarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CalendarViewHolder calendarViewHolder, int i) {
        // Header numbers come from the row's neighbours: a row from Monday 27 to Sunday 2 shows 26
        // on the left, 03 on the right and 27-02 as the range, each zero-padded to two digits.
        Date start_date = calendarCellList.get(i).start_date;
        GregorianCalendar personalCalendar = new GregorianCalendar();
        personalCalendar.setTime(start_date);
        int begin_date = personalCalendar.get(Calendar.DAY_OF_MONTH);
        personalCalendar.add(Calendar.DAY_OF_MONTH, -1);
        int prev_date = personalCalendar.get(Calendar.DAY_OF_MONTH);

        Date end_date = calendarCellList.get(i).end_date;
        personalCalendar = new GregorianCalendar();
        personalCalendar.setTime(end_date);
        int over_date = personalCalendar.get(Calendar.DAY_OF_MONTH);
        personalCalendar.add(Calendar.DAY_OF_MONTH, 1);
        int next_date = personalCalendar.get(Calendar.DAY_OF_MONTH);

        String start_date_string = String.format(Locale.getDefault(), "%02d", prev_date);
        String end_date_string = String.format(Locale.getDefault(), "%02d", next_date);
        String range_date_string = String.format(Locale.getDefault(), "%02d-%02d", begin_date, over_date);

        calendarViewHolder.week_start.setText(start_date_string);
        calendarViewHolder.week_end.setText(end_date_string);
        calendarViewHolder.week_range.setText(range_date_string);

        // A new layout manager on every bind, but the adapter is the same instance built in
        // setCalendar rather than a fresh one.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        calendarViewHolder.calendarWeekRecyclerView.setLayoutManager(layoutManager);
        calendarViewHolder.calendarWeekRecyclerView.setAdapter(calendarCellList.get(i).calendarWeekRecyclerViewAdapter);

    }

    @Override
    public int getItemCount() {
        return calendarCellList.size();
    }

    /**
     * Caches the header date labels and the inner list that shows the row's days.
     */
    public class CalendarViewHolder extends RecyclerView.ViewHolder {
        private TextView week_start;
        private TextView week_end;
        private TextView week_range;
        private RecyclerView calendarWeekRecyclerView;

        public CalendarViewHolder(View view) {
            super(view);
            week_start = view.findViewById(R.id.week_start_tv);
            week_range = view.findViewById(R.id.week_range_tv);
            week_end = view.findViewById(R.id.week_end_tv);
            calendarWeekRecyclerView = view.findViewById(R.id.calendar_week_rv);
        }
    }
}
