package com.calvirix.driverlog.fragements;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.ReverseGeoCode;
import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;

import messagingmodule.calvirix.com.WliMessagingApplication;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

    public static boolean showingWarningToast = false;
    Button btnOpenEmail;
    int loopCountForDummy = 0;
    boolean isBusy = false;
    boolean isSyncBusy = false;
    double lastOdometer = 0;
    Object currentLocationLock;
    private Handler mHandler;
    private boolean needToReplaceCalculate;
    boolean wrnGaveCycleViolation;
    boolean wrnGaveOnDutyInShiftViolation;
    boolean wrnGaveMaxShiftLengthViolation;
    boolean wrnGaveDriveInShiftLimitViolation;
    long popupWrnGaveCycleViolation;
    long popupWrnGaveOnDutyInShiftViolation;
    long popupWrnGaveDriveInShiftLimitViolation;
    long popupWrnGaveMakShiftLength;
    Runnable mStatusChecker;
    /**
     * Returns true when this pass added no violation; warnings and popups do not change the
     * result.
     */
    private boolean checkShiftViolationAndWarningsCanada() {
        long currentTime = System.currentTimeMillis();
        boolean noNewViolation = true;

        // Preference values are minutes, converted to seconds: 30 minutes gives 1800 s.
        long warnMinutesLimit = PreferenceUtil.getWarnTimeMinutes() * 60;
        long warnPopupMinutesLimit = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60;
        long daysOffHours = calculateTimers.getShiftResetTimeSec() / 3600;
        long todayOnDuty = calculateTimers.getTotalOnDutyInShift();
        // Integer division truncates: 50,400 s and 53,999 s both give 14 hours, and the violation
        // check below compares this whole-hour count.
        long todayOnDutyHours = todayOnDuty / 3600;
        double maxOnDutyInShiftSec = calculateTimers.getMaxOnDutyInShift();
        double maxOnDutyInShiftHours = maxOnDutyInShiftSec / 3600;

        //Check On duty in Shift violation
        if(todayOnDutyHours < maxOnDutyInShiftHours) {
            //Check Day Warnings
            if (todayOnDuty > (maxOnDutyInShiftSec - warnMinutesLimit) && !wrnGaveOnDutyInShiftViolation) {
                // Set before logging, so the log warning is written once while this flag stays
                // set.
                wrnGaveOnDutyInShiftViolation = true;
                int timeLeftMin = (int) ((maxOnDutyInShiftSec - todayOnDuty) / 60);
                // Both 0 and 1 minute left print as "less than a minute"; 90 s gives 1.
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while On-Duty more than " + maxOnDutyInShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, warningMessage, null, null, null, 1);
                Logger.v(thisActivity, "Warning", warningMessage);
            }
            // Popup repeats at most every 5 * 60 * 1000 = 300,000 ms, and not while any toast is
            // showing, since showingWarningToast is static and shared.
            if (todayOnDuty > (maxOnDutyInShiftSec - warnPopupMinutesLimit) && popupWrnGaveOnDutyInShiftViolation + (5 * 60 * 1000) < currentTime && !showingWarningToast) {
                popupWrnGaveOnDutyInShiftViolation = currentTime;
                int timeLeftMin = (int) ((maxOnDutyInShiftSec - todayOnDuty) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while On-Duty more than " + maxOnDutyInShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                showWarningToast(warningMessage);
            }
        }

        //Check On Duty in Shift Violation
        if (maxOnDutyInShiftHours < todayOnDutyHours) {
            // The second argument is remaining seconds, negative once the limit is passed.
            addViolation("Driving while On-Duty more than " + (int)maxOnDutyInShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.",
                    calculateTimers.getMaxOnDutyInShift() - calculateTimers.getTotalOnDutyInShift(), LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT);
            noNewViolation = false;
        }

        long shiftTimeUsed = calculateTimers.getShiftTimeUsed();
        // Unlike the on-duty check, shift hours keep their fraction: 45,000 s gives 12.5.
        double shiftTimeUsedHours = shiftTimeUsed / 3600.0;
        double maxWorkingShiftSec = calculateTimers.getMaxShiftSec();
        double maxWorkingShiftHours = maxWorkingShiftSec / 3600.0;

        //Check Shift Length violation
        if(shiftTimeUsedHours < maxWorkingShiftHours) {
            //Check Day Warnings
            if (shiftTimeUsed > (maxWorkingShiftSec - warnMinutesLimit) && !wrnGaveMaxShiftLengthViolation) {
                wrnGaveMaxShiftLengthViolation = true;
                int timeLeftMin = (int) ((maxWorkingShiftSec - shiftTimeUsed) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while Work-Shift more than " + maxWorkingShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, warningMessage, null, null, null, 1);
                Logger.v(thisActivity, "Warning", warningMessage);
            }
            if (shiftTimeUsed > (maxWorkingShiftSec - warnPopupMinutesLimit) && popupWrnGaveMakShiftLength + (5 * 60 * 1000) < currentTime && !showingWarningToast) {
                popupWrnGaveMakShiftLength = currentTime;
                int timeLeftMin = (int) ((maxWorkingShiftSec - shiftTimeUsed) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while Work-Shift more than " + maxWorkingShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                showWarningToast(warningMessage);
            }
        }

        //Check shift length Violation
        if (maxWorkingShiftHours < shiftTimeUsedHours) {
            addViolation("Driving while Work-Shift more than " + (int)maxWorkingShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.",
                    calculateTimers.getMaxShiftSec() - calculateTimers.getShiftTimeUsed(), LogEntry.ViolationType.VIOLATION_MAX_SHIFT_LENGTH);
            noNewViolation = false;
        }


        //Check Drive within Shift
        long totalDriveInShift = calculateTimers.getTotalDriveInShift();
        // Truncated to whole hours like the on-duty value, while the limit below keeps its
        // fraction.
        long totalDriveInShiftHours = totalDriveInShift / 3600;
        double maxDriveWithinShiftSec = calculateTimers.getMaxDriveInShift();
        double maxDriveWithinShiftHours = maxDriveWithinShiftSec / 3600;
        // The adverse-driving suffix only changes message text; the limit values stay the same.
        String msgTotalDriveInDay = maxDriveWithinShiftHours + "";
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.ADVERSE_DRIVING)
        {
            msgTotalDriveInDay = maxDriveWithinShiftHours + " (Adverse Driving)";
        }
        // Converts the hours back to seconds, giving the same value as maxDriveWithinShiftSec.
        double maxDriveLimitSec = 3600.0 * maxDriveWithinShiftHours;

        //Check Drive within Shift Length violation
        if(totalDriveInShiftHours < maxDriveWithinShiftHours) {
            //Check Day Warnings
            if (totalDriveInShift > (maxDriveLimitSec - warnMinutesLimit) && !wrnGaveDriveInShiftLimitViolation) {
                wrnGaveDriveInShiftLimitViolation = true;
                int timeLeftMin = (int) ((maxDriveLimitSec - totalDriveInShift) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving more than " + msgTotalDriveInDay + " total hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, warningMessage, null, null, null, 1);
                Logger.v(thisActivity, "Warning", warningMessage);
            }
            if (totalDriveInShift > (maxDriveLimitSec - warnPopupMinutesLimit) && popupWrnGaveDriveInShiftLimitViolation + (5 * 60 * 1000) < currentTime && !showingWarningToast) {
                popupWrnGaveDriveInShiftLimitViolation = currentTime;
                int timeLeftMin = (int) ((maxDriveLimitSec - totalDriveInShift) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving more than " + msgTotalDriveInDay + " total hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                showWarningToast(warningMessage);
            }
        }

        //Check Drive within Shift Violation
        if (totalDriveInShiftHours > maxDriveWithinShiftHours) {
            String message = "Driving more than " + msgTotalDriveInDay + " total hours, get Off-Duty for " + daysOffHours + " consecutive hours.";

            addViolation(message,
                    (int) (maxDriveLimitSec - calculateTimers.getTotalDriveInShift()),
                    LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT);
            noNewViolation = false;
        }


        return noNewViolation;
    }

    private boolean checkCycleViolationAndWarningsCanada() {

        long currentTime = System.currentTimeMillis();
        boolean noNewViolation = true;

        long warnMinutesLimit = PreferenceUtil.getWarnTimeMinutes() * 60;
        long warnPopupMinutesLimit = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60;

        // Converted to hours and back to seconds, so maxCycleTimeSec equals the stored cycle
        // limit.
        double maxCycleTimeHours = calculateTimers.getMaxCycleTimeSec() / 3600.0;
        double maxCycleTimeSec = maxCycleTimeHours * 3600.0;
        long onDutyTimeSec = calculateTimers.getTotalOnDutyInCycle();
        double onDutyTimeHours = onDutyTimeSec / 3600.0;

        if(onDutyTimeHours < maxCycleTimeHours) {

            //Check Day Warnings
            if (onDutyTimeSec > (maxCycleTimeSec - warnMinutesLimit) && !wrnGaveCycleViolation) {
                wrnGaveCycleViolation = true;
                //Cycle End Time in Second - right now
                int timeLeftMin = (int) ((maxCycleTimeSec - onDutyTimeSec) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while On-Duty passed max On-Duty cycle: " + maxCycleTimeHours + " hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, warningMessage, null, null, null, 1);
                Logger.v(thisActivity, "Warning", warningMessage);
            }
            if (onDutyTimeSec > (maxCycleTimeSec - warnPopupMinutesLimit) && popupWrnGaveCycleViolation + (5 * 60 * 1000) < currentTime && !showingWarningToast) {
                popupWrnGaveCycleViolation = currentTime;
                //Cycle End Time in Second - right now
                int timeLeftMin = (int) ((maxCycleTimeSec - onDutyTimeSec) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while On-Duty passed max On-Duty cycle: "+maxCycleTimeHours+" hours.";
                showWarningToast(warningMessage);
            }
        }

            // Compared as fractional hours, so any time past the limit counts.
            if (onDutyTimeHours > maxCycleTimeHours) {
                String message = "Driving while On-Duty for " + onDutyTimeHours + " hours - passed max On-Duty cycle: " + maxCycleTimeHours + " hours.";
                addViolation(message,
                        (int) (maxCycleTimeSec - calculateTimers.getTotalOnDutyInCycle()),
                        LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE);
                noNewViolation = false;
            }


        return noNewViolation;
    }

    public boolean checkDailyViolationAndWarningCanada() {
        long currentTime = System.currentTimeMillis();
        boolean noNewViolation = true;


        // Holds today's driving seconds despite its name.
        long onDutyTodaySec = calculateTimers.getTodayDriving();
        double maxDriveTodaySec = calculateTimers.getMaxDrivingInDay();
        double maxDriveTodayHours = maxDriveTodaySec / 3600.0;

        //Check Today value
        if (onDutyTodaySec / 3600 >= maxDriveTodayHours) {
            String message = "Driving more than " + maxDriveTodayHours + " hours id Day, get Off-Duty for " + (calculateTimers.getShiftResetTimeSec() / 3600) +" consecutive hours.";
            addViolation(message, calculateTimers.getMaxDrivingInDay() - calculateTimers.getTodayDriving(), LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_DAY);
            noNewViolation = false;
        }


        double todayOnWorkSec = calculateTimers.getTodayOnDuty();
        double maxOnWorkTodaySec = calculateTimers.getMaxOnDutyInDay();
        double maxOnWorkTodayHours = maxOnWorkTodaySec / 3600.0;

        //Check Today value
        if (todayOnWorkSec / 3600 > maxOnWorkTodayHours) {
            String message = "Driving while On-Duty more than " + maxOnWorkTodayHours + " hours in a Day, get Off-Duty for " + (calculateTimers.getShiftResetTimeSec() / 3600) +" consecutive hours.";
            addViolation(message,
                    calculateTimers.getMaxOnDutyInDay() - calculateTimers.getTodayOnDuty(),
                    LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_DAY);

            noNewViolation = false;
        }


        return noNewViolation;
    }

    void checkUnreadMessages() {
        long count = WliMessagingApplication.getApp().getDatabaseHandler().getCountUnread(PreferenceUtil.getAccessGroupId(), getCurrentDriverId());
        // A zero or negative unread count shows the plain icon; any positive count shows the red
        // one.
        btnOpenEmail.setBackgroundResource(count <= 0 ? R.drawable.baseline_email_24 : R.drawable.baseline_email_red_24);
    }

    @Override
    public void onClick(View v) {
        thisActivity.setFragement(108, getCurrentDriverId(), true);
    }

    @Override
    public int getBackDayCount() {
        return 0;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.view_driver_log_new;
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    private class UpdateLogEntriesAsyncTask extends AsyncTask<LogEntry, LogEntry, LogEntry> {

        private Double removeCoordAccuracy(Double value) {
            if (value == null) {
                return null;
            }

            // Cast to int truncates toward zero to one decimal, e.g. 45.678 gives 45.6 and -73.98
            // gives -73.9. Null passes through unchanged.
            double retDouble = ((int) (value * 10));
            return retDouble / 10;

        }

        /**
         * Runs the task body on a plain new thread instead of the AsyncTask executor, so
         * onPostExecute also runs off the UI thread here; that is why the display update below
         * goes through runOnUiThread.
         */
        void action(final LogEntry... logEntry) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(doInBackground(logEntry));
                }
            });
            thread.start();
        }

        @Override
        protected LogEntry doInBackground(LogEntry... logEntries) {
            // Serialises entry processing on the location lock. When isBusy is set the task
            // returns null, which sends onPostExecute down the server-sync branch.
            synchronized (currentLocationLock) {
                if (isBusy) {
                    return null;
                }
                // Cleared again in the catch block below and in the null branch of onPostExecute;
                // the typed-entry branch of onPostExecute leaves it as is.
                isSyncBusy = true;
                LogEntry currentWorkingLogEntry = logEntries[0];
                Logger.i("BackgroundTask", "Start with Entry:" + currentWorkingLogEntry);

                String nearestCityStr = "Unknown";
                Double lat = null;
                Double lon = null;
                try {
                    GPSTracker lGpsTracker = ActionDetailActivity.getmGPS();
                    boolean isConnected = PreferenceUtil.shouldConnectToWLI();

                    Location curLocation = lGpsTracker.getLocation(false);
                    // A null entry type marks a pre-build entry; only those, and only for the
                    // primary driver, may switch country or state.
                    if(currentWorkingLogEntry.getEntryType() == null
                            && isPrimaryDriver()) {
                        autoSwitchCountryOrState(curLocation);
                    }

                    if (curLocation != null) {
                        Logger.v(thisActivity, "BackgroundTask", String.format("Got Location [%s,%s]", curLocation.getLatitude(), curLocation.getLongitude()));
                    } else {
                        Logger.v(thisActivity, "BackgroundTask", "Can't get GPS.");
                    }

                    if (curLocation != null) {

                        lat = curLocation.getLatitude();
                        lon = curLocation.getLongitude();

                        // In personal use, or for an authorized personal use entry, coordinates
                        // are cut to one decimal. Power-up and shut-down swap to reduced types but
                        // keep engine hours and odometer; every other type has both zeroed, and
                        // intermediate logs also swap type.
                        if (currentWorkingLogEntry.getEntryType() != null
                                && (isCurrentStatePersonalUse()
                                || currentWorkingLogEntry.getEntryType().id() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id())) {
                            lat = removeCoordAccuracy(lat);
                            lon = removeCoordAccuracy(lon);

                            //Remove some log data during PU
                            if (currentWorkingLogEntry.getEntryType().id() == LogEntry.LogEntryType.ENG_POWER_UP.id()) {
                                currentWorkingLogEntry.setEntryType(LogEntry.LogEntryType.ENG_POWER_UP_REDUCED_LOC);
                            } else if (currentWorkingLogEntry.getEntryType().id() == LogEntry.LogEntryType.ENG_SHUT_DOWN.id()) {
                                currentWorkingLogEntry.setEntryType(LogEntry.LogEntryType.ENG_SHUT_DOWN_REDUCED);
                            } else {
                                if (currentWorkingLogEntry.getEntryType().id() == LogEntry.LogEntryType.INTERMEDIATE_LOG.id()) {
                                    currentWorkingLogEntry.setEntryType(LogEntry.LogEntryType.INTERMEDIATE_LOG_REDUCED);
                                }
                                currentWorkingLogEntry.setEngHoures(0L);
                                currentWorkingLogEntry.setOdometer(0D);
                            }
                        }

                        currentWorkingLogEntry.setLatitude(lat);
                        currentWorkingLogEntry.setLongitude(lon);

                        int distanceLastGPS = lGpsTracker.getDistanceSinceLastGPS();
                        // A negative distance is not copied, so the entry keeps its own value.
                        if (distanceLastGPS >= 0) {
                            currentWorkingLogEntry.setDistanceSinceLastGPS(distanceLastGPS);
                        }
                    }

                    currentWorkingLogEntry.setSpeed(lGpsTracker.getSpeed(false));


                    // Odometer and JBus data from the unit are filled in only when no back time
                    // was set. A flag of 1 marks an odometer taken from the unit.
                    if (!currentWorkingLogEntry.backTimeWasSet()) {
                        if (currentWorkingLogEntry.getOdometer() <= 0) {
                            double odometer = UnitConnectorBase.getLastOdometer();
                            if (odometer > 0) {
                                currentWorkingLogEntry.setOdometer(odometer);
                                currentWorkingLogEntry.set_odometer_flag(1);
                            }
                        }

                        if (!currentWorkingLogEntry.isJBusSet() && UnitConnectorBase.hasValidJBusResults()) {
                            currentWorkingLogEntry.setJBus(UnitConnectorBase.getLastResultsStr());
                            currentWorkingLogEntry.setEngHoures(UnitConnectorBase.getLastEngHours());
                        }
                    }

                    // Origin 1 entries with a positive odometer get the same flag as unit-filled
                    // ones.
                    if (currentWorkingLogEntry.getOrigin() == 1 && currentWorkingLogEntry.getOdometer() > 0) {
                        currentWorkingLogEntry.set_odometer_flag(1);
                    }

                    // lat and lon may still be null here; any failure of the lookup leaves the
                    // city as "Unknown".
                    try {
                        //Nearest city lookup depends on the HOS country
                        String cuntryId = GeocodeListBuilder.getCountryIdForHOS(thisActivity, lat, lon);
                        GeoName loc = ReverseGeoCode.getNearestPlace(lat, lon, cuntryId);
                        nearestCityStr = GeoName.getFormatedString(loc);
                    } catch (Exception ex) {
                        nearestCityStr = "Unknown";
                    }

                    currentWorkingLogEntry.setNearestCity(nearestCityStr);

                    boolean hasNoValidReverseGPS = !ActionDetailActivity.getmGPS().hasValidReverseGeocode(true);

                    Logger.v(thisActivity, "BackgroundTask", hasNoValidReverseGPS ? "Need to Reverse geo coding" : "No need to Reverse geo coding");
                    //Pre build entry
                    if (currentWorkingLogEntry.getEntryType() == null) {
                        if (loopCountForDummy++ > 5) {
                            loopCountForDummy = 0;
                        } else {
                            hasNoValidReverseGPS = false;
                        }
                    }

                    // Reverse GPS info is applied when the geocode is valid (or was forced valid
                    // above), and also whenever coordinates are missing.
                    if (!hasNoValidReverseGPS || lat == null || lon == null) {
                        GPSTracker.setReverseGpsInfo(currentWorkingLogEntry);

                    }

                } catch (Exception ex) {
                    // On failure the partly filled entry is still returned, so onPostExecute
                    // processes it normally.
                    isSyncBusy = false;
                    Logger.i("LOOPER", "Release busy g:" + currentWorkingLogEntry);
                    Logger.e("BackgroundTask", ex.getMessage(), ex);
                }
                return currentWorkingLogEntry;
            }
        }

        @Override
        protected void onPostExecute(final LogEntry logEntry) {
            // Cancels the pending status checker before the result is handled.
            if (mStatusChecker != null) {
                mHandler.removeCallbacks(mStatusChecker);
                mStatusChecker = null;
            }
            // Only typed entries are stored; a null result or a pre-build entry triggers a server
            // sync instead.
            if (logEntry != null && logEntry.getEntryType() != null) {
                Logger.v(thisActivity, "Add Log Entry", logEntry.toString());
                addLogEntryFinal(logEntry);
                // Asks for a recalculation by broadcast, with reSync set.
                if(logEntry.isNeedRecalculate()) {
                    needToReplaceCalculate = true;
                    Intent intent = new Intent("com.calvirix.driverlog.action_recalculate");
                    intent.putExtra("reSync", true);
                    thisActivity.sendBroadcast(intent);
                }
            } else {
                SyncServerData syncServerData = new SyncServerData(thisActivity, getCurrentDriverId());
                syncServerData.action(null);

                Logger.i("LOOPER", "Release busy a:" + logEntry);
                isSyncBusy = false;
            }

            // Runs for null results too, so the display update must accept a null entry.
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSpeedAndMillageDisplay(logEntry);
                }
            });
        }

    }

    interface OnShowIsNoInternetConnectionPopupDone {
        void done(boolean exit);
    }
}
