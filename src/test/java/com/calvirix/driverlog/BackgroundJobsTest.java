package com.calvirix.driverlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calvirix.driverlog.db.LocationDatabaseHandler;
import com.calvirix.driverlog.db.LocationEntry;
import com.calvirix.driverlog.extDevices.BLEConnector;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.extDevices.WifiConnector;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import stubs.EldUnit;
import stubs.FleetServer;

/** GPS tracking and the Wi-Fi unit connector, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Started in setUp for every test and stopped in tearDown; the GPS test reads the locations it
     * received.
     */
    FleetServer fleet;
    /**
     * Set only by the Wi-Fi test; tearDown stops it when it is present.
     */
    EldUnit unit;
    /**
     * The selector in force before setUp, restored last in tearDown so that later tests see the
     * usual proxy settings.
     */
    ProxySelector defaultProxy;
    /**
     * Host activity of the current test; when a test built one, tearDown takes it through pause,
     * stop and destroy.
     */
    org.robolectric.android.controller.ActivityController<ActionDetailActivity> host;

    @Before
    public void setUp() throws Exception {
        // Requests to hosts other than the stand-ins (the toll-road look-up) fail here at once.
        defaultProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost()))
                    return Collections.singletonList(Proxy.NO_PROXY);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Left empty, so the selector records nothing when a proxy connection fails.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // The location manager is made anew for each activity (app statics outlive a test).
        DriverLogApplication.setInstanceLocationManager(null);
        TestSupport.storeLicence();
        fleet = TestSupport.startFleetServer();
    }

    @After
    public void tearDown() {
        if (UnitConnectorBase.getInstance() != null)
            UnitConnectorBase.getInstance().stopService();
        if (unit != null)
            unit.stop();
        // The host's statics (its instance, the location manager) must not reach the next test.
        if (host != null)
            host.pause().stop().destroy();
        fleet.stop();
        ProxySelector.setDefault(defaultProxy);
    }

    @Test
    public void gpsServiceSendsDrivingLocationWithOfflinePlace() throws Exception {
        DriverLogApplication app = DriverLogApplication.getApp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled, the shadow location manager hands the simulated fix below
        // to its GPS listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host = Robolectric.buildActivity(ActionDetailActivity.class).setup();
        ActionDetailActivity activity = host.get();
        // The login screen's background reading holds the shared AsyncTask queue; another screen ends it.
        activity.setFragement(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Selects truck T1 with id 1; the uploaded location's truckNum is checked against it
        // below.
        TestSupport.selectTruck("T1", 1);
        // Cleared again after the screen switch; the assertion checks that getLocationManager
        // still supplies one afterwards.
        DriverLogApplication.setInstanceLocationManager(null);
        assertNotNull(DriverLogApplication.getLocationManager());

        // Springfield, IL at 20 m/s (about 45 mph) from the GPS provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7817);
        fix.setLongitude(-89.6501);
        fix.setSpeed(20);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to registered GPS listeners, and the idle runs
        // whatever they post to the main thread.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The service starts only after the fix has been delivered and idled.
        WLIService service = Robolectric.buildService(WLIService.class).create().startCommand(0, 1).get();
        try {
            // Polls every 100 ms for up to 100 rounds, about 10 seconds, because the report
            // reaches the fleet server asynchronously; the size check then requires exactly one
            // report.
            for (int i = 0; i < 100 && fleet.getLocations().isEmpty(); i++)
                Thread.sleep(100);
            List<JsonObject> sent = fleet.getLocations();
            assertEquals(1, sent.size());
            JsonObject location = sent.get(0);
            assertEquals("D7", location.get("driverId").getAsString());
            assertEquals("T1", location.get("truckNum").getAsString());
            // rgpsCity and rgpsState must name the fix's place, even though requests to outside
            // hosts fail in this setup.
            assertEquals("Springfield", location.get("rgpsCity").getAsString());
            assertEquals("IL", location.get("rgpsState").getAsString());

            // The status notification is read under id 1234, and only the prefix of its text is
            // checked.
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
            assertTrue(shadowOf(shown).getContentText().toString().startsWith("Current GPS State is ["));
        } finally {
            // onDestroy is called directly in finally, so the service is stopped even when an
            // assertion fails.
            service.onDestroy();
        }
    }

    @Test
    public void cachedLocationsStayWithTheirDriver() {
        LocationDatabaseHandler db = new LocationDatabaseHandler(DriverLogApplication.getApp());
        // Both drivers are cleared first so that each size check below counts only the rows added
        // here.
        db.deleteDriver("D7");
        db.deleteDriver("unidentified");
        // Both rows get the same timestamp, so deleteEntryDriver has to match the driver as well
        // as the time.
        long time = System.currentTimeMillis();
        LocationEntry driver = new LocationEntry();
        driver.setDriverID("D7");
        driver.setUtcTimeMs(time);
        db.addLocEntry(driver);
        assertEquals(1, db.getAllLocationEntries("D7").size());
        // The unit's history point at the same second, kept for the unidentified driver.
        LocationEntry unit = new LocationEntry();
        unit.setDriverID("unidentified");
        unit.setUtcTimeMs(time);
        db.addLocEntry(unit);
        List<LocationEntry> unidentified = db.getAllLocationEntries("unidentified");
        assertEquals(1, unidentified.size());
        assertEquals("unidentified", unidentified.get(0).getDriverID());
        // D7's point is sent and deleted; the unit's point stays for its own upload.
        db.deleteEntryDriver("D7", time);
        assertEquals(0, db.getAllLocationEntries("D7").size());
        assertEquals(1, db.getAllLocationEntries("unidentified").size());
    }

    @Test
    public void wifiUnitChosenInSettingsGivesUnitValues() throws Exception {
        unit = EldUnit.start();
        // Of the three connection preferences only setShouldConnectPiccolo is left true; the
        // service the test looks for below is WifiConnector.
        PreferenceUtil.setShouldConnectBlueLink(false);
        PreferenceUtil.setShouldConnectPiccoloUsb(false);
        PreferenceUtil.setShouldConnectPiccolo(true);

        WifiManager wifi = (WifiManager) DriverLogApplication.getApp().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        dhcp.ipAddress = 0x0200007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"wli-T100\"");
        shadowOf(wifi).setConnectionInfo(info);

        host = Robolectric.buildActivity(ActionDetailActivity.class).setup();
        ActionDetailActivity activity = host.get();
        // Truck T100 carries the unit's id, as the fleet seed has it.
        TestSupport.selectTruck("T100", 100200300401L);
        PreferenceUtil.setLastID("D7"); // the driver takes the truck: the unit's history is his, not unidentified
        // This broadcast makes the app request its device service; the idle lets the receiver run
        // before the started services are read.
        activity.sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedService consumes intents in order, so the loop skips other services until
        // it reaches the WifiConnector intent or the queue runs out and returns null.
        Intent started = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
        while (started != null && !WifiConnector.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
        assertNotNull(started);
        // Leaves the login screen before the connector starts, as the GPS test does.
        activity.setFragement(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The service is built from the captured intent so that any extras the app put on it reach
        // onStartCommand.
        Robolectric.buildService(WifiConnector.class, started).create().startCommand(0, 1);

        // The bus state counts from the second read on (the first one connects the bus).
        for (int i = 0; i < 400 && !(UnitConnectorBase.isEngineOn() && !"".equals(PreferenceUtil.getVin("T100"))); i++)
            Thread.sleep(100);
        // The wait above gives up after 400 rounds of 100 ms, about 40 seconds; these assertions
        // then report what state was actually reached.
        assertTrue(UnitConnectorBase.isUnitConnectedBase());
        // The odometer is a double, so it is compared within 0.01.
        assertEquals(120345.6, UnitConnectorBase.getLastOdometer(), 0.01);
        assertEquals("1HGCM82633A004352", PreferenceUtil.getVin("T100"));
        assertTrue(UnitConnectorBase.isEngineOn());
        assertEquals(0, UnitConnectorBase.getLastJbusSpeed(), 0);

        // The unit starts to move: state 2 and V 110 (55 mph).
        unit.set("State", 2);
        unit.set("V", 110);
        // Polls up to 80 rounds of 100 ms, about 8 seconds, for the unit's new speed to come
        // through.
        for (int i = 0; i < 80 && UnitConnectorBase.getLastJbusSpeed() != 55; i++)
            Thread.sleep(100);
        assertTrue(UnitConnectorBase.isVehicleStateIsMoving());
        // The GPS object's speed must follow the bus: getSpeed(false) reads 55, the same as
        // getLastJbusSpeed.
        assertEquals(55, ActionDetailActivity.getmGPS().getSpeed(false), 0);
    }

    @Test
    public void blueLinkNotFoundIsShownOnTheLoginScreen() throws Exception {
        host = Robolectric.buildActivity(ActionDetailActivity.class).setup();
        TestSupport.selectTruck("T100", 100200300401L);
        android.bluetooth.BluetoothManager bluetooth = (android.bluetooth.BluetoothManager) DriverLogApplication.getApp().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is switched on before the start broadcast, and the loop below then requires
        // a BLEConnector start among the requested services.
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        host.get().sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
        while (started != null && !com.calvirix.driverlog.extDevices.BLEConnector.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(com.calvirix.driverlog.extDevices.BLEConnector.class, started).create().startCommand(0, 1);

        // Three scans end without a BlueLink-T100 in range.
        for (int i = 0; i < 3; i++) {
            // Each DISCOVERY_FINISHED ends one scan with nothing found; idling after each one lets
            // the connector handle it before the next.
            DriverLogApplication.getApp().sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // One more idle lets the dialog posted after the last scan be shown before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals(host.get().getString(R.string.device_not_found_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void blueLinkShortCombinedInfoWhileDrivingKeepsTheSpeed() throws Exception {
        host = Robolectric.buildActivity(ActionDetailActivity.class).setup();
        TestSupport.selectTruck("T100", 100200300401L);
        BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) DriverLogApplication.getApp().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        host.get().sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
        while (started != null && !BLEConnector.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
        Robolectric.buildService(BLEConnector.class, started).create().startCommand(0, 1);

        // BlueLink-T100 is found and connects; its JBus service holds the combined info.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The shadowed device for this address is named BlueLink-T100, the device the connector
        // looks for in this test.
        shadowOf(device).setName("BlueLink-T100");
        DriverLogApplication.getApp().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // ACTION_FOUND comes before DISCOVERY_FINISHED, and the idle lets the connector act on the
        // finished scan with the device it found.
        DriverLogApplication.getApp().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        BluetoothGattService jBus = new BluetoothGattService(BLEConnector.UUID_JBUS_DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic combined = new BluetoothGattCharacteristic(BLEConnector.UUID_COMBINED_INFO,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        jBus.addCharacteristic(combined);
        // get(0) requires that the connector opened a GATT connection to this device during the
        // idle above; otherwise the list is empty and the test fails here.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(jBus);
        // The JBus service is made discoverable before the connection change, so discovery after
        // connecting can find the combined-info characteristic.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // A 20-byte payload (no state byte): RPM 6400 (800 rpm) and speed 20640 (50 mph).
        combined.setValue(new byte[]{0x00, 0x19, (byte) 0xA0, 0x50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // The values are stored low byte first: 0x00,0x19 give 0x1900 = 6400 and 0xA0,0x50 give
        // 0x50A0 = 20640, the numbers the comment above names; the read is then delivered as an
        // incoming characteristic read.
        shadowOf(gatt).readIncomingCharacteristic(combined);
        assertTrue(UnitConnectorBase.isVehicleStateIsMoving());
        assertEquals(50, UnitConnectorBase.getLastJbusSpeed(), 0);
    }
}
