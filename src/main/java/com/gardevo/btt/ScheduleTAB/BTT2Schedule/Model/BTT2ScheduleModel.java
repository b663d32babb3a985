/*
 * Builds the rows of the BTT2 schedule list and works out, for each zone, when it last watered and
 * when it will next water. reloadSchedule drives everything: per zone it reads the newest history
 * entry from the database, moves the search start past any watering suspension, and calls
 * loadNextRun. loadNextRun decodes the zone's stored settings into a weekday, interval or odd/even
 * program and hands it to a matching search helper. The helpers share static state with
 * reloadSchedule: current_zone must be set before each zone's search, and todays_watering collects
 * today's scheduled seconds as a side effect, so it is reset before the zone loop and read after
 * it.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.BTT2;
import com.gardevo.btt.BLEService.BTT2Settings;
import com.gardevo.btt.Common;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Adapter.BTT2ScheduleListAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.BTT2ScheduleFragment;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Bean.BTT2ScheduleListStation;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar.WateringInfo;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.ManualRunInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BTT2ScheduleModel {

    /**
     * Row list handed to the adapter in the constructor; reloadSchedule clears and refills this
     * same list object and then notifies the adapter, so the field is never reassigned.
     */
    private List<BTT2ScheduleListStation> mModelData;
    public BTT2ScheduleListAdapter scheduleListAdapter;
    private Context context;
    private static final String TAG = "BTT2ScheduleModel";
    /**
     * Sentinel soak value that makes isCurrentTimeInDate apply timer rules; -2 cannot clash with
     * -1, the value getTotalSec gives for an unset time, nor with the 0 a cycling zone gets when
     * its soak is unset.
     */
    private static final int NO_SOAK_TIME = -2;
    /**
     * Zone being processed, written by reloadSchedule before each loadNextRun call and read by the
     * today's-watering helpers to choose which zone's arrays to fill; 0 means zone 1, any other
     * value zone 2.
     */
    private static int current_zone;

    /**
     * Seconds of watering scheduled for today, summed over the zones during one reloadSchedule
     * pass and returned by it.
     */
    private static int todays_watering;
    /**
     * Per-slot seconds for today: four timer slots, one per start time, and below two cycling
     * slots, one per window. Each starts at -1 and is overwritten when that slot waters today;
     * being static, they are shared by every model instance.
     */
    private static int[] zone1_timer_watering = new int[]{-1, -1, -1, -1};
    private static int[] zone2_timer_watering = new int[]{-1, -1, -1, -1};
    private static int[] zone1_cycling_watering = new int[]{-1, -1};
    private static int[] zone2_cycling_watering = new int[]{-1, -1};

    /**
     * Starts with an empty row list; reloadSchedule must be called to fill it. The adapter
     * receives the fragment, this list, the current date and the device.
     */
    public BTT2ScheduleModel(BTT2ScheduleFragment fragment, final BLEDevice device) {
        mModelData = new ArrayList<>();
        context = fragment.getContext();
        scheduleListAdapter = new BTT2ScheduleListAdapter(fragment, mModelData, new Date(), device);
    }


    /**
     * Rebuilds every row: one card of model_type 1 per zone, then one row each of model_type 2, 4,
     * 5, 6 and 7 after the zone cards. Returns the total seconds of watering found for today.
     */
    public int reloadSchedule(BLEDevice device){
        Date date = new Date();
        mModelData.clear();
        // Reset here because the next-run searches below add to it as a side effect.
        todays_watering = 0;
        for(int i = 0;i < device.getZonesNumber();i++){
            // Must be set before loadNextRun so that today's seconds are recorded against this
            // zone.
            current_zone = i;
            BTT2ScheduleListStation item = new BTT2ScheduleListStation();
            item.model_type = 1;
            item.card_number = String.format("%d",i+1);
            item.card_name = loadZoneName(device,i);
            item.card_description1 = context.getString(R.string.Last_Ran) + loadLastRun(device,i).toStartRunString(context);
            // Suspension length in days, parsed as a decimal number; a missing value is treated as
            // no suspension.
            String suspendDays = device.getBtt2Settings().all_settings.getString("KEY_SUSPEND_WATERING");
            if(suspendDays == null) {
                suspendDays = "00";
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Stored suspension start, falling back to the current time when none is stored.
            String suspendStartString = prefs.getString("SUSPEND_WATERING_KEY", Common.dateToFormatString(date));
            Date suspendStartDate = null;
            int days = Integer.parseInt(suspendDays);
            // With a suspension active, the next-run search starts at midnight of the day the
            // suspension ends. For example, a 3-day suspension stored on a Monday afternoon starts
            // the search at Thursday 00:00; once that moment has passed, the search starts from
            // now instead.
            if(days > 0) {
                suspendStartDate = Common.getDayBegin(Common.addDays(Common.dateFromString(suspendStartString,"yyyy-MM-dd HH:mm:ss"),Integer.parseInt(suspendDays)));
                if(!date.before(suspendStartDate)){
                    suspendStartDate = date;
                }
            } else{
                suspendStartDate = date;
            }
            // The helpers only add to todays_watering when the date they examine is today, so a
            // zone searched from a future suspension end adds nothing to the returned total.
            item.card_description2 = context.getString(R.string.Next_Run) + loadNextRun(device,i,suspendStartDate).toStartRunString(context);
            item.isRaindelay = false;
            // isOn keeps its default when zone 1's R1 key is missing; otherwise a zone counts as
            // on when its R1 value is "01".
            if(device.getBtt2Settings().all_settings.getString("KEY_ZONE1_R1") != null) {
                item.isOn = i == 0 ? device.getBtt2Settings().all_settings.getString("KEY_ZONE1_R1").equals("01") : device.getBtt2Settings().all_settings.getString("KEY_ZONE2_R1").equals("01");
            }
            item.address = device.getAddress();
            item.manualRunInfo = new ManualRunInfo(i);
            mModelData.add(item);

        }
        // These trailing rows carry only a model_type and no zone data.
        BTT2ScheduleListStation item2 = new BTT2ScheduleListStation();
        item2.model_type = 2;
        mModelData.add(item2);

        BTT2ScheduleListStation item4 = new BTT2ScheduleListStation();
        item4.model_type = 4;
        mModelData.add(item4);

        BTT2ScheduleListStation item5 = new BTT2ScheduleListStation();
        item5.model_type = 5;
        mModelData.add(item5);

        BTT2ScheduleListStation item6 = new BTT2ScheduleListStation();
        item6.model_type = 6;
        mModelData.add(item6);

        BTT2ScheduleListStation item7 = new BTT2ScheduleListStation();
        item7.model_type = 7;
        mModelData.add(item7);
        scheduleListAdapter.notifyDataSetChanged();
        return todays_watering;
    }

    /**
     * An empty nickname falls back to the localized zone label with the 1-based number. Any index
     * other than 0 is treated as zone 2.
     */
    private String loadZoneName(BLEDevice device, int index){

        String name;
        if(index == 0) {
            name =  device.getZone1Nickname(context);
            if(name.equals("")) return String.format(context.getString(R.string.Zone),"1");
        } else {
            name = device.getZone2Nickname(context);
            if(name.equals("")) return String.format(context.getString(R.string.Zone),"2");
        }
        return name;
    }
    /**
     * With no history the result has a null start and zero runtime; otherwise the stored start
     * string and runtime string are parsed into the result.
     */
    private WateringInfo loadLastRun(BLEDevice device, int index){

        HashMap<String, String> last_watering = DBHandler.Instance().getHistoryDataLast(context,device.getAddress(),index);

        if (last_watering.isEmpty()) {
            return new WateringInfo(null,0);
        } else {
            String start = last_watering.get("KEY_HISTORY_START");
            String run = last_watering.get("KEY_HISTORY_RUN");

            return new WateringInfo(Common.longStrToDate(start), Integer.parseInt(run));
        }
    }


    /**
     * Turns one zone's stored settings into its next start and runtime. A missing R1 or R2, or R1
     * of "00", gives an empty result (null date, 0 runtime). R2 "01" selects the timer program and
     * "02" the cycling program; any other value falls through to an empty result. The first two
     * characters of the program's hex string pick the schedule type, and the type selects
     * getDaysNext, getIntervalNext or getOddEvenNext.
     */
    public static WateringInfo loadNextRun(BLEDevice device,int zone,Date date) {

        String KEY_ZONE_R1 = "",KEY_ZONE_R2="",KEY_ZONE_TIMER_HEX_STR = "",KEY_ZONE_CYCLING_HEX_STR = "";
        String  KEY_ZONE_TIMER_S1="",KEY_ZONE_TIMER_S2="",KEY_ZONE_TIMER_S3="",KEY_ZONE_TIMER_S4="";
        String  KEY_ZONE_TIMER_RT = "";
        String  KEY_ZONE_INTERVAL_TM = "";
        String  KEY_ZONE_CYCLING_ST = "";
        String KEY_ZONE_CYCLING_S1="",KEY_ZONE_CYCLING_S2="",KEY_ZONE_CYCLING_ET1="",KEY_ZONE_CYCLING_ET2="";
        String  KEY_ZONE_CYCLING_RT = "";
        String  KEY_ZONE_INTERVAL_CYC = "";

        // Setting keys for this zone; for a zone other than 0 or 1 they stay empty strings.
        if(zone == 0) {
            KEY_ZONE_R1 = "KEY_ZONE1_R1";
            KEY_ZONE_R2 = "KEY_ZONE1_R2";
            KEY_ZONE_TIMER_HEX_STR = "KEY_ZONE1_TIMER_HEX_STR";
            KEY_ZONE_CYCLING_HEX_STR = "KEY_ZONE1_CYCLING_HEX_STR";
            KEY_ZONE_TIMER_S1 = "KEY_ZONE1_TIMER_ST1";
            KEY_ZONE_TIMER_S2 = "KEY_ZONE1_TIMER_ST2";
            KEY_ZONE_TIMER_S3 = "KEY_ZONE1_TIMER_ST3";
            KEY_ZONE_TIMER_S4 = "KEY_ZONE1_TIMER_ST4";

            KEY_ZONE_TIMER_RT = "KEY_ZONE1_TIMER_RT";
            KEY_ZONE_INTERVAL_TM = "KEY_ZONE1_INTERVAL_TM";

            KEY_ZONE_CYCLING_ST = "KEY_ZONE1_CYCLING_ST";
            KEY_ZONE_CYCLING_S1 = "KEY_ZONE1_CYCLING_ST1";
            KEY_ZONE_CYCLING_S2 = "KEY_ZONE1_CYCLING_ST2";
            KEY_ZONE_CYCLING_ET1 = "KEY_ZONE1_CYCLING_ET1";
            KEY_ZONE_CYCLING_ET2 = "KEY_ZONE1_CYCLING_ET2";

            KEY_ZONE_CYCLING_RT = "KEY_ZONE1_CYCLING_RT";
            KEY_ZONE_INTERVAL_CYC = "KEY_ZONE1_INTERVAL_CYC";
        } else if (zone == 1){
            KEY_ZONE_R1 = "KEY_ZONE2_R1";
            KEY_ZONE_R2 = "KEY_ZONE2_R2";
            KEY_ZONE_TIMER_HEX_STR = "KEY_ZONE2_TIMER_HEX_STR";
            KEY_ZONE_CYCLING_HEX_STR = "KEY_ZONE2_CYCLING_HEX_STR";
            KEY_ZONE_TIMER_S1 = "KEY_ZONE2_TIMER_ST1";
            KEY_ZONE_TIMER_S2 = "KEY_ZONE2_TIMER_ST2";
            KEY_ZONE_TIMER_S3 = "KEY_ZONE2_TIMER_ST3";
            KEY_ZONE_TIMER_S4 = "KEY_ZONE2_TIMER_ST4";
            KEY_ZONE_TIMER_RT = "KEY_ZONE2_TIMER_RT";
            KEY_ZONE_INTERVAL_TM = "KEY_ZONE2_INTERVAL_TM";
            KEY_ZONE_CYCLING_ST = "KEY_ZONE2_CYCLING_ST";
            KEY_ZONE_CYCLING_S1 = "KEY_ZONE2_CYCLING_ST1";
            KEY_ZONE_CYCLING_S2 = "KEY_ZONE2_CYCLING_ST2";
            KEY_ZONE_CYCLING_ET1 = "KEY_ZONE2_CYCLING_ET1";
            KEY_ZONE_CYCLING_ET2 = "KEY_ZONE2_CYCLING_ET2";
            KEY_ZONE_CYCLING_RT = "KEY_ZONE2_CYCLING_RT";
            KEY_ZONE_INTERVAL_CYC = "KEY_ZONE2_INTERVAL_CYC";
        }

        BTT2Settings settings = device.getBtt2Settings();

        String zone_z_r1 = settings.all_settings.getString(KEY_ZONE_R1);

        if(zone_z_r1 == null) {
            return new WateringInfo(null,0);
        }
        if(zone_z_r1.equals("00")) {
            return new WateringInfo(null,0);
        }

        String zone_z_r2 = settings.all_settings.getString(KEY_ZONE_R2);
        if(zone_z_r2 == null) {
            return new WateringInfo(null,0);
        }
        if(zone_z_r2.equals("01")) {
            // A missing or zero timer runtime means the program never waters, so no next run is
            // reported.
            int zone_z_timer_rt = Common.getTotalSec(settings.all_settings.getString(KEY_ZONE_TIMER_RT));
            if(zone_z_timer_rt == -1) return new WateringInfo(null,0);
            if(zone_z_timer_rt == 0) return new WateringInfo(null,0);

            String zone_z_timer_hex_str = settings.all_settings.getString(KEY_ZONE_TIMER_HEX_STR);
            // Hex string layout as read below: characters 0-1 give the type, 2-3 the weekday
            // flags, 4-5 and 6-7 the interval fields, and 8-9 the odd/even flag.
            BTT2.ZoneSettingType type = BTT2.getZoneSettingType(zone_z_timer_hex_str.substring(0,2));
            switch (type) {
                case Days:
                    String zone_z_timer_week_flags = zone_z_timer_hex_str.substring(2,4);
                    // Timer searches pass NO_SOAK_TIME, so the helpers treat all four times as
                    // independent start times.
                    String next_run_days =  getDaysNext(
                            date,
                            zone_z_timer_week_flags,
                            settings.all_settings.getString(KEY_ZONE_TIMER_S1),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S2),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S3),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S4),
                            zone_z_timer_rt,
                            NO_SOAK_TIME);
                    return new WateringInfo(Common.dateFromString(next_run_days,"yyyy-MM-dd HH:mm:ss"),zone_z_timer_rt);
                case Interval_1:
                case Interval_2:
                    String zone_z_timer_interval_tm = settings.all_settings.getString(KEY_ZONE_INTERVAL_TM);
                    String conflict_interval_date = settings.all_settings.getString("KEY_CONFLICT_INTERVAL_DATE");
                    // Characters 4-5 and 6-7 go into getIntervalNext's duration and repeat
                    // parameters, in that order, and the conflict date becomes its start date.
                    String zone_z_timer_interval_rep_days = zone_z_timer_hex_str.substring(4,6);
                    String zone_z_timer_interval_start_day = zone_z_timer_hex_str.substring(6,8);
                    String next_run_intervals =  getIntervalNext(
                            date,
                            zone_z_timer_interval_tm,
                            conflict_interval_date,
                            zone_z_timer_interval_rep_days,
                            zone_z_timer_interval_start_day,
                            settings.all_settings.getString(KEY_ZONE_TIMER_S1),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S2),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S3),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S4),
                            zone_z_timer_rt,
                            NO_SOAK_TIME);
                    return new WateringInfo(Common.dateFromString(next_run_intervals,"yyyy-MM-dd HH:mm:ss"),zone_z_timer_rt);
                case ODD_EVEN:
                    String zone_z_timer_odd_even =  zone_z_timer_hex_str.substring(8,10);
                    String next_run_odd_even =  getOddEvenNext(
                            date,
                            zone_z_timer_odd_even,
                            settings.all_settings.getString(KEY_ZONE_TIMER_S1),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S2),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S3),
                            settings.all_settings.getString(KEY_ZONE_TIMER_S4),
                            zone_z_timer_rt,
                            NO_SOAK_TIME);
                    return new WateringInfo(Common.dateFromString(next_run_odd_even,"yyyy-MM-dd HH:mm:ss"),zone_z_timer_rt);
            }
        } else if(zone_z_r2.equals("02")) {
            // Cycling mirrors the timer branch with its own keys; its runtime must likewise be set
            // and non-zero.
            int zone_z_cycling_rt = Common.getTotalSec(settings.all_settings.getString(KEY_ZONE_CYCLING_RT));
            if(zone_z_cycling_rt == -1) return new WateringInfo(null,0);
            if(zone_z_cycling_rt == 0) return new WateringInfo(null,0);

            // An unset soak becomes 0, so it can never equal NO_SOAK_TIME and the helpers always
            // apply cycling rules on this branch.
            int zone_z_cycling_st = Common.getTotalSec(settings.all_settings.getString(KEY_ZONE_CYCLING_ST));
            if(zone_z_cycling_st == -1) zone_z_cycling_st = 0;

            String zone_z_cycling_hex_str = settings.all_settings.getString(KEY_ZONE_CYCLING_HEX_STR);
            BTT2.ZoneSettingType type = BTT2.getZoneSettingType(zone_z_cycling_hex_str.substring(0,2));
            switch (type) {
                case Days:
                    String zone_z_cycling_week_flags = zone_z_cycling_hex_str.substring(2,4);
                    // For cycling, the four time arguments are two start times followed by their
                    // two end times. The window starting at time1 ends at time3, and the one
                    // starting at time2 ends at time4.
                    String next_run_cycling_days =  getDaysNext(
                            date,
                            zone_z_cycling_week_flags,
                            settings.all_settings.getString(KEY_ZONE_CYCLING_S1),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_S2),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_ET1),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_ET2),
                            zone_z_cycling_rt,
                            zone_z_cycling_st);
                    return new WateringInfo(Common.dateFromString(next_run_cycling_days,"yyyy-MM-dd HH:mm:ss"),zone_z_cycling_rt);
                case Interval_1:
                case Interval_2:
                    String zone_z_cycling_interval_cycl = settings.all_settings.getString(KEY_ZONE_INTERVAL_CYC);
                    String conflict_interval_date = settings.all_settings.getString("KEY_CONFLICT_INTERVAL_DATE");
                    String zone_z_cycling_interval_rep_days = zone_z_cycling_hex_str.substring(4,6);
                    String zone_z_cycling_interval_start_day = zone_z_cycling_hex_str.substring(6,8);
                    String next_run_intervals =  getIntervalNext(
                            date,
                            zone_z_cycling_interval_cycl,
                            conflict_interval_date,
                            zone_z_cycling_interval_rep_days,
                            zone_z_cycling_interval_start_day,
                            settings.all_settings.getString(KEY_ZONE_CYCLING_S1),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_S2),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_ET1),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_ET2),
                            zone_z_cycling_rt,
                            zone_z_cycling_st);
                    return new WateringInfo(Common.dateFromString(next_run_intervals,"yyyy-MM-dd HH:mm:ss"),zone_z_cycling_rt);
                case ODD_EVEN:
                    String zone_z_timer_odd_even =  zone_z_cycling_hex_str.substring(8,10);
                    String next_run_odd_even =  getOddEvenNext(
                            date,
                            zone_z_timer_odd_even,
                            settings.all_settings.getString(KEY_ZONE_CYCLING_S1),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_S2),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_ET1),
                            settings.all_settings.getString(KEY_ZONE_CYCLING_ET2),
                            zone_z_cycling_rt,
                            zone_z_cycling_st);
                    return new WateringInfo(Common.dateFromString(next_run_odd_even,"yyyy-MM-dd HH:mm:ss"),zone_z_cycling_rt);
                default:
                    return new WateringInfo(null,0);
            }
        }

        // Reached when R2 is neither "01" nor "02", or when the timer type matches none of its
        // cases.
        return new WateringInfo(null,0);
    }

    //HELPERS
    private static String getDaysNext(
            Date date,
            String week_flag,//bitmap
            String time1,
            String time2,
            String time3,
            String time4,
            int runtime,
            int soak) {
        // Next run on a weekday program, searched from date across one week starting with today
        // and ending with the same weekday next week. Returns "" when no start time or no day is
        // set.
        GregorianCalendar current_calendar = new GregorianCalendar();
        current_calendar.setTime(date);
        int current_hours = current_calendar.get(Calendar.HOUR_OF_DAY);
        int current_minutes = current_calendar.get(Calendar.MINUTE);
        int current_second = current_calendar.get(Calendar.SECOND);
        // getTotalSec reads a string of three two-digit hex fields, so the current hour, minute
        // and second are written that way before being compared as seconds. For example, 14:30:05
        // becomes "0e1e05".
        int now = Common.getTotalSec(String.format("%02x%02x%02x", current_hours,current_minutes,current_second));
        int t1 = Common.getTotalSec(time1);
        int t2 = Common.getTotalSec(time2);
        int t3 = Common.getTotalSec(time3);
        int t4 = Common.getTotalSec(time4);
        // Slot 0 is padding, so indexes 1-4 line up with the start-time numbers that
        // isCurrentTimeInDate returns.
        int times[] = {0,t1,t2,t3,t4};
        if (t1 == -1 && t2 == -1 && t3 == -1 && t4 == -1) return "";

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Moving Sunday to 8 and then subtracting 2
        // maps Monday to 0 through Sunday to 6, the index order used for the flag list.
        int week = current_calendar.get(Calendar.DAY_OF_WEEK);
        if (week == 1) week = week + 7;
        int first_day;
        first_day = week - 2;
        ArrayList<Boolean> week_array = BTT2.getWeekList(week_flag);
        // Makes eight passes: i runs from today's index to the same index seven days on, and t
        // wraps it back into 0-6. On a Wednesday, first_day is 2, i runs 2 to 9 and t runs 2, 3,
        // 4, 5, 6, 0, 1, 2, so when today's times are used up the last pass can still find next
        // Wednesday.
        for (int i = first_day; i <= 7 + first_day; i++) {
            int t = i;
            if(i>=7) t = i - 7;
            if (week_array.get(t)) {
                //Check if this is next day or today
                if (i != first_day) {
                    // A later flagged day always gets its first start time. cal is the same object
                    // as current_calendar, so the day shift changes current_calendar directly.
                    int[] hor_min = Common.secToTimeArray(t1);
                    GregorianCalendar cal = current_calendar;
                    cal.add(Calendar.DAY_OF_YEAR, i - (first_day));
                    current_calendar = setTime(cal, hor_min);
                    return Common.dateToFormatString(current_calendar.getTime());
                }
                //Check if there is time yet
                int next = isCurrentTimeInDate(date,now,times[1],times[2],times[3],times[4],runtime,soak);
                // Today is taken only if a start time is still ahead; otherwise the loop moves on
                // to later days.
                if(next != -1){
                    current_calendar = setTime(current_calendar,Common.secToTimeArray(times[next]));
                    return Common.dateToFormatString(current_calendar.getTime());
                }
            }
        }
        // no flagged day
        return "";
    }

    /**
     * Finds the next run of an interval program. The program is anchored at start_date plus a day
     * offset decoded from time_interval and then repeats every duration days; findNextIntervalDay
     * walks forward from the anchor to the first watering day that is not already over. Returns ""
     * when no start time is set or the duration and repeat fields are out of range.
     */
    private static String getIntervalNext(
            Date date,
            String time_interval,
            String start_date,
            String duration,
            String repeat,
            String time1,
            String time2,
            String time3,
            String time4,
            int runtime,
            int soak) {
        GregorianCalendar current_calendar = new GregorianCalendar();
        current_calendar.setTime(date);
        int current_hours = current_calendar.get(Calendar.HOUR_OF_DAY);
        int current_minutes = current_calendar.get(Calendar.MINUTE);
        int current_second = current_calendar.get(Calendar.SECOND);
        int now = Common.getTotalSec(String.format("%02x%02x%02x", current_hours,current_minutes,current_second));
        int t1 = Common.getTotalSec(time1);
        int t2 = Common.getTotalSec(time2);
        int t3 = Common.getTotalSec(time3);
        int t4 = Common.getTotalSec(time4);
        int times[] = {0,t1,t2,t3,t4};
        if (t1 == -1 && t2 == -1 && t3 == -1 && t4 == -1) return "";

        // duration is a hex byte that must give 1 to 31 days; it is also the repeat period handed
        // to findNextIntervalDay below.
        int dur = Integer.parseInt(duration, 16);
        if(dur < 1 || dur > 31)
            return "";

        int rep = Integer.parseInt(repeat, 16);
        // A repeat of 0xff counts as 0. The value must then lie in 0 to 30 and be strictly below
        // duration: duration 0x03 with repeat 0x02 passes, while duration 0x02 with repeat 0x02
        // returns "".
        rep = (rep == 0xff) ? 0 : rep;
        if(rep < 0 || rep > 30)
            return "";

        if (dur <= rep)
            return "";


        Log.e(TAG, date.toString() + " " + time_interval + " " + start_date +  " " + duration + " " + repeat);
        // time_interval is a hex byte, written out as an eight-character binary string (%8s
        // left-pads with spaces) and turned into a bit array.
        boolean[] bit_array = BTT2.getBitArray(String.format("%8s", Integer.toBinaryString(Integer.parseInt(time_interval, 16))));

        // The start date is stored in the compact yyyyMMddHHmmss form, unlike the dashed form used
        // elsewhere in this class.
        Date d = Common.dateFromString(start_date, "yyyyMMddHHmmss");
        long diff = date.getTime() - d.getTime();
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diff);

        Log.e(TAG, diffInDays + " " + Integer.parseInt(Common.bitArrToString(bit_array).substring(1),2));

        // The bit string without its first character, read in base 2, is the day offset added to
        // the start date below.
        int days_count = Integer.parseInt(Common.bitArrToString(bit_array).substring(1),2); //7 bits

        GregorianCalendar start_c =  new GregorianCalendar();
        start_c.setTime(d);



        // bit_array[7] decides whether the anchor day is start_date plus the full offset or plus
        // one day less.
        if(bit_array[7]){
            start_c.add(Calendar.DATE,days_count);
            current_calendar = findNextIntervalDay(current_calendar,start_c,now,times,Integer.parseInt(duration, 16),runtime,soak);
        } else {
            start_c.add(Calendar.DATE,days_count - 1);
            current_calendar = findNextIntervalDay(current_calendar,start_c,now,times,Integer.parseInt(duration, 16),runtime,soak);
        }
        return Common.dateToFormatString(current_calendar.getTime());
    }

    /**
     * Advances start_c in steps of per days until it reaches current_calendar's day or a later
     * one, then picks a time. On the same day it takes the next start time still ahead of now, or
     * else the first start time one period later; on a later day it takes the first start time.
     * start_c is changed and returned. Each period already past costs one recursive call: with the
     * anchor on day D, per 3 and now on D+7, the calls step through D+3, D+6 and D+9 and return
     * D+9 at the first start time.
     */
    private static GregorianCalendar findNextIntervalDay(GregorianCalendar current_calendar,GregorianCalendar start_c, int now,int[] times,int per,int run, int soak) {
        if (current_calendar.getTime().after(Common.getDayEnd(start_c.getTime()))) {
            start_c.add(Calendar.DATE, per);
            return findNextIntervalDay(current_calendar, start_c, now, times, per, run, soak);
        } else if(current_calendar.getTime().after(Common.getDayBegin(start_c.getTime()))) {
            // Only this same-day case compares start times with now, so it is the one path here
            // that can add to todays_watering.
            int next = isCurrentTimeInDate(start_c.getTime(), now, times[1], times[2], times[3], times[4], run, soak);
            if(next != -1) {
                current_calendar = setTime(start_c,Common.secToTimeArray(times[next]));
            } else {
                start_c.add(Calendar.DATE, per);
                current_calendar = setTime(start_c,Common.secToTimeArray(times[1]));
            }
            return current_calendar;
       }
        else {
            current_calendar =  setTime(start_c,Common.secToTimeArray(times[1]));
        }
        return current_calendar;
    }

    /**
     * Finds the next run of an odd/even program: flag "00" waters on odd dates, "01" on even
     * dates, and any other flag returns "". start_c keeps the search start while current_calendar
     * is moved forward, so the helpers can tell whether they are still on the starting day.
     */
    private static String getOddEvenNext(
            Date date,
            String week_flag,
            String time1,
            String time2,
            String time3,
            String time4,
            int runtime,
            int soak) {
        GregorianCalendar current_calendar = new GregorianCalendar();
        current_calendar.setTime(date);
        int current_hours = current_calendar.get(Calendar.HOUR_OF_DAY);
        int current_minutes = current_calendar.get(Calendar.MINUTE);
        int current_second = current_calendar.get(Calendar.SECOND);
        int now = Common.getTotalSec(String.format("%02x%02x%02x", current_hours,current_minutes,current_second));
        int t1 = Common.getTotalSec(time1);
        int t2 = Common.getTotalSec(time2);
        int t3 = Common.getTotalSec(time3);
        int t4 = Common.getTotalSec(time4);
        int times[] = {0,t1,t2,t3,t4};
        if (t1 == -1 && t2 == -1 && t3 == -1 && t4 == -1) return "";

        int day_of_month = current_calendar.get(Calendar.DAY_OF_MONTH);
        GregorianCalendar start_c =  new GregorianCalendar();
        start_c.setTime(current_calendar.getTime());
        if(week_flag.equals("00")){//odd days
            //Check if even or odd today
            if(day_of_month % 2 == 1) {
                current_calendar = findNextOddDay(start_c, current_calendar, now, times,runtime,soak);
            } else {
                //rise by one day then find
                current_calendar.add(Calendar.DAY_OF_YEAR,1);
                // One day after an even date is always an odd date, either the next day or the
                // 1st. findNextOddDay sees that it is past the start day and uses its first start
                // time, unless that date is the 31st or 29 February.
                current_calendar = findNextOddDay(start_c, current_calendar, now, times,runtime,soak);
            }
        } else if(week_flag.equals("01")) {//even days
            // findNextEvenDay steps past odd dates itself, so no adjustment is needed here.
            current_calendar = findNextEvenDay(start_c, current_calendar, now, times,runtime,soak);
        } else {
            return "";
        }

        return Common.dateToFormatString(current_calendar.getTime());
    }

    /**
     * Expects current_calendar to be on an odd date already. On start's own day it checks the
     * remaining start times; a later day gets the first start time. When the start day has no time
     * left, it steps to the next odd date and recurses. Example with timer starts 06:00 and 18:00:
     * at 20:00 on the 15th no time is left, so the search moves to the 17th and returns 06:00
     * there.
     */
    private static GregorianCalendar findNextOddDay(GregorianCalendar start, GregorianCalendar current_calendar, int now, int[] times,int run,int soak) {
        int month = current_calendar.get(Calendar.MONTH);
        int day_of_month = current_calendar.get(Calendar.DAY_OF_MONTH);
        // The 31st and 29 February are odd dates followed by the 1st, another odd date. They are
        // passed over without checking their times, and the 1st gets the first start time, so odd
        // watering never falls on two consecutive dates.
        if(day_of_month == 31){
            current_calendar.add(Calendar.DAY_OF_YEAR,1);
            current_calendar =  setTime(current_calendar,Common.secToTimeArray(times[1]));
            return current_calendar;
        } else if(month == 1 && day_of_month == 29){
            current_calendar.add(Calendar.DAY_OF_YEAR,1);
            current_calendar =  setTime(current_calendar,Common.secToTimeArray(times[1]));
            return current_calendar;
        }
        // Only start's own day is compared with now's time of day.
        int next = current_calendar.getTime().after(Common.getDayEnd(start.getTime())) ? -1 : isCurrentTimeInDate(current_calendar.getTime(),now,times[1],times[2],times[3],times[4],run,soak);

        if (next == -1) {
            // current_calendar only moves by whole days, so being after start here means it is on
            // a later day, and that day's first start time is used.
            if (current_calendar.getTime().after(start.getTime())) {//suitable time
                current_calendar =  setTime(current_calendar,Common.secToTimeArray(times[1]));
            } else {
                // Steps to the next odd date, which may be the 31st; the recursive call then
                // passes over it as above.
                do {
                    current_calendar.add(Calendar.DAY_OF_YEAR, 1);
                } while(!isOddDay(current_calendar));
                // new_start is set to its own time, the present moment, so in the recursive call
                // the advanced date lies past start's day and no start time is compared with now.
                GregorianCalendar new_start = new GregorianCalendar();
                new_start.setTime(new_start.getTime());
                current_calendar = findNextOddDay(new_start,current_calendar, now, times,run,soak);
            }
        } else {
            current_calendar =  setTime(current_calendar,Common.secToTimeArray(times[next]));
        }
        return current_calendar;
    }

    /**
     * Moves current_calendar forward to an even date, then picks a time: a day later than start
     * gets its first start time, while start's own day gets the next start time still ahead of
     * now. With none left it moves one day on, which is always odd, and recurses so the loop at
     * the top reaches the next even date. In a 31-day month, no time left on the 30th passes the
     * 31st and the 1st and returns the 2nd at the first start time.
     */
    private static GregorianCalendar findNextEvenDay(GregorianCalendar start, GregorianCalendar current_calendar, int now, int[] times,int run,int soak) {
        while(isOddDay(current_calendar))
            current_calendar.add(Calendar.DAY_OF_YEAR,1);

        if (current_calendar.getTime().after(Common.getDayEnd(start.getTime()))){
            current_calendar =  setTime(current_calendar,Common.secToTimeArray(times[1]));
            return   current_calendar;
        }
        int next = isCurrentTimeInDate(current_calendar.getTime(),now,times[1],times[2],times[3],times[4],run,soak);

        if (next == -1) {
                current_calendar.add(Calendar.DAY_OF_YEAR, 1);
                GregorianCalendar new_start = new GregorianCalendar();
                new_start.setTime(start.getTime());
                current_calendar = findNextEvenDay(new_start,current_calendar, now, times,run,soak);
        } else {
            current_calendar =  setTime(current_calendar,Common.secToTimeArray(times[next]));
        }
        return current_calendar;
    }

    /**
     * Odd and even refer to the day of the month, not the day of the year.
     */
    private static boolean isOddDay(GregorianCalendar calendar){
        int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
        return day_of_month%2 == 1;
    }

    /**
     * Sets only hour, minute and second, leaving milliseconds as they were. The same calendar
     * object is changed and returned, so callers holding that calendar see the new time.
     */
    private static GregorianCalendar setTime(GregorianCalendar calendar, int[] time){
        calendar.set(Calendar.HOUR_OF_DAY,time[0]);
        calendar.set(Calendar.MINUTE,time[1]);
        calendar.set(Calendar.SECOND,time[2]);

        return calendar;
    }


    /*Returns the index (1-4) of the next start time after now,
    *  or -1 if no start time is left on that day.
    *  Also adds to today's watering when the date is today.
    * */
    private static int isCurrentTimeInDate(Date date,int now,int t1,int t2,int t3,int t4,int run,int soak){

            // t1-t4 are four start times for a timer program, but two start times and their two
            // end times for a cycling program.
            if(soak == NO_SOAK_TIME) {//timer
                return isTimerCurrentTimeInDate(date, now, t1, t2, t3, t4, run);
            } else {//cycling
                return isCyclingCurrentTimeInDate(date, now, t1, t2, t3, t4, run,soak);
            }
    }

    /*Returns 1-4 for the first start time later than now,
    *  -1 if now is equal or greater than t4
    * */
    private static int isTimerCurrentTimeInDate(Date date,int now,int t1,int t2,int t3,int t4,int run){

        // The today check uses the date being examined, not the clock, and the runtime is added
        // whether or not any start time is still ahead.
        if(Common.isToday(date)) {
            int times[] = {0,t1,t2,t3,t4};
            todays_watering += getTimerTodaysWatering(times,run);
        }

        // Slots are tested in order, so the result is the first slot later than now in slot order.
        // An unset slot is -1 and so is never later than now.
        if(now < t1){
           return 1;
        } else if( now < t2){
            return 2;
        } else if( now < t3){
            return 3;
        } else if(now < t4){
            return 4;
        }

        return -1;
    }

    private static int isCyclingCurrentTimeInDate(Date date,int now,int t1,int t2,int t3,int t4,int run,int repeat){

        if(Common.isToday(date)) {
            int times[] = {0,t1,t2,t3,t4};
            todays_watering += getCyclingTodaysWatering(times,run,repeat);
        }

        // A window is offered only while its start is still ahead and its end comes after its
        // start. With starts 06:00 and 18:00 and ends 08:00 and 20:00, the result is 1 before
        // 06:00, 2 from 06:00 until 18:00, and -1 after that; a window that has begun is not
        // offered again.
        if(now < t1 && t1 < t3){
            return 1;
        } else if( now < t2 && t2 < t4){
            return 2;
        }  else {
            return -1;
        }
    }

    /**
     * Adds the full runtime once for each set start time and records it in the current zone's slot
     * for that time. For example, starts at 06:00 and 18:00 with the other two unset and run 600
     * give 1200.
     */
    private static int getTimerTodaysWatering(int[] stations,int run){
        int zone_todays_watering = 0;
        for(int i = 1;i < stations.length;i++){
            if(stations[i] != -1){
                zone_todays_watering += run;
                if(current_zone == 0){
                   zone1_timer_watering[i-1] = run;
                } else {
                    zone2_timer_watering[i-1] = run;
                }
            }
        }

        return zone_todays_watering;
    }


    /**
     * Windows pair start stations[1] with end stations[3], and start stations[2] with end
     * stations[4]. Each counted window stores its seconds in the current zone's cycling slot 0 or
     * 1.
     */
    private static int getCyclingTodaysWatering(int[] stations,int run,int repeat){

        int zone_todays_watering = 0;

        // Seconds watered: whole run+soak cycles in the window times the runtime. For example, a
        // 3600 s window with run 600 gives 3600, or 2400 with soak 300. A window with a missing
        // end is skipped.
        if(stations[1] != -1 && stations[3] != -1 && stations[1] < stations[3]) {
                int left = stations[3] - stations[1];
                // Without soak each cycle lasts only the runtime, so the window is cut down to
                // whole runs.
                if (repeat == 0) {
                    left = left/run*run;
                } else {
                    left = left/(run + repeat) * run;
                }
                zone_todays_watering += left;
                if (current_zone == 0) {
                    zone1_cycling_watering[0] = left;
                } else {
                    zone2_cycling_watering[0] = left;
                }

        }

        if(stations[2] != -1 && stations[4] != -1 && stations[2] < stations[4]) {
                int left = stations[4] - stations[2];
                if (repeat == 0) {
                    left = left/run*run;
                } else {
                    left = left/(run + repeat) * run;
                }
                zone_todays_watering += left;
                if (current_zone == 0) {
                    zone1_cycling_watering[1] = left;
                } else {
                    zone2_cycling_watering[1] = left;
                }
        }

         return zone_todays_watering;
    }


}
