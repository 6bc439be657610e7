package com.calvirix.driverlog.calculateLogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The rule classes the dashboard picks from the rule prefs (WLIBaseLogActivity), each fed the driver's
 * log newest first and calculated at a fixed moment.
 */
public class RuleSetsTest {
    private static final long HOUR = 3600_000L;
    private static final TimeZone TZ = TimeZone.getTimeZone("America/Chicago");

    interface Rule {
        CalculateTimers make(List<LogEntry> logs);
    }

    static final Rule US = l -> new CalculateTimersUS(l, false, 0, TZ);
    static final Rule US_OIL = l -> new CalculateTimersUS_OIL(l, false, 0, TZ);
    static final Rule CANADA = l -> new CalculateTimersCanada(l, false, 0, TZ);

    /** 10 June 2026 at the given hour, local time. */
    static long at(int hour) {
        Calendar c = Calendar.getInstance(TZ);
        c.clear();
        c.set(2026, Calendar.JUNE, 10, hour, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Logs in after a long rest (off duty from 40 h before now), then the given entries as (type, hours
     * before now) pairs oldest first; calculated at now.
     */
    static CalculateTimers run(Rule rule, long now, Object... typeAndHoursAgo) {
        List<LogEntry> logs = new ArrayList<>();
        logs.add(entry(LogEntry.LogEntryType.STATE_OFF_DUTY, now - 40 * HOUR, ""));
        logs.add(entry(LogEntry.LogEntryType.LOGIN, now - 40 * HOUR, "Tractor:T1"));
        for (int i = 0; i < typeAndHoursAgo.length; i += 2) {
            Object type = typeAndHoursAgo[i];
            long time = now - (long) (((Number) typeAndHoursAgo[i + 1]).doubleValue() * HOUR);
            logs.add(type instanceof String
                    ? entry(LogEntry.LogEntryType.STATE_OFF_DUTY, time, (String) type)
                    : entry((LogEntry.LogEntryType) type, time, ""));
        }
        Collections.reverse(logs);
        CalculateTimers timers = rule.make(logs);
        timers.setCustomTime(now);
        timers.calculateTimers(logs);
        return timers;
    }

    static LogEntry entry(LogEntry.LogEntryType type, long time, String otherInfo) {
        LogEntry e = new LogEntry(type);
        e.setTime(time);
        e.setDriverID("d1");
        e.setOtherInfo(otherInfo);
        return e;
    }

    @Test
    public void eachRuleSetHasItsOwnShiftDrivingAndOnDutyLimits() {
        Object[][] rules = {
                // rule, driving left and on-duty left in the shift after 10 h of driving
                {US, 1, 4},
                {(Rule) l -> new CalculateTimersUS_BUS(l, false, 0, TZ), 0, 5},
                {(Rule) l -> new CalculateTimersUS_TX(l, false, 0, TZ), 2, 5},
                {(Rule) l -> new CalculateTimersUS_CA(l, false, 0, TZ), 2, 6},
                {(Rule) l -> new CalculateTimersMexico(l, false, 0, TZ), 4, 4},
                {CANADA, 3, 4},
                {(Rule) l -> new CalculateTimersCanadaN60(l, false, 0, TZ), 5, 8},
        };
        for (Object[] r : rules) {
            CalculateTimers t = run((Rule) r[0], at(20), LogEntry.LogEntryType.STATE_DRIVING, 10);
            String name = t.getCalculateRules().name();
            assertEquals(name, (int) r[1] * 3600L, t.getDriveLeftInShift());
            assertEquals(name, (int) r[2] * 3600L, t.getOnDutyInShiftTimeLeft());
        }
    }

    @Test
    public void eightHoursOffResetTheShiftInTexasAndForBusesButNotInTheUs() {
        Object[] day = {LogEntry.LogEntryType.STATE_DRIVING, 14, LogEntry.LogEntryType.STATE_OFF_DUTY, 12,
                LogEntry.LogEntryType.STATE_DRIVING, 3};
        assertEquals(5 * 3600L, run(US, at(20), day).getTotalDriveInShift());
        assertEquals(3 * 3600L, run(l -> new CalculateTimersUS_TX(l, false, 0, TZ), at(20), day).getTotalDriveInShift());
        assertEquals(3 * 3600L, run(l -> new CalculateTimersUS_BUS(l, false, 0, TZ), at(20), day).getTotalDriveInShift());
    }

    @Test
    public void oilFieldWaitingTimeDoesNotUseUpTheShift() {
        Object[] day = {LogEntry.LogEntryType.STATE_DRIVING, 6, "Reason:Waiting time", 4,
                LogEntry.LogEntryType.STATE_DRIVING, 3};
        assertEquals(6 * 3600L, run(US, at(20), day).getShiftTimeUsed());
        assertEquals(5 * 3600L, run(US_OIL, at(20), day).getShiftTimeUsed());
    }

    @Test
    public void longRestRestartsTheCycle() {
        Object[][] rules = {
                // rule, hours off between 10 h and 5 h on duty, on duty counted in the cycle
                {US, 33, 15}, {US, 35, 5}, {US_OIL, 25, 5}, {CANADA, 35, 15}, {CANADA, 37, 5},
        };
        for (Object[] r : rules) {
            int off = (int) r[1];
            CalculateTimers t = run((Rule) r[0], at(20), LogEntry.LogEntryType.STATE_ON_DUTY, off + 15,
                    LogEntry.LogEntryType.STATE_OFF_DUTY, off + 5, LogEntry.LogEntryType.STATE_ON_DUTY, 5);
            assertEquals(t.getCalculateRules() + " " + off, (int) r[2] * 3600L, t.getTotalOnDutyInCycle());
        }
    }

    @Test
    public void usBreakOfThirtyMinutesRestartsTheEightHoursOfDriving() {
        CalculateTimers noBreak = run(US, at(20), LogEntry.LogEntryType.STATE_DRIVING, 9);
        assertTrue(noBreak.getBreakIsRequired());
        assertTrue(noBreak.getTotal8HourDriveTimeThisShift() > noBreak.getMaxDrivingNoBreakSec());

        CalculateTimers offDutyBreak = run(US, at(20), LogEntry.LogEntryType.STATE_DRIVING, 9,
                LogEntry.LogEntryType.STATE_OFF_DUTY, 5, LogEntry.LogEntryType.STATE_DRIVING, 4.5);
        assertEquals(4.5 * 3600, offDutyBreak.getTotal8HourDriveTimeThisShift(), 0);

        // Under the current ruling 30 minutes on duty, not driving, also count as the break.
        CalculateTimers onDutyBreak = run(US, at(20), LogEntry.LogEntryType.STATE_DRIVING, 9,
                LogEntry.LogEntryType.STATE_ON_DUTY, 5, LogEntry.LogEntryType.STATE_DRIVING, 4.5);
        assertEquals(4.5 * 3600, onDutyBreak.getTotal8HourDriveTimeThisShift(), 0);
    }

    @Test
    public void canadaShiftEndsSixteenHoursAfterItStarted() {
        CalculateTimers t = run(CANADA, at(20), LogEntry.LogEntryType.STATE_ON_DUTY, 15,
                LogEntry.LogEntryType.STATE_OFF_DUTY, 13, LogEntry.LogEntryType.STATE_DRIVING, 6);
        assertEquals(8 * 3600L, t.getTotalOnDutyInShift());
        assertEquals(3600L, t.getDrivingBalanceValues().balanceShift);
    }

    /** 8 h driven and 8:30 on duty in a shift begun 9 h ago: 13 h of driving leave the least, 5 h. */
    @Test
    public void canadaDrivingLeftIsTheLeastOfTheShiftLimits() {
        CalculateTimers t = run(CANADA, at(20), LogEntry.LogEntryType.STATE_ON_DUTY, 9,
                LogEntry.LogEntryType.STATE_DRIVING, 8.75, LogEntry.LogEntryType.STATE_OFF_DUTY, 4.75,
                LogEntry.LogEntryType.STATE_DRIVING, 4.25, LogEntry.LogEntryType.STATE_ON_DUTY, 0.25);
        assertEquals(5 * 3600L, t.getDrivingBalanceValues().balanceShift);
    }

    /** At 02:00 after twelve hours on duty the shift has 2 h left, the new day 12 h. */
    @Test
    public void canadaDayStartsAtMidnightWhileTheShiftGoesOn() {
        CalculateTimers t = run(CANADA, at(2), LogEntry.LogEntryType.STATE_ON_DUTY, 12);
        assertEquals(2 * 3600L, t.getMaxOnDutyInShift() - t.getTotalOnDutyInShift());
        assertEquals(2 * 3600L, t.getDrivingBalanceValues().balanceShift);
        assertEquals(12 * 3600L, t.getDrivingBalanceValues().balanceDaily);
    }

    @Test
    public void canadaDeferralAddsTwoHoursToTheDay() {
        CalculateTimers before = run(CANADA, at(10), LogEntry.LogEntryType.STATE_ON_DUTY, 11);
        assertTrue(before.canDeferralToday());
        assertEquals(14 * 3600L, before.getMaxOnDutyInDay());

        CalculateTimers deferred = run(CANADA, at(10), LogEntry.LogEntryType.STATE_ON_DUTY, 11,
                LogEntry.LogEntryType.DEFERRAL_ONE, 1);
        assertEquals(1, deferred.getDeferralDay());
        assertFalse(deferred.canDeferralToday());
        assertEquals(16 * 3600L, deferred.getMaxOnDutyInDay());
        assertEquals(8 * 3600L, deferred.getMinOffDutyInDay());
    }

    /** Yesterday, a deferral day one, 14 h driven and 15 h on duty: today takes the extra hour back. */
    @Test
    public void canadaDeferralDayTwoTakesBackYesterdaysExtension() {
        CalculateTimers t = run(CANADA, at(10), LogEntry.LogEntryType.STATE_DRIVING, 29,
                LogEntry.LogEntryType.DEFERRAL_ONE, 28.9, LogEntry.LogEntryType.STATE_ON_DUTY, 15,
                LogEntry.LogEntryType.STATE_OFF_DUTY, 14);
        assertEquals(2, t.getDeferralDay());
        assertEquals(13 * 3600L, t.getMaxOnDutyInDay());
        assertEquals(12 * 3600L, t.getMaxDrivingInDay());
    }

    /** North of 60, cycle 2: 120 h in 14 days, but no more than 80 h without 24 h off. */
    @Test
    public void canadaNorthOf60LongCycleAllows120HoursAfter24HoursOff() {
        for (boolean dayOff : new boolean[]{false, true}) {
            // 12 h on and 12 h off a day, five days; with dayOff, then 30 h off and two days more
            long now = at(20), t = now - (dayOff ? 184 : 120) * HOUR;
            List<LogEntry> logs = new ArrayList<>();
            logs.add(entry(LogEntry.LogEntryType.STATE_OFF_DUTY, t - 100 * HOUR, ""));
            for (int i = 0; i < (dayOff ? 7 : 5); i++, t += (i == 5 ? 42 : 24) * HOUR) {
                logs.add(entry(LogEntry.LogEntryType.STATE_ON_DUTY, t, ""));
                logs.add(entry(LogEntry.LogEntryType.STATE_OFF_DUTY, t + 12 * HOUR, ""));
            }
            Collections.reverse(logs);
            CalculateTimers c = new CalculateTimersCanadaN60(logs, true, 0, TZ);
            c.setCustomTime(now);
            c.calculateTimers(logs);
            // 60 h without a day off leave 20 h of 80; 84 h, 24 h of them after the day off, leave 36 h of 120
            assertEquals("" + dayOff, (dayOff ? 36 : 20) * 3600L, c.getDrivingBalanceValues().balanceCycle);
        }
    }

    /** Three one-hour rest logs in a row are one 3 h rest, counted once against the 14 h. */
    @Test
    public void usRestLoggedInSeveralEntriesExtendsTheShiftOnce() {
        CalculateTimers t = run(US, at(20), LogEntry.LogEntryType.STATE_DRIVING, 10,
                LogEntry.LogEntryType.STATE_OFF_DUTY, 7, LogEntry.LogEntryType.STATE_OFF_DUTY, 6,
                LogEntry.LogEntryType.STATE_SLEEP_BERTH, 5, LogEntry.LogEntryType.STATE_DRIVING, 4);
        assertEquals(7 * 3600L, t.getShiftTimeUsed());
    }

    @Test
    public void loginWithoutOtherInfoStillCalculates() {
        List<LogEntry> logs = new ArrayList<>();
        logs.add(entry(LogEntry.LogEntryType.STATE_DRIVING, at(15), ""));
        logs.add(entry(LogEntry.LogEntryType.LOGIN, at(10), null));
        logs.add(entry(LogEntry.LogEntryType.STATE_OFF_DUTY, at(10), ""));
        CalculateTimers t = US.make(logs);
        t.setCustomTime(at(20));
        t.calculateTimers(logs);
        assertEquals(5 * 3600L, t.getTotalDriveInShift());
    }
}
