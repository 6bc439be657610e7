package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.appmanager.WliAppManagerActivity;
import com.calvirix.driverlog.appmanager.WliMobileAppManager;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

	static boolean switchDriver = false;
	static boolean exitProgram = false;
	ProgressDialog pd;
	boolean isSyncBusy = false;
	LogEntry lastLogEntry;
	boolean isUpdateNotified;

	boolean switchToLogin;

	boolean isAddResetCycleWhenStartDuty;

	void notifyUpdate(LogEntry newLogEntry) {
		// A dialog needs a live window, so nothing is shown while the fragment is detached or
		// hidden, or while the activity is finishing or destroyed.
		if (!isAdded() || !isVisible() || thisActivity.isDestroyed() || thisActivity.isFinishing()) {
			return;
		}
		// The prompt is shown at most once per instance. The flag is set only after a dialog is
		// actually shown.
		if (isUpdateNotified) {
			return;
		}

		if (newLogEntry.getEntryType() != LogEntry.LogEntryType.STATE_ON_DUTY) {
			return;
		}

		// This reads the state before the new entry. actionAfterAddEntry calls this method before
		// it overwrites lastLogEntry, so the prompt only appears when going from off duty (or no
		// known state) to on duty.
		if (lastLogEntry != null && lastLogEntry.getEntryType() != LogEntry.LogEntryType.STATE_OFF_DUTY) {
			return;
		}
		if (PreferenceUtil.useInternalUpdateManager()) {
			WliMobileAppManager appManager = WliMobileAppManager.instance(thisActivity);
			if (appManager.hasAppForUpdate()) {
				AlertDialog.Builder builer = new AlertDialog.Builder(thisActivity)
						.setTitle(R.string.update)
						.setMessage(R.string.message_update_available)
						.setCancelable(false)
						.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								thisActivity.startActivity(new Intent(thisActivity, WliAppManagerActivity.class));
							}
						})
						.setIcon(R.drawable.ic_launcher);
				builer.setPositiveButton(R.string.later, new DialogInterface.OnClickListener() {
					@Override
					// not interesting
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alert = builer.create();
				alert.setIcon(R.drawable.ic_launcher);
				alert.show();
				isUpdateNotified = true;
			}
		} else {
			checkIsNeedUpdate(new WLIFragement.OnNeedUpdateCompleate() {

				@Override
				public void result(final boolean isNeeded, final boolean isObsolete) {

					thisActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isNeeded || isObsolete) {

								// On this connection only a plain alert is shown and
								// isUpdateNotified stays false, so the prompt can come back on the
								// next qualifying entry.
								if (UnitConnectorBase.isPiccoloWifi()) {
									showAlert(thisActivity.getString(R.string.new_version_available), thisActivity.getString(R.string.new_version_available_message_whene_connect_to_piccolo_wifi));
									return;
								}

								AlertDialog.Builder builer = new AlertDialog.Builder(thisActivity)
										.setTitle(R.string.update)
										.setMessage(isObsolete ? R.string.message_must_update : R.string.message_need_update)
										.setCancelable(false)
										.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The market: scheme opens the store app. If nothing
												// handles it, the https store page is tried, then a
												// toast is shown.
												final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DriverLogApplication.getApp().getPackageName()));
												if (intent.resolveActivity(thisActivity.getPackageManager()) != null) {
													startActivity(intent);
												} else {
													final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + DriverLogApplication.getApp().getPackageName()));
													if (intent2.resolveActivity(thisActivity.getPackageManager()) != null) {
														startActivity(intent2);
													} else {
														showToast(thisActivity.getString(R.string.cant_access_play_store));
													}
												}
											}
										})
										.setIcon(R.drawable.ic_launcher);
								// An obsolete version gets no "later" button. Together with
								// setCancelable(false), "update now" is then the only way to close
								// the dialog.
								if (!isObsolete) {
									builer.setPositiveButton(R.string.later, new DialogInterface.OnClickListener() {
										@Override
										// not interesting
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									AlertDialog alert = builer.create();
									alert.setIcon(R.drawable.ic_launcher);
									alert.show();
									isUpdateNotified = true;
								} else {

									AlertDialog alert = builer.create();
									alert.setIcon(R.drawable.ic_launcher);
									alert.show();
									isUpdateNotified = true;
								}
							}
						}
					});

				}
			});
		}
	}

	/**
	 * Every path must end by clearing isSyncBusy: here, on the offline or failed forced-online
	 * paths, after a CYCLE_RESET, or at the end of actionAfterAddEntry.
	 */
	public void addLogEntryFinal(final LogEntry logEntry) {

		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (logEntry == null || logEntry.getEntryType() == null) {
			isSyncBusy = false;
			Logger.i("LOOPER", "Release busy b:" + logEntry);

			return;
		}

		// Seed the last driver-state entry from the stored logs
		if (lastLogEntry == null) {
			// Seeding has to happen before actionAfterAddEntry replaces lastLogEntry, so
			// notifyUpdate can compare against a stored state on the first entry.
			if (logEntry.isDriverState()) {
				for (LogEntry log : getDriverLogs(true)) {
					if (log.isDriverState()) {
						lastLogEntry = log;
						break;
					}
				}
			}
		}

		if ((logEntry.getEntryType() == LogEntry.LogEntryType.LOGOUT) || (logEntry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY && logEntry.isEndOfShift())) {

			// Under a force-online license, a logout or end-of-shift entry is stored only after
			// the server accepts it. Offline, the entry is dropped and the status is rebuilt from
			// the stored logs.
			if (LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(logEntry.getDriverID())).isForceOnline()) {
				if (!thisActivity.isNetworkAvailable()) {
					showToast(String.format(thisActivity.getString(R.string.no_network_for), thisActivity.getString(R.string.logout)));
					calculateDriverStatusFromLogs();
					isSyncBusy = false;
					Logger.i("LOOPER", "Release busy d:" + logEntry);
				} else {
					SyncServerData.instance(thisActivity, logEntry.getDriverID()).sendAsync(logEntry, new SyncServerData.PostResponse() {

						@Override
						public void done() {
							// Any reply other than a case-insensitive "OK", including no reply,
							// counts as a failure and nothing is stored.
							if (response == null || !response.equalsIgnoreCase("OK")) {
								showToast(thisActivity.getString(R.string.logout_failed_cant_access_to_server_try_again_later));
								calculateDriverStatusFromLogs();
								Logger.i("LOOPER", "Release busy c:" + logEntry);
								isSyncBusy = false;
								return;
							}

							// This uses addLoggerSynced rather than addLogger, and no sync
							// follows, because the server already holds this entry.
							getDatabaseHandler().addLoggerSynced(logEntry, thisActivity.getBatteryStatus());
							actionAfterAddEntry(logEntry);

						}
					});
				}
			} else {
				getDatabaseHandler().addLogger(logEntry, thisActivity.getBatteryStatus());
				(new SyncServerData(thisActivity, getCurrentDriverId())).action(null);
				actionAfterAddEntry(logEntry);
			}
		} else {
			getDatabaseHandler().addLogger(logEntry, thisActivity.getBatteryStatus());
			(new SyncServerData(thisActivity, getCurrentDriverId())).action(null);
			actionAfterAddEntry(logEntry);
		}

		if (logEntry.getEntryType().isOnDutyState()) {
			Logger.i("ResetCycle", "Add new duty state");
			// The flag is cleared before the reset entry is written, so one duty start adds only
			// one CYCLE_RESET.
			if (isAddResetCycleWhenStartDuty) {
				Logger.i("ResetCycle", "Add new reset cycle");
				isAddResetCycleWhenStartDuty = false;
				LogEntry entry = new LogEntry(logEntry);
				entry.setEntryType(LogEntry.LogEntryType.CYCLE_RESET);
				entry.setOrigin(1);
				// Example: with the Canada rule and a long cycle this gives "Rules:canada,
				// Cycle:2". With the US rule it gives just "Rules:us".
				entry.setOtherInfo("Rules:" + (PreferenceUtil.isCurrentCanadaRule() ? "canada" : "us") + (PreferenceUtil.isCurrentCanadaRule() ? (", Cycle:" + (calculateTimers.getIsLongCycle() ? "2" : "1")) : ""));
				// The original time is set 10 ms past the current clock.
				entry.setOrigTime(System.currentTimeMillis() + 10);
				getDatabaseHandler().addLogger(entry, thisActivity.getBatteryStatus());
				(new SyncServerData(thisActivity, getCurrentDriverId())).action(null);
				// The duty entry is passed again, not the reset entry, so the status, timers and
				// list are recalculated once more with the reset stored.
				actionAfterAddEntry(logEntry);
			}
		}

		if (logEntry.getEntryType() == LogEntry.LogEntryType.CYCLE_RESET) {
			isSyncBusy = false;
			Logger.i("LOOPER", "Release busy e:" + logEntry);
		}
	}

	void actionAfterAddEntry(final LogEntry logEntry) {

		thisActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isPrimaryDriver()) {

					// The primary driver's auto-switch entries are copied to the last co-driver,
					// if one is recorded.
					if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID()) && logEntry.isAutoSwitchRule()) {
						LogEntry newLogEntry = new LogEntry(logEntry);
						newLogEntry.setDriverID(PreferenceUtil.getLastCoID());
						getDatabaseHandler().addLogger(newLogEntry, thisActivity.getBatteryStatus());
					}
				}
				calculateDriverStatusFromLogs();
				updateTimersText(true, "actionAfterAddEntry");
				listAdapter.notifyDataSetChanged();
				Logger.v(thisActivity, "STOP DETECTION", "Call handler");

				notifyUpdate(logEntry);

				// This update must stay after notifyUpdate, which depends on the previous state.
				if (logEntry.isDriverState())
					lastLogEntry = logEntry;

				calculateTimers.calculateTimers(getDriverLogs(true));
				listAdapter.notifyDataSetChanged();
				listAdapter.collapseOpenGrp();
				notifyUi();
				updateTimersText(true, "actionAfterAddEntry");

				if (!switchDriver) {
					if (logEntry.getEntryType() == LogEntry.LogEntryType.LOGOUT) {
						switchToLogin = true;
						LogEntry offDutyLogEntry = new LogEntry(logEntry);
						boolean generateOffDuty = PreferenceUtil.generateOffDutyOnLogout();
						LogEntry.DriverStatus driverStatus = calculateDriverStatusFromLogs(logEntry.getDriverID());
						// Entry times are offset so each driver's off duty comes before that
						// driver's logout. Example, logout at t: primary off duty at t-1, logout
						// at t, co-driver off duty at t+1, co-driver logout at t+2.
						if (generateOffDuty && !driverStatus.isOffDutyState()) {

							offDutyLogEntry.setSeqNumber(0);
							offDutyLogEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
							offDutyLogEntry.setOrigin(1);
							offDutyLogEntry.setTime(logEntry.getTime() - 1);
							offDutyLogEntry.setOtherInfo("Auto generated on driver logout.");
							Logger.v(thisActivity, "driverStatus", "Off Duty - Auto generated on driver logout.");

							getDatabaseHandler().addLogger(offDutyLogEntry, thisActivity.getBatteryStatus());
						}

						if (isPrimaryDriver()) {
							if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
								LogEntry entry = new LogEntry(logEntry);
								entry.setDriverID(PreferenceUtil.getLastCoID());
								entry.setSeqNumber(0);
								entry.setEntryType(LogEntry.LogEntryType.LOGOUT);
								entry.setOrigin(1);
								entry.setTime(logEntry.getTime() + 2);
								entry.setOtherInfo("Auto generated on main driver logout.");
								Logger.v(thisActivity, "driverStatus", "Logout - Auto generated on driver logout.");

								getDatabaseHandler().addLogger(entry, thisActivity.getBatteryStatus());

								// The co-driver's status is computed after their logout is
								// written, so only an existing off-duty state skips the extra
								// entry.
								driverStatus = calculateDriverStatusFromLogs(PreferenceUtil.getLastCoID());
								if (generateOffDuty && !driverStatus.isOffDutyState()) {
									// The same copy is reused, so its driver id must be switched
									// to the co-driver's.
									offDutyLogEntry.setSeqNumber(0);
									offDutyLogEntry.setDriverID(PreferenceUtil.getLastCoID());
									offDutyLogEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
									offDutyLogEntry.setOrigin(1);
									offDutyLogEntry.setTime(logEntry.getTime() + 1);
									offDutyLogEntry.setOtherInfo("Auto generated on driver logout.");
									Logger.v(thisActivity, "driverStatus", "Off Duty - Auto generated on driver logout.");

									getDatabaseHandler().addLogger(offDutyLogEntry, thisActivity.getBatteryStatus());
								}
							}
						}

						(new SyncServerData(thisActivity, getCurrentDriverId())).action(null);
					} else if (logEntry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY && logEntry.isEndOfShift()) {
						// End of shift, with the off duty at t: automatic logout at t+1, co-driver
						// off duty at t-2, co-driver logout at t-1.
						switchToLogin = true;
						LogEntry entry = new LogEntry(logEntry);
						entry.setSeqNumber(0);
						entry.setEntryType(LogEntry.LogEntryType.LOGOUT);
						entry.setOrigin(1);
						entry.setTime(logEntry.getTime() + 1);
						entry.setOtherInfo("Auto generated on driver OFF DUTY End Of Shift.");
						Logger.v(thisActivity, "driverStatus", "Logout - Auto generated on driver logout.");

						getDatabaseHandler().addLogger(entry, thisActivity.getBatteryStatus());

						if (isPrimaryDriver()) {
							if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
								entry = new LogEntry(logEntry);
								entry.setDriverID(PreferenceUtil.getLastCoID());
								entry.setSeqNumber(0);
								entry.setEntryType(LogEntry.LogEntryType.LOGOUT);
								entry.setOrigin(1);
								entry.setTime(logEntry.getTime() - 1);
								entry.setOtherInfo("Auto generated on main driver logout.");
								Logger.v(thisActivity, "driverStatus", "Logout - Auto generated on driver logout.");

								getDatabaseHandler().addLogger(entry, thisActivity.getBatteryStatus());

								boolean generateOffDuty = PreferenceUtil.generateOffDutyOnLogout();
								LogEntry.DriverStatus driverStatus = calculateDriverStatusFromLogs(PreferenceUtil.getLastCoID());
								if (generateOffDuty && !driverStatus.isOffDutyState()) {
									LogEntry offDutyLogEntry = new LogEntry(logEntry);
									offDutyLogEntry.setSeqNumber(0);
									offDutyLogEntry.setDriverID(PreferenceUtil.getLastCoID());
									offDutyLogEntry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
									offDutyLogEntry.setOrigin(1);
									offDutyLogEntry.setTime(logEntry.getTime() - 2);
									offDutyLogEntry.setOtherInfo("Auto generated on driver logout.");
									Logger.v(thisActivity, "driverStatus", "Off Duty - Auto generated on driver logout.");

									getDatabaseHandler().addLogger(offDutyLogEntry, thisActivity.getBatteryStatus());
								}

							}
						}
						(new SyncServerData(thisActivity, getCurrentDriverId())).action(null);
					}
				} else {
					// The flag covers a single entry. This branch never switches to login, never
					// copies to the co-driver and starts no sync.
					switchDriver = false;
					if (logEntry.getEntryType() == LogEntry.LogEntryType.LOGOUT) {
						LogEntry entry = null;
						boolean generateOffDuty = PreferenceUtil.generateOffDutyOnLogout();
						LogEntry.DriverStatus driverStatus = calculateDriverStatusFromLogs(logEntry.getDriverID());
						if (generateOffDuty) {
							if (!driverStatus.isOffDutyState()) {
								entry = new LogEntry(logEntry);
								entry.setSeqNumber(0);
								entry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
								entry.setOrigin(1);
								entry.setTime(logEntry.getTime() - 1);
								entry.setOtherInfo("Auto generated on driver logout.");
								Logger.v(thisActivity, "driverStatus", "Off Duty - Auto generated on driver logout.");

								getDatabaseHandler().addLogger(entry, thisActivity.getBatteryStatus());
							}
						}
					} else if (logEntry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY) {
						// The null check on otherInfo runs before isEndOfShift is asked.
						if (logEntry.getOtherInfo() != null && logEntry.isEndOfShift()) {
							LogEntry entry = new LogEntry(logEntry);
							entry.setSeqNumber(0);
							entry.setEntryType(LogEntry.LogEntryType.LOGOUT);
							entry.setOrigin(1);
							entry.setTime(logEntry.getTime() + 1);
							entry.setOtherInfo("Auto generated on driver OFF DUTY End Of Shift.");
							Logger.v(thisActivity, "driverStatus", "Logout - Auto generated on driver logout.");

							getDatabaseHandler().addLogger(entry, thisActivity.getBatteryStatus());
						}
					}

				}

				// Busy is cleared before switching to login, so the next entry is not blocked.
				isSyncBusy = false;
				Logger.i("LOOPER", "Release busy f:" + logEntry);
				if (switchToLogin) {
					showToast(thisActivity.getString(R.string.sync_data_with_server));
					switchToLogin();
				}
			}
		});
	}

	public static boolean programIsExiting() {
		return exitProgram;
	}

}
