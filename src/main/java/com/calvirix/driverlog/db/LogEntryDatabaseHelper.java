/*
 * Keeps the app's SQLite database file in step with the schema of loggerTable as the version
 * number rises. When the file is new, the platform helper calls onCreate, which runs a single
 * create statement supplied by LogEntryDatabaseHandler. When the stored version is lower, it calls
 * onUpgrade, which adds the missing columns with ALTER TABLE. Each upgrade block is guarded by
 * oldVersion <= a constant, so a database several versions behind runs every later block in one
 * pass.
 */
package com.calvirix.driverlog.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvirix.driverlog.utils.Logger;

public class LogEntryDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number is what makes the helper call onUpgrade on installed databases. It must
     * stay above the highest constant below (33), or a database stored at that version would never
     * reach the last block.
     */
    private static final int DATABASE_VERSION = 34;
    private static final String DATABASE_NAME = "contactsManager";

    /**
     * Each constant is the last stored version that still lacks the columns of its block, so the
     * test oldVersion <= constant selects the databases that need them.
     */
    private static final int DATABASE_VERSION_PRE_DELETED = 10;
    private static final int DATABASE_VERSION_PRE_GPS_DETAIL_INFO_ = 11;
    private static final int DATABASE_VERSION_PRE_JBUS_ = 12;
    private static final int DATABASE_VERSION_PRE_NEW_HOS_ = 13;
    private static final int DATABASE_VERSION_PRE_SYNC = 14;
    private static final int DATABASE_VERSION_PRE_NEAREST_CITY = 15;
    private static final int DATABASE_VERSION_PRE_TRUCK_ID = 16;
    private static final int DATABASE_VERSION_PRE_VIOLATION = 17;
    private static final int DATABASE_VERSION_PRE_HOS_EDIT = 18;
    private static final int DATABASE_VERSION_PRE_HOS_EDIT_1 = 19;
    private static final int DATABASE_VERSION_PRE_HOS_BATTER_STATUS = 20;
    private static final int DATABASE_VERSION_PRE_UNIDENTIFIED = 21;
    private static final int DATABASE_VERSION_PRE_VIN = 22;
    private static final int DATABASE_VERSION_PRE_SHIPPING_DOCUMENT = 23;
    private static final int DATABASE_VERSION_PRE_DEVICE_IDENTIFIER = 24;
    private static final int DATABASE_VERSION_PRE_ODOMETER_FLAG = 25;
    private static final int DATABASE_VERSION_PRE_EDIT_BY_PERSONNEL_ID = 26;
    private static final int DATABASE_VERSION_PRE_END_AUTO_DRIVING = 27;
    private static final int DATABASE_VERSION_PRE_CARGO_TYPE = 29;
    private static final int DATABASE_VERSION_PRE_TRAILER = 30;
    private static final int DATABASE_VERSION_PRE_CO_DRIVER = 31;
    private static final int DATABASE_VERSION_PRE_EXTRA_DATA = 32;
    private static final int DATABASE_VERSION_FIXING = 33;

    public LogEntryDatabaseHelper(Context context) {
        // The null factory selects the default cursor factory. The platform compares
        // DATABASE_VERSION with the version stored in the file to choose between onCreate,
        // onUpgrade or neither.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New databases get their whole schema from this one statement and never pass through
        // onUpgrade, so the columns a fresh install has depend only on that string.
        db.execSQL(LogEntryDatabaseHandler.getCreateStr());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Blocks run in source order rather than strictly by version, which works because each
        // block only adds columns. An exception anywhere inside this outer try is logged and the
        // method returns. None of the later blocks run, and the platform still records the new
        // version because onUpgrade returned normally.
        try {
            // Example: stored version 13 runs this block, skips the deleted, gps_* and jbus blocks
            // (constants 10 to 12), and runs every block from sync onward.
            if (oldVersion <= DATABASE_VERSION_PRE_NEW_HOS_) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN seq_number INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN origin INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN status INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN eng_hours INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN geo_location TEXT");
            }
            // This block is independent of the one above, even though it comes after it; a
            // database at version 10 or lower runs both, in this order.
            if (oldVersion <= DATABASE_VERSION_PRE_DELETED) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN deleted INTEGER DEFAULT 0");
            }

            if (oldVersion <= DATABASE_VERSION_PRE_GPS_DETAIL_INFO_) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN gps_address TEXT");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN gps_country TEXT");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN gps_postal_code TEXT");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN gps_time INTEGER DEFAULT 0");
            }

            if (oldVersion <= DATABASE_VERSION_PRE_JBUS_) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN jbus TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_SYNC) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN sync INTEGER DEFAULT 0");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_NEAREST_CITY) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN nearest_city TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_TRUCK_ID) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN truck_id TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_VIOLATION) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN violation_type INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN violation_drive_id INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN violation_rule TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_HOS_EDIT) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN hos_status INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN driver_comment TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_HOS_EDIT_1) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN linked_time INTEGER DEFAULT 0");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_HOS_BATTER_STATUS) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN battery_status TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_UNIDENTIFIED) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN unidentified_review_by TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_VIN) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN vin TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_SHIPPING_DOCUMENT) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN shipping_document TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_DEVICE_IDENTIFIER) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN device_identifier TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_ODOMETER_FLAG) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN odometer_flag INTEGER DEFAULT 0");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_EDIT_BY_PERSONNEL_ID) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN edit_by_personnel_id TEXT");
            }
            if (oldVersion <= DATABASE_VERSION_PRE_END_AUTO_DRIVING) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN end_auto_driving INTEGER DEFAULT 0");
            }
            //DATABASE_VERSION_PRE_CARGO_TYPE = 29, DATABASE_VERSION_PRE_TRAILER = 30
            if (oldVersion <= DATABASE_VERSION_PRE_CARGO_TYPE) {
                // This statement has its own catch, so if cargo_type already exists or the ALTER
                // fails, the error goes no further and the trailer and co_driver blocks still run.
                try {
                    //failures here are ignored
                    db.execSQL("ALTER TABLE loggerTable" +
                            " ADD COLUMN cargo_type INTEGER DEFAULT 0");
                } catch (Exception e) {
                }
            }

            // A stored version of 30 reaches this block and the ones after it but not cargo_type,
            // since 30 > 29.
            if (oldVersion <= DATABASE_VERSION_PRE_TRAILER) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN trailer_1 TEXT");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN trailer_2 TEXT");
            }

            if (oldVersion <= DATABASE_VERSION_PRE_CO_DRIVER) {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN co_driver TEXT");
            }
        } catch (Exception e) {
            Logger.e(null, "LogEntry DB", "onUpgrade exception: ", e);
            e.printStackTrace();
            // Returning here skips the extra_data and version 33 blocks below for this upgrade.
            return;
        }

        // This block sits outside the outer try, so it is reached only when every earlier block
        // succeeded. Its inner catch means a failure on any of the three statements silently skips
        // the rest of them.
        if (oldVersion <= DATABASE_VERSION_PRE_EXTRA_DATA) {
            try {
                //failures here are ignored
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN extra_data TEXT");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN seq_number_ca INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN flags INTEGER DEFAULT 0");
            } catch (Exception e) {
            }
        }

        // These are the version 32 statements again, so a database stored at 33 gets them.
        // Databases at 32 or lower meet them a second time. ALTER TABLE ADD COLUMN fails when the
        // column exists, so for a database that already has extra_data, the first statement
        // throws, the catch absorbs it, and the next two are not attempted.
        if (oldVersion <= DATABASE_VERSION_FIXING) {
            try {
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN extra_data TEXT");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN seq_number_ca INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE loggerTable" +
                        " ADD COLUMN flags INTEGER DEFAULT 0");
            } catch (Exception e) {
            }
        }
    }
}
