/*
 * Translates between IANA (Olson) zone IDs and short standard or daylight abbreviations, using a
 * fixed table that the static initializer fills once when the class loads. Each add call wraps the
 * five names in a TimeZoneMapping and stores it in zoneHash keyed by the Olson ID. Lookups by ID
 * are therefore direct hash hits, while a lookup by abbreviation scans every entry.
 */
package com.calvirix.driverlog;

import java.util.HashMap;

public class TimeZoneConvertor {
    /**
     * Holds one table row; only the two abbreviations and the Olson name are read by the lookups
     * shown.
     */
    private static final class TimeZoneMapping {
        private final String windowsStandardName;
        private final String olsonName;
        private final String windowsDisplayName;
        String shortStd;
        String shortDst;

        public TimeZoneMapping(String shortStd, String shortDst, String windowsStandardName, String olsonName, String windowsDisplayName) {
            this.windowsStandardName = windowsStandardName;
            this.olsonName = olsonName;
            this.windowsDisplayName = windowsDisplayName;
            this.shortStd = shortStd;
            this.shortDst = shortDst;
        }
    }

    /**
     * Keyed by Olson ID, so the nine entries below give nine keys; adding an existing ID again
     * replaces its row.
     */
    static HashMap<String, TimeZoneMapping> zoneHash = new HashMap<String, TimeZoneMapping>();

    static {
        add("EST","EDT", "Eastern Standard Time", "America/New_York",
                "(GMT -05:00) Eastern Time (US & Canada)");

        add("MST","MDT", "Mountain Standard Time", "America/Denver",
                "(GMT -07:00) Mountain Time (US & Canada)");

        add("CST","CDT", "Central Standard Time", "America/Chicago",
                "(GMT -06:00) Central Time (US & Canada)");

        add("PST","PDT", "Pacific Standard Time", "America/Los_Angeles",
                "(GMT -08:00) Pacific Time (US & Canada)");

        add("AKST","AKDT", "Alaskan Standard Time", "America/Anchorage",
                "(GMT -09:00) Alaska");

        add("AST","ADT", "Atlantic Standard Time", "America/Halifax",
                "(GMT -04:00) Atlantic Time (Canada)");

        add("IST","IDT", "Israel Standard Time", "Asia/Jerusalem",
                "(GMT +02:00) Jerusalem");

        add("HST","HDT", "Hawaiian Standard Time", "Pacific/Honolulu",
                "(GMT -10:00) Hawaii");

        // Adelaide uses ACT for both abbreviations, so findZoneShortName returns ACT whatever
        // isDST is.
        add("ACT","ACT", "Cen. Australia Standard Time", "Australia/Adelaide",
                "(GMT +09:30) Adelaide");
    }
    /**
     * An unknown ID is returned unchanged, e.g. "Europe/Paris" gives "Europe/Paris"; a known one
     * such as "America/Chicago" gives CDT when isDST is true and CST otherwise.
     */
    public static String findZoneShortName(String olsonName, boolean isDST ) {
        TimeZoneMapping tzm = zoneHash.get(olsonName);
        if(tzm == null) return olsonName;
        if(isDST) return tzm.shortDst;
        return tzm.shortStd;
    }

    /**
     * Matches only the standard abbreviation, ignoring case, so a daylight abbreviation such as
     * EDT returns null. shortStd must not be null. If two entries ever share an abbreviation, the
     * one returned depends on HashMap iteration order.
     */
    public static String findZoneLongName(String shortStd) {
        for(TimeZoneMapping tzm : zoneHash.values()) {
            if(tzm.shortStd.compareToIgnoreCase(shortStd) == 0) {
                return tzm.olsonName;
            }
        }
        return null;
    }

    static void add(String shortStd, String shortDst, String windowsStandardName, String olsonName, String windowsDisplayName) {
        TimeZoneMapping tzm = new TimeZoneMapping(shortStd, shortDst, windowsStandardName, olsonName, windowsDisplayName);
        // put overwrites any earlier mapping for the same olsonName.
        zoneHash.put(olsonName, tzm);
    }


}
