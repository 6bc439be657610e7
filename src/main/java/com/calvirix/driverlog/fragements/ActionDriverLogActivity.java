package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.print.PdfConverter;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.AgSource;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.ResetCycleCalculator;
import com.calvirix.driverlog.SubmitStatus;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.ViolationCalculator;
import com.calvirix.driverlog.WLIService;
import com.calvirix.driverlog.appmanager.WliAppManagerActivity;
import com.calvirix.driverlog.appmanager.WliMobileAppManager;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry.DriverStatus;
import com.calvirix.driverlog.calculateLogic.LogEntry.LogEntryType;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.calculateLogic.StatesOrCountry;
import com.calvirix.driverlog.dateTimePicker.BoundTimePickerDialog;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.diagnostic.Diagnostic;
import com.calvirix.driverlog.diagnostic.DiagnosticCenter;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.extDevices.charactaristics.VehicleState;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.ReverseGeoCode;
import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;
import com.calvirix.driverlog.police.OutputFile;
import com.calvirix.driverlog.unidentified.UnidentifiedDriver;
import com.calvirix.driverlog.utils.AlertDialogUtils;
import com.calvirix.driverlog.utils.Beeper;
import com.calvirix.driverlog.utils.BoundaryUtils.LatLng;
import com.calvirix.driverlog.utils.BoundaryUtils;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.DiskUtils;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Lang;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.OutputFileSender;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StatesMap;
import com.calvirix.driverlog.utils.ToastCompat;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.views.SpeedometerView;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import messagingmodule.calvirix.com.WliMessagingApplication;

/**
 * Driver log screen: header with driver and co-driver, remaining cycle, shift and daily times,
 * speedometer, violation banner and log list, plus receivers that keep them current.
 * <p>
 * Fragment screen for the current driver's log that drives its periodic work from an
 * application-wide looper. Most tick-cadence state below is kept in plain fields, so it lasts only
 * as long as this instance.
 * <p>
 * Fragment that asks for the details of a new log state (reason, comment, city, state, odometer
 * and an optional earlier start time) and then writes the matching log entries.
 * <p>
 * Fragment hosting the driver's log actions. Every activity it starts reports back through
 * onActivityResult: 40001 for a truck or trailer change, 40002, and ACTIVITY_UNIDENTIFIED (40003).
 * <p>
 * Screen that logs the driver out, hands off to the vehicle inspection app and tracks the sync
 * network state.
 * <p>
 * Checks hours-of-service limits, writes warnings to the log and shows popups. Each check returns
 * false when a limit is broken.
 */
public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    AlertDialog                alertDialog;
    public AgSource currentAgSource;

    /**
     * Request code used when UnidentifiedActivity is started for result.
     * Request codes 40001 to 40003 must stay distinct so each result can be told apart.
     */
    private int ACTIVITY_UNIDENTIFIED = 40003;

    public static final String         ADD_MANIFEST_COMMENT = "Manifest:";
    public static final String         ACTION_RECALCULATE   = "com.calvirix.driverlog.action_recalculate";
    /**
     * the activity request codes
     */

    private static final int    ACTIVITY_AG_SOURCE     = 40002;
    private static final int    ACTIVITY_CHANGE_TRUCK  = 40001;

    /**
     * 300000 ms is 5 minutes.
     * A stop counts as a real stop only if it lasts at least this long. Shorter stops are treated
     * as part of the drive. It is also the time without movement before the prompt.
     */
    static long                       FIVE_MINUTS_MILISECONDS = 300000l;

    /**
     * the name of the Driver State persistence name
     */
    public static final String                          CURRENT_DRIVER_STATE = "driver_state";
    static ActionDriverLogActivity                      _instance;

    TextView                      tvDriverLastSum;
    TextView                          tvCycleHeader, tvResetUsedHeader, tvCoDriverLastSum, tvVehicleName, tvDrove;

    static HashMap<LogEntry.ViolationType, LogEntry> violationMap;

    private static SpeedometerView.NetworkState inNewtorkUpdate = SpeedometerView.NetworkState.NONE;
    static Object beepMonitor = new Object();
    static boolean switchDriver = false;
    /**
     * Static, so the flag is shared by every instance and outlives this fragment until the process
     * ends.
     */
    static boolean exitProgram = false;
    /**
     * Static, so the last FAIL time is shared by every instance; it is set only in
     * setInNewtorkUpdate.
     */
    static long lastFailTime = 0L;

    /**
     * 20000 ms is 20 seconds, which is the gate used in checkIsOKStateEvery60sec.
     */
    static final long            CHECK_SYNC_INTERVAL           = 20000;
    static final long MAX_ALLOWED_POSITION_DIST_MILES = 5L;
    /**
     * 1800000 ms is 30 minutes.
     */
    static final long MIN_TIME_BEFORE_SAME_VIOLATION = 1800000L;
    /**
     * 300000 ms is 5 minutes.
     */
    static final long POPUP_EVERY_MS = 300000L;

    boolean                     checkPrevSubmit       = false;
    long                        lastCheckPrevSubmit   = System.currentTimeMillis();

    public boolean                editWasDone           = false;

    boolean           isDriverClickedA, isDriverClickedB;
    // 警报铃声
    ToneGenerator toneGenerator;
    private boolean clickedOnResetCycle = false;
    boolean                             isDriverConfirmSecondDeferralDayDialog = false;
    volatile boolean                    isRecalculateViolationRunning          = false;
    volatile boolean isRecalculateViolationRunningDone = false;
    /**
     * A different view for co-driver...
     */
    View                         layoutCoDriver, layoutDriver;
    // Is set to true every time when the cycle is reset and should be added
    // only once.
    public boolean                      cycleResetWasDone     = false;
    public boolean                      gaveResetCycleMessage = false;
    private boolean                     isViewCreated;
    private boolean needToReplaceCalculate;
    int         violationType = 0;
    private static boolean  forceUpdateUI = false;
    int          countLoop        = -1;

    private View diag_mall_view;
    private View diag_view;
    private View mal_view;

    /**
     * The minimal required free space, in MB
     */
    final float                 MINIMAL_FREE_SPACE_MB = 2f;
    Runnable                    mStatusChecker;
    long               lastMinutes                  = 0;
    boolean                             stateWasChanged              = true;
    // Cycle restart - should be added only once. This keeps new Cycle Reset day
    // when the cycle can be reset again.
    long                        nextResetTime         = 0;
    boolean isAddResetCycleWhenStartDuty       = false; // if have to reset cycle
    boolean isInMotion                      = false;
    /**
     * On which tik we are
     */
    int              tik                          = -1;
    long        stoppedSince               = 0;
    HistoryItem                stoppedHistory             = null;
    /**
     * Remember the last ignition state
     */
    boolean                           isPoweredUp                  = false;
    boolean                             stoppedFlag                  = false;

    ArrayList<HistoryItem>      itemsToAdd                    = null;


    HistoryItem                      historyItem                         = null;

    HistoryItem                      stoppedItem                 = null;
    boolean                             startCycleFound = false;
    boolean                             isMovingNow                    = false;  		 // what's with the vehicle motion
    HistoryItem                      engineOn               = null;
    long                        startStopTime                  = -1;
    long                        startAutoTime                           = -1;
    AlertDialog changeFromDriveToOnDutyDialog = null;
    AlertDialog engOnWhileOnPersonalUseDialog  = null;
    AlertDialog engOnWhileYardMovesDialog  = null;
    long secToAuto = -1;
    TextView counterText   = null;
    boolean alreadyGaveMessage = false;
    /**
     * the last time the server has been synced
     */
    long lastSync = 0;

    /**
     * US formats use a 12-hour clock with AM/PM, month first. Canadian formats use a 24-hour
     * clock, day first. Example: 14:05 on 3 April shows as "04/03/yyyy 02:05 PM" in the US format
     * and "03/04/yyyy 14:05" in the Canadian format.
     */
    SimpleDateFormat         dateFormatUs          = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
    SimpleDateFormat         dateFormatCanada          = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    SimpleDateFormat         timeFormatUs       = new SimpleDateFormat("hh:mm a");
    SimpleDateFormat         timeFormatCanada       = new SimpleDateFormat("HH:mm");
    SimpleDateFormat         fullTimeFormat         = new SimpleDateFormat("HH:mm:ss");
     private long                        lastCheckCanDoReset           = 0;

    long lastUpdate = 0;
    boolean runBeeper = false;
    boolean isViolationPopped = false;
    double lastOdometer = 0.0;
    Object currentLocationLock = new Object();
    LogEntry lastLogEntry = null;
    boolean isUpdateNotified = false;
    boolean switchToLogin = false;

    /**
     * Asks the driver again for a new state as long as the AG exemption is still in use
     */
    Runnable removeAgSourceCancelHandler = new Runnable() {
        @Override
        public void run() {
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {
                askDriverTheNewState("removeAgSource", null, ActionDriverLogActivity.this.removeAgSourceCancelHandler);
            }
        }
    };

    /**
     * back time for an automatic rule change entry, 0 if none
     */
    static long                        chengeRuleTimeStamp           = 0;

    /*
     * Broadcast reciever that updates the speed from the location provider
     */
    BroadcastReceiverBase      rnyLocationReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Location speed is shown only when speed is not limited to the ECM and there is no
            // valid JBus result.
            if (!PreferenceUtil.isSpeedOnlyFromEcn() && !UnitConnectorBase.hasValidJBusResults()) {
                int speed = (int) DriverLogApplication.getLocationManager().getSpeed(true);
                updateSpeedGUI(speed);
            }
        }
    };
    static boolean noDriverAlertStarted = false;
    /*
     * Broadcast reciever for the speed mph form the different devices
     */
    BroadcastReceiverBase      deviceReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            float speed = ActionDetailActivity.getmGPS()
                    .getSpeed(getCurrentDriverStatus() == LogEntry.DriverStatus.DRIVING);
            updateSpeedGUI(speed);
            // The no-driver alert, once while the unit shows motion; it closes itself when it stops.
            if (PreferenceUtil.isAdmin()
                    && thisActivity.getLoginStatusFormLog(getCurrentDriverId()) != LogEntry.LogEntryType.LOGIN
                    && UnitConnectorBase.isUnitConnectedBase() && ActionDetailActivity.getmGPS().getSpeed(false) > 0) {
                if (!noDriverAlertStarted)
                    thisActivity.startActivity(new Intent(thisActivity, NoRegisterActivity.class));
                noDriverAlertStarted = true;
            } else
                noDriverAlertStarted = false;
        }
    };
    /*
     * Broadcast reciever when the HOS rule changed
     */
    BroadcastReceiverBase      ruleChangeReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no rule extra, the US rule id is used. With no origin extra, the origin counts
            // as "auto".
            int ruleId = intent.getExtras()
                    .getInt("com.calvirix.driverlog.extra_hos_rule", LogEntry.LogEntryType.SWITCH_TO_US.id());
            if (intent.getExtras().getString("com.calvirix.driverlog.extra_country_origin", "auto")
                    .equalsIgnoreCase("manual")) {
                // A manual change is added with no back time.
                addNewLogEntry(LogEntry.LogEntryType.fromId(ruleId), null, null, null, null, 2);
            } else {
                // An automatic change uses chengeRuleTimeStamp as back time, and 0 maps to null.
                addNewLogEntry(LogEntry.LogEntryType.fromId(ruleId), null,
                        chengeRuleTimeStamp == 0L ? null : Long.valueOf(chengeRuleTimeStamp), null, null, 1);
            }
            thisActivity.invalidateActionBarMenu();
        }
    };
    /*
    * Broadcast reciever when something it's needed to recalculate UI
    */
    BroadcastReceiverBase      reCalculateReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            refresh(extras);
            updateUI();
        }
    };

    /*
     * Syncs with the server when the network is available, at most every 3 minutes
     */
    BroadcastReceiverBase                     connectionReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (thisActivity.isNetworkAvailable()
                    && !isSyncBusy
                    && Math.abs(System.currentTimeMillis() - lastSync) >= 180000L) {
                new SyncServerData(thisActivity, getCurrentDriverId()).action(null);
            }
        }
    };

    boolean isBusy           = false;
    boolean isSyncBusy = false;
    boolean isDataTransferCheckBusy  = false;

    LogEntry driveEntry;

    int selectHour = 0;
    int selectMinute = 0;

    int loopCountForDummy = 0;

    boolean canDoReset = false;
    boolean canDeferral = false;
    boolean deferralBtnClicked = false;
    /*Warnings*/
    boolean wrnGaveShortHaulMaxed = false;
    boolean wrnGaveCycleViolation = false;
    boolean wrnGaveOnDutyInShiftViolation = false;
    boolean wrnGaveMaxShiftLengthViolation = false;
    boolean wrnGaveDriveInShiftLimitViolation = false;
    boolean wrnGave8hoursViolation = false;
    /*Warnings*/
    long popupWrnGaveShortHaulMaxed = 0;
    long popupWrnGaveCycleViolation = 0;
    long popupWrnGaveOnDutyInShiftViolation = 0;
    long popupWrnGaveDriveInShiftLimitViolation = 0;
    long popupWrnGave8hoursViolation = 0;
    long popupWrnGaveMakShiftLength = 0;
    long popupWrnOverMaxPersonalUseKmInAday = 0;
    long popupWrnGaveShortHaulExitRadius = 0;

    BroadcastReceiverBase messageArrivedReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkUnreadMessages();
        }
    };

    long startStopForMotion;
    double startStopOdometer;
    /**
     * This is static, so it is shared by every instance. While a toast is showing, no popup is
     * shown and no popup stamp is updated, so a skipped popup can show on the next check.
     */
    // 是否正在显示警告提示窗口
    public static boolean showingWarningToast = false;

    long speedTimeDetection = 0;
    float speedDetection;
    String lastCity;
    String lastCountry;
    String lastState;
    private int lastFlatId;
    long lastSwitchRule;

    boolean backTimeSet;
    boolean isReplaceTruckShown;
    boolean isSavedInstanceState;
    Button btnOpenEmail;
    Button btnViolationOk;
    Button deferralBtn;
    Button driverStateButton;
    Button resetCycleBtn;
    Button viewAdminEditBtn;
    View cycleRow;
    View dailyRow;
    View layoutViolationMessage;
    View layout_violation_inner;
    View speedometerLayout;
    AlertDialog driverConfirmSecondDeferralDayDialog;
    ImageView imageViewFlag;
    LinearLayout line4Conteiner;
    LinearLayout speedomertContainer;
    private Handler mHandler;
    ProgressBar pbBreak;
    ProgressBar pbCycleDrivingRemaining;
    ProgressBar pbCycleOnDutyRemaining;
    ProgressBar pbDailyDrivingRemaining;
    ProgressBar pbDailyOnDutyRemaining;
    ProgressBar pbDrove;
    ProgressBar pbShiftDrivingRemaining;
    ProgressBar pbShiftOnDutyRemaining;
    ProgressDialog pd;
    ProgressDialog recalculateViolationProgressDialog;
    long recalculateViolationProgressDialogStartTime;
    private List<String> shippingDocument;
    long stateManualResetTimeTime;
    ArrayList<SubmitStatus> submissionSelection;
    /**
     * Holds seconds (currentTimeMillis / 1000), unlike speedTimeDetection, startStopForMotion and
     * stoppedSince, which hold milliseconds. Zero means no motion run is being timed.
     */
    long tikSpeedStartTime;
    TextView tvBreak;
    TextView tvCycleDrivingRemaining;
    TextView tvCycleOnDutyRemaining;
    TextView tvCycleResteUsed;
    TextView tvDailyDrivingRemaining;
    TextView tvDailyOnDutyRemaining;
    TextView tvDailyResteUsed;
    TextView tvMilesToday;
    TextView tvMilesTodayTitle;
    TextView tvShiftDrivingRemaining;
    TextView tvShiftOnDutyRemaining;
    TextView tvShiftResteUsed;
    TextView tvSpeedometer;
    TextView tvSpeedometerType;
    TextView tvViolationMessage;
    TextView tv_DriverName;
    TextView tv_co_DriverName;

    public ActionDriverLogActivity() {
        // Time zones are fixed here from the preference, so a preference change after construction
        // does not reach these formats. fullTimeFormat stays in UTC.
        dateFormatUs.setTimeZone(PreferenceUtil.getTimeZone());
        dateFormatCanada.setTimeZone(PreferenceUtil.getTimeZone());
        timeFormatUs.setTimeZone(PreferenceUtil.getTimeZone());
        timeFormatCanada.setTimeZone(PreferenceUtil.getTimeZone());
        fullTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static ActionDriverLogActivity getInstance() {
        return _instance;
    }

    public boolean isViewCreated() {
        return isViewCreated;
    }
    public ToneGenerator getToneGenerator() {
        // Created once on first use on the alarm stream at volume 50 out of 100, then reused.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(
                    android.media.AudioManager.STREAM_ALARM, 50);
        }
        return toneGenerator;
    }

    AlertDialog currentDialog;

    public static void forceUpdateUI() {
        forceUpdateUI = true;

    }

    @Override
    public void swipeUp() {
        if (theTopContentTable != null) {
            theTopContentTable.setVisibility(View.GONE);
        }
    }



    @Override
    public void swipeDown() {
        if (theTopContentTable != null) {
            theTopContentTable.setVisibility(View.VISIBLE);
        }
    }

    String getShortDate(long timeinMs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeinMs);

        // Kilometre units select the Canadian day-first format, and miles select the US format.
        if (PreferenceUtil.isKm()) {
            return dateFormatCanada.format(cal.getTime());
        }
        return dateFormatUs.format(cal.getTime());

    }

    View theTopContent;
    View theTopContentTable;

    long timeFromStart = 0;

    public boolean checkIsOKStateEvery60sec(boolean stateWasChanged) {

        // Editing or exiting skips the check. The method returns true on every path.
        if (isEdit() || programIsExiting()) {
            return true;
        }


        boolean isTime = false;
        long nowMS = System.currentTimeMillis();
        // The first call only records the start time. After that, every call made 20 s or more
        // after that first call runs the check, since timeFromStart is not moved again.
        if (timeFromStart == 0) {
            timeFromStart = nowMS;
            return true;
        } else if (nowMS - timeFromStart >= CHECK_SYNC_INTERVAL) {
            isTime = true;
        }
        if (isTime) {

            if (!stateWasChanged) {

                // The diagnostic/malfunction position check runs only when the state did not
                // change, and never for AOBRD-only, no-ECM or Mexico rules.
                if (!PreferenceUtil.isAOBRDOnly() && !PreferenceUtil.isNoEcm() && !calculateTimers.isRulesMexico()) {
                    checkDiagMalfunctionPosition();

                }
            }
        }
        return true;
    }

    public void checkSendIntermediateLog() {
        // Zero means no intermediate log has been stamped yet, and then nothing is logged here.
        if (calculateTimers.getLastIntermediateLog() == 0) return;
        if ((System.currentTimeMillis() - calculateTimers.getLastIntermediateLog()) > CalculateTimers.HOUR_IN_MSEC) {
            // The stamp moves to now before the entries are added, so the next entry is due an
            // hour after this call, not an hour after the previous stamp.
            calculateTimers.setLastIntermediateLog(System.currentTimeMillis());
            addNewLogEntry(LogEntry.LogEntryType.INTERMEDIATE_LOG, null, null, null, null, 1);
            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                // A co-driver gets the same entry only when a last co-driver ID is stored.
                addNewLogEntry(LogEntry.LogEntryType.INTERMEDIATE_LOG, null, null, null, null, 1, false, PreferenceUtil.getLastCoID());

            }
        }
    }


    /**
     * Activates the time malfunction when the GPS time difference exceeds ten minutes and clears
     * it once it is back within ten minutes. Entries are added only on a change of state, so a
     * lasting gap logs once rather than on every call.
     */
    public void checkMalfunctionTime() {
        boolean statusChanged = false;
        boolean activate = false;
        long checkTime = ActionDetailActivity.getmGPS().getLastTimeDiffFromGPSTime();
        if (checkTime > CalculateTimers.TEN_MIN_IN_MSEC) {
            if (!calculateTimers.isMalfunctionTimeActive()) {
                statusChanged = true;
                activate = true;
            }
        } else {
            if (calculateTimers.isMalfunctionTimeActive()) {
                statusChanged = true;
                activate = false;
            }
        }
        if (statusChanged) {
            // The same other-info value goes with both the logged and the cleared entry, so the
            // two can be paired.
            String otherInfo = LogEntry.getMalfunctionDiagOtherInfo('T');
            if (activate) {

                addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_LOGGED, otherInfo, null, null, null, 1);

                // The flag is set after the entry is added, so a second call inside the same gap
                // sees it active and adds nothing.
                calculateTimers.setMalfunctionTimeActive(true);
            } else {
                addNewLogEntry(LogEntry.LogEntryType.MALFUNCTION_CLEARED, otherInfo, null, null, null, 1);
                calculateTimers.setMalfunctionTimeActive(false);
            }
        }
        // Indicators are refreshed only on a change, matching the entries above.
        if (statusChanged) {
            // update the malfunction indicators
            thisActivity.setPoliceIconByMalfunction();
            setDaigMalView();
        }
    }
    /**
     * The container is GONE only when neither state is active. Otherwise an inactive icon is
     * INVISIBLE, so the other icon keeps its place. The three views must already be set whenever
     * calculateTimers is not null.
     */
    public void setDaigMalView() {
        if (calculateTimers != null) {

            boolean malfunctionActive = calculateTimers.isMalfunctionActive();
            boolean diagnosticActive = calculateTimers.isDiagnosticActive();
            if (malfunctionActive || diagnosticActive) {
                diag_mall_view.setVisibility(View.VISIBLE);
                mal_view.setVisibility(malfunctionActive ? View.VISIBLE : View.INVISIBLE);
                diag_view.setVisibility(diagnosticActive ? View.VISIBLE : View.INVISIBLE);

            } else {
                diag_mall_view.setVisibility(View.GONE);
            }
        }
    }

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
					if (System.currentTimeMillis() - lastTimeFailed >= CalculateTimers.DAY_IN_MSEC)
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

    /**
     * 静态方法显示toast
     *
     * @param activity 显示提示窗口的Activity
     * @param toastStr 提示窗口显示的消息
     */
    public static void showToast(Activity activity, String toastStr) {
        try {
            // Ordinary toasts are suppressed while a warning cycle is running.
            if (ActionDriverLogActivity.showingWarningToast) {
                return;
            }
            if (activity == null) {
                return;
            }
            if (activity.isDestroyed() || activity.isFinishing() || toastStr == null) {
                return;
            }
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
            TextView text = layout.findViewById(R.id.textToShow);
            text.setText(Html.fromHtml(toastStr));
            // The text is empty because setView replaces the default content with the inflated
            // layout.
            Toast toast = ToastCompat.makeText(activity, "", Toast.LENGTH_LONG);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
        }
    }

    /**
     *  显示警告Toast窗口
     * @param toastStr toast窗口显示的文字信息。
     */
    public void showWarningToast(String toastStr) {
        try {
            if (thisActivity == null || thisActivity.isFinishing() || thisActivity.isDestroyed()) {
                return;
            }
            showWarningToast(thisActivity, toneGenerator, toastStr);
        } catch (Exception e) {
        }
    }

    /**
     * 显示警报窗口，同时发出声音警告
     * @param currActivity 提示窗口所在的Activity
     * @param toneGenerator 发出声音警告的Tone
     * @param toastStr 提示窗口显示的内容
     */
    public void showWarningToast(final Activity currActivity, final ToneGenerator toneGenerator, String toastStr) {
        
        // Nothing is shown and the flag is left untouched when the program is exiting.
        if (programIsExiting() ) {
            return;
        }
        
        if(currActivity.isFinishing() || currActivity.isDestroyed()) {
            return;
        }

        if (toastStr == null)
            return;
        
        LayoutInflater inflater = currActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_wrn_layout, (ViewGroup) currActivity.findViewById(R.id.custom_toast_wrn_layout));
        TextView text = (TextView) layout.findViewById(R.id.textToShow);
        text.setText(Html.fromHtml(toastStr));
        Toast toast = ToastCompat.makeText(currActivity, "", Toast.LENGTH_LONG);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.setView(layout);
        
        if (toneGenerator != null) {
            toneGenerator.startTone(93, 200);
        }
        
        // Static flag shared by all instances. It stays set for the whole 15-second cycle, and
        // while set, showToast silently drops ordinary toasts rather than queueing them.
        ActionDriverLogActivity.showingWarningToast = true;
        
        toast.cancel();
        if(!currActivity.isDestroyed() && !currActivity.isFinishing()) {
            toast.show();
        }
        
        // 15秒内重复显示警告窗口并定时响铃，结束时清除警告标志
        new CountDownTimer(15000, 1000) {
            // The counter belongs to each timer, so each warning starts its own tone cadence from
            // zero.
            int count = 0;
            
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    if (programIsExiting() || currActivity.isFinishing() || currActivity.isDestroyed()) {
                        return;

                    }
                    // Ticks come every 1000 ms, so the tone sounds on ticks 0, 3, 6, …, roughly
                    // every 3 seconds. onFinish adds one more tone.
                    if (count++ % 3 == 0) {
                        if (toneGenerator != null) {
                            toneGenerator.startTone(93, 200);
                        }
                    }
                    // The activity is checked again right before showing, because the tone call
                    // sits between the first check and the show.
                    if(currActivity.isFinishing() || currActivity.isDestroyed()) {
                        return;
                    }
                    // Showing again on each tick keeps the warning visible for the full 15
                    // seconds.
                    toast.show();
                } catch (Exception e) {
                }
            }
            
            @Override
            public void onFinish() {
                try {
                    // Cleared before the exit checks, so the flag is reset even when the activity
                    // is gone.
                    ActionDriverLogActivity.showingWarningToast = false;
                    if (programIsExiting() || currActivity.isFinishing() || currActivity.isDestroyed()) {
                        return;
                    }
                    if (toneGenerator != null) {
                        toneGenerator.startTone(93, 200);
                    }
                    if(currActivity.isFinishing() || currActivity.isDestroyed()) {
                        return;
                    }
                    toast.show();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    // The primary driver's looper checks state, timers, diagnostics and unidentified logs;
    // the co-driver's looper mainly refreshes the view.
    private void startLooper() {
        // Only one looper per role may exist. The previous one is stopped before being replaced so
        // two loops never tick against the same fields.
        if (isPrimaryDriver()) {
            if (DriverLogApplication.getApp().looper != null) {
                DriverLogApplication.getApp().looper.stop();
            }
            DriverLogApplication.getApp().looper = new DriverLogApplication.Looper(new Runnable() {
                @Override
                public void run() {
                    // countLoop counts every tick, even skipped ones. tik is only advanced inside
                    // the UI-thread block, so while isBusy is set all tik-based cadences pause.
                    countLoop++;
                    if (isBusy) {
                        Logger.i("LOOPER", "Busy");
                        return;
                    }
                    // All of the tick's work runs on the UI thread because it reads and changes
                    // views, dialogs and the list adapter.
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // tik starts at -1 and is incremented first, so the first pass sees 0.
                            // Work gated on tik % 20 therefore first runs on the first pass, then every 20th pass.
                            tik++;
                            Logger.i("LOOPER", "Start:" + tik);
                            // The exit check is repeated before each heavy block below, because
                            // earlier steps in the same pass can start shutdown. Returning skips
                            // the rest of the pass.
                            if (ActionDriverLogActivity.programIsExiting()) {
                                DriverLogApplication.getApp().looper.stop();
                                return;
                            }
                            // With no truck number, every pass ends here, so timers, sync, speed
                            // and diagnostics all wait until a truck is chosen.
                            // isReplaceTruckShown keeps the prompt from being shown again on later
                            // passes.
                            if (Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
                                if (!isReplaceTruckShown && isAdded()) {
                                    isReplaceTruckShown = true;
                                    thisActivity.ShowAlertDialogWithoutCancel(thisActivity.getString(R.string.select_a_new_truck), thisActivity.getString(R.string.select_a_new_truck_message), thisActivity.getString(R.string.switch_truck), new Runnable() {
                                        @Override
                                        public void run() {
                                            showChangeTruckDialog();
                                        }
                                    });
                                }
                                return;
                            }
                            // The flag is cleared before recalculating so the recalculation runs
                            // once per request.
                            if (needToReplaceCalculate) {
                                needToReplaceCalculate = false;
                                setCalculateTimersByCountryRule(true);
                            }
                            // When the current driver is no longer logged in, the co-driver, if
                            // any, is promoted to primary ID. With no co-driver, both IDs are
                            // cleared and the screen switches to fragment 2. An admin's session has
                            // no LOGIN entry and stays, as the admin branch below expects.
                            if (!PreferenceUtil.isAdmin() && thisActivity.getLoginStatusFormLog(getCurrentDriverId()) != LogEntry.LogEntryType.LOGIN) {
                                if (isPrimaryDriver()) {
                                    if (Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                        PreferenceUtil.setLastID("");
                                        PreferenceUtil.setLastCoID("");
                                        thisActivity.setFragement(2);
                                    } else {
                                        PreferenceUtil.setLastID(PreferenceUtil.getLastCoID());
                                        PreferenceUtil.setLastCoID("");
                                    }
                                } else {
                                    if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                        PreferenceUtil.setLastCoID("");
                                    }
                                }
                            }
                            if (isAdded()) {
                                checkIfDriverIDChanged();
                                thisActivity.invalidateActionBarMenu();
                                // ON DUTY uses a fixed label; every other state shows its type's
                                // lowerString, localized and upper-cased. The branches below may
                                // overwrite this text, so they must stay after it.
                                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY) {
                                    driverStateButton.setText(Lang.toLocale(thisActivity, "ON DUTY").toUpperCase());
                                } else {
                                    driverStateButton.setText(Lang.toLocale(thisActivity, getCurrentDriverStatus().getLogEntryType().lowerString()).toUpperCase());
                                }

                                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_DRIVING
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY) {
                                    // OFF_DUTY_BREAK overrides both the colour and the text set
                                    // above.
                                    if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK)
                                    {
                                        driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_orange));
                                        driverStateButton.setText(Lang.toLocale(thisActivity,"Break").toUpperCase());
                                    }
                                    else
                                    {
                                        driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_green));
                                    }
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_personal_used));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.AG_EXEMPTION_USE) {
                                    driverStateButton.setText(Lang.toLocale(thisActivity,"AG").toUpperCase());
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_ag_used));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.YARD_MOVES) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_yard_move));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_adverse));
                                }
                            }
                            // An admin who is not logged in as a driver only gets the timer text
                            // refreshed. Sync messages, timers, speed handling and diagnostics are
                            // skipped.
                            if (PreferenceUtil.isAdmin() && thisActivity.getLoginStatusFormLog(getCurrentDriverId()) != LogEntry.LogEntryType.LOGIN) {
                                updateTimersText("Primary Looper");
                                return;
                            }

                            // At most one queued sync message is handled per pass. A burst of
                            // messages is shown one tick apart.
                            if (SyncServerData.messageQueue.size() > 0) {
                                String msg = SyncServerData.messageQueue.poll();
                                // After a sync, the list and graph are reloaded. stateWasChanged
                                // is set so the timer block below runs in this same pass.
                                if (msg.startsWith("Synced") == true) {
                                    listAdapter.setLogList(getDriverLogsAll(true));
                                    calculateDriverStatusFromLogs();
                                    listAdapter.collapseOpenGrp();
                                    listAdapter.notifyDataSetChanged();
                                    graphNew.setDriverLogs(getDriverLogs(false));
                                    stateWasChanged = true;
                                }
                                if (PreferenceUtil.isResetSync() && msg.startsWith("Backup to server")) {
                                    showWarningToast(msg);
                                } else {
                                    showToast(msg);
                                }
                                // A password-change prompt is shown only to the role whose
                                // password changed.
                                if (msg.compareToIgnoreCase("Driver Password Changed") == 0 && !PreferenceUtil.isAdmin()) {
                                    showChangePasswd();
                                }
                                if (msg.compareToIgnoreCase("Admin Password Changed") == 0 && PreferenceUtil.isAdmin()) {
                                    showChangePasswd();
                                }
                            }
                            // The deleted flag and timestamp are cleared after use so the reset
                            // and reload run once per deletion.
                            if (violationEntriesDeleted) {
                                forceResetViolationMessages(violationEntriesDeletedSince);
                                reloadDatabase();
                                violationEntriesDeleted = false;
                                violationEntriesDeletedSince = 0;
                            }

                            // lastMinutes starts at 0, so the first pass always enters this block.
                            // After that it needs more than 60 whole seconds: 60999 ms / 1000 = 60
                            // does not qualify, 61000 ms does. forceUpdateUI is static, so any
                            // instance can request the next refresh.
                            if (((System.currentTimeMillis() - lastMinutes) / 1000) > 60 || stateWasChanged || forceUpdateUI == true) {
                                forceUpdateUI = false;
                                calculateTimers.calculateTimers(getDriverLogs(true));

                                calculateDriverStatusFromLogs();
                                if (shouldRecheckSync()) {
                                    SyncServerData syncServerData = new SyncServerData(thisActivity, getCurrentDriverId());
                                    syncServerData.setNoFailLoginMessage(true);
                                    syncServerData.action(null);
                                }
                                // A driver with UNKNOWN status gets an OFF_DUTY entry with
                                // "Reason:New driver". The co-driver is given the same treatment
                                // below.
                                if (getCurrentDriverStatus() == LogEntry.DriverStatus.UNKNOWN) {
                                    addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, "Reason:New driver", null, null, null, 1);
                                }

                                if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                    LogEntry.DriverStatus ds = calculateDriverStatusFromLogs(PreferenceUtil.getLastCoID());
                                    if (ds == LogEntry.DriverStatus.UNKNOWN) {
                                        addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, "Reason:New driver", null, null, null, 1, false, PreferenceUtil.getLastCoID());
                                    }
                                }
                                lastMinutes = System.currentTimeMillis();

                                // stateWasChanged is copied and cleared before the check runs. A
                                // change raised during the check is then picked up on the next
                                // pass instead of being lost.
                                boolean current_stateWasChanged = stateWasChanged;
                                stateWasChanged = false;
                                if (!checkIsOKStateEvery60sec(current_stateWasChanged)) {
                                    listAdapter.notifyDataSetChanged();
                                }
                                // Intermediate logs are checked only while in motion and never
                                // under the Mexico rule.
                                if (isInMotion && !PreferenceUtil.isCurrentMexicoRule()) {
                                    checkSendIntermediateLog();
                                }
                                graphNew.invalidate();
                                updateTimersText(false, "Primary Looper interval 1");
                            }
                            GPSTracker gps = ActionDetailActivity.getmGPS();
                            float speed = gps.getSpeed(false);
                            // Readings above 0 but below 5 neither start nor reset the motion
                            // timers. Only 5 or more counts as moving.
                            if (speed > 0) {
                                if (speed >= 5) {
                                    isInMotion = true;
                                    stoppedItem = null;
                                    stoppedFlag = false;
                                    alreadyGaveMessage = false;
                                    stoppedSince = 0;
                                    stoppedHistory = null;
                                    // Marks the start of a continuous motion run, kept until the
                                    // speed drops to 0 or below.
                                    if (tikSpeedStartTime == 0) {
                                        tikSpeedStartTime = System.currentTimeMillis() / 1000;
                                    }
                                    // AOBRD-only mode also needs speed above 20 before the speed
                                    // and time are captured and before switching to driving.
                                    if (PreferenceUtil.isAOBRDOnly()) {
                                        if (speed > 20) {
                                            if (speedTimeDetection == 0) {
                                                speedDetection = speed;
                                                speedTimeDetection = System.currentTimeMillis();
                                            }
                                            // Auto-drive needs the run to last more than 5 s.
                                            // Example: a run starting at 1000 s qualifies at 1006
                                            // s, not at 1005 s.
                                            if (((System.currentTimeMillis() / 1000 - tikSpeedStartTime)) > 5) {
                                                AOBRDChangeToDrive(speedDetection);
                                            }
                                        }
                                    } else {
                                        // In AG exemption use, the detection time is cleared every
                                        // pass. The values passed on are then always the latest
                                        // reading rather than the first one of the run.
                                        if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {
                                            speedTimeDetection = 0;
                                        }
                                        // Otherwise only the first reading of the run is kept, and
                                        // later passes reuse it.
                                        if (speedTimeDetection == 0) {
                                            speedDetection = speed;
                                            speedTimeDetection = System.currentTimeMillis();
                                        }
                                        if (((System.currentTimeMillis() / 1000 - tikSpeedStartTime)) > 5) {
                                            // The automatic change to driving also needs the
                                            // vehicle unit to report moving, not just a speed
                                            // reading.
                                            if (UnitConnectorBase.isVehicleStateIsMoving()) {
                                                checkAutoChangeToDriving(speedDetection, speedTimeDetection);
                                            }
                                        }
                                    }
                                }
                                // While moving, the violation OK button is hidden, any open dialog
                                // is closed, and the log screen is brought back unless a co-driver
                                // log is being viewed.
                                if (isPrimaryDriver()) {
                                    if (btnViolationOk != null) {
                                        btnViolationOk.setVisibility(View.GONE);
                                    }
                                }
                                if (currentDialog != null) {
                                    currentDialog.dismiss();
                                    currentDialog = null;
                                }
                                if (!isSavedInstanceState && !isVisible() && thisActivity.isCoDriverLogViewer() == false) {
                                    thisActivity.setFragement(1);
                                }
                            } else {
                                // Any speed of 0 or below ends the motion run. The next run must
                                // last another full 5 s before auto-drive.
                                tikSpeedStartTime = 0;
                                speedTimeDetection = 0;
                                speedDetection = 0;
                                if(btnViolationOk!=null)
                                    btnViolationOk.setVisibility(View.VISIBLE);
                            }
                            // Stop detection runs every pass at or above the auto-change speed, or
                            // while the auto-change dialog is open. Otherwise it runs every 5th
                            // pass.
                            if(speed>=PreferenceUtil.getAutoChangeDriveStateSpeed() || tik%5 == 0 || isAutoChangeDialogOpen()) {
                                if (ActionDriverLogActivity.programIsExiting()) {
                                    DriverLogApplication.getApp().looper.stop();
                                    return;
                                }
                                // A nonzero stoppedSince means a stop is already being timed, and
                                // the change from driving to on duty is handed to
                                // checkAutoChangeFromDriveToOnDuty.
                                if(stoppedSince>0) {
                                    //Sometimes Jbus does not assign a status to the vehicle.  This is attempting to take Jbus into account as much as possible.
                                    // Jbus and GPS will be used unless the speed from GPS is >3MPH and there is no valid Jbus result
                                    if(UnitConnectorBase.hasValidJBusResults())
                                    {
                                        // JBus result is valid, rely on it.
                                        Logger.i("Looper","stoppedSinceA = "+stoppedSince);
                                        checkAutoChangeFromDriveToOnDuty();
                                    }
                                    else
                                    {
                                        Logger.i("Looper", String.format("State is Driving and mph = 0 and JBUS state = %savailable and speed from GPS is %s", !UnitConnectorBase.hasValidJBusResults() ? "Not " : "", DriverLogApplication.getLocationManager().getSpeed(false)));
                                        // JBus result not valid. Use GPS speed as the final determiner.
                                        if (DriverLogApplication.getLocationManager().getSpeed(false)>3)
                                        {
                                            // Clearing stoppedSince cancels the pending stop. A
                                            // new stop must be detected again from the driving
                                            // state.
                                            stoppedSince=0;
                                        }
                                        else {
                                            // Both JBus and GPS say we are stopped, carry on
                                            Logger.i("Looper", "stoppedSinceB = " + stoppedSince);
                                            checkAutoChangeFromDriveToOnDuty();
                                        }
                                    }
                                }
                                else if(getCurrentDriverStatus().isDrivingNow())
                                {
                                    if (speed==0) {
                                        //Sometimes Jbus does not assign a status to the vehicle.  This is attempting to take Jbus into account as much as possible.
                                        // Jbus and GPS will be used unless the speed from GPS is >3MPH and there is no valid Jbus result
                                        if(UnitConnectorBase.hasValidJBusResults() || gps.getSpeedFromGPS(false)<=3) {
                                            Logger.i("Looper", "State is Driving and mph = 0");
                                            // A recorded stop from history, when present, dates
                                            // the stop from that history item instead of now. It
                                            // is used once and then cleared.
                                            if (stoppedHistory == null) {
                                                Logger.i("Looper", "stoppedHistory = null");
                                                stoppedSince = System.currentTimeMillis();
                                            } else {
                                                Logger.i("Looper", "stoppedHistory:" + stoppedHistory.toString());
                                                stoppedSince = stoppedHistory.time;
                                                stoppedHistory = null;
                                            }
                                        }
                                        else
                                        {
                                            // No valid JBus result, GPS speed says the vehicle is moving
                                            Logger.i("Looper", String.format("State is Driving and mph = 0 and JBUS state = %savailable and speed from GPS is %s", !UnitConnectorBase.hasValidJBusResults() ? "Not " : "", gps.getSpeedFromGPS(false)));
                                            // Reset the counter, we are moving at >3MPH !
                                            stoppedSince=0;
                                        }
                                    } else {
                                        // Any nonzero speed while driving closes a pending
                                        // auto-change dialog.
                                        clearAutoChangeDialog();
                                    }
                                }
                            }
                            // isInMotion only turns off after the speed has stayed at 0 or below
                            // for 3000 ms across passes. Example: zero first seen at t = 0 ms
                            // clears the flag on the first pass at t >= 3000 ms. Readings between
                            // 0 and 5 leave both the flag and the timer unchanged.
                            if (speed > 0) {
                                if (speed >= 5) {
                                    isInMotion = true;
                                    startStopForMotion = 0;
                                }
                            } else {
                                if (isInMotion) {
                                    if (startStopForMotion == 0) {
                                        startStopForMotion = System.currentTimeMillis();
                                    } else {
                                        if (System.currentTimeMillis() - startStopForMotion >= 3000) {
                                            isInMotion = false;
                                        }
                                    }
                                }
                            }
                            // The AG check runs every 20th pass, or on every pass while an AG
                            // source is set and distanceFromSource is 0 or less.
                            if (tik == 0 || tik % 20 == 0 || (currentAgSource != null && distanceFromSource <= 0)) {
                                if (ActionDriverLogActivity.programIsExiting()) {
                                    DriverLogApplication.getApp().looper.stop();
                                    return;
                                }
                                checkAgExemption();
                            }
                            if (tik == 0 || tik % 20 == 0) {
                                if (ActionDriverLogActivity.programIsExiting()) {
                                    DriverLogApplication.getApp().looper.stop();
                                    return;
                                }
                                // Violations are skipped while timers are being calculated and
                                // retried on the next 20th pass.
                                if (!calculateTimers.isBusy()) {
                                    if (!checkViolationsAndWarnings()) {
                                        listAdapter.notifyDataSetChanged();
                                        graphNew.invalidate();
                                    }
                                }
                            }
                            // Once per 60 passes: if the current status entry is from an earlier
                            // day in the driver's time zone, and an odometer reading exists, and
                            // today has no start-of-day entry, odometer entries are written.
                            // Afterwards the start-of-day entry exists, which stops repeats on
                            // later passes.
                            if (tik == 0 || tik % 60 == 0) {
                                if (getCurrentDriverStatus().isNeedCaptureOdometer() && getCurrentDriverStatus().getEntry() != null && !Utils.isToday(getCurrentDriverStatus().getEntry().getTime(), PreferenceUtil.getTimeZone())) {
                                    if (UnitConnectorBase.getLastOdometer() > 0) {
                                        if (getStartOfDayEntry() == null) {
                                            // START_ODOMETER is stamped now. The matching
                                            // END_ODOMETER closes the previous day with the same
                                            // reading, for both driver and co-driver.
                                            addNewLogEntry(LogEntry.LogEntryType.START_ODOMETER, "", null, null, null, UnitConnectorBase.getLastOdometer(), 1, false, getCurrentDriverId());
                                            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                                addNewLogEntry(LogEntry.LogEntryType.START_ODOMETER, "", null, null, null, UnitConnectorBase.getLastOdometer(), 1, false, PreferenceUtil.getLastCoID());
                                            }
                                            Calendar cal = Calendar.getInstance();
                                            // The time zone must be set before the date and time
                                            // fields are adjusted, so that 23:59:59 means the
                                            // driver's zone. Example: run at 08:15 on one day,
                                            // this gives 23:59:59.000 of the day before.
                                            cal.setTimeZone(PreferenceUtil.getTimeZone());
                                            cal.add(Calendar.DATE, -1);
                                            cal.set(Calendar.HOUR_OF_DAY, 23);
                                            cal.set(Calendar.MINUTE, 59);
                                            cal.set(Calendar.SECOND, 59);
                                            cal.set(Calendar.MILLISECOND, 0);
                                            addNewLogEntry(LogEntry.LogEntryType.END_ODOMETER, "", cal.getTimeInMillis(), null, null, UnitConnectorBase.getLastOdometer(), 1, false, getCurrentDriverId());
                                            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                                                addNewLogEntry(LogEntry.LogEntryType.END_ODOMETER, "", cal.getTimeInMillis(), null, null, UnitConnectorBase.getLastOdometer(), 1, false, PreferenceUtil.getLastCoID());
                                            }
                                        }
                                    }
                                }
                            }
                            // Diagnostics run every 10th pass. The daily malfunction checks are
                            // skipped with no ECM, in AOBRD-only mode, under the Mexico rule, and
                            // for "E" accounts under the new Canada rules.
                            if (tik == 0 || tik % 10 == 0) {
                                if (ActionDriverLogActivity.programIsExiting()) {
                                    DriverLogApplication.getApp().looper.stop();
                                    return;
                                }

                                //add Malfunction diagnostics
                                boolean canApllyDailyCheck = !PreferenceUtil.isNoEcm()
                                        &&!PreferenceUtil.isAOBRDOnly()
                                        && !calculateTimers.isRulesMexico()
                                        && (!PreferenceUtil.isCurrentCanadaRule() || !PreferenceUtil.isNewCanadaRules() || !LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E"));
                                if(canApllyDailyCheck) {
                                    // The stored tick time from the previous run is logged before
                                    // it is overwritten after the power check.
                                    Logger.i("TICK", "Last time Tick:" + PreferenceUtil.getLastTimeTick());

                                    checkDiagMalfunctionPowerNew();
                                    PreferenceUtil.setLastTimeTick(System.currentTimeMillis());
                                    checkDiagMalfunctionEngSyncRoni();
                                    checkDiagMissingRequiredData();
                                }
                                checkHosRule();
                                setDaigMalView();
                                if (isAdded()) {
                                    // The disconnect alert starts a beeper. Closing the alert
                                    // clears runBeeper.
                                    if(UnitConnectorBase.showDisconnectPopup()) {
                                        showAlert(thisActivity, "Alert", "USB Plug disconnected", null, new Runnable() {
                                            @Override
                                            public void run() {
                                                runBeeper = false;
                                            }
                                        });
                                        startBeeper(20);
                                    }
                                }
                                updateTimersText(false, "Primary Looper interval 2");
                                // Past unsubmitted days are checked only while stopped and not
                                // under the old Canada rules. The check runs at most once per day
                                // in the driver's time zone.
                                if (isAdded() && speed <= 0 && (!PreferenceUtil.isCurrentCanadaRule() || PreferenceUtil.isNewCanadaRules())) {
                                    if (!checkPrevSubmit || !Utils.isToday(lastCheckPrevSubmit, PreferenceUtil.getTimeZone())) {
                                        checkPrevSubmit = true;
                                        lastCheckPrevSubmit = System.currentTimeMillis();
                                        final SubmitStatus submissionLogs[] = getSubmissionLogs();
                                        boolean show = false;
                                        // The scan starts at element 1, so element 0 is never
                                        // examined. Days dated today never trigger the dialog.
                                        for (int i = 1; i < submissionLogs.length; i++) {
                                            if (submissionLogs[i].isNeedSubmit && !Utils.isToday(submissionLogs[i].date, PreferenceUtil.getTimeZone())) {
                                                show = true;
                                                break;
                                            }
                                        }
                                        if (show) {
                                            thisActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showSubmitPastDaysDialog(submissionLogs);
                                                }
                                            });
                                        }
                                    }


                                }
                            }
                            // Every 3600 passes, under the same conditions as the daily
                            // malfunction checks.
                            if (tik == 0 || tik % 3600 == 0) {
                                /*
                                 * Condition to prevent applying this logic for canada rule
                                 */
                                boolean applyDiagnoseLogForOperation = !PreferenceUtil.isNoEcm()
                                        && !PreferenceUtil.isAOBRDOnly()
                                        && !calculateTimers.isRulesMexico()
                                        && (!PreferenceUtil.isCurrentCanadaRule() || !PreferenceUtil.isNewCanadaRules() || !LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E"));
                                if(applyDiagnoseLogForOperation) {
                                    checkMalfunctionDataRecord();
                                    checkMalfunctionTime();
                                }
                            }
                            // Every 20th pass, history and unidentified records are processed
                            // first.
                            if (PreferenceUtil.isUnidentifiedSupported()) {
                                if (tik % 20 == 0) {
                                    historyHandler();
                                    unidentifiedHandler();
                                    if (!PreferenceUtil.isCurrentCanadaRule() || PreferenceUtil.isNewCanadaRules()) {
                                        // The review screen opens only for the primary driver,
                                        // while stopped and not driving, when at least one route
                                        // can be built from the logs, and when the review screen
                                        // is not already running.
                                        if (!thisActivity.isStoped() && isAdded() && isPrimaryDriver() && ActionDetailActivity.getmGPS().getSpeed(false) <= 0
                                                && !getCurrentDriverStatus().isDrivingNow() && UnidentifiedDriver.hasUnidentifiedForReview(thisActivity, getCurrentDriverId())) {
                                            List<LogEntry> logs = getDatabaseHandler().getUnidentifiedLogsForReview(PreferenceUtil.getLastID(), false);
                                            if (logs.size() > 0) {
                                                if (UnidentifiedActivity.convertHistoryToRoutes(logs, getDatabaseHandler()).size() > 0 && !UnidentifiedActivity.isRunning) {
                                                    Intent intent = new Intent(thisActivity, UnidentifiedActivity.class).putExtra("com.calvirix.extra.driverid", getCurrentDriverId());
                                                    startActivityForResult(intent, ACTIVITY_UNIDENTIFIED);
                                                    Logger.i("Unidentified", "Has data");
                                                }
                                            }
                                        } else {
                                            // Otherwise the unidentified timers are recalculated.
                                            // A logged or cleared diagnostic entry is written only
                                            // when the indicator changes, so repeated passes do
                                            // not duplicate entries.
                                            boolean hasUnidentifiedCalculate = !PreferenceUtil.isCurrentCanadaRule() || !PreferenceUtil.isNewCanadaRules() || !LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E");
                                            if (hasUnidentifiedCalculate) {
                                                List<LogEntry> logs = UnidentifiedDriver.getUnidentifiedLog(thisActivity);
                                                calculateTimers.calculateUnidentifiedTimers(logs);
                                                //find unidentifiedIndicator
                                                if (calculateTimers.isNeedToChangeUnidentifiedIndicator()) {

                                                    String diagnoseLog = LogEntry.getMalfunctionDiagOtherInfo('5');

                                                    if (calculateTimers.isUnidentifiedIndicator()) {
                                                        addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, diagnoseLog, null, null, null, 1);
                                                    } else {
                                                        addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_CLEARED, diagnoseLog, null, null, null, 1);
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                            if(tik%10 ==0)
                            {
                                updateAll(false);
                            }
                            // The second-deferral-day confirmation is offered only while stopped,
                            // when deferral time was taken yesterday and not yet confirmed. Moving
                            // closes it.
                            if (speed == 0) {
                                if (calculateTimers.getDeferralOnDutyTimeSecTakenYesterday() > 0) {
                                    if (!calculateTimers.isDriverConfirmSecondDeferralDay()) {
                                        if (!isDriverConfirmSecondDeferralDayDialog) {
                                            showDriverConfirmSecondDeferralDayDialog();
                                        }
                                    }
                                }
                            }else
                            {
                                if(driverConfirmSecondDeferralDayDialog!=null)
                                {
                                    driverConfirmSecondDeferralDayDialog.dismiss();
                                }
                            }
                            // The recalculation progress dialog closes once recalculation is both
                            // running and done, and the flags are reset. After a 60 s timeout
                            // (1*60*1000 ms) it also closes and the flags are reset.
                            if(recalculateViolationProgressDialog!=null && recalculateViolationProgressDialog.isShowing())
                            {
                                if(isRecalculateViolationRunning && isRecalculateViolationRunningDone)
                                {
                                    Logger.i("ReCalculate", "Dismiss Dialog due re calculate done.");
                                    recalculateViolationProgressDialog.dismiss();
                                    isRecalculateViolationRunning = false;
                                    isRecalculateViolationRunningDone = false;
                                }else if((System.currentTimeMillis()-recalculateViolationProgressDialogStartTime)>1*60*1000)
                                {
                                    Logger.i("ReCalculate", "Dismiss Dialog due timeout.");
                                    recalculateViolationProgressDialog.dismiss();
                                    isRecalculateViolationRunning = false;
                                    isRecalculateViolationRunningDone = false;
                                }
                            }
                            ongoingHandler();
                            // Data transfer diagnostics run every 3600 passes, except for "E"
                            // accounts under the new Canada rules.
                            if(tik%3600==0)
                            {
                                //add Data transfer diagnostics

                                boolean dataTransfer = !PreferenceUtil.isCurrentCanadaRule() || !PreferenceUtil.isNewCanadaRules() || !LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E");
                                if(dataTransfer) {
                                    checkDiagnosticsMalfunctionDataTransfer();
                                }
                            }
                            Logger.i("LOOPER", "End:" + tik);
                        }
                    });
                }
            });
            // The shipping document is loaded before the first tick is started.
            loadShippingDocument();
            DriverLogApplication.getApp().looper.action();
        } else {
            if (DriverLogApplication.getApp().looperCoDriver != null) {
                DriverLogApplication.getApp().looperCoDriver.stop();
            }
            // The co-driver loop has no isBusy or exit check. It reloads status only when
            // stateWasChanged is set.
            DriverLogApplication.getApp().looperCoDriver = new DriverLogApplication.Looper(new Runnable() {
                @Override
                public void run() {

                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tik++;
                            if (stateWasChanged) {
                                calculateDriverStatusFromLogs();
                                stateWasChanged = false;
                            }
                            if (isAdded()) {
                                thisActivity.invalidateActionBarMenu();

                                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY) {
                                    // This loop uses an unlocalized ON DUTY label and shows "?"
                                    // when the status has no entry.
                                    driverStateButton.setText("ON DUTY");
                                } else {
                                    if (getCurrentDriverStatus().getLogEntry() != null) {
                                        driverStateButton.setText(Lang.toLocale(thisActivity, getCurrentDriverStatus().getLogEntryType().lowerString()).toUpperCase());
                                    } else {
                                        driverStateButton.setText("?");
                                    }
                                }

                                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_DRIVING
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_SLEEP_BERTH
                                        || getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY) {
                                    if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK)
                                    {
                                        driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_orange));
                                        driverStateButton.setText(Lang.toLocale(thisActivity,"Break").toUpperCase());
                                    }
                                    else
                                    {
                                        driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_green));
                                    }
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_personal_used));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.AG_EXEMPTION_USE) {
                                    // AG exemption here uses the personal-use background and keeps
                                    // the type's own text.
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_personal_used));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.YARD_MOVES) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_yard_move));
                                } else if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
                                    driverStateButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_switch_state_adverse));
                                }

                            }
                            float speed = ActionDetailActivity.getmGPS().getSpeed(false);
                            updateSpeedometer(speed);
                            thisActivity.enableActionBarMenu(true);
                            if (tik == 0 || tik % 10 == 0) {
                                updateTimersText(false, "Second Looper interval");
                            }
                            if (PreferenceUtil.isUnidentifiedSupported()) {
                                // For the co-driver, unidentified logs are checked every 15th
                                // pass, with no speed condition.
                                if (tik % 15 == 0) {
                                    if (!PreferenceUtil.isCurrentCanadaRule() || PreferenceUtil.isNewCanadaRules()) {
                                        if (!thisActivity.isStoped() && isAdded() && !getCurrentDriverStatus().isDrivingNow()
                                                && UnidentifiedDriver.hasUnidentifiedForReview(thisActivity, getCurrentDriverId())) {
                                            if (!UnidentifiedActivity.isRunning) {
                                                Intent intent = new Intent(thisActivity, UnidentifiedActivity.class).putExtra("com.calvirix.extra.driverid", getCurrentDriverId());
                                                startActivityForResult(intent, ACTIVITY_UNIDENTIFIED);
                                            }
                                            Log.i("Unidentified", "Has data");
                                        } else {
                                            List<LogEntry> log = UnidentifiedDriver.getUnidentifiedLog(thisActivity);

                                            calculateTimers.calculateUnidentifiedTimers(log);
                                            //find unidentifiedIndicator
                                            if (calculateTimers.isNeedToChangeUnidentifiedIndicator()) {

                                                String diagnoseLog = LogEntry.getMalfunctionDiagOtherInfo('5');

                                                if (calculateTimers.isUnidentifiedIndicator()) {
                                                    addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_LOGGED, diagnoseLog, null, null, null, 1);
                                                } else {
                                                    addNewLogEntry(LogEntry.LogEntryType.DATA_DIAG_CLEARED, diagnoseLog, null, null, null, 1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if(recalculateViolationProgressDialog!=null && recalculateViolationProgressDialog.isShowing())
                            {
                                if(isRecalculateViolationRunning && isRecalculateViolationRunningDone)
                                {
                                    Logger.i("ReCalculate", "Dismiss Dialog due re calculate done.");
                                    recalculateViolationProgressDialog.dismiss();
                                    isRecalculateViolationRunning = false;
                                    isRecalculateViolationRunningDone = false;
                                }else if((System.currentTimeMillis()-recalculateViolationProgressDialogStartTime)>1*60*1000)
                                {
                                    Logger.i("ReCalculate", "Dismiss Dialog due timeout.");
                                    recalculateViolationProgressDialog.dismiss();
                                    isRecalculateViolationRunning = false;
                                    isRecalculateViolationRunningDone = false;
                                }
                            }
                        }
                    });
                }
            });
            DriverLogApplication.getApp().looperCoDriver.action();
        }
    }

    /**
     * Lists past days that still need submission. A valid PIN adds a SUBMIT entry for each day the
     * driver ticks.
     */
    private void showSubmitPastDaysDialog(final SubmitStatus[] submissionLogs) {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        submissionSelection = new ArrayList<>();
        for (int i = 0; i < submissionLogs.length; i++) {
            // Days that need no submission are skipped, and so is today in the configured time
            // zone, because today can still change.
            if (!submissionLogs[i].isNeedSubmit || Utils.isToday(submissionLogs[i].date, PreferenceUtil.getTimeZone()))
                continue;

            submissionSelection.add(submissionLogs[i]);
        }

        LayoutInflater inflater = thisActivity.getLayoutInflater();
        View dialogV = inflater.inflate(R.layout.submit_select_dlg, null);
        final EditText pinField = (EditText) dialogV.findViewById(R.id.pin);

        // Both buttons get null listeners here and real ones in onShow. This stops AlertDialog
        // from closing itself on a click, so a wrong PIN leaves the dialog open.
        currentDialog = new AlertDialog.Builder(thisActivity)
                .setView(dialogV)
                .setCancelable(false)
                .setPositiveButton("Submit All Selected", null)
                .setNegativeButton("Later", null)
                .create();

        ListView view = (ListView) dialogV.findViewById(R.id.listView_states);

        ArrayAdapter<SubmitStatus> adapter = new ArrayAdapter<SubmitStatus>(thisActivity, 0, submissionSelection) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(PreferenceUtil.isCanadaRuleEnabled() ? "dd/MM/yyyy" : "MM/dd/yyyy");

            @Override
            public int getCount() {
                return submissionSelection.size();
            }

            @Override
            public SubmitStatus getItem(int position) {
                return submissionSelection.get(position);
            }

            @Override
            public View getView(int position, View contentView, ViewGroup parent) {
                if (contentView == null) {
                    contentView = thisActivity.getLayoutInflater().inflate(R.layout.submit_select_dlg_item, null);
                }

                final SubmitStatus status = getItem(position);

                CheckBox radioButton = (CheckBox) contentView.findViewById(R.id.radioButtonDay);
                // The tag must be set before setChecked. On a recycled row the old listener is
                // still attached, and setChecked fires it. Because the listener reads the tag, it
                // only writes the new status's own value back, instead of changing the previous
                // row's status.
                radioButton.setTag(status);
                radioButton.setChecked(status.selected);
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SubmitStatus tag = (SubmitStatus) buttonView.getTag();
                        tag.selected = isChecked;
                    }
                });

                // The time zone is applied on every bind, so each date follows the current
                // preference.
                dateFormat.setTimeZone(PreferenceUtil.getTimeZone());
                radioButton.setText(dateFormat.format(new Date(status.date)));

                return contentView;
            }
        };
        view.setAdapter(adapter);

        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button negativeBtn = currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                final Button positiveButton = currentDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String pinStr = pinField.getText().toString();
                        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));
                        if (license.isValid(pinStr)) {
                            boolean changingToSubmit = false;

                            // Each selected day gets one SUBMIT entry. The time steps back 1 ms
                            // until it is free, so the entry never shares a timestamp with an
                            // existing one. For example, if entries exist at t and t-1, the SUBMIT
                            // goes to t-2. status.date keeps the adjusted value.
                            for (SubmitStatus status : submissionSelection) {
                                if (status.selected) {
                                    changingToSubmit = true;
                                    // step back until no entry exists at that time
                                    long date = status.date;
                                    while (getDatabaseHandler().getEntryByTime(getCurrentDriverId(), date) != null) {
                                        date--;
                                    }
                                    status.date = date;
                                    addNewLogEntry(LogEntry.LogEntryType.SUBMIT, null, status.date, null, null, 2);
                                }
                            }

                            // If nothing is selected, the dialog stays open.
                            if (changingToSubmit)
                                currentDialog.dismiss();
                        } else {
                            String msg;
                            if (license.isExpired()) {
                                msg = thisActivity.getString(R.string.license_expiration);
                                Logger.i("Submit", "Submit failed: Software License Expiration");
                            } else {
                                msg = thisActivity.getString(R.string.password_entry_does_not_match_login_password);
                                Logger.i("Submit", "Submit failed: Enter invalid password");
                            }
                            showAlert(thisActivity.getString(R.string.wrong_input), msg, pinField);
                        }
                    }
                });
            }
        });
        currentDialog.show();
    }

    public void showDriverConfirmSecondDeferralDayDialog() {
        // This does nothing when the fragment is detached, the activity is going away, an edit is
        // in progress, the program is exiting, or in viewer mode.
        if (!isAdded() || thisActivity.isDestroyed() || thisActivity.isFinishing() || isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
            return;

        isDriverConfirmSecondDeferralDayDialog = true;

        driverConfirmSecondDeferralDayDialog = new AlertDialog.Builder(thisActivity)
                .setTitle(thisActivity.getString(R.string.deferral))
                .setMessage(String.format(thisActivity.getString(R.string.deferral_confirmation), (double) calculateTimers.getDeferralOnDutyTimeSecTakenYesterday() / 3600.0))
                .setPositiveButton(thisActivity.getString(R.string.confirm), null)
                .setCancelable(false)
                .create();
        driverConfirmSecondDeferralDayDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = driverConfirmSecondDeferralDayDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        driverConfirmSecondDeferralDayDialog.dismiss();
                        String one = String.format("Deferral:%s", (double) calculateTimers.getDeferralOnDutyTimeSecTakenYesterday() / 3600);

                        // The DEFERRAL_TWO entry is stamped at today's midnight in the configured
                        // time zone, not at the moment the driver confirms.
                        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        addNewLogEntry(LogEntry.LogEntryType.DEFERRAL_TWO, one, calendar.getTimeInMillis(), null, null, 1);
                    }
                });
            }
        });
        driverConfirmSecondDeferralDayDialog.show();
    }

    public AgSource getCurrentAgSource() {
        return currentAgSource;
    }

    /**
     * Takes the first relevant entry in the order getDriverLogs returns. AG_SOURCE_SET gives the
     * source, while AG_SOURCE_CLEAR or LOGIN means there is none. Deleted entries and entries in
     * the future are ignored.
     */
    protected void loadAgSource() {
        List<LogEntry> entries = getDriverLogs(true);
        currentAgSource = null;

        for (LogEntry ent : entries) {
            if (ent.isDeleted() || ent.getTime() > System.currentTimeMillis())
                continue;
            if (ent.getEntryType() == LogEntry.LogEntryType.AG_SOURCE_SET) {
                AgSource src = new AgSource();
                src.name = ent.getOtherInfo();
                src.lat = ent.getLatitude();
                src.lon = ent.getLongitude();

                src.State = ent.getState();
                src.City = ent.getCity();
                src.Street = ent.getGpsAddress();

                currentAgSource = src;
                break;
            } else if (ent.getEntryType() == LogEntry.LogEntryType.AG_SOURCE_CLEAR || ent.getEntryType() == LogEntry.LogEntryType.LOGIN) {
                currentAgSource = null;
                break;
            }
        }
    }

    /**
     * Within 150 miles of the ag source, the status switches to AG_EXEMPTION_USE. Beyond that
     * radius, the status goes back to off duty, but only while the vehicle is not moving.
     */
    private void checkAgExemption() {
        loadAgSource();
        if (currentAgSource == null) {
            Logger.i("AgExemption", "No Source");
            GPSTracker.instance().getLocation(false);
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {
                addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, null, null, null, null, 1);
            }
            return;
        }
        // This logs the distance from the previous check, before it is recalculated.
        Logger.i("AgExemption", "Current Distance:" + distanceFromSource);
        Location currentLocation = GPSTracker.instance().getLocation(true);
        if (currentLocation == null) {
            Logger.i("AgExemption", "No GPS");
            return;
        }
        Location agLocation = new Location(LocationManager.GPS_PROVIDER);
        agLocation.setLatitude(getCurrentAgSource().lat);
        agLocation.setLongitude(getCurrentAgSource().lon);

        // meters to miles
        distanceFromSource = agLocation.distanceTo(currentLocation) / 1609.344f;
        Logger.i("AgExemption", "New Distance:" + distanceFromSource);

        if (distanceFromSource <= 150) {
            if (getCurrentDriverStatus() != LogEntry.DriverStatus.AG_EXEMPTION_USE) {
                stoppedSince = 0;
                addNewLogEntry(LogEntry.LogEntryType.AG_EXEMPTION_USE, null, null, null, null, 1);
            }
        } else if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {
            // A driver still moving outside the radius keeps the ag status until the speed reads
            // zero.
            if (GPSTracker.instance().getSpeed(false) == 0.0f)
                addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, null, null, null, null, 1);
        }
    }

    /**
     * Collects ADD_MANIFEST entries until the nearest LOGIN, SWITCH_TRUCK or SWITCH_TRAILER entry.
     * That entry's manifest is added only if it is non-empty. ADD_MANIFEST values are added
     * unchecked.
     */
    private void loadShippingDocument() {
        shippingDocument = new ArrayList<>();
        List<LogEntry> entries = getDriverLogs(true);

        for (LogEntry ent : entries) {
            if (ent.getEntryType() == LogEntry.LogEntryType.LOGIN || ent.getEntryType() == LogEntry.LogEntryType.SWITCH_TRUCK || ent.getEntryType() == LogEntry.LogEntryType.SWITCH_TRAILER) {
                String data = ent.getManifest();
                if (!Utils.isNullOrEmpty(data))
                    shippingDocument.add(data);
                break;
            } else if (ent.getEntryType() == LogEntry.LogEntryType.ADD_MANIFEST) {
                shippingDocument.add(ent.getManifest());
            }
        }
    }

    /**
     * Handles at most one queued live item per call and saves the queue afterwards.
     */
    private void ongoingHandler() {
        if (UnitConnectorBase.getHistoryQueueManager().getOngoingSize() == 0)
            return;

        HistoryItem item = UnitConnectorBase.getHistoryQueueManager().pollOngoingItem();
        if (item.vState == VehicleState.POWER_UP) {
            // A power-up is logged only once until a POWER_DOWN clears isPoweredUp.
            if (!isPoweredUp) {
                isPoweredUp = true;
                addNewLogEntry(LogEntry.LogEntryType.ENG_POWER_UP, null, item.time, null, null, 1, true, item.license.driverId);
                if (UnitConnectorBase.isEngineOn() && isCurrentStatePersonalUse() && PreferenceUtil.isNewCanadaRules())
                    askPersonalUseAfterEngineON(true);
                if (UnitConnectorBase.isEngineOn() && isCurrentStateYardMoves() && PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules())
                    askYardMovesAfterEngineON(true);

            }
        } else if (item.vState == VehicleState.START_TO_MOVE) {
            Logger.i("START To Move", "Ignore Start to move from History while ongoing, the logic moved to combined info");
        } else if (item.vState == VehicleState.INTERMEDIATE_LOG) {
            // intermediate logs are ignored while ongoing
        } else if (item.vState == VehicleState.STOPPED) {
            stoppedFlag = true;
            if (getCurrentDriverStatus().isDrivingNow()) {
                long currentTime = System.currentTimeMillis();
                // If the stop is already five minutes old, on duty is logged at the stop time.
                // Otherwise the stop is remembered in stoppedSince and stoppedHistory.
                if (currentTime - item.time >= FIVE_MINUTS_MILISECONDS) {
                    addNewLogEntry(LogEntry.LogEntryType.STATE_ON_DUTY, null, item.time, null, null, 1, true, item.license.driverId);
                } else {
                    stoppedSince = item.time;
                    stoppedHistory = item;
                }
            }
        } else if (item.vState == VehicleState.POWER_DOWN) {
            isPoweredUp = false;
            addNewLogEntry(LogEntry.LogEntryType.ENG_SHUT_DOWN, null, item.time, null, null, 1, true, item.license.driverId);
        }
        UnitConnectorBase.getHistoryQueueManager().save();
    }

    /**
     * Skipped while history is still being read from the unit. The per-run state is reset, but
     * engineOn is not, so a held power-up can carry over into a later run.
     */
    void historyHandler() {
        if (UnitConnectorBase.historyReading)
            return;
        if (UnitConnectorBase.getHistoryQueueManager().getHistorySize() > 0) {
            itemsToAdd = new ArrayList<>();
            historyItem = null;
            stoppedItem = null;
            startCycleFound = false;
            isMovingNow = false;
            while ((historyItem = UnitConnectorBase.getHistoryQueueManager().pollHistoryItem()) != null) {
                handleHistoryItem(historyItem);
            }
            // A trailing stop is written only once it is five minutes old. A younger one is not
            // written in this run.
            if (stoppedItem != null) {
                long delta = System.currentTimeMillis() - stoppedItem.time;
                if (delta >= FIVE_MINUTS_MILISECONDS) {
                    itemsToAdd.add(stoppedItem);
                    stoppedItem = null;
                }
            }
            Logger.i("History", "Add " + itemsToAdd.size() + " history data to internal DB");

            for (HistoryItem oneItem : itemsToAdd) {
                LogEntry unitLogEntry = oneItem.getLogEntry(thisActivity);
                LogEntry dbLogEntry = getDatabaseHandler().getFirstEntryByTimeForHistoryData(unitLogEntry.getDriverID(), unitLogEntry.getTime());

                // Skips an item if the database already has an entry of the same type for that
                // driver at that time. This keeps re-read history from creating duplicates.
                if (dbLogEntry != null && unitLogEntry.getEntryType() == dbLogEntry.getEntryType()) {
                    continue;
                }
                LogEntry logEntry = oneItem.getLogEntry(thisActivity);
                Logger.v(thisActivity, "Add Log Entry from history", logEntry.toString());
                getDatabaseHandler().addLogger(oneItem.getLogEntry(thisActivity), 0);
            }
        }
    }

    /**
     * Same flow as historyHandler but for the unidentified queue. There is no duplicate check
     * here, so every collected item is written.
     */
    void unidentifiedHandler() {
        if (UnitConnectorBase.historyReading)
            return;
        if (UnitConnectorBase.getHistoryQueueManager().getUnidentifiedSize() > 0) {
            itemsToAdd = new ArrayList<>();
            historyItem = null;
            stoppedItem = null;
            startCycleFound = false;
            isMovingNow = false;
            while ((historyItem = UnitConnectorBase.getHistoryQueueManager().pollUnidentifiedItem()) != null) {
                handleHistoryItem(historyItem);
            }
            if (stoppedItem != null) {
                long delta = System.currentTimeMillis() - stoppedItem.time;
                if (delta >= FIVE_MINUTS_MILISECONDS) {
                    itemsToAdd.add(stoppedItem);
                    stoppedItem = null;
                }
            }
            Logger.i("History", "Add " + itemsToAdd.size() + " unidentified data to internal DB");

            for (HistoryItem oneItem : itemsToAdd) {
                getDatabaseHandler().addLogger(oneItem.getLogEntry(thisActivity), 0);
            }
        }
    }

    /**
     * Turns raw unit events into log items, using itemsToAdd, stoppedItem, engineOn,
     * startCycleFound and isMovingNow as shared state. Callers must reset these before polling a
     * queue.
     */
    void handleHistoryItem(HistoryItem historyItem) {
        if (historyItem.vState == VehicleState.POWER_UP) {
            // A power-up before any movement is held in engineOn. It is written only when movement
            // follows.
            if (!startCycleFound)
                engineOn = historyItem;
            else
                itemsToAdd.add(historyItem);
        } else if (historyItem.vState == VehicleState.START_TO_MOVE) {
            stoppedSince = 0;
            stoppedHistory = null;
            // A pending stop is written only if movement resumed at least five minutes later. For
            // example, a stop at 10:00 with movement at 10:04 is dropped, while movement at 10:06
            // keeps the stop.
            if (stoppedItem != null && historyItem.time - stoppedItem.time >= FIVE_MINUTS_MILISECONDS) {
                itemsToAdd.add(stoppedItem);
                isMovingNow = false;
                stoppedItem = null;
            } else
                stoppedItem = null;
            startCycleFound = true;
            if (engineOn != null) {
                itemsToAdd.add(engineOn);
                engineOn = null;
            }
            LogEntry oldLogEntry = null;
            if (historyItem.license != null) {
                oldLogEntry = thisActivity.getLastDriverEntryFromLogs(historyItem.license.driverId, historyItem.time);
            }
            // A single driving item is added per moving stretch, and only if the driver's last
            // entry allows driving. With no license on the item, driving is always allowed.
            if (!isMovingNow && (oldLogEntry == null || canChangeToDriving(oldLogEntry))) {
                isMovingNow = true;
                itemsToAdd.add(historyItem);
            }
        } else if (historyItem.vState == VehicleState.INTERMEDIATE_LOG) {
            itemsToAdd.add(historyItem);
        } else if (historyItem.vState == VehicleState.STOPPED) {
            stoppedSince = historyItem.time;
            stoppedHistory = historyItem;
            // Stops before the first movement are not queued.
            if (startCycleFound)
                stoppedItem = historyItem;
        } else if (historyItem.vState == VehicleState.POWER_DOWN) {
            if (startCycleFound) {
                // With no stop pending, a clone of the power-down stands in as the stop, so it
                // goes through the same five-minute check.
                if (stoppedItem == null)
                    stoppedItem = historyItem.clone();
                itemsToAdd.add(historyItem);
            }
        }
    }

    void checkIfDriverIDChanged() {
        if (!isAdded()) return;
        String lastID = PreferenceUtil.getLastID();
        // The comparison is case-insensitive. If no license is found for the stored id, nothing
        // changes.
        if (!Utils.isNullOrEmpty(lastID) && !lastID.equalsIgnoreCase(getCurrentDriverId())) {
            License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(lastID));
            if (license == null)
                return;

            // The id, PIN, status and timers are all updated before the delayed refresh. The
            // refresh then shows the new driver's values.
            setCurrentDriverId(PreferenceUtil.getLastID());
            PreferenceUtil.setPasswd(license.getPin());

            seCurrentDriverStatus(this.calculateDriverStatusFromLogs(lastID), "checkIfDriverIDChanged");
            calculateTimers.calculateTimers(getDriverLogs(true));

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTimersText(true, "checkIfDriverIDChanged");
                }
            }, 300);
        }
    }

    @Override
    public void reloadDatabase() {
        super.reloadDatabase();
    }

    private void checkAutoChangeFromDriveToOnDuty() {

        if (!isAdded() || thisActivity.isDestroyed() || thisActivity.isFinishing() || isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
            return;

        // The drive-to-on-duty prompt stays out while the personal-use prompt is open. The
        // engine-on prompts likewise wait while this one is open.
        if (engOnWhileOnPersonalUseDialog != null) return;
        if (isCurrentStatePersonalUse()) return;
        if (PreferenceUtil.isCurrentMexicoRule()) return;

        // Leaving a driving status re-arms the prompt and closes any open drive-to-on-duty dialog,
        // so the next stop can ask again.
        if (getCurrentDriverStatus() != LogEntry.DriverStatus.DRIVING && getCurrentDriverStatus() != LogEntry.DriverStatus.ADVERSE_DRIVING) {
            alreadyGaveMessage = false;
            startStopTime = -1;
            stoppedSince = 0;
            if (changeFromDriveToOnDutyDialog != null)
                clearAutoChangeDialog();
            return;
        }

        // Once the user has answered or the timeout has acted, no new prompt opens until the
        // status leaves driving.
        if (alreadyGaveMessage) return;


        // A stoppedSince of 0 counts as stopped for more than five minutes, so the dialog opens on
        // the first pass in that case.
        if (System.currentTimeMillis() - stoppedSince > FIVE_MINUTS_MILISECONDS)
        {
            if (changeFromDriveToOnDutyDialog == null) {
                Logger.v(thisActivity, "driverStatus", "Start dialog asking auto-change from DRIVING to ON-DUTY");
                String msgText = thisActivity.getString(R.string.dlg_no_move_detected_msg);
                String titleText = thisActivity.getString(R.string.dlg_no_move_detected_title);

                changeFromDriveToOnDutyDialog = showAutoChangeStateDialog(LogEntry.LogEntryType.STATE_ON_DUTY, titleText, msgText, PreferenceUtil.shouldAutoChangeToOnDutyState(), stoppedSince);
                // Start of the 60 second window, and the else branch counts down from this time.
                startAutoTime = System.currentTimeMillis();

            } else {
                long finishTime = System.currentTimeMillis();
                // Whole seconds left of a 60 second window. For example, 12,500 ms elapsed gives
                // 60 - 12 = 48. The value first goes negative at 61,000 ms, so the timeout acts
                // after about 61 seconds.
                long secondsLeft = 60 - ((finishTime - startAutoTime) / 1000);
                if (secondsLeft < 0) {
                    alreadyGaveMessage = true;
                    if (PreferenceUtil.shouldAutoChangeToOnDutyState()) {
                        Logger.v(thisActivity, "driverStatus", "- Auto state change after 60 sec");
                        changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_ON_DUTY, 1, Long.valueOf(stoppedSince));
                    } else {
                        Logger.v(thisActivity, "driverStatus", "- Close dialog - no state change after 60 sec");
                        clearAutoChangeDialog();
                    }
                } else if (secondsLeft != secToAuto) {
                    secToAuto = secondsLeft;
                    if (counterText != null)
                        counterText.setText("" + secondsLeft);
                    // The tone plays only once toneGenerator has been set, and any failure to play
                    // it is ignored.
                    if (secondsLeft % 10 == 0 && toneGenerator != null) {
                        try {
                            getToneGenerator().startTone(93, 200);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    private void askPersonalUseAfterEngineON(boolean isNewEngineOn) {
        if (!isVisible()) return;

        if (isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
            return;

        if (changeFromDriveToOnDutyDialog != null) return;

        if (engOnWhileOnPersonalUseDialog == null) {
            // An existing engine-on dialog keeps its own thread, so only a new engine-on event
            // opens one.
            if (!isNewEngineOn) return;
            Logger.v(thisActivity, "askPersonalUseAfterEngineON", "Start dialog asking to verify Personal Use After Engine ON");
            String msgText = thisActivity.getString(R.string.dlg_engine_on_detected_msg);
            String titleText = thisActivity.getString(R.string.dlg_engine_on_detected_title);

            engOnWhileOnPersonalUseDialog = showAutoChangeStateDialog(LogEntry.LogEntryType.STATE_OFF_DUTY, titleText, msgText, true, false);
            startAutoTime = System.currentTimeMillis();


            // The background thread only paces the countdown once a second. All timing and state
            // changes run on the UI thread. The loop ends after the timeout change, or after a
            // sleep once the dialog is gone, editing started, the program is exiting or viewer
            // mode is on.
            final Thread t = new Thread(new Runnable() {
                boolean stop = false;

                public void run() {
                    while (!stop) {
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // clearAutoChangeDialog sets startAutoTime to -1, so a tick
                                // already queued after the dialog closed does nothing.
                                if (startAutoTime == -1)
                                    return;

                                long finishTime = System.currentTimeMillis();
                                long secondsLeft = 60 - ((finishTime - startAutoTime) / 1000);
                                if (secondsLeft < 0) {
                                    Logger.v(thisActivity, "driverStatus", "- Auto state change after 60 sec");
                                    changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_OFF_DUTY, 1, false);

                                    stop = true;
                                    return;
                                } else if (secondsLeft != secToAuto) {
                                    secToAuto = secondsLeft;
                                    if (counterText != null)
                                        counterText.setText("" + secondsLeft);
                                    if (secondsLeft % 10 == 0 && toneGenerator != null) {
                                        try {
                                            getToneGenerator().startTone(93, 200);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        });
                        try {
                            Thread.sleep(1000);
                            //To stop thread since conditions after may change while we sleep
                            if (engOnWhileOnPersonalUseDialog == null || isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
                                return;
                        } catch (Exception e) {
                        }
                    }
                }
            });

            t.start();
        }
    }

    private void askYardMovesAfterEngineON(boolean isNewEngineOn) {
        if (!isVisible()) return;

        if (isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
            return;

        if (changeFromDriveToOnDutyDialog != null) return;

        if (engOnWhileYardMovesDialog == null) {
            if (!isNewEngineOn) return;
            Logger.v(thisActivity, "askYardMovesAfterEngineON", "Start dialog asking to verify Yard Moves After Engine ON");
            String msgText = thisActivity.getString(R.string.dlg_engine_on_detected_msg_ym);
            String titleText = thisActivity.getString(R.string.dlg_engine_on_detected_title_ym);

            engOnWhileYardMovesDialog = showAutoChangeStateDialog(LogEntry.LogEntryType.STATE_ON_DUTY, titleText, msgText, true, false);
            startAutoTime = System.currentTimeMillis();


            // Same countdown as the personal-use prompt, but on timeout it changes to ON_DUTY, and
            // it ends when engOnWhileYardMovesDialog is cleared.
            final Thread t = new Thread(new Runnable() {
                boolean stop = false;

                public void run() {
                    while (!stop) {
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (startAutoTime == -1)
                                    return;

                                long finishTime = System.currentTimeMillis();
                                long secondsLeft = 60 - ((finishTime - startAutoTime) / 1000);
                                if (secondsLeft < 0) {
                                    Logger.v(thisActivity, "driverStatus", "- Auto state change after 60 sec");
                                    changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_ON_DUTY, 1, false);

                                    stop = true;
                                    return;
                                } else if (secondsLeft != secToAuto) {
                                    secToAuto = secondsLeft;
                                    if (counterText != null)
                                        counterText.setText("" + secondsLeft);
                                    if (secondsLeft % 10 == 0 && toneGenerator != null) {
                                        try {
                                            getToneGenerator().startTone(93, 200);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        });
                        try {
                            Thread.sleep(1000);
                            //To stop thread since conditions after may change while we sleep
                            if (engOnWhileYardMovesDialog == null || isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
                                return;
                        } catch (Exception e) {
                        }
                    }
                }
            });

            t.start();
        }
    }

    /**
     * Resets every piece of countdown state and dismisses all three dialogs. Each dismiss ignores
     * failures, and each field is nulled so a new prompt can open.
     */
    private void clearAutoChangeDialog() {
        startStopTime = -1;
        startAutoTime = -1;
        secToAuto = -1;
        counterText = null;
        stoppedSince = 0;

        if (changeFromDriveToOnDutyDialog != null) {
            try {
                changeFromDriveToOnDutyDialog.dismiss();
            } catch (Exception e) {
            }
            changeFromDriveToOnDutyDialog = null;
        }
        if (engOnWhileOnPersonalUseDialog != null) {
            try {
                engOnWhileOnPersonalUseDialog.dismiss();
            } catch (Exception e) {
            }
            engOnWhileOnPersonalUseDialog = null;
        }
        if (engOnWhileYardMovesDialog != null) {
            try {
                engOnWhileYardMovesDialog.dismiss();
            } catch (Exception e) {
            }
            engOnWhileYardMovesDialog = null;
        }
    }

    /**
     * Drops references to dialogs no longer showing, so later checks against null see them as
     * closed.
     */
    private boolean isAutoChangeDialogOpen() {
        if (changeFromDriveToOnDutyDialog != null) {
            if (changeFromDriveToOnDutyDialog.isShowing()) return true;
            else changeFromDriveToOnDutyDialog = null;
        }

        if (engOnWhileOnPersonalUseDialog != null) {
            if (engOnWhileOnPersonalUseDialog.isShowing()) return true;
            else engOnWhileOnPersonalUseDialog = null;
        }
        return false;
        //No Yrad move change!
    }

    //General use
    public AlertDialog showAutoDiagnosticDialog(LogEntry.LogEntryType newState, String header, String message) {
        if (thisActivity.isDestroyed() || thisActivity.isFinishing())
            return null;

        if (toneGenerator != null) {
            try {
                getToneGenerator().startTone(93, 1200);
            } catch (Exception e) {
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = thisActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_auto_state_change, null);
        final TextView counterText = (TextView) layout.findViewById(R.id.progressBarCounter);
        TextView headerText = (TextView) layout.findViewById(R.id.headerText);

        headerText.setText(message + "\nDialog will close in 20 seconds.");
        builder.setView(layout).setTitle(header).setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.ok, null);

        final AlertDialog alertDialog = builder.create();
        // The overlay window type lets the dialog appear outside this screen. From Android O the
        // platform requires TYPE_APPLICATION_OVERLAY in place of TYPE_SYSTEM_ALERT.
        alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Logger.v(thisActivity, "driverStatus", "- User click OK - setting to ECM Diagnostic");

                        counterText.setTag("close");
                        alertDialog.dismiss();
                    }
                });
            }
        });

        // 20 second countdown: 20 is shown at once and then one less each second. The OK button
        // sets the "close" tag, which makes the loop break, and either way the thread dismisses
        // the dialog.
        final Thread t = new Thread(new Runnable() {
            int count = 20;
            public void run() {
                counterText.setText("" + count--);
                while (count > 0 || "close".equals("" + counterText.getTag())) {
                    try {
                        Thread.sleep(1000);
                        if (!"close".equals("" + counterText.getTag())) {
                            counterText.post(new Runnable() {
                                @Override
                                public void run() {
                                    counterText.setText("" + count--);
                                }
                            });
                        } else break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                alertDialog.dismiss();
            }

        });
        t.start();

        if (!thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            alertDialog.show();
            return alertDialog;
        } else return null;
    }

    /**
     * In this overload Cancel applies newState, and OK closes with no change and blocks further
     * prompts while driving. shouldAutoChange only selects the closing text of the message.
     */
    public AlertDialog showAutoChangeStateDialog(final LogEntry.LogEntryType newState, String header, String message, final boolean shouldAutoChange, final boolean useBackTime) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = thisActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_auto_state_change, null);
        // counterText is a single shared field, so the most recently built dialog owns the visible
        // countdown. startAutoTime and secToAuto are shared the same way.
        counterText = (TextView) layout.findViewById(R.id.progressBarCounter);

        TextView headerText = (TextView) layout.findViewById(R.id.headerText);
        headerText.setText(shouldAutoChange ? message + thisActivity.getString(R.string.dlg_auto_state_change_msg_a) : message + thisActivity.getString(R.string.dlg_auto_state_change_msg_b));
        builder.setView(layout).setTitle(header).setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        changeStateAndCloseDialog(newState, 2, useBackTime);
                        Logger.v(thisActivity, "driverStatus", "- User click Cancel - setting to " + newState.toString());
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alreadyGaveMessage = true;
                        Logger.v(thisActivity, "driverStatus", "- User OK - closing with no change");
                        clearAutoChangeDialog();
                    }
                });

            }
        });

        if (!thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            alertDialog.show();
            return alertDialog;
        } else return null;
    }

    /**
     * In this overload OK applies newState with useBackTime as the back time, and Cancel closes
     * with no change. The button handlers pass 2 as the source, and the timeout paths pass 1.
     */
    public AlertDialog showAutoChangeStateDialog(final LogEntry.LogEntryType newState, String header, String message, final boolean shouldAutoChange, final long useBackTime) {
        if (thisActivity.isDestroyed() || thisActivity.isFinishing()) return null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = thisActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_auto_state_change, null);
        counterText = (TextView) layout.findViewById(R.id.progressBarCounter);

        TextView headerText = (TextView) layout.findViewById(R.id.headerText);
        headerText.setText(shouldAutoChange ? message + thisActivity.getString(R.string.dlg_auto_state_change_msg_a) : message + thisActivity.getString(R.string.dlg_auto_state_change_msg_b));
        builder.setView(layout).setTitle(header).setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        changeStateAndCloseDialog(newState, 2, Long.valueOf(useBackTime));
                        Logger.v(thisActivity, "driverStatus", "- User click OK - setting to " + newState.toString());
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alreadyGaveMessage = true;
                        Logger.v(thisActivity, "driverStatus", "- User Cancel - closing with no change");
                        clearAutoChangeDialog();
                    }
                });

            }
        });

        showDialog(alertDialog);
        return alertDialog;
    }

    /**
     * If the activity is finishing, ActionDetailActivity is started in a new task. The show is
     * retried after 2000 ms, and only if the activity is then still alive. Otherwise a failure to
     * show is logged and ignored.
     */
    public void showDialog(final AlertDialog dialog) {
        if (thisActivity.isFinishing() || thisActivity.isDestroyed()) {
            Intent intent = new Intent(thisActivity, ActionDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
                        dialog.show();
                    }
                }
            }, 2000);

        } else try {
            dialog.show();
        } catch (Exception e) {
            Logger.i("Open Dialog", e.getMessage());
        }
    }

    /**
     * With useBackTime the new entry is back-dated to startStopTime. A value before the current
     * state's start (including the -1 that clearAutoChangeDialog leaves) becomes start plus one
     * minute, capped at now. For example, a state begun at 10:00:00 gives 10:01:00, or the current
     * time if that is still in the future.
     */
    private void changeStateAndCloseDialog(LogEntry.LogEntryType type, int source, boolean useBackTime) {
        Long backTime = null;

        if (useBackTime) {
            backTime = startStopTime;
            if (backTime < currenStateStartTime) {
                backTime = currenStateStartTime + 60 * 1000L;
                if (backTime > System.currentTimeMillis())
                    backTime = System.currentTimeMillis();
            }
        }
        // Both flags are read before addNewLogEntry, because seCurrentDriverStatus below replaces
        // the status they test.
        boolean isRemoveA = getCurrentDriverStatus() == LogEntry.DriverStatus.AUTHORIZED_PERSONAL_USE && type != LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE;
        boolean isRemoveYM = getCurrentDriverStatus() == LogEntry.DriverStatus.YARD_MOVES && type != LogEntry.LogEntryType.YARD_MOVES;

        LogEntry entry = addNewLogEntry(type, null, backTime, null, null, Double.valueOf(UnitConnectorBase.getLastOdometer()), source, false, null);
        seCurrentDriverStatus(entry.getDriverState(), "changeStateAndCloseDialog");
        if (entry == null)
            currenStateStartTime = entry.getTime();
        else {
            if (isRemoveA) {
                // Stamped 100 ms before the new entry so that the clear sorts ahead of the state
                // that replaces it.
                addNewLogEntry(LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR, null, Long.valueOf(entry.getTime() - 100L), null, null, Double.valueOf(UnitConnectorBase.getLastOdometer()), 1, false, null);
            }
            if (isRemoveYM) {
                addNewLogEntry(LogEntry.LogEntryType.YARD_MOVES_CLEAR, null, Long.valueOf(entry.getTime() - 100L), null, null, Double.valueOf(UnitConnectorBase.getLastOdometer()), 1, false, null);
            }
        }

        clearAutoChangeDialog();
    }

    private void changeStateAndCloseDialog(LogEntry.LogEntryType newState,
                                           int origin, Long backTime) {
        // The odometer comes from stoppedHistory when one is held. Only when it is null is the
        // last unit odometer used.
        LogEntry newEntry = this
                .addNewLogEntry(newState, null, backTime, null, null,
                        stoppedHistory == null ? UnitConnectorBase
                                .getLastOdometer()
                                : stoppedHistory.odometer, origin, false,
                        null);
        seCurrentDriverStatus(newEntry.getDriverState(),
                "changeStateAndCloseDialog");
        if (!(newEntry == null))
            this.currenStateStartTime = newEntry.getTime();
        this.clearAutoChangeDialog();
    }

    private void configDriverStateSpinner(View rootView) {
        driverStateButton = (Button) rootView
                .findViewById(R.id.driver_state__new_btn);

        // Admins and viewer mode get a disabled button. The listener is still attached below.
        if (PreferenceUtil.isAdmin() || PreferenceUtil.isViewerMode()) {
            driverStateButton.setEnabled(false);
        }

        // The click listener is attached on a later turn of the message loop, so mHandler must be
        // set before this method runs. A tap before that post runs does nothing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                driverStateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Admin mode is checked again at tap time, because the rule could change
                        // after the button was set up.
                        if (!PreferenceUtil.isAdmin()) {
                            openStateSelection();
                        }
                    }
                });
            }
        });
    }

    public void askDriverTheNewState(String _mode, final Runnable action, final Runnable cancel) {
        // Only the "removeAgSource" mode makes the dialog non-cancelable and offers driving instead of logout
        boolean cancelable = true;
        // _mode must not be null, because equalsIgnoreCase is called on it.
        if (_mode.equalsIgnoreCase("removeAgSource")) {
            cancelable = false;
        }
        final LayoutInflater inflater = thisActivity.getLayoutInflater();
        View dialogItem = inflater.inflate(R.layout.states_select_for_switch_driver_dlg, null);
        final Dialog dialog = new AlertDialog.Builder(thisActivity).setView(dialogItem).create();
        if (!cancelable)
            dialog.setCancelable(false);
        TextView header = (TextView) dialogItem.findViewById(R.id.tv_header);
        header.setText(String.format(thisActivity.getString(R.string.what_is_your_next_duty_status), getCurrentDriverId()));
        final Button onDuty = (Button) dialogItem.findViewById(R.id.btn_on_duty_state);
        final Button driving = (Button) dialogItem.findViewById(R.id.btn_driving_state);
        final Button sleeper = (Button) dialogItem.findViewById(R.id.btn_sleeper_state);
        final Button offDuty = (Button) dialogItem.findViewById(R.id.btn_off_duty_state);
        final Button logOut = (Button) dialogItem.findViewById(R.id.btn_logout_state);
        if (cancelable) {
            logOut.setVisibility(View.VISIBLE);
            driving.setVisibility(View.GONE);
        } else {
            logOut.setVisibility(View.GONE);
            driving.setVisibility(View.VISIBLE);
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            // This field lives on the listener, not on each click. If an id matches no case, the
            // value from an earlier click (or null) is compared below.
            LogEntry.LogEntryType theNewState = null;

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_on_duty_state:
                        theNewState = LogEntry.LogEntryType.STATE_ON_DUTY;
                        break;
                    case R.id.btn_off_duty_state:
                        // switchDriver is static, so it is shared by every instance. It is set
                        // here for off duty and for logout, and this class never clears it.
                        switchDriver = true;
                        theNewState = LogEntry.LogEntryType.STATE_OFF_DUTY;
                        break;
                    case R.id.btn_sleeper_state:
                        theNewState = LogEntry.LogEntryType.STATE_SLEEP_BERTH;
                        break;
                    // Logout returns early. It skips the state comparison, hands only action to
                    // the logout alert, and never runs cancel.
                    case R.id.btn_logout_state:
                        switchDriver = true;
                        dialog.dismiss();
                        showLogoutAlert(action);
                        return;
                    case R.id.btn_driving_state:
                        theNewState = LogEntry.LogEntryType.STATE_DRIVING;
                        break;
                }
                dialog.dismiss();
                // Choosing the state the driver is already in adds no entry. The action then runs
                // on the UI thread, and cancel is not run.
                if (getCurrentDriverStatus().getLogEntryType() != theNewState) {
                    showNewStateInfoDialog(theNewState, null, null, action, cancel);
                } else {
                    if (action != null) {
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                action.run();
                            }
                        });
                    }
                }
            }
        };
        onDuty.setOnClickListener(listener);
        sleeper.setOnClickListener(listener);
        offDuty.setOnClickListener(listener);
        logOut.setOnClickListener(listener);
        driving.setOnClickListener(listener);

        if (getCurrentDriverStatus() == LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
            onDuty.setBackgroundResource(R.drawable.btn_state_onduty_selected_green);
        }
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.SLEEP_BERTH) {
            sleeper.setBackgroundResource(R.drawable.btn_state_sb_selected_green);
        }
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY) {
            offDuty.setBackgroundResource(R.drawable.btn_state_offduty_selected_green);
        }
        // This dialog has no break button, so a current break is shown on the off duty button in
        // orange.
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK) {
            offDuty.setBackgroundResource(R.drawable.btn_state_break_selected_orange);
        }


        // The dialog is shown only while the fragment is added and visible and the activity is
        // alive. Otherwise neither action nor cancel ever runs.
        if (ActionDriverLogActivity.this.isAdded() && ActionDriverLogActivity.this.isVisible() && !thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            dialog.show();
        }
    }

    void openStateSelection() {

        // Only one state dialog is kept open at a time. currentDialog is also reused by
        // showInspectionDialog.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        Logger.i("Change state", "Driver click on Switch state button");
        final View.OnClickListener listener;
        List<StateItem> items = getListItems();

        LayoutInflater inf = thisActivity.getLayoutInflater();
        View dialogItem = inf.inflate(R.layout.states_select_dlg, null);
        currentDialog = new AlertDialog.Builder(thisActivity)
                .setView(dialogItem).create();

        ListView lstView = (ListView) dialogItem.findViewById(R.id.listView_states);

        View ll_driving_states = dialogItem.findViewById(R.id.ll_driving_states);

        if (!PreferenceUtil.isViewerMode()) {
            ll_driving_states.setVisibility(View.VISIBLE);

            final Button driving = (Button) dialogItem.findViewById(R.id.btn_driving_state);
            final Button onDuty = (Button) dialogItem.findViewById(R.id.btn_on_duty_state);
            final Button sleeper = (Button) dialogItem.findViewById(R.id.btn_sleeper_state);
            final Button offDuty = (Button) dialogItem.findViewById(R.id.btn_off_duty_state);
            final Button logOut = (Button) dialogItem.findViewById(R.id.btn_logout_state);
            final Button inspection = (Button) dialogItem.findViewById(R.id.btn_inspection_state);
            final Button dutyBreak = (Button) dialogItem.findViewById(R.id.btn_break_state);
            final Button ag = (Button) dialogItem.findViewById(R.id.btn_ag_state);
            final Button placeHolder = (Button) dialogItem.findViewById(R.id.btn_placeholder_state);

            // Non-agricultural cargo shows a placeholder in place of the ag button, so the button
            // grid keeps its shape.
            if (PreferenceUtil.getCurrentCagroType() == Rules.CargoType.AGRICULTURAL.getId()) {
                ag.setVisibility(View.VISIBLE);
                placeHolder.setVisibility(View.GONE);
            } else {
                ag.setVisibility(View.GONE);
                placeHolder.setVisibility(View.VISIBLE);
            }
            listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    StateItem item = (StateItem) v.getTag();
                    currentDialog.dismiss();
                    item.stateItemAction();

                }
            };
            // Only the primary driver can pick driving or inspection. For everyone else those
            // buttons are disabled.
            if (isPrimaryDriver()) {
                driving.setTag(new StateItem(LogEntry.LogEntryType.STATE_DRIVING));
                driving.setOnClickListener(listener);
                driving.setEnabled(true);
            } else {
                driving.setEnabled(false);
            }

            onDuty.setTag(new StateItem(LogEntry.LogEntryType.STATE_ON_DUTY));
            onDuty.setOnClickListener(listener);
            onDuty.setEnabled(true);

            sleeper.setTag(new StateItem(LogEntry.LogEntryType.STATE_SLEEP_BERTH));
            sleeper.setOnClickListener(listener);
            sleeper.setEnabled(true);

            offDuty.setTag(new StateItem(LogEntry.LogEntryType.STATE_OFF_DUTY));
            offDuty.setOnClickListener(listener);
            offDuty.setEnabled(true);

            logOut.setTag(new StateItem(LogEntry.LogEntryType.LOGOUT));
            logOut.setOnClickListener(listener);
            logOut.setEnabled(true);

            // A break is logged as off duty, with "Break" as the extra value.
            dutyBreak.setTag(new StateItem(LogEntry.LogEntryType.STATE_OFF_DUTY, "Break"));
            dutyBreak.setOnClickListener(listener);
            dutyBreak.setEnabled(true);

            // The ag button gets a tag and listener only for agricultural cargo. For other cargo
            // it is hidden.
            if (PreferenceUtil.getCurrentCagroType() == Rules.CargoType.AGRICULTURAL.getId()) {
                ag.setTag(new StateItem(LogEntry.LogEntryType.AG_SOURCE_SET));
                ag.setOnClickListener(listener);
                ag.setEnabled(true);
            }

            if (isPrimaryDriver()) {
                inspection.setTag(new StateItem(LogEntry.LogEntryType.INSPECTION));
                inspection.setOnClickListener(listener);
            } else {
                inspection.setEnabled(false);
            }


            if (getCurrentDriverStatus() == LogEntry.DriverStatus.DRIVING) {
                driving.setBackgroundResource(R.drawable.btn_state_driving_selected_green);
            }


            if (getCurrentDriverStatus() == LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
                onDuty.setBackgroundResource(R.drawable.btn_state_onduty_selected_green);
            }
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.SLEEP_BERTH) {
                sleeper.setBackgroundResource(R.drawable.btn_state_sb_selected_green);
            }
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY) {
                offDuty.setBackgroundResource(R.drawable.btn_state_offduty_selected_green);
            }
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK) {
                dutyBreak.setBackgroundResource(R.drawable.btn_state_break_selected_orange);
            }

            // The ag highlight follows whether an ag source is set, not the current duty status.
            if (getCurrentAgSource() != null) {
                ag.setBackgroundResource(R.drawable.btn_state_ag_selected_purple);
            } else {
                ag.setBackgroundResource(R.drawable.btn_state_ag_default);
            }

        } else {
            ll_driving_states.setVisibility(View.VISIBLE);
        }
        ScrollView sv = (ScrollView) dialogItem.findViewById(R.id.scrollViewStates);


        // i is the same list the adapter shows, so a clicked position indexes it directly.
        final List<StateItem> i = items;
        ArrayAdapter<StateItem> adapter = new ArrayAdapter<StateItem>(thisActivity,
                R.layout.spinner_item_small_text, items);
        lstView.setAdapter(adapter);
        // The list sits inside a ScrollView, so its height is set from its children. Otherwise it
        // would not show all rows.
        Utils.setListViewHeightBasedOnChildren(lstView);
        final ScrollView final_sv = sv;
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentDialog.dismiss();
                if (i != null) {
                    final StateItem item = i.get(position);
                    if (item != null) {
                        item.stateItemAction();
                    }
                }
            }
        });
        currentDialog.show();

        // The scroll is posted so it runs after show() has laid out the dialog. The view then
        // opens at the top.
        sv.post(new Runnable() {
            @Override
            public void run() {
                final_sv.scrollTo(0, final_sv.getTop());
            }
        });
    }

    /**
     * The order added here is the order shown, and list clicks index by position. Viewer mode gets
     * only EMPTY and EXIT. A non-primary driver gets COMMENT and EMPTY. Every non-viewer list ends
     * with EMPTY.
     */
    public List<StateItem> getListItems() {
        ArrayList<StateItem> items = new ArrayList<StateItem>();

        // The license is looked up by the group driver id. When it is null, personal use and yard
        // moves are left out.
        License lic = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));

        if (PreferenceUtil.isViewerMode()) {
            items.add(new StateItem(LogEntry.LogEntryType.EMPTY));
            items.add(new StateItem(LogEntry.LogEntryType.EXIT));
        } else {

            if (isPrimaryDriver()) {
                items.add(new StateItem(LogEntry.LogEntryType.FUELING));
                items.add(new StateItem(LogEntry.LogEntryType.STATE_ADVERSE_DRIVING));

                if (lic != null && lic.isAllowPersonalUse()) {
                    items.add(new StateItem(LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE));
                }
                if (lic != null && lic.isAllowYardMoves()) {
                    items.add(new StateItem(LogEntry.LogEntryType.YARD_MOVES));
                }
                items.add(new StateItem(LogEntry.LogEntryType.COMMENT));
                // The 16 hour exception needs both the preference and the current timer state to
                // allow it.
                if (PreferenceUtil.isAllow16HourShortHaulEexception() && calculateTimers.getIsAllowRequest16HourException()) {
                    items.add(new StateItem(LogEntry.LogEntryType.SIXTEEN_HOUR_EXCEPTION));
                }
                items.add(new StateItem(LogEntry.LogEntryType.ADD_MANIFEST));
                items.add(new StateItem(LogEntry.LogEntryType.SWITCH_TRUCK));
                // Under bus rules there is no trailer switch.
                if (!PreferenceUtil.isBusRule()) {
                    items.add(new StateItem(LogEntry.LogEntryType.SWITCH_TRAILER));
                }

            } else {
                items.add(new StateItem(LogEntry.LogEntryType.COMMENT));
            }


            items.add(new StateItem(LogEntry.LogEntryType.EMPTY));
        }


        return items;
    }

    @Override
    public void reCalculateViolation(final long _from) {
        // The progress dialog cannot be cancelled, so the driver cannot act while the background
        // thread is working. Its start time is recorded next to it.
        recalculateViolationProgressDialog = ProgressDialog.show(thisActivity,
                thisActivity.getString(R.string.recalculate_violation_title),
                thisActivity.getString(R.string.recalculate_violation_message));
        recalculateViolationProgressDialog.setCancelable(false);
        Logger.i("ReCalculate", "Dialog start showing");
        recalculateViolationProgressDialogStartTime = System.currentTimeMillis();
        new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.i("ReCalculate", "Start From:" + _from);
                // isRecalculateViolationRunningDone is set to true only at the very end of this
                // thread. If any calculator or the sync throws, it stays false.
                isRecalculateViolationRunning = true;
                isRecalculateViolationRunningDone = false;
                // "to" is read before the calendar is reused, so the range always ends at the
                // moment the thread started.
                Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
                Date to = c
                        .getTime();
                // The start is cut back to midnight in the preference time zone. For example, a
                // _from of 14:35 becomes 00:00 of the same day, so the whole first day is
                // recalculated.
                c.setTimeInMillis(_from);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                Date from = c.getTime();
                getDriverLogs(true);
                Logger.i("ReCalculate", "Violation start");
                // Violations are recalculated before reset cycles. Both calculators get the same
                // from and to range and the same driver id.
                ViolationCalculator.recalculateViolation(
                        thisActivity,
                        getDriverLogs(false),
                        getCurrentDriverId(), from,
                        to);
                Logger.i("ReCalculate", "Violation end");
                Logger.i("ReCalculate", "Reset Cycle start");
                ResetCycleCalculator.recalculateResetCycle(
                        thisActivity,
                        getDriverLogs(false),
                        getCurrentDriverId(), from,
                        to,
                        PreferenceUtil.isCanadaRuleEnabled());
                Logger.i("ReCalculate", "Reset Cycle end");

                // The server sync runs only after both calculators finish, so it sends the
                // recalculated data.
                new SyncServerData(thisActivity, getCurrentDriverId()).action(null);
                // getDriverLogs(true) is called both before and after the recalculation. The
                // calculators in between read it with false.
                getDriverLogs(true);
                isRecalculateViolationRunningDone = true;
                Logger.i("ReCalculate", "End");
            }
        }).start();

    }

    void showFuelingDialog() {
        Logger.i("Fueling", "Start fueling activity");
        Intent fuelingIntent = new Intent(thisActivity,
                FuelingActivity.class);
        startActivity(fuelingIntent);
    }

    void showInspectionDialog() {
        // The inspection choice cannot be dismissed by back or an outside tap. The driver must
        // pick pre trip, post trip or Cancel, and both trip types open with 0.
        currentDialog = new AlertDialog.Builder(thisActivity)
                .setTitle(thisActivity.getString(R.string.inspection))
                .setMessage(R.string.dlg_inspection_msg)
                .setCancelable(false)
                .setNegativeButton("Pre trip",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                OpenDvir("pre", 0);
                            }
                        })
                .setNeutralButton("Post trip",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                OpenDvir("post", 0);
                            }
                        })
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                //Nothing to do
                            }
                        })
                .setIcon(R.drawable.ic_launcher).create();
        currentDialog
                .setIcon(R.drawable.ic_launcher);

        currentDialog.show();
    }

    void showRemoveCoDriverBeforeSwitchingVehiclesAlert() {
        AlertDialog dlg = new AlertDialog.Builder(thisActivity)
                .setTitle(R.string.error_title)
                .setMessage(R.string.remove_co_driver_before_switch_vehicle_message)
                .setCancelable(true)
                .setPositiveButton(R.string.remove_co_driver,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Removing the co-driver goes through setFragement for the current
                                // driver.
                                thisActivity.setFragement(
                                        18,
                                        getCurrentDriverId(), true);

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                //Nothing to do
                            }
                        })
                .setIcon(R.drawable.ic_launcher).create();
        dlg.setIcon(R.drawable.ic_launcher);

        dlg.show();
    }

    void showCantSwitchingVehiclesAlert() {
        AlertDialog dlg = new AlertDialog.Builder(thisActivity)
                .setTitle(R.string.error_title)
                .setMessage(R.string.cant_switch_vehicle_pu_d_message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                .setIcon(R.drawable.ic_launcher).create();
        dlg.setIcon(R.drawable.ic_launcher);
        dlg.show();
    }

    /**
     * This defaults to fromUnit false and a null driverId.
     */
    public LogEntry addNewLogEntry(LogEntry.LogEntryType type,
                                   String otherInfo, Long backTime, String city,
                                   String state, int origin) {
        return addNewLogEntry(type, otherInfo, backTime, city,
                state, origin, false, null);
    }

    /**
     * This passes null for the extra argument between state and origin.
     */
    public LogEntry addNewLogEntry(LogEntry.LogEntryType type,
                                   String otherInfo, Long backTime, String city,
                                   String state, int origin, boolean fromUnit, String driverId) {
        return addNewLogEntry(type, otherInfo, backTime, city,
                state, null, origin, fromUnit, driverId);
    }

    public LogEntry addNewLogEntry(LogEntryType logType, String comment, Long creationTime, String city, String state, Double odometer, int origin, boolean fromUnit, String driverId) {
        LogEntry logEntry = new LogEntry(logType);
        logEntry.setCity(city);
        logEntry.setState(state);
        if (odometer != null) {
            logEntry.setOdometer(odometer.doubleValue());
        }
        if (UnitConnectorBase.hasValidEngineHoursResults()) {
            logEntry.setEngHoures(UnitConnectorBase.getLastEngHours());
        }
        logEntry.setOrigin(origin);
        logEntry.setOtherInfo(comment);
        // Warnings and violations record the name of the rule set currently in force.
        if (logEntry.getEntryType() == LogEntryType.WARNING || logEntry.getEntryType() == LogEntryType.VIOLATION) {
            String name = calculateTimers.getCalculateRules().getRuleName();
            logEntry.setViolationRule(name);
        }
        if (comment != null) {
            logEntry.setOtherInfo(comment);
        }
        return addNewLogEntry(logEntry, creationTime, fromUnit, driverId);
    }

    public LogEntry addNewLogEntry(LogEntry logEntry, Long creationTime, boolean fromUnit, String temDriverId) {
        // Malfunction and diagnostic entries always carry their own flag. Other entries copy the
        // current state, and are left untouched while calculateTimers is null.
        if (logEntry.getEntryType().id() == LogEntryType.MALFUNCTION_LOGGED.id()) {
            logEntry.setHasMalfunction(true);
        } else if (logEntry.getEntryType().id() == LogEntryType.DATA_DIAG_LOGGED.id()) {
            logEntry.setHasDiagnostic(true);
        } else {
            if (calculateTimers != null) {
                logEntry.setHasDiagnostic(calculateTimers.isDiagnosticActive());
                logEntry.setHasMalfunction(calculateTimers.isMalfunctionActive());
            }
        }
        // Flags are copied only while a diagnostic or malfunction is active.
        if (calculateTimers != null && (calculateTimers.isDiagnosticActive() || calculateTimers.isMalfunctionActive())) {
            logEntry.set_flags(calculateTimers.getDiagnosticAndMalfunctionFlags());
        }
        // A null or empty driver id falls back to the current driver.
        if (Utils.isNullOrEmpty(temDriverId)) {
            logEntry.setDriverID(getCurrentDriverId());
        } else {
            logEntry.setDriverID(temDriverId);
        }
        logEntry.setTruckId(PreferenceUtil.getLastTruckNumber());
        logEntry.setCargo_type(PreferenceUtil.getCurrentCagroType());
        if (logEntry.getEntryType().isEngineState() || logEntry.getEntryType() == LogEntryType.SWITCH_TRUCK) {
            logEntry.set_vin(PreferenceUtil.getVinForLog(logEntry.getTruckId()));
        }
        Calendar currentCal = Calendar.getInstance(PreferenceUtil.getTimeZone());
        // Unit-originated entries and entries without a creation time are stamped with the current
        // time. Otherwise the supplied time is kept and the moment of recording goes into
        // origTime.
        if (creationTime == null || fromUnit) {
            logEntry.setTime(currentCal.getTimeInMillis());
        } else {
            logEntry.setTime(creationTime.longValue());
            logEntry.setOrigTime(currentCal.getTimeInMillis());
        }
        String otherInfo = logEntry.getOtherInfo();
        if (otherInfo != null) {
            logEntry.setOtherInfo(otherInfo);
            HashMap<String, String> otherInfoMap = CalculateTimers.breakToMap(otherInfo);
            if (otherInfoMap.containsKey("Comment")) {
                String driverCmt = otherInfoMap.get("Comment");
                logEntry.setDriverComment(driverCmt);
            }
        }
        // Flag the odometer when it is close to the unit's last reading
        double realOdometer = logEntry.getOdometer();
        // Flags the entry only when the unit has reported a positive odometer and this reading is
        // within 2.0 of it. With a last reading of 1000.0, a reading of 1001.5 is flagged but
        // 1002.0 is not.
        if (UnitConnectorBase.getLastOdometer() > 0.0d && Math.abs(realOdometer - UnitConnectorBase.getLastOdometer()) < 2.0d) {
            logEntry.set_odometer_flag(1);
        }
        // Valid JBus results overwrite any engine hours set earlier, so the last unit value wins.
        if (UnitConnectorBase.hasValidJBusResults()) {
            logEntry.setEngHoures(UnitConnectorBase.getLastEngHours());
        }
        // Shipping documents are attached only to the primary driver's own entries, joined with
        // spaces, so ["A1","B2"] becomes "A1 B2".
        if (shippingDocument != null && shippingDocument.size() > 0 && isPrimaryDriver() && logEntry != null && logEntry.getDriverID().equalsIgnoreCase(PreferenceUtil.getLastID())) {
            logEntry.setShippingDocument(TextUtils.join(" ", this.shippingDocument));
        }

        // A driving entry discards any remembered stop.
        if(logEntry.isDrivingNow()){
            stoppedHistory = null;
        }
        logEntry.getEntryType().isDriverState();
        getGPSFromBg(logEntry);
        // The dialog appears only for event code 3 with diagnostic code '2' while JBus data is
        // incomplete.
        if (logEntry.hasDiagnostic() && logEntry.getEntryType().getHOSEventCode() == 3) {
            Character diagCode = LogEntry.getMalfunctionDiagCode(logEntry);
            if (diagCode != null && diagCode.charValue() == '2' && !UnitConnectorBase.getJBusValues().isJbusAllDataAvailable()) {
                showAutoDiagnosticDialog(logEntry.getEntryType(), thisActivity.getString(R.string.data_diagnostic), thisActivity.getString(R.string.lost_communication_to_ecm));
            }
        }
        return logEntry;
    }

    public void showAlert(String title, String message) {
        // A dialog cannot be shown on a detached fragment or a finishing or destroyed activity.
        if (isAdded() && isVisible() && !thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            alertDialog = new AlertDialog.Builder(thisActivity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            // -1 is the positive button, and its empty listener only dismisses the dialog.
            alertDialog.setButton(-1, thisActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.show();
        }
    }

    public void showNewStateInfoDialog(final LogEntryType newState, String eventName, String procedureName) {
        showNewStateInfoDialog(newState, eventName, procedureName,null, null);
    }

    public void showNewStateInfoDialog(final LogEntryType newState,
                                       String eventName,
                                       String procedureName,
                                       final Runnable action) {
        showNewStateInfoDialog(newState, eventName, procedureName, action,null);
    }

    /**
     * Does nothing unless the fragment is visible. A null title is replaced by the "starting %s
     * state" text. On OK, positive runs on the UI thread, but only after every check passes and
     * the dialog is closed. On Cancel, negative runs the same way.
     */
    public void showNewStateInfoDialog(final LogEntryType newState, String title, final String mainReason, final Runnable positive, final Runnable  negative) {
        if (!isVisible()) {
            return;
        }

        // Inspection and Fueling hide the job-type spinner further down. Because of that, OK takes
        // the no-spinner path, where a back-timed entry needs a comment.
        final boolean isForFueling = mainReason != null && (mainReason.equalsIgnoreCase("Inspection") || mainReason.equalsIgnoreCase("Fueling"));
        final boolean hasReason = !Utils.isNullOrEmpty(mainReason);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView1 = inflater.inflate(R.layout.dlg_new_state_details, null);
        final AutoCompleteTextView commentField = (AutoCompleteTextView) rootView1.findViewById(R.id.state_comment);
        final AutoCompleteTextView cityField = (AutoCompleteTextView) rootView1.findViewById(R.id.state_city);
        final AutoCompleteTextView stateField = (AutoCompleteTextView)rootView1.findViewById(R.id.state_state);
        Utils.setStatesFiledAutoComplete(stateField);

        final ViewGroup linearTextual = (ViewGroup) rootView1.findViewById(R.id.textual_city_state_linear);
        final ViewGroup linearTextualBottom = (ViewGroup) rootView1.findViewById(R.id.textual_bottom_linear);
        final EditText odometer = (EditText)rootView1.findViewById(R.id.odometer);
        final View forceCodeLayout = rootView1.findViewById(R.id.layout_submit);
        final TextView force_code_view = (TextView) rootView1.findViewById(R.id.pin);

        // The PIN row is shown only for an off-duty "End of shift" with force-submit enabled and
        // the Mexico rule inactive. The spinner listener and the OK handler repeat this same test,
        // so all three must change together.
        if (newState == LogEntryType.STATE_OFF_DUTY && !Utils.isNullOrEmpty(mainReason) && mainReason.equalsIgnoreCase("End of shift") && !PreferenceUtil.isCurrentMexicoRule()) {
            forceCodeLayout.setVisibility(PreferenceUtil.isForceSubmit() ? View.VISIBLE: View.GONE);
        } else {
            forceCodeLayout.setVisibility(View.GONE);
        }

        double lastOdometer = UnitConnectorBase.getLastOdometer();
        // An odometer reading from the connected unit is shown read-only. With no reading (0 or
        // less) the driver types it.
        if (lastOdometer > 0) {
            odometer.setText(Utils.odometerToString(lastOdometer));
            odometer.setFocusable(false);
            odometer.setCursorVisible(false);
            odometer.setKeyListener(null);
            odometer.setBackgroundColor(Color.TRANSPARENT);
        }

        Location lastLocation = ActionDetailActivity.getmGPS().getLocation(false);

        this.lastCity = GPSTracker.getLastCity();
        this.lastState = GPSTracker.getLastState();
        this.lastCountry = GPSTracker.getLastCountry();
        // All three of city, state and country must be non-empty to skip geocoding. If any one is
        // missing and a location exists, a reverse geocode runs in the background and its callback
        // fills the fields later.
        if (!Utils.isNullOrEmpty(this.lastCity) && !Utils.isNullOrEmpty(this.lastState) && !Utils.isNullOrEmpty(this.lastCountry)) {
            Logger.v(thisActivity, "ADD NEW ENTRY FLOW", String.format("Has valid Address [%s,%s]", GPSTracker.getLastCity(), GPSTracker.getLastState()));
        } else {
            Logger.v(thisActivity, "ADD NEW ENTRY FLOW", String.format("Have no valid Address"));
            if (lastLocation != null) {
                final ProgressBar progressBarCity = (ProgressBar) rootView1.findViewById(R.id.progress_bar_city);
                final ProgressBar progressBarState = (ProgressBar) rootView1.findViewById(R.id.progress_bar_state);
                progressBarCity.setVisibility(View.VISIBLE);
                progressBarState.setVisibility(View.VISIBLE);
                Logger.v(thisActivity, "ADD NEW ENTRY FLOW", "Try to Reverse Geocoding");
                GPSTracker.reverseGeocodeAsync(thisActivity, lastLocation.getLatitude(), lastLocation.getLongitude(), false, new Runnable() {
                    @Override
                    public void run() {
                        progressBarCity.setVisibility(View.GONE);
                        progressBarState.setVisibility(View.GONE);
                        ActionDriverLogActivity.this.lastCity = GPSTracker.getLastCity();
                        ActionDriverLogActivity.this.lastState = GPSTracker.getLastState();
                        ActionDriverLogActivity.this.lastCountry = GPSTracker.getLastCountry();
                        // The callback checks only city and state, not country. It also overwrites
                        // the fields set below, which may already hold partial values.
                        if (Utils.isNullOrEmpty(ActionDriverLogActivity.this.lastCity) || Utils.isNullOrEmpty(ActionDriverLogActivity.this.lastState)) {
                            showToast(thisActivity.getString(R.string.lost_communication_please_enter_location_data_manually));
                        } else {
                            if (!Utils.isNullOrEmpty(ActionDriverLogActivity.this.lastCity)) {
                                cityField.setText(ActionDriverLogActivity.this.lastCity);
                            }
                            if (!Utils.isNullOrEmpty(ActionDriverLogActivity.this.lastState)) {
                                stateField.setText(ActionDriverLogActivity.this.lastState);
                            }

                        }
                    }
                });
            } else {
                Logger.v(thisActivity, "ADD NEW ENTRY FLOW", "Can't get GPS.");
            }
        }

        if(!Utils.isNullOrEmpty(this.lastCity)) {
            cityField.setText(this.lastCity);
        }

        if(!Utils.isNullOrEmpty(this.lastState)) {
            stateField.setText(this.lastState);
        }

        // Comment entries hide city and state. The captured flag also skips city and state
        // validation on OK.
        boolean showCityState = newState.id() != LogEntryType.COMMENT.id();

        if (showCityState)
            linearTextual.setVisibility(View.VISIBLE);
        else {
            linearTextual.setVisibility(View.GONE);
        }
        LinearLayout layoutSpinner = (LinearLayout)rootView1.findViewById(R.id.spinner_region);
        final Spinner jobTypeSpinner = (Spinner) rootView1.findViewById(R.id.job_type);

        if (isForFueling) {
            layoutSpinner.setVisibility(View.GONE);
        }
        final TextView jobTypeText = (TextView)rootView1.findViewById(R.id.jobTypeText);
        final TextView textTime = (TextView)rootView1.findViewById(R.id.textTime);
        Button changeTime = (Button) rootView1.findViewById(R.id.changeStartTime);

        if (newState.id() == LogEntryType.STATE_ON_DUTY.id()) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.on_duty_reasons_list,
                    R.layout.state_spinner_text);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeText.setText(R.string.on_duty_job);
            jobTypeSpinner.setAdapter(adapter);
        } else if (newState.id() == LogEntryType.STATE_ADVERSE_DRIVING.id()) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.adverse_driving_reasons_list,
                    R.layout.state_spinner_text);
            jobTypeText.setText(R.string.adverse_driving_reason);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeSpinner.setAdapter(adapter);
            changeTime.setVisibility(View.GONE);
            textTime.setVisibility(View.GONE);
        } else if (newState.id() == LogEntryType.STATE_OFF_DUTY.id()) {

            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    DriverLogApplication.getApp().getCalculateTimers().getCalculateRules() == CalculateTimers.CalculateRules.US_TX_OIL? R.array.off_duty_reasons_list_tx_oil:
                            R.array.off_duty_reasons_list,
                    R.layout.state_spinner_text);
            jobTypeText.setText(R.string.off_duty_reason);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeSpinner.setAdapter(adapter);
            if (hasReason){
                // When the dialog opens with "Break" as the reason, the spinner is locked so the
                // reason cannot be changed.
                jobTypeSpinner.setSelection(adapter.getPosition(mainReason));
                if (mainReason.equalsIgnoreCase("Break"))
                    jobTypeSpinner.setEnabled(false);
            }
            jobTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Recomputes the PIN row's visibility whenever the off-duty reason changes,
                    // using the same rule as above.
                    boolean isEndOfShift = adapter.getItem(position).toString().equalsIgnoreCase("End of shift");

                    if (isEndOfShift && !PreferenceUtil.isCurrentMexicoRule()) {
                        forceCodeLayout.setVisibility(PreferenceUtil.isForceSubmit() ? View.VISIBLE: View.GONE);
                    } else {
                        forceCodeLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } else if (newState.id() == LogEntryType.COMMENT.id()) {
            layoutSpinner.setVisibility(View.GONE);
            textTime.setVisibility(View.GONE);
            changeTime.setVisibility(View.GONE);
            linearTextualBottom.setVisibility(View.GONE);
        }
        else {
            layoutSpinner.setVisibility(View.GONE);
        }
        if (title == null) {
            title = String.format(thisActivity.getString(R.string.starting_s_state), newState.lowerString());
        }
        alertDialog
                .setView(rootView1)
                .setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        currentDialog  = alertDialog.create();
        // With no outside-touch or back-key cancel, the dialog closes only through its two
        // buttons.
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);

        // Back-time bounds. The upper bound is now, in the preference time zone. The lower bound
        // is one minute after the later of the manual reset time and the current state's start.
        // Example: the state started at 08:10, so the earliest allowed time is 08:11.
        Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
        final int selectHour = cal.get(Calendar.HOUR_OF_DAY);
        final int selectMinute = cal.get(Calendar.MINUTE);
        final int currentDate =  cal.get(Calendar.DAY_OF_YEAR);
        DateFormat localDateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        textTime.setText(thisActivity.getString(R.string.start_time) + localDateFormat.format(cal.getTime()));
        int prevHour = 0;
        int prevMinute = 0;
        if (stateManualResetTimeTime>currenStateStartTime)
            cal.setTimeInMillis(stateManualResetTimeTime );
        else
            cal.setTimeInMillis(currenStateStartTime);

        // The day is taken before the minute is added. If the previous start fell on another day,
        // the lower bound stays at 00:00.
        final int prevDate =  cal.get(Calendar.DAY_OF_YEAR);
        cal.add(Calendar.MINUTE, 1);

        if (prevDate == currentDate) {
            prevHour = cal.get(Calendar.HOUR_OF_DAY);
            prevMinute = cal.get(Calendar.MINUTE);
        }
        this.selectHour = selectHour;
        this.selectMinute = selectMinute;
        backTimeSet = false;
        final int finalPrevHour = prevHour;
        final int finalPrevMinute = prevMinute;

        changeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before 00:05 no back time is offered, because it could only reach the previous
                // day. The second test also covers an hour boundary: previous start at 09:58 and
                // now 10:01 counts as within 5 minutes.
                if (selectHour == 0 && selectMinute <5) {
                    showAlert(thisActivity.getString(R.string.cant_set_back_time),
                            thisActivity.getString(R.string.you_cannot_back_time_to_previous_day));
                } else if ((selectHour == finalPrevHour && selectMinute - finalPrevMinute < 5) || (selectHour == finalPrevHour + 1 && selectMinute < 3 && finalPrevMinute > 57) ) {
                    //if previous state is within 5 mins of the current state, show alert
                    showAlert(thisActivity.getString(R.string.cant_set_back_time),
                            thisActivity.getString(R.string.previous_state_started_just_few_moments_ago_you_cannot_back_time_this_state_now));
                } else if (newState.id() == LogEntryType.STATE_ON_DUTY.id()  && jobTypeSpinner.getSelectedItemPosition() == 0) {
                    showAlert(thisActivity.getString(R.string.value_missing),
                            thisActivity.getString(R.string.please) + jobTypeSpinner.getSelectedItem().toString(), rootView1);
                    jobTypeSpinner.setFocusable(true);
                    jobTypeSpinner.setFocusableInTouchMode(true);
                    try {
                        jobTypeSpinner.requestFocus();
                    } catch (Exception e) {}
                } else {
                    TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // Only a change of more than 3 minutes from the current selection
                            // counts as back time. Example: 10:00 to 10:02 is ignored, while 10:00
                            // to 09:50 sets backTimeSet. The comparison is against the field,
                            // which may already hold an earlier pick.
                            if (Math.abs(ActionDriverLogActivity.this.selectHour*60 + ActionDriverLogActivity.this.selectMinute - (hour*60 + minute)) > 3) {
                                backTimeSet = true;
                                ActionDriverLogActivity.this.selectHour = hour;
                                ActionDriverLogActivity.this.selectMinute = minute;
                                Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, minute);
                                DateFormat localDateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                                textTime.setText(thisActivity.getString(R.string.start_time) + localDateFormat.format(cal.getTime()));
                            }
                        }
                    };
                    // The picker opens at the last selection. It is bounded between the previous
                    // start plus one minute and the moment the dialog was built, using the
                    // captured locals rather than the fields.
                    BoundTimePickerDialog timePickerDialog = new BoundTimePickerDialog(thisActivity, callback, ActionDriverLogActivity.this.selectHour, ActionDriverLogActivity.this.selectMinute, false);
                    timePickerDialog.setMax(selectHour,selectMinute);
                    timePickerDialog.setMin(finalPrevHour, finalPrevMinute);
                    // Opening the picker clears backTimeSet. Only an accepted time in onTimeSet
                    // sets it again.
                    backTimeSet = false;
                    timePickerDialog.setTitle(String.format(thisActivity.getString(R.string.set_s_start), newState.lowerString()));
                    timePickerDialog.show();
                }
            }
        });

        // The buttons are rebound after show. A failed check can then return and leave the dialog
        // open, instead of AlertDialog closing it on any click.
        currentDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button button = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String comment = commentField.getText().toString().trim();
                        String reason = "";

                        if (!Utils.isNullOrEmpty(mainReason))
                            reason = "Reason:"+mainReason;

                        // The spinner is visible only for on-duty, adverse driving and off-duty,
                        // and not when the reason is Inspection or Fueling.
                        if(jobTypeSpinner.isShown())
                        {
                            int idxSel = jobTypeSpinner.getSelectedItemPosition();
                            if ((!backTimeSet)  && newState.id() == LogEntryType.STATE_ON_DUTY.id()) {
                                // on duty without back time needs no job type check
                            } else if(idxSel == 0 && newState.id() != LogEntryType.COMMENT.id())
                            {
                                showAlert(thisActivity.getString(R.string.value_missing),
                                        thisActivity.getString(R.string.please) + jobTypeSpinner.getSelectedItem().toString(), rootView1);
                                jobTypeSpinner.setFocusable(true);
                                jobTypeSpinner.setFocusableInTouchMode(true);
                                try {
                                    jobTypeSpinner.requestFocus();
                                } catch (Exception e) {
                                }
                                return;
                            } else if(idxSel == (jobTypeSpinner.getAdapter().getCount()-1) && comment.length()==0)
                            {
                                showAlert(thisActivity.getString(R.string.value_missing),
                                        thisActivity.getString(R.string.please_add_additional_info));
                                try {
                                    commentField.requestFocus();
                                }
                                catch (Exception e) {

                                }
                                return;
                            }

                            // A chosen spinner item replaces the reason from mainReason. Off-duty
                            // keeps the "Reason:" prefix, which the duplicate-break check below
                            // looks for. Other states store the bare item text.
                            if(idxSel>0)
                            {
                                switch (newState)
                                {
                                    case STATE_OFF_DUTY:
                                        reason = "Reason:"+jobTypeSpinner.getSelectedItem().toString();
                                        break;
                                    default:
                                        reason = jobTypeSpinner.getSelectedItem().toString();
                                        break;
                                }

                            }
                        } else {
                            // Without a spinner, a back-timed entry must carry a comment as its
                            // reason.
                            if ((backTimeSet) && comment.length() == 0) {
                                showAlert(thisActivity.getString(R.string.value_missing),
                                        thisActivity.getString(R.string.please_add_back_time_reason));
                                try {
                                    commentField.requestFocus();
                                } catch (Exception e) {

                                }
                                return;
                            }
                        }
                        double odometerValue = Utils.odometerFromString(odometer.getText().toString());
                        // A zero, negative or unparsed odometer is stored as 0, unless this state
                        // requires an odometer.
                        if (odometerValue<=0) {
                            if (PreferenceUtil.isRequiredOdometer(newState)) {

                                showAlert(thisActivity.getString(R.string.missing_input),
                                        thisActivity.getString(R.string.odometer_entry_must_be_set), odometer);
                                return;
                            }
                            odometerValue = 0;
                        }

                        // The PIN is compared without regard to case against the license PIN of
                        // the group driver id. "End Of Shift" matches the "End of shift" item
                        // because that comparison also ignores case.
                        if (newState== LogEntryType.STATE_OFF_DUTY && PreferenceUtil.isForceSubmit() && jobTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("End Of Shift") && !PreferenceUtil.isCurrentMexicoRule()) {
                            String pinNumber = force_code_view.getText().toString();
                            if (Utils.isNullOrEmpty(pinNumber)) {
                                showAlert(thisActivity.getString(R.string.missing_input),
                                        thisActivity.getString(R.string.password_is_required), force_code_view);
                                return;
                            } else {
                                if (!pinNumber.equalsIgnoreCase(LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getPin())) {
                                    showAlert(thisActivity.getString(R.string.missing_input),
                                            thisActivity.getString(R.string.password_entry_does_not_match_login_password), force_code_view);
                                    return;
                                }
                            }
                        }

                        String city = cityField.getText().toString();
                        String state = stateField.getText().toString();

                        if (showCityState) {
                            if (city==null || city.length() == 0) {
                                showAlert(thisActivity.getString(R.string.missing_input),
                                        thisActivity.getString(R.string.city_entry_must_be_set), cityField);
                                return;
                            } else if (state==null || state.length() == 0) {
                                showAlert(thisActivity.getString(R.string.missing_input),
                                        thisActivity.getString(R.string.state_entry_must_be_set), stateField);
                                return;
                            }
                            // The typed state is normalised. An empty result means it was not
                            // recognised, so the field is cleared. Otherwise the field is
                            // rewritten in the normalised form.
                            state = StatesMap.formatState(state);
                            if (Utils.isNullOrEmpty(state)) {
                                stateField.setText("");
                                showAlert(thisActivity.getString(R.string.missing_input),
                                        thisActivity.getString(R.string.state_invalid_state), stateField);
                                return;
                            }
                            stateField.setText(state);
                        }

                        // A back time keeps today's date and the current seconds and milliseconds,
                        // replacing only the hour and minute. Example: now 14:30:27 with 13:45
                        // picked gives 13:45:27 today. The picker's maximum of now keeps this from
                        // landing in the future.
                        Calendar backCorrectCalendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
                        long currentTime = backCorrectCalendar.getTimeInMillis();

                        if (backTimeSet){
                            backCorrectCalendar.set(Calendar.HOUR_OF_DAY, ActionDriverLogActivity.this.selectHour);
                            backCorrectCalendar.set(Calendar.MINUTE, ActionDriverLogActivity.this.selectMinute);
                            currentTime = backCorrectCalendar.getTimeInMillis();
                        }
                        // Example result: "Reason:Break, Comment: flat tire".
                        if (comment.length()>0)
                        {
                            if (reason.length()>0) {
                                reason += ", ";
                            }
                            reason+="Comment: "+comment;
                        }
                        // Any non-empty comment adds the 9-character "Comment: " prefix, and any
                        // mainReason adds "Reason:". So this rejects a comment entry only when
                        // both are empty.
                        if (reason.length()<4 && newState.id() == LogEntryType.COMMENT.id())
                        {
                            showAlert(thisActivity.getString(R.string.missing_input),
                                    thisActivity.getString(R.string.short_comment), commentField);
                            return;
                        }
                        // Under the Canada rule, personal use and yard moves need a trimmed
                        // comment of at least 4 characters.
                        if (comment.length()<4 && PreferenceUtil.isCurrentCanadaRule() && (newState == LogEntryType.AUTHORIZED_PERSONAL_USE || newState == LogEntryType.YARD_MOVES)) {
                            showAlert(thisActivity.getString(R.string.missing_input),
                                    thisActivity.getString(R.string.short_comment), commentField);
                            return;
                        }


                        // While the primary driver is moving, OK only closes the dialog. No entry
                        // is added and positive is not run.
                        if (ActionDriverLogActivity.this.isPrimaryDriver() && ActionDetailActivity.getmGPS().getSpeed(false) > 0) {
                            currentDialog.dismiss();
                            return;
                        }

                        if (newState.isDriverState()){
                            // the same driver state is not added twice, except for a break started from off duty
                            if (getCurrentDriverStatus().getLogEntryType() == newState
                                    && !(getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY && mainReason != null && mainReason.equalsIgnoreCase("Break"))
                                    && (getCurrentDriverStatus() != LogEntry.DriverStatus.OFF_DUTY_BREAK || reason != null && reason.contains("Reason:Break"))
                                    ) {
                                // Inside a break, repeating a break is refused with a toast. An
                                // off-duty entry with another reason is still allowed and ends the
                                // break.
                                if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK && reason != null && reason.contains("Reason:Break")){
                                    showToast(thisActivity.getString(R.string.you_are_already_in_break));
                                }
                                Logger.i("Add Log Entry", "Can't add same driver state twice.");
                                return;
                            }
                            resetViolationMessages(true);
                        }


                        // Entries are written in this order: first the clear of an active personal
                        // use or yard move, then the base state the new one sits on, then the new
                        // state. With a back time, the first two are stamped 100 ms earlier so
                        // they sort before it.
                        if (backTimeSet) {
                            if (getCurrentDriverStatus() == LogEntry.DriverStatus.AUTHORIZED_PERSONAL_USE && newState != LogEntryType.AUTHORIZED_PERSONAL_USE) {
                                addNewLogEntry(LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR, reason, currentTime - 100, city, state, odometerValue, 1, false, null);
                            } else if (getCurrentDriverStatus() == LogEntry.DriverStatus.YARD_MOVES && newState != LogEntryType.YARD_MOVES) {
                                addNewLogEntry(LogEntryType.YARD_MOVES_CLEAR, reason, currentTime - 100, city, state, odometerValue, 1, false, null);
                            }

                            // Yard moves is recorded on top of on-duty not driving, and personal
                            // use on top of off duty. The base state is added first when the
                            // driver is not already in it.
                            if (newState == LogEntryType.YARD_MOVES && getCurrentDriverStatus() != LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
                                addNewLogEntry(LogEntryType.STATE_ON_DUTY, reason, currentTime - 100, city, state, odometerValue, 2, false, null);
                            } else if (newState == LogEntryType.AUTHORIZED_PERSONAL_USE && getCurrentDriverStatus() != LogEntry.DriverStatus.OFF_DUTY) {
                                addNewLogEntry(LogEntryType.STATE_OFF_DUTY, reason, currentTime - 100, city, state, odometerValue, 2, false, null);
                            }

                            addNewLogEntry(newState, reason, currentTime, city, state, odometerValue, 2, false, null);
                        } else {
                            if (getCurrentDriverStatus() == LogEntry.DriverStatus.AUTHORIZED_PERSONAL_USE && newState != LogEntryType.AUTHORIZED_PERSONAL_USE) {
                                addNewLogEntry(LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR, reason, null, city, state, odometerValue, 1, false, null);
                            } else if (getCurrentDriverStatus() == LogEntry.DriverStatus.YARD_MOVES && newState != LogEntryType.YARD_MOVES) {
                                addNewLogEntry(LogEntryType.YARD_MOVES_CLEAR, reason, null, city, state, odometerValue, 1, false, null);
                            }

                            if (newState == LogEntryType.YARD_MOVES && getCurrentDriverStatus() != LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
                                addNewLogEntry(LogEntryType.STATE_ON_DUTY, reason, null, city, state, odometerValue, 2, false, null);
                            } else if (newState == LogEntryType.AUTHORIZED_PERSONAL_USE && getCurrentDriverStatus() != LogEntry.DriverStatus.OFF_DUTY) {
                                addNewLogEntry(LogEntryType.STATE_OFF_DUTY, "", null, city, state, odometerValue, 2, false, null);
                            }

                            addNewLogEntry(newState, reason, null, city, state, odometerValue, 2, false, null);
                        }
                        // Positions 5 and 6 open the pre-trip and post-trip DVIR, position 1 opens
                        // fueling, and 2 and 3 mark overweight. These depend on the order of
                        // on_duty_reasons_list.
                        if (newState ==  LogEntryType.STATE_ON_DUTY && jobTypeSpinner.getSelectedItemPosition() == 5)
                        {
                            OpenDvir("pre",odometerValue);
                        }
                        if (newState ==  LogEntryType.STATE_ON_DUTY && jobTypeSpinner.getSelectedItemPosition() == 6)
                        {
                            OpenDvir("post",odometerValue);
                        }

                        if (newState == LogEntryType.STATE_ON_DUTY && jobTypeSpinner.getSelectedItemPosition() == 1)
                        {
                            showFuelingDialog();
                        }

                        // End of shift with force-submit also writes a SUBMIT entry, then blocks
                        // the UI thread for 300 ms.
                        if (newState == LogEntryType.STATE_OFF_DUTY && jobTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("End of shift") && PreferenceUtil.isForceSubmit() && !PreferenceUtil.isCurrentMexicoRule()) {
                            addNewLogEntry(LogEntryType.SUBMIT, "", null, city, state, odometerValue, 2, false, null);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Becomes the lower bound for the next back time. It is set only for
                        // driver states.
                        if (newState.isDriverState()){
                            currenStateStartTime = currentTime;
                        }
                        // positive must be an OnDutyAction here, or the cast throws.
                        if (newState ==  LogEntryType.STATE_ON_DUTY && (jobTypeSpinner.getSelectedItemPosition() == 2 || jobTypeSpinner.getSelectedItemPosition() == 3))
                            if(positive!=null && PreferenceUtil.isOverweightRuleEnabled())
                                ((ActionDriverLogActivity.OnDutyAction)positive).reason = jobTypeSpinner.getSelectedItemPosition();
                        currentDialog.dismiss();

                        // positive runs after the dialog is dismissed and after all entries above
                        // are written.
                        if (positive != null) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    positive.run();
                                }
                            });
                        }
                    }
                });

                button = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentDialog.dismiss();
                        if (negative != null) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    negative.run();
                                }
                            });
                        }
                    }
                });
            }
        });



        currentDialog.show();
    }

    private void checkUpdatedTruckNumber() {
        thisActivity.restartWliGPSService(PreferenceUtil.getLastID(), PreferenceUtil.getLastTruckNumber());
    }

    private boolean isEdit() {
        if (thisActivity != null) {
            if (thisActivity instanceof ActionDetailActivity) {
                return thisActivity.isEditMode();
            }
        }
        return false;
    }

    private boolean canChangeToDriving() {
        LogEntry.DriverStatus driverStatus = getCurrentDriverStatus();
        if (driverStatus == null) {
            return false;
        }
        // Driving with origin 1 blocks the change; driving with any other origin may still change
        // unless in personal use or yard moves.
        if (driverStatus.isDrivingNow() && driverStatus.getLogEntry().getOrigin() == 1) {
            return false;
        } else return !isCurrentStatePersonalUse() && !isCurrentStateYardMoves();
    }

    /**
     * Unlike the overload above, any driving state blocks the change here.
     */
    private boolean canChangeToDriving(LogEntry currentDriverStatus) {
        if (currentDriverStatus.isDrivingNow()) {
            return false;
        } else
            return currentDriverStatus.getEntryType() != LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE &&
                    currentDriverStatus.getEntryType() != LogEntry.LogEntryType.YARD_MOVES;
    }

    /**
     * Auto-driving is never recorded while editing logs, while the program exits, or in viewer
     * mode.
     */
    private void checkAutoChangeToDriving(float speed, long motionTime) {
        if (isEdit() || programIsExiting() || PreferenceUtil.isViewerMode()) {
            return;
        }
        // Everything below runs only when speed reaches the configured auto-drive threshold; below
        // it nothing changes.
        if (speed >= PreferenceUtil.getAutoChangeDriveStateSpeed()) {
            if (!getCurrentDriverStatus().isDrivingNow() && !getCurrentDriverStatus().isPersonalUes() && !getCurrentDriverStatus().isYardMoves()) {
                Logger.i("Automatically generated Driving state", String.format("IsScreenOn:%s IsVisible:%s IsStopped:%s",
                        ActionDetailActivity.isWasScreenOn(), isVisible(), thisActivity.isStoped()));
                // This only fires when the status is not driving, personal use or yard moves, the
                // screen was on and the activity is stopped, so the app is brought forward by its
                // speed detection intent.
                if (ActionDetailActivity.isWasScreenOn() && thisActivity.isStoped()) {
                    Logger.i("Automatically generated Driving state", "Try to Start the application");
                    Intent intent = new Intent("com.calvirix.driverlog.speeddetection");
                    thisActivity.startActivity(intent);
                }
            }

            //we allow messaging again
            alreadyGaveMessage = false;
            // if we detect speed and and wee're not already set for driving, set it.
            float speedFloat = speed;
            if (canChangeToDriving()) {
                Logger.v(thisActivity, "driverStatus", "Auto change to  DRIVING , mph: " + speed);

                // Speed is scaled to km/h only for the text, e.g. 10 gives "16.09344 Km/h"; the
                // stored entry uses the raw value.
                String otherInfo = "Automatically generated on speed " +
                        (speedFloat * (PreferenceUtil.isKm() ? 1.609344F : 1)) + (PreferenceUtil.isKm() ? " Km/h" : " MPH");
                // Adverse driving stays adverse: the new entry keeps that type and appends the
                // previous entry's other info.
                if (getCurrentDriverStatus().getLogEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
                    otherInfo += ", " + getCurrentDriverStatus().getEntry().getOtherInfo();
                }
                double odometer = UnitConnectorBase.getLastOdometer();
                LogEntry newEntry = addNewLogEntry((getCurrentDriverStatus().getLogEntryType() ==
                                LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) ? LogEntry.LogEntryType.STATE_ADVERSE_DRIVING : LogEntry.LogEntryType.STATE_DRIVING, otherInfo,
                        motionTime, null, null, odometer, 1, false, null);
                // A null entry means nothing was added, so the current status is left as it was.
                if (newEntry == null) {
                    return;
                }
                seCurrentDriverStatus(newEntry.getDriverState(), "checkAutoChangeToDriving via speed from Combined Info");
            } else {
                // Forced changes from yard moves or personal use apply only under the current and
                // new Canada rules.
                if (PreferenceUtil.isCurrentCanadaRule()) {
                    if (PreferenceUtil.isNewCanadaRules()) {
                        if (getCurrentDriverStatus() == LogEntry.DriverStatus.YARD_MOVES) {
                            // The value is scaled by 1.609344 only when km units are set, and then
                            // compared with 32.
                            float gpsSpeed = ActionDetailActivity.getmGPS().getSpeed(false) * (PreferenceUtil.isKm() ? 1.609344F : 1);
                            if (gpsSpeed > 32) {
                                Logger.i("Auto change state", String.format("Auto change Yard Move to Driving due speed(%s) over 32 kmh", ActionDetailActivity.getmGPS().getSpeed(false) * (PreferenceUtil.isKm() ? 1.609344F : 1)));
                                changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_DRIVING, 1, false);
                                new AlertDialogUtils().ShowAlertWithBeepAndTimeout(thisActivity, thisActivity.getString(R.string.auto_change_state_to_driving), thisActivity.getString(R.string.auto_change_state_to_driving_due_ym_out_of_facility));
                            } else {
                                // In Yard Move case
                                // Check facility range here
                                Location location = ActionDetailActivity.getmGPS().getLocation(false);
                                // Yard moves switch to driving when the location falls inside none
                                // of the license facility polygons.
                                if (location != null) {
                                    boolean inSideRegion = false;
                                    ArrayList<BoundaryUtils.LatLng[]> fa = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getFacilities();
                                    if (fa != null) {
                                        fa.size();
                                    }

                                    for (BoundaryUtils.LatLng[] latLngs : fa) {
                                        if (BoundaryUtils.PointIsInRegion(location.getLatitude(), location.getLongitude(), latLngs)) {
                                            inSideRegion = true;
                                            break;
                                        }
                                    }
                                    if (!inSideRegion) {
                                        Logger.i("Auto change state", String.format("Auto change Yard Moves to Driving due your location [%f:%f] out of any Facilities", location.getLatitude(), location.getLongitude()));
                                        changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_DRIVING, 1, false);
                                        new AlertDialogUtils().ShowAlertWithBeepAndTimeout(thisActivity, thisActivity.getString(R.string.auto_change_state_to_driving), thisActivity.getString(R.string.auto_change_state_to_driving_due_ym_out_of_facility));
                                    }
                                }
                            }
                        } else if (getCurrentDriverStatus() == LogEntry.DriverStatus.AUTHORIZED_PERSONAL_USE) {
                            double distance = calculateTimers.getPersonalUseMilesToday();
                            distance = Utils.odometerPerCountry(distance);
                            // The daily personal use distance, after conversion per country,
                            // switches the state at 75 or more.
                            if (distance >= 75) {
                                Logger.i("Auto change state", "Auto change Yard Move to Driving due Personal Use distance over 75 km in this day");
                                new AlertDialogUtils().ShowAlertWithBeepAndTimeout(thisActivity, thisActivity.getString(R.string.auto_change_state_to_driving), thisActivity.getString(R.string.auto_change_state_to_driving_due_max_pu_daily));
                                changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_DRIVING, 1, false);
                            }
                        }
                    }
                }
            }
        }

    }

    void AOBRDChangeToDrive(float speed) {
        if (isEdit() || programIsExiting() || PreferenceUtil.isViewerMode()) {
            return;
        }
        if (getCurrentDriverStatus().isDrivingNow()) {
            return;
        }
        if (ActionDetailActivity.isWasScreenOn() && thisActivity.isStoped()) {
            Logger.i("Automatically generated Driving state", "Try to Start the application");
            Intent intent = new Intent("com.calvirix.driverlog.speeddetection");
            thisActivity.startActivity(intent);
        }

        //we allow messaging again
        alreadyGaveMessage = false;
        // if we detect speed and and wee're not already set for driving, set it.
        if (canChangeToDriving()) {

            String otherInfo = "Automatically generated on speed above" +
                    (speed * (PreferenceUtil.isKm() ? 1.609344F : 1)) + (PreferenceUtil.isKm() ? " Km/h" : " MPH");

            LogEntry newEntry = addNewLogEntry(LogEntry.LogEntryType.STATE_DRIVING, otherInfo, null, null, null, UnitConnectorBase.getLastOdometer(), 1, false, null);
            seCurrentDriverStatus(newEntry.getDriverState(), "warnChangeToDrive");
        }
    }

    private void updateAll(boolean force) {
        // Only the primary driver triggers this periodic sync.
        if (isPrimaryDriver()) {
            // force also bypasses isSyncBusy. Math.abs means a clock set back by three minutes or
            // more also triggers a sync.
            if ((!isSyncBusy && (Math.abs(System.currentTimeMillis() - lastSync) >= 180000)) || force) { //3 minutes

                // The timestamp is set before fetching, so calls within the next three minutes
                // skip even if this fetch yields nothing.
                lastSync = System.currentTimeMillis();
                LogEntry dummyLogEntry = new LogEntry();
                getGPSFromBg(dummyLogEntry);
            }
        }
    }

    public void updateTimersText(String formFrom) {
        this.updateTimersText(false, formFrom);
    }

    public void updateTimersText(boolean forceUpdate, String formFrom) { //this to update the text colors as well
        if (isEdit()) {
            return;
        }
        if (programIsExiting()) {
            return;
        }
        thisActivity.invalidateActionBarMenu();

        calculateTimers.calculateDroveTodayTimers();

        // Admins never see the admin edits button; others see it only when a recent entry has
        // hosStatus 3.
        if (PreferenceUtil.isAdmin() || !hasAdminEdits()) {
            viewAdminEditBtn.setVisibility(View.GONE);
        } else {
            viewAdminEditBtn.setVisibility(View.VISIBLE);
        }

        // The views below are only touched while the fragment is attached; timers and the admin
        // button are updated before this check.
        if (!isAdded()) {
            return;
        }


        if (isPrimaryDriver()) {
            theTopContent.setBackgroundColor(Color.BLACK);
            layoutDriver.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.underline_selected));
            layoutCoDriver.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.underline_unselected));
        } else {
            theTopContent.setBackgroundColor(Color.parseColor("#404040"));
            layoutDriver.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.underline_unselected));
            layoutCoDriver.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.underline_selected));
        }

        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(PreferenceUtil.getLastID()));
        if (license != null) {
            tv_DriverName.setText(license.getFullName());
        }
        if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
            License license1 = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(PreferenceUtil.getLastCoID()));
            if (license1 != null) {
                tv_co_DriverName.setText(license1.getFullName());
            }
            layoutCoDriver.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the co-driver row's space, so the layout does not shift.
            layoutCoDriver.setVisibility(View.INVISIBLE);
        }
        tvVehicleName.setText(PreferenceUtil.getLastTruckNumber());


        // Throttle: at least 10 seconds between updates, 2 seconds when forced
        if ((forceUpdate || System.currentTimeMillis() - lastUpdate >= 10000) && System.currentTimeMillis() - lastUpdate >= 2000) {
            Logger.i("UpdateUI", "Update form:"+formFrom);
            lastUpdate = System.currentTimeMillis();
            updateUI();
        }

    }

    /**
     * Looks back 14 days under Canada rules and 7 otherwise, from midnight in the configured time
     * zone.
     */
    private boolean hasAdminEdits() {
        int daysToLookback;
        if (PreferenceUtil.isCurrentCanadaRule()) {
            daysToLookback = 14;
        } else {
            daysToLookback = 7;
        }
        Calendar cal = Calendar.getInstance();
        // The zone is set before truncating the fields, so midnight is the driver's zone, not the
        // device's.
        cal.setTimeZone(PreferenceUtil.getTimeZone());
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.DATE, -daysToLookback);

        // At 15:00 on day D with a 7-day lookback, entries from 00:00 of D-7 onward are checked.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);


        long startOfTheDay = cal.getTimeInMillis();

        for (LogEntry tempEntry :
                getDriverLogsAll(false)) {
            // Deleted entries and entries before the lookback start are ignored.
            if (tempEntry.isDeleted() || (tempEntry.getTime() < startOfTheDay)) {
                continue;
            }
            if (tempEntry.getHosStatus() == 3) {
                return true;
            }
        }

        return false;

    }

    // Refreshes the on-screen driving, duty, break and reset figures and the deferral button.
    void updateUI() {
        // Mexico rules show no cycle row.
        if (calculateTimers.isRulesMexico()) {
            cycleRow.setVisibility(View.GONE);
        } else {
            cycleRow.setVisibility(View.VISIBLE);
        }
        // Cleared so that a true left over from the previous refresh cannot show the reset button
        // in this one.
        canDoReset = false;

        LogEntryDatabaseHandler handler = getDatabaseHandler();
        LogEntry lastLogEntry;
        // Latest duty-status entry for the driver. When none exists the label keeps its previous
        // text.
        lastLogEntry = handler.getEntryByType(
                PreferenceUtil.getLastID(),
                LogEntry.LogEntryType.STATE_DRIVING.id(),
                LogEntry.LogEntryType.STATE_ON_DUTY.id(),
                LogEntry.LogEntryType.STATE_OFF_DUTY.id(),
                LogEntry.LogEntryType.STATE_SLEEP_BERTH.id(),
                LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id(),
                LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id(),
                LogEntry.LogEntryType.AG_EXEMPTION_USE.id(),
                LogEntry.LogEntryType.YARD_MOVES.id());
        if (lastLogEntry != null)
            tvDriverLastSum.setText(lastLogEntry.getSummaryText());
        // The co-driver summary is touched only when a co-driver id is stored. "[?]" means the
        // co-driver has no status entry.
        if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
            lastLogEntry = getDatabaseHandler().getEntryByType(PreferenceUtil.getLastCoID(),
                    LogEntry.LogEntryType.STATE_DRIVING.id(),
                    LogEntry.LogEntryType.STATE_ON_DUTY.id(),
                    LogEntry.LogEntryType.STATE_OFF_DUTY.id(),
                    LogEntry.LogEntryType.STATE_SLEEP_BERTH.id(),
                    LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id(),
                    LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id(),
                    LogEntry.LogEntryType.AG_EXEMPTION_USE.id(),
                    LogEntry.LogEntryType.YARD_MOVES.id());
            if (lastLogEntry != null)
                tvCoDriverLastSum.setText(lastLogEntry.getSummaryText());
            else
                tvCoDriverLastSum.setText("[?]");
        }
        // Both buttons start hidden on every refresh. Only the branches below show them again.
        canDoReset = false;
        resetCycleBtn.setVisibility(View.GONE);

        canDeferral = false;
        deferralBtn.setVisibility(View.GONE);

        CalculateTimers.DrivingValues values = calculateTimers.getDrivingBalanceValues();
        double milesToday = calculateTimers.getTotalMilesToday(PreferenceUtil.getLastTruckNumber(), UnitConnectorBase.getLastOdometer());
        calculateTimers.getPersonalUseTotalMilesToday(getCurrentDriverStatus().getEntry(), UnitConnectorBase.getLastOdometer());
        long cycleLimitLeft;
        long cycleDrivingRemaining, shiftOnDutyRemaining,
                shiftDrivingRemaining, dailyDrivingRemaining = 0, dailyOnDutyRemaining = 0;
        long shiftOnDutyTimeUsed, maxOnDutyInShift, maxDriveInShift;
        long cycleOnDutyRemaining;

        long cycleLimit = calculateTimers.getMaxCycleTimeUISec();
        cycleLimitLeft = calculateTimers.getMaxDrivingInCycleTimeSec();
        long cycleOnDuryUsed = calculateTimers.getTotalOnDutyInCycle();
        // All remaining values are clamped at 0, so labels and bars never show negative time. With
        // a limit of 252000 s and 260000 s used, the result is 0, not -8000.
        cycleOnDutyRemaining = cycleLimit - cycleOnDuryUsed;
        if (cycleOnDutyRemaining < 0)
            cycleOnDutyRemaining = 0;

        cycleDrivingRemaining = cycleLimitLeft - calculateTimers.getTotalOnDutyInCycle();
        if (cycleDrivingRemaining < 0)
            cycleDrivingRemaining = 0;

        maxOnDutyInShift = calculateTimers.getMaxOnDutyInShift();
        maxDriveInShift = calculateTimers.getMaxDriveInShift();

        // Canada counts on-duty time within the shift, while US rules use the elapsed shift time.
        shiftOnDutyTimeUsed = PreferenceUtil.isCurrentCanadaRule() ?
                calculateTimers.getTotalOnDutyInShift() :
                calculateTimers.getShiftTimeUsed();

        calculateTimers.getTotalDriveRestTimeTillNow();

        long breakLimit = calculateTimers.getMaxDrivingNoBreakSec();
        // Drive time left before a break is required. With a limit of 28800 s and 30000 s driven
        // the result is negative, so it is clamped to 0.
        long breakLimitLeft = breakLimit - calculateTimers.getTotal8HourDriveTimeThisShift();

        if (breakLimitLeft < 0)
            breakLimitLeft = 0;
        long currentDrovedThisShift = calculateTimers.getTotalDriveInShift();
        shiftOnDutyRemaining = maxOnDutyInShift - shiftOnDutyTimeUsed;
        if (shiftOnDutyRemaining < 0)
            shiftOnDutyRemaining = 0;
        // US rules use the combined balance. Under Canada rules it is replaced below by
        // balanceShift.
        shiftDrivingRemaining = values.balance;
        if (shiftDrivingRemaining < 0)
            shiftDrivingRemaining = 0;

        // Outside Canada rules the daily values stay 0, and the daily row is hidden.
        long dailyOnDutyMax = 0, dailyDriveMax = 0;
        if (PreferenceUtil.isCurrentCanadaRule()) {
            shiftDrivingRemaining = values.balanceShift;
            if (shiftDrivingRemaining < 0)
                shiftDrivingRemaining = 0;
            dailyOnDutyMax = calculateTimers.getMaxOnDutyInDay();
            dailyDriveMax = calculateTimers.getMaxDrivingInDay();
            dailyOnDutyRemaining = dailyOnDutyMax - calculateTimers.getTodayOnDuty();
            if (dailyOnDutyRemaining < 0)
                dailyOnDutyRemaining = 0;
            dailyDrivingRemaining = values.balanceDaily;
            if (dailyDrivingRemaining < 0)
                dailyDrivingRemaining = 0;
        }


        // US rules show the cycle hours, e.g. "CYCLE (70h)" for 70. Canada shows "CYCLE 1" or
        // "CYCLE 2" depending on the long cycle.
        if (!PreferenceUtil.isCurrentCanadaRule())
            tvCycleHeader.setText(String.format("%s (%sh)", thisActivity.getString(R.string.cycle).toUpperCase(),
                    calculateTimers.getCycleMaxHours()));
        else
            tvCycleHeader.setText(String.format("%s %s", thisActivity.getString(R.string.cycle).toUpperCase(),
                    calculateTimers.getIsLongCycle() ? "2" : "1"));
        if (PreferenceUtil.isCurrentCanadaRule()) {
            // Under Canada rules the daily row is hidden only for CANADA_N60.
            dailyRow.setVisibility(
                    calculateTimers.getCalculateRules() == CalculateTimers.CalculateRules.CANADA_N60 ?
                            View.GONE : View.VISIBLE
            );
            tvDailyOnDutyRemaining.setText(CalculateTimers.convertSecToString(dailyOnDutyRemaining));
            setProgressBar(pbDailyOnDutyRemaining,
                    dailyOnDutyMax,
                    dailyOnDutyRemaining, false);
            tvDailyDrivingRemaining.setText(CalculateTimers.convertSecToString(dailyDrivingRemaining));
            setProgressBar(pbDailyDrivingRemaining,
                    dailyDriveMax,
                    dailyDrivingRemaining, false);
        } else {
            dailyRow.setVisibility(View.GONE);
        }
        tvCycleOnDutyRemaining.setText(CalculateTimers.convertSecToString(cycleOnDutyRemaining));
        setProgressBar(pbCycleOnDutyRemaining, cycleLimit, cycleOnDutyRemaining, false);


        tvCycleDrivingRemaining.setText(CalculateTimers.convertSecToString(cycleDrivingRemaining));
        setProgressBar(pbCycleDrivingRemaining, cycleLimitLeft, cycleDrivingRemaining, false);

        tvShiftOnDutyRemaining.setText(CalculateTimers.convertSecToString(shiftOnDutyRemaining));
        setProgressBar(pbShiftOnDutyRemaining, maxOnDutyInShift, shiftOnDutyRemaining, false);

        tvShiftDrivingRemaining.setText(CalculateTimers.convertSecToString(shiftDrivingRemaining));
        setProgressBar(pbShiftDrivingRemaining, maxDriveInShift, shiftDrivingRemaining, false);
        // The violation popup receives the clamped value, never a negative one.
        setPopUpViolation(shiftDrivingRemaining);


        // Each refresh first restores the default layout: weight sum 12, speedometer and drove row
        // shown, break bar 4 px tall. The off-duty-break branch below changes all of these, and
        // without this reset they would stay changed after the status moves on.
        line4Conteiner.setWeightSum(12);
        speedomertContainer.setVisibility(View.VISIBLE);
        tvDrove.setVisibility(View.VISIBLE);
        pbDrove.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp =
                pbBreak.getLayoutParams();
        // LayoutParams height is in pixels. It takes effect only once the params are set back on
        // the view.
        lp.height = 4;
        //must set the LayoutParams for it to take effect
        pbBreak.setLayoutParams(lp);
        // Under agricultural exemption the break line shows the distance from source, or "?" when
        // the distance is not positive. The drove and break bars are hidden.
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {

            String distanceValue = "";
            if (PreferenceUtil.isKm()) {
                distanceValue = distanceFromSource <= 0 ? "?" :
                        (Utils.odometerToString(distanceFromSource) + "Km</b>");
            } else {
                distanceValue = distanceFromSource <= 0 ? "?" :
                        (Utils.odometerToString(distanceFromSource) + "Mi</b>");
            }
            tvBreak.setText(Html.fromHtml("Distance from source: <b>" + distanceValue));
            tvDrove.setVisibility(View.GONE);
            pbBreak.setVisibility(View.GONE);
            pbDrove.setVisibility(View.GONE);
        } else {
            if (!PreferenceUtil.isCurrentCanadaRule()) {
                // === US RULE TABLET
                if (getCurrentDriverStatus().isDrivingNow()) {
                    resetCycleBtn.setVisibility(View.GONE);
                    // if driving now  return only break status + progress USA RULE
                    if (calculateTimers.getBreakIsRequired()) {
                        if (calculateTimers.getCalculateRules() == CalculateTimers.CalculateRules.MEXICO &&
                                !getCurrentDriverStatus().isDrivingNow()) {
                            tvBreak.setVisibility(View.GONE);
                            pbBreak.setVisibility(View.GONE);
                        } else {
                            Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone()); // creates calendar
                            // The break is due at now + breakLimitLeft. With 5400 s left it shows
                            // the clock time 1.5 h from now.
                            cal.setTimeInMillis(System.currentTimeMillis() + breakLimitLeft * 1000L);
                            String userAtString = "";
                            if (breakLimitLeft > 0) {
                                userAtString = String.format("%s: <b>%s</b>h at %s",
                                        thisActivity.getString(R.string.next_break_in),
                                        CalculateTimers.convertSecToString(breakLimitLeft),
                                        timeFormatUs.format(cal.getTime())
                                );
                            } else {
                                userAtString = String.format("%s: <b><font color='red'>0:00h</red></b> ",
                                        thisActivity.getString(R.string.next_break_in));
                            }
                            tvBreak.setText(Html.fromHtml(userAtString));
                            setProgressBar(pbBreak, calculateTimers.getMIN_LONG_BREAK_FOR_SHIFT_RESET(), breakLimitLeft, false);
                            tvBreak.setVisibility(View.VISIBLE);
                            pbBreak.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tvBreak.setVisibility(View.GONE);
                        pbBreak.setVisibility(View.GONE);
                    }
                } else {
                    if (calculateTimers.getBreakIsRequired()) {
                        if (shiftDrivingRemaining > 0)
                            calculateTimers.getTotalBreakTimeFor8HourDriveSec();
                        // The break line appears only after some driving in this shift. Otherwise
                        // it is hidden.
                        if (currentDrovedThisShift > 0  // we have any driving in this shift
                        ) {
                            if (getCurrentDriverStatus() != LogEntry.DriverStatus.OFF_DUTY_BREAK) {
                                long userTooksBreakTime = (calculateTimers.getTotalBreakTimeFor8HourDriveSec());
                                String sBreak = String.format("%s:<b><big>%s</b>h",
                                        thisActivity.getString(R.string.break_for),
                                        CalculateTimers.convertSecToString(userTooksBreakTime));
                                tvBreak.setText(Html.fromHtml(sBreak));
                                tvBreak.setVisibility(View.VISIBLE);
                                pbBreak.setVisibility(View.VISIBLE);
                                setProgressBarBreak(pbBreak, calculateTimers.getMinBreakRestTimeSec(), calculateTimers.getTotalBreakTimeFor8HourDriveSec());
                            } else {
                                // While on a break the break row is enlarged: weight sum 8,
                                // speedometer and drove row hidden, bar 30 px tall.
                                line4Conteiner.setWeightSum(8);
                                speedomertContainer.setVisibility(View.GONE);
                                tvDrove.setVisibility(View.GONE);
                                pbDrove.setVisibility(View.GONE);
                                lp.height = 30;
                                //must set the LayoutParams for it to take effect
                                pbBreak.setLayoutParams(lp);

                                long userTooksBreakTime = calculateTimers.getTotalBreakTimeFor8HourDriveSec();
                                // red until half an hour of break has passed
                                String color = userTooksBreakTime < 30 * 60 ? "red" : "#00A22C";
                                String s = String.format("%s:<b><big><font color='%s'>%s</font></big></b>h",
                                        thisActivity.getString(R.string.break_time_passed),
                                        color,
                                        CalculateTimers.convertSecToString(userTooksBreakTime));
                                tvBreak.setText(Html.fromHtml(s));
                                tvBreak.setVisibility(View.VISIBLE);
                                pbBreak.setVisibility(View.VISIBLE);

                                setProgressBarBreak(pbBreak, calculateTimers.getMinBreakRestTimeSec(), calculateTimers.getTotalBreakTimeFor8HourDriveSec());
                            }
                        } else {
                            tvBreak.setVisibility(View.GONE);
                            pbBreak.setVisibility(View.GONE);
                        }
                    } else {
                        // When no break is required, off-duty or sleeper time is shown without a
                        // bar. INVISIBLE keeps the bar's space so the row does not shift.
                        String rr = String.format("%s: <b>%s</b>h",
                                thisActivity.getString(R.string.offduty_sleeprberth_for),
                                CalculateTimers.convertSecToString(calculateTimers.getTotalBreakTimeFor8HourDriveSec()));
                        tvBreak.setText(Html.fromHtml(rr));
                        tvBreak.setVisibility(View.VISIBLE);
                        pbBreak.setVisibility(View.INVISIBLE);
                    }
                }

            } else {
                // === CANADA RULE Tablet UI
                graphNew.setDeferral(calculateTimers.getDeferralDay());

                // Under Canada rules the break line is hidden while on duty. Off duty it shows the
                // rest time so far.
                if (getCurrentDriverStatus().isOnDutyState()) {
                    resetCycleBtn.setVisibility(View.GONE);
                    tvBreak.setVisibility(View.GONE);
                    pbBreak.setVisibility(View.GONE);
                } else {
                    String rr = String.format("%s: <b>%s</b>h",
                            thisActivity.getString(R.string.offduty_sleeprberth_for),
                            CalculateTimers.convertSecToString(calculateTimers.getTotalDriveRestTimeTillNow()));
                    tvBreak.setText(Html.fromHtml(rr));
                    tvBreak.setVisibility(View.VISIBLE);
                    pbBreak.setVisibility(View.INVISIBLE);
                }
            }

            // -------------- DROVE (and adverse driving)

            if (getCurrentDriverStatus().isAdverseDriving()) {
                String rr = String.format("%s: <b>%s</b>h",
                        thisActivity.getString(R.string.adverse_remaining),
                        CalculateTimers.convertSecToString(
                                calculateTimers.getTotalAdverseDrivingInShift() -
                                        calculateTimers.getMaxAdverseDrivingSec()));
                tvDrove.setText(Html.fromHtml(rr));
                setProgressBar(pbDrove,
                        calculateTimers.getMaxAdverseDrivingSec(),
                        calculateTimers.getTotalAdverseDrivingInShift(),
                        true);
            } else {
                String rr = String.format("%s: <b>%s</b>h",
                        thisActivity.getString(R.string.drove),
                        CalculateTimers.convertSecToString(
                                currentDrovedThisShift));
                tvDrove.setText(Html.fromHtml(rr));
                setProgressBar(pbDrove,
                        calculateTimers.getMaxDriveInShift(),
                        currentDrovedThisShift,
                        true);
            }

            // -------------- "RESET USED" AT THE BOTTOM
            if (getCurrentDriverStatus().isOnDutyState()) {
                // ---------- ON DUTY TILL NOW
                resetCycleBtn.setVisibility(View.GONE);
                tvResetUsedHeader.setText(thisActivity.getString(R.string.on_duty_till_now));
                tvCycleResteUsed.setText(CalculateTimers.convertSecToString(cycleOnDuryUsed));
                tvShiftResteUsed.setText(CalculateTimers.convertSecToString(shiftOnDutyTimeUsed));
            } else {
                // -------------------- NEXT RESET - call it anyway
                checkNextResetTime();
                // The reset message pops up at most once per activity instance, and never for
                // admins. It is posted on the button with a 500 ms delay, so it runs on the UI
                // thread after this refresh finishes.
                if (canDoReset) {
                    resetCycleBtn.setVisibility(View.VISIBLE);
                    if (!gaveResetCycleMessage && !PreferenceUtil.isAdmin()) {
                        resetCycleBtn.setVisibility(View.VISIBLE);
                        gaveResetCycleMessage = true;
                        resetCycleBtn.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showResetCycleMessage();
                            }
                        }, 500);
                    }
                } else {
                    resetCycleBtn.setVisibility(View.GONE);
                }

                tvResetUsedHeader.setText(R.string.next_reset_header);
                // With UNKNOWN status the cycle and shift reset texts keep whatever they showed
                // before.
                if (getCurrentDriverStatus() != LogEntry.DriverStatus.UNKNOWN) {
                    // not driving and status known
                    if (canDoReset) {
                        if (!cycleResetWasDone) {
                            if (!PreferenceUtil.isAdmin()) {
                                resetCycleBtn.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvCycleResteUsed.setText(thisActivity.getString(R.string.cycle_reset_done));
                        }
                    } else {
                        // A nextResetTime of 0 means no reset time is known, so the text is
                        // cleared.
                        if (nextResetTime > 0) {
                            tvCycleResteUsed.setText(getShortDate(nextResetTime));
                        } else {
                            tvCycleResteUsed.setText("");
                        }
                    }
                    // The shift reset counts as done once rest exceeds the reset time. Otherwise
                    // the expected time is shown: with a reset time of 36000 s and 30000 s rested,
                    // that is now + 6000 s, 1 h 40 min ahead, in the Canadian format when km are
                    // used.
                    if (calculateTimers.getTotalDriveRestTimeTillNow() > calculateTimers.getShiftResetTimeSec()) {
                        tvShiftResteUsed.setText(thisActivity.getString(R.string.shift_reset_done));
                    } else {
                        Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone()); // creates calendar
                        cal.setTimeInMillis(System.currentTimeMillis() + (calculateTimers.getShiftResetTimeSec() -
                                calculateTimers.getTotalDriveRestTimeTillNow()) * 1000L);
                        if (PreferenceUtil.isKm()) {
                            tvShiftResteUsed.setText(dateFormatCanada.format(cal.getTime()));
                        } else {
                            tvShiftResteUsed.setText(dateFormatUs.format(cal.getTime()));
                        }
                    }
                }
            }
        }
        // The deferral button was hidden above, so it stays hidden while driving. It is only
        // re-evaluated when not driving.
        if (!getCurrentDriverStatus().isDrivingNow()) {
            // -------------------- CHECK FOR DEFERRAL CYCLE RUL
            if (PreferenceUtil.isCurrentCanadaRule()) {
                canDeferral = getCurrentDriverStatus() != LogEntry.DriverStatus.UNKNOWN &&
                        calculateTimers.getDeferralTimeSecCanTakeToday() > 0;

                // A click suppresses the button for exactly one refresh. The flag is then cleared,
                // so the next refresh evaluates deferral normally.
                if (deferralBtnClicked) {
                    canDeferral = false;
                    deferralBtnClicked = false;
                }
            }

            // Admins and non-primary drivers never get the deferral button, whatever the rules
            // allow.
            if (PreferenceUtil.isAdmin() || !isPrimaryDriver())
                canDeferral = false;

            deferralBtn.setVisibility(canDeferral ? View.VISIBLE : View.GONE);
            if (canDeferral) {
                deferralBtn.setText(thisActivity.getString(R.string.deferral) + "\n(" + CalculateTimers.convertSecToStringSingleHours(
                        calculateTimers.getDeferralTimeSecCanTakeToday()) + ")");
            }
        }

        // Negative mileage is floored at 0.
        if (milesToday < 0) // if we have no odometer
            milesToday = 0;
        double milesTodayToShow = milesToday;
        // The int cast truncates, so 12.9 shows as 12.
        tvMilesToday.setText("" + (int) Utils.odometerPerCountry(milesTodayToShow));
        if (PreferenceUtil.isKm()) {
            tvMilesTodayTitle.setText(thisActivity.getString(R.string.kilometer_today));
        } else
            tvMilesTodayTitle.setText(thisActivity.getString(R.string.miles_today));
        // The flag drawable is reloaded only when the icon id changes. The assignment inside the
        // call keeps lastFlatId in step.
        if (lastFlatId == 0 || DriverLogApplication.getApp().getFlagIcon() != lastFlatId) {
            imageViewFlag.setImageDrawable(ContextCompat.getDrawable(thisActivity, lastFlatId = DriverLogApplication.getApp().getFlagIcon()));
        }
    }

    private void setPopUpViolation(long shiftDrivingRemaining) {
        if (!isVisible()) return;
        // Going off duty clears both acknowledgements and stops the beeper, so the next on-duty
        // period can alert again.
        if (!getCurrentDriverStatus().isOnDutyState()) {
            isViolationPopped = false;
            layoutViolationMessage.setVisibility(View.GONE);
            runBeeper = false;
            isDriverClickedA = false;
            isDriverClickedB = false;
            return;
        }
        // Once the beeper has marked the popup as shown, nothing here changes until the driver
        // goes off duty.
        if (isViolationPopped) return;
        // The remaining time is in seconds: 1800 s gives 0.5 h, which shows the warning; 0 or less
        // shows the violation.
        float hours = shiftDrivingRemaining / 3600f;
        if ((hours < 1) && (hours > 0) && (!isDriverClickedA)) {
            violationType = 1;
            tvViolationMessage.setTextColor(Color.BLACK);
            layout_violation_inner.setBackgroundColor(getResources().getColor((R.color.colorAccent)));
            tvViolationMessage.setText("You are approaching violation in less than 1 hour!");
            layoutViolationMessage.setVisibility(View.VISIBLE);
            // Only the primary driver's device beeps.
            if (isPrimaryDriver())
                startBeeper(5);
        } else if ((hours <= 0) && (!isDriverClickedB)) {
            violationType = 2;
            tvViolationMessage.setTextColor(Color.BLACK);
            tvViolationMessage.setText("YOU ARE IN VIOLATION!");
            layout_violation_inner.setBackgroundColor(getResources().getColor(R.color.redGreen));
            layoutViolationMessage.setVisibility(View.VISIBLE);
            if (isPrimaryDriver())
                startBeeper(20);

        } else {
            layoutViolationMessage.setVisibility(View.GONE);
            runBeeper = false;
        }
    }

    void startBeeper(final int duration) {
        // A beeper that is already running is not restarted, and its count is not changed.
        if (runBeeper) return;
        Log.i("TONS", "Start beep");
        runBeeper = true;
        new Thread(new Runnable() {
            int count = duration;

            @Override
            public void run() {
                // The static monitor lets only one beeper thread play at a time, across all
                // instances of this class.
                synchronized (beepMonitor) {
                    // This flag is set only here, so the popup stays until the driver leaves
                    // on-duty state, which clears it.
                    isViolationPopped = true;
                    // Clearing runBeeper stops the loop at the next pass; one beep every 2 s, so 5
                    // is about 10 s and 20 about 40 s.
                    while (runBeeper && count-- > 0) {
                        if (!runBeeper) return;
                        Beeper.get_beeper(thisActivity).playBeepBeep();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    runBeeper = false;
                }
            }
        }).start();

    }

    void setProgressBar(ProgressBar pb, long max, long progress, boolean rev) {
        // Drawables need a live activity, so nothing is drawn while it is finishing or destroyed.
        if (thisActivity == null || thisActivity.isFinishing() || thisActivity.isDestroyed())
            return;
        // In reverse mode the bar shows time left, max - progress, but colours follow time used:
        // with max 3600, 2880 used is 80% and turns yellow; 3600 or more turns red.
        if (rev) {
            pb.setMax((int) max);
            pb.setProgress((int) (max - progress));
            if (progress >= max)
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_red));
            else if (((float) (progress) / (float) max) * 100 >= 80)
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_yellow));
            else
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_grean));

        } else {
            pb.setMax((int) max);
            pb.setProgress((int) progress);
            // Forward mode shows time left: at zero or below the secondary progress fills the bar
            // in red; with max 3600, 360 left is 10% and turns yellow.
            if (progress <= 0) {
                pb.setSecondaryProgress((int) max);
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_red));
            } else if (((float) (progress) / (float) max) * 100 <= 10)
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_yellow));
            else
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_grean));
        }
    }

    void setProgressBarBreak(ProgressBar pb, long max, long progress) {
        if (thisActivity == null || thisActivity.isFinishing() || thisActivity.isDestroyed())
            return;
        pb.setMax((int) max);
        pb.setProgress((int) progress);
        // A break bar stays red until progress reaches max.
        if (progress < max)
            pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_progress_red));
        else
            pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_grean));
    }

    void showDeferralMessage() {
        AlertDialog alert = new AlertDialog.Builder(thisActivity).create();
        alert.setTitle(thisActivity.getString(R.string.deferral));

        alert.setMessage(String.format(thisActivity.getString(R.string.click_on_the_defer_button_to_defer_tow_hours_off_duty_to_next_day),
                CalculateTimers.convertSecToStringSingleHours(calculateTimers.getDeferralTimeSecCanTakeToday())));
        alert.setCanceledOnTouchOutside(false);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, thisActivity.getString(R.string.defer), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The deferral flags and the button are cleared before the entry is added, so the
                // offer cannot be taken twice from this dialog.
                canDeferral = false;
                deferralBtnClicked = true;
                deferralBtn.setVisibility(View.GONE);
                setDeferral();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, thisActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });
        alert.setIcon(R.drawable.ic_launcher);
        // The dialog is shown only while the fragment is attached and visible and the activity is
        // alive.
        if (isAdded() && isVisible() && !thisActivity.isDestroyed() && !thisActivity.isFinishing())
            alert.show();
    }

    void setDeferral() {
        addNewLogEntry(LogEntry.LogEntryType.DEFERRAL_ONE, null, null, null, null, 2);
    }

    void updateSpeedometer(float gspmph) {
        if (!isVisible())
            return;
        if (!isAdded())
            return;
        // The speed is truncated before conversion: 60.9 mph becomes 60, and in km mode 60 *
        // 1.609344 = 96.56 becomes 96.
        int speed = (int) gspmph;
        int mph = (int) (speed * (PreferenceUtil.isKm() ? 1.609344f : 1));
        String speedTxt = mph + "";
        tvSpeedometer.setText(speedTxt);
        tvSpeedometerType.setText(PreferenceUtil.isKm() ? "km/h" : "MPH");
        // The limit is compared in the displayed unit.
        if (mph >= PreferenceUtil.getSpeedLimit()) {
            // A failed alert tone is ignored, and the text still turns red.
            try {
                getToneGenerator().startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
            } catch (Exception e) {
            }
            tvSpeedometer.setTextColor(getResources().getColor(R.color.redGreen));
            tvSpeedometerType.setTextColor(getResources().getColor(R.color.redGreen));
        } else {
            tvSpeedometer.setTextColor(getResources().getColor(R.color.colorLightGreen));
            tvSpeedometerType.setTextColor(getResources().getColor(R.color.colorLightGreen));
        }
    }

    private void updateSpeedGUI(final float speed) {
        if (!isVisible())
            return;

        // The primary driver's controls are locked while driving above the configured speed
        boolean enable = !(isPrimaryDriver() && speed >= PreferenceUtil.getDisableGuiStart());
        // All the controls share one flag, so they lock and unlock together.
        driverStateButton.setEnabled(enable);
        resetCycleBtn.setEnabled(enable);
        deferralBtn.setEnabled(enable);
        thisActivity.enableActionBarMenu(enable);

        logListView.setEnabled(enable);
        updateSpeedometer(speed);
    }

    long getMileToday() {
        ArrayList<CalculateTimers.TruckSession> todayTrucks = getTodayTruckList();
        long totalMiles = 0;
        // A reading of zero or less from the unit keeps the previous odometer.
        lastOdometer = UnitConnectorBase.getLastOdometer() > 0 ? UnitConnectorBase.getLastOdometer() : lastOdometer;
        double lastDayOdeometer = 0;
        for (CalculateTimers.TruckSession session : todayTrucks) {
            if (session.firstOdometer <= 0) continue;
            // A session's end reading is the larger of its own last reading and the current
            // odometer, e.g. first 1000, last 1050, current 1080 gives 80.
            double lastt = session.lastOdometer > lastOdometer ? session.lastOdometer : lastOdometer;
            lastDayOdeometer = lastt > lastDayOdeometer ? lastt : lastDayOdeometer;
            // Sessions without a positive start, or with an end not above the start, add nothing.
            if (lastt <= 0 || lastt <= session.firstOdometer) continue;
            totalMiles += (lastt - session.firstOdometer);
        }
        return totalMiles;
    }

    private void updateSpeedAndMillageDisplay(final LogEntry currentEntry) {
        if (isEdit() || programIsExiting()) {
            return;
        }
        if (!isVisible())
            return;
        ArrayList<CalculateTimers.TruckSession> todayTrucks = getTodayTruckList();
        // Without truck sessions today the speed display is left as it is, and a null entry also
        // leaves it unchanged.
        if (todayTrucks == null || todayTrucks.size() == 0) {
            return;
        }
        if (currentEntry != null) {
            updateSpeedGUI(currentEntry.getSpeed());
        }

    }

    private void getGPSFromBg(final LogEntry lastEntry) {
        Logger.i("LOOPER", "Set is Busy for handle entry :" + lastEntry);
        UpdateLogEntriesAsyncTask asyncTask = new UpdateLogEntriesAsyncTask();
        asyncTask.action(lastEntry);
    }

    /**
     * Runs only with other rules and auto switching enabled, a non-null location, and the driver
     * driving.
     */
    public void autoSwitchCountryOrState(final Location location) {
        if (!PreferenceUtil.isSupportOtherRules()) return;
        if (!PreferenceUtil.isAutoSwichRule()) return;
        if (location == null)
            return;
        if (!getCurrentDriverStatus().isDrivingNow()) return;
        Logger.i("Auto switch", "Current country:" + PreferenceUtil.getLastCountry());
        final String certCountry = GeocodeListBuilder.getCountryIdForHOS(thisActivity, location.getLatitude(), location.getLongitude());
        // When the internal database sees a new country, the switch goes ahead only if the reverse
        // geocoder names the same country.
        if (!PreferenceUtil.getLastCountry().equalsIgnoreCase(certCountry)) {
            Logger.i("Auto switch", String.format("Internal DB says that Country need to changed from:%s to:%s", PreferenceUtil.getLastCountry(), certCountry));
            Runnable afterAddressRetrieved = new Runnable() {
                @Override
                public void run() {
                    Logger.i("Auto switch", "Ask from google he says the country is:" + GPSTracker.getLastCountry());
                    if (Utils.isNullOrEmpty(GPSTracker.getLastCountry())) {
                        Logger.i("Auto switch", "Google failed to return");
                        return;
                    }
                    String googleCountryId = StatesOrCountry.parseGoogleCountry(GPSTracker.getLastCountry());
                    if (!googleCountryId.equalsIgnoreCase(certCountry)) {
                        Logger.i("Auto switch", String.format("Ignore changed country because Internal DB return:%s and google return country:%s", certCountry, GPSTracker.getLastCountry()));
                        return;
                    }
                    if (Utils.isNullOrEmpty(GPSTracker.getLastCountry())) {
                        return;
                    }
                    Logger.i("Auto switch", "Google says  that country same to Internal DB then start the auto switch procedure");
                    autoSwitchCountryOrStateInternal(location, certCountry);
                }
            };
            GPSTracker.reverseGeocodeAsync(thisActivity, location.getLatitude(), location.getLongitude(), true, afterAddressRetrieved);
        } else {
            // When the internal database agrees with the stored country, the reverse geocoder's
            // country is used as is, but only after a successful lookup.
            Runnable afterAddressRetrieved = new Runnable() {
                @Override
                public void run() {
                    Logger.i("Auto switch", "Ask from google he says the country is:" + GPSTracker.getLastCountry());
                    if (Utils.isNullOrEmpty(GPSTracker.getLastCountry()) || !GPSTracker.isAsyncReverseGeocodingSuccess()) {
                        Logger.i("Auto switch", "We haven't country from google");
                        return;
                    }
                    if (StatesOrCountry.parseGoogleCountry(GPSTracker.getLastCountry()).equalsIgnoreCase(PreferenceUtil.getLastCountry())) {
                        Logger.i("Auto switch", "Internal DB and Google agree that not need to change rule by Country");
                        String certCountry = StatesOrCountry.parseGoogleCountry(GPSTracker.getLastCountry());
                        autoSwitchCountryOrStateInternal(location, certCountry);
                    } else {
                        Logger.i("Auto switch", "Google says need to change country and Internal DB says not need, then start the auto switch procedure");
                        String certCountry = StatesOrCountry.parseGoogleCountry(GPSTracker.getLastCountry());
                        autoSwitchCountryOrStateInternal(location, certCountry);
                    }
                }
            };
            GPSTracker.reverseGeocodeAsync(thisActivity, location.getLatitude(), location.getLongitude(), true, afterAddressRetrieved);
        }
    }

    void autoSwitchCountryOrStateInternal(Location location, String countryId) {
        // Without a successful reverse geocoding, allow at most one switch every ten minutes
        if (lastSwitchRule > 0 && !GPSTracker.isAsyncReverseGeocodingSuccess() &&
                System.currentTimeMillis() - lastSwitchRule < 1000 * 60 * 10) {
            Logger.i("Auto switch", "Last switch was before [" + (System.currentTimeMillis() - lastSwitchRule) / 1000 + "] seconds and no Google reverse geocoding, then prevent switch rule now.");
            return;
        }
        lastSwitchRule = System.currentTimeMillis();
        Logger.i("Auto switch", "Auto switch procedure start");
        GeoName geoName = ReverseGeoCode.getNearestPlace(location.getLatitude(), location.getLongitude(), countryId);
        if (geoName == null) {
            Logger.i("Auto switch", String.format("Can't get Nearest Place for CountryID:[%s] with location:[%s:%s]", countryId, location.getLatitude(), location.getLongitude()));
            return;
        }
        // The Canada region comes from latitude alone and is only compared when the country is
        // "canada".
        String canRegion = Utils.getCanadaRegion(location.getLatitude());
        boolean isNeedToChangeCountry = !PreferenceUtil.getLastCountry().equalsIgnoreCase(countryId);
        Logger.i("Auto switch", "Is Need to change rule by country:" + isNeedToChangeCountry);

        boolean stateChangeCondition = false;
        if (countryId.equalsIgnoreCase("us")) {
            String newState = geoName.state;
            String lastState = PreferenceUtil.getLastState();
            if (!lastState.equalsIgnoreCase(newState)) {
                Logger.i("Auto switch", String.format("Current state is:'%s' new state:'%s'", newState.toLowerCase(), lastState));
                // The switch counts if either the old or the new state has its own rules, so
                // leaving a supported state also switches.
                stateChangeCondition = StatesOrCountry.isStateSupport(newState.toLowerCase())
                        || StatesOrCountry.isStateSupport(lastState.toLowerCase());
            }
        }

        Logger.i("Auto switch", "Is Need to change rule by state:" + stateChangeCondition);
        boolean canadaRegionChange = false;
        if (countryId.equalsIgnoreCase("canada"))
            canadaRegionChange = !PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase(canRegion);
        boolean isNeedToChaineState = stateChangeCondition;
        // Driving is checked again because this can run from a geocoding callback after the
        // driver's status has changed.
        if ((isNeedToChangeCountry || isNeedToChaineState || canadaRegionChange) && getCurrentDriverStatus().isDrivingNow()) {
            // A switch into "ca" or "tx" is refused until the driver has pressed reset cycle, and
            // nothing is stored or broadcast then.
            if (!clickedOnResetCycle && (geoName.state.equalsIgnoreCase("ca") || geoName.state.equalsIgnoreCase("tx"))) {
                Logger.i(thisActivity, "Auto switch", "Don't allow to auto change rule when back to texas or california apart when driver resets the cycle");
                return;
            }
            // The preferences are written before the entry type is chosen, so every getLast...
            // call below reads the new country, state and region.
            PreferenceUtil.setLastCountry(countryId);
            PreferenceUtil.setLastState(geoName.state);
            PreferenceUtil.setLastCanadaRegion(canRegion);
            // This stays SWITCH_TO_US when no branch below picks a more specific rule.
            LogEntry.LogEntryType logEntryType = LogEntry.LogEntryType.SWITCH_TO_US;
            if (isNeedToChangeCountry) {
                if (PreferenceUtil.getLastCountry().equalsIgnoreCase("canada")) {
                    if (PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase("south"))
                        logEntryType = LogEntry.LogEntryType.SWITCH_TO_CANADA;
                    if (PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase("north"))
                        logEntryType = LogEntry.LogEntryType.SWITCH_TO_CANADA_N60;
                } else {
                    logEntryType = PreferenceUtil.getLastCountry().equalsIgnoreCase("mexico") ?
                            LogEntry.LogEntryType.SWITCH_TO_MEXICO :
                            PreferenceUtil.getLastState().equalsIgnoreCase("ca")
                                    ? LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA :
                                    PreferenceUtil.getLastState().equalsIgnoreCase("tx")
                                            ? LogEntry.LogEntryType.SWITCH_TO_TEXAS : LogEntry.LogEntryType.SWITCH_TO_US;
                }
            } else if (countryId.equalsIgnoreCase("canada") && canadaRegionChange) {
                if (PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase("south"))
                    logEntryType = LogEntry.LogEntryType.SWITCH_TO_CANADA;
                if (PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase("north"))
                    logEntryType = LogEntry.LogEntryType.SWITCH_TO_CANADA_N60;
            } else if (countryId.equalsIgnoreCase("us") && isNeedToChaineState) {
                logEntryType = PreferenceUtil.getLastState().equalsIgnoreCase("ca") ? LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA :
                        PreferenceUtil.getLastState().equalsIgnoreCase("tx") ? LogEntry.LogEntryType.SWITCH_TO_TEXAS : LogEntry.LogEntryType.SWITCH_TO_US;
            }
            Intent intent = new Intent("com.calvirix.driverlog.action_country_state_changed");
            intent.putExtra("com.calvirix.driverlog.extra_hos_rule", logEntryType.id());
            intent.putExtra("com.calvirix.driverlog.extra_country_origin", "auto");
            thisActivity.sendBroadcast(intent);
        }
    }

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

	/**
	 * The primary driver clears both stored ids and unregisters both receivers before fragment 2
	 * is shown. A co-driver clears only the co-driver id and stops its looper. Each unregister has
	 * its own try so a failure in one cannot skip the other or the fragment switch.
	 */
	public void switchToLogin() {

        switchToLogin=false;
		if (isPrimaryDriver()) {
			
			// clean logged info
			PreferenceUtil.setLastID("");
			PreferenceUtil.setLastCoID("");
			try {
				if (reCalculateReceiver!=null)
					reCalculateReceiver.unRegister();
			}catch(Exception e){
				
			}
            try {
                if (rnyLocationReceiver!=null)
                    rnyLocationReceiver.unRegister();
            }catch(Exception e){

            }
			thisActivity.setFragement(2);
		}
		else {
			PreferenceUtil.setLastCoID("");
			if (DriverLogApplication.getApp().looperCoDriver!=null)
				DriverLogApplication.getApp().looperCoDriver.stop();
			thisActivity.setFragement(1);
		}
	}

	/**
	 * A primary driver ends the whole process. Stop failures are swallowed so that the log is
	 * still closed and System.exit still runs. A co-driver only drops the co-driver id and returns
	 * to fragment 1 while the process keeps running.
	 */
	public void exitProgram() {
		exitProgram = true;
		if (isPrimaryDriver()) {
			try {
				if (UnitConnectorBase.getInstance()!=null)
					UnitConnectorBase.getInstance().stopService();
				Intent i = new Intent(thisActivity, WLIService.class);
				thisActivity.stopService(i);
				thisActivity.finish();
			} catch (Exception e) {
			}
			Logger.closeLog();
			System.exit(0);
		}
		else {
			PreferenceUtil.setLastCoID("");
			thisActivity.setFragement(1);
		}
	}

	@Override
	public void doLogout(final Double odometer,final int origin) {

		
		Logger.v(thisActivity, "driverStatus", "Drver Logout");
		
		// A logout carries the given odometer and origin and no other details.
		addNewLogEntry(LogEntry.LogEntryType.LOGOUT, null, null, null, null,odometer,origin,false,null);

	}

	/**
	 * Dialogs are only shown while the fragment is attached and visible and the activity is alive.
	 * Showing one on a finishing or destroyed activity fails.
	 */
	public void showResetCycleMessage() {
		if (isAdded() == false || isVisible() == false
				|| thisActivity.isDestroyed() == true
				|| thisActivity.isFinishing() == true) {
			return;
		}
		if (PreferenceUtil.isCurrentCanadaRule()) {

			showResetCycleMessageForCanada();
			
		} 
		else {

			AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
			alertDialog.setTitle(thisActivity.getString(R.string.cycle_reset));
			String message = String.format(thisActivity.getString(R.string.click_on_the_reset_button_to_use_the_s_hours_off_duty_as_cycle_reset)
					, calculateTimers.getCycleResetTimeSec()/3600L);
			alertDialog.setMessage(message);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					thisActivity.getString(R.string.reset),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// These flags are set before the entry is added, so that code reacting
							// to the CYCLE_RESET entry already sees the reset as done.
							canDoReset = false;
							clickedOnResetCycle = true;
							cycleResetWasDone = true;
							nextResetTime=0;
							// otherInfo becomes "Start:<short date>, KEY:<millis>". If no start
							// time could be calculated (date 0 or less), it is null. For example,
							// 1700000000000 gives "...", RESET_START_INFO_KEY + ":1700000000000".
							long date = claculateStartResetTime();
							String otherInfo = date>0
							?"Start:"+getShortDate(date)
							+", "+CalculateTimers.RESET_START_INFO_KEY+":"+date
							:null;
							addNewLogEntry(LogEntry.LogEntryType.CYCLE_RESET,otherInfo, null, null,null,2);
							stateManualResetTimeTime = System.currentTimeMillis();
							resetCycleBtn.setVisibility(Button.GONE);
						}
					});

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, thisActivity.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
	
						}
			});
			
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.show();
		}

	}

	public void showResetCycleMessageForCanada() {
		String title = thisActivity.getString(R.string.switch_cycle);

		String message = String.format(thisActivity.getString(R.string.click_on_the_switch_button_to_switch_cycle),
				calculateTimers.getIsLongCycle() ? 1 : 2);
		String buttonTextSwitch = calculateTimers.getIsLongCycle()
			? String.format("%s 1\n%s", thisActivity.getString(R.string.switch_to_cycle), thisActivity.getString(R.string.reset_for_cycle1))
			: String.format("%s 2\n%s", thisActivity.getString(R.string.switch_to_cycle), thisActivity.getString(R.string.reset_for_cycle2));

		String buttonTextStay = !calculateTimers.getIsLongCycle()
			? String.format("%s 1\n%s", thisActivity.getString(R.string.stay_cycle), thisActivity.getString(R.string.reset_for_cycle1))
			: String.format("%s 2\n%s", thisActivity.getString(R.string.stay_cycle), thisActivity.getString(R.string.reset_for_cycle2));

		AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonTextSwitch, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				canDoReset = false;
				cycleResetWasDone = true;
				nextResetTime = 0;

				// With no known status there is no off-duty start to calculate, so the reset is
				// timed from now.
				long date = getCurrentDriverStatus() == LogEntry.DriverStatus.UNKNOWN ?
					System.currentTimeMillis() : claculateStartResetTime();

				String otherInfo = date > 0
					? "Start:" + getShortDate(date) + ", " + CalculateTimers.RESET_START_INFO_KEY + ":" + date
					: null;
				// The entry names the cycle being switched to. A long cycle produces
				// SWITCH_TO_CYCLE_1 and a short one produces SWITCH_TO_CYCLE_2.
				addNewLogEntry(
					calculateTimers.getIsLongCycle() ? LogEntry.LogEntryType.SWITCH_TO_CYCLE_1 : LogEntry.LogEntryType.SWITCH_TO_CYCLE_2,
					otherInfo, null, null, null, 2
				);
				stateManualResetTimeTime = System.currentTimeMillis();
				resetCycleBtn.setVisibility(Button.GONE);
	
				LogEntry log = new LogEntry();
				getGPSFromBg(log);

				// Ask for a recalculation
				thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttonTextStay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.show();

	}

	public void showAddManifetDialog() {
		if (isVisible() == false) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.dlg_add_manifest, null);
		TextView headerText = (TextView) layout.findViewById(R.id.headerText);
		final EditText manifestField = (EditText) layout.findViewById(R.id.manifest);
		final CheckBox cbClearList = (CheckBox) layout.findViewById(R.id.cbClearList);
		View clearListContainer = layout.findViewById(R.id.clearListContainer);
		
		clearListContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cbClearList.setChecked(!cbClearList.isChecked());
			}
		});
		
		// Use the Builder class for convenient dialog construction	
		 builder.setView(layout)
			       .setTitle(R.string.add_manifest)
			       .setIcon(R.drawable.ic_launcher)
			       .setPositiveButton(R.string.ok, null)
			       .setNegativeButton(R.string.cancel, null);
		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(false);
		
		String text = "Enter a new manifest number:";
		headerText.setText(Html.fromHtml(text));
		currentDialog.setIcon(R.drawable.ic_launcher);
		// The button listeners are attached in onShow because getButton only returns the buttons
		// once the dialog is shown. Replacing the builder's default handler keeps the dialog open
		// when input is rejected; only an explicit dismiss closes it.
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
			    
				Button b = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			    b.setOnClickListener(new View.OnClickListener() {
	
			            @Override
			            public void onClick(View view) {
			            	String manifest = manifestField.getText().toString();
			            	if (manifest==null || manifest.length()==0) {
	       						showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.manifest_entry_was_not_set), manifestField);
	       						return;
			            	}
			            	shippingDocument.add(manifest);

   							String itemInfo = "Manifest:"+manifest;
   						    // When the list is cleared, the CLEAR entry is written before the ADD
   						    // entry, so the new manifest survives the clear. The same pair is
   						    // repeated for the co-driver only when a co-driver id is stored.
   						    if (cbClearList.isChecked())
   						    	addNewLogEntry(LogEntry.LogEntryType.CLEAR_MANIFEST, itemInfo, null, null,null,2);
   							addNewLogEntry(LogEntry.LogEntryType.ADD_MANIFEST, itemInfo, null, null,null,2);
   							
   						    if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
   						    	
   						    	if (cbClearList.isChecked()) {
   						    		addNewLogEntry(LogEntry.LogEntryType.CLEAR_MANIFEST, itemInfo, null, null,null,
   						    			2, false, PreferenceUtil.getLastCoID());
   						    	}
	   							addNewLogEntry(LogEntry.LogEntryType.ADD_MANIFEST, itemInfo, null, null,null,
	   									2, false, PreferenceUtil.getLastCoID());
   						    }
   						    
			            	currentDialog.dismiss();
			            }
			        });
			    
				currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					
		            @Override
		            public void onClick(View v) {
		                currentDialog.dismiss();
		            }
		        });
			}
		});
		currentDialog.show();

	}

	public void showSubmitMessage() {
		if (isVisible() == false) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.dlg_submit, null);
		TextView licenseText = (TextView) layout.findViewById(R.id.licenseText);
		final EditText pinField = (EditText) layout.findViewById(R.id.pin);
		
		// Use the Builder class for convenient dialog construction
		if (PreferenceUtil.isCurrentCanadaRule()) {
			// The Canada rule changes only the certification text and the button labels. The
			// validation and the SUBMIT entry are the same as in the other branch.
			licenseText.setText("I hereby certify that my data entries and my record of duty status for this 24-hour period are true and correct.");
		    builder.setView(layout)
						.setTitle(R.string.submitting_todays_log)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(thisActivity.getString(R.string.submit_canada), null)
						.setNegativeButton(R.string.cancel_submit_canada, null);
		}
		else {
			builder.setView(layout)
						.setTitle(R.string.submitting_todays_log)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(thisActivity.getString(R.string.submit), null)
						.setNegativeButton(R.string.cancel, null);
		}
		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(false);
		currentDialog.setIcon(R.drawable.ic_launcher);
		
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
	            	public void onClick(View view) {
	            	String s = pinField.getText().toString();
					if (s == null || s.length() == 0) {
						showAlert(thisActivity.getString(R.string.missing_input),
							thisActivity.getString(R.string.password_entry_must_be_set),
							pinField);
	       				return;
					}
   					License lic = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));
					// Expiry is only checked after the pin fails. A failure on an expired license
					// shows the expiry message; any other failure reports a password mismatch. The
					// dialog stays open in both cases.
					if (!lic.isValid(s)) {
						if (lic.isExpired()) {
							Logger.i("Submit", "Submit failed: Software License Expiration");
							showAlert(thisActivity.getString(R.string.wrong_input),
								thisActivity.getString(R.string.license_expiration),
								pinField);
						}
						else {
							Logger.i("Submit", "Submit failed: Enter invalid password");
							showAlert(thisActivity.getString(R.string.wrong_input), 
								thisActivity.getString(R.string.password_entry_does_not_match_login_password), 
								pinField);
						}
       					return;
					}
					addNewLogEntry(LogEntry.LogEntryType.SUBMIT, null, null, null,null,2);
					currentDialog.dismiss();
	            }
	        });
			    
				Button bn = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				bn.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
		                currentDialog.dismiss();
		            }
		        });
			}
		});
		currentDialog.show();
	}

	public void showChangePasswd() {
		if (isAdded() == false || isVisible() == false
				|| thisActivity.isDestroyed() == true
				|| thisActivity.isFinishing() == true) {
			return;
		}
		(new AlertDialog.Builder(thisActivity))
				.setTitle(R.string.password_changed)
				.setMessage(
						R.string.password_was_changed_by_the_server_application_will_exit_now)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

					// Confirming always exits. For a co-driver, exiting means returning to
					// fragment 1.
					public void onClick(DialogInterface dialog, int which) {
								exitProgram();
					}
				})
				.setIcon(R.drawable.ic_launcher)
				.show();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_UNIDENTIFIED) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle b = data.getExtras();
				if (b!=null) {
					long from = b.getLong("from");
					reCalculateViolation(from);
				}
			}
		}
		// change truck / trailer result
		if (requestCode == ACTIVITY_CHANGE_TRUCK) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle b = data.getExtras();
				if (b==null) return;
				double newOdometer = b.getDouble("extra_odo", 0);
				String city = b.getString("extra_city", "");
				String state = b.getString("extra_state", "");
				String coDriverId = b.getString("extra_co_driver_id", "");
				String truckId = b.getString("extra_truck", "");
				String prevTruboId = b.getString("extra_prev_truck", "");
				String truckTrailerId = b.getString("extra_trailer1", "");
				String trailerId = b.getString("extra_trailer2", "");
				String manifest = b.getString("extra_manifest", "");
				String longShortHaul = b.getString("extra_long_short_haul", "");
				int mode = b.getInt(ChangeTruckActivity.EXTRA_MODE_KEY, 0);
				Vehicle vehicle = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getVehicleByTruckNumber(truckId);
				String otherInfo = ActionLoginActivity.addFieldToOtherText("Manifest", "", manifest);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Tractor", otherInfo, truckId);
				// The plate is added only when the truck number matches a known vehicle with a
				// plate.
				if (vehicle!=null && vehicle.PlateNumber!=null)
					otherInfo = ActionLoginActivity.addFieldToOtherText("PlateNumber", otherInfo, vehicle.PlateNumber);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Prev Tractor", otherInfo, prevTruboId);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer1", otherInfo, truckTrailerId);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer2", otherInfo, trailerId);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Drive", otherInfo, longShortHaul);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Co Driver ID", otherInfo, coDriverId);

				if (mode==ChangeTruckActivity.MODE_SWITCH_TRACTOR) {
					int cargoType = b.getInt("extra_cargo_type", 0);
					PreferenceUtil.setCurrentCagroType(cargoType);

					otherInfo = ActionLoginActivity.addFieldToOtherText("Cargo", otherInfo, Rules.CargoType.fromId(cargoType).getName());

					addNewLogEntry(LogEntry.LogEntryType.SWITCH_TRUCK,otherInfo,null, city, state, newOdometer, 2,false,null);
					PreferenceUtil.getLastTruckNumber();
					PreferenceUtil.putLastTruckNumber(truckId);

					// This runs after the new truck number has been stored. It receives the
					// previous truck id from the result, not the stored value.
					LicenseManager.switchTruckActiveDriverHandler(prevTruboId, truckId, PreferenceUtil.getLastID());
					PreferenceUtil.putLastTrailer1Number(truckTrailerId);
					PreferenceUtil.putLastTrailer2Number(trailerId);
				}
				else if (mode==ChangeTruckActivity.MODE_SWITCH_TRAILER) {
					addNewLogEntry(LogEntry.LogEntryType.SWITCH_TRAILER,otherInfo,null, city, state, newOdometer, 2,false,null);
					PreferenceUtil.putLastTrailer1Number(truckTrailerId);
					PreferenceUtil.putLastTrailer2Number(trailerId);
				}
				// The GPS service is restarted with the new truck id for both modes, and only for
				// the primary driver.
				if (isPrimaryDriver())
					thisActivity.restartWliGPSService(getCurrentDriverId(), truckId);
				isReplaceTruckShown=false;
            }
			else {
				// On cancel, or when no data is returned, the device service is forced to restart
				// instead.
				Intent intent = new Intent("com.calvirix.driverlog.start_device_service");
				intent.putExtra("forceRestart",true);
					thisActivity.sendBroadcast(intent);
			}

			// This runs whatever the result of the change screen was.
			if (isPrimaryDriver())
				checkUpdatedTruckNumber();
		}
		
		if (requestCode == ACTIVITY_AG_SOURCE) {
			// Both steps run whatever the result code is. The driver is asked for a new state only
			// on RESULT_OK while the driver is still in AG_EXEMPTION_USE.
			checkAgExemption();
			updateAll(true);
			if (resultCode == Activity.RESULT_OK) {
				if (getCurrentDriverStatus()==LogEntry.DriverStatus.AG_EXEMPTION_USE){
					askDriverTheNewState("removeAgSource", null, removeAgSourceCancelHandler);
				}
			}
		}
	}

	public void showChangeTruckDialog() {
		if (isAdded() == false || isVisible() == false
				|| thisActivity.isDestroyed() == true
				|| thisActivity.isFinishing() == true) {
			return;
		}
		Intent intent = new Intent(thisActivity, ChangeTruckActivity.class);
		// Mode 1 selects a truck change. The result returns under request 40001 with the same
		// extra_mode.
		intent.putExtra(ChangeTruckActivity.EXTRA_MODE_KEY, ChangeTruckActivity.MODE_SWITCH_TRACTOR);
		startActivityForResult(intent, ACTIVITY_CHANGE_TRUCK);
	}

	public void showChangeTrailerDialog() {
		if (isAdded() == false || isVisible() == false
				|| thisActivity.isDestroyed() == true
				|| thisActivity.isFinishing() == true) {
			return;
		}
		Intent intent = new Intent(thisActivity, ChangeTruckActivity.class);
		// Mode 2 selects a trailer change and shares request 40001 with the truck change.
		intent.putExtra(ChangeTruckActivity.EXTRA_MODE_KEY, ChangeTruckActivity.MODE_SWITCH_TRAILER);
		startActivityForResult(intent, ACTIVITY_CHANGE_TRUCK);
	}

    /**
     * Callback for the offline warning; isContinue is true only when the driver pressed Continue.
     */
    interface OnShowIsNoInternetConnectionPopupDone {
        void done(boolean isContinue);
    }

    /**
     * Shows the logout form and, once it validates, writes LOGOUT and related entries, then runs
     * action on the UI thread. Does nothing if the fragment is not attached or visible or the
     * activity is going away.
     */
    public void showLogoutAlert(final Runnable action) {
        if (!isAdded() || !isVisible() || thisActivity.isDestroyed() || thisActivity.isFinishing()) return;

        AlertDialog.Builder build = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(
                R.layout.dlg_logout_state_details,
                null);

        final AutoCompleteTextView comment = (AutoCompleteTextView) layout.findViewById(R.id.state_comment);
        final AutoCompleteTextView cityEdit = (AutoCompleteTextView) layout.findViewById(R.id.state_city);
        final AutoCompleteTextView stateEdit = (AutoCompleteTextView) layout.findViewById(R.id.state_state);
        Utils.setStatesFiledAutoComplete(stateEdit);
        final EditText odometer = (EditText) layout.findViewById(R.id.odometer);

        LinearLayout textualLocationLayout = (LinearLayout) layout.findViewById(R.id.textual_city_state_linear);
        TextView headerText = (TextView) layout.findViewById(R.id.headerText);
        final TextView pin = (TextView) layout.findViewById(R.id.pin);
        View layout_submit = layout.findViewById(R.id.layout_submit);

        // The PIN and submit section is shown under the same rule that later checks the PIN, adds
        // SUBMIT and labels the button "submit and logout".
        layout_submit.setVisibility((PreferenceUtil.isForceSubmit() && !PreferenceUtil.isCurrentMexicoRule()) ? View.VISIBLE : View.GONE);

        Location location = ActionDetailActivity.getmGPS().getLocation(false);

        lastCity = GPSTracker.getLastCity();
        lastState = GPSTracker.getLastState();
        lastCountry = GPSTracker.getLastCountry();
        // Cached place names fill the form only when city, state and country are all set.
        // Otherwise an async reverse geocode is tried, and it needs only city and state.
        if (!Utils.isNullOrEmpty(lastCity) && !Utils.isNullOrEmpty(lastState) && !Utils.isNullOrEmpty(lastCountry)) {

            if (!Utils.isNullOrEmpty(lastCity)) {
                cityEdit.setText(lastCity);
            }

            if (!Utils.isNullOrEmpty(lastState)) {
                stateEdit.setText(lastState);
            }

        } else {

            Logger.v(thisActivity, "ADD NEW ENTRY FLOW", String.format("Have no valid Address"));

            if (location != null) {
                Logger.v(thisActivity, "ADD NEW ENTRY FLOW", "Try to Reverse Geocoding");
                // The callback may finish after the driver has already typed, and then it
                // overwrites the city and state fields.
                GPSTracker.reverseGeocodeAsync(thisActivity, location.getLatitude(), location.getLongitude(), false, new Runnable() {
                    @Override
                    public void run() {

                        lastCity = GPSTracker.getLastCity();
                        lastState = GPSTracker.getLastState();
                        lastCountry = GPSTracker.getLastCountry();

                        if (!Utils.isNullOrEmpty(lastCity) && !Utils.isNullOrEmpty(lastState)) {

                            if (!Utils.isNullOrEmpty(lastCity)) {
                                cityEdit.setText(lastCity);
                            }

                            if (!Utils.isNullOrEmpty(lastState)) {
                                stateEdit.setText(lastState);
                            }

                        } else {
                            showToast(thisActivity.getString(R.string.lost_communication_please_enter_location_data_manually));
                        }

                    }
                });
            } else {
                Logger.v(thisActivity, "ADD NEW ENTRY FLOW", "Can't get GPS.");
            }

        }

        double lastOdometer = UnitConnectorBase.getLastOdometer();

        // Only a positive odometer from the unit is pre-filled; zero or negative leaves the field
        // empty.
        if (lastOdometer > 0) {

            String odometerToString = Utils.odometerToString(lastOdometer);
            odometer.setText(odometerToString);
        }

        String logoutDriverTitle = thisActivity.getString(R.string.logout_driver);

        // The exempt-driver title needs the Canada rule, the new Canada rules and account type "E"
        // all at once.
        String title = PreferenceUtil.isCanadaRuleEnabled() && PreferenceUtil.isNewCanadaRules() &&
                (LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E")) ?
                thisActivity.getString(R.string.logout_exempt_driver) : logoutDriverTitle;
        build.setView(layout)
                .setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        currentDialog = build.create();
        // Outside taps are ignored so a half-filled logout form is not lost.
        currentDialog.setCanceledOnTouchOutside(false);

        String message = thisActivity.getString(R.string.are_you_sure_you_want_to_logout);

        // With force submit the header is hidden. Otherwise unsubmitted entries get a red HTML
        // warning. When neither applies, the plain confirmation text stays.
        if (!PreferenceUtil.isCurrentMexicoRule() && calculateTimers.needStateSubmitted()) {

            if (PreferenceUtil.isForceSubmit()) {
                headerText.setVisibility(View.GONE);
                message = "";
            } else {
                message = thisActivity.getString(R.string.are_you_sure) + " " +
                        "<font color='red'> - " +
                        thisActivity.getString(R.string.log_entries_were_not_submitted) + ".</font>";
                headerText.setVisibility(View.VISIBLE);
            }
        }

        headerText.setText(Html.fromHtml(message));
        currentDialog.setIcon(R.drawable.ic_launcher);
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // Checks run in order, and the first failure shows an alert and returns with the
                // dialog still open: PIN, odometer, city, state, then the state name.
                final Runnable _action = new Runnable() {
                    @Override
                    public void run() {
                        if (PreferenceUtil.isForceSubmit() && !PreferenceUtil.isCurrentMexicoRule()) {
                            String sPin = pin.getText().toString();

                            if (Utils.isNullOrEmpty(sPin)) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.password_is_required), pin);
                                return;
                            }

                            License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));

                            if (!sPin.equalsIgnoreCase(license.getPin())) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.password_entry_does_not_match_login_password), pin);
                                return;
                            }
                        }

                        double odo;
                        odo = Utils.odometerFromString(odometer.getText().toString());
                        // An empty or non-positive odometer is stored as 0 unless it is required
                        // for LOGOUT and the user is not an admin.
                        if (odo <= 0) {

                            if (!PreferenceUtil.isAdmin() && PreferenceUtil.isRequiredOdometer(LogEntry.LogEntryType.LOGOUT)) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.odometer_entry_must_be_set), odometer);
                                return;
                            } else {
                                odo = 0;
                            }
                        }

                        String city = cityEdit.getText().toString().trim();
                        if (city == null || city.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.city_entry_must_be_set), cityEdit);
                            return;
                        }

                        String state = stateEdit.getText().toString().trim();

                        if (state == null || state.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.state_entry_must_be_set), stateEdit);
                            return;
                        }

                        if (state != null && state.length() > 0) {


                            // The state is replaced by its formatted form; an unrecognised state
                            // clears the field and blocks logout.
                            String stateFull = StatesMap.formatState(state);

                            if (Utils.isNullOrEmpty(stateFull)) {
                                stateEdit.setText("");
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.state_invalid_state), stateEdit);
                                return;
                            } else {
                                stateEdit.setText(stateFull);
                            }
                        }


                        String commentStr = comment.getText().toString().trim();
                        // LOGOUT is always written before SUBMIT, the co-driver removal and the
                        // off-duty entry.
                        addNewLogEntry(LogEntry.LogEntryType.LOGOUT, commentStr, null, city, stateEdit.getText().toString(), odo, 2, false, null);

                        if (PreferenceUtil.isForceSubmit() && !PreferenceUtil.isCurrentMexicoRule()) {

                            addNewLogEntry(LogEntry.LogEntryType.SUBMIT, commentStr, null, city, stateEdit.getText().toString(), odo, 2, false, null);
                            try {
                                // Pauses 300 ms between the SUBMIT entry and any entries that
                                // follow it.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                        // add CoDriverRemoved
                        if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                            String otherInfo = "Co-Driver:" + PreferenceUtil.getLastCoID();
                            // The removal entry carries the last ID as its final argument.
                            addNewLogEntry(LogEntry.LogEntryType.CO_DRIVER_REMOVED, otherInfo, null, city, stateEdit.getText().toString(), odo, 2, false, PreferenceUtil.getLastID());
                        }

                        // Only a driver in AG_EXEMPTION_USE gets an extra STATE_OFF_DUTY entry at
                        // logout.
                        if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE
                                && getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE
                                ) {

                            addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, null, null, city, stateEdit.getText().toString(), odo, 1, false, null);

                        }

                        runBeeper = false;
                        currentDialog.dismiss();

                        // action runs only after a successful logout, never on Cancel or a failed
                        // check.
                        if (action != null) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    action.run();
                                }
                            });
                        }
                    }
                };

                Button b = currentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setText(PreferenceUtil.isForceSubmit() ?
                        PreferenceUtil.isCurrentMexicoRule() ?
                                thisActivity.getString(R.string.logout) :
                                thisActivity.getString(R.string.submit_and_logout) :
                        thisActivity.getString(R.string.logout));

                // The listener is replaced after show, so pressing the button no longer closes the
                // dialog by itself. That lets failed checks keep the form open; _action dismisses
                // it only on success.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Without a network the driver must confirm the offline warning before
                        // logout goes ahead.
                        if (!GPSTracker.isNetworkAvailable(thisActivity)) {
                            showIsNoInternetConnectionPopup(new OnShowIsNoInternetConnectionPopupDone() {
                                @Override
                                public void done(boolean isContinue) {
                                    if (isContinue) {
                                        _action.run();
                                    }
                                }
                            });
                        } else {
                            _action.run();
                        }
                    }
                });

                Button c = currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentDialog.dismiss();
                    }
                });


            }

        });

        currentDialog.show();

    }

    /**
     * Can't be cancelled, so the callback fires exactly once, from Continue or Cancel. Both
     * buttons close the dialog before calling it.
     */
    void showIsNoInternetConnectionPopup(final OnShowIsNoInternetConnectionPopupDone onShowIsNoInternetConnectionPopupDone) {

        final AlertDialog dialog = new AlertDialog.Builder(thisActivity)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(thisActivity.getString(R.string.attention))
                .setMessage(thisActivity.getString(R.string.logout_when_no_internet_attention))
                .setPositiveButton(R.string._continue, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface _dialog) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onShowIsNoInternetConnectionPopupDone.done(true);
                    }
                });

                c.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onShowIsNoInternetConnectionPopupDone.done(false);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Walks the logs in the order getDriverLogs returns them and skips deleted ones. Manifests
     * from COMMENT entries seen before the first LOGIN are attached to that LOGIN. Returns null
     * when there is no LOGIN.
     */
    @Override
    public LogEntry getLoginEntry() {

        HashMap<String, String> manifestList = new HashMap<>();
        String manifestName;
        for (LogEntry e : getDriverLogs(false)) {
            if (e.isDeleted()) continue;

            if (e.getEntryType().id() == LogEntry.LogEntryType.COMMENT.id() && e.getOtherInfo().startsWith("Manifest:")) {
                //add manifest to list
                manifestName = e.getOtherInfo().substring(9);
                if (manifestName != null && manifestName.length() > 0) {
                    manifestList.put(manifestName, manifestName);
                }
            }

            if (e.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id()) {
                e.setManifestList(manifestList);
                return e;
            }
        }
        return null;
    }

    @Override
    public ArrayList<CalculateTimers.TruckSession> getTodayTruckList() {
        return calculateTimers.getTodayTruckList();
    }

    @Override
    public void showDeletedEntriesChanges() {
        listAdapter.createDailyList();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * On OK, focus goes back to the field that failed; any error from requestFocus is ignored.
     */
    public void showAlert(String title, String message, final View theView) {

        final AlertDialog dialog = new AlertDialog.Builder(thisActivity).create();

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, thisActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (theView != null) {

                    try {
                        theView.requestFocus();
                    } catch (Exception e) {
                    }
                }
            }
        });

        dialog.setIcon(R.drawable.ic_launcher);
        dialog.show();
    }

    public static SpeedometerView.NetworkState getInNewtorkUpdate() {
        return inNewtorkUpdate;
    }

    /**
     * Each FAIL resets the clock that shouldRecheckSync measures from.
     */
    public static void setInNewtorkUpdate(SpeedometerView.NetworkState inNewtorkUpdate) {
        ActionDriverLogActivity.inNewtorkUpdate = inNewtorkUpdate;
        if (inNewtorkUpdate == SpeedometerView.NetworkState.FAIL) lastFailTime = System.currentTimeMillis();
    }

    /**
     * True only while the state is FAIL and more than 20 s have passed. With a failure at 1000 ms,
     * it turns true after 21000 ms.
     */
    public static boolean shouldRecheckSync() {
        if (ActionDriverLogActivity.inNewtorkUpdate != SpeedometerView.NetworkState.FAIL) return false;
        return (System.currentTimeMillis() > lastFailTime + 20 * 1000);
    }

    @Override
    public void seCurrentDriverStatus(LogEntry.DriverStatus newDriverStatus, String where) {
        super.seCurrentDriverStatus(newDriverStatus, where);
    }

    void OpenDvir(String tripStatus, double odo)
    {
        try
        {



            String city = GPSTracker.getLastCity();
            String state = GPSTracker.getLastState();
            // If a name is missing, this reverse geocode is synchronous and runs only when a GPS
            // fix exists; otherwise the names may stay empty.
            if (Utils.isNullOrEmpty(city) || Utils.isNullOrEmpty(state)) {
                Location location = ActionDetailActivity.getmGPS().getLocation(false);
                if (location != null) {
                    GPSTracker.reverseGeocode(thisActivity, location.getLatitude(), location.getLongitude(), false);
                    city = GPSTracker.getLastCity();
                    state = GPSTracker.getLastState();
                }
            }

            // -1 from the unit means no reading, and the passed odo is then used unformatted.
            String otdo = "odo:" + (UnitConnectorBase.getLastOdometer() != -1 ? Utils.odometerToString(UnitConnectorBase.getLastOdometer()) : odo) ;


            License currentLicense = LicenseManager.getLicense(PreferenceUtil.getAccessGroupId(),getCurrentDriverId());


            Vehicle vehicle = currentLicense.getVehicleByTruckNumber(PreferenceUtil.getLastTruckNumber());

            String driverName = currentLicense.getFullName();

            Intent newIntent = new Intent("android.intent.action.OpenDvir");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.setPackage("com.calvirix.vehicleinspection");
            // Everything after trip_status is URL-encoded as one value: pipe-separated key=value
            // pairs. Flags are "1" or "0", both trailer plates are always empty and the form is
            // sent as JSON.
            newIntent.setData(Uri.parse("wli://dvir.com?trip_status=" + tripStatus + URLEncoder.encode("|data=" + otdo + String.format("|driverId=%s|tractor=%s|trailer1=%s|drivername=%s|ip=%s|api_key=%s|comname=%s|comaddress=%s|city=%s|state=%s|isCanadaEnable=%s|tractorPlate=%s|trailer2=%s|trailer1Plate=%s|trailer2Plate=%s|mechanic_inspection_mandatory=%s|form=%s",
                            getCurrentDriverId(), PreferenceUtil.getLastTruckNumber(), Utils.isNullOrEmpty(PreferenceUtil.getLastTrailer1Number()) ? "" : PreferenceUtil.getLastTrailer1Number(), driverName, PreferenceUtil.getServerAddress(), PreferenceUtil.getAuthToken(), PreferenceUtil.getCarrier(), PreferenceUtil.getAddress(), city, state, PreferenceUtil.isCanadaRuleEnabled() ? "1" : "0", vehicle != null && vehicle.PlateNumber != null ? vehicle.PlateNumber : "", Utils.isNullOrEmpty(PreferenceUtil.getLastTrailer2Number()) ? "" : PreferenceUtil.getLastTrailer2Number(), "", "", !PreferenceUtil.isDvirMechanicInspectionManatory() ? "0" : "1", JsonUtils.toJson(currentLicense.getDvirFormByTruckNumber(PreferenceUtil.getLastTruckNumber()))), "UTF-8")));



            openActivityFromAnotherApp(newIntent, "com.calvirix.vehicleinspection");


        }catch (Exception e)
        {
            Logger.e(thisActivity, "OPEN DVIR" ,"Can't open DVIR" ,e );
        }

    }

    /**
     * True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY.
     */
    boolean isAppInstalled(Intent intent)
    {
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0 ;
    }

    /**
     * Starts the intent when at least one activity resolves it with MATCH_DEFAULT_ONLY; an empty
     * result shows an install prompt for packageName instead.
     */
    void openActivityFromAnotherApp(Intent i, final String packageName){
        final PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isInstalled = apps.size() > 0;
        if(isInstalled){
            startActivity(i);
        } else {
            // Not cancelable, so only a button closes it. Install is the negative button and
            // Cancel the positive one; Cancel does nothing beyond the default dismiss.
            AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                    .setTitle(R.string.inspection).setMessage(R.string.dvir_is_not_installed_on_this_device_please_install_the_dvir_app_from_the_google_play_store_by_clicking_install_below)
                    .setCancelable(false)
                    .setNegativeButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Tries the store app first; if nothing handles the market scheme,
                                // the same package page is opened as a web URL.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName)));
                            }
                        }
                    })
                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setIcon(R.drawable.ic_launcher).create();
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static handle to the most recently created instance.
        _instance = this;
        connectionReceiver.register(new IntentFilter ("android.net.conn.CONNECTIVITY_CHANGE"));
        // Restore only when the bundle carries the key written in onSaveInstanceState: reload
        // logs, restart the device service and recompute the status.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("driver_state")) {
                savedInstanceState.getInt("driver_state");
                getDriverLogs(true);
                thisActivity.startDeviceService(true);
                seCurrentDriverStatus(calculateDriverStatusFromLogs(getCurrentDriverId()), "onCreate");
            }
        }
        // The ToneGenerator constructor can throw when audio resources are unavailable;
        // toneGenerator then stays null. Volume 50 is on its 0 to 100 scale.
        try
        {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The graph is resized for the new screen configuration.
        setGraphSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView, logListView, graphNew and listAdapter are not assigned here, so the base call
        // must come first.
        super.onCreateView(inflater, container, savedInstanceState);
        isViewCreated = true;
        theTopContent = rootView.findViewById(R.id.head_content);
        theTopContentTable = rootView.findViewById(R.id.head_content_table);
        // The group position indexes the adapter's daily log list, so expanding a group selects
        // that entry in the graph and collapsing clears it.
        logListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                graphNew.setEntrySelected(listAdapter.get_dailyLogList().get(groupPosition));
            }
        });
        logListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                graphNew.setEntrySelected(null);
            }
        });

        diag_mall_view = rootView.findViewById(R.id.diag_mall_view);
        // Hidden until the diagnostic or malfunction state says otherwise.
        diag_mall_view.setVisibility(View.GONE);
        diag_view = rootView.findViewById(R.id.diag_view);
        mal_view = rootView.findViewById(R.id.mal_view);
        tv_DriverName = (TextView) rootView.findViewById(R.id.tv_driver_name);
        tv_co_DriverName = (TextView) rootView.findViewById(R.id.tv_co_driver_name);
        layoutCoDriver = rootView.findViewById(R.id.layout_co_driver);
        layoutDriver = rootView.findViewById(R.id.layout_driver);


        btnOpenEmail = (Button) rootView.findViewById(R.id.btn_open_email);
        // Email button appears only when messaging is allowed.
        btnOpenEmail.setVisibility(PreferenceUtil.isAllowMessaging() ? View.VISIBLE : View.GONE);
        btnOpenEmail.setOnClickListener(this);
        // Tapping the co-driver panel only acts while the primary driver is shown; after the
        // password check it opens fragment 101 for the last co-driver id.
        layoutCoDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPrimaryDriver()) {
                    thisActivity.driverAccessPassword(ActionDetailActivity.DriverAccessType.ACCESS, new Runnable() {
                        @Override
                        public void run() {
                         thisActivity.setFragement(101, PreferenceUtil.getLastCoID(), true);
                        }
                    });
                    // The refresh is scheduled when tapped, not from the password callback, so
                    // timers redraw after 300 ms whether or not access is granted.
                    layoutCoDriver.postDelayed(new Runnable() {
                    @Override
                        public void run() {
                            updateTimersText(true, "layoutCoDriver.setOnClickListener");
                        }
                    },300);

                }
            }
        });
        // Mirror of the co-driver panel: only while the co-driver is shown, it switches back to
        // fragment 1 for the last driver id.
        layoutDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isPrimaryDriver()) {
                    thisActivity.driverAccessPassword(ActionDetailActivity.DriverAccessType.ACCESS, new Runnable() {
                        @Override
                        public void run() {
                            thisActivity.setFragement(1, PreferenceUtil.getLastID(), true);
                        }
                    });
                    layoutDriver.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTimersText(true, "layoutDriver.setOnClickListener");
                        }
                    },300);

                }
            }
        });
        tvVehicleName = (TextView) rootView.findViewById(R.id.tv_vehicle_id);
        tvCycleHeader = (TextView) rootView.findViewById(R.id.tv_cycle_header);
        tvResetUsedHeader = (TextView) rootView.findViewById(R.id.tv_reset_used_header);
        tvCycleOnDutyRemaining = (TextView) rootView.findViewById(R.id.tv_cycle_on_duty_remaining);
        tvCycleDrivingRemaining = (TextView) rootView.findViewById(R.id.tv_cycle_driving_remaining);
        tvCycleResteUsed = (TextView) rootView.findViewById(R.id.tv_cycle_reset_used);
        tvShiftOnDutyRemaining = (TextView) rootView.findViewById(R.id.tv_shift_on_duty_remaining);
        tvShiftDrivingRemaining = (TextView) rootView.findViewById(R.id.tv_shift_driving_remaining);
        tvShiftResteUsed = (TextView) rootView.findViewById(R.id.tv_shift_reset_used);
        tvDailyOnDutyRemaining = (TextView) rootView.findViewById(R.id.tv_daily_on_duty_remaining);
        tvDailyDrivingRemaining = (TextView) rootView.findViewById(R.id.tv_daily_driving_remaining);
        tvDailyResteUsed = (TextView) rootView.findViewById(R.id.tv_daily_reset_used);
        pbCycleOnDutyRemaining = (ProgressBar) rootView.findViewById(R.id.pb_cycle_on_duty_remaining);
        pbCycleDrivingRemaining = (ProgressBar) rootView.findViewById(R.id.pb_cycle_driving_remaining);
        pbShiftOnDutyRemaining = (ProgressBar) rootView.findViewById(R.id.pb_shift_on_duty_remaining);
        pbShiftDrivingRemaining = (ProgressBar) rootView.findViewById(R.id.pb_shift_driving_remaining);
        pbDailyOnDutyRemaining = (ProgressBar) rootView.findViewById(R.id.pb_daily_on_duty_remaining);
        pbDailyDrivingRemaining = (ProgressBar) rootView.findViewById(R.id.pb_daily_driving_remaining);
        dailyRow = rootView.findViewById(R.id.daily_row);
        // One asset font styles the speedometer, its unit and today's miles; createFromAsset
        // throws if the file is absent.
        Typeface font = Typeface.createFromAsset(thisActivity.getAssets(), "fonts/digital-7.ttf");
        speedometerLayout = rootView.findViewById(R.id.speedometer_layout);
        tvSpeedometer = (TextView) rootView.findViewById(R.id.tv_spped);
        tvSpeedometerType = (TextView) rootView.findViewById(R.id.tv_speed_type);
        tvSpeedometer.setTypeface(font);
        tvSpeedometer.setTextColor(getResources().getColor(R.color.colorGreen));
        tvSpeedometerType.setTypeface(font);
        tvSpeedometerType.setTextColor(getResources().getColor(R.color.colorGreen));
        tvDrove = (TextView) rootView.findViewById(R.id.tv_shift_drove);
        pbDrove = (ProgressBar) rootView.findViewById(R.id.pb_shift_drove);
        tvBreak = (TextView) rootView.findViewById(R.id.tv_break);
        pbBreak = (ProgressBar) rootView.findViewById(R.id.pb_break);
        tvMilesToday = (TextView) rootView.findViewById(R.id.tv_miles_today);
        tvMilesTodayTitle = (TextView) rootView.findViewById(R.id.tv_miles_today_title);
        tvMilesToday.setTypeface(font);
        imageViewFlag = (ImageView) rootView.findViewById(R.id.imageViewFlag);
        imageViewFlag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The calculator is only shown while the vehicle stands still
                if(GPSTracker.instance().getSpeed(true) == 0) {
                    String s = getCalculatorString(calculateTimers);
                    thisActivity.showCalculator(s);
                }
                return true;
            }
        });
        line4Conteiner = (LinearLayout) rootView.findViewById(R.id.line4conteiner);
        speedomertContainer = (LinearLayout) rootView.findViewById(R.id.speedometer_comteiner);
        // Created on the UI thread, so posted work runs on the main looper.
        mHandler = new Handler();
        // The status is computed before timers are rebuilt from freshly loaded logs.
        calculateDriverStatusFromLogs();
        calculateTimers.calculateTimers(getDriverLogs(true));

        if(isPrimaryDriver()) {
            checkUpdatedTruckNumber();
        }

        configDriverStateSpinner(rootView);
        resetCycleBtn = (Button) rootView.findViewById(R.id.reset_cycle_btn);
        resetCycleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three gates: the button starts hidden, is disabled in viewer or admin mode, and
                // acts only while canDoReset is set.
                if(canDoReset) {
                    showResetCycleMessage();
                }
            }
        });

        deferralBtn = (Button) rootView.findViewById(R.id.deferral_btn);
        viewAdminEditBtn = (Button) rootView.findViewById(R.id.view_edit_btn);
        // Reset and deferral buttons start hidden and must be shown elsewhere once allowed.
        resetCycleBtn.setVisibility(View.GONE);
        resetCycleBtn.setTextColor(Color.GREEN);

        deferralBtn.setVisibility(View.GONE);
        deferralBtn.setTextColor(Color.GREEN);
        deferralBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canDeferral) {
                    ActionDriverLogActivity.this.showDeferralMessage();
                }
            }
        });

        viewAdminEditBtn.setTextColor(Color.YELLOW);
        viewAdminEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.setFragement(3);
            }
        });

        layoutViolationMessage = rootView.findViewById(R.id.layout_violation_message);
        layout_violation_inner = rootView.findViewById(R.id.layout_violation_inner);
        tvViolationMessage = (TextView) rootView.findViewById(R.id.tvViolationMessage);
        btnViolationOk = (Button) rootView.findViewById(R.id.btnViolationOK);
        btnViolationOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 and type 2 each remember their own acknowledgement; any other type is
                // just hidden. Clearing runBeeper stops the alert tone.
                if(violationType == 1) {
                    isDriverClickedA = true;
                } else if(violationType == 2) {
                    isDriverClickedB = true;
                }
                layoutViolationMessage.setVisibility(View.GONE);
                runBeeper = false;
            }
        });
        // The primary driver's looper starts once per view creation; a co-driver's looper starts
        // in onResume and stops in onPause instead.
        if(isPrimaryDriver()) {
            startLooper();
        }
        // No location yet, so the display starts from null.
        updateSpeedAndMillageDisplay(null);

        // Viewer and admin sessions may see but not trigger a reset or deferral.
        if(PreferenceUtil.isViewerMode() || PreferenceUtil.isAdmin()) {
            resetCycleBtn.setEnabled(false);
            deferralBtn.setEnabled(false);
        }
        setGraphSize();
        // Rule and device broadcasts are only followed for the primary driver.
        if(isPrimaryDriver()) {
            ruleChangeReceiver.register(new IntentFilter("com.calvirix.driverlog.action_country_state_changed"));
            deviceReceiver.register(new IntentFilter("com.calvirix.driverlog.action.devicechanges"));
        }
        tvDriverLastSum = (TextView) rootView.findViewById(R.id.tvDriverLastSum);
        tvCoDriverLastSum = (TextView) rootView.findViewById(R.id.tvCoDriverLastSum);
        tvVehicleName = (TextView) rootView.findViewById(R.id.tv_vehicle_id);

        setKeepScreenOn();
        OutputFileSender.instance(thisActivity);

        cycleRow = rootView.findViewById(R.id.cycle_row);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks state as live again after any save.
        isSavedInstanceState = false;
        thisActivity.setCaption("Driver Log");
        LogEntry.DriverStatus current = getCurrentDriverStatus();
        // With no current driver status, resume stops here: no timers, flag, receivers, co-driver
        // looper or message check. onPause still runs its unregister calls, which is why each one
        // there is guarded.
        if(current == null){
            return;
        }
        PreferenceUtil.getCompanyLocation(true);
        calculateTimers.calculateTimers(getDriverLogs(true));
        stateWasChanged = true;
        notifyUi();
        // One-shot: the flag is cleared before the country rule is applied, so it runs once per
        // request.
        if(needToReplaceCalculate) {
            needToReplaceCalculate = false;
            setCalculateTimersByCountryRule(true);
        }
        lastFlatId = 0;
        // lastFlatId ends up holding the drawable resource id now shown, being assigned inside the
        // call.
        imageViewFlag.setImageDrawable(ContextCompat.getDrawable(thisActivity, lastFlatId = DriverLogApplication.getApp().getFlagIcon()));
        updateTimersText(false, "onResume");

        // Location and recalculation receivers are primary-only; onPause unregisters the same pair
        // under the same condition.
        if(isPrimaryDriver()) {
            rnyLocationReceiver.register(new IntentFilter("com.calvirix.driverlog.action.gotlocation"));
            rnyLocationReceiver.register(new IntentFilter("com.calvirix.driverlog.action.gotlocation"));
            reCalculateReceiver.register(new IntentFilter("com.calvirix.driverlog.action_recalculate"));
            loadShippingDocument();

        }
        // Registered on every resume and unregistered on every pause.
        messageArrivedReceiver.register("com.wli.messaging.action_message_arrived");
        if(!isPrimaryDriver()) {
            startLooper();
        }
        if(PreferenceUtil.isAllowMessaging()) {
            checkUnreadMessages();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cleared again in onResume, so it is true only between a save and the next resume.
        isSavedInstanceState = true;
        // The key must match the one checked in onCreate.
        outState.putInt("driver_state", getCurrentDriverStatus().getLogEntryType().id());
    }

    @Override
    public void onPause() {
        super.onPause();
        if(isPrimaryDriver()) {
            // Unregister failures are swallowed so pause always finishes, even when the early
            // return in onResume left a receiver unregistered.
            try {
                if(reCalculateReceiver != null) {
                    reCalculateReceiver.unRegister();
                }
            } catch (Exception ex){

            }
            try {
                if(rnyLocationReceiver != null)
                    rnyLocationReceiver.unRegister();
            } catch (Exception ex){

            }
        }
        try {
            messageArrivedReceiver.unRegister();
        } catch (Exception ex){}
        // Stops only the co-driver looper started in onResume; the primary driver's looper keeps
        // running.
        if(!isPrimaryDriver() && DriverLogApplication.getApp().looperCoDriver != null)
            DriverLogApplication.getApp().looperCoDriver.stop();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i("DriverLog", "On destroy");
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}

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
		return String.format("\n<b>Calculate for:</b>%s<br/>\n", timer.getDriverLogMetadata()) + String.format("<b>Country State Rule:</b>%s<br/>\n", timer.getCalculatorRuleName())
						+ String.format("<b>Ruling:</b>%s<br/>\n", PreferenceUtil.isAOBRDOnly()?"AOBRD":"ELD") + String.format("<b>Cycle Length:</b> %s<br/>\n", timer.getCycleLenDays()) + String.format("<b>Cycle Max On Duty Hours:</b> %s<br/>\n", timer.getCycleMaxHours())
						+ String.format("<b>Cycle Start:</b> %s<br/>\n", dateFormatUs.format(new Date(timer.getCycleStartTime() * 1000L))) + String.format("<b>Cycle Reset After:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getCycleResetTimeSec()))
						+ String.format("<b>Shift Start:</b> %s<br/>\n", dateFormatUs.format(new Date(timer.getShiftStartTime()))) + String.format("<b>Shift Max OnDuty Hours:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getMaxOnDutyInShift()))
						+ String.format("<b>Shift Max Driving:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getMaxDriveInShift())) + String.format("<b>Shift Reset After:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getShiftResetTimeSec()))
						+ String.format("<b>Drive type:</b> %s<br/>\n", timer.isShortHaul() ? "Short Haul" : "Long Haul") + String.format("<b>Driver Status:</b> %s<br/>\n", getCurrentDriverStatus())
						+ String.format("<b>Cycle On duty til now:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getTotalOnDutyInCycle())) + String.format("<b>Shift On duty til now:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getShiftTimeUsed()))
						+ String.format("<b>Shift Total Driving:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getTotalDriveInShift())) + String.format("<b>Shift On duty left:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getOnDutyInShiftTimeLeft()))
						+ String.format("<b>Shift Driving left:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getDriveLeftInShift())) + String.format("<b>Total 8 Hour Drive Time This Shift:</b> %s<br/>\n", CalculateTimers.convertSecToString(timer.getTotal8HourDriveTimeThisShift()));
	}

    /*Warnings section*/
    private boolean checkShiftViolationAndWarningsUS() {
        // check if need to print on-duty warning
        long currentTimeMs = System.currentTimeMillis();
        // The preference values are in minutes and become seconds here. For example, 30 minutes
        // gives 1800 s, and the warning starts once usage is within 1800 s of the limit.
        long warningTimeBeforeSec = PreferenceUtil.getWarnTimeMinutes() * 60;
        long popupDialogTimeBeforeSec = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60;
        long spamMessagesTimeMilis = POPUP_EVERY_MS; // 5 minutes
        boolean result = true;


        double shiftTimeUsedHr = calculateTimers.getShiftTimeUsed() / 3600d;
        double onDutyInShiftLimitHr = calculateTimers.getMaxOnDutyInShift() / 3600d;
        double driveInShiftLimitHr = calculateTimers.getMaxDriveInShift() / 3600d;
        long driveInShiftLimitSec = calculateTimers.getMaxDriveInShift();


        // Under Mexico rules only the on-duty-in-shift check is skipped. The drive-in-shift, break
        // and short-haul checks below still run.
        if (!calculateTimers.isRulesMexico()) {//Shift Driving Limit

            if (shiftTimeUsedHr < onDutyInShiftLimitHr) {
                String minutes = "less than a minute";
                int minutesToMaxLimit = (int) ((calculateTimers.getMaxOnDutyInShift() - calculateTimers.getShiftTimeUsed()) / 60);
                // Only more than one whole minute is spelled out. The division truncates, so 119
                // seconds left gives 1 and reads "less than a minute". For example, a limit of
                // 50400 s with 49000 s used leaves 1400 / 60 = 23 minutes.
                if (minutesToMaxLimit > 1) {
                    minutes = minutesToMaxLimit + " minutes";
                }
                if (calculateTimers.getShiftTimeUsed() > calculateTimers.getMaxOnDutyInShift() - warningTimeBeforeSec
                        && !wrnGaveOnDutyInShiftViolation) {

                    // The flag is set before the entry is written, and this class never clears it,
                    // so each log warning is written at most once while the flag stays set.
                    wrnGaveOnDutyInShiftViolation = true;

                    String message =
                            "In " + minutes + ", you will be driving while On-Duty more than "
                                    + onDutyInShiftLimitHr
                                    + " hours, get Off-Duty for "
                                    + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                                    + " consecutive hours.";

                    addNewLogEntry(LogEntry.LogEntryType.WARNING, message
                            , null, null, null, 1);
                    Logger.v(thisActivity, "Warning", message);
                }
                if (calculateTimers.getShiftTimeUsed() > calculateTimers.getMaxOnDutyInShift() - popupDialogTimeBeforeSec) {
                    // The 300000 ms gap means a popup repeats at most every five minutes. A stamp
                    // of 0 lets the first popup show at once.
                    if ((popupWrnGaveOnDutyInShiftViolation + spamMessagesTimeMilis < currentTimeMs) && !showingWarningToast) {
                        popupWrnGaveOnDutyInShiftViolation = currentTimeMs;
                        String message =
                                "In " + minutes + ", you will be driving while On-Duty more than "
                                        + onDutyInShiftLimitHr
                                        + " hours, get Off-Duty for "
                                        + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                                        + " consecutive hours.";
                        showWarningToast(
                                message
                        );
                    }
                }
            }
            // Both tests are strict, so usage exactly at the limit gives neither a warning nor a
            // violation.
            if (shiftTimeUsedHr > onDutyInShiftLimitHr) {
                result = false;
                String vl = "Driving while in Shift more than " + (int) onDutyInShiftLimitHr
                        + " consecutive  hours," +
                        " get Off-Duty for "
                        + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                        + " consecutive hours.";

                // The second argument is the seconds left before the limit, and it is negative
                // once the limit is passed. For example, a limit of 50400 with 51000 used gives
                // -600.
                addViolation(vl,
                        calculateTimers.getMaxOnDutyInShift() - calculateTimers.getShiftTimeUsed(),
                        LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT);
            }
        }


        //check if need to print driving in shift warning
        double totalDriveInShiftHours = calculateTimers.getTotalDriveInShift() / 3600d;
        if (totalDriveInShiftHours < driveInShiftLimitHr) {
            String minutes = "less than a minute";
            int minutesToMaxLimit = (int) ((driveInShiftLimitSec - calculateTimers.getTotalDriveInShift()) / 
60);
            if (minutesToMaxLimit > 1) {
                minutes = minutesToMaxLimit + " minutes";
            }
            if (calculateTimers.getTotalDriveInShift() > driveInShiftLimitSec - warningTimeBeforeSec
                    && !wrnGaveDriveInShiftLimitViolation) {

                wrnGaveDriveInShiftLimitViolation = true;

                String cycle = "" + (int) driveInShiftLimitHr;
                // During adverse driving, the fixed text replaces the hour figure in the message.
                if (getCurrentDriverStatus() == LogEntry.DriverStatus.ADVERSE_DRIVING) {
                    cycle = "13 (Adverse Driving)";
                }
                String message =
                        "In " + minutes + ", you will be driving more than "
                                + cycle
                                + " total hours, get Off-Duty for "
                                + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                                + " consecutive hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, message
                        , null, null, null, 1);
                Logger.v(thisActivity, "Warning", message);
            }
            if (calculateTimers.getTotalDriveInShift() > driveInShiftLimitSec - popupDialogTimeBeforeSec) {
                if ((popupWrnGaveDriveInShiftLimitViolation + spamMessagesTimeMilis < currentTimeMs) && !showingWarningToast) {
                    popupWrnGaveDriveInShiftLimitViolation = currentTimeMs;
                    String cycle = "" + (int) driveInShiftLimitHr;
                    if (getCurrentDriverStatus() == LogEntry.DriverStatus.ADVERSE_DRIVING) {
                        cycle = "13 (Adverse Driving)";
                    }
                    String message =
                            "In " + minutes + ", you will be driving more than "
                                    + cycle
                                    + " total hours, get Off-Duty for "
                                    + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                                    + " consecutive hours.";
                    showWarningToast(
                            message
                    );
                }
            }
        }
        //check if driving in shift limit exceeded and driving is still allowed
        if (totalDriveInShiftHours > driveInShiftLimitHr) {
            result = false;

            String cycle = "" + (int) driveInShiftLimitHr;
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.ADVERSE_DRIVING) {
                cycle = "13 (Adverse Driving)";
            }
            String vl =
                    "Driving more than "
                            + cycle
                            + " total hours, get Off-Duty for "
                            + calculateTimers.SHIFT_RESET_TIME_SEC / 3600L
                            + " consecutive hours.";

            addViolation(vl, driveInShiftLimitSec - calculateTimers.getTotalDriveInShift(),
                    LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT);
        }
        //continuous 8 hours without break section
        if (calculateTimers.getBreakIsRequired()) {
            double total8HourDriveTimeThisShiftHours = calculateTimers.getTotal8HourDriveTimeThisShift() / 3600d;
            double drivingNoBrakeLimitHours = calculateTimers.getMaxDrivingNoBreakSec() / 3600d;

            long maxDrivingNoBreakSec = (long) (drivingNoBrakeLimitHours * 3600);

            // The warning and popup are shown only below the limit. At or past it, only the
            // violation below is raised.
            if (total8HourDriveTimeThisShiftHours < drivingNoBrakeLimitHours) {
                if (calculateTimers.getTotal8HourDriveTimeThisShift() > maxDrivingNoBreakSec - warningTimeBeforeSec
                        && !wrnGave8hoursViolation) {
                    wrnGave8hoursViolation = true;
                    String message = "";

                    // Under the newer US ruling the message counts driving time. Otherwise it
                    // counts on-duty time, with the same countdown.
                    if (CalculateTimers.isNewUSRuling()){
                        String minutes = "less than a minute";
                        int minutesToMaxLimit = (int) ((maxDrivingNoBreakSec - calculateTimers.getTotal8HourDriveTimeThisShift()) / 60);
                        if (minutesToMaxLimit > 1) {
                            minutes = minutesToMaxLimit + " minutes";
                        }
                        message =
                                "In " + minutes + ", you will be driving more than "
                                        + drivingNoBrakeLimitHours
                                        + " consecutive hours, take 30 minutes break.";
                    }else{
                        String minutes = "less than a minute";
                        int minutesToMaxLimit = (int) ((maxDrivingNoBreakSec - calculateTimers.getTotal8HourDriveTimeThisShift()) / 60);
                        if (minutesToMaxLimit > 1) {
                            minutes = minutesToMaxLimit + " minutes";
                        }                        message =
                                "In " + minutes + ", you will be On-Duty more than "
                                        + drivingNoBrakeLimitHours
                                        + " consecutive hours, take 30 minutes break.";
                    }

                    addNewLogEntry(LogEntry.LogEntryType.WARNING, message
                            , null, null, null, 1);
                    Logger.v(thisActivity, "Warning", message);
                }
                if (calculateTimers.getTotal8HourDriveTimeThisShift() > maxDrivingNoBreakSec - popupDialogTimeBeforeSec) {
                    if ((popupWrnGave8hoursViolation + spamMessagesTimeMilis < currentTimeMs) && !showingWarningToast) {
                        popupWrnGave8hoursViolation = currentTimeMs;

                        String message = "";

                        if (CalculateTimers.isNewUSRuling()){
                            String minutes = "less than a minute";
                            int minutesToMaxLimit = (int) ((maxDrivingNoBreakSec - calculateTimers.getTotal8HourDriveTimeThisShift()) / 60);
                            if (minutesToMaxLimit > 1) {
                                minutes = minutesToMaxLimit + " minutes";
                            }
                            message =
                                    "In " + minutes + ", you will be driving more than "
                                            + drivingNoBrakeLimitHours
                                            + " consecutive hours, take 30 minutes break.";
                        }else{
                            String minutes = "less than a minute";
                            int minutesToMaxLimit = (int) ((maxDrivingNoBreakSec - calculateTimers.getTotal8HourDriveTimeThisShift()) / 60);
                            if (minutesToMaxLimit > 1) {
                                minutes = minutesToMaxLimit + " minutes";
                            }                            message =
                                    "In " + minutes + ", you will be On-Duty more than "
                                            + drivingNoBrakeLimitHours
                                            + " consecutive hours, take 30 minutes break.";
                        }
                        showWarningToast(
                                message
                        );
                    }
                }
            }

            //check if max driving without break limit exceeded
            if (total8HourDriveTimeThisShiftHours >= drivingNoBrakeLimitHours) {

                String message;
                if (CalculateTimers.isNewUSRuling()){
                    message =
                            "Driving more than "
                                    + (int) drivingNoBrakeLimitHours
                                    + " consecutive hours, take 30 minutes break.";
                }else {
                    message =
                            "Driving while On-Duty for more than "
                                    + (int) drivingNoBrakeLimitHours
                                    + " consecutive hours, take 30 minutes break.";
                }

                addViolation(message, 8 * 3600 - calculateTimers.getTotal8HourDriveTimeThisShift(),
                        LogEntry.ViolationType.VIOLATION_EIGHT_HOURS_NO_BREAK);

                result = false;
            }
        }


        //Short haul section
        if (calculateTimers.isShortHaul()) {
            Location companyLocation = PreferenceUtil.getCompanyLocation(false);
            // The radius is checked only when a company location is stored and a fix can be read.
            // Otherwise the short-haul rule raises nothing.
            if (companyLocation != null && DriverLogApplication.getLocationManager().canGetLocation()) {
                Location currentLocation = DriverLogApplication.getLocationManager().getLocation();
                if (currentLocation != null) {
                    float distanceInMeters = currentLocation.distanceTo(companyLocation);
                    // This uses 1609.34 meters per mile. For example, 160934 m is 100 miles.
                    float distanceInMiles = distanceInMeters / GPSTracker.METERS_TO_MILES_DIV;
                    if (distanceInMiles > calculateTimers.getMAX_SHORT_HAUL_DISTANCE()) {
                        if ((popupWrnGaveShortHaulExitRadius + spamMessagesTimeMilis < currentTimeMs) && !showingWarningToast) {
                            popupWrnGaveShortHaulExitRadius = currentTimeMs;
                            showWarningToast(thisActivity.getString(R.string.short_haule_exit_radius));
                        }
                        if (distanceInMiles > calculateTimers.getMAX_SHORT_HAUL_DISTANCE()) {
                            addViolation(thisActivity.getString(R.string.short_haule_exit_radius),
                                    System.currentTimeMillis(),
                                    LogEntry.ViolationType.VIOLATION_SHORT_HAUL_OVER_RADIUS);
                            // This returns false at once, so the result from the checks above does
                            // not matter once the radius is exceeded. This violation passes the
                            // current time in milliseconds rather than the seconds left.
                            return false;
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * This returns false once on-duty time in the cycle passes the limit. Before that, it writes a
     * single log warning and throttled popups as the limit nears.
     */
    private boolean checkCycleViolationAndWarningsUS() {
        // check if need to print on-duty warning
        long currentTimeMs = System.currentTimeMillis();
        long warningTimeBeforeSec = PreferenceUtil.getWarnTimeMinutes() * 60;
        long popupDialogTimeBeforeSec = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60;
        long spamMessagesTimeMilis = POPUP_EVERY_MS; // 5 minutes

        double cycleTimeLimitHr = calculateTimers.getMaxCycleTimeSec() / 3600d;
        long maxCycleTimeSec = calculateTimers.getMaxCycleTimeSec();
        long timeInCycleSec = calculateTimers.getTotalOnDutyInCycle();
        double timeInCycleHr = timeInCycleSec / 3600d;
        boolean result = true;

        if (timeInCycleHr < cycleTimeLimitHr) {
            String minutes = "less than a minute";
            int minutesToMaxLimit = (int) ((maxCycleTimeSec - timeInCycleSec) / 60);
            if (minutesToMaxLimit > 1) {
                minutes = minutesToMaxLimit + " minutes";
            }
            // The log warning and the popup use separate lead times. Either one can start first,
            // depending on the two preferences.
            if (timeInCycleSec > maxCycleTimeSec - warningTimeBeforeSec && !wrnGaveCycleViolation) {
                wrnGaveCycleViolation = true;
                String message =
                        "In " + minutes + ", you will be driving while On-Duty passed max On-Duty cycle: "
                                + cycleTimeLimitHr + " hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, message
                        , null, null, null, 1);
                Logger.v(thisActivity, "Warning", message);
            }
            if (timeInCycleSec > maxCycleTimeSec - popupDialogTimeBeforeSec) {
                if ((popupWrnGaveCycleViolation + spamMessagesTimeMilis < currentTimeMs) && !showingWarningToast) {
                    popupWrnGaveCycleViolation = currentTimeMs;
                    String message =
                            "In " + minutes + ", you will be driving while On-Duty passed max On-Duty cycle: "
                                    + cycleTimeLimitHr + " hours.";
                    showWarningToast(
                            message
                    );
                }
            }
        }
        if (timeInCycleHr > cycleTimeLimitHr) {
            result = false;

            // The hours in this message are truncated, so 70.9 h reads as 70 hours, while the
            // limit prints with its fraction.
            String message =
                    "Driving while On-Duty for " + (int) timeInCycleHr + " hours - passed max On-Duty cycle: "
                            + cycleTimeLimitHr + " hours.";
            addViolation(message, (int) (maxCycleTimeSec) - calculateTimers.getTotalOnDutyInCycle()
                    , LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE);
        }
        return result;
    }

    /**
     * This returns true while the driver is not driving, without loading violations or running any
     * Canada check.
     */
    private boolean checkViolationsAndWarningsCanada() {
        Logger.i("Violations and Warnings", "Canada Rules");

        System.currentTimeMillis();
        PreferenceUtil.getWarnTimeMinutes();
        PreferenceUtil.getWarnPopupDialogTimeMinutes();


        if (!getCurrentDriverStatus().isDrivingNow()) {
            return true;
        }

        // Violations are loaded from the logs before the checks below run.
        this.loadViolationFromLogs();
        boolean result;

        result = checkCycleViolationAndWarningsCanada();
        // if any one of violations raised, then we breach the limit, so false
        if (!checkShiftViolationAndWarningsCanada()) {
            result = false;
        }

        if (!checkDailyViolationAndWarningCanada()) {
            result = false;
        }

        return result;
    }

    /**
     * Returns true when this pass added no violation; warnings and popups do not change the
     * result.
     */
    private boolean checkShiftViolationAndWarningsCanada() {
        long currentTime = System.currentTimeMillis();
        boolean noNewViolation = true;

        // Preference values are minutes, converted to seconds: 30 minutes gives 1800 s.
        long warnMinutesLimit = PreferenceUtil.getWarnTimeMinutes() * 60;
        long warnPopupMinutesLimit = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60;
        long daysOffHours = calculateTimers.getShiftResetTimeSec() / 3600;
        long todayOnDuty = calculateTimers.getTotalOnDutyInShift();
        // Hours keep their fraction: 50,400 s gives 14, 53,999 s almost 15.
        double todayOnDutyHours = todayOnDuty / 3600.0;
        double maxOnDutyInShiftSec = calculateTimers.getMaxOnDutyInShift();
        double maxOnDutyInShiftHours = maxOnDutyInShiftSec / 3600;

        //Check On duty in Shift violation
        if(todayOnDutyHours < maxOnDutyInShiftHours) {
            //Check Day Warnings
            if (todayOnDuty > (maxOnDutyInShiftSec - warnMinutesLimit) && !wrnGaveOnDutyInShiftViolation) {
                // Set before logging, so the log warning is written once while this flag stays
                // set.
                wrnGaveOnDutyInShiftViolation = true;
                int timeLeftMin = (int) ((maxOnDutyInShiftSec - todayOnDuty) / 60);
                // Both 0 and 1 minute left print as "less than a minute"; 90 s gives 1.
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while On-Duty more than " + maxOnDutyInShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, warningMessage, null, null, null, 1);
                Logger.v(thisActivity, "Warning", warningMessage);
            }
            // Popup repeats at most every 5 * 60 * 1000 = 300,000 ms, and not while any toast is
            // showing, since showingWarningToast is static and shared.
            if (todayOnDuty > (maxOnDutyInShiftSec - warnPopupMinutesLimit) && popupWrnGaveOnDutyInShiftViolation + POPUP_EVERY_MS < currentTime && !showingWarningToast) {
                popupWrnGaveOnDutyInShiftViolation = currentTime;
                int timeLeftMin = (int) ((maxOnDutyInShiftSec - todayOnDuty) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while On-Duty more than " + maxOnDutyInShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                showWarningToast(warningMessage);
            }
        }

        //Check On Duty in Shift Violation
        if (maxOnDutyInShiftHours < todayOnDutyHours) {
            // The second argument is remaining seconds, negative once the limit is passed.
            addViolation("Driving while On-Duty more than " + (int)maxOnDutyInShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.",
                    calculateTimers.getMaxOnDutyInShift() - calculateTimers.getTotalOnDutyInShift(), LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT);
            noNewViolation = false;
        }

        long shiftTimeUsed = calculateTimers.getShiftTimeUsed();
        // Unlike the on-duty check, shift hours keep their fraction: 45,000 s gives 12.5.
        double shiftTimeUsedHours = shiftTimeUsed / 3600.0;
        double maxWorkingShiftSec = calculateTimers.getMaxShiftSec();
        double maxWorkingShiftHours = maxWorkingShiftSec / 3600.0;

        //Check Shift Length violation
        if(shiftTimeUsedHours < maxWorkingShiftHours) {
            //Check Day Warnings
            if (shiftTimeUsed > (maxWorkingShiftSec - warnMinutesLimit) && !wrnGaveMaxShiftLengthViolation) {
                wrnGaveMaxShiftLengthViolation = true;
                int timeLeftMin = (int) ((maxWorkingShiftSec - shiftTimeUsed) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while Work-Shift more than " + maxWorkingShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, warningMessage, null, null, null, 1);
                Logger.v(thisActivity, "Warning", warningMessage);
            }
            if (shiftTimeUsed > (maxWorkingShiftSec - warnPopupMinutesLimit) && popupWrnGaveMakShiftLength + POPUP_EVERY_MS < currentTime && !showingWarningToast) {
                popupWrnGaveMakShiftLength = currentTime;
                int timeLeftMin = (int) ((maxWorkingShiftSec - shiftTimeUsed) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while Work-Shift more than " + maxWorkingShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                showWarningToast(warningMessage);
            }
        }

        //Check shift length Violation
        if (maxWorkingShiftHours < shiftTimeUsedHours) {
            addViolation("Driving while Work-Shift more than " + (int)maxWorkingShiftHours + " hours, get Off-Duty for " + daysOffHours + " consecutive hours.",
                    calculateTimers.getMaxShiftSec() - calculateTimers.getShiftTimeUsed(), LogEntry.ViolationType.VIOLATION_MAX_SHIFT_LENGTH);
            noNewViolation = false;
        }


        //Check Drive within Shift
        long totalDriveInShift = calculateTimers.getTotalDriveInShift();
        // Keeps its fraction like the on-duty value and the limit below.
        double totalDriveInShiftHours = totalDriveInShift / 3600.0;
        double maxDriveWithinShiftSec = calculateTimers.getMaxDriveInShift();
        double maxDriveWithinShiftHours = maxDriveWithinShiftSec / 3600;
        // The adverse-driving suffix only changes message text; the limit values stay the same.
        String msgTotalDriveInDay = maxDriveWithinShiftHours + "";
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.ADVERSE_DRIVING)
        {
            msgTotalDriveInDay = maxDriveWithinShiftHours + " (Adverse Driving)";
        }
        // Converts the hours back to seconds, giving the same value as maxDriveWithinShiftSec.
        double maxDriveLimitSec = 3600.0 * maxDriveWithinShiftHours;

        //Check Drive within Shift Length violation
        if(totalDriveInShiftHours < maxDriveWithinShiftHours) {
            //Check Day Warnings
            if (totalDriveInShift > (maxDriveLimitSec - warnMinutesLimit) && !wrnGaveDriveInShiftLimitViolation) {
                wrnGaveDriveInShiftLimitViolation = true;
                int timeLeftMin = (int) ((maxDriveLimitSec - totalDriveInShift) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving more than " + msgTotalDriveInDay + " total hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, warningMessage, null, null, null, 1);
                Logger.v(thisActivity, "Warning", warningMessage);
            }
            if (totalDriveInShift > (maxDriveLimitSec - warnPopupMinutesLimit) && popupWrnGaveDriveInShiftLimitViolation + POPUP_EVERY_MS < currentTime && !showingWarningToast) {
                popupWrnGaveDriveInShiftLimitViolation = currentTime;
                int timeLeftMin = (int) ((maxDriveLimitSec - totalDriveInShift) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving more than " + msgTotalDriveInDay + " total hours, get Off-Duty for " + daysOffHours + " consecutive hours.";
                showWarningToast(warningMessage);
            }
        }

        //Check Drive within Shift Violation
        if (totalDriveInShiftHours > maxDriveWithinShiftHours) {
            String message = "Driving more than " + msgTotalDriveInDay + " total hours, get Off-Duty for " + daysOffHours + " consecutive hours.";

            addViolation(message,
                    (int) (maxDriveLimitSec - calculateTimers.getTotalDriveInShift()),
                    LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT);
            noNewViolation = false;
        }


        return noNewViolation;
    }

    private boolean checkCycleViolationAndWarningsCanada() {

        long currentTime = System.currentTimeMillis();
        boolean noNewViolation = true;

        long warnMinutesLimit = PreferenceUtil.getWarnTimeMinutes() * 60;
        long warnPopupMinutesLimit = PreferenceUtil.getWarnPopupDialogTimeMinutes() * 60;

        // Converted to hours and back to seconds, so maxCycleTimeSec equals the stored cycle
        // limit.
        double maxCycleTimeHours = calculateTimers.getMaxCycleTimeSec() / 3600.0;
        double maxCycleTimeSec = maxCycleTimeHours * 3600.0;
        long onDutyTimeSec = calculateTimers.getTotalOnDutyInCycle();
        double onDutyTimeHours = onDutyTimeSec / 3600.0;

        if(onDutyTimeHours < maxCycleTimeHours) {

            //Check Day Warnings
            if (onDutyTimeSec > (maxCycleTimeSec - warnMinutesLimit) && !wrnGaveCycleViolation) {
                wrnGaveCycleViolation = true;
                //Cycle End Time in Second - right now
                int timeLeftMin = (int) ((maxCycleTimeSec - onDutyTimeSec) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while On-Duty passed max On-Duty cycle: " + maxCycleTimeHours + " hours.";
                addNewLogEntry(LogEntry.LogEntryType.WARNING, warningMessage, null, null, null, 1);
                Logger.v(thisActivity, "Warning", warningMessage);
            }
            if (onDutyTimeSec > (maxCycleTimeSec - warnPopupMinutesLimit) && popupWrnGaveCycleViolation + POPUP_EVERY_MS < currentTime && !showingWarningToast) {
                popupWrnGaveCycleViolation = currentTime;
                //Cycle End Time in Second - right now
                int timeLeftMin = (int) ((maxCycleTimeSec - onDutyTimeSec) / 60);
                String timeLeftTxt = timeLeftMin > 1 ? timeLeftMin + " minutes" : "less than a minute";
                String warningMessage = "In " + timeLeftTxt + ", you will be driving while On-Duty passed max On-Duty cycle: "+maxCycleTimeHours+" hours.";
                showWarningToast(warningMessage);
            }
        }

            // Compared as fractional hours, so any time past the limit counts.
            if (onDutyTimeHours > maxCycleTimeHours) {
                String message = "Driving while On-Duty for " + onDutyTimeHours + " hours - passed max On-Duty cycle: " + maxCycleTimeHours + " hours.";
                addViolation(message,
                        (int) (maxCycleTimeSec - calculateTimers.getTotalOnDutyInCycle()),
                        LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_CYCLE);
                noNewViolation = false;
            }


        return noNewViolation;
    }

    public boolean checkDailyViolationAndWarningCanada() {
        long currentTime = System.currentTimeMillis();
        boolean noNewViolation = true;


        long drivingTodaySec = calculateTimers.getTodayDriving();
        double maxDriveTodaySec = calculateTimers.getMaxDrivingInDay();
        double maxDriveTodayHours = maxDriveTodaySec / 3600.0;

        //Check Today value
        if (drivingTodaySec / 3600 >= maxDriveTodayHours) {
            String message = "Driving more than " + maxDriveTodayHours + " hours id Day, get Off-Duty for " + (calculateTimers.getShiftResetTimeSec() / 3600) +" consecutive hours.";
            addViolation(message, calculateTimers.getMaxDrivingInDay() - calculateTimers.getTodayDriving(), LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_DAY);
            noNewViolation = false;
        }


        double todayOnWorkSec = calculateTimers.getTodayOnDuty();
        double maxOnWorkTodaySec = calculateTimers.getMaxOnDutyInDay();
        double maxOnWorkTodayHours = maxOnWorkTodaySec / 3600.0;

        //Check Today value
        if (todayOnWorkSec / 3600 > maxOnWorkTodayHours) {
            String message = "Driving while On-Duty more than " + maxOnWorkTodayHours + " hours in a Day, get Off-Duty for " + (calculateTimers.getShiftResetTimeSec() / 3600) +" consecutive hours.";
            addViolation(message,
                    calculateTimers.getMaxOnDutyInDay() - calculateTimers.getTodayOnDuty(),
                    LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_DAY);

            noNewViolation = false;
        }


        return noNewViolation;
    }

    void checkUnreadMessages() {
        long count = WliMessagingApplication.getApp().getDatabaseHandler().getCountUnread(PreferenceUtil.getAccessGroupId(), getCurrentDriverId());
        // A zero or negative unread count shows the plain icon; any positive count shows the red
        // one.
        btnOpenEmail.setBackgroundResource(count <= 0 ? R.drawable.baseline_email_24 : R.drawable.baseline_email_red_24);
    }

    @Override
    public void onClick(View v) {
        thisActivity.setFragement(108, getCurrentDriverId(), true);
    }

    @Override
    public int getBackDayCount() {
        return 0;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.view_driver_log_new;
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    private class UpdateLogEntriesAsyncTask extends AsyncTask<LogEntry, LogEntry, LogEntry> {

        private Double removeCoordAccuracy(Double value) {
            if (value == null) {
                return null;
            }

            // Cast to int truncates toward zero to one decimal, e.g. 45.678 gives 45.6 and -73.98
            // gives -73.9. Null passes through unchanged.
            double retDouble = ((int) (value * 10));
            return retDouble / 10;

        }

        /**
         * Runs the task body on a plain new thread instead of the AsyncTask executor, so
         * onPostExecute also runs off the UI thread here; that is why the display update below
         * goes through runOnUiThread.
         */
        void action(final LogEntry... logEntry) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(doInBackground(logEntry));
                }
            });
            thread.start();
        }

        @Override
        protected LogEntry doInBackground(LogEntry... logEntries) {
            // Serialises entry processing on the location lock. When isBusy is set the task
            // returns null, which sends onPostExecute down the server-sync branch.
            synchronized (currentLocationLock) {
                if (isBusy) {
                    return null;
                }
                // Cleared again in the catch block below and in the null branch of onPostExecute;
                // the typed-entry branch of onPostExecute leaves it as is.
                isSyncBusy = true;
                LogEntry currentWorkingLogEntry = logEntries[0];
                Logger.i("BackgroundTask", "Start with Entry:" + currentWorkingLogEntry);

                String nearestCityStr = "Unknown";
                Double lat = null;
                Double lon = null;
                try {
                    GPSTracker lGpsTracker = ActionDetailActivity.getmGPS();
                    boolean isConnected = PreferenceUtil.shouldConnectToWLI();

                    Location curLocation = lGpsTracker.getLocation(false);
                    // A null entry type marks a pre-build entry; only those, and only for the
                    // primary driver, may switch country or state.
                    if(currentWorkingLogEntry.getEntryType() == null
                            && isPrimaryDriver()) {
                        autoSwitchCountryOrState(curLocation);
                    }

                    if (curLocation != null) {
                        Logger.v(thisActivity, "BackgroundTask", String.format("Got Location [%s,%s]", curLocation.getLatitude(), curLocation.getLongitude()));
                    } else {
                        Logger.v(thisActivity, "BackgroundTask", "Can't get GPS.");
                    }

                    if (curLocation != null) {

                        lat = curLocation.getLatitude();
                        lon = curLocation.getLongitude();

                        // In personal use, or for an authorized personal use entry, coordinates
                        // are cut to one decimal. Power-up and shut-down swap to reduced types but
                        // keep engine hours and odometer; every other type has both zeroed, and
                        // intermediate logs also swap type.
                        if (currentWorkingLogEntry.getEntryType() != null
                                && (isCurrentStatePersonalUse()
                                || currentWorkingLogEntry.getEntryType().id() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id())) {
                            lat = removeCoordAccuracy(lat);
                            lon = removeCoordAccuracy(lon);

                            //Remove some log data during PU
                            if (currentWorkingLogEntry.getEntryType().id() == LogEntry.LogEntryType.ENG_POWER_UP.id()) {
                                currentWorkingLogEntry.setEntryType(LogEntry.LogEntryType.ENG_POWER_UP_REDUCED_LOC);
                            } else if (currentWorkingLogEntry.getEntryType().id() == LogEntry.LogEntryType.ENG_SHUT_DOWN.id()) {
                                currentWorkingLogEntry.setEntryType(LogEntry.LogEntryType.ENG_SHUT_DOWN_REDUCED);
                            } else {
                                if (currentWorkingLogEntry.getEntryType().id() == LogEntry.LogEntryType.INTERMEDIATE_LOG.id()) {
                                    currentWorkingLogEntry.setEntryType(LogEntry.LogEntryType.INTERMEDIATE_LOG_REDUCED);
                                }
                                currentWorkingLogEntry.setEngHoures(0L);
                                currentWorkingLogEntry.setOdometer(0D);
                            }
                        }

                        currentWorkingLogEntry.setLatitude(lat);
                        currentWorkingLogEntry.setLongitude(lon);

                        int distanceLastGPS = lGpsTracker.getDistanceSinceLastGPS();
                        // A negative distance is not copied, so the entry keeps its own value.
                        if (distanceLastGPS >= 0) {
                            currentWorkingLogEntry.setDistanceSinceLastGPS(distanceLastGPS);
                        }
                    }

                    currentWorkingLogEntry.setSpeed(lGpsTracker.getSpeed(false));


                    // Odometer and JBus data from the unit are filled in only when no back time
                    // was set. A flag of 1 marks an odometer taken from the unit.
                    if (!currentWorkingLogEntry.backTimeWasSet()) {
                        if (currentWorkingLogEntry.getOdometer() <= 0) {
                            double odometer = UnitConnectorBase.getLastOdometer();
                            if (odometer > 0) {
                                currentWorkingLogEntry.setOdometer(odometer);
                                currentWorkingLogEntry.set_odometer_flag(1);
                            }
                        }

                        if (!currentWorkingLogEntry.isJBusSet() && UnitConnectorBase.hasValidJBusResults()) {
                            currentWorkingLogEntry.setJBus(UnitConnectorBase.getLastResultsStr());
                            currentWorkingLogEntry.setEngHoures(UnitConnectorBase.getLastEngHours());
                        }
                    }

                    // Origin 1 entries with a positive odometer get the same flag as unit-filled
                    // ones.
                    if (currentWorkingLogEntry.getOrigin() == 1 && currentWorkingLogEntry.getOdometer() > 0) {
                        currentWorkingLogEntry.set_odometer_flag(1);
                    }

                    // lat and lon may still be null here; any failure of the lookup leaves the
                    // city as "Unknown".
                    try {
                        //Nearest city lookup depends on the HOS country
                        String cuntryId = GeocodeListBuilder.getCountryIdForHOS(thisActivity, lat, lon);
                        GeoName loc = ReverseGeoCode.getNearestPlace(lat, lon, cuntryId);
                        nearestCityStr = GeoName.getFormatedString(loc);
                    } catch (Exception ex) {
                        nearestCityStr = "Unknown";
                    }

                    currentWorkingLogEntry.setNearestCity(nearestCityStr);

                    boolean hasNoValidReverseGPS = !ActionDetailActivity.getmGPS().hasValidReverseGeocode(true);

                    Logger.v(thisActivity, "BackgroundTask", hasNoValidReverseGPS ? "Need to Reverse geo coding" : "No need to Reverse geo coding");
                    //Pre build entry
                    if (currentWorkingLogEntry.getEntryType() == null) {
                        if (loopCountForDummy++ > 5) {
                            loopCountForDummy = 0;
                        } else {
                            hasNoValidReverseGPS = false;
                        }
                    }

                    // Reverse GPS info is applied when the geocode is valid (or was forced valid
                    // above), and also whenever coordinates are missing.
                    if (!hasNoValidReverseGPS || lat == null || lon == null) {
                        GPSTracker.setReverseGpsInfo(currentWorkingLogEntry);

                    }

                } catch (Exception ex) {
                    // On failure the partly filled entry is still returned, so onPostExecute
                    // processes it normally.
                    isSyncBusy = false;
                    Logger.i("LOOPER", "Release busy g:" + currentWorkingLogEntry);
                    Logger.e("BackgroundTask", ex.getMessage(), ex);
                }
                return currentWorkingLogEntry;
            }
        }

        @Override
        protected void onPostExecute(final LogEntry logEntry) {
            // Cancels the pending status checker before the result is handled.
            if (mStatusChecker != null) {
                mHandler.removeCallbacks(mStatusChecker);
                mStatusChecker = null;
            }
            // Only typed entries are stored; a null result or a pre-build entry triggers a server
            // sync instead.
            if (logEntry != null && logEntry.getEntryType() != null) {
                Logger.v(thisActivity, "Add Log Entry", logEntry.toString());
                addLogEntryFinal(logEntry);
                // Asks for a recalculation by broadcast, with reSync set.
                if(logEntry.isNeedRecalculate()) {
                    needToReplaceCalculate = true;
                    Intent intent = new Intent("com.calvirix.driverlog.action_recalculate");
                    intent.putExtra("reSync", true);
                    thisActivity.sendBroadcast(intent);
                }
            } else {
                SyncServerData syncServerData = new SyncServerData(thisActivity, getCurrentDriverId());
                syncServerData.action(null);

                Logger.i("LOOPER", "Release busy a:" + logEntry);
                isSyncBusy = false;
            }

            // Runs for null results too, so the display update must accept a null entry.
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSpeedAndMillageDisplay(logEntry);
                }
            });
        }

    }

	/**
	 * One selectable entry in the state list: the log entry type plus an optional reason, where
	 * "Break" marks an off duty break.
	 */
	class StateItem {
		LogEntryType state;
		String reason = null;

		public LogEntryType getState() {
			return state;
		}

		public StateItem(LogEntryType pState) {
			state = pState;
		}

		public StateItem(LogEntryType pState, String reason) {
			state = pState;
			this.reason = reason;
		}

		/**
		 * Compared case-insensitively; a null reason is never a break.
		 */
		boolean isBreak() {
			return reason != null && reason.equalsIgnoreCase("Break");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			String result = "";
			// EMPTY shows as a blank row.
			if (state == LogEntryType.EMPTY)
				return result;

			// Under the bus rule, switch truck is labelled as switching vehicle.
			if (state == LogEntryType.SWITCH_TRUCK && PreferenceUtil.isBusRule())
				return Lang.toLocale(thisActivity, "Switch Vehicle").toUpperCase();

			return Lang.toLocale(thisActivity, state.lowerString()).toUpperCase();
		}

		public void stateItemAction() {
			Logger.i("Change state", String.format("Driver select %s state", state.toString()));
			if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules()) {
				// Under the new Canada rules, with no engine unit connected, a driver in personal
				// use or yard moves cannot pick a duty state, fueling or inspection, and can log
				// out only from statuses other than yard moves.
				if (!UnitConnectorBase.isUnitConnectedBase() && (state.isDriverState() || state == LogEntryType.FUELING
						|| state == LogEntryType.INSPECTION || (state == LogEntryType.LOGOUT && getCurrentDriverStatus() == DriverStatus.YARD_MOVES))) {
					if (getCurrentDriverStatus() == DriverStatus.AUTHORIZED_PERSONAL_USE) {
						showAlert(thisActivity.getString(R.string.note),
								thisActivity.getString(R.string.cannot_change_personal_use_state_without_ecm));
						return;
					} else if (getCurrentDriverStatus() == DriverStatus.YARD_MOVES) {
						showAlert(thisActivity.getString(R.string.note),
								thisActivity
										.getString(state == LogEntryType.LOGOUT
												? R.string.cannot_logout_on_yard_moves_without_ecm
												: R.string.cannot_change_yard_moves_state_without_ecm));
						return;
					}
				}
			}
			// Stays null for every state except on duty, so the state dialog gets no follow-up
			// action in those cases.
			Runnable action = null;
			switch (state) {

			case EMPTY:
				return;
			case STATE_ON_DUTY:
				action = new OnDutyAction();
				break;
			case STATE_ADVERSE_DRIVING:
				// Adverse driving is refused while a deferral is active; otherwise it falls
				// through to the common state change with no follow-up action.
				if (calculateTimers.isDeferral()) {
					showAlert(thisActivity.getString(R.string.attention),
							thisActivity.getString(R.string.adverse_driving_when_deferral));
					return;
				}
				break;

			case FUELING:
				// Fueling is only logged from on duty not driving; from any other status the
				// driver is first taken to on duty and the fueling dialog runs afterwards.
				if (getCurrentDriverStatus() != LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
					showNewStateInfoDialog(LogEntryType.STATE_ON_DUTY,
							thisActivity.getString(R.string.on_duty_before_fueling_title), "Fueling", new Runnable() {
								@Override
								public void run() {
									showFuelingDialog();
								}
							});
				} else {
					showFuelingDialog();
				}
				return;
			case INSPECTION:
				// Same rule as fueling: inspection needs on duty not driving first.
				if (getCurrentDriverStatus() != LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
					showNewStateInfoDialog(LogEntryType.STATE_ON_DUTY,
							thisActivity.getString(R.string.on_duty_before_inspection_title), "Inspection", new Runnable() {
								@Override
								public void run() {
									showInspectionDialog();
								}
							});

				} else {
					showInspectionDialog();

				}
				return;
			case COMMENT:
				showNewStateInfoDialog(state, thisActivity.getString(R.string.driver_note), null);
				return;
			case SUBMIT:
				showSubmitMessage();
				return;
			case LOGOUT:
				// A force-online license needs a network connection to log out; without one the
				// driver only gets a toast.
				if (LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).isForceOnline() && !thisActivity.isNetworkAvailable()) {
					showToast(String.format(thisActivity.getString(R.string.no_network_for), thisActivity.getString(R.string.logout)));
				} else {
					showLogoutAlert(null);
				}
				return;
			case SWITCH_TRUCK:
				// The order matters: a status that needs an odometer capture blocks the switch
				// first, then a recorded co-driver must be removed, and only then is the truck
				// dialog shown.
				if (getCurrentDriverStatus().isNeedCaptureOdometer()) {
					showCantSwitchingVehiclesAlert();
				} else if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
					showRemoveCoDriverBeforeSwitchingVehiclesAlert();
				} else {
					showChangeTruckDialog();
				}
				return;
			case SWITCH_TRAILER:
				showChangeTrailerDialog();
				return;
			case ADD_MANIFEST:
				showAddManifetDialog();
				return;
			case EXIT:
				exitProgram();
				return;
			case AUTHORIZED_PERSONAL_USE:
				if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules() && !UnitConnectorBase.isUnitConnectedBase()) {
					showAlert(thisActivity.getString(R.string.cant_enter_personal_use_title),
							thisActivity.getString(R.string.cannot_change_personal_use_state_without_ecm));
					return;
				} else if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules()) {
					// Today's personal use distance is converted per country before it is compared
					// with the daily maximum, which the message reports in km.
					if (Utils.odometerPerCountry(calculateTimers.getPersonalUseMilesToday()) > calculateTimers.getMaxPersonalUseInDay()) {
						showAlert(thisActivity.getString(R.string.personal_ude_exceeds_title),
								thisActivity.getString(R.string.personal_ude_exceeds_message)
										+ calculateTimers.getMaxPersonalUseInDay() + " km.");
						return;
					}
				}
				// Reaching this break means the personal use checks passed and the shared state
				// change below runs.
				break;
			case YARD_MOVES:
				if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules() && !UnitConnectorBase.isUnitConnectedBase()) {
					showAlert(thisActivity.getString(R.string.cant_enter_yard_move_title),
							thisActivity.getString(R.string.cannot_change_yard_moves_state_without_ecm));
					return;
				} else if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules()) {
					// If GPS gives no location the facility check is skipped and yard moves stay
					// allowed.
					Location curLocation = ActionDetailActivity.getmGPS().getLocation(false);
					if (curLocation != null) {
						ArrayList<LatLng[]> facilities = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getFacilities();
						// Yard moves are only allowed inside one of the licensed facilities
						boolean inYard = false;
						// A null or empty facility list leaves inYard false, so yard moves are
						// refused everywhere.
						if (facilities != null) {
							for (LatLng[] facility : facilities) {
								if (BoundaryUtils.PointIsInRegion(curLocation.getLatitude(), curLocation.getLongitude(), facility)) {
									inYard = true;
									break;
								}
							}
						}
						if (!inYard) {
							showAlert(thisActivity.getString(R.string.cant_enter_yard_move_title),
									thisActivity.getString(R.string.cannot_change_yard_moves_state_out_of_yard));
							return;
						}
					}
				}
				break;
			case AG_SOURCE_SET:
				// The result comes back to onActivityResult under this request code.
				startActivityForResult(new Intent(thisActivity, AgSourcesActivity.class), ACTIVITY_AG_SOURCE);
				return;
			default:
				break;
			}

			// Ignore selecting the current state, except switching between off duty and break
			if (getCurrentDriverStatus().getLogEntryType().id() != state.id()
					|| (getCurrentDriverStatus() == DriverStatus.OFF_DUTY && isBreak())
					|| (getCurrentDriverStatus() == DriverStatus.OFF_DUTY_BREAK && !isBreak())) {
				// The primary driver cannot change state while the vehicle is moving
				if (!isPrimaryDriver() || ActionDetailActivity.getmGPS().getSpeed(false) <= 0) {
					showNewStateInfoDialog(state, null, reason, action);
				}
			}
		}
	}

	/**
	 * Values for OnDutyAction.reason.
	 */
	class OnDutyReasons {
		public static final int ROAD_SIDE_INSPECTION = 0;
		public static final int FUELING = 1;
		public static final int LOADING = 2;
		public static final int UNLOADING = 3;
		public static final int BREAKDOWN = 4;
		public static final int PRE_TRIP_INSPECTION = 5;
		public static final int POST_TRIP_INSPECTION = 6;
	}

	public class OnDutyAction implements Runnable {

		/**
		 * -1 means no reason was chosen, so neither overweight prompt appears.
		 */
		public int reason = -1;

		@Override
		public void run() {
			// Only unloading while on the overweight cargo type offers a switch to property, and
			// only loading while not on overweight offers a switch to overweight; any other reason
			// does nothing.
			if (PreferenceUtil.isOverweightRuleEnabled()) {
				if (reason == OnDutyReasons.UNLOADING && PreferenceUtil.getCurrentCagroType() == Rules.CargoType.OVERWEIGHT.getId()) {

					// Not cancelable, so the driver must choose either to keep the overweight rule
					// or to switch.
					currentDialog = new AlertDialog.Builder(thisActivity)
							.setTitle(thisActivity.getString(R.string.switch_to_overweight_title))
							.setMessage(R.string.dlg_switch_to_property_message).setCancelable(false)
							.setNegativeButton(getString(R.string.continue_overweight_rule), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.i("Loading", "Driver clicked on Continue Overweight Rule");
								}
							}).setPositiveButton(getString(R.string.switch_to_property_rule), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.i("Loading", "Switch to Property Rule");

									int cargotype = Rules.CargoType.PROPERTY.getId();
									Vehicle veh = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getVehicleByTruckNumber(PreferenceUtil.getLastTruckNumber());
									// The field order here is cargo, manifest, tractor, plate,
									// trailers, haul type and co-driver, the same as in the
									// overweight branch below.
									String otherInfo = "";

									otherInfo = ActionLoginActivity.addFieldToOtherText("Cargo", otherInfo, Rules.CargoType.fromId(cargotype).getName());
									if (shippingDocument != null && shippingDocument.size() > 0) {
										String shipNumbers = TextUtils.join(" ", shippingDocument);
										// Document numbers are joined by spaces and cut to 40
										// characters; for example "A1", "B2" and "C3" give "A1 B2
										// C3".
										otherInfo = ActionLoginActivity.addFieldToOtherText("Manifest", otherInfo, shipNumbers.substring(0, Math.min(shipNumbers.length(), 40)));
									}
									otherInfo = ActionLoginActivity.addFieldToOtherText("Tractor", otherInfo, PreferenceUtil.getLastTruckNumber());
									if (veh != null && veh.PlateNumber != null)
										otherInfo = ActionLoginActivity.addFieldToOtherText("PlateNumber", otherInfo, veh.PlateNumber);
									otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer1", otherInfo, PreferenceUtil.getLastTrailer1Number());
									otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer2", otherInfo, PreferenceUtil.getLastTrailer2Number());
									otherInfo = ActionLoginActivity.addFieldToOtherText("Drive", otherInfo, calculateTimers.isShortHaul() ? "Short Haul" : "Long Haul");
									otherInfo = ActionLoginActivity.addFieldToOtherText("Co Driver ID", otherInfo, PreferenceUtil.getLastCoID());

									// The new cargo type is saved before the change is logged as a
									// switch truck entry carrying the vehicle details.
									PreferenceUtil.setCurrentCagroType(cargotype);
									addNewLogEntry(LogEntryType.SWITCH_TRUCK, otherInfo, null, null, null, null, 2, false, null);
								}
							}).setIcon(R.drawable.ic_launcher).create();
					currentDialog.setIcon(R.drawable.ic_launcher);
					currentDialog.show();
				}
				if (reason == OnDutyReasons.LOADING && PreferenceUtil.getCurrentCagroType() != Rules.CargoType.OVERWEIGHT.getId()) {

					currentDialog = new AlertDialog.Builder(thisActivity)
							.setTitle(thisActivity.getString(R.string.switch_to_overweight_title))
							.setMessage(R.string.dlg_switch_to_overweight_message).setCancelable(false)
							.setNegativeButton(getString(R.string.continue_property_rule), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.i("Loading", "Driver clicked on Continue Overweight Rule");
								}
							}).setPositiveButton(getString(R.string.switch_to_overweight_rule), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.i("Loading", "Switch to Overweight Rule");

									int cargotype = Rules.CargoType.OVERWEIGHT.getId();
									Vehicle veh = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getVehicleByTruckNumber(PreferenceUtil.getLastTruckNumber());
									String otherInfo = "";

									otherInfo = ActionLoginActivity.addFieldToOtherText("Cargo", otherInfo, Rules.CargoType.fromId(cargotype).getName());
									if (shippingDocument != null && shippingDocument.size() > 0) {
										String shipNumbers = TextUtils.join(" ", shippingDocument);
										otherInfo = ActionLoginActivity.addFieldToOtherText("Manifest", otherInfo, shipNumbers.substring(0, Math.min(shipNumbers.length(), 40)));
									}
									otherInfo = ActionLoginActivity.addFieldToOtherText("Tractor", otherInfo, PreferenceUtil.getLastTruckNumber());
									if (veh != null && veh.PlateNumber != null)
										otherInfo = ActionLoginActivity.addFieldToOtherText("PlateNumber", otherInfo, veh.PlateNumber);
									otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer1", otherInfo, PreferenceUtil.getLastTrailer1Number());
									otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer2", otherInfo, PreferenceUtil.getLastTrailer2Number());
									otherInfo = ActionLoginActivity.addFieldToOtherText("Drive", otherInfo, calculateTimers.isShortHaul() ? "Short Haul" : "Long Haul");
									otherInfo = ActionLoginActivity.addFieldToOtherText("Co Driver ID", otherInfo, PreferenceUtil.getLastCoID());

									PreferenceUtil.setCurrentCagroType(cargotype);
									addNewLogEntry(LogEntryType.SWITCH_TRUCK, otherInfo, null, null, null, null, 2, false, null);
								}
							}).setIcon(R.drawable.ic_launcher).create();
					currentDialog.setIcon(R.drawable.ic_launcher);
					currentDialog.show();
				}
			}
		}

	}
}
