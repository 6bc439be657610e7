/*
 * Reads the firmware version string once, passes it to the connector through setBleFw and logs it.
 * Order 3 sorts it ahead of params left at the default 100.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.Utils;

import java.util.UUID;

public class ParamFmVersion extends Param {

    public ParamFmVersion(BluetoothGattService service) {
        super(service);
        order = 3;
        uuid = UUID.fromString("00000102-86d6-11e5-af63-feff819cdc9f");
        name = "FM VERSION";
        once = true;
        skipOnSpeedMode = true;
        isWritable = false;
        isNotification = false;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String sValue = characteristic.getStringValue(0);//offset 0
        // hasValue stays false when the string is null or empty, so only a non-empty version
        // counts as read.
        if (!Utils.isNullOrEmpty(sValue)) {
            hasValue = true;
            connector.setBleFw(sValue);
            Logger.i(context, BLEConnector.TAG, "FM Version:" + sValue);
        }

    }
}
