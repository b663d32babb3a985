/*
 * Row of the app settings list: a section header or a content entry.
 */
package com.gardevo.btt.SettingsTAB.Bean;

public class AppSettingsBean
{
    public String TilteText;

    public String SubText;

    public int Type;    //0 => section, 1 => content
}
