/*
 * Builds the cell list for one zone's settings screen: a photo row carrying the controller address
 * and zone index, the zone name, an on/off switch, two spacers, and the manual run time. initList
 * clears and refills the list, and the fixed indices 0 and 2 point at the photo and switch rows.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Model;

import android.content.Context;

import com.gardevo.btt.Common;
import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2StationSettingsAdapter;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2StationSettingsBean;

import java.util.ArrayList;
import java.util.List;

public class BTT2StationSettingsModel {
    private static final String TAG = BTT2StationSettingsModel.class.getSimpleName();

    /** member variable(s) */
    private List<BTT2StationSettingsBean> stationSettingsBeanList = new ArrayList<BTT2StationSettingsBean>();

    private Context context;

    /** constructor */
    public BTT2StationSettingsModel(Context context) {
        this.context = context;
    }


    /** get list */
    public List<BTT2StationSettingsBean> getStationSettingsBeanList() {
      return stationSettingsBeanList;
    }

    /** add cell in the list */
    private void AddCell(String titleString, String subtitleString, BTT2StationSettingsAdapter.StationSettingsCellType cellType) {
        BTT2StationSettingsBean bean = new BTT2StationSettingsBean();
        bean.titleString = titleString;
        bean.subtitleString = subtitleString;
        bean.cellType = cellType;
        stationSettingsBeanList.add(bean);
    }

    /** initialize list */
    public void initList(String address, int zone_num, boolean status, int manual_run_sec, String nickname) {
        stationSettingsBeanList.clear();
        AddCell("","", BTT2StationSettingsAdapter.StationSettingsCellType.PHOTO_TYPE);
        // Only the photo row carries address and zone_num; the other rows leave them at null and
        // 0.
        stationSettingsBeanList.get(0).address = address;
        stationSettingsBeanList.get(0).zone_num = zone_num;

        // An empty nickname is replaced by a generated name: zone_num 0 fills the Zone format with
        // "1", and any other value fills it with "2", so zone_num counts from zero here.
        if(nickname.equals("")) {
            if(zone_num == 0) {
                nickname = String.format(context.getString(R.string.Zone), "1");
            } else {
                nickname = String.format(context.getString(R.string.Zone), "2");
            }
        }
        AddCell(nickname, "", BTT2StationSettingsAdapter.StationSettingsCellType.NORMAL_TYPE);

        // The switch row's title holds the status text and its isOn holds the same flag, so both
        // follow status.
        String statusStr =  status ? context.getString(R.string.Zone_On) : context.getString(R.string.Zone_Off);
        AddCell(statusStr, "", BTT2StationSettingsAdapter.StationSettingsCellType.SWITCH_TYPE);
        stationSettingsBeanList.get(2).isOn = status;

        AddCell("","", BTT2StationSettingsAdapter.StationSettingsCellType.SECTION_TYPE);
        AddCell("","", BTT2StationSettingsAdapter.StationSettingsCellType.SECTION_TYPE);

        // The seconds value is turned into display text that becomes the subtitle of the run time
        // row.
        String durationStr = Common.secToTimeStr(manual_run_sec);
        AddCell(context.getString(R.string.Manual_Run_Time), durationStr, BTT2StationSettingsAdapter.StationSettingsCellType.NORMAL_TYPE);
    }
}
