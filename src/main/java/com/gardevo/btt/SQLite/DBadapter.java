/*
 * Wraps the database opened through DBhelper and provides inserts, updates and queries on the four
 * tables defined in Constants, each matched on the macAddress column. A caller constructs the
 * adapter, calls openDB before any other method because that sets the shared db field, and calls
 * closeDB when finished. getSQLiteData also adds missing device-table columns before it queries.
 * Write methods catch SQLException and only print it, so callers see no error apart from add's
 * return value.
 */
package com.gardevo.btt.SQLite;

import static com.gardevo.btt.SQLite.Constants.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBadapter {
    /**
     * Null until openDB succeeds. openDB returns this even when opening fails, and in that case db
     * stays null.
     */
    SQLiteDatabase db;
    Context context;
    DBhelper helper;


    /**
     * Each adapter builds its own DBhelper here; the database file itself is opened only in
     * openDB.
     */
    public DBadapter(Context context) {
        this.context = context;
        if (helper == null) {
            helper = new DBhelper(context);
        }
    }

    public DBadapter openDB() {
        try {
            // The first open of the file runs DBhelper.onCreate or onUpgrade. Returning this lets
            // a caller chain new DBadapter(ctx).openDB().
            db = helper.getWritableDatabase();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void closeDB() {
        try {
            // Closes the database opened by openDB; a later call needs openDB again before it can
            // use db.
            helper.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Adds a device record with default values
    public long add(String name, String nickname, String passcode, String macAddress, String deviceVersionStr) {

        try {
            // Every NOT NULL text column of CREATE_TB_V3 gets a value so the insert does not break
            // the constraint. The image columns stay null. deviceVersionStr goes into the version
            // column.
            ContentValues cv = new ContentValues();

            cv.put(BLUETOOTH_NAME, name);
            cv.put(MAC_ADDRESS, macAddress);
            cv.put(NICKNAME, nickname);
            cv.put(PASSCODE, passcode);
            cv.put(PREVIOUSLY, 0);
            cv.put(DEVICE_VERSION, deviceVersionStr);

            cv.put(LAST_RUN, "");
            cv.put(LAST_INTERVAL, 0);
            cv.put(BATTERY_CHANGE, "");
            cv.put (BATTERY_REMIND, "");
            cv.put(ZONE1_NAME, "");
            cv.put(ZONE2_NAME, "");
            cv.put(DEVICE_VERSION_NAME, "");
            cv.put(RUN_ALL_HEX, "000000");// default

            // Returns the new row id. SQLiteDatabase.insert reports failure as -1, and the 0 below
            // is returned only if a SQLException reaches the catch. macAddress is not unique, so
            // adding the same device twice creates two rows.
            return db.insert(TB_NAME, BTT_ID, cv);

        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Brings the device table up to the current column set, then returns a cursor over its 15
     * non-image columns, either for all rows or for rows whose address equals mac. The caller owns
     * the returned cursor.
     */
    public Cursor getSQLiteData(boolean select_mac, String mac) {

        String[] columns = {BTT_ID, BLUETOOTH_NAME, MAC_ADDRESS, NICKNAME, PASSCODE,
                PREVIOUSLY, DEVICE_VERSION,
                LAST_RUN, LAST_INTERVAL, BATTERY_CHANGE, BATTERY_REMIND,
                ZONE1_NAME, ZONE2_NAME, DEVICE_VERSION_NAME, RUN_ALL_HEX,
                };

        // Queries all columns once only to read the current column names; that cursor is closed
        // straight away.
        Cursor tmp = db.query(TB_NAME, null ,null, null, null, null, null);
        String[] getCol = tmp.getColumnNames();
        tmp.close();
        // Migration runs only when the table has fewer than 15 columns. For example, a table with
        // the V2 columns plus version has 7 columns, finds none of the ten columns below, runs all
        // ten ALTERs and ends with 17 columns. A table that already has 15 or more columns skips
        // the whole block.
        int tb_items = 15; // let's manually set the TB items here, getCol.length will dynamic change with the TB.

        if (getCol.length < tb_items) { // TB version update code area

            if (arrayContain(getCol, LAST_RUN) == false) {
                db.execSQL(alter_table_21);
            }
            if (arrayContain(getCol, LAST_INTERVAL) == false) {
                db.execSQL(alter_table_22);
            }
            if (arrayContain(getCol, BATTERY_CHANGE) == false) {
                db.execSQL(alter_table_23);
            }
            if (arrayContain(getCol, BATTERY_REMIND) == false) {
                db.execSQL(alter_table_24);
            }
            if (arrayContain(getCol, ZONE1_NAME) == false) {
                db.execSQL(alter_table_25);
            }
            if (arrayContain(getCol, ZONE2_NAME) == false) {
                db.execSQL(alter_table_26);
            }
            if (arrayContain(getCol, DEVICE_VERSION_NAME) == false) {
                db.execSQL(alter_table_27);
            }
            if (arrayContain(getCol, RUN_ALL_HEX) == false) {
                db.execSQL(alter_table_28);
            }
            if (arrayContain(getCol, ZONE1_IMAGE) == false) {
                db.execSQL(alter_table_29);
            }
            if (arrayContain(getCol, ZONE2_IMAGE) == false) {
                db.execSQL(alter_table_20);
            }

        }

        // Matching is exact and case-sensitive on the stored address. add() stores the address as
        // given.
        if (select_mac) {
            return db.query(TB_NAME, columns, MAC_ADDRESS+"=?", new String[]{mac}, null, null, null);
        }
        else {
            return db.query(TB_NAME, columns, null, null, null, null, null);
        }
    }

    /**
     * Linear scan using case-sensitive equals. It relies on getColumnNames returning no null
     * entries.
     */
    private boolean arrayContain(String[] array, String value) {

        for (int i=0; i<array.length; i++) {
            String string = array[i];
            if (string.equals(value)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null nickname or passcode leaves that column unchanged. Every row with this address is
     * updated, and an unknown address changes nothing without any error.
     */
    public void updateDeviceInfo(String nickname, String passcode, String macAddress) {

        try {
            ContentValues update = new ContentValues();

            if (nickname != null)
                update.put(NICKNAME, nickname);

            if (passcode != null)
                update.put(PASSCODE, passcode);

            db.update(TB_NAME, update, MAC_ADDRESS +"=?", new String[]{macAddress});
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the given integer to previously on all rows with this address.
     */
    public void updatePreviously(int contain, String macAddress) {

        try {
            ContentValues update = new ContentValues();

            update.put(PREVIOUSLY, contain);

            db.update(TB_NAME, update, MAC_ADDRESS +"=?", new String[]{macAddress});
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateVersion(int version, String macAddress) {

        try {
            ContentValues update = new ContentValues();

            update.put(DEVICE_VERSION, version);

            db.update(TB_NAME, update, MAC_ADDRESS +"=?", new String[]{macAddress});
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * column is used directly as the column name in the update, so it must be one of the
     * device-table constants. The value is stored as text.
     */
    public void updateBTT(String macAddress, String column, String value) {

        try {
            ContentValues update = new ContentValues();

            update.put(column, value);

            db.update(TB_NAME, update, MAC_ADDRESS +"=?", new String[]{macAddress});
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Intended for the ZONE1_IMAGE or ZONE2_IMAGE BLOB columns, which add() leaves null.
     */
    public void updateZoneImage(String macAddress, String column, byte[] imageArray) {

        try {
            ContentValues update = new ContentValues();

            update.put(column, imageArray);

            db.update(TB_NAME, update, MAC_ADDRESS +"=?", new String[]{macAddress});
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public byte[] getZoneImage(String macAddress, String column) {

        String[] columns = {column};
        // Reads the requested column from the first row with this address. An image column that
        // was never set reads back as null. The cursor is closed in finally after the blob has
        // been read.
        Cursor cursor = db.query(TB_NAME, columns, MAC_ADDRESS+"=?", new String[]{macAddress}, null, null, null);

        if (cursor == null) {
            return null;
        }
        else {
            try {
                cursor.moveToFirst();
                return cursor.getBlob(0);
            }
            finally {
                cursor.close();
            }
        }
    }


    /* BTT2 FFxx characteristic data */
    public void insertBTT2Settings(String macAddress) {

        try {
            ContentValues values = new ContentValues();

            // The address is lowercased only on insert, while updateBTT2Settings and
            // getBTT2SettingsData match it exactly as passed. Callers must therefore pass the
            // lowercase form later, or those calls will find no row.
            values.put(MAC_ADDRESS, macAddress.toLowerCase());
            values.put(FF82_BTT_STATE, "");
            values.put(FF83_BTT_STATE, "");
            values.put(FF85_BTT_NICKNAME, "");
            values.put(FF86_Z1_STATE, "");
            values.put(FF87_Z1_TIMER, "");
            values.put(FF88_Z1_CYCLING, "");
            values.put(FF8B_Z2_STATE, "");
            values.put(FF8C_Z2_TIMER, "");
            values.put(FF8D_Z2_CYCLING, "");

            // Each call inserts a new row, so calling it twice for one device leaves duplicate
            // rows.
            db.insert(TB_BTT2_SETTINGS, null,  values);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateBTT2Settings(String macAddress, String column, String value) {

        try {
            ContentValues update = new ContentValues();

            update.put(column, value);

            // Sets one column on every settings row whose address equals macAddress exactly. An
            // address with no row updates nothing.
            db.update(TB_BTT2_SETTINGS, update, MAC_ADDRESS +"=?", new String[]{macAddress});
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Cursor getBTT2SettingsData(String macAddress) {

        String[] columns = {BTT_ID, MAC_ADDRESS,
                FF82_BTT_STATE,FF83_BTT_STATE,FF85_BTT_NICKNAME,
                FF86_Z1_STATE,FF87_Z1_TIMER,FF88_Z1_CYCLING,
                FF8B_Z2_STATE,FF8C_Z2_TIMER,FF8D_Z2_CYCLING};

        // May return several rows if the device was inserted more than once; the caller closes the
        // cursor.
        return db.query(TB_BTT2_SETTINGS, columns, MAC_ADDRESS+"=?", new String[]{macAddress}, null, null, null);
    }


    /* BTT2 FFxx characteristic disconnect data */
    public void insertBTT2DisconnectSettings(String macAddress) {

        try {
            ContentValues values = new ContentValues();

            // Lowercased as in insertBTT2Settings, with the same matching rule for the update and
            // query methods below.
            values.put(MAC_ADDRESS, macAddress.toLowerCase());
            values.put(FF82_BTT_STATE, "");
            values.put(FF83_BTT_STATE, "");
            values.put(FF85_BTT_NICKNAME, "");
            values.put(FF86_Z1_STATE, "");
            values.put(FF87_Z1_TIMER, "");
            values.put(FF88_Z1_CYCLING, "");
            values.put(FF8B_Z2_STATE, "");
            values.put(FF8C_Z2_TIMER, "");
            values.put(FF8D_Z2_CYCLING, "");

            db.insert(TB_BTT2_DISCONNECT_SETTINGS, null,  values);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same column-by-name update as updateBTT2Settings, applied to the disconnect table.
     */
    public void updateBTT2DisconnectSettings(String macAddress, String column, String value) {

        try {
            ContentValues update = new ContentValues();

            update.put(column, value);

            db.update(TB_BTT2_DISCONNECT_SETTINGS, update, MAC_ADDRESS +"=?", new String[]{macAddress});
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Cursor getBTT2DisconnectSettingsData(String macAddress) {

        String[] columns = {BTT_ID, MAC_ADDRESS,
                FF82_BTT_STATE,FF83_BTT_STATE,FF85_BTT_NICKNAME,
                FF86_Z1_STATE,FF87_Z1_TIMER,FF88_Z1_CYCLING,
                FF8B_Z2_STATE,FF8C_Z2_TIMER,FF8D_Z2_CYCLING};

        // Same query as getBTT2SettingsData, run against the disconnect table.
        return db.query(TB_BTT2_DISCONNECT_SETTINGS, columns, MAC_ADDRESS+"=?", new String[]{macAddress}, null, null, null);
    }


    /* BTT2 history data */
    public void insertHistoryData(String macAddress, int zoneNum, long start, int history_run) {

        try {
            ContentValues cv = new ContentValues();

            // The address is stored as given, without lowercasing, so history queries must use the
            // same spelling the insert used.
            cv.put(MAC_ADDRESS, macAddress);
            cv.put(ZONE_NUM, zoneNum);
            cv.put(HISTORY_START, start);
            cv.put(HISTORY_RUN, history_run);

            db.insert(TB_BTT2_HISTORY_DATA, BTT_ID, cv);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns rows for one device and zone whose start lies between startFrom and startTo, with
     * both ends inclusive, newest first.
     */
    public Cursor getHistoryDataBetween(String macAddress, int zoneNum, long startFrom, long startTo) {

        String[] columns = {BTT_ID, MAC_ADDRESS, ZONE_NUM, HISTORY_START, HISTORY_RUN};

        // The numbers are bound as strings, and SQLite converts them for comparison because the
        // columns have INTEGER affinity. For example, bounds 100 and 200 return rows starting at
        // 100, 150 and 200, in the order 200, 150, 100.
        return db.query(TB_BTT2_HISTORY_DATA, columns, MAC_ADDRESS+"=? and "+ZONE_NUM+"=? and "+HISTORY_START+">=? and "+HISTORY_START+"<=?", new String[]{macAddress, zoneNum+"", String.valueOf(startFrom), String.valueOf(startTo)}, null, null, HISTORY_START+" desc");
    }

    public Cursor getHistoryDataLast(String macAddress, int zoneNum) {

        String[] columns = {BTT_ID, MAC_ADDRESS, ZONE_NUM, HISTORY_START, HISTORY_RUN};

        // The limit is appended to the ORDER BY text, so the cursor holds at most one row: the one
        // with the largest start value.
        return db.query(TB_BTT2_HISTORY_DATA, columns, MAC_ADDRESS+"=? and "+ZONE_NUM+"=?", new String[]{macAddress, zoneNum+""}, null, null, HISTORY_START+" desc limit 1");
    }

}
