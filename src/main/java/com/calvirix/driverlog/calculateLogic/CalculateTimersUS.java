package com.calvirix.driverlog.calculateLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The shift logic expects driverLogs newest first. Each log's duration is the previous, later
 * timestamp minus its own.
 */
public class CalculateTimersUS extends CalculateTimers {
    /**
     * The constructor and subclasses may overwrite these. The older ruling raises the long break
     * to 8 hours.
     */
    long MIN_LONG_BREAK_FOR_SHIFT_RESET = 3600L*7;
    long MIN_SHORT_BREAK_FOR_SHIFT_RESET = 3600L*2;

    public CalculateTimersUS(List<LogEntry> driverLogs, boolean eightDaysCycle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCycle, startBackDay, tz);
        MAX_DRIVING_SEC = 11 * 3600L;
        MAX_ON_DUTY_SEC = 14 * 3600L;
        MAX_ON_DUTY_SEC_SHORT_HAUL = 14 * 3600L;
        SHIFT_RESET_TIME_SEC = 10 * 3600L;
        SHORT_CYCLE_LEN_DAYS = 7;
        LONG_CYCLE_LEN_DAYS = 8;
        CYCLE_RESET_TIME_SEC = 34 * 3600L;
        MAX_LONG_CYCLE_TIME_SEC = 70 * 3600L;
        MAX_SHORT_CYCLE_TIME_SEC = 60 * 3600L;
        MAX_DRIVING_NO_BREAK_SEC = 8 * 3600L;
        CYCLE_RESET_AFTER_PREV_SEC = 7 * 86400L;
        ACCUMULATE_ON_DUTY_TIME_FOR_REST_BREAK = false;
        // Older ruling: short haul on-duty is capped at 12 hours, on-duty time counts toward
        // driving before a break, and a split sleeper part needs 8 hours.
        if (!CalculateTimers.isNewUSRuling()) {
            MAX_ON_DUTY_SEC_SHORT_HAUL = 12 * 3600L;
            MAX_SHORT_HAUL_DISTANCE = 100;
            ACCUMULATE_ON_DUTY_TIME_FOR_REST_BREAK = true; // On-duty time counts toward the driving time before a break
            MIN_LONG_BREAK_FOR_SHIFT_RESET = 3600L * 8;
        }
    }

    @Override
    public long getMIN_LONG_BREAK_FOR_SHIFT_RESET() {
        return MIN_LONG_BREAK_FOR_SHIFT_RESET;
    }

    /************************************************************************************************/
    /*****************************************    Shift Time    *************************************/
    /************************************************************************************************/
    @Override
    protected void calculateShiftTimesFirst() {
        // Converts ms to s, rounding up only when the remainder is 999. For example, 1,000,999 ms
        // gives 1001 s, and 1,000,500 ms gives 1000 s.
        long time = (startTimeToShow + 1) / 1000; // Make time seconds and round to an upper value


        Calendar c = Calendar.getInstance(tz);
        c.setTime(new Date(startTimeToShow));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Local midnight of the shown day in tz. Only status entries after it can set
        // hasEditRequest.
        long _24hStartMS = c.getTimeInMillis();

        hasEditRequest = false;
        lastIntermediateLog = 0;
        totalDrivingInShift = 0; //This time is calculaing for the shift
        totalOnDutyInShift = 0; //This time is calculaing for the shift
        total8HourDriveTimeThisShift = 0; //This time is calculaing for the shift
        totalOnDutyNotDrivingInShift = 0; //This time is calculaing for the shift
        shiftStartTime = startTimeToShow; //This time is starting shift calculation from log time. Later it will be changed to millis after reset
        totalBreakTimeFor8HourDriveSec = 0;
        isTake16HourExceptionInShift = false;
        // Set when the calculation starts from a previous day
        boolean startingTimeForShow = startBackDay != 0;
        long accumulatedSleeperTimeThisShiftSec = 0;
        long accumulatedOffDutyAndSleeperTimeThisShiftSec = 0;

        shiftLog = new ArrayList<>();

        LogEntry lastNonRestIteratorLog = null; // Last log that is not a rest state
        long secondResetPartTimeSec = 0; // Second part of a split reset
        long accumulatedOffDutyAndSleeperTimeSecIteratorLog = 0; // First part of a split reset
        long accumulatedBreakTimeSec = 0; // Rest and on-duty time since the last driving

        boolean is30minBreak = false;
        boolean isDrivingFound = false;

        boolean isAddingMode = true;

        // Move back in time through the logs until a shift reset is found
        for (LogEntry log : driverLogs) {
            if (log.isDeleted()) {
                continue;
            }
            // Logs after the shown moment are skipped, so all totals describe the state at
            // startTimeToShow.
            if (log.getTime() > startTimeToShow) {
                continue;
            }
            // Check 16-hour exception used and the exception is available
            if (isSupport16hourException() && log.getEntryType() == LogEntry.LogEntryType.SIXTEEN_HOUR_EXCEPTION && !isTake16HourExceptionInShift) {
                isTake16HourExceptionInShift = true;
            }
            // Because logs arrive newest first, this keeps the newest intermediate log.
            if (log.isForIntermediateLog() && lastIntermediateLog == 0) {
                lastIntermediateLog = log.getTime();
            }
            if (!log.isDriverState()) {
                continue;
            }
            // Check for edit requested logs
            if (log.getTime() > _24hStartMS && log.getHosStatus() == 3) {
                hasEditRequest = true;
            }
            // Prepending keeps shiftLog oldest first while the loop runs newest first.
            shiftLog.add(0, log); //Add to log array
            long timeCurr = log.getTime() / 1000; // in seconds

            if (startingTimeForShow && isAddingMode) {
                isAddingMode = false;
            }

            // Calculate sleeperBerth and off duty accumulation time & check for reset time
            if (!log.isResting()) {
                if (accumulatedOffDutyAndSleeperTimeSecIteratorLog == 0 && accumulatedSleeperTimeThisShiftSec >= MIN_LONG_BREAK_FOR_SHIFT_RESET) {
                    // A long enough sleeper berth period is the first part of the reset
                    accumulatedOffDutyAndSleeperTimeSecIteratorLog = accumulatedSleeperTimeThisShiftSec;
                    secondResetPartTimeSec = accumulatedOffDutyAndSleeperTimeThisShiftSec;
                } else if (secondResetPartTimeSec < MIN_LONG_BREAK_FOR_SHIFT_RESET && secondResetPartTimeSec < MIN_SHORT_BREAK_FOR_SHIFT_RESET) {
                    // Too short to be a reset part alone, take the earlier rest instead
                    secondResetPartTimeSec = accumulatedOffDutyAndSleeperTimeThisShiftSec;
                }
                // Example: 7 h sleeper, then driving, then 3 h off duty. 7 h + 3 h = 10 h meets
                // the reset, and the shift starts at the non-rest log after the sleeper period.
                if (accumulatedOffDutyAndSleeperTimeSecIteratorLog + secondResetPartTimeSec >= getTwoPeriodResetTimeSec()) {
                    shiftStartTime = lastNonRestIteratorLog.getTime();
                    break;
                }
                lastNonRestIteratorLog = log;
                accumulatedOffDutyAndSleeperTimeThisShiftSec = secondResetPartTimeSec;
                accumulatedSleeperTimeThisShiftSec = 0;
                secondResetPartTimeSec = 0;
            }

            // shiftStartTime moves back with each work log, so it ends at the earliest work log of
            // the shift.
            if (log.isDrivingNow()) {
                shiftStartTime = log.getTime();
                totalDrivingInShift += time - timeCurr;
                totalOnDutyInShift += time - timeCurr;
                // Once a 30-minute break has been seen later in time, earlier driving no longer
                // counts toward driving since the break.
                if (!is30minBreak) {
                    total8HourDriveTimeThisShift += time - timeCurr + secondResetPartTimeSec;
                }

                secondResetPartTimeSec = 0;
                accumulatedBreakTimeSec = 0;
                isDrivingFound = true;
            } else if (log.isOnDutyNonDriverState()) {
                if (isNewUSRuling()) {
                    // Before any driving, on-duty time counts as break time
                    if (!isDrivingFound) {
                        totalBreakTimeFor8HourDriveSec += time - timeCurr;
                    }
                    accumulatedBreakTimeSec += time - timeCurr;
                }
                shiftStartTime = log.getTime();
                if (!is30minBreak && ACCUMULATE_ON_DUTY_TIME_FOR_REST_BREAK) {
                    // On-duty time counts toward the driving time before a break
                    total8HourDriveTimeThisShift += time - timeCurr + secondResetPartTimeSec;
                }
                totalOnDutyInShift += time - timeCurr;
                totalOnDutyNotDrivingInShift += time - timeCurr;
                secondResetPartTimeSec = 0;
            } else if (log.isResting()) {
                secondResetPartTimeSec += time - timeCurr;
                if (isNewUSRuling() && !isDrivingFound) {
                    totalBreakTimeFor8HourDriveSec += time - timeCurr;
                }

                accumulatedBreakTimeSec += time - timeCurr;
                // A single rest log, or consecutive rest logs, totalling the shift reset ends the
                // search. The shift starts where that rest ends. Example: rest starting at 36,000
                // s with 36,000 s total gives 72,000,000 ms.
                if (time - timeCurr >= getShiftResetTimeSec() || secondResetPartTimeSec >= getShiftResetTimeSec()) {
                    shiftStartTime = (timeCurr + secondResetPartTimeSec) * 1000;
                    break;
                }
                if (log.getEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH) {
                    accumulatedSleeperTimeThisShiftSec += time - timeCurr;
                }
            }

            // 1800 s of rest since the last driving, plus on-duty time under the new ruling, sets
            // the break flag.
            if (accumulatedBreakTimeSec >= BREAK_REST_TIME_SEC) {
                is30minBreak = true;
            }

            // This log's start becomes the end of the next, older log.
            time = timeCurr; // time between current and previous
        }
    }

    /**
     * Must run after calculateShiftTimesFirst, because it reads logs only from the shiftStartTime
     * set there.
     */
    @Override
    protected void calculateShiftTimesSecond() {
        rest_time_extend_shift = 0;
        adverseDrivingDone = false;
        totalAdverseDrivingInShift = 0;
        long time = (startTimeToShow + 1) / 1000; // Make time seconds and round to an upper value
        long accumulatedConsecutiveRestTimeSec = 0;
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

            long timeCurr = log.getTime() / 1000; // in seconds
            if (log.getEntryType().id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
                totalAdverseDrivingInShift+=time - timeCurr;
                adverseDrivingDone = true;
            }
            if (log.isResting()) {
                if (log.getEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH || log.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY) {
                    accumulatedConsecutiveRestTimeSec += time - timeCurr;
                } else {
                    // Only sleeper berth and off duty are counted as consecutive rest
                    accumulatedConsecutiveRestTimeSec = 0;
                }

                // The new ruling counts an off duty and sleeper run once it reaches 2 hours. The
                // older ruling needs the long break (8 hours). The run's total is added once when
                // it reaches the limit, and later logs of the run add only their own duration.
                if (isNewUSRuling()) {
                    if (accumulatedConsecutiveRestTimeSec >= MIN_SHORT_BREAK_FOR_SHIFT_RESET) {
                        rest_time_extend_shift += accumulatedConsecutiveRestTimeSec - (time - timeCurr) >= MIN_SHORT_BREAK_FOR_SHIFT_RESET ? time - timeCurr : accumulatedConsecutiveRestTimeSec;
                    }
                } else {
                    // Consecutive off duty and sleeper berth rest of at least the long break extends the shift
                    if (accumulatedConsecutiveRestTimeSec >= MIN_LONG_BREAK_FOR_SHIFT_RESET) {
                        rest_time_extend_shift += accumulatedConsecutiveRestTimeSec - (time - timeCurr) >= MIN_LONG_BREAK_FOR_SHIFT_RESET ? time - timeCurr : accumulatedConsecutiveRestTimeSec;
                    }
                }
                // Ag exemption and oil waiting time add their full duration, whatever the run
                // length.
                if (log.getEntryType() == LogEntry.LogEntryType.AG_EXEMPTION_USE) {
                    rest_time_extend_shift += time - timeCurr; // If that's an ag rest
                } else if (IS_OIL && log.isWaiting()) {
                    // US Oil wait state can add time to 14 hours shift
                    rest_time_extend_shift += time - timeCurr;
                }

            } else {
                // Only sleeper berth and off duty are counted as consecutive rest
                accumulatedConsecutiveRestTimeSec = 0;
            }
            time = timeCurr; // time between current and previous
        }
    }

    /**
     * Each single sleeper berth log of at least the long break extends the shift. Off duty time
     * and runs of several logs are not counted.
     */
    protected void calculateShiftTimesSecondOld() {
        rest_time_extend_shift = 0;
        adverseDrivingDone = false;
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
                if (log.getEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH) {
                    long sleepBerthBreakLen = time - timeCurr;
                    if (sleepBerthBreakLen >= MIN_LONG_BREAK_FOR_SHIFT_RESET) {
                        rest_time_extend_shift += sleepBerthBreakLen;
                    }
                } else if (log.getEntryType() == LogEntry.LogEntryType.AG_EXEMPTION_USE) {
                    rest_time_extend_shift += time - timeCurr; // If that's an ag rest
                } else if (IS_OIL && log.isWaiting()) {
                    // US Oil wait state can add time to 14 hours shift
                    rest_time_extend_shift += time - timeCurr;
                }

            }
            time = timeCurr; // time between current and previous
        }
    }

    /************************************************************************************************/
    /*****************************************    Set Rules    **************************************/
    /************************************************************************************************/
    @Override
    public CalculateTimers.CalculateRules getCalculateRules() {
        return CalculateTimers.CalculateRules.US;
    }

    /********************************    New Shift Rules    **************************************/
    @Override
    public long getMaxOnDutyInDay() {
        return MAX_ON_DUTY_IN_DAY;
    }

    @Override
    public long getMaxDrivingInDay() {
        return MAX_DRIVING_IN_DAY;
    }

    @Override
    public long getMinOffDutyInDay() {
        return MIN_OFF_DUTY_IN_DAY;
    }


    /********************************    Set Shift Rules    **************************************/
    @Override
    public long getMaxDrivingSec() {
        return MAX_DRIVING_SEC;
    }

    @Override
    public long getMaxOnDutySec() {
        long val = 0;
        if (isShortHaul) {
            val = MAX_ON_DUTY_SEC_SHORT_HAUL;
        } else {
            // The 16-hour exception adds 7200 s, and never applies to short haul.
            val = MAX_ON_DUTY_SEC + (isSupport16hourException() && isTake16HourExceptionInShift ? 2 * 3600 : 0);
        }
        boolean isAdverseDrivingFound = adverseDrivingDone;
        // New ruling: adverse driving extends the on-duty limit by its own length. Example: 14 h +
        // 1.5 h gives 55,800 s.
        if (isAdverseDrivingFound && CalculateTimers.isNewUSRuling()) {
            return val + getTotalAdverseDrivingInShift();
        }
        return val;
    }

    @Override
    public long getShiftResetTimeSec() {
        return SHIFT_RESET_TIME_SEC;
    }

    /**
     * Used by the split reset check in calculateShiftTimesFirst. Subclasses that change
     * SHIFT_RESET_TIME_SEC also change this.
     */
    public long getTwoPeriodResetTimeSec() {
        return getShiftResetTimeSec(); //US calculation has SHIFT_RESET_TIME_SEC as 2-period reset time
    }


    /********************************   Set 34 hrs restart and cycle rules  **************************************/
    @Override
    public long getCycleResetTimeSec() {
        return CYCLE_RESET_TIME_SEC;
    }

    @Override
    public long getMaxCycleTimeSec() {
        return getIsLongCycle() ? MAX_LONG_CYCLE_TIME_SEC : MAX_SHORT_CYCLE_TIME_SEC;
    }

    @Override
    public long getMaxCycleTimeUISec() {
        return getMaxCycleTimeSec();
    }

    @Override
    public long getMaxDrivingInCycleTimeSec() {
        return getMaxCycleTimeSec();
    }

    @Override
    public long getCycleMaxHours() {
        // Whole hours, truncated. For example, 252,000 s gives 70.
        return getMaxCycleTimeSec() / 3600;
    }

    @Override
    public long getCycleLenDays() {
        return getIsLongCycle() ? LONG_CYCLE_LEN_DAYS : SHORT_CYCLE_LEN_DAYS;
    }

    @Override
    public long getMaxDrivingNoBreakSec() {
        return MAX_DRIVING_NO_BREAK_SEC;
    }

    @Override
    public long getCycleResetAfterPreviousTesetTimeSec() {
        return CYCLE_RESET_AFTER_PREV_SEC;
    }

    @Override
    public boolean getBreakIsRequired() {
        return !isShortHaul();
    }

    @Override
    public boolean getIsLongCycle() {
        return useLongCyclePref;
    }

    @Override
    public void calculateTimers(List<LogEntry> driverLogs) {
        super.calculateTimers(driverLogs);
    }

    /**
     * Returns whichever of shift or cycle leaves less driving time. On a tie, the shift values are
     * returned.
     */
    @Override
    public CalculateTimers.DrivingValues getDrivingBalanceValues() {
        long maxTimeOfCycle = getMaxCycleTimeSec();
        long timeCanDriving;
        long accumulatedDrivingTime;
        long maxDrivingTimeForThisShift;
        long maxCycleCanDrive = maxTimeOfCycle - getTotalOnDutyInCycle();
        long maxShiftCanDrive;

        // Whichever of driving left or on-duty left is smaller decides which shift limit applies.
        if (getDriveLeftInShift() < getOnDutyInShiftTimeLeft()) {
            accumulatedDrivingTime = getTotalDriveInShift();
            maxDrivingTimeForThisShift = getMaxDrivingSec();
        } else {
            accumulatedDrivingTime = getShiftTimeUsed();
            maxDrivingTimeForThisShift = getMaxOnDutyInShift();
        }
        // Adverse driving time is added back to the driving allowed in the shift.
        maxShiftCanDrive = maxDrivingTimeForThisShift - accumulatedDrivingTime + getTotalAdverseDrivingInShift();
        timeCanDriving = maxShiftCanDrive <= maxCycleCanDrive ? maxShiftCanDrive : maxCycleCanDrive;
        if (timeCanDriving == maxShiftCanDrive) {
            return new CalculateTimers.DrivingValues(maxShiftCanDrive, accumulatedDrivingTime, maxDrivingTimeForThisShift);
        } else {
            return new CalculateTimers.DrivingValues(maxCycleCanDrive, getTotalOnDutyInCycle(), maxTimeOfCycle);
        }

    }

    /**
     * This method is used at switching screen
     *
     * @return html string with all rules of active operation zone
     */
    public static String getRulesSummaryForSwitching() {
        return "<b>Operating Zone: </b>" + "US"
                + "<br/><br/><b>---- Short Cycle ----</b>"
                + "<br/><b>Max On-Duty: </b>60 hrs."
                + "<br/><br/><b>---- Long Cycle ----</b>"
                + "<br/><b>Max On-Duty: </b>70 hrs."
                + "<br/><br/><b>---- Work Shift ----</b>"
                + "<br/><b>Max On-Duty: </b>13 hrs."
                + "<br/><b>Max Driving: </b>11 hrs."
                ;
    }

    @Override
    public boolean canDeferralToday() {
        return false;
    }

    @Override
    public boolean isDeferral() {
        return false;
    }

    @Override
    public long getMinBreakRestTimeSec() {
        // 1800 seconds.
        return BREAK_REST_TIME_SEC;
    }

    @Override
    public boolean isSupport16hourException() {
        return true;
    }
}
