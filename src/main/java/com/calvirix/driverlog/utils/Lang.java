/*
 * Supplies translated text in two ways: get() looks a label up in a JSON object read from an asset
 * named strings_<lang>.txt for the current language, while toLocale() maps log entry type names to
 * Android string resources. Load() sets the current language and fills a per-language cache. get()
 * calls Load() on every use, so only the first call for a language reads the asset. init() must
 * run before the first Load() of a language that isn't cached yet, because the asset manager comes
 * from the stored context.
 */
package com.calvirix.driverlog.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Lang {
    /**
     * While this holds "us", get() returns every label unchanged and no asset is read.
     */
    public static String CURRENT_LANG = "us";
    public static final String LANG_ENGLISH = "English";
    public static final String LANG_FRENCH_CANADIAN = "French - CANADIAN";
    public static final String LANG_ESPANOL = "Español";
    public static final String LANG_CHINESE = "Chinese";

    public static final String LANG_ENGLISH_CODE = "en";
    public static final String LANG_FRENCH_CANADIAN_CODE = "fr";
    public static final String LANG_ESPANOL_CODE = "es";
    public static final String LANG_CHINESE_CODE = "zh";

    static Context ctx;
    /**
     * Cache from language code to its parsed strings; jsonGet points at the entry for the language
     * loaded last.
     */
    static HashMap<String, JSONObject> map;
    static JSONObject jsonGet;

    /**
     * Builds a new list on each call, holding the four display names in a fixed order.
     */
    public static List<String> getLanguagesSupport(){
        List<String> languages = new ArrayList<>();
        languages.add(LANG_ENGLISH);
        languages.add(LANG_FRENCH_CANADIAN);
        languages.add(LANG_ESPANOL);
        languages.add(LANG_CHINESE);
        return languages;
    }

    public static void init(Context c) { ctx = c; }

    public static void Load(String lang) {
        CURRENT_LANG = lang;

        try {
            if (map == null ) {
                map = new HashMap<>();
            }

            // A cached language only repoints jsonGet, so repeated get() calls cost one map
            // lookup.
            if (map.containsKey(lang)) {
                jsonGet = map.get(lang);
                return;
            }

            // The empty placeholder is stored before reading, so if the asset or its JSON fails,
            // later loads of this language find the key and don't read the asset again.
            map.put(lang, new JSONObject("{}"));

            StringBuilder jsonRaw = new StringBuilder();
            AssetManager assetManager = ctx.getAssets();
            // Lines are joined without separators, so the whole file is parsed as one JSON text;
            // try-with-resources closes the reader even when reading throws.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(String.format("strings_%s.txt", lang))))) {
                String line;
                while ((line = br.readLine()) != null) {
                    jsonRaw.append(line);
                }
            }

            jsonGet = new JSONObject(jsonRaw.toString());
            map.put(lang, jsonGet);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String get(String label) {
        // The comparison is exact and case-sensitive, so "US" would go on to Load() and look for
        // strings_US.txt.
        if (CURRENT_LANG.equals("us")) {
            return label;
        }

        Load(CURRENT_LANG);

        String value = label;
        try {
            // An absent key falls back to the label itself.
            value = jsonGet.optString(label, label);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Returns the resource string for a label found in resourcesMap. It returns the label itself
     * when the label is absent or the resource lookup throws, and logs the exception.
     */
    public static String toLocale(Context context, String label) {
        String value = label;
        try {
            if (resourcesMap.containsKey(label)) {
                value = context.getResources().getString(resourcesMap.get(label));
            }
        } catch (Exception ex) {
            Log.i("Lang", String.valueOf(ex.getMessage()));
        }
        return value;
    }

    /**
     * Built once when the class loads, through an anonymous HashMap subclass whose initializer
     * block runs the puts. Keys are the lowerString() forms of log entry types plus two literal
     * labels, so toLocale() only matches labels written in exactly those forms.
     */
    static Map<String, Integer> resourcesMap = new HashMap<String,Integer>() {{
        put(LogEntry.LogEntryType.LOGIN.lowerString(), R.string.login);
        put(LogEntry.LogEntryType.LOGOUT.lowerString(), R.string.logout);
        put(LogEntry.LogEntryType.STATE_ON_DUTY.lowerString(), R.string.on_duty_not_driving);
        put(LogEntry.LogEntryType.STATE_DRIVING.lowerString(), R.string.driving);
        put(LogEntry.LogEntryType.STATE_OFF_DUTY.lowerString(), R.string.off_duty);
        put(LogEntry.LogEntryType.STATE_SLEEP_BERTH.lowerString(), R.string.sleeper_berth);
        put(LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.lowerString(), R.string.STATE_ADVERSE_DRIVING);
        put(LogEntry.LogEntryType.COMMENT.lowerString(), R.string.COMMENT);
        put(LogEntry.LogEntryType.ADD_MANIFEST.lowerString(), R.string.ADD_MANIFEST);
        put(LogEntry.LogEntryType.SWITCH_TRUCK.lowerString(), R.string.SWITCH_TRUCK);
        put(LogEntry.LogEntryType.SWITCH_TRAILER.lowerString(), R.string.SWITCH_TRAILER);
        put(LogEntry.LogEntryType.CYCLE_RESET.lowerString(), R.string.CYCLE_RESET);
        put(LogEntry.LogEntryType.INTERMEDIATE_LOG.lowerString(), R.string.INTERMEDIATE_LOG);
        put(LogEntry.LogEntryType.DRIVER_CHANGE_PIN.lowerString(), R.string.DRIVER_CHANGE_PIN);
        put(LogEntry.LogEntryType.SUBMIT.lowerString(), R.string.SUBMIT);
        put(LogEntry.LogEntryType.VIOLATION.lowerString(), R.string.VIOLATION);
        put(LogEntry.LogEntryType.WARNING.lowerString(), R.string.WARNING);
        put(LogEntry.LogEntryType.YARD_MOVES.lowerString(), R.string.YARD_MOVES);
        put(LogEntry.LogEntryType.YARD_MOVES_CLEAR.lowerString(), R.string.YARD_MOVES_CLEAR);
        put(LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.lowerString(), R.string.AUTHORIZED_PERSONAL_USE);
        put(LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR.lowerString(), R.string.AUTHORIZED_PERSONAL_USE_CLEAR);
        put(LogEntry.LogEntryType.ENG_POWER_UP.lowerString(), R.string.ENG_POWER_UP);
        put(LogEntry.LogEntryType.ENG_SHUT_DOWN.lowerString(), R.string.ENG_SHUT_DOWN);
        put("Switch Vehicle", R.string.SWITCH_VEHICLE);
        put("ON DUTY", R.string.ON_DUTY);
    }};
}
