/*
 * Builds the ordered list of cells for one controller's info screen: blank section spacers,
 * read-only text rows, and editable nickname and passcode rows. Each row is a BTT2BTTSettingsBean
 * whose cellType tells the adapter how to draw it. Callers run initList and then read the list
 * through getBttSettingsBeans, which returns the live list.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Model;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2BTTSettingsAdapter;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2BTTSettingsBean;

import java.util.ArrayList;
import java.util.List;

public class BTT2BTTSettingsModel {

    private static final String TAG = BTT2BTTSettingsModel.class.getSimpleName();

    private List<BTT2BTTSettingsBean> bttSettingsBeans = new ArrayList<BTT2BTTSettingsBean>();

    public List<BTT2BTTSettingsBean> getBttSettingsBeans() {
        return bttSettingsBeans;
    }

    /** Add Cell in the list */
    private void AddCell(String titleString, String descripitionStr, String subtitleString, BTT2BTTSettingsAdapter.BTTSettingsCellType cellType) {

        // The second argument goes into hintString, not descriptionString, so descriptionString
        // stays null for these rows.
        BTT2BTTSettingsBean bttSettingsBean = new BTT2BTTSettingsBean();
        bttSettingsBean.titleString = titleString;
        bttSettingsBean.hintString = descripitionStr;
        bttSettingsBean.subtitleString = subtitleString;
        bttSettingsBean.cellType = cellType;
        bttSettingsBeans.add(bttSettingsBean);
    }

    private void AddEditCell(String titleString, String descriptionHint, String descripitionStr, String subHint, BTT2BTTSettingsAdapter.BTTSettingsCellType cellType) {

        // Each argument lands one field further along: descriptionHint goes to hintString,
        // descripitionStr to subtitleString, and subHint to descriptionString.
        BTT2BTTSettingsBean bttSettingsBean = new BTT2BTTSettingsBean();
        bttSettingsBean.titleString = titleString;
        bttSettingsBean.hintString = descriptionHint;
        bttSettingsBean.subtitleString = descripitionStr;
        bttSettingsBean.descriptionString = subHint;
        bttSettingsBean.cellType = cellType;
        bttSettingsBeans.add(bttSettingsBean);
    }

    /** Initialize BTT2 Settings list */
    public void initList(BLEDevice device) {

        // The list is not cleared first, so each call appends eight cells: four blank spacers, two
        // text rows and two edit rows.
        AddCell("","", "", BTT2BTTSettingsAdapter.BTTSettingsCellType.SECTION_TYPE);
        AddCell("","", "", BTT2BTTSettingsAdapter.BTTSettingsCellType.SECTION_TYPE);
        AddCell("","", "", BTT2BTTSettingsAdapter.BTTSettingsCellType.SECTION_TYPE);
        AddCell("","", "", BTT2BTTSettingsAdapter.BTTSettingsCellType.SECTION_TYPE);
        AddCell("Firmware","", "Firmware Version Number", BTT2BTTSettingsAdapter.BTTSettingsCellType.TEXT_TYPE);
        // This is the only place device is read, so it must be non-null.
        AddCell("Manufacturer Name", "",device.getLocalName(), BTT2BTTSettingsAdapter.BTTSettingsCellType.TEXT_TYPE);
        // The prompt becomes the hint, the length note is stored in descriptionString, and the
        // subtitle starts empty.
        AddEditCell("Nickname", "Rename Your BTT", "","16 Characters Max.", BTT2BTTSettingsAdapter.BTTSettingsCellType.EDIT_TEXT_TYPE);
        AddEditCell("Passcode", "Create a passcode", "","Enter 4-digit Code", BTT2BTTSettingsAdapter.BTTSettingsCellType.PASSCODE_TYPE);

    }
}
