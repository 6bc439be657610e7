/*
 * Applies its own limits on top of the US calculation by overwriting inherited fields after the
 * parent constructor. A break is always required, and adverse driving lengthens the drive allowed
 * before it.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.List;
import java.util.TimeZone;

public class CalculateTimersMexico extends CalculateTimersUS {
    public CalculateTimersMexico(List<LogEntry> driverLogs, boolean eightDaysCicle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCicle, startBackDay, tz);
        // 186 * 86400 is 16,070,400 seconds, far past the US 34-hour reset and 60/70-hour cycle
        // values.
        CYCLE_RESET_TIME_SEC = 186 * 86400L;
        MAX_LONG_CYCLE_TIME_SEC = 186 * 86400L;
        MAX_SHORT_CYCLE_TIME_SEC = 186 * 86400L;
        CYCLE_RESET_AFTER_PREV_SEC = 186 * 86400L;
        MAX_DRIVING_SEC = 14 * 3600L;
        MAX_ON_DUTY_SEC = 14 * 3600L;
        ACCUMULATE_ON_DUTY_TIME_FOR_REST_BREAK = false;
        MAX_DRIVING_NO_BREAK_SEC = 5 * 3600L;
        DRIVING_ADVERSE_EXTRA_FOR_BREAK_SEC = 30 * 60; // 0.5 hours
    }

    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.MEXICO;
    }

    @Override
    public long getMaxDrivingNoBreakSec() {
        // Example: with adverse driving in the shift, 18000 + 1800 gives 19800 seconds before a
        // break is due; otherwise it is 18000.
        return adverseDrivingDone ? MAX_DRIVING_NO_BREAK_SEC + DRIVING_ADVERSE_EXTRA_FOR_BREAK_SEC : MAX_DRIVING_NO_BREAK_SEC;
    }

    @Override
    public boolean getBreakIsRequired() {
        return true;
    }
}
