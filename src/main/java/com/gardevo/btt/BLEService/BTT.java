/*
 * Turns setting values into short byte commands, each tied to one of the four-character key
 * strings declared below. A builder method named after a key formats its arguments as a hex
 * string, one byte per two characters. getCommand then looks up that key's header byte, total
 * length and data length in three switch tables, checks that the hex string has exactly the data
 * length, and returns header, data length and body bytes in that order. The builders need no prior
 * calls and share no mutable state, so they can be called in any order.
 */
package com.gardevo.btt.BLEService;

import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class BTT {

    private static final String TAG = "BTT";
    /**
     * Key strings passed to getCommand; only those with cases in the three lookup tables give a
     * command, and FCC0 has none, so getCommand returns null for it.
     */
    public static final String FCC0 = "FCC0";
    public static final String FCC1 = "FCC1";
    public static final String FCC2 = "FCC2";
    public static final String FCC3 = "FCC3";
    public static final String FCC4 = "FCC4";

    public static final String FCD1 = "FCD1";
    public static final String FCD2 = "FCD2";
    public static final String FCD3 = "FCD3";
    public static final String FCD4 = "FCD4";
    public static final String FCD5 = "FCD5";
    public static final String FCD6 = "FCD6";
    public static final String FCD7 = "FCD7";
    public static final String FCD8 = "FCD8";
    public static final String FCD9 = "FCD9";

    public static final String FCE1 = "FCE1";
    public static final String FCE2 = "FCE2";
    public static final String FCE3 = "FCE3";
    public static final String FCE4 = "FCE4";
    public static final String FCE5 = "FCE5";
    public static final String FCE6 = "FCE6";
    public static final String FCE7 = "FCE7";
    public static final String FCE8 = "FCE8";
    public static final String FCE9 = "FCE9";

    public static final String FCEA = "FCEA";
    public static final String FCEB = "FCEB";

    /**
     * None of these four keys appears in the lookup tables, so passing them to getCommand logs an
     * error and returns null.
     */
    public static final String DEVICE_VERSION_180A = "180A";
    public static final String BATTERY_180F = "180F";
    public static final String DEVICE_VERSION_2A26 = "2A26";
    public static final String BATTERY_2A19 = "2A19";

    /**
     * Like the group above, these two keys have no table entries and give null from getCommand.
     */
    public static final String FCF1 = "FCF1";
    public static final String FCF2 = "FCF2";


    /**
     * Header byte placed at index 0 of a command; any key not listed returns 0x00, which
     * getCommand reads as an unsupported key.
     */
    private static byte getCommandHeader(String uuidString) {
        switch (uuidString) {
            case FCC1:
                return 0x51;
            case FCC2:
                return 0x52;
            case FCC3:
                return 0x53;
            case FCC4:
                return 0x54;
            case FCD1:
                return 0x61;
            case FCD2:
                return 0x62;
            case FCD3:
                return 0x63;
            case FCD4:
                return 0x64;
            case FCD5:
                return 0x65;
            case FCD6:
                return 0x66;
            case FCD7:
                return 0x67;
            case FCD8:
                return 0x68;
            case FCD9:
                return 0x69;
            case FCE1:
                return 0x71;
            case FCE2:
                return 0x72;
            case FCE3:
                return 0x73;
            case FCE4:
                return 0x74;
            case FCE5:
                return 0x75;
            case FCE6:
                return 0x76;
            case FCE7:
                return 0x77;
            case FCE8:
                return 0x78;
            case FCE9:
                return 0x79;
            case FCEA:
                return 0x7A;
            case FCEB:
                return 0x7B;
            default:
                return 0x00;
        }
    }

    // include 2 byte header & length,用来完成一条有效的write指令
    private static byte getCommandLength(String uuidString) {
        // Total command size including the header and data-length bytes, so every value here is
        // the matching getDataLength value plus two, e.g. FCC1 is 6 = 2 + 4 and FCD3 is 5 = 2 + 3.
        switch (uuidString) {
            case FCC1:
                return 0x06;
            case FCC2:
                return 0x03;
            case FCC3:
                return 0x03;
            case FCC4:
                return 0x06;
            case FCD1:
                return 0x03;
            case FCD2:
                return 0x04;
            case FCD3:
                return 0x05;
            case FCD4:
                return 0x04;
            case FCD5:
                return 0x04;
            case FCD6:
                return 0x03;
            case FCD7:
                return 0x03;
            case FCD8:
                return 0x03;
            case FCD9:
                return 0x05;
            case FCE1:
                return 0x03;
            case FCE2:
                return 0x04;
            case FCE3:
                return 0x04;
            case FCE4:
                return 0x04;
            case FCE5:
                return 0x04;
            case FCE6:
                return 0x05;
            case FCE7:
                return 0x05;
            case FCE8:
                return 0x03;
            case FCE9:
                return 0x03;
            case FCEA:
                return 0x03;
            case FCEB:
                return 0x05;
            default:
                return 0x00;
        }
    }

    // 有效数据长度
    private static byte getDataLength(String uuidString) {
        // Value written into byte 1 of the command; getCommand checks the body against
        // getCommandLength minus two rather than against this value, so both tables must agree
        // when a key is added.
        switch (uuidString) {
            case FCC1:
                return 0x04;
            case FCC2:
                return 0x01;
            case FCC3:
                return 0x01;
            case FCC4:
                return 0x04;
            case FCD1:
                return 0x01;
            case FCD2:
                return 0x02;
            case FCD3:
                return 0x03;
            case FCD4:
                return 0x02;
            case FCD5:
                return 0x02;
            case FCD6:
                return 0x01;
            case FCD7:
                return 0x01;
            case FCD8:
                return 0x01;
            case FCD9:
                return 0x03;
            case FCE1:
                return 0x01;
            case FCE2:
                return 0x02;
            case FCE3:
                return 0x02;
            case FCE4:
                return 0x02;
            case FCE5:
                return 0x02;
            case FCE6:
                return 0x03;
            case FCE7:
                return 0x03;
            case FCE8:
                return 0x01;
            case FCE9:
                return 0x01;
            case FCEA:
                return 0x01;
            case FCEB:
                return 0x03;
            default:
                return 0x00;
        }
    }

    /**
     * Converts each pair of hex characters to one byte, high digit first; a null string gives null
     * and a trailing odd character is ignored because the array size rounds down.
     */
    static public byte[] hexToBytes(String hexString) {
        if (hexString == null)
            return null;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[hexChars.length / 2];
        for (int i = 0; i < d.length; i++) {
            int pos = i * 2;
            // The high digit is shifted into the upper nibble and ORed with the low digit, e.g.
            // "A5" gives (byte) 0xA0 | 0x05 = 0xA5, stored as -91 in Java's signed byte.
            d[i] = (byte) ((((byte) (Character.digit(hexChars[pos], 16) << 4))) | (Character.digit(hexChars[pos + 1], 16)));
            if (((int) d[i]) > 127)
                d[i] = (byte) (((int) d[i]) - 256);
        }
        return d;
    }

    /**
     * Masking with 0xFF stops a negative byte from sign-extending, so -91 becomes 165 and splits
     * into the characters 'A' and '5'.
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        int v;
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Appends each character's code as uppercase hex through the %H conversion, e.g. "A" gives
     * "41".
     */
    private static String readableToHex(String readable) {
        char[] temp = readable.toCharArray();
        String hexString = "";
        for (char c : temp) {
            hexString += String.format("%2H", c);
        }
        return hexString;
    }

    private static final boolean DEBUG = true;

    /**
     * Returns the full command array, or null after logging when the key is unknown, the hex
     * string is null or of odd length, or its byte count differs from the key's data length.
     */
    public static byte[] getCommand(String UUID, String hexString) {
        byte header = getCommandHeader(UUID);
        byte length = getCommandLength(UUID);
        byte dataLength = getDataLength(UUID);
        // Key lookup is checked first because a zero length would otherwise allocate an empty
        // array and the body check below would reject every input for a less useful reason.
        if (header == 0x00 || length == 0x00) {
            Log.e(TAG, "header or length 0x00");
            return null;
        }

        // Parity is checked before conversion, so hexToBytes never receives null here and never
        // silently drops a half byte.
        if (hexString == null || hexString.length() % 2 != 0) {
            Log.e(TAG, "hexString null or length%2 != 0");
            return null;
        }

        // Layout is header at index 0, data length at index 1 and the body from index 2 onward.
        byte[] command = new byte[length];
        command[0] = header;
        command[1] = dataLength;

        byte[] body = hexToBytes(hexString);
        // E.g. key FCD2 with "0050": length 4, body two bytes, so the result is {0x62, 0x02, 0x00,
        // 0x50}; a builder value too wide for its field gives a longer string and fails here.
        if (body.length != length - 0x02) {
            Log.e(TAG, "body length invalid.");
            return null;
        }

        System.arraycopy(body, 0, command, 2, body.length);

        return command;
    }

    /**
     * Writes each digit character as one byte, "0" plus its numeric value in hex, so "1234" gives
     * "01020304"; FCC1's four-byte body therefore needs exactly four digits.
     */
    public static String FCC1(String password) {
        int passwordIntArray[] = new int[password.length()];
        String passwordHexArray[] = new String[password.length()];
        String passwordHex = "";
        for (int i = 0; i < password.length(); i++) {
            passwordIntArray[i] = Character.getNumericValue(password.charAt(i));
            passwordHexArray[i] = Integer.toHexString(passwordIntArray[i]);
            passwordHex += "0" + passwordHexArray[i];
        }
        String Total = passwordHex;
        return Total;
    }

    /**
     * Only 0 and 1 are encoded, as "00" and "01"; any other value returns null, which getCommand
     * rejects.
     */
    public static String FCC3(int t) {
        String prevalentInstruction;
        String Total;
        if (t == 0) {
            prevalentInstruction = "00";
            Total = prevalentInstruction;
            return Total;
        } else if (t == 1) {
            prevalentInstruction = "01";
            Total = prevalentInstruction;
            return Total;
        } else {
            return null;
        }
    }
    /**
     * Encodes the current local time as hour, minute, second and a weekday bit, four bytes to
     * match FCC4's data length; e.g. Monday 14:05:09 gives "0e050901".
     */
    public static String FCC4() {
        Calendar cal = Calendar.getInstance();
        int DOW = cal.get(Calendar.DAY_OF_WEEK);
        int W = DOW;
        String W2;
        // The weekday maps to a single bit, Monday 0x01 up to Saturday 0x20, with Sunday as the
        // highest bit 0x40 although Calendar counts it first.
        switch (W) {
//Calendar.MONDAY is 2, Calendar.TUESDAY is 3，星期一依次类推。
//Calendar.SUNDAY is 1,作为星期天
            case 1:
                W2 = "40";  //星期日表示 0x40
                break;
            case 2:
                W2 = "01"; //星期一表示 0x01
                break;
            case 3:
                W2 = "02";//星期二表示0x02
                break;
            case 4:
                W2 = "04";//星期三表示 0x04
                break;
            case 5:
                W2 = "08";//星期四表示0x08
                break;
            case 6:
                W2 = "10";//星期五表示0x10
                break;
            case 7:
                W2 = "20";//星期六表示0x20
                break;
            default:
                W2 = "01";
                break;
        }
        // Each field uses lowercase two-digit hex, which suffices because hour, minute and second
        // stay below 0x3C.
        int Hour = cal.get(Calendar.HOUR_OF_DAY);
        String Hour2 = String.format("%02x", Hour);
        int Minute = cal.get(Calendar.MINUTE);
        String Minute2 = String.format("%02x", Minute);
        int Second = cal.get(Calendar.SECOND);
        String Second2 = String.format("%02x", Second);
        String Total = Hour2 + Minute2 + Second2 + W2;
        return Total;
    }

    /**
     * E.g. hour 1, minute 20 gives 80 minutes, so "0050"; totals above 0xFFFF would give more than
     * four digits and getCommand would reject the body.
     */
    public static String FCD2(int hour, int minute) {
        // total minutes as a 4-digit hex value
        String Total = String.format("%04x", hour * 60 + minute);
        return Total;
    }
    /**
     * Builds three bytes: the autoDND flag, the minutes value, then a weekday bitmask.
     */
    public static String FCD3(List<Boolean> ifEnable, boolean autoDND, int minutes) {
        String autoDNDs;
        int weekCount = 0;
        if (ifEnable == null) {
        } else {
            // Element i sets bit i (1 << i), so [true, false, true] gives 1 + 4 = 5, "05"; entries
            // past index 6 are ignored, a null list gives 0, and a null element throws
            // NullPointerException on unboxing.
            for (int i = 0; i < ifEnable.size(); i++) {
                switch (i) {
                    case 0:
                        if (ifEnable.get(0)) {
                            weekCount += 1;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 1:
                        if (ifEnable.get(1)) {
                            weekCount += 2;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 2:
                        if (ifEnable.get(2)) {
                            weekCount += 4;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 3:
                        if (ifEnable.get(3)) {
                            weekCount += 8;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 4:
                        if (ifEnable.get(4)) {
                            weekCount += 16;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 5:
                        if (ifEnable.get(5)) {
                            weekCount += 32;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 6:
                        if (ifEnable.get(6)) {
                            weekCount += 64;
                        } else {
                            weekCount += 0;
                        }
                        break;
                }
            }
        }
        if (autoDND) {
            autoDNDs = "01";
        } else {
            autoDNDs = "00";
        }
        // The minutes value takes one byte, so values above 255 or below 0 format to more than two
        // digits and make getCommand return null.
        String wekEnable = String.format("%02x", minutes);
        String wekCounts = String.format("%02x", weekCount);
        String Total = autoDNDs + wekEnable + wekCounts;
        return Total;
    }

    /**
     * Two one-byte fields, timeOut first and disconnectDelay second, each valid only from 0 to
     * 255.
     */
    public static String FCD4(int timeOut, int disconnectDelay) {
        String timeOut2 = String.format("%02x", timeOut);
        String timeOut3 = String.format("%02x", disconnectDelay);
        String Total = timeOut2 + timeOut3;
        return Total;
    }
    /**
     * With Once set, the two start and end bytes are both 0xFF whatever times are passed;
     * otherwise each time is one byte.
     */
    public static String FCD5(int startTime, int endTime, boolean Once) {
        String Total = null;
        if (Once) {
            Total = "ffff";
        } else {
            String startTime2 = String.format("%02x", startTime);
            String endTime2 = String.format("%02x", endTime);
            Total = startTime2 + endTime2;
        }
        return Total;
    }

    /**
     * Single byte interval, so only 0 to 255 fit FCD6's one-byte body.
     */
    public static String FCD6(int interval) {
        String interval2 = String.format("%02x", interval);
        String Total = interval2;
        return Total;
    }
    /**
     * Fixed one-byte body with no arguments; FCD8 below differs only in its constant.
     */
    public static String FCD7() {
        String Total = "55";
        return Total;
    }
    public static String FCD8() {
        String Total = "A5";
        return Total;
    }
    /**
     * A flag byte followed by a two-byte step count, e.g. true and 10000 give "012710".
     */
    public static String FCD9(boolean DND, int steps) {
        String DND3;
        DND3 = DND == true ? "01" : "00";
        String steps2 = String.format("%04x", steps);
        String Total = DND3 + steps2;
        return Total;
    }
    /**
     * Start then end, each one byte, matching FCE2's two-byte body.
     */
    public static String FCE2(int startTime, int endTime) {
        String startTime2 = String.format("%02x", startTime);
        String endTime2 = String.format("%02x", endTime);
        String Total = startTime2 + endTime2;
        return Total;
    }
    /**
     * Order is maximum first, then minimum, one byte each.
     */
    public static String FCE3(int maxHeart, int minHeart) {
        String maxHeart2 = String.format("%02x", maxHeart);
        String minHeart2 = String.format("%02x", minHeart);
        String Total = maxHeart2 + minHeart2;
        return Total;
    }
    /**
     * Same encoding as FCD5: Once forces "ffff", otherwise start and end bytes.
     */
    public static String FCE4(int startTime, int endTime, boolean Once) {
        String Total = null;
        if (Once) {
            Total = "ffff";
        } else {
            String startTime2 = String.format("%02x", startTime);
            String endTime2 = String.format("%02x", endTime);
            Total = startTime2 + endTime2;
        }
        return Total;
    }
    /**
     * Identical encoding to FCE4, used with the FCE5 key and its own header byte.
     */
    public static String FCE5(int startTime, int endTime, boolean Once) {
        String Total = null;
        if (Once) {
            Total = "ffff";
        } else {
            String startTime2 = String.format("%02x", startTime);
            String endTime2 = String.format("%02x", endTime);
            Total = startTime2 + endTime2;
        }
        return Total;
    }
    /**
     * Three one-byte fields in the order interval, high, low; FCE7 below uses the same layout.
     */
    public static String FCE6(int interval, int highHeart, int lowHeart) {
        String interval2 = String.format("%02x", interval);
        String highHeart2 = String.format("%02x", highHeart);
        String lowHeart2 = String.format("%02x", lowHeart);
        String Total = interval2 + highHeart2 + lowHeart2;
        return Total;
    }
    /**
     * Same three-byte layout as FCE6: interval first, then the high and low bounds.
     */
    public static String FCE7(int interval, int highBld, int lowBld) {
        String interval2 = String.format("%02x", interval);
        String highBld2 = String.format("%02x", highBld);
        String lowBld2 = String.format("%02x", lowBld);
        String Total = interval2 + highBld2 + lowBld2;
        return Total;
    }
    /**
     * Same weekday bitmask as in FCD3, element i setting bit i, returned alone as one byte.
     */
    public static String FCE8(List<Boolean> heartRateEnable) {
        int weekCount = 0;
        if (heartRateEnable == null) {
        } else {
            for (int i = 0; i < heartRateEnable.size(); i++) {
                switch (i) {
                    case 0:
                        if (heartRateEnable.get(0)) {
                            weekCount += 1;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 1:
                        if (heartRateEnable.get(1)) {
                            weekCount += 2;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 2:
                        if (heartRateEnable.get(2)) {
                            weekCount += 4;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 3:
                        if (heartRateEnable.get(3)) {
                            weekCount += 8;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 4:
                        if (heartRateEnable.get(4)) {
                            weekCount += 16;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 5:
                        if (heartRateEnable.get(5)) {
                            weekCount += 32;
                        } else {
                            weekCount += 0;
                        }
                        break;
                    case 6:
                        if (heartRateEnable.get(6)) {
                            weekCount += 64;
                        } else {
                            weekCount += 0;
                        }
                        break;
                }
            }
        }
        String weekCount2 = String.format("%02x", weekCount);
        String Total = weekCount2;
        return Total;
    }

    /**
     * Fixed one-byte body with no arguments; FCEA below follows the same pattern.
     */
    public static String FCE9() {
        String Total = "55";
        return Total;
    }

    /**
     * Fixed one-byte body like FCE9, differing only in its constant.
     */
    public static String FCEA() {
        String Total = "A5";
        return Total;
    }

    /**
     * A flag byte then a two-byte time value, e.g. false and 300 give "00012c"; values above
     * 0xFFFF make the body too long.
     */
    public static String FCEB(boolean measureOnce, int bldTime) {
        String measureOnce2;
        measureOnce2 = measureOnce == true ? "01" : "00";
        String bldTime2 = String.format("%04x", bldTime);
        String Total = measureOnce2 + bldTime2;
        return Total;
    }


}
