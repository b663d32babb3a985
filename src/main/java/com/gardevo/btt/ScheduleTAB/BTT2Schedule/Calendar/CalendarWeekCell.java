/*
 * Marks one displayed week by its first day and the month being shown.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar;

import java.util.Date;

public class CalendarWeekCell {
    public Date week_first_day;
    public int current_month;
}
