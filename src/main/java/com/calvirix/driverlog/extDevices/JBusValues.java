package com.calvirix.driverlog.extDevices;

import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.utils.OdometerUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.Locale;

/**
 * Holds the last values read from the engine data bus. VEHICLE_NA (-1) marks a reading not
 * received yet, and the range checks below treat any negative value the same way.
 */
public class JBusValues {
    public static final String KEY_MPH = "mph";
    public static final String KEY_RPM = "rpm";
    public static final String KEY_ENG_LOAD = "engL";
    public static final String KEY_ENG_STATE = "eng";
    public static final String KEY_ODOMETER = "odo";
    public static final String KEY_ENG_HOURS = "engH";

    public static final String KEY_OIL_PRUSSURE = "oilP";
    public static final String KEY_FUEL_USED = "flUse";
    public static final String KEY_FUEL_TANK1 = "ful1";
    public static final String KEY_FUEL_TANK2 = "ful2";
    public static final String KEY_VEHICLE_ID = "vid";
    /**
     * Engine and vehicle state
     */
    public static final int ENGINE_NA = 255;
    public static final int VEHICLE_NA = -1;
    /**
     * Engine and vehicle state
     */
    public static final int ENGINE_OFF = 0;
    public static final int VEHICLE_OFF = 0;
    public static final int VEHICLE_ON = 1;
    public static final int VEHICLE_MOVING = 2;
    public static final int VEHICLE_STOPPED = 3;


    /**
     * Last value of odometer, in miles
     */
    private double odometerMiles;
    /**
     * Last value of RPM on vehicle hardware sensors
     */
    private int rpm;
    /**
     * Engine on or off, or unknown
     */
    private int vehicleState;
    /**
     * Last value of speed on vehicle hardware sensors
     */
    private float mph;

    /**
     * Last value of engine Load
     */
    private int engineLoad;
    /**
     * Last value of engine Oil Pressure
     */
    private int engineOilPressure;

    /**
     * Last value of Fuel used (in gl)
     */
    private long fuelUsedGl;
    /**
     * Last value of fuel level on main tank
     */
    private int fuelLeftMain;

    /**
     * Last value of fuel level on second tank
     */
    private int fuelLeftSec;

    /**
     * Current engine hours, in seconds
     */
    private long engineHours;

    /**
     * Vehicle ID
     */
    private String vehicleID;
    /**
     * Device diagnostic string
     */
    private String diagStr;

    /**
     * Vehicle data changed and not send to server yet
     */
    private boolean needSend;

    /**
     * Connection to the unit state type
     */
    private int jbusStatus;
    /**
     * Last known engine status, on or off
     */
    private int lastKnownEngineStatus;

    /**
     * Every reading starts as not received, and the engine as last known off.
     */
    public JBusValues() {
        vehicleState = VEHICLE_NA;
        mph = VEHICLE_NA;
        rpm = VEHICLE_NA;

        odometerMiles = VEHICLE_NA;
        engineLoad = VEHICLE_NA;
        engineOilPressure = VEHICLE_NA;

        fuelUsedGl = VEHICLE_NA;
        fuelLeftMain = VEHICLE_NA;
        fuelLeftSec = VEHICLE_NA;
        engineHours = VEHICLE_NA;
        vehicleID = null;

        diagStr = "";

        needSend = false;

        jbusStatus = VEHICLE_NA;
        lastKnownEngineStatus = ENGINE_OFF;
    }

    /**
     * Builds comma-separated key:value pairs with the engine state always first, e.g.
     * "eng:ON,mph:55,rpm:1200,odo:12345.60". Readings that are not received are left out, except
     * the odometer.
     */
    public String getJBusValuesStr() {
        String str = "";
        str += KEY_ENG_STATE + ":" + getEngineStateStr();
        /**
         * MPH
         */
        if (mph >= 0) {
            str += "," + KEY_MPH + ":" + (int) mph;
        }
        /**
         * RPM
         */
        if (rpm >= 0) {
            str += "," + KEY_RPM + ":" + rpm;
        }
        /**
         * Odometer
         */
        if (odometerMiles >= 0) {
            str += "," + KEY_ODOMETER + ":" + getOdometerMilesStr();
        } else {
            // With no odometer reading the key is still sent, as 0 rather than "NA".
            str += "," + KEY_ODOMETER + ":" + 0;
        }
        /**
         * Engine Load
         */
        if (engineLoad >= 0) {
            str += "," + KEY_ENG_LOAD + ":" + engineLoad;
        }
        /**
         * Engine Oil Pressure
         */
        if (engineOilPressure >= 0) {
            str += "," + KEY_OIL_PRUSSURE + ":" + engineOilPressure;
        }
        /**
         * Fuel used
         */
        if (fuelUsedGl >= 0) {
            str += "," + KEY_FUEL_USED + ":" + fuelUsedGl;
        }
        /**
         * Fuel level main tank
         */
        if (fuelLeftMain >= 0) {
            str += "," + KEY_FUEL_TANK1 + ":" + fuelLeftMain;
        }
        /**
         * Fuel level second tank
         */
        if (fuelLeftSec >= 0) {
            str += "," + KEY_FUEL_TANK2 + ":" + fuelLeftSec;
        }
        /**
         * Engine hours,
         */
        if (engineHours >= 0) {
            str += "," + KEY_ENG_HOURS + ":" + getEngineHoursStr();
        }
        if (vehicleID != null && vehicleID.length() > 0) {
            str += "," + KEY_VEHICLE_ID + ":" + vehicleID;
        }
        return str;
    }

    /**
     * needSend is not copied. The copy holds the Java default (false) for it.
     */
    public JBusValues(JBusValues origin) {
        vehicleState = origin.vehicleState;
        mph = origin.mph;
        rpm = origin.rpm;

        odometerMiles = origin.odometerMiles;
        engineLoad = origin.engineLoad;
        engineOilPressure = origin.engineOilPressure;

        fuelUsedGl = origin.fuelUsedGl;
        fuelLeftMain = origin.fuelLeftMain;
        fuelLeftSec = origin.fuelLeftSec;
        engineHours = origin.engineHours;
        vehicleID = origin.vehicleID;

        diagStr = origin.diagStr;

        jbusStatus = origin.jbusStatus;
        lastKnownEngineStatus = origin.lastKnownEngineStatus;
    }

    /**
     * Get engine hours as string
     */
    public String getEngineHoursStr() {
        return LogEntry.getEngineHoursSecStr(engineHours);
    }

    /**
     * Takes minutes and passes seconds on. For example, 90 minutes becomes 5400 seconds.
     */
    public static String getEngineHoursMinStr(long hours_min) {
        return LogEntry.getEngineHoursSecStr(hours_min * 60);
    }

    public String getEngineStateStr() {
        return getEngineStateStr(vehicleState);
    }


    /**
     * Update engine state based on received RPM value
     */
    public void calculateEngineStateByRPM() {
        // A negative rpm, including VEHICLE_NA, gives an unknown state. This bypasses
        // setVehicleState, so it ignores the connection state and leaves lastKnownEngineStatus
        // unchanged.
        if (rpm == 0) {
            vehicleState = VEHICLE_OFF;
        } else if (rpm > 0) {
            vehicleState = VEHICLE_ON;
        } else {
            vehicleState = VEHICLE_NA;
        }
    }

    /**
     * Get engine and vehicle state, like Off/On/Moving/Stopped
     *
     * @return Engine and vehicle state
     */
    public int getVehicleState() {
        return vehicleState;
    }

    /**
     * Set engine and vehicle state, only while the bus is connected
     *
     * @param vehicleState Engine and vehicle state
     */
    public void setVehicleState(int vehicleState) {
        // The state is dropped unless jbusStatus is 0.
        if (!isJbusConnected()) {
            return;
        }
        this.vehicleState = vehicleState;
        // ON, MOVING and STOPPED all count as engine on (1). VEHICLE_NA leaves the last known
        // status as it was.
        if (vehicleState > VEHICLE_OFF) {
            setLastKnownEngineStatus(1);
        } else if (vehicleState == VEHICLE_OFF) {
            setLastKnownEngineStatus(ENGINE_OFF);
        }
    }

    /**
     * Get the latest received MPH value from new CAN devices
     */
    public int getMph() {
        return (int) mph;
    }

    /**
     * 1 mph is 0.44704 m/s, so 60 mph gives about 26.82 m/s. VEHICLE_NA is returned unchanged as
     * -1.
     */
    public double getSpeedMps() {
        // mph to m/s
        return (mph == VEHICLE_NA) ? mph : mph * 0.44704;
    }

    /**
     * Set MPH value from Data Bus to internal storage
     * If MPH value is too large then set value to VEHICLE_NA
     *
     * @param mph MPH value from Data Bus
     */
    public void setMph(float mph) {
        // Readings above 120 are stored as not received. Negative readings are stored as given.
        if (mph <= 120) {
            this.mph = mph;
        } else {
            this.mph = VEHICLE_NA;
        }
    }

    public int getRpm() {
        return rpm;
    }

    public void setRpm(int rpm) {
        this.rpm = rpm;
    }

    public double getOdometerMiles() {
        return odometerMiles;
    }

    public String getOdometerMilesStr() {
        if (odometerMiles < 0) {
            return "NA";
        }
        // Locale.ENGLISH keeps a dot as the decimal separator. For example, 12345.678 becomes
        // "12345.68".
        return "" + String.format(Locale.ENGLISH, "%.2f", odometerMiles);
    }

    /**
     * Set odometer for vehicleValues
     *
     * @param odometerMiles Odometer value, as double
     */
    public void setOdometerMiles(double odometerMiles) {
        // Every call also updates OdometerUtils and stores the value as the last known odometer
        // for the current truck number, negative values included.
        this.odometerMiles = odometerMiles;

        OdometerUtils.instance().setOdo(odometerMiles);
        PreferenceUtil.setLastKnownOdometer(PreferenceUtil.getLastTruckNumber(), odometerMiles);
    }

    public int getEngineLoad() {
        return engineLoad;
    }

    public void setEngineLoad(int engineLoad) {
        this.engineLoad = engineLoad;
    }

    public int getEngineOilPressure() {
        return engineOilPressure;
    }

    public void setEngineOilPressure(int engineOilPressure) {
        this.engineOilPressure = engineOilPressure;
    }

    public long getFuelUsedGl() {
        return fuelUsedGl;
    }

    public void setFuelUsedGl(long fuelUsedGl) {
        this.fuelUsedGl = fuelUsedGl;
    }

    public int getFuelLeftMain() {
        return fuelLeftMain;
    }

    public void setFuelLeftMain(int fuelLeftMain) {
        this.fuelLeftMain = fuelLeftMain;
    }

    public int getFuelLeftSec() {
        return fuelLeftSec;
    }

    public void setFuelLeftSec(int fuelLeftSec) {
        this.fuelLeftSec = fuelLeftSec;
    }

    public long getEngineHours() {
        return engineHours;
    }

    public void setEngineHours(long engineHours) {
        this.engineHours = engineHours;
    }

    public String getVehicleID() {
        return vehicleID;
    }

    public void setVehicleID(String vehicleID) {
        this.vehicleID = vehicleID;

    }

    public void setDiagnostics(String diagnostics) {
        if (diagnostics == null) {
            diagnostics = "";
        }
        // needSend is raised only when the text actually changes, and null counts as "". Only
        // setNeedSend clears it.
        if (this.diagStr.compareTo(diagnostics) != 0) {
            needSend = true;
        }
        this.diagStr = diagnostics;
    }

    public boolean isNeedSend() {
        return needSend;
    }

    public void setNeedSend(boolean needSend) {
        this.needSend = needSend;
    }

    public String getDiagStr() {
        return diagStr;
    }

    /**
     * Unlike setDiagnostics, this does not check for a change and never sets needSend.
     */
    public void setDiagStr(String diagStr) {
        this.diagStr = diagStr;
    }

    /**
     * Set bus connected state
     *
     * @param jbusConnected Bus connected state
     */
    public void setJbusStatus(int jbusConnected) {
        this.jbusStatus = jbusConnected;

    }

    public int getJbusStatus() {
        return jbusStatus;
    }

    /**
     * A status of 0 means connected. VEHICLE_NA, set at start and by clearData, means not
     * connected.
     */
    public boolean isJbusConnected() {
        return jbusStatus == 0;
    }

    /**
     * See if class have all necessary information for normal operation
     *
     * @return true or false
     */
    public boolean isJbusAllDataAvailable() {
        // All four readings must be non-negative.
        return ((rpm > VEHICLE_NA) && (mph > VEHICLE_NA)
                && (odometerMiles > VEHICLE_NA) && (engineHours > VEHICLE_NA));
    }

    public int getLastKnownEngineStatus() {
        return lastKnownEngineStatus;
    }

    public void setLastKnownEngineStatus(int lastKnownEngineStatus) {
        this.lastKnownEngineStatus = lastKnownEngineStatus;
    }

    /**
     * 1 is the value setVehicleState stores for engine on.
     */
    public boolean isLastEngineOn() {
        return getLastKnownEngineStatus() == 1;
    }

    /**
     * Clear class value from all temporary data
     */
    public void clearData() {
        // Resets only the four readings checked by isJbusAllDataAvailable, plus the connection
        // status. Load, fuel, oil pressure, vehicle state and ID keep their last values.
        rpm = VEHICLE_NA;
        odometerMiles = VEHICLE_NA;
        engineHours= VEHICLE_NA;
        mph = VEHICLE_NA;
        jbusStatus = VEHICLE_NA;
    }

    /**
     * Get engine state text from state code
     *
     * @param state Engine state code
     * @return Engine state text
     */
    public static String getEngineStateStr(int state) {
        // MOVING and STOPPED also report "ON". VEHICLE_NA and any unlisted code give "NA".
        switch (state) {
            case ENGINE_OFF:
                return "OFF";
            case VEHICLE_ON:
                return "ON";
            case VEHICLE_MOVING:
                return "ON";
            case VEHICLE_STOPPED:
                return "ON";
            default:
                break;
        }
        return "NA";
    }

}
