/*
 * Builds the top-level settings list: a spacer and an app settings row, then a connected group and
 * a disconnected group of controllers, each group headed by a label row. initList clears the list
 * first, so it can be run again when connections change. A saved controller appears as
 * disconnected only when no connected controller shares its address. Saved controllers reporting
 * device version 1 are left out of the disconnected group.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Model;

import android.content.Context;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2SettingsAdapter;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2SettingsBean;

import java.util.ArrayList;
import java.util.List;

public class BTT2SettingsModel {

    private static final String TAG = "BTT2SettingsModel";

    /** member variables */
    private List<BTT2SettingsBean> settingsBeanList = new ArrayList<BTT2SettingsBean>();


    /** get list */
    public List<BTT2SettingsBean> getSettingsBeanList() {
      return settingsBeanList;
    }

    private void AddCell(String titleString, BTT2SettingsAdapter.BTT2SettingsCellType cellType) {
        BTT2SettingsBean bttSettingsBean = new BTT2SettingsBean();
        bttSettingsBean.cellType = cellType;
        bttSettingsBean.titleString = titleString;
        settingsBeanList.add(bttSettingsBean);
    }

    /** initialize list */
    public void initList(Context context, List<BLEDevice> connectedBTT2, List<BLEDevice> savedBTT2) {
        settingsBeanList.clear();
        AddCell("", BTT2SettingsAdapter.BTT2SettingsCellType.SECTION_TYPE);
        AddCell(context.getString(R.string.app_settings), BTT2SettingsAdapter.BTT2SettingsCellType.NORMAL_TYPE);
        // When nothing is connected, the else branch lists every saved controller as disconnected
        // without any address check.
        if(connectedBTT2.size() > 0) {
            AddCell(context.getString(R.string.Controllers_Connected), BTT2SettingsAdapter.BTT2SettingsCellType.LABEL_TYPE);
            for (BLEDevice device : connectedBTT2) {
                AddCell(device.getLocalName(), BTT2SettingsAdapter.BTT2SettingsCellType.CONTROLLER_TYPE);
                // AddCell has just appended this device's row, so the last index points at it;
                // device and connection state are set on it here.
                settingsBeanList.get(settingsBeanList.size() - 1).device = device;
                settingsBeanList.get(settingsBeanList.size() - 1).isConnected = true;
            }
            List<BLEDevice> disconnectedBTT2 = new ArrayList<>();
            if(savedBTT2.size() >0) {
                for(BLEDevice device : savedBTT2) {
                    boolean isConnectedBTT2 = false;
                    for(BLEDevice dev : connectedBTT2) {
                        // Matching is done on the address string, so a saved entry and a connected
                        // object for the same controller count as one even when they are separate
                        // objects.
                        if(device.getAddress().equals(dev.getAddress())) {
                            isConnectedBTT2 = true;
                        }
                    }
                    if(isConnectedBTT2 == false) {
                        disconnectedBTT2.add(device);
                    }
                }
            }
            if(disconnectedBTT2.size() > 0) {
                AddCell(context.getString(R.string.Controllers_Disconnected), BTT2SettingsAdapter.BTT2SettingsCellType.LABEL_TYPE);
                for (BLEDevice device : disconnectedBTT2) {
                    // Version 1 controllers are skipped here and in the else branch, so only other
                    // versions get rows in the disconnected group.
                    if(device.getDeviceVersion() == 1) {
                        continue;
                    }
                    AddCell(device.getLocalName(), BTT2SettingsAdapter.BTT2SettingsCellType.CONTROLLER_TYPE);
                    settingsBeanList.get(settingsBeanList.size() - 1).device = device;
                    settingsBeanList.get(settingsBeanList.size() - 1).isConnected = false;
                }
            }
        } else if(savedBTT2.size() > 0) {
            // With both lists empty, neither branch runs and only the spacer and app settings rows
            // remain.
            AddCell(context.getString(R.string.Controllers_Disconnected), BTT2SettingsAdapter.BTT2SettingsCellType.LABEL_TYPE);
            for (BLEDevice device : savedBTT2) {
                if(device.getDeviceVersion() == 1) {
                    continue;
                }
                AddCell(device.getLocalName(), BTT2SettingsAdapter.BTT2SettingsCellType.CONTROLLER_TYPE);
                settingsBeanList.get(settingsBeanList.size() - 1).device = device;
                settingsBeanList.get(settingsBeanList.size() - 1).isConnected = false;
            }
        }
    }
}
