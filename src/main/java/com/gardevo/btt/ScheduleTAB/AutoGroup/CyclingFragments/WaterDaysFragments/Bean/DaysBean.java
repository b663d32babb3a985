/*
 * One day row: its display text and whether it is checked.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.Bean;

public class DaysBean {
    public String weekString;
    public boolean IsClicked;
}
