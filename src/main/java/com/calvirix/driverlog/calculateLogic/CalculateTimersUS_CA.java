/*
 * Overrides US limits. Driving rises to 12 hours and on-duty to 16. Both cycles use an 8-day
 * window and an 80-hour cap, so the short or long cycle choice changes nothing. The 16-hour
 * exception is turned off.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.List;
import java.util.TimeZone;

public class CalculateTimersUS_CA extends CalculateTimersUS {
    public CalculateTimersUS_CA(List<LogEntry> driverLogs, boolean eightDaysCicle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCicle, startBackDay, tz);
        MAX_DRIVING_SEC = 12 * 3600L;
        MAX_ON_DUTY_SEC = 16 * 3600L;
        SHORT_CYCLE_LEN_DAYS = 8;
        LONG_CYCLE_LEN_DAYS = 8;
        MAX_LONG_CYCLE_TIME_SEC = 80 * 3600L;
        MAX_SHORT_CYCLE_TIME_SEC = 80 * 3600L;
    }

    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.US_CA;
    }

    @Override
    public boolean isSupport16hourException() {
        return false;
    }
}
