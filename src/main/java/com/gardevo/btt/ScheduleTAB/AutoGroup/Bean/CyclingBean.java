/*
 * Plain row data for CyclingAdapter. Type selects the section or content layout.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.Bean;

public class CyclingBean {
    public int Type;
    public String TitleString;
    public String SubTitleString;
    public boolean IsConflict;
    public boolean IsRunning;
}
