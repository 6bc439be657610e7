/*
 * Wraps the app's default SharedPreferences in static getters and setters for driver, vehicle,
 * license, rule, device-connection and sync settings, plus a few session flags held only in
 * memory. init or checkInit must run first: it stores the Context and the preference store that
 * nearly every method uses directly, and passes the resolved time zone to LogEntry. Most setters
 * write one key and commit synchronously, while setPrefValue is the validating entry point for
 * named settings that arrive as text. Several answers combine stored flags with the active
 * license's vehicle record, so the driver ID and truck number stored earlier steer device
 * selection, ECM detection and the registration ID.
 */
package com.calvirix.driverlog.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.TimeZoneConvertor;
import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.TimeZone;
import java.util.UUID;

public class PreferenceUtil {
    /**
     * Thirty days in milliseconds: 30*24*3600*1000 = 2,592,000,000. The L suffixes keep the
     * product in long arithmetic, because it exceeds Integer.MAX_VALUE (2,147,483,647) and would
     * wrap as an int. checkLicensed raises a warning for any expiry inside this window.
     */
    private static final long LICENSE_EXPIRE_TIME_WRN = 30L * 24L * 3600L * 1000L;
    /**
     * Status codes returned by checkLicensed. They are plain mutable statics, so callers compare
     * them by value.
     */
    public static int LICENSE_OK = 0;
    public static int LICENSE_NOT_EXIST = 1;
    public static int LICENSE_EXPIRE = 2;
    public static int LICENSE_WILL_SOON_EXPIRE = 3;
    /**
     * Mode ID that isNoUpdateToServer compares, ignoring case, against the value stored by
     * setModeId.
     */
    public static final String MODE_NO_UPLOAD = "noup";
    /**
     * Pin that checkPasswd accepts as an admin login that also raises the reset-sync flag.
     */
    public static final String FORCE_RESET_SYNC_PIN = "9992005";
    public static final String FORCE_DOWNLOAD_ALL_SIX_MONTH = "9992018";
    /**
     * Held only in memory. putFileComment trims it, and getFileComment returns "" while it is
     * unset.
     */
    public static String fileComment;
    /**
     * Assigned by init. Nearly every accessor uses it without a null check, so calls made before
     * init throw a NullPointerException. Only the two time zone name getters guard against that.
     */
    static SharedPreferences prefManager;
    /**
     * Captured by init and used for logging and for the package lookup in getProgramVersion.
     */
    static Context context;
    /**
     * Last successfully parsed company location. It stays null until getCompanyLocation(true)
     * parses a usable pair.
     */
    static Location companyLocation;
    /**
     * In-memory copy of the persisted sequence counter. -1 means it is not loaded yet, so the next
     * use reads the stored value first.
     */
    static long lastSeqNum = -1;
    static long lastSeqNumCa = -1;
    /**
     * Session flags kept only in memory. checkPasswd and checkDemoUser reset them on a login
     * attempt, and none of them survive a process restart.
     */
    static boolean isDemoMode;
    static boolean isPhoneMode;
    static boolean viewerMode;
    static boolean noUpdateToServer;
    static boolean isWLIAdmin;
    static boolean isAdmin;
    /**
     * Set by checkAdminPasswd when its second fixed pin matches, and cleared at the start of every
     * checkAdminPasswd call.
     */
    private static boolean investMode;
    /**
     * Last value handed out by getCurrentUniqueTime, kept so its results stay strictly increasing.
     */
    private static long lastTimeUsed;
    /**
     * Raised by checkPasswd for the forced reset-sync pin, and cleared on every checkPasswd call
     * that gets past the empty-pin check.
     */
    static boolean isResetSync;

    public static boolean isInvestMode() {
        return investMode;
    }

    /**
     * Zone cached by setTimeZone. Null means getTimeZone rebuilds it on its next call.
     */
    private static TimeZone savedTimeZone;

    public static SharedPreferences getPrefManager() {
        return prefManager;
    }


    /**
     * Returns a millisecond timestamp strictly greater than the previous result. That is the wall
     * clock when the clock has moved past the last value, and otherwise the last value plus one.
     * Example: calls at clock readings 1000, 1000 and 1001 return 1000, 1001 and 1002, because
     * 1001 is not greater than the stored 1001. During bursts of calls the results can run ahead
     * of the clock.
     */
    public static long getCurrentUniqueTime()
    {
        long val = System.currentTimeMillis();
        if (val > lastTimeUsed)
        {
            lastTimeUsed = val;
            return lastTimeUsed;
        }
        lastTimeUsed++;
        return lastTimeUsed;
    }

    /**
     * The only mode with meaning in this class is MODE_NO_UPLOAD, which isNoUpdateToServer checks.
     */
    public static void setModeId(String modeId) {
        prefManager.edit().putString("mode_id", modeId).commit();
    }

    /**
     * Returns "" when no mode has been stored.
     */
    public static String getModeId() {
        return prefManager.getString("mode_id", "");
    }

    /**
     * Validating setter for settings that arrive as name/value text. Empty names are dropped, and
     * so are values that isLegalValue rejects. Each known key is routed to a typed check: booleans
     * must read "true" or "false", integers must parse, and strings are stored as given. Integer
     * settings are stored as strings, which is why their getters further down parse with
     * Integer.parseInt.
     */
    public static void setPrefValue(String name, String value) {
        if (name == null || name.length() == 0)
            return;
        if (!isLegalValue(value))
            return;

        // Keys are matched exactly and case-sensitively. The first matching branch stores the
        // value and returns.
        if (name.compareTo("is_require_odometer") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("is_require_odometer_off_duty") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("is_require_odometer_driving") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("is_require_truck_number") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("allow_non_admin_edit") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("sleeper_berth_pref") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("cycle_pref") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("off_duty_on_logout") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("speed_limit") == 0) {
            checkSetIntValue(name, value);
            return;
        }
        if (name.compareTo("disable_gui_start") == 0) {
            checkSetIntValue(name, value);
            return;
        }
        if (name.compareTo("auto_change_to_drive_state") == 0) {
            checkSetIntValue(name, value);
            return;
        }
        if (name.compareTo("change_to_on_duty_after_min") == 0) {
            checkSetIntValue(name, value);
            return;
        }
        if (name.compareTo("change_no_click_action") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("wli_bluelink_connect") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("wli_stxble_connect") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("wli_piccolo_connect") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("wli_piccolo_wifi_direct_connect") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }

        if (name.compareTo("wli_piccolo_usb_connect") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("wli_server_uri") == 0) {
            checkSetStringValue(name, value);
            return;
        }
        if (name.compareTo("group_id") == 0) {
            checkSetStringValue(name, value);
            return;
        }
        if (name.compareTo("access_pass") == 0) {
            checkSetStringValue(name, value);
            return;
        }
        if (name.compareTo("sync_location_service") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }

        if (name.compareTo("gps_send_interval_min") == 0) {
            checkSetIntValue(name, value);
            return;
        }

        if (name.compareTo("gps_stop_interval_min") == 0) {
            checkSetIntValue(name, value);
            return;
        }

        // A different zone name, compared ignoring case, drops both the cached TimeZone and the
        // stored Olson name. The next getTimeZone then rebuilds the zone from the new abbreviation
        // instead of an old Olson ID. The stored offset is only refreshed when that rebuild
        // happens.
        if (name.compareTo("time_zone") == 0) {
            if (!getTimeZoneName().equalsIgnoreCase(value)) {
                clearTimeZone();
                prefManager.edit().remove("time_zone_olson").commit();
            }
            checkSetStringValue(name, value);
            return;
        }

        // Pins go through their own setters and skip the type checks, so any non-empty text other
        // than "null" is accepted.
        if (name.compareTo("admin_pin") == 0) {
            setAdminPasswd(value);
            return;
        }

        if (name.compareTo("settings_pin") == 0) {
            setSettingsPasswd(value);
            return;
        }

        if (name.compareTo("warn_time_min") == 0) {
            checkSetIntValue(name, value);
            return;
        }

        if (name.compareTo("warn_popup_dialog_time_min") == 0) {
            checkSetIntValue(name, value);
            return;
        }
        if (name.compareTo("change_to_driving_after_min") == 0) {
            checkSetIntValue(name, value);
            return;
        }

        if (name.compareTo("use_direct_email") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }
        if (name.compareTo("canada_hos") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }

        if (name.compareTo("auto_switch") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }

        if (name.compareTo("speed_from_ecm_only") == 0) {
            checkSetBooleanValue(name, value);
            return;
        }

        // Unrecognised keys are logged together with their value and are not stored.
        Logger.v(context, "Preferences", "Unknown set pref. key=" + name + " value=" + value);

    }


    /**
     * Removes every key, including license expiries, pins and sequence counters. In-memory caches
     * such as lastSeqNum, savedTimeZone and the session flags keep their values.
     */
    public static void clearAll() {
        prefManager.edit().clear().commit();
    }

    /**
     * Returns "" when no version has been stored.
     */
    public static String getVersion() {
        return prefManager.getString("version", "");
    }

    public static void setVersion(String dbVersion) {
        prefManager.edit().putString("version", dbVersion).commit();
    }

    /**
     * Rejects null, the empty string and the literal text "null" in any case. Example: "NULL"
     * gives false, while "0" gives true.
     */
    public static boolean isLegalValue(String value) {
        if (value == null || value.length() == 0)
            return false;
        if (value.compareToIgnoreCase("null") == 0)
            return false;
        return true;
    }

    /**
     * ""+val always yields "true" or "false", so the boolean check always stores it.
     */
    public static void setBool(String key, boolean val) {
        checkSetBooleanValue(key, "" + val);
    }

    /**
     * Unlike setPrefValue, this stores the value without any validation.
     */
    public static void setString(String key, String val) {
        prefManager.edit().putString(key, val).commit();
    }

    /**
     * The value goes through the integer check and is stored as a string. Read it back with
     * getString or the parsing getters, not getInt, which reads an int-typed entry.
     */
    public static void setInt(String key, int val) {
        checkSetIntValue(key, "" + val);
    }

    /**
     * The "*" in a group-driver ID becomes "_" in the key, e.g. "G1*D7" gives
     * "lastUpdatedOn_G1_D7". getReadlastUpdate uses the same mapping and returns 0 when the entry
     * is absent.
     */
    public static void setReadlastUpdate(long val, String groupDriverId) {
        prefManager.edit().putLong("lastUpdatedOn_" + groupDriverId.replace("*", "_"), val).commit();
    }

    public static long getReadlastUpdate(String groupDriverId) {
        return prefManager.getLong("lastUpdatedOn_" + groupDriverId.replace("*", "_"), 0);
    }

    public static void setLong(String key, long val) {
        prefManager.edit().putLong(key, val).commit();
    }

    /**
     * When the key is missing, these generic getters return sentinel defaults: -1 for getLong and
     * getInt, null for getString, and false for getBoolean.
     */
    public static long getLong(String key) {
        return prefManager.getLong(key, -1);
    }

    public static String getString(String key) {
        return prefManager.getString(key, null);
    }

    public static boolean getBoolean(String key) {
        return prefManager.getBoolean(key, false);
    }

    public static int getInt(String key) {
        return prefManager.getInt(key, -1);
    }

    /**
     * Accepts only "true" or "false", ignoring case. Any other text returns without writing and
     * leaves the previous value in place.
     */
    private static void checkSetBooleanValue(String name, String value) {
        boolean val = false;
        if (value.compareToIgnoreCase("true") == 0)
            val = true;
        else if (value.compareToIgnoreCase("false") == 0)
            val = false;
        else
            return;

        prefManager.edit().putBoolean(name, val).commit();
    }

    /**
     * Builds "<group>*<driver>", e.g. group "G1" and last ID "D7" give "G1*D7". If either part is
     * unset, Java string concatenation puts the text "null" in its place.
     */
    public static String getGroupDriverId() {
        return getAccessGroupId() + "*" + getLastID();
    }

    /**
     * Same format as above, but with a driver ID supplied by the caller.
     */
    public static String getGroupDriverId(String lastID) {
        return getAccessGroupId() + "*" + lastID;
    }

    public static String getGroupCoDriverId() {
        return getAccessGroupId() + "*" + getLastCoID();
    }


    /**
     * The parse only validates; the original text is what gets stored. Example: "-5" passes and is
     * stored as "-5", while "5min" or " 5" throw NumberFormatException and are dropped.
     */
    private static void checkSetIntValue(String name, String value) {

        try {
            Integer.parseInt(value);
        } catch (Exception e) {
            return;
        }
        prefManager.edit().putString(name, value).commit();
    }

    private static void checkSetStringValue(String name, String value) {
        prefManager.edit().putString(name, value).commit();
    }

    public static String getCarrier() {
        return prefManager.getString("carrier", "");
    }

    public static void setCarrier(String carrier) {
        prefManager.edit().putString("carrier", carrier).commit();
    }

    public static String getDistributor() {
        return prefManager.getString("distributor", "");
    }

    public static void setDistributorName(String dist) {
        prefManager.edit().putString("distributor", dist).commit();
    }

    public static String getAddress() {
        return prefManager.getString("address", "");
    }

    public static void setAddress(String address) {
        prefManager.edit().putString("address", address).commit();
    }

    public static String getPhone() {
        return prefManager.getString("phone", "");
    }

    public static void setPhone(String phone) {
        prefManager.edit().putString("phone", phone).commit();
    }

    public static String getLogoURL() {
        return prefManager.getString("company_logo", "");
    }

    public static void setLogoURL(String url) {
        prefManager.edit().putString("company_logo", url).commit();
    }

    /**
     * Takes the last "/"-separated segment of the stored logo URL and returns it only when it ends
     * in ".png" or ".jpg", case-sensitively. Example: "img/logo.png" gives "logo.png".
     * "img/logo.PNG" gives null, and so does "img/", because split drops the trailing empty
     * segment. A lone "/" splits into an empty array, which the length check catches.
     */
    public static String getLogoFileName() {
        String logoURL = prefManager.getString("company_logo", "");
        if (logoURL == null || logoURL.length() == 0)
            return null;
        String[] parts = logoURL.split("/");
        if (parts.length == 0)
            return null;
        String fileName = parts[parts.length - 1];
        if (!fileName.endsWith(".png") && !fileName.endsWith(".jpg"))
            return null;
        return fileName;
    }

    /**
     * Falls back to "EST" both before init and when no zone is stored.
     */
    public static String getTimeZoneName() {
        if (prefManager == null)
            return "EST";
        return prefManager.getString("time_zone", "EST");
    }

    public static String getOlsonTimeZoneName() {
        if (prefManager == null)
            return "";
        return prefManager.getString("time_zone_olson", "");
    }

    /**
     * Builds the cached zone lazily: on first use, or after clearTimeZone.
     */
    public static TimeZone getTimeZone() {
        if (savedTimeZone != null) {
            return savedTimeZone;
        } else {
            setTimeZone();
            return savedTimeZone;
        }
    }


    /**
     * Resolution order: a stored Olson name wins. Otherwise the stored abbreviation is mapped
     * through TimeZoneConvertor, and the device default is used when there is no mapping. The raw
     * offset is then saved in hours, e.g. -18,000,000 ms / 3,600,000 = -5.0. getRawOffset excludes
     * daylight saving, so the saved value does not change with it.
     */
    public static void setTimeZone() {
        String olson_timezone = getOlsonTimeZoneName();
        if (!Utils.isNullOrEmpty(olson_timezone)) {
            savedTimeZone = TimeZone.getTimeZone(olson_timezone);
        } else {
            String tzname = TimeZoneConvertor.findZoneLongName(getTimeZoneName());
            if (tzname == null) {
                savedTimeZone = TimeZone.getDefault();
            } else {
                savedTimeZone = TimeZone.getTimeZone(tzname);
            }
        }
        if (savedTimeZone == null) savedTimeZone = TimeZone.getDefault();
        setTimeZoneOffset((float) savedTimeZone.getRawOffset() / (1000f * 60f * 60f));
    }

    /**
     * Stores a fractional hour count, so zones such as UTC+5:30 are kept as 5.5.
     */
    public static void setTimeZoneOffset(float offset) {
        prefManager.edit().putFloat("timeZoneOffset", offset).commit();
    }


    /**
     * Only clears the cache. The stored offset keeps its old value until setTimeZone runs again.
     */
    public static void clearTimeZone() {
        savedTimeZone = null;
    }

    /**
     * Initializes only while prefManager is still null, so a Context that is already stored is
     * kept.
     */
    public static void checkInit(Context context) {
        if (prefManager != null)
            return;
        init(context);
    }

    /**
     * The store must be assigned before getTimeZone runs, because resolving the zone reads it.
     * LogEntry receives the zone as resolved at this moment.
     */
    public static void init(Context ctx) {
        context = ctx;
        prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        LogEntry.setTimeZone(getTimeZone());
    }

    public static boolean isAllowNonAdminEdit() {
        return prefManager.getBoolean("allow_non_admin_edit", true);
    }

    /**
     * The stored cycle flag depends on the active rule. Under the current Canada rule it reads the
     * Canadian key, which defaults to false. Otherwise it reads the US key, which defaults to
     * true.
     */
    public static boolean isEightDaysCycle() {
        if (isCurrentCanadaRule())
            return prefManager.getBoolean("canada_cycle_pref", false);
        else return prefManager.getBoolean("cycle_pref", true);
    }


    /**
     * Admins may always edit. Other users may edit only while allow_non_admin_edit is on, and it
     * defaults to true.
     */
    public static boolean isAllowEdit() {
        return isAdmin() || isAllowNonAdminEdit();
    }

    public static boolean isCanadaRuleEnabled() {
        return prefManager.getBoolean("canada_hos", false);
    }

    public static boolean isCaliforniaRuleEnabled() {
        return prefManager.getBoolean("california_hos", false);
    }

    public static boolean isMexicoRuleEnabled() {
        return prefManager.getBoolean("mexico_hos", false);
    }

    public static boolean isTexasRuleEnabled() {
        return prefManager.getBoolean("texas_hos", false);
    }

    /**
     * This exemption and the three below are forced off whenever the bus rule is set, whatever
     * their own flags say.
     */
    public static boolean isOilRuleEnabled() {
        return !isBusRule() && prefManager.getBoolean("is_oil_enable", false);
    }

    public static boolean isOverweightRuleEnabled() {
        return !isBusRule() && prefManager.getBoolean("is_overweight_enable", false);
    }

    public static boolean isAgriculturalRuleEnabled() {
        return !isBusRule() && prefManager.getBoolean("is_agricultural_enable", false);
    }

    public static boolean isNonExemptOilEnabled() {
        return !isBusRule() && prefManager.getBoolean("is_non_exempt_oil_enable", false);
    }

    /**
     * Any rule text starting with "canada" maps to the single canada_hos flag. Other rules append
     * "_hos", e.g. "texas" gives "texas_hos".
     */
    public static boolean isRuleEnabled(String ruleTxt) {
        if (ruleTxt.startsWith("canada")) {
            return prefManager.getBoolean("canada_hos", false);
        }
        return prefManager.getBoolean(ruleTxt + "_hos", false);
    }

    public static void setRequireOdometerOnLoginLogout(boolean value) {
        prefManager.edit().putBoolean("is_require_odometer", value).commit();
    }

    public static boolean requireOdometerOnLoginLogout() {
        return prefManager.getBoolean("is_require_odometer", true);
    }

    public static void setRequireOdometerOnOffDuty(boolean value) {
        prefManager.edit().putBoolean("is_require_odometer_off_duty", value).commit();
    }

    public static boolean requireOdometerOnOffDuty() {
        return prefManager.getBoolean("is_require_odometer_off_duty", true);
    }

    public static void setRequireOdometerDriving(boolean value) {
        prefManager.edit().putBoolean("is_require_odometer_driving", value).commit();
    }

    public static boolean requireOdometerDriving() {
        return prefManager.getBoolean("is_require_odometer_driving", false);
    }

    public static void setRequireTruckNumber(boolean value) {
        prefManager.edit().putBoolean("is_require_truck_number", value).commit();
    }

    public static boolean requireTruckNumber() {
        return prefManager.getBoolean("is_require_truck_number", true);
    }

    public static boolean useDirectEmail() {
        return prefManager.getBoolean("use_direct_email", true);
    }

    /**
     * On-duty entries always need an odometer. Off-duty, driving (including adverse driving) and
     * login/logout entries depend on their flags, whose defaults are true, false and true. Every
     * other entry type returns false.
     */
    public static boolean isRequiredOdometer(LogEntry.LogEntryType type) {
        if (type.id() == LogEntry.LogEntryType.STATE_OFF_DUTY.id() && requireOdometerOnOffDuty())
            return true;
        if ((type.id() == LogEntry.LogEntryType.STATE_DRIVING.id() || type.id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) && requireOdometerDriving())
            return true;
        if ((type.id() == LogEntry.LogEntryType.LOGIN.id() || type.id() == LogEntry.LogEntryType.LOGOUT.id()) && requireOdometerOnLoginLogout())
            return true;
        if (type.id() == LogEntry.LogEntryType.STATE_ON_DUTY.id())
            return true;
        return false;
    }

    /**
     * Defaults to true, so an off-duty entry is generated on logout unless this is turned off.
     */
    public static boolean generateOffDutyOnLogout() {
        return prefManager.getBoolean("off_duty_on_logout", true);
    }

    public static boolean supportSleeperState() {
        return prefManager.getBoolean("sleeper_berth_pref", false);
    }

    public static String getLastID() {
        return prefManager.getString("last_id", null);
    }

    public static void setLastID(String lastID) {
        setLastID(lastID, true);
    }

    /**
     * The previous ID is read before the write so the license manager hears both the old and the
     * new ID. No notification is sent while no truck number is stored, or when
     * notify_active_change is false.
     */
    public static void setLastID(String lastID, boolean notify_active_change) {
        if (!notify_active_change) {
            prefManager.edit().putString("last_id", lastID).commit();
        } else {
            String prevID = getLastID();
            prefManager.edit().putString("last_id", lastID).commit();
            if (!Utils.isNullOrEmpty(getLastTruckNumber())) {
                LicenseManager.ChangeUserActiveHandler(getLastTruckNumber(), prevID, lastID);
            }
        }
    }

    /**
     * Defaults to 0 when no drive type has been stored.
     */
    public static int getLastDriveType() {
        return prefManager.getInt("last_drive_type", 0);
    }

    public static void setLastDriveType(int val) {
        prefManager.edit().putInt("last_drive_type", val).commit();
    }

    /**
     * An unset admin pin falls back to a built-in default, which checkAdminPasswd also uses.
     */
    public static String getAdminPasswd() {
        return prefManager.getString("admin_pin", "741776");
    }

    public static void setAdminPasswd(String pass) {
        prefManager.edit().putString("admin_pin", pass).commit();
    }

    public static void setSettingsPasswd(String pass) {
        prefManager.edit().putString("settings_pin", pass).commit();
    }

    /**
     * Falls back to a built-in driver pin when none is stored. checkExactPasswd uses the same
     * default.
     */
    public static String getPasswd() {
        return prefManager.getString("pin", "2014");
    }

    public static void setPasswd(String pass) {
        prefManager.edit().putString("pin", pass).commit();
    }

    /**
     * Clears invest mode first. It then accepts, ignoring case, either the stored admin pin (or
     * its built-in default) or a second fixed pin, and only the second match sets invest mode. pin
     * must be non-null.
     */
    public static boolean checkAdminPasswd(String pin) {
        investMode = false;
        if (pin.equalsIgnoreCase(prefManager.getString("admin_pin", "741776")))
            return true;
        if (pin.equalsIgnoreCase("20052017")) {
            investMode = true;
            return true;
        }
        return false;
    }

    /**
     * Compares, ignoring case, against the stored settings pin, or against a built-in default when
     * none is stored.
     */
    public static boolean checkSettingsPasswd(String pin) {
        return pin.compareToIgnoreCase(prefManager.getString("settings_pin", "008036")) == 0;
    }

    public static boolean checkExactPasswd(String pin) {
        return pin.compareToIgnoreCase(prefManager.getString("pin", "2014")) == 0;
    }

    /**
     * Resets the session flags, then treats IDs that start with lowercase "test" or equal "demo"
     * in any case as demo users that never upload. Example: "test42" and "DEMO" match, but
     * "Test42" does not, because startsWith is case-sensitive.
     */
    public static boolean checkDemoUser(String driverid) {
        isDemoMode = false;
        isWLIAdmin = false;
        isAdmin = false;
        noUpdateToServer = false;
        if (driverid.startsWith("test") || driverid.equalsIgnoreCase("demo")) {
            noUpdateToServer = true;
            isDemoMode = true;
            return true;
        }
        return false;
    }

    public static boolean isResetSync() {
        return isResetSync;
    }

    /**
     * Empty pins are refused before any flag is touched. Otherwise the flags are reset and the pin
     * is checked in this order: admin pin, then the forced reset-sync pin, then the driver pin.
     * Both of the first two grant admin. Because checkAdminPasswd runs first, every non-empty
     * attempt clears investMode.
     */
    public static boolean checkPasswd(String driverid, String pin) {
        if (pin == null || pin.length() == 0)
            return false;
        isDemoMode = false;
        isWLIAdmin = false;
        isAdmin = false;
        noUpdateToServer = false;
        isResetSync = false;
        if (checkAdminPasswd(pin)) {
            isAdmin = true;
            return true;
        }

        if (pin.compareToIgnoreCase(FORCE_RESET_SYNC_PIN) == 0) {
            isAdmin = true;
            isResetSync = true;
            return true;
        }

        return checkExactPasswd(pin);
    }

    public static boolean isWLIAdmin() {
        return isWLIAdmin;
    }

    public static boolean isAdmin() {
        return isAdmin;
    }

    public static void setAdmin(boolean isAdmin1) {
        isAdmin = isAdmin1;

    }

    public static boolean shouldConnectToWLI() {
        return prefManager.getBoolean("wli_connect", true);
    }

    /**
     * Null when no group is set. Key builders in this class then embed the text "null".
     */
    public static String getAccessGroupId() {
        return prefManager.getString("group_id", null);
    }

    public static boolean isManualSettings() {
        return prefManager.getBoolean("manual_settings", false);
    }

    /**
     * Chooses between two registration IDs. The checks run in order and the first true one
     * decides. Only a Piccolo Wi-Fi or Wi-Fi Direct connection selects the alternate ID; StxBle,
     * USB or no device keep the default. Each check repeats the license and vehicle lookup.
     */
    public static String getRegistrationId() {
        String reg_id = "0009";
        if (shouldConnectPiccolo())
            reg_id = "000A";
        else if (shouldConnectPiccoloWiFidirect())
            reg_id = "000A";
        else if (shouldConnectStxBle())
            reg_id = "0009";
        else if (shouldConnectPiccoloUsb())
            reg_id = "0009";
        return reg_id;
    }

    /**
     * Compares the stored expiry with the current time. Missing gives NOT_EXIST, in the past gives
     * EXPIRE, within thirty days gives WILL_SOON_EXPIRE, and anything later gives OK. Example: an
     * expiry ten days ahead is below now + 2,592,000,000 ms, so it returns the warning.
     */
    public static int checkLicensed(String driverID) {
        Long license = getLicensed(driverID);
        if (license == null)
            return LICENSE_NOT_EXIST;
        if (license < System.currentTimeMillis())
            return LICENSE_EXPIRE;
        if (license < System.currentTimeMillis() + LICENSE_EXPIRE_TIME_WRN)
            return LICENSE_WILL_SOON_EXPIRE;
        return LICENSE_OK;
    }

    /**
     * Looks up "lb-<GROUP>-<DRIVER>" with both parts uppercased, so the lookup ignores case. The
     * stored -1 default marks an absent entry and is returned as null. An unset group also returns
     * null.
     */
    public static Long getLicensed(String driverID) {
        String grpID = getAccessGroupId();
        if (grpID == null)
            return null;
        long expires = prefManager.getLong("lb-" + grpID.toUpperCase() + "-" + driverID.toUpperCase(), -1);
        if (expires == -1)
            return null;
        return Long.valueOf(expires);
    }

    /**
     * If the stored group is unset or differs ignoring case, the new group is stored. When no
     * access password exists yet, the group ID also becomes the access password. The expiry is
     * then saved under the same uppercased key that getLicensed reads.
     */
    public static void writeLicensed(String driverID, String grpID, Long license) {
        if (getAccessGroupId() == null || getAccessGroupId().compareToIgnoreCase(grpID) != 0) {
            // group ID not set or changed
            prefManager.edit().putString("group_id", grpID).commit();
            if (getAccessPasswd() == null || getAccessPasswd().length() == 0)
                setAccessPasswd(grpID);

        }
        prefManager.edit().putLong("lb-" + grpID.toUpperCase() + "-" + driverID.toUpperCase(), license).commit();
    }

    /**
     * Reads the same key as getDriverLicenseNumber but with a different default, so the two can
     * disagree while the key is unset.
     */
    public static String getDriverLicenseNum() {
        return prefManager.getString("driver_license_num", "123456");
    }

    public static void putDriverLicenseNum(String num) {
        prefManager.edit().putString("driver_license_num", num).commit();
    }

    public static String getDriverLicenseIssueState() {
        return prefManager.getString("driver_license_issue_state", "XX");
    }

    public static void putDriverLicenseIssueState(String state) {
        prefManager.edit().putString("driver_license_issue_state", state).commit();
    }


    /**
     * Trims before storing, so comment must be non-null. The value is never written to
     * preferences.
     */
    public static void putFileComment(String comment) {
        fileComment = comment.trim();
    }

    public static String getFileComment() {
        if (fileComment == null)
            return "";
        return fileComment;
    }

    public static String getCarrierDOTNumber() {
        return prefManager.getString("carrier_dot_num", "dot#XXX");
    }

    public static void putCarrierDOTNumber(String num) {
        prefManager.edit().putString("carrier_dot_num", num).commit();
    }

    /**
     * Demo sessions report "demo" whatever truck is stored. This also feeds the device and ECM
     * checks below.
     */
    public static String getLastTruckNumber() {
        if (isDemoMode)
            return "demo";
        return prefManager.getString("truck_num", "");
    }

    public static String getLastTrailer1Number() {
        return prefManager.getString("trailer1_num", "");
    }

    public static String getLastTrailer2Number() {
        return prefManager.getString("trailer2_num", "");
    }

    public static void putLastTruckNumber(String num) {
        prefManager.edit().putString("truck_num", num).commit();
    }

    public static void putLastTrailer1Number(String num) {
        prefManager.edit().putString("trailer1_num", num).commit();
    }

    public static void putLastTrailer2Number(String num) {
        prefManager.edit().putString("trailer2_num", num).commit();
    }

    /**
     * The key combines the uppercased current driver ID and a one-character code, so each driver
     * keeps separate times. A last ID must be set. Returns 0 when there is no entry.
     */
    public static long getViolationTime(char ch) {
        return prefManager.getLong("violation-" + getLastID().toUpperCase() + "-" + ch, 0);
    }

    public static void writeViolationTime(char ch, long time) {
        prefManager.edit().putLong("violation-" + getLastID().toUpperCase() + "-" + ch, time).commit();
    }

    public static String getAccessPasswd() {
        return prefManager.getString("access_pass", null);
    }

    public static void setAccessPasswd(String val) {
        prefManager.edit().putString("access_pass", val).commit();
    }

    public static String getServerAddress() {
        return prefManager.getString("wli_server_uri", null);
    }

    public static void setServerAddress(String val) {
        prefManager.edit().putString("wli_server_uri", val).commit();
    }

    /**
     * Falls back to a fixed built-in server address when no override is stored.
     */
    public static String getLicenseServerAddress() {
        String uri = prefManager.getString("license_server_uri", null);
        if (uri == null) {
            return "https://license-server.example";
        }
        return uri;
    }


    public static String getAuthToken() {
        return prefManager.getString("at", null);
    }

    public static void setAuthToken(String val) {
        prefManager.edit().putString("at", val).commit();
    }

    public static String getDriverName() {
        return prefManager.getString("driver_name", "Unknown");
    }

    public static void setDriverName(String val) {
        prefManager.edit().putString("driver_name", val).commit();
    }

    public static String getDriverFirstName() {
        return prefManager.getString("driver_first_name", "Unknown");
    }

    public static void setDriverFirstName(String val) {
        prefManager.edit().putString("driver_first_name", val).commit();
    }

    public static String getDriverMidleName() {
        return prefManager.getString("driver_mid_name", "");
    }

    public static void setDriverMidleName(String val) {
        prefManager.edit().putString("driver_mid_name", val).commit();
    }

    public static String getDriverLastName() {
        return prefManager.getString("driver_last_name", "Unknown");
    }

    public static void setDriverLastName(String val) {
        prefManager.edit().putString("driver_last_name", val).commit();
    }

    /**
     * Defaults to "" while getDriverLicenseNum defaults to a placeholder. Both read and write the
     * same key.
     */
    public static String getDriverLicenseNumber() {
        return prefManager.getString("driver_license_num", "");
    }

    public static void setDriverLicenseNumber(String val) {
        prefManager.edit().putString("driver_license_num", val).commit();
    }

    public static String getDriverLicenseState() {
        return prefManager.getString("driver_license_state", "Unknown");
    }

    public static void setDriverLicenseState(String val) {
        prefManager.edit().putString("driver_license_state", val).commit();
    }


    public static void SetUseAgriculturalRule(boolean usage, String groupDriverId) {
        prefManager.edit().putBoolean("UseAgriculturalRule_" + groupDriverId, usage).commit();
    }

    public static void IsUseAgriculturalRule(String groupDriverId) {
        prefManager.getBoolean("UseAgriculturalRule_" + groupDriverId, false);
    }


    public static String getCompanyUSDOTNum() {
        return prefManager.getString("company_usdot_num", "0");
    }

    public static void setCompanyUSDOTNum(String val) {
        prefManager.edit().putString("company_usdot_num", val).commit();
    }


    /**
     * Reads the previous value only to log the change. The key uses the same "*" to "_" mapping as
     * getLastChange.
     */
    public static void setLastChange(long lastUpdate, String groupDriverId, boolean set_indx) {
        long lastTime = getLastChange(groupDriverId);
        Logger.v(context, "Pref", "Set last change to:" + lastUpdate + " was (" + lastTime + ")");
        prefManager.edit().putLong("last_server_update_" + groupDriverId.replace("*", "_"), lastUpdate).commit();
    }

    /**
     * Rereads the stored counter and refreshes the in-memory cache from it.
     */
    public static long getLastSeqNum() {
        lastSeqNum = prefManager.getLong("last_seq_number", 0L);
        return lastSeqNum;
    }

    public static void setLastSeqNum(long val) {
        lastSeqNum = val;
        prefManager.edit().putLong("last_seq_number", lastSeqNum).commit();
    }

    /**
     * Loads the counter on first use, increments it and commits before returning, so after a
     * restart numbering continues from the last number issued. The first number ever issued is 1:
     * the stored default 0 plus one.
     */
    public static long getNextSeqNumber() {
        if (lastSeqNum == -1) {
            lastSeqNum = prefManager.getLong("last_seq_number", 0L);
        }
        lastSeqNum += 1L;
        prefManager.edit().putLong("last_seq_number", lastSeqNum).commit();
        return lastSeqNum;
    }

    /**
     * Same scheme as getNextSeqNumber but with its own key and cache, so the two sequences advance
     * independently.
     */
    public static long getNextSeqNumberCa() {
        if (lastSeqNumCa == -1) {
            lastSeqNumCa = prefManager.getLong("last_seq_number_ca", 0L);
        }
        lastSeqNumCa += 1L;
        prefManager.edit().putLong("last_seq_number_ca", lastSeqNumCa).commit();
        return lastSeqNumCa;
    }

    /**
     * Raises the counter to seq when seq is larger, so the next getNextSeqNumber returns seq+1.
     * Example: with 10 stored, seq 15 stores 15 and the next number is 16, while seq 8 leaves 10
     * unchanged.
     */
    public static void checkLowerThenSeqNumber(long seq) {
        if (lastSeqNum == -1) {
            lastSeqNum = prefManager.getLong("last_seq_number", 0L);
        }
        if (seq > lastSeqNum) {
            lastSeqNum = seq;
            prefManager.edit().putLong("last_seq_number", lastSeqNum).commit();
        }
    }

    public static void checkLowerThenSeqNumberCa(long seq) {
        if (lastSeqNumCa == -1) {
            lastSeqNumCa = prefManager.getLong("last_seq_number_ca", 0L);
        }
        if (seq > lastSeqNumCa) {
            lastSeqNumCa = seq;
            prefManager.edit().putLong("last_seq_number_ca", lastSeqNumCa).commit();
        }
    }

    public static long getLastChange(String groupDriverId) {
        return prefManager.getLong("last_server_update_" + groupDriverId.replace("*", "_"), 0);
    }

    /**
     * Uploads are suppressed when any of three sources says so: the application-level flag, a demo
     * login, or the stored no-upload mode ID.
     */
    public static boolean isNoUpdateToServer() {
        return DriverLogApplication.getApp().isNoUp() || noUpdateToServer || getModeId().equalsIgnoreCase(MODE_NO_UPLOAD);
    }

    public static void setShouldConnectBlueLink(boolean val) {
        prefManager.edit().putBoolean("wli_bluelink_connect", val).commit();
    }

    public static boolean shouldLimitBlueLinkConnection()
    {
        return prefManager.getBoolean("wli_bluelink_limit_connection", false);
    }
    public static String getBlueLinkLimitID()
    {
        return prefManager.getString("wli_bluelink_connect_device", "");
    }
    public static void setShouldConnectStxBle(boolean val) {
        prefManager.edit().putBoolean("wli_stxble_connect", val).commit();
    }

    /**
     * Requires Android API level 18, where Bluetooth LE support begins, plus a stored driver and
     * truck. The active license's vehicle record wins: a non-empty unit type decides outright, and
     * only "ble" means yes. Only vehicles without a unit type fall back to the stored flag, which
     * defaults to true here. A missing license or vehicle returns false.
     */
    public static boolean shouldConnectBlueLink() {
        if (Build.VERSION.SDK_INT < 18)
            return false;
        if (Utils.isNullOrEmpty(getLastID()) || Utils.isNullOrEmpty(getLastTruckNumber())) {
            return false;
        }
        License lic = LicenseManager.getLicense(getGroupDriverId());
        if (lic == null)
            return false;
        Vehicle v = lic.getVehicleByTruckNumber(getLastTruckNumber());
        if (v == null)
            return false;
        if (!Utils.isNullOrEmpty(v.UnitType))
            return v.UnitType.equalsIgnoreCase("ble");

        return prefManager.getBoolean("wli_bluelink_connect", true);
    }

    /**
     * Follows the same path as shouldConnectBlueLink, including the "ble" unit type, so both
     * return true for a "ble" vehicle. Only the fallback flag and its default of false differ.
     */
    public static boolean shouldConnectStxBle() {
        if (Build.VERSION.SDK_INT < 18)
            return false;
        if (Utils.isNullOrEmpty(getLastID()) || Utils.isNullOrEmpty(getLastTruckNumber())) {
            return false;
        }
        License lic = LicenseManager.getLicense(getGroupDriverId());
        if (lic == null)
            return false;
        Vehicle v = lic.getVehicleByTruckNumber(getLastTruckNumber());
        if (v == null)
            return false;
        if (!Utils.isNullOrEmpty(v.UnitType))
            return v.UnitType.equalsIgnoreCase("ble");

        return prefManager.getBoolean("wli_stxble_connect", false);
    }

    /**
     * Unit type "wifi" selects this device. Without a unit type the stored flag decides, and it
     * defaults to false. There is no API-level check here.
     */
    public static boolean shouldConnectPiccolo() {
        if (Utils.isNullOrEmpty(getLastID()) || Utils.isNullOrEmpty(getLastTruckNumber())) {
            return false;
        }
        License lic = LicenseManager.getLicense(getGroupDriverId());
        if (lic == null)
            return false;
        Vehicle v = lic.getVehicleByTruckNumber(getLastTruckNumber());
        if (v == null)
            return false;
        if (!Utils.isNullOrEmpty(v.UnitType))
            return v.UnitType.equalsIgnoreCase("wifi");

        return prefManager.getBoolean("wli_piccolo_connect", false);
    }

    /**
     * Unit type "usb" decides. Otherwise the stored flag decides, and it defaults to true.
     */
    public static boolean shouldConnectPiccoloUsb() {


        if (Utils.isNullOrEmpty(getLastID()) || Utils.isNullOrEmpty(getLastTruckNumber())) {
            return false;
        }
        License lic = LicenseManager.getLicense(getGroupDriverId());
        if (lic == null)
            return false;
        Vehicle v = lic.getVehicleByTruckNumber(getLastTruckNumber());
        if (v == null)
            return false;
        if (!Utils.isNullOrEmpty(v.UnitType))
            return v.UnitType.equalsIgnoreCase("usb");
        return prefManager.getBoolean("wli_piccolo_usb_connect", true);
    }

    /**
     * Unit type "wifi_direct" decides. Otherwise the stored flag decides, and it defaults to
     * false.
     */
    public static boolean shouldConnectPiccoloWiFidirect() {


        if (Utils.isNullOrEmpty(getLastID()) || Utils.isNullOrEmpty(getLastTruckNumber())) {
            return false;
        }
        License lic = LicenseManager.getLicense(getGroupDriverId());
        if (lic == null)
            return false;
        Vehicle v = lic.getVehicleByTruckNumber(getLastTruckNumber());
        if (v == null)
            return false;
        if (!Utils.isNullOrEmpty(v.UnitType))
            return v.UnitType.equalsIgnoreCase("wifi_direct");
        return prefManager.getBoolean("wli_piccolo_wifi_direct_connect", false);
    }

    public static void setShouldConnectPiccolo(boolean val) {
        prefManager.edit().putBoolean("wli_piccolo_connect", val).commit();
    }

    public static void setShouldConnectPiccoloWiFidirect(boolean val) {
        prefManager.edit().putBoolean("wli_piccolo_wifi_direct_connect", val).commit();
    }

    public static void setSpeedOnlyFromEcm(boolean val) {
        prefManager.edit().putBoolean("speed_from_ecm_only", val).commit();
    }

    public static boolean isSpeedOnlyFromEcn() {
        return prefManager.getBoolean("speed_from_ecm_only", true);
    }

    public static void setShouldConnectPiccoloUsb(boolean val) {
        prefManager.edit().putBoolean("wli_piccolo_usb_connect", val).commit();
    }

    /**
     * Demo mode forces location sync on.
     */
    public static boolean isSyncLocationServeiceEnabled() {
        if (isDemoMode())
            return true;
        return prefManager.getBoolean("sync_location_service", true);
    }

    public static boolean isCycleReset168RuleEnabled() {
        return prefManager.getBoolean("cycle_reset_after_168_houres_pref", false);
    }

    public static boolean isCycleReset2NightsRuleEnabled() {
        return prefManager.getBoolean("cycle_reset_2_night_period_pref", false);
    }

    /**
     * Integer settings are stored as strings and parsed on read. This getter has no try/catch, so
     * it relies on the value having passed checkSetIntValue. Non-numeric text written through
     * setString or setPref would throw NumberFormatException here. getDisableGuiStart and
     * getAutoChangeDriveStateSpeed behave the same way.
     */
    public static int getChangeToOnDutyStateTime() {
        String res = prefManager.getString("change_to_on_duty_after_min", "5");
        return Integer.parseInt(res);
    }

    public static int getChangeToDrivingStateTime() {
        String res = prefManager.getString("change_to_driving_after_min", "1");
        return Integer.parseInt(res);
    }

    /**
     * Reads change_no_click_action, which setPrefValue stores as a boolean. It defaults to true.
     */
    public static boolean shouldAutoChangeToOnDutyState() {
        return prefManager.getBoolean("change_no_click_action", true);

    }

    /**
     * Returns 5 minutes when unset. A stored value that fails to parse yields 1 rather than that
     * default.
     */
    public static int getLocDriveUpdateInterval() {
        try {
            String res = prefManager.getString("gps_send_interval_min", "5");
            return Integer.parseInt(res);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Both the default and the parse-failure fallback are 60.
     */
    public static int getLocStopUpdateInterval() {
        try {
            String res = prefManager.getString("gps_stop_interval_min", "60");
            return Integer.parseInt(res);
        } catch (Exception e) {
            return 60;
        }
    }


    /**
     * Returns 65 when unset, but 0 when the stored text fails to parse.
     */
    public static int getSpeedLimit() {
        try {
            String res = prefManager.getString("speed_limit", "65");
            return Integer.parseInt(res);

        } catch (Exception e) {
            return 0;
        }
    }

    public static int getDisableGuiStart() {
        String res = prefManager.getString("disable_gui_start", "5");
        return Integer.parseInt(res);

    }


    /**
     * Returns 60 when unset and 0 when the stored text fails to parse. The popup getter below
     * follows the same pattern with a default of 30.
     */
    public static int getWarnTimeMinutes() {
        try {
            String res = prefManager.getString("warn_time_min", "60");
            return Integer.parseInt(res);
        } catch (Exception e) {
            return 0;
        }
    }


    public static int getWarnPopupDialogTimeMinutes() {
        try {
            String res = prefManager.getString("warn_popup_dialog_time_min", "30");
            return Integer.parseInt(res);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getAutoChangeDriveStateSpeed() {
        String res = prefManager.getString("auto_change_to_drive_state", "5");
        return Integer.parseInt(res);

    }


    public static boolean isDemoMode() {
        return isDemoMode;
    }

    public static void setDemoMode(boolean demoMode) {
        isDemoMode = demoMode;
    }

    /**
     * The key uppercases the driver ID, so "d7" and "D7" share one entry. getLastGPSSent returns 0
     * for a null ID or a missing entry.
     */
    public static void setLastGPSSent(String driverId, long time) {
        prefManager.edit().putLong("last_gps_sent_" + driverId.toUpperCase(), time).commit();
    }

    public static long getLastGPSSent(String driverId) {
        if (driverId == null)
            return 0;
        return prefManager.getLong("last_gps_sent_" + driverId.toUpperCase(), 0L);
    }

    public static boolean isPhoneMode() {
        return isPhoneMode;
    }

    public static void setPhoneMode(boolean phoneMode) {
        isPhoneMode = phoneMode;
    }

    public static boolean isViewerMode() {
        return viewerMode;
    }

    public static void setViewerMode(boolean isViewer) {
        viewerMode = isViewer;
    }

    /**
     * Formats the result as "versionName(versionCode)", e.g. name X and code 7 give "X(7)". A
     * placeholder is returned when the package lookup fails. Needs the Context set by init.
     */
    public static String getProgramVersion() {
        String versionText = "1.x(1)";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.format("%s(%s)", pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionText;
    }

    /**
     * Clears every device flag except the one for the first device whose shouldConnect check
     * passes, checked in the order BlueLink, StxBle, Piccolo, Wi-Fi Direct, USB. If no check
     * passes, StxBle is switched on. Example: a vehicle with unit type "ble" makes
     * shouldConnectBlueLink true, so the StxBle, Piccolo, Wi-Fi Direct and USB flags are cleared.
     * When a vehicle unit type decides, these flag writes do not change later answers.
     */
    public static void setSingelExDevice() {
        if (shouldConnectBlueLink()) {
            setShouldConnectStxBle(false);
            setShouldConnectPiccolo(false);
            setShouldConnectPiccoloWiFidirect(false);
            setShouldConnectPiccoloUsb(false);

        } else if (shouldConnectStxBle()) {
            setShouldConnectBlueLink(false);
            setShouldConnectPiccolo(false);
            setShouldConnectPiccoloWiFidirect(false);
            setShouldConnectPiccoloUsb(false);

        } else if (shouldConnectPiccolo()) {
            setShouldConnectBlueLink(false);
            setShouldConnectStxBle(false);
            setShouldConnectPiccoloWiFidirect(false);
            setShouldConnectPiccoloUsb(false);

        } else if (shouldConnectPiccoloWiFidirect()) {
            setShouldConnectBlueLink(false);
            setShouldConnectStxBle(false);
            setShouldConnectPiccolo(false);
            setShouldConnectPiccoloUsb(false);

        } else if (shouldConnectPiccoloUsb()) {
            setShouldConnectBlueLink(false);
            setShouldConnectStxBle(false);
            setShouldConnectPiccolo(false);
            setShouldConnectPiccoloWiFidirect(false);

        } else {
            setShouldConnectBlueLink(false);
            setShouldConnectStxBle(true);
            setShouldConnectPiccolo(false);
            setShouldConnectPiccoloWiFidirect(false);
            setShouldConnectPiccoloUsb(false);

        }
    }

    /**
     * Reads any string entry with "" as its default. setPref below writes without validation.
     */
    public static String getPref(String key) {
        return prefManager.getString(key, "");
    }

    public static void setPref(String key, String value) {
        prefManager.edit().putString(key, value).commit();
    }

    public static void setLastCoID(String lastID) {
        prefManager.edit().putString("last_co_id", lastID).commit();
    }

    public static String getLastCoID() {
        return prefManager.getString("last_co_id", null);
    }

    public static void setCurrentRule(String rule) {
        prefManager.edit().putString("current_rule", rule).commit();
    }

    /**
     * Defaults to "us" when no rule is stored.
     */
    public static String getCurrentRule() {
        return prefManager.getString("current_rule", "us");
    }

    /**
     * Needs both the Canada flag and a current rule starting with "canada". A stored rule alone is
     * not enough.
     */
    public static boolean isCurrentCanadaRule() {
        if (!isCanadaRuleEnabled())
            return false;
        String curRule = getCurrentRule();
        return curRule.startsWith("canada");
    }

    public static boolean isCurrentMexicoRule() {
        if (!isMexicoRuleEnabled())
            return false;
        String curRule = getCurrentRule();
        return curRule.startsWith("mexico");
    }

    /**
     * Unlike the prefix checks above, the current rule must equal test_rule exactly. Enablement
     * still maps any text starting with "canada" to canada_hos.
     */
    public static boolean isCurrentRule(String test_rule) {
        if (!isRuleEnabled(test_rule))
            return false;
        String curRule = getCurrentRule();
        return curRule.equals(test_rule);
    }

    public static void setLastCountry(String country) {
        prefManager.edit().putString("last_country", country).commit();
    }

    public static String getLastCountry() {
        return prefManager.getString("last_country", "US");
    }

    public static void setLastState(String state) {
        prefManager.edit().putString("last_state", state).commit();
    }

    public static String getLastState() {
        return prefManager.getString("last_state", "NY");
    }

    public static void setLastCanadaRegion(String region) {
        prefManager.edit().putString("last_canada_region", region).commit();
    }

    public static String getLastCanadaRegion() {
        return prefManager.getString("last_canada_region", "south");
    }

    public static void setAutoSwichRule(boolean isAuto) {
        prefManager.edit().putBoolean("auto_switch", isAuto).commit();
    }

    public static boolean isAutoSwichRule() {
        return prefManager.getBoolean("auto_switch", false);
    }

    public static boolean isSupportOtherRules() {
        return isCanadaRuleEnabled() || isCaliforniaRuleEnabled() || isTexasRuleEnabled() || isMexicoRuleEnabled();
    }

    /**
     * The default is computed on each read, so the result follows the system language until a
     * choice is stored.
     */
    public static String getSelectedLanguage() {
        String default_lang = DriverLogApplication.getSystemLanguage();
        return prefManager.getString("selected_language", default_lang);
    }

    public static void setSelectedLanguage(String lang) {
        prefManager.edit().putString("selected_language", lang).commit();
    }

    /**
     * Per-driver flag whose key maps "*" to "_". Reads default to false.
     */
    public static void setFirstDownloadDataForDriver(String driverID, boolean first) {
        prefManager.edit().putBoolean("first_download_" + driverID.replace("*", "_"), first).commit();
    }

    public static boolean getFirstDownloadDataForDriver(String driverID) {
        return prefManager.getBoolean("first_download_" + driverID.replace("*", "_"), false);
    }

    public static boolean isBusRule() {
        return prefManager.getBoolean("is_bus", false);
    }

    public static boolean isForceSubmit() {
        return prefManager.getBoolean("force_submit_on_logout_or_end_of_shift", true);
    }

    /**
     * Checks run in order, and both BLE devices report "BlueLink". A Wi-Fi Direct-only setup, or
     * no device at all, falls through to "BlueLink" as well.
     */
    public static String getCurrentDeviceType() {
        if (shouldConnectStxBle() || shouldConnectBlueLink())
            return "BlueLink";
        if (shouldConnectPiccolo())
            return "Piccolo";
        if (shouldConnectPiccoloUsb())
            return "USB";
        return "BlueLink";

    }

    /**
     * Unidentified driver support is forced off in AOBRD-only mode.
     */
    public static boolean isUnidentifiedSupported() {
        return prefManager.getBoolean("unidentified_driver_support", true) && !isAOBRDOnly();
    }

    public static boolean isAOBRDOnly() {
        return prefManager.getBoolean("aobrd_only", false);
    }

    /**
     * Kilometres apply only when the Canada rule is enabled and the stored unit is "km" in any
     * case. Everything else reports miles.
     */
    public static boolean isKm() {
        if (!PreferenceUtil.isCanadaRuleEnabled())
            return false;
        String unitStr = prefManager.getString("distanceUnit", "mile");
        if (unitStr.equalsIgnoreCase("km"))
            return true;
        return false;
    }

    /**
     * Records the running version on the first call. Later calls overwrite and log it only when it
     * differs ignoring case, so the log records each version change once.
     */
    public static void setCurrentVersion() {
        String programVersion = PreferenceUtil.getProgramVersion();
        if (Utils.isNullOrEmpty(getCurrentVersion())) {
            prefManager.edit().putString("current_version", programVersion).commit();
            Logger.i("AppVersion", programVersion + "");
        } else {
            if (!PreferenceUtil.getProgramVersion().equalsIgnoreCase(getCurrentVersion())) {
                Logger.i("AppVersion", String.format("Change from %s to %s", getCurrentVersion(), programVersion));
                prefManager.edit().putString("current_version", programVersion).commit();
            }
        }
    }

    public static String getCurrentVersion() {
        return prefManager.getString("current_version", "");
    }

    /**
     * VIN keys are scoped by group and truck, e.g. group "G1" and truck "12" give "G1_vin_12". The
     * manual variant uses "_vin_m_". An unset group puts "null" in the key.
     */
    public static void setVin(String truck, String vin) {

        String key = getAccessGroupId() + "_vin_" + truck;
        prefManager.edit().putString(key, vin).commit();

    }

    public static String getVin(String truck) {
        String key = getAccessGroupId() + "_vin_" + truck;
        return prefManager.getString(key, "");
    }

    public static void setVinManual(String truck, String vin) {
        String key = getAccessGroupId() + "_vin_m_" + truck;
        prefManager.edit().putString(key, vin).commit();
    }

    public static String getVinManual(String truck) {
        String key = getAccessGroupId() + "_vin_m_" + truck;
        return prefManager.getString(key, "");
    }

    /**
     * Prefers the automatically stored VIN. A manually entered VIN is returned with a leading "-",
     * e.g. manual "ABC" gives "-ABC". Returns null when neither exists.
     */
    public static String getVinForLog(String truck)
    {
        String vin = getVin(truck);
        if (!Utils.isNullOrEmpty(vin))
            return vin;
        String vin_manual = getVinManual(truck);
        if (!Utils.isNullOrEmpty(vin_manual))
            return "-" + vin_manual;
        return null;
    }
    /**
     * The key appends the driver ID as given, without uppercasing or the "*" mapping, so callers
     * must pass the same form each time.
     */
    public static void setLastLogin(String driverID, long time)
    {
        prefManager.edit().putLong("last_login_"+driverID,time).commit();
    }
    public static long getLastLogin(String driverID)
    {
        return prefManager.getLong("last_login_"+driverID,0);
    }
    public static void setDeviceIdentified(String uniqueId) {
        prefManager.edit().putString("device_id", uniqueId).commit();
    }

    /**
     * Uses the stored device_id when present. Otherwise it reads an ID from the ".id" file,
     * creating a random UUID and writing it there when the file yields nothing. A fixed suffix is
     * appended either way. A file-derived ID is not copied into device_id, so each such call reads
     * the file again.
     */
    public static String getDeviceIdentified() {
        String deviceId = prefManager.getString("device_id", "");
        if (!Utils.isNullOrEmpty(deviceId))
            return deviceId + "-" + "5.1.0";
        deviceId = ExternalStorageUtils.readFromFile(".id");
        if (Utils.isNullOrEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            ExternalStorageUtils.writeToFile(".id", deviceId);//do it once
        }
        return deviceId + "-" + "5.1.0";
    }

    /**
     * Automatic cycle reset is never used under the current Canada rule.
     */
    public static boolean isAutomaticallyResetCycle() {
        if (PreferenceUtil.isCurrentCanadaRule())
            return false;
        return prefManager.getBoolean("automatically_reset_cycle", false);
    }

    /**
     * Increments and commits before returning, so the first call yields 1 and numbering persists
     * across restarts. The boxed Integer is returned as Object.
     */
    public static Object getNextZipFileId() {
        int id = prefManager.getInt("zip_file_id", 0);
        id++;
        prefManager.edit().putInt("zip_file_id", id).commit();
        return id;
    }

    /**
     * Uses the same lookups as the shouldConnect checks but defaults the other way: a missing
     * driver, truck, license or vehicle means no ECM. A unit type decides when present, and only
     * "none" means no ECM. Otherwise the stored no_ecm flag decides, and it defaults to false.
     */
    public static boolean isNoEcm() {
        if (Utils.isNullOrEmpty(getLastID()) || Utils.isNullOrEmpty(getLastTruckNumber())) {
            return true;
        }
        License lic = LicenseManager.getLicense(getGroupDriverId());
        if (lic == null)
            return true;
        Vehicle v = lic.getVehicleByTruckNumber(getLastTruckNumber());
        if (v == null)
            return true;
        if (!Utils.isNullOrEmpty(v.UnitType))
            return v.UnitType.equalsIgnoreCase("none");

        return prefManager.getBoolean("no_ecm", false);
    }

    /**
     * Adds the distance to the stored no-ECM odometer and returns the new total, e.g. 100.5 + 2.25
     * = 102.75. Float storage limits precision for large totals.
     */
    public static float updateOdometer(float mileage) {
        float odo = getOdometer();
        odo += mileage;
        setOdometer(odo);
        return odo;
    }

    public static void setOdometer(float mileage) {
        prefManager.edit().putFloat("no_ecm_odometer", mileage).commit();
    }

    public static float getOdometer() {
        return prefManager.getFloat("no_ecm_odometer", 0f);
    }

    public static boolean isAllow16HourShortHaulEexception() {
        return prefManager.getBoolean("allow_16_hour_short_haul_exception", false);
    }

    public static boolean useInternalUpdateManager() {
        return prefManager.getBoolean("use_internal_update_manager", false);
    }

    public static void setCurrentCagroType(int cargoType) {
        prefManager.edit().putInt("current_cargo_type", cargoType).commit();
    }

    public static int getCurrentCagroType() {
        return prefManager.getInt("current_cargo_type", 0);
    }

    public static boolean isAllowPersonalUse() {
        return prefManager.getBoolean("allow_personal_use", true);
    }

    public static boolean isAllowCustomTimeZone() {
        return prefManager.getBoolean("allow_custom_timezone_by_driver", false);
    }

    public static boolean isAllowMessaging() {
        return prefManager.getBoolean("allow_messaging", false);
    }

    public static void setAllowMessaging(boolean value) {
        prefManager.edit().putBoolean("allow_messaging", value).commit();
    }

    public static boolean isNewCanadaRules() {
        return prefManager.getBoolean("new_canada_rules", false);
    }

    /**
     * Returns the unit-type text of the first enabled device, checked in the order BLE (BlueLink
     * or StxBle), Wi-Fi, USB, Wi-Fi Direct. Returns "none" when no device is enabled.
     */
    public static String UnitServiceShouldRun() {
        String unittype = "none";

        if (shouldConnectBlueLink() || shouldConnectStxBle()) {
            return "ble";
        }
        if (shouldConnectPiccolo()) {
            return "wifi";
        }
        if (shouldConnectPiccoloUsb()) {
            return "usb";
        }

        if (shouldConnectPiccoloWiFidirect()) {
            return "wifi_direct";
        }

        return unittype;
    }

    public static void setNetworkUsage(long totalNetworkUsage) {
        prefManager.edit().putLong("network_usage", totalNetworkUsage).commit();
    }

    public static void setNetworkStartUsage(long networkUsage) {
        prefManager.edit().putLong("network_start_usage", networkUsage).commit();
    }

    /**
     * Usage since the recorded start: the stored total minus the stored start value, e.g. 5,000 −
     * 1,200 = 3,800. Returns 0 when neither value is stored.
     */
    public static long getTotalNetworkUsage() {
        long startUsage = prefManager.getLong("network_usage", 0);
        startUsage = prefManager.getLong("network_start_usage", 0);
        startUsage = prefManager.getLong("network_usage", 0);
        startUsage -= prefManager.getLong("network_start_usage", 0);
        return startUsage;
    }

    public static void setNetworkUsageStartTime(long time) {
        prefManager.edit().putLong("network_usage_start_time", time).commit();
    }

    public static long getNetworkUsageStartTime() {
        return prefManager.getLong("network_usage_start_time", 0);
    }

    public static void setNetworkUsageLastTime(long time) {
        prefManager.edit().putLong("network_usage_last_time", time).commit();
    }

    public static long getNetworkUsageLastTime() {
        return prefManager.getLong("network_usage_last_time", 0);
    }

    /**
     * Writes both the abbreviation and the Olson name, then rebuilds the cache directly. Because
     * an Olson name is now stored, setTimeZone resolves the zone from it.
     */
    public static void setCurrentTimeZone(TimeZoneUtil.TimeZoneItem timeZoneItemSelected) {
        setString("time_zone", timeZoneItemSelected.toWindowsAbbreviation());
        setString("time_zone_olson", timeZoneItemSelected.name);
        setTimeZone();
    }

    public static long getLastDataTransferSuccess() {
        return prefManager.getLong("last_data_transfer_success",0);
    }
    public static void setLastDataTransferSuccess() {
        prefManager.edit().putLong("last_data_transfer_success", System.currentTimeMillis()).commit();
    }

    public static int getDataTransferFailedCount() {
        return prefManager.getInt("data_transfer_failed_count", 0);
    }
    /**
     * Reads, increments and commits the count. resetDataTransferFailedCount sets it back to 0.
     */
    public static void incDataTransferFailedCount() {
        int countFailed = getDataTransferFailedCount();
        countFailed++;
        prefManager.edit().putInt("data_transfer_failed_count", countFailed).commit();
    }

    public static void resetDataTransferFailedCount() {
        prefManager.edit().putInt("data_transfer_failed_count", 0).commit();
    }


    /**
     * The mileage is narrowed to float when stored. The reader below returns that float widened
     * back to double, or 0 when the truck has no entry.
     */
    public static void setLastKnownOdometer(String truckNumber, double miles)
    {
        prefManager.edit().putFloat("odo_"+truckNumber,(float)miles).commit();
    }
    public static double setLastKnownOdometer(String truckNumber)
    {
        return prefManager.getFloat("odo_"+truckNumber,0);
    }

    public static void setLastTimeTick(long time)
    {
        Logger.i("TICK","SetTime:"+time);
        prefManager.edit().putLong("last_time_tick",time).commit();
    }
    /**
     * Defaults to the current time when no tick has been stored, so a first read looks like a tick
     * that has just happened.
     */
    public static long getLastTimeTick()
    {
        return prefManager.getLong("last_time_tick",System.currentTimeMillis());
    }

    public static String getEldID()
    {
        return "WLI001";
    }

    public static String getEldManufacturer()
    {
        return "Example Telematics Co.";
    }


    public static boolean isDvirMechanicInspectionManatory() {
        return prefManager.getBoolean("dvir_mechanic_inspection_mandatory",true);
    }

    public static void setCompanyLocation(String encodedLocation) {
        prefManager.edit().putString("company_location", encodedLocation).commit();
    }

    /**
     * With allowsync, parses the stored "lat,lon" text with whitespace trimmed, and caches the
     * result when both coordinates pass the check below; the default "360,360" never passes.
     * Example: "40.7, -74.0" caches latitude 40.7 and longitude -74.0. A parse failure keeps the
     * previous cache. Without allowsync the cache is returned as it is, which is null until a
     * parse succeeds.
     */
    public static Location getCompanyLocation(boolean allowsync)
    {
        if (allowsync) {
            String encodedLocation = prefManager.getString("company_location", "360,360");
            String[] params = encodedLocation.split(",");
            if (params.length == 2) {

                try {
                    float lat = Float.parseFloat(params[0].trim());
                    float lat2 = Float.parseFloat(params[1].trim());
                    // 360 marks an unset coordinate
                    if (lat2 != 360 && lat != 360) {
                        Location loc = new Location("gps");
                        loc.setLatitude(lat);
                        loc.setLongitude(lat2);
                        companyLocation = loc;
                    }
                } catch (Exception e) {

                }
            }
        }
        return companyLocation;
    }
    public static void setStopTime(long currentTimeMillis) {
        prefManager.edit().putLong("stop_time",currentTimeMillis).commit();
    }

    public static long getStopTime() {
        return prefManager.getLong("stop_time",0);
    }

    public static void setStopTimeConfirmed(boolean b) {
        prefManager.edit().putBoolean("stop_time_confirmed",b).commit();
    }

    public static boolean isStopTimeConfirmed()
    {
        return prefManager.getBoolean("stop_time_confirmed",false);
    }

    public static void setTotalRamSize(Float totalRAM) {
        prefManager.edit().putFloat("ram_size",totalRAM).commit();

    }

    public static Float getTotalRamSize() {
        return prefManager.getFloat("ram_size",0);
    }

    public static boolean isDisclosuresPermissionsDeclared() {
        return prefManager.getBoolean("isDisclosuresPermissionsDeclared",false);
    }

    public static void setDisclosuresPermissionsDeclared() {
        prefManager.edit().putBoolean("isDisclosuresPermissionsDeclared",true).commit();
    }

    public static String getDotEmailAddress()
    {
        return "xxxt@yyy.gov";
    }
}
