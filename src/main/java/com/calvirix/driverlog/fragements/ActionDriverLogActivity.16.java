package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.OutputFileSender;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.List;

/**
 * Driver log screen: header with driver and co-driver, remaining cycle, shift and daily times,
 * speedometer, violation banner and log list, plus receivers that keep them current.
 */
public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

    static ActionDriverLogActivity _instance;
    boolean stateWasChanged;
    boolean runBeeper;
    int violationType;
    BroadcastReceiverBase rnyLocationReceiver;
    BroadcastReceiverBase deviceReceiver;
    BroadcastReceiverBase ruleChangeReceiver;
    BroadcastReceiverBase reCalculateReceiver;
    BroadcastReceiverBase connectionReceiver;
    boolean canDoReset;
    boolean canDeferral;
    private View diag_mall_view;
    private View diag_view;
    private View mal_view;
    private Handler mHandler;
    private boolean needToReplaceCalculate;
    private int lastFlatId;
    private boolean isViewCreated;
    ToneGenerator toneGenerator;
    BroadcastReceiverBase messageArrivedReceiver;
    boolean isDriverClickedA;
    boolean isDriverClickedB;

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

    View theTopContentTable;
    View theTopContent;
    TextView tv_DriverName;
    TextView tv_co_DriverName;
    View layoutCoDriver;
    View layoutDriver;
    Button btnOpenEmail;
    TextView tvVehicleName;
    TextView tvCycleOnDutyRemaining;
    TextView tvCycleDrivingRemaining;
    TextView tvShiftOnDutyRemaining;
    TextView tvShiftDrivingRemaining;
    TextView tvDailyOnDutyRemaining;
    TextView tvDailyDrivingRemaining;
    TextView tvSpeedometer;
    TextView tvSpeedometerType;
    TextView tvDrove;
    TextView tvBreak;
    TextView tvMilesToday;
    TextView tvCycleHeader;
    TextView tvResetUsedHeader;
    TextView tvCycleResteUsed;
    TextView tvShiftResteUsed;
    TextView tvDailyResteUsed;
    TextView tvMilesTodayTitle;
    ProgressBar pbCycleOnDutyRemaining;
    ProgressBar pbCycleDrivingRemaining;
    ProgressBar pbShiftOnDutyRemaining;
    ProgressBar pbShiftDrivingRemaining;
    ProgressBar pbDailyOnDutyRemaining;
    ProgressBar pbDailyDrivingRemaining;
    ProgressBar pbDrove;
    ProgressBar pbBreak;
    View dailyRow;
    View speedometerLayout;
    View cycleRow;
    TextView tvDriverLastSum;
    TextView tvCoDriverLastSum;

    ImageView imageViewFlag;
    LinearLayout line4Conteiner;
    LinearLayout speedomertContainer;

    Button resetCycleBtn;
    Button deferralBtn;
    Button viewAdminEditBtn;

    View layoutViolationMessage;
    View layout_violation_inner;
    TextView tvViolationMessage;
    Button btnViolationOk;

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
                graphNew.setEntrySelected((LogEntry) listAdapter.get_dailyLogList().get(groupPosition));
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
    boolean isSavedInstanceState;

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
}
