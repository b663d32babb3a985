/*
 * One row of the station schedule list as StationModel fills it: section rows carry only a
 * CellType and the OTHERS type, content rows carry titles and flags, and copy rows carry a zone
 * number.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Bean;

public class StationBean {

    public enum BeanType{
        OTHERS,
        TIMER_START_TIME_1,
        TIMER_START_TIME_2,
        TIMER_START_TIME_3,
        TIMER_START_TIME_4,
        TIMER_RUN_TIME,
        TIMER_WATER_DAYS,
        TIMER_COPY,
        CYCLING_START_TIME_1,
        CYCLING_END_TIME_1,
        CYCLING_START_TIME_2,
        CYCLING_END_TIME_2,
        CYCLING_RUN_TIME,
        CYCLING_SOAK_TIME,
        CYCLING_WATER_DAYS,
        CYCLING_COPY
    }

    /** View type */
    public int CellType;                  // 1 = section, 2 = content, 3 = copy
    public String TitleString;           // title名稱
    public String SubTitleString;        // subTitle的值
    /**
     * Set only on copy rows (CellType 3); section and content rows leave it at 0.
     */
    public int zone_num;
    public boolean IsConflict;           // 是否衝突
    public boolean IsRunning;
    public BeanType beanType;
}
