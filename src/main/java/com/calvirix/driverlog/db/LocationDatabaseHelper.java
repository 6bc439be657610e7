/*
 * Opens the location SQLite database at schema version 17. It creates the table from the handler's
 * schema string on first use and brings older databases up to date in onUpgrade.
 */
package com.calvirix.driverlog.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvirix.driverlog.utils.Logger;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION_PRE_DELETED = 10;
    private static final int DATABASE_VERSION_PRE_GPS_DETAIL_INFO = 12;
    private static final int DATABASE_VERSION_PRE_JBUS_INFO = 13;
    private static final int DATABASE_VERSION_PRE_DIAG_INFO = 15;
    private static final int DATABASE_VERSION_PRE_TOLL_ROAD = 16;
    private static final int DATABASE_VERSION = 17;

    private static final String DATABASE_NAME = "locationStore";

    public LocationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LocationDatabaseHandler.getCreateStr());
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        try {
            // A database at version 16 or earlier gains the toll_road column, and DEFAULT 0 gives
            // existing rows 0. Example: upgrading from 12 to 17 runs this one ALTER. A failing
            // ALTER is only logged, so the upgrade still completes.
            if (oldVersion <= DATABASE_VERSION_PRE_TOLL_ROAD) {
                db.execSQL("ALTER TABLE " + LocationDatabaseHandler.getTableName() +
                           " ADD COLUMN " + LocationDatabaseHandler.COL_TOOL_ROAD + " INTEGER DEFAULT 0");

            }

        } catch (Exception e) {
            Logger.e(null, "Location DB", "LocationDatabaseHelper onUpgrade exception: ", e);

            e.printStackTrace();
        }
    }
}
