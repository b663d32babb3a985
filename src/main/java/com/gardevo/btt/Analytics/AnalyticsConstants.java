/*
 * Defines the event names and property keys sent to App Center Analytics, plus static helpers that
 * send them. Three core helpers each put one value into a one-entry property map under a fixed key
 * and call Analytics.trackEvent. Every no-argument helper passes a screen constant to
 * AnalyticsUserNavigatedTo, so each call becomes a "UserNavigatedTo " event whose NavigatingTo
 * property holds that constant. No state is kept between calls, and each call builds a fresh map.
 */
package com.gardevo.btt.Analytics;

import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsConstants {

    /**
     * Mode names are sent as NavigatingTo property values, not as event names, by
     * AnalyticsCyclingAuto, AnalyticsTimerAuto and the helpers for the other modes.
     */
    public static final String TIMER_OFF = "TimerOff";
    public static final String TIMER_MANUAL = "TimerManual";
    public static final String TIMER_AUTO = "TimerAuto";
    public static final String CYCLING_OFF = "CyclingOff";
    public static final String CYCLING_MANUAL = "CyclingManual";
    public static final String CYCLING_AUTO = "CyclingAuto";

    public static final String SETTINGS = "Settings";
    public static final String BTT_SETTINGS = "BttSettings";
    public static final String APP_SETTINGS = "AppSettings";
    public static final String LANGUAGE = "Language";
    public static final String APP_SETTINGS_LANGUAGE = "AppSettingsLanguage";
    public static final String APP_SETTINGS_ABOUT = "AppSettingsAbout";

    // States
    public static final String CYCLING_CONNECTED = "Cycling_Connected";
    public static final String CYCLING_IRRIGATING = "Cycling_Irrigating";
    public static final String CYCLING_CLICKED = "Cycling_Clicked";
    public static final String TIMER_CONNECTED = "Timer_Connected";
    public static final String TIMER_IRRIGATING = "Timer_Irrigating";
    public static final String TIMER_CLICKED = "Timer_Clicked";

    // Timer Auto
    public static final String TIMER_AUTO_WATER_DAYS_DAYS = "TimerAutoWaterDays_Days";
    public static final String TIMER_AUTO_WATER_DAYS_INTERVALS = "TimerAutoWaterDays_Intervals";
    public static final String TIMER_AUTO_START_TIME_1 = "TimerAutoStartTime1";
    public static final String TIMER_AUTO_START_TIME_2 = "TimerAutoStartTime2";
    public static final String TIMER_AUTO_RUN_TIME = "TimerAutoRunTime";
    public static final String TIMER_AUTO_RAIN_DELAY = "TimerAutoRainDelay";

    // Cycling Auto
    public static final String CYCLING_AUTO_WATER_DAYS = "CyclingAutoWaterDays";
    public static final String CYCLING_AUTO_START_TIME_1 = "CyclingAutoStartTime1";
    public static final String CYCLING_AUTO_END_TIME_1 = "CyclingAutoEndTime1";
    public static final String CYCLING_AUTO_START_TIME_2 = "CyclingAutoStartTime2";
    public static final String CYCLING_AUTO_END_TIME_2 = "CyclingAutoEndTime2";
    public static final String CYCLING_AUTO_RUN_TIME = "CyclingAutoRunTime";
    public static final String CYCLING_AUTO_SOAK_TIME = "CyclingAutoSoakTime";

    public static final String MY_BTT_CONTROLLERS = "MyBttControllers";
    public static final String PASSCODE = "Passcode";

    /**
     * The trailing space is part of the event name sent to App Center, so reports that filter on
     * this event must include it. The same holds for USER_NAVIGATED_TO and SELECCTED_LANGUAGE.
     */
    public static final String SELECTED_MODE = "SelectedMode ";
    public static final String ACTION_TYPE = "ActionType";

    public static final String USER_NAVIGATED_TO = "UserNavigatedTo ";
    public static final String NAVIGATING_TO = "NavigatingTo";

    public static final String SELECCTED_LANGUAGE =  "SelectedLanguage ";

    // "SelectedLanguage" event
    public static void AnalyticsSelectedLanguage(String languageSelected) {
        // A new map is built on each call, so callers never share property state. The language
        // string is sent exactly as given, without checks.
        Map<String, String> properties = new HashMap<>();
        properties.put(AnalyticsConstants.LANGUAGE, languageSelected);
        Analytics.trackEvent(AnalyticsConstants.SELECCTED_LANGUAGE, properties);
    }

    // "SelectedMode" event
    public static void AnalyticsSelectedMode(String mode) {

        Map<String, String> properties = new HashMap<>();
        // The mode goes under the ActionType key, so the event name ("SelectedMode ") and the
        // property key differ.
        properties.put(AnalyticsConstants.ACTION_TYPE, mode);
        Analytics.trackEvent(AnalyticsConstants.SELECTED_MODE, properties);
    }

    // "UserNavigatedTo" event
    public static void AnalyticsUserNavigatedTo(String screenName) {
        Map<String, String> properties = new HashMap<>();
        // Every navigation helper below ends here. For example, AnalyticsPassCode sends the event
        // "UserNavigatedTo " with properties {NavigatingTo: "Passcode"}.
        properties.put(AnalyticsConstants.NAVIGATING_TO, screenName);
        Analytics.trackEvent(AnalyticsConstants.USER_NAVIGATED_TO, properties);
    }

    @Deprecated
    public static void AnalyticsMyBtts() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.MY_BTT_CONTROLLERS);
    }

    public static void AnalyticsPassCode() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.PASSCODE);
    }

    @Deprecated
    public static void AnalyticsCyclingWaterDays() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_AUTO_WATER_DAYS);
    }

    public static void AnalyticsCyclingStartTimeOne() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_AUTO_START_TIME_1);
    }

    @Deprecated
    public static void AnalyticsCyclingEndTimeOne() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_AUTO_END_TIME_1);
    }

    public static void AnalyticsCyclingStartTimeTwo() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_AUTO_START_TIME_2);
    }

    @Deprecated
    public static void AnalyticsCyclingEndTimeTwo() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_AUTO_END_TIME_2);
    }

    @Deprecated
    public static void AnalyticsCyclingRunTime() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_AUTO_RUN_TIME);
    }

    public static void AnalyticsCyclingSoakTime() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_AUTO_SOAK_TIME);
    }

    public static void AnalyticsTimerWaterDays(String days) {
        // Only "00" produces an event, naming the intervals screen. "01" and any other string send
        // nothing, and a null argument throws NullPointerException from the string switch.
        switch (days) {
            case "00":
                AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.TIMER_AUTO_WATER_DAYS_INTERVALS);
                break;
            case "01":
                break;
        }
    }

    public static void AnalyticsTimerStartTimeOne() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.TIMER_AUTO_START_TIME_1);
    }

    public static void AnalyticsTimerStartTimeTwo() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.TIMER_AUTO_START_TIME_2);
    }

    @Deprecated
    public static void AnalyticsTimerRunTime() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.TIMER_AUTO_RUN_TIME);
    }

    public static void AnalyticsTimerRainDelay() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.TIMER_AUTO_RAIN_DELAY);
    }

    /**
     * This sends the CyclingAuto mode constant as a screen name, with the same event shape as the
     * settings helpers.
     */
    public static void AnalyticsCyclingAuto() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_AUTO);
    }

    @Deprecated
    public static void AnalyticsCyclingOff() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_OFF);
    }

    @Deprecated
    public static void AnalyticsCyclingManual() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.CYCLING_MANUAL);
    }

    public static void AnalyticsTimerAuto() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.TIMER_AUTO);
    }

    @Deprecated
    public static void AnalyticsTimerOff() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.TIMER_OFF);
    }

    @Deprecated
    public static void AnalyticsTimerManual() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.TIMER_MANUAL);
    }

    @Deprecated
    public static void AnalyticsSettings() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.SETTINGS);
    }

    @Deprecated
    public static void AnalyticsBttSettings() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.BTT_SETTINGS);
    }

    @Deprecated
    public static void AnalyticsAppSettings() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.APP_SETTINGS);
    }

    @Deprecated
    public static void AnalyticsLanguage() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.APP_SETTINGS_LANGUAGE);
    }

    @Deprecated
    public static void AnalyticsAbout() {
        AnalyticsConstants.AnalyticsUserNavigatedTo(AnalyticsConstants.APP_SETTINGS_ABOUT);
    }

    public static void AnalyticsTest(String property1, String property2) {
        // Both keys are fixed literals, and the first one ends in a space. Both values go into a
        // single event under a fixed event name.
        Map<String, String> properties = new HashMap<>();
        properties.put("testing property one ", property1);
        properties.put("testing property two", property2);
        Analytics.trackEvent("testing20180927-3", properties);
    }


}
