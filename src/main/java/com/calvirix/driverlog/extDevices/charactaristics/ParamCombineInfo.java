/*
 * Decodes the combined vehicle-data characteristic into the connector's shared JBusValues, its
 * DeviceResponse fields and its location values. A successful read runs readCombinedInfo, which
 * calls the field readers at fixed byte offsets. It derives the vehicle state either from a state
 * byte or from RPM and speed, and only then reads speed, because speed is zeroed unless that state
 * is 2. The readers raise connector.sendBroadcast when the jbus status or the speed changes, and
 * the read callback sends the devicechanges intent only in that case, after updating the info
 * timestamps.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.extDevices.DeviceResponse;
import com.calvirix.driverlog.extDevices.LocationValues;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.Logger;

import java.util.UUID;

public class ParamCombineInfo extends Param { //00001b02-cb73-437d-8fad-842c16c7aa6f
    /**
     * Time of the last full dump. It starts at 0, so the first parse logs the full response, and
     * later parses within 60 s log only the delta.
     */
    static long lastPrintTime;

    public ParamCombineInfo(BluetoothGattService service) {
        super(service);
        uuid = UUID.fromString("00001b02-cb73-437d-8fad-842c16c7aa6f");
        name = "COMBINED BT INFO";
        once = false;
        skipOnSpeedMode = false;
        isWritable = false;
        isNotification = false;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        // Cleared before parsing, so only changes found in this read trigger the broadcast below.
        connector.sendBroadcast = false;
        // Timestamps and the broadcast happen only when every reader ran without an exception.
        if (readCombinedInfo(characteristic)) {
            connector.setLastJBusInfoTime();
            connector.setLastOdometerInfo();
            connector.setLastEngineHoursInfo();
            if (connector.sendBroadcast)
                context.sendBroadcast(new Intent("com.calvirix.driverlog.action.devicechanges"));
        }
    }

    // parse the combined JBus info characteristic into the shared values
    protected boolean readCombinedInfo(BluetoothGattCharacteristic characteristic)
    {
        try {
            // Offsets used: 0 RPM, 2 speed, 4 odometer, 8 fuel used with tank levels at 12 and 13,
            // 14 load, 15 oil pressure, 16 engine hours, 20 state byte, 27 and 31 latitude and
            // longitude.
            int length = characteristic.getValue().length;
            Logger.i("Characteristic","Combine info length:" + length);
            
        
            readRPM(characteristic, 0, false);
            readOdometer(characteristic, 4, false);
            readFuelInfo(characteristic, 8, false);
            readEngineInfo(characteristic, 14, false);
            readEngineTotalHours(characteristic, 16, false);
            // Payloads of 25 bytes or more carry the state byte at offset 20.
            if (length >= 25)
            {
                readEngineStateFromCombineNew(characteristic, 20, false);
            }
            else
            {
                // Shorter payloads have no state byte, so state is derived from the RPM at offset
                // 0 and the speed at offset 2.
                readEngineStateFromCombine(characteristic, 0, false);
            
            }
            // Must follow the state step, since readSpeed reports 0 unless the state just stored
            // is 2.
            readSpeed(characteristic, 2, false);
            // Location needs 35 bytes, because the two 4-byte signed values at 27 and 31 end at
            // byte 35.
            if (length >= 35)
            {

                readLocationFromCombine(characteristic, false);
            }
        }
        catch (Exception e)
        {
            
        	// Any exception aborts the parse with false, for instance unboxing the null that
        	// getIntValue returns for an offset past the payload. Values stored by readers that
        	// already ran stay set.
        	Logger.e(context, BLEConnector.TAG, "readCombinedInfo error", e);
            return false;
        }

        long t = System.currentTimeMillis();
        // Within 60 s of the last full dump, only fields that differ from BLEConnector.prev are
        // logged, and prev is replaced by a clone so the next delta compares against this read.
        // After 60 s the full response is logged and the window restarts.
        if (t-lastPrintTime < 60*1000)
        {
            DeviceResponse cur = connector.blueLinkResponse;
            if (!cur.toString(BLEConnector.prev).equals("{}"))
            {
                Logger.v(context, BLEConnector.TAG, "Combine info delta:" +  cur.toString(BLEConnector.prev));
            }
            BLEConnector.prev = cur.clone();
        }
        else
        {
            lastPrintTime = t;
            Logger.v(context, BLEConnector.TAG, "Combine info:" +  connector.blueLinkResponse.toString(null));
        }
        return true;
    }

    private void readLocationFromCombine(BluetoothGattCharacteristic characteristic, boolean dolog) {
        // Each raw value is divided by 600000, so 24000000 gives 40.0.
        int latitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 27);
        int longitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 31);
        synchronized (connector.mJBusValues) {
            // Integer.MIN_VALUE in either coordinate sets both to 360.0, outside any valid
            // latitude or longitude, and leaves the location timestamps unchanged.
            if (latitude == Integer.MIN_VALUE || longitude == Integer.MIN_VALUE) {
                connector.getLocationValues().setLatitude(360.0);
                connector.getLocationValues().setLongitude(360.0);

            } else {
                connector.setLastLocationInfo();
                LocationValues locationValues = connector.getLocationValues();
                locationValues.setLatitude((double) latitude / 600000.0);
                connector.getLocationValues().setLongitude((double) longitude / 600000.0);
                connector.getLocationValues().setTimeUtc(System.currentTimeMillis());
            }
        }
        if (dolog)
            Logger.v(context, BLEConnector.TAG, String.format("Location:[%s:%s]", latitude, longitude));

    }

    /**
     * Stores the state byte as sent, with no 0xFF check, and mirrors it into the response.
     */
    private void readEngineStateFromCombineNew(BluetoothGattCharacteristic characteristic, int offset, boolean dolog) {
        int state;
        state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 0);
        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setVehicleState(state);
        }
        DeviceResponse response = connector.blueLinkResponse;
        response.State = connector.mJBusValues.getVehicleState();
        if (dolog)
            Logger.v(context, BLEConnector.TAG, " EngineState:" + state);
    }

    private void readEngineStateFromCombine(BluetoothGattCharacteristic characteristic, int offset, boolean dolog) {
        int engineRPM = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 0);
        // Same scaling as readRPM: raw 8000 gives 1000, and 0xFFFF gives -1.
        if (engineRPM != 0xFFFF && engineRPM >= 0)
            engineRPM = (int) ((double) engineRPM * 0.125);
        else
            engineRPM = -1;


        // -1 when RPM is unknown, 2 (moving) when the engine turns and the speed at offset 2 is
        // above 0, 1 when the engine turns, 0 when it is stopped.
        int nSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
        // Example: raw RPM 8000 with raw speed 20000 gives 2. A speed of 0 or above 49438 gives 1.
        // Raw RPM 0 to 7 truncates to 0 and gives 0.
        int state = (engineRPM == -1 ? -1 : (engineRPM > 0 ? (nSpeed > 0 && nSpeed <= 49438 ? 2 : 1) : 0));
        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setVehicleState(state);
        }
        DeviceResponse response = connector.blueLinkResponse;
        response.State = connector.mJBusValues.getVehicleState();
        if (dolog)
            Logger.v(context, BLEConnector.TAG, " EngineState:" + state);

    }

    protected void readRPM(BluetoothGattCharacteristic characteristic, int offset, boolean dolog) {

        // Raw RPM is multiplied by 0.125 and truncated, so 8000 gives 1000. 0xFFFF means
        // unavailable and becomes -1.
        int rpm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 0);
        if (rpm != 0xFFFF && rpm >= 0)
            rpm = (int) ((double) rpm * 0.125);
        else
            rpm = -1;
        // The status comparison and store happen under the lock, so the change test sees the value
        // stored by the previous read.
        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setRpm(rpm);
            // Broadcast when the status differs from its previous value. The status is then 1
            // for unavailable RPM and 0 otherwise, and CLOST mirrors it.
            if (connector.mJBusValues.getJbusStatus() != (rpm == -1 ? 1 : 0))
                connector.sendBroadcast = true;
            connector.mJBusValues.setJbusStatus(rpm == -1 ? 1 : 0);
        }
        connector.blueLinkResponse.RPM = rpm;
        connector.blueLinkResponse.CLOST = connector.mJBusValues.getJbusStatus();
        if (dolog)
            Logger.v(context, BLEConnector.TAG, " RPM:" + rpm);
    }

    protected void readSpeed(BluetoothGattCharacteristic characteristic, int offset, boolean dolog) {
        long nSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);

        Logger.i("Characteristic", "speed:" + nSpeed);

        float speed = -1;
        // Raw speed is multiplied by 0.0024228, e.g. 20000 gives about 48.46, stored in the
        // response as 48 after truncation. Values above 49438 (about 119.8) or 0xFFFF leave -1.
        if (nSpeed != 0xFFFF && nSpeed >= 0 && (nSpeed <= 49438))
            speed = (((float) nSpeed * 0.0024228F));
        // speed is only reported while the vehicle state is 2
        if (connector.mJBusValues.getVehicleState() != 2)
            speed = 0;
        synchronized (connector.mJBusValues) {
            if (connector.mJBusValues.getMph() != (int) speed)
                connector.sendBroadcast = true;
            connector.mJBusValues.setMph(speed);
        }
        connector.blueLinkResponse.V = (int) speed;
        if (dolog)
            Logger.v(context, BLEConnector.TAG, "Speed:" + nSpeed + " mph");
    }

    protected void readOdometer(BluetoothGattCharacteristic characteristic, int offset, boolean dolog) {

        // Masked to treat the 32 bits as unsigned, with 0xFFFFFFFF marking unavailable. The raw
        // value is multiplied by 5 and divided by 1609.344, so 321869 gives about 1000.0, which is
        // passed to setOdometerMiles.
        long nOdometer = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset + 0) & 0xFFFFFFFFL;
        double km = -1;
        if (nOdometer != 0xFFFFFFFFL && nOdometer >= 0)
            km = nOdometer * 5.0F / 1609.344F;
        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setOdometerMiles(km);
            UnitConnectorBase.setLastOdometerInfo();
        }
        connector.blueLinkResponse.ODO = km;
        if (dolog)
            Logger.v(context, BLEConnector.TAG, " Odometer:" + km + " miles");

    }

    protected void readEngineTotalHours(BluetoothGattCharacteristic characteristic, int offset, boolean dolog) {
        // Engine hours are stored unscaled, and 0xFFFFFFFF becomes -1.
        long engineHours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset + 0) & 0xFFFFFFFFL;
        if (engineHours == 0xFFFFFFFFL || engineHours < 0)
            engineHours = -1;

        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setEngineHours(engineHours);
            UnitConnectorBase.setLastEngineHoursInfo();
        }
        connector.blueLinkResponse.ENGRUN = engineHours;
        if (dolog)
            Logger.v(context, BLEConnector.TAG, " Engine Hours:" + connector.mJBusValues.getEngineHoursStr());
    }

    /**
     * Reads a state byte from offset 0 and maps 0xFF to -1. Unlike the combine readers, it does
     * not update the response.
     */
    protected void readEngineState(BluetoothGattCharacteristic characteristic, boolean dolog) {
        int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (state == 0xFF || state < 0)
            state = -1;
        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setVehicleState(state);
        }
        if (dolog)
            Logger.v(context, BLEConnector.TAG, " State:" + connector.mJBusValues.getEngineStateStr());

    }

    protected void readEngineInfo(BluetoothGattCharacteristic characteristic, int offset, boolean dolog) {
        // The load byte is stored as is. The oil pressure byte is multiplied by 0.5802 and
        // truncated, e.g. 100 gives 58. 0xFF makes either value -1.
        int engineLoad = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 0);
        if (engineLoad == 0xFF || engineLoad < 0)
            engineLoad = -1;
        int engineOilPressure = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 1);
        if (engineOilPressure != 0xFF && engineOilPressure >= 0)
            engineOilPressure = (int) ((double) engineOilPressure * 0.5802);
        else
            engineOilPressure = -1;
        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setEngineLoad(engineLoad);
            connector.mJBusValues.setEngineOilPressure(engineOilPressure);
        }
        if (dolog)
            Logger.v(context, BLEConnector.TAG, " Engine Load:" + engineLoad + "% Oil Pressure: " + engineOilPressure + " psi");

    }

    protected void readFuelInfo(BluetoothGattCharacteristic characteristic, int offset, boolean dolog) {
        // Fuel used is the raw value multiplied by 0.000264 and truncated, e.g. 1000000 gives 264.
        // The tank bytes at +4 and +5 are multiplied by 0.4, so 250 gives 100, and 0xFF gives -1.
        long fuel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset + 0);
        if (fuel != 0xFFFFFFFF && fuel >= 0)
            fuel = (long) (((double) fuel * 0.000264));
        else
            fuel = -1;
        int fuelLeftMain = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 4);

        int fuelLeftSec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 5);
        if (fuelLeftMain != 0xFF && fuelLeftMain >= 0)
            fuelLeftMain = (int) ((double) fuelLeftMain * 0.4);
        else
            fuelLeftMain = -1;
        if (fuelLeftSec != 0xFF && fuelLeftSec >= 0)
            fuelLeftSec = (int) ((double) fuelLeftSec * 0.4);
        else
            fuelLeftSec = -1;
        synchronized (connector.mJBusValues) {
            connector.mJBusValues.setFuelUsedGl(fuel);
            connector.mJBusValues.setFuelLeftMain(fuelLeftMain);
            connector.mJBusValues.setFuelLeftSec(fuelLeftSec);
        }
        if (dolog)
            Logger.v(context, BLEConnector.TAG, " Fule Tank 1:" + fuelLeftMain + "% Fule Tank 2: " + fuelLeftSec + "%");

    }
}
