package com.gardevo.btt.SettingsTAB.BTT2Settings.Bean;

import android.graphics.Bitmap;

import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2ControllerSettingsAdapter;

/**
 * One row of the controller settings list. rightString, zone_image and isOn are filled for zone
 * rows and for the System switch; other rows keep only the title, the subtitle and the type.
 */
public class BTT2ControllerSettingsBean {
    public String titleString;                                                    // Cell title
    public String SubtitleString;                                                 // Cell subtitle String
    public String rightString;                                                    // Cell right string
    public boolean isOn = false;                                                  // Cell Switch On state
    public Bitmap zone_image;                                                     // Cell Zone Image
    public BTT2ControllerSettingsAdapter.ControllerSettingsCellType cellType;           // Cell Type
}
