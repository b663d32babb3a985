/*
 * Creates and upgrades the app database through SQLiteOpenHelper, which calls onCreate for a new
 * file and onUpgrade when the stored version is below DB_VERSION. DBadapter constructs this helper
 * and opens the database through it.
 */
package com.gardevo.btt.SQLite;

import static com.gardevo.btt.SQLite.Constants.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBhelper extends SQLiteOpenHelper {
    private static final String TAG = DBhelper.class.getSimpleName();
    private Context mContext;

    public DBhelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Exceptions are only printed, so a failure partway through leaves the later tables
        // missing.
        try {
            db.execSQL(CREATE_TB_V3);
            db.execSQL(CREATE_TB_V3_SETTINGS);
            db.execSQL(CREATE_TB_V3_DISCONNECT_SETTINGS);
            db.execSQL(CREATE_TB_V3_HISTORY_DATA);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.e(TAG, "Old:"+oldVersion+" New:"+newVersion);


        // Below 50 adds previously. Below 51 adds version and creates the three BTT2 tables.
        // Upgrading from 49 runs both steps. The remaining device columns are added later by
        // DBadapter.getSQLiteData.
        if (oldVersion < 50) {
            db.execSQL(alter_table_1);
        }

        if (oldVersion < 51) {
            db.execSQL(alter_table_2);
            db.execSQL(CREATE_TB_V3_SETTINGS);
            db.execSQL(CREATE_TB_V3_DISCONNECT_SETTINGS);
            db.execSQL(CREATE_TB_V3_HISTORY_DATA);
        }
    }
}
