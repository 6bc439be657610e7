package com.calvirix.driverlog.fragements;
import android.location.Location;
import android.view.View;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;

/**
 * Checks hours-of-service limits, writes warnings to the log and shows popups. Each check returns
 * false when a limit is broken.
 */
public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    /**
     * This is static, so it is shared by every instance. While a toast is showing, no popup is
     * shown and no popup stamp is updated, so a skipped popup can show on the next check.
     */
    public static boolean showingWarningToast;

    /*Warnings*/
    boolean wrnGaveOnDutyInShiftViolation;
    boolean wrnGaveCycleViolation;
    boolean wrnGaveDriveInShiftLimitViolation;
    boolean wrnGave8hoursViolation;
    /*Warnings*/
    long popupWrnGaveOnDutyInShiftViolation;
    long popupWrnGaveCycleViolation;
    long popupWrnGaveDriveInShiftLimitViolation;
    long popupWrnGave8hoursViolation;
    long popupWrnGaveShortHaulExitRadius;

    /*Warnings section*/
    private boolean checkShiftViolationAndWarningsUS() {
        // check if need to print on-duty warning
        long currentTimeSec = System.currentTimeMillis();
        // The preference values are in minutes and become seconds here. For example, 30 minutes
        // gives 1800 s, and the warning starts once usage is within 1800 s of the limit.
        long warningTimeBeforeSec = PreferenceUtil.getWarnTimeMinutes() * 60;
        long popupDialogTimeBeforeSec = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60;
        long spamMessagesTimeMilis = 300000; // 5 minutes
        boolean result = true;


        double shiftTimeUsedHr = calculateTimers.getShiftTimeUsed() / 3600d;
        double onDutyInShiftLimitHr = calculateTimers.getMaxOnDutyInShift() / 3600d;
        double driveInShiftLimitHr = calculateTimers.getMaxDriveInShift() / 3600d;
        long driveInShiftLimitSec = calculateTimers.getMaxDriveInShift();


        // Under Mexico rules only the on-duty-in-shift check is skipped. The drive-in-shift, break
        // and short-haul checks below still run.
        if (!calculateTimers.isRulesMexico()) {//Shift Driving Limit

            if (shiftTimeUsedHr < onDutyInShiftLimitHr) {
                String minutes = "less than a minute";
                int minutesToMaxLimit = (int) ((calculateTimers.getMaxOnDutyInShift() - calculateTimers.getShiftTimeUsed()) / 60);
                // Only more than one whole minute is spelled out. The division truncates, so 119
                // seconds left gives 1 and reads "less than a minute". For example, a limit of
                // 50400 s with 49000 s used leaves 1400 / 60 = 23 minutes.
                if (minutesToMaxLimit > 1) {
                    minutes = minutesToMaxLimit + " minutes";
                }
                if (calculateTimers.getShiftTimeUsed() > calculateTimers.getMaxOnDutyInShift() - warningTimeBeforeSec
                        && !wrnGaveOnDutyInShiftViolation) {

                    // The flag is set before the entry is written, and this class never clears it,
                    // so each log warning is written at most once while the flag stays set.
                    wrnGaveOnDutyInShiftViolation = true;

                    String message =
                            "In " + minutes + ", you will be driving while On-Duty more than "
                                    + onDutyInShiftLimitHr
                                    + " hours, get Off-Duty for "
                                    + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                                    + " consecutive hours.";

                    addNewLogEntry(LogEntry.LogEntryType.WARNING, message
                            , null, null, null, 1);
                    Logger.v(thisActivity, "Warning", message);
                }
                if (calculateTimers.getShiftTimeUsed() > calculateTimers.getMaxOnDutyInShift() - popupDialogTimeBeforeSec) {
                    // The popup timestamps and currentTimeSec hold milliseconds from
                    // System.currentTimeMillis, so the 300000 ms gap means a popup repeats at most
                    // every five minutes. A stamp of 0 lets the first popup show at once.
                    if ((popupWrnGaveOnDutyInShiftViolation + spamMessagesTimeMilis < currentTimeSec) && !showingWarningToast) {
                        popupWrnGaveOnDutyInShiftViolation = currentTimeSec;
                        String message =
                                "In " + minutes + ", you will be driving while On-Duty more than "
                                        + onDutyInShiftLimitHr
                                        + " hours, get Off-Duty for "
                                        + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                                        + " consecutive hours.";
                        showWarningToast(
                                message
                        );
                    }
                }
            }
            // Both tests are strict, so usage exactly at the limit gives neither a warning nor a
            // violation.
            if (shiftTimeUsedHr > onDutyInShiftLimitHr) {
                result = false;
                String vl = "Driving while in Shift more than " + (int) onDutyInShiftLimitHr
                        + " consecutive  hours," +
                        " get Off-Duty for "
                        + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                        + " consecutive hours.";

                // The second argument is the seconds left before the limit, and it is negative
                // once the limit is passed. For example, a limit of 50400 with 51000 used gives
                // -600.
                addViolation(vl,
                        calculateTimers.getMaxOnDutyInShift() - calculateTimers.getShiftTimeUsed(),
                        LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT);
            }
        }


        //check if need to print driving in shift warning
        double totalDriveInShiftHours = calculateTimers.getTotalDriveInShift() / 3600d;
        if (totalDriveInShiftHours < driveInShiftLimitHr) {
            String minutes = "less than a minute";
            int minutesToMaxLimit = (int) ((driveInShiftLimitSec - calculateTimers.getTotalDriveInShift()) / 
60);
            if (minutesToMaxLimit > 1) {
                minutes = minutesToMaxLimit + " minutes";
            }
            if (calculateTimers.getTotalDriveInShift() > driveInShiftLimitSec - warningTimeBeforeSec
                    && !wrnGaveDriveInShiftLimitViolation) {

                wrnGaveDriveInShiftLimitViolation = true;

                String cycle = "" + (int) driveInShiftLimitHr;
                // During adverse driving, the fixed text replaces the hour figure in the message.
                if (getCurrentDriverStatus() == LogEntry.DriverStatus.ADVERSE_DRIVING) {
                    cycle = "13 (Adverse Driving)";
                }
                String message =
                        "In " + minutes + ", you will be driving more than "
                                + cycle
                                + " total hours, get Off-Duty for "
                                + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                                + " consecutive hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, message
                        , null, null, null, 1);
                Logger.v(thisActivity, "Warning", message);
            }
            if (calculateTimers.getTotalDriveInShift() > driveInShiftLimitSec - popupDialogTimeBeforeSec) {
                if ((popupWrnGaveDriveInShiftLimitViolation + spamMessagesTimeMilis < currentTimeSec) && !showingWarningToast) {
                    popupWrnGaveDriveInShiftLimitViolation = currentTimeSec;
                    String cycle = "" + (int) driveInShiftLimitHr;
                    if (getCurrentDriverStatus() == LogEntry.DriverStatus.ADVERSE_DRIVING) {
                        cycle = "13 (Adverse Driving)";
                    }
                    String message =
                            "In " + minutes + ", you will be driving more than "
                                    + cycle
                                    + " total hours, get Off-Duty for "
                                    + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                                    + " consecutive hours.";
                    showWarningToast(
                            message
                    );
                }
            }
        }
        //check if driving in shift limit exceeded and driving is still allowed
        if (totalDriveInShiftHours > driveInShiftLimitHr) {
            result = false;

            String cycle = "" + (int) driveInShiftLimitHr;
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.ADVERSE_DRIVING) {
                cycle = "13 (Adverse Driving)";
            }
            String vl =
                    "Driving more than "
                            + cycle
                            + " total hours, get Off-Duty for "
                            + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                            + " consecutive hours.";

            addViolation(vl, (long) (driveInShiftLimitSec - calculateTimers.getTotalDriveInShift()),
                    LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT);
        }
        //continuous 8 hours without break section
        if (calculateTimers.getBreakIsRequired()) {
            double total8HourDriveTimeThisShiftHours = calculateTimers.getTotal8HourDriveTimeThisShift() / 3600d;
            double drivingNoBrakeLimitHours = calculateTimers.getMaxDrivingNoBreakSec() / 3600d;

            long maxDrivingNoBreakSec = (long) (drivingNoBrakeLimitHours * 3600);

            // The warning and popup are shown only below the limit. At or past it, only the
            // violation below is raised.
            if (total8HourDriveTimeThisShiftHours < drivingNoBrakeLimitHours) {
                if (calculateTimers.getTotal8HourDriveTimeThisShift() > maxDrivingNoBreakSec - warningTimeBeforeSec
                        && !wrnGave8hoursViolation) {
                    wrnGave8hoursViolation = true;
                    String message = "";

                    // Under the newer US ruling the message counts driving time. Otherwise it
                    // counts on-duty time, with the same countdown.
                    if (CalculateTimers.isNewUSRuling()){
                        String minutes = "less than a minute";
                        int minutesToMaxLimit = (int) ((maxDrivingNoBreakSec - calculateTimers.getTotal8HourDriveTimeThisShift()) / 60);
                        if (minutesToMaxLimit > 1) {
                            minutes = minutesToMaxLimit + " minutes";
                        }
                        message =
                                "In " + minutes + ", you will be driving more than "
                                        + drivingNoBrakeLimitHours
                                        + " consecutive hours, take 30 minutes break.";
                    }else{
                        String minutes = "less than a minute";
                        int minutesToMaxLimit = (int) ((maxDrivingNoBreakSec - calculateTimers.getTotal8HourDriveTimeThisShift()) / 60);
                        if (minutesToMaxLimit > 1) {
                            minutes = minutesToMaxLimit + " minutes";
                        }                        message =
                                "In " + minutes + ", you will be On-Duty more than "
                                        + drivingNoBrakeLimitHours
                                        + " consecutive hours, take 30 minutes break.";
                    }

                    addNewLogEntry(LogEntry.LogEntryType.WARNING, message
                            , null, null, null, 1);
                    Logger.v(thisActivity, "Warning", message);
                }
                if (calculateTimers.getTotal8HourDriveTimeThisShift() > maxDrivingNoBreakSec - popupDialogTimeBeforeSec) {
                    if ((popupWrnGave8hoursViolation + spamMessagesTimeMilis < currentTimeSec) && !showingWarningToast) {
                        popupWrnGave8hoursViolation = currentTimeSec;

                        String message = "";

                        if (CalculateTimers.isNewUSRuling()){
                            String minutes = "less than a minute";
                            int minutesToMaxLimit = (int) ((maxDrivingNoBreakSec - calculateTimers.getTotal8HourDriveTimeThisShift()) / 60);
                            if (minutesToMaxLimit > 1) {
                                minutes = minutesToMaxLimit + " minutes";
                            }
                            message =
                                    "In " + minutes + ", you will be driving more than "
                                            + drivingNoBrakeLimitHours
                                            + " consecutive hours, take 30 minutes break.";
                        }else{
                            String minutes = "less than a minute";
                            int minutesToMaxLimit = (int) ((maxDrivingNoBreakSec - calculateTimers.getTotal8HourDriveTimeThisShift()) / 60);
                            if (minutesToMaxLimit > 1) {
                                minutes = minutesToMaxLimit + " minutes";
                            }                            message =
                                    "In " + minutes + ", you will be On-Duty more than "
                                            + drivingNoBrakeLimitHours
                                            + " consecutive hours, take 30 minutes break.";
                        }
                        showWarningToast(
                                message
                        );
                    }
                }
            }

            //check if max driving without break limit exceeded
            if (total8HourDriveTimeThisShiftHours >= drivingNoBrakeLimitHours) {

                String message;
                if (CalculateTimers.isNewUSRuling()){
                    message =
                            "Driving more than "
                                    + (int) drivingNoBrakeLimitHours
                                    + " consecutive hours, take 30 minutes break.";
                }else {
                    message =
                            "Driving while On-Duty for more than "
                                    + (int) drivingNoBrakeLimitHours
                                    + " consecutive hours, take 30 minutes break.";
                }

                addViolation(message, (long) (8 * 3600 - calculateTimers.getTotal8HourDriveTimeThisShift()),
                        LogEntry.ViolationType.VIOLATION_EIGHT_HOURS_NO_BREAK);

                result = false;
            }
        }


        //Short haul section
        if (calculateTimers.isShortHaul()) {
            Location companyLocation = PreferenceUtil.getCompanyLocation(false);
            // The radius is checked only when a company location is stored and a fix can be read.
            // Otherwise the short-haul rule raises nothing.
            if (companyLocation != null && DriverLogApplication.getLocationManager().canGetLocation()) {
                Location currentLocation = DriverLogApplication.getLocationManager().getLocation();
                if (currentLocation != null) {
                    float distanceInMeters = currentLocation.distanceTo(companyLocation);
                    // This uses 1609.34 meters per mile. For example, 160934 m is 100 miles.
                    float distanceInMiles = distanceInMeters / 1609.34f;
                    if (distanceInMiles > calculateTimers.getMAX_SHORT_HAUL_DISTANCE()) {
                        if ((popupWrnGaveShortHaulExitRadius + spamMessagesTimeMilis < currentTimeSec) && !showingWarningToast) {
                            popupWrnGaveShortHaulExitRadius = currentTimeSec;
                            showWarningToast(thisActivity.getString(R.string.short_haule_exit_radius));
                        }
                        if (distanceInMiles > calculateTimers.getMAX_SHORT_HAUL_DISTANCE()) {
                            addViolation(thisActivity.getString(R.string.short_haule_exit_radius),
                                    System.currentTimeMillis(),
                                    LogEntry.ViolationType.VIOLATION_SHORT_HAUL_OVER_RADIUS);
                            // This returns false at once, so the result from the checks above does
                            // not matter once the radius is exceeded. This violation passes the
                            // current time in milliseconds rather than the seconds left.
                            return false;
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * This returns false once on-duty time in the cycle passes the limit. Before that, it writes a
     * single log warning and throttled popups as the limit nears.
     */
    private boolean checkCycleViolationAndWarningsUS() {
        // check if need to print on-duty warning
        long currentTimeSec = System.currentTimeMillis();
        long warningTimeBeforeSec = PreferenceUtil.getWarnTimeMinutes() * 60;
        long popupDialogTimeBeforeSec = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60;
        long spamMessagesTimeMilis = 300000; // 5 minutes

        double cycleTimeLimitHr = calculateTimers.getMaxCycleTimeSec() / 3600d;
        long maxCycleTimeSec = calculateTimers.getMaxCycleTimeSec();
        long timeInCycleSec = calculateTimers.getTotalOnDutyInCycle();
        double timeInCycleHr = timeInCycleSec / 3600d;
        boolean result = true;

        if (timeInCycleHr < cycleTimeLimitHr) {
            String minutes = "less than a minute";
            int minutesToMaxLimit = (int) ((maxCycleTimeSec - timeInCycleSec) / 60);
            if (minutesToMaxLimit > 1) {
                minutes = minutesToMaxLimit + " minutes";
            }
            // The log warning and the popup use separate lead times. Either one can start first,
            // depending on the two preferences.
            if (timeInCycleSec > maxCycleTimeSec - warningTimeBeforeSec && !wrnGaveCycleViolation) {
                wrnGaveCycleViolation = true;
                String message =
                        "In " + minutes + ", you will be driving while On-Duty passed max On-Duty cycle: "
                                + cycleTimeLimitHr + " hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, message
                        , null, null, null, 1);
                Logger.v(thisActivity, "Warning", message);
            }
            if (timeInCycleSec > maxCycleTimeSec - popupDialogTimeBeforeSec) {
                if ((popupWrnGaveCycleViolation + spamMessagesTimeMilis < currentTimeSec) && !showingWarningToast) {
                    popupWrnGaveCycleViolation = currentTimeSec;
                    String message =
                            "In " + minutes + ", you will be driving while On-Duty passed max On-Duty cycle: "
                                    + cycleTimeLimitHr + " hours.";
                    showWarningToast(
                            message
                    );
                }
            }
        }
        if (timeInCycleHr > cycleTimeLimitHr) {
            result = false;

            // The hours in this message are truncated, so 70.9 h reads as 70 hours, while the
            // limit prints with its fraction.
            String message =
                    "Driving while On-Duty for " + (int) timeInCycleHr + " hours - passed max On-Duty cycle: "
                            + cycleTimeLimitHr + " hours.";
            addViolation(message, (int) (maxCycleTimeSec) - calculateTimers.getTotalOnDutyInCycle()
                    , LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE);
        }
        return result;
    }


    /**
     * This returns true while the driver is not driving, without loading violations or running any
     * Canada check.
     */
    private boolean checkViolationsAndWarningsCanada() {
        Logger.i("Violations and Warnings", "Canada Rules");

        System.currentTimeMillis();
        PreferenceUtil.getWarnTimeMinutes();
        PreferenceUtil.getWarnPopupDialogTimeMinutes();


        if (!getCurrentDriverStatus().isDrivingNow()) {
            return true;
        }

        // Violations are loaded from the logs before the checks below run.
        this.loadViolationFromLogs();
        boolean result;

        result = checkCycleViolationAndWarningsCanada();
        // if any one of violations raised, then we breach the limit, so false
        if (!checkShiftViolationAndWarningsCanada()) {
            result = false;
        }

        if (!checkDailyViolationAndWarningCanada()) {
            result = false;
        }

        return result;
    }
}
