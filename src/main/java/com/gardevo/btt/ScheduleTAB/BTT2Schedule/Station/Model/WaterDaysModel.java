/*
 * Builds and fills the row list for the water-days screen in one of three modes: weekdays,
 * interval, or odd/even. changeToMode clears the list and lays out the rows between two section
 * rows. The set…Data methods then write device values into fixed positions of that layout, so each
 * must follow changeToMode with the matching mode. getWaterDaysModelData returns the same list
 * that these calls change.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Model;

import android.content.Context;

import com.gardevo.btt.BLEService.BTT2;
import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Adapter.WaterDaysAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Bean.WaterDaysBean;

import java.util.ArrayList;
import java.util.List;

public class WaterDaysModel {

    /** 澆水日顯示模式 */
    public enum WaterDaysMode{
        MODE_DAYS, MODE_INTERVAL, MODE_ODDEVEN
    }

    private Context context;

    private List<WaterDaysBean> mWaterDaysData = new ArrayList<WaterDaysBean>();

    public WaterDaysModel(Context context) {
        this.context = context;
    }

    private void AddSection() {
        WaterDaysBean bean = new WaterDaysBean();
        bean.CellType = WaterDaysAdapter.WaterDaysCellType.SECTION;
        bean.beanType = WaterDaysBean.BeanType.OTHERS;
        mWaterDaysData.add(bean);
    }

    /**
     * The subtitle starts empty and isSelected stays false from its field initializer; the caller
     * picks SELECTABLE or NORMAL.
     */
    private void AddContent(String TitleString, WaterDaysAdapter.WaterDaysCellType CellType, WaterDaysBean.BeanType mType) {
        WaterDaysBean bean = new WaterDaysBean();
        bean.TitleString = TitleString;
        bean.SubTitleString = "";
        bean.CellType = CellType;
        bean.beanType = mType;
        mWaterDaysData.add(bean);
    }

    public List<WaterDaysBean> getWaterDaysModelData(){
        return mWaterDaysData;
    }


    /**
     * Days mode has 9 rows, with Monday–Sunday at positions 1–7. Interval mode has 4 rows, with
     * Water Every at 1 and Days Until Next Water at 2. Odd/even mode has 4 rows, with Odd at 1 and
     * Even at 2. A null mode throws when the switch runs.
     */
    public void changeToMode(WaterDaysMode mode) {
        mWaterDaysData.clear();
        switch (mode){
            case MODE_DAYS: // 顯示星期
                AddSection();
                AddContent(context.getString(R.string.monday), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.MONDAY);
                AddContent(context.getString(R.string.tuesday), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.TUESDAY);
                AddContent(context.getString(R.string.wednesday), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.WEDNESDAY);
                AddContent(context.getString(R.string.thursday), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.THURSDAY);
                AddContent(context.getString(R.string.friday), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.FRIDAY);
                AddContent(context.getString(R.string.saturday), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.SATURDAY);
                AddContent(context.getString(R.string.sunday), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.SUNDAY);
                AddSection();
                break;
            case MODE_INTERVAL: // 間隔日期
                AddSection();
                AddContent(context.getString(R.string.water_every), WaterDaysAdapter.WaterDaysCellType.NORMAL, WaterDaysBean.BeanType.INTERVAL_WATER_EVERY);
                AddContent(context.getString(R.string.Days_Until_Next_Water), WaterDaysAdapter.WaterDaysCellType.NORMAL, WaterDaysBean.BeanType.INTERVAL_DAYS_UNTIL_NEXT_WATER);
                AddSection();
                break;
            case MODE_ODDEVEN: // 奇數/偶數日
                AddSection();
                AddContent(context.getString(R.string.Odd), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.ODDEVEN_ODD);
                AddContent(context.getString(R.string.Even), WaterDaysAdapter.WaterDaysCellType.SELECTABLE, WaterDaysBean.BeanType.ODDEVEN_EVEN);
                AddSection();
                break;
        }
    }

    /**
     * Needs the days layout and a list of at least seven flags. Flag i goes to row i+1, so flag 0
     * lands on Monday and flag 6 on Sunday. The list from BTT2.getWeekList is also returned for
     * the caller's own use.
     */
    public ArrayList<Boolean> setDaysData(String current_hex){
        ArrayList<Boolean> array = BTT2.getWeekList(current_hex);
        for (int i = 0; i < 7; i++) {
            mWaterDaysData.get(i + 1).isSelected = array.get(i);
        }
        return array;
    }

    /**
     * Needs the interval layout: the first value becomes the Water Every subtitle and the second
     * the Days Until Next Water subtitle.
     */
    public void setIntervalsData(String interval_value_1, String interval_value_2){
        mWaterDaysData.get(1).SubTitleString = interval_value_1;
        mWaterDaysData.get(2).SubTitleString = interval_value_2;
    }

    /**
     * Needs the odd/even layout. "00" selects Odd, "01" selects Even, and any other string clears
     * both; a null value throws.
     */
    public void setOddEvenData(String mode_value) {
        if (mode_value.equals("00")) {
            mWaterDaysData.get(1).isSelected = true;   // Odd
            mWaterDaysData.get(2).isSelected = false;  // Even
        } else if (mode_value.equals("01")) {
            mWaterDaysData.get(1).isSelected = false;  // Odd
            mWaterDaysData.get(2).isSelected = true;   // Even
        } else {
            mWaterDaysData.get(1).isSelected = false;  // Odd
            mWaterDaysData.get(2).isSelected = false;  // Even
        }
    }
}
