/*
 * Reads the device's developer-mode configuration once, logs it, and then writes the device back
 * to normal mode. The read callback decodes byte 0 as the mode flag and, when a second byte
 * exists, bit 0 of that byte as the BLE watchdog flag. It builds a BlueLinkExtendedConfigValue
 * only for logging, then calls setToNormalMode, which writes a single zero byte through the
 * connector's GATT. onCharacteristicWrite only logs the returned status.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class ParamDeveloperMode extends Param {
    public ParamDeveloperMode(BluetoothGattService service) {
        super(service);
        order = 1;
        uuid = UUID.fromString("00000201-86d6-11e5-af63-feff819cdc9f");
        name = "DEVELOPER MODE";
        once = true;
        skipOnSpeedMode = true;
        isWritable = true;
        isNotification = false;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Status is not checked here, so a failed read still sets hasValue and issues the
        // normal-mode write.
        super.onCharacteristicRead(gatt, characteristic, status);
        BlueLinkExtendedConfigValue current = new BlueLinkExtendedConfigValue();
        byte[] rawValue = characteristic.getValue();
        // A null or empty value counts as length 0 and as normal mode.
        current.length = rawValue == null ? 0 : rawValue.length;
        current.developerMode = current.length > 0 && characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
        current.bExtensionAllowed = false;
        // A second byte means the extended fields exist. The reset flags are set false rather than
        // decoded.
        if (current.length > 1) {
            current.bExtensionAllowed = true;
            int nValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            current.bleWatchdogDisabled = (nValue & BlueLinkExtendedConfigValue.BLE_TIMEOUT_MASK) > 0;
            current.resetOdometer = false;
            current.resetEngineHours = false;
            Logger.i(context, BLEConnector.TAG, name + ":" + formatJBusRunningModeValue(current));
        }
        hasValue = true;
        // Ends true even though super cleared it at the start of this callback.
        wrote = true;
        setToNormalMode();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Logger.i(BLEConnector.TAG, "Set Developer mode response:" + status);
    }

    void setToNormalMode() {

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        new BlueLinkExtendedConfigValue();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // single zero byte switches the device to normal mode
        bo.write(ByteBuffer.allocate(4).putInt(0).array()[3]);
        characteristic.setValue(bo.toByteArray());
        // Writes through the connector's shared GATT, and the outcome arrives in
        // onCharacteristicWrite.
        connector.mBluetoothGatt.writeCharacteristic(characteristic);

    }

    protected String formatJBusRunningModeValue(BlueLinkExtendedConfigValue value) {
        String result = (!value.developerMode ? "Normal mode" : "Developer mode");
        if (value.bExtensionAllowed) {
            result += "\r\n";
            result += "BLE connection watchdog ";
            result += (value.bleWatchdogDisabled ? "disabled" : "enabled");
            result += "\r\n";
            result += "RESET Odometer and/or Engine run time supported";
        }
        return result;
    }

    public static class BlueLinkExtendedConfigValue {
        final static int BLE_TIMEOUT_MASK = 0x00000001;
        final static int RESET_ODOMETER_MASK = 0x00000004;
        final static int RESET_ENGINE_RUN_TIME_MASK = 0x00000002;
        public int length;
        public boolean developerMode;
        public boolean bExtensionAllowed;
        public boolean bleWatchdogDisabled;
        public boolean resetOdometer;
        public boolean resetEngineHours;


        public boolean isExtendedConfigAllowed() {
            // True for any length other than 1, including 0.
            return length != 1;
        }
    }
}
