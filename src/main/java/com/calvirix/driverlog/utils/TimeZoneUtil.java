package com.calvirix.driverlog.utils;

import com.calvirix.driverlog.TimeZoneConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time zones offered at login: those of TimeZoneConvertor, in its order.
 */
public class TimeZoneUtil {

    private static final String[] OLSON_NAMES = {"America/New_York", "America/Denver", "America/Chicago",
            "America/Los_Angeles", "America/Anchorage", "America/Halifax", "Asia/Jerusalem",
            "Pacific/Honolulu", "Australia/Adelaide"};

    public static class TimeZoneItem {
        /** Olson id, e.g. "America/New_York". */
        public String name;

        public TimeZoneItem(String name) {
            this.name = name;
        }

        /** The short standard abbreviation, e.g. "EST". */
        public String toWindowsAbbreviation() {
            return TimeZoneConvertor.findZoneShortName(name, false);
        }

        /** Spinner text, e.g. "(GMT -05:00) Eastern Standard Time". */
        @Override
        public String toString() {
            TimeZone tz = TimeZone.getTimeZone(name);
            int minutes = tz.getRawOffset() / 60000;
            return String.format(Locale.US, "(GMT %s%02d:%02d) %s", minutes < 0 ? "-" : "+",
                    Math.abs(minutes) / 60, Math.abs(minutes) % 60, tz.getDisplayName(false, TimeZone.LONG, Locale.US));
        }
    }

    public static List<TimeZoneItem> getList() {
        List<TimeZoneItem> list = new ArrayList<>();
        for (String name : OLSON_NAMES) {
            list.add(new TimeZoneItem(name));
        }
        return list;
    }

    /**
     * Position of the Olson name in getList(), or 0 (the first zone) when it is not there.
     */
    public static int getIndex(String olsonName) {
        for (int i = 0; i < OLSON_NAMES.length; i++) {
            if (OLSON_NAMES[i].equals(olsonName))
                return i;
        }
        return 0;
    }
}
