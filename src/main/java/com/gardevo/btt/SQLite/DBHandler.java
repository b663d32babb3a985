/*
 * Wraps a DBadapter to read and write the app's SQLite store: device rows keyed by MAC address, a
 * live settings table and a disconnect copy of it, a watering history table, and per-zone images.
 * Each database method builds a new DBadapter, opens it, makes one or a few adapter calls and
 * closes it, so no connection or cursor outlives a call. The only shared state is the lazily
 * created singleton. Rows come back as HashMaps of strings keyed by column names. getBLEDevice
 * builds a BLEDevice from the device row, and getSettingsFromDB then passes the stored hex strings
 * through DataReceviedHandlerBTT2's parsers, via the setFF8x methods, into the device's
 * BTT2Settings bundle.
 */
package com.gardevo.btt.SQLite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.BTT2Settings;
import com.gardevo.btt.BLEService.DataReceviedHandlerBTT2;
import com.gardevo.btt.Common;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar.WateringInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no fields besides the singleton, so every method needs only the Context and keys passed to
 * it.
 */
public class DBHandler 
{
    //==============================================================================
    // Properties
    private static DBHandler mDBHandler = null;
    
    

    //==============================================================================
    // Public Static Methods
    public static DBHandler Instance()
    {
        // Created on the first call; every later call returns that same object.
        if(mDBHandler == null)
            mDBHandler = new DBHandler();
        
        return mDBHandler;
    }
    
    
    // get all devices data from SQLite; if filter is true, filterData is used to filter the data by MAC address
    public List<HashMap<String, String>> getBTTData(
        Context context,
        boolean filter, 
        String filterData)
    {
        // Stays empty when no row passes the filter, which getBLEDevice and getRunAllHex detect
        // with size().
        List<HashMap<String, String>> userList =
            new ArrayList<HashMap<String, String>>();
           
        // A new adapter for this call only; it is closed before returning, so the caller gets
        // plain maps and no open cursor.
        DBadapter bdAdapter = new DBadapter(context);
        bdAdapter.openDB();
        
        // get Users SQLite Data
        Cursor cursor = null;
        // The filter value goes to the adapter query here, and the loop below also checks each
        // row's MAC address.
        if(filter)
            cursor = bdAdapter.getSQLiteData(true, filterData);
        else
            cursor = bdAdapter.getSQLiteData(false, null);
        // Columns are read by position: 1 to 14 map to the keys below and column 0 is not read, so
        // reordering the table's columns changes what each key holds.
        while(cursor.moveToNext())
        {    
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("bluetoothName", cursor.getString(1));
            // The address is lowercased so callers can compare MAC addresses in one case; a null
            // value in this column throws NullPointerException.
            map.put("macAddress", cursor.getString(2).toLowerCase());
            map.put("nickname", cursor.getString(3));                
            map.put("passcode", cursor.getString(4));
            map.put("previously", cursor.getString(5));
            map.put("version", cursor.getString(6));
            map.put("last_run", cursor.getString(7));
            map.put("last_interval", cursor.getString(8));
            map.put("battery_change", cursor.getString(9));
            map.put("battery_remind", cursor.getString(10));
            map.put("zone1_name", cursor.getString(11));
            map.put("zone2_name", cursor.getString(12));
            map.put("device_version_name", cursor.getString(13));
            map.put("run_all_hex", cursor.getString(14));
            
            // Both sides are lowercased before comparing, so a filter written in upper case still
            // matches a row stored in lower case. Rows that fail the check are dropped even if the
            // adapter query returned them. With filter true, filterData must be non-null.
            if(filter)
            {
                if(filterData.toLowerCase().equals(cursor.getString(2).toLowerCase()))
                    userList.add(map);
            }else
                userList.add(map);
        }
        // The cursor is closed before the adapter because the cursor's values are no longer needed
        // once the maps are filled.
        cursor.close();
        
        bdAdapter.closeDB();
        return userList;
    }
    
    
    /**
     * Returns null when no device row matches the address; if several match, only the first is
     * used. The stored version string must parse as an int, otherwise Integer.parseInt throws
     * NumberFormatException.
     */
    public BLEDevice getBLEDevice(Context context, String mac_address) 
    {
        List<HashMap<String, String>> listData = getBTTData(context, true, mac_address);
        if(listData.size() == 0)
            return null;
        else 
        {
            HashMap<String, String> map = listData.get(0);
            BLEDevice bleDevice = BLEDevice.init(
                map.get("macAddress"), 
                map.get("bluetoothName"), 
                Integer.parseInt(map.get("version")),
                2);
            
            // Fills the new device's BTT2Settings from the settings tables, which requires both
            // settings rows for this address to exist; addBTTData creates them.
            getSettingsFromDB(context, bleDevice);
            
            return bleDevice;
        }
    }
    
    
    //==============================================================================
    // Parse String Data
    public void setFF82Data(
        String data,
        BTT2Settings btt2Setting)
    {
        // The parser writes into a fresh scratch Bundle, and only the keys named below are copied
        // into all_settings, so other keys already in all_settings are left as they were.
        Bundle ff82Bundle = DataReceviedHandlerBTT2.receiveFF82(new Bundle(), data);
        // A key the parser did not set comes back from getString as null, and that null replaces
        // any earlier value stored under the key.
        btt2Setting.all_settings.putString("KEY_SYSTEM", ff82Bundle.getString("KEY_SYSTEM"));
        btt2Setting.all_settings.putString("KEY_SUSPEND_WATERING", ff82Bundle.getString("KEY_SUSPEND_WATERING"));
        btt2Setting.all_settings.putString("KEY_ZONE1_R1", ff82Bundle.getString("KEY_ZONE1_R1"));
        btt2Setting.all_settings.putString("KEY_ZONE1_R2", ff82Bundle.getString("KEY_ZONE1_R2"));
        btt2Setting.all_settings.putString("KEY_ZONE2_R1", ff82Bundle.getString("KEY_ZONE2_R1"));
        btt2Setting.all_settings.putString("KEY_ZONE2_R2", ff82Bundle.getString("KEY_ZONE2_R2"));
    }
    
    
    /**
     * Same pattern as setFF82Data with the receiveFF85 parser: conflict and interval values for
     * both zones plus one date key are copied.
     */
    public void setFF85Data(
        String data,
        BTT2Settings btt2Setting)
    {
        Bundle ff85Bundle = DataReceviedHandlerBTT2.receiveFF85(new Bundle(), data);
        btt2Setting.all_settings.putString("KEY_ZONE1_CONFLICT_TM",ff85Bundle.getString("KEY_ZONE1_CONFLICT_TM"));
        btt2Setting.all_settings.putString("KEY_ZONE1_CONFLICT_CYC",ff85Bundle.getString("KEY_ZONE1_CONFLICT_CYC"));
        btt2Setting.all_settings.putString("KEY_ZONE2_CONFLICT_TM",ff85Bundle.getString("KEY_ZONE2_CONFLICT_TM"));
        btt2Setting.all_settings.putString("KEY_ZONE2_CONFLICT_CYC",ff85Bundle.getString("KEY_ZONE2_CONFLICT_CYC"));
        btt2Setting.all_settings.putString("KEY_ZONE1_INTERVAL_TM",ff85Bundle.getString("KEY_ZONE1_INTERVAL_TM"));
        btt2Setting.all_settings.putString("KEY_ZONE1_INTERVAL_CYC",ff85Bundle.getString("KEY_ZONE1_INTERVAL_CYC"));
        btt2Setting.all_settings.putString("KEY_ZONE2_INTERVAL_TM",ff85Bundle.getString("KEY_ZONE2_INTERVAL_TM"));
        btt2Setting.all_settings.putString("KEY_ZONE2_INTERVAL_CYC",ff85Bundle.getString("KEY_ZONE2_INTERVAL_CYC"));
        btt2Setting.all_settings.putString("KEY_CONFLICT_INTERVAL_DATE",ff85Bundle.getString("KEY_CONFLICT_INTERVAL_DATE"));
    }
    
    
    /**
     * Zone 1 counterpart of setFF8bData: both use receiveFF86FF8B, so the parser's output always
     * carries the zone-1 key names.
     */
    public void setFF86Data(
        String data,
        BTT2Settings btt2Setting)
    {
        Bundle ff86Bundle = DataReceviedHandlerBTT2.receiveFF86FF8B(new Bundle(), data);
        btt2Setting.all_settings.putString("KEY_ZONE1_TIMER_HEX_STR", ff86Bundle.getString("KEY_ZONE1_TIMER_HEX_STR"));
        btt2Setting.all_settings.putString("KEY_ZONE1_CYCLING_HEX_STR",ff86Bundle.getString("KEY_ZONE1_CYCLING_HEX_STR"));
        btt2Setting.all_settings.putString("KEY_ZONE1_MANUAL",ff86Bundle.getString("KEY_ZONE1_MANUAL"));
        btt2Setting.all_settings.putString("KEY_ZONE1_EXT_MANUAL",ff86Bundle.getString("KEY_ZONE1_EXT_MANUAL"));
    }
    
    
    /**
     * Zone 1 counterpart of setFF8cData; both share receiveFF87FF8C, giving four start keys and
     * one run key.
     */
    public void setFF87Data(
        String data,
        BTT2Settings btt2Setting)
    {
        Bundle ff87Bundle = DataReceviedHandlerBTT2.receiveFF87FF8C(new Bundle(), data);
        btt2Setting.all_settings.putString("KEY_ZONE1_TIMER_ST1", ff87Bundle.getString("KEY_ZONE1_TIMER_ST1"));
        btt2Setting.all_settings.putString("KEY_ZONE1_TIMER_ST2", ff87Bundle.getString("KEY_ZONE1_TIMER_ST2"));
        btt2Setting.all_settings.putString("KEY_ZONE1_TIMER_ST3", ff87Bundle.getString("KEY_ZONE1_TIMER_ST3"));
        btt2Setting.all_settings.putString("KEY_ZONE1_TIMER_ST4", ff87Bundle.getString("KEY_ZONE1_TIMER_ST4"));
        btt2Setting.all_settings.putString("KEY_ZONE1_TIMER_RT", ff87Bundle.getString("KEY_ZONE1_TIMER_RT"));
    }
    
    
    /**
     * Zone 1 counterpart of setFF8dData; both share receiveFF88FF8D, giving start/end pairs plus
     * the run and ST keys.
     */
    public void setFF88Data(
        String data,
        BTT2Settings btt2Setting)
    {
        Bundle ff88Bundle = DataReceviedHandlerBTT2.receiveFF88FF8D(new Bundle(), data);
        btt2Setting.all_settings.putString("KEY_ZONE1_CYCLING_ST1", ff88Bundle.getString("KEY_ZONE1_CYCLING_ST1"));
        btt2Setting.all_settings.putString("KEY_ZONE1_CYCLING_ET1", ff88Bundle.getString("KEY_ZONE1_CYCLING_ET1"));
        btt2Setting.all_settings.putString("KEY_ZONE1_CYCLING_ST2", ff88Bundle.getString("KEY_ZONE1_CYCLING_ST2"));
        btt2Setting.all_settings.putString("KEY_ZONE1_CYCLING_ET2", ff88Bundle.getString("KEY_ZONE1_CYCLING_ET2"));
        btt2Setting.all_settings.putString("KEY_ZONE1_CYCLING_RT", ff88Bundle.getString("KEY_ZONE1_CYCLING_RT"));
        btt2Setting.all_settings.putString("KEY_ZONE1_CYCLING_ST", ff88Bundle.getString("KEY_ZONE1_CYCLING_ST"));
    }
    
    
    // zone 2 data has the same layout as zone 1, so it is parsed with the zone 1 keys
    public void setFF8bData(
        String data,
        BTT2Settings btt2Setting)
    {
        // The fresh Bundle keeps this parse away from the zone 1 values already in all_settings;
        // the zone-1 keys read here exist only in the scratch bundle.
        Bundle ff8bBundle = DataReceviedHandlerBTT2.receiveFF86FF8B(new Bundle(), data);
        btt2Setting.all_settings.putString("KEY_ZONE2_TIMER_HEX_STR", ff8bBundle.getString("KEY_ZONE1_TIMER_HEX_STR"));
        btt2Setting.all_settings.putString("KEY_ZONE2_CYCLING_HEX_STR",ff8bBundle.getString("KEY_ZONE1_CYCLING_HEX_STR"));
        btt2Setting.all_settings.putString("KEY_ZONE2_MANUAL",ff8bBundle.getString("KEY_ZONE1_MANUAL"));
        btt2Setting.all_settings.putString("KEY_ZONE2_EXT_MANUAL",ff8bBundle.getString("KEY_ZONE1_EXT_MANUAL"));
    }
    
    
    public void setFF8cData(
        String data,
        BTT2Settings btt2Setting)
    {
        // As in setFF8bData, the zone-1 names from receiveFF87FF8C are read and stored under the
        // zone-2 names.
        Bundle ff8cBundle = DataReceviedHandlerBTT2.receiveFF87FF8C(new Bundle(), data);
        btt2Setting.all_settings.putString("KEY_ZONE2_TIMER_ST1", ff8cBundle.getString("KEY_ZONE1_TIMER_ST1"));
        btt2Setting.all_settings.putString("KEY_ZONE2_TIMER_ST2", ff8cBundle.getString("KEY_ZONE1_TIMER_ST2"));
        btt2Setting.all_settings.putString("KEY_ZONE2_TIMER_ST3", ff8cBundle.getString("KEY_ZONE1_TIMER_ST3"));
        btt2Setting.all_settings.putString("KEY_ZONE2_TIMER_ST4", ff8cBundle.getString("KEY_ZONE1_TIMER_ST4"));
        btt2Setting.all_settings.putString("KEY_ZONE2_TIMER_RT", ff8cBundle.getString("KEY_ZONE1_TIMER_RT"));
    }
    
    
    public void setFF8dData(
        String data,
        BTT2Settings btt2Setting)
    {
        // As in setFF8bData, the zone-1 names from receiveFF88FF8D are read and stored under the
        // zone-2 names.
        Bundle ff8dBundle = DataReceviedHandlerBTT2.receiveFF88FF8D(new Bundle(), data);
        btt2Setting.all_settings.putString("KEY_ZONE2_CYCLING_ST1", ff8dBundle.getString("KEY_ZONE1_CYCLING_ST1"));
        btt2Setting.all_settings.putString("KEY_ZONE2_CYCLING_ET1", ff8dBundle.getString("KEY_ZONE1_CYCLING_ET1"));
        btt2Setting.all_settings.putString("KEY_ZONE2_CYCLING_ST2", ff8dBundle.getString("KEY_ZONE1_CYCLING_ST2"));
        btt2Setting.all_settings.putString("KEY_ZONE2_CYCLING_ET2", ff8dBundle.getString("KEY_ZONE1_CYCLING_ET2"));
        btt2Setting.all_settings.putString("KEY_ZONE2_CYCLING_RT", ff8dBundle.getString("KEY_ZONE1_CYCLING_RT"));
        btt2Setting.all_settings.putString("KEY_ZONE2_CYCLING_ST", ff8dBundle.getString("KEY_ZONE1_CYCLING_ST"));
    }
    
    
    /**
     * Get BTT2.0 settings from the settings table and the disconnect settings table
     * and put them into the btt2Setting.all_settings object [ Bundle Object ]
     * 
     **/
    public void getSettingsFromDB(
            Context context,
            BLEDevice bleDevice)
    {
        // Both lookups use the device's address. The precondition is that the live settings row
        // and its disconnect copy both exist for that address.
        HashMap<String, String> bttHashMap = 
            this.getBTT2SettingsData(context, bleDevice.getAddress());
        HashMap<String, String>bttFailHashMap = 
            this.getBTT2DisconnectSettingsData(context, bleDevice.getAddress());
        
        // The g_ values come from the live settings row and the f_ values from the disconnect
        // copy. The same index in both comes from the same column and goes to the same parser
        // below: btt_state to FF82, btt_nickname to FF85, and so on through z2_cycling_settings to
        // FF8d.
        String g_hex0 = bttHashMap.get("btt_state");
        String g_hex1 = bttHashMap.get("btt_nickname");
        String g_hex2 = bttHashMap.get("z1_state");
        String g_hex3 = bttHashMap.get("z1_timer_settings");
        String g_hex4= bttHashMap.get("z1_cycling_settings");
        String g_hex5 = bttHashMap.get("z2_state");
        String g_hex6 = bttHashMap.get("z2_timer_settings");
        String g_hex7= bttHashMap.get("z2_cycling_settings");
        
        String f_hex0 = bttFailHashMap.get("btt_state");
        String f_hex1 = bttFailHashMap.get("btt_nickname");
        String f_hex2 = bttFailHashMap.get("z1_state");
        String f_hex3 = bttFailHashMap.get("z1_timer_settings");
        String f_hex4 = bttFailHashMap.get("z1_cycling_settings");
        String f_hex5 = bttFailHashMap.get("z2_state");
        String f_hex6 = bttFailHashMap.get("z2_timer_settings");
        String f_hex7 = bttFailHashMap.get("z2_cycling_settings");
        
        // An empty btt_state in the disconnect copy marks it as not yet filled. The live settings
        // are then parsed and copied into it, so the next call takes the else branch and reads the
        // copy. From then on, later writes to the live table do not change what this method loads
        // unless the copy is updated as well.
        if(f_hex0.equals(""))
        {
            // Parse data from the btt2 settings to set setting hex_string to btt2Setting object
            
            setFF82Data(g_hex0, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            // Every parser writes into the same all_settings bundle. The order does not matter
            // because each parser stores its own distinct set of keys.
            setFF85Data(g_hex1, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF86Data(g_hex2, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF87Data(g_hex3, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF88Data(g_hex4, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF8bData(g_hex5, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF8cData(g_hex6, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF8dData(g_hex7, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            
            // copy the BTT2Settings information to the disconnect settings
            this.updateBTT2DisconnectSettings(context, bleDevice.getAddress(), "btt_state", g_hex0);
            // Each update opens and closes its own adapter, so copying the row takes eight
            // separate database sessions, one per column.
            this.updateBTT2DisconnectSettings(context, bleDevice.getAddress(), "btt_nickname",g_hex1);
            this.updateBTT2DisconnectSettings(context, bleDevice.getAddress(), "z1_state",g_hex2);
            this.updateBTT2DisconnectSettings(context, bleDevice.getAddress(), "z1_timer_settings",g_hex3);
            this.updateBTT2DisconnectSettings(context, bleDevice.getAddress(), "z1_cycling_settings",g_hex4);
            this.updateBTT2DisconnectSettings(context, bleDevice.getAddress(), "z2_state",g_hex5);
            this.updateBTT2DisconnectSettings(context, bleDevice.getAddress(), "z2_timer_settings",g_hex6);
            this.updateBTT2DisconnectSettings(context, bleDevice.getAddress(), "z2_cycling_settings",g_hex7);
        }else
        {
            // Reads the disconnect copy instead, using the same column-to-parser pairing as the
            // branch above.
            setFF82Data(f_hex0, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF85Data(f_hex1, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF86Data(f_hex2, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF87Data(f_hex3, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF88Data(f_hex4, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF8bData(f_hex5, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF8cData(f_hex6, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
            setFF8dData(f_hex7, bleDevice.getBtt2Settings());// parse data to BTT2Setting object [ bttBundle Object]
        }
    }
    
    
    // update device info in SQLite by MAC address
    public void updateSQLiteData(
        Context context, 
        String macAddress,
        String column,
        String value)
    {
        // Writes one column of the device row matching macAddress through updateDeviceInfo; the
        // column name is passed to the adapter as given.
        DBadapter bdAdapter = new DBadapter(context);
        bdAdapter.openDB();
        bdAdapter.updateDeviceInfo(macAddress,column,value);
        bdAdapter.closeDB();
    }
    
    
    // add one device information to the device table
    public void addBTTData(
        Context context, 
        String btName,
        String nickName, 
        String passCode,
        String macAddress,
        String version)
    {
        // Creates the device row and its rows in both settings tables in one open session.
        // getSettingsFromDB and the settings getters depend on those rows existing.
        DBadapter bdhelper = new DBadapter(context);
        bdhelper.openDB();
        bdhelper.add(btName, nickName, passCode,macAddress,version);
        
        // insert BTT2 settings rows for this device
        bdhelper.insertBTT2Settings(macAddress);
        // insert BTT2 disconnect settings row for this device
        bdhelper.insertBTT2DisconnectSettings(macAddress);
        bdhelper.closeDB();
    }
    
    
    // add a watering history log entry
    public void addHistoryData(
            Context context,
            String macAddress,
            int zone,
            long startMillis,
            int minutes)
    {
        // Stores one watering run: zone, start time in milliseconds and length in minutes.
        // getHistoryDataByMonth later groups these runs by the day they started.
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        dbAdapter.insertHistoryData(macAddress, zone, startMillis, minutes);
        dbAdapter.closeDB();
    }
    
    
    /**
     * Returns the start and run values of only the last row the range query yields, because each
     * loop pass overwrites the same two keys. The map is empty when there are no rows or no
     * cursor.
     */
    public HashMap<String, String> getHistoryDataBetween(
            Context context,
            String macAddress,
            int zone,
            long startMillis,
            long endMillis)
    {
        HashMap<String, String> historyDatas = new HashMap<String, String>();
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        Cursor cursor = dbAdapter.getHistoryDataBetween(macAddress,zone,startMillis,endMillis);
        if(cursor ==  null)
            return historyDatas;
        
        // These Date objects are used only in the log lines around the loop.
        Date startTime = new Date(startMillis);
        Date endTime = new Date(endMillis);
        Log.e("getHistoryDataBetween",zone+"*********************************"+startTime.toString());
        
        while (cursor.moveToNext())
        {
            Log.e("getHistoryDataBetween",
                cursor.getString(0) + "#" +
                cursor.getString(1) + "#" +
                cursor.getString(2) + "#" +
                cursor.getString(3) + "#" +
                cursor.getString(4));
            
            // Columns 3 and 4 are read as the start and run values and kept as strings; the
            // earlier columns are only logged.
            historyDatas.put("KEY_HISTORY_START",cursor.getString(3));
            historyDatas.put("KEY_HISTORY_RUN",cursor.getString(4));
        }
        
        Log.e("getHistoryDataBetween", zone + "*********************************" + endTime.toString());
        cursor.close();
        
        dbAdapter.closeDB();
        
        return historyDatas;
        
    }
    
    
    public HashMap<Date,ArrayList<WateringInfo>> getHistoryDataByMonth(
            Context context,
            String mac_address,
            int zone,
            Date date)
    {
        GregorianCalendar startDate = new GregorianCalendar();
        GregorianCalendar endDate = new GregorianCalendar();
        
        startDate.setTime(Common.getDayBegin(date));
        // Setting DATE to 1 keeps the month and year of the given date. getActualMaximum below is
        // taken from startDate, which lies in the same month, so it gives that month's length of
        // 28 to 31 days.
        startDate.set(Calendar.DATE, 1);
        endDate.setTime(Common.getDayBegin(date));
        // The range runs from the first of the given date's month at day begin to its last day at
        // day end.
        endDate.set(Calendar.DATE,startDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        
        // Example: a date on the 17th of a 30-day month gives startMillis at the begin of the 1st
        // and endMillis at the end of the 30th, so the query covers the whole month.
        long startMillis = startDate.getTime().getTime();
        long endMillis = Common.getDayEnd(endDate.getTime()).getTime();
        
        // Keys are day-begin Dates, and each value lists the runs that started on that day.
        HashMap<Date,ArrayList<WateringInfo>> historyDatasBymonth = new HashMap<Date,ArrayList<WateringInfo>>();
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        Cursor cursor = dbAdapter.getHistoryDataBetween(mac_address,zone,startMillis,endMillis);
        if(cursor == null)
            return historyDatasBymonth;
        
        while (cursor.moveToNext())
        {
            String str_start_millis = cursor.getString(3);
            String str_minutes = cursor.getString(4);
            
            // Integer.parseInt throws NumberFormatException on a minutes column that is not
            // numeric.
            WateringInfo infoItem = new WateringInfo(
                    Common.longStrToDate(str_start_millis),
                    Integer.parseInt(str_minutes));
            
            // Keying by the day's begin puts every run that started on one day into one list. Date
            // equality compares milliseconds, so runs at different times of the same day share a
            // key.
            Date dateItem = Common.getDayBegin(Common.longStrToDate(str_start_millis));
            
            // The first run of a day creates its list, and later runs are appended in the order
            // the cursor returns them.
            if(historyDatasBymonth.get(dateItem) == null)
            {
                ArrayList<WateringInfo> infoList = new ArrayList<WateringInfo>();
                infoList.add(infoItem);
                historyDatasBymonth.put(dateItem, infoList);
            } else 
            {
                ArrayList<WateringInfo> infoList = historyDatasBymonth.get(dateItem);
                infoList.add(infoItem);
                historyDatasBymonth.put(dateItem, infoList);
            }
            
        }
        
        // Calendar.MONTH counts from zero, so the +1 makes January log as 1.
        Log.e("getHistoryDataByMonth","Zone " + zone +" Data:"+historyDatasBymonth.size()+" Month "+(startDate.get(Calendar.MONTH)+1));
        cursor.close();
        
        dbAdapter.closeDB();
        
        return historyDatasBymonth;
    }
    
    
    /**
     * Keeps the values of the last row the cursor yields. The map is empty when the adapter gives
     * no cursor or no rows.
     */
    public HashMap<String, String> getHistoryDataLast(
            Context context,
            String mac_address,
            int zone)
    {
        HashMap<String, String> mapItem = new HashMap<String,String>();
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        Cursor cursor = dbAdapter.getHistoryDataLast(mac_address, zone);
        if(cursor == null)
            return mapItem;
        
        while (cursor.moveToNext())
        {
            Log.e("getHistoryDataLast",
                    cursor.getString(0) + "#" +
                    cursor.getString(1) + "#" +
                    cursor.getString(2) + "#" +
                    cursor.getString(3) + "#" +
                    cursor.getString(4));
                
            mapItem.put("KEY_HISTORY_START",cursor.getString(3));
            mapItem.put("KEY_HISTORY_RUN",cursor.getString(4));
        }
        cursor.close();
        
        dbAdapter.closeDB();
        
        return mapItem;
    }
    
    
    /**
     * Updates by row id rather than by MAC address, unlike most other device updates in this
     * class.
     */
    public void updatePreviouslyData(
            Context context,
            int id,
            String previously_zone)
    {
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        dbAdapter.updatePreviously(id,previously_zone);
        dbAdapter.closeDB();
    }
    
    
    /**
     * Also keyed by row id, and it goes through the adapter's own updateVersion call rather than
     * updateBTT.
     */
    public void updateVersion(Context context, int id, String version)
    {
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        dbAdapter.updateVersion(id,version);
        dbAdapter.closeDB();
    }
    
    
    /**
     * General single-column update of the device row for a MAC address; updateRunAllHex builds on
     * it.
     */
    public void updateBTT(
            Context context,
            String macAddress,
            String column, 
            String value)
    {
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        dbAdapter.updateBTT(macAddress,column,value);
        dbAdapter.closeDB();
    }
    
    
    public void updateRunAllHex(
            Context context,
            String macAddress,
            String runAllHex)
    {
        updateBTT(context,macAddress,"run_all_hex",runAllHex);
    }
    
    
    /**
     * Returns "000000" when no device row matches the MAC. Otherwise it returns the stored
     * run_all_hex value, which getBTTData reads from column 14.
     */
    public String getRunAllHex(
            Context context,
            String macAddress)
    {
        String runAllHex = "000000";
        List<HashMap<String, String>> list = this.getBTTData(context, true, macAddress);
        if(list.size() > 0)
        {
            HashMap<String, String> map = list.get(0);
            runAllHex = map.get("run_all_hex");
            Log.e("getRunAllHex ",runAllHex);
        }
        
        return runAllHex;
    }
    
    
    /**
     * Stores the image bytes in the zone1_image column of the device's row; getZone1Image reads
     * that same column back.
     */
    public void updateZone1Image(
            Context context,
            String macAddress,
            byte[] image)
    {
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        dbAdapter.updateZoneImage(macAddress, "zone1_image", image);
        dbAdapter.closeDB();
    }
    
    
    /**
     * Same as updateZone1Image but for the zone2_image column.
     */
    public void updateZone2Image(
            Context context,
            String macAddress,
            byte[] image)
    {
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        dbAdapter.updateZoneImage(macAddress, "zone2_image", image);
        dbAdapter.closeDB();
    }
    
    
    /**
     * Returns null when the column holds no bytes. BitmapFactory.decodeByteArray also returns null
     * when the bytes do not decode as an image.
     */
    public Bitmap getZone1Image(
            Context context,
            String macAddress)
    {
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        byte[] image = dbAdapter.getZoneImage(macAddress, "zone1_image");
        // The adapter can be closed before decoding because only the byte array is needed from
        // here on.
        dbAdapter.closeDB();
        
        if(image == null)
            return null;
        
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
    
    
    /**
     * Zone 2 counterpart of getZone1Image, with the same null cases.
     */
    public Bitmap getZone2Image(
            Context context,
            String macAddress)
    {
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        byte[] image = dbAdapter.getZoneImage(macAddress, "zone2_image");
        dbAdapter.closeDB();
        
        if(image == null)
            return null;
        
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
    
    
    /* BTT2Settings Table Operation */
    public void updateBTT2Settings(
            Context context,
            String mac_address,
            String column,
            String value)
    {
        // Writes one column of the live settings row. getSettingsFromDB reads this table only
        // while the disconnect copy's btt_state is empty.
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        dbAdapter.updateBTT2Settings(mac_address, column, value);
        dbAdapter.closeDB();
    }
    
    
    /**
     * Returns null when the adapter gives no cursor. The keys match the column names that
     * getSettingsFromDB passes to updateBTT2DisconnectSettings, so both tables share one naming.
     */
    public HashMap<String, String> getBTT2SettingsData(
            Context context,
            String mac_address)
    {
       DBadapter dbAdapter = new DBadapter(context);
       dbAdapter.openDB();
       Cursor c = dbAdapter.getBTT2SettingsData(mac_address);
       if(c ==  null)
           return null;
       // Only the first row is read, so a row must exist for the address; with an empty cursor,
       // the getString calls below throw.
       c.moveToNext();
       
       HashMap<String, String> map = new HashMap<String, String>();
       // Columns 1 to 10 map in order and column 0 is not read. write_state is returned but not
       // used by getSettingsFromDB.
       map.put("macAddress", c.getString(1).toLowerCase());
       map.put("btt_state", c.getString(2));
       map.put("write_state", c.getString(3));
       map.put("btt_nickname", c.getString(4));
       map.put("z1_state", c.getString(5));
       map.put("z1_timer_settings", c.getString(6));
       map.put("z1_cycling_settings", c.getString(7));
       map.put("z2_state", c.getString(8));
       map.put("z2_timer_settings", c.getString(9));
       map.put("z2_cycling_settings", c.getString(10));
       c.close();
       
       dbAdapter.closeDB();
       
       return map;
    }
    
    
    
    /**
     * Builds the same map as getBTT2SettingsData and returns one entry of it. A column name that
     * is not among its keys yields null, as HashMap.get does.
     */
    public String getBTT2SettingsColumnData(
            Context context,
            String mac_address,
            String column)
    {
       DBadapter dbAdapter = new DBadapter(context);
       dbAdapter.openDB();
       Cursor c = dbAdapter.getBTT2SettingsData(mac_address);
       if(c ==  null)
           return null;
       c.moveToNext();
       
       HashMap<String, String> btt2Value = new HashMap<String, String>();
       btt2Value.put("macAddress", c.getString(1).toLowerCase());
       btt2Value.put("btt_state", c.getString(2));
       btt2Value.put("write_state", c.getString(3));
       btt2Value.put("btt_nickname", c.getString(4));
       btt2Value.put("z1_state", c.getString(5));
       btt2Value.put("z1_timer_settings", c.getString(6));
       btt2Value.put("z1_cycling_settings", c.getString(7));
       btt2Value.put("z2_state", c.getString(8));
       btt2Value.put("z2_timer_settings", c.getString(9));
       btt2Value.put("z2_cycling_settings", c.getString(10));
       c.close();
       
       dbAdapter.closeDB();
       return btt2Value.get(column);
    }
    
    
    /* BTT2DisconnectSettings Table Operation */
    public void updateBTT2DisconnectSettings(
            Context context,
            String mac_address,
            String column,
            String value)
    {
        // Also used by getSettingsFromDB to copy each live settings column into this table the
        // first time the device is loaded.
        DBadapter dbAdapter = new DBadapter(context);
        dbAdapter.openDB();
        dbAdapter.updateBTT2DisconnectSettings(mac_address, column, value);
        dbAdapter.closeDB();
    }
    
    
    /**
     * Same column layout and the same null and empty-row behaviour as getBTT2SettingsData, applied
     * to the disconnect copy. getSettingsFromDB checks whether its btt_state is empty.
     */
    public HashMap<String, String> getBTT2DisconnectSettingsData(
            Context context,
            String mac_address)
    {
       DBadapter dbAdapter = new DBadapter(context);
       dbAdapter.openDB();
       Cursor c = dbAdapter.getBTT2DisconnectSettingsData(mac_address);
       if(c ==  null)
           return null;
       c.moveToNext();
       
       HashMap<String, String> map = new HashMap<String, String>();
       map.put("macAddress", c.getString(1).toLowerCase());
       map.put("btt_state", c.getString(2));
       map.put("write_state", c.getString(3));
       map.put("btt_nickname", c.getString(4));
       map.put("z1_state", c.getString(5));
       map.put("z1_timer_settings", c.getString(6));
       map.put("z1_cycling_settings", c.getString(7));
       map.put("z2_state", c.getString(8));
       map.put("z2_timer_settings", c.getString(9));
       map.put("z2_cycling_settings", c.getString(10));
       c.close();
       
       dbAdapter.closeDB();
       
       return map;
    }
    
    
    /**
     * Disconnect-table counterpart of getBTT2SettingsColumnData; an unknown column name likewise
     * returns null.
     */
    public String getBTT2DisconnectSettingsColumnData(
            Context context,
            String mac_address,
            String column)
    {
       DBadapter dbAdapter = new DBadapter(context);
       dbAdapter.openDB();
       Cursor c = dbAdapter.getBTT2DisconnectSettingsData(mac_address);
       if(c ==  null)
           return null;
       c.moveToNext();
       
       HashMap<String, String> btt2DisconnectSettings = new HashMap<String, String>();
       btt2DisconnectSettings.put("macAddress", c.getString(1).toLowerCase());
       btt2DisconnectSettings.put("btt_state", c.getString(2));
       btt2DisconnectSettings.put("write_state", c.getString(3));
       btt2DisconnectSettings.put("btt_nickname", c.getString(4));
       btt2DisconnectSettings.put("z1_state", c.getString(5));
       btt2DisconnectSettings.put("z1_timer_settings", c.getString(6));
       btt2DisconnectSettings.put("z1_cycling_settings", c.getString(7));
       btt2DisconnectSettings.put("z2_state", c.getString(8));
       btt2DisconnectSettings.put("z2_timer_settings", c.getString(9));
       btt2DisconnectSettings.put("z2_cycling_settings", c.getString(10));
       c.close();
       
       dbAdapter.closeDB();
       
       return btt2DisconnectSettings.get(column);
    }

}
