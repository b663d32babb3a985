/*
 * Turns raw values from a two-zone BLE device into an Android Bundle keyed by the KEY_ constants,
 * and stores selected payloads through DBHandler. DataReceiver is the entry point. It hex-encodes
 * the bytes, tags the bundle with the characteristic id, device address and hex text, then
 * switches on the id to pick a fixed-offset parser. Most parsers walk the hex string with a
 * running index, two characters per byte, and write slices or decoded numbers into the bundle they
 * were given before returning that same bundle. The remaining static helpers decode parts of the
 * FF86/FF8B layout and its five-byte timer or cycling blocks from stored hex text.
 */
package com.gardevo.btt.BLEService;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.gardevo.btt.Common;
import com.gardevo.btt.SQLite.DBHandler;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DataReceviedHandlerBTT2
{
    /**
     * Used as the log tag for every Log.e call in this class.
     */
    private static String TAG = "DataReceviedHandlerBTT2";
    private static final boolean DEBUG = false;

    /**
     * Bundle keys whose values equal their own names, so writers and readers of the bundle must
     * agree on these strings; the keys below are filled by receiveFF82, receiveFF83 and
     * receiveFF85.
     */
    public static final String KEY_CHAR_UUID = "KEY_CHAR_UUID";
    public static final String KEY_SYSTEM = "KEY_SYSTEM";
    public static final String KEY_SUSPEND_WATERING = "KEY_SUSPEND_WATERING";
    public static final String KEY_ZONE1_R1 = "KEY_ZONE1_R1";
    public static final String KEY_ZONE1_R2 = "KEY_ZONE1_R2";
    public static final String KEY_ZONE1_R3 = "KEY_ZONE1_R3";
    public static final String KEY_ZONE1_R4 = "KEY_ZONE1_R4";
    public static final String KEY_ZONE2_R1 = "KEY_ZONE2_R1";
    public static final String KEY_ZONE2_R2 = "KEY_ZONE2_R2";
    public static final String KEY_ZONE2_R3 = "KEY_ZONE2_R3";
    public static final String KEY_ZONE2_R4 = "KEY_ZONE2_R4";
    public static final String KEY_ZONE1_STATE = "KEY_ZONE1_STATE";
    public static final String KEY_ZONE2_STATE = "KEY_ZONE2_STATE";
    public static final String KEY_ZONE1_B12 = "KEY_ZONE1_B12";
    public static final String KEY_ZONE2_B13 = "KEY_ZONE2_B13";
    public static final String KEY_ZONE1_S1 = "KEY_ZONE1_S1";
    public static final String KEY_ZONE1_S2 = "KEY_ZONE1_S2";
    public static final String KEY_ZONE1_S3 = "KEY_ZONE1_S3";
    public static final String KEY_ZONE2_S1 = "KEY_ZONE2_S1";
    public static final String KEY_ZONE2_S2 = "KEY_ZONE2_S2";
    public static final String KEY_ZONE2_S3 = "KEY_ZONE2_S3";
    public static final String KEY_FACTORY_RESET = "KEY_FACTORY_RESET";
    public static final String KEY_RESERVED = "KEY_RESERVED";
    public static final String KEY_FF81_PASSWORD = "KEY_FF81_PASSWORD";
    /**
     * Holds the whole payload as lowercase hex; for FF85 it is replaced by the payload with a
     * local timestamp appended.
     */
    public static final String KEY_HEX_STR = "KEY_HEX_STR";
    public static final String KEY_ZONE1_CONFLICT_TM = "KEY_ZONE1_CONFLICT_TM";
    public static final String KEY_ZONE1_CONFLICT_CYC = "KEY_ZONE1_CONFLICT_CYC";
    public static final String KEY_ZONE2_CONFLICT_TM = "KEY_ZONE2_CONFLICT_TM";
    public static final String KEY_ZONE2_CONFLICT_CYC = "KEY_ZONE2_CONFLICT_CYC";
    public static final String KEY_ZONE1_INTERVAL_TM = "KEY_ZONE1_INTERVAL_TM";
    public static final String KEY_ZONE1_INTERVAL_CYC = "KEY_ZONE1_INTERVAL_CYC";
    public static final String KEY_ZONE2_INTERVAL_TM = "KEY_ZONE2_INTERVAL_TM";
    public static final String KEY_ZONE2_INTERVAL_CYC = "KEY_ZONE2_INTERVAL_CYC";
    /**
     * Not hex: this key holds the 14-digit yyyyMMddHHmmss text that DataReceiver appends to FF85
     * payloads.
     */
    public static final String KEY_CONFLICT_INTERVAL_DATE = "KEY_CONFLICT_INTERVAL_DATE";


    /**
     * Keys for the FF86/FF8B layout and the three-byte fields; the parsers shown write the zone-1
     * names whichever zone sent the data.
     */
    public static final String KEY_W_INDEX = "KEY_W_INDEX";
    public static final String KEY_ZONE1_TIMER_HEX_STR = "KEY_ZONE1_TIMER_HEX_STR";
    public static final String KEY_ZONE1_TIMER_ST1 = "KEY_ZONE1_TIMER_ST1";
    public static final String KEY_ZONE1_TIMER_ST2 = "KEY_ZONE1_TIMER_ST2";
    public static final String KEY_ZONE1_TIMER_ST3 = "KEY_ZONE1_TIMER_ST3";
    public static final String KEY_ZONE1_TIMER_ST4 = "KEY_ZONE1_TIMER_ST4";
    public static final String KEY_ZONE1_TIMER_RT = "KEY_ZONE1_TIMER_RT";
    public static final String KEY_ZONE2_TIMER_HEX_STR = "KEY_ZONE2_TIMER_HEX_STR";
    public static final String KEY_ZONE2_TIMER_ST1 = "KEY_ZONE2_TIMER_ST1";
    public static final String KEY_ZONE2_TIMER_ST2 = "KEY_ZONE2_TIMER_ST2";
    public static final String KEY_ZONE2_TIMER_ST3 = "KEY_ZONE2_TIMER_ST3";
    public static final String KEY_ZONE2_TIMER_ST4 = "KEY_ZONE2_TIMER_ST4";
    public static final String KEY_ZONE2_TIMER_RT = "KEY_ZONE2_TIMER_RT";
    public static final String KEY_TIMER_TYPE = "KEY_TIMER_TYPE";
    public static final String KEY_TIMER_DAYS = "KEY_TIMER_DAYS";
    public static final String KEY_TIMER_INTERVAL1 = "KEY_TIMER_INTERVAL1";
    public static final String KEY_TIMER_INTERVAL2 = "KEY_TIMER_INTERVAL2";
    public static final String KEY_TIMER_ODDEVEN = "KEY_TIMER_ODDEVEN";
    public static final String KEY_ZONE1_CYCLING_HEX_STR = "KEY_ZONE1_CYCLING_HEX_STR";
    public static final String KEY_ZONE1_CYCLING_ST1 = "KEY_ZONE1_CYCLING_ST1";
    public static final String KEY_ZONE1_CYCLING_ET1 = "KEY_ZONE1_CYCLING_ET1";
    public static final String KEY_ZONE1_CYCLING_ST2 = "KEY_ZONE1_CYCLING_ST2";
    public static final String KEY_ZONE1_CYCLING_ET2 = "KEY_ZONE1_CYCLING_ET2";
    public static final String KEY_ZONE1_CYCLING_RT = "KEY_ZONE1_CYCLING_RT";
    public static final String KEY_ZONE1_CYCLING_ST = "KEY_ZONE1_CYCLING_ST";
    public static final String KEY_ZONE2_CYCLING_HEX_STR = "KEY_ZONE2_CYCLING_HEX_STR";
    public static final String KEY_ZONE2_CYCLING_ST1 = "KEY_ZONE2_CYCLING_ST1";
    public static final String KEY_ZONE2_CYCLING_ET1 = "KEY_ZONE2_CYCLING_ET1";
    public static final String KEY_ZONE2_CYCLING_ST2 = "KEY_ZONE2_CYCLING_ST2";
    public static final String KEY_ZONE2_CYCLING_ET2 = "KEY_ZONE2_CYCLING_ET2";
    public static final String KEY_ZONE2_CYCLING_RT = "KEY_ZONE2_CYCLING_RT";
    public static final String KEY_ZONE2_CYCLING_ST = "KEY_ZONE2_CYCLING_ST";
    public static final String KEY_CYCLING_TYPE = "KEY_CYCLING_TYPE";
    public static final String KEY_CYCLING_DAYS = "KEY_CYCLING_DAYS";
    public static final String KEY_CYCLING_INTERVAL1 = "KEY_CYCLING_INTERVAL1";
    public static final String KEY_CYCLING_INTERVAL2 = "KEY_CYCLING_INTERVAL2";
    public static final String KEY_CYCLING_ODDEVEN = "KEY_CYCLING_ODDEVEN";
    public static final String KEY_ZONE1_MANUAL = "KEY_ZONE1_MANUAL";
    public static final String KEY_ZONE1_EXT_MANUAL = "KEY_ZONE1_EXT_MANUAL";
    public static final String KEY_ZONE2_MANUAL = "KEY_ZONE2_MANUAL";
    public static final String KEY_ZONE2_EXT_MANUAL = "KEY_ZONE2_EXT_MANUAL";


    /**
     * Holds a BTT2.ZoneNotifyType stored with putSerializable, so it is read back with
     * getSerializable.
     */
    public static final String KEY_NOTIFY_TYPE = "KEY_NOTIFY_TYPE";

    /**
     * KEY_HISTORY_START is epoch milliseconds as a long, KEY_HISTORY_RUN a run length in seconds
     * as an int, both from FF89/FF8E.
     */
    public static final String KEY_HISTORY_START = "KEY_HISTORY_START";
    public static final String KEY_HISTORY_RUN = "KEY_HISTORY_RUN";


    /**
     * Written both by receiveFF86FF8B (manual time) and receiveFF8AFF8F (notified time), so their
     * meaning depends on KEY_CHAR_UUID.
     */
    public static final String KEY_HOUR = "KEY_HOUR";
    public static final String KEY_MINUTE = "KEY_MINUTE";
    public static final String KEY_SECOND = "KEY_SECOND";

    public static final String KEY_YEAR = "KEY_YEAR";
    public static final String KEY_MONTH = "KEY_MONTH";
    public static final String KEY_DAY = "KEY_DAY";


    /**
     * Filled only by receiveFF86FF8B from the extended manual time bytes.
     */
    public static final String KEY_EXT_HOUR = "KEY_EXT_HOUR";
    public static final String KEY_EXT_MINUTE = "KEY_EXT_MINUTE";
    public static final String KEY_EXT_SECOND = "KEY_EXT_SECOND";


    /**
     * Parses one characteristic value from the device at deviceAddress and returns the bundle.
     * Parsing runs before any database write in each case, so a payload too short for its layout
     * throws from substring before anything is stored.
     */
    public static Bundle DataReceiver(Context mContext, String CharUUID, final byte[] data, String deviceAddress)
    {
        // With a null id or data nothing is parsed or stored, and callers get null instead of a
        // bundle.
        if (CharUUID == null || data == null)
            return null;
        else
        {
            Bundle bundle = new Bundle();
            String hexString = "";
            // Each byte becomes two lowercase hex digits, negatives included: -1 formats as "ff"
            // and 10 as "0a". Every offset in the parsers counts these characters, two per byte;
            // empty data gives an empty string that the parsers cannot slice.
            for (byte b : data)
                hexString += String.format("%02x", b);
            // FF81 carries the passcode, so its raw data is not logged
            if (!CharUUID.equals("FF81"))
                Log.e(TAG, "DataReceiver " + hexString);

            // DEVICE_ADDRESS is a literal key, not one of the constants above.
            bundle.putString(KEY_CHAR_UUID, CharUUID);
            bundle.putString("DEVICE_ADDRESS", deviceAddress);
            bundle.putString(KEY_HEX_STR, hexString);

            switch (CharUUID)
            {
                // The value is decoded as UTF-8 text and kept in the static
                // DataReceivedHandler.DeviceVersion, which other code shares, rather than in the
                // bundle; a payload reading exactly "Firmware Revision" is replaced by the fixed
                // label "Version 2.0".
                case "2A26":
                    try {
                        String str = new String(data, "UTF-8");
                        if (str.equals("Firmware Revision")) {
                            DataReceivedHandler.DeviceVersion = "Version 2.0";
                        } else {
                            DataReceivedHandler.DeviceVersion = str;
                        }
                        Log.e(TAG, "DeviceVersion = " + DataReceivedHandler.DeviceVersion);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case "FF81":
                    // The raw passcode hex is kept out of the log but still sits in KEY_HEX_STR
                    // next to this decoded value.
                    bundle.putString(KEY_FF81_PASSWORD, DataReceivedHandler.PasscodeReceiver(hexString));
                    break;
                case "FF82":
                    // The payload must hold at least 28 hex characters for receiveFF82; the raw
                    // hex is then saved under "btt_state".
                    bundle = receiveFF82(bundle, hexString);
                    DBHandler.Instance().updateBTT2Settings(mContext,deviceAddress,"btt_state",hexString);
                    printFF82(bundle);
                    break;
                case "FF83":
                    // FF83 is only parsed; nothing is written to the database.
                    bundle = receiveFF83(bundle, hexString);
                    printFF83(bundle);
                    break;
                case "FF84":

                    break;
                case "FF85":
                    String newHexString = hexString;
                    // The current local time, formatted in the default time zone, is appended as
                    // 14 plain digits; with a 17-byte payload (34 hex characters) receiveFF85
                    // reads exactly this suffix as KEY_CONFLICT_INTERVAL_DATE.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    newHexString += sdf.format(date);
                    Log.e(TAG, "FF85newHexString:" + newHexString);
                    bundle = receiveFF85(bundle, newHexString);
                    // Overwrites the plain hex put earlier, so readers of KEY_HEX_STR for FF85 get
                    // the timestamped text, the same string saved under "btt_nickname".
                    bundle.putString(KEY_HEX_STR, newHexString);

                    DBHandler.Instance().updateBTT2Settings(mContext,deviceAddress,"btt_nickname",newHexString);
                    break;
                case "FF86":
                    // FF86 and FF8B share one layout and parser; only the database column differs.
                    bundle = receiveFF86FF8B(bundle, hexString);
                    DBHandler.Instance().updateBTT2Settings(mContext,deviceAddress,"z1_state",hexString);
                    printFF86FF8B(bundle);
                    break;
                case "FF8B":
                    bundle = receiveFF86FF8B(bundle, hexString);
                    DBHandler.Instance().updateBTT2Settings(mContext,deviceAddress,"z2_state",hexString);
                    printFF86FF8B(bundle);
                    break;
                // FF87, FF88, FF8C and FF8D are stored as raw hex only, and the bundle carries
                // just the three common keys.
                case "FF87":
                    DBHandler.Instance().updateBTT2Settings(mContext,deviceAddress,"z1_timer_settings",hexString);
                    break;
                case "FF88":
                    DBHandler.Instance().updateBTT2Settings(mContext,deviceAddress,"z1_cycling_settings",hexString);
                    break;
                case "FF89":
                    // The start time and run seconds are read back out of the bundle and stored
                    // with 0 for FF89 and 1 for FF8E.
                    bundle = receiveFF89FF8E(bundle, hexString);
                    DBHandler.Instance().addHistoryData(mContext,deviceAddress,0,bundle.getLong(KEY_HISTORY_START),bundle.getInt(KEY_HISTORY_RUN));
                    break;
                case "FF8E":
                    bundle = receiveFF89FF8E(bundle, hexString);
                    DBHandler.Instance().addHistoryData(mContext,deviceAddress,1,bundle.getLong(KEY_HISTORY_START),bundle.getInt(KEY_HISTORY_RUN));
                    break;
                // Notifications on FF8A and FF8F are parsed into the bundle but not stored.
                case "FF8A":
                case "FF8F":
                    bundle = receiveFF8AFF8F(bundle, hexString);
                    break;
                case "FF8C":
                    DBHandler.Instance().updateBTT2Settings(mContext,deviceAddress,"z2_timer_settings",hexString);
                    break;
                case "FF8D":
                    DBHandler.Instance().updateBTT2Settings(mContext,deviceAddress,"z2_cycling_settings",hexString);
                    break;

                default:
                    break;
            }

            return bundle;
        }
    }
    /**
     * Only the exact text "01" counts as On; "00", "ff" or any other text gives Off, and a null
     * argument throws.
     */
    public static String isOnOff(String k){

        return (k.equals("01")) ? "On" : "Off";
    }
    /**
     * Splits a 14-byte (28 hex character) payload into one field per byte in order: system,
     * suspend, four zone-1 values, four zone-2 values, two zone states, then bytes 12 and 13.
     * Characters past 28 are ignored; fewer throw StringIndexOutOfBoundsException.
     */
    public static Bundle receiveFF82(Bundle bundle, String hexString) {
        int index = 0;
        // substring(index, index += 2) takes the old index as start and then advances it, so each
        // call reads the next byte.
        bundle.putString(KEY_SYSTEM, hexString.substring(index, index += 2));
        bundle.putString(KEY_SUSPEND_WATERING, hexString.substring(index, index += 2));

        bundle.putString(KEY_ZONE1_R1, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE1_R2, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE1_R3, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE1_R4, hexString.substring(index, index += 2));

        bundle.putString(KEY_ZONE2_R1, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_R2, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_R3, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_R4, hexString.substring(index, index += 2));

        bundle.putString(KEY_ZONE1_STATE, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_STATE, hexString.substring(index, index += 2));

        bundle.putString(KEY_ZONE1_B12, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_B13, hexString.substring(index, index += 2));

        return bundle;
    }

    /**
     * Reads bytes 0 to 7 as single fields, then skips three bytes and takes byte 11, so the
     * payload needs at least 24 hex characters.
     */
    public static Bundle receiveFF83(Bundle bundle, String hexString) {

        int index = 0;
        bundle.putString(KEY_SYSTEM, hexString.substring(index, index += 2));
        bundle.putString(KEY_SUSPEND_WATERING, hexString.substring(index, index += 2));

        bundle.putString(KEY_ZONE1_S1, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE1_S2, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE1_S3, hexString.substring(index, index += 2));

        bundle.putString(KEY_ZONE2_S1, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_S2, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_S3, hexString.substring(index, index += 2));

        // Index is 16 here; index += 6 gives a start of 22 and index += 2 an end of 24, so
        // characters 16 to 21 are skipped.
        bundle.putString(KEY_FACTORY_RESET, hexString.substring(index += 6, index += 2));

        return bundle;
    }





    /**
     * Skips byte 0, then takes four three-byte fields (characters 2 to 25), four one-byte fields
     * (26 to 33) and a 14-character tail at 34 to 47, so the input needs at least 48 characters.
     */
    public static Bundle receiveFF85(Bundle bundle, String hexString) {
        int index = 0;


        // index += 2 is evaluated first, so this slice runs from 2 to 8.
        bundle.putString(KEY_ZONE1_CONFLICT_TM, hexString.substring(index += 2, index += 6));
        bundle.putString(KEY_ZONE1_CONFLICT_CYC, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE2_CONFLICT_TM, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE2_CONFLICT_CYC, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_INTERVAL_TM, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE1_INTERVAL_CYC, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_INTERVAL_TM, hexString.substring(index, index += 2));
        bundle.putString(KEY_ZONE2_INTERVAL_CYC, hexString.substring(index, index += 2));
        bundle.putString(KEY_CONFLICT_INTERVAL_DATE, hexString.substring(index, index += 14));

        return bundle;
    }



    private static void printFF82(Bundle bundle) {
    }

    private static void printFF83(Bundle bundle) {
    }






    /**
     * Expects 17 bytes (34 hex characters): an index byte, a five-byte timer block, a five-byte
     * cycling block, three manual time bytes and three extended manual time bytes; each block is
     * stored whole and field by field.
     */
    public static Bundle receiveFF86FF8B(Bundle bundle, String hexString) {
        int index = 0;
        bundle.putString(KEY_W_INDEX, hexString.substring(index, index += 2));
        // the hex block overlaps the single fields that follow it
        bundle.putString(KEY_ZONE1_TIMER_HEX_STR, hexString.substring(index, index + 10));
        // The block above used index + 10 without assigning it, so index is still 2 and the fields
        // restart there: type at 2, days at 4, intervals at 6 and 8, odd/even at 10.
        bundle.putString(KEY_TIMER_TYPE, hexString.substring(index, index += 2));
        bundle.putString(KEY_TIMER_DAYS, hexString.substring(index, index += 2));
        bundle.putString(KEY_TIMER_INTERVAL1, hexString.substring(index, index += 2));
        bundle.putString(KEY_TIMER_INTERVAL2, hexString.substring(index, index += 2));
        bundle.putString(KEY_TIMER_ODDEVEN, hexString.substring(index, index += 2));

        // Same peek for the cycling block, characters 12 to 21, before its fields are read one by
        // one from index 12.
        bundle.putString(KEY_ZONE1_CYCLING_HEX_STR, hexString.substring(index, index + 10));

        bundle.putString(KEY_CYCLING_TYPE, hexString.substring(index, index += 2));
        bundle.putString(KEY_CYCLING_DAYS, hexString.substring(index, index += 2));
        bundle.putString(KEY_CYCLING_INTERVAL1, hexString.substring(index, index += 2));
        bundle.putString(KEY_CYCLING_INTERVAL2, hexString.substring(index, index += 2));
        bundle.putString(KEY_CYCLING_ODDEVEN, hexString.substring(index, index += 2));

            // Index is 22 here, so the manual time occupies characters 22 to 27, the same fixed
            // offset getFF86FF8BManualTime uses.
            bundle.putString(KEY_ZONE1_MANUAL, hexString.substring(index, index += 6));

            // After the advance index is 28, so index - 6, index - 4 and index - 2 slice back over
            // the three bytes just stored (22 to 24, 24 to 26, 26 to 28), passed as the hour,
            // minute and second parts.
            int[] timeArray = Common.getTimeArray(hexString.substring(index -6,  index -4),hexString.substring(index -4,  index -2),hexString.substring(index -2,  index ));
            	bundle.putInt(KEY_HOUR,timeArray[0]);
            	bundle.putInt(KEY_MINUTE, timeArray[1]);
            	bundle.putInt(KEY_SECOND, timeArray[2]);

            // The extended manual time occupies characters 28 to 33, the offset
            // getFF86FF8BExtManualTime uses.
            bundle.putString(KEY_ZONE1_EXT_MANUAL, hexString.substring(index, index += 6));

            int[] extTimeArray = Common.getTimeArray(hexString.substring(index -6, index -4),hexString.substring(index -4, index -2),hexString.substring(index -2, index ));
            bundle.putInt(KEY_EXT_HOUR,extTimeArray[0]);
            bundle.putInt(KEY_EXT_MINUTE, extTimeArray[1]);
            bundle.putInt(KEY_EXT_SECOND, extTimeArray[2]);
        return bundle;
    }

    /**
     * Reads the manual time bytes from stored FF86/FF8B hex at fixed offset 22 without building a
     * bundle and combines them with Common.getTotalSec; the input needs at least 28 characters and
     * must follow receiveFF86FF8B's layout.
     */
    public static int getFF86FF8BManualTime(String hexString){
        int index = 22;
        int[] time = Common.getTimeArray(hexString.substring(index, index+2),hexString.substring(index+2, index+4),hexString.substring(index +4,  index +6));
        return Common.getTotalSec(time[0],time[1],time[2]);
    }
    /**
     * Same as above for the extended manual time at offset 28, so the input needs at least 34
     * characters.
     */
    public static int getFF86FF8BExtManualTime(String hexString){
        int index = 28;
        int[] time = Common.getTimeArray(hexString.substring(index, index+2),hexString.substring(index+2, index+4),hexString.substring(index +4,  index +6));
        return Common.getTotalSec(time[0],time[1],time[2]);
    }

    private static void printFF86FF8B(Bundle bundle) {
    }



    /**
     * Takes five consecutive three-byte fields (30 hex characters) as hex text under zone-1 timer
     * keys, whichever zone the data came from.
     */
    public static Bundle receiveFF87FF8C(Bundle bundle, String hexString) {
        int index = 0;
        bundle.putString(KEY_ZONE1_TIMER_ST1, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_TIMER_ST2, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_TIMER_ST3, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_TIMER_ST4, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_TIMER_RT, hexString.substring(index, index += 6));

        return bundle;
    }



    /**
     * Takes six consecutive three-byte fields (36 hex characters) as hex text under zone-1 cycling
     * keys.
     */
    public static Bundle receiveFF88FF8D(Bundle bundle, String hexString) {
        int index = 0;
        bundle.putString(KEY_ZONE1_CYCLING_ST1, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_CYCLING_ET1, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_CYCLING_ST2, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_CYCLING_ET2, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_CYCLING_RT, hexString.substring(index, index += 6));
        bundle.putString(KEY_ZONE1_CYCLING_ST, hexString.substring(index, index += 6));
        return bundle;
    }



    /**
     * Expects 10 bytes (20 hex characters): a two-byte year, then month, day, hour, minute and
     * second, then three run-time bytes, each parsed as a hex number.
     */
    public static Bundle receiveFF89FF8E(Bundle bundle, String hexString) {
        int index = 0;

        // Four hex characters make the year two bytes read high byte first.
        int YearData = Integer.parseInt(hexString.substring(index, index += 4), 16);
        int MonthData = Integer.parseInt(hexString.substring(index, index += 2), 16);
        int DayData = Integer.parseInt(hexString.substring(index, index += 2), 16);
        int HoursData = Integer.parseInt(hexString.substring(index, index += 2), 16);
        int MinuteData = Integer.parseInt(hexString.substring(index, index += 2), 16);
        int SecondData = Integer.parseInt(hexString.substring(index, index += 2), 16);

        int RunFirstData = Integer.parseInt(hexString.substring(index, index += 2), 16);
        int RunSecondData = Integer.parseInt(hexString.substring(index, index += 2), 16);
        int RunThirdData = Integer.parseInt(hexString.substring(index, index += 2), 16);

        // The new calendar starts at now in the default time zone, but every field down to
        // milliseconds is overwritten, so only the payload and time zone decide the result. MONTH
        // is zero-based, hence the minus one, and the default lenient calendar rolls out-of-range
        // values over instead of failing.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, YearData);
        calendar.set(Calendar.MONTH, MonthData-1);
        calendar.set(Calendar.DAY_OF_MONTH, DayData);
        calendar.set(Calendar.HOUR_OF_DAY, HoursData);
        calendar.set(Calendar.MINUTE, MinuteData);
        calendar.set(Calendar.SECOND, SecondData);
        calendar.set(Calendar.MILLISECOND, 0);
        bundle.putLong(KEY_HISTORY_START, calendar.getTimeInMillis());

        // For run bytes 01, 02 and 03 this gives 3600 + 120 + 3 = 3723 seconds.
        int totalSecond =  RunFirstData * 60 * 60 + RunSecondData * 60 + RunThirdData;
        bundle.putInt(KEY_HISTORY_RUN,totalSecond);

        return bundle;
    }

    /**
     * The first byte selects a notify type through BTT2.getNotifyType, and the type chooses where
     * the three-byte hour, minute and second value sits; a null type returns the bundle with only
     * the common keys.
     */
    private static Bundle receiveFF8AFF8F(Bundle bundle, String hexString) {

        BTT2.ZoneNotifyType notifyType = BTT2.getNotifyType(hexString.substring(0, 2));
        if (notifyType == null){
            return bundle;
        }
        // Offsets count hex characters: ManualTime at 20 reads 20 to 22, 22 to 24 and 24 to 26,
        // and ExtManualTime at 26 needs 32 characters.
        int modelOffset = 0;
        switch (notifyType) {
            case TimerModeRunTime:
                modelOffset = 2;
                break;
            case CyclingModeRunTime:
                modelOffset = 8;
                break;
            case CyclingModeRunSoakTime:
            case CyclingModeSoakTime:
                modelOffset = 14;
                break;
            case ManualTime:
            case RunAllTime:
                modelOffset = 20;
                break;
            case ExtManualTime:
                modelOffset = 26;
                break;
            default:
                modelOffset = -1;
                break;
        }


        // Java evaluates arguments left to right, so the modelOffset += 2 in each slice makes the
        // three slices consecutive.
        int[] timeArray = Common.getTimeArray(hexString.substring(modelOffset, modelOffset += 2),
                hexString.substring(modelOffset, modelOffset += 2),
                hexString.substring(modelOffset, modelOffset += 2));
        bundle.putSerializable(KEY_NOTIFY_TYPE, notifyType);
        bundle.putInt(KEY_HOUR, timeArray[0]);
        bundle.putInt(KEY_MINUTE, timeArray[1]);
        bundle.putInt(KEY_SECOND, timeArray[2]);

        return bundle;
    }

    /**
     * Maps the first byte of a five-byte timer or cycling block to a setting type: 01, 02, 04 and
     * 08 are single bits, while ff and any other value, such as 03, give NOT_SET. The input needs
     * at least two characters.
     */
    public static BTT2.ZoneSettingType getWaterDaysType(String hex){
        BTT2.ZoneSettingType type = BTT2.ZoneSettingType.NOT_SET;
        switch (hex.substring(0, 2)) {
            case "01" :
                type = BTT2.ZoneSettingType.Days;
                break;
            case "02" :
                type = BTT2.ZoneSettingType.Interval_1;
                break;
            case "04" :
                type = BTT2.ZoneSettingType.Interval_2;
                break;
            case "08" :
                type = BTT2.ZoneSettingType.ODD_EVEN;
                break;
            case "ff" :
                type = BTT2.ZoneSettingType.NOT_SET;
                break;
        }
        return type;
    }

    /**
     * Returns the byte of the same five-byte block that the type selects: days at 2 to 4, first
     * interval at 4 to 6, second at 6 to 8, odd/even at 8 to 10. NOT_SET returns "ff" without
     * reading hex.
     */
    public static String getTypeHexValue(BTT2.ZoneSettingType type, String hex){
        int index = 0;
        String hexStr = "ff";
        switch (type) {
            case NOT_SET:
                hexStr = "ff";
                break;
            case Days:
                hexStr = hex.substring(2, index =  4);
                break;
            case Interval_1:
                // index = 4 is evaluated as the start and index += 2 gives the end 6; index only
                // carries these offsets inside each case.
                hexStr = hex.substring(index = 4, index += 2);
                break;
            case Interval_2:
                hexStr = hex.substring(index = 6, index += 2);
                break;
            case ODD_EVEN:
                hexStr = hex.substring(index = 8, index += 2);
                break;
        }
        return hexStr;
    }


}
