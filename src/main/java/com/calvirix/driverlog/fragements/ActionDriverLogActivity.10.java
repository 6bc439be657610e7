package com.calvirix.driverlog.fragements;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.AlertDialogUtils;
import com.calvirix.driverlog.utils.BoundaryUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.util.ArrayList;
import java.util.Calendar;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

    long lastSync;
    long lastUpdate;
    double lastOdometer;

    Button viewAdminEditBtn;
    boolean isSyncBusy = false;
    boolean alreadyGaveMessage;

    View layoutDriver;
    View layoutCoDriver;
    TextView tv_DriverName;
    TextView tv_co_DriverName;
    View theTopContent;
    TextView tvVehicleName;


    private void checkUpdatedTruckNumber() {
        thisActivity.restartWliGPSService(PreferenceUtil.getLastID(), PreferenceUtil.getLastTruckNumber());
    }


    private boolean isEdit() {
        if (thisActivity != null) {
            if (thisActivity instanceof ActionDetailActivity) {
                return thisActivity.isEditMode();
            }
        }
        return false;
    }

    private boolean canChangeToDriving() {
        LogEntry.DriverStatus driverStatus = getCurrentDriverStatus();
        if (driverStatus == null) {
            return false;
        }
        // Driving with origin 1 blocks the change; driving with any other origin may still change
        // unless in personal use or yard moves.
        if (driverStatus.isDrivingNow() && driverStatus.getLogEntry().getOrigin() == 1) {
            return false;
        } else return !isCurrentStatePersonalUse() && !isCurrentStateYardMoves();
    }

    /**
     * Unlike the overload above, any driving state blocks the change here.
     */
    private boolean canChangeToDriving(LogEntry currentDriverStatus) {
        if (currentDriverStatus.isDrivingNow()) {
            return false;
        } else
            return currentDriverStatus.getEntryType() != LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE &&
                    currentDriverStatus.getEntryType() != LogEntry.LogEntryType.YARD_MOVES;
    }

    /**
     * Auto-driving is never recorded while editing logs, while the program exits, or in viewer
     * mode.
     */
    private void checkAutoChangeToDriving(float speed, long motionTime) {
        if (isEdit() || programIsExiting() || PreferenceUtil.isViewerMode()) {
            return;
        }
        // Everything below runs only when speed reaches the configured auto-drive threshold; below
        // it nothing changes.
        if (speed >= PreferenceUtil.getAutoChangeDriveStateSpeed()) {
            if (!getCurrentDriverStatus().isDrivingNow() && !getCurrentDriverStatus().isPersonalUes() && !getCurrentDriverStatus().isYardMoves()) {
                Logger.i("Automatically generated Driving state", String.format("IsScreenOn:%s IsVisible:%s IsStopped:%s",
                        ActionDetailActivity.isWasScreenOn(), isVisible(), thisActivity.isStoped()));
                // This only fires when the status is not driving, personal use or yard moves, the
                // screen was on and the activity is stopped, so the app is brought forward by its
                // speed detection intent.
                if (ActionDetailActivity.isWasScreenOn() && thisActivity.isStoped()) {
                    Logger.i("Automatically generated Driving state", "Try to Start the application");
                    Intent intent = new Intent("com.calvirix.driverlog.speeddetection");
                    thisActivity.startActivity(intent);
                }
            }

            //we allow messaging again
            alreadyGaveMessage = false;
            // if we detect speed and and wee're not already set for driving, set it.
            float speedFloat = speed;
            if (canChangeToDriving()) {
                Logger.v(thisActivity, "driverStatus", "Auto change to  DRIVING , mph: " + speed);

                // Speed is scaled to km/h only for the text, e.g. 10 gives "16.09344 Km/h"; the
                // stored entry uses the raw value.
                String otherInfo = "Automatically generated on speed " +
                        (speedFloat * (PreferenceUtil.isKm() ? 1.609344F : 1)) + (PreferenceUtil.isKm() ? " Km/h" : " MPH");
                // Adverse driving stays adverse: the new entry keeps that type and appends the
                // previous entry's other info.
                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
                    otherInfo += ", " + getCurrentDriverStatus().getEntry().getOtherInfo();
                }
                double odometer = UnitConnectorBase.getLastOdometer();
                LogEntry newEntry = addNewLogEntry((getCurrentDriverStatus().getLogEntryType() ==
                                LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) ? LogEntry.LogEntryType.STATE_ADVERSE_DRIVING : LogEntry.LogEntryType.STATE_DRIVING, otherInfo,
                        motionTime, null, null, odometer, 1, false, null);
                // A null entry means nothing was added, so the current status is left as it was.
                if (newEntry == null) {
                    return;
                }
                seCurrentDriverStatus(newEntry.getDriverState(), "checkAutoChangeToDriving via speed from Combined Info");
            } else {
                // Forced changes from yard moves or personal use apply only under the current and
                // new Canada rules.
                if (PreferenceUtil.isCurrentCanadaRule()) {
                    if (PreferenceUtil.isNewCanadaRules()) {
                        if (getCurrentDriverStatus() == LogEntry.DriverStatus.YARD_MOVES) {
                            // The value is scaled by 1.609344 only when km units are set, and then
                            // compared with 32.
                            float gpsSpeed = ActionDetailActivity.getmGPS().getSpeed(false) * (PreferenceUtil.isKm() ? 1.609344F : 1);
                            if (gpsSpeed > 32) {
                                Logger.i("Auto change state", String.format("Auto change Yard Move to Driving due speed(%s) over 32 kmh", ActionDetailActivity.getmGPS().getSpeed(false) * (PreferenceUtil.isKm() ? 1.609344F : 1)));
                                changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_DRIVING, 1, false);
                                new AlertDialogUtils().ShowAlertWithBeepAndTimeout(thisActivity, thisActivity.getString(R.string.auto_change_state_to_driving), thisActivity.getString(R.string.auto_change_state_to_driving_due_ym_out_of_facility));
                            } else {
                                // In Yard Move case
                                // Check facility range here
                                Location location = ActionDetailActivity.getmGPS().getLocation(false);
                                // Yard moves switch to driving when the location falls inside none
                                // of the license facility polygons.
                                if (location != null) {
                                    boolean inSideRegion = false;
                                    ArrayList<BoundaryUtils.LatLng[]> fa = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getFacilities();
                                    if (fa != null) {
                                        fa.size();
                                    }

                                    for (BoundaryUtils.LatLng[] latLngs : fa) {
                                        if (BoundaryUtils.PointIsInRegion(location.getLatitude(), location.getLongitude(), latLngs)) {
                                            inSideRegion = true;
                                            break;
                                        }
                                    }
                                    if (!inSideRegion) {
                                        Logger.i("Auto change state", String.format("Auto change Yard Moves to Driving due your location [%f:%f] out of any Facilities", location.getLatitude(), location.getLongitude()));
                                        changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_DRIVING, 1, false);
                                        new AlertDialogUtils().ShowAlertWithBeepAndTimeout(thisActivity, thisActivity.getString(R.string.auto_change_state_to_driving), thisActivity.getString(R.string.auto_change_state_to_driving_due_ym_out_of_facility));
                                    }
                                }
                            }
                        } else if (getCurrentDriverStatus() == LogEntry.DriverStatus.AUTHORIZED_PERSONAL_USE) {
                            double distance = calculateTimers.getPersonalUseMilesToday();
                            distance = Utils.odometerPerCountry(distance);
                            // The daily personal use distance, after conversion per country,
                            // switches the state at 75 or more.
                            if (distance >= 75) {
                                Logger.i("Auto change state", "Auto change Yard Move to Driving due Personal Use distance over 75 km in this day");
                                new AlertDialogUtils().ShowAlertWithBeepAndTimeout(thisActivity, thisActivity.getString(R.string.auto_change_state_to_driving), thisActivity.getString(R.string.auto_change_state_to_driving_due_max_pu_daily));
                                changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_DRIVING, 1, false);
                            }
                        }
                    }
                }
            }
        }

    }

    void AOBRDChangeToDrive(float speed) {
        if (isEdit() || programIsExiting() || PreferenceUtil.isViewerMode()) {
            return;
        }
        if (getCurrentDriverStatus().isDrivingNow()) {
            return;
        }
        if (ActionDetailActivity.isWasScreenOn() && thisActivity.isStoped()) {
            Logger.i("Automatically generated Driving state", "Try to Start the application");
            Intent intent = new Intent("com.calvirix.driverlog.speeddetection");
            thisActivity.startActivity(intent);
        }

        //we allow messaging again
        alreadyGaveMessage = false;
        // if we detect speed and and wee're not already set for driving, set it.
        if (canChangeToDriving()) {

            String otherInfo = "Automatically generated on speed above" +
                    (speed * (PreferenceUtil.isKm() ? 1.609344F : 1)) + (PreferenceUtil.isKm() ? " Km/h" : " MPH");

            LogEntry newEntry = addNewLogEntry(LogEntry.LogEntryType.STATE_DRIVING, otherInfo, null, null, null, UnitConnectorBase.getLastOdometer(), 1, false, null);
            seCurrentDriverStatus(newEntry.getDriverState(), "warnChangeToDrive");
        }
    }

    private void updateAll(boolean force) {
        // Only the primary driver triggers this periodic sync.
        if (isPrimaryDriver()) {
            // force also bypasses isSyncBusy. Math.abs means a clock set back by three minutes or
            // more also triggers a sync.
            if ((!isSyncBusy && (Math.abs(System.currentTimeMillis() - lastSync) >= 180000)) || force) { //3 minutes

                // The timestamp is set before fetching, so calls within the next three minutes
                // skip even if this fetch yields nothing.
                lastSync = System.currentTimeMillis();
                LogEntry dummyLogEntry = new LogEntry();
                getGPSFromBg(dummyLogEntry);
            }
        }
    }

    public void updateTimersText(String formFrom) {
        this.updateTimersText(false, formFrom);
    }

    public void updateTimersText(boolean forceUpdate, String formFrom) { //this to update the text colors as well
        if (isEdit()) {
            return;
        }
        if (programIsExiting()) {
            return;
        }
        thisActivity.invalidateActionBarMenu();

        calculateTimers.calculateDroveTodayTimers();

        // Admins never see the admin edits button; others see it only when a recent entry has
        // hosStatus 3.
        if (PreferenceUtil.isAdmin() || !hasAdminEdits()) {
            viewAdminEditBtn.setVisibility(View.GONE);
        } else {
            viewAdminEditBtn.setVisibility(View.VISIBLE);
        }

        // The views below are only touched while the fragment is attached; timers and the admin
        // button are updated before this check.
        if (!isAdded()) {
            return;
        }


        if (isPrimaryDriver()) {
            theTopContent.setBackgroundColor(Color.BLACK);
            layoutDriver.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.underline_selected));
            layoutCoDriver.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.underline_unselected));
        } else {
            theTopContent.setBackgroundColor(Color.parseColor("#404040"));
            layoutDriver.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.underline_unselected));
            layoutCoDriver.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.underline_selected));
        }

        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(PreferenceUtil.getLastID()));
        if (license != null) {
            tv_DriverName.setText(license.getFullName());
        }
        if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
            License license1 = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(PreferenceUtil.getLastCoID()));
            if (license1 != null) {
                tv_co_DriverName.setText(license1.getFullName());
            }
            layoutCoDriver.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the co-driver row's space, so the layout does not shift.
            layoutCoDriver.setVisibility(View.INVISIBLE);
        }
        tvVehicleName.setText(PreferenceUtil.getLastTruckNumber());


        // Throttle: at least 10 seconds between updates, 2 seconds when forced
        if ((forceUpdate || System.currentTimeMillis() - lastUpdate >= 10000) && System.currentTimeMillis() - lastUpdate >= 2000) {
            Logger.i("UpdateUI", "Update form:"+formFrom);
            lastUpdate = System.currentTimeMillis();
            updateUI();
        }

    }

    /**
     * Looks back 14 days under Canada rules and 7 otherwise, from midnight in the configured time
     * zone.
     */
    private boolean hasAdminEdits() {
        int daysToLookback;
        if (PreferenceUtil.isCurrentCanadaRule()) {
            daysToLookback = 14;
        } else {
            daysToLookback = 7;
        }
        Calendar cal = Calendar.getInstance();
        // The zone is set before truncating the fields, so midnight is the driver's zone, not the
        // device's.
        cal.setTimeZone(PreferenceUtil.getTimeZone());
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.DATE, -daysToLookback);

        // At 15:00 on day D with a 7-day lookback, entries from 00:00 of D-7 onward are checked.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);


        long startOfTheDay = cal.getTimeInMillis();

        for (LogEntry tempEntry :
                getDriverLogsAll(false)) {
            // Deleted entries and entries before the lookback start are ignored.
            if (tempEntry.isDeleted() || (tempEntry.getTime() < startOfTheDay)) {
                continue;
            }
            if (tempEntry.getHosStatus() == 3) {
                return true;
            }
        }

        return false;

    }
}
