/*
 * Sets the oil flag, so waiting time extends the shift in the parent's second pass. Also drops the
 * cycle reset to 24 hours and keeps driving at 11 hours and on-duty at 14.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.List;
import java.util.TimeZone;

public class CalculateTimersUS_OIL extends CalculateTimersUS {
    public CalculateTimersUS_OIL(List<LogEntry> driverLogs, boolean eightDaysCicle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCicle, startBackDay, tz);
        CYCLE_RESET_TIME_SEC = 24 * 3600L;
        MAX_DRIVING_SEC = 11 * 3600L;
        MAX_ON_DUTY_SEC = 14 * 3600L;
        IS_OIL = true;
    }

    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.US_OIL;
    }

    @Override
    public boolean getBreakIsRequired() {
        // A break is required only when the cargo type is OIL_WITH_BREAK.
        return cargoType == Rules.CargoType.OIL_WITH_BREAK;
    }
}
