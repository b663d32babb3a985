/*
 * Start and end dates of one calendar row, plus the adapter drawing its days.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar;

import java.util.Date;

public class CalendarCell {
    public Date start_date;
    public Date end_date;
    public CalendarWeekRecyclerViewAdapter calendarWeekRecyclerViewAdapter;
}
