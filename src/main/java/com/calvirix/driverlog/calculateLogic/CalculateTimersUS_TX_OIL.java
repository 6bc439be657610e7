/*
 * Applies the Texas oilfield variant: it keeps every Texas limit, requires a continuous 24-hour
 * break to reset the cycle, raises IS_OIL, and reports the US_TX_OIL rule set.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.List;
import java.util.TimeZone;

public class CalculateTimersUS_TX_OIL extends CalculateTimersUS_TX {

    public CalculateTimersUS_TX_OIL(List<LogEntry> driverLogs, boolean isShortCycleUsed, int startBackDay, TimeZone tz) {
        super(driverLogs, isShortCycleUsed, startBackDay, tz);

        CYCLE_RESET_TIME_SEC = 24 * 60 * 60; // continuous 24-hour break is needed to reset the cycle
        IS_OIL = true;
    }

    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.US_TX_OIL;
    }
}
