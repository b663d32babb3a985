/*
 * Static helpers that turn a BLE device's hex-string characteristic values into app values, and
 * app values back into hex packets. Incoming bytes go through getBitArray, getWeekList and the
 * enum decoders into booleans, enums and display text built from Context string resources.
 * Outgoing packets are assembled by concatenating two-digit hex fields, and getCommand hands the
 * finished string to BTT.hexToBytes. No state is shared: every method is static and works only on
 * its arguments, so calls can happen in any order.
 */
package com.gardevo.btt.BLEService;

import android.content.Context;

import com.gardevo.btt.R;

import java.util.ArrayList;
import java.util.Calendar;

public class BTT2
{
    private static final boolean DEBUG=false;
    private static final String TAG="BTT2";

    /**
     * Short keys compared with getUUID results: in a standard 128-bit UUID string, characters 4 to
     * 7 (zero-based) hold the 16-bit short id.
     */
    public final static String DEVICE_NAME_1800 = "1800";
    public final static String DEVICE_INFO_180A = "180A";
    public final static String BATTERY_180F = "180F";
    public final static String BATTERY_2A19 = "2A19";
    public final static String FF80="FF80";
    public final static String FF81="FF81";
    public final static String FF82="FF82";
    public final static String FF83="FF83";
    public final static String FF84="FF84";
    public final static String FF85="FF85";
    public final static String FF86="FF86";
    public final static String FF87="FF87";
    public final static String FF88="FF88";
    public final static String FF89="FF89";
    public final static String FF8A="FF8A";
    public final static String FF8B="FF8B";
    public final static String FF8C="FF8C";
    public final static String FF8D="FF8D";
    public final static String FF8E="FF8E";
    public final static String FF8F="FF8F";

    public static String getUUID(String uuid)
    {
        // Every short id whose first byte is FC collapses to the single key "FC"; otherwise
        // "0000ff81-..." yields "FF81". Input shorter than 8 characters throws
        // StringIndexOutOfBoundsException.
        if(uuid.toUpperCase().substring(4, 6).equals("FC"))
            return "FC";
        else
            return uuid.toUpperCase().substring(4, 8);
    }

    /**
     * Returns null for a null value or an odd digit count, so every byte always gets exactly two
     * hex digits.
     */
    public static byte[] getCommand(String hexStringKey, String hexStringValue)
    {
        byte[] bytes;
        if(hexStringValue != null && hexStringValue.length()%2 == 0)
        {
            bytes = BTT.hexToBytes(hexStringValue);
            return bytes;
        }
        return null;
    }

    public enum ZoneWIndex {WriteTimer, WriteCycling, Manual, ExtManual}
    /**
     * Each write index becomes a one-bit flag byte (01, 02, 04, 08), which FF86FF8B puts at the
     * front of its packet.
     */
    private static String getWIndexStr(ZoneWIndex index)
    {
        switch(index)
        {
            case WriteTimer: return "01";
            case WriteCycling: return "02";
            case Manual: return "04";
            case ExtManual: return "08";
            default: return "01";
        }
    }



    public enum ZoneSettingType {Days, Interval_1, Interval_2, ODD_EVEN, NOT_SET}
    /**
     * The match is case-sensitive: only lowercase "ff" gives NOT_SET, and any code not listed
     * falls back to Days. A null argument throws NullPointerException.
     */
    public static ZoneSettingType getZoneSettingType(String type)
    {
        switch (type)
        {
            case "01": return ZoneSettingType.Days;
            case "02": return ZoneSettingType.Interval_1;
            case "04": return ZoneSettingType.Interval_2;
            case "08": return ZoneSettingType.ODD_EVEN;
            case "ff": return ZoneSettingType.NOT_SET;
            default: return ZoneSettingType.Days;
        }
    }
    /**
     * Encodes a setting type as the byte written to the device, with uppercase "FF" for NOT_SET.
     */
    private static String getZoneSettingTypeStr(ZoneSettingType type)
    {
        switch (type)
        {
            case Days: return "00";
            case Interval_1: return "01";
            case Interval_2: return "04";
            case ODD_EVEN: return "08";
            case NOT_SET: return "FF";
            default: return "00";
        }
    }
    /**
     * Bits come out least-significant first, so index 0 is bit 0. For example, "05" gives binary
     * "101", which %7s pads with spaces to "    101". The result is
     * [true,false,true,false,false,false,false], because the spaces never equal "1". A value above
     * 0x7F gives more than seven entries, since %7s does not truncate.
     */
    public static ArrayList<Boolean> getWeekList(String hexString)
    {
        ArrayList<Boolean> weekList = new ArrayList<>();

        String str = String.format("%7s", Integer.toBinaryString(Integer.parseInt(hexString, 16)));
        for(int i=str.length()-1; i>=0; i--)
        {
            if(String.valueOf(str.charAt(i)).equals("1"))
                weekList.add(true);
            else
                weekList.add(false);
        }

        return weekList;
    }
    /**
     * Builds the binary string from the last entry down, so index 0 becomes the lowest bit. For
     * example, [true,false,true,false,false,false,false] gives "0000101", which becomes "05". An
     * empty list makes Integer.parseInt throw NumberFormatException.
     */
    public static String getWeekHex(ArrayList<Boolean> weekList)
    {
        String binary="";
        for(int i= weekList.size()-1; i>=0; i--)
        {
            if (weekList.get(i)) binary += "1";
            else binary += "0";
        }
        return String.format("%02x", Integer.parseInt(binary, 2));
    }


    /**
     * Indexes 0 to 6 map Monday to Sunday, the same order getWeekList produces. Each selected name
     * is followed by a space, and seven selected days replace the list with the every_day text.
     */
    public static String getDaysStr(Context context, ArrayList<Boolean> weekList)
    {
        String returnStr="";

        // number of selected days among the first seven entries
        int dayCount = 0;
        for(int i=0; i<weekList.size(); i++)
        {
            if (weekList.get(i))
            {
                switch (i)
                {
                    case 0:
                        returnStr += context.getString(R.string.mon)+" ";
                        break;
                    case 1:
                        returnStr += context.getString(R.string.tue)+" ";
                        break;
                    case 2:
                        returnStr += context.getString(R.string.wed)+" ";
                        break;
                    case 3:
                        returnStr += context.getString(R.string.thu)+" ";
                        break;
                    case 4:
                        returnStr += context.getString(R.string.fri)+" ";
                        break;
                    case 5:
                        returnStr += context.getString(R.string.sat)+" ";
                        break;
                    case 6:
                        returnStr += context.getString(R.string.sun)+" ";
                        break;
                    // Skipping dayCount++ here means entries past Sunday add neither text nor
                    // count.
                    default: continue;
                }
                dayCount++;
            }
        }
        if(returnStr.equals(""))
        {
            returnStr = String.format(context.getString(R.string.Not_Set));
        }
        if(dayCount == 7)
        {
            returnStr = context.getString(R.string.every_day);
        }
        return returnStr;
    }
    /**
     * Both 0 and 0xFF mean unset. Any other byte is shown in decimal, so "0A" gives "10".
     */
    public static String getIntervalStr(Context context, String str)
    {
        int decimal = Integer.parseInt(str, 16);
        String returnStr="";
        if(decimal == 255 || decimal == 0)
            returnStr = String.format(context.getString(R.string.Not_Set));
        else
            returnStr = decimal + "";
        return returnStr;
    }
    /**
     * Inverse of the private boolean overload: "00" means odd, "01" means even, and any other
     * value shows Not_Set.
     */
    public static String getOddEvenStr(Context context, String str)
    {
        String returnStr = "";
        if(str.equals("00"))
            returnStr = String.format(context.getString(R.string.Odd));
        else if(str.equals("01"))
            returnStr = String.format(context.getString(R.string.Even));
        else
            returnStr = String.format(context.getString(R.string.Not_Set));
        return returnStr;
    }
    public enum ZoneNotifyType {TimerModeRunTime, CyclingModeRunTime, CyclingModeRunSoakTime, CyclingModeSoakTime, ManualTime, ExtManualTime, RunAllTime}
    /**
     * "06" is the CyclingModeRunTime (02) and CyclingModeSoakTime (04) codes ORed together.
     * Unknown codes return null, so callers need a null check.
     */
    public static ZoneNotifyType getNotifyType(String str)
    {
        switch(str)
        {
            case "01": return ZoneNotifyType.TimerModeRunTime;
            case "02": return ZoneNotifyType.CyclingModeRunTime;
            case "04": return ZoneNotifyType.CyclingModeSoakTime;
            case "06": return ZoneNotifyType.CyclingModeRunSoakTime;
            case "08": return ZoneNotifyType.ManualTime;
            case "10": return ZoneNotifyType.ExtManualTime;
            case "20": return ZoneNotifyType.RunAllTime;
            default: return null;
        }
    }




    /**
     * Bit 4 (0x10) of the status byte. getBitArray puts bit n at index n, so "10" gives true.
     */
    public static boolean isRunAllIrrigating(String hexString)
    {
        String binaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(hexString, 16)));
        boolean bit_4 = getBitArray(binaryStr)[4];
        return bit_4;
    }
    /**
     * Bit 7 (0x80), so "80" gives true.
     */
    public static boolean hasHistory(String hexString)
    {
        String binaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(hexString, 16)));
        boolean bit_7 = getBitArray(binaryStr)[7];
        return bit_7;
    }
    /**
     * Bit 0 (0x01).
     */
    public static boolean hasTimerConfliction(String hexString)
    {
        String binaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(hexString, 16)));
        boolean bit_0 = getBitArray(binaryStr)[0];
        return bit_0;
    }
    /**
     * Bit 1 (0x02).
     */
    public static boolean hasCyclingConfliction(String hexString)
    {
        String binaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(hexString, 16)));
        boolean bit_1 = getBitArray(binaryStr)[1];
        return bit_1;
    }
    /**
     * The character at position i goes to index 7-i, so the string must be exactly 8 characters,
     * which is why callers pad with %8s. A shorter string shifts the bits, and a longer one (a
     * value above 0xFF) reaches index -1 and throws ArrayIndexOutOfBoundsException. Padding spaces
     * read as false.
     */
    public static boolean[] getBitArray(String binaryStr)
    {
        boolean[] array = new boolean[8];
        for(int i=binaryStr.length()-1; i>=0; i--)
        {
            array[7-i] = String.valueOf(binaryStr.charAt(i)).equals("1");
        }
        return array;
    }
    /**
     * Same walk as getBitArray, after formatting the hex byte itself. For example, "81" sets only
     * index 0 and index 7.
     */
    public static boolean[] getBitArrayFromHex(String hexString)
    {
        String binaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(hexString, 16)));
        boolean[] array = new boolean[8];
        for(int i=binaryStr.length()-1; i>=0; i--)
        {
            array[7-i] = String.valueOf(binaryStr.charAt(i)).equals("1");
        }
        return array;
    }
    /**
     * Packs three 8-bit arrays, each reversed so its bit 7 comes first. a1[7..0] fills 0 to 7, a2
     * fills 8 to 15 and a3 fills 16 to 23, so each input needs at least 8 entries.
     */
    public static boolean[] combineReverseBitArray(boolean[] a1, boolean[] a2, boolean[] a3)
    {
        boolean[] array = new boolean[24];
        for(int i=7; i>=0; i--)
        {
            array[7-i] = a1[i];
            array[7-i + 8] = a2[i];
            array[7-i + 16] = a3[i];
        }
        return array;
    }
    /**
     * Index 0 receives index 7 and so on. The input must have at least 8 entries.
     */
    public static boolean[] reverseBitArray(boolean[] a1)
    {
        boolean[] array = new boolean[8];
        for(int i=0; i<8; i++)
            array[i] = a1[7-i];
        return array;
    }
    /**
     * Each character becomes "0" plus the hex form of Character.getNumericValue, so "123" gives
     * "010203". The result is one byte per character only for numeric values 0 to 15.
     */
    public static String FF81(String asciiString){
        String resultHex = "";
        for (int i = 0; i < asciiString.length(); i++) {
            resultHex += "0";
            resultHex += Integer.toHexString(Character.getNumericValue(asciiString.charAt(i)));
        }
        return resultHex;
    }
    /**
     * Joins the twelve fields in argument order with no padding or checks, so each argument must
     * already be hex of its exact field width.
     */
    public static String FF83(
            String s1, String s2, String s3, String s4,
            String s5, String s6, String s7, String s8,
            String s9, String s10, String s11, String s12)
    {
        String packet = "";
        packet += s1;
        packet += s2;
        packet += s3;
        packet += s4;
        packet += s5;
        packet += s6;
        packet += s7;
        packet += s8;
        packet += s9;
        packet += s10;
        packet += s11;
        packet += s12;
        return packet;
    }
    /**
     * Same plain concatenation as FF83, for five pre-encoded fields.
     */
    public static String FF87FF8C(
            String s1, String s2, String s3, String s4,
            String s5)
    {
        String packet = "";
        packet += s1;
        packet += s2;
        packet += s3;
        packet += s4;
        packet += s5;
        return packet;
    }
    /**
     * Same plain concatenation, for six pre-encoded fields.
     */
    public static String FF88FF8D(
            String s1, String s2, String s3, String s4,
            String s5, String s6)
    {
        String packet = "";
        packet += s1;
        packet += s2;
        packet += s3;
        packet += s4;
        packet += s5;
        packet += s6;
        return packet;
    }

    /**
     * Encodes the current local time as 8 bytes (16 lowercase hex digits): year in two bytes, then
     * month, day, hour, minute and second in one byte each, then the weekday flag. Calendar.MONTH
     * is zero-based, hence the +1. A time of 14:05 gives hour "0e" and minute "05".
     */
    public static String FF84()
    {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        String packet="";
        packet += String.format("%04x", year);
        packet += String.format("%02x", month);
        packet += String.format("%02x", day);
        packet += String.format("%02x", hour);
        packet += String.format("%02x", minute);
        packet += String.format("%02x", second);
        packet += getWeekStr(weekDay);
        return packet;
    }
    /**
     * Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Monday to Saturday become 0x01 to
     * 0x20, and Sunday becomes 0x40, the same Monday-first bit order as getWeekList.
     */
    private static String getWeekStr(int dayOfWeek)
    {
        switch(dayOfWeek)
        {
            case 1: return "40";
            case 2: return "01";
            case 3: return "02";
            case 4: return "04";
            case 5: return "08";
            case 6: return "10";
            case 7: return "20";
            default: return "00";
        }
    }
    /**
     * Length-prefixed text: a count byte, then each character code as two hex digits, so "AB"
     * gives "024142". Text longer than 16 characters is replaced by a fixed 32-digit value.
     */
    public static String FF85(String str){
        if (str.length() > 16) {
            String resultHex = "48756E74657220425454203838383838";
            return resultHex;
        }
        int asciiLength = str.length();
        String resultHex = "";
        resultHex += String.format("%02x", asciiLength);
        for (char ch : str.toCharArray())
        {
            resultHex += String.format("%02x", (int) ch);
        }
        return resultHex;
    }
    /**
     * The write-index flag comes first, then the zone fields Z1 to Z4 in order. For example,
     * Manual makes the packet begin with "04".
     */
    public static String FF86FF8B(
            ZoneWIndex index, String Z1W4W3W2W1,
            String Z2W4W3W2W1, String Z3W4W3W2W1, String Z4W4W3W2W1)
    {
        String packet = "";
        packet += getWIndexStr(index);
        packet += Z1W4W3W2W1;
        packet += Z2W4W3W2W1;
        packet += Z3W4W3W2W1;
        packet += Z4W4W3W2W1;
        return packet;
    }
    public enum Timer {StartTime1, StartTime2, StartTime3, StartTime4, RunTime}
    public enum Cycling {StartTime1, EndTime1, StartTime2, EndTime2, RunTime, SoakTime}
    /**
     * Odd gives "00" and even gives "01", the codes the public getOddEvenStr(Context,String) reads
     * back.
     */
    private static String getOddEvenStr(boolean isOdd)
    {
        if(isOdd)
            return "00";
        else
            return "01";
    }

    public static String getOnOffStr(boolean isOn)
    {
        if(isOn)
            return "01";
        else
            return "00";
    }

    /**
     * Timer gives "01" and cycling gives "02", the same codes getWIndexStr uses for WriteTimer and
     * WriteCycling.
     */
    public static String getTimerCyclingStr(boolean isTimer)
    {
        if(isTimer)
            return "01";
        else
            return "02";
    }


}
