package com.calvirix.driverlog.fragements;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.AgSource;
import com.calvirix.driverlog.SubmitStatus;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.views.SpeedometerView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    AlertDialog                alertDialog;
    public AgSource currentAgSource;

    /**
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
    static boolean exitProgram = false;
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
    ToneGenerator toneGenerator;
    private boolean clickedOnResetCycle = false;
    boolean                             isDriverConfirmSecondDeferralDayDialog = false;
    boolean                             isRecalculateViolationRunning          = false;
    boolean isRecalculateViolationRunningDone = false;
    /**
     * A different view for co-driver...
     */
    View                         layoutCoDriver, layoutDriver;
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
    /*
     * Broadcast reciever for the speed mph form the different devices
     */
    BroadcastReceiverBase      deviceReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            float speed = ActionDetailActivity.getmGPS()
                    .getSpeed(getCurrentDriverStatus() == LogEntry.DriverStatus.DRIVING);
            updateSpeedGUI(speed);
            if (PreferenceUtil.isAdmin()
                    && thisActivity.getLoginStatusFormLog(getCurrentDriverId()) != LogEntry.LogEntryType.LOGIN) {
            }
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
    boolean wrnGaveShortHaulMaxed = false;
    boolean wrnGaveCycleViolation = false;
    boolean wrnGaveOnDutyInShiftViolation = false;
    boolean wrnGaveMaxShiftLengthViolation = false;
    boolean wrnGaveDriveInShiftLimitViolation = false;
    boolean wrnGave8hoursViolation = false;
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

}
