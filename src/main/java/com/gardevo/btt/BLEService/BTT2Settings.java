/*
 * Mutable holder of per-zone flags as two-digit hex strings, with a Bundle that carries the full
 * settings.
 */
package com.gardevo.btt.BLEService;

import android.os.Bundle;

public class BTT2Settings
{
    public String zone1_manual_on = "00";
    public String zone1_ext_manual_on = "00";
    public String zone2_manual_on = "00";
    public String zone2_ext_manual_on = "00";
    public String zone1_state = "01";
    public String zone2_state = "01";
    public String zone1_b12 = "00";
    public String zone2_b13 = "00";
    public Bundle all_settings = new Bundle();
}
