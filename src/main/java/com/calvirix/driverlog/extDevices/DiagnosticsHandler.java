/*
 * Decodes 5-byte diagnostic trouble code entries from a BLE characteristic value and keeps those
 * flagged as new in a static list. The list is later handed out as one bracketed string and then
 * cleared. Every static method is synchronized on the class, so the BLE callback and the reader do
 * not overlap.
 */
package com.calvirix.driverlog.extDevices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.calvirix.driverlog.utils.JsonUtils;

import java.util.ArrayList;

public class DiagnosticsHandler {
    public static class Diagnostic {
        public int sourceAddress; //fifth byte of the entry
        public int dtc;//first three bytes without the top bit of the third byte
        public boolean isActive;//top bit of the third byte
        public int codeType;//bits 5-6 of the fourth byte
        public int fMIValue;//low 5 bits of the fourth byte
        boolean isNew;//top bit of the fourth byte

        public Diagnostic(BluetoothGattCharacteristic characteristic, int i) {
            // each entry is 5 bytes long
            int start = 5*i;

            // The UINT32 read is little-endian and masked to three bytes, so bytes 0x12 0x34 0x85
            // give 0x853412: active, with dtc 0x053412.
            this.dtc = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, start)&0xFFFFFF;
            if ((this.dtc & 0x800000)>0)
            {
                this.isActive = true;
                this.dtc&=~0x800000;
            }
            int byteVal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, start + 3);
            if ((byteVal & 0x80)>0)
            {
                isNew = true;
            }
            // For example, a fourth byte of 0xA3 gives isNew true, codeType 1 and FMI 3.
            this.codeType = (byteVal>>5)&0x3;
            this.fMIValue = byteVal&0x1F;
            this.sourceAddress = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, start + 4);
        }

        public String toString()
        {
            return JsonUtils.toJson(this);
        }
    }
    static ArrayList<Diagnostic> list = new ArrayList<Diagnostic>();
    public synchronized static void setDiagnostics(BluetoothGattCharacteristic characteristic) {
        // Integer division drops any trailing partial entry, e.g. 12 bytes give 2 entries.
        int count = characteristic.getValue().length/5;

        for (int i = 0; i<count; i++)
        {
            Diagnostic diagnostic = new Diagnostic(characteristic, i);
            // Entries not flagged as new are discarded.
            if (diagnostic.isNew)
            {
                Log.i("DIAGNOSTIC", diagnostic.toString());
                list.add(diagnostic);
            }
        }


    }

    public synchronized static boolean hasNewDiagnostics() {
        return list.size() > 0;
    }

    public synchronized static String getDiagnosticsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Entries are appended back to back inside the brackets.
        for (Diagnostic diagnostic : list) {
            sb.append(diagnostic.toString());
        }
        sb.append("]");
        // Clearing means each entry is reported once, and hasNewDiagnostics returns false until
        // new entries arrive.
        list.clear();
        return sb.toString();
    }

}
