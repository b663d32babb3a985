/*
 * Builds Bluetooth LE read, write and notify requests for a two-zone device and passes them all to
 * the shared CommandHandler singleton, while keeping the device's BTT2Settings in step with each
 * change. Most setters follow one path: take the settings object from current_device, change one
 * field, rebuild the whole payload with a BTT2 encoder (FF83, FF86FF8B, FF87FF8C or FF88FF8D) from
 * every stored field, and then write the settings object back. Many of them add a WRITE action
 * only when the device is connected; when it is not, they save the same payload through DBHandler
 * under the device address and a per-characteristic key. startActions is the only call here that
 * passes current_device on to CommandHandler, and doNextCommand and endActions simply forward.
 * Zone keys use 0 for zone 1 and 1 for zone 2, and some getters and setters also accept 2 for
 * both.
 */
package com.gardevo.btt.BLEService;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.gardevo.btt.Common;
import com.gardevo.btt.SQLite.DBHandler;

import java.util.Date;

/**
 * Holds no settings of its own: all state lives in the device's BTT2Settings, in the
 * CommandHandler singleton and in DBHandler.
 */
public class CommandHandlerBTT2{
    private static final String TAG = "CommandHandlerBTT2";
    private static final boolean DEBUG = true;

    /**
     * Comes from CommandHandler.Instance(), so every instance of this class sends its actions to
     * the same object.
     */
    private CommandHandler mCommandHandler;
    /**
     * Every setter reads this device's connection state and BTT2Settings, and most methods
     * dereference it without a null check.
     */
    private BLEDevice current_device = null;

    /**
     * Fetches the singleton once and stores the device as given; the device is not checked here,
     * so a null only fails when a method first uses it.
     */
    public CommandHandlerBTT2(BLEDevice current_device){
        mCommandHandler = CommandHandler.Instance();
        this.current_device = current_device;
    }

    /**
     * Forwards without passing current_device, so the setting is made on the shared handler only.
     */
    public void setBTT2DeviceVersion(){
        mCommandHandler.setBTT2DeviceVersion();
    }

    /**
     * This is the only method here that passes current_device on to CommandHandler, together with
     * the caller's Handler.
     */
    public void startActions(Handler mHandler){
        mCommandHandler.startActions(current_device, mHandler);
    }

    public void endActions(){
        mCommandHandler.endActions();
    }

    /**
     * The caller's Handler is passed again on each call and is not kept in this class.
     */
    public void doNextCommand(Handler mHandler){
        mCommandHandler.doNextCommand(mHandler);
    }

    public void getDeviceVersion(){
        // Reads the standard Device Information service (180A), Firmware Revision String
        // characteristic (2A26); the read is added without checking isConnected.
        mCommandHandler.addAction(CommandAction.actionType.READ, "180A", "2A26", null);
    }

    public void getPassword(){
        // Reads FF81, the same characteristic that setPassword writes; the read is not gated on
        // the connection state.
        mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF81", null);
    }

    public void setPassword(String password){
        // The payload is whatever BTT2.FF81 makes of the password, and it is added whatever the
        // connection state.
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF81", BTT2.FF81(password));
    }

    public void setDeviceTime(){
        // The payload comes from BTT2.FF84() with no input from this class.
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF84", BTT2.FF84());
    }

    public void getModeStateInfo(){
        // While disconnected, the call does nothing and reports nothing, so callers cannot tell
        // that the read was skipped.
        if(current_device.isConnected()){
            mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF82", null);
        }
    }

    public void getZoneConflictionAndInterval(){
        // Same gating as getModeStateInfo, here for the FF85 read.
        if(current_device.isConnected()){
            mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF85", null);
        }
    }

    public void getZoneInfo(int zone_key){
        if(current_device.isConnected()){
            // Key 0 reads FF86 and key 1 reads FF8B; key 2 reads both with FF86 first; any other
            // key adds nothing.
            if(zone_key == 0){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF86", null);
            }else if(zone_key == 1){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF8B", null);
            }else if(zone_key == 2){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF86", null);
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF8B", null);
            }
        }
    }

    public void getZoneHistoryData(int zone_key){
        // Only keys 0 (FF89) and 1 (FF8E) are handled; unlike getZoneInfo, key 2 adds nothing
        // here.
        if(current_device.isConnected()){
            if(zone_key == 0){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF89", null);
            }else if(zone_key == 1){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF8E", null);
            }
        }
    }

    public void setZoneHistoryResponse(int zone_key){
        // Writes a fixed zero-filled payload to the same characteristic that getZoneHistoryData
        // reads for that zone; it is skipped while disconnected and is not saved through
        // DBHandler.
        if(current_device.isConnected()){
            if(zone_key == 0){
                mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF89", "00000000000000000000000000");
            }else if(zone_key == 1){
                mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8E", "00000000000000000000000000");
            }
        }
    }

    /**
     * Writes a type code into the first two characters of the zone's timer or cycling hex string,
     * then rebuilds and sends the full zone-state payload. zone_addr "01" picks the timer string
     * and any other value picks the cycling string; zone_key 0 targets zone 1 and 1 targets zone
     * 2. Other keys change nothing and send nothing, but the settings object is still written
     * back.
     */
    public void setZoneTimerCycling_WaterDaysType(Context context, int zone_key, String zone_addr, BTT2.ZoneSettingType type){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        String hex_value = "";

        // Each ZoneSettingType maps to a fixed two-hex-digit code; the default arm leaves an empty
        // code, which replaceHex then receives for bounds 0 to 2.
        switch (type) {
            case Days:                  hex_value = "01";  break;
            case ODD_EVEN:              hex_value = "08";  break;
            case Interval_1:            hex_value = "02";  break;
            case Interval_2:            hex_value = "04";  break;
            case NOT_SET:               hex_value = "ff";  break;
            default:                    hex_value = ""; break;
        }

        // This is the first choice of write index from zone_addr, and each zone branch below makes
        // the same choice again.
        BTT2.ZoneWIndex zoneWIndex = zone_addr.equals("01") ? BTT2.ZoneWIndex.WriteTimer : BTT2.ZoneWIndex.WriteCycling;
        if(zone_key == 0){
            String command = "";
            if(zone_addr.equals("01")){
                // Example: ODD_EVEN on the zone 1 timer passes "08" with bounds 0 and 2 to
                // replaceHex on KEY_ZONE1_TIMER_HEX_STR, and the result is stored back under the
                // same key.
                btt2_db.all_settings.putString("KEY_ZONE1_TIMER_HEX_STR" , Common.replaceHex(btt2_db.all_settings.getString("KEY_ZONE1_TIMER_HEX_STR"), hex_value, 0, 2));
                zoneWIndex = BTT2.ZoneWIndex.WriteTimer;
            }else{
                btt2_db.all_settings.putString("KEY_ZONE1_CYCLING_HEX_STR" , Common.replaceHex(btt2_db.all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR"), hex_value, 0, 2));
                zoneWIndex = BTT2.ZoneWIndex.WriteCycling;
            }

            // The zone-state payload always carries the timer, cycling, manual and extended-manual
            // strings together; zoneWIndex tells the encoder which section this write concerns.
            // The strings are read again through current_device.getBtt2Settings() rather than from
            // btt2_db.
            command = BTT2.FF86FF8B(zoneWIndex,
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_HEX_STR"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE1_MANUAL"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE1_EXT_MANUAL"));

            // Connected: add a WRITE to FF86. Disconnected: no BLE action; the same payload is
            // saved through DBHandler under the device address and the "z1_state" key.
            if(current_device.isConnected()){
                    mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF86", command);
            }else{ // disconnect info
                DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "z1_state", command);
            }
        }else if(zone_key == 1){
            String command = "";
            if(zone_addr.equals("01")){
                // Zone 2 mirrors the zone 1 branch with the KEY_ZONE2 strings, characteristic FF8B
                // and the "z2_state" key.
                btt2_db.all_settings.putString("KEY_ZONE2_TIMER_HEX_STR" , Common.replaceHex(btt2_db.all_settings.getString("KEY_ZONE2_TIMER_HEX_STR"), hex_value, 0, 2));
                zoneWIndex = BTT2.ZoneWIndex.WriteTimer;
            }else{
                btt2_db.all_settings.putString("KEY_ZONE2_CYCLING_HEX_STR" , Common.replaceHex(btt2_db.all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR"), hex_value, 0, 2));
                zoneWIndex = BTT2.ZoneWIndex.WriteCycling;
            }

            zoneWIndex = zone_addr.equals("01") ? BTT2.ZoneWIndex.WriteTimer : BTT2.ZoneWIndex.WriteCycling;
            command = BTT2.FF86FF8B(zoneWIndex,
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_HEX_STR"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE2_MANUAL"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE2_EXT_MANUAL"));

            if(current_device.isConnected()){
                    mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8B", command);
            }else{ // disconnect info
                DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "z2_state", command);
            }
        }

        // Runs on every path, including zone keys that matched no branch.
        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * Works like setZoneTimerCycling_WaterDaysType, but also stores a value at a slot chosen by
     * type. The type code goes to bounds 0 to 2, and then hex_str_value goes to start_index up to
     * start_index + 2. Example: Interval_1 writes "02" at 0 to 2, then the value at 4 to 6.
     */
    public void setZoneTimerCycling_WaterDaysValue(Context context, int zone_key, String zone_addr, BTT2.ZoneSettingType type, String hex_str_value){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        String hex_value = "";
        // Slot start by type: Days 2, Interval_1 4, Interval_2 6, ODD_EVEN 8. NOT_SET leaves it at
        // -1, so the value write receives bounds -1 and 1.
        int start_index = -1;
        switch (type) {
            // Appending to the empty hex_value yields the same two-character code as the plain
            // assignment in setZoneTimerCycling_WaterDaysType.
            case Days:                     hex_value = new StringBuilder().append(hex_value).append("01").toString();   start_index = 2; break;
            case ODD_EVEN:               hex_value = new StringBuilder().append(hex_value).append("08").toString();   start_index = 8; break;
            case Interval_1:               hex_value = new StringBuilder().append(hex_value).append("02").toString();   start_index = 4; break;
            case Interval_2:               hex_value = new StringBuilder().append(hex_value).append("04").toString();   start_index = 6; break;
            case NOT_SET:              hex_value = new StringBuilder().append(hex_value).append("ff").toString(); break;
        }

        BTT2.ZoneWIndex zoneWIndex = zone_addr.equals("01") ? BTT2.ZoneWIndex.WriteTimer : BTT2.ZoneWIndex.WriteCycling;
        if(zone_key == 0){
            String command = "";
            if(zone_addr.equals("01")){
                // The order matters: the type code is written first and the value second, both
                // into temp_hex, and a single putString then stores the result.
                String temp_hex = btt2_db.all_settings.getString("KEY_ZONE1_TIMER_HEX_STR");
                temp_hex = Common.replaceHex(temp_hex, hex_value, 0, 2);
                temp_hex = Common.replaceHex(temp_hex, hex_str_value, start_index, start_index + 2);
                btt2_db.all_settings.putString("KEY_ZONE1_TIMER_HEX_STR" , temp_hex);
                zoneWIndex = BTT2.ZoneWIndex.WriteTimer;
            }else{
                String temp_hex = btt2_db.all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR");
                temp_hex = Common.replaceHex(temp_hex, hex_value, 0, 2);
                temp_hex = Common.replaceHex(temp_hex, hex_str_value, start_index, start_index + 2);
                btt2_db.all_settings.putString("KEY_ZONE1_CYCLING_HEX_STR" , temp_hex);
                zoneWIndex = BTT2.ZoneWIndex.WriteCycling;
            }

            command = BTT2.FF86FF8B(zoneWIndex,
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE1_TIMER_HEX_STR"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE1_MANUAL"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE1_EXT_MANUAL"));

            // Same connected and disconnected handling as the type-only setter: a WRITE to FF86,
            // or a save under "z1_state".
            if(current_device.isConnected()){
                    mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF86", command);
            }else{ // disconnect info
                DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "z1_state", command);
            }
        }else if(zone_key == 1){
            String command = "";
            if(zone_addr.equals("01")){
                // This zone 2 branch repeats the zone 1 steps on the KEY_ZONE2 strings, writing
                // FF8B or saving under "z2_state".
                String temp_hex = btt2_db.all_settings.getString("KEY_ZONE2_TIMER_HEX_STR");
                temp_hex = Common.replaceHex(temp_hex, hex_value, 0, 2);
                temp_hex = Common.replaceHex(temp_hex, hex_str_value, start_index, start_index + 2);
                btt2_db.all_settings.putString("KEY_ZONE2_TIMER_HEX_STR" , temp_hex);
                zoneWIndex = BTT2.ZoneWIndex.WriteTimer;
            }else{
                String temp_hex = btt2_db.all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR");
                temp_hex = Common.replaceHex(temp_hex, hex_value, 0, 2);
                temp_hex = Common.replaceHex(temp_hex, hex_str_value, start_index, start_index + 2);
                btt2_db.all_settings.putString("KEY_ZONE2_CYCLING_HEX_STR" , temp_hex);
                zoneWIndex = BTT2.ZoneWIndex.WriteCycling;
            }

            zoneWIndex = zone_addr.equals("01") ? BTT2.ZoneWIndex.WriteTimer : BTT2.ZoneWIndex.WriteCycling;
            command = BTT2.FF86FF8B(zoneWIndex,
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE2_TIMER_HEX_STR"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE2_MANUAL"),
                                            current_device.getBtt2Settings().all_settings.getString("KEY_ZONE2_EXT_MANUAL"));

            if(current_device.isConnected()){
                    mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8B", command);
            }else{ // disconnect info
                DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "z2_state", command);
            }
        }

        // Writes the edited settings object back to the device on every path.
        current_device.setBtt2Settings(btt2_db);
    }

    public void getZoneTimerInfo(int zone_key){
        // Same key scheme as getZoneInfo: FF87 for zone 1, FF8C for zone 2, and both in that order
        // for key 2. Nothing is added for other keys or while disconnected.
        if(current_device.isConnected()){
            if(zone_key == 0){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF87", null);
            }else if(zone_key == 1){
                    mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF8C", null);
            }else if(zone_key == 2){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF87", null);
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF8C", null);
            }
        }
    }

    /**
     * Stores one of the five time fields of a zone's timer and rewrites the whole timer
     * characteristic from all five stored fields. zone_key 0 selects zone 1; every other value,
     * including 2, selects zone 2.
     */
    public void setZoneTimer_Time(Context context, int zone_key, BTT2.Timer type, int hour, int minute, int second){
        // Only second is floored at zero. Hour and minute go to the formatter as given, and each
        // must stay within 0 to 255 to fill exactly two hex digits.
        if(second < 0) second = 0;

        BTT2Settings btt2_db = current_device.getBtt2Settings();

        String charUUID = "";
        String databaseName = "";
        String st1 = "";
        String st2 = "";
        String st3 = "";
        String st4 = "";
        String rt = "";
        // The branch sets three things together: the characteristic to write, the DBHandler key
        // for offline storage and the five settings keys. This way the write, the fallback and the
        // stored fields always name the same zone.
        if(zone_key == 0){
            charUUID = "FF87";
            databaseName = "z1_timer_settings";
            st1 = "KEY_ZONE1_TIMER_ST1";
            st2 = "KEY_ZONE1_TIMER_ST2";
            st3 = "KEY_ZONE1_TIMER_ST3";
            st4 = "KEY_ZONE1_TIMER_ST4";
            rt = "KEY_ZONE1_TIMER_RT";
        }else{
            charUUID = "FF8C";
            databaseName = "z2_timer_settings";
            st1 = "KEY_ZONE2_TIMER_ST1";
            st2 = "KEY_ZONE2_TIMER_ST2";
            st3 = "KEY_ZONE2_TIMER_ST3";
            st4 = "KEY_ZONE2_TIMER_ST4";
            rt = "KEY_ZONE2_TIMER_RT";
        }

        switch (type) {
            // Example: 7:30:05 formats as "071e05", since 7 gives 07, 30 gives 1e and 5 gives 05.
            case StartTime1:        btt2_db.all_settings.putString(st1, String.format("%02x%02x%02x", hour, minute, second));   break;
            case StartTime2:        btt2_db.all_settings.putString(st2, String.format("%02x%02x%02x", hour, minute, second));   break;
            case StartTime3:        btt2_db.all_settings.putString(st3, String.format("%02x%02x%02x", hour, minute, second));   break;
            case StartTime4:        btt2_db.all_settings.putString(st4, String.format("%02x%02x%02x", hour, minute, second));   break;
            case RunTime:           btt2_db.all_settings.putString(rt, String.format("%02x%02x%02x", hour, minute, second));   break;
            // A Timer value outside the five named cases is stored as start time 1.
            default:                btt2_db.all_settings.putString(st1, String.format("%02x%02x%02x", hour, minute, second));   break;
        }

        // The payload is rebuilt from all five stored strings in the order st1, st2, st3, st4, run
        // time, so changing one field resends the other four as stored.
        String command = BTT2.FF87FF8C(btt2_db.all_settings.getString(st1),
                                                btt2_db.all_settings.getString(st2),
                                                btt2_db.all_settings.getString(st3),
                                                btt2_db.all_settings.getString(st4),
                                                btt2_db.all_settings.getString(rt));

        // When disconnected, the payload is saved under "z1_timer_settings" or "z2_timer_settings"
        // instead of being written over BLE.
        if(current_device.isConnected()){
            mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", charUUID, command);
        }else{ // disconnect info
            DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), databaseName, command);
        }

        current_device.setBtt2Settings(btt2_db);
    }

    public void getZoneCyclingInfo(int zone_key){
        // Same key scheme for the cycling characteristics: FF88 for zone 1, FF8D for zone 2, and
        // both for key 2.
        if(current_device.isConnected()){
            if(zone_key == 0){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF88", null);
            }else if(zone_key == 1){
                    mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF8D", null);
            }else if(zone_key == 2){
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF88", null);
                mCommandHandler.addAction(CommandAction.actionType.READ, "FF80", "FF8D", null);
            }
        }
    }

    /**
     * Same flow as setZoneTimer_Time, but for the six cycling fields: two start/end pairs, run
     * time and soak time. The payload is sent to FF88 or FF8D, or saved under the matching cycling
     * key when the device is disconnected.
     */
    public void setZoneCycling_Time(Context context, int zone_key, BTT2.Cycling type, int hour, int minute, int second){
        if(second < 0) second = 0;

        BTT2Settings btt2_db = current_device.getBtt2Settings();

        String charUUID = "";
        String databaseName = "";
        String st1 = "";
        String et1 = "";
        String st2 = "";
        String et2 = "";
        String rt = "";
        String st = "";
        // Any zone_key other than 0 selects zone 2.
        if(zone_key == 0){
            charUUID = "FF88";
            databaseName = "z1_cycling_settings";
            st1 = "KEY_ZONE1_CYCLING_ST1";
            et1 = "KEY_ZONE1_CYCLING_ET1";
            st2 = "KEY_ZONE1_CYCLING_ST2";
            et2 = "KEY_ZONE1_CYCLING_ET2";
            rt = "KEY_ZONE1_CYCLING_RT";
            st = "KEY_ZONE1_CYCLING_ST";
        }else{
            charUUID = "FF8D";
            databaseName = "z2_cycling_settings";
            st1 = "KEY_ZONE2_CYCLING_ST1";
            et1 = "KEY_ZONE2_CYCLING_ET1";
            st2 = "KEY_ZONE2_CYCLING_ST2";
            et2 = "KEY_ZONE2_CYCLING_ET2";
            rt = "KEY_ZONE2_CYCLING_RT";
            st = "KEY_ZONE2_CYCLING_ST";
        }

        switch (type) {
            case StartTime1:        btt2_db.all_settings.putString(st1, String.format("%02x%02x%02x", hour, minute, second));   break;
            // Example: EndTime2 at 18:00:00 stores "120000" under the zone's ET2 key.
            case EndTime1:          btt2_db.all_settings.putString(et1, String.format("%02x%02x%02x", hour, minute, second));   break;
            case StartTime2:        btt2_db.all_settings.putString(st2, String.format("%02x%02x%02x", hour, minute, second));   break;
            case EndTime2:          btt2_db.all_settings.putString(et2, String.format("%02x%02x%02x", hour, minute, second));   break;
            case RunTime:           btt2_db.all_settings.putString(rt, String.format("%02x%02x%02x", hour, minute, second));   break;
            case SoakTime:          btt2_db.all_settings.putString(st, String.format("%02x%02x%02x", hour, minute, second));   break;
            default:                btt2_db.all_settings.putString(st1, String.format("%02x%02x%02x", hour, minute, second));   break; // Start time 1
        }

        // The encoder takes its arguments in the order st1, et1, st2, et2, run time, soak time.
        String command = BTT2.FF88FF8D(btt2_db.all_settings.getString(st1),
                                                btt2_db.all_settings.getString(et1),
                                                btt2_db.all_settings.getString(st2),
                                                btt2_db.all_settings.getString(et2),
                                                btt2_db.all_settings.getString(rt),
                                                btt2_db.all_settings.getString(st));

        if(current_device.isConnected()){
            mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", charUUID, command);
        }else{ // disconnect info
            DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), databaseName, command);
        }

        current_device.setBtt2Settings(btt2_db);
    }

    // FF83 FF80 : mode state
    public String setModeState(String mode_str){
        // These raw writers send the given string to the characteristic unchanged and return it as
        // is. None of them checks the connection, touches BTT2Settings or saves anything through
        // DBHandler.
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", mode_str);
        return mode_str;
    }

    // FF86 FF80 : zone 1 state
    public String setZone1State(String run_time_str){
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF86", run_time_str);
        return run_time_str;
    }

    // FF8B FF80 : zone 2 state
    public String setZone2State(String run_time_str){
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8B", run_time_str);
        return run_time_str;
    }

    // FF87 FF80 : zone 1 timer settings(st1, st2, st3, st4, run_time)
    public String setZone1Timer(String timer_str){
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF87", timer_str);
        return timer_str;
    }

    // FF88 FF80 : zone 1 cycling settings(st1, et1, st2, et2, run_time, soak_time)
    public String setZone1Cycling(String cycling_str){
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF88", cycling_str);
        return cycling_str;
    }

    // FF8C FF80 : zone 2 timer settings(st1, st2, st3, st4, run_time)
    public String setZone2Timer(String timer_str){
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8C", timer_str);
        return timer_str;
    }

    // FF8D FF80 : zone 2 cycling settings(st1, et1, st2, et2, run_time, soak_time)
    public String setZone2Cycling(String cycling_str){
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8D", cycling_str);
        return cycling_str;
    }

    /**
     * Stores the suspend flag, then rebuilds the whole mode-state payload from the stored system
     * flag, the zone R1 and R2 values and the zone1_manual_on and zone2_manual_on fields. The
     * run-all time and reset fields are always zero here.
     */
    public void setModeState_SuspendWatering(Context context, String Yes_No){
        BTT2Settings btt2_db = current_device.getBtt2Settings();
        btt2_db.all_settings.putString("KEY_SUSPEND_WATERING", Yes_No);

        String command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00"); // no reset
        // When disconnected, the payload is saved under "write_state". SuspendWatering,
        // SystemOnOff, ZoneOnOff and TimerCycling all pass that same key.
        if(current_device.isConnected()){
            mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);

            // Only on a connected write, the formatted result of Common.getDayBegin for the
            // current time is kept in the default SharedPreferences under SUSPEND_WATERING_KEY.
            // The disconnected path saves the payload but not this date.
            String yesterday = Common.dateToFormatString(Common.getDayBegin(new Date()));
            SharedPreferences def_pref = PreferenceManager.getDefaultSharedPreferences(context);
            def_pref.edit().putString("SUSPEND_WATERING_KEY", yesterday).apply();
        }else{ // disconnect info
            DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "write_state", command);
        }

        current_device.setBtt2Settings(btt2_db);
    }

    public void setModeState_SystemOnOff(Context context, boolean isCheck){
        BTT2Settings btt2_db = current_device.getBtt2Settings();
        // The system flag becomes "01" when checked and "00" otherwise; every other field is
        // rebuilt from stored state and resent unchanged.
        btt2_db.all_settings.putString("KEY_SYSTEM", isCheck ? "01" : "00");

        String command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00"); // no reset
        if(current_device.isConnected()){
            mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);
        }else{ // disconnect info
            DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "write_state", command);
        }

        current_device.setBtt2Settings(btt2_db);
    }

    public void setModeState_ZoneOnOff(Context context, int zone_key, boolean isCheck){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        // zone_key 0 updates KEY_ZONE1_R1; every other value updates KEY_ZONE2_R1.
        String zone_str = zone_key == 0 ? "KEY_ZONE1_R1" : "KEY_ZONE2_R1";
        btt2_db.all_settings.putString(zone_str, isCheck ? "01" : "00");

        String command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00"); // no reset
        if(current_device.isConnected()){
            mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);
        }else{ // disconnect info
            DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "write_state", command);
        }

        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * Sends "02" in the chosen zone's R1 slot without storing it, so the stored R1 keeps its old
     * value for later rebuilt payloads. zone_key 0 means zone 1 and any other value means zone 2.
     * The write is added whatever the connection state and is never saved through DBHandler.
     */
    public void setModeState_AutoRunOff(int zone_key){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        String command = "";
        if(zone_key == 0){
            command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  "02", // auto run off
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00"); // no reset
        }else{
            command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  "02", // auto run off
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00"); // no reset
        }
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);

        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * The manual state lives in the zone1_manual_on and zone2_manual_on fields, not in
     * all_settings. A zone_key other than 0 or 1 changes neither field but still sends the rebuilt
     * payload, with no connection check.
     */
    public void setModeState_ManualOnOff(int zone_key, boolean isCheck){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        if(zone_key == 0){
            btt2_db.zone1_manual_on = BTT2.getOnOffStr(isCheck);
        }else if(zone_key == 1){
            btt2_db.zone2_manual_on = BTT2.getOnOffStr(isCheck);
        }

        String command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00"); // no reset
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);

        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * Sets both zones' manual flags to the same state and fills the run-all time fields. When
     * selected, the duration is formatted, stored through DBHandler under _name and sent with the
     * last field set to "02". When deselected, the six-character hex stored for _name is split
     * back into its three fields and sent with the last field set to "00".
     */
    public void setModeState_RunAll(Context context, String _name, boolean _selected, int _hour, int _min, int _sec){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        btt2_db.zone1_manual_on = BTT2.getOnOffStr(_selected);
        btt2_db.zone2_manual_on = BTT2.getOnOffStr(_selected);

        String hourStr = "", minStr = "", secStr = "";

        if(_selected){
            // Example: 1 h 30 min 0 s gives "01", "1e" and "00", which are stored together as
            // "011e00".
            hourStr = String.format("%02x", _hour);
            minStr = String.format("%02x", _min);
            secStr = String.format("%02x", _sec);

            String hr = hourStr + minStr + secStr;
            DBHandler.Instance().updateRunAllHex(context, _name, hr);
        }else{
            // The stored string must exist and have at least six characters, or substring throws.
            String hex = DBHandler.Instance().getRunAllHex(context, _name);

            hourStr = hex.substring(0, 2);
            minStr = hex.substring(2, 4);
            secStr = hex.substring(4, 6);
        }

        String command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  hourStr, // run-all time
                                                  minStr, // run-all time
                                                  secStr, // run-all time
                                                  _selected ? "02" : "00");

        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);

        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * Turns off one zone's manual flag and keeps the run-all fields from the value stored for
     * _name, with the last field at "02". The other zone's flag is sent unchanged. zone_key 0
     * means zone 1 and any other value means zone 2.
     */
    public void setModeState_StopOneZoneRunAll(Context context, String _name, int zone_key){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        // stored run-all time
        String hex = DBHandler.Instance().getRunAllHex(context, _name);
        // Same six-character requirement as in setModeState_RunAll; a missing or short stored
        // value makes substring throw before anything is sent.
        String hourStr = hex.substring(0, 2);
        String minStr = hex.substring(2, 4);
        String secStr = hex.substring(4, 6);

        String command = "";
        if(zone_key == 0){
            btt2_db.zone1_manual_on = BTT2.getOnOffStr(false); // turn this zone off
            command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                      btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                      btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                      btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                      btt2_db.zone1_manual_on,
                                                      btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                      btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                      btt2_db.zone2_manual_on,
                                                      hourStr, // run-all time
                                                      minStr, // run-all time
                                                      secStr, // run-all time
                                                      "02");
        }else{
            btt2_db.zone2_manual_on = BTT2.getOnOffStr(false); // turn this zone off
            command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                      btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                      btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                      btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                      btt2_db.zone1_manual_on,
                                                      btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                      btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                      btt2_db.zone2_manual_on,
                                                      hourStr, // run-all time
                                                      minStr, // run-all time
                                                      secStr, // run-all time
                                                      "02");
        }

        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);

        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * Stores the zone's R2 value from BTT2.getTimerCyclingStr. Only keys 0 and 1 change it; other
     * keys resend the unchanged state.
     */
    public void setModeState_TimerCycling(Context context, int zone_key, boolean isCheck){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        if(zone_key == 0){
            btt2_db.all_settings.putString("KEY_ZONE1_R2", BTT2.getTimerCyclingStr(isCheck));
        }else if(zone_key == 1){
            btt2_db.all_settings.putString("KEY_ZONE2_R2", BTT2.getTimerCyclingStr(isCheck));
        }

        String command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00"); // no reset
        if(current_device.isConnected()){
            mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);
        }else{ // disconnect info
            DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "write_state", command);
        }

        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * Resends every stored mode field as it is, with the last field set to "01". The settings are
     * not edited, and the write is added regardless of the connection state.
     */
    public void setModeState_FactoryReset(){
        BTT2Settings btt2_db = current_device.getBtt2Settings();
        String command = BTT2.FF83(btt2_db.all_settings.getString("KEY_SYSTEM"),
                                                  btt2_db.all_settings.getString("KEY_SUSPEND_WATERING"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE1_R2"),
                                                  btt2_db.zone1_manual_on,
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R1"),
                                                  btt2_db.all_settings.getString("KEY_ZONE2_R2"),
                                                  btt2_db.zone2_manual_on,
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "00", // no run-all
                                                  "01"); // reset
        mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF83", command);

        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * Stores the zone's manual duration as six hex digits and sends the zone-state payload with
     * index Manual. Example: 0 h 10 min 0 s stores "000a00". Keys other than 0 and 1 store and
     * send nothing, and no argument is clamped.
     */
    public void setZoneManualTime(Context context, int zone_key, int hour, int min, int sec){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        String command = "";
        if(zone_key == 0){
            btt2_db.all_settings.putString("KEY_ZONE1_MANUAL", String.format("%02x%02x%02x", hour, min, sec));
            command = BTT2.FF86FF8B(BTT2.ZoneWIndex.Manual,
                                    btt2_db.all_settings.getString("KEY_ZONE1_TIMER_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_MANUAL"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_EXT_MANUAL"));
            if(current_device.isConnected()){
                mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF86", command);
            }else{ // disconnect info
                DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "z1_state", command);
            }
        }else if(zone_key == 1){
            btt2_db.all_settings.putString("KEY_ZONE2_MANUAL", String.format("%02x%02x%02x", hour, min, sec));
            command = BTT2.FF86FF8B(BTT2.ZoneWIndex.Manual,
                                    btt2_db.all_settings.getString("KEY_ZONE2_TIMER_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_MANUAL"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_EXT_MANUAL"));
            if(current_device.isConnected()){
                mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8B", command);
            }else{ // disconnect info
                DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "z2_state", command);
            }
        }

        current_device.setBtt2Settings(btt2_db);
    }

    /**
     * Works like setZoneManualTime for the extended-manual duration. It also accepts zone_key 2,
     * which stores the same duration for both zones and produces two payloads, zone 1 first.
     */
    public void setZoneExtManualTime(Context context, int zone_key, int hour, int min, int sec){
        BTT2Settings btt2_db = current_device.getBtt2Settings();

        String command = "";
        if(zone_key == 0){
            btt2_db.all_settings.putString("KEY_ZONE1_EXT_MANUAL", String.format("%02x%02x%02x", hour, min, sec));
            command = BTT2.FF86FF8B(BTT2.ZoneWIndex.ExtManual,
                                    btt2_db.all_settings.getString("KEY_ZONE1_TIMER_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_MANUAL"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_EXT_MANUAL"));
            if(current_device.isConnected()){
                mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF86", command);
            }else{ // disconnect info
                DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "z1_state", command);
            }
        }else if(zone_key == 1){
            btt2_db.all_settings.putString("KEY_ZONE2_EXT_MANUAL", String.format("%02x%02x%02x", hour, min, sec));
            command = BTT2.FF86FF8B(BTT2.ZoneWIndex.ExtManual,
                                    btt2_db.all_settings.getString("KEY_ZONE2_TIMER_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_MANUAL"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_EXT_MANUAL"));
            if(current_device.isConnected()){
                mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8B", command);
            }else{ // disconnect info
                DBHandler.Instance().updateBTT2DisconnectSettings(context, current_device.getAddress(), "z2_state", command);
            }
        }else if(zone_key == 2){
            btt2_db.all_settings.putString("KEY_ZONE1_EXT_MANUAL", String.format("%02x%02x%02x", hour, min, sec));
            btt2_db.all_settings.putString("KEY_ZONE2_EXT_MANUAL", String.format("%02x%02x%02x", hour, min, sec));
            // For key 2, both payloads are built from the already updated strings. A connected
            // device gets FF86 then FF8B; a disconnected one has the payloads saved under
            // "z1_state" then "z2_state".
            if(current_device.isConnected()){
                command = BTT2.FF86FF8B(BTT2.ZoneWIndex.ExtManual,
                                    btt2_db.all_settings.getString("KEY_ZONE1_TIMER_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_MANUAL"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_EXT_MANUAL"));
                mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF86", command);
                command = BTT2.FF86FF8B(BTT2.ZoneWIndex.ExtManual,
                                    btt2_db.all_settings.getString("KEY_ZONE2_TIMER_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_MANUAL"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_EXT_MANUAL"));
                mCommandHandler.addAction(CommandAction.actionType.WRITE, "FF80", "FF8B", command);
            }else{ // disconnect info
                DBHandler handler = DBHandler.Instance();
                command = BTT2.FF86FF8B(BTT2.ZoneWIndex.ExtManual,
                                    btt2_db.all_settings.getString("KEY_ZONE1_TIMER_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_CYCLING_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_MANUAL"),
                                    btt2_db.all_settings.getString("KEY_ZONE1_EXT_MANUAL"));
                handler.updateBTT2DisconnectSettings(context, current_device.getAddress(), "z1_state", command);
                command = BTT2.FF86FF8B(BTT2.ZoneWIndex.ExtManual,
                                    btt2_db.all_settings.getString("KEY_ZONE2_TIMER_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_CYCLING_HEX_STR"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_MANUAL"),
                                    btt2_db.all_settings.getString("KEY_ZONE2_EXT_MANUAL"));
                handler.updateBTT2DisconnectSettings(context, current_device.getAddress(), "z2_state", command);
            }
        }

        current_device.setBtt2Settings(btt2_db);
    }

    public void turnOnFF82Notification(){
        // Adds a NOTIFY action for FF82, the characteristic that getModeStateInfo reads; it is
        // added without checking the connection state.
        mCommandHandler.addAction(CommandAction.actionType.NOTIFY, "FF80", "FF82", null);
    }

    public void turnOnZone1Notification(){
        // The notification characteristics FF8A and FF8F differ from FF86 and FF8B, the zone-state
        // characteristics that the setters write.
        mCommandHandler.addAction(CommandAction.actionType.NOTIFY, "FF80", "FF8A", null);
    }

    public void turnOnZone2Notification(){
        mCommandHandler.addAction(CommandAction.actionType.NOTIFY, "FF80", "FF8F", null);
    }
}
