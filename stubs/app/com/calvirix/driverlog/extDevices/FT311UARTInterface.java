// Stand-in for the FTDI FT311D USB accessory UART driver (vendor sample code, no artifact). It is a
// device stand-in: no accessory is ever attached, so it is never connected, sends nothing and reads
// nothing.
package com.calvirix.driverlog.extDevices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class FT311UARTInterface {

    public FT311UARTInterface(Context context, SharedPreferences sharedPreferences) {
    }

    public static void toastLog(String message) {
        Log.d("FT311UARTInterface", message);
    }

    public void ResumeAccessory() {
    }

    public void DestroyAccessory(boolean bConfiged) {
    }

    public void SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
    }

    public boolean isConnected() {
        return false;
    }

    /** Returns 1: no accessory to write to. */
    public byte SendData(int numBytes, byte[] buffer) {
        return 1;
    }

    /** Returns 1 with nothing read: no accessory to read from. */
    public byte ReadData(int numBytes, byte[] buffer, int[] actualNumBytes) {
        actualNumBytes[0] = 0;
        return 1;
    }
}
