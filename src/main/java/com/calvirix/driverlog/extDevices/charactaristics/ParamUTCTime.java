/*
 * Reads the unit's clock as seconds since the Unix epoch and logs it beside the tablet's clock. It
 * writes the tablet time to the unit when the unit reads 4294967295 (all 32 bits set) or differs
 * from the tablet by more than ten seconds. A clock within range sets lastRead and hasValue at
 * once; otherwise the write callback sets them after a successful write. The clock is read at
 * order 2, once, every fifteen minutes, and skipped in speed mode.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Read Jbus Time clock.
 *
 */
public class ParamUTCTime extends Param {
	public ParamUTCTime(BluetoothGattService pService) {
		super(pService);
		order = 2;
		uuid = UUID.fromString("00000301-86d6-11e5-af63-feff819cdc9f");
		name = "UTC TIME";
		once = true;
		readInterval = 15*60*1000;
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
		// The unit value is in seconds, so it is multiplied by 1000 wherever it is logged or
		// compared with millisecond times.
		long utc = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,0).longValue();
		// TODO:Give TimeZone.
		Logger.i(BLEConnector.TAG, "Unit    Utc time:" + utc*1000 + "(" + 
					(new SimpleDateFormat("M/d/yyyy hh:mm:ss")).format(new Date(utc*1000)) + ")");
		long now = System.currentTimeMillis();
		Logger.i(BLEConnector.TAG, "Tablet  Utc time:" + now + "(" + 
				(new SimpleDateFormat("M/d/yyyy hh:mm:ss")).format(new Date(now)) + ")");
		// Check for an invalid or drifted unit clock and set it.
		if (utc == 4294967295L || utc < 0 || Math.abs(utc*1000 - now) > 10000L) {	
			BluetoothGattCharacteristic modifyCharacteristic = service.getCharacteristic(uuid); 
			if (null == modifyCharacteristic) {
				Logger.e(context, BLEConnector.TAG,"onCharacteristicRead no UUID_UTC_TIME");
				return;
			}
			// The current time in seconds is packed low byte first into four bytes, the same
			// little-endian layout the UINT32 read uses. For example, 0x12345678 becomes 78 56 34
			// 12.
			long timeNow = System.currentTimeMillis()/1000;
			byte[] value = new byte[4];
			value[0] = (byte) (timeNow & 0x00FF);
			value[1] = (byte) ((timeNow>>8) & 0x0000FF);
			value[2] = (byte) ((timeNow>>16) & 0x00FF);
			value[3] = (byte) ((timeNow >> 24) & 0x00FF);
			modifyCharacteristic.setValue(value);
			Logger.i(BLEConnector.TAG, "Set Utc time:" + timeNow + "(" + 
						(new SimpleDateFormat("M/d/yyyy hh:mm:ss")).format(new Date(timeNow*1000)) + ")");
			// Set a flag to avoid reading the value right after the write.
			wrote = true;
	        connector.mBluetoothGatt.writeCharacteristic(modifyCharacteristic);
		}
		else {
			lastRead = System.currentTimeMillis();
			hasValue = true;
		}
	}
	@Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		Logger.i(BLEConnector.TAG, "Set Utc time response:" + status);						
		if (status == BluetoothGatt.GATT_SUCCESS) {
			lastRead = System.currentTimeMillis();
			hasValue = true;
		}
	}
}
