/*
 * Checks the US 11-hour driving limit through CalculateTimersUS. shift builds a log of 10 hours
 * off duty, a login, a driving stretch and then on duty until now, and reverses it so the newest
 * entry comes first, as the engine is given it. calculateTimers then runs on that log, and the
 * test compares getDriveLeftInShift after 12 and after 8 hours of driving.
 */
package com.calvirix.driverlog.calculateLogic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** The HOS rule engine as the dashboard builds it: a US driver's shift, newest entry first. */
public class CalculateTimersUSTest {
    private static final long HOUR = 3600_000L;

    private static LogEntry entry(LogEntry.LogEntryType type, long time) {
        LogEntry e = new LogEntry(type);
        e.setTime(time);
        e.setDriverID("d1");
        return e;
    }

    /** Logs in at 10 h off duty, drives for drivingHours, then goes on duty until now. */
    private static CalculateTimers shift(double drivingHours) {
        long now = System.currentTimeMillis();
        // Driving starts drivingHours plus one hour before now; for 12 that is 13 h ago, so the
        // last hour is on duty.
        long start = now - (long) (drivingHours * HOUR) - HOUR;
        List<LogEntry> logs = new ArrayList<>();
        logs.add(entry(LogEntry.LogEntryType.STATE_OFF_DUTY, start - 10 * HOUR));
        logs.add(entry(LogEntry.LogEntryType.LOGIN, start - 10 * HOUR));
        logs.add(entry(LogEntry.LogEntryType.STATE_DRIVING, start));
        logs.add(entry(LogEntry.LogEntryType.STATE_ON_DUTY, start + (long) (drivingHours * HOUR)));
        // The log is built oldest first and then reversed into the newest-first order the engine
        // reads.
        Collections.reverse(logs);
        CalculateTimers timers = new CalculateTimersUS(logs, false, 0, TimeZone.getTimeZone("America/Chicago"));
        timers.calculateTimers(logs);
        return timers;
    }

    @Test
    public void moreThanElevenHoursOfDrivingIsOverTheLimit() {
        CalculateTimers over = shift(12);
        // 12 h driven is more than the 11 h limit, so the driving left is negative; after 8 h, 3 h
        // remain.
        assertTrue(over.getDriveLeftInShift() < 0);

        CalculateTimers within = shift(8);
        assertFalse(within.getDriveLeftInShift() < 0);
    }
}
