/*
 * Computes Texas intrastate hours-of-service timers on top of the US calculator. The constructor
 * swaps in Texas limits: 12 h driving, 15 h on-duty, an 8 h off-duty shift reset, 70 h over 7 days
 * for both cycles, and a 2 h minimum for each piece of a split rest. Shift figures come from two
 * passes that must run in order. calculateShiftTimesFirstBU walks the logs newest to oldest,
 * totals duty time until a rest run reaches the reset threshold, and fills shiftLog oldest-first.
 * calculateShiftTimesSecondBU reads that shiftLog and shiftStartTime, looking for two 2 h+ rests
 * that together reach the threshold.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CalculateTimersUS_TX extends CalculateTimersUS {


    /**
     * The assignments after super(...) replace the inherited limit fields. Short and long cycles
     * both become 70 hours in 7 days, so the choice of cycle does not change the cycle limit here.
     */
    public CalculateTimersUS_TX(List<LogEntry> driverLogs, boolean isShortCycleUsed, int startBackDay, TimeZone tz) {
        super(driverLogs, isShortCycleUsed, startBackDay, tz);

        IS_TEXAS = true;
        MAX_DRIVING_SEC = 12 * 60 * 60; // 12-hour driving limit
        SHIFT_RESET_TIME_SEC = 8 * 60 * 60; // 8 hour offduty period to reset the shift counter
        MAX_ON_DUTY_SEC = 15 * 60 * 60; // 15-hour on-duty limit per shift

        SHORT_CYCLE_LEN_DAYS = 7;
        LONG_CYCLE_LEN_DAYS = 7;
        MAX_LONG_CYCLE_TIME_SEC = 70 * 60 * 60;
        MAX_SHORT_CYCLE_TIME_SEC = 70 * 60 * 60;

        MIN_ACCU_SB = 2 * 60 * 60; // 2 hours of SB may be accumulated to qualify as one continuous sleeper break
        // A single long break that counts toward a shift reset needs only the same 2 hours as one
        // piece of an accumulated sleeper break.
        MIN_LONG_BREAK_FOR_SHIFT_RESET = MIN_ACCU_SB;
    }

    @Override
    public void calculateTimers(List<LogEntry> driverLogs) {
        super.calculateTimers(driverLogs);
    }

    @Override
    public long getShiftTimeUsed() {
        return getTotalOnDutyInShift();
    }

    /**
     * Requires driverLogs ordered newest first: each entry's length is the gap up to the
     * previously visited (newer) driver-state entry, or up to startTimeToShow for the newest one.
     */
    protected void calculateShiftTimesFirstBU() {

        long nextDutyEntryStartTimeSec = (startTimeToShow + 1) / 1000;
        Calendar cal1 = Calendar.getInstance(this.tz);
        cal1.setTime(new Date(startTimeToShow));
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        // This is midnight of the startTimeToShow day in the calculator's time zone; only
        // driver-state entries after it can set hasEditRequest.
        long currentDayStartTime = cal1.getTimeInMillis();
        hasEditRequest = false;
        lastIntermediateLog = 0;
        this.totalDrivingInShift = 0;
        this.totalOnDutyInShift = 0;
        this.total8HourDriveTimeThisShift = 0;
        this.totalOnDutyNotDrivingInShift = 0;
        this.shiftStartTime = this.startTimeToShow;
        boolean first = true;
        boolean stop8 = false;
        boolean hasStartBackDay = startBackDay != 0;
        shiftLog = new ArrayList<LogEntry>();
        long accuBreakSec = 0;
        for (LogEntry driverLog : driverLogs) {
            // Deleted entries and entries after startTimeToShow add nothing to the totals and do
            // not move the time cursor.
            if (driverLog.isDeleted() || driverLog.getTime() > startTimeToShow)
                continue;
            // The check runs before the driver-state filter, so it records the newest intermediate
            // entry of any kind at or before startTimeToShow.
            if (driverLog.isForIntermediateLog() && lastIntermediateLog == 0) {
                lastIntermediateLog = driverLog.getTime();
            }
            if (!driverLog.isDriverState()) continue;

            if (driverLog.getTime() > currentDayStartTime && driverLog.getHosStatus() == 3) {
                hasEditRequest = true;
            }

            // Inserting at index 0 while walking newest-first leaves shiftLog in oldest-first
            // order for the second pass.
            shiftLog.add(0, driverLog);

            long driverLogStartTimeSec = driverLog.getTime() / 1000;
            if (driverLog.isOnDutyState() && first && hasStartBackDay)
                first = false;
            //Save total On Duty and Driving time in shift
            if (driverLog.isDrivingNow()) {
                this.shiftStartTime = driverLog.getTime();
                this.totalDrivingInShift += (nextDutyEntryStartTimeSec - driverLogStartTimeSec);
                this.totalOnDutyInShift += (nextDutyEntryStartTimeSec - driverLogStartTimeSec);
                if (!stop8)
                    total8HourDriveTimeThisShift += (nextDutyEntryStartTimeSec - driverLogStartTimeSec) + accuBreakSec;
                if (driverLog.getEntryType().id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
                    this.adverseDrivingDone = true;
                }
                // Any duty entry ends the current rest run, so only uninterrupted rest adds up
                // toward a reset.
                accuBreakSec = 0;

            } else if (driverLog.isOnDutyNonDriverState()) {
                this.shiftStartTime = driverLog.getTime();
                if (!stop8)
                    total8HourDriveTimeThisShift += (nextDutyEntryStartTimeSec - driverLogStartTimeSec) + accuBreakSec;
                this.totalOnDutyInShift += (nextDutyEntryStartTimeSec - driverLogStartTimeSec);
                this.totalOnDutyNotDrivingInShift += (nextDutyEntryStartTimeSec - driverLogStartTimeSec);
                accuBreakSec = 0;
            } else if (driverLog.isResting()) {
                accuBreakSec += (nextDutyEntryStartTimeSec - driverLogStartTimeSec);
            }
            // Example: rests from 22:00 to 02:00 and 02:00 to 06:00 give accuBreakSec 4 h, then 8
            // h at the 22:00 entry; the shift then starts at 22:00 + 8 h = 06:00 and the walk
            // stops.
            if (accuBreakSec >= getShiftResetTimeSec()) {
                this.shiftStartTime = (driverLogStartTimeSec + accuBreakSec) * 1000;
                return;
            }
            // Once 30 minutes of continuous rest is found, the total8HourDriveTimeThisShift
            // counter stops growing for the rest of the walk.
            if (accuBreakSec >= 0.5 * 60 * 60) stop8 = true;
            // Driver-state entries that are neither duty nor rest still move the cursor, so the
            // next older entry's length ends where they begin.
            nextDutyEntryStartTimeSec = driverLogStartTimeSec;
        }
    }

    /*
     * Shift Reset due time for Texas - 8 hours
     * Next shift cannot be started before shift break is over
     * Cumulative break 2 hours.
     * */
    protected void calculateShiftTimesSecondBU() {

        // Relies on shiftLog and shiftStartTime filled by calculateShiftTimesFirstBU; shiftLog is
        // empty until that pass has run.
        long _shiftStartTime = shiftStartTime / 1000;

        LogEntry stCriterion = null;
        LogEntry prev = null;
        // shiftLog runs oldest first, so the links come out with prev pointing to the newer
        // neighbour and next to the older one.
        for (LogEntry logEntry : shiftLog) {
            if (prev != null) {
                prev.prev = logEntry;
                logEntry.next = prev;
            }
            prev = logEntry;
        }

        LogEntry last7DaysStart = null;
        boolean shiftChanged = false;
        long brStart1 = 0L, tmp = 0L;
        for (LogEntry driverLog : shiftLog) {
            if (driverLog.getTime() < shiftStartTime)
                continue;

            long driverLogStartTimeSec = driverLog.durationSec(startTimeToShow);
            // Driving or on-duty time breaks the current rest run, so brStart1 only ever holds
            // uninterrupted rest.
            if (driverLog.isDrivingNow() || driverLog.isOnDutyNonDriverState()) {
                brStart1 = 0L;
                continue;
            }
            if (driverLog.isResting()) {
                brStart1 += driverLogStartTimeSec;

                // A rest run counts as a split-rest piece only once it reaches MIN_ACCU_SB, which
                // is 2 hours.
                if (brStart1 >= MIN_ACCU_SB) {

                    // Example: a 3 h rest, then work, then a rest that reaches 5 h gives 3 + 5 = 8
                    // h, which is at least the reset threshold. The shift then starts at the entry
                    // right after the 3 h rest. The check runs before stCriterion is updated, so a
                    // rest never pairs with itself.
                    if (stCriterion != null && tmp + brStart1 >= getShiftResetTimeSec()) { // shift reset
                        shiftChanged = true;
                        _shiftStartTime = stCriterion.getTime() / 1000;
                        last7DaysStart = stCriterion;
                    }
                    // When the newer neighbour is not resting, this run ends here. Its length and
                    // the entry that follows it become the candidate first piece for a later
                    // pairing.
                    if (driverLog.prev == null || !driverLog.prev.isResting()) {
                        if (driverLog.prev != null && driverLog.prev.getTime() < startTimeToShow) {
                            stCriterion = driverLog.prev;
                        }
                        tmp = brStart1;
                    }
                }
            }
        }

        if (shiftChanged) {
            long driving = 0, onDuty = 0, restingNotDriving = 0;
            // Follows prev, which points forward in time, to recount duty from the new shift start
            // up to startTimeToShow.
            for (LogEntry driverLog = last7DaysStart; driverLog != null && driverLog.getTime() <= startTimeToShow; driverLog = driverLog.prev) {
                long driverLogStartTimeSec = driverLog.durationSec(startTimeToShow);
                if (driverLog.isDrivingNow()) {
                    driving += driverLogStartTimeSec;
                    onDuty += driverLogStartTimeSec;
                } else if (driverLog.isOnDutyNonDriverState()) {
                    onDuty += driverLogStartTimeSec;
                    restingNotDriving += driverLogStartTimeSec;
                }

            }
            this.totalDrivingInShift = driving;
            this.totalOnDutyInShift = onDuty;
            this.totalOnDutyNotDrivingInShift = restingNotDriving;
            // Only the driving, on-duty and not-driving totals and the start time are replaced;
            // total8HourDriveTimeThisShift and adverseDrivingDone keep their first-pass values.
            this.shiftStartTime = _shiftStartTime * 1000;
        }

    }

    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.US_TX;
    }

    @Override
    public boolean getBreakIsRequired() {
        // Texas rules here never ask for a mandatory rest break.
        return false;
    }

    @Override
    public boolean isSupport16hourException() {
        return false;
    }

}
