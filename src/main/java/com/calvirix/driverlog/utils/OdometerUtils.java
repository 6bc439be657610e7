/*
 * Tracks how far each driver has driven today, keyed by driver ID and truck number, and keeps the
 * figures in a ".odo" file on external storage. instance() builds one shared object from that
 * file, or an empty one, on first use. setOdo() routes each odometer reading to the Odo for the
 * current driver and truck, and getMilesToday() adds up the current driver's entries for today
 * across all trucks.
 */
package com.calvirix.driverlog.utils;

import java.util.HashMap;

public class OdometerUtils {

    private static OdometerUtils odometerUtils;

    /**
     * Synchronized so that concurrent first calls read the file only once; a missing or
     * unparseable file yields an empty map.
     */
    public static synchronized OdometerUtils instance() {
        if (odometerUtils == null) {
            odometerUtils = JsonUtils.fromJson(ExternalStorageUtils.readFromFile(".odo"), OdometerUtils.class);
            if (odometerUtils == null) {
                odometerUtils = new OdometerUtils();
            }

            if (odometerUtils.map == null) {
                odometerUtils.map = new HashMap<>();
            }
        }
        return odometerUtils;
    }

    public HashMap<String, Odo> map;

    /**
     * Readings are dropped while either the driver ID or the truck number is empty.
     */
    public void setOdo(double odo) {
        String key = getCurrentDriverAndTruck();
        if (Utils.isNullOrEmpty(key)) {
            return;
        }
        Odo o = null;
        if (map.containsKey(key)) {
            o = map.get(key);
        } else {
            o = new Odo();
            map.put(key, o);
        }
        o.setOdo(odo);
    }

    public double getMilesToday() {
        double milestoday = 0;
        for (String key:map.keySet()) {
            // The "_" suffix keeps driver "12" from matching the keys of driver "123".
            if (key.startsWith(PreferenceUtil.getLastID() + "_")) {
                Odo o = map.get(key);
                if (o != null) {
                    if (o.isToday()) {
                        milestoday += o.getMilesToday();
                    }
                }
            }
        }
        return milestoday;
    }

    public String getCurrentDriverAndTruck() {
        if (Utils.isNullOrEmpty(PreferenceUtil.getLastID()) || Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
            return null;
        }
        return PreferenceUtil.getLastID() + "_" + PreferenceUtil.getLastTruckNumber();
    }

    public class Odo {
        public long startTimeToday;
        public long timeStamp;
        public double start;
        public double end;
        private long lastSave;

        @Override
        public String toString() {
            return "OdometerUtils{" +
                    "startTimeToday=" + startTimeToday +
                    ", timeStamp=" + timeStamp +
                    ", start=" + start +
                    ", end=" + end +
                    '}';
        }

        private boolean isToday() {
            return startTimeToday > 0 && Utils.isToday(startTimeToday, PreferenceUtil.getTimeZone());
        }

        /**
         * Example within one day: readings 1000, 1005, 1003 and 1020 give start 1000 and end 1020,
         * so 20 miles; the lower 1003 is ignored because end only rises.
         */
        public void setOdo(double odo) {
            timeStamp = System.currentTimeMillis();
            // The first reading of a new day restarts the count; a zero or negative reading sets
            // both ends to 0, so the next positive reading becomes the start.
            if (!isToday()) {
                startTimeToday = timeStamp;
                if (odo > 0) {
                    start = end = odo;
                } else {
                    start = end = 0;
                }
            } else if (start == 0) {
                start = end = odo;
            } else if (odo > end) {
                end = odo;
            }

            // Writes the whole shared map, not just this entry, at most once per 60 000 ms for
            // each entry; readings between writes stay only in memory.
            if (lastSave == 0 || Math.abs(timeStamp - lastSave) > 60 * 1000) {
                String json = JsonUtils.toJson(OdometerUtils.instance());
                Logger.i("Miles Today", json);
                ExternalStorageUtils.writeToFile(".odo", json);
                lastSave = timeStamp;
            }
        }

        public double getMilesToday() {
            return end - start;
        }
    }
}
