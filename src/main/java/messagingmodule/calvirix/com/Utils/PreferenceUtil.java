/*
 * Static wrapper around the app's default SharedPreferences that stores settings, identifiers,
 * server addresses, the auth token, time zone values and per-driver message timestamps. init or
 * checkInit must run first because it sets the shared prefManager and context fields, and any
 * accessor called before that throws NullPointerException. Every write goes through edit() and
 * commit(), so the value is saved before the call returns. Per-driver keys are built from the
 * "group*driver" id that getGroupDriverId produces.
 */
package messagingmodule.calvirix.com.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class PreferenceUtil {
    static SharedPreferences prefManager;
    /**
     * Set by init and used only by getProgramVersion for its package lookup.
     */
    static Context context;
    public static final String MODE_NO_UPLOAD = "noup";
    public static final String FORCE_RESET_SYNC_PIN = "9992005";

    private static boolean investMode;
    public static boolean isInvestMode() {
        return PreferenceUtil.investMode;
    }
    public static SharedPreferences getPrefManager() {
        return prefManager;
    }
    public static void clearAll(){
        prefManager.edit().clear().commit();
    }

    /**
     * Turns the flag into the text "true" or "false" and lets checkSetBooleanValue parse it back,
     * so a boolean value is always stored.
     */
    public static void setBool(String tag, boolean b) {
        checkSetBooleanValue(tag, b + "");
    }
    public static void setString(String tag, String s) {
        prefManager.edit().putString(tag, s).commit();
    }
    /**
     * The '*' separator in the id becomes '_' in the key, so "g1*d7" is stored under
     * "lastUpdatedOn_g1_d7"; getReadlastUpdate builds the same key and returns 0 when nothing is
     * stored.
     */
    public static void setReadlastUpdate(long lastUpdate, String groupDriverId){
        prefManager.edit().putLong("lastUpdatedOn_" + groupDriverId.replace("*","_"), lastUpdate).commit();
    }
    public static long getReadlastUpdate(String groupDriverId){
        return prefManager.getLong("lastUpdatedOn_"+ groupDriverId.replace("*","_"),0);
    }
    public static void setLong(String tag, long v) {
        prefManager.edit().putLong(tag, v).commit();
    }

    /**
     * A missing key reads back as -1 here and in getInt, while getString returns null for one.
     */
    public static long getLong(String tag) {
        return prefManager.getLong(tag, -1);
    }
    public static String getString(String tag) {
        return prefManager.getString(tag, null);
    }
    public static boolean getBoolean(String tag) {
        return prefManager.getBoolean(tag, false);
    }
    public static int getInt(String tag) {
        return prefManager.getInt(tag, -1);
    }

    /**
     * Accepts only "true" or "false" in any letter case; any other text returns without writing
     * anything.
     */
    private static void checkSetBooleanValue(String k, String val) {
        boolean b;
        if (val.compareToIgnoreCase("true") == 0)
            b = true;
        else if (val.compareToIgnoreCase("false") == 0)
            b = false;
        else
            return;
        prefManager.edit().putBoolean(k, b).commit();
    }

    /**
     * Keeps an existing instance, so only a call made while prefManager is still null runs init.
     */
    public static void checkInit(Context c) {
        if (prefManager == null) init(c);
    }

    public static void init(Context c) {
        context = c;
        prefManager = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static String getServerAddress() {
        return prefManager.getString("wli_server_uri", null);
    }

    public static void setServerAddress(String uri) {
        prefManager.edit().putString("wli_server_uri", uri).commit();
    }

    /**
     * Falls back to a fixed default address when no license server address has been stored.
     */
    public static String getLicenseServerAddress() {
        String uri = prefManager.getString("license_server_uri", null);
        if (uri == null)
            uri = "https://auth.messaging.example";
        return uri;
    }

    public static String getAuthToken() {
        return prefManager.getString("at", null);
    }

    public static void setAuthToken(String at) {
        prefManager.edit().putString("at", at).commit();
    }

    /**
     * Builds "versionName(versionCode)", for example "2.3(45)"; if the package lookup fails, the
     * stack trace is printed and "1.x(1)" is returned. Needs the context set by init.
     */
    public static String getProgramVersion() {
        String version = "1.x(1)";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.format("%s(%s)", pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Unlike getString, a missing key reads back as an empty string rather than null.
     */
    public static String getPref(String name) {
        return prefManager.getString(name, "");
    }

    public static void setPref(String name, String value) {
        prefManager.edit().putString(name, value).commit();
    }

    public static void setTimeZoneOffset(float sdtTimeZoneOffset) {
        prefManager.edit().putFloat("timeZoneOffset", sdtTimeZoneOffset).commit();
    }

    /**
     * Returns -5 when no offset has been stored.
     */
    public static float getTimeZoneOffset() {
        return prefManager.getFloat("timeZoneOffset", -5);
    }

    public static Boolean deviceIdNeedToSync() {
        return prefManager.getBoolean("device_id_needToSync", false);
    }

    public static Boolean vehicleNeedToSync() {
        return prefManager.getBoolean("need_register_vehicle", false);
    }

    public static String getDeviceId() {
        return prefManager.getString("device_id", "");
    }

    public static void setDriverId(String driverId) {
        prefManager.edit().putString("driver_id", driverId).commit();
    }

    public static String getDriverId() {
        return prefManager.getString("last_id", "");
    }

    public static String getCoDriverID() {
        return prefManager.getString("last_co_id", null);
    }

    public static void setGroupId(String groupId) {
        prefManager.edit().putString("group_id", groupId).commit();
    }

    public static String getGroupId() {
        return prefManager.getString("group_id", "");
    }


    public static void setSelectedMdtId(long id) {
        prefManager.edit().putLong("mdt_id", id).commit();
    }

    public static long getSelectedMdtId() {
        return prefManager.getLong("mdt_id", 0);
    }

    public static void setTimeZoneCode(String timeZoneCode) {
        prefManager.edit().putString("tz_code", timeZoneCode).commit();
    }

    /**
     * Returns "EST" when no code is stored, which TimeZoneConvertor maps to America/New_York.
     */
    public static String getTimeZoneCode() {
        return prefManager.getString("tz_code", "EST");
    }

    public static void setLocalNotificationTitle(String localNotificationTitle) {
        prefManager.edit().putString("notification_title", localNotificationTitle).commit();
    }

    public static void setLocalNotificationMessage(String localNotificationMessage) {
        prefManager.edit().putString("notification_message", localNotificationMessage).commit();
    }

    public static String getLocalNotificationTitle() {
        return prefManager.getString("notification_title", "");
    }

    public static String getLocalNotificationMessage() {
        return prefManager.getString("notification_message", "");
    }

    /**
     * The key is the id plus a suffix, for example "g1*d7_latest_message_time_new". It reads 0
     * until a time is stored, and MsgController uses this value as the start point of a download.
     */
    public static long getLatestMessageTime(String clientDriverId) {
        return prefManager.getLong(clientDriverId + "_latest_message_time_new", 0);
    }

    public static void setLatestMessageTime(String clientDriverId, long value) {
        prefManager.edit().putLong(clientDriverId + "_latest_message_time_new", value).commit();
    }

    public static long getLastReadMessageTime(String clientDriverId) {
        return prefManager.getLong(clientDriverId + "_last_read_message_time", 0);
    }

    public static void setLastReadMessageTime(String clientDriverId, long value) {
        prefManager.edit().putLong(clientDriverId + "_last_read_message_time", value).commit();
    }

    /**
     * Joins the group id and the main or co-driver id with '*', so "g1" and "d7" give "g1*d7". An
     * unset co-driver id is concatenated as the text "null".
     */
    public static String getGroupDriverId(boolean isMain) {
        return PreferenceUtil.getGroupId() + "*" + (isMain ? PreferenceUtil.getDriverId() : PreferenceUtil.getCoDriverID());
    }

    /**
     * Uses the same format, but with the caller's driver id instead of a stored one.
     */
    public static String getGroupDriverId(String driverId) {
        return PreferenceUtil.getGroupId() + "*" + driverId;
    }
}
