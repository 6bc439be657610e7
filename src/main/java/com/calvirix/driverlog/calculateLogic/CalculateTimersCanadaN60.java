/*
 * Overrides the Canada calculation with its own limits. The parent constructor runs first, and
 * then the inherited limit fields are overwritten, so every later calculation reads these values.
 * The class also turns off deferral, reports its rule set and supplies a static HTML summary for
 * the rule-switching screen.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.List;
import java.util.TimeZone;

public class CalculateTimersCanadaN60 extends CalculateTimersCanada {
    public CalculateTimersCanadaN60(List<LogEntry> driverLogs, boolean eightDaysCycle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCycle, startBackDay, tz);
        // Limits are held in seconds, so 15 * 3600 is 54000.
        MAX_DRIVING_SEC = 15 * 3600L;
        MAX_ON_DUTY_SEC = 18 * 3600L;
        // The short cycle limit is 80 hours. The long cycle limit is 120 hours, with at most 80
        // of them since the last 24 hours off.
        MAX_LONG_CYCLE_TIME_SEC = 120 * 3600L;
        MAX_ON_DUTY_IN_LONG_CYCLE_TIME_SEC = 80 * 3600L;
        MAX_SHIFT_SEC = 20 * 3600L;
        MIN_OFF_DUTY_IN_DAY = 8 * 3600L;
        MAX_SHORT_CYCLE_TIME_SEC = 80 * 3600L;
    }
    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.CANADA_N60;
    }

    @Override
    public boolean canDeferralToday() {
        // Deferral is never offered under this rule set, whatever the logs hold.
        return false;
    }

    @Override
    public long getMaxDrivingInDay() {
        return 1000 * 60 * 60;
    }

    @Override
    public long getMaxOnDutyInDay() {
        return 1000 * 60 * 60;
    }

    @Override
    public long getMinOffDutyInDay() { return MIN_OFF_DUTY_IN_DAY; }

    public static String getRulesSummaryForSwitching() {

        // Being static, this can be shown without building a calculator from logs; the text is
        // fixed and reads none of the limit fields.
        return "<b>Operating Zone: </b>" + "Canada North 60°"
                + "<br/><br/><b>---- Short Cycle (1) ----</b>"
                + "<br/><b>Max On-Duty: </b>70 hrs."
                + "<br/><br/><b>---- Long Cycle (2) ----</b>"
                + "<br/><b>Max On-Duty: </b>120 hrs."
                + "<br/><br/><b>---- Work Shift ----</b>"
                + "<br/><b>Max On-Duty: </b>18 hrs."
                + "<br/><b>Max Driving: </b>15 hrs."
                ;
    }
}
