/*
 * Computes Canadian hours-of-service timers for one driver from a log list that the loops read
 * newest first, each walking back from a cut-off time and charging every driver-state entry the
 * seconds between its start and the previous cursor. calculateTimers builds a linked list and
 * picks the short (7-day, 70 h) or long (14-day, 120 h) cycle before handing off to the base
 * class. The shift, today, yesterday and cycle passes fill shared counters that the limit getters
 * and getDrivingBalanceValues combine into time remaining. Deferral flags, found from DEFERRAL_ONE
 * entries and yesterday's on-duty, move the daily limits by up to two hours.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CalculateTimersCanada extends CalculateTimers {

    /**
     * Built from the logs by calculateTimers and iterated only by calculateDroveTodayTimers, so
     * calculateTimers must run first or that pass reads a null or stale list.
     */
    LogEntryLinkedList driverLogsLikedList;

    /**
     * Length of the shift window, checked by haveToTakeShiftRest and getDrivingBalanceValues
     * against getShiftTimePassedSec.
     */
    public long MAX_SHIFT_SEC = 60 * 60 * 16;                  //  14 + 2

    //Off-duty time that driver should have to reset the cycle
    public long SHORT_CYCLE_RESET_TIME_SEC = 60 * 60 * 36;
    public long LONG_CYCLE_RESET_TIME_SEC = 60 * 60 * 72;

    /**
     * Second cap inside the long cycle: on-duty counted since the latest 24-hour off-duty run must
     * stay under 70 hours, and getMaxCycleTimeSec picks whichever cap leaves less time.
     */
    public long MAX_ON_DUTY_IN_LONG_CYCLE_TIME_SEC = 60 * 60 * 70;

    /**
     * Returned by getCycleResetAfterPreviousTesetTimeSec: 14 days for the long cycle, 7 for the
     * short.
     */
    public long LONG_CYCLE_RESET_AFTER_PREV_SEC = 60 * 60 * 24 * 14;
    public long SHORT_CYCLE_RESET_AFTER_PREV_SEC = 60 * 60 * 24 * 7;

    public long MAX_DRIVING_IN_TWO_DAYS = 60 * 60 * 26;
    public long MIN_OFF_DUTY_IN_TWO_DAYS = 60 * 60 * 20;


    /**
     * Set by setDeferralDays: day one when the cut-off's day holds a DEFERRAL_ONE entry, day two
     * when the previous day held one and its on-duty went past 14 hours.
     */
    boolean todayIsDeferralOne = false;
    boolean todayIsDeferralTwo = false;

    /**
     * Set when a DEFERRAL_TWO entry is met in calculateDroveTodayTimers before any driver-state
     * entry that began before today.
     */
    boolean isDriverConfirmSecondDeferralDay = false;
    /**
     * True when calculateShiftTimesFirst found two sleeper periods adding to ten hours; it blocks
     * canDeferralToday.
     */
    boolean isTwoPeriodSleeperBerth = false;
    /**
     * Adverse-driving seconds today (from calculateDroveTodayTimers) and in the current shift
     * (from calculateShiftTimesFirst); getTodayAdverseDrivingSec caps the daily one at two hours.
     */
    long todayAdverseDriving = 0;
    long shiftAdverseDriving = 0;


    /**
     * Filled by calculateYesterdayTimers; setIsDeferralTwo and the deferral-two getters read
     * yesterdayOnDuty and yesterdayDriving.
     */
    long yesterdayStartTime = 0;
    long yesterdayOnDuty = 0;
    long yesterdayOnDutyNotDriving = 0;
    long yesterdayDriving = 0;
    long yesterdayOffDuty = 0;

    /**
     * On-duty seconds from the cycle walk, counted only until the first off-duty run of 24 hours
     * is reached, i.e. on-duty since the latest 24-hour rest inside the window.
     */
    long total70hAccumulatOnDutyInCycle = 0;


    /**
     * Set in calculateShiftTimesFirst to whether the last resting entry it examined started today.
     */
    boolean isTodayEntry = false;

    @Override
    public long getYesterdayOffDuty() {
        return yesterdayOffDuty;
    }

    /**
     * The base constructor runs first and the Canadian limits then overwrite the inherited fields,
     * so they hold only once super has returned: 13 h driving and 14 h on-duty per shift and per
     * day, 8 h off-duty for a new shift, 10 h minimum daily off-duty, and 7-day/70 h or 14-day/120
     * h cycles.
     */
    public CalculateTimersCanada(List<LogEntry> driverLogs, boolean eightDaysCicle, int startBackDay, TimeZone tz) {
        super(driverLogs, eightDaysCicle, startBackDay, tz);
        MAX_DRIVING_SEC = 60 * 60 * 13;
        MAX_ON_DUTY_SEC = 60 * 60 * 14;

        //time driver should rest to have new shift
        SHIFT_RESET_TIME_SEC = 60 * 60 * 8;
        SHORT_CYCLE_LEN_DAYS = 7;
        LONG_CYCLE_LEN_DAYS = 14;

        MAX_SHORT_CYCLE_TIME_SEC = 60 * 60 * 70;
        MAX_LONG_CYCLE_TIME_SEC = 60 * 60 * 120;

        MAX_DRIVING_IN_DAY = 3600 * 13;
        MAX_ON_DUTY_IN_DAY = 3600 * 14;
        MIN_OFF_DUTY_IN_DAY = 3600 * 10;
        MAX_PERSONAL_USE_IN_DAY = 75;
    }

    @Override
    public long getMaxDrivingSec() {
        return MAX_DRIVING_SEC;
    }


    @Override
    public long getCycleResetTimeSec() {
        if (getIsLongCycle()) {
            return LONG_CYCLE_RESET_TIME_SEC;
        }

        return SHORT_CYCLE_RESET_TIME_SEC;
    }

    @Override
    public long getMaxCycleTimeSec() {

        // Returns whichever cap binds first: 120 h when the 70-hour allowance leaves at least as
        // much room, else 70 h. Example: 100 h on duty in the cycle and 65 h since the last
        // 24-hour rest leave 20 h against 5 h, so 70 h is returned; getTotalOnDutyInCycle makes
        // the same choice and reports 65 h, leaving 5 h.
        if (getIsLongCycle()) {

            long left = MAX_LONG_CYCLE_TIME_SEC - totalOnDutyInCycle;     //e.g 5:40
            long left70 = MAX_ON_DUTY_IN_LONG_CYCLE_TIME_SEC - total70hAccumulatOnDutyInCycle;   //e.g 20:00

            if (left70 >= left) {
                return MAX_LONG_CYCLE_TIME_SEC;
            }

            return MAX_ON_DUTY_IN_LONG_CYCLE_TIME_SEC;
        }

        return MAX_SHORT_CYCLE_TIME_SEC;
    }


    @Override
    public long getMaxCycleTimeUISec() {
        // Nominal cap for display; unlike getMaxCycleTimeSec it ignores the 70-hour allowance.
        if (getIsLongCycle()) {
            return MAX_LONG_CYCLE_TIME_SEC;
        }

        return MAX_SHORT_CYCLE_TIME_SEC;
    }

    @Override
    public long getMaxDrivingInCycleTimeSec() {
        // Same choice as getMaxCycleTimeSec, so driving in the cycle is bounded by the on-duty cap
        // that binds.
        if (getIsLongCycle()) {

            long left = MAX_LONG_CYCLE_TIME_SEC - totalOnDutyInCycle;     //e.g 5:40
            long left70 = MAX_ON_DUTY_IN_LONG_CYCLE_TIME_SEC - total70hAccumulatOnDutyInCycle;   //e.g 20:00

            if (left70 >= left) {
                return MAX_LONG_CYCLE_TIME_SEC;
            }

            return MAX_ON_DUTY_IN_LONG_CYCLE_TIME_SEC;
        }

        return MAX_SHORT_CYCLE_TIME_SEC;
    }


    @Override
    public long getCycleLenDays() {
        if (getIsLongCycle()) {
            return LONG_CYCLE_LEN_DAYS;
        }

        return SHORT_CYCLE_LEN_DAYS;

    }

    @Override
    public long getCycleMaxHours() {
        // Whole hours of the cap that currently binds, 70 or 120.
        return getMaxCycleTimeSec() / 3600;
    }

    @Override
    public long getMaxDrivingNoBreakSec() {
        return MAX_DRIVING_NO_BREAK_SEC;
    }

    @Override
    public long getCycleResetAfterPreviousTesetTimeSec() {
        return getIsLongCycle() ? LONG_CYCLE_RESET_AFTER_PREV_SEC : SHORT_CYCLE_RESET_AFTER_PREV_SEC;
    }

    @Override
    public boolean isDeferral() {
        // True on either deferral day.
        return todayIsDeferralOne || todayIsDeferralTwo;
    }

    @Override
    public void calculateTimers(List<LogEntry> driverLogs) {

        // getIsLongCycle and calculateDroveTodayTimers read these two fields, so they are set
        // before control passes to the base class.
        driverLogsLikedList = LogEntryLinkedList.loadDriverState(driverLogs);
        useLongCycleUser = loadCycleResetByDriver();

        super.calculateTimers(driverLogs);
    }

    /**
     * Walks back from startTimeToShow to find where the current shift began and sums its driving
     * and on-duty. The walk stops at the end of an 8-hour rest run or at a split sleeper pair
     * totalling 10 hours, and each on-duty entry read pulls shiftStartTime back to its own start.
     */
    @Override
    protected void calculateShiftTimesFirst() {
        // Adding one millisecond lets an end-of-day cut-off such as 23:59:59.999 count as the next
        // whole second, so the span up to it is complete.
        long update_time = (startTimeToShow + 1) / 1000;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTime(new Date(startTimeToShow));

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long start_of_today = calendar.getTimeInMillis();

        // Reset on each call; otherwise totals from a previous pass would be added to.
        hasEditRequest = false;
        totalDrivingInShift = 0;
        totalOnDutyInShift = 0;
        total8HourDriveTimeThisShift = 0;
        totalOnDutyNotDrivingInShift = 0;
        shiftStartTime = startTimeToShow;
        shiftAdverseDriving = 0;

        isTwoPeriodSleeperBerth = false;

        isTodayEntry = false;

        rest_time_extend_shift = 0;

        // two_period_sleeper is the first qualifying sleeper period found walking back (the later
        // one in time), two_period_sleeper_extend the sleeper time in the run being read, and
        // two_period_sleeper_first_log the on-duty entry that follows that run in time.
        LogEntry two_period_sleeper_first_log = null;
        long two_period_sleeper = 0;
        long two_period_sleeper_extend = 0;
        long accu_sleeper_berth = 0;
        long accu_off_duty = 0;

        for (LogEntry entry : driverLogs) {
            if (entry.isDeleted())
                continue;

            // Later entries are skipped; with the cursor moving to each entry's start, this
            // assumes the list is ordered newest first.
            if (entry.getTime() > startTimeToShow) {
                continue;
            }

            // Records the newest intermediate-log entry, only while none is recorded yet.
            if (entry.isForIntermediateLog() && lastIntermediateLog == 0) {
                lastIntermediateLog = entry.getTime();
            }

            if (!entry.isDriverState()) {
                continue;
            }

            // Flags driver-state entries stamped today whose HOS status is 3.
            if (entry.getTime() > start_of_today && entry.getHosStatus() == 3)
                hasEditRequest = true;

            long start_time = entry.getTime() / 1000;
            long span = update_time - start_time;

            // A non-resting entry closes the rest run just read. Example, assuming both periods
            // exceed MIN_ACCU_SB: walking back over drive D0, sleeper 3 h, drive D1, sleeper 7 h,
            // drive D2, at D1 the 3 h becomes two_period_sleeper; at D2 extend holds 7 h, the sum
            // reaches 10 h, so the shift starts at D1 and the 3 h is taken off elapsed shift time
            // through rest_time_extend_shift.
            if (!entry.isResting()) {

                if (two_period_sleeper == 0 && two_period_sleeper_extend >= MIN_ACCU_SB) {
                    two_period_sleeper = two_period_sleeper_extend;
                    two_period_sleeper_extend = accu_sleeper_berth;
                } else if (two_period_sleeper_extend < MIN_ACCU_SB) {
                    two_period_sleeper_extend = accu_sleeper_berth;
                }

                if ((two_period_sleeper + two_period_sleeper_extend) >= getTwoPeriodResetTimeSec()) {
                    rest_time_extend_shift = two_period_sleeper;
                    shiftStartTime = two_period_sleeper_first_log.getTime();
                    isTwoPeriodSleeperBerth = true;
                    break;
                } else if (two_period_sleeper_extend > 0) {
                    two_period_sleeper = Math.max(two_period_sleeper_extend, two_period_sleeper);
                    two_period_sleeper_extend = 0;
                }

                // Each on-duty entry starts a fresh off-duty run.
                accu_off_duty = 0;
                accu_sleeper_berth = two_period_sleeper_extend;
                two_period_sleeper_first_log = entry;
                two_period_sleeper_extend = 0;
            }


            if (entry.isDrivingNow()) {
                shiftStartTime = entry.getTime();
                totalDrivingInShift += span;
                totalOnDutyInShift += span;

                // Adverse driving counts in the shift totals and also in shiftAdverseDriving.
                if (entry.getEntryType().id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
                    shiftAdverseDriving += span;
                }
                accu_off_duty = 0;

            } else if (entry.isOnDutyNonDriverState()) {
                shiftStartTime = entry.getTime();
                totalOnDutyInShift += span;
                totalOnDutyNotDrivingInShift += span;
                accu_off_duty = 0;
            } else if (entry.isResting()) {

                isTodayEntry = entry.getTime() >= start_of_today;

                accu_off_duty += span;
                if (entry.getEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH) {
                    two_period_sleeper_extend += span;
                }
            }

            // Consecutive rests reaching 8 hours end the walk, and the shift starts when that rest
            // ended: the oldest rest's start plus the run's length. Example: a 4 h rest read first
            // and a 5 h rest before it give 9 h, so the shift begins 9 h after the 5 h rest
            // started.
            if (accu_off_duty >= getShiftResetTimeSec()) {
                shiftStartTime = (start_time + accu_off_duty) * 1000;
                break;
            }

            // Moves the cursor to this entry's start so the next, older entry is charged only up
            // to here.
            update_time = start_time;
        }
    }

    //This method called to calculate for current day
    @Override
    public void calculateDroveTodayTimers() {

        // Sessions are rebuilt each call; the newest is added first and older ones are inserted at
        // index 0, so the list ends up oldest first.
        truckSessionsList.clear();
        adverseDrivingDone = false;

        TruckSession currentTruckSession = new TruckSession();
        truckSessionsList.add(currentTruckSession);

        long update_time = (startTimeToShow + 1) / 1000;

        todayOnDuty = 0;
        todayOnDutyNotDriving = 0;

        todayDriving = 0;
        todayOffDuty = 0;
        todaySleeperBerth = 0;
        todayIsDeferralOne = true;
        todayShortBreaks = 0;
        todayAdverseDriving = 0;
        todaySleeperBerth = 0;

        isDriverConfirmSecondDeferralDay = false;

        todayOffDutyOnly = 0;

        totalAdverseDrivingInShift = 0;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTime(new Date(startTimeToShow));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        // Seconds from the cut-off to the end of its day; a cut-off at 18:00:00 gives 21600.
        dailyTimeLeft = (calendar.getTimeInMillis() + 1) / 1000 - update_time;

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start_of_today_millis = calendar.getTimeInMillis();
        dailyStartTime = start_of_today_millis;

        offDutyWaitingTimeSec = 0;
        offDutyAccidentTimeSec = 0;
        offDutyMealTimeSec = 0;
        offDutyBreakTimeSec = 0;

        // Deferral flags are set before the loop and before the daily-limit getters read them;
        // setIsDeferralTwo also runs calculateYesterdayTimers.
        setDeferralDays();

        double maxOdometer = 0;
        long engineMinutesMax = 0;
        LogEntry currentLogInLog = null;
        long shortBreak = 0;
        long sinceLastDriveLog = 0;

        // Stays true until a driver-state entry that began before today has been charged, clipped
        // at midnight; after that the loop only looks for the login that opened the current
        // session and stops at the next entry once one is held.
        boolean drivingYesterdayAllowed = true;

        for (LogEntry entry : driverLogsLikedList) {

            if (entry.isDeleted())
                continue;

            if (entry.getTime() > startTimeToShow) {
                continue;
            }

            long start_time = entry.getTime() / 1000;
            boolean isToday = (start_time >= (start_of_today_millis / 1000));

            // Logins count only if today's, or if none is held yet, so the current session can
            // still be tied to an earlier login; a new login closes the held one into a session
            // when needToSaveLoginFirst returns true.
            if (entry.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id() && (isToday || currentLogInLog == null)) {
                if (currentLogInLog != null && needToSaveLoginFirst(currentLogInLog, entry)) {
                    fillTruckSession(currentTruckSession, currentLogInLog);
                    currentTruckSession = new TruckSession();
                    truckSessionsList.add(0, currentTruckSession);
                }

                currentLogInLog = entry;
            }

            if (drivingYesterdayAllowed) {
                // A DEFERRAL_TWO entry met here sets the confirmation and is not processed
                // further.
                if (entry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_TWO) {
                    isDriverConfirmSecondDeferralDay = true;
                    continue;
                }

                if (isToday) {
                    // Walking back, lastOdometer keeps today's highest reading while firstOdometer
                    // is overwritten by each older one, ending at the oldest reading today; engine
                    // minutes follow the same rule, with zero allowed.
                    if (entry.getOdometer() > 0) {
                        if (maxOdometer < entry.getOdometer()) {
                            maxOdometer = entry.getOdometer();
                            currentTruckSession.lastOdometer = (long) maxOdometer;
                        }
                        currentTruckSession.firstOdometer = (long) entry.getOdometer();
                    }


                    long min = entry.getEngineMin();
                    if (min >= 0) {
                        if (engineMinutesMax < min) {
                            engineMinutesMax = min;
                            currentTruckSession.lastEngineMinutes = engineMinutesMax;
                        }

                        currentTruckSession.firstEngineMinutes = min;
                    }

                }

                // The session takes the VID of the newest entry that has one.
                if (currentTruckSession.truckVID == null || currentTruckSession.truckVID.length() == 0) {
                    String _truckVID = entry.getVID();
                    if (_truckVID != null && _truckVID.length() > 0) {
                        currentTruckSession.truckVID = _truckVID;
                    }
                }

                // The "Manifest:" text is removed and the rest is used as both key and value, so a
                // repeated manifest is stored once.
                if (entry.getEntryType().id() == LogEntry.LogEntryType.ADD_MANIFEST.id()) {
                    if (isToday || currentLogInLog == null) {
                        if (entry.getOtherInfo() != null && entry.getOtherInfo().startsWith("Manifest:")) {
                            String key = entry.getOtherInfo().replace("Manifest:", "");
                            currentTruckSession.manifestList.put(key, key);
                        }
                    }
                }

                // A truck switch fills the current session from the switch entry and opens a new,
                // older one, restarting the odometer and engine-minute maxima and the login
                // search.
                if (entry.getEntryType().id() == LogEntry.LogEntryType.SWITCH_TRUCK.id() && (isToday || currentLogInLog == null)) {
                    if (currentLogInLog != null && needToSaveLoginFirst(currentLogInLog, entry)) {
                        fillTruckSession(currentTruckSession, currentLogInLog);
                        currentTruckSession = new TruckSession();
                        truckSessionsList.add(0, currentTruckSession);
                    }

                    fillTruckSession(currentTruckSession, entry);
                    currentTruckSession = new TruckSession();
                    truckSessionsList.add(0, currentTruckSession);
                    maxOdometer = 0;
                    engineMinutesMax = 0;
                    currentLogInLog = null;
                }

                if (entry.isDriverState()) {
                    if (entry.getEntryType().id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
                        // Taken before the clip below, so an adverse-driving entry that began
                        // yesterday counts its whole span up to the cursor.
                        totalAdverseDrivingInShift += update_time - start_time;
                        adverseDrivingDone = true;
                    }

                    // Entries that began before midnight are charged only their part within today.
                    if (entry.getTime() < start_of_today_millis) {
                        start_time = start_of_today_millis / 1000;
                    }

                    long span = update_time - start_time;

                    if (entry.getEntryType().isOnDutyState()) {
                        todayOnDuty += span;

                        if (entry.isDrivingNow()) {
                            todayDriving += span;
                            if (entry.getEntryType().id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
                                todayAdverseDriving += span;
                            }
                        } else {
                            todayOnDutyNotDriving += span;
                        }
                    }

                    if (entry.isResting()) {
                        // A rest that has lasted 8 hours, or runs past this span, adds only its
                        // part beyond 8 hours, and only when this span exceeds the minimum break;
                        // shorter rests count in full. Example: a 10-hour sleeper today, if
                        // getLengthSec gives 10 h, adds 2 h.
                        long entryLength = LogEntryLinkedList.getLengthSec(entry, System.currentTimeMillis());

                        if (update_time - entry.getTime() / 1000 >= getShiftResetTimeSec() || entryLength > span) {
                            long breaktime = Math.max(entryLength - getShiftResetTimeSec(), 0);

                            if (entryLength > getShiftResetTimeSec() && span > getMinBreakRestTimeSec()) {
                                shortBreak += Math.min(breaktime, span);
                            }
                        } else {
                            shortBreak += span;
                        }

                        sinceLastDriveLog += span;

                        // When the rest run ends, its short-break sum and its total each count
                        // only if they reach getMinBreakRestTimeSec, so a 20-minute stop adds
                        // nothing to todayShortBreaks or todayOffDuty.
                        if (entry.getNextDriverState() == null || !entry.getNextDriverState().isResting()) {

                            if (shortBreak >= getMinBreakRestTimeSec()) {
                                todayShortBreaks += shortBreak;
                            }

                            if (sinceLastDriveLog >= getMinBreakRestTimeSec()) {
                                todayOffDuty += sinceLastDriveLog;
                            }

                            sinceLastDriveLog = 0;
                            shortBreak = 0;
                        }

                        if (entry.getEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH) {
                            todaySleeperBerth += span;
                        }


                        // Only off-duty and personal use are split by reason; isTakenBreakToday
                        // needs a single "Break" entry of at least the minimum break.
                        if (entry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY || entry.getEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE) {
                            todayOffDutyOnly += span;
                            if (entry.isOffDutyReason("Break")) {
                                offDutyBreakTimeSec += span;
                                if (span >= getMinBreakRestTimeSec())
                                    isTakenBreakToday = true;
                            } else if (entry.isOffDutyReason("Meal")) {
                                offDutyMealTimeSec += span;
                            } else if (entry.isOffDutyReason("Accident"))
                                offDutyAccidentTimeSec += span;
                            else if (entry.isOffDutyReason("Waiting time"))
                                offDutyWaitingTimeSec += span;
                        }

                    }

                    if (!isToday) {
                        drivingYesterdayAllowed = false;
                    }

                    // Only driver-state entries move the cursor, so other entry kinds between them
                    // do not split spans.
                    update_time = start_time;
                }
            } else {
                // Past today, the loop continues only until a login is held.
                if (currentLogInLog != null) {
                    break;
                }
            }
        }


        // The oldest open session is filled from its login.
        if (currentLogInLog != null) {
            fillTruckSession(currentTruckSession, currentLogInLog);
        }

        // Yesterday's totals are recomputed after today's pass.
        calculateYesterdayTimers();

    }

    @Override
    public boolean isDriverConfirmSecondDeferralDay() {
        return isDriverConfirmSecondDeferralDay;
    }

    /**
     * Repeats today's walk for the day before: yesterday's on-duty, driving, short breaks and
     * off-duty, with the same minimum-break and 8-hour rules. Its end point is the last
     * millisecond of the previous day when getCustomTime is set, else timeOfBackDay(startBackDay +
     * 1).
     */
    public void calculateYesterdayTimers() {

        yesterdayStartTimeToShow = getCustomTime() > 0 ? toStartDay(startTimeToShow) - 1 : timeOfBackDay(startBackDay + 1);

        long update_time = (yesterdayStartTimeToShow + 1) / 1000;

        yesterdayOnDuty = 0;
        yesterdayOnDutyNotDriving = 0;

        yesterdayDriving = 0;
        yesterdayOffDuty = 0;

        yesterdayShortBreaks = 0;
        isYesterdayNeedShortBreaks = false;


        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTime(new Date(yesterdayStartTimeToShow));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        long end_of_yesterday = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long start_of_yesterday_millis = calendar.getTimeInMillis();
        yesterdayStartTime = start_of_yesterday_millis;

        LogEntry currentLogInLog = null;
        long shortBreak = 0;
        long sinceLastDriveLog = 0;

        boolean drivingPreviousDayAllowed = true;

        for (LogEntry entry : driverLogs) {


            if (entry.isDeleted())
                continue;

            if (entry.getTime() > yesterdayStartTimeToShow) {
                continue;
            }

            long start_time = entry.getTime() / 1000;
            boolean isYesterday = (start_time >= (start_of_yesterday_millis / 1000));

            if (entry.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id() && (isYesterday || currentLogInLog == null)) {
                if (currentLogInLog != null) {
                    needToSaveLoginFirst(currentLogInLog, entry);
                }

                currentLogInLog = entry;
            }

            if (drivingPreviousDayAllowed) {
                if (!entry.isDriverState())
                    continue;

                // isYesterdayNeedShortBreaks marks that a driver-state entry reached back past
                // yesterday's midnight.
                if (entry.getTime() < start_of_yesterday_millis) {
                    start_time = start_of_yesterday_millis / 1000;
                    isYesterdayNeedShortBreaks = true;
                }

                long span = update_time - start_time;

                if (entry.getEntryType().isOnDutyState()) {
                    yesterdayOnDuty += span;

                    if (entry.isDrivingNow()) {
                        yesterdayDriving += span;
                    } else {
                        yesterdayOnDutyNotDriving += span;
                    }
                }

                if (entry.isResting()) {
                    // Length is measured to the end of yesterday rather than the current clock,
                    // and unlike today's pass the excess over 8 hours must itself reach the
                    // minimum break: an 8 h 45 m rest adds 45 min, an 8 h 20 m rest adds nothing.
                    long entryLength = LogEntryLinkedList.getLengthSec(entry, end_of_yesterday);

                    if (update_time - entry.getTime() / 1000 >= getShiftResetTimeSec() || entryLength > span) {
                        long breaktime = entryLength - getShiftResetTimeSec();

                        if (entryLength > getShiftResetTimeSec() && breaktime >= getMinBreakRestTimeSec()) {
                            shortBreak += Math.min(breaktime, span);
                        }
                    } else {
                        shortBreak += span;
                    }

                    sinceLastDriveLog += span;

                    if (entry.getNextDriverState() == null || !entry.getNextDriverState().isResting()) {

                        if (shortBreak >= getMinBreakRestTimeSec()) {
                            yesterdayShortBreaks += shortBreak;
                        }

                        if (sinceLastDriveLog >= getMinBreakRestTimeSec()) {
                            yesterdayOffDuty += sinceLastDriveLog;
                        }

                        sinceLastDriveLog = 0;
                        shortBreak = 0;
                    }


                }

                if (!isYesterday) {
                    drivingPreviousDayAllowed = false;
                }

                update_time = start_time;

            } else {
                if (currentLogInLog != null) {
                    break;
                }
            }
        }


        System.out.println();

    }

    /**
     * Sums on-duty and driving in the cycle window and finds where the cycle started: at the
     * oldest on-duty entry read before an off-duty run reaching the cycle reset time (36 h or 72
     * h) or a cycle-switch entry. cycleStartTime is stored in seconds, while shiftStartTime is in
     * milliseconds.
     */
    @Override
    void calculateCycleTimers() {

        //We have to know totalOnDutyNonDrivingInCycle separately

        long numberOfDays = getCycleLenDays();

        lastCycleResetTime = 0;

        long update_time = (startTimeToShow + 1) / 1000;
        totalOnDutyInCycle = 0;
        totalOnDutyNonDrivingInCycle = 0;

        total70hAccumulatOnDutyInCycle = 0;

        totalDrivingInCycle = 0;
        cycleStartTime = 0;

        long off_duty_time = 0;
        boolean set_accumulate = false;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTime(new Date(startTimeToShow));
        // The window starts at midnight (length − 1) days before the cut-off's day, covering today
        // and the days before it: a short cycle read on a Wednesday starts at the previous
        // Thursday's midnight.
        calendar.add(Calendar.DAY_OF_MONTH, (int) (1 - numberOfDays));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start_of_iteration = calendar.getTimeInMillis() / 1000;
        long start_of_driving = 0;
        for (LogEntry entry : driverLogs) {

            if (entry.isDeleted())
                continue;

            if (entry.getTime() > startTimeToShow) {
                continue;
            }


            // A cycle switch after on-duty has been seen ends the walk, with the cycle starting at
            // the oldest on-duty entry read so far.
            if (start_of_driving > 0 && (entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1 || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2)) {
                cycleStartTime = start_of_driving;
                break;
            }


            if (!entry.isDriverState()) {
                continue;
            }

            long start_time = entry.getTime() / 1000;
            // Older entries are clipped to the window start; once the cursor reaches it, further
            // spans are zero, so the walk beyond the window only looks for a reset or a switch.
            if (start_time < start_of_iteration) {
                start_time = start_of_iteration;
            }


            if (entry.getEntryType().isOnDutyState()) {
                totalOnDutyInCycle += update_time - start_time;

                // After the first 24-hour off-duty run, older on-duty no longer adds to the
                // 70-hour count.
                if (set_accumulate == false) {
                    total70hAccumulatOnDutyInCycle += update_time - start_time;
                }


                if (entry.isDrivingNow()) {
                    totalDrivingInCycle += update_time - start_time;
                } else {
                    totalOnDutyNonDrivingInCycle += update_time - start_time;
                }
                start_of_driving = start_time;
                off_duty_time = 0;
            } else if (entry.isResting()) {

                off_duty_time += update_time - start_time;
                // The off-duty run restarts at each on-duty entry, so the 24-hour and reset tests
                // need consecutive rests.
                if (off_duty_time >= 60 * 60 * 24) {
                    set_accumulate = true;
                }

                if (off_duty_time >= getCycleResetTimeSec()) {
                    cycleStartTime = start_of_driving;
                    break;
                }
            }

            update_time = start_time;
        }


        //Canada rule
        if (cycleStartTime == 0) {


            // With no reset or switch found, the cycle starts at midnight, in the driver's zone,
            // of the day of the oldest on-duty entry read, kept in seconds.
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(tz);
            cal.setTimeInMillis(start_of_driving * 1000);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);


            cycleStartTime = cal.getTimeInMillis() / 1000;
        }


    }


    /**
     * Both flags are cleared first so a previous call's result cannot survive.
     */
    public void setDeferralDays() {
        todayIsDeferralOne = false;
        todayIsDeferralTwo = false;
        setIsDeferralOne();
        setIsDeferralTwo();
    }

    /**
     * Whatever the local names say, this scans the cut-off's own day for a DEFERRAL_ONE entry; the
     * early break relies on newest-first order.
     */
    private void setIsDeferralOne() {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTime(new Date(startTimeToShow));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long end_of_yesterday = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start_of_yesterday = calendar.getTimeInMillis();

        for (LogEntry entry : driverLogs) {
            if (entry.isDeleted())
                continue;

            if (entry.getTime() > end_of_yesterday)
                continue;

            if (entry.getTime() < start_of_yesterday)
                break;

            if (entry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_ONE) {
                todayIsDeferralOne = true;
                break;
            }
        }
    }

    /**
     * Scans the previous day; a DEFERRAL_ONE entry there makes today day two only if yesterday's
     * on-duty exceeded MAX_ON_DUTY_SEC, meaning the extension was used.
     */
    private void setIsDeferralTwo() {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTime(new Date(startTimeToShow));
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long end_of_yesterday = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start_of_yesterday = calendar.getTimeInMillis();

        // Run here because yesterdayOnDuty is read below.
        calculateYesterdayTimers();

        for (LogEntry entry : driverLogs) {
            if (entry.isDeleted())
                continue;

            if (entry.getTime() > end_of_yesterday)
                continue;

            if (entry.getTime() < start_of_yesterday)
                break;

            if (entry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_ONE) {
                if (yesterdayOnDuty > MAX_ON_DUTY_SEC) {
                    todayIsDeferralTwo = true;
                    break;
                }
            }
        }
    }


    /**
     * The newest qualifying entry at or before the cut-off decides: a CYCLE_RESET naming cycle "2"
     * or a SWITCH_TO_CYCLE_2 selects the long cycle, a CYCLE_RESET with any other value or a
     * SWITCH_TO_CYCLE_1 the short one; a CYCLE_RESET with no cycle is skipped, and with no match
     * useLongCyclePref is used.
     */
    public boolean loadCycleResetByDriver() {

        for (LogEntry entry : getDriverLogs()) {
            if (entry.isDeleted()) {
                continue;
            }

            if (entry.getTime() > startTimeToShow) {
                continue;
            }

            if (entry.getEntryType() == LogEntry.LogEntryType.CYCLE_RESET && entry.getCycle() != null) {
                return entry.getCycle().equalsIgnoreCase("2");
            }

            if (entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2) {
                return true;
            }
            if (entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1) {
                return false;
            }
        }

        return useLongCyclePref;
    }

    //---------------
    @Override
    public boolean haveToTakeShiftRest() {
        // A shift rest is due once driving, on-duty or elapsed shift time reaches its limit;
        // reaching it exactly counts.
        return getTotalDriveInShift() >= getMaxDriveInShift()
                || getTotalOnDutyInShift() >= getMaxOnDutyInShift()
                || getShiftTimePassedSec() >= getMaxShiftSec();
    }

    public boolean arrivedToDailyMax() {
        // Compared against the deferral-adjusted daily limits.
        return todayDriving >= getMaxDrivingInDay() || todayOnDuty >= getMaxOnDutyInDay();
    }

    @Override
    public long getTotalOnDutyInCycle() {
        // Must mirror the choice in getMaxCycleTimeSec so cap minus total gives the remainder
        // under the cap that binds.
        if (getIsLongCycle()) {
            long left = MAX_LONG_CYCLE_TIME_SEC - totalOnDutyInCycle;     //e.g 5:40
            long left70 = MAX_ON_DUTY_IN_LONG_CYCLE_TIME_SEC - total70hAccumulatOnDutyInCycle;   //e.g 20:00

            return (left70 >= left) ? totalOnDutyInCycle : total70hAccumulatOnDutyInCycle;

        }

        return totalOnDutyInCycle;
    }

    @Override
    public boolean getIsLongCycle() {
        return useLongCycleUser;
    }

    @Override
    public CalculateRules getCalculateRules() {
        return CalculateRules.CANADA;
    }

    public long getShiftAdverseDrivingSec() {
        // Returns two hours once today's adverse driving exceeds two hours, otherwise the shift's
        // adverse total; the result widens getMaxOnDutySec and must be zero for canDeferralToday.
        if (todayAdverseDriving > 60 * 60 * 2) {
            return 60 * 60 * 2;
        }

        return shiftAdverseDriving;
    }

    //--------- Shift
    @Override
    protected void calculateShiftTimesSecond() {
    }

    @Override
    public long getMaxShiftSec() {
        return MAX_SHIFT_SEC;
    }

    @Override
    public long getMaxOnDutySec() {
        return MAX_ON_DUTY_SEC + getShiftAdverseDrivingSec();
    }

    @Override
    public long getMaxOnDutyInShift() {
        return getMaxOnDutySec();
    }

    @Override
    public long getShiftResetTimeSec() {
        return SHIFT_RESET_TIME_SEC;
    }

    @Override
    public long getTotalOnDutyInShift() {
        return totalOnDutyInShift;

    }

    @Override
    public long getOnDutyInShiftTimeLeft() {
        return getMaxOnDutyInShift() - getShiftTimeUsed();
    }

    @Override
    public int getDeferralDay() {
        // Day one wins if both flags are set.
        if (todayIsDeferralOne) {
            return 1;
        }

        if (todayIsDeferralTwo) {
            return 2;
        }

        return 0;

    }

    public long getTodayAdverseDrivingSec() {
        return todayAdverseDriving >= 60 * 60 * 2 ? 60 * 60 * 2 : todayAdverseDriving;
    }

    //--------- Day
    @Override
    public long getMaxOnDutyInDay() {
        // Day one adds what is left of two hours after today's short breaks; day two removes
        // yesterday's on-duty beyond 14 hours, capped at two; otherwise adverse driving, capped at
        // two, extends the day. Example: day one with 45 min of breaks allows 15 h 15 m; day two
        // after 15 h 30 m yesterday allows 12 h 30 m.
        if (todayIsDeferralOne) {
            return MAX_ON_DUTY_IN_DAY + getDeferralTimeSecAvailableToday();
        }

        if (todayIsDeferralTwo) {
            return MAX_ON_DUTY_IN_DAY - getDeferralOnDutyTimeSecTakenYesterday();
        }

        return MAX_ON_DUTY_IN_DAY + getTodayAdverseDrivingSec();
    }

    @Override
    public long getMaxDrivingInDay() {
        if (todayIsDeferralOne) {
            return MAX_DRIVING_IN_DAY + getDeferralTimeSecAvailableToday();
        }

        if (todayIsDeferralTwo) {
            // Day two subtracts yesterday's driving beyond 13 hours, capped at two.
            return MAX_DRIVING_IN_DAY - getDeferralDriveTimeSecTakenYesterday();
        }

        return MAX_DRIVING_IN_DAY + getTodayAdverseDrivingSec();
    }

    @Override
    public long getMinOffDutyInDay() {
        // Mirrors the on-duty limits on the 10-hour minimum: day one with 45 min of breaks needs 8
        // h 45 m off duty, day two after 15 h 30 m on duty needs 11 h 30 m.
        if (todayIsDeferralOne) {
            return MIN_OFF_DUTY_IN_DAY - getDeferralTimeSecAvailableToday();
        }

        if (todayIsDeferralTwo) {
            return MIN_OFF_DUTY_IN_DAY + getDeferralOnDutyTimeSecTakenYesterday();
        }

        return MIN_OFF_DUTY_IN_DAY - getTodayAdverseDrivingSec();
    }


    @Override
    public boolean getBreakIsRequired() {
        // No break requirement under these rules.
        return false;
    }


    @Override
    public long getMinBreakRestTimeSec() {
        //30 min
        return BREAK_REST_TIME_SEC;
    }

    @Override
    public boolean canDeferralToday() {
        // Deferral needs an ordinary day with no shift or daily limit reached, no adverse-driving
        // extension and no split-sleeper shift.
        return !todayIsDeferralOne &&
                !todayIsDeferralTwo
                && !haveToTakeShiftRest()
                && !arrivedToDailyMax()
                && getShiftAdverseDrivingSec() == 0
                && !isTwoPeriodSleeperBerth();
    }

    /**
     * Two split sleeper periods must add to 10 hours to count as a shift reset.
     */
    public long getTwoPeriodResetTimeSec() {
        return 60 * 60 * 10;
    }

    @Override
    public boolean isTwoPeriodSleeperBerth() {
        return isTwoPeriodSleeperBerth;
    }

    @Override
    public boolean isSupport16hourException() {
        return false;
    }

    @Override
    public long getDeferralTimeSecCanTakeToday() {
        if (!canDeferralToday()) {
            return 0;
        }

        //Up to 2 hours minus the short breaks taken today
        long timeCanTake = 60 * 60 * 2 - todayShortBreaks;

        // Example: 50 minutes of short breaks leaves 1 h 10 m; two hours or more leaves 0.
        return timeCanTake >= 0 ? timeCanTake : 0;
    }

    @Override
    public long getDeferralTimeSecTakenToday() {
        // On-duty beyond 14 hours, clamped to 0–2 h: 15 h 10 m gives 1 h 10 m, 17 h gives 2 h.
        long timeTaken = (MAX_ON_DUTY_SEC - getTodayOnDuty()) * (-1);     // -2:40

        if (timeTaken <= 0) {
            timeTaken = 0;
        } else if (timeTaken > 2 * 60 * 60) {
            timeTaken = 2 * 60 * 60;
        }
        return timeTaken;
    }

    public long getDeferralTimeSecAvailableToday() {
        long deferralTaken;

        // Like getDeferralTimeSecCanTakeToday but without the canDeferralToday checks; never
        // negative because breaks are capped at two hours first.
        deferralTaken = Math.min(2 * 60 * 60, todayShortBreaks);
        return 2 * 60 * 60 - deferralTaken;
    }

    @Override
    public long getDeferralDriveTimeSecTakenYesterday() {
        if (todayIsDeferralTwo) {
            //deferralDay 2 : remove the driving extension from the yesterday
            long timeTaken = (MAX_DRIVING_SEC - yesterdayDriving) * (-1);

            // Only a positive excess counts; zero when yesterday stayed within the limit or today
            // is not day two.
            if (timeTaken > 0) {
                if (timeTaken > 2 * 60 * 60) {
                    timeTaken = 2 * 60 * 60;
                }

                return timeTaken;
            }
        }

        return 0;
    }

    @Override
    public long getDeferralOnDutyTimeSecTakenYesterday() {
        //deferralDay 2: remove the on-duty extension from the yesterday
        if (todayIsDeferralTwo) {
            long timeTaken = (MAX_ON_DUTY_SEC - yesterdayOnDuty) * (-1);

            if (timeTaken > 0) {
                if (timeTaken > 2 * 60 * 60) {
                    timeTaken = 2 * 60 * 60;
                }

                return timeTaken;
            }
        }

        return 0;
    }

    @Override
    public long getShiftTimePassedSec() {
        // Elapsed shift time excludes the later sleeper period of a split rest: 10 hours after the
        // shift start with a 3-hour counted period gives 7 hours. Both times are milliseconds
        // while rest_time_extend_shift is seconds.
        return (startTimeToShow - shiftStartTime) / 1000 - rest_time_extend_shift;
    }

    @Override
    public DrivingValues getDrivingBalanceValues() {
        long drivingInTheShift;
        long drivingInTheShiftMax;

        // Uses whichever shift limit leaves less: driving left or on-duty left.
        if (getDriveLeftInShift() < getMaxOnDutyInShift() - getTotalOnDutyInShift()) {
            drivingInTheShift = getTotalDriveInShift();
            drivingInTheShiftMax = getMaxDriveInShift();
        } else {
            drivingInTheShift = getTotalOnDutyInShift();
            drivingInTheShiftMax = getMaxOnDutyInShift();
        }


        long balanceShift = drivingInTheShiftMax - drivingInTheShift;
        // The 16-hour window can cut the shift balance further: with 3 h of driving left but 2 h
        // of window, the balance is 2 h.
        long timeLeftInTheShift = getMaxShiftSec() - getShiftTimePassedSec();

        if (timeLeftInTheShift < balanceShift) {
            balanceShift = timeLeftInTheShift;
        }


        long balanceDaily = getMaxDrivingInDay() - getTodayDriving();
        getTodayDriving();
        getMaxDrivingInDay();

        // The daily balance is the smaller of driving left and on-duty left today.
        if (getMaxOnDutyInDay() - getTodayOnDuty() < balanceDaily) {
            balanceDaily = getMaxOnDutyInDay() - getTodayOnDuty();
        }

        long cycleMax = getMaxCycleTimeSec();
        long cycleCurrent = getTotalOnDutyInCycle();   //70 hr issue

        long balanceCycle = cycleMax - cycleCurrent;

        // The result is the tightest of the cycle, daily and shift balances, e.g. 10 h, 4 h and 2
        // h give 2 h; the three parts are returned as well.
        long min = Math.min(balanceCycle, Math.min(balanceDaily, balanceShift));

        DrivingValues ret = new DrivingValues(min, cycleCurrent, cycleMax);

        ret.balanceDaily = balanceDaily;
        ret.balanceShift = balanceShift;
        ret.balanceCycle = balanceCycle;

        return ret;
    }

    public static String getRulesSummaryForSwitching() {
        // The figures are literal text and do not follow changes to the constants above.
        return "<b>Operating Zone: </b>Canada<br/><br/>" +
                "<b>---- Short Cycle (1) ----</b><br/>" +
                "<b>Max On-Duty: </b>70 hrs.<br/>" +
                "<br/>" +
                "<b>---- Long Cycle (2) ----</b><br/>" +
                "<b>Max On-Duty: </b>120 hrs.<br/>" +
                "<br/>" +
                "<b>---- Daily ----</b><br/>" +
                "<b>Max On-Duty: </b>" + "14 hrs.<br/>" +
                "<b>Max Driving: " + "</b>" + "13 hrs.<br/>" +
                "<br/>" +
                "<b>---- Work Shift ----</b><br/>" +
                "<b>Max On-Duty: </b>" + "14 hrs.<br/>" +
                "<b>Max Driving: " + "</b>" + "13 hrs.";
    }

}
