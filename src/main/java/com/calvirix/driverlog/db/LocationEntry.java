/*
 * Holds one location record: position, speed, bearing, timestamps, address text fields and status
 * fields. Its getters and setters are what the database handler uses to map columns. Entries sort
 * by time ascending, and static helpers map a state code to a drawable and a label.
 */
package com.calvirix.driverlog.db;

import com.calvirix.driverlog.R;

public class LocationEntry implements Comparable<LocationEntry>{
    String _driver_id;    // driver id
    String _truckNum;
    /**
     * A field that is never set keeps its default. An entry built without any setter call reports
     * altitude and longitude 360, time and gps time -1, and speed -1.
     */
    double _altitude = 360, _longitude=360, _latitude=0;
    float _bearingDeg;
    long _time = -1;        // utc (unixTimeMs)
    double _odometer = 0.0;
    float _speed = -1;      // meter/second
    int _type;

    String _gpsCity = "", _gpsState = "", _gpsAddress = "", _gpsCountry = "", _gpsPostalCode = "";
    long _gpsTime = -1;     // gps time
    String _jBus = "";
    String _diag = "";
    int _reason = 6;
    String _stoppedSince = "";
    int _stopTime = 0;
    int _isTollRoad = 0;

    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_DRIVE = 0;
    public static final int STATE_STOP = 1;
    public static final int STATE_START_STOP = 2;
    public static final int STATE_END_STOP = 3;
    public static final int STATE_START_SERVICE = 4;
    /**
     * The TYPE_ constants are aliases of the state codes, so TYPE_DRIVE and STATE_DRIVE are both
     * 0.
     */
    public static final int TYPE_NONE = STATE_UNKNOWN;
    public static final int TYPE_DRIVE = STATE_DRIVE;
    public static final int TYPE_STOP = STATE_STOP;

    /**
     * Returns the flag as an int, 0 by default, which the handler stores as-is in the INTEGER
     * toll_road column.
     */
    public int isTollRoad() {
        return _isTollRoad;
    }

    public void setTollRoad(int isToll) {
        this._isTollRoad = isToll;
    }

    public int get_reason() {
        return _reason;
    }

    public void set_reason(int _reason) {
        this._reason = _reason;
    }

    public String get_stoppedSince() {
        return _stoppedSince;
    }

    public void set_stoppedSince(String _stoppedSince) {
        this._stoppedSince = _stoppedSince;
    }

    public int get_stopTime() {
        return _stopTime;
    }

    public void set_stopTime(int _stopTime) {
        this._stopTime = _stopTime;
    }

    /**
     * Orders by _time ascending, the reverse of the newest-first order the handler's query
     * returns; equal times compare as 0.
     */
    public int compareTo(LocationEntry otherEntry)
    {
        if (this.getTime() < otherEntry.getTime())
            return -1;
        else if (this.getTime() > otherEntry.getTime())
            return 1;
        else
            return 0;
    }

    public String getDriverID() { return _driver_id; }
    public void setDriverID(String driverid) { this._driver_id = driverid; }

    public String getTruckNum() { return _truckNum; }
    public void setTruckNum(String truckNum) { this._truckNum = truckNum; }

    public double getLongitude() {
        return _longitude;
    }

    public void setLongitude(double longitude) {
        this._longitude = longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public void setLatitude(double latitude) {
        this._latitude = latitude;
    }
    public long getTime() { return _time; }

    public void setUtcTimeMs(long time) {
        this._time = time;
    }

    public double getOdometer() {
        return _odometer;
    }

    /**
     * Null or non-numeric text makes parseDouble throw. The exception is caught and the odometer
     * becomes 0.0 rather than keeping its old value.
     */
    public void setOdometer(String odometer) {
        double odo = 0.0;
        try
        {
             odo = Double.parseDouble(odometer);
        }
        catch (Exception e){}

        _odometer = odo;
    }
    public void setOdometer(double odometerDouble) {
        _odometer = odometerDouble;
    }

    public float getSpeed() {
        return _speed;
    }

    public void setSpeedMeterPerSec(float speedMeterPerSec) {
        this._speed = speedMeterPerSec;
    }
    /**
     * Converts metres per second to km/h (×3.6), then to miles per hour (÷1.609). Example: 10 m/s
     * gives 36 km/h and about 22.37 mph, while the default speed of -1 gives about -2.24.
     */
    public float getMph() {
        return _speed * 3.6f/1.609f;
    }

    public double getAltitude() {
        return _altitude;
    }

    public void setAltitude(double altitude) {
        this._altitude = altitude;
    }

    public float getBearingDeg() {
        return _bearingDeg;
    }

    public void setBearingDeg(float bearingDeg) {
        this._bearingDeg = bearingDeg;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        this._type = type;
    }

    public String getGpsAddress() {
        return _gpsAddress;
    }

    /**
     * Stores null as given, unlike setGpsCity and setGpsState, so getGpsAddress can return null
     * after a NULL column is read. The country and postal code setters behave the same way.
     */
    public void setGpsAddress(String gpsAddress) {
        this._gpsAddress = gpsAddress;
    }

    public String getGpsCountry() {
        return _gpsCountry;
    }

    public void setGpsCountry(String gpsCountry) {
        this._gpsCountry = gpsCountry;
    }

    public String getGpsPostalCode() {
        return _gpsPostalCode;
    }

    public void setGpsPostalCode(String gpsPostalCode) {
        this._gpsPostalCode = gpsPostalCode;
    }

    public long getGpsTime() {
        return _gpsTime;
    }

    public void setGpsTime(long gpsTime) {
        this._gpsTime = gpsTime;
    }

    public String getGpsCity() {
        return _gpsCity;
    }

    /**
     * Null becomes "", so getGpsCity never returns null; setGpsState, setJBus and setDiag follow
     * the same rule.
     */
    public void setGpsCity(String gpsCity) {
        if (gpsCity == null)
            this._gpsCity = "";
        else
            this._gpsCity = gpsCity;
    }

    public String getGpsState() {
        return _gpsState;
    }

    public void setGpsState(String gpsState) {
        if (gpsState == null)
            this._gpsState = "";
        else
            this._gpsState = gpsState;
    }

    public String getJBus() { return _jBus; }
    public void setJBus(String jbus) {
        if (jbus == null)
            this._jBus = "";
        else
            this._jBus = jbus;
    }

    public String getDiag() {return _diag;}
    public void setDiag(String diag)
    {
        if (diag == null)
            this._diag = "";
        else
            this._diag = diag;
    }

    /**
     * Prints every field, including odometer, which has no database column.
     */
    @Override
    public String toString() {
        return "LocationEntry{" +
                "driver_id='" + _driver_id + '\'' +
                ", truckNum='" + _truckNum + '\'' +
                ", altitude=" + _altitude +
                ", longitude=" + _longitude +
                ", latitude=" + _latitude +
                ", bearingDeg=" + _bearingDeg +
                ", time=" + _time +
                ", odometer=" + _odometer +
                ", speed=" + _speed +
                ", type=" + _type +
                ", gpsCity='" + _gpsCity + '\'' +
                ", gpsState='" + _gpsState + '\'' +
                ", gpsAddress='" + _gpsAddress + '\'' +
                ", gpsCountry='" + _gpsCountry + '\'' +
                ", gpsPostalCode='" + _gpsPostalCode + '\'' +
                ", gpsTime=" + _gpsTime +
                ", jBus='" + _jBus + '\'' +
                ", diag='" + _diag + '\'' +
                ", reason=" + _reason +
                ", stoppedSince='" + _stoppedSince + '\'' +
                ", stopTime=" + _stopTime +
                ", isTollRoad=" + _isTollRoad +
                '}';
    }

    /**
     * END_STOP maps to the start-drive icon. START_SERVICE and any other code, including
     * STATE_UNKNOWN, fall to the generic service icon.
     */
    public static int getDrawableOfState(int state) {
        switch (state) {
            case STATE_DRIVE:
                return R.drawable.wli_service_drive;
            case STATE_STOP:
                return R.drawable.wli_service_stop;
            case STATE_START_STOP:
                return R.drawable.wli_service_start_stop;
            case STATE_END_STOP:
                return R.drawable.wli_service_start_drive;
            default:
                return R.drawable.wli_service;
        }

    }

    /**
     * Unlike getDrawableOfState, this gives START_SERVICE its own label; any other unknown code
     * yields an empty string.
     */
    public static String getStringOfState(int state) {
        switch (state) {
            case STATE_DRIVE:
                return "DRIVE";
            case STATE_STOP:
                return "STOP";
            case STATE_START_STOP:
                return "START-STOP";
            case STATE_END_STOP:
                return "END-STOP";
            case STATE_START_SERVICE:
                return "START-SERVICE";
            default:
                return "";
        }

    }
}
