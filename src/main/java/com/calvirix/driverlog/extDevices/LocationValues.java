package com.calvirix.driverlog.extDevices;

/**
 * Data container for location service (GPS)
 */
public class LocationValues {
    /**
     * Driver ID, that shall be sent next to server
     */
    private String driverID;
    /**
     * Last received GPS longitude value
     */
    private double longitude;
    /**
     * Last received GPS latitude value
     */
    private double latitude;
    /**
     * Last received GPS UTC time
     */
    private long timeUtc;
    /**
     * Last received GPS speed value, in m/s
     */
    private float speedMps;
    /**
     * Last received GPS odometer value, in miles
     */
    private long odometerMiles;

    /**
     * -1 marks time, speed and odometer as not received, and the driver ID starts empty. The
     * odometer here is whole miles, unlike the double used in JBusValues.
     */
    public LocationValues() {
        driverID = "";
        // 360 marks a coordinate as not yet known
        longitude = 360.0;
        latitude = 360.0;
        timeUtc = -1;
        speedMps = -1;
        odometerMiles = -1;

    }

    /**
     * Copies all six fields.
     */
    public LocationValues(LocationValues origin) {
        driverID = origin.driverID;
        longitude = origin.longitude;
        latitude = origin.latitude;
        timeUtc = origin.timeUtc;
        speedMps = origin.speedMps;
        odometerMiles = origin.odometerMiles;

    }

    public float getSpeedMps() {
        return speedMps;
    }

    /**
     * speedMps is already a float, so this returns the same value as getSpeedMps().
     */
    public float getFloatSpeedMps() {
        return speedMps;
    }


    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public long getTimeUtc() {
        return timeUtc;
    }

    public void setTimeUtc(long timeUtc) {
        this.timeUtc = timeUtc;
    }

    public void setSpeedMps(float speed) {
        this.speedMps = speed;
    }

    public long getOdometerMiles() {
        return odometerMiles;
    }

    public void setOdometerMiles(long odometerMiles) {
        this.odometerMiles = odometerMiles;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }
}
