/*
 * Holds a set of plain public values with no behaviour: a key, mode numbers, a time zone offset
 * and code, and feature flags.
 */
package com.calvirix.driverlog;

public class LoginInfo {
    public String apiKey;
    public int a2dMode;
    public float timeZone;
    public String timeZoneCode;
    public int wliDriverAppMode;

    public boolean rfTagsEnable;
    public boolean rfTagTemperatureEnable;
    public boolean temperatureEnable;
    public boolean allowMessaging;
}
