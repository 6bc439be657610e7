/*
 * Keeps every US limit from the parent and differs only in its rule identifier, in never requiring
 * a break and in never granting the 16-hour exception, so on-duty gets no extra 2 hours.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.List;
import java.util.TimeZone;

public class CalculateTimersUS_OVERWEIGHT extends CalculateTimersUS {
    public CalculateTimersUS_OVERWEIGHT(List<LogEntry> driverLogs, boolean eightDaysCicle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCicle, startBackDay, tz);
    }

    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.US_OVERWEIGHT;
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
