/*
 * Reads a system-event record once and, when an event code is present with a zero parameter,
 * writes the code back into the parameter word of the same value. A successful read of at least
 * six bytes takes a 16-bit event code from bytes 2-3 and its parameter from bytes 4-5. A nonzero
 * code with a nonzero parameter, or a value shorter than six bytes, sets hasValue. A zero event
 * code sets neither wrote nor hasValue.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.BLEConnector;

import java.util.UUID;

/**
 * System Event
 *
 */
public class ParamSystemEvent extends Param {
	public ParamSystemEvent(BluetoothGattService pService) {
		super(pService);
		uuid = UUID.fromString("00001b03-cb73-437d-8fad-842c16c7aa6f");
		name = "SYSTEM EVENT";
		once = true;
		skipOnSpeedMode = false;
		isWritable = true;
		isNotification = false;
	}
	@Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		if (status != BluetoothGatt.GATT_SUCCESS) {			
			return;
		}
		// Need the event code and its parameter.
		if (characteristic.getValue().length >=6) {
			final int sysEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
			final int sysEventParam = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
			if (sysEvent > 0) {
				if (sysEventParam == 0) {
					wrote = true;
					// The anonymous subclass is built from the same service only to host write(),
					// which is called at once. It passes sysEvent, the bytes just read and the
					// positions 4 and 5 to BLEConnector.writeWord. The ByteWriter callback then
					// sets the resulting bytes on the service's characteristic and starts the GATT
					// write.
					new ParamSystemEvent(service) {
						void write() {
							final BluetoothGattCharacteristic modifyCharacteristic = service.getCharacteristic(uuid);
							byte[] configValue = characteristic.getValue();
							BLEConnector.writeWord(sysEvent, configValue, new BLEConnector.ByteWriter() {				
								public void write(byte[] configBytes) {
									modifyCharacteristic.setValue(configBytes);
									connector.mBluetoothGatt.writeCharacteristic(modifyCharacteristic);						
								}				
							}, 4, 5);		
						}
					}.write();
				}
				else {
					// The event cleared
					hasValue = true;
				}
			}
		}
		else {
			hasValue = true;
		}
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		// TODO Notification handling.		
		if (characteristic.getValue().length == 2) {
			final int sysEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,0);
		}
	}
}
