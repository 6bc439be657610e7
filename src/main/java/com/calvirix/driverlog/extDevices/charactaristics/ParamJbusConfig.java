/*
 * Reads the device's JBUS configuration block and turns on bit 0 of byte 6 when it is off, writing
 * the whole block back with only that bit changed. The read callback first discards failed reads,
 * then empty values, then all-zero values, then values shorter than seven bytes, before it looks
 * at byte 6. The parameter ends up with lastRead and hasValue set in one of two ways: at once when
 * the bit is already on, or from the write callback after the write reports GATT_SUCCESS.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.utils.Logger;

import java.util.UUID;

/**
 * Read Jbus History initial configuration.
 *
 */
public class ParamJbusConfig extends Param {
	public ParamJbusConfig(BluetoothGattService pService) {
		super(pService);
		order = 2;
		uuid = UUID.fromString("00000103-86d6-11e5-af63-feff819cdc9f");
		name = "JBUS Conifg";
		once = true;
		// 15*60*1000 is 900000 ms, so the re-read interval is fifteen minutes.
		readInterval = 15*60*1000;
		skipOnSpeedMode = true;
		isWritable = true;
		isNotification = false;
	}
	@Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		if (status != BluetoothGatt.GATT_SUCCESS) {			
			return;
		}
		byte[] value = characteristic.getValue();
		// Check for empty returns.
		if (value.length == 0) {	
			Logger.i(BLEConnector.TAG, "JBUS config returns 0 bytes");						
			return;
		}
		// An all-zero block carries no usable configuration, so it is logged and left unwritten
		// rather than having bit 0 set on top of zeros.
		boolean bytesZeros = true;
		for (int i=0; i<value.length; i++) {
			if (value[i] != 0) {
				bytesZeros = false;
				break;
			}
		}		
		// Check for zeros.
		if (bytesZeros) {
			Logger.i(BLEConnector.TAG, "All bytes in JBUS config zero!");						
			return;
		}
		
		if (value.length < 7) {
			Logger.i(BLEConnector.TAG, "JBUS config returns " + value.length + " bytes");
			return;
		}
		// Bit 0 of byte 6 holds the history flag. For example, a byte of 0x06 gives 0x06 & 0x01 =
		// 0, so it is rewritten as 0x07 and its other bits are kept.
		int jbusHistory = value[6];
		if ((jbusHistory & 0x01) == 0) {
			Logger.i(BLEConnector.TAG,"JBUS History:Disable trying to set it to Enable");
			value[6] = (byte) (jbusHistory | 0x01);
			// The edited array is placed on the service's characteristic for this uuid, so the
			// write sends every byte that was read, with only byte 6 changed.
			BluetoothGattCharacteristic modifyCharacteristic = service.getCharacteristic(uuid);							
	        modifyCharacteristic.setValue(value);
            // Set a flag to avoid reading the value right after the write.
			wrote = true;
	        connector.mBluetoothGatt.writeCharacteristic(modifyCharacteristic);

		}
		else {
			Logger.i(BLEConnector.TAG,"JBUS History:Enable");
			lastRead = System.currentTimeMillis();
			hasValue = true;
		}
	}
	
	@Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		Logger.i(BLEConnector.TAG, "Set Jbus Config response:" + status);						
		// A failed write leaves lastRead and hasValue as they were.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			lastRead = System.currentTimeMillis();
			hasValue = true;
		}
	}
}
