/*
 * Plain data holder for one station card in the schedule list: card texts, on and rain-delay
 * flags, a model type, progress value and manual run info.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Bean;

import com.gardevo.btt.ScheduleTAB.BTT2Schedule.ManualRunInfo;

public class BTT2ScheduleListStation {
    public String card_name;

    public boolean isOn;
    public int model_type;

    public String card_number;
    public String address;
    public ManualRunInfo manualRunInfo;
    public String card_title;

    public boolean isRaindelay;
    
    public String card_subtitle;
    
    public String card_description1;
    public String card_description2;

    public int progress_value;
}
