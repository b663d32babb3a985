/*
 * Builds one month of per-day watering runs for the two zones of a BLE device, keyed by the start
 * of each day. The constructor stores the reference time and context, then calls setCurrentMonth
 * with that same time, so the first build always takes the current-month path. setCurrentMonth
 * then chooses one of three sources for each zone: the history maps passed in, future runs from
 * getFutureData, or a merge of both from combineHistoryFutureData. It stores the result in
 * zone1_data and zone2_data, which hasData and the getters read.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.Common;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Model.BTT2ScheduleModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class MonthWateringData {

    private static final String TAG = MonthWateringData.class.getSimpleName();
    /**
     * Replaced as a whole by every setCurrentMonth call; keys are day starts and values hold that
     * day's runs in the order they were added.
     */
    private HashMap<Date,ArrayList<WateringInfo>> zone1_data;
    private HashMap<Date,ArrayList<WateringInfo>> zone2_data;
    /**
     * Reference time fixed at construction; both the month comparison and the earliest start for
     * future runs come from it, not from the live clock.
     */
    private Date date_now;
    private Context mContext;

    /**
     * True when either zone map holds at least one day key.
     */
    public boolean hasData(){
        if(zone1_data.size()>0 || zone2_data.size()>0){
            return true;
        }else {
            return false;
        }
    }

    public MonthWateringData(BLEDevice device, Context context, Date date_now,
                             HashMap<Date,ArrayList<WateringInfo>> zone1_data,
                             HashMap<Date,ArrayList<WateringInfo>> zone2_data){
        this.mContext = context;
        this.date_now = date_now;
        GregorianCalendar mcal = new GregorianCalendar();
        mcal.setTime(date_now);
        this.setCurrentMonth(device,mcal,zone1_data,zone2_data);
    }

    public void setCurrentMonth(BLEDevice device, GregorianCalendar mCurrentDate,
                               HashMap<Date,ArrayList<WateringInfo>> zone1_data,
                               HashMap<Date,ArrayList<WateringInfo>> zone2_data){
        Date last_day;
        GregorianCalendar cal_this = new GregorianCalendar();
        cal_this.setTime(date_now);

        int month_this = cal_this.get(Calendar.MONTH);
        int month_need_show = mCurrentDate.get(Calendar.MONTH);

        // The suspension length is read as a decimal string from the device settings. A missing
        // value becomes "00", which parses to 0 days. The suspension start preference falls back
        // to now when it is unset.
        String all_suspend_days = device.getBtt2Settings().all_settings.getString("KEY_SUSPEND_WATERING");
        if(all_suspend_days==null)all_suspend_days="00";
        String suspend_start_time_str = PreferenceManager.getDefaultSharedPreferences(mContext).getString("SUSPEND_WATERING_KEY", Common.dateToFormatString(date_now));
        Date suspend_start_time;
        int suspend_days = Integer.parseInt(all_suspend_days);
        // while watering is suspended, future runs are looked up from the day the suspension ends
        if(suspend_days>0){
            // The suspension end is the stored start plus suspend_days, moved to the start of that
            // day; a stored start with 3 days gives the beginning of the third day after it. Once
            // now has reached that point, now is used instead.
            suspend_start_time = Common.dateFromString(suspend_start_time_str, "yyyy-MM-dd HH:mm:ss");
            suspend_start_time = Common.addDays(suspend_start_time,suspend_days);
            suspend_start_time = Common.getDayBegin(suspend_start_time);
            if(!date_now.before(suspend_start_time)) {
                suspend_start_time = date_now;
            }
        }else{
            suspend_start_time = date_now;
        }

        // Only the month field is compared. A later month gets future runs alone, from the
        // suspension end through the last day of the month after now's month. An earlier month
        // keeps the history maps as passed.
        if(month_this != month_need_show){
            if(date_now.before(mCurrentDate.getTime())){
                // Moving one month ahead and then setting the date to that month's actual maximum
                // gives its last day, for example day 30 when that month has 30 days.
                cal_this.add(Calendar.MONTH, 1);
                cal_this.set(Calendar.DATE,cal_this.getActualMaximum(Calendar.DATE));
                last_day = cal_this.getTime();

                this.zone1_data = getFutureData(device, 0, suspend_start_time, Common.getDayEnd(last_day));
                this.zone2_data = getFutureData(device, 1, suspend_start_time, Common.getDayEnd(last_day));
            }else{
                this.zone1_data = zone1_data;
                this.zone2_data = zone2_data;
            }
        }else{
            // For the current month, history covers past days and future runs reach to the last
            // day of now's month; the merge lets today hold both.
            cal_this.set(Calendar.DATE,cal_this.getActualMaximum(Calendar.DATE));
            last_day = cal_this.getTime();

            this.zone1_data = combineHistoryFutureData(date_now, zone1_data, getFutureData(device, 0, suspend_start_time, Common.getDayEnd(last_day)));
            this.zone2_data = combineHistoryFutureData(date_now, zone2_data, getFutureData(device, 1, suspend_start_time, Common.getDayEnd(last_day)));
        }

        Log.e(TAG,"setCurrentMonth");
    }

    public HashMap<Date,ArrayList<WateringInfo>> getZone1data(){
        return zone1_data;
    }

    public HashMap<Date,ArrayList<WateringInfo>> getZone2data(){
        return zone2_data;
    }

    /**
     * Walks forward one run at a time. Each run that BTT2ScheduleModel.loadNextRun returns for the
     * current start becomes the new start and is filed under the start of its day. The walk stops
     * at the first run whose day is after end. A run with no start time discards everything
     * gathered and yields an empty map.
     */
    private HashMap<Date,ArrayList<WateringInfo>> getFutureData(BLEDevice device, int zone_index, Date start, Date end){
        HashMap<Date,ArrayList<WateringInfo>> result = new HashMap<>();
        Date day;
        WateringInfo WateringInfo;
        ArrayList<WateringInfo> day_data;

        Log.e(TAG,"==start==========" + Common.dateToFormatString(start));
        while(start.before(end)){
            WateringInfo = BTT2ScheduleModel.loadNextRun(device, zone_index, start);
            if(WateringInfo.getStartTime()==null){
                return new HashMap<>();
            }else{
                day = WateringInfo.getStartTime();
                day = Common.getDayBegin(day);
                if(day.after(end)){
                    break;
                }
                if(result.get(day) == null){
                    day_data = new ArrayList<>();
                }else{
                    day_data = result.get(day);
                }
                day_data.add(WateringInfo);
                result.put(day, day_data);
                start = WateringInfo.getStartTime();
            }
        }
        Log.e(TAG,"==end===========" + Common.dateToFormatString(end));
        return result;
    }

    /**
     * Copies every day other than today from h, then from f, so f wins when both hold the same
     * day. Today's runs from f are appended after today's runs from h, and today is stored only if
     * that combined list is non-empty.
     */
    private HashMap<Date,ArrayList<WateringInfo>> combineHistoryFutureData(Date date, HashMap<Date,ArrayList<WateringInfo>> h, HashMap<Date,ArrayList<WateringInfo>> f){
        HashMap<Date,ArrayList<WateringInfo>> result = new HashMap<>();

        ArrayList<WateringInfo> day_watering_info_h_list = new ArrayList<>();
        ArrayList<WateringInfo> day_watering_info_f_list = new ArrayList<>();

        for(Date key : h.keySet()){
            if(key.getTime() != Common.getDayBegin(date).getTime()){
                result.put(key,h.get(key));
            }else{
                day_watering_info_h_list = h.get(key);
            }
        }
        for(Date key : f.keySet()){
            if(key.getTime() != Common.getDayBegin(date).getTime()){
                result.put(key,f.get(key));
            }else{
                day_watering_info_f_list = f.get(key);
            }
        }

        day_watering_info_h_list.addAll(day_watering_info_f_list);
        if(day_watering_info_h_list.size()>0){
            result.put(Common.getDayBegin(date), day_watering_info_h_list);
        }
        return result;
    }
}
