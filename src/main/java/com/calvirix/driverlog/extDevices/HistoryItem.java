/*
 * Holds one history record read from an external vehicle unit, filled either from a text reply of
 * key=value pairs or from a 24-byte Bluetooth GATT characteristic. Both Parse methods fill the
 * fields, then stamp the last truck number from preferences and call getLicense. getLicense
 * records how many minutes old the record is and attaches the active driver only when the record
 * is recent. getLogEntry then turns the item into a LogEntry, reverse-geocoding unless the
 * coordinates carry the 360 no-fix marker.
 */
package com.calvirix.driverlog.extDevices;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.location.Location;

import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.charactaristics.VehicleState;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.GeocodeResult;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.RNYLocationManager;
import com.calvirix.driverlog.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryItem
{
    /**
     * Set false when the text ID is zero or less, or when the first characteristic byte is zero;
     * both parsers return early then, leaving the other fields at defaults.
     */
    public boolean hasNext;
    public int ID;
    public VehicleState vState;

    public double lat;
    public double lon;
    public long time;
    public License license;
    public String truckNumber;
    public long engHour;
    public double odometer;
    /**
     * Minutes between now and the record time, written by getLicense; positive means the record
     * lies in the past.
     */
    public double delta;
    public float speedMph;

    /**
     * Fields other than state, time and hasNext stay at defaults, so license is null and
     * getLogEntry writes an unidentified driver.
     */
    public static HistoryItem createItem(final VehicleState state, final long time,
                                         final boolean hasNext)
    {
        final HistoryItem item = new HistoryItem();
        item.vState = state;
        item.time = time;
        item.hasNext = hasNext;
        return item;
    }

    /**
     * Copies identity, position, truck, license, engine hours and odometer, but forces STOPPED and
     * a time one millisecond earlier, so the copy's time sorts just before the original's; speed
     * and delta are not copied.
     */
    public HistoryItem clone()
    {

        final HistoryItem item = new HistoryItem();
        item.ID = this.ID;
        item.time = this.time - 1;
        item.hasNext = true;
        item.truckNumber = this.truckNumber;
        item.license = this.license;
        item.lat = this.lat;
        item.lon = this.lon;
        item.engHour = this.engHour;
        item.vState = VehicleState.STOPPED;
        item.odometer = this.odometer;
        return item;
    }

    public static HistoryItem Parse(String value)
    {
        HistoryItem item = new HistoryItem();
        // Null or empty input returns null before any pair is read.
        if (Utils.isNullOrEmpty(value)) return null;
        // Strips the trailing OK line and the JH: prefix, leaving pairs such as
        // "ID=5,UTC=1000,State=2"; keys match case-insensitively and unknown keys are ignored.
        value = value.replace("\r\nOK\r\n", "").replace("\nOK\n", "").replace(
                "JH:", "");
        final String[] maps = value.split(",");
        for (String next : maps)
        {
            final String[] scParams = next.split("=");
            if (scParams[0].equalsIgnoreCase("ID"))
            {
                // An ID without exactly one value aborts the whole parse with null, while other
                // keys with the wrong arity are simply skipped.
                if (scParams.length != 2) return null;
                final String scValue = scParams[1];
                final int res = UnitConnectorBase.strToInt(scValue);
                // An ID of zero or less returns at once, so pairs after it are not read and no
                // truck number or license is set.
                if (res <= 0)
                {
                    item.ID = 0;
                    item.hasNext = false;
                    return item;
                }
                item.ID = res;
                item.hasNext = true;
                item.ID = UnitConnectorBase.strToInt(scValue);
            } else if (scParams[0].equalsIgnoreCase("UTC"))
            {
                long ts;
                if (scParams.length == 2)
                {
                    // A non-numeric value throws NumberFormatException out of Parse. -1 is kept as
                    // a marker; other values are seconds, so UTC=1000 with a zero GPS delta gives
                    // 1,000,000 ms.
                    ts = Long.parseLong(scParams[1]);
                    if (ts == -1)
                    {
                        item.time = ts;
                    } else
                    {
                        ts *= 1000;
                        ts = ts + RNYLocationManager.getGpsTimeDelta();
                        item.time = ts;
                    }
                }
            } else if (scParams[0].equalsIgnoreCase("State"))
            {
                if (scParams.length == 2)
                {
                    item.vState = VehicleState.getById(UnitConnectorBase.strToInt(scParams[1]));
                }
            } else if (scParams[0].equalsIgnoreCase("ODO"))
            {
                if (scParams.length == 2)
                {
                    item.odometer = UnitConnectorBase.strToDouble(scParams[1]);
                }
            } else if (scParams[0].equalsIgnoreCase("ENGRUN"))
            {
                if (scParams.length == 2)
                {
                    item.engHour = UnitConnectorBase.strToLong(scParams[1]);
                }
            } else if (scParams[0].equalsIgnoreCase("Lat"))
            {
                if (scParams.length == 2)
                {
                    double lat = UnitConnectorBase.strToDouble(scParams[1]);
                    item.lat = lat;
                    // Lat 360 marks no fix and also sets lon to 360, so getLogEntry skips
                    // geocoding even when Lon is absent.
                    if (lat == 360)
                    {
                        item.lon = 360;
                    }
                }
            } else if (scParams[0].equalsIgnoreCase("Lon"))
            {
                if (scParams.length == 2)
                {
                    double lon = UnitConnectorBase.strToDouble(scParams[1]);
                    item.lon = lon;
                    if (lon == 360)
                    {
                        item.lon = 360;
                    }
                }
            }
        }
        // Runs after the loop so getLicense sees the parsed time.
        item.truckNumber = PreferenceUtil.getLastTruckNumber();
        item.license = getLicense(PreferenceUtil.getLastTruckNumber(), item);
        return item;
    }


    static SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a");

    /**
     * Minutes are (now - time) / 60000; a record 5 minutes old gives 5.0 and asks LicenseManager
     * for the driver active at that time. More than 2 minutes ahead or 10 minutes behind gives
     * null, as does the -1 time marker, since it yields a huge age.
     */
    static License getLicense(final String truckNumber,
                              final HistoryItem parse)
    {
        final long now = System.currentTimeMillis();
        final long itTime = parse.time;
        final long delta = now - itTime;
        final double minutes = delta / 1000D / 60.0D;
        parse.delta = minutes;
        if (minutes < -2) return null;
        if (minutes > 10) return null;
        return LicenseManager.getActiveDriver(truckNumber, itTime);
    }

    public static HistoryItem Parse(final BluetoothGattCharacteristic characteristic)
    {
        HistoryItem item = new HistoryItem();
        // Lengths other than 1 and 24 are only logged; parsing continues at the same offsets.
        final int historyLength = 24;
        if (characteristic.getValue().length != 1 && characteristic.getValue().length != historyLength)
        {
            Logger.i("Characteristic", "History Length:" + characteristic.getValue().length);
        }
        item.hasNext = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) != 0;
        if (!item.hasNext)
        {
            item.ID = 0;
            return item;
        }
        // Layout, little-endian as Android decodes it: ID at 1-2, state at 3, UTC seconds at 4-7,
        // odometer at 8-11, engine hours at 12-15, latitude at 16-19, longitude at 20-23.
        item.ID = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        int vstate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        // A state byte of 255 is mapped to -1 before the lookup.
        if (vstate == 255)
            vstate = -1;
        item.vState = VehicleState.getById(vstate);
        final int utc = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 4);
        // A negative UTC gives the same -1 marker as the text path.
        if (utc < 0)
        {
            item.time = -1L;
        } else
        {
            final long ts = ((long) utc * 1000) + RNYLocationManager.getGpsTimeDelta();
            item.time = ts;
        }
        // Masking keeps the unsigned value in a long, and all ones marks an unknown reading. For
        // example, 1000 units are 5000 m, or about 3.107 miles.
        final long iodometer = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 8) & 0xFFFFFFFFL;
        if (iodometer == 0xFFFFFFFFL)
        {
            item.odometer = -1;
        } else
        {
            // odometer is 5 meter per unit
            item.odometer = iodometer * 5F / 1609.344F;
        }
        // All ones likewise marks unknown engine hours as -1.
        final long t3 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 12) & 0xFFFFFFFFL;
        if (t3 == 0xFFFFFFFFL)
        {
            item.engHour = -1;
        } else
        {
            item.engHour = t3;
        }
        final int lat = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 16);
        // Integer.MIN_VALUE marks no fix, and both coordinates then become 360. Otherwise units
        // are 1/10000 minute, so 2,538,000 / 60 / 10000 = 4.23 degrees.
        if (lat != 0x80000000)
        {
            final int lon = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 20);
            item.lat = (double) lat / 60D / (double) 10000;
            item.lon = (double) lon / 60D / (double) 10000;
        } else
        {
            item.lat = 360;
            item.lon = 360;
        }
        // speed flag
        //check if there is extra data
        if (characteristic.getValue().length >= 26)
        {
            boolean speedFlag = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 24) & 0x80) == 0x80;
            if (speedFlag)
            {
                item.speedMph = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 25);
            }
        }

        item.truckNumber = PreferenceUtil.getLastTruckNumber();
        item.license = getLicense(PreferenceUtil.getLastTruckNumber(), item);
        return item;
    }

    /**
     * vState must be set, since its entry type is read first; a text reply without a State key
     * leaves it null.
     */
    public LogEntry getLogEntry(final Activity activity)
    {
        final LogEntry entry = new LogEntry(this.vState.getLogEntryType());
        entry.setTime(time);
        entry.setOrigTime(time);
        if (license != null)
        {
            entry.setDriverID(license.driverId);
        } else
        {
            entry.setDriverID("unidentified");
        }
        entry.setHosStatus(1);
        entry.setOdometer(this.odometer);
        // The flag is set only for positive readings, so the -1 unknown marker and zero leave it
        // unset.
        if (this.odometer > 0)
        {
            entry.set_odometer_flag(1);
        }
        entry.setOrigin(1);
        entry.setEngHoures(this.engHour);
        entry.setLatitude(this.lat);
        entry.setLongitude(this.lon);
        entry.setTruckId(truckNumber);
        // A VIN is attached only to engine-state entries, looked up by truck id.
        if (entry.getEntryType().isEngineState())
        {
            entry.set_vin(PreferenceUtil.getVinForLog(entry.getTruckId()));
        }
        // If reverse geocoding fails, the address fields stay unset. The nearest city is still
        // tried from result.geoName, and any exception leaves "Unknown".
        if (this.lat != 360D && this.lon != 360D)
        {
            final GeocodeResult result = new GeocodeResult(lat, lon);
            if (GPSTracker.reverseGeocodeForHistory(activity, lat, lon,
                    result))
            {
                entry.setGpsAddress(result.Address);
                entry.setCity(result.City);
                entry.setState(result.State);
                entry.setGpsCountry(result.Country);
            }

            String nearest = "Unknown";
            try
            {
                nearest = GeoName.getFormatedString(result.geoName);
            } catch (final Exception ignore)
            {
            }
            entry.setNearestCity(nearest);
        }
        return entry;
    }

    @Override
    public String toString()
    {
        return "HistoryItem - " + (license == null ? "Unidentified" : license.driverId) + "{" +
                "ID=" + ID +
                ", vState=" + vState +
                ", engHour=" + engHour +
                ", odometer=" + odometer +
                ", time=" + time + String.format(" (%s)", dateFormat.format(new Date(time))) +
                ", delta=" + getStringFromMinutes(delta) +
                ", lat=" + lat +
                ", lon=" + lon +
                ", hasNext=" + hasNext +
                '}';
    }

    /**
     * A record in the past (positive minutes) gets " -", a future one " +", and zero gets no sign;
     * 2.5 minutes gives " -00:02:30".
     */
    String getStringFromMinutes(double minutes)
    {
        int seconds = (int) ((Math.abs(minutes)) * 60);
        String s = minutes > 0 ? " -" : minutes == 0 ? "" : " +";
        s += convertSecToString(seconds);
        return s;
    }

    /**
     * Splits seconds into h:m:s, so 3725 gives 01:02:05; hours do not wrap at 24.
     */
    public static String convertSecToString(final long dt)
    {
        String value = "";
        final int seconds = (int) dt;
        final int hours = seconds / 3600;
        final int minutes = (seconds - hours * 3600) / 60;
        final int remainder = seconds - minutes * 60 - (hours * 3600);
        value += String.format("%02d:%02d:%02d", hours, minutes, remainder);
        return value;
    }

    /**
     * Overwrites both coordinates, replacing any 360 marker so that getLogEntry geocodes.
     */
    public void setLocation(final Location currentLocation)
    {
        this.lon = currentLocation.getLongitude();
        this.lat = currentLocation.getLatitude();
    }
}
