/*
 * Mutable record for one list row: its Type, display text, click and progress state, and device.
 */
package com.gardevo.btt.MyBTTsTAB.Bean;

import com.gardevo.btt.BLEService.BLEDevice;

public class ModelBean {

        public String ModeText;
        public int Type;
        public boolean IsClicked;
        public int ProgressBarValue;
        public String Passcode;
        public String MacAddress;
        public BLEDevice Device;

        public ModelBean() {
        }
    }
