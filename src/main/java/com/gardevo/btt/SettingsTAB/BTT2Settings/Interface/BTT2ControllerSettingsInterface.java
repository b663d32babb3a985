/*
 * A callback that hands a switch's new on or off state to a listener.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Interface;

public interface BTT2ControllerSettingsInterface {
    void OnCheckedChange(boolean isOn);

}
