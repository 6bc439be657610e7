/*
 * Tracks the vehicle state from change notifications. Each notified first byte other than 0xFF is
 * stored in BLEConnector.mJBusValues, and when it differs from the stored state a devicechanges
 * broadcast is sent first. The read callback only defers to the base class, so a read stores no
 * state here.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.utils.Logger;

import java.util.UUID;

public class ParamVehicleState extends Param {
	public ParamVehicleState(BluetoothGattService pService) {
		super(pService);
		uuid = UUID.fromString("00001a01-cb73-437d-8fad-842c16c7aa6f");
		name = "VEHICLE STATE";
		once = true;
		skipOnSpeedMode = false;
		isWritable = false;
		isNotification = true;
	}
	@Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
	}
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
		Logger.v(context, BLEConnector.TAG, "Vehicle state:" + state);
		// 0xFF means no valid state; announce a changed state
		if (state != 0xFF) {
			// The comparison has to come before setVehicleState, because it is the previously
			// stored state that decides whether to broadcast.
			if (BLEConnector.mJBusValues.getVehicleState() != state)
				context.sendBroadcast(new Intent("com.calvirix.driverlog.action.devicechanges"));
			BLEConnector.mJBusValues.setVehicleState(state);
		}
	}
}
