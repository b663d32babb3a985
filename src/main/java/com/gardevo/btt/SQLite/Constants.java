/*
 * Defines the SQLite database name and schema version, the table and column names, and the CREATE
 * and ALTER statements that DBhelper and DBadapter build every query from. The device table's
 * layout grows through three CREATE forms and a series of single-column ALTER statements. A fresh
 * database gets CREATE_TB_V3 plus the three BTT2 tables, and older files are brought forward by
 * the ALTERs. The column-name constants must match the literal column names written inside the
 * CREATE strings, because every query refers to columns only through the constants.
 */
package com.gardevo.btt.SQLite;

public class Constants {

    public static final String DB_NAME = "hunter_btt_DB";
    public static final String TB_NAME = "hunter_btt_TB";
    /**
     * Passed to SQLiteOpenHelper, whose onUpgrade has steps gated on stored versions below 50 and
     * below 51. For example, a file stored at 49 runs both steps and a file at 50 runs only the
     * second. Raising this number needs a matching step there.
     */
    public static final int DB_VERSION = 51;

    /**
     * Device-table column names. CREATE_TB_V1 to V3 spell these same names out literally, so
     * renaming a constant without editing those strings would make queries point at a column that
     * does not exist.
     */
    public static final String BTT_ID = "id";
    public static final String BLUETOOTH_NAME = "bluetoothName";
    public static final String MAC_ADDRESS = "macAddress";
    public static final String NICKNAME = "nickname";
    public static final String PASSCODE = "passcode";

    /**
     * Integer flag column with default 0; add() writes 0 and updatePreviously overwrites it.
     */
    public static final String PREVIOUSLY = "previously";

    /**
     * Five-column layout in which every text column is NOT NULL, so an insert must supply each
     * one.
     */
    public static final String CREATE_TB_V1 =
            "CREATE TABLE "+ TB_NAME +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT,bluetoothName TEXT NOT NULL,macAddress TEXT NOT NULL,nickname TEXT NOT NULL,passcode TEXT NOT NULL);";

    /**
     * Same as V1 with the previously column added.
     */
    public static final String CREATE_TB_V2 =
            "CREATE TABLE "+ TB_NAME +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT,bluetoothName TEXT NOT NULL,macAddress TEXT NOT NULL,nickname TEXT NOT NULL,passcode TEXT NOT NULL,previously INTEGER DEFAULT 0);";

    public static final String DEVICE_VERSION = "version";

    public static final String LAST_RUN = "last_run";
    public static final String LAST_INTERVAL = "last_interval";

    public static final String BATTERY_CHANGE = "battery_change";
    public static final String BATTERY_REMIND = "battery_remind";

    public static final String ZONE1_NAME = "zone1_name";
    public static final String ZONE2_NAME = "zone2_name";

    public static final String DEVICE_VERSION_NAME = "device_version_name";
    public static final String RUN_ALL_HEX = "run_all_hex";

    public static final String ZONE1_IMAGE = "zone1_image";
    public static final String ZONE2_IMAGE = "zone2_image";

    /**
     * The layout onCreate uses, with 17 columns. The text columns are NOT NULL with no default,
     * which is why add() fills every one with "" when no value is known. The two BLOB image
     * columns are nullable and stay unset on insert.
     */
    public static final String CREATE_TB_V3 =
            "CREATE TABLE "+ TB_NAME +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT,bluetoothName TEXT NOT NULL,macAddress TEXT NOT NULL,nickname TEXT NOT NULL,passcode TEXT NOT NULL,previously INTEGER DEFAULT 0,version INTEGER DEFAULT 0,last_run TEXT NOT NULL,last_interval INTEGER DEFAULT 0,battery_change TEXT NOT NULL,battery_remind TEXT NOT NULL,zone1_name TEXT NOT NULL,zone2_name TEXT NOT NULL,device_version_name TEXT NOT NULL,run_all_hex TEXT NOT NULL,zone1_image BLOB,zone2_image BLOB);";

    /**
     * Each ALTER adds one column. The NOT NULL text columns carry DEFAULT '' because SQLite
     * refuses to add a NOT NULL column without a non-null default to a table that may already hold
     * rows.
     */
    public static final String alter_table_1 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+PREVIOUSLY+" INTEGER DEFAULT 0";

    /**
     * alter_table_2 runs from onUpgrade. alter_table_20 to 29 run from DBadapter.getSQLiteData
     * when the device table lacks the matching column.
     */
    public static final String alter_table_2 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+DEVICE_VERSION+" INTEGER DEFAULT 0";
    public static final String alter_table_20 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+ZONE2_IMAGE+" BLOB";
    public static final String alter_table_21 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+LAST_RUN+" TEXT DEFAULT '' NOT NULL";
    public static final String alter_table_22 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+LAST_INTERVAL+" INTEGER DEFAULT 0";
    public static final String alter_table_23 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+BATTERY_CHANGE+" TEXT DEFAULT '' NOT NULL";
    public static final String alter_table_24 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+BATTERY_REMIND+" TEXT DEFAULT '' NOT NULL";
    public static final String alter_table_25 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+ZONE1_NAME+" TEXT DEFAULT '' NOT NULL";
    public static final String alter_table_26 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+ZONE2_NAME+" TEXT DEFAULT '' NOT NULL";
    public static final String alter_table_27 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+DEVICE_VERSION_NAME+" TEXT DEFAULT '' NOT NULL";
    public static final String alter_table_28 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+RUN_ALL_HEX+" TEXT DEFAULT '' NOT NULL";
    public static final String alter_table_29 = "ALTER TABLE "+TB_NAME+" ADD COLUMN "+ZONE1_IMAGE+" BLOB";

    /**
     * Table that stores per-device characteristic values as text rows, looked up by the macAddress
     * column.
     */
    public static final String TB_BTT2_SETTINGS = "btt2_settings";

    /**
     * The constant names carry the characteristic identifier, while the stored column names are
     * descriptive. Both tables below use all of these columns.
     */
    public static final String FF82_BTT_STATE = "btt_state";
    public static final String FF83_BTT_STATE = "write_state";
    public static final String FF85_BTT_NICKNAME = "btt_nickname";
    public static final String FF86_Z1_STATE = "z1_state";
    public static final String FF87_Z1_TIMER = "z1_timer_settings";
    public static final String FF88_Z1_CYCLING = "z1_cycling_settings";
    public static final String FF8B_Z2_STATE = "z2_state";
    public static final String FF8C_Z2_TIMER = "z2_timer_settings";
    public static final String FF8D_Z2_CYCLING = "z2_cycling_settings";


    /**
     * Layout is id, macAddress, then nine nullable TEXT columns. macAddress has no UNIQUE
     * constraint, so inserting twice for one device leaves two rows, and every by-address update
     * changes both.
     */
    public static final String CREATE_TB_V3_SETTINGS =
            "CREATE TABLE "+ TB_BTT2_SETTINGS +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    MAC_ADDRESS+" TEXT NOT NULL,"+
                    FF82_BTT_STATE+" TEXT,"+
                    FF83_BTT_STATE+" TEXT,"+
                    FF85_BTT_NICKNAME+" TEXT,"+
                    FF86_Z1_STATE+" TEXT,"+
                    FF87_Z1_TIMER+" TEXT,"+
                    FF88_Z1_CYCLING+" TEXT,"+
                    FF8B_Z2_STATE+" TEXT,"+
                    FF8C_Z2_TIMER+" TEXT,"+
                    FF8D_Z2_CYCLING+" TEXT);";

    public static final String TB_BTT2_DISCONNECT_SETTINGS = "btt2_disconnect_settings";

    /**
     * Same columns as the settings table under a separate name, so DBadapter keeps a parallel
     * insert, update and query method for each table.
     */
    public static final String CREATE_TB_V3_DISCONNECT_SETTINGS =
            "CREATE TABLE "+ TB_BTT2_DISCONNECT_SETTINGS +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    MAC_ADDRESS+" TEXT NOT NULL,"+
                    FF82_BTT_STATE+" TEXT,"+
                    FF83_BTT_STATE+" TEXT,"+
                    FF85_BTT_NICKNAME+" TEXT,"+
                    FF86_Z1_STATE+" TEXT,"+
                    FF87_Z1_TIMER+" TEXT,"+
                    FF88_Z1_CYCLING+" TEXT,"+
                    FF8B_Z2_STATE+" TEXT,"+
                    FF8C_Z2_TIMER+" TEXT,"+
                    FF8D_Z2_CYCLING+" TEXT);";


    public static final String TB_BTT2_HISTORY_DATA = "btt2_history_data";

    public static final String ZONE_NUM = "zone_num";
    public static final String HISTORY_START = "history_start";
    public static final String HISTORY_RUN = "history_run";

    /**
     * Each row holds one recorded entry: the device address, a zone number, a start value and a
     * run value, with the numeric fields defaulting to 0. getHistoryDataBetween filters on
     * history_start and sorts by it in descending order.
     */
    public static final String CREATE_TB_V3_HISTORY_DATA =
            "CREATE TABLE "+ TB_BTT2_HISTORY_DATA +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    MAC_ADDRESS+" TEXT NOT NULL,"+
                    ZONE_NUM+" INTEGER DEFAULT 0,"+
                    HISTORY_START+" INTEGER DEFAULT 0,"+
                    HISTORY_RUN+" INTEGER DEFAULT 0);";

}
