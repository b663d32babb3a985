/*
 * One row of the water-days list built by WaterDaysModel; the adapter's cell type decides how it
 * is drawn, and isSelected holds the choice on selectable rows.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Bean;

import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Adapter.WaterDaysAdapter;

public class WaterDaysBean {

    public enum BeanType{
        OTHERS,
        DAYS_1,
        DAYS_2,
        DAYS_3,
        INTERVAL_WATER_EVERY,
        INTERVAL_DAYS_UNTIL_NEXT_WATER,
        ODDEVEN_ODD,
        ODDEVEN_EVEN,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY,
    }
    public WaterDaysAdapter.WaterDaysCellType CellType;
    public String TitleString;           // title名稱
    public String SubTitleString;        // subTitle的值
    /**
     * Starts false; only WaterDaysModel's setters change it.
     */
    public boolean isSelected = false;
    public BeanType beanType;
}
