package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.AgSource;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SubmitStatus;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.unidentified.UnidentifiedDriver;
import com.calvirix.driverlog.utils.Lang;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment screen for the current driver's log that drives its periodic work from an
 * application-wide looper. Most tick-cadence state below is kept in plain fields, so it lasts only
 * as long as this instance.
 */
public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

/**
 * Request code used when UnidentifiedActivity is started for result.
 */
private int ACTIVITY_UNIDENTIFIED = 40003;
    ProgressDialog recalculateViolationProgressDialog;
    long recalculateViolationProgressDialogStartTime;
    Button driverStateButton;
    boolean checkPrevSubmit = false;
    long lastCheckPrevSubmit = System.currentTimeMillis();
    boolean isRecalculateViolationRunning;
    boolean isRecalculateViolationRunningDone;
    AlertDialog driverConfirmSecondDeferralDayDialog;
    boolean isDriverConfirmSecondDeferralDayDialog = false;
    private boolean needToReplaceCalculate;
    private static boolean forceUpdateUI;
    Button btnViolationOk;
    public AgSource currentAgSource;
    AlertDialog currentDialog;
    boolean isReplaceTruckShown;
    boolean isSavedInstanceState;
    float speedDetection;
    long speedTimeDetection;
    long startStopForMotion;
    /**
     * Holds seconds (currentTimeMillis / 1000), unlike speedTimeDetection, startStopForMotion and
     * stoppedSince, which hold milliseconds. Zero means no motion run is being timed.
     */
    long tikSpeedStartTime;
    boolean isBusy = false;
    long lastMinutes;
    boolean stateWasChanged;
    int countLoop;
    boolean isInMotion;
    int tik;
    long stoppedSince;
    HistoryItem stoppedHistory;
    boolean stoppedFlag;
    HistoryItem stoppedItem;
    boolean alreadyGaveMessage;
    boolean runBeeper;

    // The primary driver's looper checks state, timers, diagnostics and unidentified logs;
    // the co-driver's looper mainly refreshes the view.
    private void startLooper() {
        // Only one looper per role may exist. The previous one is stopped before being replaced so
        // two loops never tick against the same fields.
        if (isPrimaryDriver()) {
            if (DriverLogApplication.getApp().looper != null) {
                DriverLogApplication.getApp().looper.stop();
            }
            DriverLogApplication.getApp().looper = new DriverLogApplication.Looper(new Runnable() {
                @Override
                public void run() {
                    // countLoop counts every tick, even skipped ones. tik is only advanced inside
                    // the UI-thread block, so while isBusy is set all tik-based cadences pause.
                    countLoop++;
                    if (isBusy) {
                        Logger.i("LOOPER", "Busy");
                        return;
                    }
                    // All of the tick's work runs on the UI thread because it reads and changes
                    // views, dialogs and the list adapter.
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // tik starts at 0 and is incremented first, so the first pass sees 1.
                            // Work gated on tik % 20 therefore first runs on the 20th pass.
                            tik++;
                            Logger.i("LOOPER", "Start:" + tik);
                            // The exit check is repeated before each heavy block below, because
                            // earlier steps in the same pass can start shutdown. Returning skips
                            // the rest of the pass.
                            if (ActionDriverLogActivity.programIsExiting()) {
                                DriverLogApplication.getApp().looper.stop();
                                return;
                            }
                            // With no truck number, every pass ends here, so timers, sync, speed
                            // and diagnostics all wait until a truck is chosen.
                            // isReplaceTruckShown keeps the prompt from being shown again on later
                            // passes.
                            if (Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
                                if (!isReplaceTruckShown && isAdded()) {
                                    isReplaceTruckShown = true;
                                    thisActivity.ShowAlertDialogWithoutCancel(thisActivity.getString(R.string.select_a_new_truck), thisActivity.getString(R.string.select_a_new_truck_message), thisActivity.getString(R.string.switch_truck), new Runnable() {
                                        @Override
                                        public void run() {
                                            showChangeTruckDialog();
                                        }
                                    });
                                }
                                return;
                            }
                            // The flag is cleared before recalculating so the recalculation runs
                            // once per request.
                            if (needToReplaceCalculate) {
                                needToReplaceCalculate = false;
                                setCalculateTimersByCountryRule(true);
                            }
                            // When the current driver is no longer logged in, the co-driver, if
                            // any, is promoted to primary ID. With no co-driver, both IDs are
                            // cleared and the screen switches to fragment 2.
                            if (thisActivity.getLoginStatusFormLog(getCurrentDriverId()) != LogEntry.LogEntryType.LOGIN) {
                                if (isPrimaryDriver()) {
                                    if (Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                        PreferenceUtil.setLastID("");
                                        PreferenceUtil.setLastCoID("");
                                        thisActivity.setFragement(2);
                                    } else {
                                        PreferenceUtil.setLastID(PreferenceUtil.getLastCoID());
                                        PreferenceUtil.setLastCoID("");
                                    }
                                } else {
                                    if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                        PreferenceUtil.setLastCoID("");
                                    }
                                }
                            }
                            if (isAdded()) {
                                checkIfDriverIDChanged();
                                thisActivity.invalidateActionBarMenu();
                                // ON DUTY uses a fixed label; every other state shows its type's
                                // lowerString, localized and upper-cased. The branches below may
                                // overwrite this text, so they must stay after it.
                                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY) {
                                    driverStateButton.setText(Lang.toLocale(thisActivity, "ON DUTY").toUpperCase());
                                } else {
                                    driverStateButton.setText(Lang.toLocale(thisActivity, getCurrentDriverStatus().getLogEntryType().lowerString()).toUpperCase());
                                }

                                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_DRIVING
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY) {
                                    // OFF_DUTY_BREAK overrides both the colour and the text set
                                    // above.
                                    if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK)
                                    {
                                        driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_orange));
                                        driverStateButton.setText(Lang.toLocale(thisActivity,"Break").toUpperCase());
                                    }
                                    else
                                    {
                                        driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_green));
                                    }
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_personal_used));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.AG_EXEMPTION_USE) {
                                    driverStateButton.setText(Lang.toLocale(thisActivity,"AG").toUpperCase());
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_ag_used));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.YARD_MOVES) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_yard_move));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_adverse));
                                }
                            }
                            // An admin who is not logged in as a driver only gets the timer text
                            // refreshed. Sync messages, timers, speed handling and diagnostics are
                            // skipped.
                            if (PreferenceUtil.isAdmin() && thisActivity.getLoginStatusFormLog(getCurrentDriverId()) != LogEntry.LogEntryType.LOGIN) {
                                updateTimersText("Primary Looper");
                                return;
                            }

                            // At most one queued sync message is handled per pass. A burst of
                            // messages is shown one tick apart.
                            if (SyncServerData.messageQueue.size() > 0) {
                                String msg = SyncServerData.messageQueue.poll();
                                // After a sync, the list and graph are reloaded. stateWasChanged
                                // is set so the timer block below runs in this same pass.
                                if (msg.startsWith("Synced") == true) {
                                    listAdapter.setLogList(getDriverLogsAll(true));
                                    calculateDriverStatusFromLogs();
                                    listAdapter.collapseOpenGrp();
                                    listAdapter.notifyDataSetChanged();
                                    graphNew.setDriverLogs(getDriverLogs(false));
                                    stateWasChanged = true;
                                }
                                if (PreferenceUtil.isResetSync() && msg.startsWith("Backup to server")) {
                                    showWarningToast(msg);
                                } else {
                                    showToast(msg);
                                }
                                // A password-change prompt is shown only to the role whose
                                // password changed.
                                if (msg.compareToIgnoreCase("Driver Password Changed") == 0 && !PreferenceUtil.isAdmin()) {
                                    showChangePasswd();
                                }
                                if (msg.compareToIgnoreCase("Admin Password Changed") == 0 && PreferenceUtil.isAdmin()) {
                                    showChangePasswd();
                                }
                            }
                            // The deleted flag and timestamp are cleared after use so the reset
                            // and reload run once per deletion.
                            if (violationEntriesDeleted) {
                                forceResetViolationMessages(violationEntriesDeletedSince);
                                reloadDatabase();
                                violationEntriesDeleted = false;
                                violationEntriesDeletedSince = 0;
                            }

                            // lastMinutes starts at 0, so the first pass always enters this block.
                            // After that it needs more than 60 whole seconds: 60999 ms / 1000 = 60
                            // does not qualify, 61000 ms does. forceUpdateUI is static, so any
                            // instance can request the next refresh.
                            if (((System.currentTimeMillis() - lastMinutes) / 1000) > 60 || stateWasChanged || forceUpdateUI == true) {
                                forceUpdateUI = false;
                                calculateTimers.calculateTimers(getDriverLogs(true));

                                calculateDriverStatusFromLogs();
                                if (shouldRecheckSync()) {
                                    SyncServerData syncServerData = new SyncServerData(thisActivity, getCurrentDriverId());
                                    syncServerData.setNoFailLoginMessage(true);
                                    syncServerData.action(null);
                                }
                                // A driver with UNKNOWN status gets an OFF_DUTY entry with
                                // "Reason:New driver". The co-driver is given the same treatment
                                // below.
                                if (getCurrentDriverStatus() == LogEntry.DriverStatus.UNKNOWN) {
                                    addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, "Reason:New driver", null, null, null, 1);
                                }

                                if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                    LogEntry.DriverStatus ds = calculateDriverStatusFromLogs(PreferenceUtil.getLastCoID());
                                    if (ds == LogEntry.DriverStatus.UNKNOWN) {
                                        addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, "Reason:New driver", null, null, null, 1, false, PreferenceUtil.getLastCoID());
                                    }
                                }
                                lastMinutes = System.currentTimeMillis();

                                // stateWasChanged is copied and cleared before the check runs. A
                                // change raised during the check is then picked up on the next
                                // pass instead of being lost.
                                boolean current_stateWasChanged = stateWasChanged;
                                stateWasChanged = false;
                                if (!checkIsOKStateEvery60sec(current_stateWasChanged)) {
                                    listAdapter.notifyDataSetChanged();
                                }
                                // Intermediate logs are checked only while in motion and never
                                // under the Mexico rule.
                                if (isInMotion && !PreferenceUtil.isCurrentMexicoRule()) {
                                    checkSendIntermediateLog();
                                }
                                graphNew.invalidate();
                                updateTimersText(false, "Primary Looper interval 1");
                            }
                            GPSTracker gps = ActionDetailActivity.getmGPS();
                            float speed = gps.getSpeed(false);
                            // Readings above 0 but below 5 neither start nor reset the motion
                            // timers. Only 5 or more counts as moving.
                            if (speed > 0) {
                                if (speed >= 5) {
                                    isInMotion = true;
                                    stoppedItem = null;
                                    stoppedFlag = false;
                                    alreadyGaveMessage = false;
                                    stoppedSince = 0;
                                    stoppedHistory = null;
                                    // Marks the start of a continuous motion run, kept until the
                                    // speed drops to 0 or below.
                                    if (tikSpeedStartTime == 0) {
                                        tikSpeedStartTime = System.currentTimeMillis() / 1000;
                                    }
                                    // AOBRD-only mode also needs speed above 20 before the speed
                                    // and time are captured and before switching to driving.
                                    if (PreferenceUtil.isAOBRDOnly()) {
                                        if (speed > 20) {
                                            if (speedTimeDetection == 0) {
                                                speedDetection = speed;
                                                speedTimeDetection = System.currentTimeMillis();
                                            }
                                            // Auto-drive needs the run to last more than 5 s.
                                            // Example: a run starting at 1000 s qualifies at 1006
                                            // s, not at 1005 s.
                                            if (((System.currentTimeMillis() / 1000 - tikSpeedStartTime)) > 5) {
                                                AOBRDChangeToDrive(speedDetection);
                                            }
                                        }
                                    } else {
                                        // In AG exemption use, the detection time is cleared every
                                        // pass. The values passed on are then always the latest
                                        // reading rather than the first one of the run.
                                        if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {
                                            speedTimeDetection = 0;
                                        }
                                        // Otherwise only the first reading of the run is kept, and
                                        // later passes reuse it.
                                        if (speedTimeDetection == 0) {
                                            speedDetection = speed;
                                            speedTimeDetection = System.currentTimeMillis();
                                        }
                                        if (((System.currentTimeMillis() / 1000 - tikSpeedStartTime)) > 5) {
                                            // The automatic change to driving also needs the
                                            // vehicle unit to report moving, not just a speed
                                            // reading.
                                            if (UnitConnectorBase.isVehicleStateIsMoving()) {
                                                checkAutoChangeToDriving(speedDetection, speedTimeDetection);
                                            }
                                        }
                                    }
                                }
                                // While moving, the violation OK button is hidden, any open dialog
                                // is closed, and the log screen is brought back unless a co-driver
                                // log is being viewed.
                                if (isPrimaryDriver()) {
                                    if (btnViolationOk != null) {
                                        btnViolationOk.setVisibility(View.GONE);
                                    }
                                }
                                if (currentDialog != null) {
                                    currentDialog.dismiss();
                                    currentDialog = null;
                                }
                                if (!isSavedInstanceState && !isVisible() && thisActivity.isCoDriverLogViewer() == false) {
                                    thisActivity.setFragement(1);
                                }
                            } else {
                                // Any speed of 0 or below ends the motion run. The next run must
                                // last another full 5 s before auto-drive.
                                tikSpeedStartTime = 0;
                                speedTimeDetection = 0;
                                speedDetection = 0;
                                if(btnViolationOk!=null)
                                    btnViolationOk.setVisibility(View.VISIBLE);
                            }
                            // Stop detection runs every pass at or above the auto-change speed, or
                            // while the auto-change dialog is open. Otherwise it runs every 5th
                            // pass.
                            if(speed>=PreferenceUtil.getAutoChangeDriveStateSpeed() || tik%5 == 0 || isAutoChangeDialogOpen()) {
                                if (ActionDriverLogActivity.programIsExiting()) {
                                    DriverLogApplication.getApp().looper.stop();
                                    return;
                                }
                                // A nonzero stoppedSince means a stop is already being timed, and
                                // the change from driving to on duty is handed to
                                // checkAutoChangeFromDriveToOnDuty.
                                if(stoppedSince>0) {
                                    //Sometimes Jbus does not assign a status to the vehicle.  This is attempting to take Jbus into account as much as possible.
                                    // Jbus and GPS will be used unless the speed from GPS is >3MPH and there is no valid Jbus result
                                    if(UnitConnectorBase.hasValidJBusResults())
                                    {
                                        // JBus result is valid, rely on it.
                                        Logger.i("Looper","stoppedSinceA = "+stoppedSince);
                                        checkAutoChangeFromDriveToOnDuty();
                                    }
                                    else
                                    {
                                        Logger.i("Looper", String.format("State is Driving and mph = 0 and JBUS state = %savailable and speed from GPS is %s", !UnitConnectorBase.hasValidJBusResults() ? "Not " : "", DriverLogApplication.getLocationManager().getSpeed(false)));
                                        // JBus result not valid. Use GPS speed as the final determiner.
                                        if (DriverLogApplication.getLocationManager().getSpeed(false)>3)
                                        {
                                            // Clearing stoppedSince cancels the pending stop. A
                                            // new stop must be detected again from the driving
                                            // state.
                                            stoppedSince=0;
                                        }
                                        else {
                                            // Both JBus and GPS say we are stopped, carry on
                                            Logger.i("Looper", "stoppedSinceB = " + stoppedSince);
                                            checkAutoChangeFromDriveToOnDuty();
                                        }
                                    }
                                }
                                else if(getCurrentDriverStatus().isDrivingNow())
                                {
                                    if (speed==0) {
                                        //Sometimes Jbus does not assign a status to the vehicle.  This is attempting to take Jbus into account as much as possible.
                                        // Jbus and GPS will be used unless the speed from GPS is >3MPH and there is no valid Jbus result
                                        if(UnitConnectorBase.hasValidJBusResults() || gps.getSpeedFromGPS(false)<=3) {
                                            Logger.i("Looper", "State is Driving and mph = 0");
                                            // A recorded stop from history, when present, dates
                                            // the stop from that history item instead of now. It
                                            // is used once and then cleared.
                                            if (stoppedHistory == null) {
                                                Logger.i("Looper", "stoppedHistory = null");
                                                stoppedSince = System.currentTimeMillis();
                                            } else {
                                                Logger.i("Looper", "stoppedHistory:" + stoppedHistory.toString());
                                                stoppedSince = stoppedHistory.time;
                                                stoppedHistory = null;
                                            }
                                        }
                                        else
                                        {
                                            // No valid JBus result, GPS speed says the vehicle is moving
                                            Logger.i("Looper", String.format("State is Driving and mph = 0 and JBUS state = %savailable and speed from GPS is %s", !UnitConnectorBase.hasValidJBusResults() ? "Not " : "", gps.getSpeedFromGPS(false)));
                                            // Reset the counter, we are moving at >3MPH !
                                            stoppedSince=0;
                                        }
                                    } else {
                                        // Any nonzero speed while driving closes a pending
                                        // auto-change dialog.
                                        clearAutoChangeDialog();
                                    }
                                }
                            }
                            // isInMotion only turns off after the speed has stayed at 0 or below
                            // for 3000 ms across passes. Example: zero first seen at t = 0 ms
                            // clears the flag on the first pass at t >= 3000 ms. Readings between
                            // 0 and 5 leave both the flag and the timer unchanged.
                            if (speed > 0) {
                                if (speed >= 5) {
                                    isInMotion = true;
                                    startStopForMotion = 0;
                                }
                            } else {
                                if (isInMotion) {
                                    if (startStopForMotion == 0) {
                                        startStopForMotion = System.currentTimeMillis();
                                    } else {
                                        if (System.currentTimeMillis() - startStopForMotion >= 3000) {
                                            isInMotion = false;
                                        }
                                    }
                                }
                            }
                            // The AG check runs every 20th pass, or on every pass while an AG
                            // source is set and distanceFromSource is 0 or less.
                            if (tik == 0 || tik % 20 == 0 || (currentAgSource != null && distanceFromSource <= 0)) {
                                if (ActionDriverLogActivity.programIsExiting()) {
                                    DriverLogApplication.getApp().looper.stop();
                                    return;
                                }
                                checkAgExemption();
                            }
                            if (tik == 0 || tik % 20 == 0) {
                                if (ActionDriverLogActivity.programIsExiting()) {
                                    DriverLogApplication.getApp().looper.stop();
                                    return;
                                }
                                // Violations are skipped while timers are being calculated and
                                // retried on the next 20th pass.
                                if (!calculateTimers.isBusy()) {
                                    if (!checkViolationsAndWarnings()) {
                                        listAdapter.notifyDataSetChanged();
                                        graphNew.invalidate();
                                    }
                                }
                            }
                            // Once per 60 passes: if the current status entry is from an earlier
                            // day in the driver's time zone, and an odometer reading exists, and
                            // today has no start-of-day entry, odometer entries are written.
                            // Afterwards the start-of-day entry exists, which stops repeats on
                            // later passes.
                            if (tik == 0 || tik % 60 == 0) {
                                if (getCurrentDriverStatus().isNeedCaptureOdometer() && getCurrentDriverStatus().getEntry() != null && !Utils.isToday(getCurrentDriverStatus().getEntry().getTime(), PreferenceUtil.getTimeZone())) {
                                    if (UnitConnectorBase.getLastOdometer() > 0) {
                                        if (getStartOfDayEntry() == null) {
                                            // START_ODOMETER is stamped now. The matching
                                            // END_ODOMETER closes the previous day with the same
                                            // reading, for both driver and co-driver.
                                            addNewLogEntry(LogEntry.LogEntryType.START_ODOMETER, "", null, null, null, UnitConnectorBase.getLastOdometer(), 1, false, getCurrentDriverId());
                                            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                                addNewLogEntry(LogEntry.LogEntryType.START_ODOMETER, "", null, null, null, UnitConnectorBase.getLastOdometer(), 1, false, PreferenceUtil.getLastCoID());
                                            }
                                            Calendar cal = Calendar.getInstance();
                                            // The time zone must be set before the date and time
                                            // fields are adjusted, so that 23:59:59 means the
                                            // driver's zone. Example: run at 08:15 on one day,
                                            // this gives 23:59:59.000 of the day before.
                                            cal.setTimeZone(PreferenceUtil.getTimeZone());
                                            cal.add(Calendar.DATE, -1);
                                            cal.set(Calendar.HOUR_OF_DAY, 23);
                                            cal.set(Calendar.MINUTE, 59);
                                            cal.set(Calendar.SECOND, 59);
                                            cal.set(Calendar.MILLISECOND, 0);
                                            addNewLogEntry(LogEntry.LogEntryType.END_ODOMETER, "", cal.getTimeInMillis(), null, null, UnitConnectorBase.getLastOdometer(), 1, false, getCurrentDriverId());
                                            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                                addNewLogEntry(LogEntry.LogEntryType.END_ODOMETER, "", cal.getTimeInMillis(), null, null, UnitConnectorBase.getLastOdometer(), 1, false, PreferenceUtil.getLastCoID());
                                            }
                                        }
                                    }
                                }
                            }
                            // Diagnostics run every 10th pass. The daily malfunction checks are
                            // skipped with no ECM, in AOBRD-only mode, under the Mexico rule, and
                            // for "E" accounts under the new Canada rules.
                            if (tik == 0 || tik % 10 == 0) {
                                if (ActionDriverLogActivity.programIsExiting()) {
                                    DriverLogApplication.getApp().looper.stop();
                                    return;
                                }

                                //add Malfunction diagnostics
                                boolean canApllyDailyCheck = !PreferenceUtil.isNoEcm()
                                        &&!PreferenceUtil.isAOBRDOnly()
                                        && !calculateTimers.isRulesMexico()
                                        && (!PreferenceUtil.isCurrentCanadaRule() || !PreferenceUtil.isNewCanadaRules() || !LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E"));
                                if(canApllyDailyCheck) {
                                    // The stored tick time from the previous run is logged before
                                    // it is overwritten after the power check.
                                    Logger.i("TICK", "Last time Tick:" + PreferenceUtil.getLastTimeTick());

                                    checkDiagMalfunctionPowerNew();
                                    PreferenceUtil.setLastTimeTick(System.currentTimeMillis());
                                    checkDiagMalfunctionEngSyncRoni();
                                    checkDiagMissingRequiredData();
                                }
                                checkHosRule();
                                setDaigMalView();
                                if (isAdded()) {
                                    // The disconnect alert starts a beeper. Closing the alert
                                    // clears runBeeper.
                                    if(UnitConnectorBase.showDisconnectPopup()) {
                                        showAlert(thisActivity, "Alert", "USB Plug disconnected", null, new Runnable() {
                                            @Override
                                            public void run() {
                                                runBeeper = false;
                                            }
                                        });
                                        startBeeper(20);
                                    }
                                }
                                updateTimersText(false, "Primary Looper interval 2");
                                // Past unsubmitted days are checked only while stopped and not
                                // under the old Canada rules. The check runs at most once per day
                                // in the driver's time zone.
                                if (isAdded() && speed <= 0 && (!PreferenceUtil.isCurrentCanadaRule() || PreferenceUtil.isNewCanadaRules())) {
                                    if (!checkPrevSubmit || !Utils.isToday(lastCheckPrevSubmit, PreferenceUtil.getTimeZone())) {
                                        checkPrevSubmit = true;
                                        lastCheckPrevSubmit = System.currentTimeMillis();
                                        final SubmitStatus submissionLogs[] = getSubmissionLogs();
                                        boolean show = false;
                                        // The scan starts at element 1, so element 0 is never
                                        // examined. Days dated today never trigger the dialog.
                                        for (int i = 1; i < submissionLogs.length; i++) {
                                            if (submissionLogs[i].isNeedSubmit && !Utils.isToday(submissionLogs[i].date, PreferenceUtil.getTimeZone())) {
                                                show = true;
                                                break;
                                            }
                                        }
                                        if (show) {
                                            thisActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showSubmitPastDaysDialog(submissionLogs);
                                                }
                                            });
                                        }
                                    }


                                }
                            }
                            // Every 3600 passes, under the same conditions as the daily
                            // malfunction checks.
                            if (tik == 0 || tik % 3600 == 0) {
                                /*
                                 * Condition to prevent applying this logic for canada rule
                                 */
                                boolean applyDiagnoseLogForOperation = !PreferenceUtil.isNoEcm()
                                        && !PreferenceUtil.isAOBRDOnly()
                                        && !calculateTimers.isRulesMexico()
                                        && (!PreferenceUtil.isCurrentCanadaRule() || !PreferenceUtil.isNewCanadaRules() || !LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E"));
                                if(applyDiagnoseLogForOperation) {
                                    checkMalfunctionDataRecord();
                                    checkMalfunctionTime();
                                }
                            }
                            // Every 20th pass, history and unidentified records are processed
                            // first.
                            if (PreferenceUtil.isUnidentifiedSupported()) {
                                if (tik % 20 == 0) {
                                    historyHandler();
                                    unidentifiedHandler();
                                    if (!PreferenceUtil.isCurrentCanadaRule() || PreferenceUtil.isNewCanadaRules()) {
                                        // The review screen opens only for the primary driver,
                                        // while stopped and not driving, when at least one route
                                        // can be built from the logs, and when the review screen
                                        // is not already running.
                                        if (!thisActivity.isStoped() && isAdded() && isPrimaryDriver() && ActionDetailActivity.getmGPS().getSpeed(false) <= 0
                                                && !getCurrentDriverStatus().isDrivingNow() && UnidentifiedDriver.hasUnidentifiedForReview(thisActivity, getCurrentDriverId())) {
                                            List<LogEntry> logs = getDatabaseHandler().getUnidentifiedLogsForReview(PreferenceUtil.getLastID(), false);
                                            if (logs.size() > 0) {
                                                if (UnidentifiedActivity.convertHistoryToRoutes(logs, getDatabaseHandler()).size() > 0 && !UnidentifiedActivity.isRunning) {
                                                    Intent intent = new Intent(thisActivity, UnidentifiedActivity.class).putExtra("com.calvirix.extra.driverid", getCurrentDriverId());
                                                    startActivityForResult(intent, ACTIVITY_UNIDENTIFIED);
                                                    Logger.i("Unidentified", "Has data");
                                                }
                                            }
                                        } else {
                                            // Otherwise the unidentified timers are recalculated.
                                            // A logged or cleared diagnostic entry is written only
                                            // when the indicator changes, so repeated passes do
                                            // not duplicate entries.
                                            boolean hasUnidentifiedCalculate = !PreferenceUtil.isCurrentCanadaRule() || !PreferenceUtil.isNewCanadaRules() || !LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E");
                                            if (hasUnidentifiedCalculate) {
                                                List<LogEntry> logs = UnidentifiedDriver.getUnidentifiedLog(thisActivity);
                                                calculateTimers.calculateUnidentifiedTimers(logs);
                                                //find unidentifiedIndicator
                                                if (calculateTimers.isNeedToChangeUnidentifiedIndicator()) {

                                                    String diagnoseLog = LogEntry.getMalfunctionDiagOtherInfo('5');

                                                    if (calculateTimers.isUnidentifiedIndicator()) {
                                                        addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, diagnoseLog, null, null, null, 1);
                                                    } else {
                                                        addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_CLEARED, diagnoseLog, null, null, null, 1);
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                            if(tik%10 ==0)
                            {
                                updateAll(false);
                            }
                            // The second-deferral-day confirmation is offered only while stopped,
                            // when deferral time was taken yesterday and not yet confirmed. Moving
                            // closes it.
                            if (speed == 0) {
                                if (calculateTimers.getDeferralOnDutyTimeSecTakenYesterday() > 0) {
                                    if (!calculateTimers.isDriverConfirmSecondDeferralDay()) {
                                        if (!isDriverConfirmSecondDeferralDayDialog) {
                                            showDriverConfirmSecondDeferralDayDialog();
                                        }
                                    }
                                }
                            }else
                            {
                                if(driverConfirmSecondDeferralDayDialog!=null)
                                {
                                    driverConfirmSecondDeferralDayDialog.dismiss();
                                }
                            }
                            // The recalculation progress dialog closes once recalculation is both
                            // running and done, and the flags are reset. After a 60 s timeout
                            // (1*60*1000 ms) it also closes, but the flags are left as they are.
                            if(recalculateViolationProgressDialog!=null && recalculateViolationProgressDialog.isShowing())
                            {
                                if(isRecalculateViolationRunning && isRecalculateViolationRunningDone)
                                {
                                    Logger.i("ReCalculate", "Dismiss Dialog due re calculate done.");
                                    recalculateViolationProgressDialog.dismiss();
                                    isRecalculateViolationRunning = false;
                                    isRecalculateViolationRunningDone = false;
                                }else if((System.currentTimeMillis()-recalculateViolationProgressDialogStartTime)>1*60*1000)
                                {
                                    Logger.i("ReCalculate", "Dismiss Dialog due timeout.");
                                    recalculateViolationProgressDialog.dismiss();
                                }
                            }
                            ongoingHandler();
                            // Data transfer diagnostics run every 3600 passes, except for "E"
                            // accounts under the new Canada rules.
                            if(tik%3600==0)
                            {
                                //add Data transfer diagnostics

                                boolean dataTransfer = !PreferenceUtil.isCurrentCanadaRule() || !PreferenceUtil.isNewCanadaRules() || !LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E");
                                if(dataTransfer) {
                                    checkDiagnosticsMalfunctionDataTransfer();
                                }
                            }
                            Logger.i("LOOPER", "End:" + tik);
                        }
                    });
                }
            });
            // The shipping document is loaded before the first tick is started.
            loadShippingDocument();
            DriverLogApplication.getApp().looper.action();
        } else {
            if (DriverLogApplication.getApp().looperCoDriver != null) {
                DriverLogApplication.getApp().looperCoDriver.stop();
            }
            // The co-driver loop has no isBusy or exit check. It reloads status only when
            // stateWasChanged is set.
            DriverLogApplication.getApp().looperCoDriver = new DriverLogApplication.Looper(new Runnable() {
                @Override
                public void run() {

                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tik++;
                            if (stateWasChanged) {
                                calculateDriverStatusFromLogs();
                                stateWasChanged = false;
                            }
                            if (isAdded()) {
                                thisActivity.invalidateActionBarMenu();

                                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY) {
                                    // This loop uses an unlocalized ON DUTY label and shows "?"
                                    // when the status has no entry.
                                    driverStateButton.setText("ON DUTY");
                                } else {
                                    if (getCurrentDriverStatus().getLogEntry() != null) {
                                        driverStateButton.setText(Lang.toLocale(thisActivity, getCurrentDriverStatus().getLogEntryType().lowerString()).toUpperCase());
                                    } else {
                                        driverStateButton.setText("?");
                                    }
                                }

                                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_DRIVING
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY) {
                                    if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK)
                                    {
                                        driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_orange));
                                        driverStateButton.setText(Lang.toLocale(thisActivity,"Break").toUpperCase());
                                    }
                                    else
                                    {
                                        driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_green));
                                    }
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_personal_used));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.AG_EXEMPTION_USE) {
                                    // AG exemption here uses the personal-use background and keeps
                                    // the type's own text.
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_personal_used));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.YARD_MOVES) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_yard_move));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_adverse));
                                }

                            }
                            float speed = ActionDetailActivity.getmGPS().getSpeed(false);
                            updateSpeedometer(speed);
                            thisActivity.enableActionBarMenu(true);
                            if (tik == 0 || tik % 10 == 0) {
                                updateTimersText(false, "Second Looper interval");
                            }
                            if (PreferenceUtil.isUnidentifiedSupported()) {
                                // For the co-driver, unidentified logs are checked every 15th
                                // pass, with no speed condition.
                                if (tik % 15 == 0) {
                                    if (!PreferenceUtil.isCurrentCanadaRule() || PreferenceUtil.isNewCanadaRules()) {
                                        if (!thisActivity.isStoped() && isAdded() && !getCurrentDriverStatus().isDrivingNow()
                                                && UnidentifiedDriver.hasUnidentifiedForReview(thisActivity, getCurrentDriverId())) {
                                            if (!UnidentifiedActivity.isRunning) {
                                                Intent intent = new Intent(thisActivity, UnidentifiedActivity.class).putExtra("com.calvirix.extra.driverid", getCurrentDriverId());
                                                startActivityForResult(intent, ACTIVITY_UNIDENTIFIED);
                                            }
                                            Log.i("Unidentified", "Has data");
                                        } else {
                                            List<LogEntry> log = UnidentifiedDriver.getUnidentifiedLog(thisActivity);

                                            calculateTimers.calculateUnidentifiedTimers(log);
                                            //find unidentifiedIndicator
                                            if (calculateTimers.isNeedToChangeUnidentifiedIndicator()) {

                                                String diagnoseLog = LogEntry.getMalfunctionDiagOtherInfo('5');

                                                if (calculateTimers.isUnidentifiedIndicator()) {
                                                    addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, diagnoseLog, null, null, null, 1);
                                                } else {
                                                    addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_CLEARED, diagnoseLog, null, null, null, 1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if(recalculateViolationProgressDialog!=null && recalculateViolationProgressDialog.isShowing())
                            {
                                if(isRecalculateViolationRunning && isRecalculateViolationRunningDone)
                                {
                                    Logger.i("ReCalculate", "Dismiss Dialog due re calculate done.");
                                    recalculateViolationProgressDialog.dismiss();
                                    isRecalculateViolationRunning = false;
                                    isRecalculateViolationRunningDone = false;
                                }else if((System.currentTimeMillis()-recalculateViolationProgressDialogStartTime)>1*60*1000)
                                {
                                    Logger.i("ReCalculate", "Dismiss Dialog due timeout.");
                                    recalculateViolationProgressDialog.dismiss();
                                }
                            }
                        }
                    });
                }
            });
            DriverLogApplication.getApp().looperCoDriver.action();
        }
    }
}
