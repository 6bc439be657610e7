/*
 * Constant lowercase string codes for five unit types, including "none" for no ECM.
 */
package com.calvirix.driverlog.License;

public class UnitTypes {
    public static final String NO_ECM = "none";
    public static final String USB = "usb";
    public static final String BLE = "ble";
    public static final String WIFI_DIRECT = "wifi_direct";
    public static final String WIFI = "wifi";
}
