/*
 * Builds the rows of the app settings screen and looks up the user's chosen language. Instance
 * creates a fresh model on every call, replacing the static reference, and fills the list in
 * display order: three section rows, each followed by its content rows, ten rows in all. Language
 * lookups read the saved code from default shared preferences, falling back to the default
 * locale's language. They match it against the languageCode array, whose order must line up with
 * languageType.
 */
package com.gardevo.btt.SettingsTAB.Model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.Bean.AppSettingsBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppSettingsModel
{
    private static final String TAG = "AppSettingsModel";

    private static AppSettingsModel mModel = null;

    private List<AppSettingsBean> mAppSettingsData = new ArrayList<AppSettingsBean>();

    public static AppSettingsModel Instance(Fragment fragment)
    {
        mModel = new AppSettingsModel();
        mModel.init(fragment);

        return mModel;
    }

    /**
     * The order here is the on-screen order. The language and about rows carry the current
     * language name and the app version as subtext.
     */
    private void init(Fragment fragment)
    {
        mModel.addSection(fragment.getString(R.string.app_language));
        mModel.addContent(fragment.getString(R.string.language), setLanguageText(fragment));

        mModel.addSection(fragment.getString(R.string.help));
        mModel.addContent(fragment.getString(R.string.support));
        mModel.addContent(fragment.getString(R.string.about), getVersion(fragment));

        mModel.addSection(fragment.getString(R.string.connect_with_us));
        mModel.addContent(fragment.getString(R.string.visit_hunter_website));
        mModel.addContent(fragment.getString(R.string.submit_feedback));
        mModel.addContent(fragment.getString(R.string.rate_us));
        mModel.addContent(fragment.getString(R.string.Share_App));
    }

    /**
     * Returns the version label, a space and the package versionName; if the package lookup fails
     * the result is an empty string.
     */
    private String getVersion(Fragment fragment)
    {
        String version = "";
        try
        {
            PackageInfo pInfo = fragment.getActivity().getPackageManager().getPackageInfo(fragment.getActivity().getPackageName(), 0);
            version = fragment.getString(R.string.version) + " " + pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return version;
    }

    private void addSection(String title)
    {
        AppSettingsBean bean = new AppSettingsBean();
        bean.TilteText = title;
        // Type 0 marks a section header; content rows use 1.
        bean.Type = 0;
        mAppSettingsData.add(bean);
    }

    private void addContent(String title, @Nullable String subText)
    {
        AppSettingsBean bean = new AppSettingsBean();
        bean.TilteText = title;
        bean.SubText = subText;
        bean.Type = 1;
        mAppSettingsData.add(bean);
    }

    private void addContent(String title)
    {
        AppSettingsBean bean = new AppSettingsBean();
        bean.TilteText = title;
        // Rows added without subtext get an empty string, not null.
        bean.SubText = "";
        bean.Type = 1;
        mAppSettingsData.add(bean);
    }

    //获取当前语言所在列表的位置与对应的text
    private String setLanguageText(Fragment fragment)
    {
        String[] languageCode = fragment.getActivity().getResources().getStringArray(R.array.languageCode);
        String[] languageText = fragment.getActivity().getResources().getStringArray(R.array.languageType);
        String currentLanguage = PreferenceManager.getDefaultSharedPreferences(fragment.getContext())
                .getString(LanguageModel.USER_LANGUAGE, Locale.getDefault().getLanguage());

        // Falls back to the first language name when no code matches the saved one.
        String languageString = languageText[0];

        // Example: codes {"en","fr"} with saved "fr" give index 1, so the second languageType
        // entry is returned.
        for (int i = 0; i < languageCode.length; i++)
        {
            if (currentLanguage.equals(languageCode[i]))
            {
                languageString = languageText[i];

                break;
            }
        }

        return languageString;
    }

    public int getLanguageIndex(Fragment fragment)
    {
        String[] languageCode = fragment.getActivity().getResources().getStringArray(R.array.languageCode);
        String currentLanguage = PreferenceManager.getDefaultSharedPreferences(fragment.getContext())
                .getString(LanguageModel.USER_LANGUAGE, Locale.getDefault().getLanguage());

        // Same lookup as setLanguageText, but returns the position, and 0 when nothing matches.
        int lanIndex = 0;
        for (int i = 0; i < languageCode.length; i++)
        {
            if (currentLanguage.equals(languageCode[i]))
            {
                lanIndex = i;

                break;
            }
        }

        return lanIndex;
    }

    public List<AppSettingsBean> getAppSettingsData()
    {
        return mAppSettingsData;
    }
}
