/*
 * Flags power and data problems by testing four cases in order and returning at the first match,
 * with its description. They are: the app stopped ticking during a driving-type status, the unit
 * is disconnected while moving, JBUS speed exists without RPM, and RPM shows with no engine-on
 * record. isMalfunction measures downtime since the last tick when one was recorded, otherwise the
 * accumulated power diagnostic time.
 */
package com.calvirix.driverlog.diagnostic;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.utils.PreferenceUtil;

public class PowerDiagnostic extends Diagnostic {

    public PowerDiagnostic(int sec) {
        super(sec);
    }

    @Override
    protected boolean checkRules() {
        // The gap since the last tick must exceed 60000 ms. Storing that tick in customTime makes
        // the base class date the start back to it when the timer is not already running. Example:
        // last tick 90 s ago gives elapsed 90000 >= 60000, so with the 60 second delay the
        // diagnostic is active at once.
        if (driverStatus!=null&&(driverStatus.isDrivingNow() || driverStatus==LogEntry.DriverStatus.AUTHORIZED_PERSONAL_USE || driverStatus==LogEntry.DriverStatus.YARD_MOVES ) && ( System.currentTimeMillis()-PreferenceUtil.getLastTimeTick())>60000){
               //if app not running started
                customTime=PreferenceUtil.getLastTimeTick();
                diagnostic="Application stopped";
                return true;
        }


        if (ActionDetailActivity.getDriverLog()!=null) {

            // The speed comes from the location manager rather than the unit, so movement can
            // still be detected when the unit is absent.
            if (DriverLogApplication.getLocationManager().getSpeed(true)>5 && !UnitConnectorBase.isUnitConnectedBase()) {
                diagnostic="ELD Unit not connected";
                return true;
            }


            if (UnitConnectorBase.getLastJbusSpeed() > -1) {
                if (UnitConnectorBase.getRpm() == -1) {
                    diagnostic="No RPM detection";
                    return true;
                }
            }

            if (UnitConnectorBase.getRpm() > 0) {
                if (ActionDetailActivity.getLastEngineOn() == null) {
                    diagnostic="Engine running detection without Engine On detection";
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public boolean isMalfunction(CalculateTimers timers) {
        //different logic - if not running longer than the allowed time set malfunction
        if (customTime>0){
            // customTime stays set until a false check clears it, so while the app-stopped case
            // keeps matching, the malfunction is judged on the time since the last tick alone.
            return System.currentTimeMillis()-customTime > CalculateTimers.MAX_ALLOWED_DIAG_POWER_TIME_MS;
        }
        return timers.getTotalDiagPowerAccumelativeTimeMs() > CalculateTimers.MAX_ALLOWED_DIAG_POWER_TIME_MS;
    }
}
