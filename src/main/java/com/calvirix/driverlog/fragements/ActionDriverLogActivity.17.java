package com.calvirix.driverlog.fragements;
import android.os.Bundle;
import android.view.View;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

	// Cycle restart - should be added only once. This keeps new Cycle Reset day
	// when the cycle can be reset again.
	long nextResetTime;

	// Is set to true every time when the cycle is reset and should be added
	// only once.
	public boolean cycleResetWasDone;

	static long chengeRuleTimeStamp = 0;

	public boolean gaveResetCycleMessage;

	boolean canDoReset;

	boolean isAddResetCycleWhenStartDuty;


	 boolean wrnGaveShortHaulMaxed;
	 boolean wrnGaveCycleViolation;
	 boolean wrnGaveOnDutyInShiftViolation;
	 boolean wrnGaveDriveInShiftLimitViolation;
	 boolean wrnGave8hoursViolation;

	LogEntry driveEntry;

	static HashMap<LogEntry.ViolationType, LogEntry> violationMap;

	private boolean needToReplaceCalculate;

	boolean runBeeper;

	BroadcastReceiverBase rnyLocationReceiver;
	BroadcastReceiverBase deviceReceiver;
	BroadcastReceiverBase ruleChangeReceiver;
	BroadcastReceiverBase reCalculateReceiver;
	BroadcastReceiverBase connectionReceiver;

	BroadcastReceiverBase messageArrivedReceiver;

	public boolean editWasDone = false;

	long startStopTime;

	SimpleDateFormat dateFormatUs;

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i("DriverLog", "On destroy");

		// Each unregister has its own try so one failure does not skip the rest.
		try {
			if (rnyLocationReceiver != null)
				rnyLocationReceiver.unRegister();
		} catch (Exception e) {
		}

		try {
			if (deviceReceiver != null)
				deviceReceiver.unRegister();
		} catch (Exception e) {
		}

		try {
			if (ruleChangeReceiver != null)
				ruleChangeReceiver.unRegister();
		} catch (Exception e) {
		}

		try {
			if (connectionReceiver != null)
				connectionReceiver.unRegister();
		} catch (Exception e) {
		}

		try {
			if (reCalculateReceiver != null)
				reCalculateReceiver.unRegister();
		} catch (Exception e) {
		}

		try {
			if (deviceReceiver != null)
				deviceReceiver.unRegister();
		} catch (Exception e) {
		}

		// Stop BEEPER
		if (isPrimaryDriver()) {
			if (DriverLogApplication.getApp().looper != null)
				DriverLogApplication.getApp().looper.stop();
			runBeeper = false;
		}

		try {
			if (messageArrivedReceiver != null)
				messageArrivedReceiver.unRegister();
		} catch (Exception e) {
		}
	}

	void changeRule(LogEntry.LogEntryType switchTo, int origin) {
		// Origin 2 passes no timestamp; otherwise chengeRuleTimeStamp is used, with 0 meaning
		// none.
		if (origin == 2)
			addNewLogEntry(switchTo, null, null, null, null, 2);
		else
			addNewLogEntry(switchTo, null, chengeRuleTimeStamp == 0 ? null : chengeRuleTimeStamp, null, null, 1);
		thisActivity.invalidateActionBarMenu();
	}

	void refresh(Bundle extras) {
		needToReplaceCalculate = false;
		List<LogEntry> logs = getDriverLogs(true);
		// The rule must be set before calculating, and the status is derived from the fresh
		// timers. Null extras or a missing "reSync" give false.
		setCalculateTimersByCountryRule(true);
		calculateTimers.calculateTimers(logs);
		calculateDriverStatusFromLogs();
		listAdapter.setLogList(logs);
		listAdapter.notifyDataSetChanged();
		updateAll(extras != null && extras.getBoolean("reSync", false));
	}

	public long resetViolation(char violationID, long currentStateStartTime) {
		long violationTime = PreferenceUtil.getViolationTime(violationID);
		// A stored time after the current state start is cleared to 0 in preferences; otherwise it
		// is returned unchanged.
		if (violationTime > currentStateStartTime) {
			violationTime = 0;
			PreferenceUtil.writeViolationTime(violationID, violationTime);
		}
		return violationTime;
	}

	public void forceResetViolationMessages(long currentStateStartTime) {
		cycleResetWasDone = false;
		gaveResetCycleMessage = false; // Reset cycle
		wrnGaveShortHaulMaxed = false;
		wrnGaveCycleViolation = false;
		wrnGaveOnDutyInShiftViolation = false;
		wrnGaveDriveInShiftLimitViolation = false;
		wrnGave8hoursViolation = false;
	}


	public long clearViolation(char violationID) {
		long violationTime = 0;
		PreferenceUtil.writeViolationTime(violationID, violationTime);
		return violationTime;
	}

	public void clearViolationMessages() {
		cycleResetWasDone = false;
		gaveResetCycleMessage = false; // Reset cycle
		wrnGaveShortHaulMaxed = false;
		wrnGaveCycleViolation = false;
		wrnGaveOnDutyInShiftViolation = false;
		wrnGaveDriveInShiftLimitViolation = false;
		wrnGave8hoursViolation = false;
	}

	@Override
	public void resetViolationMessages(boolean force) {
		// Cycle-reset flags clear whenever on duty.
		if (getCurrentDriverStatus() != null && getCurrentDriverStatus().isOnDutyState()) {
			cycleResetWasDone = false;
			gaveResetCycleMessage = false;
		}
		// Warning flags reset only when forced or after an edit, and the edit flag is consumed.
		if (force || editWasDone) {
			wrnGaveShortHaulMaxed = false;
			wrnGaveCycleViolation = false;
			wrnGaveOnDutyInShiftViolation = false;
			wrnGaveDriveInShiftLimitViolation = false;
			wrnGave8hoursViolation = false;
			editWasDone = false;
		}
	}

	/**
	 * Both flags are cleared first, so the bus-rule return of 0 leaves them false.
	 */
	public long checkNextResetTime() {
		isAddResetCycleWhenStartDuty = false;
		canDoReset = false;
		if (PreferenceUtil.isBusRule()) { // No rest period for a bus
			return 0;
		}

		Calendar c = null;

		// Counted from now unless a resting start is known.
		long resettingFrom = System.currentTimeMillis();
		if (calculateTimers.getRestingSince() > 0)
			resettingFrom = calculateTimers.getRestingSince();

		boolean isReset168Rule = PreferenceUtil.isCycleReset168RuleEnabled();
		boolean isReset2NightsRule = PreferenceUtil.isCycleReset2NightsRuleEnabled();

		if (isReset168Rule) {
			long lastResetTime = calculateTimers.getLastCycleResetTime();
			if (lastResetTime > 0) {
				// The gap getter is in seconds; 1000L keeps the product in long milliseconds. The
				// reset cannot come before the previous reset plus this gap.
				resettingFrom = Math.max(resettingFrom, lastResetTime + 1000L * calculateTimers.getCycleResetAfterPreviousTesetTimeSec());
			}
		}

		c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.setTimeInMillis(resettingFrom);

		if (!isReset2NightsRule) {
			// The cast assumes the reset period fits an int; for example, 34 hours is 122400
			// seconds.
			c.add(Calendar.SECOND, (int) calculateTimers.getCycleResetTimeSec());
		} else {
			// Under the two-nights rule, a rest starting at 19:00 or later uses the plain reset
			// period. An earlier start jumps two calendar days to 05:00; for example, resting from
			// Monday 14:30:00 gives Wednesday 05:00:00. Hours are taken in the PreferenceUtil time
			// zone.
			if (c.get(Calendar.HOUR_OF_DAY) >= 19) {
				// Regular rule
				c.add(Calendar.SECOND, (int) calculateTimers.getCycleResetTimeSec());
			} else {
				// Remove clock time and add 2 days
				c.add(Calendar.DAY_OF_MONTH, 2);
				c.set(Calendar.HOUR_OF_DAY, 5);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.MILLISECOND, 0);
			}
		}

		nextResetTime = c.getTimeInMillis();

		long resetingPeriodSec = 0;
		// Stays 0 when not resting, so only the new-driver or Canada UNKNOWN branch can allow a
		// reset then.
		if (calculateTimers.getRestingSince() != 0) {
			resetingPeriodSec = (System.currentTimeMillis() - calculateTimers.getRestingSince()) / 1000;
		}

		// && binds tighter than ||, so a reset is allowed when off duty and either rested the full
		// reset period or on a new-driver entry, or when the status is UNKNOWN under the "canada"
		// rule.
		if (getCurrentDriverStatus().isOffDutyState()
				&& (resetingPeriodSec >= calculateTimers.getCycleResetTimeSec() || getCurrentDriverStatus().getEntry().isNewDriver())
				|| getCurrentDriverStatus() == LogEntry.DriverStatus.UNKNOWN && PreferenceUtil.getCurrentRule().equalsIgnoreCase("canada")) {
			canDoReset = true;
		}
		if (canDoReset) {
			isAddResetCycleWhenStartDuty = true;
			// Outside the Canada rule, a stored truck number withdraws canDoReset, but
			// isAddResetCycleWhenStartDuty stays true.
			if (!PreferenceUtil.isCurrentCanadaRule()) {
				if (!Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber()))
				{
					canDoReset = false;
				}
			}
		}
		return nextResetTime;
	}

	public long claculateStartResetTime() {
		// A resting start is used only when the 168 rule is off; with it, the start moves no
		// earlier than the last reset plus the gap.
		long resetFrom = currenStateStartTime;
		// Re-calculate currenStateStartTime, move to the end of last resting.
		if (PreferenceUtil.isCycleReset168RuleEnabled()) {
			long lastResetTime = calculateTimers.getLastCycleResetTime();
			if (lastResetTime > 0) {
				resetFrom = Math.max(resetFrom, lastResetTime + 1000L * calculateTimers.getCycleResetAfterPreviousTesetTimeSec());
			}
		} else if (calculateTimers.getRestingSince() > 0) {
			resetFrom = calculateTimers.getRestingSince();
		}

		return resetFrom;
	}

	public LogEntry addNewLogViolationEntry(LogEntry.LogEntryType newEntryType, String otherInfo, Long insertBefore, LogEntry.ViolationType violationType) {
		LogEntry entry = new LogEntry(newEntryType);
		// driveEntry must be non-null here; addViolation returns early when it is null.
		entry.setDriveSeqNumber(driveEntry.getOrigTime());
		entry.setOtherInfo(otherInfo);
		entry.setOrigin(1);
		entry.setViolationType(violationType.getId());
		entry.setViolationRule(calculateTimers.getCalculateRules().getRuleName());

		// Insert 1s before startStopTime when it is set
		return addNewLogEntry(entry, startStopTime > 0 ? Long.valueOf(startStopTime - 1000) : insertBefore, false, null);
	}

	public void addViolation(String otherInfo, long timeDiffSec, LogEntry.ViolationType violationType) {
		if (driveEntry == null)
			return;

		Calendar.getInstance(PreferenceUtil.getTimeZone()).getTimeInMillis();

		if (checkIsViolationAdded(violationType)) 
			return;
		
		LogEntry violationLog = addNewLogViolationEntry(LogEntry.LogEntryType.VIOLATION, otherInfo, null, violationType);
		if (violationLog == null)
			return;

		// The map is keyed by type, so this replaces the previous entry for the type.
		violationMap.put(LogEntry.ViolationType.fromId(violationLog.getViolationType()), violationLog);
		
		Logger.v(thisActivity, "Vioation", otherInfo);
	}

	boolean checkIsViolationAdded(LogEntry.ViolationType violationType) {
		// This locks the same monitor as loadViolationFromLogs, which replaces the map.
		synchronized (thisActivity) {
			LogEntry lastEntry = violationMap.get(violationType);
			if (lastEntry == null) 
				return false;
			// A new drive has a different orig time, so the same violation type can be logged once
			// per drive.
			return lastEntry.getDriveSeqNumber() == driveEntry.getOrigTime();
		}
	}
	
	private synchronized boolean checkViolationsAndWarnings() {
		Logger.i("Calculator Summary", getCalculatorTimersString(calculateTimers));
		// A clock jump returns true without checking, so no violation is logged from a bad time.
		if (!DriverLogApplication.getLocationManager().isTabletTimeValid()) {
			Logger.i("Violations and Warnings", "Time of tablet jumped, ignore violation");
			return true;
		}

		if (PreferenceUtil.isCurrentCanadaRule())
			return checkViolationsAndWarningsCanada();
		return checkViolationsAndWarningsUS();
	}

	/**
	 * Every type starts as null. The first matching VIOLATION entry per type is kept, so the order
	 * of getDriverLogs(false) decides which one counts. Entries logged under another rule name are
	 * ignored.
	 */
	void loadViolationFromLogs() {

		synchronized (thisActivity) {
			violationMap = new HashMap<LogEntry.ViolationType, LogEntry>();
			violationMap.put(LogEntry.ViolationType.VIOLATION_EIGHT_HOURS_NO_BREAK, null);
			violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT, null);
			violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE, null);
			violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_SHIFT_LENGTH, null);
			violationMap.put(LogEntry.ViolationType.VIOLATION_SHORT_PASSED_MAX_ON_DUTY, null);
			violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_DAY, null);
			violationMap.put(LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_DAY, null);
			
			List<LogEntry> entries = getDriverLogs(false);
			for (LogEntry entry : entries) {
				if (entry.getEntryType().id() == LogEntry.LogEntryType.VIOLATION.id() && entry.getViolationRule() != null
						&& entry.getViolationRule().equalsIgnoreCase(calculateTimers.getCalculatorRuleName())) {
					LogEntry lastEntry = violationMap.get(LogEntry.ViolationType.fromId(entry.getViolationType()));
					if (lastEntry == null)  {
						violationMap.put(LogEntry.ViolationType.fromId(entry.getViolationType()), entry);
					}
				}
			}
		}
	}

	// United States rules
	private boolean checkViolationsAndWarningsUS() {

		Logger.i("Violations and Warnings", "US Rules");

		long now = System.currentTimeMillis();
		long warnBeepTime = PreferenceUtil.getWarnTimeMinutes();
		long warnPopupTime = PreferenceUtil.getWarnPopupDialogTimeMinutes();

		// Nothing to do unless driving now
		boolean canCheckViolations = getCurrentDriverStatus().isDrivingNow();
		if (!canCheckViolations) {
			return true;
		}
		
		// The map is reloaded only while driving, right before the checks that read it.
		loadViolationFromLogs();

		boolean stillDriveing = true;

		// Mexico rules skip the cycle check.
		if (!calculateTimers.isRulesMexico()) {
			stillDriveing = checkCycleViolationAndWarningsUS() && stillDriveing;
		}

		// The call sits left of && so the shift check always runs, even when the cycle check
		// returned false.
		stillDriveing = checkShiftViolationAndWarningsUS() && stillDriveing;

		return stillDriveing;
	}

	public String getCalculatorTimersString(CalculateTimers timer) {

		// Cycle start comes in seconds and shift start in milliseconds. dateFormatUs must be set
		// before this runs.
		String ret =
				String.format("\n<b>Calculate for:</b>%s<br/>\n", timer.getDriverLogMetadata()) + String.format("<b>Country State Rule:</b>%s<br/>\n", timer.getCalculatorRuleName())
						+ String.format("<b>Ruling:</b>%s<br/>\n", PreferenceUtil.isAOBRDOnly()?"AOBRD":"ELD") + String.format("<b>Cycle Length:</b> %s<br/>\n", timer.getCycleLenDays()) + String.format("<b>Cycle Max On Duty Hours:</b> %s<br/>\n", timer.getCycleMaxHours())
						+ String.format("<b>Cycle Start:</b> %s<br/>\n", dateFormatUs.format(new Date(timer.getCycleStartTime() * 1000L))) + String.format("<b>Cycle Reset After:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getCycleResetTimeSec()))
						+ String.format("<b>Shift Start:</b> %s<br/>\n", dateFormatUs.format(new Date(timer.getShiftStartTime()))) + String.format("<b>Shift Max OnDuty Hours:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getMaxOnDutyInShift()))
						+ String.format("<b>Shift Max Driving:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getMaxDriveInShift())) + String.format("<b>Shift Reset After:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getShiftResetTimeSec()))
						+ String.format("<b>Drive type:</b> %s<br/>\n", timer.isShortHaul() ? "Short Haul" : "Long Haul") + String.format("<b>Driver Status:</b> %s<br/>\n", getCurrentDriverStatus())
						+ String.format("<b>Cycle On duty til now:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getTotalOnDutyInCycle())) + String.format("<b>Shift On duty til now:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getShiftTimeUsed()))
						+ String.format("<b>Shift Total Driving:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getTotalDriveInShift())) + String.format("<b>Shift On duty left:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getOnDutyInShiftTimeLeft()))
						+ String.format("<b>Shift Driving left:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getDriveLeftInShift())) + String.format("<b>Total 8 Hour Drive Time This Shift:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getTotal8HourDriveTimeThisShift()));
		return ret;
	}
}
