/*
 * Reuses every Mexico limit unchanged, sets the bus flag after the parent constructor and reports
 * its own rule identifier.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.List;
import java.util.TimeZone;

public class CalculateTimersMexico_BUS extends CalculateTimersMexico {
    public CalculateTimersMexico_BUS(List<LogEntry> driverLogs, boolean eightDaysCicle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCicle, startBackDay, tz);
        IS_BUS = true;
    }

    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.MEXICO_BUS;
    }
}
