/*
 * Rebuilds a driver's tractor, trailers, co-driver and manifests by scanning log entries and
 * parsing their otherInfo text of comma-separated key:value pairs. Both static scans stop at the
 * first entry that settles the answer, so with newest-first input the most recent value wins.
 * lastEntry is set to each entry visited, including entries that are then skipped.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class LoginInfo {

    private Vehicle Tractor;
    private String Trailer1;
    private String Trailer2;
    private String CoDriver;
    private ArrayList<String> Manifests;
    public LogEntry lastEntry;

    public final Vehicle getTractor() {
        return Tractor;
    }

    public final void setTractors(Vehicle value) {
        Tractor = value;
    }

    public final String getTrailer1() {
        return Trailer1;
    }

    public final void setTrailer1(String value) {
        Trailer1 = value;
    }

    public final String getTrailer2() {
        return Trailer2;
    }

    public final void setTrailer2(String value) {
        Trailer2 = value;
    }

    public final String getCoDriver() {
        return CoDriver;
    }

    public final void setCoDriver(String value) {
        CoDriver = value;
    }

    public final ArrayList<String> getManifests() {
        return Manifests;
    }

    public final void setManifests(ArrayList<String> value) {
        Manifests = value;
    }

    /**
     * Midnight is taken in the JVM default time zone, not a passed-in one. An entry exactly at
     * midnight is neither before nor after it, so it matches neither removal check.
     */
    public static LoginInfo GetLastCoDriver(List<LogEntry> logs, long todayDate) {
        LoginInfo curLoginInfo = new LoginInfo();

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(todayDate);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        long currentDayStartTime = cal1.getTimeInMillis();
        for (LogEntry driverLog : logs) {
            curLoginInfo.lastEntry = driverLog;
            if (driverLog.isDeleted() || driverLog.getTime() > todayDate)
                continue;

            // A non-switch co-driver removal or a logout before today ends the search with
            // CoDriver left null, whereas exhausting the list gives an empty string.
            if (driverLog.getTime() < currentDayStartTime && driverLog.getEntryType().id == LogEntry.LogEntryType.CO_DRIVER_REMOVED.id()
                    && driverLog.getOtherInfo() != null && driverLog.getOtherInfo().length() > 0
                    && !driverLog.getOtherInfo().contains("Switch")) {
                return curLoginInfo;
            }
            if (driverLog.getTime() < currentDayStartTime && driverLog.getEntryType().id == LogEntry.LogEntryType.LOGOUT.id()) {
                return curLoginInfo;
            }
            // A removal made today still yields the removed co-driver's name, when the entry
            // carries that key.
            if (driverLog.getEntryType().id == LogEntry.LogEntryType.CO_DRIVER_REMOVED.id() && driverLog.getTime() > currentDayStartTime) {

                HashMap<String, String> otheInfo = driverLog.getOtherInfo() == null ? null : parseOtherInfo(driverLog.getOtherInfo());
                if (otheInfo != null && otheInfo.containsKey("co-driver")) {
                    curLoginInfo.CoDriver = otheInfo.get("co-driver");
                    return curLoginInfo;
                }
            }
            if (driverLog.getEntryType().id == LogEntry.LogEntryType.CO_DRIVER_ADDED.id() || driverLog.getEntryType().id == LogEntry.LogEntryType.LOGIN.id()) {
                HashMap<String, String> otheInfo = driverLog.getOtherInfo() == null ? null : parseOtherInfo(driverLog.getOtherInfo());
                if (otheInfo != null && otheInfo.containsKey("co-driver")) {
                    curLoginInfo.CoDriver = otheInfo.get("co-driver");
                    return curLoginInfo;
                }
                // When the entry has no co-driver key, the main driver named in it is returned in
                // the co-driver slot.
                if (otheInfo != null && otheInfo.containsKey("main driver")) {
                    curLoginInfo.CoDriver = otheInfo.get("main driver");
                    return curLoginInfo;
                }
            }
        }
        curLoginInfo.CoDriver = "";
        return curLoginInfo;
    }

    public static LoginInfo GetLastLoginInfo(List<LogEntry> logs, long todayDate) {
        LoginInfo curLoginInfo = new LoginInfo();
        curLoginInfo.setManifests(new ArrayList<String>());
        boolean finish = false;
        for (LogEntry driverLog : logs) {
            curLoginInfo.lastEntry = driverLog;

            if (driverLog.isDeleted() || driverLog.getTime() > todayDate)
                continue;
            // Manifests are gathered only until the first CLEAR_MANIFEST is met; duplicate
            // manifest values are added once.
            if (!finish && driverLog.getEntryType() == LogEntry.LogEntryType.ADD_MANIFEST) {
                if (driverLog.getOtherInfo() != null) {
                    HashMap<String, String> info = parseOtherInfo(driverLog.getOtherInfo());
                    if (info.containsKey("manifest") && !curLoginInfo.getManifests().contains(info.get("manifest")))
                        curLoginInfo.getManifests().add(info.get("manifest"));
                }
                continue;
            }
            if (driverLog.getEntryType() == LogEntry.LogEntryType.CLEAR_MANIFEST) {
                finish = true;
                continue;
            }

            if (driverLog.getEntryType() != LogEntry.LogEntryType.LOGIN && driverLog.getEntryType() != LogEntry.LogEntryType.SWITCH_TRUCK && driverLog.getEntryType() != LogEntry.LogEntryType.SWITCH_TRAILER)
                continue;
            if (driverLog.getOtherInfo() == null) continue;

            HashMap<String, String> info = parseOtherInfo(driverLog.getOtherInfo());
            if (driverLog.getEntryType() == LogEntry.LogEntryType.LOGIN || driverLog.getEntryType() == LogEntry.LogEntryType.SWITCH_TRUCK || driverLog.getEntryType() == LogEntry.LogEntryType.SWITCH_TRAILER) {
                // Each field is filled only by the first qualifying entry that reaches it; a
                // trailer key missing from that entry fixes that trailer as an empty string.
                if (curLoginInfo.Tractor == null) {
                    curLoginInfo.Tractor = new Vehicle();
                    curLoginInfo.Tractor.ID = driverLog.getTruckId();
                    curLoginInfo.Tractor.Vin = driverLog.get_vin();
                    if (info.containsKey("platenumber"))
                        curLoginInfo.Tractor.PlateNumber = info.get("platenumber");
                }
                if (curLoginInfo.Trailer1 == null) {
                    if (info.containsKey("trailer1"))
                        curLoginInfo.Trailer1 = info.get("trailer1");
                    else
                        curLoginInfo.Trailer1 = "";
                }
                if (curLoginInfo.Trailer2 == null) {
                    if (info.containsKey("trailer2"))
                        curLoginInfo.Trailer2 = info.get("trailer2");
                    else
                        curLoginInfo.Trailer2 = "";

                }
                if (!finish && info.containsKey("manifest") && !curLoginInfo.getManifests().contains(info.get("manifest")))
                    curLoginInfo.getManifests().add(info.get("manifest"));
            }

            // A login marks the start of the session, so the scan ends there even if fields are
            // still unset.
            if (driverLog.getEntryType() == LogEntry.LogEntryType.LOGIN)
                break;
        }

        // These defaults make sure callers get empty strings instead of null for trailers and
        // co-driver; the tractor may still be null.
        if (curLoginInfo.Trailer1 == null)
            curLoginInfo.Trailer1 = "";
        if (curLoginInfo.Trailer2 == null)
            curLoginInfo.Trailer2 = "";
        if (curLoginInfo.CoDriver == null)
            curLoginInfo.CoDriver = "";

        return curLoginInfo;
    }

    public static class Vehicle implements Comparable<Vehicle> {
        private String ID;
        private String PlateNumber;
        public String Vin;

        public final String getID() {
            return ID;
        }

        public final void setID(String value) {
            ID = value;
        }

        public final String getPlateNumber() {
            return PlateNumber;
        }

        public final void setPlateNumber(String value) {
            PlateNumber = value;
        }

        /**
         * Ordering and comparison use only the vehicle ID.
         */
        public final int compareTo(Vehicle other) {
            return getID().compareTo(other.getID());
        }

        @Override
        public String toString() {
            // Gives the ID alone, or for example "101 (ABC)" when a plate number is set.
            return getID() + (getPlateNumber() == null ? "" : (" (" + getPlateNumber() + ")"));
        }
    }

    /**
     * Example: "Trailer1:T12, Add Manifest:M5" gives {trailer1=T12, manifest=M5}. Pieces without
     * exactly one colon are dropped, keys are lower-cased, values are kept untrimmed, and a
     * repeated key keeps its last value.
     */
    private static HashMap<String, String> parseOtherInfo(String otherInfo) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String pair : otherInfo.split(", ")) {
            String[] keyValue = pair.split(":");
            if (keyValue.length == 2) {
                if(keyValue[0].equalsIgnoreCase("Add Manifest"))
                    map.put("manifest", keyValue[1]);
                else
                    map.put(keyValue[0].toLowerCase(), keyValue[1]);
            }
        }
        return map;
    }
}
