/*
 * Lazily opens one private SharedPreferences file and reads or writes string entries in it through
 * the application context; a missing entry reads as "".
 */
package com.calvirix.driverlog.License;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvirix.driverlog.DriverLogApplication;

public class LicenseFileManager {

    static SharedPreferences prefManager;
    static Context context;

    /**
     * The preferences object is created once; contexts passed on later calls are ignored.
     */
    public static SharedPreferences getPrefManager(Context context) {
        if (prefManager == null) {
            LicenseFileManager.context = context;
            prefManager = context.getSharedPreferences("HOS_Licenses", Context.MODE_PRIVATE);
        }
        return prefManager;
    }

    public static String getPref(String name) {
        return getPrefManager(DriverLogApplication.getApp()).getString(name, "");
    }

    public static void setPref(String name, String value) {
        // commit() writes synchronously, so the value is on disk when this returns.
        getPrefManager(DriverLogApplication.getApp()).edit().putString(name, value).commit();
    }
}
