/*
 * Stores driver log entries in one SQLite table and keeps, per driver, an in-memory copy of the
 * most recently loaded window of those entries. Entries are written through addLogger, which fills
 * in values from PreferenceUtil and assigns sequence numbers, or through addLoggerFromServer,
 * which stores rows as already synced; both register the entry in the static loggerMap and set the
 * driver's flag in loggerChangedMap. getAllLogs reads the driver's rows after a day-based cutoff,
 * links them into a prev/next chain, adds the last duty-status row from before the cutoff, and
 * caches the result in loggerList and loggerMap. The update and mark methods rewrite rows matched
 * by lowercased driver ID and original time, often with entry type as well, while narrower queries
 * serve sync, review of unidentified entries, and lookups by time or type. The second half of the
 * class builds scripted sample timelines through the same insert path.
 */
package com.calvirix.driverlog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All state apart from the helper and the test fields is static, so every caller of instance()
 * shares the same caches. Methods marked synchronized lock the singleton, so their cache and
 * database steps do not interleave with each other; the few unsynchronized methods, such as
 * markLogsSync, hasLogForDay and getLoggerCount, do not take that lock.
 */
public class LogEntryDatabaseHandler {

    /**
     * Both insert paths store the driver ID lowercased, and every query that takes a driver ID
     * compares it against LOWER(driver_id). As a result, a driver ID given in any letter case
     * finds the same rows.
     */
    public static final String TABLE_LOGGER = "loggerTable";
    public static final String KEY_ID = "driver_id";
    public static final String ENTRY_TYPE = "entry_type";
    /**
     * COL_DATE is the time used for ordering and for the load-window and range queries.
     * COL_DATE_ORIG keeps the time the entry was first created, and together with the driver ID,
     * and usually the entry type, it is how updates find a single row. deleteViolationLogs and
     * deleteEntry copy the original time back into COL_DATE.
     */
    public static final String COL_DATE = "date";
    public static final String COL_DATE_ORIG = "orig_date";
    public static final String COL_ODOMETER = "odometer";
    public static final String COL_LONG = "longitude";
    public static final String COL_LAT = "latitude";
    public static final String COL_CITY = "city";
    public static final String COL_STATE = "state";
    public static final String COL_OTHER_INFO = "otherInfo";
    public static final String COL_DELETED = "deleted";
    public static final String COL_GPS_ADDRESS = "gps_address";
    public static final String COL_GPS_COUNTRY = "gps_country";
    public static final String COL_GPS_POSTAL_CODE = "gps_postal_code";
    public static final String COL_GPS_TIME = "gps_time";
    public static final String COL_JBUS = "jbus";
    public static final String COL_NEAREST_CITY = "nearest_city";
    /**
     * 0 means the row still has to be sent, and 1 means it has been sent. getUnSyncLogs selects
     * rows with 0, the markLog*Sync methods set 1, and markDriverLogUnSync and markLogUnSyncSince
     * put 1 back to 0.
     */
    public static final String COL_SYNC = "sync";
    public static final String COL_SEQ_NUM = "seq_number";
    public static final String COL_SEQ_NUM_CA = "seq_number_ca";
    public static final String COL_GEO_LOCATION = "geo_location";
    public static final String COL_ORIGIN = "origin";
    public static final String COL_STATUS = "status";
    public static final String COL_ENG_HOURS = "eng_hours";
    public static final String COL_TRUCK_ID = "truck_id";
    public static final String COL_VIOLATION_TYPE = "violation_type";
    public static final String COL_VIOLATION_DRIVE_ID = "violation_drive_id";
    public static final String COL_VIOLATION_RULE = "violation_rule";
    public static final String COL_DRIVER_COMMENT = "driver_comment";
    /**
     * The values written in this class are 2, set when an entry is assumed or deleted. The values
     * read are 1, used by the unidentified-review queries, and 3, used by getEditRequestLogs.
     */
    public static final String COL_HOS_STATUS = "hos_status";
    public static final String COL_LINKED_TIME = "linked_time";
    public static final String COL_BATTERY_STATUS = "battery_status";
    public static final String COL_UNIDENTIFIED_REVIEW_BY = "unidentified_review_by";
    public static final String COL_VIN = "vin";
    public static final String COL_SHIPPING_DOCUMENT = "shipping_document";
    public static final String COL_DEVICE_IDENTIFIER = "device_identifier";
    public static final String COL_ODOMETER_FLAG = "odometer_flag";
    public static final String COL_EDIT_BY_PERSONNEL_ID = "edit_by_personnel_id";
    public static final String COL_END_AUTO_DRIVING = "end_auto_driving";
    public static final String COL_CARGO_TYPE = "cargo_type";
    public static final String COL_TRAILER_1 = "trailer_1";
    public static final String COL_TRAILER_2 = "trailer_2";
    public static final String COL_CO_DRIVER = "co_driver";
    public static final String COL_EXTRA_DATA = "extra_data";
    public static final String COL_FLAGS = "flags";

    /**
     * Every column is nullable and there is no primary key, so nothing stops duplicate rows at the
     * SQL level; duplicates are filtered only through the in-memory loggerMap check in the insert
     * methods. The DEFAULT 0 clauses take effect only when an insert leaves a column out, and both
     * insert paths here always put every column.
     */
    private static final String CREATE_LOGGER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOGGER
            + "(" + KEY_ID + " TEXT KEY,"
            + ENTRY_TYPE + " INTEGER,"
            + COL_DATE + " INTEGER,"
            + COL_DATE_ORIG + " INTEGER,"
            + COL_ODOMETER + " REAL,"
            + COL_LONG + " REAL,"
            + COL_LAT + " REAL,"
            + COL_CITY + " TEXT,"
            + COL_STATE + " TEXT,"
            + COL_OTHER_INFO + " TEXT,"
            + COL_DELETED + " INTEGER,"
            + COL_GPS_ADDRESS + " TEXT,"
            + COL_GPS_COUNTRY + " TEXT,"
            + COL_GPS_POSTAL_CODE + " TEXT,"
            + COL_GPS_TIME + " INTEGER,"
            + COL_JBUS + " TEXT,"
            + COL_NEAREST_CITY + " TEXT,"
            + COL_SYNC + " INTEGER,"
            + COL_SEQ_NUM + " INTEGER,"
            + COL_SEQ_NUM_CA + " INTEGER,"
            + COL_ORIGIN + " INTEGER,"
            + COL_STATUS + " INTEGER,"
            + COL_ENG_HOURS + " INTEGER,"
            + COL_GEO_LOCATION + " TEXT,"
            + COL_TRUCK_ID + " TEXT,"
            + COL_VIOLATION_TYPE + " INTEGER,"
            + COL_VIOLATION_DRIVE_ID + " INTEGER,"
            + COL_VIOLATION_RULE + " TEXT,"
            + COL_DRIVER_COMMENT + " TEXT,"
            + COL_HOS_STATUS + " INTEGER,"
            + COL_LINKED_TIME + " INTEGER,"
            + COL_BATTERY_STATUS + " TEXT,"
            + COL_UNIDENTIFIED_REVIEW_BY + " TEXT,"
            + COL_VIN + " TEXT,"
            + COL_SHIPPING_DOCUMENT + " TEXT,"
            + COL_DEVICE_IDENTIFIER + " TEXT,"
            + COL_ODOMETER_FLAG + " INTEGER DEFAULT 0,"
            + COL_EDIT_BY_PERSONNEL_ID + " TEXT,"
            + COL_END_AUTO_DRIVING + " INTEGER DEFAULT 0,"
            + COL_CARGO_TYPE + " INTEGER DEFAULT 0,"
            + COL_TRAILER_1 + " TEXT,"
            + COL_TRAILER_2 + " TEXT,"
            + COL_CO_DRIVER + " TEXT,"
            + COL_EXTRA_DATA + " TEXT,"
            + COL_FLAGS + " INTEGER DEFAULT 0)";

    /**
     * Private, so the only way to create the object is instance(Context), which builds the helper
     * once.
     */
    private LogEntryDatabaseHandler(Context context) {
        dbHelper = new LogEntryDatabaseHelper(context);
    }

    private static LogEntryDatabaseHandler _instance;

    /**
     * Direction, true for descending, used by the last query that set it; null until the first
     * such query runs. getAllLogs, the all-rows and range queries and the unidentified and
     * edit-request queries all overwrite it. getAllLogs returns its cached list only when this
     * value matches the requested direction, so any of those other queries can force the next
     * getAllLogs to reload.
     */
    static Boolean lastDbSortDirection;

    /**
     * Per driver ID, the entries from the last getAllLogs load, in that load's order, including
     * the appended duty-status entry from before the window. getAllLogs clears and refills the
     * same list object, and callers only ever receive copies of it.
     */
    static HashMap<String, List<LogEntry>> loggerList = new HashMap<String, List<LogEntry>>();
    /**
     * Per driver ID, entries keyed by original time. getAllLogs fills it, and both insert paths
     * add to it. The insert methods look here to spot an entry that is already stored at the same
     * original time, so an entry missing from this map is not checked for duplicates.
     */
    static HashMap<String, HashMap<Long, LogEntry>> loggerMap = new HashMap<String, HashMap<Long, LogEntry>>();

    /**
     * Per driver ID, whether the database has been written since the cache was filled. A driver
     * with no key here counts as unchanged. deleteOldEntries replaces the whole map.
     */
    static HashMap<String, Boolean> loggerChangedMap = new HashMap<String, Boolean>();

    /**
     * Lazy singleton. Only the Context passed on the first call builds the helper, and contexts
     * passed on later calls are ignored.
     */
    public static synchronized LogEntryDatabaseHandler instance(Context c) {
        if (_instance == null) {
            _instance = new LogEntryDatabaseHandler(c);
        }

        return _instance;
    }

    /**
     * Creates the database connections. Most write methods close the database they opened in a
     * finally block, and the rest leave it open.
     */
    LogEntryDatabaseHelper dbHelper = null;
    /**
     * Driver ID given to entries built by the createTestEntry overloads that take no driver. It
     * stays null until one of the scripted loaders or insertDemoRoni sets it.
     */
    String testDriverID = null;

    /**
     * Day counts for getStartTimeToLoad and getStartTimeToKeep: 15 days back under the Canada
     * rule, 8 days back otherwise, and 185 days both for calendar loads and for the retention
     * cutoff.
     */
    static final int MAX_DAYS_TO_LOAD_CANADA = 15;
    static final int MAX_DAYS_TO_LOAD_US = 8;
    static final int MAX_DAYS_TO_KEEP = 185;

    /**
     * Stores the entry unsynced with no battery status. The demo data builder uses it.
     */
    private synchronized void addLogger(LogEntry log) {
        addLogger(log, null);

    }

    /**
     * A null or empty battery status leaves whatever the entry already holds. The row is stored
     * with sync 0, so getUnSyncLogs will return it.
     */
    public synchronized void addLogger(LogEntry log, String batteryStatus) {
        if (!Utils.isNullOrEmpty(batteryStatus)) {
            log.setBatteryStatus(batteryStatus);
        }
        addLogger(log, 0);
    }

    /**
     * Same as the battery-status overload, but the row is stored with sync 1, so getUnSyncLogs
     * skips it.
     */
    public synchronized void addLoggerSynced(LogEntry log, String batteryStatus) {
        if (!Utils.isNullOrEmpty(batteryStatus)) {
            log.setBatteryStatus(batteryStatus);
        }
        addLogger(log, 1);
    }


    /**
     * Main insert path for entries created on the device. It first drops or shifts the entry if it
     * clashes with a cached entry, then assigns sequence numbers, fills fields from
     * PreferenceUtil, inserts every column, and finally records the entry in the cache. The entry
     * object is changed in place: its time, sequence numbers, truck, VIN, trailers, co-driver and
     * device identifier may all be different after the call.
     */
    public synchronized void addLogger(LogEntry log, int sync) {

        // The clash check only sees entries in loggerMap, meaning entries loaded by getAllLogs or
        // inserted during this process. The map is keyed by the driver ID exactly as given, while
        // the rows store it lowercased, so a different letter case finds no match here.
        if (loggerMap.containsKey(log.getDriverID())) {
            HashMap<Long, LogEntry> map = loggerMap.get(log.getDriverID());

            if (map != null) {

                LogEntry l = map.get(log.getOrigTime());

                if (l != null) {
                    // If the entry type is the same at the same original time, the new entry is
                    // dropped without writing, unless it is an edit entry. Edit entries are always
                    // inserted, even when they repeat.
                    if (l.getEntryType() == log.getEntryType()) {
                        if (log.getEntryType() != LogEntry.LogEntryType.EDIT_ENTRY) {
                            return;
                        }
                    } else{
                        // If the entry type is different, both times are moved 100 ms later so
                        // that the two entries get different map keys. For example, with ON_DUTY
                        // cached at original time 1000, a DRIVING entry at 1000 is stored at 1100.
                        // Edit entries and cycle resets keep their time.
                        if(log.getEntryType() != LogEntry.LogEntryType.EDIT_ENTRY &&
                                log.getEntryType()!=LogEntry.LogEntryType.CYCLE_RESET){
                            log.setTime(log.getTime()+100);
                            log.setOrigTime(log.getOrigTime()+100);

                        }

                    }
                }
            }
        }

        // An entry that needs a sequence number and holds none (0 or less) takes the next one from
        // PreferenceUtil. An entry that already has one passes it to
        // PreferenceUtil.checkLowerThenSeqNumber instead, so a number that was assigned earlier is
        // kept.
        if (log.isNeedSeqNumber()) {
            if (log.getSeqNumber() <= 0) {
                log.setSeqNumber(PreferenceUtil.getNextSeqNumber());
            } else {
                PreferenceUtil.checkLowerThenSeqNumber(log.getSeqNumber());
            }
        }
        // Same handling for the separate Canadian sequence counter, which is stored in its own
        // column.
        if (log.isNeedSeqNumberCa()) {
            if (log.getSeqNumberCa() <= 0) {
                log.setSeqNumberCa(PreferenceUtil.getNextSeqNumberCa());
            } else {
                PreferenceUtil.checkLowerThenSeqNumberCa(log.getSeqNumberCa());
            }
        }

        SQLiteDatabase db = null;

        try {
            // A null truck is replaced with an empty string so the column never receives null, and
            // so an entry with no truck skips the VIN lookup below.
            if (log.getTruckId() == null) {
                log.setTruckId("");
            }

            // The VIN comes from preferences for this truck. When the truck is empty, any VIN the
            // caller set on the entry is kept.
            if (!Utils.isNullOrEmpty(log.getTruckId())) {
                log.set_vin(PreferenceUtil.getVinForLog(log.getTruckId()));
            }
            // Both trailer numbers are always overwritten with the last ones saved in preferences,
            // even if the caller set them.
            log.setTrailer1(PreferenceUtil.getLastTrailer1Number());
            log.setTrailer2(PreferenceUtil.getLastTrailer2Number());
            // Runs only when a co-driver ID is saved. If this entry belongs to that co-driver, it
            // records the main driver as "M:" plus the last ID; otherwise it records "C:" plus the
            // co-driver ID. For example, with a last ID of a and a co-driver of b, an entry for b
            // gets "M:a" and an entry for a gets "C:b". The equals comparison is case-sensitive.
            if(!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())){
                if (log.getDriverID().equals(PreferenceUtil.getLastCoID())) {
                    log.setCoDriver("M:" + PreferenceUtil.getLastID());
                } else {
                    log.setCoDriver("C:" + PreferenceUtil.getLastCoID());
                }
            }

            log.setDeviceIdentifier(PreferenceUtil.getDeviceIdentified());


            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Lowercased here so that the LOWER(driver_id)=? comparisons in every query match the
            // stored value directly.
            values.put(KEY_ID, log.getDriverID().toLowerCase());
            values.put(ENTRY_TYPE, log.getEntryType().id());
            values.put(COL_DATE, log.getTime());
            values.put(COL_DATE_ORIG, log.getOrigTime());
            values.put(COL_ODOMETER, log.getOdometer());
            values.put(COL_LONG, log.getLongitude());
            values.put(COL_LAT, log.getLatitude());
            values.put(COL_CITY, log.getCity());
            values.put(COL_STATE, log.getState());
            values.put(COL_OTHER_INFO, log.getOtherInfo());
            values.put(COL_DELETED, (log.isDeleted() ? 1 : 0));
            values.put(COL_GPS_ADDRESS, log.getGpsAddress());
            values.put(COL_GPS_COUNTRY, log.getGpsCountry());
            values.put(COL_GPS_POSTAL_CODE, log.getGpsPostalCode());
            values.put(COL_GPS_TIME, log.getGpsTime());
            values.put(COL_JBUS, log.getJBus());
            // The sync flag given by the caller: 0 from addLogger and the test helpers, 1 from
            // addLoggerSynced.
            values.put(COL_SYNC, sync);
            values.put(COL_NEAREST_CITY, log.getNearestCity());
            values.put(COL_TRUCK_ID, log.getTruckId());
            values.put(COL_SEQ_NUM, log.getSeqNumber());
            values.put(COL_ORIGIN, log.getOrigin());
            values.put(COL_STATUS, log.getStatusRaw());
            values.put(COL_ENG_HOURS, log.getEngHoures());
            values.put(COL_GEO_LOCATION, log.getGeoLocation());
            values.put(COL_VIOLATION_TYPE, log.getViolationType());
            values.put(COL_VIOLATION_DRIVE_ID, log.getDriveSeqNumber());
            values.put(COL_VIOLATION_RULE, log.getViolationRule());
            values.put(COL_HOS_STATUS, log.getHosStatus());
            values.put(COL_DRIVER_COMMENT, log.getDriverComment());
            values.put(COL_LINKED_TIME, log.getLinkedTime());
            values.put(COL_BATTERY_STATUS, log.getBatteryStatus());
            values.put(COL_UNIDENTIFIED_REVIEW_BY, log.getUnidentifiedReviewBy());
            values.put(COL_VIN, log.get_vin());
            values.put(COL_SHIPPING_DOCUMENT, log.getShippingDocument());
            values.put(COL_DEVICE_IDENTIFIER, log.getDeviceIdentifier());
            values.put(COL_ODOMETER_FLAG, log.get_odometer_flag());
            values.put(COL_EDIT_BY_PERSONNEL_ID, log.getEditedByPersonnelId());
            values.put(COL_END_AUTO_DRIVING, log.get_endAutoDriving());
            values.put(COL_CARGO_TYPE, log.getCargo_type());
            values.put(COL_TRAILER_1, log.getTrailer1());
            values.put(COL_TRAILER_2, log.getTrailer2());
            values.put(COL_CO_DRIVER, log.getCoDriver());
            values.put(COL_EXTRA_DATA, log.getExtraData());
            values.put(COL_SEQ_NUM_CA, log.getSeqNumberCa());
            values.put(COL_FLAGS, log.get_flags());

            // Inserting Row
            db.insert(TABLE_LOGGER, null, values);

            // These run after insert returns. SQLiteDatabase.insert signals a failed row by
            // returning -1 rather than by throwing, and that result is not checked here, so the
            // cache step runs in that case as well. If an earlier step throws, the catch below
            // skips both the insert and the cache step.
            setDbChanged(log.getDriverID(), true);

            addLogToMap(log);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the insert succeeded. db stays null if the exception happened
            // before a connection was opened.
            if (db != null)
                db.close(); // Closing database connection
        }

    }


    /**
     * Insert path for entries received from the server. It does the same clash check as addLogger,
     * but it shifts clashing entries by 1000 ms and does not exempt cycle resets. It does not
     * assign sequence numbers or fill in VIN, trailers, co-driver or device identifier, so the row
     * keeps whatever the server sent, and it always stores sync 1.
     */
    public synchronized void addLoggerFromServer(LogEntry log) {
        if (loggerMap.containsKey(log.getDriverID())) {
            HashMap<Long, LogEntry> map = loggerMap.get(log.getDriverID());

            if (map != null) {

                LogEntry l = map.get(log.getOrigTime());

                if (l != null) {
                    if (l.getEntryType() == log.getEntryType()) {
                        if (log.getEntryType() != LogEntry.LogEntryType.EDIT_ENTRY) {
                            return;
                        }
                    } else if(log.getEntryType() != LogEntry.LogEntryType.EDIT_ENTRY){
                        // For example, with ON_DUTY cached at 5000 and a server DRIVING entry at
                        // 5000, the new entry is stored at 6000 for both its time and its original
                        // time.
                        log.setTime(log.getTime()+1000);
                        log.setOrigTime(log.getOrigTime()+1000);
                    }
                }
            }
        }

        SQLiteDatabase db = null;

        try {
            // Same null-to-empty rule for the truck as in addLogger, so the column is never null.
            if (log.getTruckId() == null) {
                log.setTruckId("");
            }


            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ID, log.getDriverID().toLowerCase());
            values.put(ENTRY_TYPE, log.getEntryType().id());
            values.put(COL_DATE, log.getTime());
            values.put(COL_DATE_ORIG, log.getOrigTime());
            values.put(COL_ODOMETER, log.getOdometer());
            values.put(COL_LONG, log.getLongitude());
            values.put(COL_LAT, log.getLatitude());
            values.put(COL_CITY, log.getCity());
            values.put(COL_STATE, log.getState());
            values.put(COL_OTHER_INFO, log.getOtherInfo());
            values.put(COL_DELETED, (log.isDeleted() ? 1 : 0));
            values.put(COL_GPS_ADDRESS, log.getGpsAddress());
            values.put(COL_GPS_COUNTRY, log.getGpsCountry());
            values.put(COL_GPS_POSTAL_CODE, log.getGpsPostalCode());
            values.put(COL_GPS_TIME, log.getGpsTime());
            values.put(COL_JBUS, log.getJBus());
            // Stored as already synced, so getUnSyncLogs does not send it back.
            values.put(COL_SYNC, 1);
            values.put(COL_NEAREST_CITY, log.getNearestCity());
            values.put(COL_TRUCK_ID, log.getTruckId());
            values.put(COL_SEQ_NUM, log.getSeqNumber());
            values.put(COL_ORIGIN, log.getOrigin());
            values.put(COL_STATUS, log.getStatusRaw());
            values.put(COL_ENG_HOURS, log.getEngHoures());
            values.put(COL_GEO_LOCATION, log.getGeoLocation());
            values.put(COL_VIOLATION_TYPE, log.getViolationType());
            values.put(COL_VIOLATION_DRIVE_ID, log.getDriveSeqNumber());
            values.put(COL_VIOLATION_RULE, log.getViolationRule());
            values.put(COL_HOS_STATUS, log.getHosStatus());
            values.put(COL_DRIVER_COMMENT, log.getDriverComment());
            values.put(COL_LINKED_TIME, log.getLinkedTime());
            values.put(COL_BATTERY_STATUS, log.getBatteryStatus());
            values.put(COL_UNIDENTIFIED_REVIEW_BY, log.getUnidentifiedReviewBy());
            values.put(COL_VIN, log.get_vin());
            values.put(COL_SHIPPING_DOCUMENT, log.getShippingDocument());
            values.put(COL_DEVICE_IDENTIFIER, log.getDeviceIdentifier());
            values.put(COL_ODOMETER_FLAG, log.get_odometer_flag());
            values.put(COL_EDIT_BY_PERSONNEL_ID, log.getEditedByPersonnelId());
            values.put(COL_END_AUTO_DRIVING, log.get_endAutoDriving());
            values.put(COL_CARGO_TYPE, log.getCargo_type());
            values.put(COL_TRAILER_1, log.getTrailer1());
            values.put(COL_TRAILER_2, log.getTrailer2());
            values.put(COL_CO_DRIVER, log.getCoDriver());
            values.put(COL_EXTRA_DATA, log.getExtraData());
            values.put(COL_SEQ_NUM_CA, log.getSeqNumberCa());
            values.put(COL_FLAGS, log.get_flags());

            // Inserting Row
            db.insert(TABLE_LOGGER, null, values);

            setDbChanged(log.getDriverID(), true);

            addLogToMap(log);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close(); // Closing database connection
        }

    }

    /**
     * Deletes unidentified rows of entry type 99, then sets a fixed reviewer value on every
     * remaining unidentified row, which makes those rows count as reviewed in the queries that
     * check for a non-null reviewer. It does not touch the caches or the changed flags.
     */
    public void clearDbForDebug() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        db.execSQL("delete from loggerTable where driver_id = 'unidentified' and entry_type= 99;");
        db.execSQL("update loggerTable set unidentified_review_by = 'testdriver_a' where driver_id = 'unidentified'");
    }

    /**
     * Called by both insert paths after a write. The per-driver map is created the first time a
     * driver is seen. Because the key is the original time, a later entry with the same original
     * time replaces the earlier one in the map.
     */
    void addLogToMap(LogEntry log) {
        HashMap<Long, LogEntry> map = null;

        if (loggerMap.containsKey(log.getDriverID())) {
            map = loggerMap.get(log.getDriverID());
        } else {
            map = new HashMap<Long, LogEntry>();

            loggerMap.put(log.getDriverID(), map);
        }


        map.put(log.getOrigTime(), log);

    }

    /**
     * Within this class it is always called with true.
     */
    void setDbChanged(String driverID, boolean b) {
        loggerChangedMap.put(driverID, b);
    }

    /**
     * A driver never flagged, or flagged before deleteOldEntries cleared the map, counts as
     * unchanged, and getAllLogs may then return its cached list.
     */
    boolean isDbChanged(String driverID) {
        if (loggerChangedMap.containsKey(driverID)) {
            return loggerChangedMap.get(driverID);
        }
        return false;
    }

    /**
     * Rewrites every column except driver ID, entry type, time and original time, which together
     * identify the row. Because time is not written, changing an entry's time needs a different
     * path. It does not change the cached maps, and it flags the driver so the next getAllLogs
     * reloads.
     */
    public synchronized void updateLogger(LogEntry log) {
        // Also locks loggerList, the same monitor deleteDriver uses while clearing the caches.
        synchronized (loggerList) {
            SQLiteDatabase db = null;

            try {
                db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(COL_ODOMETER, log.getOdometer());
                values.put(COL_LONG, log.getLongitude());
                values.put(COL_LAT, log.getLatitude());
                values.put(COL_CITY, log.getCity());
                values.put(COL_STATE, log.getState());
                values.put(COL_OTHER_INFO, log.getOtherInfo());
                values.put(COL_DELETED, (log.isDeleted() ? 1 : 0));
                values.put(COL_GPS_ADDRESS, log.getGpsAddress());
                values.put(COL_GPS_COUNTRY, log.getGpsCountry());
                values.put(COL_GPS_POSTAL_CODE, log.getGpsPostalCode());
                values.put(COL_GPS_TIME, log.getGpsTime());
                values.put(COL_JBUS, log.getJBus());
                values.put(COL_SYNC, log.isSynced());
                values.put(COL_NEAREST_CITY, log.getNearestCity());
                values.put(COL_TRUCK_ID, log.getTruckId());
                values.put(COL_SEQ_NUM, log.getSeqNumber());
                values.put(COL_ORIGIN, log.getOrigin());
                values.put(COL_STATUS, log.getStatusRaw());
                values.put(COL_ENG_HOURS, log.getEngHoures());
                values.put(COL_GEO_LOCATION, log.getGeoLocation());
                values.put(COL_VIOLATION_TYPE, log.getViolationType());
                values.put(COL_VIOLATION_DRIVE_ID, log.getDriveSeqNumber());
                values.put(COL_VIOLATION_RULE, log.getViolationRule());
                values.put(COL_HOS_STATUS, log.getHosStatus());
                values.put(COL_DRIVER_COMMENT, log.getDriverComment());
                values.put(COL_LINKED_TIME, log.getLinkedTime());
                values.put(COL_BATTERY_STATUS, log.getBatteryStatus());
                values.put(COL_UNIDENTIFIED_REVIEW_BY, log.getUnidentifiedReviewBy());
                values.put(COL_VIN, log.get_vin());
                values.put(COL_SHIPPING_DOCUMENT, log.getShippingDocument());
                values.put(COL_DEVICE_IDENTIFIER, log.getDeviceIdentifier());
                values.put(COL_ODOMETER_FLAG, log.get_odometer_flag());
                values.put(COL_EDIT_BY_PERSONNEL_ID, log.getEditedByPersonnelId());
                values.put(COL_END_AUTO_DRIVING, log.get_endAutoDriving());
                values.put(COL_CARGO_TYPE, log.getCargo_type());
                values.put(COL_TRAILER_1, log.getTrailer1());
                values.put(COL_TRAILER_2, log.getTrailer2());
                values.put(COL_CO_DRIVER, log.getCoDriver());
                values.put(COL_EXTRA_DATA, log.getExtraData());
                values.put(COL_SEQ_NUM_CA, log.getSeqNumberCa());
                values.put(COL_FLAGS, log.get_flags());

                // Matches one row by lowercased driver, original time and entry type. If the
                // entry's original time was moved by an insert clash, the moved value has to be
                // the one passed in.
                db.update(TABLE_LOGGER, values, "LOWER(" + KEY_ID +
                                ")=? AND " + COL_DATE_ORIG + "=? AND " + ENTRY_TYPE + "=?",
                        new String[]{String.valueOf(log.getDriverID()).toLowerCase(),
                                String.valueOf(log.getOrigTime()),
                                String.valueOf(log.getEntryType().id())});

                setDbChanged(log.getDriverID(), true);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close(); // Closing database connection
            }
        }
    }

    /**
     * Hands an unidentified row to a driver. It records the driver as reviewer, sets HOS status 2
     * and sets sync 0, so getUnSyncLogs will now return the row, since unidentified rows with a
     * reviewer pass its filter. The row itself stays under the unidentified driver ID.
     */
    public synchronized void assumedUnidentifiedLogByDriver(LogEntry log, String driverID) {
        synchronized (loggerList) {
            SQLiteDatabase db = null;

            try {
                db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(COL_UNIDENTIFIED_REVIEW_BY, driverID);
                values.put(COL_HOS_STATUS, 2);
                values.put(COL_SYNC, 0);


                db.update(TABLE_LOGGER, values, "LOWER(" + KEY_ID +
                                ")=? AND " + COL_DATE_ORIG + "=? AND " + ENTRY_TYPE + "=?",
                        new String[]{String.valueOf(log.getDriverID()).toLowerCase(),
                                String.valueOf(log.getOrigTime()),
                                String.valueOf(log.getEntryType().id())});

                // Flags the driver who took over the entry, not the unidentified ID that owns the
                // row.
                setDbChanged(driverID, true);


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close(); // Closing database connection
            }
        }
    }

    /**
     * Fills the given entry from the cursor's current row. Columns are found by name, so their
     * order in the table does not matter. If any getter throws, the exception is printed and the
     * fields after it are left unset, so the caller still gets a partly filled entry.
     */
    private synchronized void readFromCursor(Cursor cursor, LogEntry log) {
        try {
            log.setDriverID(cursor.getString(cursor.getColumnIndex(KEY_ID)));
            // Entry type is stored as an integer id and converted back through
            // LogEntry.setEntryType(int).
            log.setEntryType(cursor.getInt(cursor.getColumnIndex(ENTRY_TYPE)));
            log.setTime(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
            log.setOrigTime(cursor.getLong(cursor.getColumnIndex(COL_DATE_ORIG)));
            log.setOdometer(cursor.getDouble(cursor.getColumnIndex(COL_ODOMETER)));
            log.setLongitude(cursor.getDouble(cursor.getColumnIndex(COL_LONG)));
            log.setLatitude(cursor.getDouble(cursor.getColumnIndex(COL_LAT)));
            log.setCity(cursor.getString(cursor.getColumnIndex(COL_CITY)));
            log.setState(cursor.getString(cursor.getColumnIndex(COL_STATE)));
            log.setOtherInfo(cursor.getString(cursor.getColumnIndex(COL_OTHER_INFO)));
            // Any value other than 1, including a null column read as 0, loads as not deleted.
            log.setIsDeleted((cursor.getLong(cursor.getColumnIndex(COL_DELETED)) == 1));
            log.setGpsAddress(cursor.getString(cursor.getColumnIndex(COL_GPS_ADDRESS)));
            log.setGpsCountry(cursor.getString(cursor.getColumnIndex(COL_GPS_COUNTRY)));
            log.setGpsPostalCode(cursor.getString(cursor.getColumnIndex(COL_GPS_POSTAL_CODE)));
            log.setGpsTime(cursor.getLong(cursor.getColumnIndex(COL_GPS_TIME)));
            log.setJBus(cursor.getString(cursor.getColumnIndex(COL_JBUS)));
            log.setSync(cursor.getInt(cursor.getColumnIndex(COL_SYNC)));
            log.setNearestCity(cursor.getString(cursor.getColumnIndex(COL_NEAREST_CITY)));
            log.setTruckId(cursor.getString(cursor.getColumnIndex(COL_TRUCK_ID)));
            log.setSeqNumber(cursor.getLong(cursor.getColumnIndex(COL_SEQ_NUM)));
            log.setOrigin(cursor.getInt(cursor.getColumnIndex(COL_ORIGIN)));
            log.setStatusRaw(cursor.getInt(cursor.getColumnIndex(COL_STATUS)));
            log.setEngHoures(cursor.getLong(cursor.getColumnIndex(COL_ENG_HOURS)));
            log.setGeoLocation(cursor.getString(cursor.getColumnIndex(COL_GEO_LOCATION)));
            log.setViolationType(cursor.getInt(cursor.getColumnIndex(COL_VIOLATION_TYPE)));
            log.setDriveSeqNumber(cursor.getLong(cursor.getColumnIndex(COL_VIOLATION_DRIVE_ID)));
            log.setViolationRule(cursor.getString(cursor.getColumnIndex(COL_VIOLATION_RULE)));
            log.setHosStatus(cursor.getInt(cursor.getColumnIndex(COL_HOS_STATUS)));
            log.setDriverComment(cursor.getString(cursor.getColumnIndex(COL_DRIVER_COMMENT)));
            log.setLinkedTime(cursor.getLong(cursor.getColumnIndex(COL_LINKED_TIME)));
            log.setBatteryStatus(cursor.getString(cursor.getColumnIndex(COL_BATTERY_STATUS)));
            log.setUnidentifiedReviewBy(cursor.getString(cursor.getColumnIndex(COL_UNIDENTIFIED_REVIEW_BY)));
            log.set_vin(cursor.getString(cursor.getColumnIndex(COL_VIN)));
            log.setShippingDocument(cursor.getString(cursor.getColumnIndex(COL_SHIPPING_DOCUMENT)));
            log.setDeviceIdentifier(cursor.getString(cursor.getColumnIndex(COL_DEVICE_IDENTIFIER)));
            log.set_odometer_flag(cursor.getInt(cursor.getColumnIndex(COL_ODOMETER_FLAG)));
            log.setEditedByPersonnelId(cursor.getString(cursor.getColumnIndex(COL_EDIT_BY_PERSONNEL_ID)));
            log.set_endAutoDriving(cursor.getLong(cursor.getColumnIndex(COL_END_AUTO_DRIVING)));
            log.setCargo_type(cursor.getInt(cursor.getColumnIndex(COL_CARGO_TYPE)));
            log.setTrailer1(cursor.getString(cursor.getColumnIndex(COL_TRAILER_1)));
            log.setTrailer2(cursor.getString(cursor.getColumnIndex(COL_TRAILER_2)));
            log.setCoDriver(cursor.getString(cursor.getColumnIndex(COL_CO_DRIVER)));
            log.setExtraData(cursor.getString(cursor.getColumnIndex(COL_EXTRA_DATA)));
            log.setSeqNumberCa(cursor.getLong(cursor.getColumnIndex(COL_SEQ_NUM_CA)));
            log.set_flags(cursor.getInt(cursor.getColumnIndex(COL_FLAGS)));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets sync 1 on the one row that matches driver, original time and entry type. The driver is
     * flagged before the write, so a failed update still forces the next getAllLogs to reload.
     */
    public synchronized void markLogSync(LogEntry param) {
        setDbChanged(param.getDriverID(), true);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            values.put(COL_SYNC, 1);

            db.update(TABLE_LOGGER, values, "LOWER(" + KEY_ID + ")=?" +
                            " AND " + COL_DATE_ORIG + "=? AND "
                            + ENTRY_TYPE + "=?",
                    new String[]{String.valueOf(param.getDriverID()).toLowerCase(),
                            String.valueOf(param.getOrigTime()),
                            String.valueOf(param.getEntryType().id())});
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Marks every row of the driver at this original time as deleted, whatever its entry type. The
     * cached LogEntry objects are not updated.
     */
    public synchronized void markLogsAsDeleted(String driverID, long origTime) {
        setDbChanged(driverID, true);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            values.put(COL_DELETED, 1);

            db.update(TABLE_LOGGER, values, "LOWER(" + KEY_ID + ")=?" +
                            " AND " + COL_DATE_ORIG + "=? ",
                    new String[]{driverID.toLowerCase(),
                            String.valueOf(origTime)});
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Sets sync 1 for each listed entry. The match has no entry type, so every row at the same
     * driver and original time is marked. A failure on one entry is printed, and the loop goes on
     * to the next one.
     */
    public void markLogsSync(List<LogEntry> param) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (LogEntry entry : param) {
            setDbChanged(entry.getDriverID(), true);

            try {
                ContentValues values = new ContentValues();

                values.put(COL_SYNC, 1);

                db.update(TABLE_LOGGER, values, "LOWER(" + KEY_ID
                                + ")=?" + " AND " + COL_DATE_ORIG
                                + "=? ",
                        new String[]{String.valueOf(entry.getDriverID()).toLowerCase(),
                                String.valueOf(entry.getOrigTime())});
            } catch (Exception e) {

                e.printStackTrace();
            }
        }


    }

    /**
     * Sets sync back to 0 for all of the driver's synced rows except entry type 99, so
     * getUnSyncLogs will offer them again.
     */
    public synchronized void markDriverLogUnSync(String driverID) {
        setDbChanged(driverID, true);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            values.put(COL_SYNC, 0);

            db.update(TABLE_LOGGER, values, String.format("LOWER(%s)", KEY_ID)
                            + "=? AND " + COL_SYNC + "=1 AND " +
                            ENTRY_TYPE + "<>99",
                    new String[]{String.valueOf(driverID).toLowerCase()});
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Same reset for every driver, limited to rows whose time is at or after the given millisecond
     * value. It does not set any changed flag, so cached lists keep their old sync values.
     */
    public synchronized void markLogUnSyncSince(long after){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            values.put(COL_SYNC, 0);

            db.update(TABLE_LOGGER, values, String.format("%s >= ? AND %s=1 AND %s<>99",
                    COL_DATE,COL_SYNC, ENTRY_TYPE),
                    new String[]{after+""});
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Marks deleted those of the driver's entries whose original time appears in the given list,
     * and sets HOS status 2 on them. Only entries returned by getAllLogs are considered, so a
     * listed entry outside the load window is left unchanged. Two listed entries with the same
     * original time count once, because the lookup map is keyed by original time.
     */
    public synchronized void markLogsDeleted(String driverID, List<LogEntry> param) {
        HashMap<Long, LogEntry> deletedMap = new HashMap<Long, LogEntry>();

        for (LogEntry entry : param) {
            deletedMap.put(entry.getOrigTime(), entry);
        }

        setDbChanged(driverID, true);

        // getAllLogs returns a new list, but it holds the same LogEntry objects as the cache, so
        // the setIsDeleted below also changes the cached entries.
        List<LogEntry> driverList = getAllLogs(driverID, false);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (LogEntry log : driverList) {
            // Entries that are already deleted are skipped, so calling this twice causes no second
            // write.
            if (log.isDeleted()) {
                continue;
            }
            if (deletedMap.containsKey(log.getOrigTime())) {
                try {
                    // The flag is set before the update runs, so if the update throws, the object
                    // says deleted while the row does not.
                    log.setIsDeleted(true);

                    ContentValues values = new ContentValues();
                    values.put(COL_DELETED, 1);
                    values.put(COL_HOS_STATUS, 2);

                    db.update(TABLE_LOGGER, values, "LOWER(" + KEY_ID
                                    + ")=?" + " AND " + COL_DATE_ORIG
                                    + "=? ",
                            new String[]{String.valueOf(log.getDriverID()).toLowerCase(),
                                    String.valueOf(log.getOrigTime())});
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }
        setDbChanged(driverID, true);
    }

    /**
     * Marks each given entry as a deleted edit. The row's entry type becomes EDIT_ENTRY, its time
     * goes back to the original time, sync is set to 0 so the change is sent, and HOS status is
     * set to 2. The match has no entry type, so every row of that driver at that original time is
     * converted.
     */
    public synchronized void deleteViolationLogs(String driverID, List<LogEntry> param) {
        setDbChanged(driverID, true);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (LogEntry log : param) {
            if (log.isDeleted()) {
                continue;
            }
            try {
                log.setIsDeleted(true);

                ContentValues values = new ContentValues();
                // After this type change, the next insert of the same type at this original time
                // is no longer treated as an exact duplicate by the insert clash check, once the
                // cache has been reloaded.
                values.put(ENTRY_TYPE, LogEntry.LogEntryType.EDIT_ENTRY.id());
                values.put(COL_DATE, log.getOrigTime());
                values.put(COL_DELETED, 1);
                values.put(COL_SYNC, 0);
                values.put(COL_HOS_STATUS, 2);

                db.update(TABLE_LOGGER, values, "LOWER(" + KEY_ID
                                + ")=?" + " AND " + COL_DATE_ORIG + "=? ",
                        new String[]{String.valueOf(log.getDriverID()).toLowerCase(),
                                String.valueOf(log.getOrigTime())});

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        setDbChanged(driverID, true);
    }


    /**
     * Single-entry version of deleteViolationLogs. It also matches on entry type, so other rows
     * sharing the original time are left alone. If the entry is already marked deleted, nothing is
     * written, but the driver has already been flagged by then.
     */
    public synchronized void deleteEntry(String driverID, LogEntry log) {
        setDbChanged(driverID, true);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Returns before changing anything, so calling it twice is harmless.
        if (log.isDeleted()) {
            return;
        }
        try {
            log.setIsDeleted(true);

            ContentValues values = new ContentValues();
            values.put(ENTRY_TYPE, LogEntry.LogEntryType.EDIT_ENTRY.id());
            values.put(COL_DATE, log.getOrigTime());
            values.put(COL_DELETED, 1);
            values.put(COL_SYNC, 0);
            values.put(COL_HOS_STATUS, 2);

            db.update(TABLE_LOGGER, values, "LOWER(" + KEY_ID
                            + ")=?" + " AND " + COL_DATE_ORIG + "=? " +
                            " AND " + ENTRY_TYPE + "=? ",
                    new String[]{String.valueOf(log.getDriverID()).toLowerCase(),
                            String.valueOf(log.getOrigTime()), String.valueOf(log.getEntryType().id())});

        } catch (Exception e) {

            e.printStackTrace();
        }


        setDbChanged(driverID, true);
    }

    /**
     * Loads in descending order for the normal window.
     */
    public synchronized List<LogEntry> getAllLogs(String driverID, boolean forceLoad) {
        return getAllLogs(driverID, true, forceLoad, false);
    }


    /**
     * Descending order. With forCalendar true, the window reaches back the full 185 days instead
     * of 8 or 15.
     */
    public synchronized List<LogEntry> getAllLogs(String driverID, boolean forceLoad, boolean forCalendar) {
        return getAllLogs(driverID, true, forceLoad, forCalendar);
    }

    /**
     * Returns a copy of the driver's cached list, or reloads it. The cache is used only when
     * forceLoad is false, the driver is not flagged as changed, and lastDbSortDirection equals
     * desc. A reload reads every row with time after the window start, drops future entries when
     * the no-update preference is set, links the rest with prev/next, and then adds the newest
     * duty-status row at or before the window start.
     */
    public synchronized List<LogEntry> getAllLogs(String driverID, boolean desc,
                                                  boolean forceLoad, boolean forCalendar) {

        if (loggerList.containsKey(driverID)) {
            List<LogEntry> list = loggerList.get(driverID);

            // When the sort direction differs, this falls through to a reload rather than
            // reversing the cached list, because the prev/next links and the position of the
            // appended row depend on the order.
            if (!forceLoad && !isDbChanged(driverID)) {

                if (lastDbSortDirection == null ||
                        lastDbSortDirection.booleanValue() != desc) {
                    //Need to reload on  wrong ORDER
                } else {
                    return new ArrayList<LogEntry>(list);
                }
            }

        }
        long userTime = -1;
        // When the no-update preference is set, the current time becomes a ceiling, and entries
        // whose original time is later are left out of the list and the map. Otherwise userTime
        // stays -1, and the check in the loop never drops anything.
        if(PreferenceUtil.isNoUpdateToServer()){
            userTime = Calendar.getInstance(PreferenceUtil.getTimeZone()).getTimeInMillis();

        }

        lastDbSortDirection = desc;

        String order = " ASC";

        if (desc) {
            order = " DESC";
        }

        // The existing list and map objects are cleared rather than replaced, so other code
        // holding loggerList.get(driverID) sees the reload. Copies returned earlier are separate
        // lists and keep their old contents.
        if (loggerList.containsKey(driverID)) {
            loggerList.get(driverID).clear();
        } else {
            loggerList.put(driverID, new ArrayList<LogEntry>());
        }

        if (loggerMap.containsKey(driverID)) {
            loggerMap.get(driverID).clear();
        } else {
            loggerMap.put(driverID, new HashMap<Long, LogEntry>());
        }


        ArrayList<LogEntry> list = (ArrayList<LogEntry>) loggerList.get(driverID);
        HashMap<Long, LogEntry> map = loggerMap.get(driverID);
        // Select All Query

        long timeToload = getStartTimeToLoad(forCalendar);

        // The window start is written into the SQL as a number, and the driver ID is bound as a
        // parameter. Strict greater-than leaves a row exactly at the window start to the boundary
        // query below, which uses less-than-or-equal, so no row is returned by both queries.
        String selectQuery = String.format("SELECT  * FROM %s WHERE LOWER(%s) =? AND %s>%s ORDER BY %s %s;",
                TABLE_LOGGER, KEY_ID, COL_DATE, timeToload, COL_DATE, order);


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(driverID).toLowerCase()});
        LogEntry prevLog = null;
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                LogEntry log = new LogEntry();
                readFromCursor(cursor, log);
                // A skipped entry is not linked, so prev/next jump over it.
                if (userTime > 0 && log.getOrigTime() > userTime) {
                    continue;
                }
                list.add(log);
                map.put(log.getOrigTime(), log);
                // prev/next follow the query order: with desc true, next points to the older
                // entry.
                if(prevLog!=null){
                    prevLog.next = log;
                    log.prev = prevLog;
                }
                prevLog=log;

            } while (cursor.moveToNext());
        }

        cursor.close();

        // Finds the newest row at or before the window start whose type is one of the duty states
        // listed below. For example, if the window starts at midnight eight days back and the last
        // status change before it was OFF_DUTY the evening before, that OFF_DUTY row is returned,
        // so the earliest part of the window has a known state.
        String selectLatestEntry = String.format("SELECT  * FROM %s WHERE LOWER(%s) =? AND %s<=%s AND %s in (%s) " +
                        "ORDER BY %s DESC LIMIT 1;",
                TABLE_LOGGER, KEY_ID, COL_DATE, timeToload,
                ENTRY_TYPE, getEntryTypeStringFilter(
                        LogEntry.LogEntryType.STATE_OFF_DUTY.id(),
                        LogEntry.LogEntryType.STATE_ON_DUTY.id(),
                        LogEntry.LogEntryType.STATE_DRIVING.id(),
                        LogEntry.LogEntryType.STATE_SLEEP_BERTH.id(),
                        LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id(),
                        LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id(),
                        LogEntry.LogEntryType.AG_EXEMPTION_USE.id(),
                        LogEntry.LogEntryType.YARD_MOVES.id()), COL_DATE);
        Cursor cursor2 = db.rawQuery(selectLatestEntry, new String[]{String.valueOf(driverID).toLowerCase()});

        LogEntry previousEntry = null;
        if (cursor2.moveToFirst()) {
            previousEntry = new LogEntry();
            readFromCursor(cursor2, previousEntry);
        }

        cursor2.close();

        // The boundary row goes at the old end of the list: last when descending, first when
        // ascending. It is kept out of the map and has no prev/next links.
        if (previousEntry != null) {
            if (desc) {
                list.add(previousEntry);
            } else {
                list.add(0, previousEntry);
            }
        }

        // The flag is set to true after a reload as well, so the next call without forceLoad
        // reloads again unless the flag has been cleared in the meantime.
        setDbChanged(driverID, true);
        return new ArrayList<LogEntry>(loggerList.get(driverID));
    }

    /**
     * Joins the ids with commas for a SQL IN list; for example, 1, 2, 3 gives "1,2,3", and no ids
     * give an empty string.
     */
    private String getEntryTypeStringFilter(int... entryTypes) {
        StringBuilder stringBuilder = new StringBuilder();

        boolean first = true;

        for (int i : entryTypes){
            if(first){
                first = false;
                stringBuilder.append(String.format("%s", i));
            }else{
                stringBuilder.append(String.format(",%s", i));
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Same boundary lookup as in getAllLogs, but for any cutoff the caller chooses. It returns
     * null when the driver has no duty-status row at or before that time. The result is not
     * cached.
     */
    public synchronized LogEntry getLatestDutyStateBefore(String driverID, long timeToload) {
        String selectLatestEntry = String.format("SELECT  * FROM %s WHERE LOWER(%s) =? AND %s<=%s AND %s in(%s) " +
                        "ORDER BY %s DESC LIMIT 1;",
                TABLE_LOGGER, KEY_ID, COL_DATE, timeToload,
                ENTRY_TYPE, getEntryTypeStringFilter(
                        LogEntry.LogEntryType.STATE_OFF_DUTY.id(),
                        LogEntry.LogEntryType.STATE_ON_DUTY.id(),
                        LogEntry.LogEntryType.STATE_DRIVING.id(),
                        LogEntry.LogEntryType.STATE_SLEEP_BERTH.id(),
                        LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id(),
                        LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id(),
                        LogEntry.LogEntryType.AG_EXEMPTION_USE.id(),
                        LogEntry.LogEntryType.YARD_MOVES.id()), COL_DATE);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor2 = db.rawQuery(selectLatestEntry, new String[]{String.valueOf(driverID).toLowerCase()});

        LogEntry previousEntry = null;
        if (cursor2.moveToFirst()) {
            previousEntry = new LogEntry();
            readFromCursor(cursor2, previousEntry);
            cursor2.close();
        } else {
            cursor2.close();

            return null;
        }

        return previousEntry;
    }

    /**
     * Reads every row in the table, all drivers, ordered by time. It does not touch the caches,
     * but it does update lastDbSortDirection.
     */
    public synchronized List<LogEntry> getAllLogsgetAllLogs(boolean desc) {
        ArrayList<LogEntry> newList = new ArrayList<LogEntry>();

        // Changing this value means the next getAllLogs call in the other direction reloads rather
        // than using its cache.
        lastDbSortDirection = desc;
        String selectQuery = "SELECT  * FROM " + TABLE_LOGGER;

        selectQuery += " ORDER BY " + COL_DATE;

        if (desc)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        selectQuery += ";";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                LogEntry log = new LogEntry();
                readFromCursor(cursor, log);

                newList.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return newList;
    }


    /**
     * Rows from all drivers whose time falls between the two bounds, in the requested order. The
     * bounds are written into the SQL as numbers.
     */
    public synchronized List<LogEntry> getAllLogsBetween(long dateFrom, long dateTo, boolean desc) {
        ArrayList<LogEntry> newList = new ArrayList<LogEntry>();

        lastDbSortDirection = desc;
        String selectQuery = "SELECT  * FROM " + TABLE_LOGGER + " WHERE " +
                COL_DATE + "<=" + dateFrom + " AND " + COL_DATE + " >= " + dateTo + " ORDER BY " + COL_DATE;

        if (desc)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        selectQuery += ";";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                LogEntry log = new LogEntry();
                readFromCursor(cursor, log);

                newList.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return newList;
    }

    /**
     * Returns the rows still to be sent, across all drivers. Rows of the demo driver are always
     * left out. Unidentified rows are returned only once a reviewer is set on them, or when their
     * entry type is 99.
     */
    public synchronized List<LogEntry> getUnSyncLogs() {
        ArrayList<LogEntry> newList = new ArrayList<LogEntry>();

        // In SQLite, a double-quoted token that names no column is read as a string literal, so
        // "demo" and "unidentified" here are compared as text. The driver_id comparisons use no
        // LOWER, which works because inserts store the ID lowercased. For example, an unidentified
        // row with type 1 and no reviewer is excluded, and the same row after
        // assumedUnidentifiedLogByDriver is included.
        String selectQuery = String.format("SELECT  * FROM %s WHERE %s = 0  AND %s <> \"demo\" AND (%s <> \"unidentified\"" +
                " OR %s IS NOT NULL OR %s = 99)", TABLE_LOGGER, COL_SYNC, KEY_ID, KEY_ID,
                COL_UNIDENTIFIED_REVIEW_BY, ENTRY_TYPE);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                LogEntry log = new LogEntry();
                readFromCursor(cursor, log);
                newList.add(log);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return newList;
    }

    /**
     * Unidentified rows with HOS status 1 and a type other than 99 that this driver has not yet
     * reviewed. The future-entry ceiling applies here as in getAllLogs, and the local list hides
     * the static field of the same name.
     */
    public synchronized List<LogEntry> getUnidentifiedLogsForReview(String driverID, boolean desc) {
        List<LogEntry> loggerList = new ArrayList<LogEntry>();
        long userTime = -1;
        if(PreferenceUtil.isNoUpdateToServer()){
            userTime = Calendar.getInstance(PreferenceUtil.getTimeZone()).getTimeInMillis();

        }


        lastDbSortDirection = desc;

        String order = desc ? " DESC" : " ASC";

        // The reviewer column is matched with NOT LIKE against the bound pattern, so a reviewer
        // value that contains this driver in square brackets excludes the row. For example, with a
        // reviewer of "[a][b]", driver b gets the pattern %[b]% and the row is hidden, while
        // driver c still sees it. SQLite's LIKE treats square brackets as plain characters.
        String selectQuery = "SELECT  * FROM " + TABLE_LOGGER + String.format(
                " WHERE LOWER(%s) =\"unidentified\" AND %s <> 99 AND %s = %s AND (%s IS NULL OR %s NOT LIKE ",
                KEY_ID, ENTRY_TYPE,
                COL_HOS_STATUS, 1, COL_UNIDENTIFIED_REVIEW_BY,
                COL_UNIDENTIFIED_REVIEW_BY) + "?) ORDER BY " + COL_DATE + order + ";";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The driver ID goes into the pattern as given, not lowercased, and SQLite's LIKE ignores
        // ASCII letter case.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%[" + driverID + "]%"});
        if (cursor.moveToFirst()) {
            do {
                LogEntry log = new LogEntry();
                readFromCursor(cursor, log);

                if (userTime > 0 && log.getOrigTime() > userTime) {
                    continue;
                }

                loggerList.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return new ArrayList<LogEntry>(loggerList);
    }


    /**
     * Counts the same rows as getUnidentifiedLogsForReview, using the same filter and bracketed
     * pattern. The future-entry ceiling is not applied to the count.
     */
    public synchronized long countUnidentifiedLogsForReview(String driverID) {
        List<LogEntry> loggerList = new ArrayList<LogEntry>();
        long userTime = -1;
        if(PreferenceUtil.isNoUpdateToServer()){
            userTime = Calendar.getInstance(PreferenceUtil.getTimeZone()).getTimeInMillis();
        }

        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_LOGGER + String.format(
                " WHERE LOWER(%s) = \"unidentified\" AND %s <> 99 AND %s = %s AND (%s IS NULL OR %s NOT LIKE ",
                KEY_ID, ENTRY_TYPE, COL_HOS_STATUS,
                1, COL_UNIDENTIFIED_REVIEW_BY, COL_UNIDENTIFIED_REVIEW_BY) +
                "?);";

        // longForQuery returns the single COUNT(*) value from the read-only connection.
        return DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), selectQuery,
                new String[]{"%[" + driverID + "]%"});
    }

    // Active period for the unidentified history zone is 8 days
    public ArrayList<LogEntry> getActiveReviewedUnidentified() {
        // Unidentified rows that have a reviewer and HOS status 1, for all reviewers. The method
        // is not synchronized and does not update lastDbSortDirection.
        ArrayList<LogEntry> loggerList = new ArrayList<LogEntry>();

        String selectQuery = null;
        Cursor cursor = null;

        try{
            // The cutoff is the current time minus 24 × 3600 × 1000 × 8 = 691,200,000 ms, checked
            // against the row's time with strict greater-than.
            selectQuery = "SELECT  * FROM " + TABLE_LOGGER
                    + String.format(" WHERE LOWER(%s) =\"unidentified\" AND %s <> 99 AND %s = %s AND %s IS NOT NULL AND %s > %s ;", KEY_ID, ENTRY_TYPE,
                    COL_HOS_STATUS, 1, COL_UNIDENTIFIED_REVIEW_BY, COL_DATE, System.currentTimeMillis() - (24l * 3600 * 1000 * 8));
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    LogEntry log = new LogEntry();
                    readFromCursor(cursor, log);
                    loggerList.add(log);
                } while (cursor.moveToNext());
            }
        }catch(Exception e){
        } finally {

            // Any exception in the query is swallowed, so the caller gets the rows read before the
            // failure, or an empty list.
            if(cursor!=null){
                cursor.close();
            }
        }

        return loggerList;
    }

    // Active period for the unidentified history zone is 8 days
    public ArrayList<LogEntry> getUnidentifiedLogForOutput() {
        ArrayList<LogEntry> loggerList = new ArrayList<LogEntry>();

        String selectQuery = null;
        Cursor cursor = null;

        try{
            // Same eight-day cutoff as above, but with no filter on reviewer or HOS status, so it
            // returns every unidentified row except type 99.
            selectQuery = "SELECT  * FROM " + TABLE_LOGGER
                    + String.format(" WHERE LOWER(%s) =\"unidentified\" AND %s <> 99  AND %s > %s ;", KEY_ID, ENTRY_TYPE, COL_DATE, System.currentTimeMillis() - (24l * 3600 * 1000 * 8));
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    LogEntry log = new LogEntry();
                    readFromCursor(cursor, log);
                    loggerList.add(log);
                } while (cursor.moveToNext());
            }
        }catch(Exception e){
        } finally {

            if(cursor!=null){
                cursor.close();
            }
        }

        return loggerList;
    }

    /**
     * Physically removes unidentified rows whose time, not original time, equals the entry's time.
     * Every entry type at that time is removed. The driver ID is compared exactly, with no LOWER.
     */
    public synchronized void deleteUnidentifiedEntry(LogEntry log) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_LOGGER, KEY_ID + " = \"unidentified\" AND "
                        + COL_DATE + " = ?",
                new String[]{String.valueOf(log.getTime())});
        db.close();
    }

    /**
     * Unidentified rows with HOS status 1 that have any reviewer, in the requested order, with the
     * future-entry ceiling applied.
     */
    public synchronized List<LogEntry> getUnidentifiedLogs(boolean desc) {
        List<LogEntry> loggerList = new ArrayList<LogEntry>();
        long userTime = -1;
        if(PreferenceUtil.isNoUpdateToServer()){
            userTime = Calendar.getInstance(PreferenceUtil.getTimeZone()).getTimeInMillis();
        }

        lastDbSortDirection = desc;

        String order = desc ? " DESC" : " ASC";

        String selectQuery = String.format("SELECT  * FROM %s WHERE LOWER(%s) =\"unidentified\" AND %s <> 99 AND %s = %s AND %s IS NOT NULL " +
                        " ORDER BY %s %s;",
                TABLE_LOGGER, KEY_ID, ENTRY_TYPE, COL_HOS_STATUS,
                1, COL_UNIDENTIFIED_REVIEW_BY,
                COL_DATE, order);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                LogEntry log = new LogEntry();
                readFromCursor(cursor, log);
                if (userTime > 0 && log.getOrigTime() > userTime) {
                    continue;
                }

                loggerList.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return new ArrayList<LogEntry>(loggerList);

    }

    /**
     * The driver's rows with HOS status 3, in the requested order, with the future-entry ceiling
     * applied.
     */
    public synchronized List<LogEntry> getEditRequestLogs(String driverID, boolean desc) {
        List<LogEntry> loggerList = new ArrayList<LogEntry>();
        long userTime = -1;
        if(PreferenceUtil.isNoUpdateToServer()){
            userTime = Calendar.getInstance(PreferenceUtil.getTimeZone()).getTimeInMillis();
        }

        lastDbSortDirection = desc;

        String order = desc ? " DESC" : " ASC";

        String selectQuery = "SELECT  * FROM " + TABLE_LOGGER + String.format(
                " WHERE LOWER(%s) =? AND %s = %s",
                KEY_ID,
                COL_HOS_STATUS, 3)
                + " ORDER BY " + COL_DATE + order + ";";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(driverID).toLowerCase()});
        if (cursor.moveToFirst()) {
            do {
                LogEntry log = new LogEntry();
                readFromCursor(cursor, log);
                if (userTime > 0 && log.getOrigTime() > userTime) {
                    continue;
                }

                loggerList.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return new ArrayList<LogEntry>(loggerList);
    }

    /**
     * Looks up by exact time, not original time. If several rows share that time, only the first
     * row returned by the cursor is used, and their order is not set by the query.
     */
    public synchronized LogEntry getEntryByTime(String driverID, long millis) {
        LogEntry newLog = null;

        long userTime = -1;


        String selectLatestEntry = "SELECT  * FROM " + TABLE_LOGGER + String.format(
                        " WHERE LOWER(%s) =? AND %s = %s",
                        KEY_ID,
                        COL_DATE, millis)
                + ";";
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor2 = db.rawQuery(selectLatestEntry, new String[]{String.valueOf(driverID).toLowerCase()});

        if (cursor2.moveToFirst()) {
            LogEntry log = new LogEntry();
            readFromCursor(cursor2, log);
            if (userTime > 0 && log.getTime() > userTime) {

            } else {
                newLog = log;
            }
        }

        cursor2.close();

        return newLog;

    }

    /**
     * Newest row for the driver with entry type 4 or 5 at or before the given time, or null if
     * there is none.
     */
    public synchronized LogEntry getFirstEntryByTimeForHistoryData(String driverID, long time) {
        LogEntry newLog = null;

        long userTime = -1;

        String selectLatestEntry = "SELECT  * FROM " + TABLE_LOGGER + String.format(
                        " WHERE LOWER(%s) =? AND %s in (4,5) AND %s <= %s ORDER BY %s DESC LIMIT 1",
                        KEY_ID,
                        ENTRY_TYPE,
                        COL_DATE, time, COL_DATE)
                + ";";
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor2 = db.rawQuery(selectLatestEntry, new String[]{String.valueOf(driverID).toLowerCase()});

        if (cursor2.moveToFirst()) {
            LogEntry log = new LogEntry();
            readFromCursor(cursor2, log);
            if (userTime > 0 && log.getTime() > userTime) {

            } else {
                newLog = log;
            }
        }

        cursor2.close();

        return newLog;

    }

    /**
     * Row of entry type 1009 at exactly this time, from any driver, or null.
     */
    public synchronized LogEntry getFuelEntryByTime(long millis) {
        LogEntry newLog = null;

        long userTime = -1;


        String selectLatestEntry = "SELECT  * FROM " + TABLE_LOGGER + String.format(
                        " WHERE  %s = %s AND %s = 1009",
                         COL_DATE, millis, ENTRY_TYPE)
                + ";";
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor2 = db.rawQuery(selectLatestEntry, null);

        if (cursor2.moveToFirst()) {
            LogEntry log = new LogEntry();
            readFromCursor(cursor2, log);
            if (userTime > 0 && log.getTime() > userTime) {

            } else {
                newLog = log;
            }
        }

        cursor2.close();

        return newLog;

    }

    /**
     * Looks up by exact original time. When entries of different types share it, only the first
     * row returned is used.
     */
    public synchronized LogEntry getEntryByOriginTime(String driverID, long millis) {
        LogEntry newLog = null;

        long userTime = -1;


        String selectLatestEntry = "SELECT  * FROM " + TABLE_LOGGER + String.format(
                        " WHERE LOWER(%s) =? AND %s = %s",
                        KEY_ID,
                        COL_DATE_ORIG, millis)
                + ";";
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor2 = db.rawQuery(selectLatestEntry, new String[]{String.valueOf(driverID).toLowerCase()});

        if (cursor2.moveToFirst()) {
            LogEntry log = new LogEntry();
            readFromCursor(cursor2, log);
            if (userTime > 0 && log.getOrigTime() > userTime) {

            } else {
                newLog = log;
            }
        }

        cursor2.close();

        return newLog;

    }

    /**
     * COUNT(*) always produces one row, so LIMIT 1 does not cap the count; any matching row makes
     * the result true.
     */
    public synchronized boolean isEntryByOriginTimeExist(String driverID, long millis) {
        String selectLatestEntry = "SELECT  COUNT(*) FROM " + TABLE_LOGGER + String.format(
                        " WHERE LOWER(%s) =? AND %s = %s",
                        KEY_ID,
                        COL_DATE_ORIG, millis)
                + " limit 1;";

        long count = DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), selectLatestEntry,
                new String[]{String.valueOf(driverID).toLowerCase()});

        return count > 0;

    }

    /**
     * True if the driver has any row with an original time between min and max, both bounds
     * included.
     */
    public boolean hasLogForDay(String driverID, long min, long max) {
        String selectLatestEntry = "SELECT  COUNT(*) FROM " + TABLE_LOGGER + String.format(
                        " WHERE LOWER(%s) =? AND %s >= %s AND  %s <= %s ",
                        KEY_ID,
                        COL_DATE_ORIG, min,
                        COL_DATE_ORIG, max)
                + " limit 1;";

        long count = DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), selectLatestEntry,
                new String[]{String.valueOf(driverID).toLowerCase()});

        return count > 0;
    }

    /**
     * The stored millisecond time is divided by 1000 with SQLite integer division, so
     * cycleStartTime must be given in seconds. For example, a row at 5,000,999 ms matches a
     * cycleStartTime of 5000. Only cycle-reset rows that are not deleted count.
     */
    public synchronized boolean isCycleResetExist(String driverID, long cycleStartTime) {
        String selectLatestEntry = "SELECT  COUNT(*) FROM " + TABLE_LOGGER + String.format(
                        " WHERE LOWER(%s) =? AND (%s/1000) = %s AND %s = %s AND deleted = 0",
                        KEY_ID,
                        COL_DATE, cycleStartTime,
                        ENTRY_TYPE, LogEntry.LogEntryType.CYCLE_RESET.id())
                + " limit 1;";
        long count = DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), selectLatestEntry,
                new String[]{String.valueOf(driverID).toLowerCase()});

        return count > 0;
    }

    /**
     * Newest row for the driver of any of the given types that is not deleted and whose time is
     * before now. Times after the current moment are excluded.
     */
    public synchronized LogEntry getEntryByType(String driverID, Integer...  entryTypes) {
        LogEntry newLog = null;

        long userTime = -1;


        String selectLatestEntry = "SELECT * FROM " + TABLE_LOGGER + String.format(
                        " WHERE LOWER(%s) =? AND %s < %s AND %s in (%s) AND deleted = 0 ORDER BY %s DESC LIMIT 1;",
                        KEY_ID,
                        COL_DATE, System.currentTimeMillis(),
                        ENTRY_TYPE, TextUtils.join( "," , entryTypes), COL_DATE);


        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor2 = db.rawQuery(selectLatestEntry, new String[]{String.valueOf(driverID).toLowerCase()});

        if (cursor2.moveToFirst()) {
            LogEntry log = new LogEntry();
            readFromCursor(cursor2, log);
            if (userTime > 0 && log.getOrigTime() > userTime) {

            } else {
                newLog = log;
            }
        }

        cursor2.close();

        return newLog;

    }

    /**
     * Same as above, but across all drivers and with no time limit.
     */
    public synchronized LogEntry getEntryByType(Integer... entryTypes) {
        LogEntry newLog = null;

        long userTime = -1;

        String selectLatestEntry = "SELECT * FROM " + TABLE_LOGGER + String.format(
                        " WHERE %s in (%s) AND deleted = 0 ORDER BY %s DESC LIMIT 1;",
                        ENTRY_TYPE, TextUtils.join( "," , entryTypes), COL_DATE);


        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor2 = db.rawQuery(selectLatestEntry, null);

        if (cursor2.moveToFirst()) {
            LogEntry log = new LogEntry();
            readFromCursor(cursor2, log);
            if (userTime > 0 && log.getOrigTime() > userTime) {

            } else {
                newLog = log;
            }
        }

        cursor2.close();

        return newLog;

    }

    /**
     * Same lookup, filtered by an exact truck ID instead of a driver.
     */
    public synchronized LogEntry getEntryByTypeForTruck(String truckId, Integer... entryTypes) {
        LogEntry newLog = null;

        long userTime = -1;

        String selectLatestEntry = "SELECT * FROM " + TABLE_LOGGER + String.format(
                        " WHERE %s=? AND %s in (%s) AND deleted = 0 ORDER BY %s DESC LIMIT 1;",
                        COL_TRUCK_ID, ENTRY_TYPE, TextUtils.join( "," , entryTypes), COL_DATE);


        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor2 = db.rawQuery(selectLatestEntry, new String[]{String.valueOf(truckId)});

        if (cursor2.moveToFirst()) {
            LogEntry log = new LogEntry();
            readFromCursor(cursor2, log);
            if (userTime > 0 && log.getOrigTime() > userTime) {

            } else {
                newLog = log;
            }
        }

        cursor2.close();

        return newLog;

    }

    /**
     * Every row of the given types that is not deleted and whose time is after startTime, from all
     * drivers, newest first.
     */
    public synchronized ArrayList<LogEntry> getEntriesByType(long startTime, Integer... entryTypes) {
        ArrayList<LogEntry> allEntries = new ArrayList<LogEntry>();

        String selectLatestEntry = "SELECT * FROM " + TABLE_LOGGER + String.format(
                        " WHERE %s > %s AND %s in (%s) AND deleted = 0 ORDER BY %s DESC;",
                        COL_DATE, startTime,
                        ENTRY_TYPE, TextUtils.join(",", entryTypes), COL_DATE);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectLatestEntry, null);

        // A new cursor starts before the first row, so moveToNext reads every row, including the
        // first.
        while (cursor.moveToNext()) {
            LogEntry log = new LogEntry();
            readFromCursor(cursor, log);

            allEntries.add(log);
        }

        cursor.close();

        return allEntries;

    }

    /**
     * Physically removes all of the driver's rows. It then clears the cached lists and maps of
     * every driver, not just this one, so the next getAllLogs for any driver reloads from the
     * database.
     */
    public synchronized void deleteDriver(String driverID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_LOGGER, "LOWER(" + KEY_ID + ") =?", new String[]{String.valueOf(driverID).toLowerCase()});

        synchronized (loggerList) {
            loggerList.clear();
            loggerMap.clear();
        }

        setDbChanged(driverID, true);
    }

    /**
     * Removes only the driver's rows whose seq_number is -1, and it also clears every driver's
     * cache.
     */
    public synchronized void deleteDriver(String driverID, int date) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_LOGGER, "LOWER(" + KEY_ID + ") =? and seq_number = ?", new String[]{String.valueOf(driverID).toLowerCase(), String.valueOf(-1)});

        synchronized (loggerList) {
            loggerList.clear();
            loggerMap.clear();
        }

        setDbChanged(driverID, true);
    }

    /**
     * Start of the retention span: 185 days back in the preference time zone, at 00:00:00.000.
     */
    public static long getStartTimeToKeep() {
        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());

        Date currTime = new Date();
        calendar.setTime(currTime);

        // Calendar.add with DATE moves by calendar days in the preference time zone, so a day with
        // a clock change still counts as one day.
        calendar.add(Calendar.DATE, (-MAX_DAYS_TO_KEEP));

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Midnight of the first day in the load window: 185 days back for calendar views, otherwise 15
     * days under the Canada rule or 8 days under the US rule. For example, at 14:30 on some day D,
     * a US load starts at 00:00:00 on D minus 8. getAllLogs uses this for both its window query
     * and its boundary query.
     */
    public static long getStartTimeToLoad(boolean showPastMaxDays){

        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());

        Date currTime = new Date();
        calendar.setTime(currTime);

        calendar.add(Calendar.DATE, -(showPastMaxDays ? MAX_DAYS_TO_KEEP : (
                PreferenceUtil.isCurrentCanadaRule() ? MAX_DAYS_TO_LOAD_CANADA : MAX_DAYS_TO_LOAD_US)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Removes rows of every driver older than the retention start. The cached lists are not
     * changed, so they can still hold removed entries.
     */
    public void deleteOldEntries() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_LOGGER, COL_DATE + " < ?", new String[]{Long.toString(getStartTimeToKeep())});

        // With the flags cleared, getAllLogs without forceLoad returns each driver's existing
        // cached list whenever the sort direction matches.
        loggerChangedMap = new HashMap<String, Boolean>();
    }

    /**
     * Counts by reading every row into a cursor and asking its size.
     */
    public int getLoggerCount() {
        String countQuery = "SELECT  * FROM " + TABLE_LOGGER;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Builds a time on a day some number of days before today, in the preference time zone. Only
     * the hour and minute parts are read, so "16:26:00" behaves like "16:26" and "06:0" like
     * "06:00". With no day argument it uses today. A string with no colon throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    long getTime(String hhMM, int... a_daysAgo) {
        String[] hhMmSs = hhMM.split(":");

        int hh, mm;

        hh = Integer.parseInt(hhMmSs[0]);
        mm = Integer.parseInt(hhMmSs[1]);

        int daysAgo = a_daysAgo.length == 0 ? 0 : a_daysAgo[0];

        Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
        c.setTimeInMillis(System.currentTimeMillis());

        // For example, "07:35" with 1 gives yesterday at 07:35:00.
        c.add(Calendar.DATE, (daysAgo * -1));

        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mm);
        c.set(Calendar.SECOND, 0);

        return c.getTimeInMillis();
    }

    /**
     * Fractional hours are turned into whole minutes by truncation; for example, 13.49 hours gives
     * −809.4, which becomes −809 minutes.
     */
    long getTimeFromHoursAgo(double hoursAgo) {
        Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
        c.setTimeInMillis(System.currentTimeMillis());

        c.add(Calendar.MINUTE, (int) (-hoursAgo * 60));

        return c.getTimeInMillis();
    }

    /**
     * Stores the entry unsynced through the main insert path, so it gets the same clash check,
     * sequence numbers and preference fields as a real entry.
     */
    public void addTestLogger(LogEntry log) {
        addLogger(log, 0);
    }

    /**
     * Same as addTestLogger: the entry is inserted with sync 0.
     */
    public void addIdentifiedLogger(LogEntry log) {
        addLogger(log, 0);
    }

    /**
     * Sample entry for testDriverID with a fixed place, odometer and time, where time and original
     * time are the same. The truck is set to "demo", which is not empty, so addLogger looks up a
     * VIN for it.
     */
    LogEntry createTestEntry(LogEntry.LogEntryType type, double odo,long time){
        LogEntry currEntry = new LogEntry();
        currEntry.setDriverID(testDriverID);
        currEntry.setCity("New York");
        currEntry.setState("TX");
        currEntry.setLatitude(40.67345612);
        currEntry.setLongitude(73.94345234);
        currEntry.setEntryType(type);
        currEntry.setOdometer(odo);
        currEntry.setTime(time);
        currEntry.setOrigTime(time);
        currEntry.setTruckId("demo");


        return currEntry;
    }

    /**
     * Adds a reviewer value to a sample entry built by the overload above. With a null reviewer,
     * the entry is left with none.
     */
    LogEntry createUnidentifiedEntry(LogEntry.LogEntryType type, double odo,long time, String reviewBy){
        LogEntry currEntry = createTestEntry(type, odo, time);

        currEntry.setUnidentifiedReviewBy(reviewBy);

        return currEntry;
    }

    /**
     * The other-info text comes from LogEntry.getMalfunctionDiagOtherInfo for the given id
     * character.
     */
    LogEntry createDiagnosticEntry(LogEntry.LogEntryType type, double odo,long time, char malfunctionDiagId){
        return createTestEntry(type, odo, time, LogEntry.getMalfunctionDiagOtherInfo(malfunctionDiagId));
    }

    /**
     * Same as the first sample builder, but with a different state value and with caller-supplied
     * other info. The CYCLE_RESET entries in the cycle scripts use it to pass "Cycle:2".
     */
    LogEntry createTestEntry(LogEntry.LogEntryType type, double odo, long time, String otherInfo){
        LogEntry currEntry = new LogEntry();
        currEntry.setDriverID(testDriverID);
        currEntry.setCity("New York");
        currEntry.setState("NY");
        currEntry.setLatitude(40.67345612);
        currEntry.setLongitude(73.94345234);
        currEntry.setEntryType(type);
        currEntry.setOdometer(odo);
        currEntry.setTime(time);
        currEntry.setOrigTime(time);
        currEntry.setOtherInfo(otherInfo);
        currEntry.setTruckId("demo");

        return currEntry;
    }

    /**
     * Places the entry the given number of hours before now and returns it, so a caller can change
     * it and pass it to updateLogger.
     */
    public LogEntry addTestLog(LogEntry.LogEntryType type, double hoursAgo, double odo) {
        LogEntry currEntry =
                createTestEntry(type, odo, getTimeFromHoursAgo(hoursAgo));

        addTestLogger(currEntry);

        return currEntry;
    }

    /**
     * Places the entry at a wall-clock time on a day some number of days back, using getTime.
     */
    public LogEntry addTestLog(LogEntry.LogEntryType type, String hhMm, int daysAgo, double odo) {
        LogEntry currEntry = createTestEntry(type, odo, getTime(hhMm, daysAgo));

        addTestLogger(currEntry);

        return currEntry;
    }

    /**
     * Builds and stores a sample entry with a reviewer value, at a clock time some days back.
     */
    public void addUnidentifiedLog(LogEntry.LogEntryType type, String hhMm, int daysAgo, double odo, String reviewBy) {
        addTestLogger(createUnidentifiedEntry(type, odo, getTime(hhMm, daysAgo), reviewBy));
    }

    /**
     * Builds and stores a sample diagnostic entry at a clock time some days back.
     */
    public void addDiagnosticLog(LogEntry.LogEntryType type, String hhMm, int daysAgo, double odo, char malfunctionDiagId) {
        addTestLogger(createDiagnosticEntry(type, odo, getTime(hhMm, daysAgo), malfunctionDiagId));
    }

    /**
     * Clears driver 1, makes it the test driver, and loads the six-day cycle script. deleteDriver
     * also clears every driver's cache.
     */
    public void insertTestingDataRoni(){
        deleteDriver("1");
        testDriverID = "1";
        insertTestingDataRoni_Cycle_1();
    }

    /**
     * Same as above for any driver ID.
     */
    public void insertTestingDataServer(String driver){
        deleteDriver(driver);
        testDriverID = driver;
        insertTestingDataRoni_Cycle_1();
    }

    /**
     * Sample entries for two fixed drivers on truck 7777, each built with an explicit driver ID.
     * The co-driver value set here is kept only when PreferenceUtil.getLastCoID() is empty,
     * because addLogger otherwise replaces it.
     */
    public void transferDrivingTimeLogs(){
        LogEntry transferToLogger =  createTestEntry("testdriver_a", LogEntry.LogEntryType.STATE_DRIVING, 100,getTime("01:00",0));
        transferToLogger.setCoDriver("C:testdriver_b");
        addLogger(transferToLogger,0);
        addLogger(createTestEntry("testdriver_a", LogEntry.LogEntryType.STATE_SLEEP_BERTH, 100,getTime("04:00",0)),0);
        addLogger(createTestEntry("testdriver_b", LogEntry.LogEntryType.STATE_ON_DUTY, 100,getTime("02:00",0)),0);
        addLogger(createTestEntry("testdriver_b", LogEntry.LogEntryType.STATE_OFF_DUTY, 100,getTime("03:00",0)),0);
    }

    /**
     * Sample entry with an explicit driver, a PROPERTY cargo type and truck 7777; time and
     * original time are the same.
     */
    LogEntry createTestEntry(String driverID, LogEntry.LogEntryType type, double odo,long time){
        LogEntry currEntry = new LogEntry();
        currEntry.setDriverID(driverID);
        currEntry.setCity("New York");
        currEntry.setState("TX");
        currEntry.setCargo_type(Rules.CargoType.PROPERTY.getId());
        currEntry.setTruckId("7777");
        currEntry.setLatitude(40.67345612);
        currEntry.setLongitude(73.94345234);
        currEntry.setEntryType(type);
        currEntry.setOdometer(odo);
        currEntry.setTime(time);
        currEntry.setOrigTime(time);


        return currEntry;
    }

    /**
     * Login and mode switch ten days back, then a drive started at 16:26 yesterday; the seconds
     * part of "16:26:00" is ignored.
     */
    public void driverTest() {
        addTestLog(LogEntry.LogEntryType.LOGIN, "01:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "02:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "16:26:00", 1, 100);
    }

    /**
     * Each TestShiftReset script starts with a US switch and off duty three days back and on duty
     * at 20:00 yesterday, then varies the rest period today. Here the driver is off duty from
     * 00:00 to 10:00, a 10-hour block.
     */
    public void TestShiftReset1() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00:00", 0, 100);
    }

    /**
     * A 10-hour sleeper block from 00:00 to 10:00.
     */
    public void TestShiftReset2() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00:00", 0, 100);
    }

    /**
     * Sleeper 00:00–05:00 followed by off duty 05:00–10:00, for 10 hours combined.
     */
    public void TestShiftReset3() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "05:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00:00", 0, 100);
    }

    /**
     * Off duty 00:00–05:00, then sleeper 05:00–10:00.
     */
    public void TestShiftReset4() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "05:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00:00", 0, 100);
    }

    /**
     * Off 2 h, sleeper 2 h, off 2 h, then sleeper 06:00–10:00, so 10 hours of non-duty split four
     * ways.
     */
    public void TestShiftReset5() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "02:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "04:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "06:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00:00", 0, 100);
    }

    /**
     * Sleeper 8 h (00:00–08:00), on duty 1 h, sleeper 2 h (09:00–11:00).
     */
    public void TestShiftReset6() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "09:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:00:00", 0, 100);
    }

    /**
     * Sleeper 8 h, on duty 1 h, then off duty 2 h.
     */
    public void TestShiftReset7() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "09:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:00:00", 0, 100);
    }

    /**
     * Off duty 8 h, on duty 1 h, then sleeper 2 h.
     */
    public void TestShiftReset8() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "09:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:00:00", 0, 100);
    }

    /**
     * Sleeper 2 h, on duty 1 h, then off duty 8 h (03:00–11:00).
     */
    public void TestShiftReset9() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "02:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "03:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:00:00", 0, 100);
    }

    /**
     * Sleeper 1 h and off 7 h back to back, on duty 1 h, then off 2 h.
     */
    public void TestShiftReset10() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "01:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "09:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:00:00", 0, 100);
    }

    /**
     * Sleeper 8 h, on duty 1 h, off 1 h, then sleeper 1 h.
     */
    public void TestShiftReset11() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "09:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "10:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:00:00", 0, 100);
    }

    /**
     * Sleeper 8 h, off 30 min, on duty 1 h, then off 2 h.
     */
    public void TestShiftReset12() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "08:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:30:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "09:30:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:30:00", 0, 100);
    }

    /**
     * Off 30 min, sleeper 8 h (00:30–08:30), on duty 1 h, then off 2 h.
     */
    public void TestShiftReset13() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:30:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:30:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "09:30:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:30:00", 0, 100);
    }

    /**
     * Off 2 h, sleeper 8 h (02:00–10:00), on duty 1 h, then off 2.5 h.
     */
    public void TestShiftReset14() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "02:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "11:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "13:30:00", 0, 100);
    }

    /**
     * Sleeper 8 h, off 2 h, on duty 1 h, then off 2.5 h.
     */
    public void TestShiftReset15() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "08:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "11:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "13:30:00", 0, 100);
    }

    /**
     * Sleeper 2 h, on duty 1 h, sleeper 8 h (03:00–11:00), then off 2 h.
     */
    public void TestShiftReset16() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "02:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "03:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "11:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "13:00:00", 0, 100);
    }

    /**
     * Sleeper 2 h, on duty 1 h, off 2 h, then sleeper 8 h (05:00–13:00).
     */
    public void TestShiftReset17() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "00:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "02:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "03:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "05:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "13:00:00", 0, 100);

    }

    /**
     * Off 1 h, personal use 02:00–03:00 ended by a clear entry, on duty from 03:01, then sleeper
     * from 04:00.
     */
    public void TestShiftReset18() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "20:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "1:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE, "2:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR, "3:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "03:01:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "4:00:00", 0, 100);
    }

    /**
     * On duty from 06:00 yesterday, sleeper at 17:00, a one-minute off-duty gap at 17:14, sleeper
     * again from 17:15 until 03:00 today (9 h 45 min), then on 3 h, off 2 h, driving 1 h 10 min,
     * and on duty from 09:10.
     */
    public void TestShiftReset25() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "17:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "17:14:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "17:15:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "03:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "09:10", 0, 100);

    }

    /**
     * Four entries seven days back for testDriverID with no reviewer: engine power-up at 00:01,
     * driving 00:02–00:35 with the odometer going from 100 to 120, on duty, and shutdown at 00:41.
     */
    public void loadUnidentifiedData(String reviewBy) {
        addUnidentifiedLog(LogEntry.LogEntryType.ENG_POWER_UP, "00:01", 7, 100,null);
        addUnidentifiedLog(LogEntry.LogEntryType.STATE_DRIVING, "00:02", 7, 100,null);
        addUnidentifiedLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:35", 7, 120,null);
        addUnidentifiedLog(LogEntry.LogEntryType.ENG_SHUT_DOWN, "00:41", 7, 120,null);

    }



    /**
     * Texas-style day yesterday with several short segments and sleeper blocks, followed by an
     * off-duty stop from 02:00 to 04:00 today.
     */
    public void insertTestingDataRoni_texas1(){
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "07:25", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "07:35", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "11:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "17:05", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "17:50", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "19:55", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:59", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH,  "20:00", 1, 100);
        // addTestLog returns the stored object, so its original time and type still match the
        // inserted row, and updateLogger can rewrite that row's other info.
        LogEntry shortBreak = addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "02:00", 0, 100);
        shortBreak.setOtherInfo("Reason: Waiting time");
        updateLogger(shortBreak);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "04:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "07:00", 0, 100);
    }

    /**
     * Clears the given driver's rows and all caches, makes the driver the test driver, then loads
     * the script whose name matches, ignoring case. An ID that matches no name is left with no
     * rows. The cycle scripts among these delete driver 1 again themselves.
     */
    public void insertTestingDataRoni(String driver) {
        deleteDriver(driver);

        testDriverID = driver;

        if(driver.equalsIgnoreCase("testBad")){
            TestC();
        }

        if(driver.equalsIgnoreCase("testc")){
            TestShiftReset16();
        }

        if(driver.equalsIgnoreCase("testsp")){
            TestSp();
        }

        if(driver.equalsIgnoreCase("testShift")){
            TestShiftReset17();
        }

        if(driver.equalsIgnoreCase("test1")){
            driverTest();
        }

        if(driver.equalsIgnoreCase("testtexas")){
            insertTestingDataRoni_texas1();
        }

        if(driver.equalsIgnoreCase("testDaily1")){
            insertTestingDataRoni_daily_1();
        }

        if(driver.equalsIgnoreCase("testDeferral1")){
            insertTestingDataRoni_deferral_1();
        }

        if(driver.equalsIgnoreCase("testDeferral1v")){
            insertTestingDataRoni_deferral_1v();
        }
        if (driver.equalsIgnoreCase("testDeferral12")){
            insertTestingDataRoni_deferral_12();
        }

        if(driver.equalsIgnoreCase("testDeferral2")){
            insertTestingDataRoni_deferral_2();
        }

        if(driver.equalsIgnoreCase("testDeferral22")){
            insertTestingDataRoni_deferral_22();
        }

        if(driver.equalsIgnoreCase("testCycle1")){
            insertTestingDataRoni_Cycle_1();
        }

        if(driver.equalsIgnoreCase("testCycleReset")){
            insertTestingDataRoni_Cycle_reset();
        }

        if(driver.equalsIgnoreCase("testCycle2")){
            insertTestingDataRoni_Cycle_2();
        }

        if(driver.equalsIgnoreCase("testCycle22")){
            insertTestingDataRoni_Cycle_22();
        }

        if(driver.equalsIgnoreCase("testCycle2v")){
            insertTestingDataRoni_Cycle_2v();
        }

        if(driver.equalsIgnoreCase("testAdv1")){
            insertTestingDataRoni_adv_1();
        }

        if(driver.equalsIgnoreCase("testAd3")){
            insertTestingDataRoni_ad_3();
        }

        if(driver.equalsIgnoreCase("testUsv")){
            insertTestingDataRoni_usv();
        }

        if(driver.equalsIgnoreCase("testServer")){
            insertTestingDataRoni_Server();
        }

        if(driver.equalsIgnoreCase("testServer")){
            insertTestingDataRoni_Server();
        }

        if(driver.equalsIgnoreCase("testScreenshot")){
            insertTestingDataRoni_screenshot();
        }
    }

    /**
     * Times counted back from now: a US switch and off duty both 24 hours back, on duty 13.49
     * hours back (809 minutes), and driving one hour back. The first two share an original time
     * only when both calls land in the same millisecond, and in that case addLogger moves the
     * off-duty entry 100 ms later.
     */
    public void TestC(){
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_US, 24, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,24, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, 13.49, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, 1,100);
    }

    /**
     * Texas switch, then yesterday on duty 12:00–14:00, driving 1 h, sleeper 8 h (15:00–23:00), on
     * duty 2 h, driving 30 min after midnight, and a 10-hour sleeper block from 01:30 to 11:30
     * today.
     */
    public void TestSp(){
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_TEXAS, "00:01", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "12:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "14:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "15:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "23:00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "01:00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "01:30:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:30:00", 0, 100);
    }

    /**
     * Two days of alternating duty, driving and off-duty blocks; "06:0" is read as 06:00.
     */
    public void insertTestingDataRoni_screenshot() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:0", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING,"07:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "13:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "16:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "06:30", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "14:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "16:30", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_SLEEP_BERTH, "19:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "21:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "22:00", 0, 100);
    }

    /**
     * Off duty from 22:40 two days back, then login and a Canada switch at 01:40–01:41 today,
     * followed by on duty, driving and off-duty blocks.
     */
    public void insertTestingDataRoni_Server() {
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "22:40", 2, 100);
        addTestLog(LogEntry.LogEntryType.LOGIN, "1:40", 0, 100);
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_CANADA, "1:41", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "15:13", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:10", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "19:03", 0, 100);
    }

    /**
     * Off duty from 22:40 two days back, then yesterday login, on duty 06:00–10:54, and three
     * driving spells separated by off-duty breaks.
     */
    public void insertTestingDataRoni_usv() {
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "22:40", 2, 100);
        addTestLog(LogEntry.LogEntryType.LOGIN, "1:40", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "10:54", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "15:13", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:10", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "20:03", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "21:43", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "22:00", 1, 100);
    }

    /**
     * One day with an adverse-driving segment from 13:00 to 15:00 between driving segments, ending
     * off duty at 18:00.
     */
    public void insertTestingDataRoni_adv_1() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "00:30", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "05:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "07:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "09:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "12:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ADVERSE_DRIVING, "13:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "15:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:00", 0, 100);
    }

    /**
     * Adverse driving from 05:00 to 07:00 following the first driving spell, ending off duty at
     * 16:00.
     */
    public void insertTestingDataRoni_ad_3() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "00:30", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ADVERSE_DRIVING, "05:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "07:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "09:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "11:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "12:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 0, 100);
    }

    /**
     * Canada switch three days back, off duty from 01:00 two days back until driving at 13:30
     * yesterday.
     */
    public void insertTestingDataRoni_1() {
        addTestLog(LogEntry.LogEntryType.SWITCH_TO_CANADA, "01:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "01:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "13:30", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "17:30", 1, 100);
    }

    /**
     * On duty at midnight, driving from 03:00 to 14:00 (11 h), then on duty.
     */
    public void insertTestingDataRoni_shift_2() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "03:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "14:00", 0, 100);
    }


    /**
     * On 5 h, driving 2 h, off 1 h, on 1 h, then off from 09:00 to 17:00 (8 h) before going on
     * duty again.
     */
    public void insertTestingDataRoni_daily_1() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "05:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "07:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "08:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "09:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 0, 100);
    }

    /**
     * Yesterday: driving 01:00–14:00 (13 h), off 8 h, on duty, then driving 23:00–03:00. Today:
     * driving 04:00–09:00 and 10:00–14:00, with a one-hour break between them.
     */
    public void insertTestingDataRoni_deferral_1v() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "01:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"14:00",1,100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "22:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "23:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "03:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "04:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"09:00",0,100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "10:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "14:00", 0, 100);
    }

    /**
     * Same-day script with a DEFERRAL_ONE marker at 13:00 inside a 01:00–14:00 driving spell, then
     * 8 h off duty.
     */
    public void insertTestingDataRoni_deferral_12() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "01:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.DEFERRAL_ONE,"13:00",0,100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "14:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "22:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "23:00", 0, 100);
    }

    /**
     * DEFERRAL_ONE yesterday at 10:00 and DEFERRAL_TWO at midnight today, around the same two-day
     * pattern as the 1v script.
     */
    public void insertTestingDataRoni_deferral_2() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "01:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.DEFERRAL_ONE,"10:00",1,100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"14:00",1,100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "22:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "23:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.DEFERRAL_TWO,"00:00",0,100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "03:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "04:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"09:00",0,100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "10:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "14:00", 0, 100);
    }

    /**
     * Like the previous script, but today's off-duty blocks are 00:00–07:00 … 12:00–22:01, with a
     * final drive starting at 22:01.
     */
    public void insertTestingDataRoni_deferral_22() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "01:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.DEFERRAL_ONE,"13:00",1,100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"14:00",1,100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "22:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "23:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.DEFERRAL_TWO,"00:00",0,100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "07:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"09:00",0,100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "10:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "12:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "22:01", 0, 100);
    }

    /**
     * Three days, each with a long driving spell; DEFERRAL_ONE two days back and DEFERRAL_TWO at
     * midnight yesterday.
     */
    public void insertTestingDataRoni_deferral_3() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "01:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "02:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.DEFERRAL_ONE,"10:00",2,100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"16:00",2,100);
        addTestLog(LogEntry.LogEntryType.DEFERRAL_TWO,"00:00",1,100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "01:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "02:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"20:00",1,100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "01:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "02:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY,"20:00",0,100);
    }

    /**
     * Six working days, from eight to three days back, each on duty from 06:00. The first day ends
     * off duty at 16:00 (10 h) and the other five at 19:00 (13 h each), for 10 + 5 × 13 = 75
     * on-duty hours.
     */
    public void insertTestingDataRoni_Cycle_1() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "09:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "12:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "15:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 3, 100);
    }

    /**
     * Deletes driver 1, whatever testDriverID is. Five working days from seven to three days back
     * total 10 + 4 × 13 = 62 hours, then off duty from 19:00 three days back until 05:00 today,
     * which is 72 − 14 = 58 hours.
     */
    public void insertTestingDataRoni_Cycle_reset() {
        deleteDriver("1");

        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "09:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "12:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "15:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "10:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "17:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "19:00", 3, 100);

        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "05:00", 0, 100);

    }

    /**
     * Deletes driver 1, then adds a login and a "Cycle:2" reset on the day 15 days back. From
     * there to four days back come twelve days on duty 06:00–16:00, 10 h each, for 120 hours. The
     * login and the first on-duty entry both use 06:00 on that day, and they clash in addLogger
     * only if getTime returns the same millisecond for both.
     */
    public void insertTestingDataRoni_Cycle_2() {
        deleteDriver("1");

        addTestLog(LogEntry.LogEntryType.LOGIN, "06:00", 15, 100);

        // The reset is built with explicit other info and stored directly, so it skips addTestLog.
        addTestLogger(createTestEntry(LogEntry.LogEntryType.CYCLE_RESET, 100, getTime("00:00", 15), "Cycle:2"));

        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 15, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 15, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 15, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 15, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 14, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 14, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 14, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 14, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 13, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 13, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 13, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 13, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 12, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 12, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 12, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 12, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 11, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 11, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 11, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 11, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 9, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 9, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 9, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 9, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 4, 100);
    }

    /**
     * Same as Cycle_2, but the days run down to two days back: fourteen 10-hour days, for 140
     * hours.
     */
    public void insertTestingDataRoni_Cycle_2v() {
        deleteDriver("1");

        addTestLog(LogEntry.LogEntryType.LOGIN, "06:00", 15, 100);

        addTestLogger(createTestEntry(LogEntry.LogEntryType.CYCLE_RESET, 100, getTime("00:00", 15), "Cycle:2"));

        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 15, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 15, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 15, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 15, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 14, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 14, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 14, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 14, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 13, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 13, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 13, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 13, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 12, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 12, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 12, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 12, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 11, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 11, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 11, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 11, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 10, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 9, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 9, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 9, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 9, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 8, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 2, 100);
    }

    /**
     * Deletes driver 1, then adds a "Cycle:2" reset at midnight seven days back. After that come
     * one 10-hour day, then six days on duty 06:00–18:00, 12 h each, for 10 + 72 = 82 hours.
     */
    public void insertTestingDataRoni_Cycle_22() {
        deleteDriver("1");
        addTestLogger(createTestEntry(LogEntry.LogEntryType.CYCLE_RESET, 100,getTime("00:00",7),"Cycle:2"));

        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "16:00", 7, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:00", 6, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:00", 5, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:00", 4, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:00", 3, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:00", 2, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "06:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "08:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 1, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "18:00", 1, 100);
    }

    /**
     * Same-day script: driving 01:00–14:00 with DEFERRAL_ONE at 10:00, off 8 h, then on duty and
     * driving again from 23:00.
     */
    public void insertTestingDataRoni_deferral_1() {
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "00:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "01:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.DEFERRAL_ONE,"10:00",0,100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "14:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "22:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "23:00", 0, 100);
    }

    /**
     * Replaces the demo driver's rows with four entries today: on at 01:00, driving 02:00–14:00
     * (12 h), off 1 h, then on duty.
     */
    public void insertDemoRoni() {
        deleteDriver("demo");

        testDriverID = "demo";

        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "01:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_DRIVING, "02:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_OFF_DUTY, "14:00", 0, 100);
        addTestLog(LogEntry.LogEntryType.STATE_ON_DUTY, "15:00", 0, 100);
    }

    /**
     * Highest odometer value given to setLastDemoOdometer; it starts at 1 and never decreases.
     */
    private double lastDemoOdometer = 1;

    public double getLastDemoOdometer() {
        return lastDemoOdometer;
    }

    /**
     * Always sets the entry's odometer, but raises the stored maximum only when the new value is
     * larger; for example, 1455 after 1405 raises it, and a later 1405 does not.
     */
    public void setLastDemoOdometer(LogEntry e, double odometer) {
        e.setOdometer(odometer);

        if (odometer > lastDemoOdometer) {
            lastDemoOdometer = odometer;
        }
    }

    /**
     * Rebuilds the demo driver's history using one reused LogEntry. Fields set for one entry, such
     * as odometer and JBus, carry over to the following entries until they are changed, which is
     * why other info is cleared after each use. Values addLogger writes into the object, such as a
     * sequence number or a moved time, also carry into later calls. Only time is set, never
     * original time.
     */
    public void insertDemoData() {
        deleteDriver("demo");

        Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
        Date currTime = new Date();
        cal.setTime(currTime);

        long currTimeMillis = cal.getTimeInMillis();

        LogEntry currEntry = new LogEntry();
        currEntry.setDriverID("demo");
        currEntry.setCity("New York");
        currEntry.setState("NY");
        currEntry.setLatitude(40.67345612);
        currEntry.setLongitude(73.94345234);

        cal.set(Calendar.HOUR_OF_DAY, 5);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);

        // Today's entries are nested: each one is added only if its clock time has already passed,
        // so running this at 11:00 stores only the 05:30 and 06:00 entries.
        if (cal.getTimeInMillis() <= currTimeMillis) {
            currEntry.setTime(cal.getTimeInMillis());
            currEntry.setEntryType(LogEntry.LogEntryType.LOGIN);
            setLastDemoOdometer(currEntry, 1405);
            currEntry.setJBus("eng:OFF,mph:0,rpm:0,odo:406,engL:0,flUse:17,ful1:40,engH:22386:40");
            addLogger(currEntry);


            cal.set(Calendar.HOUR_OF_DAY, 6);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            if (cal.getTimeInMillis() <= currTimeMillis) {
                currEntry.setTime(cal.getTimeInMillis());
                currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
                setLastDemoOdometer(currEntry, 1405);
                currEntry.setJBus("eng:ON,mph:30,rpm:380,odo:1405,engL:10,flUse:17,ful1:40,engH:22387:20");
                addLogger(currEntry);


                cal.set(Calendar.HOUR_OF_DAY, 11);
                cal.set(Calendar.MINUTE, 31);
                cal.set(Calendar.SECOND, 0);

                if (cal.getTimeInMillis() <= currTimeMillis) {
                    currEntry.setTime(cal.getTimeInMillis());
                    currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
                    setLastDemoOdometer(currEntry, 1455);
                    currEntry.setJBus("eng:OFF,mph:0,rpm:0,odo:1455,engL:10,flUse:17,ful1:40,engH:22392:10");
                    addLogger(currEntry);


                    cal.set(Calendar.HOUR_OF_DAY, 12);
                    cal.set(Calendar.MINUTE, 22);
                    cal.set(Calendar.SECOND, 0);

                    if (cal.getTimeInMillis() <= currTimeMillis) {
                        currEntry.setTime(cal.getTimeInMillis());
                        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
                        addLogger(currEntry);

                        cal.set(Calendar.HOUR_OF_DAY, 14);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);

                        if (cal.getTimeInMillis() <= currTimeMillis) {
                            currEntry.setTime(cal.getTimeInMillis());
                            currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
                            setLastDemoOdometer(currEntry, 1455);
                            currEntry.setJBus("eng:ON,mph:45,rpm:480,odo:1455,engL:10,flUse:17,ful1:40,engH:22397:10");
                            addLogger(currEntry);


                            cal.set(Calendar.HOUR_OF_DAY, 17);
                            cal.set(Calendar.MINUTE, 31);
                            cal.set(Calendar.SECOND, 0);

                            if (cal.getTimeInMillis() <= currTimeMillis) {
                                currEntry.setTime(cal.getTimeInMillis());
                                currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
                                setLastDemoOdometer(currEntry, 1555);
                                currEntry.setOtherInfo("End of shift");
                                currEntry.setJBus("eng:OFF,mph:0,rpm:0,odo:1555,engL:10,flUse:17,ful1:40,engH:22400:30");
                                addLogger(currEntry);


                                // Cleared so the next entry does not inherit the end-of-shift
                                // text.
                                currEntry.setOtherInfo("");
                            }
                        }
                    }
                }
            }
        }

        // From here on, each block moves the calendar back and adds entries without checking
        // against the current time. The days used are one, two, three and four days back, then
        // seven, nine, ten and eleven days back.
        cal.add(Calendar.DATE, -1);

        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setOdometer(1250);
        currEntry.setEntryType(LogEntry.LogEntryType.LOGIN);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 15);
        cal.set(Calendar.SECOND, 20);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 25);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.COMMENT);
        currEntry.setOtherInfo("Got a busy day today.");
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 2);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        currEntry.setOdometer(1250);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.VIOLATION);
        currEntry.setOtherInfo("Must take 30 minutes break after 8 consecutive driving hours.");
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 0);
        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        currEntry.setOdometer(1290);
        currEntry.setOtherInfo("Break");
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 0);
        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        currEntry.setOdometer(1290);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.VIOLATION);
        currEntry.setOtherInfo("Drove more than 11 total hours, get off duty for 10 consecutive hours.");
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 17);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ADVERSE_DRIVING);
        currEntry.setOtherInfo("Traffic");
        currEntry.setOdometer(1350);
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 18);
        cal.set(Calendar.MINUTE, 20);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        currEntry.setOdometer(1405);
        currEntry.setOtherInfo("End of shift");
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 18);
        cal.set(Calendar.MINUTE, 21);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setOdometer(1660);
        currEntry.setEntryType(LogEntry.LogEntryType.LOGOUT);
        // Of the two odometer values set for this logout, the later one, 1405, is the one stored.
        currEntry.setOdometer(1405);
        addLogger(currEntry);

        cal.add(Calendar.DATE, -1);

        cal.set(Calendar.HOUR_OF_DAY, 5);
        cal.set(Calendar.MINUTE, 50);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGIN);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 15);
        cal.set(Calendar.MINUTE, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        currEntry.setOtherInfo("End of shift");
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 18);
        cal.set(Calendar.MINUTE, 21);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGOUT);
        addLogger(currEntry);

        cal.add(Calendar.DATE, -1);

        cal.set(Calendar.HOUR_OF_DAY, 5);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGIN);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 5);
        cal.set(Calendar.MINUTE, 20);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 00);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        currEntry.setOtherInfo("Break");
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 13);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 17);
        cal.set(Calendar.MINUTE, 50);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        currEntry.setOtherInfo("End of shift");
        addLogger(currEntry);
        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 18);
        cal.set(Calendar.MINUTE, 10);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGOUT);
        addLogger(currEntry);

        cal.add(Calendar.DATE, -1);

        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGIN);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 20);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.CYCLE_RESET);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 7);
        cal.set(Calendar.MINUTE, 15);
        cal.set(Calendar.SECOND, 20);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 17);
        cal.set(Calendar.MINUTE, 15);
        cal.set(Calendar.SECOND, 20);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 18);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        currEntry.setOtherInfo("End of shift");
        addLogger(currEntry);

        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 19);
        cal.set(Calendar.MINUTE, 21);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGOUT);
        addLogger(currEntry);


        // Three one-day steps, which leave three days between this block and the previous one.
        cal.add(Calendar.DATE, -1);
        cal.add(Calendar.DATE, -1);
        cal.add(Calendar.DATE, -1);

        cal.set(Calendar.HOUR_OF_DAY, 7);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGIN);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 7);
        cal.set(Calendar.MINUTE, 20);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.CYCLE_RESET);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        currEntry.setOtherInfo("Break");
        addLogger(currEntry);

        currEntry.setOtherInfo("");

        cal.set(Calendar.HOUR_OF_DAY, 17);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 22);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        currEntry.setOtherInfo("End of shift");
        addLogger(currEntry);

        currEntry.setOtherInfo("");

        // Two one-day steps before a single off-duty entry at 00:04.
        cal.add(Calendar.DATE, -1);
        cal.add(Calendar.DATE, -1);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 4);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        addLogger(currEntry);

        cal.add(Calendar.DATE, -1);

        cal.set(Calendar.HOUR_OF_DAY, 7);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGIN);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 15);
        cal.set(Calendar.SECOND, 20);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 15);
        cal.set(Calendar.SECOND, 20);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 15);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        addLogger(currEntry);

        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 21);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.LOGOUT);
        addLogger(currEntry);

        cal.add(Calendar.DATE, -1);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);

        currEntry.setTime(cal.getTimeInMillis());
        currEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
        addLogger(currEntry);

    }

    /**
     * Returns the CREATE TABLE IF NOT EXISTS statement. Because of IF NOT EXISTS, running it on a
     * database that already has the table does nothing, and it does not add new columns to an
     * existing table.
     */
    public static String getCreateStr() {
        return CREATE_LOGGER_TABLE;
    }
    public static String getTableName(){
        return TABLE_LOGGER;
    }

}
