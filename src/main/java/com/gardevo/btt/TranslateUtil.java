package com.gardevo.btt;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;

/**
 * Static conversions: localized digits, dp, 12-hour wheel positions, and time sums.
 */
public class TranslateUtil {

    /** Arabic-Indic and Extended Arabic-Indic digits to ASCII digits; other characters stay. */
    public static String arabicToDecimal(String number) {
        char[] chars = number.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch >= '\u0660' && ch <= '\u0669') chars[i] = (char) (ch - '\u0660' + '0');
            else if (ch >= '\u06f0' && ch <= '\u06f9') chars[i] = (char) (ch - '\u06f0' + '0');
        }
        return new String(chars);
    }

    public static void goToUrl(String url, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static float DpToPixel(int dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * hourIndex is the position in the "1".."12" list (hour - 1), ampmIndex 0 = AM, 1 = PM.
     * 12 AM gives 0, 12 PM 12, 1 PM 13. Values outside the list are not wrapped, so the Off
     * marker (hour 0xFF) stays above 23.
     */
    public static int parse12TypeTo24(int hourIndex, int ampmIndex) {
        int hour = hourIndex + 1;
        if (hour == 12) return ampmIndex == 1 ? 12 : 0;
        return ampmIndex == 1 ? hour + 12 : hour;
    }

    public static int TurnToMinute(int hour, int minute) {
        return hour * 60 + minute;
    }

    public static int TurnToSecond(int hour, int minute, int second) {
        return hour * 3600 + minute * 60 + second;
    }
}
