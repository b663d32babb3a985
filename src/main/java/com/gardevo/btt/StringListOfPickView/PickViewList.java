/*
 * Builds the string lists that picker views display: numbers from 0 or 1 up to an inclusive end,
 * either plain or padded to two digits, plus the localized AM/PM pair. The constants are bounds
 * and sizes for those lists.
 */
package com.gardevo.btt.StringListOfPickView;

import com.gardevo.btt.MainActivity;
import com.gardevo.btt.R;

import java.util.ArrayList;
import java.util.List;

public class PickViewList
{
    /**
     * As an end with zero start this gives 24 entries, 0 to 23.
     */
    public static final int TWENTY_FOUR_HOURS = 23;

    public static final int TWELVE_HOURS = 12;

    public static final int FIFTY_NINE_MINUTE = 59;

    public static final int THE_360_MINS = 360;

    public static final int FIFTY_NINE_SEC = 59;

    public static final int SEVEN_DAYS = 7;
    public static final int FIFTEEN_DAYS = 15;

    public static final int FIVE_HOURS = 5;
    public static final int SIX_HOURS = 6;
    public static final int LOOP_TEXT_SIZE = 20;

    /**
     * The end is inclusive, so SetTime(false, 7) yields "1" to "7", and an end below the start
     * yields an empty list.
     */
    public static List<String> SetTime(boolean zero_start, int end)
    {
        List<String> list = new ArrayList<>();
        for (int i = zero_start? 0 : 1; i <= end; i++)
        {
            list.add(i + "");
        }
        return list;
    }

    public static List<String> SetTimeWithTwoValue(boolean zeroStart, int end)
    {
        List<String> list = new ArrayList<>();
        for (int i = zeroStart? 0 : 1; i <= end; i++)
        {
            // Pads single digits only, so 5 becomes "05" while 12 stays "12".
            list.add(String.valueOf(i).length()==1? "0"+i : i+"");
        }
        return list;
    }

    public static List<String> SetAmPm()
    {
        List<String> list = new ArrayList<>();
        // AM is always index 0 and PM index 1. MainActivity's context must already be available.
        list.add( MainActivity.getContext().getString(R.string.am) );
        list.add( MainActivity.getContext().getString(R.string.pm) );
        return list;
    }
}
