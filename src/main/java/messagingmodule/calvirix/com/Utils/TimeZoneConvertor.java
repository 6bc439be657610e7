/*
 * Maps a fixed table of short zone codes such as EST and PST to their daylight codes, Windows
 * names and Olson ids, and resolves a code to a java.util.TimeZone. The static block fills
 * zoneHash once when the class loads. After that, lookups only query or scan the map and never
 * change it.
 */
package messagingmodule.calvirix.com.Utils;

import java.util.HashMap;
import java.util.TimeZone;

public class TimeZoneConvertor {
    /**
     * Immutable row holding the names of one zone.
     */
    private static final class TimeZoneMapping {
        private final String shortStd;
        private final String olsonName;
        private final String windowsDisplayName;
        private final String windowsStandardName;
        private final String shortDst;

        public TimeZoneMapping(String shortStd, String shortDst, String windowsStandardName, String olsonName, String windowsDisplayName) {
            this.windowsStandardName = windowsStandardName;
            this.olsonName = olsonName;
            this.windowsDisplayName = windowsDisplayName;
            this.shortStd = shortStd;
            this.shortDst = shortDst;
        }
    }

    /**
     * Keyed by Olson id. Only the entries added in the static block exist.
     */
    static HashMap<String, TimeZoneMapping> zoneHash = new HashMap<String, TimeZoneMapping>();

    static {
        add("EST", "EDT", "Eastern Standard Time", "America/New_York", "(GMT -05:00) Eastern Time (US & Canada)");
        add("MST", "MDT", "Mountain Standard Time", "America/Denver", "(GMT -07:00) Mountain Time (US & Canada)");
        add("CST", "CDT", "Central Standard Time", "America/Chicago", "(GMT -06:00) Central Time (US & Canada)");
        add("PST", "PDT", "Pacific Standard Time", "America/Los_Angeles", "(GMT -08:00) Pacific Time (US & Canada)");
        add("AKST", "AKDT", "Alaskan Standard Time", "America/Anchorage", "(GMT -09:00) Alaska");
        add("AST", "ADT", "Atlantic Standard Time", "America/Halifax", "(GMT -04:00) Atlantic Time (Canada)");
        add("IST", "IDT", "Israel Standard Time", "Asia/Jerusalem", "(GMT +02:00) Jerusalem");
        add("HST", "HDT", "Hawaiian Standard Time", "Pacific/Honolulu", "(GMT -10:00) Hawaii");
        add("ACT", "ACT", "Cen. Australia Standard Time", "Australia/Adelaide", "(GMT +09:30) Adelaide");


    }

    /**
     * Tries the argument first as an Olson id, then as a short standard code ignoring case, and
     * returns the DST or standard short name of the match. For example, "America/Denver" with
     * isDst true gives "MDT", and "cst" with false gives "CST". An unknown code such as "XYZ" is
     * returned unchanged.
     */
    public static String findZoneShortName(String timeZoneCode, boolean isDst) {
        TimeZoneMapping tzm = zoneHash.get(timeZoneCode);
        if (tzm == null)
            for (TimeZoneMapping m : zoneHash.values())
                if (m.shortStd.equalsIgnoreCase(timeZoneCode))
                    tzm = m;
        if (tzm == null)
            return timeZoneCode;

        return isDst ? tzm.shortDst : tzm.shortStd;
    }

    /**
     * A null code, or one not in the table, yields the GMT zone, while "PST" yields
     * America/Los_Angeles.
     */
    public static TimeZone getTimeZoneByTimeZoneCode(String _timeZoneCode) {
        String zoneId = _timeZoneCode == null ? null : findZoneLongName(_timeZoneCode);
        return TimeZone.getTimeZone(zoneId == null ? "GMT" : zoneId);
    }

    /**
     * Matches only short standard codes, ignoring case, and not Olson ids or daylight codes. So
     * "pst" gives "America/Los_Angeles" while "PDT" gives null.
     */
    public static String findZoneLongName(String timeZoneCode) {

        for (TimeZoneMapping tzm : zoneHash.values())
            if (tzm.shortStd.compareToIgnoreCase(timeZoneCode) == 0)
                return tzm.olsonName;

        return null;
    }

    /**
     * Keys the row by Olson id, so a second row with the same id would replace the first.
     */
    static void add(String shortStd, String shortDst, String windowsStandardName, String olsonName, String windowsDisplayName) {
        TimeZoneMapping tzm = new TimeZoneMapping(shortStd, shortDst, windowsStandardName, olsonName, windowsDisplayName);
        zoneHash.put(olsonName, tzm);
    }
}
