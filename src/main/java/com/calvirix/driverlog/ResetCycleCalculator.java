/*
 * Rebuilds the CYCLE_RESET entries of a driver's log for a time window. The static entry point
 * builds an instance and makes two passes. The first pass deletes each existing reset whose
 * recomputed cycle start no longer matches it. The second pass stores a new reset wherever the
 * computed cycle starts exactly at an on-duty entry. Both passes share one calculateTimers field.
 * Before every computation, setCalculateTimersByCountryRule replaces it with the calculator for
 * the HOS rule and cargo type in effect at that moment. That rule comes from rule-switch entries,
 * a geocoded position and the latest login.
 */
package com.calvirix.driverlog;

import android.content.Context;

import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.CalculateTimersCanada;
import com.calvirix.driverlog.calculateLogic.CalculateTimersCanadaN60;
import com.calvirix.driverlog.calculateLogic.CalculateTimersMexico;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_BUS;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_CA;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_OIL;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_OVERWEIGHT;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_TX;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_TX_OIL;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.ReverseGeoCode;
import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.Date;
import java.util.List;

public class ResetCycleCalculator {

    /**
     * Log database from the handler's instance method; both passes delete and add CYCLE_RESET rows
     * through it.
     */
    LogEntryDatabaseHandler db;

    /**
     * Entries scanned by every helper here and handed whole to each calculator; each loop skips
     * deleted entries.
     */
    List<LogEntry> driverLog;
    Context context;
    /**
     * Window bounds in the same milliseconds as LogEntry times: an entry is inside when from <=
     * time < to.
     */
    Date from;
    Date to;

    boolean isCanadaEnable;

    private boolean eightDaysCicle;
    private String driverId;
    /**
     * Calculator built by the latest setCalculateTimersByCountryRule call; it is replaced for each
     * entry evaluated, so it only fits the moment it was built for.
     */
    CalculateTimers calculateTimers;
    LogEntry currentDutyState;
    LogEntry.LogEntryType currentState;
    private ResetCycleCalculator(Context c,
                                 List<LogEntry> dlog,
                                 String DriverID,
                                 Date fromDate,
                                 Date toDate,
                                 boolean canadaEnable
                                 ) {
        context = c;
        driverId = DriverID;
        driverLog = dlog;
        from = fromDate;
        to = toDate;
        isCanadaEnable = canadaEnable;

        db = LogEntryDatabaseHandler.instance(context);
    }

    private void recalculate() {
        calculateResetCycle();
    }

    public static void recalculateResetCycle(Context c, List<LogEntry> dlog, String DriverID, Date fromDate, Date toDate,
                                             boolean canadaEnable) {

        ResetCycleCalculator rcc = new ResetCycleCalculator(c, dlog, DriverID, fromDate, toDate, canadaEnable);

        // Stale resets are deleted before new ones are computed, so the existence checks made
        // while adding come after those deletions.
        rcc.deleteOldResetCycle();

        rcc.recalculate();
    }

    /**
     * Rechecks each existing reset in the window by rebuilding the calculator at the last on-duty
     * time seen before it, and deletes the reset from the database when the cycle start no longer
     * falls on it.
     */
    void deleteOldResetCycle() {
        // Time of the last on-duty entry passed in this scan; while still 0, the reset's own time
        // is used as the moment to evaluate.
        long time = 0;
        for (LogEntry e : driverLog) {
            if (e.isDeleted())
                continue;

            // Stops rather than skips at the first non-deleted entry outside the window, so no
            // entry after it in the list is examined.
            if (e.getTime() >= to.getTime() || e.getTime() < from.getTime()) break;

            {

                if (e.isOnDutyState()) {
                    time = e.getTime();
                }

                if(e.getEntryType() == LogEntry.LogEntryType.CYCLE_RESET){
                    // Only resets whose rules value equals the currently selected rule set
                    // ("canada" or "us") are rechecked; other resets are left alone.
                    String rule = PreferenceUtil.isCurrentCanadaRule()?"canada":"us";
                    if(e.getRules().equals(rule)) {
                        setCalculateTimersByCountryRule(time == 0 ? e.getTime() : time);
                        calculateTimers.setCustomTime(time == 0 ? e.getTime() : time);
                        calculateTimers.calculateTimers(driverLog);
                        calculateTimers.calculateDroveTodayTimers();
                        long ctime = calculateTimers.getCycleStartTime();
                        // Cycle start is in seconds while log times are in milliseconds, and
                        // integer division drops the sub-second part. For example, a reset at
                        // 90,500 ms matches a cycle start of 90. A mismatch means the reset no
                        // longer marks the start of the cycle.
                        if(ctime != e.getTime()/1000){
                            db.deleteEntry(e.getDriverID(), e);
                            System.out.println("");
                        }
                    }
                }
            }
        }
    }

    /**
     * Evaluates every on-duty entry in the window and records a CYCLE_RESET at each one where the
     * computed cycle begins, unless the database already holds a reset for that driver and second.
     */
    void calculateResetCycle(){
        for (LogEntry e : driverLog) {
            if(e.isDeleted())
                continue;
            if (e.getTime() >= to.getTime() || e.getTime() < from.getTime()) break;
            // Only on-duty entries are evaluated as possible cycle starts.
            if(!e.isOnDutyState())
                continue;

            setCalculateTimersByCountryRule(e.getTime());
            // Rules are read from the calculator just built for this entry. A rule name starting
            // with "canada" is tagged canada, and any other is tagged us.
            CalculateTimers.CalculateRules calcRules = calculateTimers.getCalculateRules();
            calculateTimers.setCustomTime(e.getTime());
            calculateTimers.calculateTimers(driverLog);
            calculateTimers.calculateDroveTodayTimers();
            long ctime = calculateTimers.getCycleStartTime();
            // A reset is recorded only when the cycle start equals this entry's time in seconds,
            // that is, when the cycle begins exactly at this duty change.
            if(ctime == e.getTime()/1000){
                String rules = "Rules:"+(!calcRules.getRuleName().startsWith("canada")?"us":"canada");
                // ctime*1000 turns the second back into milliseconds, so the stored time has no
                // sub-second part; the check stops a second reset for the same driver and second.
                if(!db.isCycleResetExist(e.getDriverID(), ctime)){
                    addResetCycle(e, rules, ctime*1000, System.currentTimeMillis());
                    System.out.println("");
                } else {
                    System.out.println("");
                }
            }
        }
    }

    /**
     * Builds and saves a CYCLE_RESET entry: driver and truck come from the duty entry, which is
     * linked through its original time as the drive sequence number. The time is the reset moment,
     * the original time is when it was created, and the origin is set to 1.
     */
    public void addResetCycle(LogEntry driveEntry, String otherInfo, long time, long timeOrigin){
        LogEntry logCycleReset = new LogEntry(LogEntry.LogEntryType.CYCLE_RESET);
        logCycleReset.setDriverID(driveEntry.getDriverID());
        logCycleReset.setTruckId(driveEntry.getTruckId());
        logCycleReset.setDriveSeqNumber(driveEntry.getOrigTime());
        logCycleReset.setOtherInfo(otherInfo);
        logCycleReset.setOrigin(1);
        logCycleReset.setTime(time);
        logCycleReset.setOrigTime(timeOrigin);

        db.addLogger(logCycleReset, 0);
    }

    /**
     * Returns the first non-deleted LOGIN entry, in list order, whose time is not after the given
     * time, or null when there is none.
     */
    LogEntry getLastLogin(long time){
        LogEntry login = null;
        for (LogEntry e: driverLog) {
            if (e.isDeleted())
                continue;

            if(e.getTime() > time)
                continue;

            if(e.getEntryType() == LogEntry.LogEntryType.LOGIN) {
                login = e;
                break;
            }
        }
        return login;
    }

    /**
     * Returns the first non-deleted on-duty entry, in list order, whose time is not after the
     * given time, or null.
     */
    LogEntry getCurrentDriverState(long time){
        LogEntry driveEntry = null;
        for (LogEntry e: driverLog) {
            if (e.isDeleted())
                continue;

            if(e.getTime() > time)
                continue;

            if(e.isOnDutyState()) {
                driveEntry = e;
                break;
            }
        }
        return driveEntry;
    }

    /**
     * Works out the HOS rule name at a moment from the entries not after it. The first rule-switch
     * entry found decides the result. Failing that, the rule comes from the first entry whose
     * position reverse-geocodes to a country and state. Otherwise it is "us".
     */
    String getHosRuleFromLog(long time){
        LogEntry login = null;
        String startRule = null;
        for (LogEntry e: driverLog) {
            if (e.isDeleted())
                continue;

            if(e.getTime() > time)
                continue;

            if((e.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA)||
                    (e.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_US) ||
                    (e.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_TEXAS) ||
                    (e.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA) ||
                    (e.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA_N60) ||
                    (e.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_MEXICO)) {
                login = e;
                break;
            }

            // 360 in either coordinate marks a missing position. Once startRule is set, no further
            // entries are geocoded. An entry with no usable place is skipped, and the next one is
            // tried.
            if(Utils.isNullOrEmpty(startRule) && Math.abs(e.getLatitude()) != 360 && Math.abs(e.getLongitude()) != 360) {
                String countryId = GeocodeListBuilder.getCountryIdForHOS(context, e.getLatitude(), e.getLongitude());
                GeoName geoName = ReverseGeoCode.getNearestPlace(e.getLatitude(), e.getLongitude(), countryId);
                if (geoName == null || geoName.country == null || geoName.state == null)
                    continue;

                if(geoName.country.equalsIgnoreCase("canada")) {
                    String reg = Utils.getCanadaRegion(e.getLatitude());
                    if(reg.equalsIgnoreCase("north")) {
                    }
                }
                // Mexico is decided by country; any other country is mapped through
                // Rules.getRuleForState using the lower-cased state name.
                if(geoName.country.equalsIgnoreCase("mexico")) {
                    startRule = "mexico";
                } else {
                    startRule = Rules.getRuleForState(geoName.state.toLowerCase());
                }
            }
        }

        // A switch entry wins over a geocoded rule even when the geocoded entry came earlier in
        // the scan; SWITCH_TO_US, the one type not listed, gives "us".
        if(login != null) {
            if (login.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA) {
                return "canada";
            } else if (login.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA_N60) {
                return "canada n60";
            } else if (login.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_TEXAS) {
                return "texas";
            } else if (login.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA) {
                return "california";
            } else if (login.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_MEXICO) {
                return "mexico";
            }
            return "us";
        }

        // Maps the geocoded rule onto the six names the selector checks, ignoring case; null or
        // any other value gives "us".
        if(startRule == null) return "us";
        if(startRule.equalsIgnoreCase("canada")) return  "canada";
        if(startRule.equalsIgnoreCase("canada n60")) return  "canada n60";
        if(startRule.equalsIgnoreCase("california")) return  "california";
        if(startRule.equalsIgnoreCase("texas")) return  "texas";
        if(startRule.equalsIgnoreCase("mexico")) return  "mexico";
        return  "us";
    }

    /**
     * Replaces calculateTimers with the calculator for the rule and the last login's cargo type at
     * the given time. Every calculator gets the full log, the eight-day setting, 0 and the
     * preferred time zone.
     */
    void setCalculateTimersByCountryRule(long time){
        String rule = getHosRuleFromLog(time);

        LogEntry login = getLastLogin(time);

        // The eight-day setting is reread on every call, so a changed preference applies to the
        // next calculator built.
        eightDaysCicle = PreferenceUtil.isEightDaysCycle();

        // Without a login at or before the time there is no cargo type to read, so plain US rules
        // apply whatever rule name was found.
        if (login == null) {
            Logger.v(context, "CalculateTimers", "Use HOS US - Not found driver login at this time: " + time);
            calculateTimers = new CalculateTimersUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
        }
        else if (rule.equalsIgnoreCase("canada")){
            Logger.v(context, "CalculateTimers", "Use HOS Canada");
            calculateTimers = new CalculateTimersCanada(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
        } else if (rule.equalsIgnoreCase("canada n60")) {
            Logger.v(context, "CalculateTimers", "Use HOS Canada");
            calculateTimers = new CalculateTimersCanadaN60(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
        } else if(rule.equalsIgnoreCase("california")){
            // In California both oil cargo types use the US oil calculator, and cargo types other
            // than oil, bus and overweight use the California one.
            switch (Rules.CargoType.fromId(login.getCargo_type())) {
                case OIL:
                case OIL_WITH_BREAK:
                    Logger.v(context, "CalculateTimers", "Use HOS US OIL");
                    calculateTimers = new CalculateTimersUS_OIL(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case BUS:
                    Logger.v(context, "CalculateTimers", "Use HOS US Bus");
                    calculateTimers = new CalculateTimersUS_BUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case OVERWEIGHT:
                    Logger.v(context, "CalculateTimers", "Use HOS US OVERWEIGHT");
                    calculateTimers = new CalculateTimersUS_OVERWEIGHT(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                default:
                    Logger.v(context, "CalculateTimers", "Use HOS California");
                    calculateTimers = new CalculateTimersUS_CA(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
            }

        } else if(rule.equalsIgnoreCase("texas")){
            // In Texas only OIL selects the Texas oil calculator; OIL_WITH_BREAK falls through to
            // the default Texas calculator.
            switch (Rules.CargoType.fromId(login.getCargo_type())) {
                case OIL:
                    Logger.v(context, "CalculateTimers", "Use HOS TEXAS OIL");
                    calculateTimers = new CalculateTimersUS_TX_OIL(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case BUS:
                    Logger.v(context, "CalculateTimers", "Use HOS US Bus");
                    calculateTimers = new CalculateTimersUS_BUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case OVERWEIGHT:
                    Logger.v(context, "CalculateTimers", "Use HOS US OVERWEIGHT");
                    calculateTimers = new CalculateTimersUS_OVERWEIGHT(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                default:
                    Logger.v(context, "CalculateTimers", "Use HOS TEXAS");
                    calculateTimers = new CalculateTimersUS_TX(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
            }
        } else if(rule.equalsIgnoreCase("mexico")){
            Logger.v(context, "CalculateTimers", "Use HOS MEXICO");
            calculateTimers = new CalculateTimersMexico(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
        } else {
            // Any rule not matched above, "us" included, picks a US calculator by cargo type.
            switch (Rules.CargoType.fromId(login.getCargo_type())) {
                case OIL:
                case OIL_WITH_BREAK:
                    Logger.v(context, "CalculateTimers", "Use HOS US OIL");
                    calculateTimers = new CalculateTimersUS_OIL(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case BUS:
                    Logger.v(context, "CalculateTimers", "Use HOS US Bus");
                    calculateTimers = new CalculateTimersUS_BUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case OVERWEIGHT:
                    Logger.v(context, "CalculateTimers", "Use HOS US OVERWEIGHT");
                    calculateTimers = new CalculateTimersUS_OVERWEIGHT(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                default:
                    Logger.v(context, "CalculateTimers", "Use HOS US");
                    calculateTimers = new CalculateTimersUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
            }
        }

    }

}
