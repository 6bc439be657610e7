/*
 * Holds the shared state and default callbacks for one BLE characteristic of the device
 * connection. Subclasses set uuid, name and the flags in their constructors and override the read
 * or write callbacks. Every instance binds the app context, the BLEConnector singleton and its
 * JBusValues at construction, so each subclass writes parsed values into state shared by all
 * params. Callers can sort params with compareTo and use checkNextRead to clear hasValue once
 * readInterval has elapsed.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.extDevices.JBusValues;
import com.calvirix.driverlog.utils.Logger;

import java.util.UUID;

public abstract class Param implements Comparable<Param> {


    protected JBusValues mJBusValues;
    public boolean once = false;
    public boolean hasValue = false;
    public boolean isWritable = false;
    public boolean isNotification = false;
    public UUID uuid;
    public String name;
    public BLEConnector connector;
    public Context context;
    public int readInterval;
    public BluetoothGattService service = null;
    public boolean skipOnSpeedMode;
    public boolean wrote = false;
    public long lastRead = 0;
    /**
     * Sort key for compareTo. Subclasses lower it to come earlier, e.g. 1 for developer mode ahead
     * of 3 for the firmware version.
     */
    protected int order = 100;


    public Param(BluetoothGattService service) {
        context = DriverLogApplication.getApp();
        this.service = service;
        connector = BLEConnector.getInstance();
        mJBusValues = BLEConnector.mJBusValues;
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * A zero interval leaves hasValue untouched. Otherwise hasValue is cleared once more than
     * readInterval ms have passed since lastRead, e.g. 5000 ms after a read when readInterval is
     * 3000.
     */
    public void checkNextRead() {
        if (readInterval == 0)
            return;

        long currentTime = System.currentTimeMillis();
        long millisSinceLastRead = currentTime - lastRead;
        // readInterval is in milliseconds
        if (millisSinceLastRead > readInterval)
            hasValue = false;
    }

    /**
     * Clears wrote and records the BLE read time on failure as well as on success. Subclasses that
     * call this first must still check status themselves.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        wrote = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.i(context, BLEConnector.TAG, "onCharacteristicRead error status:" + status);
            connector.setLastBLERead();
            return;
        }
        connector.setLastBLERead();
    }

    @Override
    public int compareTo(Param another) {
        // Ascending by order: a param with order 1 compares negative against one left at 100.
        return order - another.order;
    }

}
