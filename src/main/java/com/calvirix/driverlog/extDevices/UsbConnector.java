/*
 * An Android service that talks to a unit over a USB accessory link through a Commander. It
 * registers a receiver for resume and close broadcasts. Each periodic update runs getUnitInfo,
 * which holds a shared lock, checks the link with isPUsbConnected and steps a connection state
 * machine. A new link gets the unit-ID query and moves to verifying. Once the state is verified,
 * it sends any setup commands still due, then the data queries and a history read. Replies come
 * back through the callback in sendCommand and go to the base class response handler.
 */
package com.calvirix.driverlog.extDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.io.InputStream;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

public class UsbConnector extends ATConnectorBase {
    Commander commander;
    public final static String ACTION_ON_RESUME = "com.calvirix.devusbconnect.onresume";
    public final static String ACTION_CLOSE_ACCESSORY = "com.calvirix.devusbconnect.cloese_accessory";


    protected final long TIMER_FAST_CHECK_PERIOD = 2000;


    @Override
    public void onCreate() {
        super.onCreate();
        TAG = "USB";
        DeviceTypeSpec = "USB";


        thisObject = this;
        currentConnectionName = "";
        currentConnectionTruckNumber = "";
        connectionState = CONNECTION_STATE_DISCONNECTED;


        IntentFilter usbFilter = new IntentFilter(ACTION_ON_RESUME);
        usbFilter.addAction(ACTION_CLOSE_ACCESSORY);
        // Registered here and removed in onDestroy.
        registerReceiver(lifeCycleReceiver, usbFilter);

        try {
            context = getApplicationContext();
            commander = new Commander(this);
            // onResume runs once at creation and again on each ACTION_ON_RESUME broadcast.
            commander.onResume();

            // Try-with-resources closes both raw streams after decoding: bitmapDevice gets the
            // usb_off image and bitmapDeviceOK gets the usb_on image.
            try (InputStream offStream = context.getResources().openRawResource(R.drawable.usb_off);
                 InputStream onStream = context.getResources().openRawResource(R.drawable.usb_on)) {
                bitmapDevice = BitmapFactory.decodeStream(offStream);
                bitmapDeviceOK = BitmapFactory.decodeStream(onStream);
            }

            Logger.d(context, "USB", "Service created");
        } catch (Exception e) {
            // A failure during creation is only logged, so the service stays created.
            Logger.e(context, "USB", "Service create error", e);
        }

    }

    boolean getId = true;
    BroadcastReceiver lifeCycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_ON_RESUME.equals(action)) {
                commander.onResume();
                Logger.v(context, "USB", "ON_RESUME");

            }
            // The close action is only logged.
            if (ACTION_CLOSE_ACCESSORY.equals(action)) {
                Logger.v(context, "USB", "ACTION_CLOSE_ACCESSORY");
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            Logger.v(context, "USB", "On Destroy");
            commander.onDestroy();

            if (lifeCycleReceiver != null) {
                unregisterReceiver(lifeCycleReceiver);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean isUnitConnected() {
        // This needs both a live link and a bus value read within 40 seconds. For example, if the
        // last read was at T, this is true until T+39999 ms and false from T+40000 ms even while
        // the link is up. isPUsbConnected also updates connectionState as a side effect.
        return isPUsbConnected() && System.currentTimeMillis() < lastJBusValueReadTime + 40000;
    }

    /**
     * Synchronized on the instance, so concurrent callers hand commands to the commander one at a
     * time. The reply arrives later through the callback, which passes paramNameListFull on to the
     * response handler.
     */
    synchronized void sendCommand(final String command, final String... paramNameListFull) {
        Logger.v(context, "Sending USB", command);
        commander.sendCommand(command, new Commander.OnReceiveData() {
            @Override
            public void dataReceived(String command, String response) {
                if (Utils.isNullOrEmpty(response)) {
                    Logger.v(context, "USB Reply", "No reply");
                    // An empty reply to the unit-ID query sets the state back to CONNECTED, so the
                    // next poll sends the query again. Empty replies to other commands are only
                    // logged.
                    if (command.startsWith(GET_UNIT_ID)) {
                        connectionState = CONNECTION_STATE_CONNECTED;
                    }

                } else {
                    ATConnectorBase.commandResponseHandler(command, response, paramNameListFull);
                }
            }
        });
    }

    /**
     * lockObject, currentStatus and lastPrintTime are static, so all instances share them.
     * currentStatus keeps the last seen link state, which is how "Lost connection" differs from
     * "Not connected" in the log.
     */
    private static final Object lockObject = new Object();
    static boolean currentStatus;
    static long lastPrintTime;

    @Override
    void runPeriodicUpdate(ReadMode readMode) {
        // Every read mode leads to the same call.
        if (readMode == ReadMode.SPEED) {
            getUnitInfo(true, getVId, true);
        } else if (readMode == ReadMode.JBUS) {
            getUnitInfo(true, getVId, true);
        } else {
            getUnitInfo(true, getVId, true);
        }
    }

    public void getUnitInfo(boolean getJBus, boolean getUnitConf, boolean readAll) {
        synchronized (lockObject) {
            if (inStopService()) {
                return;
            }
            if (!isPUsbConnected()) {
                // When the link is down, the setup flags are cleared so those commands go out
                // again after a reconnect. saveConf is set true, so SAVE is not queued then.
                setUtcTime = false;
                sentHistoryEnable = false;
                gotUnitId = false;
                gotFmVer = false;
                gotHost = false;
                connectionState = CONNECTION_STATE_DISCONNECTED;
                saveConf = true;
                if (currentStatus) {
                    Logger.v(context, "USB", "Lost connection");
                } else {
                    Logger.v(context, "USB", "Not connected");
                }
                currentStatus = false;
                return;

            }
            if (!currentStatus) {
                Logger.v(context, "USB", "Resume connection");
            }
            currentStatus = true;


            // Pause is set before any command is sent. Only the verifying and verify-failed
            // branches clear it here.
            setPause(true);
            try {
                // Each call moves at most one step. This method does not itself set VERIFIED or
                // VERIFY_FAILED.
                if (connectionState == CONNECTION_STATE_CONNECTED) {
                    connectionState = CONNECTION_STATE_VERIFYING;
                    sendCommand(GET_UNIT_ID);
                } else if (connectionState == CONNECTION_STATE_VERIFYING) {
                    Logger.i(TAG, "Start verification connection");
                    setPause(false);
                } else if (connectionState == CONNECTION_STATE_VERIFY_FAILED) {
                    Logger.i(TAG, String.format("Didn't connect to wifi truck# %s", PreferenceUtil.getLastTruckNumber()));
                    setPause(false);
                } else if (connectionState == CONNECTION_STATE_VERIFIED) {

                    // Each setup command is sent only while its flag is still false.
                    if (!gotFmVer) {
                        sendCommand(GET_FM_WER);
                    }
                    if (!gotHost) {
                        sendCommand(GET_HOST_PARAM);
                    }
                    if (!sentHistoryEnable) {
                        sendCommand(SET_HISTORY_ENABLE + "50,1,3");
                    }
                    if (!saveConf) {
                        sendCommand(SAVE);
                    }
                    if (!setUtcTime) {
                        // The unit gets epoch seconds: a clock of 1234567 ms sends 1234.
                        sendCommand(SET_UTC_TIME + System.currentTimeMillis() / 1000);
                    }


                    if (getJBus) {
                        sendCommand(GET_JBUS, PARAM_ALL_JBUS);
                    }
                    if (getUnitConf) {
                        sendCommand(GET_VEHICLE_ID, PARAM_VEHICLE_ID);
                    }
                    // A history read from currentHistoryId is sent on every verified poll.
                    // nextHistory sends the same command.
                    sendCommand(String.format("%s%s", GET_VEHICLE_HISTORY, currentHistoryId));
                }
            } catch (Exception e) {
                Logger.e(context, "Sending USB", "getUnitInfo error: ", e);
            }
        }
    }

    @Override
    protected void nextHistory() {
        sendCommand(String.format("%s%s", GET_VEHICLE_HISTORY, currentHistoryId));
    }

    @Override
    public void readHistoryParameter() {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void updateUnitInfo(String strDriverId, String strTruckNumber) {

    }

    public boolean isPUsbConnected() {
        // The state changes here: a live link turns DISCONNECTED into CONNECTED, and a dropped
        // link sets DISCONNECTED.
        boolean ret = commander.isConnected();
        if (ret) {
            if (connectionState == CONNECTION_STATE_DISCONNECTED) {
                connectionState = CONNECTION_STATE_CONNECTED;
            }


            // If the stored truck number differs from the one last seen (ignoring case), the new
            // number is recorded and the state resets to CONNECTED, so the unit is verified again.
            if (!currentConnectionTruckNumber.equalsIgnoreCase(PreferenceUtil.getLastTruckNumber())) {
                currentConnectionTruckNumber = PreferenceUtil.getLastTruckNumber();
                connectionState = CONNECTION_STATE_CONNECTED;
            }

        } else {
            connectionState = CONNECTION_STATE_DISCONNECTED;
        }
        return ret;
    }

    /**
     * Return device type
     *
     * @return Device type
     */
    @Override
    public String getDeviceType() {
        return "USB";

    }

    @Override
    public String getServiceTypeInternal() {
        return "usb";
    }

    @Override
    protected long getTimerFastCheckPeriod() {
        // The same 2000 ms fast-check period as NoEcmDevice.
        return TIMER_FAST_CHECK_PERIOD;
    }
}
