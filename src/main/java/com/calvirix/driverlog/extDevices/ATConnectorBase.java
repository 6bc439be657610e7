/*
 * Parses replies to the unit's AT commands and writes the values into static state inherited from
 * UnitConnectorBase: mJBusValues, mLocationValues and the connection flags. commandResponseHandler
 * strips the OK trailers and logs the reply. It then updates handshake flags according to which
 * command was answered. Finally, for each requested key, it cuts the value out of the reply text
 * and passes it to setParam. setParam sets sendBroadcast when a watched value changes, and the
 * handler sends a devicechanges broadcast right after that key. History replies go to the instance
 * held in thisObject, so that must be set before such a reply arrives.
 */
package com.calvirix.driverlog.extDevices;

import android.content.Intent;

import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.utils.VIN;

public abstract class ATConnectorBase extends UnitConnectorBase {
	/**
	 * Empty by default; the logging calls below use whatever value has been assigned to it.
	 */
	protected static String TAG = "";

	protected static String currentConnectionName = "", currentConnectionTruckNumber = "";
	static long lastPrintTime;
	/**
	 * Lets the static reply handler reach the instance method historyHandler.
	 */
	protected static ATConnectorBase thisObject;

	/**
	 * GET_JBUS and GET_COMBINED_INFO are the same string, so a reply handled as combined info also
	 * matches the GET_JBUS group in setParam. Commands ending in "=" are prefixes with a value
	 * appended, which is why the handler matches them with startsWith.
	 */
	protected static String GET_JBUS = "AT*WTJSTATE?",
			GET_COMBINED_INFO = "AT*WTJSTATE?",
			GET_ODOMETER = "AT*WTODO?",
			GET_VEHICLE_ID = "AT*WTVIN?", 
			GET_DRIVER_ID = "AT*WTDRVID?", 
			GET_UNIT_ID = "AT*WSID?", 
			GET_LOCATION = "AT*WTLOCATION?", 
			GET_HOST_PARAM = "AT*WSHOSTCFG?",
			GET_FM_WER = "AT*WSVER?",
			GET_VEHICLE_HISTORY = "AT*WTJH=",

	SET_UTC_TIME = "AT*WTUTC=",
			SET_HISTORY_ENABLE = "AT*WSHOSCFG=",
			UPDATE_DRIVER_INFO = "AT*WTTEXT=", 
			
			JBUS_DEMO_DATA_ON = "AT*WTJETEST=3",
			JBUS_DEMO_DATA_OFF = "AT*WTJETEST=0",
			
			SAVE = "AT*WCSAVE"
			;
	/**
	 * Keys include the "=" so the value starts right after the match; "V=" and "UTC=" appear twice
	 * under different names.
	 */
	protected static String PARAM_JBUS_STATE = "STATE=",
			PARAM_JBUS_UTC = "UTC=",
			PARAM_JBUS_RPM = "RPM=",
			PARAM_JBUS_LOAD = "LOAD=",
			PARAM_JBUS_SPEED = "V=",
			PARAM_JBUS_ENG_RUN = "ENGRUN=",
			PARAM_JBUS_COMM = "CLOST=",

			PARAM_LAT = "LAT=", 
			PARAM_LONG = "LON=", 
			PARAM_ODOMETER = "ODO=", 
			PARAM_GPS_TIME = "UTCG=", 
			PARAM_ODO_TIME = "UTCO=", 
			PARAM_GPS_SPEED = "VG=",

			PARAM_SPEED = "V=", 
			PARAM_TIME = "UTC=",

			PARAM_VEHICLE_ID = "VIN=", 
			PARAM_DRIVER_ID = "DRVID=";

	static boolean getVId;
	protected static String[] PARAM_ALL_JBUS = { PARAM_JBUS_STATE,
			PARAM_JBUS_UTC, PARAM_JBUS_RPM, PARAM_JBUS_LOAD, PARAM_JBUS_SPEED,
			PARAM_JBUS_ENG_RUN, PARAM_JBUS_COMM, PARAM_LAT, PARAM_LONG,
			PARAM_ODOMETER, PARAM_GPS_TIME, PARAM_ODO_TIME, PARAM_GPS_SPEED };

	/**
	 * The command picks the group and the key picks the field; only changes of state, ECU speed
	 * and communication status set sendBroadcast, which the caller clears before each call.
	 */
	public static void setParam(String command, String param, String value) {
		if (GET_JBUS.compareTo(command) == 0)
		{
			if (PARAM_JBUS_STATE.compareTo(param) == 0)
			{
				int newState = strToInt(value);
				if (mJBusValues.getVehicleState() != newState) {
					mJBusValues.setVehicleState(newState);
					sendBroadcast = true;
				}
			} else if (PARAM_JBUS_RPM.compareTo(param) == 0) {
				// Raw RPM is divided by 4 with truncation, e.g. 4803 gives 1200.
				long rpm = strToLong(value) / 4;
				mJBusValues.setRpm((int) rpm);
			} else if (PARAM_JBUS_LOAD.compareTo(param) == 0) {
				// Raw load is halved, e.g. 151 gives 75.
				long load = strToLong(value) / 2;
				mJBusValues.setEngineLoad((int) load);
			} else if (PARAM_JBUS_SPEED.compareTo(param) == 0) {
				int speed = strToInt(value);
				// -1 means no ECU speed: it is stored as-is with no broadcast, and it is what lets
				// the GPS speed branch below take effect.
				if (speed == -1)
				{
					mJBusValues.setMph(speed);	
					return;
				}
				int state = mJBusValues.getVehicleState();
				int ecuSpeed = 0;
				// ECU speed counts only while the state is 2, otherwise 0; it is then halved, so
				// raw 130 gives 65 mph, and a broadcast is sent only when that halved value
				// differs from the stored one.
				if (state == 2)
					ecuSpeed = speed;
				else
					ecuSpeed = 0;
				int prevSpeed = mJBusValues.getMph();
				if (prevSpeed != (ecuSpeed/2))
				{
					mJBusValues.setMph(ecuSpeed/2);
					sendBroadcast = true;

				}
			} else if (PARAM_JBUS_ENG_RUN.compareTo(param) == 0) {
				long engineHours = strToLong(value);
				mJBusValues.setEngineHours(engineHours);

				// Only a positive engine-hours reading is recorded as the last known value.
				if (engineHours > 0)
					setLastEngineHoursInfo();
			} else if (PARAM_JBUS_COMM.compareTo(param) == 0) {
				int newStatus = strToInt(value);
				if (mJBusValues.getJbusStatus() != newStatus) {
					mJBusValues.setJbusStatus(newStatus);
					sendBroadcast = true;
				}
			}

			else if (PARAM_ODOMETER.compareTo(param) == 0) {
				double odometer = strToDouble(value);
				// The location copy keeps whole miles and the JBus copy keeps the fraction, e.g.
				// 1234.7 gives 1234 and 1234.7.
				mLocationValues.setOdometerMiles((long) odometer);
				mJBusValues.setOdometerMiles(odometer);
				if (odometer > 0)
					setLastOdometerInfo();
			} else if (PARAM_LONG.compareTo(param) == 0) {
				double longt = strToDouble(value);
				mLocationValues.setLongitude(longt);
			} else if (PARAM_LAT.compareTo(param) == 0) {
				double lat = strToDouble(value);
				// A latitude of plus or minus 360 marks no fix; the value is still stored, but the
				// last-location record and its timestamp are left alone.
				if (Math.abs(lat) != 360.0) {
					setLastLocationInfo();
					mLocationValues.setTimeUtc(System
							.currentTimeMillis());
				}
				mLocationValues.setLatitude(lat);
			} else if (PARAM_GPS_SPEED.compareTo(param) == 0) {
				// GPS speed is used only when the ECU speed is -1, otherwise it is ignored.
				if (mJBusValues.getMph() != -1)
					return;
				float speed = strToFloat(value);
				// mph to m/s
				if (speed > 0)
					speed = speed * 0.44704f;
				mLocationValues.setSpeedMps(speed);
			}

		}

		if (GET_VEHICLE_ID.compareTo(command) == 0) {
			if (PARAM_VEHICLE_ID.compareTo(param) == 0) {
				mJBusValues.setVehicleID(value);
				// The extracted VIN is stored for the last truck number only when its validity
				// status is 0; the one fixed VIN is just logged.
				String vin = Utils.extractVIN(value);
				if (vin.equalsIgnoreCase("4V5RC9DG0CN560960")){
					Logger.i(BLEConnector.TAG,"Filter developer mode vin "+vin);
				}else{
					if (VIN.isValid(vin).status == 0) {
						PreferenceUtil.setVin(PreferenceUtil.getLastTruckNumber(), vin);
					}
				}
			}
		}
	}

	static void commandResponseHandler(String command, String ret, String... params) {
		// Both CRLF and LF forms of the OK trailer and the JH: history marker are removed before
		// anything is parsed or logged.
		ret = ret.replace("\r\nOK\r\n", "");
		ret = ret.replace("\nOK\n", "");
		ret = ret.replace("JH:", "");

		if (command.equals(GET_COMBINED_INFO)) {
			setLastJBusInfoTime();
			// Within 20 s of the last full print, only fields changed since prev are logged; after
			// that, the full reply is logged and the timer restarts, so the first reply is always
			// printed in full.
			if (System.currentTimeMillis() - lastPrintTime < 20000)
				try {
					DeviceResponse cur = JsonUtils.fromJson(DeviceResponse.convertToJsone(ret), DeviceResponse.class);
					// toString(prev) yields "{}" when nothing changed; prev is replaced by a copy
					// only after a successful parse.
					if (!cur.toString(prev).equals("{}"))
						Logger.v(context, TAG, "Reply Delta: "
								+ cur.toString(prev));
					else
						Logger.v(context, TAG, "Reply Delta: "+"{}");
					prev = cur.clone();
				}
				catch (Exception ex)
				{
					Logger.e(context, TAG, "Reply: " + ret,ex);
				}
			else {
				lastPrintTime = System.currentTimeMillis();
				Logger.v(context, TAG, "Reply: " + ret);
			}
		}
		else 
		{
			Logger.v(context, TAG, "Reply: " + ret);
			if (command.startsWith(GET_UNIT_ID))
			{
				try {
					// The unit id must be exactly 12 digits and not all zero; parsing drops
					// leading zeros ("000000012345" becomes "12345") before comparing it with the
					// license's unit id for the last truck number.
					String idString = ret.replaceAll("\r\n","");
					if (idString.matches("^\\d{12}$") && !idString.equalsIgnoreCase("000000000000"))
					{
						String bleUnitId = ""+Long.parseLong(idString);
						License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
						String truckNum = PreferenceUtil.getLastTruckNumber();
						String unitId = license.getUnitIdForTruckNumber(truckNum);
						if (license == null || !unitId.equalsIgnoreCase(bleUnitId))
						{
							Logger.i(TAG,String.format("Current wifi connected to: %s truck selected is: %s",bleUnitId,unitId));
							connectionState = CONNECTION_STATE_VERIFY_FAILED;
						}
						else{
							connectionState = CONNECTION_STATE_VERIFIED;
						}
						gotUnitId = true;
					}
					else{
						// Any other reply leaves the state CONNECTED without setting gotUnitId.
						connectionState = CONNECTION_STATE_CONNECTED;
					}
				} catch (Exception ex)
				{
					// Any exception during the check, for example from the license lookup, also
					// falls back to CONNECTED.
					connectionState = CONNECTION_STATE_CONNECTED;
				}
			}
			else
			if (command.startsWith(GET_FM_WER))
			{
				gotFmVer = true;
			}

			else
			if (command.startsWith(GET_HOST_PARAM))
			{
				gotHost = true;
			}
			else 
			if (command.startsWith(SET_HISTORY_ENABLE))
			{
				// A history-enable reply also clears saveConf, so a SAVE reply must come after it
				// to set saveConf again.
				sentHistoryEnable = true;
				saveConf=false;
			}

			else 
				if (command.startsWith(SET_UTC_TIME))
				{
					// The UTC time counts as set only if the reply contains "success".
					if (ret.contains("success"))
						setUtcTime = true;
				}
				else 
				if (command.startsWith(SAVE))
				{
					//todo check for failure
					saveConf = true;
				}

			else 
				if (command.startsWith(GET_VEHICLE_ID))
				{
					//todo check for failure
				}

				else
			if (command.startsWith(GET_VEHICLE_HISTORY))
			{
				thisObject.historyHandler(ret);
			}
		}
		// Each key is searched for in the upper-cased reply, and its value runs to the next comma
		// or the end with CR/LF removed, e.g. "RPM=4800,V=130" with "V=" gives "130".
		for (String param : params) {
			int index = ret.toUpperCase().indexOf(param);
			if (index >= 0) {
				int ind2 = ret.indexOf(',', index + param.length());
				if (ind2 < 0)
					ind2 = ret.length();
				if (ind2 >= 0) {
					String value = ret
							.substring(index + param.length(), ind2).replaceAll("(\\r|\\n)","");

					// This is reset per key, so one reply can trigger several broadcasts, one for
					// each changed value.
					sendBroadcast = false;
					setParam(command, param, value);
					if (sendBroadcast)
						context.sendBroadcast(new Intent(
								"com.calvirix.driverlog.action.devicechanges"));
				}

			}
		}
	}
	
	

}
