/*
 * Looks up the status bar views once from a page's root view and exposes them as public fields for
 * the page to fill in. setBackMode turns the bar into a back header, and setOnClickListener sends
 * taps from the title icon, device area and info button to one listener.
 */
package com.gardevo.btt;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The status bar at the top of a page (layout system_status_bar, included by the page): device
 * name and nickname, connected dot, battery, signal and info button. In back mode the title icon
 * is shown as the back button and the device readings are hidden.
 */
public class SystemStatusBarController {
    public ImageView system_status_title_icon_IV;
    public RelativeLayout system_status_device_RL;
    public TextView system_status_device_name_TV;
    public TextView system_status_nickname_name_TV;
    public ImageView system_status_connected_dot_IV;
    public ImageView system_status_battery_IV;
    public TextView system_status_battery_TV;
    public ImageView system_status_signal_IV;
    public ImageView system_status_info_IV;

    /**
     * Each id must be present under root; a missing one leaves its field null, and the calls below
     * then fail on it.
     */
    public SystemStatusBarController(View root) {
        system_status_title_icon_IV = (ImageView) root.findViewById(R.id.system_status_title_icon_IV);
        system_status_device_RL = (RelativeLayout) root.findViewById(R.id.system_status_device_RL);
        system_status_device_name_TV = (TextView) root.findViewById(R.id.system_status_device_name_TV);
        system_status_nickname_name_TV = (TextView) root.findViewById(R.id.system_status_nickname_name_TV);
        system_status_connected_dot_IV = (ImageView) root.findViewById(R.id.system_status_connected_dot_IV);
        system_status_battery_IV = (ImageView) root.findViewById(R.id.system_status_battery_IV);
        system_status_battery_TV = (TextView) root.findViewById(R.id.system_status_battery_TV);
        system_status_signal_IV = (ImageView) root.findViewById(R.id.system_status_signal_IV);
        system_status_info_IV = (ImageView) root.findViewById(R.id.system_status_info_IV);
    }

    public void setBackMode() {
        // Only hides the readings; nothing in this class shows them again, and the device name
        // area stays as it was.
        system_status_title_icon_IV.setVisibility(View.VISIBLE);
        system_status_battery_IV.setVisibility(View.GONE);
        system_status_battery_TV.setVisibility(View.GONE);
        system_status_signal_IV.setVisibility(View.GONE);
        system_status_info_IV.setVisibility(View.GONE);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        // One listener serves all three views, so it has to tell them apart by the view it is
        // given.
        system_status_title_icon_IV.setOnClickListener(listener);
        system_status_device_RL.setOnClickListener(listener);
        system_status_info_IV.setOnClickListener(listener);
    }
}
