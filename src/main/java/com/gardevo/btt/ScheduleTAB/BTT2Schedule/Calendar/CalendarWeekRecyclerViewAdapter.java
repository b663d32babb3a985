/*
 * Draws the day grid inside one calendar row and fills each day from two zone maps keyed by the
 * start of the day. setCalendarToDate decides which weeks to show: for type 8 only the week
 * starting at the given date, otherwise every Monday-first week that covers that date's month.
 * onCreateViewHolder builds a seven-day holder whose slots depend on the type and, for type 8, on
 * the largest list found in each zone map. onBindViewHolder then writes dates and watering texts
 * into those slots. Type 8 lists start and run times per zone, while other types only show an
 * image on days where the selected zone has watering.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.Common;
import com.gardevo.btt.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class CalendarWeekRecyclerViewAdapter extends RecyclerView.Adapter<CalendarWeekRecyclerViewAdapter.CalendarWeekViewHolder> {
    private static final String TAG = "CalendarWeekRecyclerViewAdapter";
    
    private Context mContext;
    private int mAdapterType;
    /**
     * Read at bind time, and the keys must equal the Common.getDayBegin value for a day, or that
     * day's entries are not found.
     */
    public HashMap<Date, ArrayList<WateringInfo>> zone1_data;
    public HashMap<Date, ArrayList<WateringInfo>> zone2_data;
    private List<CalendarWeekCell> calendarWeekCellList;

    private GregorianCalendar first_day;
    private GregorianCalendar last_day;
    /**
     * Chooses which map the non-week layout checks: 0 means zone 1 and any other value zone 2.
     */
    private int zone_num = 0;
    /**
     * Sizes the per-zone slot arrays in each holder and bounds the zone loop in onBindViewHolder;
     * the constructor always overwrites this default.
     */
    private int device_zones = 2;

    /**
     * Titles in Monday-first order, matching the grid, which starts every week on a Monday.
     */
    private int[] weekTitleString = {R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun};

    public CalendarWeekRecyclerViewAdapter(Context context, int adapterType, Date current_month_first_day, int current_month, HashMap<Date, ArrayList<WateringInfo>> zone1_data, HashMap<Date, ArrayList<WateringInfo>> zone2_data, int zone_num, int device_zones) {
        this.mContext = context;
        this.mAdapterType = adapterType;
        this.zone1_data = zone1_data;
        this.zone2_data = zone2_data;
        calendarWeekCellList = new ArrayList<CalendarWeekCell>();
        this.zone_num = zone_num;
        this.device_zones = device_zones;
        // Runs last so that mAdapterType, zone_num and device_zones are already set; it clears the
        // list created above before refilling it.
        setCalendarToDate(adapterType, current_month_first_day, current_month, zone1_data, zone2_data);
    }

    public void setCalendarToDate(int adapterType, Date current_month_first_day, int current_month, HashMap<Date, ArrayList<WateringInfo>> zone1_data, HashMap<Date, ArrayList<WateringInfo>> zone2_data) {
        calendarWeekCellList.clear();

        first_day = new GregorianCalendar();
        first_day.setTime(current_month_first_day);

        // Maps the day of the week to 1 for Monday through 7 for Sunday, the number of days to
        // step back so the first +1 lands on a Monday.
        int firstDayOfWeekInMonth = first_day.get(Calendar.DAY_OF_WEEK) - 1;
        if (firstDayOfWeekInMonth == 0) {
            firstDayOfWeekInMonth = 7;
        }
        int lastDayOfMonth = first_day.getActualMaximum(Calendar.DAY_OF_MONTH);
        last_day = new GregorianCalendar();
        last_day.setTime(current_month_first_day);
        last_day.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);

        // Minimal days in the first week keep the locale default here, so weekInMonth may fall
        // short; the check at the last row adds weeks until the grid reaches last_day.
        first_day.setFirstDayOfWeek(Calendar.MONDAY);
        int weekInMonth = first_day.getActualMaximum(Calendar.WEEK_OF_MONTH);
        GregorianCalendar personalCalendar = new GregorianCalendar();
        personalCalendar.setTime(first_day.getTime());

        // Type 8: this adapter shows a single week starting at the given day
        if (adapterType == 8) {
            CalendarWeekCell calendarWeekCell = new CalendarWeekCell();
            calendarWeekCell.current_month = current_month;
            // personalCalendar still holds the given date unchanged, so the single week starts
            // there; the outer adapter passes a Monday.
            calendarWeekCell.week_first_day = personalCalendar.getTime();
            calendarWeekCellList.add(calendarWeekCell);
        } else {
            for (int i = 0; i < weekInMonth; i++) {
                CalendarWeekCell calendarWeekCell = new CalendarWeekCell();
                calendarWeekCell.current_month = current_month;
                for (int j = 1; j <= 7; j++) {
                    // Example: a 1st falling on a Sunday gives 7, so the grid steps back 7 and
                    // forward 1 to the Monday six days before the 1st.
                    if (i == 0 && j == 1) {
                        //Set start day to Monday
                        personalCalendar.add(Calendar.DAY_OF_MONTH, 0 - firstDayOfWeekInMonth);
                    }
                    personalCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    if (j == 1) {
                        calendarWeekCell.week_first_day = personalCalendar.getTime();
                    }
                    // Adds one more week while this row's Sunday is still before last_day, so the
                    // last row holds the month's final day.
                    if (i == weekInMonth - 1 && j == 7) {
                        if (personalCalendar.getTime().before(last_day.getTime())) {
                            weekInMonth++;
                        }
                    }
                }
                // Added after all seven steps, so personalCalendar rests on Sunday and the next
                // row's first +1 gives the following Monday.
                calendarWeekCellList.add(calendarWeekCell);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public CalendarWeekViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_btt2_schedule_week_title, viewGroup, false);
        // Both maps are scanned even for non-week types, so neither map nor any of its values may
        // be null. For type 8 every day gets rows for the longest list in the whole map; for
        // example, zone 1 lists of 1 and 3 entries give 3 rows per day.
        int zone1_max = getMaxListSize(zone1_data);
        int zone2_max = getMaxListSize(zone2_data);
        if (mAdapterType == 8) {
            CalendarWeekViewHolder holder = new CalendarWeekViewHolder(mContext, view, zone1_max, zone2_max);
            return holder;
        } else {
            // The row counts go unused in the non-week holder, which builds just one content cell
            // per day.
            CalendarWeekViewHolder holder = new CalendarWeekViewHolder(mContext, view, 1, 1);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CalendarWeekViewHolder calendarWeekViewHolder, int i) {
        CalendarWeekCell calendarWeekCell = calendarWeekCellList.get(i);
        GregorianCalendar personalCalendar = new GregorianCalendar();
        personalCalendar.setTime(calendarWeekCell.week_first_day);
        // Start one day early so the +1 at the top of the loop makes j = 0 Monday and j = 6
        // Sunday, matching weekTitleString.
        personalCalendar.add(Calendar.DAY_OF_MONTH, -1);
        for (int j = 0; j < 7; j++) {
            personalCalendar.add(Calendar.DAY_OF_MONTH, 1);

            // HashMap lookup relies on Date.equals, so keys must match this day-start value to the
            // millisecond; a missing key leaves the empty list created below.
            Date this_day = Common.getDayBegin(personalCalendar.getTime());

            ArrayList<WateringInfo> zone1_watering_info_list = new ArrayList<WateringInfo>();
            ArrayList<WateringInfo> zone2_watering_info_list = new ArrayList<WateringInfo>();
            if (zone1_data.get(this_day) != null) {
                zone1_watering_info_list = zone1_data.get(this_day);
            }
            if (zone2_data.get(this_day) != null) {
                zone2_watering_info_list = zone2_data.get(this_day);
            }

            // Days from neighbouring months keep their column but get no number and no content.
            if (personalCalendar.get(Calendar.MONTH) == calendarWeekCell.current_month) {
                calendarWeekViewHolder.date_tv_arr[j].setText(personalCalendar.get(Calendar.DAY_OF_MONTH) + "");

                if (mAdapterType == 8) {
                    // Loops over every zone the device reports: k = 0 reads zone 1 data, and every
                    // other k reads zone 2 data.
                    for (int k = 0; k < device_zones; k ++) {
                        calendarWeekViewHolder.zone_view_image[j][k].setVisibility(View.INVISIBLE);
                        calendarWeekViewHolder.zone_view_content_rl[j][k].setVisibility(View.VISIBLE);
                        if (k == 0) {
                            calendarWeekViewHolder.zone_view_title[j][k].setText(String.format(mContext.getString(R.string.Zone), "1"));
                            if (zone1_watering_info_list.size() > 0) {
                                // Rows exist for up to zone1_max entries, the longest zone 1 list
                                // in the map when the holder was built.
                                for (int l = 0; l < zone1_watering_info_list.size(); l++) {
                                    WateringInfo wateringInfo = zone1_watering_info_list.get(l);
                                    calendarWeekViewHolder.content_start_time_tv[j][k][l].setText(wateringInfo.toStartTimeString(mContext));
                                    calendarWeekViewHolder.content_run_time_tv[j][k][l].setText(wateringInfo.toRunTimeString(mContext));
                                }
                            } else {
                                // INVISIBLE rather than GONE, so an empty zone still keeps its
                                // space in the day column.
                                calendarWeekViewHolder.zone_view_content_rl[j][k].setVisibility(View.INVISIBLE);
                            }
                        } else  {
                            calendarWeekViewHolder.zone_view_title[j][k].setText(String.format(mContext.getString(R.string.Zone), "2"));
                            if (zone2_watering_info_list.size() > 0) {
                                for (int l = 0; l < zone2_watering_info_list.size(); l++) {
                                    WateringInfo wateringInfo = zone2_watering_info_list.get(l);
                                    // Zone 2 rows sit after the zone 1 rows in the shared third
                                    // index; with zone1_max 2, the first zone 2 entry is at index
                                    // 2.
                                    calendarWeekViewHolder.content_start_time_tv[j][k][calendarWeekViewHolder.zone1_max + l].setText(wateringInfo.toStartTimeString(mContext));
                                    calendarWeekViewHolder.content_run_time_tv[j][k][calendarWeekViewHolder.zone1_max + l].setText(wateringInfo.toRunTimeString(mContext));
                                }
                            } else {
                                calendarWeekViewHolder.zone_view_content_rl[j][k].setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                } else {
                    // Non-week types show only an image flag for the zone picked by zone_num and
                    // never the time texts.
                    if (zone_num == 0) {
                        if (zone1_watering_info_list.size() > 0) {
                            calendarWeekViewHolder.zone_view_content_rl[j][0].setVisibility(View.INVISIBLE);
                            calendarWeekViewHolder.zone_view_image[j][0].setVisibility(View.VISIBLE);
                        } else {
                            calendarWeekViewHolder.zone_view_content_rl[j][0].setVisibility(View.INVISIBLE);
                            calendarWeekViewHolder.zone_view_image[j][0].setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (zone2_watering_info_list.size() > 0) {
                            calendarWeekViewHolder.zone_view_content_rl[j][0].setVisibility(View.INVISIBLE);
                            calendarWeekViewHolder.zone_view_image[j][0].setVisibility(View.VISIBLE);
                        } else {
                            calendarWeekViewHolder.zone_view_content_rl[j][0].setVisibility(View.INVISIBLE);
                            calendarWeekViewHolder.zone_view_image[j][0].setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                // Out-of-month days: clear the number and hide every slot the holder built for
                // this layout.
                calendarWeekViewHolder.date_tv_arr[j].setText("");
                if (mAdapterType == 8) {
                    for (int k = 0; k < device_zones; k++) {
                        calendarWeekViewHolder.zone_view_content_rl[j][k].setVisibility(View.INVISIBLE);
                        calendarWeekViewHolder.zone_view_image[j][k].setVisibility(View.INVISIBLE);
                    }
                } else {
                    calendarWeekViewHolder.zone_view_content_rl[j][0].setVisibility(View.INVISIBLE);
                    calendarWeekViewHolder.zone_view_image[j][0].setVisibility(View.INVISIBLE);
                }
                
            }
        }
    }

    @Override
    public int getItemCount() {
        return calendarWeekCellList.size();
    }

    /**
     * Returns the longest list across all dates, or 0 for an empty map; every value must be
     * non-null for the size call.
     */
    private int getMaxListSize(HashMap<Date, ArrayList<WateringInfo>> data) {
        int list_size = 0;
        for (Date date : data.keySet()) {
            if (data.get(date).size() > list_size) {
                list_size = data.get(date).size();
            }
        }
        return list_size;
    }

    /**
     * An inner class, so it reads the adapter's mAdapterType, device_zones and weekTitleString
     * while building its views.
     */
    class CalendarWeekViewHolder extends RecyclerView.ViewHolder {

        public TextView[] date_tv_arr;
        public LinearLayout[] content_ll_arr;

        /**
         * Offset where zone 2 rows start in the third index of the time arrays.
         */
        public int zone1_max;
        public int zone2_max;
        
        private LinearLayout week_title_ll;
        
        public RelativeLayout[][] zone_view_content_rl;
        public TextView[][] zone_view_title;
        public ImageView[][] zone_view_image;
        /**
         * Indexed [day][zone][row]. Zone 0 fills rows 0 to zone1_max - 1, other zones fill rows
         * from zone1_max on, and every other slot stays null.
         */
        public TextView[][][] content_start_time_tv;
        public TextView[][][] content_run_time_tv;

        public CalendarWeekViewHolder(Context context, View itemView, int zone1_max, int zone2_max) {
            super(itemView);

            this.zone1_max = zone1_max;
            this.zone2_max = zone2_max;
            
            week_title_ll = itemView.findViewById(R.id.week_title_ll);

            date_tv_arr = new TextView[7];
            content_ll_arr = new LinearLayout[7];
            zone_view_content_rl = new RelativeLayout[7][device_zones];
            zone_view_title = new TextView[7][device_zones];
            zone_view_image = new ImageView[7][device_zones];
            content_start_time_tv = new TextView[7][device_zones][zone1_max + zone2_max];
            content_run_time_tv = new TextView[7][device_zones][zone1_max + zone2_max];

            // Builds one column per weekday, titled Monday to Sunday, each added to week_title_ll
            // with weight 1.
            for (int i = 0; i < 7; i++) {
                //Add 7 day text view
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.weight = 1;
                LayoutInflater inflater = LayoutInflater.from(context);
                View week_day_view = inflater.inflate(R.layout.item_btt2_schedule_week_cell, null);
                TextView weekTv = week_day_view.findViewById(R.id.week_title_tv);
                weekTv.setText(weekTitleString[i]);
                week_title_ll.addView(week_day_view, param);
                date_tv_arr[i] = week_day_view.findViewById(R.id.week_date_tv);
                content_ll_arr[i] = week_day_view.findViewById(R.id.week_content_ll);

                // Type 8: one content cell per zone. Zone 0 gets zone1_max time rows, and each
                // later zone gets zone2_max rows.
                if (mAdapterType == 8) {
                    for (int j = 0; j < device_zones; j++) {
                        View content_view = LayoutInflater.from(context).inflate(R.layout.item_btt2_schedule_content_cell, null);
                        zone_view_title[i][j] = content_view.findViewById(R.id.content_title_tv);
                        zone_view_image[i][j] = content_view.findViewById(R.id.content_image);
                        zone_view_content_rl[i][j] = content_view.findViewById(R.id.content_text_rl);
                        LinearLayout content_ll = content_view.findViewById(R.id.content_ll);

                        if (j == 0) {
                            for (int k = 0; k < zone1_max; k++) {
                                View wateringInfoView = LayoutInflater.from(context).inflate(R.layout.item_btt2_watering_info, null);
                                TextView start_time = wateringInfoView.findViewById(R.id.start_time_tv);
                                TextView run_time = wateringInfoView.findViewById(R.id.run_time_tv);
                                content_start_time_tv[i][j][k] = start_time;
                                content_run_time_tv[i][j][k] = run_time;
                                content_ll.addView(wateringInfoView);
                            }
                        } else {
                            for (int k = 0; k < zone2_max; k++) {
                                View wateringInfoView = LayoutInflater.from(context).inflate(R.layout.item_btt2_watering_info, null);
                                TextView start_time = wateringInfoView.findViewById(R.id.start_time_tv);
                                TextView run_time = wateringInfoView.findViewById(R.id.run_time_tv);
                                content_start_time_tv[i][j][zone1_max + k] = start_time;
                                content_run_time_tv[i][j][zone1_max + k] = run_time;
                                content_ll.addView(wateringInfoView);
                            }
                        }

                        content_ll_arr[i].addView(content_view);
                    }
                } else {
                    // Other types: a single content cell per day, stored at zone index 0, whose
                    // image marks watering.
                    View day_view = LayoutInflater.from(context).inflate(R.layout.item_btt2_schedule_content_cell, null);
                    zone_view_content_rl[i][0] = day_view.findViewById(R.id.content_text_rl);
                    zone_view_image[i][0] = day_view.findViewById(R.id.content_image);
                    content_ll_arr[i].addView(day_view);
                }
            }    
        }
    }
}
