/*
 * Runs as an Android service that finds a Bluetooth LE vehicle unit whose advertised name matches
 * the last truck number, connects to its GATT server and reads a set of characteristics. Discovery
 * broadcasts go to mDiscoverReceiver, which collects candidate Device entries and, when discovery
 * finishes, opens a GATT connection whose events go to mGattCallback. Once services are
 * discovered, the Param objects from map are bound to the services that hold their
 * characteristics. runPeriodicUpdate then starts a pass through queueParams, and each read or
 * write completion polls the next entry. Shared flags such as isConnected, waitingToRead,
 * restartService and lastBLEReadTimeSec link the callbacks, the periodic runner and the keepBleOn
 * watchdog thread, which rediscovers, disables the adapter or restarts the service when the link
 * stalls.
 */
package com.calvirix.driverlog.extDevices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.diagnostic.DiagnosticCenter;
import com.calvirix.driverlog.extDevices.charactaristics.Param;
import com.calvirix.driverlog.extDevices.charactaristics.ParamCombineInfo;
import com.calvirix.driverlog.extDevices.charactaristics.ParamDeveloperMode;
import com.calvirix.driverlog.extDevices.charactaristics.ParamFmVersion;
import com.calvirix.driverlog.extDevices.charactaristics.ParamJbusConfig;
import com.calvirix.driverlog.extDevices.charactaristics.ParamOdometerConfirmedAndStatuses;
import com.calvirix.driverlog.extDevices.charactaristics.ParamSystemEvent;
import com.calvirix.driverlog.extDevices.charactaristics.ParamUTCTime;
import com.calvirix.driverlog.extDevices.charactaristics.ParamVehicleHistory;
import com.calvirix.driverlog.extDevices.charactaristics.ParamVehicleId;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class BLEConnector  extends UnitConnectorBase {
	/**
	 * Set in onCreate, so getInstance returns null until the service has been created.
	 */
	static BLEConnector _instance;
	/**
	 * Latest signal strength from onReadRemoteRssi; keepBleOn requests a fresh value every loop
	 * while a GATT handle exists, and the value is only written to logs.
	 */
	static int rssi;
	/**
	 * Set true by the first CONNECTED event and cleared by a disconnect or by clearGattService; a
	 * second CONNECTED event while it is true is ignored.
	 */
	static private boolean isConnected = false;
	/**
	 * Not final: it is switched to match the name prefix of whichever device was accepted, so
	 * later log lines carry that tag.
	 */
	public static String TAG="BlueLink";
	/**
	 * Broadcast once per search cycle, after the third consecutive discovery round that finds no
	 * usable device.
	 */
	public static final String BLE_DEVICE_NOT_FOUND = "com.calvirix.ble_device_not_found";
	public static final float ODO_UNIT_IN_METER=5f; 
	
	/**
	 * Required service: a device that lacks it after service discovery is marked NO_MATCH and
	 * disconnected.
	 */
	public static final String JBUS_DATA_SERVICE = "00000000-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_JBUS_DATA_SERVICE = UUID.fromString(JBUS_DATA_SERVICE);
	public static final String VEHICLE_STATE  = "00001a01-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_VEHICLE_STATE = UUID.fromString(VEHICLE_STATE);
	public static final String RPM_AND_SPEED  = "00001a02-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_RPM_AND_SPEED = UUID.fromString(RPM_AND_SPEED);
	public static final String ODOMETER  = "00001a04-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_ODOMETER = UUID.fromString(ODOMETER);
	public static final String ENGINE_INFO  = "00001a09-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_ENGINE_INFO = UUID.fromString(ENGINE_INFO);
	public static final String FUEL_INFO  = "00001a05-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_FUEL_INFO = UUID.fromString(FUEL_INFO);
	public static final String COMBINED_INFO  = "00001b02-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_COMBINED_INFO = UUID.fromString(COMBINED_INFO);
	public static final String VEHICLE_ID  = "00001b01-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_VEHICLE_ID = UUID.fromString(VEHICLE_ID);

	public static final String DIAGNOSTICS  = "00001b04-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_DIAGNOSTICS = UUID.fromString(DIAGNOSTICS);
	public static final String UTC_TIME  = "00000301-86d6-11e5-af63-feff819cdc9f";
	public final static UUID UUID_UTC_TIME = UUID.fromString(UTC_TIME);
	public static final String VEHICLE_HISTORY  = "00001a11-cb73-437d-8fad-842c16c7aa6f";
	public final static UUID UUID_VEHICLE_HISTORY = UUID.fromString(VEHICLE_HISTORY);
	public final static UUID UUID_SYSTEM_EVENT = UUID.fromString("00001b03-cb73-437d-8fad-842c16c7aa6f");

	public static final String ODOMETER_SOURCES  = "00000106-86d6-11e5-af63-feff819cdc9f";
	public final static UUID UUID_ODOMETER_SOURCES = UUID.fromString(ODOMETER_SOURCES);
	public static final String FM_VERSION  = "00000102-86d6-11e5-af63-feff819cdc9f";
    public final static UUID UUID_FM_VERSION = UUID.fromString(FM_VERSION);
    /**
     * Optional service: its Params are bound only when it exists on the device.
     */
    public static final String CONFIG_SERVICE  = "00000000-86d6-11e5-af63-feff819cdc9f";
    public final static UUID UUID_CONFIG_SERVICE = UUID.fromString(CONFIG_SERVICE);
    public static final String DEVELOPER_MODE  = "00000201-86d6-11e5-af63-feff819cdc9f";
    public final static UUID UUID_DEVELOPER_MODE = UUID.fromString(DEVELOPER_MODE);
    public static final String JBUS_CONFIG  = "00000103-86d6-11e5-af63-feff819cdc9f";
    public final static UUID UUID_JBUS_CONFIG = UUID.fromString(JBUS_CONFIG);

    /**
     * One Param per characteristic UUID, built in init; the GATT callbacks look up the Param by
     * the characteristic's UUID and hand it the event.
     */
    public HashMap<UUID, Param> map;
   
	public final static UUID UUID_GENERIC_SERVICE = java.util.UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_DEVICE_NAME = java.util.UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");


    /**
     * Period in milliseconds, handed to the base class through getTimerFastCheckPeriod.
     */
    protected long TIMER_FAST_CHECK_PERIOD=2000;

	
	/**
	 * Set when discovery starts and zeroed when it finishes; keepBleOn treats a non-zero value
	 * older than five minutes as a discovery that never ended.
	 */
	static  long startDiscoveringTime=0;

	public static BLEConnector getInstance() {return _instance;}

	public DeviceResponse blueLinkResponse = new DeviceResponse();
	
	private BluetoothManager bluetoothManager = null;
	BluetoothDevice btDevice=null;
    Handler mHandler;
    BluetoothAdapter mBluetoothAdapter=null;

	/**
	 * Keeps the handle that was replaced, after it has been disconnected and closed, when the
	 * receiver opens a new connection.
	 */
	public BluetoothGatt mBluetoothGattPrev=null;
	public BluetoothGatt mBluetoothGatt=null;
	
	BluetoothGattService jBusService=null;
	BluetoothGattService configService=null;
	BluetoothGattService genericService=null;

	/**
	 * True from a successful service discovery until clearGattService or a disconnect; while true,
	 * runPeriodicUpdate allows only 30 seconds without a read before it drops the services.
	 */
	boolean waitingToRead = false;
	
	/**
	 * Candidate devices from discovery, shared through Device's static lookups and emptied when
	 * the truck number no longer matches the connected device.
	 */
	static List<Device> devices = new ArrayList<Device>();
	int deviceDiscoveringLoopCount=0;
	
	private boolean deviceDiscovering;

	/**
	 * Loop condition for the keepBleOn thread and the discovery retry thread; set in start and
	 * cleared in onDestroy or when a restart is requested.
	 */
	boolean keepBleRunning=false;

	@Override
	public void readHistoryParameter() {
		// The Param is appended behind any entries already queued, so it is read when the callback
		// chain polls it.
		queueParams.add(map.get(UUID_VEHICLE_HISTORY));
	}
	
	@Override
	protected long getTimerFastCheckPeriod(){return TIMER_FAST_CHECK_PERIOD;}
	
	/**
	 * Calls a method named refresh, looked up by reflection, on the GATT handle; returns false if
	 * the method is absent or the call throws.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt) { 
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod(
                    "refresh");
            if (localMethod != null)
                return ((Boolean) localMethod.invoke(localBluetoothGatt))
                        .booleanValue();
        } catch (Exception localException) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    } 
	
	/**
	 * Handles three discovery actions: each found device is checked against the truck number, and
	 * the finished event either connects to a chosen candidate or starts another round.
	 */
	BroadcastReceiver mDiscoverReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				try{
	        		// 从intent中获取设备
					BluetoothDevice btDev =  intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					String name  = btDev.getName();
					// Matching ignores case and needs one of the two prefixes, a dash and the last
					// truck number; with truck "123" only those two full names pass. The prefix
					// also picks TAG and DeviceTypeSpec, which readParameter checks later.
					if (name!=null&&(name.equalsIgnoreCase("BlueLink-"+ PreferenceUtil.getLastTruckNumber())||
							name.equalsIgnoreCase("BlueSTX-"+ PreferenceUtil.getLastTruckNumber())))
					{
						Logger.v(context, TAG, "Device found: "+name+", Address:" + btDev.getAddress());
						if (name.startsWith("BlueLink")){
							TAG = "BlueLink";
							DeviceTypeSpec="BlueLink";
						}
						else if (name.startsWith("BlueSTX"))
						{
							TAG = "STX-BLE";
							DeviceTypeSpec="BlueStx";
						}
						// Entries are unique by MAC address. A known address only gets its fresh
						// BluetoothDevice handle and keeps its status, so a NO_MATCH verdict
						// survives later scans.
						Device foundDevice=Device.getByMacAddress(btDev.getAddress());
						if (foundDevice==null)
						{
							// If the truck number changed since the last connection, candidates
							// gathered for the old truck are dropped before the new one is added.
							if (currentFriendlyNameConnected!=null&& !PreferenceUtil.getLastTruckNumber().equalsIgnoreCase(currentFriendlyNameConnected))
							{
								currentFriendlyNameConnected=null;
								devices.clear();
							}
							devices.add(new Device(btDev));
						}
						else
							foundDevice.device=btDev;
					}
					else
					{
						Logger.v(context, TAG, "Invalid BLE name found:"+name+", Address:" + btDev.getAddress());
					}
				}catch (Exception e){
					Logger.e(context, TAG, "ACTION_FOUND error", e);
				}
			 } else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
				 startDiscoveringTime=System.currentTimeMillis();
				 Logger.i(context, TAG, "Discover start");
				 // Same truck-change reset as for a found device, so a new round starts with an
				 // empty candidate list.
				 if (currentFriendlyNameConnected!=null&& !PreferenceUtil.getLastTruckNumber().equalsIgnoreCase(currentFriendlyNameConnected))
						{
							currentFriendlyNameConnected=null;
							devices.clear();
						}
			 }
			 else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
		            	startDiscoveringTime=0;
			            Logger.i(context, TAG, "Discover finished");
				 // A finished discovery while a link is up changes nothing.
				 if (isConnected)
				 {
					 Logger.i(context, TAG, "Discover finish -> already connected");
				 }
				 else
				{
		        	try{
		        		if (devices.size()>1)
    					{
			            	Logger.i(context, TAG, "Count devices with same name founded:"+devices.size());
						}
			        		
		        		// getValidDevice prefers an untested device and otherwise rotates through
		        		// confirmed matches; a null result or a null handle falls through to
		        		// another discovery round.
		        		Device foundDevice = Device.getValidDevice();
		        		btDevice = foundDevice==null?null:foundDevice.device;
		        		if (btDevice!=null&&mBluetoothAdapter.isEnabled())
		        		{
		        			// Clearing the handle means this entry must be seen by a later scan
		        			// before getValidDevice can yield a usable handle for it again.
		        			foundDevice.device=null;
		        			context.sendBroadcast(new Intent("com.calvirix.driverlog.action.devicechanges"));
		        			// The old connection is closed before the new one is opened, so only
		        			// one GATT handle stays active.
		        			if (mBluetoothGatt!=null) {
		        				mBluetoothGatt.disconnect();
		        				mBluetoothGatt.close();
		        			}
		        			mBluetoothGattPrev= mBluetoothGatt;
		        			// A successful pick resets the failure count and allows the not-found
		        			// broadcast again.
		        			searchCount=0;
		        			warned=false;
		        			Logger.e(BLEConnector.this, TAG, "Try to connect to: "+ PreferenceUtil.getLastTruckNumber());
		        			// autoConnect is true, so the platform keeps trying in the background
		        			// and reports the link later through mGattCallback.
		        			mBluetoothGatt=btDevice.connectGatt(BLEConnector.this, true, mGattCallback);

    		    	        if(mBluetoothGatt == null) {
    		    	        	Logger.e(BLEConnector.this, TAG, "Failed to initiate BluetoothGatt device connection");
    		    	        }
    		    	        else
    		    	        {
    		    	        	Logger.e(BLEConnector.this, TAG, "Connect to: '"+PreferenceUtil.getLastTruckNumber()+"' success.");
    		    	        	deviceDiscovering=false;
    		                }
		        		}
		        		else
		        		{
    			           //Start scan  
		        			Logger.i(context, TAG, "Device '"+PreferenceUtil.getLastTruckNumber()+"' not found.");

	    	                // Starts another round; searchCount counts consecutive rounds that
	    	                // ended without a usable device.
	    	                discoverDevice("Device Discover done, but not appropriate device found");
	    	                searchCount++;
	    	                // With searchCount starting at 0, the third failed round raises it to
	    	                // 3 and sends the broadcast once; warned blocks repeats until a
	    	                // connection attempt resets both.
	    	                if (searchCount>2&&!warned)
	    	                {
	    	                	warned=true;
	    	                	context.sendBroadcast(new Intent(BLEConnector.BLE_DEVICE_NOT_FOUND));
	    	                }
		        		}
		        	}catch (Exception e){
		    			Logger.e(context, TAG, "ACTION_DISCOVERY_FINISHED error", e);
		            	Logger.i(context, TAG, "Rediscover device");
		    			discoverDevice("Error occurred after discover device done: "+e.getMessage());
		        	}
				 }
			 }
		}
	};
	
	 int searchCount=0;
	 boolean warned = false;
	 
    /**
     * GATT event handler: connection changes reset per-connection state, service discovery binds
     * Params, and each read or write completion moves the queue on by one entry.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    	@Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int _rssi, int status) {
    	    // rssi 里存放的是rssi的int值
            super.onReadRemoteRssi(gatt, rssi, status);
            // Stores the value for the log lines that report RSSI.
            rssi=_rssi;
        }
    	
    	// "BlueLink-123" gives "123". A null or empty name gives "". Only the first dash splits,
    	// so "BlueLink-1-2" gives "1-2"; a name without a dash is returned whole.
    	String getFriendlyName(String btDeviceName){
    		if (Utils.isNullOrEmpty(btDeviceName))return "";
    		String[] parts=btDeviceName.split("-", 2);
    		return parts.length==2?parts[1]:btDeviceName;
    	}

    	@SuppressLint({"NewApi"})
    	@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
     		// Every state change clears the Params read once per connection, along with the cached
     		// firmware text, so a new link reads them again.
     		macAddress="";
     		if (map.containsKey(UUID_VEHICLE_ID)) map.get(UUID_VEHICLE_ID).hasValue=false;
     		if (map.containsKey(UUID_UTC_TIME)) map.get(UUID_UTC_TIME).hasValue=false;
    		if (map.containsKey(UUID_JBUS_CONFIG)) map.get(UUID_JBUS_CONFIG).hasValue=false;
    		if (map.containsKey(UUID_FM_VERSION)) {
    			map.get(UUID_FM_VERSION).hasValue=false;
    			bleFw="";
    		}
    		if (map.containsKey(UUID_SYSTEM_EVENT)) map.get(UUID_SYSTEM_EVENT).hasValue=false;

    		if (newState == BluetoothProfile.STATE_CONNECTED) {
				// A repeated CONNECTED report returns here, so service discovery is started only
				// once per link.
				if (isConnected) {
					return;
				}
				else
					isConnected = true;
				
		        // Uses btDevice rather than gatt.getDevice(), so whichever path opened the
		        // connection must have set btDevice first.
		        macAddress = btDevice.getAddress();
		        currentFriendlyNameConnected = getFriendlyName(btDevice.getName());
		        // Starts the stall clock that runPeriodicUpdate checks.
		        lastBLEReadTimeSec = System.currentTimeMillis()/1000;
				Logger.i(context, TAG, "onConnectionStateChange status:"+status+" newState: CONNECTED, RSSI:"+rssi);
				context.sendBroadcast(new Intent("com.calvirix.driverlog.action.devicechanges"));
				try {
					// Blocks this callback for one second before asking for services.
					Thread.sleep(1000);
				}catch (Exception e){}

		        if (!mBluetoothGatt.discoverServices()){
		        	Logger.e(context, TAG, "initiate discoverServices error");
		        	return;
		        }
		        else{
		        	Logger.v(context, TAG, "initiate discoverServices success");
		        }
		        	
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The pending queue is dropped, so no stale read is polled after the link is gone,
				// and clearGattService unbinds all Params.
				isConnected=false;
				waitingToRead = false;
				queueParams.clear();
				clearGattService();
				// For status 19 the adapter is disabled; keepBleOn then sees it disabled and
				// restarts the service, and start() asks the adapter to enable again.
				if (status==19) {
					Logger.i(context, TAG, "onConnectionStateChange status:" + status + " newState: DISCONNECTED");
					Logger.i(context, TAG, "Disconnect with reason 19, start workaround:restart BlueTooth");
					Logger.e(context, TAG, "Request Bluetooth disable:" + mBluetoothAdapter.disable());
				}
				else
					Logger.i(context, TAG, "onConnectionStateChange status:"+status+" newState: DISCONNECTED");

            }
			else {
				Logger.i(context, TAG, "onConnectionStateChange status:"+status+" newState:"+newState);
			}
        }
    	
    	@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	        if (status == BluetoothGatt.GATT_SUCCESS){
	        	Logger.v(context, TAG, "Services Found, RSSI:" + rssi);
	        	// Get the Jbus service.
	            jBusService = gatt.getService(UUID_JBUS_DATA_SERVICE);
	            // Marking the device NO_MATCH makes getValidDevice skip it in later rounds.
	            if (jBusService == null) {
	            	Logger.v(context, TAG, "onServicesDiscovered JBUS_DATA_SERVICE not found ");
	            	Device curDev = Device.getByMacAddress(btDevice.getAddress());
	            	if (curDev!=null)
	            		curDev.status=DeviceStatus.NO_MATCH;
					mBluetoothGatt.disconnect();
	            	return;
	            }
	    	    // Records the device as confirmed so getNextMatch can return to it.
	    	    if (btDevice!=null&&Device.getByMacAddress(btDevice.getAddress())!=null) {
					Device.setIsMatch(Device.getByMacAddress(btDevice.getAddress()));
				}
	            Logger.v(context, TAG, "onServicesDiscovered  JBUS_DATA_SERVICE found");
	            
	            configService = gatt.getService(UUID_CONFIG_SERVICE);
	            if (configService == null) {
	            	Logger.e(context, TAG, "onServicesDiscovered no CONFIG_SERVICE found");
	            }
	            else
	            	Logger.e(context, TAG, "onServicesDiscovered  CONFIG_SERVICE Found");
	            
	     	   // Only Params whose characteristic exists on this device make it into the new list,
	     	   // so later passes read just those; map still holds every Param.
	     	   List<Param> paramListNew = new ArrayList<Param>();

	           for(BluetoothGattCharacteristic c : jBusService.getCharacteristics()) {
	        	   Logger.v(context, TAG, "Characteristic "+c.getUuid().toString()+" found");
	        	   for (Param p: paramsArray)
	        		   if (p.uuid.equals(c.getUuid())) {
	        			   p.service = jBusService;
	        			   // Notification Params are subscribed here; readParameter skips them and
	        			   // their values arrive through onCharacteristicChanged.
	        			   if (p.isNotification) {
			        		   boolean result=mBluetoothGatt.setCharacteristicNotification(c, true);
			           	       Logger.v(context, TAG, String.format("%s", result? "Notification Success": "Notification failed"));
		    			   }
	        			   paramListNew.add(p);
	        		   }
	           }
	           
	           if (configService!=null)
	        	   for(BluetoothGattCharacteristic c : configService.getCharacteristics()) {
	        		   for (Param p: paramsArray)
	        			   if (p.uuid.equals(c.getUuid())) {
	        				   p.service = configService;
	        				   if (p.isNotification){
				        		   boolean result=mBluetoothGatt.setCharacteristicNotification(c, true);
				           	       Logger.v(context, TAG, String.format("%s", result? "Notification Success": "Notification failed"));
			    			   }
	        				   paramListNew.add(p);
	        			   }
	        	   }
	           
	        	// The order of later read passes follows Param's natural ordering.
	        	paramsArray = paramListNew.toArray(new Param[0]);
	        	Arrays.sort(paramsArray);
	        	lastBLEReadTimeSec = System.currentTimeMillis()/1000;
	        	// Marks the link ready for reading, so the 30-second stall limit applies from here
	        	// on.
	        	waitingToRead = true;
				setPause(false);
	        	
	        }else{
	        	// On failure reads stay paused. isConnected is still true from the CONNECTED
	        	// event, so the adapter is disabled only if the link drops within the 20-second
	        	// wait.
	        	Logger.e(context, TAG, "onServicesDiscovered failed - status:" + status + ", RSSI:" + rssi);
	        	try {
					setPause(true);
					(new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000*20);
								if (!isConnected)
									Logger.e(context, TAG, "Request Bluetooth disable:"+mBluetoothAdapter.disable());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					})).start();
				} catch (Exception e) {
				}

	        }
    	}

    	@Override
    	public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
    		// Forwards the result to its Param, then polls the next queued entry so the pass
    		// continues.
    		if (map.containsKey(characteristic.getUuid()))
    			map.get(characteristic.getUuid()).onCharacteristicWrite(gatt, characteristic, status);
    		readParameter(queueParams.poll());
    	}
    	
    	@SuppressLint("NewApi") 
    	@Override
    	public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
    		if (characteristic.getUuid().toString()==null)
    	           return;
    		
    		if (map.containsKey(characteristic.getUuid())){
    			Param p = map.get(characteristic.getUuid());
   				p.onCharacteristicRead(gatt, characteristic, status);
   				// When a writable Param reports that it wrote during its read, the chain is not
   				// advanced here; onCharacteristicWrite polls the next entry after the write
   				// completes.
   				if (p.isWritable&&p.wrote){
   					return;
   				}
    		}

    		readParameter(queueParams.poll());
    	}
    	
    	@Override
    	public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    		// Notifications go straight to the Param and do not touch the read queue.
    		if (map.containsKey(characteristic.getUuid()))
    			map.get(characteristic.getUuid()).onCharacteristicChanged(gatt, characteristic);
    	}
    };
    
    /**
     * Start of the current disconnected period as seen by keepBleOn; 0 means no period is being
     * timed.
     */
    long timeDisconnect=0;
    /**
     * Serves as a skip gate: a call that finds it held returns at once, so overlapping periodic
     * runs never read at the same time.
     */
    ReentrantLock lock = new ReentrantLock();
    boolean minimalRun=false;

	@Override
    @SuppressWarnings("deprecation")
    void runPeriodicUpdate(ReadMode mode)
    {
    	try {
    		
	       	if(lock.isLocked())// if locked - skip this run
	    	{
	       		Logger.i(context, "BlueLink_PeriodicUpdate", "Runner exit");
	       		return;
	       	}

	       	lock.lock();
	       	// Any mode other than FULL makes readParameter skip Params flagged skipOnSpeedMode.
	       	minimalRun=mode!=ReadMode.FULL;
	        if (bluetoothManager == null) {
	    	   Logger.e(context, "BlueLink_PeriodicUpdate", "BluetoothManager is null");
	    	   lock.unlock();
	    	   return;
	        }
		
			if (mBluetoothAdapter == null) {
				Logger.e(context, "BlueLink_PeriodicUpdate", "BluetoothAdapter is null");
				lock.unlock();
				return;
			} 
			
			if (!isConnected){
				Logger.v(context, "BlueLink_PeriodicUpdate", "Bluetooth disconnected");
				lock.unlock();
				return;
			}
			
			// On a truck-number change everything is cleared and restartService is set; keepBleOn
			// acts on it within its two-second loop.
			if (currentFriendlyNameConnected!=null&& !PreferenceUtil.getLastTruckNumber().equalsIgnoreCase(currentFriendlyNameConnected))
			{
				String c=currentFriendlyNameConnected;
				currentFriendlyNameConnected=null;

				mJBusValues.clearData();
				devices.clear();
    			Logger.e(context, "BlueLink_PeriodicUpdate", "Truck# changed from:"+c+" to:"+ PreferenceUtil.getLastTruckNumber());
    			clearGattService();
    			lock.unlock();
    			restartService=true;
    			searchCount=0;
    			warned=false;
				return;
			}

			// && binds tighter than ||, so the test is (waitingToRead and over 30 s) or (connected
			// and over 120 s). Example: services bound and the last read 45 s ago gives true.
			// clearGattService then clears isConnected and jBusService, so this run returns below,
			// and keepBleOn later closes the GATT and rediscovers after 60 s of disconnection.
			if (waitingToRead&&(System.currentTimeMillis()/1000 - lastBLEReadTimeSec)>30||
					isConnected&&(System.currentTimeMillis()/1000 - lastBLEReadTimeSec) > 120)
			{
				Log.e("TEST", "waitingToRead:"+waitingToRead+", "+"System.currentTimeMillis()/1000 - lastBLEReadTimeSec > 30):"+
                        ((System.currentTimeMillis()/1000 - lastBLEReadTimeSec > 120)+", isConnected:"+isConnected
				+", System.currentTimeMillis()/1000 - lastBLEReadTimeSec > 100:"+((System.currentTimeMillis()/1000 - lastBLEReadTimeSec) > 100)));
				Logger.e(context, "BlueLink_PeriodicUpdate", "BluetoothGatt doesn't work, disconnect and discover again");
				clearGattService();
			}

			// jBusService stays null until onServicesDiscovered binds it.
			if (jBusService==null)
			{
				Logger.i(context, "BlueLink_PeriodicUpdate", "No Jbus service");
				lock.unlock();
				return;
			}
			
			readParameters();
			lock.unlock();
    	} catch (Exception e) {
        	Logger.e(context, "BlueLink_PeriodicUpdate", "Run Periodic Update Exception", e);
        	lock.unlock();
        }
    }
    

	/**
	 * Starts as every Param in map and is replaced by the discovered subset, sorted, in
	 * onServicesDiscovered.
	 */
	Param[] paramsArray=new Param[]{};

	/**
	 * Receives the buffer after writeWord has placed the two bytes.
	 */
	public interface ByteWriter
	{
		public void write(byte[] value);
	}	
    
    /**
     * Pending reads of the current pass; only one GATT read is in flight at a time, and each
     * completion callback polls the next entry.
     */
    Queue<Param> queueParams = new ArrayDeque<Param>();
    
    public void readParameters()
    { 
		// Pause is set first and cleared when readParameter reaches the end of the queue. A new
		// pass starts only when the queue is empty; otherwise the earlier pass is still running
		// and only the pause is set.
		setPause(true);
    	if (queueParams.size()==0)
    	{
    		for (Param p: paramsArray)
    			queueParams.add(p);
    		readParameter(queueParams.poll());
    	    return;
    	}
    }
      
    public void readParameter(Param p)
    {
		// A null entry means the queue is exhausted and the pass is over.
		if (p==null) {
			setPause(false);
			return;
		}

		if (inStopService()) return;
			
		// Without a connection or the data service the rest of the pass is dropped.
		if (mBluetoothGatt==null||jBusService==null) {
			queueParams.clear();
			return;
		}
		
		if (p.isNotification)
		{
			readParameter(queueParams.poll());
			return;
		}
		
		// checkNextRead runs only when DeviceTypeSpec is the value set for the first name prefix.
		if(DeviceTypeSpec.equalsIgnoreCase("BlueLink"))
			p.checkNextRead();
		// A once Param that already has a value is skipped, and so is a skipOnSpeedMode Param
		// while fast refresh or a minimal run is active.
		boolean skipRead = p.once&&p.hasValue;
		boolean fastMode = isFastRefreshJbus() || minimalRun;
		boolean skipFastRefresh = fastMode && p.skipOnSpeedMode;
		
		// Each skipped entry recurses into the next one, so recursion depth grows by one per
		// skipped entry within a pass.
		if (skipRead||skipFastRefresh) {
			Param tp = queueParams.poll();
			readParameter(tp);
			return;
		}
			
		UUID uuid=p.uuid;
		String name=p.name;

		// Params not bound to a service on this device are skipped.
		if (p.service == null) {
			Param tp = queueParams.poll();
			readParameter(tp);
			return;
		}
   		BluetoothGattCharacteristic c = p.service.getCharacteristic(uuid);
    	if(c == null) {
    		// Only the part of the name before its first dash is logged.
    		Logger.e(context, TAG, "Failed to getCharacteristic "+name.split("-")[0]);
    		Param tp = queueParams.poll();
    		readParameter(tp);
    		return;
    	}
    	// A refused read moves on to the next entry; an accepted read leaves the chain waiting for
    	// onCharacteristicRead, which polls the next one.
    	if(mBluetoothGatt.readCharacteristic(c) == false){
    		Logger.e(context, TAG, "Read Characteristic error "+name.split("-")[0]);
    		Param tp = queueParams.poll();
    		readParameter(tp);
    		return;
    	}
    	else
    	{
    		Logger.i(context, TAG, "Read Characteristic "+name.split("-")[0]+", RSSI:"+rssi);	    		
    	}
    }
      
    // Rotates the 16-bit word left by one bit and writes it little-endian at the two given positions
    public static void writeWord(int data ,byte[] value ,ByteWriter bw ,int... params)
    {
        // Example: data 0x8001 shifts to 0x10002, bit 15 was set so bit 0 becomes 1 giving
        // 0x10003; value[params[0]] gets 0x03 and value[params[1]] gets 0x00, because the masks
        // drop bit 16.
        int data2 =data << 1;

        if((data&0x8000)==0x8000)
        {
            data2 |=0x01;
        }
            // params needs at least two indices, both inside value; the buffer is changed in place
            // and then passed whole to bw.
            value[params[0]]=  	(byte)(data2&0xFF);
            value[params[1]]=  	(byte)((data2>>8)&0xFF);
            bw.write(value);
    }
    
    /**
     * A candidate found by discovery; status records whether a connection found the data service
     * on it.
     */
    static class Device
	{
		/**
		 * Confirmed devices in confirmation order. Clearing devices does not empty this list, but
		 * getNextMatch looks each entry up in devices, so entries no longer present are passed
		 * over.
		 */
		static List<Device> matches = new ArrayList<Device>();
		BluetoothDevice device;
		public String name;
		public String macAddress;
		public DeviceStatus status;

		public Device(BluetoothDevice device){
			this.device=device;
			name=device.getName();
			macAddress=device.getAddress();
			status=DeviceStatus.UNKNOWN;
		}
		/**
		 * Case-insensitive MAC comparison; returns the first entry with that address or null.
		 */
		public static Device getByMacAddress(String macAddress){
			for (Device d:devices)
				if (d.macAddress.equalsIgnoreCase(macAddress))
					return d;
			return null;
		}

		/**
		 * Walks the list in order: NO_MATCH entries are skipped, the first UNKNOWN one is
		 * returned, and meeting a MATCH one first hands the choice to getNextMatch. Example:
		 * [NO_MATCH, UNKNOWN] returns the second entry.
		 */
		public static Device getValidDevice(){
			for (Device d:devices)
				if (d.status==DeviceStatus.NO_MATCH) continue;
				else
				if (d.status==DeviceStatus.UNKNOWN) return d;
				else return getNextMatch();
			return null;
		}

		/**
		 * Round-robin cursor into matches, kept between calls.
		 */
		static int nextMatch=0;
		/**
		 * Tries each entry of matches at most once, starting at the cursor and wrapping. Example:
		 * three matches and cursor 2 checks indices 2, 0, 1 and returns the first still in devices
		 * with MATCH status; the cursor then points after it. An empty matches list returns null.
		 */
		public static Device getNextMatch(){
			for (int i=0;i<matches.size();i++) {
				Device d= getByMacAddress(matches.get(nextMatch++).macAddress);
				if (nextMatch ==matches.size()) nextMatch =0;
				if (d!=null&&d.status==DeviceStatus.MATCH) return d;
			}
			return null;
		}

		/**
		 * Marks the device and appends it to matches only if its MAC is not already listed.
		 */
		public static void setIsMatch(Device device){
			device.status = DeviceStatus.MATCH;
			boolean contains=false;
			for (Device d:matches)
				if (d.macAddress.equalsIgnoreCase(device.macAddress))
					contains=true;
			if (!contains)
				matches.add(device);
		}
	}

    enum DeviceStatus {
        UNKNOWN,
        MATCH,
        NO_MATCH
    }

    /**
     * jBusService and configService are still null when onCreate calls this, so every Param starts
     * without a service until onServicesDiscovered binds it.
     */
    void init()
	{
		map = new HashMap<UUID, Param>();
		map.put(UUID_DEVELOPER_MODE, new ParamDeveloperMode(configService));
		map.put(UUID_ODOMETER_SOURCES, new ParamOdometerConfirmedAndStatuses(configService));
		map.put(UUID_COMBINED_INFO, new ParamCombineInfo(jBusService));
		map.put(UUID_VEHICLE_ID, new ParamVehicleId(jBusService));
		map.put(UUID_UTC_TIME, new ParamUTCTime(configService));
		map.put(UUID_FM_VERSION, new ParamFmVersion(configService));
		map.put(UUID_VEHICLE_HISTORY, new ParamVehicleHistory(jBusService));
		map.put(UUID_SYSTEM_EVENT, new ParamSystemEvent(jBusService));
		map.put(UUID_JBUS_CONFIG, new ParamJbusConfig(configService));

		// HashMap order, so the first read order is unspecified until service discovery sorts the
		// array.
		paramsArray = map.values().toArray(new Param[0]);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	try {
			DeviceTypeSpec="BlueLink";
			context=getApplicationContext();
	    	_instance=this;
	    	DiagnosticCenter.setTimeError('2', 60);
	    	mHandler= new Handler(context.getMainLooper());
	    	init();
	
	        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to BluetoothAdapter through
	        // BluetoothManager.

    		bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    		mBluetoothAdapter = bluetoothManager.getAdapter();
			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null) {
				return;
			}
    		// Both device icons are decoded from raw resources, and try-with-resources closes the
    		// streams.
    		try (InputStream offStream = context.getResources().openRawResource(R.drawable.devices_bl);
    		     InputStream onStream = context.getResources().openRawResource(R.drawable.devices_bl_ok)) {
    			bitmapDevice= BitmapFactory.decodeStream(offStream);
    			bitmapDeviceOK= BitmapFactory.decodeStream(onStream);
    		}
		    Logger.d(context, TAG, "Service created");
		}catch (Exception e){
			Logger.e(context, TAG, "Service create error", e);
		}

		try {
			IntentFilter intent=new IntentFilter();
			intent.addAction(BluetoothDevice.ACTION_FOUND);
			intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			// Registered before start() so the discovery events that start() triggers reach the
			// receiver.
			context.registerReceiver(mDiscoverReceiver, intent);
			
	        start();
		}catch (Exception e){
    		Logger.e(context, TAG, "isDeviceConnected error", e);
    	}

    }
    
    /**
     * On a background thread, asks every 5 seconds for Bluetooth to be enabled until it is, then
     * begins discovery and the watchdog.
     */
    void start(){
    	(new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mBluetoothAdapter.isEnabled()){
		    		Logger.e(context, TAG, "Bluetooth disabled");
		    		Logger.e(context, TAG, "Request to enable:"+mBluetoothAdapter.enable());
	        		try {
						Thread.sleep(1000*5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				keepBleRunning=true;
	            discoverDevice("Service started");
	            keepBleOn();
			}
		})).start();
    }
    
	/**
	 * Set by runPeriodicUpdate on a truck-number change and consumed by keepBleOn, which restarts
	 * the service.
	 */
	static boolean restartService=false;
    /**
     * First looks among devices already connected over GATT for a matching name and connects to it
     * directly. Otherwise it starts discovery on a thread that retries every 10 seconds while
     * keepBleRunning is set. Synchronized so the receiver and the watchdog cannot run it at the
     * same time.
     */
    synchronized void discoverDevice(String reason){
        List<BluetoothDevice> mConnectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        Iterator<BluetoothDevice> mConnectedDevicesIter = mConnectedDevices.iterator();
        while (mConnectedDevicesIter.hasNext()) {
        	BluetoothDevice btDev = mConnectedDevicesIter.next();
			String name  = btDev.getName();
			if (name!=null&&(name.equalsIgnoreCase("BlueLink-"+ PreferenceUtil.getLastTruckNumber())||
					name.equalsIgnoreCase("BlueSTX-"+ PreferenceUtil.getLastTruckNumber())))
			{
				Logger.v(context, TAG, "Device found: "+name+", Address:" + btDev.getAddress());
				if (name.startsWith("BlueLink")){
					TAG = "BlueLink";
					DeviceTypeSpec="BlueLink";
				}
				else if (name.startsWith("BlueSTX"))
				{
					TAG = "STX-BLE";
					DeviceTypeSpec="BlueStx";
				}
				Logger.e(this, TAG, "Try to connect to: "+ PreferenceUtil.getLastTruckNumber());
				btDevice=btDev;
				if (mBluetoothGatt!=null) {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
				}
				// autoConnect is true here as well; the result arrives through mGattCallback.
				mBluetoothGatt=btDev.connectGatt(this, true, mGattCallback);
				if(mBluetoothGatt == null) {
					Logger.e(this, TAG, "Failed to initiate BluetoothGatt device connection");
				}
				return;
			}
			else
			{
				Logger.v(context, TAG, "Invalid BLE name found:"+name+", Address:" + btDev.getAddress());
			}
        }
		Logger.d(context, TAG, "Start discover device - Reason:"+reason);

		// A running discovery will still deliver its finished event, which handles the outcome.
		if (mBluetoothAdapter.isDiscovering()){
				Logger.i(context, TAG, "Discover device already started.");
				return;
		}

		Logger.i(context, TAG, "Start Discover device");

		(new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mBluetoothAdapter.startDiscovery()&&keepBleRunning)
				{
					Logger.i(context, TAG, "Start Discover device failed.");
					try {
						Thread.sleep(1000*10);
					} catch (InterruptedException e) {
						Logger.i(TAG, e.getMessage());
						return;
					}
				}
				if (keepBleRunning)
					Logger.i(context, TAG, "Start Discover device successfully.");
			}
		})).start();


    }
    
	 /**
	  * Watchdog loop that runs every two seconds: it times disconnected periods and stuck
	  * discovery, handles restart requests and requests RSSI.
	  */
	 void keepBleOn(){
			(new Thread(new Runnable() {
				@Override
				public void run() {
					while (keepBleRunning){
						try {
							if (mBluetoothAdapter.isEnabled()&&!restartService)
							{
								if (!isConnected)
								{
									// Discovery running for over five minutes disables the
									// adapter; continue skips the sleep, and the next pass sees
									// the adapter disabled and restarts the service.
									if (startDiscoveringTime>0)
									{
										if (System.currentTimeMillis() - startDiscoveringTime > 1000*60*5)
										{
												Logger.i(context, TAG, "Discover device not finished!");
												startDiscoveringTime = 0;
												Logger.e(context, TAG, "Request Bluetooth disable:"+mBluetoothAdapter.disable());
												continue;
										}
									}
									// Example: the first disconnected pass records the time, and
									// about 30 passes later, past 60 seconds, the old GATT is
									// closed and a new discovery starts.
									if (timeDisconnect==0)
										timeDisconnect=System.currentTimeMillis();
									else if (System.currentTimeMillis() - timeDisconnect>1000*60){
										if (mBluetoothGatt!=null) {
											try {
												mBluetoothGatt.disconnect();
											}catch (Exception e){}
											try {
												mBluetoothGatt.close();
											}catch (Exception e){}
										}
										timeDisconnect=0;
										discoverDevice("Auto reconnect does not worked");

									}
								}
								else
								{
									timeDisconnect=0;
								}
							}
							else {
								// A disabled adapter or a restart request stops the runner, ends
								// this loop, stops the service, waits 5 seconds and starts it
								// again, as a foreground service from API 26 on.
								if (restartService){
									restartService=false;
									Logger.i(context, TAG, "Restart service requested");
								}
								else
									Logger.i(context, TAG, "Bluetooth is disabled");

								stopRunner();
								keepBleRunning=false;
								context.stopService(new Intent(context, BLEConnector.class));
								Thread.sleep(1000*5);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									context.startForegroundService(new Intent(context, BLEConnector.class));
								} else
									context.startService(new Intent(context, BLEConnector.class));

							}
							// Keeps rssi fresh through onReadRemoteRssi.
							if (mBluetoothGatt!=null)
								mBluetoothGatt.readRemoteRssi();
							Thread.sleep(1000*2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Logger.i(context, TAG, "Keep BLE ON Done.");
				}
			})).start();

	 }
	 


    @Override
    public void onDestroy() {
		// Clearing keepBleRunning ends the watchdog and discovery retry loops.
		super.onDestroy();
		keepBleRunning=false;
		clearGattService();
		try {
			if (mDiscoverReceiver != null)
				context.unregisterReceiver(mDiscoverReceiver);
		}catch (Exception e){}
		if (mBluetoothGatt == null) {
			Logger.i(context, TAG, "Can't close or clear closed Bluetooth.");
		} else {
			try{
				Logger.i(context, TAG, "Close  BluetoothGatt.");
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			}catch (Exception e){}
		}

		Logger.i(this, TAG, "Destroy");
    }

	/**
	 * Resets the connection flags and unbinds every Param, which stops further reads; the GATT
	 * handle itself is left open.
	 */
	public void clearGattService() {
		waitingToRead = false;
		isConnected = false;
		jBusService = null;
		configService = null;
		setPause(false);
		for (Param p : paramsArray)
			p.service = null;
	}


	@Override
	public boolean isUnitConnected() {
		// Needs both a link and a JBus value newer than VALUES_VALID_PERIOD, so a connected unit
		// that has stopped sending counts as not connected.
		return isConnected&&System.currentTimeMillis()<lastJBusValueReadTime+VALUES_VALID_PERIOD;
	}

	@Override
	public String getDeviceType() {
		// Fixed value, independent of which name prefix was matched.
		return "BlueLink";
	}

	@Override
	public String getServiceTypeInternal() {
		return "ble";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started and stopped.
		return null;
	}

	@Override
	public void updateUnitInfo(String driverId, String tractorStr) {}

}
