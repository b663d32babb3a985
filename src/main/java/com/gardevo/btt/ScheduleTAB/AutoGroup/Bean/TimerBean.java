/*
 * Plain row data for TimerAdapter. Type selects the section or content layout.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.Bean;

public class TimerBean {
    public int Type;
    public String TitleString;
    public String SubTitleString;
    public boolean IsConflict;
    public boolean IsRunning;
}
