/*
 * Keeps app records in one process-wide instance backed by a private SharedPreferences file. Each
 * app's JSON is stored under its Name, and a JSON list of names is stored under "apps". Save
 * broadcasts DATA_CHANGED_ACTION so that listeners reload after each write.
 */
package com.calvirix.driverlog.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calvirix.driverlog.utils.JsonUtils;

import java.util.ArrayList;

public class WliMobileAppManager {
    static WliMobileAppManager _instance;
    SharedPreferences preferences;
    Context context;

    /**
     * Synchronized so that concurrent first calls from service threads create one instance; the
     * first context passed is kept, and later ctx arguments are ignored.
     */
    public static synchronized WliMobileAppManager instance(Context ctx) {
        if (_instance == null) {
            _instance = new WliMobileAppManager();
            _instance.context = ctx;
            _instance.preferences = ctx.getSharedPreferences("wliMobileApps", Context.MODE_PRIVATE);
        }
        return _instance;
    }

    /**
     * Clears every key, including the name list, so the list shows nothing until checkVersion
     * stores records again.
     */
    public void reset() {
        _instance
                .preferences.edit().clear().commit();
    }

    /**
     * commit writes synchronously before the broadcast, so receivers that read the record back see
     * the new value.
     */
    public void Save(WliMobileApp wliMobileApp) {
        preferences.edit().putString(wliMobileApp.Name, JsonUtils.toJson(wliMobileApp)).commit();
        context.sendBroadcast(new Intent(WliMobileAppsService.DATA_CHANGED_ACTION));
    }

    public WliMobileApp getApp(String name) {
        String json = preferences.getString(name, "");
        return JsonUtils.fromJson(json, WliMobileApp.class);
    }

    public void setApps(String json) {
        preferences.edit().putString("apps", json).commit();
    }

    /**
     * A missing key yields an empty string; if parsing yields null, an empty list is returned so
     * callers can iterate without checking.
     */
    public ArrayList<String> getApps() {
        ArrayList<String> list = JsonUtils.fromJson(preferences.getString("apps", ""), ArrayList.class);
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    /**
     * Stops at the first installed app that is not up to date.
     */
    public boolean hasAppForUpdate() {
        boolean isneedUpdate = false;
        for (String app : getApps()) {
            WliMobileApp wliApp = getApp(app);
            if (wliApp.IsInstalled && !wliApp.isUpToDate()) {
                isneedUpdate = true;
                break;
            }

        }
        return isneedUpdate;
    }
}
