/*
 * Groups the callback contracts through which fragments and their host activity pass events and
 * Handlers to each other, as nested interfaces. None of them has code here, so what each call does
 * depends on the class that implements it.
 */
package com.gardevo.btt;

import android.os.Handler;

public interface FragmentInterface {

    /**
     * Pushes a Handler into the implementer; getFragementHandlerInterface is the pull direction
     * for the same kind of object.
     */
    interface setFragmentHandlerInterface {
        void setHandler(Handler handler);
    }

    interface setDeviceConnectSuccess {
        void deviceConnectSuccess();

        void previouslyDeviceClicked(String address);

        void UnlockScreenLocker();
    }

    interface autoEventListener {
        void AutoListenerEvent(int type);
    }

    interface nickNameChangeListener {
        void nickNameChangeEvent();
    }

    interface infoListener {
        void infoClickedEvent(boolean isBTT2, String address);
    }

    interface passCodeBackEvent {
        void passCodeBackEvent(String address);
    }

    interface reStartFragment {
        void reStartFragmentEvent();
    }

    interface blueToothEnableListener {
        void blueToothEnableEvent();
    }

    interface getFragementHandlerInterface {
        Handler getFragmentHandler();
    }

    interface setLaunchFinish {
        void launchFinishEvent();
    }

    interface onRequestPermissions {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface softKeyBoardListener {
        void softKeyBoardEvent();
    }

    interface loadingFailListener {
        void isLoadingFail();
    }

    interface scheduleShownEvent {
        void scheduleShownEvent();
    }

    interface dismissModeDialog {
        void dismissDialog();
    }

    interface waterDaysBackStack {
        void RunBackStack();
    }

    interface intervalDaysPassValue {
        void intervalReturnValue(int days);
    }

    interface manualListener {
        void manualEvent(int min);
    }

    /**
     * share pushes battery and signal values, and getBatteryAndRssi reads such values back from
     * whoever holds them.
     */
    interface shareBatteryAndRssi {
        void share(int battery, int rssi);
    }

    interface getBatteryAndRssi {
        int getBatteryValue();

        int getRssiValue();
    }

    interface timeSelection {
        /**
         * The hour, minute and second arrive as strings rather than numbers.
         */
        void OnTimeSelected(int zone, String h, String m, String s);
    }
}
