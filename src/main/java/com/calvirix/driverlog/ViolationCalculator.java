/*
 * Recomputes stored driving-limit violation entries for one driver over a time window.
 * recalculateViolation builds an instance, deletes the existing violation entries of the tracked
 * types between from and to, then steps through the window. Whenever the driver's state entry at
 * an instant is a driving state, it picks a rule-specific CalculateTimers from rule-switch
 * entries, location and the last login's cargo type. It then either jumps ahead by the remaining
 * driving balance or runs the limit checks. Each check that fires writes a VIOLATION entry through
 * the database handler and records it in violationMap, so one driving entry gets each type only
 * once. Every log scan takes the first match from index 0, so driverLog must be ordered newest
 * first.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Instances are single-use. The only constructor is private and recalculateViolation creates one
 * per call, so violationMap and calculateTimers start fresh for every recalculation.
 */
public class ViolationCalculator {

    /**
     * Used only to scope the batch delete of old violation entries; new entries take their driver
     * from the driving entry instead.
     */
    private String driverId;
    /**
     * Refreshed from preferences on every rule selection and passed to each CalculateTimers
     * constructor.
     */
    private boolean eightDaysCicle;

    /**
     * Shared with every CalculateTimers instance and read by all lookups here. It is expected
     * newest first: the scans return the first entry at or before a time, and deleteViolations
     * stops at the first entry older than its start.
     */
    List<LogEntry> driverLog;
    /**
     * Window to recalculate. The stepping loop runs from from up to but not including to, while
     * the delete includes entries at both ends.
     */
    Date from, to;
    Context context;
    /**
     * Replaced on each driving step by setCalculateTimersByCountryRule. addViolation and all check
     * methods read it, so it must be set before they run.
     */
    CalculateTimers calculateTimers;
    /**
     * Maps each tracked violation type to the last entry written for it in this run, or to null.
     * Its keys also act as the filter for which violation types deleteViolations removes.
     */
    HashMap<LogEntry.ViolationType, LogEntry> violationMap = new HashMap<>();
    /**
     * State entry found for the current step; its origTime ties written violations to this driving
     * entry.
     */
    LogEntry currentDriverState;
    /**
     * Type of the current state; the shift checks read it to word the adverse-driving limit text.
     */
    LogEntry.LogEntryType currentState;
    LogEntryDatabaseHandler db;

    /**
     * Tracked types are put in violationMap here, before any delete, because deleteViolations only
     * removes entries whose type is a key there.
     */
    private ViolationCalculator(Context context, List<LogEntry> log, String driverId, Date from, Date to) {
        this.context = context;
        this.driverId = driverId;
        this.driverLog = log;
        this.from = from;
        this.to = to;
        initSupport();
        db = LogEntryDatabaseHandler.instance(context);
    }

    private void initSupport() {
        violationMap.put(LogEntry.ViolationType.VIOLATION_EIGHT_HOURS_NO_BREAK, null);
        violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT, null);
        violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT, null);
        violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE, null);
        violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_SHIFT_LENGTH, null);
        violationMap.put(LogEntry.ViolationType.VIOLATION_SHORT_PASSED_MAX_ON_DUTY, null);
        violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_DAY, null);
        violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_DAY, null);
    }

    /**
     * Order matters: old entries of the tracked types are removed first, so the new pass does not
     * add entries on top of them.
     */
    private void recalculate() {
        deleteViolations(from, to);
        calculateViolation();
    }

    /**
     * Creates a one-off calculator and runs the delete-then-calculate pass for the given window.
     */
    public static void recalculateViolation(Context context, List<LogEntry> log, String driverId, Date from, Date to) {
        new ViolationCalculator(context, log, driverId, from, to).recalculate();
    }

    /**
     * Collects violation entries whose time lies in [dateFrom, dateTo] and whose type is a key of
     * violationMap, then removes them in one database call. Deleted entries and entries after
     * dateTo are skipped. Nothing is sent to the database when no entry matches.
     */
    void deleteViolations(Date dateFrom, Date dateTo) {
        List<LogEntry> deletedViolations = new ArrayList<>();
        LogEntry log;
        for (int i = 0; i < driverLog.size(); i++) {
            log = driverLog.get(i);

            if (log.isDeleted())
                continue;

            if (log.getTime() > dateTo.getTime())
                continue;

            // Stopping rather than skipping assumes every later index is older still.
            if (log.getTime() < dateFrom.getTime())
                break;

            if (log.getEntryType() != LogEntry.LogEntryType.VIOLATION)
                continue;

            // fromId maps the stored numeric type back to the enum. Entries of types outside the
            // current keys are kept.
            if (!violationMap.containsKey(LogEntry.ViolationType.fromId(log.getViolationType())))
                continue;

            deletedViolations.add(log);
        }

        if (deletedViolations.size() > 0)
            db.deleteViolationLogs(driverId, deletedViolations);
    }

    void clearViolation() {

    }

    /**
     * Walks time from from to to. Steps with an unknown or non-driving state advance one minute.
     * While driving, the timers are recomputed at that instant; if driving balance remains, time
     * jumps ahead by that many seconds. Once the balance reaches zero, the checks run and time
     * moves on one minute. Violations are therefore checked every minute of driving past a limit,
     * with duplicates held back by violationMap.
     */
    void calculateViolation() {

        // This key is added after recalculate has already run deleteViolations, so it did not
        // widen that delete.
        violationMap.put(LogEntry.ViolationType.VIOLATION_MIN_OFF_DUTY_IN_DAY, null);

        Date currentTime = from;

        while (currentTime.getTime() < to.getTime()) {
            // Latest non-deleted driver-state entry at or before this instant; null when the log
            // has none yet.
            currentDriverState = getCurrentDriverState(currentTime.getTime());

            if (currentDriverState == null) {
                Calendar c = Calendar.getInstance();
                c.setTime(currentTime);
                c.add(Calendar.MINUTE, 1);
                currentTime = c.getTime();
                continue;
            }

            currentState = currentDriverState.getEntryType();

            // Checks apply only to driving states; every other state is stepped over minute by
            // minute.
            if (!currentState.isDrivingNow()) {
                Calendar c = Calendar.getInstance();
                c.setTime(currentTime);
                c.add(Calendar.MINUTE, 1);
                currentTime = c.getTime();
                continue;
            }

            // A new timers object is built on each driving step, so a change of location,
            // rule-switch entry or login between steps takes effect at once.
            setCalculateTimersByCountryRule(currentTime.getTime()); //set country specific rule up on location
            if (calculateTimers == null)
                continue;

            // The rule is read here to choose between the Canada and US families of checks below.
            CalculateTimers.CalculateRules rule = calculateTimers.getCalculateRules();
            // The step's instant is set first, then the timers run over the whole log, then the
            // drove-today values are computed; all checks below read these results.
            calculateTimers.setCustomTime(currentTime.getTime());
            calculateTimers.calculateTimers(driverLog);
            calculateTimers.calculateDroveTodayTimers();

            // Example: a balance of 5400 seconds moves currentTime forward 90 minutes, to the
            // moment that balance would run out. A balance of 0 falls through to the checks.
            long drivingRemaining = getDrivingRemaining(calculateTimers);

            // skip ahead while driving time is still available
            if ((int)drivingRemaining > 0) {
                Calendar c = Calendar.getInstance();
                c.setTime(currentTime);
                c.add(Calendar.SECOND, (int)drivingRemaining);
                currentTime = c.getTime();
                continue;
            }

            //indicate violations
            if (rule == CalculateTimers.CalculateRules.CANADA
                    || rule == CalculateTimers.CalculateRules.CANADA_N60) {
                // Both Canada rule sets run cycle, shift and daily checks. The cycle entry gets a
                // +3000 ms offset, so it still sorts after the shift entries (0 to +2000 ms) and
                // before the daily ones (+4000 and +5000 ms).
                checkCycleViolationAndWarningsCanada(this.currentDriverState, currentTime, violationMap);
                checkShiftViolationAndWarningsCanada(this.currentDriverState, currentTime, violationMap);
                checkDailyViolationAndWarningCanada(this.currentDriverState, currentTime, violationMap);
            }
            else {
                // Any other rule gets only the shift and cycle checks; daily driving and daily
                // on-duty limits are not checked on this path.
                checkShiftViolationAndWarningsUS(this.currentDriverState, currentTime, violationMap);
                checkCycleViolationAndWarningsUS(this.currentDriverState, currentTime, violationMap);
            }


            //jump next minute
            Calendar c = Calendar.getInstance();
            // This step is what moves time forward once the balance stays at zero; without it the
            // loop would repeat the same instant.
            c.setTime(currentTime);
            c.add(Calendar.MINUTE, 1);
            currentTime = c.getTime();
        }

    }

    /**
     * Returns the timers' driving balance in seconds, floored at zero. An overrun is then treated
     * the same as an exhausted balance, and the caller runs the checks instead of jumping.
     */
    long getDrivingRemaining(CalculateTimers timers) {
        CalculateTimers.DrivingValues drivingValues = timers.getDrivingBalanceValues();
        long maxCycleTimeUISec = timers.getMaxCycleTimeUISec();
        long maxDrivingInCycleTimeSec = timers.getMaxDrivingInCycleTimeSec();
        long cycleRemaining = maxCycleTimeUISec - timers.getTotalOnDutyInCycle();
        int cycleSign = cycleRemaining < 0L ? -1 : (cycleRemaining == 0L) ? 0 : 1;
        long cycleDrivingRemaining = maxDrivingInCycleTimeSec - timers.getTotalOnDutyInCycle();
        int cycleDrivingSign = cycleDrivingRemaining < 0L ? -1 : (cycleDrivingRemaining == 0L) ? 0 : 1;
        long timeDrivingRemaining = drivingValues.balance;

        if (timeDrivingRemaining < 0L) {
            timeDrivingRemaining = 0L;
        }

        return timeDrivingRemaining;
    }

    /**
     * Builds and persists one VIOLATION entry. Driver and truck are copied from the driving entry,
     * and its origTime is stored as the drive sequence number so checkIsViolationAdded can tell
     * which driving entry the violation belongs to. timeMsec places the entry at the step's
     * instant plus a per-check offset; origTimeMsec is wall-clock time plus the same offset. The
     * entry also becomes the latest recorded one for its type in violationMap.
     */
    public void addViolation(LogEntry driveLog, String violationText , long timeMsec, LogEntry.ViolationType violationType, long origTimeMsec) {
        LogEntry logEntry = new LogEntry(LogEntry.LogEntryType.VIOLATION);
        logEntry.setDriverID(driveLog.getDriverID());
        logEntry.setTruckId(driveLog.getTruckId());
        logEntry.setDriveSeqNumber(driveLog.getOrigTime());
        logEntry.setOtherInfo(violationText);
        logEntry.setOrigin(1);
        logEntry.setViolationType(violationType.getId());
        logEntry.setViolationRule(calculateTimers.getCalculateRules().getRuleName());
        logEntry.setTime(timeMsec);
        logEntry.setOrigTime(origTimeMsec);

        violationMap.put(violationType, logEntry);
        db.addLogger(logEntry, 0);
    }

    /**
     * True only when the last entry recorded for this type in this run came from the same driving
     * entry. Example: a drive-in-shift violation written for a driving entry with origTime T is
     * not written again on later minutes of that entry, but a driving entry with another origTime
     * gets its own. Because violationMap starts with null values, the first hit of each type in a
     * run is always written.
     */
    boolean checkIsViolationAdded(LogEntry.ViolationType violationType, LogEntry logEntry) {
        LogEntry log = violationMap.get(violationType);
        if (log == null)
            return false;
        else
            return (log.getDriveSeqNumber() == logEntry.getOrigTime());
    }

    /**
     * Checks three US limits and writes each violation not yet recorded for this driving entry.
     * Shift time used is compared with the on-duty-in-shift maximum, and driving in shift with its
     * maximum. When a break is required, the timers' eight-hour drive total is compared with eight
     * hours. Returns false when any entry was written.
     */
    private boolean checkShiftViolationAndWarningsUS(LogEntry logEntry, Date currentTime, HashMap<LogEntry.ViolationType, LogEntry> violations) {
        long timeMsec = System.currentTimeMillis();
        long warnTimeShiftMsec = PreferenceUtil.getWarnTimeMinutes() * 60 * 1000;;
        long warnTimeDialogShiftMsec = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60 * 1000;;

        long currentShiftTimeSec = calculateTimers.getShiftTimeUsed();
        long maxOnDutySec = calculateTimers.getMaxOnDutyInShift();


        //indicate violation for ELOS/onDuty limit
        long usedValueShiftSec = (currentShiftTimeSec / 3600);
        long maxValueShiftSec = (maxOnDutySec / 3600);

        boolean passed = true;

        if (usedValueShiftSec >= maxValueShiftSec && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT, logEntry)) {
            String violationText = "Driving while in Shift more than " + maxValueShiftSec + " consecutive " +
                    " hours, get Off-Duty for " + calculateTimers.SHIFT_RESET_TIME_SEC/3600 + " consecutive hours.";
            // Offsets keep entries from one step at distinct, ordered times: 0 ms here, then +1000
            // and +2000 ms for the next two checks and +3000 ms for the cycle check.
            addViolation(logEntry, violationText, currentTime.getTime(), LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT, System.currentTimeMillis());
            passed = false;
        }

        //indicator for drive time limit
        usedValueShiftSec = (calculateTimers.getTotalDriveInShift() / 3600);
        maxValueShiftSec = (calculateTimers.getMaxDriveInShift() / 3600);
        String limitText = maxValueShiftSec + "";
        // Adverse driving changes only the text; the limit compared is still the one the timers
        // report.
        if (currentState == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
            limitText = "13 (Adverse Driving)";
        }

        if (usedValueShiftSec >= maxValueShiftSec && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT, logEntry)) {
            String violationText = "Drove more than " + limitText + " total hours, get Off-Duty for " + calculateTimers.SHIFT_RESET_TIME_SEC/3600 + " consecutive hours.";
            addViolation(logEntry, violationText, currentTime.getTime() + 1000l, LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT, System.currentTimeMillis() + 1000l);
            passed = false;
        }

        //indicator for break limit
        if (calculateTimers.getBreakIsRequired()) {
            usedValueShiftSec = (calculateTimers.getTotal8HourDriveTimeThisShift() / 3600);
            if (usedValueShiftSec >= 8l
                    && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_EIGHT_HOURS_NO_BREAK, logEntry)) {
                String violationText = CalculateTimers.isNewUSRuling()
                        ? "Driving more than 8 consecutive hours, take 30 minutes break."
                        : "Driving while On-Duty for more than 8 consecutive hours, take 30 minutes break.";
                addViolation(logEntry, violationText, currentTime.getTime() + 2000l, LogEntry.ViolationType.VIOLATION_EIGHT_HOURS_NO_BREAK, System.currentTimeMillis() + 2000l);
                passed = false;
            }
        }


        return passed;
    }

    private boolean checkCycleViolationAndWarningsUS(LogEntry logEntry, Date currentTime, HashMap<LogEntry.ViolationType, LogEntry> violations) {
        // Cycle maximum and on-duty time are both truncated to whole hours. Example: a 70-hour
        // cycle (252000 s) fires from 252000 s on duty, but not at 251999 s, which truncates to
        // 69.
        int cycleLengthSec = (int)(calculateTimers.getMaxCycleTimeSec() / 3600);

        //indicate violation
        long onDutyCycleUsedSec = (calculateTimers.getTotalOnDutyInCycle() / 3600);

        boolean passed = true;

        if (onDutyCycleUsedSec >= cycleLengthSec
                && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE, logEntry)) {
            String violationText = "Driving while On-Duty for " + onDutyCycleUsedSec
                    + " hours - passed max On-Duty cycle: " + cycleLengthSec + " hours.";
            addViolation(logEntry, violationText, currentTime.getTime() + 3000l, LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE,
                    System.currentTimeMillis() + 3000l);
            passed = false;
        }

        return passed;
    }


    /**
     * Canada shift checks compare three values with their maximums in whole hours: on-duty in
     * shift, shift time used against the shift-length maximum, and driving in shift. Every text
     * quotes getShiftResetTimeSec as the off-duty time. Returns false when any entry was written.
     */
    private boolean checkShiftViolationAndWarningsCanada(LogEntry logEntry, Date currentTime, HashMap<LogEntry.ViolationType, LogEntry> violations) {
        long timeMsec = System.currentTimeMillis();
        long warnTimeShiftMsec = PreferenceUtil.getWarnTimeMinutes() * 60 * 1000;;
        long warnTimeDialogShiftMsec = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60 * 1000;;

        long maxShiftTimeSec = calculateTimers.getShiftResetTimeSec();

        //indicate violation for ELOS/onDuty limit
        long usedValueShiftSec = (calculateTimers.getTotalOnDutyInShift() / 3600);
        long maxValueShiftSec = (calculateTimers.getMaxOnDutyInShift() / 3600);

        boolean passed = true;

        if (usedValueShiftSec >= maxValueShiftSec && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT, logEntry)) {
            String violationText = "Driving while On-Duty more than " + maxValueShiftSec + " hours, get Off-Duty for "   + maxShiftTimeSec/3600 + " consecutive hours.";
            addViolation(logEntry, violationText, currentTime.getTime(), LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT, System.currentTimeMillis());
            passed = false;
        }


        // Shift length has its own VIOLATION_MAX_SHIFT_LENGTH type, so it can fire for the same
        // driving entry independently of the on-duty-in-shift check.
        usedValueShiftSec = (calculateTimers.getShiftTimeUsed() / 3600);
        maxValueShiftSec = (calculateTimers.getMaxShiftSec() / 3600);

        if (usedValueShiftSec >= maxValueShiftSec && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_SHIFT_LENGTH, logEntry)) {

            String violationText = "Driving while Work-Shift more than " + maxValueShiftSec + " hours, get Off-Duty for "
                    + maxShiftTimeSec/3600 + " consecutive hours.";
            addViolation(logEntry, violationText, currentTime.getTime() + 1000l, LogEntry.ViolationType.VIOLATION_MAX_SHIFT_LENGTH, System.currentTimeMillis() + 1000L);
            passed = false;
        }

        usedValueShiftSec = (calculateTimers.getTotalDriveInShift() / 3600);
        maxValueShiftSec = (calculateTimers.getMaxDriveInShift() / 3600);
        String limitText = maxValueShiftSec + "";
        // As on the US path, adverse driving changes only the wording; here it keeps the reported
        // maximum in the text.
        if (currentState == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
            limitText = maxValueShiftSec + " (Adverse Driving)";
        }

        if (usedValueShiftSec >= maxValueShiftSec && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT, logEntry)) {
            String violationText = "Driving more than " + limitText + " total hours, get Off-Duty for "
                    + maxShiftTimeSec/3600 + " consecutive hours.";
            addViolation(logEntry, violationText, currentTime.getTime() + 2000L, LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT, System.currentTimeMillis() + 2000l);
            passed = false;
        }

        return passed;
    }

    /**
     * Same whole-hour cycle test and +3000 ms offset as the US version. It runs before the Canada
     * shift checks, yet its entry sorts after theirs by time.
     */
    private boolean checkCycleViolationAndWarningsCanada(LogEntry logEntry, Date currentTime, HashMap<LogEntry.ViolationType, LogEntry> violations) {
        long timeMsec = System.currentTimeMillis();
        long warnTimeSec = PreferenceUtil.getWarnTimeMinutes() * 60 * 1000;
        long warnTimeDialogSec = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60 * 1000;

        int cycleLengthSec = (int)(calculateTimers.getMaxCycleTimeSec() / 3600);

        //indicate violation
        long onDutyCycleUsedSec = (calculateTimers.getTotalOnDutyInCycle() / 3600);

        boolean passed = true;

        if (onDutyCycleUsedSec >= cycleLengthSec
                && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE, logEntry)) {
            String violationText = "Driving while On-Duty for " + onDutyCycleUsedSec + " hours - passed max On-Duty cycle: " + cycleLengthSec + " hours.";
            addViolation(logEntry, violationText, currentTime.getTime() + 3000l, LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE, System.currentTimeMillis() + 3000l);
            passed = false;
        }

        return passed;
    }


    /**
     * Canada daily limits: driving today and on-duty today, each truncated to whole hours and
     * compared with the daily maximums from the timers. The +4000 and +5000 ms offsets place these
     * entries after the cycle and shift entries from the same step.
     */
    public boolean checkDailyViolationAndWarningCanada(LogEntry logEntry, Date currentTime,
                                                       HashMap<LogEntry.ViolationType, LogEntry> violations) {

        long timeMsec = System.currentTimeMillis();

        long maxValue, usedValue;

        boolean passed = true;
        usedValue = calculateTimers.getTodayDriving() / 3600l;
        maxValue = calculateTimers.getMaxDrivingInDay() / 3600l;

        if (usedValue >= maxValue && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_DAY, logEntry)) {
            String message = "Driving more than " + maxValue + " hours id Day, get Off-Duty for "
                    + calculateTimers.getShiftResetTimeSec()/3600 + " consecutive hours.";
            addViolation(logEntry, message, currentTime.getTime() + 4000l, LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_DAY,
                    System.currentTimeMillis() + 4000l);
            passed = false;
        }

        usedValue = calculateTimers.getTodayOnDuty() / 3600l;
        maxValue = calculateTimers.getMaxOnDutyInDay() / 3600l;

        if (usedValue >= maxValue && !checkIsViolationAdded(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_DAY, logEntry)) {
            String message = "Driving while On-Duty more than " + maxValue + " hours in a Day, get Off-Duty for "
                    + calculateTimers.getShiftResetTimeSec()/3600 + " consecutive hours.";
            addViolation(logEntry, message, currentTime.getTime() + 5000l, LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_DAY,
                    System.currentTimeMillis() + 5000l);
            passed = false;
        }

        return passed;
    }


    /**
     * Latest non-deleted LOGIN entry at or before timeMillis, given newest-first order; null if
     * the driver has not logged in by then. Its cargo type picks the timers variant.
     */
    LogEntry getLastLogin(long timeMillis) {
        LogEntry log;
        for (int i = 0; i < driverLog.size(); i++) {
            log = driverLog.get(i);

            if (log.isDeleted())
                continue;

            if (log.getTime() > timeMillis)
                continue;

            if (log.getEntryType() != LogEntry.LogEntryType.LOGIN)
                continue;

            return log;
        }
        return null;
    }


    /**
     * Same scan as getLastLogin but for any driver-state entry; the result's type drives the
     * stepping decisions in calculateViolation.
     */
    LogEntry getCurrentDriverState(long timeMillis) {
        LogEntry log;
        for (int i = 0; i < driverLog.size(); i++) {
            log = driverLog.get(i);

            if (log.isDeleted())
                continue;

            if (log.getTime() > timeMillis)
                continue;

            if (!log.isDriverState())
                continue;

            return log;
        }
        return null;
    }


    /**
     * Resolves the rule set at timeMillis as one of "us", "canada", "canada n60", "texas",
     * "california" or "mexico". A rule-switch entry at or before timeMillis wins over location.
     * Otherwise the newest entry with usable coordinates is reverse geocoded. Anything unresolved
     * or unrecognised gives "us".
     */
    String getHosRuleFromLog(long timeMillis) {
        LogEntry log;
        String ruleId = null;
        LogEntry rulesTransit = null;

        for (int i = 0; i < driverLog.size(); i++) {
            log = driverLog.get(i);

            if (log.isDeleted())
                continue;

            if (log.getTime() > timeMillis)
                continue;

            // The scan stops at the first switch entry. Because it keeps going after a location is
            // found, even a switch older than the located entry overrides that location.
            if (log.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA
                    || log.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_US
                    || log.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_TEXAS
                    || log.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA
                    || log.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA_N60
                    || log.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_MEXICO) {
                rulesTransit = log;
                break;
            }

            // Geocoding happens only until a rule is found; after that the loop only looks for
            // switch entries.
            if (Utils.isNullOrEmpty(ruleId)) {
                // 360 marks an unknown location
                if (Math.abs(log.getLatitude()) == 360 || Math.abs(log.getLongitude()) == 360)
                    continue;

                // The country id narrows the nearest-place lookup. If no place, country or state
                // comes back, ruleId stays unset and the next older entry is tried.
                String countryId = GeocodeListBuilder.getCountryIdForHOS(context,
                        log.getLatitude(), log.getLongitude());

                GeoName name = ReverseGeoCode.getNearestPlace(log.getLatitude(), log.getLongitude(), countryId);
                if (name != null) {

                    if (name.country != null && name.state != null) {

                        if (name.country.equalsIgnoreCase("canada")) {
                            // The Canadian region is chosen from latitude alone: "north" maps to
                            // canada n60, anything else to canada.
                            String region = Utils.getCanadaRegion(log.getLatitude());
                            if (region.equalsIgnoreCase("north"))
                                ruleId = "canada n60";
                            else
                                ruleId = "canada";
                        }
                        else if (name.country.equalsIgnoreCase("mexico"))
                            ruleId = "mexico";
                        else {
                            // Any other country is mapped by lower-cased state name. The string
                            // that comes back is normalised below, where anything but the known
                            // names becomes us.
                            ruleId = Rules.getRuleForState(name.state.toLowerCase());
                        }
                    }
                }
            }

        }

        // Normalises to the fixed names that setCalculateTimersByCountryRule compares;
        // SWITCH_TO_US falls to the final else and gives us.
        if (rulesTransit != null) {
            if (rulesTransit.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA)
                return "canada";
            else if (rulesTransit.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA_N60)
                return "canada n60";
            else if (rulesTransit.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_TEXAS)
                return "texas";
            else if (rulesTransit.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA)
                return "california";
            else if (rulesTransit.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_MEXICO)
                return "mexico";
            else
                return "us";
        } else {
            // Without a switch entry, a null ruleId (no usable location) means us. Matching
            // ignores case, so the returned names are always lower case.
            if (ruleId == null)
                return "us";
            else if (ruleId.equalsIgnoreCase("canada"))
                return "canada";
            else if (ruleId.equalsIgnoreCase("canada n60"))
                return "canada n60";
            else if (ruleId.equalsIgnoreCase("california"))
                return "california";
            else if (ruleId.equalsIgnoreCase("texas"))
                return "texas";
            else if (ruleId.equalsIgnoreCase("mexico"))
                return "mexico";
            else
                return "us";
        }
    }


    /**
     * Replaces calculateTimers for the instant timeMillis. Without a login at or before that time,
     * the plain US timers are used whatever the location. Canada, Canada N60 and Mexico ignore
     * cargo type; California, Texas and the US default pick a variant from the login's cargo type.
     * Example: texas with OIL gives the Texas oil timers, but OIL_WITH_BREAK is not a Texas case
     * and falls to the plain Texas timers. Under the US default, both oil types give the US oil
     * timers.
     */
    void setCalculateTimersByCountryRule(long timeMillis) {
        String hosRule = getHosRuleFromLog(timeMillis);
        LogEntry login = getLastLogin(timeMillis);

        // Read on every call, so a preference change applies from the next driving step.
        eightDaysCicle = PreferenceUtil.isEightDaysCycle();

        if (login == null) {
            Logger.v(context, "CalculateTimers", "Use HOS US - Not found driver login at this time: " + timeMillis);
            calculateTimers = new CalculateTimersUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
            return;
        }

        //is Canada HOS Rules
        if (hosRule.equalsIgnoreCase("canada")) {
            Logger.v(context, "CalculateTimers", "Use HOS Canada");
            calculateTimers = new CalculateTimersCanada(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());

        } else if (hosRule.equalsIgnoreCase("canada n60")) {
            Logger.v(context, "CalculateTimers", "Use HOS Canada");
            calculateTimers = new CalculateTimersCanadaN60(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());

        } else if (hosRule.equalsIgnoreCase("california")) {
            // In the California branch, only the default cargo type gets California timers; bus,
            // oil and overweight use the same US variants as the US default.
            Rules.CargoType cargoType = Rules.CargoType.fromId(login.getCargo_type());
            switch (cargoType) {
                case BUS:
                    Logger.v(context, "CalculateTimers", "Use HOS US Bus");
                    calculateTimers = new CalculateTimersUS_BUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case OIL:
                case OIL_WITH_BREAK:
                    Logger.v(context, "CalculateTimers", "Use HOS US OIL");
                    calculateTimers = new CalculateTimersUS_OIL(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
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

        } else if (hosRule.equalsIgnoreCase("texas")) {
            Rules.CargoType cargoType = Rules.CargoType.fromId(login.getCargo_type());
            switch (cargoType) {
                case BUS:
                    Logger.v(context, "CalculateTimers", "Use HOS US Bus");
                    calculateTimers = new CalculateTimersUS_BUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case OIL:
                    Logger.v(context, "CalculateTimers", "Use HOS TEXAS OIL");
                    calculateTimers = new CalculateTimersUS_TX_OIL(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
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
        } else if (hosRule.equalsIgnoreCase("mexico")) {
            // Mexico, like both Canada rule sets, does not read the cargo type.
            Logger.v(context, "CalculateTimers", "Use HOS MEXICO");
            calculateTimers = new CalculateTimersMexico(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
        } else {
            Rules.CargoType cargoType = Rules.CargoType.fromId(login.getCargo_type());
            switch (cargoType) {
                case BUS:
                    Logger.v(context, "CalculateTimers", "Use HOS US Bus");
                    calculateTimers = new CalculateTimersUS_BUS(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
                    break;
                case OIL:
                case OIL_WITH_BREAK:
                    Logger.v(context, "CalculateTimers", "Use HOS US OIL");
                    calculateTimers = new CalculateTimersUS_OIL(driverLog, eightDaysCicle, 0, PreferenceUtil.getTimeZone());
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
