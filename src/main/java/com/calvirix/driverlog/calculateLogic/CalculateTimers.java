/*
 * Computes a driver's hours-of-service timers, diagnostic and malfunction states, submission
 * status and daily mileage from a list of log entries, as of a reference instant held in
 * startTimeToShow. calculateTimers stores the list and runs calculate, which first refreshes
 * startTimeToShow from customTime or startBackDay and then runs each pass in a fixed order. Each
 * pass writes its results into fields that the many getters read back. Most passes walk driverLogs
 * newest first, skipping entries after startTimeToShow and stopping at their own lower cut-off.
 * Subclasses supply the rule limits and the two shift passes through abstract methods, while the
 * static tz, set by every constructor, is shared by all instances and the static helpers.
 */
package com.calvirix.driverlog.calculateLogic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Concrete subclasses pick the rule set through getCalculateRules and supply the limits and shift
 * logic; the public limit fields below hold defaults in seconds that those subclasses can change.
 */
public abstract class CalculateTimers {

    /**
     * Compares the wall clock, not startTimeToShow, against NEW_USA_RULING_TIME, so viewing a past
     * day still follows whichever rule applies now.
     */
    public static boolean isNewUSRuling() {
        return System.currentTimeMillis() >= NEW_USA_RULING_TIME;
    }

    /**
     * Ordered name/value pair produced by breakToTokens; a list of these keeps token order and
     * repeated names, unlike the HashMap built by breakToMap.
     */
    public static class Tuple<X, Y> {
        public X name;
        public Y value;

        public Tuple(X x, Y y) {
            this.name = x;
            this.value = y;
        }
    }

    /**
     * Inner (non-static) class, so it needs an enclosing CalculateTimers instance; the constructor
     * sets only balance, driveTime and driveTimeMax, leaving the other longs at 0 and Message
     * null. The base getDrivingBalanceValues returns null rather than one of these.
     */
    public class DrivingValues {
        public long balance, driveTime, driveTimeMax, balanceCycle, balanceDaily, balanceShift;
        public String Message;

        public DrivingValues(long balance, long driveTime, long driveTimeMax) {
            this.balance = balance;
            this.driveTime = driveTime;
            this.driveTimeMax = driveTimeMax;
        }
    }

    /**
     * Result carrier for checkSubmissionForLog; checkSubmission copies its three values into the
     * instance fields.
     */
    public static class CheckSubmissionResult {
        public boolean isNeedSubmit;
        public boolean hasDataForCheckSubmit;
        public long lastTimeSubmitted;

        public CheckSubmissionResult(long lastTimeSubmitted, boolean isNeedSubmit, boolean hasDataForCheckSubmit) {
            this.lastTimeSubmitted = lastTimeSubmitted;
            this.isNeedSubmit = isNeedSubmit;
            this.hasDataForCheckSubmit = hasDataForCheckSubmit;
        }
    }

    protected List<LogEntry> shiftLog;


    public static String RESET_START_INFO_KEY = "TimeT";

    /**
     * Reference instant in milliseconds; any value above 0 makes timeOfBackDay return it and
     * ignore startBackDay, and 0 restores the end-of-day or current-time behaviour.
     */
    private long customTime;

    public long getCustomTime() {
        return customTime;
    }

    /**
     * Describes the log list by the driver id of its first entry and the entry count, or returns
     * an empty string when driverLogs is null or empty.
     */
    public String getDriverLogMetadata(){
        if(driverLogs!=null && driverLogs.size()>0){
            return String.format("DriverId:%s, Count:%s",driverLogs.get(0)._driver_id, driverLogs.size());
        }
        return "";
    }
    public void setCustomTime(long customTime) {
        this.customTime = customTime;
    }

    /**
     * Parses comma-separated name:value pairs into a map, trimming both parts. For example
     * "Tractor: 12, Manifest" gives Tractor=12 and Manifest with an empty value; a repeated name
     * keeps its last value.
     */
    public static HashMap<String, String> breakToMap(String tokensSt) {
        HashMap<String, String> map = new HashMap<>();
        if (tokensSt == null || tokensSt.length() == 0)
            return map;
        String[] tokens = tokensSt.split(",");
        for (String token : tokens) {
            // Only the text between the first and second colon is kept, so "Time: 10:30" stores
            // the value 10.
            String[] nv = token.trim().split(":");
            // A length of 0 comes from a token made only of colons, because split drops trailing
            // empty strings; such tokens are skipped.
            if (nv.length == 0)
                continue;
            if (nv.length == 1) {
                map.put(nv[0].trim(), "");
            }
            else {
                map.put(nv[0].trim(), nv[1].trim());
            }
        }
        return map;
    }

    /**
     * Written by calculateUnidentifiedTimers and read back through isUnidentifiedIndicator,
     * canClearUnidentifiedIndicator and getLastUnidentifiedLogType.
     */
    boolean unidentifiedIndicator, canClearUnidentifiedIndicator;
    LogEntry.LogEntryType lastUnidentifiedLogType;

    /**
     * Set for the duration of calculateTimers, so a call made while one is running returns at once
     * without recalculating.
     */
    private boolean isBusy = false;
    private ArrayList<String> shippingDocument;
    /**
     * Refreshed at the end of calculate; getLastTrack, getLastTrailer1, getLastTrailer2,
     * getLastCoDriver and getLastLogEntry dereference them directly, so those getters need
     * calculate to have run first.
     */
    private LoginInfo loginInfo, coDriverInfo;




    /**
     * Returns local midnight of the day lying day minus 1 days before startTimeToShow in tz. With
     * day = 1 it is the midnight of startTimeToShow's own day; with day = 7 it is the midnight six
     * days earlier, the start of a seven-day window that includes that day.
     */
    long getStartOfDayBefore(int day, long startTimeToShow) {
        Calendar calendarPrevCalcLen = Calendar.getInstance();
        calendarPrevCalcLen.setTimeZone(tz);
        // Steps back in fixed 24-hour blocks before the clock fields are zeroed, so only the
        // calendar day of the shifted instant matters.
        calendarPrevCalcLen.setTimeInMillis(startTimeToShow - ONE_DAYS__IN_MILLIS * (day - 1));
        calendarPrevCalcLen.set(Calendar.HOUR_OF_DAY, 0);
        calendarPrevCalcLen.set(Calendar.MINUTE, 0);
        calendarPrevCalcLen.set(Calendar.SECOND, 0);
        calendarPrevCalcLen.set(Calendar.MILLISECOND, 0);
        return calendarPrevCalcLen.getTimeInMillis();
    }

    /**
     * One period with a single tractor today, built by calculateDroveTodayTimers; fillTruckSession
     * copies login or switch details into it from that entry's otherInfo tokens.
     */
    public class TruckSession {
        public long time;
        public String tractor, trailer1, trailer2;
        public String coDriver, coDriverID;
        public String city, state;
        public String driveType, loginType, licenseExpire, serial, timeZone, version;
        public String vin;
        public String truckVID;
        public long engineHours = 0;


        public boolean isLogin;

        public long totalDistance = 0;

        public long firstEngineHours = 0;
        public long lastEngineHours = 0;

        /**
         * calculateDroveTodayTimers keeps lastOdometer at the highest reading seen and overwrites
         * firstOdometer with every reading, so under the newest-first walk firstOdometer ends at
         * the oldest reading of the session; the engine-minute pair below follows the same scheme.
         */
        public long firstOdometer = 0;
        public long lastOdometer = 0;

        public long firstEngineMinutes = 0;
        public long lastEngineMinutes = 0;

        /**
         * Keyed by the manifest text itself, so the same manifest added twice is stored once.
         */
        public HashMap < String, String > manifestList = new HashMap < > ();
    }


    /**
     * Each constant carries a lower-case display name that getCalculatorRuleName upper-cases.
     */
    public enum CalculateRules {
        US("us"),
        CANADA("canada"),
        US_TX("texas"),
        US_TX_OIL("texas oil"),
        US_CA("california"),
        CANADA_N60("canada n60"),
        US_OIL("us oil"),
        US_BUS("us bus"),
        US_OVERWEIGHT("us overweight"),
        MEXICO("mexico"),
        MEXICO_BUS("mexico_bus");
        String ruleName;

        private CalculateRules(String rule) {
            this.ruleName = rule;
        }

        public String getRuleName() {
            return ruleName;
        }
    }

    public boolean isIS_OIL() {
        return IS_OIL;
    }
    public boolean isIS_BUS() {
        return IS_BUS;
    }


    public boolean isBusy() {
        return isBusy;
    }

    /**
     * For example US_TX_OIL yields "TEXAS OIL" and MEXICO_BUS yields "MEXICO_BUS", since the
     * underscore is part of its stored name.
     */
    public String getCalculatorRuleName() {
        return getCalculateRules().ruleName.toUpperCase();
    }

    /**
     * Only the two Canada rule sets get their own label; every other rule set, Mexico included, is
     * shown as "US".
     */
    public String getCalculatorRuleNameForOfficerScreen() {
        if(getCalculateRules() == CalculateRules.CANADA || getCalculateRules() == CalculateRules.CANADA_N60){
            if(getCalculateRules() == CalculateRules.CANADA)
                return "Canada - South of 60";
            else
                return "Canada - North of 60";
        }else
            return "US";
    }






    public List<LogEntry> getDriverLogs() {
        return driverLogs;
    }


    public abstract CalculateRules getCalculateRules();


    public abstract boolean getBreakIsRequired();

    /**
     * Default false here and set by subclasses; IS_OIL also decides isSupportWaiting.
     */
    protected boolean IS_OIL = false;
    protected boolean IS_BUS = false;


    protected boolean IS_TEXAS = false;






    //DRIVE

    public boolean isSupportWaiting() {
        // Waiting-time support follows the oil flag rather than a separate setting.
        return IS_OIL;
    }


    // Driver's logs
    protected List<LogEntry> driverLogs = null;

    //TRACK SESSION
    protected boolean isShortHaul = false;
    /**
     * Set by loadHaulType from the newest login at or before startTimeToShow, or from the oldest
     * scanned entry when no login is found.
     */
    protected Rules.CargoType cargoType;
    protected boolean useLongCyclePref = true;
    protected boolean useLongCycleUser = true;
    /**
     * When true, getDriveLeftInShift and getMaxDriveInShift add the adverse-driving allowance
     * capped by getTotalAdverseDrivingInShift; it changes only through setAdverseDrivingDone.
     */
    protected boolean adverseDrivingDone = false;
    protected boolean needStateSubmitted = false;
    /**
     * Shared by checkSubmission and hasData: whichever ran last decides its value, and hasData
     * clears it before its own scan.
     */
    protected boolean hasDataForCheckSubmit = false;
    /**
     * calculateDiagnosticDurations resets this to false on every pass, so a value given to
     * setIs60DegNorth lasts only until the next calculate or getMissingRequiredData.
     */
    protected boolean is60DegNorth = false;

    public boolean isYesterdayNeedShortBreaks() {
        return isYesterdayNeedShortBreaks;
    }

    public long getYesterdayShortBreaksTaken() {
        return yesterdayShortBreaks;
    }

    public long getMinShortBreakInDay() {
        return MIN_SHORT_BREAKS_IN_DAY;
    }

    public int getMAX_SHORT_HAUL_DISTANCE() { return MAX_SHORT_HAUL_DISTANCE; }

    public long getYesterdayOffDuty() {
        return 0;
    }

    public long getMaxAdverseDrivingSec(){
        return DRIVING_ADVERSE_EXTRA_SEC;
    }

    /**
     * Caps the shift's adverse driving at DRIVING_ADVERSE_EXTRA_SEC; with the default 7200 seconds
     * a recorded 9000 returns 7200.
     */
    public long getTotalAdverseDrivingInShift(){
        return Math.min(totalAdverseDrivingInShift, DRIVING_ADVERSE_EXTRA_SEC);
    }

    public long getMaxPersonalUseInDay(){return MAX_PERSONAL_USE_IN_DAY;}

    public boolean isRulesMexico(){
        return getCalculateRules() == CalculateRules.MEXICO;
    }

    public boolean isRulesCanada(){
        return getCalculateRules() == CalculateRules.CANADA || getCalculateRules() == CalculateRules.CANADA_N60;
    }

    protected boolean isTakenBreakToday = false;
    protected boolean hasEditRequest = false;
    public boolean isTakenBreakToday() {
        return isTakenBreakToday;
    }
    protected long offDutyBreakTimeSec, offDutyMealTimeSec, offDutyAccidentTimeSec, offDutyWaitingTimeSec;
    public long getOffDutyBreakTimeSec()
    {
        return offDutyBreakTimeSec;
    }
    public long getOffDutyMealTimeSec()
    {
        return offDutyMealTimeSec;
    }
    public long getOffDutyAccidentTimeSec()
    {
        return offDutyAccidentTimeSec;
    }
    public long getOffDutyWaitingTimeSec()
    {
        return offDutyWaitingTimeSec;
    }


    public boolean isHasEditRequest() {
        return hasEditRequest;
    }

    public long getLastTimeDataTransferFailed() {
        return lastTimeDataTransferFailed;
    }

    /**
     * Packs the eleven flags last computed by calculateDiagnosticDurations into one int through
     * Flags.setFlag, so its result reflects the most recent calculate or getMissingRequiredData
     * call.
     */
    public int getDiagnosticAndMalfunctionFlags() {
        int flags = 0;
        flags = Flags.setFlag(flags, Flags.DIAG_POWER, isDiagPowerActive());
        flags = Flags.setFlag(flags, Flags.DIAG_ENGINE_SYNC, isDiagEngineSyncActive());
        flags = Flags.setFlag(flags, Flags.DIAG_MISSING_DATA, isDiagMissingDataActive());
        flags = Flags.setFlag(flags, Flags.DIAG_OTHER_POSITION, isDiagPositionActive());
        flags = Flags.setFlag(flags, Flags.DIAG_DATA_TRANSFER, isDiagDataTransferActive());
        flags = Flags.setFlag(flags, Flags.MALFUNCTION_POWER, isMalfunctionPowerActive());
        flags = Flags.setFlag(flags, Flags.MALFUNCTION_ENGINE_SYNC, isMalfunctionEngineSyncActive());
        flags = Flags.setFlag(flags, Flags.MALFUNCTION_TIMING, isMalfunctionTimeActive());
        flags = Flags.setFlag(flags, Flags.MALFUNCTION_POSITION, isMalfunctionPositionActive());
        flags = Flags.setFlag(flags, Flags.MALFUNCTION_DATA_RECORD, isMalfunctionDataRecordActive());
        flags = Flags.setFlag(flags, Flags.MALFUNCTION_DATA_TRANSFER, isMalfunctionDataTransferActive());
        return flags;
    }

    public boolean isHasUnidentifiedRecords() {
        return hasUnidentifiedRecords;
    }

    public abstract boolean canDeferralToday();
    public boolean isDriverConfirmSecondDeferralDay(){return false;}

    public abstract long getMinOffDutyInDay();

    public abstract long getMaxOnDutyInDay();


    public abstract long getMaxDrivingInDay();

    protected LogEntry firstLogin;

    protected boolean isTake16HourExceptionInCycle = false;
    public boolean isTake16HourExceptionInCycle() {
        return isTake16HourExceptionInCycle;
    }

    public boolean isSupport16hourException(){return true;}

    /**
     * Allowed only when the rule set supports the exception, the driver is not short haul, and
     * calculateCycleTimers found no exception entry in the last seven days.
     */
    public boolean getIsAllowRequest16HourException(){
        return isSupport16hourException() && !isShortHaul && !isTake16HourExceptionInCycle();
    }

    public abstract boolean isDeferral();
    public boolean isTwoPeriodSleeperBerth(){return false;}

    public boolean haveToTakeShiftRest(){return false;}


    public int getDeferralDay(){ return 0;}
    public long getDeferralOnDutyTimeSecTakenYesterday(){ return 0;}
    public long getDeferralDriveTimeSecTakenYesterday(){ return 0;}

    public long getDeferralTimeSecTakenToday(){return 0;}

    public long getDeferralTimeSecCanTakeToday(){return 0;}

    public abstract boolean getIsLongCycle();
    public abstract long getCycleResetTimeSec();

    public abstract long getShiftResetTimeSec();
    public abstract long getMaxCycleTimeSec();

    public abstract long getMaxCycleTimeUISec();
    public abstract long getMaxDrivingSec();

    public long getMaxShiftSec(){return 60*60*1000;}


    public abstract long getMaxOnDutySec();
    public long getMIN_LONG_BREAK_FOR_SHIFT_RESET() { return 0;}
    public abstract long getCycleLenDays();

    public abstract long getCycleMaxHours();


    /**
     * Reads the manifests of the last login found by calculate; before calculate has run, or when
     * that login has none, a new empty list is returned.
     */
    public ArrayList < String > getShippingDocument() {
        if (loginInfo != null && loginInfo.getManifests() != null) {
            return loginInfo.getManifests();
        } else {
            return new ArrayList < String > ();
        }
    }

    public LoginInfo.Vehicle getLastTrack() {
        return loginInfo.getTractor();
    }

    public String getLastTrailer1() {
        return loginInfo.getTrailer1();
    }

    public String getLastTrailer2() {
        return loginInfo.getTrailer2();
    }

    public String getLastCoDriver() {
        return coDriverInfo.getCoDriver();
    }

    public LogEntry getLastLogEntry() {
        return loginInfo.lastEntry;
    }

    public boolean isUnidentifiedIndicator() {
        return unidentifiedIndicator;
    }
    /**
     * True when the indicator and the last unidentified diagnostic type disagree: the indicator is
     * on while the type is anything but DATA_DIAG_LOGGED (including null before
     * calculateUnidentifiedTimers has run), or the type is DATA_DIAG_LOGGED while the indicator is
     * off.
     */
    public boolean isNeedToChangeUnidentifiedIndicator() {
        if(getLastUnidentifiedLogType() != LogEntry.LogEntryType.DATA_DIAG_LOGGED && isUnidentifiedIndicator()){
            return true;
        }else if(getLastUnidentifiedLogType() == LogEntry.LogEntryType.DATA_DIAG_LOGGED && !isUnidentifiedIndicator()){
            return true;
        }else{
            return false;
        }
    }

    public LogEntry.LogEntryType getLastUnidentifiedLogType() {
        return lastUnidentifiedLogType;
    }

    public boolean canClearUnidentifiedIndicator() {
        return canClearUnidentifiedIndicator;
    }

    //DRIVE

    static SimpleDateFormat dateFormatUs = new SimpleDateFormat("MM/dd/yyyy hh:mm a");

    // RULE
    protected long startTimeToShow = 0;
    protected long yesterdayStartTimeToShow = 0;
    /**
     * In seconds; the length of the unbroken rest run ending at startTimeToShow, set by
     * calculateCurrentRestTimeSec.
     */
    protected long totalDriveRestTimeTillNow = 0;
    protected long totalBreakTimeFor8HourDriveSec = 0;

    /**
     * Before NEW_USA_RULING_TIME this returns the current rest run; from then on it returns
     * totalBreakTimeFor8HourDriveSec, which this class leaves for subclasses to update.
     */
    public long getTotalBreakTimeFor8HourDriveSec() {
        if (isNewUSRuling()) {
            return totalBreakTimeFor8HourDriveSec;
        }
        return getTotalDriveRestTimeTillNow();
    }

    /**
     * Millisecond time of the oldest state in the current rest run, or 0 when the newest driver
     * state is driving or on duty.
     */
    protected long restingSince = 0;
    protected long lastIntermediateLog = 0;

    // GET_SHIFT
    protected long shiftStartTime = 0;
    /**
     * Shift totals are filled by the subclass passes calculateShiftTimesFirst and
     * calculateShiftTimesSecond; shiftStartTime above is in milliseconds, as getShiftStartTimeSec
     * divides it by 1000.
     */
    protected boolean isTake16HourExceptionInShift = false;
    protected long totalDrivingInShift = 0;
    protected long totalOnDutyInShift = 0;
    protected long totalOnDutyNotDrivingInShift = 0;
    protected long total8HourDriveTimeThisShift = 0;
    protected long totalAdverseDrivingInShift = 0;

    /**
     * calculate runs First then Second, after rest time, cycle timers and haul type are ready and
     * before today's timers.
     */
    protected abstract void calculateShiftTimesFirst();

    protected abstract void calculateShiftTimesSecond();

    /**
     * Seconds subtracted from elapsed shift time in getShiftTimeUsed.
     */
    protected long rest_time_extend_shift = 0;

    public DrivingValues getDrivingBalanceValues() {
        return null;
    }

    // GET_DROVE_TODAY
    long dailyStartTime = 0;
    /**
     * Today's totals are in seconds, written by calculateDroveTodayTimers; dailyStartTime above
     * holds local midnight in milliseconds.
     */
    long todayOnDuty = 0;
    long todayOnDutyNotDriving = 0;
    long todayDriving = 0;
    long todayOffDuty = 0;
    long todayOffDutyOnly = 0;
    long todayShortBreaks = 0;
    long dailyTimeLeft = 0;
    long todaySleeperBerth = 0;


    // TRACKSESSION
    protected int startBackDay = 0;
    int numberOfTruckSessions = 0;

    // GET_CYCLE
    protected long cycleStartTime = 0;
    // GET_CYCLE_LATEST_RESET
    protected long lastCycleResetTime = 0;

    // GET_CYCLE_TIMES
    protected long totalDrivingInCycle = 0;
    protected long totalOnDutyInCycle = 0;
    protected long totalOnDutyNonDrivingInCycle = 0;

    boolean isYesterdayNeedShortBreaks = false;
    long yesterdayShortBreaks = 0;


    /**
     * Default limits in seconds, kept as public per-instance fields so a subclass can change them;
     * for example 11 * 60 * 60 = 39600.
     */
    public long MAX_DRIVING_SEC = 11 * 60 * 60;
    public long DRIVING_ADVERSE_EXTRA_SEC = 2 * 60 * 60;
    public long DRIVING_ADVERSE_EXTRA_FOR_BREAK_SEC = 0;
    public long MAX_ON_DUTY_SEC = 14 * 60 * 60;
    public long MAX_ON_DUTY_SEC_SHORT_HAUL = 12 * 60 * 60;
    public long SHIFT_RESET_TIME_SEC = 10 * 60 * 60;
    public int SHORT_CYCLE_LEN_DAYS = 7;
    public int LONG_CYCLE_LEN_DAYS = 8;
    /**
     * calculateCycleTimers reads this field directly, not getCycleResetTimeSec, to decide when a
     * rest resets the cycle.
     */
    public long CYCLE_RESET_TIME_SEC = 34 * 60 * 60;
    public long MAX_LONG_CYCLE_TIME_SEC = 70 * 60 * 60;
    public long MAX_SHORT_CYCLE_TIME_SEC = 60 * 60 * 60;
    public long MAX_DRIVING_NO_BREAK_SEC = 8 * 60 * 60;
    public long CYCLE_RESET_AFTER_PREV_SEC = 7 * 24 * 60 * 60;
    public boolean ACCUMULATE_ON_DUTY_TIME_FOR_REST_BREAK = true;
    public int MAX_SHORT_HAUL_DISTANCE = 150;
    public long MAX_DRIVING_IN_DAY = 13 * 60 * 60;
    public long MAX_ON_DUTY_IN_DAY = 14 * 60 * 60;
    public long MIN_OFF_DUTY_IN_DAY = 10 * 60 * 60;
    public long MIN_SHORT_BREAKS_IN_DAY = 2 * 60 * 60;
    public long MAX_PERSONAL_USE_IN_DAY = 1000000;

    protected long MIN_ACCU_SB = 2 * 60 * 60;

    /**
     * Can go negative once the cycle is overrun: with a 70-hour limit (252000 s) and 260000 s on
     * duty it returns -8000.
     */
    public long getCycleRemainingTimeSec() {
        return getMaxCycleTimeUISec() - getTotalOnDutyInCycle();
    }

    public abstract long getMaxDrivingNoBreakSec();
    public abstract long getCycleResetAfterPreviousTesetTimeSec();
    public abstract long getMaxDrivingInCycleTimeSec();

    public abstract long getMinBreakRestTimeSec();

    boolean malfunctionPowerActive = false;
    boolean diagPowerActive = false;
    /**
     * Accumulated in milliseconds by calculateDiagnosticDurations; the power total counts driving
     * time, while the engine-sync and position totals count elapsed time.
     */
    long totalDiagPowerAccumelativeTimeMs = 0;

    boolean malfunctionEngineSyncActive = false;
    boolean diagEngineSyncActive = false;


    long totalDiagEngineSyncAccumelativeTimeMs = 0;

    boolean malfunctionTimeActive = false;
    boolean malfunctionPositionActive = false;
    boolean diagPositionActive = false;

    long totalDiagPositionAccumelativeTimeMs = 0;
    boolean malfunctionDataRecordActive = false;
    boolean diagDataTransferActive = false;
    boolean malfunctionDataTransferActive = false;
    /**
     * Milliseconds; set to today's midnight when no submission is found today, as
     * checkSubmissionForLog starts from midnight.
     */
    long lastTimeSubmitted = 0;

    boolean diagnosticUnidentifiedActive = false;
    boolean diagMissingDataActive = false;
    /**
     * Only the 'S' malfunction and '4' diagnostic events set or clear this;
     * calculateDiagnosticDurations does not reset it first, so with no such event today it keeps
     * its earlier value.
     */
    long lastTimeDataTransferFailed = 0;

    boolean hasUnidentifiedRecords = false;

    /**
     * Per-truck mileage for today, rebuilt by calculateMilesToday; null until calculate has run,
     * and the mileage getters dereference it.
     */
    protected HashMap < String, VehicleInfo > vehicles;

    /**
     * Sets the static tz, so the last constructed instance decides the zone for all instances and
     * static helpers. startTimeToShow is computed here while customTime is still 0, and calculate
     * recomputes it on each run.
     */
    public CalculateTimers(List < LogEntry > logs, boolean useLongCycle, int startBackDay, TimeZone tz) {
        driverLogs = logs;
        useLongCyclePref = useLongCycle;
        this.startBackDay = startBackDay;
        this.tz = tz;
        truckSessionsList.clear();
        startTimeToShow = timeOfBackDay(startBackDay);
    }

    /**
     * The given list replaces driverLogs for this run and for later getter calls.
     */
    public void calculateTimers(List < LogEntry > logs) {
        if (isBusy)
            return;
        isBusy = true;
        driverLogs = logs;
        calculate();
        isBusy = false;
    }

    /**
     * Order matters: startTimeToShow is refreshed before any pass, the cycle timers and haul type
     * are ready before the subclass shift passes, and loginInfo and coDriverInfo are loaded last
     * from the same reference time.
     */
    protected void calculate() {
        startTimeToShow = timeOfBackDay(startBackDay);
        truckSessionsList.clear();
        firstLogin = getFirstLogin();
        calculateDiagnosticDurations();
        calculateCurrentRestTimeSec();
        calculateCycleTimers();
        loadHaulType();
        calculateShiftTimesFirst();
        calculateShiftTimesSecond();
        calculateDroveTodayTimers();

        checkSubmission();
        calculateMilesToday();


        loginInfo = LoginInfo.GetLastLoginInfo(driverLogs, startTimeToShow);
        coDriverInfo = LoginInfo.GetLastCoDriver(driverLogs, startTimeToShow);
    }

    /**
     * Overwrites the result on each LOGIN, so it returns the last login in list order (the oldest
     * under the newest-first ordering used elsewhere), including deleted entries and those after
     * startTimeToShow; null when there is none.
     */
    protected LogEntry getFirstLogin(){
        LogEntry result = null;
        for(LogEntry logEntry: driverLogs){
            if(logEntry.getEntryType() == LogEntry.LogEntryType.LOGIN){
                result = logEntry;
            }
        }

        return result;
    }

    /**
     * Walks newest first from startTimeToShow, assigning cargoType from each entry up to the first
     * LOGIN, which also decides isShortHaul. Without a LOGIN, isShortHaul keeps its previous
     * value; deleted entries are not skipped here.
     */
    protected void loadHaulType() {
        for (LogEntry logEntry: driverLogs) {
            if (logEntry.getTime() > startTimeToShow) {
                continue;
            }

            cargoType = Rules.CargoType.fromId(logEntry._cargo_type);

            if (logEntry.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id()) {
                String otherInfo = logEntry.getOtherInfo();

                // Short haul is recognised by the text appearing anywhere in the login's
                // otherInfo.
                isShortHaul = otherInfo != null && otherInfo.contains("Short Haul");
                break;
            }
        }
    }


    /**
     * Collects the manifests of ADD_MANIFEST entries newer than the latest login, truck switch or
     * trailer switch at or before startTimeToShow, plus that entry's own non-empty manifest, then
     * stops.
     */
    private void loadShippingDocument(){
        shippingDocument = new ArrayList < > ();

        for (LogEntry logEntry: driverLogs) {
            if(logEntry.isDeleted())
                continue;

            if (logEntry.getTime() > startTimeToShow) {
                continue;
            }


            if (logEntry.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id() ||
                    logEntry.getEntryType().id() == LogEntry.LogEntryType.SWITCH_TRUCK.id() ||
                    logEntry.getEntryType().id() == LogEntry.LogEntryType.SWITCH_TRAILER.id()) {
                String otherInfo = logEntry.getManifest();

                if (otherInfo != null && !otherInfo.isEmpty())
                {
                    shippingDocument.add(otherInfo);
                }
                break;
            }   else if (logEntry.getEntryType().id() == LogEntry.LogEntryType.ADD_MANIFEST.id()) {
                // ADD_MANIFEST values are added as returned, without the empty check applied to
                // the login entry.
                shippingDocument.add(logEntry.getManifest());
            }
        }
    }


    /**
     * Copies the shared result into the instance fields; under Mexico rules the fields keep their
     * earlier values.
     */
    void checkSubmission() {
        if (isRulesMexico()) {
            return;
        }

        CheckSubmissionResult submitResult = checkSubmissionForLog(driverLogs, startTimeToShow, null);
        needStateSubmitted = submitResult.isNeedSubmit;
        lastTimeSubmitted = submitResult.lastTimeSubmitted;
        hasDataForCheckSubmit = submitResult.hasDataForCheckSubmit;

    }

    /**
     * Scans today's entries, from local midnight up to startTimeToShow, newest first. A SUBMIT
     * newer than the best one so far becomes lastTimeSubmitted and clears the need unless a newer
     * entry already needed submitting; an entry needing submission that is newer than
     * lastTimeSubmitted sets the need. With no entries today the need stays true.
     */
    public static CheckSubmissionResult checkSubmissionForLog(List<LogEntry> driverLogs, long startTimeToShow, Date hiredOn) {
        if (hiredOn != null) {
            // A reference time before the hire date yields no need and no data.
            if (startTimeToShow < hiredOn.getTime()) {
                return new CheckSubmissionResult(0, false, false);
            }
        }

        Calendar timeCal = Calendar.getInstance(tz);
        timeCal.setTime(new Date(startTimeToShow));
        timeCal.set(Calendar.HOUR_OF_DAY, 0);
        timeCal.set(Calendar.MINUTE, 0);
        timeCal.set(Calendar.SECOND, 0);
        timeCal.set(Calendar.MILLISECOND, 0);
        long cycleStartTimeSec = timeCal.getTimeInMillis();
        boolean isNeedToSubmit = true;
        boolean hasDataForCheckSubmit = false;
        // Starting at midnight means only SUBMIT entries from today can move it.
        long lastTimeSubmitted = cycleStartTimeSec;
        boolean needsSubmit = false;

        for (LogEntry log : driverLogs) {
            if (log.isDeleted()) {
                continue;
            }

            if (log.getTime() > startTimeToShow) {
                continue;
            }

            if (log.getTime() < cycleStartTimeSec) {
                // older records exist, so there is data to check
                hasDataForCheckSubmit = true;
                break;
            }

            hasDataForCheckSubmit = true;

            // Trace: a SUBMIT at 10:00 seen before a needing entry from 09:00 sets
            // lastTimeSubmitted to 10:00 and clears the need, and the 09:00 entry is not newer so
            // it is ignored. Reversed, the needing 10:00 entry is seen first and the older SUBMIT
            // cannot clear it.
            if (log.getEntryType() == LogEntry.LogEntryType.SUBMIT) {
                if(log.getOrigTime()>lastTimeSubmitted) {
                    lastTimeSubmitted = log.getOrigTime();
                    if (!needsSubmit) {
                        isNeedToSubmit = false;
                    }
                }
            }

            {
                // Compares original times while the window uses getTime; because the SUBMIT test
                // runs first, a SUBMIT entry that also reports needing submission is compared with
                // its own time and not counted.
                if (log.isNeedToSubmit()){
                    if(log.getOrigTime() > lastTimeSubmitted){
                        needsSubmit = true;
                        isNeedToSubmit = true;
                    }
                }
            }
        }

        return new CheckSubmissionResult(lastTimeSubmitted, isNeedToSubmit, hasDataForCheckSubmit);
    }




    /**
     * Sums, in seconds, the driver states from startTimeToShow back to the newest driving or
     * on-duty state. Example: reference 12:00, off duty at 10:00, another off-duty state at 08:00
     * and driving at 06:00 give 7200 + 7200 = 14400, with restingSince at 08:00.
     */
    void calculateCurrentRestTimeSec() {
        // Adding 1 ms before dividing rounds a reference of hh:mm:59.999 up to the next whole
        // second, so a day ending at 23:59:59.999 counts up to midnight.
        long currentTimeSec = (startTimeToShow + 1) / 1000;

        totalDriveRestTimeTillNow = 0;
        restingSince = 0;


        for (LogEntry log : driverLogs) {
            if (log.isDeleted())
                continue;

            if (log.getTime() > startTimeToShow)
                continue;

            if (!log.isDriverState())
                continue;

            // Deleted entries, entries after the reference and non-state entries were skipped
            // above, so the run ends at the first driving or on-duty state.
            if (log.isDrivingNow() || log.isOnDutyNonDriverState())
                break;

            long nextTimeSec = log.getTime() / 1000;
            restingSince = log.getTime();
            totalDriveRestTimeTillNow += (currentTimeSec - nextTimeSec);

            currentTimeSec = nextTimeSec;

        }

    }

    /**
     * Looks back getCycleLenDays days to that day's midnight and reports whether any non-deleted
     * driver state lies between it and startTimeToShow; it overwrites hasDataForCheckSubmit as a
     * side effect.
     */
    public boolean hasData() {
        hasDataForCheckSubmit = false;

        Calendar timeCal = Calendar.getInstance(tz);
        timeCal.setTime(new Date(startTimeToShow));
        timeCal.add(Calendar.DAY_OF_MONTH, -(int) getCycleLenDays());
        timeCal.set(Calendar.HOUR_OF_DAY, 0);
        timeCal.set(Calendar.MINUTE, 0);
        timeCal.set(Calendar.SECOND, 0);
        timeCal.set(Calendar.MILLISECOND, 0);


        for (LogEntry log: driverLogs) {
            if (log.isDeleted())
                continue;

            if (log.getTime() > startTimeToShow)
                continue;

            if (log.getTime() < timeCal.getTimeInMillis())
                break;

            if (!log.isDriverState()) {
                continue;
            }

            hasDataForCheckSubmit = true;
            break;


        }
        return hasDataForCheckSubmit;
    }

    /**
     * Today's truck sessions, oldest first: calculateDroveTodayTimers walks newest first and
     * inserts each older session at index 0, so the session open at startTimeToShow stays last.
     */
    ArrayList < TruckSession > truckSessionsList = new ArrayList < > ();

    /**
     * Returns the newest power-up at or before time for the tractor, matched case-insensitively.
     * The local vehicles map shadows the field, which stays untouched.
     */
    public LogEntry getLastEngineOn(String tractor, long time){
        HashMap < String, VehicleInfo > vehicles = new HashMap < String, VehicleInfo > ();
        for (LogEntry logEntry: driverLogs) {
            if (logEntry.isDeleted())
                continue;

            if (logEntry.getTime() > time)
                continue;

            if (logEntry.getTruckId().equalsIgnoreCase(tractor))
            {
                if (logEntry.getEntryType() == LogEntry.LogEntryType.ENG_POWER_UP
                        || logEntry.getEntryType() == LogEntry.LogEntryType.ENG_POWER_UP_REDUCED_LOC)
                {
                    // The first match in list order is returned, which is the newest one under
                    // newest-first ordering.
                    return logEntry;
                }
            }
        }

        return null;
    }

    /**
     * Builds mileage and personal-use distance for lastEngineOn's truck from its entries between
     * the power-up, compared to the second, and time. Returns null when no entry of that truck
     * falls in that window, for example when lastEngineOn lies after time.
     */
    public VehicleInfo getMilesFromLastEngineOn(LogEntry lastEngineOn, long time) {
        Calendar timeCal = Calendar.getInstance(tz);
        timeCal.setTime(new Date(time));
        timeCal.set(Calendar.HOUR_OF_DAY, 0);
        timeCal.set(Calendar.MINUTE, 0);
        timeCal.set(Calendar.SECOND, 0);
        timeCal.set(Calendar.MILLISECOND, 0);
        long startTime = lastEngineOn.getTime();

        HashMap < String, VehicleInfo > vehicles = new HashMap < > ();


        for(LogEntry logEntry: driverLogs){
            if (logEntry.isDeleted())
                continue;

            if (logEntry.getTime() > time)
                continue;

            // Times are compared in whole seconds, so an entry in the same second as the power-up
            // but a few milliseconds earlier still counts.
            if (logEntry.getTime()/1000 < startTime/1000)
                break;

            if (logEntry.getTruckId().equals(lastEngineOn.getTruckId())) {
                if(!vehicles.containsKey(logEntry.getTruckId())) {
                    vehicles.put(logEntry.getTruckId(), new VehicleInfo());
                }
            }
        }

        for (String key: vehicles.keySet()) {
            VehicleInfo info = vehicles.get(key);

            for (LogEntry logEntry: driverLogs) {
                if (logEntry.isDeleted())
                    continue;

                if (logEntry.getTime() > time)
                    continue;

                if (!logEntry.getTruckId().equals(key))
                    continue;

                if (logEntry.getOdometer() == 0) {
                    continue;
                }

                if (logEntry.getTime()/1000 < startTime/1000)
                    break;

                // Newest-first walk: the first non-zero reading becomes endOdo and every later one
                // overwrites startOdo, leaving the oldest reading in the window.
                if (info.endOdo == 0) {
                    info.endOdo = logEntry.getOdometer();
                }
                else {
                    info.startOdo = logEntry.getOdometer();
                }
            }

            // A single reading sets startOdo equal to endOdo rather than leaving it 0.
            if (info.endOdo > 0 && info.startOdo == 0) {
                info.startOdo = info.endOdo;
            }
        }

        // Personal use is summed walking backwards: a CLEAR entry opens a stretch at its reading
        // and the next older AUTHORIZED_PERSONAL_USE closes it. Example: use starting at 1000 and
        // cleared at 1040 makes the CLEAR set 1040 and the start add 1040 - 1000 = 40.
        for (String key: vehicles.keySet()) {
            VehicleInfo info = vehicles.get(key);
            LogEntry latestPersonalLog = null;
            double startPersonalOdometer = 0;
            boolean personalUseCleared = false;
            for (LogEntry logEntry: driverLogs) {
                if (logEntry.isDeleted())
                    continue;

                if (logEntry.getTime() > time)
                    continue;

                if (!logEntry.getTruckId().equals(key))
                    continue;

                if(logEntry.getOdometer() == 0){
                    continue;
                }

                if (logEntry.getTime()/1000 < startTime/1000)
                    break;

                if (info.lastOdoPersonalUsed == 0) {
                    info.lastOdoPersonalUsed = logEntry.getOdometer();
                }

                // Before any CLEAR the stretch starts at the newest reading, so use still running
                // at the window's end counts up to it: newest 1100 and use begun at 1050 add 50.
                // After a stretch closes, start is 0 and the next reading restarts it the same
                // way.
                if (startPersonalOdometer == 0){
                    startPersonalOdometer = logEntry.getOdometer();
                }

                if(logEntry.getEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR){
                    startPersonalOdometer = logEntry.getOdometer();
                    personalUseCleared = true;
                }

                if(logEntry.getEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE){
                    double endPersonalOdometer = logEntry.getOdometer();


                    info.personalUsed += (startPersonalOdometer - endPersonalOdometer);
                    startPersonalOdometer = 0;
                    personalUseCleared = false;
                }

                latestPersonalLog = logEntry;
            }

            // A CLEAR with no older start in the window means use began before the window, so the
            // stretch is closed at the oldest reading scanned.
            if(personalUseCleared && startPersonalOdometer > 0){
                double endPersonalOdometer = latestPersonalLog.getOdometer();
                info.personalUsed += (startPersonalOdometer - endPersonalOdometer);
            }
        }

        return vehicles.get(lastEngineOn.getTruckId());
    }

    /**
     * Same three passes as getMilesFromLastEngineOn, but over every truck seen today from local
     * midnight up to startTimeToShow, with the results kept in vehicles.
     */
    void calculateMilesToday() {
        Calendar timeCal = Calendar.getInstance(tz);
        timeCal.setTime(new Date(startTimeToShow));
        timeCal.set(Calendar.HOUR_OF_DAY, 0);
        timeCal.set(Calendar.MINUTE, 0);
        timeCal.set(Calendar.SECOND, 0);
        timeCal.set(Calendar.MILLISECOND, 0);
        long startTime = timeCal.getTimeInMillis();

        vehicles = new HashMap < String, VehicleInfo > ();


        for(LogEntry logEntry: driverLogs){
            if (logEntry.isDeleted())
                continue;

            if (logEntry.getTime() > startTimeToShow)
                continue;

            if (logEntry.getTime()/1000 < startTime/1000)
                break;

            // Any non-deleted entry today registers its truck, even one without an odometer
            // reading, so a truck may appear with no readings at all.
            if(!vehicles.containsKey(logEntry.getTruckId())){
                vehicles.put(logEntry.getTruckId(), new VehicleInfo());
            }
        }

        for (String key: vehicles.keySet()) {
            VehicleInfo info = vehicles.get(key);

            for (LogEntry logEntry: driverLogs) {
                if (logEntry.isDeleted())
                    continue;

                if (logEntry.getTime() > startTimeToShow)
                    continue;

                if (!logEntry.getTruckId().equals(key))
                    continue;

                if(logEntry.getOdometer() == 0){
                    continue;
                }

                if (logEntry.getTime()/1000 < startTime/1000)
                    break;

                if (info.endOdo == 0) {
                    info.endOdo = logEntry.getOdometer();
                }
                else {
                    info.startOdo = logEntry.getOdometer();
                }


            }

            if (info.endOdo > 0 && info.startOdo == 0) {
                info.startOdo = info.endOdo;
            }
        }

        for (String key: vehicles.keySet()) {
            VehicleInfo info = vehicles.get(key);
            LogEntry latestPersonalLog = null;
            double startPersonalOdometer = 0;
            boolean personalUseCleared = false;
            for (LogEntry logEntry: driverLogs) {
                if (logEntry.isDeleted())
                    continue;

                if (logEntry.getTime() > startTimeToShow)
                    continue;

                if (!logEntry.getTruckId().equals(key))
                    continue;

                if(logEntry.getOdometer() == 0){
                    continue;
                }

                if (logEntry.getTime()/1000 < startTime/1000)
                    break;

                if (info.lastOdoPersonalUsed == 0) {
                    info.lastOdoPersonalUsed = logEntry.getOdometer();
                }

                if (startPersonalOdometer == 0){
                    startPersonalOdometer = logEntry.getOdometer();
                }

                if(logEntry.getEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR){
                    startPersonalOdometer = logEntry.getOdometer();
                    personalUseCleared = true;
                }

                if(logEntry.getEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE){
                    double endPersonalOdometer = logEntry.getOdometer();


                    info.personalUsed += (startPersonalOdometer - endPersonalOdometer);
                    startPersonalOdometer = 0;
                    personalUseCleared = false;
                }

                latestPersonalLog = logEntry;
            }

            if(personalUseCleared && startPersonalOdometer > 0){
                double endPersonalOdometer = latestPersonalLog.getOdometer();
                info.personalUsed += (startPersonalOdometer - endPersonalOdometer);
            }
            System.out.println();


        }
    }

    public HashMap<String, VehicleInfo> getVehiclesInfo(){
        return vehicles;
    }

    /**
     * Raises the cached end reading to endOdo when it is larger and keeps it, so later calls and
     * the totals see the higher value; an unknown truck gives 0.
     */
    public double getMilesToday(String truckNumber, double endOdo) {
        VehicleInfo info = vehicles.get(truckNumber);
        if (info == null)
            return 0;
        info.endOdo = endOdo > info.endOdo ? endOdo : info.endOdo;
        return info.getTotal();
    }

    public double getPersonalUseMilesToday(String truckNumber) {
        VehicleInfo info = vehicles.get(truckNumber);
        return info == null ? 0 :info.getPersonalUsed();
    }

    public double getTotalMilesToday() {
        double result = 0;
        for (VehicleInfo value : vehicles.values()) {
            result += value.getTotal();
        }

        return result;
    }

    /**
     * Like getTotalMilesToday() but first raises the named truck's end reading to endOdo, a change
     * that stays in the cached VehicleInfo.
     */
    public double getTotalMilesToday(String truckNumber, double endOdo) {
        double result = 0;
        for (String key : vehicles.keySet()) {
            if (key.equals(truckNumber)) {
                VehicleInfo info = vehicles.get(key);
                info.endOdo = endOdo > info.endOdo ? endOdo : info.endOdo;
                result += info.getTotal();
            }
            else {
                VehicleInfo info = vehicles.get(key);
                result += info.getTotal();
            }
        }


        return result;
    }

    public double getPersonalUseMilesToday() {
        double result = 0;
        for (VehicleInfo value : vehicles.values()) {
            result += value.getPersonalUsed();
        }

        return result;
    }

    /**
     * When the last entry is anything but AUTHORIZED_PERSONAL_USE the stored totals are returned.
     * Otherwise, for the last entry's truck and a positive endOdo, the open stretch from the
     * newest stored reading is added: stored 30, newest reading 1100 and endOdo 1120 give 30 + 20
     * = 50. With a null lastEntry this branch adds only the stored totals.
     */
    public double getPersonalUseTotalMilesToday(LogEntry lastEntry, double endOdo) {
        if(lastEntry != null && lastEntry._entryType != LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE ){
            return getPersonalUseMilesToday();
        }else{
            double result = 0;
            for (String key : vehicles.keySet()) {
                if (lastEntry != null && key.equals(lastEntry.getTruckId()) && endOdo > 0 ) {
                    result += vehicles.get(key).getPersonalUsed() + endOdo - vehicles.get(key).lastOdoPersonalUsed;
                }
                else {

                    result += vehicles.get(key).getPersonalUsed();
                }
            }


            return result;
        }

    }

    /**
     * Rebuilds today's totals, off-duty reason totals and truck sessions in one newest-first walk
     * from startTimeToShow. Each driver state lasts from its own time, clamped to local midnight,
     * until the next newer state or the reference. Once the first state from before today has been
     * counted, the walk goes on only until a login is known, so a session begun on an earlier day
     * still gets its login details.
     */
    public void calculateDroveTodayTimers() {
        truckSessionsList.clear();

        TruckSession prevSession = new TruckSession();
        truckSessionsList.add(prevSession);

        // Seconds; the end of the state being measured, moved back to each state's start as the
        // walk proceeds.
        long currentTimeSec = (startTimeToShow + 1) / 1000;


        todayOnDuty = 0L;
        todayOnDutyNotDriving = 0L;
        todayDriving = 0L;
        todayOffDuty = 0L;
        todayShortBreaks = 0L;
        todaySleeperBerth = 0L;
        todayOffDutyOnly = 0L;

        Calendar endCal = Calendar.getInstance(tz);
        endCal.setTime(new Date(startTimeToShow));
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 999);
        // Example: a reference of 18:30:00.000 gives next midnight minus 18:30:00, that is 19800
        // seconds; a past day's reference of 23:59:59.999 gives 0.
        this.dailyTimeLeft = ((endCal.getTimeInMillis() + 1) / 1000) - currentTimeSec; // time left until the end of the day

        Calendar timeCal = Calendar.getInstance(tz);
        timeCal.setTime(new Date(startTimeToShow));
        timeCal.set(Calendar.HOUR_OF_DAY, 0);
        timeCal.set(Calendar.MINUTE, 0);
        timeCal.set(Calendar.SECOND, 0);
        timeCal.set(Calendar.MILLISECOND, 0);
        // Comparisons divide by 1000 where seconds are needed.
        long dailyStartTimeMs = timeCal.getTimeInMillis();
        dailyStartTime = timeCal.getTimeInMillis();

        offDutyWaitingTimeSec = 0;
        offDutyAccidentTimeSec = 0;
        offDutyMealTimeSec = 0;
        offDutyBreakTimeSec = 0;

        isTakenBreakToday = false;

        {
            long prevEngineHours = 0;

            LogEntry prevLogin = null; ;
            double prevOdo = 0;
            // stays true until the first driver state from before today has been counted
            boolean isFirst = true;
            for (LogEntry log: driverLogs) {
                if (log.isDeleted())
                    continue;

                if (log.getTime() > startTimeToShow)
                    continue;

                // Compared in whole seconds, so an entry in the same second as midnight counts as
                // today.
                boolean isToday = log.getTime()/1000 >= dailyStartTimeMs / 1000;

                // Logins are handled before the isFirst check, so they are seen even after today's
                // states are done; older logins are taken only while none is known.
                if (log.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id()) {
                    if(isToday || prevLogin == null) {
                        if (prevLogin != null) {
                            // A login with a different tractor from the newer remembered one
                            // closes the current session with the newer login's details and opens
                            // an older session at index 0; the same tractor merges both logins
                            // into one session.
                            if (needToSaveLoginFirst(prevLogin, log) ){
                                fillTruckSession(prevSession, prevLogin);

                                prevSession = new TruckSession();
                                truckSessionsList.add(0, prevSession);
                            }
                        }

                        prevLogin = log;
                    }
                }

                // Past the first pre-today state only logins matter; the walk stops as soon as one
                // is known.
                if (!isFirst) {


                    if (prevLogin != null){
                        break;
                    }
                }
                else {
                    // Only today's entries with odometer flag 1 feed the session's odometer and
                    // engine-minute range.
                    if (isToday && log._odometer_flag == 1) {
                        if (log.getOdometer() > 0) {
                            if (prevOdo < log.getOdometer()) {
                                prevOdo = log.getOdometer();
                                prevSession.lastOdometer = (long)prevOdo;
                            }

                            prevSession.firstOdometer = (long)log.getOdometer();
                        }

                        // Values from 0 up count; negative engine minutes are ignored.
                        long version = log.getEngineMin();
                        if( version >= 0 ){
                            if (prevEngineHours < version) {
                                prevSession.lastEngineMinutes = version;
                                prevEngineHours = version;
                            }

                            prevSession.firstEngineMinutes = version;
                        }
                    }

                    // Keeps the first non-empty VID met, which is the newest one for the session.
                    if ((prevSession.truckVID == null) || prevSession.truckVID.length() == 0) {
                        String vin = log.getVID();
                        if (vin != null && vin.length() > 0) {
                            prevSession.truckVID = vin;

                        }
                    }



                    if(log.getEntryType().id() == LogEntry.LogEntryType.ADD_MANIFEST.id()){
                        if(isToday || prevLogin == null) {
                            String manifestData = log.getOtherInfo();

                            // Only manifests written with the "Manifest:" prefix are taken;
                            // replace removes every occurrence of that text, not only the leading
                            // one.
                            if (manifestData != null && manifestData.startsWith("Manifest:")) {
                                manifestData = manifestData.replace("Manifest:", "");
                                prevSession.manifestList.put(manifestData, manifestData);
                            }
                        }
                    }


                    // A truck switch ends the current session: a newer login with a different
                    // tractor is saved first, the switch entry then fills the session, and a new
                    // older session starts with fresh odometer, engine and login tracking.
                    if(log.getEntryType().id() == LogEntry.LogEntryType.SWITCH_TRUCK.id()){
                        if(isToday || prevLogin == null) {
                            {
                                if (prevLogin != null) {
                                    if (needToSaveLoginFirst(prevLogin, log) ) {
                                        fillTruckSession(prevSession, prevLogin);

                                        prevSession = new TruckSession();
                                        truckSessionsList.add(0, prevSession);
                                    }
                                }

                                fillTruckSession(prevSession, log);

                                prevSession = new TruckSession();
                                truckSessionsList.add(0, prevSession);

                                prevOdo = 0;
                                prevLogin = null;
                                prevEngineHours = 0;
                            }
                        }
                    }



                    if (!log.isDriverState()) { //do not calculate times for comments
                        continue;
                    }

                    long timeSec = log.getTime() / 1000;
                    // A state begun before today is counted only from midnight.
                    if (log.getTime() < dailyStartTimeMs)
                        timeSec = dailyStartTimeMs / 1000;

                    if (log.getEntryType().isOnDutyState()) {
                        todayOnDuty += currentTimeSec - timeSec;

                        if (log.isDrivingNow()) {
                            todayDriving += currentTimeSec - timeSec;
                        }
                        else {
                            todayOnDutyNotDriving += currentTimeSec - timeSec;
                        }
                    }
                    if (log.isResting()) {
                        long durationSec = currentTimeSec - timeSec;

                        // Both branches add to todayOffDuty; only rests of at least the minimum
                        // break and under the shift reset also count as short breaks. With a
                        // 1800-second minimum and a 36000-second reset, a 2-hour rest adds 7200 to
                        // both totals, while a 20-minute or 12-hour rest adds to todayOffDuty
                        // only.
                        if (durationSec >= getMinBreakRestTimeSec()) {
                            todayOffDuty += durationSec;
                            if (durationSec < getShiftResetTimeSec()) {
                                todayShortBreaks += durationSec;
                            }
                        }
                        else {
                            todayOffDuty += durationSec;
                        }

                        if (log.getEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH) {
                            todaySleeperBerth += durationSec;
                        }

                        if (log.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY) {
                            todayOffDutyOnly += durationSec;

                            // Only a break at least as long as getMinBreakRestTimeSec marks the
                            // break as taken today; shorter ones still add to offDutyBreakTimeSec.
                            if (log.isOffDutyReason("Break")) {
                                offDutyBreakTimeSec += durationSec;

                                if (durationSec >= getMinBreakRestTimeSec()) {
                                    isTakenBreakToday = true;
                                }
                            }
                            else if (log.isOffDutyReason("Meal"))
                            {
                                offDutyMealTimeSec += durationSec;
                            }
                            else if (log.isOffDutyReason("Accident"))
                            {
                                offDutyAccidentTimeSec += durationSec;
                            }
                            else if (log.isOffDutyReason("Waiting time"))
                            {
                                offDutyWaitingTimeSec += durationSec;
                            }
                        }
                    }

                    // After the first pre-today state is counted, later entries no longer add
                    // time.
                    if (!isToday)
                        isFirst = false;

                    currentTimeSec = timeSec;
                }
            }

            // The remembered login fills the session open at the oldest point of the walk.
            if (prevLogin != null) {
                fillTruckSession(prevSession, prevLogin);
            }
        }//vehicle list
    }


    /**
     * Uses the wall clock, not startTimeToShow. Today and each of the seven days before are summed
     * separately. An unidentified driving entry lasts until the next newer driver state, or until
     * the end of its day, or until now for today.
     */
    public void calculateUnidentifiedTimers(List < LogEntry > unidentifiedRecords) {
        // The indicator starts off and clearing starts allowed; only the day totals below change
        // them.
        this.unidentifiedIndicator = false;
        this.canClearUnidentifiedIndicator = true;
        LogEntry.LogEntryType lastEntry = LogEntry.LogEntryType.UNKNOWN;

        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long startTime = cal.getTimeInMillis();
        long endTime = cal.getTimeInMillis() + ONE_DAYS__IN_MILLIS;

        // Takes the type of the first unidentified-driver diagnostic in driverLogs, not in
        // unidentifiedRecords, that is not later than now, deleted entries included; UNKNOWN when
        // there is none.
        for (LogEntry log: driverLogs)
        {
            if (log.getTime() > System.currentTimeMillis()) {
                continue;
            }
            if (lastEntry == LogEntry.LogEntryType.UNKNOWN)
            {
                if (log.isUnidentifiedDriverDiagnostic())
                {
                    lastEntry = log.getEntryType();
                    break;
                }
            }
        }

        Calendar weekCal = Calendar.getInstance(tz);
        weekCal.setTimeInMillis(System.currentTimeMillis());
        weekCal.add(Calendar.DAY_OF_MONTH, -8);
        weekCal.set(Calendar.HOUR_OF_DAY, 0);
        weekCal.set(Calendar.MINUTE, 0);
        weekCal.set(Calendar.SECOND, 0);
        weekCal.set(Calendar.MILLISECOND, 0);
        long weekCalTime = weekCal.getTimeInMillis();

        // Today's newest driving run ends at now, since the window end lies in the future.
        long lastTimeMs = Math.min(endTime, System.currentTimeMillis());
        long unidentifiedToday = 0;
        boolean hasRecordsIn8Days = false;

        for (LogEntry log: unidentifiedRecords)
        {
            if (log.getTime() > endTime)
                continue;

            if (log.getTime() < startTime)
                continue;

            if (log.getTime() > weekCalTime) {
                hasRecordsIn8Days = true;
            }

            if (!log.isDriverState())
            {
                continue;
            }
            if (log.isDrivingNow())
            {
                // Each driving record lasts until the next newer driver state in the list.
                // Example: driving at 10:00 followed by an on-duty record at 10:40 counts 40
                // minutes, which reaches the 30-minute threshold.
                unidentifiedToday += lastTimeMs - log.getTime();
            }
            lastTimeMs = log.getTime();
        }
        if (unidentifiedToday >= 30 * 60 * 1000)
        {
            unidentifiedIndicator = true;
        }
        // Slots 0 to 6 hold the seven previous days in milliseconds; slot 7 stays 0 and today's
        // total is kept apart. A day is at most 86,400,000 ms, within int range.
        int[] unidentified1Days = new int[8];


        for (int i = 0; i < 7; i++)
        {
            // Recomputed from the wall clock each time so each day window starts at its own
            // midnight.
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.DAY_OF_MONTH, - (i + 1));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startTime = cal.getTimeInMillis();

            endTime = cal.getTimeInMillis() + ONE_DAYS__IN_MILLIS;
            // For a past day an open driving run ends at that day's end.
            lastTimeMs = endTime;



            for (LogEntry log: unidentifiedRecords)
            {
                if (log.getTime() > endTime)
                    continue;

                if (log.getTime() < startTime)
                    continue;

                if (log.getTime() > weekCalTime) {
                    hasRecordsIn8Days = true;
                }

                if (!log.isDriverState())
                {
                    continue;
                }

                if (log.isDrivingNow())
                {
                    unidentified1Days[i] += (int)(lastTimeMs - log.getTime());

                    if (unidentified1Days[i] >= 30 * 60 * 1000)
                    {
                        this.unidentifiedIndicator = true;
                    }

                }
                lastTimeMs = log.getTime();
            }
        }

        this.canClearUnidentifiedIndicator = true;
        // Only the seven previous days can block clearing, at 15 minutes each; today's total does
        // not enter the array.
        for (int i = 0; i < 8; i++)
        {
            if (unidentified1Days[i] >= 15 * 60 * 1000)
            {
                this.canClearUnidentifiedIndicator = false;
                break;
            }
        }

        // Set when any record, of any type, falls in today's window or one of the seven previous
        // days.
        hasUnidentifiedRecords = hasRecordsIn8Days;
        lastUnidentifiedLogType = lastEntry;

    }




    /**
     * Sums on-duty and driving seconds back from startTimeToShow over getCycleLenDays calendar
     * days. A run of non-on-duty states reaching CYCLE_RESET_TIME_SEC ends the walk and starts the
     * cycle where that rest ended. Example: reference Tuesday 12:00 with the driver off duty since
     * Sunday 00:00 gives 36 hours of rest, so the cycle starts at the reference and every total
     * stays 0.
     */
    void calculateCycleTimers() {
        long cycleLenDays = getCycleLenDays();

        lastCycleResetTime = 0;

        long currentTimeSec = (startTimeToShow + 1) / 1000;


        totalOnDutyInCycle = 0L;
        totalOnDutyNonDrivingInCycle = 0L;
        totalDrivingInCycle = 0L;
        cycleStartTime = 0;

        isTake16HourExceptionInCycle = false;

        Calendar timeCal = Calendar.getInstance(tz);
        timeCal.setTime(new Date(startTimeToShow));
        // For an 8-day cycle this moves back 7 days, so the window is those days plus the
        // reference day.
        timeCal.add(Calendar.DAY_OF_MONTH, (int)(1 - cycleLenDays));
        timeCal.set(Calendar.HOUR_OF_DAY, 0);
        timeCal.set(Calendar.MINUTE, 0);
        timeCal.set(Calendar.SECOND, 0);
        timeCal.set(Calendar.MILLISECOND, 0);
        long cycleStartTimeSec = timeCal.getTimeInMillis() / 1000;

        long prevOffDutyTimeSec = currentTimeSec;
        boolean isStop = false;
        long consDutyTimeSec = 0;

        for (LogEntry log: driverLogs) {
            if (log.isDeleted())
                continue;

            if (log.getTime() > startTimeToShow)
                continue;


            // Checked before the driver-state filter; only entries reached before the walk stops
            // are seen, and only those after the start of the seven-day window count.
            if(log.getEntryType() == LogEntry.LogEntryType.SIXTEEN_HOUR_EXCEPTION) {
                if (!isTake16HourExceptionInCycle && log.getTime() > getStartOfDayBefore(7, startTimeToShow)) {
                    isTake16HourExceptionInCycle = true;
                }
            }

            if (!log.isDriverState())
                continue;

            long timeSec = log.getTime() / 1000;
            if (timeSec < cycleStartTimeSec) {
                timeSec = cycleStartTimeSec;
                isStop = true;
            }

            // An on-duty state ends any rest run, so rests separated by work never add up toward a
            // reset; prevOffDutyTimeSec marks the start of the work after the rest, which is where
            // a reset found further back ends.
            if (log.getEntryType().isOnDutyState()) {
                prevOffDutyTimeSec = timeSec;
                consDutyTimeSec = 0;

                totalOnDutyInCycle += currentTimeSec - timeSec;
                if (log.isDrivingNow()) {
                    totalDrivingInCycle += currentTimeSec - timeSec;
                }
                else {
                    totalOnDutyNonDrivingInCycle += currentTimeSec - timeSec;
                }
            }
            else {
                consDutyTimeSec += currentTimeSec - timeSec;
                if (consDutyTimeSec >= CYCLE_RESET_TIME_SEC) {
                    // The rest that reaches the reset is not added to any total, and states before
                    // it are never scanned.
                    cycleStartTime = prevOffDutyTimeSec;
                    break;
                }
            }

            // A state clamped to the window start is the last one counted.
            if (isStop)
                break;

            currentTimeSec = timeSec;
        }

        // cycleStartTime is in seconds and never earlier than the window start; getCycleStartText
        // multiplies it by 1000.
        cycleStartTime = Math.max(cycleStartTime, cycleStartTimeSec);
    }


    /**
     * Recalculates diagnostics first, which also resets is60DegNorth. Returns null while the
     * missing-data diagnostic is active, otherwise the list that isMissingRequiredFiled fills from
     * today's entries, stopping at the first call that returns true.
     */
    public ArrayList<String> getMissingRequiredData(){
        calculateDiagnosticDurations();

        if(isDiagMissingDataActive()){
            return null;
        }else{
            ArrayList<String> result = new ArrayList<>();
            long dateCutOff = toStartDay(startTimeToShow);

            for (LogEntry log: driverLogs) {
                if (log.isDeleted())
                    continue;

                if (log.getTime() > startTimeToShow)
                    continue;

                if (log.getTime() < dateCutOff) {
                    break;
                }

                if(log.isMissingRequiredFiled(result))
                    break;
            }

            return result;
        }
    }



    /**
     * Walks today's entries newest first, so for each malfunction code and most diagnostic codes
     * the newest event decides: a newer cleared event marks the code found and hides older logged
     * ones. Example: a power malfunction cleared at 10:00 and logged at 08:00 stays inactive.
     */
    public void calculateDiagnosticDurations() {
        long day7Time = toStartDay(startTimeToShow);

        // only today's logs, from midnight on, are scanned
        is60DegNorth = false;


        malfunctionPowerActive = false;
        diagPowerActive = false;
        totalDiagPowerAccumelativeTimeMs = 0;
        malfunctionEngineSyncActive = false;
        diagEngineSyncActive = false;
        totalDiagEngineSyncAccumelativeTimeMs = 0;
        malfunctionTimeActive = false;
        diagMissingDataActive = false;
        malfunctionPositionActive = false;
        diagPositionActive = false;
        totalDiagPositionAccumelativeTimeMs = 0;
        malfunctionDataRecordActive = false;
        diagDataTransferActive = false;
        malfunctionDataTransferActive = false;
        diagnosticUnidentifiedActive = false;

        // End of the newest driving interval still to be measured, used to total driving time for
        // the power diagnostic.
        long lastTimeMs = startTimeToShow;

        // start of the running diagnostic period; 0 means finished
        long diagEngineSyncStart = startTimeToShow, diagPowerStart = startTimeToShow, diagPositionStart = startTimeToShow, diagDriverUnstart = startTimeToShow;
        long drivingTime = 0;

        boolean malfunctionPowerFound = false, diagPowerFound = false;  //malfunction Power
        boolean malfunctionEngineSyncFound = false, diagEngineSyncFound = false;   //malfunction ENG SYNC
        boolean malfunctionTimeFound = false; //malfunction TIME;
        boolean malfunctionPositionFound = false, diagPositionFound = false; //malfunction position
        boolean malfunctionDataRecordFound = false;
        boolean diagUnidentifiedFound = false;
        boolean transferMalfunctionSubmit = false;
        boolean transferCheckSubmit = false;
        boolean diagEmissionFailed = false;

        for (LogEntry log: driverLogs) {
            if (log.isDeleted())
                continue;

            if (log.getTime() > startTimeToShow)
                continue;

            if (log.getTime() < day7Time) {
                break;
            }

            // A driving state lasts until the next newer driver state, or until startTimeToShow
            // for the newest.
            if (log.isDriverState()) {
                if (log.isDrivingNow()) {
                    drivingTime += lastTimeMs - log.getTime();
                }

                lastTimeMs = log.getTime();
            }

            if(log.isMalfunctionDiag()) {
                ArrayList <Tuple<String, String> > tokens =  breakToTokens(log.getOtherInfo());
                if (tokens.size() == 0) {
                    continue;
                }
                // Only entries whose first token is Code count, and only the first character of
                // its value is used, so "Code: P" gives 'P'.
                if (tokens.get(0).name.compareToIgnoreCase("Code") != 0) {
                    continue;
                }
                String code =  tokens.get(0).value;
                if (code == null || code.length() == 0) {
                    continue;
                }
                char codeChar = code.charAt(0);


                if (log.getEntryType().id() == LogEntry.LogEntryType.MALFUNCTION_LOGGED.id()) {
                    if (codeChar == 'P' && !malfunctionPowerFound) {
                        malfunctionPowerActive = true;
                        malfunctionPowerFound = true;
                    }
                    if (codeChar == 'E' && !malfunctionEngineSyncFound) {
                        malfunctionEngineSyncActive = true;
                        malfunctionEngineSyncFound = true;
                    }
                    if (codeChar == 'T' && !malfunctionTimeFound) {
                        malfunctionTimeActive = true;
                        malfunctionTimeFound = true;
                    }

                    if (codeChar == 'L' && !malfunctionPositionFound) {
                        malfunctionPositionActive = true;
                        malfunctionPositionFound = true;
                    }
                    if (codeChar == 'R' && !malfunctionDataRecordFound) {
                        malfunctionDataRecordActive = true;
                        malfunctionDataRecordFound = true;
                    }

                    // A logged 'S' also records when the transfer failed.
                    if (codeChar == 'S' && !transferMalfunctionSubmit) {
                        malfunctionDataTransferActive = true;
                        lastTimeDataTransferFailed = log.getTime();
                        transferMalfunctionSubmit = true;
                    }
                }

                // Cleared events only mark the code found, so older logged events of that code are
                // ignored; clearing 'S' also resets the failure time and blocks older '4'
                // diagnostics.
                if (log.getEntryType().id() == LogEntry.LogEntryType.MALFUNCTION_CLEARED.id()) {
                    if (codeChar == 'P' && !malfunctionPowerFound) {
                        malfunctionPowerFound = true;
                    }
                    if (codeChar == 'E' && !malfunctionEngineSyncFound)
                        malfunctionEngineSyncFound = true;

                    if (codeChar == 'T' && !malfunctionTimeFound)
                        malfunctionTimeFound = true;

                    if (codeChar == 'L' && !malfunctionPositionFound)
                        malfunctionPositionFound = true;

                    if (codeChar == 'R' && !malfunctionDataRecordFound)
                        malfunctionDataRecordFound = true;

                    if (codeChar == 'S' && !transferMalfunctionSubmit) {
                        lastTimeDataTransferFailed = 0;
                        transferMalfunctionSubmit = true;
                        transferCheckSubmit = true;
                    }
                }


                if (log.getEntryType().id() == LogEntry.LogEntryType.DATA_DIAG_LOGGED.id()) {

                    // Diagnostic periods are paired backwards: the start holds the newer cleared
                    // time, or startTimeToShow while the period is still open, and a logged event
                    // adds the span and closes it with 0. A second logged event with no cleared
                    // event between is skipped.
                    if(codeChar == '1' && diagPowerStart > 0) {
                        if (!diagPowerFound) {
                            diagPowerActive = true;
                            diagPowerFound = true;
                        }
                        // Power adds the driving milliseconds since the newer clear instead of
                        // elapsed time.
                        totalDiagPowerAccumelativeTimeMs += drivingTime;
                        diagPowerStart = 0;
                    }

                    if (codeChar == '2' && diagEngineSyncStart > 0) {
                        if (!diagEngineSyncFound) {
                            diagEngineSyncActive = true;
                            diagEngineSyncFound = true;
                        }

                        // Example: cleared at 11:00 and logged at 10:30 adds 30 minutes; logged at
                        // 11:30 with no clear and a reference of 12:00 also adds 30 minutes.
                        totalDiagEngineSyncAccumelativeTimeMs += (diagEngineSyncStart - log.getTime());
                        diagEngineSyncStart = 0;
                    }

                    if ((codeChar == '7') && diagPositionStart > 0) {
                        if (!diagPositionFound) {
                            diagPositionActive = true;
                            diagPositionFound = true;
                        }

                        totalDiagPositionAccumelativeTimeMs += (diagPositionStart - log.getTime());
                        diagPositionStart = 0;
                    }

                    if ((codeChar == '5') && diagDriverUnstart > 0) {
                        if (!diagUnidentifiedFound) {
                            diagnosticUnidentifiedActive = true;
                            diagUnidentifiedFound = true;
                        }
                        diagDriverUnstart = 0;
                    }

                    // Any logged '3' today sets the missing-data flag, whether or not it was
                    // cleared later.
                    if ((codeChar == '3')) {
                        diagMissingDataActive = true;
                    }

                    // Only the newest '4' event decides, and a newer cleared 'S' malfunction
                    // suppresses it.
                    if ((codeChar == '4') && !diagEmissionFailed && !transferCheckSubmit) {
                        diagDataTransferActive = true;
                        lastTimeDataTransferFailed = log.getTime();
                        diagEmissionFailed = true;
                    }
                }

                if (log.getEntryType().id() == LogEntry.LogEntryType.DATA_DIAG_CLEARED.id()) {
                    if(codeChar == '1') {
                        if (!diagPowerFound) {
                            diagPowerFound = true;
                        }
                        // A clear restarts the period and resets driving time, so only driving
                        // between a logged event and its clear is added.
                        diagPowerStart = log.getTime();
                        drivingTime = 0;
                    }

                    if (codeChar == '2') {
                        if (!diagEngineSyncFound) {
                            diagEngineSyncFound = true;
                        }

                        diagEngineSyncStart = log.getTime();
                    }

                    if (codeChar == '7') {
                        if (!diagPositionFound) {
                            diagPositionFound = true;
                        }

                        diagPositionStart = log.getTime();
                    }

                    if (codeChar == '5') {
                        if (!diagUnidentifiedFound) {
                            diagUnidentifiedFound = true;
                        }

                        diagDriverUnstart = log.getTime();
                    }

                    if ((codeChar == '4') && !diagEmissionFailed) {
                        diagEmissionFailed = true;
                        lastTimeDataTransferFailed = 0;
                    }
                }
            }
        }
    }

    public long getShiftStartTime() {
        return shiftStartTime;
    }
    public long getShiftStartTimeSec() {
        return shiftStartTime / 1000;
    }

    public long getTotalDriveInShift() {
        return totalDrivingInShift;
    }
    /**
     * Example: an 11-hour limit of 39600 s, 36000 s driven and adverse driving done with 3600 s
     * used give 39600 - 36000 + 3600 = 7200.
     */
    public long getDriveLeftInShift() {
        return getMaxDrivingSec() - getTotalDriveInShift() + (adverseDrivingDone ? getTotalAdverseDrivingInShift() : 0);
    }
    public long getMaxDriveInShift() {
        return getMaxDrivingSec() + (adverseDrivingDone ? getTotalAdverseDrivingInShift() : 0);
    }

    public long getTotalOnDutyInShift() {
        return totalOnDutyInShift;
    }

    /**
     * Uses elapsed shift time less any rest extension, not on-duty time.
     */
    public long getOnDutyInShiftTimeLeft() {
        return getMaxOnDutyInShift() - getShiftTimeUsed();
    }

    public long getMaxOnDutyInShift() {
        return getMaxOnDutySec();
    }

    public long getTotal8HourDriveTimeThisShift() {
        return total8HourDriveTimeThisShift;
    }

    public long getTotalOnDutyNotDrivingInShift() {
        return totalOnDutyNotDrivingInShift;
    }

    /**
     * Example: a shift begun 6 hours before startTimeToShow with 7200 s of rest extension gives
     * 21600 - 7200 = 14400.
     */
    public long getShiftTimeUsed() {
        return (startTimeToShow - getShiftStartTime()) / 1000 - rest_time_extend_shift;
    }

    public long getShiftTimePassedSec() {
        return (startTimeToShow - shiftStartTime) / 1000; //in Seconds
    }
    /**
     * Recomputes the reference from startBackDay through timeOfBackDay, so customTime is honoured,
     * but for the current day the reference is now rather than the startTimeToShow of the last
     * calculate.
     */
    public String getShiftStartText() {
        getCycleLenDays();
        long startTimeToShow = timeOfBackDay(startBackDay);
        Long s = (startTimeToShow - getShiftStartTime()) / 1000;

        String res = "";

        // A shift starting within a second of the reference shows no text.
        if (s <= 1) {
            res = "";
        }
        else {
            long shiftStartTime = getShiftStartTime();
            Calendar endCal = Calendar.getInstance(tz);
            endCal.setTime(new Date(shiftStartTime));

            java.text.DateFormat formatter = SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT);
            formatter.setTimeZone(tz);

            // Example: a shift begun 16200 s ago ends with " (04:30h ago)" after the localized
            // short start time.
            res = formatter.format(endCal.getTime()) + "\n" + " (" + CalculateTimers.convertSecToString(s) + "h ago)";
        }


        return res;
    }


    /**
     * Seconds, unlike shiftStartTime.
     */
    public long getCycleStartTime() {
        return cycleStartTime;
    }
    public String getCycleStartText() {
        SimpleDateFormat dt = new SimpleDateFormat("dd MMM");
        dt.setTimeZone(tz);

        int cycleLen = (int) getCycleLenDays();
        long startTimeToShow = timeOfBackDay(startBackDay);
        Long s = getCycleStartTime() * 1000;

        // The day count is capped at the cycle length, so a start further back shows that many
        // days.
        int days = CalculateTimers.daysBetween(new Date(s), new Date(startTimeToShow), cycleLen, tz);
        String res = "";
        if (days == 0)
        {
            res = "Today";
        }
        else if (days == 1)
        {
            res = "Yesterday";
        } else {
            Calendar endCal = Calendar.getInstance(tz);
            endCal.setTimeInMillis(startTimeToShow);
            endCal.add(Calendar.DAY_OF_MONTH, -days);

            res = days + " days ago\n" + " (" + dt.format(endCal.getTime()) + ")";
        }

        return res;
    }

    public long getTotalDriveRestTimeTillNow() {
        return totalDriveRestTimeTillNow;
    }


    public long getTotalOnDutyInCycle() {
        return totalOnDutyInCycle;
    }

    public long getTotalOnDutyNonDrivingInCycle() {
        return totalOnDutyNonDrivingInCycle;
    }

    public long getTotalDrivingInCycle() {
        return totalDrivingInCycle;
    }

    public long getLastCycleResetTime() {
        return lastCycleResetTime;
    }

    public void setLastCycleResetTime(long lastCycleResetTime) {
        this.lastCycleResetTime = lastCycleResetTime;
    }

    public long getTodayStartTime() {
        return dailyStartTime;
    }
    public long getTodayStartTimeSec() {
        return dailyStartTime / 1000;
    }
    public long getTodayOnDuty() {
        return todayOnDuty;
    }

    public long getLastTimeSubmitted() {
        return lastTimeSubmitted;
    }

    public long getTodayOnDutyNotDriving() {
        return todayOnDutyNotDriving;
    }

    public long getTodayDriving() {
        return todayDriving;
    }

    public long getTodayOffDutyOnly() {
        return todayOffDutyOnly;
    }

    public long getTodaySleeperBerth() {
        return todaySleeperBerth;
    }

    public long getDailyTimeLeft() {
        return dailyTimeLeft;
    }

    public long getTodayShortBreaks() {
        return todayShortBreaks;
    }

    /**
     * Compares only the calendar date in tz with the wall-clock date moved back startBackDays
     * days.
     */
    public static boolean isToday(long time, TimeZone tz, int startBackDays) {
        Calendar today = Calendar.getInstance(tz);
        today.add(Calendar.DAY_OF_MONTH, startBackDays * (-1));

        Calendar entry = Calendar.getInstance(tz);
        entry.setTimeInMillis(time);

        return today.get(Calendar.YEAR) == entry.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == entry.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) == entry.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Uses the static tz, which stays null until an instance has been constructed.
     */
    public static long toStartDay(long time) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(new Date(time));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * A positive customTime wins; a positive backDay gives 23:59:59.999 of the day that many days
     * ago; 0 or a negative backDay gives the current time.
     */
    public long timeOfBackDay(int backDay) {
        if(customTime > 0){
            return customTime;
        }

        long result = 0;
        if (backDay > 0) {
            Calendar today = Calendar.getInstance(tz);
            today.setTime(new Date());
            today.add(Calendar.DAY_OF_MONTH, -backDay);
            today.set(Calendar.HOUR_OF_DAY, 23);
            today.set(Calendar.MINUTE, 59);
            today.set(Calendar.SECOND, 59);
            today.set(Calendar.MILLISECOND, 999);
            result = today.getTimeInMillis();
        }
        else {
            result = Calendar.getInstance(tz).getTimeInMillis();
        }

        return result;
    }


    public static String convertMillisecToDataTimeString(long miliSec) {
        dateFormatUs.setTimeZone(tz);
        Date date = new Date(miliSec);
        return dateFormatUs.format(date);
    }

    /**
     * Drops the sign and the leftover seconds: -3725 becomes "01:02". Hours are not capped, so
     * 360000 gives "100:00".
     */
    public static String convertSecToString(long secIn) {
        int absSec = (int) (secIn < 0 ? -secIn : secIn);
        int hours = absSec / (60 * 60);
        int rest = absSec - hours * 60 * 60;
        int minutes = rest / 60;

        String result = "";
        result += String.format("%02d:%02d", hours, minutes);

        return result;
    }

    /**
     * Same as convertSecToString without the hour padding: 3725 gives "1:02".
     */
    public static String convertSecToStringSingleHours(long secIn) {
        int absSec = (int) (secIn < 0 ? -secIn : secIn);
        int hours = absSec / (60 * 60);
        int rest = absSec - hours * 60 * 60;
        int minutes = rest / 60;

        String result = "";
        result += String.format("%01d:%02d", hours, minutes);

        return result;
    }


    /**
     * Decimal hours without sign: 5400 gives 1.5.
     */
    public static double convertSecToHoursDec(long secIn) {
        int absSec = (int) (secIn < 0 ? -secIn : secIn);
        int hours = absSec / (60 * 60);
        double rest = absSec % (60 * 60);

        return hours + rest / (60 * 60);
    }

    /**
     * Takes seconds and formats with the default locale's short date and time.
     */
    public static String getDateStrFromTimeSec(TimeZone tz, long entryTimeSec) {
        Calendar endCal = Calendar.getInstance(tz);
        endCal.setTime(new Date(entryTimeSec * 1000));

        java.text.DateFormat formatter = SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
        formatter.setTimeZone(tz);
        return formatter.format(endCal.getTime());
    }
    public static String getLongDateNoTimeStrFromTimeSec(TimeZone tz, long entryTimeSec) {
        Calendar endCal = Calendar.getInstance(tz);
        endCal.setTime(new Date(entryTimeSec * 1000));

        final SimpleDateFormat dt = new SimpleDateFormat ("dd MMM yyyy");

        dt.setTimeZone(tz);

        return dt .format(endCal.getTime());
    }

    public static Calendar getDatePart(Date date, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz); // get calendar instance
        cal.setTime(date); // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        cal.set(Calendar.MINUTE, 0); // set minute in hour
        cal.set(Calendar.SECOND, 0); // set second in minute
        cal.set(Calendar.MILLISECOND, 0); // set millisecond in second

        return cal; // return the date part
    }

    /**
     * Counts midnights stepped from the start day to the end day, capped at maxDaysToSearch; 0
     * when the start day is not before the end day. Example: Monday to Thursday with a cap of 8
     * gives 3.
     */
    public static int daysBetween(Date startDate, Date endDate, int maxDaysToSearch, TimeZone tz) {
        Calendar sDate = getDatePart(startDate, tz);
        Calendar eDate = getDatePart(endDate, tz);

        int daysBetween = 0;
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;

            // With a cap of 0 the first step already reaches it, so the result is 0.
            if (daysBetween >= maxDaysToSearch) {
                daysBetween = maxDaysToSearch;
                break;
            }
        }
        return daysBetween;
    }



    /**
     * Same parsing as breakToMap, but keeps every pair in order, including repeated names.
     */
    public static ArrayList <Tuple<String, String> > breakToTokens(String tokensSt) {
        ArrayList <Tuple<String, String> > list = new ArrayList<>();

        if (tokensSt == null || tokensSt.length() == 0)
            return list;
        String[] tokens = tokensSt.split(",");
        for (String token : tokens) {
            String[] nv = token.trim().split(":");
            if (nv.length == 0)
                continue;
            if (nv.length == 1) {
                list.add(new Tuple<String, String>(nv[0].trim(), ""));
            }
            else {
                list.add(new Tuple<String, String>(nv[0].trim(), nv[1].trim()));
            }
        }
        return list;
    }
    /**
     * Sets isLogin, time, city and state on every call; the other fields change only when their
     * token is present, matched case-insensitively, so absent tokens keep earlier values.
     */
    public void fillTruckSession(TruckSession session, LogEntry log) {
        session.isLogin = log.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id();

        session.time = log.getTime();
        session.city = log.getCity();
        session.state = log.getState();
        ArrayList < Tuple<String, String> > tokens = breakToTokens(log.getOtherInfo());
        for (Tuple<String, String> entry : tokens) {
            String name = entry.name;
            String value = entry.value;

            if (name.compareToIgnoreCase("manifest") == 0) {
                session.manifestList.put(value, value);
            }

            if (name.compareToIgnoreCase("tractor") == 0) {
                session.tractor = value;
            }

            if (name.compareToIgnoreCase("trailer1") == 0) {
                session.trailer1 = value;
            }

            if (name.compareToIgnoreCase("trailer2") == 0) {
                session.trailer2 = value;
            }

            // "Co Driver" and "Co Driver ID" are separate keys, each compared in full, so one
            // never fills the other.
            if (name.compareToIgnoreCase("Co Driver") == 0) {
                session.coDriver = value;
            }

            if (name.compareToIgnoreCase("Co Driver ID") == 0) {
                session.coDriverID = value;
            }

            if (name.compareToIgnoreCase("Drive") == 0) {
                session.driveType = value;
            }

            if (name.compareToIgnoreCase("Login As") == 0) {
                session.loginType = value;
            }

            if (name.compareToIgnoreCase("License Expiration") == 0) {
                session.licenseExpire = value;
            }

            if (name.compareToIgnoreCase("Serial") == 0) {
                session.serial = value;
            }

            if (name.compareToIgnoreCase("Time Zone") == 0) {
                session.timeZone = value;
            }

            if (name.compareToIgnoreCase("Version") == 0) {
                session.version = value;
            }
        }
    }


    /**
     * Returns the value of the first tractor token, or null for a null entry or when no such token
     * exists.
     */
    private String getTracktor(LogEntry login) {
        if(login == null) return null;

        ArrayList < Tuple<String, String> > tokens = breakToTokens(login.getOtherInfo());
        for (Tuple<String, String> entry : tokens) {
            String name = entry.name;
            String value = entry.value;



            if (name.compareToIgnoreCase("tractor") == 0) {
                return value;
            }
        }

        return null;
    }

    public ArrayList < TruckSession > getTodayTruckList() {
        return truckSessionsList;
    }

    /**
     * Considers only the power and engine-sync diagnostics, a narrower set than
     * isDiagnosticActive.
     */
    public String hasDataDiagnosticIndicators() {

        if (diagPowerActive || diagEngineSyncActive) {
            return "Yes";
        }

        return "No";
    }
    public String hasMalfunctionIndicators(){
        if(isMalfunctionActive())
        {
            return "Yes";
        }
        else return "No";
    }

    /**
     * Combines five diagnostic flags from the last diagnostic pass.
     */
    public boolean isDiagnosticActive(){
        return diagPowerActive || diagEngineSyncActive || diagPositionActive || diagnosticUnidentifiedActive || diagMissingDataActive;
    }
    public boolean isMalfunctionActive(){
        return malfunctionPowerActive || malfunctionEngineSyncActive || malfunctionTimeActive || malfunctionPositionActive || malfunctionDataRecordActive;
    }

    /**
     * True only when both entries name a tractor and the names differ ignoring case; a missing
     * tractor on either side keeps the sessions merged.
     */
    protected boolean needToSaveLoginFirst(LogEntry log1, LogEntry log2) {
        if (log1 == null || log2 == null)
            return false;

        String tr1 = getTracktor(log1);
        if(tr1 == null) return false;

        String tr2 = getTracktor(log2);
        if(tr2 == null) return false;

        if (tr1.compareToIgnoreCase(tr2) != 0) {
            return true;
        }

        return false;
    }

    public boolean needStateSubmitted()
    {
        return needStateSubmitted;
    }

    public int getStartBackDay() {
        return startBackDay;
    }

    public void setStartBackDay(int startBackDay) {
        this.startBackDay = startBackDay;
    }

    public boolean isAdverseDrivingDone() {
        return adverseDrivingDone;
    }

    public void setAdverseDrivingDone(boolean adverseDrivingDone) {
        this.adverseDrivingDone = adverseDrivingDone;
    }

    public boolean isShortHaul() {
        return isShortHaul;
    }

    public long getRestingSince()
    {
        return restingSince;
    }

    public String exemptDriverStatus()
    {
        return isShortHaul ? "Yes" : "No";
    }

    public boolean isMalfunctionPowerActive() {
        return malfunctionPowerActive;
    }

    public boolean isDiagPowerActive() {
        return diagPowerActive;
    }

    public boolean isDiagDataTransferActive() {
        return diagDataTransferActive;
    }

    public long getTotalDiagPowerAccumelativeTimeMs() {
        return totalDiagPowerAccumelativeTimeMs;
    }

    public boolean isMalfunctionEngineSyncActive() {
        return malfunctionEngineSyncActive;
    }

    public boolean isDiagPositionActive() {
        return diagPositionActive;
    }

    public boolean isMalfunctionPositionActive() {
        return malfunctionPositionActive;
    }

    public long getTotalDiagPositionAccumelativeTimeMs() {
        return totalDiagPositionAccumelativeTimeMs;
    }

    public boolean isMalfunctionTimeActive() {
        return malfunctionTimeActive;
    }

    public boolean isMalfunctionDataRecordActive() {
        return malfunctionDataRecordActive;
    }

    public boolean isMalfunctionDataTransferActive() {
        return malfunctionDataTransferActive;
    }

    public void setMalfunctionTimeActive(boolean malfunctionTimeActive) {
        this.malfunctionTimeActive = malfunctionTimeActive;
    }

    public void setMalfunctionDataRecordActive(boolean malfunctionDataRecordActive) {
        this.malfunctionDataRecordActive = malfunctionDataRecordActive;
    }

    public void setMalfunctionPowerActive(boolean malfunctionPowerActive) {
        this.malfunctionPowerActive = malfunctionPowerActive;
    }

    public boolean isDiagEngineSyncActive() {
        return diagEngineSyncActive;
    }

    public boolean isDiagMissingDataActive() {
        return diagMissingDataActive;
    }

    public long getTotalDiagEngineSyncAccumelativeTimeMs() {
        return totalDiagEngineSyncAccumelativeTimeMs;
    }

    public void setMalfunctionDataTransferActive(boolean malfunctionDataTransferActive) {
        this.malfunctionDataTransferActive = malfunctionDataTransferActive;
    }

    public void setDiagDataTransferActive(boolean diagDataTransferActive) {
        this.diagDataTransferActive = diagDataTransferActive;
    }

    public long getLastIntermediateLog() {
        return lastIntermediateLog;
    }

    public void setLastIntermediateLog(long lastIntermediateLog) {
        this.lastIntermediateLog = lastIntermediateLog;
    }

    public boolean is60DegNorth() {
        return is60DegNorth;
    }

    public void setIs60DegNorth(boolean is60DegNorth) {
        this.is60DegNorth = is60DegNorth;
    }

    /**
     * Static and shared: every constructor overwrites it, and the static helpers split days and
     * format times with it.
     */
    static protected TimeZone tz;


    /**
     * 86,400,000 ms; the int product fits without overflow before widening to long.
     */
    static private long ONE_DAYS__IN_MILLIS = 1000 * 60 * 60 * 24; // millisecs * secs * mins * hrs


    static public long DAY_IN_MSEC = 1000 * 60 * 60 * 24;
    static public long HOUR_IN_MSEC = 1000 * 60 * 60;
    static public long TEN_MIN_IN_MSEC = 1000 * 60 * 10;

    static public long MAX_ALLOWED_DIAG_POWER_TIME_MS = 1000 * 60 * 30;

    static public long MAX_ALLOWED_DIAG_ENG_TIME_MS = 1000 * 60 * 30;

    static public long MAX_ALLOWED_DIAG_POSITION_MS = HOUR_IN_MSEC;


    static private final long NEW_USA_RULING_TIME = 1601352000000L; // Sept 29, 2020 04:00 GMT

    /**
     * 30 minutes in seconds, 1800.
     */
    public final long BREAK_REST_TIME_SEC = 30 * 60;
}
