/*
 * Tracks the device position from the GPS and network providers and keeps the newest accepted fix
 * from each, with its time and speed. Fixes come from two paths: provider callbacks into
 * onLocationChanged, and a daemon thread in run that polls the last known locations every 10
 * seconds. Both paths write the same fields under the monitor lock. GPS callbacks also record GPS
 * time and the static clock delta and flags that other classes read. restartListen is the entry
 * point: it stops updates, checks the location settings, then starts the callbacks and a fresh
 * poller. Callers read results through the validity checks, getters, speed and geocoding methods.
 */
package com.calvirix.driverlog.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RNYLocationManager implements LocationListener, Runnable {
	public static final String ACTION_GOT_LOCATION = "com.calvirix.driverlog.action.gotlocation";
	public static final String EXTRA_LOCATION = "com.calvirix.driverlog.extra.location";
	/**
	 * Shared by every instance; guards the fix fields that the callback thread and the poller both
	 * write.
	 */
	private static Object monitor = new Object();
	private static Object tickMonitor = new Object();
	/**
	 * Static, so a backward GPS time jump seen by one instance zeroes getGpsTimeDelta for all
	 * callers until a GPS fix lands within 5 minutes of the device clock.
	 */
	private static boolean isGpsTimeJumpedBack = false;
	/**
	 * Device time minus GPS time from the most recent GPS callback, in milliseconds.
	 */
	private static long _gpsTimeDelta = 0;
	private long gpsTime; // GPS time of the last GPS fix
	private int ticks; // 10-second ticks since the last GPS fix
	SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	Location location;
	Location second_location;
	double latitude;
	double longitude;
	private float gpsSpeed = 0;
	private float networkSpeed = 0;

	private Location prevLocation;

	private long lastGotSpeedTime = 0;
	private long lastGotNetworkSpeedTime = 0;
	private long lastGotSecondTime = 0;
	private long lastGotGPSTime = 0;
	private long lastValidGPSTime = 0;
	/**
	 * Largest gap between device and estimated GPS time that isTabletTimeValid still accepts.
	 */
	private long MAX_DIFF_TIME = 1000 * 60 * 20; // = 20 min
	/**
	 * A GPS fix older than this is dropped by hasValidLocation; the 5-minute and 5-second limits
	 * below apply to network fixes and to speeds.
	 */
	private int MAX_VALID_GPS_TIME = 1000 * 60 * 1; // = 1 min
	private int MAX_VALID_SECOND_TIME = 1000 * 60 * 5; // = 5min
	private int MAX_VALID_SPEED = 1000 * 5; // = 5sec
	private boolean onGoing = false;
	public boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean canGetLocation = false;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;

	private static final long MIN_TIME_BW_UPDATES = 1000;
	AlertDialog dialog;

	public RNYLocationManager(Activity context) {
		baseActivity = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	// Declaring a Location Manager
	protected LocationManager locationManager;

	Thread thread;
	private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
			}
		}
	};
	private Activity baseActivity;

	/**
	 * Resetting happens on each GPS callback, and counting on each pass of the poller; the lock
	 * keeps the two threads from losing an update.
	 */
	private void setTicks(boolean reset) {
		synchronized (tickMonitor) {
			if (reset) {
				ticks = 0;
			} else {
				ticks++;
			}
		}
	}

	/**
	 * Estimates the current GPS time by adding 10 seconds per poller tick to the last GPS fix
	 * time. Example: a fix stamped at T followed by 3 ticks gives T + 30000. The poller adds its
	 * tick at the start of each sleep, so the estimate can run up to one tick ahead. Returns 0
	 * until a GPS callback sets gpsTime.
	 */
	public long getGpsTime() {
		if (gpsTime > 0) {
			long dgpsTime = gpsTime;
			return dgpsTime + (ticks * 10000);
		} else {
			return 0;
		}
	}

	/**
	 * With no GPS time yet, the device clock is accepted as valid.
	 */
	public boolean isTabletTimeValid() {
		long gpsTime = getGpsTime();
		return gpsTime == 0 || Math.abs(System.currentTimeMillis() - gpsTime) < MAX_DIFF_TIME;
	}

	/**
	 * Returns 0 while a backward GPS time jump is unresolved, so callers do not apply a correction
	 * taken from a clock going backwards.
	 */
	public synchronized static long getGpsTimeDelta() {
		if (isGpsTimeJumpedBack)
			return 0;
		else
			return _gpsTimeDelta;
	}

	private synchronized static void setGpsTimeDelta(long delta) {
		_gpsTimeDelta = delta;
	}

	/**
	 * Converts m/s to mph: times 3.6 gives km/h, divided by 1.609 gives miles. Example: 10 m/s ->
	 * 36 km/h -> about 22.4 mph. With satelite true, only a GPS speed stored in the last 5 seconds
	 * counts, and a stale one is also cleared. Otherwise GPS speed is preferred, network speed is
	 * the fallback under the same 5-second rule, and 0 is returned when both are stale.
	 */
	public float getSpeed(boolean satelite) {
		if (satelite) {
			if (System.currentTimeMillis() - lastGotSpeedTime > MAX_VALID_SPEED) {
				gpsSpeed = 0;
				return 0;
			} else {
				return (gpsSpeed * 3.6f) / (float) 1.609;
			}
		} else {

			if (System.currentTimeMillis() - lastGotSpeedTime < MAX_VALID_SPEED) {
				return (gpsSpeed * 3.6f) / (float) 1.609;
			} else if (System.currentTimeMillis() - lastGotNetworkSpeedTime < MAX_VALID_SPEED) {
			
				return (networkSpeed * 3.6f) / (float) 1.609;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Re-reads both providers' enabled state on each call rather than trusting the cached flags.
	 */
	public boolean canGetLocation() {
		this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


		// getting network status
		this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isGPSEnabled && !isNetworkEnabled) {
			// no network provider is enabled
			this.canGetLocation = false;
		} else {
			this.canGetLocation = true;
		}

		return canGetLocation;
	}

	public Location getLocation() {

		return location;

	}

	public String getLocationTime() {

		return timeFormat.format(new Date(lastGotGPSTime));

	}

	public String getSecondLocationTime() {

		return timeFormat.format(new Date(lastGotSecondTime));

	}

	public Location getSecondLocation() {
		return second_location;
	}

	/**
	 * Any dialog from an earlier call is dismissed first, so at most one is on screen. Nothing is
	 * shown for a finishing or destroyed activity.
	 */
	void chackProviderAvialable() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}
			dialog = null;
		}
		if (baseActivity != null && !baseActivity.isFinishing() && !baseActivity.isDestroyed()) {
			int mode = getLocationMode(baseActivity);
			// A prompt appears only when the mode is not high accuracy and the GPS provider is
			// off. Its text depends on whether location is fully off (mode OFF, which
			// getLocationMode also returns when the setting is missing) or only in a lower mode.
			if (mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
				if (!((LocationManager) baseActivity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity).setCancelable(false);
					builder.setTitle(baseActivity.getString((mode == Settings.Secure.LOCATION_MODE_OFF) ? R.string.gps_not_found_title : R.string.gps_high_accuracy_required__title));
					builder.setMessage((mode == Settings.Secure.LOCATION_MODE_OFF) ? baseActivity.getString(R.string.gps_not_found_massage) : baseActivity.getString(R.string.gps_high_accuracy_required_massage));
					builder.setPositiveButton(R.string.yes, null);
					dialog = builder.create();
					// The click listener is replaced after the dialog is shown. Tapping the button
					// therefore opens location settings without the usual auto-dismiss, and the
					// non-cancelable prompt stays until a later provider change calls this method
					// again.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									baseActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							});
						}
					});
					dialog.show();
				}
			} else {

				try {
					// getting GPS status
					this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

					// getting network status
					this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					if (!isGPSEnabled && !isNetworkEnabled) {
						// no network provider is enabled
						this.canGetLocation = false;
					} else {
						this.canGetLocation = true;
					}
				} catch (Exception e) {

				}
			}

		}
	}

	/**
	 * Validity is measured from the fix's own time stamp, so a wrong device clock shifts it. Once
	 * a fix is older than one minute, the fix, its time and the GPS speed are cleared, and the
	 * poller stops refreshing GPS until a callback accepts a new fix.
	 */
	public synchronized boolean hasValidLocation() {
		if (lastGotGPSTime > 0 && location != null) {

			if (System.currentTimeMillis() - lastGotGPSTime <= MAX_VALID_GPS_TIME) {
				return true;
			} else {
				lastGotGPSTime = 0;
				location = null;
				gpsSpeed = 0;
				return false;

			}
		}
		return false;
	}

	/**
	 * Unlike the GPS check, a stale network fix is only reported invalid and is kept.
	 */
	public synchronized boolean hasValidSecondLocation() {
		if (lastGotSecondTime > 0 && second_location != null) {

			return System.currentTimeMillis() - lastGotSecondTime < MAX_VALID_SECOND_TIME;
		}
		return false;
	}

	/**
	 * onGoing is cleared first so the poller exits after its current sleep even when removeUpdates
	 * is skipped. removeUpdates runs only if fine, coarse and (above API 28) background permission
	 * are all granted.
	 */
	public void stopListen() {
		onGoing = false;
		if (locationManager != null) {
			if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT <= 28 || ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						locationManager.removeUpdates(this);
						onGoing = false;
					}
				}
			}
		}
	}

	/**
	 * Previous registrations are removed before new ones so the listener is not attached twice.
	 * gpsTime is zeroed so getGpsTime reads 0 until the next GPS fix. Both providers report at
	 * most once a second or per 1 metre of movement. Nothing starts unless the same permissions as
	 * stopListen are granted.
	 */
	void startListen() {
		onGoing = true;
		if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT <= 28 || ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					try {
						locationManager.removeUpdates(this);
					} catch (Exception e) {
					}

					gpsTime = 0;

					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					thread = new Thread(this);
					thread.setDaemon(true);
					thread.start();
				}
			}
		}
	}

	/**
	 * The order matters: stopListen clears onGoing, and waiting on starterMonitor blocks until the
	 * old poller, which holds that lock for its whole life, wakes from its sleep and exits. The
	 * call can therefore block for up to about 10 seconds before a new poller starts.
	 */
	public void restartListen() {
		stopListen();
		chackProviderAvialable();
		synchronized (starterMonitor) {
			startListen();
		}
	}

	Object starterMonitor = new Object();

	/**
	 * A missing setting yields 0, the same value as LOCATION_MODE_OFF.
	 */
	public static int getLocationMode(Context context) {
		try {
			return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void run() {
		synchronized (starterMonitor) {
			setTicks(true);
			// Each pass sleeps 10 seconds, then stops if listening ended or both fine and coarse
			// permission are revoked.
			while (onGoing) {
				try {
					setTicks(false);
					Thread.sleep(10000);
					if (!onGoing) {
						break;
					}
					if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						break;
					}
					// Adds the straight-line distance between this pass's fix and the previous
					// pass's fix to the odometer, but only when the current fix reports movement.
					// prevLocation advances on every pass, even to null, so the first pass and any
					// pass after a null fix only record a starting point.
					if (PreferenceUtil.isNoEcm()) {
						Location curLoc = location;
						if (prevLocation == null) {
							prevLocation = curLoc;
						} else {
							if (curLoc != null) {
								if (curLoc.getSpeed() > 0) {
									// 1 mile size = 1609.34 so divide distance in meters by this number to get miles
									float milesSinceLastCheck = prevLocation.distanceTo(curLoc) / GPSTracker.METERS_TO_MILES_DIV;
									OdometerUtils.instance().setOdo(PreferenceUtil.updateOdometer(milesSinceLastCheck));
								}
							}
							prevLocation = curLoc;
						}
					}
					// getting GPS status
					this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					// getting network status
					this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					if (!isGPSEnabled && !isNetworkEnabled) {
						// no network provider is enabled
						this.canGetLocation = false;
					} else {
						this.canGetLocation = true;
					}
					synchronized (monitor) {
						if (isNetworkEnabled) {
							Logger.i("RNYLocation", "Location from Network available");
							// A network fix is taken only after a callback has set
							// lastGotSecondTime, and it uses the same 150 m accuracy and 50 m/s
							// speed limits as the callback.
							Location tempSecondLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (tempSecondLocation != null && lastGotSecondTime > 0
									&& !(tempSecondLocation.getAccuracy() > 150)
									&& !(tempSecondLocation.getSpeed() > 50)) {
								second_location = tempSecondLocation;
								lastGotSecondTime = tempSecondLocation.getTime();
								networkSpeed = tempSecondLocation.getSpeed();
								lastGotNetworkSpeedTime = tempSecondLocation.getTime();

							}
						}

						if (isGPSEnabled) {
							{
								Logger.i("RNYLocation", "Location from GPS available");
								Location tempLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								// Polling only refreshes GPS after a callback has accepted a fix.
								// A fix failing the 12 m accuracy or 50 m/s speed limit makes
								// continue skip to the next pass.
								if (tempLocation != null && lastGotGPSTime > 0) {
									if (tempLocation.getAccuracy() > 12) {
										continue;
									}
									if (tempLocation.getSpeed() > 50) {
										continue;
									}

									location = tempLocation;
									lastGotGPSTime = tempLocation.getTime();

									gpsSpeed = tempLocation.getSpeed();
									lastGotSpeedTime = System.currentTimeMillis();
								}
							}
						}
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}
		}
	}

	@Override
	public void onLocationChanged(Location location2) {
		synchronized (monitor) {
			if (location2.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				Logger.i("RNYLocation", "Got location callback from Network: " + timeFormat.format(new Date(location2.getTime())) + String.format("[%s:%s]", location2.getLatitude(), location2.getLongitude()) + " Accuracy:" + location2.getAccuracy() + " Speed:" + (location2.getSpeed()));
				if (location2.getAccuracy() > 150) {
					return;
				}
				if (location2.getSpeed() > 50) {
					return;
				}
				second_location = location2;
				lastGotSecondTime = location2.getTime();
				networkSpeed = location2.getSpeed();
				lastGotNetworkSpeedTime = System.currentTimeMillis();

			} else if (location2.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				setTicks(true);
				gpsTime = location2.getTime();
				long tabletTime = System.currentTimeMillis();

				// if the GPS time differs from the tablet time by a lot (>100 days)
				// and the tablet time is plausible, trust the tablet time
				if ((Math.abs(tabletTime - gpsTime) / (1000L * 60 * 60 * 24) > 100) && tabletTime > 1546318800000L) {
					gpsTime = tabletTime;
					tabletTime = gpsTime;
				}
				setGpsTimeDelta(tabletTime - gpsTime);
				Logger.i("RNYLocation", "Got location from GPS: " + timeFormat.format(new Date(location2.getTime())) + String.format("[%s:%s]", location2.getLatitude(), location2.getLongitude()) + " Accuracy:" + (location2.getAccuracy()) + " Speed:" + (location2.getSpeed() * 3.6f) / (float) 1.609);

				if (Math.abs(getGpsTimeDelta()) >= 60000) {
					Logger.i("RNYLocation", String.format("Got time from GPS: %s (%s) - tablet time:%s (%s) delta:%s sec", timeFormat.format(new Date(gpsTime)), gpsTime, timeFormat.format(new Date(tabletTime)), tabletTime, (Math.abs(getGpsTimeDelta()) / 1000)));
				}
				if (location2.getAccuracy() > 12) {
					return;
				}
				if (location2.getSpeed() > 50) {
					return;
				}

				location = location2;
				lastGotGPSTime = location2.getTime();
				gpsSpeed = location2.getSpeed();
				lastGotSpeedTime = System.currentTimeMillis();


				// The first accepted fix sets the reference time. A later fix time below that
				// reference raises the static jump flag. The flag clears, and the reference moves,
				// only when a fix comes within 5 minutes of the device clock.
				if (lastValidGPSTime == 0) {
					lastValidGPSTime = gpsTime;
				} else if (!isGpsTimeJumpedBack) {

					if (gpsTime < lastValidGPSTime) {
						isGpsTimeJumpedBack = true;
					}
				}

				if (isGpsTimeJumpedBack) {

					// if the time is close to the phone time then accept it
					if (Math.abs(gpsTime - System.currentTimeMillis()) < 1000 * 60 * 5) {
						lastValidGPSTime = gpsTime;
						isGpsTimeJumpedBack = false;

					}

				}

			}
			GPSTracker.setTheLastOdometer();
		}

		// Broadcasts only when UnitConnectorBase reports no valid JBus results.
		if (UnitConnectorBase.hasValidJBusResults() == false) {
			Intent intent = new Intent(ACTION_GOT_LOCATION);
			intent.putExtra(EXTRA_LOCATION, location);
			baseActivity.sendBroadcast(intent);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {


	}

	/**
	 * success is false and address null when no result was found or geocoding failed.
	 */
	public interface OnGeocodingDone {
		void done(boolean success, RNYAddress address);
	}

	@Override
	public void onProviderEnabled(String s) {
		chackProviderAvialable();

	}

	@Override
	public void onProviderDisabled(String s) {
		chackProviderAvialable();
	}

	/**
	 * Returns null when there is no valid fix, no match or an IOException.
	 * Geocoder.getFromLocation blocks, so call this off the main thread.
	 */
	public Address getLastKnownAddress() {
		// hasValidLocation is called first; it may clear a stale fix and so return null here. Only
		// the first geocoder match is used.
		if (!hasValidLocation()) {
			return null;
		}
		Geocoder geocoder;

		List<Address> addresses;
		geocoder = new Geocoder(baseActivity, Locale.getDefault());

		try {
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

			if (addresses.size() > 0) {
				return addresses.get(0);
			} else {
				return null;
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Geocodes on a background thread; AsyncTask delivers the callback on the main thread. success
	 * is true exactly when an address was built. fullAddress is not filled here.
	 */
	public void getLastKnownAddress(final OnGeocodingDone done) {
		new AsyncTask<Void, Void, Void>() {
			RNYAddress address;

			@Override
			protected Void doInBackground(Void... voids) {
				Address adrs = getLastKnownAddress();
				if (adrs != null) {
					address = new RNYAddress();
					address.countryName = adrs.getCountryName();
					address.city = adrs.getLocality();
					address.setLocation(location);
					address.route = adrs.getThoroughfare();
					address.streetNumber = adrs.getSubThoroughfare();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (done != null) {
					done.done(address != null, address);
				}
			}
		}.execute();
	}

	/**
	 * Runs the blocking geocoder on the calling thread and calls done synchronously. It reports
	 * false on no match or IOException and skips all reporting when done is null.
	 */
	public void getAddressForLocation(final Context context, final Location location, final OnGeocodingDone done) {

		Geocoder geocoder;
		List<Address> addresses;
		geocoder = new Geocoder(context, Locale.getDefault());
		try {
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses.size() > 0) {
				Address adrs = addresses.get(0);

				if (done != null) {
					RNYAddress address = new RNYAddress();
					address.countryName = adrs.getCountryName();
					address.city = adrs.getLocality();
					address.setLocation(location);
					address.route = adrs.getThoroughfare();
					address.streetNumber = adrs.getSubThoroughfare();
					// Joins country, locality, street and house number with single spaces.
					address.fullAddress = String.format("%s %s %s %s", adrs.getCountryName(), adrs.getLocality(), adrs.getThoroughfare(), adrs.getSubThoroughfare());
					done.done(true, address);
				}
			} else {
				if (done != null) {
					done.done(false, null);
				}
			}

		} catch (IOException e) {
			if (done != null) {
				done.done(false, null);
			}
		}

	}
}
