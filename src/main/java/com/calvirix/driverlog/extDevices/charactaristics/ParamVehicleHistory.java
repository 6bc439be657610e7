/*
 * Reads vehicle-history records repeatedly (once is false) and hands each successfully read value,
 * parsed by HistoryItem.Parse, to the connector's vehicleHistoryHandler. hasValue is set true in
 * the constructor and is not changed here. The parse and hand-off run under this object's lock, so
 * overlapping callbacks on one instance run one after the other.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.HistoryItem;

import java.util.UUID;

public class ParamVehicleHistory extends Param {
	public ParamVehicleHistory(BluetoothGattService pService) {
		super(pService);
		uuid = UUID.fromString("00001a11-cb73-437d-8fad-842c16c7aa6f");
		name = "VEHICLE HISTORY";
		once = false;
		skipOnSpeedMode = false;
		isWritable = false;
		isNotification = false;
		hasValue = true;
	}
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		
		if (status != BluetoothGatt.GATT_SUCCESS) {			
			return;
		}
		synchronized (this) {
			HistoryItem value = HistoryItem.Parse(characteristic);
			// Hand the parsed history item to the connector.
			connector.vehicleHistoryHandler(value);
		}
		
	}
}
