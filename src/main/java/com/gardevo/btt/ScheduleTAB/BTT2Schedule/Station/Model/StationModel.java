/*
 * Builds and holds the row list for a station's schedule screen in timer or cycling mode.
 * changeToMode clears the list and rebuilds it through private helpers that append section,
 * content and copy rows in screen order. getStationModelData hands out that same list, so a holder
 * sees every rebuild. Every content row starts with the placeholder subtitle and with the conflict
 * and running flags cleared.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Model;

import android.content.Context;

import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Bean.StationBean;

import java.util.ArrayList;
import java.util.List;

public class StationModel {

    /** Timer or Cycling Mode **/
    public static final int MODE_TIMER = 0;
    public static final int MODE_CYCLING = 1;

    /** 判斷是否以完成取值的bundle鍵 */
    public static final String IS_GOT_ALL_VALUE = "is_got_all_value";

    public static final String POSITION_DEFAULT_VALUE = "position_default_value";

    private Context context;
    private List<StationBean> mStationData = new ArrayList<StationBean> ();
    private static final String SUB_TITLE_DEFAULT_NAME = "--.--";

    public StationModel(Context context) {
        this.context = context;
    }

    /**
     * Section rows only divide groups: no title, subtitle or zone number is set.
     */
    private void AddSection() {
        StationBean bean = new StationBean();
        bean.CellType = 1;
        bean.beanType = StationBean.BeanType.OTHERS;
        mStationData.add(bean);
    }

    private void AddContent(String TitleString, String SubTitleString, StationBean.BeanType mType) {
        StationBean bean = new StationBean();
        bean.TitleString = TitleString;
        bean.SubTitleString = SubTitleString;
        bean.CellType = 2;
        bean.beanType = mType;
        bean.IsConflict = false;
        bean.IsRunning = false;
        mStationData.add(bean);
    }

    /**
     * Copy rows carry no title; they store the zone number given to changeToMode.
     */
    private void AddCopy(StationBean.BeanType mType, int zone_num) {
        StationBean bean = new StationBean();
        bean.CellType = 3;
        bean.beanType = mType;
        bean.zone_num = zone_num;
        mStationData.add(bean);
    }

    /**
     * Returns the live list, not a copy; it stays empty until changeToMode has run with a known
     * mode.
     */
    public List<StationBean> getStationModelData(){
        return mStationData;
    }


    /**
     * Timer mode yields 11 rows: section, water days, section, start times 1–4, section, run time,
     * copy, section. Cycling mode yields 13 rows: section, water days, section, start/end 1,
     * section, start/end 2, section, run and soak time, copy, section. Any other mode value leaves
     * the list empty.
     */
    public void changeToMode(int mode, int zone_num) {
        mStationData.clear();
        if(mode == MODE_TIMER){
            AddSection();
            AddContent(context.getString(R.string.water_days), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.TIMER_WATER_DAYS);
            AddSection();
            AddContent(context.getString(R.string.start_time_1), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.TIMER_START_TIME_1);
            AddContent(context.getString(R.string.start_time_2), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.TIMER_START_TIME_2);
            // Start times 3 and 4 reuse the generic start-time string with the digit appended.
            AddContent(context.getString(R.string.start_time) + "3", SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.TIMER_START_TIME_3);
            AddContent(context.getString(R.string.start_time) + "4", SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.TIMER_START_TIME_4);
            AddSection();
            AddContent(context.getString(R.string.run_time), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.TIMER_RUN_TIME);
            AddCopy(StationBean.BeanType.TIMER_COPY, zone_num);
            AddSection();
        }else if(mode == MODE_CYCLING){
            AddSection();
            AddContent(context.getString(R.string.water_days), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.CYCLING_WATER_DAYS);
            AddSection();
            AddContent(context.getString(R.string.start_time_1), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.CYCLING_START_TIME_1);
            AddContent(context.getString(R.string.end_time_1), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.CYCLING_END_TIME_1);
            AddSection();
            AddContent(context.getString(R.string.start_time_2), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.CYCLING_START_TIME_2);
            AddContent(context.getString(R.string.end_time_2), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.CYCLING_END_TIME_2);
            AddSection();
            AddContent(context.getString(R.string.run_time), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.CYCLING_RUN_TIME);
            AddContent(context.getString(R.string.soak_time), SUB_TITLE_DEFAULT_NAME, StationBean.BeanType.CYCLING_SOAK_TIME);
            AddCopy(StationBean.BeanType.CYCLING_COPY, zone_num);
            AddSection();
        }
    }

}
