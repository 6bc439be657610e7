/*
 * Reads a status record that says whether and on which bus the odometer was confirmed, which
 * vehicle buses and OBDII protocol were detected, and the GPS state, and logs it as text.
 * getOdometerFilterCharacteristicValue unpacks the raw bytes into a JbusDetectedStatusValue and
 * fills defaults for fields that short values lack. formatOdometerFilterValue then turns that
 * value into a multi-line string. The read callback chains the two and sets hasValue once a value
 * is decoded, without checking the GATT status first. Both helpers are static and use no instance
 * state.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.utils.Logger;

import java.util.UUID;

/**
 * Read the status of odometer and other conditions.
 *
 */
public class ParamOdometerConfirmedAndStatuses extends Param {

    /**
     * Immutable holder for the decoded fields, which the constructor stores in decoding order:
     * bus, source address, status word, then GPS byte.
     */
    public static class JbusDetectedStatusValue{
        // Bus the odometer was confirmed on:
        //  0x00 - J1708
        //  0x01 - J1939
        public final int odometerBus;
        // Source address of the odometer, 0xFF when not confirmed
        public final int odometerSA;
        // Bus detection flags, 0xFFFF when not reported
        public final int status;
        // gpsStatus as follows
        //  -1 - unsupported by firmware
        //  0x0000 - unsupported by hardware
        //  0x0010 - service disabled by configuration
        //  bits 0-1 - GPS signal validity
        //  01 - Invalid
        //  10 - Valid
        //  11 - No data
        //  bits 2-3 - GPS service working mode
        //  01 - Normal Mode
        //  10 - Power Saving Mode
        //  bit 5 - source of GPS signal
        //  0 - internal
        //  1 - external
        public final int gpsstatus;

        public JbusDetectedStatusValue(int first, int second, int third, int last) {
            odometerBus = first;
            odometerSA = second;
            status = third;
            gpsstatus = last;
        }
    }

    /**
     * No order or readInterval is set here, so both keep the values the Param base class gives
     * them. The record is read once and skipped in speed mode.
     */
    public ParamOdometerConfirmedAndStatuses(BluetoothGattService pService) {
        super(pService);
        uuid = UUID.fromString("00000106-86d6-11e5-af63-feff819cdc9f");
        name = "ODOMETER SOURCES";
        once = true;
        skipOnSpeedMode = true;
        isWritable = false;
        isNotification = false;
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        JbusDetectedStatusValue v = getOdometerFilterCharacteristicValue(characteristic);
        if (v != null) {
            hasValue = true;
            String originalValue = formatOdometerFilterValue(v);
            Logger.i(context, BLEConnector.TAG, name + ":" + originalValue);
        }
    }
    /**
     * Byte 0 is the source address and byte 1 is the bus, read as signed. Bytes 2-3 form a
     * little-endian status word and byte 4 is the GPS status. For example, bytes 05 01 21 00 16
     * decode to SA 5, bus 1 (J1939), status 0x0021 and GPS 0x16. Values shorter than 4 bytes keep
     * status 0xFFFF and values shorter than 5 keep gpsstatus -1, which the formatter prints as not
     * reported and as unsupported by firmware.
     */
    public static JbusDetectedStatusValue getOdometerFilterCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        int first = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 1);
        int second = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int third = 0xffff;
        if (characteristic.getValue().length >= 4) {
            third = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);

        }
        int last = -1;
        if (characteristic.getValue().length >= 5) {
            last = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
        }
        return new JbusDetectedStatusValue(
                first, second, third, last
        );
    }

    /**
     * Builds the text line by line with "\r\n" separators. When status is 0xFFFF only the odometer
     * line is returned, so the GPS part is left out too even if a GPS byte was present. For
     * example, status 0x0021 with GPS 0x16 gives "J1939 detected () ", "J1708 detected" and
     * "GPS:Internal, valid, normal mode".
     */
    public static String formatOdometerFilterValue(JbusDetectedStatusValue v) {
        String ret;
        // A source address of 0xFF means not confirmed. A bus value other than 0 or 1 adds no bus
        // label.
        if (v.odometerSA == 0xff) {
            ret = "Odometer not confirmed";
        }
        else {
            ret = "Odometer confirmed: Source address " + Integer.toString(v.odometerSA);
            switch (v.odometerBus) {
                case 0x00:
                    ret += " (J1708)";
                    break;
                case 0x01:
                    ret += " (J1939)";
                    break;
            }
        }
        ret += "\r\n";
        if (v.status != 0xffff) {
            ret += "STATUS=" + Integer.toString(v.status) + ":";
            ret += "\r\n* J1939 ";
            // Bit 0 flags J1939. Bits 1-2 give the bit rate (1 = 250K, 2 = 500K) and bits 3-4 give
            // the ACK mode (1 = not required, 2 = required). Any other code adds nothing inside
            // the parentheses.
            if ((v.status&0x01) == 0x01) {
                ret += "detected (";
                switch (v.status>>1 & 0x03) {
                    case 0x01:
                        ret += "BR=250K,";
                        break;
                    case 0x02:
                        ret += "BR=500K,";
                }
                switch (v.status>>3 & 0x03) {
                    case 0x01:
                        ret += "ACK not required";
                        break;
                    case 0x02:
                        ret += "ACK required ";
                        break;
                }
                ret += ") ";
            }
            else
                ret += "not detected;";
            ret += "\r\n* J1708 ";
            // Bit 5 (0x20) flags J1708.
            if ((v.status&0x20) == 0x20)
                ret += "detected ";
            else
                ret += "not detected ";

            // OBD status
            if ((v.status&0x40) >0) {
                // This line is reached only when bit 6 (0x40) is set. Bits 7-9 then pick the OBDII
                // protocol: 0 prints not detected, 1-5 name a protocol, and 6 or 7 add no text.
                ret += "\r\n* OBDII ";
                boolean obdStatus = false;
                switch (v.status>>7 & 0x07) {
                    case 0:{
                        ret += "not detected ";
                    }
                    break;
                    case 1:{
                        ret += "CAN 11/500 detected ";
                        obdStatus = true;
                    }
                    break;
                    case 2:{
                        ret += "CAN 29/500 detected ";
                        obdStatus = true;
                    }
                    break;
                    case 3:{
                        ret += "CAN 11/250 detected ";
                        obdStatus = true;
                    }
                    break;
                    case 4:{
                        ret += "CAN 29/250 detected ";
                        obdStatus = true;
                    }
                    break;
                    case 5:{
                        ret += "K-Line detected ";
                        obdStatus = true;
                    }
                    break;
                }
                // The running or paused word is added only when a protocol code from 1 to 5 set
                // obdStatus.
                if (obdStatus) {
                    if ((v.status&(0x01<<10)) >0)	// bit[10] as 0-work still,1-paused by ECU
                        ret += "paused ";
                    else
                        ret += "running ";
                }
            }

            // GPS status related
            ret += "\r\nGPS:";
            // The special values are matched exactly first. Any other value is split into bit 5
            // for the source, bits 0-1 for validity and bits 2-3 for the mode, and a field whose
            // bits are all zero adds no text. For example, 0x16 gives Internal (bit 5 clear),
            // valid (0x16 & 0x03 = 2) and normal mode (0x16 & 0x0C = 4).
            switch (v.gpsstatus) {
                case -1:
                    ret += "unsupported by firmware ";
                    break;
                case 0x0000:
                    ret += "unsupported by hardware ";
                    break;
                case 0x0010:
                    ret += "service disabled by configuration ";
                    break;
                default:
                    ret += ((v.gpsstatus&0x20)==0)?"Internal":"External";
                    switch (v.gpsstatus&0x03) {
                        case 1:
                            ret += ", invalid";
                            break;
                        case 2:
                            ret += ", valid";
                            break;
                        case 3:
                            ret += ",no data";
                            break;
                    }
                    switch (v.gpsstatus&0x0C) {
                        case 4:
                            ret += ", normal mode";
                            break;
                        case 8:
                            ret += ", power saving mode";
                            break;
                    }
            }
        }
        return ret;
    }
}
