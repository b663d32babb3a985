/*
 * One titled row of the top-level settings list.
 */
package com.gardevo.btt.SettingsTAB.Bean;

public class SettingsBean
{
    public String titleString;
}
