/*
 * Reads the vehicle identification string once at order 4 and stores it in the shared
 * BLEConnector.mJBusValues. The VIN extracted from it is saved for the last truck number when
 * VIN.isValid reports status 0. One fixed VIN is logged and skipped instead. hasValue is set only
 * when a VIN is saved, so an empty, filtered or invalid VIN leaves the parameter without a value.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.utils.VIN;

import java.util.UUID;

public class ParamVehicleId extends Param {
	public ParamVehicleId(BluetoothGattService pService) {
		super(pService);
		order = 4;
		uuid = UUID.fromString("00001b01-cb73-437d-8fad-842c16c7aa6f");
		name = "VEHICLE ID";
		once = true;
		skipOnSpeedMode = true;
		isWritable = false;
		isNotification = false;
	}
	@Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		if (status != BluetoothGatt.GATT_SUCCESS) {			
			return;
		}			
		String value = characteristic.getStringValue(0);
		Logger.i(BLEConnector.TAG, "Vehicle Id:" + value);
		if (null != value && value.length() > 0) {
			// The full string is stored in mJBusValues even when the VIN later fails the filter or
			// validation, and the update is made while holding the shared object's lock.
			synchronized (BLEConnector.mJBusValues) {
				BLEConnector.mJBusValues.setVehicleID(value);
				String vin = Utils.extractVIN(value);
				// See if the vin is broadcast by the emulator.
				if (vin.equalsIgnoreCase("4V5RC9DG0CN560960")) {
					Logger.i(BLEConnector.TAG, "Filter developer mode vin " + vin);
				}
				else {
					if (VIN.isValid(vin).status == 0) {
						PreferenceUtil.setVin(PreferenceUtil.getLastTruckNumber(), vin);
						hasValue = true;
					}
				}
			}
		}
	}
}
