/*
 * Adapts the US calculation for buses. On-duty rises to 15 hours, driving drops to 10, and the
 * shift reset drops to 8. The second shift pass is replaced so that rest inside the shift extends
 * it, and both the required break and the 16-hour exception are turned off.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.List;
import java.util.TimeZone;

public class CalculateTimersUS_BUS extends CalculateTimersUS {
    public CalculateTimersUS_BUS(List<LogEntry> driverLogs, boolean eightDaysCicle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCicle, startBackDay, tz);
        MAX_ON_DUTY_SEC = 15 * 3600L;
        MAX_DRIVING_SEC = 10 * 3600L;
        SHIFT_RESET_TIME_SEC = 8 * 3600L;
        // This also changes the parent's first pass, where a sleeper period of 2 hours now counts
        // as the first part of a split reset.
        MIN_LONG_BREAK_FOR_SHIFT_RESET = 2 * 3600L;
        MIN_ACCU_SB = 2 * 3600L;
        IS_BUS = true;
    }

    /************************************************************************************************/
    /*****************************************    Shift Time    *************************************/
    /************************************************************************************************/

    @Override
    protected void calculateShiftTimesSecond() {
        rest_time_extend_shift = 0;
        long time = (startTimeToShow + 1) / 1000; // Make time seconds and round to an upper value
        for (LogEntry log : driverLogs) {
            if (log.isDeleted()) {
                continue;
            }
            if (log.getTime() > startTimeToShow) {
                continue;
            }

            if (log.getTime() < shiftStartTime) {
                continue;
            }
            if (!log.isDriverState()) {
                continue;
            }
            if (log.getEntryType().id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
                adverseDrivingDone = true;
            }
            long timeCurr = log.getTime() / 1000; // in seconds
            if (log.isResting()) {
                // Every resting log from the shift start onward adds its whole span with no
                // minimum length, so 30 minutes off duty adds 1800 seconds to
                // rest_time_extend_shift.
                rest_time_extend_shift += time - timeCurr;
            }
            time = timeCurr; // time between current and previous
        }
    }

    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.US_BUS;
    }

    @Override
    public boolean getBreakIsRequired() {
        return false;
    }

    @Override
    public boolean isSupport16hourException() {
        return false;
    }
}
