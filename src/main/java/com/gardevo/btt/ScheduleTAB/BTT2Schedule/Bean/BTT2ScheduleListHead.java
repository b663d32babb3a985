/*
 * Holds the main and sub title text for a schedule list header.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Bean;

public class BTT2ScheduleListHead {
    public String main_title;
    public String sub_title;
}
