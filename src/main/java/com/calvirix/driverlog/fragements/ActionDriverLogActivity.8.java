package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.LogEntry.LogEntryType;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    private List<String> shippingDocument;
    HistoryItem stoppedHistory;
    AlertDialog alertDialog;

    public LogEntry addNewLogEntry(LogEntryType logType, String comment, Long creationTime, String city, String state, Double odometer, int origin, boolean fromUnit, String driverId) {
        LogEntry logEntry = new LogEntry(logType);
        logEntry.setCity(city);
        logEntry.setState(state);
        if (odometer != null) {
            logEntry.setOdometer(odometer.doubleValue());
        }
        if (UnitConnectorBase.hasValidEngineHoursResults()) {
            logEntry.setEngHoures(UnitConnectorBase.getLastEngHours());
        }
        logEntry.setOrigin(origin);
        logEntry.setOtherInfo(comment);
        // Warnings and violations record the name of the rule set currently in force.
        if (logEntry.getEntryType() == LogEntryType.WARNING || logEntry.getEntryType() == LogEntryType.VIOLATION) {
            String name = calculateTimers.getCalculateRules().getRuleName();
            logEntry.setViolationRule(name);
        }
        if (comment != null) {
            logEntry.setOtherInfo(comment);
        }
        return addNewLogEntry(logEntry, creationTime, fromUnit, driverId);
    }

    public LogEntry addNewLogEntry(LogEntry logEntry, Long creationTime, boolean fromUnit, String temDriverId) {
        // Malfunction and diagnostic entries always carry their own flag. Other entries copy the
        // current state, and are left untouched while calculateTimers is null.
        if (logEntry.getEntryType().id() == LogEntryType.MALFUNCTION_LOGGED.id()) {
            logEntry.setHasMalfunction(true);
        } else if (logEntry.getEntryType().id() == LogEntryType.DATA_DIAG_LOGGED.id()) {
            logEntry.setHasDiagnostic(true);
        } else {
            if (calculateTimers != null) {
                logEntry.setHasDiagnostic(calculateTimers.isDiagnosticActive());
                logEntry.setHasMalfunction(calculateTimers.isMalfunctionActive());
            }
        }
        // Flags are copied only while a diagnostic or malfunction is active.
        if (calculateTimers != null && (calculateTimers.isDiagnosticActive() || calculateTimers.isMalfunctionActive())) {
            logEntry.set_flags(calculateTimers.getDiagnosticAndMalfunctionFlags());
        }
        // A null or empty driver id falls back to the current driver.
        if (Utils.isNullOrEmpty(temDriverId)) {
            logEntry.setDriverID(getCurrentDriverId());
        } else {
            logEntry.setDriverID(temDriverId);
        }
        logEntry.setTruckId(PreferenceUtil.getLastTruckNumber());
        logEntry.setCargo_type(PreferenceUtil.getCurrentCagroType());
        if (logEntry.getEntryType().isEngineState() || logEntry.getEntryType() == LogEntryType.SWITCH_TRUCK) {
            logEntry.set_vin(PreferenceUtil.getVinForLog(logEntry.getTruckId()));
        }
        Calendar currentCal = Calendar.getInstance(PreferenceUtil.getTimeZone());
        // Unit-originated entries and entries without a creation time are stamped with the current
        // time. Otherwise the supplied time is kept and the moment of recording goes into
        // origTime.
        if (creationTime == null || fromUnit) {
            logEntry.setTime(currentCal.getTimeInMillis());
        } else {
            logEntry.setTime(creationTime.longValue());
            logEntry.setOrigTime(currentCal.getTimeInMillis());
        }
        String otherInfo = logEntry.getOtherInfo();
        if (otherInfo != null) {
            logEntry.setOtherInfo(otherInfo);
            HashMap<String, String> otherInfoMap = CalculateTimers.breakToMap(otherInfo);
            if (otherInfoMap.containsKey("Comment")) {
                String driverCmt = otherInfoMap.get("Comment");
                logEntry.setDriverComment(driverCmt);
            }
        }
        // Flag the odometer when it is close to the unit's last reading
        double realOdometer = logEntry.getOdometer();
        // Flags the entry only when the unit has reported a positive odometer and this reading is
        // within 2.0 of it. With a last reading of 1000.0, a reading of 1001.5 is flagged but
        // 1002.0 is not.
        if (UnitConnectorBase.getLastOdometer() > 0.0d && Math.abs(realOdometer - UnitConnectorBase.getLastOdometer()) < 2.0d) {
            logEntry.set_odometer_flag(1);
        }
        // Valid JBus results overwrite any engine hours set earlier, so the last unit value wins.
        if (UnitConnectorBase.hasValidJBusResults()) {
            logEntry.setEngHoures(UnitConnectorBase.getLastEngHours());
        }
        // Shipping documents are attached only to the primary driver's own entries, joined with
        // spaces, so ["A1","B2"] becomes "A1 B2".
        if (shippingDocument != null && shippingDocument.size() > 0 && isPrimaryDriver() && logEntry != null && logEntry.getDriverID().equalsIgnoreCase(PreferenceUtil.getLastID())) {
            logEntry.setShippingDocument(TextUtils.join(" ", this.shippingDocument));
        }

        // A driving entry discards any remembered stop.
        if(logEntry.isDrivingNow()){
            stoppedHistory = null;
        }
        logEntry.getEntryType().isDriverState();
        getGPSFromBg(logEntry);
        // The dialog appears only for event code 3 with diagnostic code '2' while JBus data is
        // incomplete.
        if (logEntry.hasDiagnostic() && logEntry.getEntryType().getHOSEventCode() == 3) {
            Character diagCode = LogEntry.getMalfunctionDiagCode(logEntry);
            if (diagCode != null && diagCode.charValue() == '2' && !UnitConnectorBase.getJBusValues().isJbusAllDataAvailable()) {
                showAutoDiagnosticDialog(logEntry.getEntryType(), thisActivity.getString(R.string.data_diagnostic), thisActivity.getString(R.string.lost_communication_to_ecm));
            }
        }
        return logEntry;
    }

    public void showAlert(String title, String message) {
        // A dialog cannot be shown on a detached fragment or a finishing or destroyed activity.
        if (isAdded() && isVisible() && !thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            alertDialog = new AlertDialog.Builder(thisActivity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            // -1 is the positive button, and its empty listener only dismisses the dialog.
            alertDialog.setButton(-1, thisActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.show();
        }
    }

    public void showNewStateInfoDialog(final LogEntryType newState, String eventName, String procedureName) {
        showNewStateInfoDialog(newState, eventName, procedureName,null, null);
    }

    public void showNewStateInfoDialog(final LogEntryType newState,
                                       String eventName,
                                       String procedureName,
                                       final Runnable action) {
        showNewStateInfoDialog(newState, eventName, procedureName, action,null);
    }


}
