/*
 * Builds the cell list for one controller's settings screen. It draws on the device's stored
 * settings Bundle, its zone count and connection state, zone images from the database, and the
 * battery dates. initList clears and refills the list, and the adapter reads the live list through
 * getControllerSettingsBeanList. Rows come in a fixed order, and early returns cut off the later
 * groups: when the system is off, only the header remains, and when the controller is
 * disconnected, the system switch and factory reset are left out.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2ControllerSettingsAdapter;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2ControllerSettingsBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BTT2ControllerSettingsModel {
    private static final String TAG = BTT2ControllerSettingsModel.class.getSimpleName();

    /** member variable(s) */
    private List<BTT2ControllerSettingsBean> controllerSettingsBeanList = new ArrayList<BTT2ControllerSettingsBean>();

    /**
     * The zone and date helpers use this for their strings, while initList uses its own context
     * parameter, which hides this field inside that method.
     */
    private Context context;

    /** constructor */
    public BTT2ControllerSettingsModel(Context context) {
        this.context = context;
    }


    /** get list */
    public List<BTT2ControllerSettingsBean> getControllerSettingsBeanList() {
        return controllerSettingsBeanList;
    }


    /** add cell in the list */
    private void AddCell(String titleString, String subtitleString, BTT2ControllerSettingsAdapter.ControllerSettingsCellType cellType) {

        BTT2ControllerSettingsBean bean = new BTT2ControllerSettingsBean();
        bean.titleString = titleString;
        bean.SubtitleString = subtitleString;
        bean.cellType = cellType;
        controllerSettingsBeanList.add(bean);
    }

    private void AddZoneCell(String titleString, String subtitleString, Bitmap zone_image, boolean isOn) {

        BTT2ControllerSettingsBean bean = new BTT2ControllerSettingsBean();
        bean.titleString = titleString;
        bean.SubtitleString = subtitleString;
        // rightString shows the localized On or Off text for the same flag stored in isOn, so the
        // two always agree.
        bean.rightString = isOn ? context.getString(R.string.on) : context.getString(R.string.off);
        bean.zone_image = zone_image;
        bean.isOn = isOn;
        bean.cellType = BTT2ControllerSettingsAdapter.ControllerSettingsCellType.NORMAL_PHOTO_TYPE;
        controllerSettingsBeanList.add(bean);
    }

    /** initialize list */
    public void initList(Context context, BLEDevice device) {
        controllerSettingsBeanList.clear();

        // The keys read below must be present, because getString returns null for a missing key
        // and equals is then called on that value.
        Bundle settings = device.getBtt2Settings().all_settings;
        AddCell("","", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.SECTION_TYPE);
        AddCell("Hunter BTT", device.getSerialNumber(), BTT2ControllerSettingsAdapter.ControllerSettingsCellType.CONTROLLER_TYPE);

        // Only the exact string "01" counts as on; any other stored value counts as off.
        boolean systemIsOn = settings.getString("KEY_SYSTEM").equals("01");
        if(device.isConnected()) {
            AddCell(context.getString(R.string.System), "", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.SWITCH_TYPE);
            // Index 2 is the switch row because exactly two cells, the spacer and the controller
            // header, were added before it.
            controllerSettingsBeanList.get(2).isOn = systemIsOn;
        }
        // When the system is off, the list ends here, so the zones, advanced settings, spacers and
        // factory reset are all skipped.
        if(!systemIsOn) {
            return;
        }
        // Filling the Zone format with an empty string gives the bare section label; the same
        // format filled with "1" or "2" gives each zone row's subtitle.
        AddCell(String.format(context.getString(R.string.Zone),""), "", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.LABEL_TYPE);
        boolean zone1IsOn = settings.getString("KEY_ZONE1_R1").equals("01");
        String zone1Nickname = device.getZone1Nickname(context);
        Bitmap zone1Image = DBHandler.Instance().getZone1Image(context, device.getAddress());
        AddZoneCell(zone1Nickname, String.format(context.getString(R.string.Zone), "1"), zone1Image, zone1IsOn);

        // Only a zone count of exactly 2 adds the second zone row; any other count shows zone 1
        // alone.
        if(device.getZonesNumber() == 2) {
            boolean zone2IsOn = settings.getString("KEY_ZONE2_R1").equals("01");
            String zone2Nickname = device.getZone2Nickname(context);
            Bitmap zone2Image = DBHandler.Instance().getZone2Image(context, device.getAddress());
            AddZoneCell(zone2Nickname, String.format(context.getString(R.string.Zone), "2"), zone2Image, zone2IsOn);
        }

        AddCell(context.getString(R.string.Advanced_Settings), "", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.LABEL_TYPE);

        // "00" means no pause and is shown as the localized Off; any other value is shown exactly
        // as stored.
        String pauseHour = settings.getString("KEY_SUSPEND_WATERING");
        if(pauseHour.equals("00")) {
            pauseHour = context.getString(R.string.off);
        }
        AddCell(context.getString(R.string.Suspend_Watering), pauseHour, BTT2ControllerSettingsAdapter.ControllerSettingsCellType.NORMAL_TYPE);
        AddCell(context.getString(R.string.Last_Battery_Change_Date), getBatteyChangeStr(device), BTT2ControllerSettingsAdapter.ControllerSettingsCellType.NORMAL_TYPE);
        AddCell(context.getString(R.string.Battery_Change_Reminder), getBatteyRemindStr(device), BTT2ControllerSettingsAdapter.ControllerSettingsCellType.NORMAL_TYPE);

        AddCell("","", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.SECTION_TYPE);
        AddCell("","", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.SECTION_TYPE);

        // Disconnected controllers stop after the two spacers above, so Factory Reset is offered
        // only while the controller is connected.
        if(!device.isConnected()) {
            return;
        }
        AddCell(context.getString(R.string.Factory_Reset), "", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.BUTTON_TYPE);
        AddCell("","", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.SECTION_TYPE);
        AddCell("","", BTT2ControllerSettingsAdapter.ControllerSettingsCellType.SECTION_TYPE);
    }

    /**
     * Returns the date as a three-letter month, two-digit day and four-digit year, using the
     * default locale's month names, or Not Set when no date is stored.
     */
    private String getBatteyChangeStr(BLEDevice device) {
        Date batteryLastChangeDate = device.getDeviceBatteryChangeDate(context);
        if(batteryLastChangeDate == null) {
            return context.getString(R.string.Not_Set);
        }
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
        return  format.format(batteryLastChangeDate);
    }

    /**
     * Uses the same format for the reminder date, but shows Never rather than Not Set when no
     * reminder is stored.
     */
    private String getBatteyRemindStr(BLEDevice device) {
        Date batteryRemindDate = device.getDeviceBatteryRemind(context);
        if(batteryRemindDate == null) {
            return context.getString(R.string.Never);
        }
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
        return  format.format(batteryRemindDate);
    }

}
