/*
 * On each successful read, passes the diagnostic characteristic to DiagnosticsHandler and stores a
 * hex text of its raw bytes in the shared JBusValues.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.extDevices.DiagnosticsHandler;

import java.util.UUID;

public class ParamDiagnostics extends Param {

    public ParamDiagnostics(BluetoothGattService service) {
        super(service);
        uuid = UUID.fromString("00001b04-cb73-437d-8fad-842c16c7aa6f");
        name = "DIAGNOSTIC";
        once = false;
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
        DiagnosticsHandler.setDiagnostics(characteristic);

        byte[] b = characteristic.getValue();
        String sHex = "";
        String d = "";
        // Produces lowercase two-digit hex joined by single spaces, e.g. bytes 0x01 and 0xAB give
        // "01 ab". An empty value gives "".
        for (byte c : b) {
            sHex += d + String.format("%02x", c);
            d = " ";
        }
        // Written under the same JBusValues lock the other params use.
        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setDiagnostics(sHex);
        }
    }
}
