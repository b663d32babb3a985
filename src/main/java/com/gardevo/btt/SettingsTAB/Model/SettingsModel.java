/*
 * Builds the two top-level settings rows from string resources, btt_settings first and
 * app_settings second.
 */
package com.gardevo.btt.SettingsTAB.Model;

import android.support.v4.app.Fragment;

import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.Bean.SettingsBean;

import java.util.ArrayList;
import java.util.List;

public class SettingsModel
{
    private static SettingsModel mModel = null;

    private List<SettingsBean> SettingsData = new ArrayList<SettingsBean>();

    /**
     * Every call makes a new model and replaces the static one, so the titles are resolved again
     * through the given fragment.
     */
    public static SettingsModel Instance(Fragment fragment)
    {
        mModel = new SettingsModel();
        mModel.initData(fragment);

        return mModel;
    }
    private void initData(Fragment fragment)
    {
        AddData(fragment.getString(R.string.btt_settings));
        AddData(fragment.getString(R.string.app_settings));
    }

    private void AddData(String titleString)
    {
        SettingsBean bean = new SettingsBean();
        bean.titleString = titleString;

        SettingsData.add(bean);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<SettingsBean> getSettingsData()
    {
        return SettingsData;
    }
}
