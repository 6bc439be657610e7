/*
 * Flags engine synchronization trouble. The condition holds while the unit is connected, the
 * driver is on duty and the engine runs, but the JBUS link is down or lacks some data. Its
 * description lists each missing item. isMalfunction compares the accumulated time kept in
 * CalculateTimers with a fixed limit.
 */
package com.calvirix.driverlog.diagnostic;

import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.fragements.ActionDetailActivity;

public class EngSyncDiagnostic extends Diagnostic {
    public EngSyncDiagnostic( int seconds) {
        super(seconds);
    }

    @Override
    protected boolean checkRules() {
        // All conditions must hold. The duty state comes from the driver log's current status, not
        // from the status the caller passed to checkDiagnostic.
        if (ActionDetailActivity.getDriverLog()!=null && UnitConnectorBase.getInstance()!=null && UnitConnectorBase.getInstance().isUnitConnected() && !(UnitConnectorBase.getJBusValues().isJbusConnected()&&UnitConnectorBase.getJBusValues().isJbusAllDataAvailable())
                && ActionDetailActivity.getDriverLog().getCurrentDriverStatus().isOnDutyState() && UnitConnectorBase.isEngineOn()) {
            StringBuilder sb = new StringBuilder();

            if (!UnitConnectorBase.getJBusValues().isJbusConnected()){
                sb.append("JBUS(ECM) disconnected");
            }

            if (UnitConnectorBase.getLastEngHours() == -1) {
                // A value of -1, or any negative value for speed and odometer, counts as no data.
                // Items are joined with ", " after the first, e.g. a disconnected JBUS with no RPM
                // gives "JBUS(ECM) disconnected, No RPM".
                sb.append((sb.length()>0?", ":"") + "No Engine hours");
            }
            if (UnitConnectorBase.getRpm() == -1) {
                sb.append((sb.length()>0?", ":"") + "No RPM");
            }
            if (UnitConnectorBase.getLastJbusSpeed() < 0) {
                sb.append((sb.length()>0?", ":"") + "No Speed");
            }
            if (UnitConnectorBase.getLastOdometer() < 0) {
                sb.append((sb.length()>0?", ":"") + "No Odometer");
            }


            diagnostic = sb.toString();

            //this diagnostic always started form engine on
            return true;
        } else {
            // Once the delay has passed, the condition stays true even with the engine off or the
            // driver off duty, as long as the unit is connected and JBUS data is incomplete.
            // Before the delay passes, leaving the main conditions clears the timer. The
            // description stays empty on this path.
            return isDiagnostic() && UnitConnectorBase.getInstance()!=null && UnitConnectorBase.getInstance().isUnitConnected() && !(UnitConnectorBase.getJBusValues().isJbusConnected()&&UnitConnectorBase.getJBusValues().isJbusAllDataAvailable());
        }
    }

    @Override
    public synchronized boolean isMalfunction(CalculateTimers timers) {
        return timers.getTotalDiagEngineSyncAccumelativeTimeMs()>CalculateTimers.MAX_ALLOWED_DIAG_ENG_TIME_MS;
    }
}
