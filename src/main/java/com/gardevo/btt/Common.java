/*
 * Converts between the device's time format, whole seconds and display text, and bundles the app's
 * other small static services. getTotalSec(String) cuts six hex digits into getTimeArray, checks
 * the range in getTotalSec(int, int, int), and the secTo* methods turn seconds back into arrays or
 * text, with a negative count meaning Off. A single static ProgressDialog is shared by every
 * caller, so each showProgress replaces the last and dismissProgress clears it. The day helpers
 * work on a GregorianCalendar in the default time zone.
 */
package com.gardevo.btt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Static helpers shared by the pages: navigation, the progress dialog, device time strings
 * (three hex bytes "hhmmss") and day arithmetic.
 */
public class Common {

    /**
     * Built once, when the class loads; ImageFile is only a File handle, and nothing here creates
     * the directory.
     */
    public static final String ImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BTT";
    public static final File ImageFile = new File(ImagePath);

    private static final int IMAGE_MAX_SIDE = 512;

    /**
     * At most one dialog is tracked for the whole app, whichever activity showed it.
     */
    private static ProgressDialog mProgressDialog;

    public static void TurnFragment(FragmentManager fm, int containerId, Fragment fragment, String tag) {
        // add rather than replace keeps the previous fragment under the new one, and the back
        // stack entry named by tag lets Back pop it again.
        fm.beginTransaction().add(containerId, fragment, tag).addToBackStack(tag).commit();
    }

    public static void showProgress(Activity activity) {
        // A dialog cannot be attached to the window of a finishing activity, so nothing is shown
        // then.
        if (activity == null || activity.isFinishing()) return;
        // Without this, a dialog still on screen would lose its only reference when the field is
        // overwritten and could not be dismissed.
        dismissProgress();
        mProgressDialog = new ProgressDialog(activity);
        // Back does not close it; only dismissProgress does.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone
            }
        }
        // Cleared even when the dialog was not showing, so the field never keeps an old activity's
        // dialog.
        mProgressDialog = null;
    }

    /**
     * "hhmmss" as three hex bytes to seconds; null, malformed or out of range (Off is "ffffff")
     * gives -1.
     */
    public static int getTotalSec(String hex) {
        // Characters after the sixth are ignored.
        if (hex == null || hex.length() < 6) return -1;
        try {
            // "0a1e2d" gives {10, 30, 45}, then 10*3600 + 30*60 + 45 = 37845.
            int[] t = getTimeArray(hex.substring(0, 2), hex.substring(2, 4), hex.substring(4, 6));
            return getTotalSec(t[0], t[1], t[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getTotalSec(int h, int m, int s) {
        // Any part out of range is rejected, so a valid result always lies in 0..86399.
        if (h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59) return -1;
        return h * 3600 + m * 60 + s;
    }

    public static int[] getTimeArray(String hh, String mm, String ss) {
        return new int[]{getHexInt(hh), getHexInt(mm), getHexInt(ss)};
    }

    /** {h, m, s}; a negative value gives {-1, -1, -1}. */
    public static int[] secToTimeArray(int sec) {
        if (sec < 0) return new int[]{-1, -1, -1};
        // 3725 gives {1, 2, 5}; hours are not capped at 23.
        return new int[]{sec / 3600, sec % 3600 / 60, sec % 60};
    }

    /** "HH:mm:ss"; negative counts as 0. */
    public static String secToTimeStr(int sec) {
        if (sec < 0) sec = 0;
        // Hours are not wrapped: 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60);
    }

    /** Time of day, "HH:mm" or "h:mm AM"; -1 (written by Off) shows Off. */
    public static String secToFormatTime(Context context, int sec, boolean is24) {
        if (sec < 0) return context.getString(R.string.off);
        int h = sec / 3600;
        int m = sec % 3600 / 60;
        if (is24) return String.format(Locale.US, "%02d:%02d", h, m);
        String ampm = context.getString(h < 12 ? R.string.am : R.string.pm);
        // Hours 0 and 12 both show as 12, for example 0 gives "12:00 " plus the AM text, and 46800
        // gives "1:00 " plus the PM text.
        int h12 = h % 12 == 0 ? 12 : h % 12;
        return String.format(Locale.US, "%d:%02d ", h12, m) + ampm;
    }

    /** Duration text such as "1 hour 5 min 30 sec"; zero parts are left out, -1 shows Off. */
    public static String secToIntervalTime(Context context, int sec) {
        if (sec < 0) return context.getString(R.string.off);
        int[] t = secToTimeArray(sec);
        StringBuilder sb = new StringBuilder();
        // Only an hour count of 1 takes the singular word; minutes and seconds use one word for
        // any count.
        if (t[0] != 0) sb.append(t[0]).append(' ').append(context.getString(t[0] < 2 ? R.string.hour : R.string.hours));
        if (t[1] != 0) sb.append(sb.length() > 0 ? " " : "").append(t[1]).append(' ').append(context.getString(R.string.min));
        // Seconds are written when nonzero, or when nothing else was, so 0 gives "0 sec" and 3630
        // gives "1 hour 1 min".
        if (t[2] != 0 || sb.length() == 0) sb.append(sb.length() > 0 ? " " : "").append(t[2]).append(' ').append(context.getString(R.string.sec));
        return sb.toString();
    }

    /** Replaces the characters from start to end of src with val. */
    public static String replaceHex(String src, String val, int start, int end) {
        // start is inclusive and end exclusive, and val may be a different length:
        // replaceHex("0a1e2d", "ff", 2, 4) gives "0aff2d".
        return src.substring(0, start) + val + src.substring(end);
    }

    public static String dateToFormatString(Date date) {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe to
        // share.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** null for a null, empty or unparsable string. */
    public static Date dateFromString(String str, String pattern) {
        if (str == null || str.isEmpty()) return null;
        try {
            // DateFormat.parse(String) reads from the start and ignores any text left after a
            // match.
            return new SimpleDateFormat(pattern, Locale.US).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /** 00:00:00.000 of the date's local day. */
    public static Date getDayBegin(Date date) {
        return timeOfDay(date, 0, 0, 0, 0);
    }

    /** 23:59:59.999 of the date's local day. */
    public static Date getDayEnd(Date date) {
        return timeOfDay(date, 23, 59, 59, 999);
    }

    /**
     * set() on every field below the hour leaves year, month and day as they were in the local
     * time zone.
     */
    private static Date timeOfDay(Date date, int h, int m, int s, int ms) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        // Calendar.add carries across month and year ends, so Jan 31 plus 1 gives Feb 1, and a
        // negative count goes back.
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    public static boolean isToday(Date date) {
        // Any time within the current local day matches, because both sides are cut back to
        // 00:00:00.000.
        return getDayBegin(date).equals(getDayBegin(new Date()));
    }

    public static Date longStrToDate(String millis) {
        // The string holds epoch milliseconds; a non-number throws NumberFormatException to the
        // caller.
        return new Date(Long.parseLong(millis));
    }

    public static int getHexInt(String hex) {
        // Throws NumberFormatException on bad input, which the string form of getTotalSec catches.
        return Integer.parseInt(hex, 16);
    }

    /** Highest index first, so a BTT2.getBitArray result reads back as its binary string. */
    public static String bitArrToString(boolean[] bits) {
        StringBuilder sb = new StringBuilder();
        // {true, false, false} gives "001".
        for (int i = bits.length - 1; i >= 0; i--) sb.append(bits[i] ? '1' : '0');
        return sb.toString();
    }

    /** Turns the bitmap upright by its EXIF orientation and scales it to at most IMAGE_MAX_SIDE. */
    public static Bitmap ScaledImage(Bitmap bitmap, int exifOrientation) {
        Matrix matrix = new Matrix();
        // Cases 2 to 8 are the EXIF orientation codes; 1 and any other value leave the matrix
        // unchanged.
        switch (exifOrientation) {
            case 2: matrix.setScale(-1, 1); break;
            case 3: matrix.setRotate(180); break;
            case 4: matrix.setScale(1, -1); break;
            case 5: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case 6: matrix.setRotate(90); break;
            case 7: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case 8: matrix.setRotate(-90); break;
            default: break;
        }
        // The scale is the same for both sides, so 2048x1536 scales by 0.25 to 512x384.
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > IMAGE_MAX_SIDE) {
            float scale = (float) IMAGE_MAX_SIDE / side;
            matrix.postScale(scale, scale);
        }
        // The same Bitmap object comes back when nothing changes, so a caller cannot count on
        // getting a new one.
        if (matrix.isIdentity()) return bitmap;
        // true turns on filtering for smoother scaling; the source bitmap is left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static long getNowUnix() {
        // Whole seconds, with the milliseconds cut off.
        return System.currentTimeMillis() / 1000;
    }
}
