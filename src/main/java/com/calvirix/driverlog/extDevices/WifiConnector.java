/*
 * Talks to a Piccolo unit over Wi-Fi. It recognises the unit's network by an SSID containing
 * "wli", sends AT command strings as UDP datagrams to the DHCP gateway on port 40002, and passes
 * non-empty replies to commandResponseHandler. isPiccoloConnected, called from both send paths,
 * holds a shared static lock, and restarts Wi-Fi on a background thread when the link stays
 * broken. getUnitInfo advances the connection state (connected, verifying, verified), fills
 * atCommandQueue and then drains it with one new socket per command. runPeriodicUpdate chooses the
 * requested data per read mode and wraps each read in setPause(true/false).
 */
package com.calvirix.driverlog.extDevices;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiConnector extends ATConnectorBase {

	/**
	 * Static lock shared by isPiccoloConnected, updateUnitInfo and getUnitInfo, so only one of
	 * them sends and receives at a time across all instances.
	 */
	private final static Object lockObject = new Object();

    private static int PICOLO_PORT = 40002;
    static WifiInfo wifiInfo;
    WifiManager wifii;
    DhcpInfo dhcpInfo = null;
    static InetAddress picolloAddress;
    protected final long TIMER_FAST_CHECK_PERIOD = 2000L;


    Boolean lastConnected = null;
    long lastCheckTime = 0;

    final Integer CHECK_PERIOD = 10000;
    /**
     * Last time the link looked healthy; the Wi-Fi restart fires only when more than two minutes
     * have passed since this moment.
     */
    long lastConnectionCheck;
    boolean restartingWifi;

	static long lastPrintInfo;
    static long lastTimeValidATCommand;

    /**
     * Cleared once a full read runs in the VERIFIED state, so driver and vehicle ids are requested
     * on only one such read.
     */
    boolean getId = true;
    boolean getVId = true;

    static boolean isDemoMode;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        TAG = "Piccolo";
        DeviceTypeSpec = "Wi-Fi";
        currentConnectionName = "";
        currentConnectionTruckNumber = "";
        connectionState = CONNECTION_STATE_DISCONNECTED;

        thisObject = this;

        // Set before the first check so the two-minute restart window starts at service creation,
        // not at time zero.
        lastConnectionCheck = System.currentTimeMillis();
        boolean connected = isPiccoloConnected(true);

        try (InputStream devicePic = context.getResources().openRawResource(R.drawable.devices_pic);
             InputStream devicePicOk = context.getResources().openRawResource(R.drawable.devices_pic_ok)) {
            bitmapDevice = BitmapFactory.decodeStream(devicePic);
            bitmapDeviceOK = BitmapFactory.decodeStream(devicePicOk);
        } catch (IOException e) {
        }

        Logger.v(context, TAG, "Service started connected:" + connected);

        lastConnectionCheck = System.currentTimeMillis();
	}

    static boolean currentStatus;

    /**
     * Check if connector connected to Piccolo Wi-Fi
     *
     * @param checkWifi - return the cached result if the last check was recent
     * @return true if wifii connected to the WiFi with Piccolo info
     */
    public boolean isPiccoloConnected(boolean checkWifi){
        synchronized (lockObject) {

            if (inStopService()) return false;

            if (checkWifi && System.currentTimeMillis() - lastCheckTime < CHECK_PERIOD) {
                return lastConnected;
            }

            try {
                if ((wifii = (WifiManager) context.getSystemService(Context.WIFI_SERVICE)) == null)
                    return false;
                if ((dhcpInfo = wifii.getDhcpInfo()) == null) return false;
                if ((wifiInfo = wifii.getConnectionInfo()) == null) return false;

                // While the restart thread runs, report connected so getUnitInfo does not take its
                // disconnected branch and reset its flags mid-restart.
                if (restartingWifi) return true;

                // no IP address or no valid AT reply for too long: restart Wi-Fi
                if ((wifii.isWifiEnabled() && dhcpInfo.ipAddress == 0) || (isPiccoloWifi() && !isValidATCommand())) {
                    if (System.currentTimeMillis() - lastConnectionCheck > 2*60000) {
                        restartingWifi = true;
                        // Disables Wi-Fi, waits 5 s, re-enables it and waits 5 s more, then resets
                        // the timestamp and the flag, so another restart needs a further two
                        // minutes of failure.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                wifii.setWifiEnabled(false);
                                Logger.i("Wi-Fi", "Restart Wi-Fi");
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {
                                }

                                boolean wifiReenabled = wifii.setWifiEnabled(true);
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {
                                }

                                Logger.i("Wi-Fi", "Wi-Fi restarted " + wifiReenabled);
                                lastConnectionCheck = System.currentTimeMillis();
                                restartingWifi = false;
                            }
                        }).start();
                    }
                } else {
                    lastConnectionCheck = System.currentTimeMillis();
                }


                // The final answer depends only on the SSID check, whether or not a restart was
                // started.
                return checkForPiccolo();
            } catch (Exception e) {
                Logger.e(context, "Piccolo Check", "isPiccoloConnected error", e);
                return false;
            }
        }
    }

    /**
     * Checks if Piccolo is connected
     * @return true if connected
     */
    public boolean checkForPiccolo(){
        if (inStopService()) return false;

        if (wifii == null) return false;
        if ((wifiInfo = wifii.getConnectionInfo()) == null) return false;

        // Integer division makes this log at most about every 21 s: 20999 ms gives 20, which is
        // not above 20.
        if (lastPrintInfo==0 || (System.currentTimeMillis() - lastPrintInfo) / 1000 > 20) {
            Logger.i("Wi-Fi", getWifiInfoString());
            lastPrintInfo = System.currentTimeMillis();
        }

        String currentSSID = wifiInfo.getSSID();
        if (currentSSID != null && currentSSID.toLowerCase().contains("wli")) {

            // A new SSID, or a truck number different from the one in preferences, forces
            // CONNECTED. getUnitInfo then verifies the unit again with GET_UNIT_ID, even if it was
            // already VERIFIED.
            if (!currentConnectionName.equalsIgnoreCase(currentSSID)) {
                currentConnectionName = currentSSID;
                connectionState = CONNECTION_STATE_CONNECTED;
            }

            if (Utils.isNullOrEmpty(currentConnectionTruckNumber)
                    || !currentConnectionTruckNumber.equalsIgnoreCase(PreferenceUtil.getLastTruckNumber())) {
                currentConnectionTruckNumber = PreferenceUtil.getLastTruckNumber();
                connectionState = CONNECTION_STATE_CONNECTED;
            }

            if (connectionState == CONNECTION_STATE_DISCONNECTED) {
                connectionState = CONNECTION_STATE_CONNECTED;
            }

            setIsPiccoloWifi(true);
            return true;
        }
        // Any other SSID, or a null one, counts as a lost unit and resets the state to
        // DISCONNECTED.
        setIsPiccoloWifi(false);
        connectionState = CONNECTION_STATE_DISCONNECTED;
        return false;
    }

    String getWifiInfoString() {
        return wifiInfo==null ? "" :
                String.format(" (SSID:%s, RSSI:%s)", wifiInfo.getSSID(), wifiInfo.getRssi())
                + (wifii == null ? "" : " Is WiFi enabled: " + wifii.isWifiEnabled())
                + (dhcpInfo == null ? "" : " IP:" + dhcpInfo.ipAddress);
    }


    @Override
    public void updateUnitInfo(String driverId, String truckNum) {
        synchronized (lockObject) {
            if (inStopService()) return;

            DatagramSocket s = null;
            try {

                if (driverId == null) return;
                if (driverId.length() == 0) return;
                // Passes false for a fresh check, not the cached path, before sending the driver
                // data.
                if (!isPiccoloConnected(false)) return;

                s = new DatagramSocket();
                // The gateway of the Wi-Fi network is used as the unit's address; atCommand reads
                // it from this static field.
                picolloAddress = intToInetAddress(dhcpInfo.gateway);

                // With driver "42" and truck "7" this builds UPDATE_DRIVER_INFO +
                // "DRID:42,TRID:7"; a blank truck number leaves off the TRID part.
                String paramString = UPDATE_DRIVER_INFO + "DRID:" + driverId;

                if (truckNum != null && truckNum.trim().length() > 0)
                    paramString += ",TRID:" + truckNum;

                atCommand(s, true, paramString);
            } catch (Exception e) {
                if (s != null) s.close();
                Logger.e(context, "Sending Piccolo", "updateUnitInfo error", e);
                return;
            }
            s.close();
        }
    }

    @Override
    void runPeriodicUpdate(ReadMode readMode) {

        setPause(true);
        if (readMode==ReadMode.SPEED) {
            // SPEED and JBUS both request only JBus data; they differ only in whether an empty
            // reply is logged.
            getUnitInfo(false, true, false, true);
        }
        else if (readMode==ReadMode.JBUS) {
            getUnitInfo(false, true, false, false);
        }
        else {
            // Driver id and vehicle id are requested only on the first full read of a verified
            // unit (a read before that only verifies it). Afterwards only JBus data is requested.
            boolean verified = connectionState == CONNECTION_STATE_VERIFIED;
            getUnitInfo(getId, true, getVId, true);
            if (verified) {
                getId = false;
                getVId = false;
            }
        }

        setPause(false);
    }

    /**
	 * Requests JBUS data combined value and unit information from the unit
	 * @return always null
	 */
	public String getUnitInfo(boolean getId, boolean getJbus, boolean getVid, boolean printMsg) {
        synchronized (lockObject) {

            if (inStopService()) return null;
            // On loss, the one-time flags are reset so the firmware, host, history-enable and UTC
            // commands are sent again on the next verified connection; saveConf set to true keeps
            // SAVE out of the queue.
            if (!isPiccoloConnected(true)) {
                gotUnitId = false;
                gotFmVer = false;
                gotHost = false;
                sentHistoryEnable = false;
                setUtcTime = false;
                saveConf = true;
                connectionState = CONNECTION_STATE_DISCONNECTED;
                // currentStatus makes the lost/resume messages log only on a change of state.
                if (currentStatus) Logger.v(context, TAG, "Lost connection");
                currentStatus = false;
                return null;
            }

            if (!currentStatus) Logger.v(context, TAG, "Resume connection");
            currentStatus = true;

            // The first call after connecting only queues GET_UNIT_ID and moves to VERIFYING; the
            // other requests are queued only in the VERIFIED state.
            if (connectionState == CONNECTION_STATE_CONNECTED) {
                connectionState = CONNECTION_STATE_VERIFYING;
                atCommandQueue.add(new AtCommand(GET_UNIT_ID));
            } else if (connectionState == CONNECTION_STATE_VERIFYING) {
                Logger.i(TAG, "Start verification connection");
            } else if (connectionState == CONNECTION_STATE_VERIFY_FAILED) {
                Logger.i(TAG, String.format("Didn't connect to wifi truck# %s", PreferenceUtil.getLastTruckNumber()));
            } else if (connectionState == CONNECTION_STATE_VERIFIED) {

                // Demo data on or off is sent only when the demo setting differs from the last one
                // sent to the unit.
                if (inDemoMode() && !isDemoMode) {
                    isDemoMode = true;
                    atCommandQueue.add(new AtCommand(JBUS_DEMO_DATA_ON));
                } else if (!inDemoMode() && isDemoMode) {
                    isDemoMode = false;
                    atCommandQueue.add(new AtCommand(JBUS_DEMO_DATA_OFF));
                }

                if (!gotFmVer) atCommandQueue.add(new AtCommand(GET_FM_WER));
                if (!gotHost) atCommandQueue.add(new AtCommand(GET_HOST_PARAM));
                if (!sentHistoryEnable) atCommandQueue.add(new AtCommand(SET_HISTORY_ENABLE+ "50,1,3"));

                // save params in unit
                if (!saveConf) atCommandQueue.add(new AtCommand(SAVE));
                // sync unit's UTC time
                if (!setUtcTime) atCommandQueue.add(new AtCommand(SET_UTC_TIME+(System.currentTimeMillis()/1000)));

                if (getId) atCommandQueue.add(new AtCommand(GET_DRIVER_ID, PARAM_DRIVER_ID));
                if (getJbus) atCommandQueue.add(new AtCommand(GET_COMBINED_INFO, PARAM_ALL_JBUS));
                if (getVid) atCommandQueue.add(new AtCommand(GET_VEHICLE_ID, PARAM_VEHICLE_ID));
                // Every verified read starts a history request at id 0.
                atCommandQueue.add(new AtCommand(String.format("%s%s", GET_VEHICLE_HISTORY, 0)));
            }

            // Commands added to the queue while this loop runs are sent in the same call. A
            // failing command is logged and the loop goes on to the next one.
            while (!atCommandQueue.isEmpty()) {
                DatagramSocket s = null;
                try {
                    AtCommand command = atCommandQueue.poll();
                    s = new DatagramSocket();
                    picolloAddress = intToInetAddress(dhcpInfo.gateway);

                    if (atCommand(s, printMsg, command.getCommand(), command.getParams())) {
                        // The JBus time is recorded only when a combined-info reply arrived and
                        // was handled.
                        if (command.getCommand().equalsIgnoreCase(GET_COMBINED_INFO))
                            setLastJBusInfoTime();
                    }
                    s.close();
                } catch (Exception e) {
                    if (s != null) s.close();
                    // A failed send while verifying returns to CONNECTED, so the next call queues
                    // GET_UNIT_ID again.
                    if (connectionState == CONNECTION_STATE_VERIFYING) {
                        connectionState = CONNECTION_STATE_CONNECTED;
                    }
                    Logger.e(context, "Sending Piccolo", "getUnitInfo error: ", e);
                }
            }
        }
        return null;
	}


    @Override
    public boolean isUnitConnected() {
        // The unit counts as connected only on a matching SSID and with a JBus value read within
        // the last 40 s.
        return checkForPiccolo() && System.currentTimeMillis() < lastJBusValueReadTime + 40000L;
    }

    @Override
    public String getDeviceType() {
        return "Piccolo";
    }

    static boolean isValidATCommand() {
        // True within 120 s of the last received datagram, including empty ones;
        // isPiccoloConnected uses this to decide on a Wi-Fi restart.
        return System.currentTimeMillis() - lastTimeValidATCommand < 120000;
    }


    /**
	 * Sends At command via UDP to fmBox(Piccolo) via wifi 
	 * @param s Socket
	 * @param printMsg log when the unit sends no reply
	 * @param command command string to send
	 * @param paramNames names of the parameters expected in the reply
	 * @return true if a non-empty reply was received and handled
	 * @throws IOException
	 */
    private static boolean atCommand(DatagramSocket s, boolean printMsg, String command, String... paramNames) throws IOException {
        String receivedMessage = "";
        try {
            Logger.v(context, TAG, "Send: " + command);
            // The length is taken in characters, which equals the byte count only for ASCII text.
            s.send(new DatagramPacket(command.getBytes("ASCII"), command.length(), picolloAddress, PICOLO_PORT));

            byte[] b = new byte[1024];
            DatagramPacket receivedDatagram = new DatagramPacket(b, b.length);
            // After 4 s with no reply, receive throws. The catch below logs it, clears prev and
            // rethrows, so the caller closes the socket.
            s.setSoTimeout(4000);
            s.receive(receivedDatagram);
            receivedMessage = new String(receivedDatagram.getData(), 0, receivedDatagram.getLength(), "ASCII");
            // Any datagram received, even an empty one, refreshes the timestamp used by
            // isValidATCommand.
            lastTimeValidATCommand = System.currentTimeMillis();
            if (receivedMessage.length() == 0) {
                if (printMsg) {
                    Logger.v(context, TAG, "No reply");
                    // An empty reply to GET_UNIT_ID returns to CONNECTED, but only when printMsg
                    // is set.
                    if (command.startsWith(GET_UNIT_ID)) connectionState = CONNECTION_STATE_CONNECTED;
                }
            } else {
                commandResponseHandler(command, receivedMessage, paramNames);
                return true;
            }
        } catch (Exception e) {
            Logger.e(context, TAG, "atCommand error: ", e);
            prev = null;

            throw e;
        }
        return false;
    }


	@Override
	protected void nextHistory() {
		// Queues a request for the current history id; getUnitInfo's loop sends it if it is
		// running.
		atCommandQueue.add(new AtCommand(String.format("%s%s", GET_VEHICLE_HISTORY, currentHistoryId)));
	}
	
	/**
	 * Converts integer ip to InetAddress
	 * @param ip int, which represents ip
	 * @return InetAddress
	 */
	private static InetAddress intToInetAddress(int ip)
	{
	    // The int is taken lowest byte first, so 0x0101A8C0 becomes 192.168.1.1.
	    byte[] bytes = {
	            (byte) (ip & 0xFF),
	            (byte) ((ip >> 8) & 0xFF),
	            (byte) ((ip >> 16) & 0xFF),
	            (byte) ((ip >> 24) & 0xFF)};

	    try {
	        return InetAddress.getByAddress(bytes);
	    } catch (Exception e) {
            Logger.e(context, "Piccolo", "intToInetAddress error", e);
	        return null;
	    }
	}

    @Override
    public void readHistoryParameter() {
    }

    @Override
    public String getServiceTypeInternal() {
        return "wifi";
    }

    @Override
    protected long getTimerFastCheckPeriod() {
        // A fixed 2000 ms period for the base class timer.
        return TIMER_FAST_CHECK_PERIOD;
    }
}
