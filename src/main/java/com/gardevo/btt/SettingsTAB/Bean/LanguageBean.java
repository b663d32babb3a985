package com.gardevo.btt.SettingsTAB.Bean;

public class LanguageBean
{
    public String LanguageName;  //shown language name

    public String LanguageCode;    //language code for java on

    /**
     * Marks the row the user picked; LanguageModel.initClicked clears every row.
     */
    public boolean IsClicked;

    public String LanguageEnglishName; //English language name, for analytics
}
