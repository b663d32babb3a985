package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.Bean;

/**
 * One row of the week list: its label and whether it is selected.
 */
public class DaysGroupBean {
    // name of the day shown in the list
    public String weekString;
    // record whether this item is clicked or not
    public boolean IsClicked;
}
