package com.gardevo.btt.SettingsTAB.BTT2Settings.Bean;

import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2BTTSettingsAdapter;

/**
 * One row of the BTT settings list. Which fields are read depends on cellType. Edit rows keep
 * their hint in hintString and their placeholder text in descriptionString.
 */
public class BTT2BTTSettingsBean {
    public String titleString;                                                              // Cell title
    public String hintString;                                                               // Cell hint title
    public String subtitleString;                                                           // Cell description
    public String descriptionString;                                                        // Cell description for Edit
    public boolean eyeEnable = false;                                                       // Cell Eye enabe flag
    public BTT2BTTSettingsAdapter.BTTSettingsCellType cellType;                                   // Cell Type
}
