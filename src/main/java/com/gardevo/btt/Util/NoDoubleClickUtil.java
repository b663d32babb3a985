package com.gardevo.btt.Util;

import android.os.SystemClock;

/**
 * One shared click time for the whole app: a tap within the given window after the last
 * accepted one counts as a double click.
 */
public class NoDoubleClickUtil {

    private static long lastClickTime;

    /** True when the last accepted click was under ms ago; otherwise records this one. */
    public static boolean isDoubleClick(long ms) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < ms) return true;
        lastClickTime = now;
        return false;
    }

    public static void setLastClickTimeToCurrent() {
        lastClickTime = SystemClock.uptimeMillis();
    }
}
