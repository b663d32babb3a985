/*
 * Turns raw byte packets from a Bluetooth LE device into a Bundle of typed values. DataReceiver
 * hex-encodes the packet and takes the first byte as the command head. It drops the first two
 * bytes to get the payload, then routes that payload by head to small parsers for passcodes, run
 * minutes, 12-hour clock times, hour-minute-second durations and weekday bitmasks. All results go
 * into one static Bundle shared by every call, so keys from earlier packets stay until clearData
 * runs, and each call returns that same object. A 0x46 packet instead updates the static
 * DeviceVersion string.
 */
package com.gardevo.btt.BLEService;

import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class DataReceivedHandler {

    private static String TAG = "DataReceivedHandler";
    /**
     * Radix for Integer.parseInt, since every field is read from hexadecimal text.
     */
    private static final int TURN_16_CARRY = 16;

    /**
     * Within this class it is set only by the 0x46 branch of DataReceiver and stays empty until
     * such a packet arrives.
     */
    public static String DeviceVersion = "";

    // Command Head Received Key
    public static final String RECEIVE_FCC1_KEY = "fcc1_receiver";
    public static final String RECEIVE_FCC2_KEY = "fcc2_receiver";
    public static final String RECEIVE_FCC3_KEY = "fcc3_receiver";
    public static final String RECEIVE_FCD1_KEY = "fcd1_receiver";
    public static final String RECEIVE_FCD2_HOUR_KEY = "fcd2_hour_receiver";
    public static final String RECEIVE_FCD2_MINUTE_KEY = "fcd2_minute_receiver";
    public static final String RECEIVE_FCD3_TYPE_KEY = "fcd3_type_receiver";
    public static final String RECEIVE_FCD3_DAYS_KEY = "fcd3_days_key";
    public static final String RECEIVE_FCD3_WEEK_KEY = "fcd3_week_receiver";
    public static final String RECEIVE_FCD4_HOUR_KEY = "fcd4_hour_receiver";
    public static final String RECEIVE_FCD4_MINUTE_KEY = "fcd4_minute_receiver";
    public static final String RECEIVE_FCD4_AMPM_KEY = "fcd4_am_pm_receiver";
    public static final String RECEIVE_FCD5_HOUR_KEY = "fcd5_hour_receiver";
    public static final String RECEIVE_FCD5_MINUTE_KEY = "fcd5_minute_receiver";
    public static final String RECEIVE_FCD5_AMPM_KEY = "fcd5_am_pm_receiver";
    public static final String RECEIVE_FCD6_KEY = "fcd6_receiver";
    public static final String RECEIVE_FCD9_STATUS_KEY = "fcd9_status_receiver";
    public static final String RECEIVE_FCD9_KEY = "fcd9_receiver";

    public static final String RECEIVE_FCE1_KEY = "fce1_receiver";
    public static final String RECEIVE_FCE2_HOUR_KEY = "fce2_hour_receiver";
    public static final String RECEIVE_FCE2_MINUTE_KEY = "fce2_minute_receiver";
    public static final String RECEIVE_FCE2_AMPM_KEY = "fce2_am_pm_receiver";
    public static final String RECEIVE_FCE3_HOUR_KEY = "fce3_hour_receiver";
    public static final String RECEIVE_FCE3_MINUTE_KEY = "fce3_minute_receiver";
    public static final String RECEIVE_FCE3_AMPM_KEY = "fce3_am_pm_receiver";
    public static final String RECEIVE_FCE4_HOUR_KEY = "fce4_hour_receiver";
    public static final String RECEIVE_FCE4_MINUTE_KEY = "fce4_minute_receiver";
    public static final String RECEIVE_FCE4_AMPM_KEY = "fce4_am_pm_receiver";
    public static final String RECEIVE_FCE5_HOUR_KEY = "fce5_hour_receiver";
    public static final String RECEIVE_FCE5_MINUTE_KEY = "fce5_minute_receiver";
    public static final String RECEIVE_FCE5_AMPM_KEY = "fce5_am_pm_receiver";
    public static final String RECEIVE_FCE6_HOUR_KEY = "fce6_hour_receiver";
    public static final String RECEIVE_FCE6_MINUTE_KEY = "fce6_minute_receiver";
    public static final String RECEIVE_FCE6_SECOND_KEY = "fce6_second_receiver";
    public static final String RECEIVE_FCE7_HOUR_KEY = "fce7_hour_receiver";
    public static final String RECEIVE_FCE7_MINUTE_KEY = "fce7_minute_receiver";
    public static final String RECEIVE_FCE7_SECOND_KEY = "fce7_second_receiver";
    public static final String RECEIVE_FCE8_KEY = "fce8_receiver";

    public static final String RECEIVE_FCEB_STATUS_KEY = "fceb_status_receiver";
    public static final String RECEIVE_FCEB_KEY = "fceb_receiver";

    public static final String RECEIVE_BATTERY_KEY = "battery_receiver";

    public static final String COMMAND_HEAD_KEY = "commandHead";
    public static final String RECEIVE_HEX_STRING = "hex_string_receiver";

    // weekdays and weekend status
    public static final int UN_CHOOSE_WEEK = 222;
    /**
     * Per-day markers in the lists WeekReceiver builds: CHOOSE_WEEK for a set bit, UN_CHOOSE_WEEK
     * for a clear bit or padding.
     */
    public static final int CHOOSE_WEEK = 111;


    /**
     * Never replaced, only added to or cleared, so every Bundle DataReceiver returns is this same
     * object, still holding keys from earlier packets unless clearData ran in between.
     */
    private static Bundle arg = new Bundle();

    /**
     * Returns null for null data; otherwise writes into the shared arg and returns it.
     */
    public static Bundle DataReceiver(byte[] data, String strDeviceAdress) {
        if(data == null) {
            return null;
        }
        // Convert the received bytes into a hex string

        int data_count = data.length;
        String hexString = "";
        String commandHead = "";
        String hexReceive = "";

        for(int i = 0; i < data_count; i++) {
            // Two lowercase hex digits per byte, so byte n occupies characters 2n and 2n+1 of
            // hexString.
            hexString += String.format("%02x", data[i]);
        }

        // Needs at least one byte, because substring(0, 2) throws on an empty string.
        String head = hexString.substring(0, 2);

        // More than four characters means three or more bytes; the payload starts at character 4,
        // so the second byte is skipped. For example, "6200005a" gives head "62" and payload
        // "005a".
        if(hexString.length() > 4) {
            hexReceive = hexString.substring(4, hexString.length());
            commandHead = head;
        } else {
            // Short packets carry only the battery value; command head stays empty
            Log.e(TAG, "DataReceiver: HexString lower than 4 character");
            // A one- or two-byte packet is read whole as one number, e.g. "64" gives battery 100.
            arg.putInt(RECEIVE_BATTERY_KEY, BatteryReceiver(hexString));
        }

        // Written on every non-null call whatever the head, replacing the values from the previous
        // packet.
        arg.putString(RECEIVE_HEX_STRING, hexString);
        arg.putString(COMMAND_HEAD_KEY, commandHead);
        arg.putString("DEVICE_ADDRESS", strDeviceAdress);

        // With an empty head (short packets) or an unknown head, no case matches and only the keys
        // above, plus the battery value, change.
        switch (commandHead) {
            // Firmware revision
            case "46": // 0x46

                String version;
                try {
                    // The whole packet is decoded, head included, so the text starts with the
                    // character of byte 0x46, which is 'F' in UTF-8.
                    version = new String(data, "UTF-8");
                    // This exact text maps to a fixed label; any other text becomes the version as
                    // it stands.
                    if (version.equals("Firmware Revision")) {
                        DeviceVersion = "Version 1.0";
                    } else {
                        DeviceVersion = version;
                    }
                    Log.e(TAG, "DeviceVersion = " + DeviceVersion);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            // FCC
            case "51": // 0x51
                // For example, payload "313233" gives "123".
                arg.putString(RECEIVE_FCC1_KEY, PasscodeReceiver(hexReceive));
                break;
            case "52": // 0x52
                arg.putString(RECEIVE_FCC2_KEY, hexReceive);
                break;
            case "53": // 0x53
                arg.putString(RECEIVE_FCC3_KEY, hexReceive);
                break;

            // FCD
            case "61": // 0x61
                arg.putString(RECEIVE_FCD1_KEY, hexReceive);
                break;
            case "62": // 0x62
                int run_minutes = RunTimeReceiver(hexReceive);
                // Integer division already truncates. For example, payload "005a" is 90 minutes,
                // stored as hour 1 and minute 30.
                int run_hour = (int) Math.floor(run_minutes/60);

                arg.putInt(RECEIVE_FCD2_HOUR_KEY, run_hour);
                arg.putInt(RECEIVE_FCD2_MINUTE_KEY, run_minutes%60);
                break;
            case "63": // 0x63

                // The first payload byte is kept as hex text, the second is a day count, and the
                // rest is a weekday bitmask; typeWeek 4 makes WeekReceiver skip those first four
                // characters. For example, "010341" gives type "01", days 3 and mask 0x41, which
                // yields 111 at positions 0 and 6 and 222 between them.
                String fcd3_type = hexReceive.substring(0, 2);
                int days_waterRun = Integer.parseInt(hexReceive.substring(2, 4), 16);
                int typeWeek = 4;
                ArrayList<Integer> weekStatus = WeekReceiver(hexReceive, typeWeek);

                arg.putString(RECEIVE_FCD3_TYPE_KEY, fcd3_type);
                arg.putInt(RECEIVE_FCD3_DAYS_KEY, days_waterRun);
                arg.putIntegerArrayList(RECEIVE_FCD3_WEEK_KEY, weekStatus);
                break;
            case "64": // 0x64
                int[] fcd4Result = StartTimeTypeReceiver(hexReceive);
                arg.putInt(RECEIVE_FCD4_HOUR_KEY, fcd4Result[0]);
                arg.putInt(RECEIVE_FCD4_MINUTE_KEY, fcd4Result[1]);
                arg.putInt(RECEIVE_FCD4_AMPM_KEY, fcd4Result[2]);
                break;
            case "65": // 0x65
                // "ffff" means the time is off and is checked before parsing, because
                // StartTimeTypeReceiver would turn hour 0xff into 243 PM. In that case 255 is
                // stored for hour and minute, and the AM/PM key is not written, so it keeps any
                // value an earlier packet left.
                if (!hexReceive.equals("ffff")) {
                    int[] fcd5Result = StartTimeTypeReceiver(hexReceive);
                    arg.putInt(RECEIVE_FCD5_HOUR_KEY, fcd5Result[0]);
                    arg.putInt(RECEIVE_FCD5_MINUTE_KEY, fcd5Result[1]);
                    arg.putInt(RECEIVE_FCD5_AMPM_KEY, fcd5Result[2]);
                } else {
                    arg.putInt(RECEIVE_FCD5_HOUR_KEY, 255);
                    arg.putInt(RECEIVE_FCD5_MINUTE_KEY, 255);
                    Log.e(TAG, "DataReceiver: Start time two OFF");
                }
                break;
            case "66": // 0x66
                // The whole payload is read as one number, so it must fit in a signed int (at most
                // eight hex digits, below 0x80000000), or parseInt throws NumberFormatException.
                arg.putInt(RECEIVE_FCD6_KEY, Integer.parseInt(hexReceive, 16));
                break;
            case "69": // 0x69
                // Both branches store the same first payload byte, so the status text is kept as
                // it stands. The value comes from the remaining characters, so the payload needs
                // at least two bytes or parseInt receives an empty string and throws.
                if (hexReceive.substring(0, 2).equals("01")) {
                    arg.putString(RECEIVE_FCD9_STATUS_KEY, hexReceive.substring(0, 2));
                } else {
                    arg.putString(RECEIVE_FCD9_STATUS_KEY, hexReceive.substring(0, 2));
                }
                arg.putInt(RECEIVE_FCD9_KEY, Integer.parseInt(hexReceive.substring(2, hexReceive.length()), 16));
                break;

            // FCE
            case "71": // 0x71
                arg.putString(RECEIVE_FCE1_KEY, hexReceive);
                break;
            case "72": // 0x72
                // Unlike 0x74 and 0x75, this case and 0x73 have no "ffff" check, so that payload
                // would decode as hour 243 PM, minute 255.
                int[] fce2Result = StartTimeTypeReceiver(hexReceive);
                arg.putInt(RECEIVE_FCE2_HOUR_KEY, fce2Result[0]);
                arg.putInt(RECEIVE_FCE2_MINUTE_KEY, fce2Result[1]);
                arg.putInt(RECEIVE_FCE2_AMPM_KEY, fce2Result[2]);
                break;
            case "73": // 0x73
                int[] fce3Result = StartTimeTypeReceiver(hexReceive);
                arg.putInt(RECEIVE_FCE3_HOUR_KEY, fce3Result[0]);
                arg.putInt(RECEIVE_FCE3_MINUTE_KEY, fce3Result[1]);
                arg.putInt(RECEIVE_FCE3_AMPM_KEY, fce3Result[2]);
                break;
            case "74": // 0x74
                if (!hexReceive.equals("ffff")) {
                    int[] fce4Result = StartTimeTypeReceiver(hexReceive);
                    arg.putInt(RECEIVE_FCE4_HOUR_KEY, fce4Result[0]);
                    arg.putInt(RECEIVE_FCE4_MINUTE_KEY, fce4Result[1]);
                    arg.putInt(RECEIVE_FCE4_AMPM_KEY, fce4Result[2]);
                } else {
                    arg.putInt(RECEIVE_FCE4_HOUR_KEY, 255);
                    arg.putInt(RECEIVE_FCE4_MINUTE_KEY, 255);
                    Log.e(TAG, "DataReceiver: Start time two OFF");
                }
                break;
            case "75": // 0x75
                if (!hexReceive.equals("ffff")) {
                    int[] fce5Result = StartTimeTypeReceiver(hexReceive);
                    arg.putInt(RECEIVE_FCE5_HOUR_KEY, fce5Result[0]);
                    arg.putInt(RECEIVE_FCE5_MINUTE_KEY, fce5Result[1]);
                    arg.putInt(RECEIVE_FCE5_AMPM_KEY, fce5Result[2]);
                } else {
                    arg.putInt(RECEIVE_FCE5_HOUR_KEY, 255);
                    arg.putInt(RECEIVE_FCE5_MINUTE_KEY, 255);
                    Log.e(TAG, "DataReceiver: end time two OFF");
                }
                break;
            case "76": // 0x76
                // For example, payload "011e0f" gives hour 1, minute 30, second 15.
                int[] fce6Result = SoakTimeTypeReceiver(hexReceive);
                arg.putInt(RECEIVE_FCE6_HOUR_KEY, fce6Result[0]);
                arg.putInt(RECEIVE_FCE6_MINUTE_KEY, fce6Result[1]);
                arg.putInt(RECEIVE_FCE6_SECOND_KEY, fce6Result[2]);
                break;
            case "77": // 0x77
                int[] fce7Result = SoakTimeTypeReceiver(hexReceive);
                arg.putInt(RECEIVE_FCE7_HOUR_KEY, fce7Result[0]);
                arg.putInt(RECEIVE_FCE7_MINUTE_KEY, fce7Result[1]);
                arg.putInt(RECEIVE_FCE7_SECOND_KEY, fce7Result[2]);
                break;
            case "78": // 0x78
                // Stop week, don't need 4 digits place
                int no4CompensatorMode = 0;
                // With offset 0, the whole payload is the bitmask.
                ArrayList<Integer> stopWeekStatus = WeekReceiver(hexReceive, no4CompensatorMode);
                arg.putIntegerArrayList(RECEIVE_FCE8_KEY, stopWeekStatus);
                break;

            case "7b": // 0x7b
                // Same layout as 0x69: the first byte is stored as status text, and the remaining
                // bytes are read as one number.
                if (hexReceive.substring(0, 2).equals("01")) {
                    arg.putString(RECEIVE_FCEB_STATUS_KEY, hexReceive.substring(0, 2));
                } else {
                    arg.putString(RECEIVE_FCEB_STATUS_KEY, hexReceive.substring(0, 2));
                }
                arg.putInt(RECEIVE_FCEB_KEY, Integer.parseInt(hexReceive.substring(2, hexReceive.length()), 16));
                break;
        }
        if(arg.size() == 0) {
            Log.e(TAG, "DataReceiver: No Data In Arguments");
            return null;
        }
        return arg;
    }

    // Return the battery value given by the device
    private static int BatteryReceiver(String hexString) {
        return Integer.parseInt(hexString, TURN_16_CARRY);
    }

    /**
     * Keeps the second hex digit of each byte (its low nibble), which for ASCII digits 0x30 to
     * 0x39 is the digit itself. For example, "313233" gives "123", while a byte such as 0x41 gives
     * "1". It expects an even length, since an odd one makes the last charAt run past the end.
     */
    public static String PasscodeReceiver(String hexString) {
        String ascii = "";

        for(int i = 1; i <= hexString.length(); i+=2) {
            ascii += hexString.charAt(i);
        }

        return ascii;
    }

    /**
     * The payload is the total run time in minutes; DataReceiver splits it into hours and minutes.
     */
    private static int RunTimeReceiver(String hexString) {

        return Integer.parseInt(hexString, TURN_16_CARRY);
    }


    /**
     * Skips extension_value hex characters, parses the rest as a bitmask and returns one marker
     * per bit, lowest bit first.
     */
    private static ArrayList<Integer> WeekReceiver(String data, int extension_value) {
        ArrayList<Integer> isWeekday = new ArrayList<>();
        String weekBinary = data.substring(extension_value, data.length());
        int numberWeekValue = Integer.parseInt(weekBinary, TURN_16_CARRY);

        // Left-padded with spaces to 7 places, read from the lowest bit
        weekBinary = String.format("%7s", Integer.toBinaryString(numberWeekValue));
        for(int i = weekBinary.length() - 1; i >= 0 ; i--) {

            if(String.valueOf(weekBinary.charAt(i)).equals("1")) {
                isWeekday.add(CHOOSE_WEEK);
            } else {
                isWeekday.add(UN_CHOOSE_WEEK);
            }

        }

        return isWeekday;
    }


    // AM PM Type Receiver => Adjust to 12 Hours
    private static int[] StartTimeTypeReceiver(String hexString) {
        // Empty input yields 0, 0, 0 as is, without the midnight-to-12 shift.
        int[] result = {0, 0, 0};
        if (hexString.equals("")) {
            return result;
        }
        // The first byte is a 24-hour hour and the rest is minutes. For example, "0e1e" (14:30)
        // gives 2, 30, 1 (PM); "0c00" gives 12, 0, 1; and "001e" gives 12, 30, 0 (AM). Values are
        // not range-checked.
        int hour = Integer.parseInt(hexString.substring(0, 2), TURN_16_CARRY);
        int minute = Integer.parseInt(hexString.substring(2, hexString.length()), TURN_16_CARRY);

        int int_hour = hour;
        int int_minute = minute;

        int am_pm_type = 0;

        if (int_hour >= 12) {
            am_pm_type = 1;

            if (int_hour == 12) {
                int_hour = 12;
            } else {
                int_hour -= 12;
            }

        } else if (int_hour == 0) {
            // Midnight is shown as 12 AM
            int_hour = 12;
            am_pm_type = 0;
        } else {
            int_hour = hour;
            Log.e(TAG, "am pm type < 12 and != 0 ");
        }

        result[0] = int_hour;
        result[1] = int_minute;
        result[2] = am_pm_type;

        return result;
    }

    // hour, minute, second
    private static int[] SoakTimeTypeReceiver(String hexString) {
        int[] result = {0, 0, 0};
        // Needs three bytes: with only two, the seconds substring is empty and parseInt throws
        // NumberFormatException. The values are not range-checked.
        int hour = Integer.parseInt(hexString.substring(0, 2), TURN_16_CARRY);
        int minute = Integer.parseInt(hexString.substring(2, 4), TURN_16_CARRY);
        int second = Integer.parseInt(hexString.substring(4, hexString.length()), TURN_16_CARRY);
        result[0] = hour;
        result[1] = minute;
        result[2] = second;
        return result;
    }



    /**
     * Call this between packets to drop keys left in the shared bundle; the clear is also visible
     * through any Bundle reference returned earlier.
     */
    public static void clearData() {
        arg.clear();
    }


}
