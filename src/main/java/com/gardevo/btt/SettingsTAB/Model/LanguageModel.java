/*
 * Holds the selectable languages for the language picker and applies the user's choice. A single
 * lazily created instance is built from three parallel resource arrays. Each row carries an
 * IsClicked flag, which initClicked clears. saveLanguageData persists the flagged row's code under
 * USER_LANGUAGE, which AppSettingsModel reads back. It then reports the choice to analytics and
 * restarts MainActivity.
 */
package com.gardevo.btt.SettingsTAB.Model;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.gardevo.btt.Analytics.AnalyticsConstants;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.MainActivity;
import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.Bean.LanguageBean;

import java.util.ArrayList;
import java.util.List;

public class LanguageModel
{
    private static final String TAG = "LanguageModel";

    private static LanguageModel mModel = null;

    private List<LanguageBean> mLanguageData = new ArrayList<LanguageBean>();

    public static final String USER_LANGUAGE = "user_language";

    /**
     * The fragment is only used on the first call; later calls return the cached instance and
     * list.
     */
    public static LanguageModel instance(Fragment fragment)
    {
        if (mModel == null)
        {
            mModel = new LanguageModel();
            mModel.init(fragment);
        }

        return mModel;
    }

    private void init(Fragment fragment)
    {
        // Without an attached activity the resources cannot be read, so the model stays empty.
        if (fragment.getActivity() == null)
        {
            return;
        }
        String[]languageText = fragment.getActivity().getResources().getStringArray(R.array.languageType);
        String[]languageCode = fragment.getActivity().getResources().getStringArray(R.array.languageCode);
        String[]languageEnglishName = fragment.getActivity().getResources().getStringArray(R.array.languageEnglishName);
        mModel.AddLanguage(languageText, languageCode, languageEnglishName);
    }

    private void AddLanguage(String[]languageText, String[]languageCode, String[]languageEnglishName)
    {
        // Only the name and code arrays are compared; on a mismatch nothing is added and the error
        // is logged.
        if (languageText.length == languageCode.length)
        {
            for (int i = 0; i < languageText.length; i++)
            {
                LanguageBean bean = new LanguageBean();
                bean.LanguageName = languageText[i];
                bean.LanguageCode = languageCode[i];
                bean.LanguageEnglishName = languageEnglishName[i];
                bean.IsClicked = false;
                mLanguageData.add(bean);
            }
        }
        else
        {
            Log.e(TAG, "AddLanguage length error for :" + languageText.length + " != " + languageCode.length);
        }
    }

    /**
     * Returns the first flagged row, or the first row when none is flagged.
     */
    private LanguageBean getClickedData()
    {
        if (mModel == null)
        {
            return mLanguageData.get(0);
        }
        for (int i = 0; i < mLanguageData.size(); i++)
        {
            if (mLanguageData.get(i).IsClicked)
            {
                return mLanguageData.get(i);
            }
        }

        return mLanguageData.get(0);
    }

    /**
     * Index of the first flagged row, or 0 when none is flagged.
     */
    public int getClickedIndex()
    {
        if (mModel == null)
        {
            return 0;
        }
        for (int i = 0; i < mLanguageData.size(); i++)
        {
            if (mLanguageData.get(i).IsClicked)
            {
                return i;
            }
        }

        return 0;
    }

    public void saveLanguageData(Fragment fragment)
    {
        Log.e(TAG, "saveLanguageData: ");
        LanguageBean languageBean = getClickedData();
        // commit writes synchronously, so the new code is stored before the activity is restarted
        // below.
        PreferenceManager.getDefaultSharedPreferences(fragment.getContext())
                .edit().putString(USER_LANGUAGE, languageBean.LanguageCode).commit();
        // Flags the language change on the DeviceHandler singleton and unregisters its receiver
        // ahead of the restart.
        DeviceHandler.instance().isLanguageChange = true;
        DeviceHandler.instance().unregisterReceiver();

        // Languages reported by name to analytics; any other is reported as "Other"
        String[] selectName = new String[] {"English",
                "Spanish", "Italian",
                "French", "Portuguese", "German",
                "Turkish", "Russian", "Arabic"};
        int selectIndex = -1;
        for (int k = 0; k < selectName.length; k++)
        {
            if(languageBean.LanguageEnglishName.equals(selectName[k]))
            {
                selectIndex = k;
                break;
            }
        }
        // Indexes 0 to 8 send the English name. -1, for example a row named "Dutch", sends
        // "Other".
        switch (selectIndex)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                AnalyticsConstants.AnalyticsSelectedLanguage(languageBean.LanguageEnglishName);
                break;
            default:
                AnalyticsConstants.AnalyticsSelectedLanguage("Other");
                break;
        }

        Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
        // CLEAR_TOP with NEW_TASK drops activities above MainActivity before it is started again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.getActivity().startActivity(intent);
    }

    /**
     * Clears every row's flag, leaving getClickedIndex at 0 until a row is flagged again.
     */
    public void initClicked()
    {
        for (int i = 0; i < mLanguageData.size(); i++)
        {
            mLanguageData.get(i).IsClicked = false;
        }
    }

    public List<LanguageBean> getLanguageData()
    {
        return mLanguageData;
    }
}
