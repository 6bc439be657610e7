/*
 * Stores GPS location records per driver in one SQLite table and reads them back as LocationEntry
 * objects. LocationDatabaseHelper opens the database and creates the table from the schema string
 * defined here. addLocEntry and readFromCursor map each entry field to and from a column. Reads go
 * through a static cache (locationList, cachedDriverID, dbChanged) that every handler instance
 * shares, and every add or delete marks it stale so the next getAllLocationEntries call queries
 * again. Old rows are pruned against a midnight cutoff computed in the preference time zone.
 */
package com.calvirix.driverlog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocationDatabaseHandler {
    static final int MAX_DAYS_TO_KEEP= 7;  // delete database entry that is older than MAX_DAYS_TO_KEEP
    /**
     * Starts true so the first read always queries. Every add and delete sets it again. While it is
     * false, getAllLocationEntries returns locationList without touching the database when the same
     * driver is requested again.
     */
    static boolean dbChanged =true;

    /**
     * Last list returned by getAllLocationEntries, shared by all instances. The reference itself
     * is handed out, so changes a caller makes to it show up in later cached reads until the next
     * reload replaces it.
     */
    static List<LocationEntry> locationList = new ArrayList<LocationEntry>();

    /**
     * Driver whose rows are in locationList; a null request matches a null value here, so the
     * cache can also serve a null driver.
     */
    static String cachedDriverID = null;

    /**
     * Each handler opens its own helper, and every method gets its database from it.
     */
    LocationDatabaseHelper dbHelper = null;

    public static final String TABLE_LOCATION = "locationTable";

    public static final String KEY_ID="driver_id";
    public static final String COL_DATE = "date";
    public static final String COL_LONG = "longitude";
    public static final String COL_LAT = "latitude";
    public static final String COL_ALT = "altitude";
    public static final String COL_BEARING = "bearing";
    public static final String COL_SPEED = "speed";
    public static final String COL_TYPE = "type";
    public static final String COL_TRUCK = "truckNum";
    public static final String COL_GPS_CITY = "city";
    public static final String COL_GPS_STATE = "state";
    public static final String COL_GPS_ADDRESS = "gps_address";
    public static final String COL_GPS_COUNTRY = "gps_country";
    public static final String COL_GPS_POSTAL_CODE = "gps_postal_code";
    public static final String COL_GPS_TIME = "gps_time";
    public static final String COL_JBUS = "jbus";
    public static final String COL_DIAG = "diag";
    public static final String COL_REASON = "reason";
    public static final String COL_MOVE_TYPE = "move_type";
    public static final String COL_STOP_TIME = "stop_time";
    public static final String COL_STOPPED_SINCE = "stopped_since";
    public static final String COL_TOOL_ROAD = "toll_road";

    /**
     * The statement declares no PRIMARY KEY or UNIQUE constraint, so adding the same entry twice
     * stores two rows. IF NOT EXISTS lets it run again on an existing database without error,
     * which checkTablesExist relies on.
     */
    static final String CREATE_LOCATION_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_LOCATION
            + "(" + KEY_ID + " TEXT KEY,"
            + COL_DATE + " INTEGER,"
            + COL_LONG + " REAL,"
            + COL_LAT + " REAL,"
            + COL_ALT + " REAL,"
            + COL_BEARING + " REAL,"
            + COL_SPEED + " REAL,"
            + COL_TYPE + " INTEGER,"
            + COL_TRUCK + " TEXT,"
            + COL_GPS_CITY+ " TEXT,"
            + COL_GPS_STATE+ " TEXT,"
            + COL_GPS_ADDRESS+ " TEXT,"
            + COL_GPS_COUNTRY+ " TEXT,"
            + COL_GPS_POSTAL_CODE+ " TEXT,"
            + COL_GPS_TIME + " INTEGER,"
            + COL_JBUS + " TEXT,"
            + COL_DIAG + " TEXT,"
            + COL_REASON + " INTEGER,"
            + COL_MOVE_TYPE + " INTEGER,"
            + COL_STOP_TIME + " TEXT,"
            + COL_STOPPED_SINCE + " INTEGER,"
            + COL_TOOL_ROAD + " INTEGER"
            + ")";

    public LocationDatabaseHandler(Context context) {
        dbHelper = new LocationDatabaseHelper(context);
    }

    public static String getTableName()
    {
        return TABLE_LOCATION;
    }

    public static String getCreateStr()
    {
        return CREATE_LOCATION_TABLE;
    }

    /**
     * Calls onCreate directly on an open database; because the create statement uses IF NOT
     * EXISTS, this builds the table when it is missing and does nothing otherwise.
     */
    public void checkTablesExist()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbHelper.onCreate(db);
    }

    /**
     * Any exception is swallowed. In that case the entry is neither stored nor cached. On success
     * dbChanged is set, so the next read reloads the shared list.
     */
    public void addLocEntry(LocationEntry loc) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_ID, loc.getDriverID());
            values.put(COL_DATE, loc.getTime());
            values.put(COL_LONG, loc.getLongitude());
            values.put(COL_LAT, loc.getLatitude());
            values.put(COL_ALT, loc.getAltitude());
            values.put(COL_BEARING, loc.getBearingDeg());
            values.put(COL_SPEED, loc.getSpeed());
            values.put(COL_TYPE, loc.getType());
            values.put(COL_TRUCK, loc.getTruckNum());
            values.put(COL_GPS_CITY, loc.getGpsCity());
            values.put(COL_GPS_STATE, loc.getGpsState());
            values.put(COL_GPS_ADDRESS, loc.getGpsAddress());
            values.put(COL_GPS_COUNTRY, loc.getGpsCountry());
            values.put(COL_GPS_POSTAL_CODE, loc.getGpsPostalCode());
            values.put(COL_GPS_TIME, loc.getGpsTime());
            values.put(COL_JBUS, loc.getJBus());
            values.put(COL_DIAG, loc.getDiag());
            values.put(COL_REASON, loc.get_reason());
            values.put(COL_STOP_TIME, loc.get_stopTime());
            values.put(COL_STOPPED_SINCE, loc.get_stoppedSince());
            values.put(COL_TOOL_ROAD, loc.isTollRoad());


            // Columns given no value here, such as move_type, are stored as NULL in the new row.
            db.insert(TABLE_LOCATION, null, values);
            dbChanged = true;
        }
        catch (Exception e){}
    }

    /**
     * Copies one row into loc by column name. An exception stops the copy at that column: fields
     * read before it keep the row's values, the rest keep the entry's defaults, and
     * getAllLocationEntries still adds the entry to its list.
     */
    private void readFromCursor(Cursor cursor, LocationEntry loc)
    {
        try {
            loc.setDriverID(cursor.getString(cursor.getColumnIndex(KEY_ID)));
            loc.setUtcTimeMs(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
            loc.setLongitude(cursor.getDouble(cursor.getColumnIndex(COL_LONG)));
            loc.setLatitude(cursor.getDouble(cursor.getColumnIndex(COL_LAT)));
            loc.setAltitude(cursor.getDouble(cursor.getColumnIndex(COL_ALT)));
            loc.setBearingDeg(cursor.getFloat(cursor.getColumnIndex(COL_BEARING)));
            loc.setSpeedMeterPerSec(cursor.getFloat(cursor.getColumnIndex(COL_SPEED)));
            loc.setType(cursor.getInt(cursor.getColumnIndex(COL_TYPE)));
            loc.setTruckNum(cursor.getString(cursor.getColumnIndex(COL_TRUCK)));
            loc.setGpsCity(cursor.getString(cursor.getColumnIndex(COL_GPS_CITY)));
            loc.setGpsState(cursor.getString(cursor.getColumnIndex(COL_GPS_STATE)));
            loc.setGpsAddress(cursor.getString(cursor.getColumnIndex(COL_GPS_ADDRESS)));
            loc.setGpsCountry(cursor.getString(cursor.getColumnIndex(COL_GPS_COUNTRY)));
            loc.setGpsPostalCode(cursor.getString(cursor.getColumnIndex(COL_GPS_POSTAL_CODE)));
            loc.setGpsTime(cursor.getLong(cursor.getColumnIndex(COL_GPS_TIME)));
            loc.setJBus(cursor.getString(cursor.getColumnIndex(COL_JBUS)));
            loc.setDiag(cursor.getString(cursor.getColumnIndex(COL_DIAG)));
            loc.setTollRoad(cursor.getInt(cursor.getColumnIndex(COL_TOOL_ROAD)));
            loc.set_reason(cursor.getInt(cursor.getColumnIndex(COL_REASON)));
            loc.set_stoppedSince(cursor.getString(cursor.getColumnIndex(COL_STOPPED_SINCE)));
            loc.set_stopTime(cursor.getInt(cursor.getColumnIndex(COL_STOP_TIME)));
        }
        catch (Exception e){}
    }

    // Select all the entries of a driver
    public List<LocationEntry> getAllLocationEntries(String DriverID) {
        // A cache hit needs both an unchanged table and the same driver, and null matches only
        // null. Example: reading "A" twice with no write in between returns the same list object
        // the second time, while reading "B" next queries the database.
        if (!dbChanged && (DriverID == null ? cachedDriverID == null : DriverID.equals(cachedDriverID)))
            return locationList;

        // A fresh list is built rather than clearing the old one, so a list returned earlier keeps
        // its contents.
        locationList = new ArrayList<LocationEntry>();
        LocationEntry loc;

        String selectQuery = "SELECT  * FROM " + TABLE_LOCATION +
                             " WHERE " + KEY_ID + "=? ORDER BY date DESC;";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // String.valueOf turns a null DriverID into the text "null", which is then bound as the
        // argument; rows come back newest first by date.
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(DriverID)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                loc = new LocationEntry();
                readFromCursor(cursor, loc);
                locationList.add(loc);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The cache is recorded only after every row is in the list.
        cachedDriverID = DriverID;
        dbChanged = false;
        return locationList;
    }

    // Deleting all entries of a driver
    public void deleteDriver(String DriverID)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row for the driver regardless of date; the cache is marked stale even when
        // no row matched.
        db.delete(TABLE_LOCATION, KEY_ID + " = ?", new String[] {DriverID});
        dbChanged =true;
    }

    // Deleting the driver's entries with the given time
    public void deleteEntryDriver(String DriverID, long unixTime)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches only rows whose date equals unixTime to the millisecond; the long is bound as
        // its decimal text.
        db.delete(TABLE_LOCATION, KEY_ID + " = ? AND " + COL_DATE + " = ?", new String[] {DriverID, String.valueOf(unixTime)});
        dbChanged =true;
    }

    /**
     * Returns the cutoff as epoch milliseconds: midnight at the start of the day MAX_DAYS_TO_KEEP
     * days back, in the preference time zone. Example: if now is day 10 at 15:30, subtracting 7
     * days gives day 3 at 15:30, and zeroing the time fields gives day 3 at 00:00:00.000. The kept
     * span is therefore the current partial day plus the seven whole days before it.
     */
    public static long getStartTimeToKeep()
    {
        Calendar startTimeJC = Calendar.getInstance(PreferenceUtil.getTimeZone());
        Date startTime = new Date();

        startTimeJC.setTime(startTime);
        startTimeJC.add (Calendar.DATE, -MAX_DAYS_TO_KEEP);            // delete before N days
        startTimeJC.set(Calendar.HOUR_OF_DAY, 0) ;
        startTimeJC.set(Calendar.MINUTE, 0) ;
        startTimeJC.set(Calendar.SECOND, 0) ;
        startTimeJC.set(Calendar.MILLISECOND, 0) ;
        return startTimeJC.getTimeInMillis();
    }

    // Delete the locations older than MAX_DAYS_TO_KEEP
    public void deleteOldEntries() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Strict less-than keeps a row dated exactly at the cutoff midnight.
        db.delete(TABLE_LOCATION, COL_DATE + " < ?", new String[] {Long.toString(getStartTimeToKeep())});
        dbChanged =true;
    }

    // Getting number of entries
    public int getLocEntriesCount() {
        // Counts rows for all drivers, not for one. It runs a full select and reads the cursor's
        // row count.
        String countQuery = "SELECT  * FROM " + TABLE_LOCATION;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

}
