/*
 * Holds one row of the zone settings list. BTT2StationSettingsModel sets address and zone_num only
 * on the photo row and isOn only on the switch row, so other rows keep their defaults.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Bean;

import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2StationSettingsAdapter;

public class BTT2StationSettingsBean {
    public String titleString;                                                        // Cell title
    public String subtitleString;                                                     // Cell Subtitle String
    public boolean isOn = false;                                                      // Switch State
    public String address;                                                            // Device address
    /**
     * A value of 0 makes the model's default name use "1"; any other value makes it use "2".
     */
    public int zone_num;                                                              // Zone Number
    public BTT2StationSettingsAdapter.StationSettingsCellType cellType;                     // Cell Type
}
