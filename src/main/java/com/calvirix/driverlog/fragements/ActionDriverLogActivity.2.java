package com.calvirix.driverlog.fragements;

import android.print.PdfConverter;
import android.text.TextUtils;
import android.view.View;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.diagnostic.Diagnostic;
import com.calvirix.driverlog.diagnostic.DiagnosticCenter;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.police.OutputFile;
import com.calvirix.driverlog.utils.DiskUtils;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.util.ArrayList;
import java.util.List;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener 
{
	public static boolean showingWarningToast = false;
	boolean isDataTransferCheckBusy = false;
	long stateManualResetTimeTime;
	double lastOdometer;
	LogEntry driveEntry;

	/**
	 * Runs the network check on a background thread, so only the UI refresh at the end is posted
	 * back to the UI thread. An active data-transfer diagnostic or malfunction is retried at most
	 * daily. Otherwise the check runs when there has never been a success or the last one is over
	 * 7 days old.
	 */
	public void checkDiagnosticsMalfunctionDataTransfer()
	{
		if (isDataTransferCheckBusy)
			return;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean update = false;
				if (calculateTimers.isMalfunctionDataTransferActive() || calculateTimers.isDiagDataTransferActive())
				{
					long lastTimeFailed = calculateTimers.getLastTimeDataTransferFailed();
					// retry at most once every 24 hours
					if (System.currentTimeMillis() - lastTimeFailed >= 86400000L)
					{
						// A successful transfer clears whichever state is active. The diagnostic
						// is cleared in preference to the malfunction, and the success time and
						// failure count are reset.
						if (checkTransfer())
						{
							PreferenceUtil.setLastDataTransferSuccess();
							PreferenceUtil.resetDataTransferFailedCount();
							update = true;
							if (calculateTimers.isDiagDataTransferActive())
							{
								String json = LogEntry.getMalfunctionDiagOtherInfo('4');
								addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_CLEARED, json, null, null, null, 1);
								calculateTimers.setDiagDataTransferActive(false);
							}
							else
							{
								String json = LogEntry.getMalfunctionDiagOtherInfo('S');
								addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_CLEARED, json, null, null, null, 1);
								calculateTimers.setMalfunctionDataTransferActive(false);
							}
						}
						else
						{
							PreferenceUtil.incDataTransferFailedCount();
							// The check is for equality, so the malfunction is logged once, when
							// the fourth failure is counted while the diagnostic is active. The
							// count goes back to zero only on a successful transfer.
							if (calculateTimers.isDiagDataTransferActive())
								if (PreferenceUtil.getDataTransferFailedCount() == 4)
								{
									String json = LogEntry.getMalfunctionDiagOtherInfo('S');
									addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_LOGGED, json, null, null, null, 1);
									calculateTimers.setMalfunctionDataTransferActive(true);
									update = true;
								}
						}
					}
				}
				else
				{
					long lastSuccess = PreferenceUtil.getLastDataTransferSuccess();
					//if we never succeeded or more than 7 days passed since the last success
					if (lastSuccess == 0 || (System.currentTimeMillis() - lastSuccess > 604800000L))
					{
						if (checkTransfer())
						{
							PreferenceUtil.setLastDataTransferSuccess();
							PreferenceUtil.resetDataTransferFailedCount();
						}
						else
						{
							// With no diagnostic or malfunction active, one failed periodic
							// transfer logs the data-transfer diagnostic.
							update = true;
							String json = LogEntry.getMalfunctionDiagOtherInfo('4');
							addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, json, null, null, null, 1);
							calculateTimers.setDiagDataTransferActive(true);
						}
					}

				}

				if (update)
				{
					thisActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							thisActivity.setPoliceIconByMalfunction();
							setDaigMalView();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Synchronized so overlapping calls run one at a time. Returns false when there is no network
	 * and on any exception.
	 */
	synchronized boolean checkTransfer()
	{
		try
		{
			if (GPSTracker.isNetworkAvailable(thisActivity) == false)
				return false;

			CalculateTimers calculatorEditd = ActionPolicemanView.getCalculator(getDriverLogs(false),
					eightDaysCicle, 0, thisActivity);

			OutputFile file = ActionPolicemanView.generateOutputFile(calculatorEditd, LogEntryDatabaseHandler.instance(thisActivity),
					PreferenceUtil.getLastID(), PreferenceUtil.getLastCoID());

			if (PreferenceUtil.isCurrentCanadaRule())
			{
				PdfConverter.getInstance();
				String html = "";
				int cycleLength = (int) calculatorEditd.getCycleLenDays();
				// The loop includes day 0, so a 14-day cycle yields 15 pages.
				for (int i = cycleLength; i >= 0; i--)
				{
					html += "<div style=\"background-color:black\"><br/></div>";

					String htmlPage = ActionPolicemanView.generatePageCanada(thisActivity, calculatorEditd,
							PreferenceUtil.getLastID(), PreferenceUtil.getLastCoID(),
							LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()),
							getDriverLogs(false), thisActivity.getResources().getConfiguration().orientation,
							i, GPSTracker.getLastCity(), GPSTracker.getLastState());

					html += htmlPage;
				}
			}
			OutputFile fileEditd = file;

			String url = fileEditd.getFile();
			return HttpClient.checkOutputFile(url).success;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Logs or clears the data recording malfunction depending on the free disk space.
	 */
	public void checkMalfunctionDataRecord()
	{
		boolean needUpdate = false;
		long freeSpace = DiskUtils.freeSpace(false);
		// Converts bytes to megabytes. For example, 1,572,864 bytes is 1.5 MB, which is under the
		// 2 MB limit and logs the recording malfunction.
		float freeSpaceMb = freeSpace / 1024f / 1024f;

		if (freeSpaceMb < 2f)
		{
			// Entries are written only when the state changes, so repeated calls do not duplicate
			// log entries.
			if (!calculateTimers.isMalfunctionDataRecordActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('R');
				addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_LOGGED, json, null, null, null, 1);
				calculateTimers.setMalfunctionDataRecordActive(true);
			}
		} 
		else
		{
			if (calculateTimers.isMalfunctionDataRecordActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('R');
				addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_CLEARED, json, null, null, null, 1);
				calculateTimers.setMalfunctionDataRecordActive(false);
			}
		}

		if (needUpdate)
		{
			thisActivity.setPoliceIconByMalfunction();
			setDaigMalView();
		}

	}

	public void checkDiagMissingRequiredData()
	{
		if (!calculateTimers.isDiagMissingDataActive())
		{
			ArrayList<String> missingReuiredData = calculateTimers.getMissingRequiredData();
			if (missingReuiredData != null && missingReuiredData.size() > 0)
			{
				// Missing items are joined with commas, so ["a","b"] is stored as "[a,b]" after
				// the diagnostic info.
				String info = TextUtils.join(",", missingReuiredData);
				Logger.i("Missing required data", info);
				String json = String.format("%s [%s]", LogEntry.getMalfunctionDiagOtherInfo('3'), info);
				addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, json, null, null, null, 1);
			}
		}
	}

	public void checkDiagMalfunctionPowerNew()
	{
		// When the engine is turning, a truck is set and no engine-on entry exists, an engine
		// power-up entry is stored first. It is filled from the unit, the activity and GPS before
		// it is saved.
		if (UnitConnectorBase.getRpm() > 0 && !Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())
				&& ActionDetailActivity.getLastEngineOn() == null)
		{
			LogEntry engOnLog = new LogEntry(LogEntry.LogEntryType.ENG_POWER_UP);
			UnitConnectorBase.fillEntry(engOnLog);
			thisActivity.fillEntry(engOnLog);
			GPSTracker.fillLocation(engOnLog);
			GPSTracker.setReverseGpsInfo(engOnLog);
			LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).addLogger(engOnLog, thisActivity.getBatteryStatus());
		}

		boolean needUpdate = false;
		final char DIAG_POWER_ODB_TYPE = '1';

		// Called before the isDiagnostic and isMalfunction queries below. Its result supplies the
		// description used to set back event times.
		Diagnostic diag = DiagnosticCenter.checkDiagnostic(DIAG_POWER_ODB_TYPE, getCurrentDriverStatus());
		
		if (DiagnosticCenter.isDiagnostic(DIAG_POWER_ODB_TYPE))
		{
			if (calculateTimers.isDiagPowerActive() == false)
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo(DIAG_POWER_ODB_TYPE) + ", Additional info :" + DiagnosticCenter.getDescription(DIAG_POWER_ODB_TYPE);
				Long eventTime = null;
				// When the application was stopped, the entry is dated one minute after the last
				// tick instead of now.
				if (diag.getDiagnosticDescription().equalsIgnoreCase("Application stopped"))
					eventTime = PreferenceUtil.getLastTimeTick() + 1 * 60 * 1000;
				addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, json, eventTime, null, null, 1);
			}
		}
		else
		{
			if (calculateTimers.isDiagPowerActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo(DIAG_POWER_ODB_TYPE);
				addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_CLEARED, json, null, null, null, 1);
			}
		}
		
		if (DiagnosticCenter.isMalfunction(DIAG_POWER_ODB_TYPE, calculateTimers))
		{
			if (calculateTimers.isMalfunctionPowerActive() == false)
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('P');
				Long eventTime = null;
				if (diag.getDiagnosticDescription().equalsIgnoreCase("Application stopped"))
					eventTime = PreferenceUtil.getLastTimeTick() + CalculateTimers.MAX_ALLOWED_DIAG_POWER_TIME_MS;
				addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_LOGGED, json, eventTime, null, null, 1);
				calculateTimers.setMalfunctionPowerActive(true);
			}
		} 
		else 
		{
			if (calculateTimers.isMalfunctionPowerActive()) 
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('P');
				addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_CLEARED, json, null, null, null, 1);
				calculateTimers.setMalfunctionPowerActive(false);
			}
		}
		
		if (needUpdate) 
		{
			thisActivity.setPoliceIconByMalfunction();
			setDaigMalView();
		}
	}

	public void checkDiagMalfunctionEngSyncRoni()
	{
		boolean needUpdate = false;
		final char ENGINE_SYNC_ODB_TYPE = '2';

		DiagnosticCenter.checkDiagnostic(ENGINE_SYNC_ODB_TYPE, getCurrentDriverStatus());

		if (DiagnosticCenter.isDiagnostic(ENGINE_SYNC_ODB_TYPE))
		{
			if (calculateTimers.isDiagEngineSyncActive() == false)
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo(ENGINE_SYNC_ODB_TYPE) + ", Additional info :" + DiagnosticCenter.getDescription(ENGINE_SYNC_ODB_TYPE);
				addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, json, null, null, null, 1);
			}
		}
		else
		{
			if (calculateTimers.isDiagEngineSyncActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo(ENGINE_SYNC_ODB_TYPE);
				addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_CLEARED, json, null, null, null, 1);
			}
		}

		if (DiagnosticCenter.isMalfunction(ENGINE_SYNC_ODB_TYPE, calculateTimers))
		{
			if (calculateTimers.isMalfunctionEngineSyncActive() == false)
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('E');
				addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_LOGGED, json, null, null, null, 1);
			}
		}
		else
		{
			if (calculateTimers.isMalfunctionEngineSyncActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('E');
				addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_CLEARED, json, null, null, null, 1);
			}
		}

		if (needUpdate)
		{
			thisActivity.setPoliceIconByMalfunction();
			setDaigMalView();
		}
	}

	public void checkDiagMalfunctionPosition()
	{
		// Under the new Canada rules, accounts of type "E" skip the position check entirely.
		if (PreferenceUtil.isCurrentCanadaRule())
			if (PreferenceUtil.isNewCanadaRules())
			{
				String accountType = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType();
				if (accountType.equals("E"))
					return;
			}

		boolean needUpdate = false;

		// A missing or non-positive reading from either source, or no valid JBus results, returns
		// before any change. A bad reading therefore neither logs nor clears anything.
		Double currentOdo = ActionDetailActivity.getmGPS().getLocationOdometer();
		if (currentOdo == null || currentOdo <= 0)
			return;

		if (!UnitConnectorBase.hasValidJBusResults())
			return;
		
		double previousOdo = UnitConnectorBase.getLastOdometer();
		if (previousOdo <= 0)
			return;

		// Engine odometer minus GPS odometer, with 5.0 as the threshold. For example, 1000.0 -
		// 994.0 = 6.0 logs the diagnostic.
		double delta = previousOdo - currentOdo;
		if (delta < 5.0)
		{
			if (calculateTimers.isDiagPositionActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('7');
				addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_CLEARED, json, null, null, null, 1);
			}
		}
		else
		{
			if (!calculateTimers.isDiagPositionActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('7');
				addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, json, null, null, null, 1);
			}
		}

		// The malfunction follows accumulated position-diagnostic time, not the current delta.
		if (calculateTimers.getTotalDiagPositionAccumelativeTimeMs() < CalculateTimers.MAX_ALLOWED_DIAG_POSITION_MS)
		{
			if (calculateTimers.isMalfunctionPositionActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('L');
				addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_CLEARED, json, null, null, null, 1);
			}
		}
		else
		{
			if (!calculateTimers.isMalfunctionPositionActive())
			{
				needUpdate = true;
				String json = LogEntry.getMalfunctionDiagOtherInfo('L');
				addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_LOGGED, json, null, null, null, 1);
			}
		}

		if (needUpdate)
		{
			thisActivity.setPoliceIconByMalfunction();
			setDaigMalView();
		}
	}

	/**
	 * Takes the first driver-state entry in the order returned by getDriverLogs(true), skipping
	 * deleted and future-dated entries. Only cycle reset or switch entries reached before that
	 * point update the manual reset time.
	 */
	@Override
	public void calculateDriverStatusFromLogs()
	{
		// Cleared first so that a stale drive entry never survives when the new state is not
		// driving.
		driveEntry = null;
		if (getDriverLogs(false) == null || getDriverLogs(false).size() == 0)
		{
			seCurrentDriverStatus(LogEntry.DriverStatus.UNKNOWN, "calculateDriverStatusFromLogs - no logs");
			return;
		}

		long currentTime = System.currentTimeMillis();
		boolean found = false;
		for (LogEntry savedlog : getDriverLogs(true))
		{
			if (savedlog.isDeleted())
				continue;

			if (savedlog.getTime() > currentTime)
				continue;

			if (PreferenceUtil.isCurrentCanadaRule())
			{
				if (savedlog.getEntryType().id() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1.id() || savedlog.getEntryType().id() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2.id())
					stateManualResetTimeTime = savedlog.getTime();
			}
			else if (savedlog.getEntryType().id() == LogEntry.LogEntryType.CYCLE_RESET.id())
			{
				stateManualResetTimeTime = savedlog.getTime();
			}

			if (savedlog.getEntryType().isDriverState() == false)
				continue;
			
			LogEntry.DriverStatus driverState = savedlog.getDriverState();

			driverState.setEntry(savedlog);

			seCurrentDriverStatus(driverState, "calculateDriverStatusFromLogs");
			currenStateStartTime = savedlog.getTime();

			if (savedlog.isDrivingNow())
				driveEntry = savedlog;

			found = true;

			break;
		}

		// With no usable driver-state entry, the status is UNKNOWN and the start time is 0.
		if (!found)
		{
			seCurrentDriverStatus(LogEntry.DriverStatus.UNKNOWN, "calculateDriverStatusFromLogs not found,");
			currenStateStartTime = 0;
		}
		
		resetViolationMessages(false);
	}
	
	/**
	 * Reads the given driver's logs straight from the database and returns the state without
	 * changing any activity fields.
	 */
	public LogEntry.DriverStatus calculateDriverStatusFromLogs(String driverId)
	{
		List<LogEntry> logs = LogEntryDatabaseHandler.instance(thisActivity).getAllLogs(driverId, false);

		if (logs == null || logs.size() == 0)
		{
			return LogEntry.DriverStatus.UNKNOWN;
		}
		
		long currentTime = System.currentTimeMillis();

		for (LogEntry savedlog : logs)
		{
			if (savedlog.isDeleted())
				continue;
			
			if (savedlog.getTime() > currentTime)
				continue;
			
			if (savedlog.getEntryType().id() == LogEntry.LogEntryType.CYCLE_RESET.id() || savedlog.getEntryType().id() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1.id() || savedlog.getEntryType().id() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2.id())
				;
			
			if (savedlog.getEntryType().isDriverState() == false)
				continue;
			
			LogEntry.DriverStatus driverState = savedlog.getDriverState();

			driverState.setEntry(savedlog);

			return driverState;
		}
		
		return LogEntry.DriverStatus.UNKNOWN;
	}


	@Override
	public void submitNow()
	{
		// Submitting is blocked until admin-edited entries are reviewed. The alert's action opens
		// fragment 3.
		if (hasAdminEdits())
		{
			showAlert(thisActivity, thisActivity.getString(R.string.attention),
					thisActivity.getString(R.string.first_must_review_edited_entries_by_admin), null, new Runnable(){
						public void run() {
							thisActivity.setFragement(3);
						}
					});
			return;
		}

		showSubmitMessage();
	}

	@Override
	public boolean isSubmitEnabled()
	{
		// Submitting is disabled when there are no timers yet, and always for admin and viewer
		// modes.
		if (calculateTimers == null)
			return false;

		if (PreferenceUtil.isAdmin() || PreferenceUtil.isViewerMode())
			return false;
		
		return calculateTimers.needStateSubmitted();
	}
	
	/**
	 * Can be called from any thread. It returns silently if the activity is gone or finishing, or
	 * while a warning toast is showing, and it swallows exceptions.
	 */
	public void showToast(final String message) {
		try{
			if (thisActivity == null)
				return;
			
			if (thisActivity.isFinishing() || thisActivity.isDestroyed())
				return;
			
			if (showingWarningToast) 
				return;
					
			thisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Calls the overload that takes the activity, not this method again.
						showToast(thisActivity, message);
					}catch (Exception ex) {
					}
				}
			});
		} catch (Exception ex) {
		}
	}
}
