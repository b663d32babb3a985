/*
 * Holds one scheduled run, its start time and its length in seconds, and turns it into display
 * text in the device's 12- or 24-hour style. toStartRunString prefixes "Today" or a weekday name;
 * the other two methods give only the clock time or only the duration.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar;

import android.content.Context;
import android.text.format.DateFormat;

import com.gardevo.btt.Common;
import com.gardevo.btt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WateringInfo{
    private Date start_time;
    private int run_time_sec;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, since SUNDAY is 1: a Wednesday gives 4, so index 3
     * and R.string.wed.
     */
    private static final int[] week_res={R.string.sun,R.string.mon,R.string.tue,R.string.wed,R.string.thu,R.string.fri,R.string.sat};

    private static final String Format24Day = "MMM d, HH:mm";
    private static final String Format24Time = "HH:mm";
    private static final String FormatDay = "MMM d, h:mm a";
    private static final String FormatTime = "h:mm a";

    public WateringInfo(Date start_time,int run_time_sec){
        this.start_time = start_time;
        this.run_time_sec = run_time_sec;
    }

    public Date getStartTime(){
        return start_time;
    }

    public int getRunTimeSec(){
        return run_time_sec;
    }

    /**
     * A null start gives an empty string. A run today shows only the clock time after the Today
     * label, while runs on other days add the weekday and month-day. The duration text from
     * Common.secToIntervalTime always comes last.
     */
    public String toStartRunString(Context context){
        if(start_time==null) return "";
        boolean is24 = DateFormat.is24HourFormat(context.getApplicationContext());

        String display_string;
        GregorianCalendar date_now = new GregorianCalendar();
        date_now.setTime(start_time);
        int day_of_week = date_now.get(Calendar.DAY_OF_WEEK);
        if(Common.isToday(start_time)){
            SimpleDateFormat sdf = is24?new SimpleDateFormat(Format24Time):new SimpleDateFormat(FormatTime);
            display_string = context.getString(R.string.Today)+", "+sdf.format(start_time)+", "+Common.secToIntervalTime(context,run_time_sec);
        }else{
            SimpleDateFormat sdf = is24?new SimpleDateFormat(Format24Day):new SimpleDateFormat(FormatDay);
            display_string = context.getString(week_res[day_of_week-1]) + ", "+sdf.format(start_time)+", "+Common.secToIntervalTime(context,run_time_sec);
        }
        return display_string;
    }

    public String toStartTimeString(Context context){
        boolean is24 = DateFormat.is24HourFormat(context.getApplicationContext());
        SimpleDateFormat sdf = is24?new SimpleDateFormat(Format24Time):new SimpleDateFormat(FormatTime);
        String display_string = sdf.format(start_time);
        return display_string;
    }

    public String toRunTimeString(Context context){
        String display_string = Common.secToIntervalTime(context,run_time_sec);
        return display_string;
    }
}
