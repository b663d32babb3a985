/*
 * Holds one row of the controller list built by BTT2SettingsModel: a title, a cell type, and, for
 * controller rows, the device and whether it is connected right now.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Bean;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2SettingsAdapter;

public class BTT2SettingsBean {
    public String titleString;                                                        // Cell Title
    public boolean isConnected     = false;                                           // BTT2 Connection State
    public BLEDevice device;                                                          // BTT2 Connection Object
    public BTT2SettingsAdapter.BTT2SettingsCellType cellType;                               // Cell Type
}
