/*
 * Shows a driver's log for one day chosen from a row of day buttons, where each button stands for
 * a number of days back from today, and lets the driver submit that day. Picking a day in
 * `checkBtn` sets `backDayCount`, reruns `calculateTimers` over the driver logs from that day, and
 * pushes the results into the summary table, the graph and the log list. The submission flags in
 * `daysNeedsToSubmit` and the edit-request state decide how each button looks, and both are
 * reloaded after a submit or a rule-change broadcast. `reCalculateViolation` reruns the violation
 * and reset-cycle calculators on one thread while a second thread closes the progress dialog.
 */
package com.calvirix.driverlog.fragements;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.ResetCycleCalculator;
import com.calvirix.driverlog.SubmitStatus;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.ViolationCalculator;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.views.BigTableView;
import com.calvirix.driverlog.views.DayChoserToggleBtn;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ActionWeekLogActivity extends WLIBaseLogActivity {

    /**
     * Bundle key that carries `backDayCount` from `onSaveInstanceState` to `onCreate`, so a
     * recreated screen reopens on the same day.
     */
    public final static String STATE_SELECTED_NAVIGATION_DAY = "STATE_SELECTED_NAVIGATION_DAY";

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Days before today that are shown now; 0 is today. It also indexes `daysNeedsToSubmit` and
     * `buttonsArray`, so it has to stay below the number of visible buttons.
     */
    int backDayCount = 0;
    /**
     * All fifteen toggle buttons from the layout, by position. Position N is the button for N days
     * back.
     */
    ArrayList<DayChoserToggleBtn> buttons = new ArrayList<DayChoserToggleBtn>();
    /**
     * Only the buttons made visible by `configureDaySelectBtns`. They are added in day order from
     * 0, so an index here equals that button's day count.
     */
    ArrayList<DayChoserToggleBtn> buttonsArray = new ArrayList<DayChoserToggleBtn>();
    LinearLayout buttonList;
    LinearLayout buttonList2;
    TextView cityField;
    TextView stateField;
    TextView odometerField;
    TextView driverIDField;
    Location currentLocation;
    /**
     * Label of the selected day, copied from the button text in `checkBtn` and used in the submit
     * dialog title. It reads "today" until a button is first checked.
     */
    String currentDayText = "today";
    ProgressDialog recalculateViolationProgressDialog;
    /**
     * Time in milliseconds when the recalculation dialog opened. The watcher thread uses it for
     * its 60-second timeout.
     */
    long recalculateViolationProgressDialogStartTime;
    /**
     * The two flags link the worker and watcher threads of `reCalculateViolation`. They are
     * volatile so the watcher sees the worker's writes.
     */
    volatile boolean isRecalculateViolationRunning;
    volatile boolean isRecalculateViolationRunningDone;
    /**
     * Submit status per day count. `addButton` reads it to mark unsubmitted days, and
     * `isSubmitEnabled` reads the selected day's entry.
     */
    SubmitStatus[] daysNeedsToSubmit;
    /**
     * Registered in `onResume` and unregistered in `onPause`. A recalculate broadcast reloads the
     * data and rebuilds the screen through `refresh`.
     */
    BroadcastReceiverBase ruleChangeReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Hides both day rows and the table, which leaves the log area the rest of the screen.
     */
    @Override
    public void swipeUp() {
        if (buttonList != null) {
            buttonList.setVisibility(View.GONE);
        }
        if (buttonList2 != null) {
            buttonList2.setVisibility(View.GONE);
        }
        if (bigTableView != null) {
            bigTableView.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes `swipeUp`. The second row comes back only under the Canada rule, the same condition
     * `configureDaySelectBtns` uses.
     */
    @Override
    public void swipeDown() {
        if (buttonList != null) {
            buttonList.setVisibility(View.VISIBLE);
        }
        if (buttonList2 != null && PreferenceUtil.isCurrentCanadaRule()) {
            buttonList2.setVisibility(View.VISIBLE);
        }

        if (bigTableView != null) {
            bigTableView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves one day toward today. For example, with `backDayCount` 3 it checks the button for day
     * 2. The bound keeps the index inside `buttonsArray`.
     */
    @Override
    public void swipeLeft() {
        if (backDayCount > 0) {
            checkBtn(buttonsArray.get(backDayCount - 1), true);
        }
    }

    /**
     * Moves one day further back, but only while an older visible button exists. With 8 buttons,
     * day 7 is the last one it can reach.
     */
    @Override
    public void swipeRight() {
        if (backDayCount < buttonsArray.size() - 1) {
            checkBtn(buttonsArray.get(backDayCount + 1), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the previously serialized current dropdown position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_DAY)) {
            // Only restores the day if the saved bundle holds the key. `onResume` later clamps the
            // value to the buttons that are actually visible.
            int i = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_DAY);
            // A negative saved index is ignored and the view opens on today.
            if (i >= 0)
                backDayCount = i;
        }
        forceReplaceCalculator = true;
    }


    @Override
    public void submitNow() {
        // A day with a pending edit request cannot be submitted until those edits are reviewed, so
        // only an alert is shown.
        if ( isHasEditRequest(backDayCount)) {
            showAlert(thisActivity, getString(R.string.attention), getString(R.string.first_must_review_edited_entries_by_admin), null, null);
        } else {
            showSubmitMessage();
        }
    }


    /**
     * Submitting is off until timers are calculated and submission status is loaded, and always
     * for admin users. Otherwise it follows the selected day's flag.
     */
    @Override
    public boolean isSubmitEnabled() {

        if (this.calculateTimers == null) return false;
        if (PreferenceUtil.isAdmin()) return false;
        if ( daysNeedsToSubmit == null) return false;

        return daysNeedsToSubmit[backDayCount].isNeedSubmit;
    }


    /**
     * Builds the password-confirm dialog for submitting the selected day. The button listeners are
     * attached in `onShow` rather than through the builder, so a wrong password keeps the dialog
     * open. It closes only after a successful submit or on cancel.
     */
    public void showSubmitMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View viewFrame = inflater.inflate(R.layout.dlg_submit, null);

        TextView tvLicenseTxt = (TextView) viewFrame.findViewById(R.id.licenseText);
        final EditText curPinField = (EditText) viewFrame.findViewById(R.id.pin);

        // The Canada rule shows a certification text and its own button labels. The flow after
        // that is the same for both rules.
        if (PreferenceUtil.isCurrentCanadaRule()) {
            tvLicenseTxt.setText("I hereby certify that my data entries and my record of duty status for this 24-hour period are true and correct.");
            builder.setView(viewFrame)
                    .setTitle("Submitting log (" + currentDayText + ")")
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(thisActivity.getString(R.string.submit_canada), null)                   //Do not add OnclickListener since it would be overridden in onShow(), otherwise it would automatically close the Dialog after click on Positive Button
                    .setNegativeButton(R.string.cancel_submit_canada, null);

        } else {
            builder.setView(viewFrame)
                    .setTitle("Submitting log (" + currentDayText + ")")
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(thisActivity.getString(R.string.submit), null)       //Do not add OnclickListener since it would be overridden in onShow(), otherwise it would automatically close the Dialog after click on Positive Button
                    .setNegativeButton(R.string.cancel, null);
        }

        final AlertDialog alertDialog = builder.create();
        // The dialog cannot be closed by tapping outside it, so only the two buttons end it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button confirmButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The PIN must be non-empty and match the login password. Each failure
                        // shows an alert that sends focus back to the field, and returns without
                        // closing the dialog.
                        String curPin = curPinField.getText().toString();

                        if (curPin != null && curPin.length() != 0) {

                            if (!PreferenceUtil.checkExactPasswd(curPin)) {
                                showAlert("Wrong Input", "Password entry does not match login Password",
                                    curPinField);
                                return;
                            }
                        } else {
                            showAlert("Missing Input", "Password entry must be set", curPinField);
                            return;
                        }
                        // The submit entry records whether a diagnostic or malfunction is active,
                        // when timers exist.
                        LogEntry entry = new LogEntry(LogEntry.LogEntryType.SUBMIT);
                        if (calculateTimers != null) {
                            entry.setHasDiagnostic(calculateTimers.isDiagnosticActive());
                            entry.setHasMalfunction(calculateTimers.isMalfunctionActive());
                        }
                        entry.setDriverID(thisActivity.getCurrentDriverId());
                        long currentUniqueTime;
                        // For today the current unique time is used. For a past day the entry goes
                        // at the last millisecond of that day in the preference time zone, then
                        // steps back one millisecond at a time until no entry of this driver has
                        // that exact time. For example, if 23:59:59.999 is taken it tries
                        // 23:59:59.998.
                        if (backDayCount == 0) {
                            currentUniqueTime = PreferenceUtil.getCurrentUniqueTime();
                        } else {
                            Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
                            c.setTime(new Date());
                            c.add(Calendar.DAY_OF_MONTH, backDayCount * -1);
                            c.set(Calendar.HOUR_OF_DAY, 23);
                            c.set(Calendar.MINUTE, 59);
                            c.set(Calendar.SECOND, 59);
                            c.set(Calendar.MILLISECOND, 999);
                            currentUniqueTime = c.getTimeInMillis();

                            while (true) {
                                LogEntry e = getDatabaseHandler().getEntryByTime(entry.getDriverID(), currentUniqueTime);
                                if (e == null) {
                                    break;
                                }
                                currentUniqueTime--;
                            }
                        }

                        entry.setTime(currentUniqueTime);
                        // `time` places the entry in the submitted day, while `origTime` keeps the
                        // moment the driver actually submitted.
                        entry.setOrigTime(PreferenceUtil.getCurrentUniqueTime());

                        entry.setTruckId(PreferenceUtil.getLastTruckNumber());

                        // After storing, the data is sent to the server and reloaded. Submission
                        // flags are refetched and the buttons rebuilt, so the submitted day loses
                        // its red underline.
                        getDatabaseHandler().addLogger(entry, thisActivity.getBatteryStatus());

                        new SyncServerData(thisActivity, getCurrentDriverId()).action(null);
                        reloadData();

                        daysNeedsToSubmit = getSubmissionLogs();
                        configureDaySelectBtns();

                        alertDialog.dismiss();
                    }
                });
                Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }


    /**
     * Alert whose OK button moves focus to `theView` when one is given. Any exception from
     * `requestFocus` is ignored.
     */
    public void showAlert(String title, String message, final View theView) {
        AlertDialog alsDlg = new AlertDialog.Builder(thisActivity).create();
        alsDlg.setTitle(title);
        alsDlg.setMessage(message);
        alsDlg.setCanceledOnTouchOutside(false);

        alsDlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (theView != null)
                    try {
                        theView.requestFocus();
                    } catch (Exception e) {
                    }
            }
        });
        alsDlg.setIcon(R.drawable.ic_launcher);
        alsDlg.show();
    }

    /**
     * Resizes the graph for the new orientation. `orientationFix` is an empty hook.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGraphSize();
        orientationFix();
    }

    public void orientationFix() {
    }

    /**
     * `getDriverLogs(true)` refills the cached logs first. The later `getDriverLogs(false)` calls
     * read that cache, so this order is what makes the timers and the list see new data.
     * `calculateTimers` is used without a null check here.
     */
    private void reloadData() {
        getDriverLogs(true);//force reload
        calculateTimers.calculateTimers(getDriverLogs(false));
        listAdapter.setLogList(getDriverLogsAll(false));
        listAdapter.notifyDataSetChanged();

        bigTableView.invalidate();

        if (thisActivity != null)
            thisActivity.invalidateOptionsMenu();

    }

    @Override
    public int getBackDayCount() {
        return backDayCount;

    }

    @Override
    public int getRootLayoutId() {
        return R.layout.view_week_log;
    }

    /**
     * The base class inflates `rootView`. Edit requests and submission status are loaded before
     * `configureDaySelectBtns`, because `addButton` reads both for every button it sets up.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        bigTableView = (BigTableView) rootView.findViewById(R.id.loggerBigTable);
        editRequestLog = getEditRequestLogs();
        daysNeedsToSubmit = getSubmissionLogs();
        buttons.clear();
        // Fifteen buttons are collected by position, so position N is the button for N days back.
        buttons.add(0, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton0));
        buttons.add(1, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton1));
        buttons.add(2, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton2));
        buttons.add(3, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton3));
        buttons.add(4, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton4));
        buttons.add(5, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton5));
        buttons.add(6, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton6));
        buttons.add(7, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton7));
        buttons.add(8, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton8));
        buttons.add(9, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton9));
        buttons.add(10, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton10));
        buttons.add(11, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton11));
        buttons.add(12, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton12));
        buttons.add(13, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton13));
        buttons.add(14, (DayChoserToggleBtn) rootView.findViewById(R.id.toggleButton14));
        //hide all
        for (DayChoserToggleBtn btn : buttons)
            btn.setVisibility(View.GONE);
        configureDaySelectBtns();
        listAdapter.setShowDayCount(backDayCount);
        listAdapter.collapseOpenGrp();
        listAdapter.notifyDataSetChanged();
        thisActivity.invalidateActionBarMenu();
        updateTimersText();

        // Expanding a log group highlights that entry on the graph, and collapsing clears the
        // highlight.
        logListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                LogEntry ent = (LogEntry) listAdapter.getGroup(groupPosition);
                graphNew.setEntrySelected(ent);

            }
        });

        logListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                graphNew.setEntrySelected(null);
            }
        });

        setGraphSize();

        return rootView;
    }


    /**
     * Makes one button visible per day of the current cycle and rebuilds `buttonsArray` from
     * scratch. The count comes from `calculateTimers.getCycleLenDays()`. It is cut to the number
     * of days since hire plus one when the hire date falls inside the cycle.
     */
    private void configureDaySelectBtns() {
        for (DayChoserToggleBtn btn : buttons)
            btn.setVisibility(View.GONE);
        buttonsArray.clear();
        buttonList = (LinearLayout) rootView.findViewById(R.id.buttpnList);
        int lastUsed = -1;
        int cycleCnt = 0;
        License l = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
        // With no hire date, `lastUsed` stays -1 and the full cycle is shown. Otherwise it is the
        // number of days from the hire date to today.
        if (l.hiredOn() == null)
            lastUsed = -1;
        else lastUsed = Utils.daysAgoFromToday(l.hiredOn().getTime());
        cycleCnt = (int) this.calculateTimers.getCycleLenDays();

        buttonList2 = (LinearLayout) rootView.findViewById(R.id.buttpnListCa);
        if (PreferenceUtil.isCurrentCanadaRule())
            buttonList2.setVisibility(View.VISIBLE);
        else
            buttonList2.setVisibility(View.GONE);

        // For example, an 8-day cycle with a hire 3 days ago gives 4 buttons, from today back to 3
        // days. A hire today gives 0, which keeps the full cycle count.
        if (lastUsed > 0 && lastUsed < cycleCnt)
            cycleCnt = lastUsed + 1;
        for (int cnt = 0; cnt < cycleCnt; cnt++) {
            DayChoserToggleBtn btn = buttons.get(cnt);
            btn.setVisibility(View.VISIBLE);
            addButton(btn, cnt);
        }
    }

    /**
     * Fills the summary table from `calculateTimers`. The cycle balance is maximum cycle seconds
     * minus on-duty seconds in the cycle, floored at 0. For example, a maximum of 252000 and
     * 240000 on duty gives a balance of 12000 with the WRN colour.
     */
    public void updateTimersText() {
        //Start with cycle
        long timer = calculateTimers.getMaxCycleTimeSec();
        long balance = timer - calculateTimers.getTotalOnDutyInCycle();

        bigTableView.setTotalOnDutyCycle(calculateTimers.getTotalOnDutyInCycle());

        if (balance < 0) {
            balance = 0;
        }

        bigTableView.setBalanceDrivingCycle(balance, getColorEnum(calculateTimers.getTotalOnDutyInCycle(), timer));

        // Today's driving and on-duty-not-driving values are only valid after
        // `calculateDroveTodayTimers` has run.
        calculateTimers.calculateDroveTodayTimers();
        bigTableView.setTodayValues(calculateTimers.getTodayOnDutyNotDriving(), calculateTimers.getTodayDriving());

        CalculateTimers.DrivingValues drivingBalance = calculateTimers.getDrivingBalanceValues();
        // A negative shift balance is shown as 0. Its colour compares drive time with the maximum
        // drive time, not the balance.
        long shiftBalance = drivingBalance.balance >= 0 ? drivingBalance.balance : 0;
        bigTableView.setBalanceDrivingShift(shiftBalance, getColorEnum(drivingBalance.driveTime, drivingBalance.driveTimeMax));
        bigTableView.setTotalOnDutyShift(calculateTimers.getTotalOnDutyInShift());
        bigTableView.setTotalDrivingShift(calculateTimers.getTotalDriveInShift());

        bigTableView.setTotalDrivingCycle(calculateTimers.getTotalDrivingInCycle());
        bigTableView.setTotalOnDutyNotDrivingCycle(calculateTimers.getTotalOnDutyNonDrivingInCycle());
        bigTableView.setTotalOnDutyNotDrivingShift(calculateTimers.getTotalOnDutyNotDrivingInShift());

        String cycleStart = calculateTimers.getCycleStartText();
        bigTableView.setTimeStartedCycle(cycleStart);
        String shiftStart = calculateTimers.getShiftStartText();
        bigTableView.setTimeStartedShift(shiftStart);
        bigTableView.invalidate();
    }

    /**
     * ERR when the value reaches the maximum, WRN when less than 10% of the maximum is left, OK
     * otherwise. For example, 95 of 100 leaves 0.05, which gives WRN. A maximum of 0 with a
     * non-negative value returns ERR before any division.
     */
    public BigTableView.SumValueState getColorEnum(long value, long max) {
        if (value >= max)
            return BigTableView.SumValueState.ERR;
        else if (((float) (max - value) / (float) max) < 0.1)
            return BigTableView.SumValueState.WRN;
        else return BigTableView.SumValueState.OK;
    }

    /**
     * Labels a day button and wires it up. The first line is "today", "yesterday" or a short US
     * weekday name; the second is a "dd MMM" date in the preference time zone. Checked state
     * follows `backDayCount`, yellow text marks a pending edit request, and a red bottom line
     * marks a day still needing submission. Each button is appended to `buttonsArray`, and its
     * listener forwards to `checkBtn`.
     */
    public void addButton(DayChoserToggleBtn btn, final int cnt) {

        btn.setDayCount(cnt);
        Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_MONTH, cnt * -1);

        String btnText = "";
        if (cnt == 0)
            btnText = thisActivity.getString(R.string.today);
        else if (cnt == 1)
            btnText = thisActivity.getString(R.string.yesterday);
        else
            btnText = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        DateFormat dayForm = new SimpleDateFormat("dd MMM", Locale.US);
        dayForm.setTimeZone(PreferenceUtil.getTimeZone());
        btnText += "\n" + dayForm.format(c.getTime());

        btn.setTextOff(btnText);
        btn.setTextOn(btnText);
        if (cnt == backDayCount) {
            btn.setChecked(true);
        } else {
            btn.setChecked(false);
        }

        if (isHasEditRequest(cnt)) {
            btn.setTextColor(Color.YELLOW);
        }

        // The background is cleared first, so a button that is reconfigured drops a red line from
        // an earlier status.
        btn.setBackgroundDrawable(null);
        if ( daysNeedsToSubmit[cnt].isNeedSubmit )
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line_red));

        buttonsArray.add(btn);
        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                DayChoserToggleBtn b = (DayChoserToggleBtn) buttonView;
                checkBtn(b, isChecked);
            }
        });
    }

    /**
     * On a check it selects that button's day, restarts the timers from that day and refreshes the
     * table, graph, list and menu. The loop then enforces a single selection: cyan for the
     * selected button, light gray for the rest, yellow kept for days with edit requests. An
     * uncheck leaves `backDayCount` unchanged, so tapping the selected button again only makes the
     * loop re-check it.
     */
    private void checkBtn(DayChoserToggleBtn b, boolean isChecked) {
        if (isChecked) {
            backDayCount = b.getDayCount();
            if (isHasEditRequest(b.getDayCount())) {
                b.setTextColor(Color.YELLOW);
            } else {
                b.setTextColor(Color.CYAN);
            }

            // The start day must be set before `calculateTimers` runs, so the sums are counted
            // from the chosen day.
            calculateTimers.setStartBackDay(backDayCount);
            calculateTimers.calculateTimers(getDriverLogs(false));

            updateTimersText();
            bigTableView.invalidate();
            graphNew.setDaysBefor(backDayCount);
            listAdapter.setShowDayCount(backDayCount);
            listAdapter.collapseOpenGrp();
            listAdapter.notifyDataSetChanged();

            currentDayText = b.getText().toString();

            thisActivity.invalidateActionBarMenu();


        }
        //To make sure only one is selected
        for (DayChoserToggleBtn btn : buttonsArray) {
            if (btn.getDayCount() == backDayCount) {
                if (!btn.isChecked()) {
                    btn.setChecked(true);


                    if (isHasEditRequest(btn.getDayCount())) {
                        btn.setTextColor(Color.YELLOW);
                    } else {
                        btn.setTextColor(Color.CYAN);
                    }
                }
            } else if (btn.isChecked()) {
                btn.setChecked(false);


                if (isHasEditRequest(btn.getDayCount())) {
                    btn.setTextColor(Color.YELLOW);
                } else {
                    btn.setTextColor(Color.LTGRAY);
                }
            }
        }
    }

    /**
     * Plain alert whose OK button only closes it.
     */
    public void showAlert(String title, String message) {
        AlertDialog alsDlg = new AlertDialog.Builder(thisActivity).create();
        alsDlg.setTitle(title);
        alsDlg.setMessage(message);

        alsDlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alsDlg.setIcon(R.drawable.ic_launcher);
        alsDlg.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Serialize the current dropdown position.
        outState.putInt(STATE_SELECTED_NAVIGATION_DAY, backDayCount);
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    /**
     * Walks the driver logs in list order and returns the first non-deleted LOGIN entry that falls
     * before the end of the selected day. Before returning, it attaches the manifests found in
     * "Manifest:" comment entries seen on the way. It returns null when no logs are cached or no
     * such login exists.
     */
    @Override
    public LogEntry getLoginEntry() {
        if (getDriverLogs(false) == null)
            return null;
        Calendar startTime = Calendar.getInstance(PreferenceUtil.getTimeZone());
        startTime.setTime(new Date());
        if (backDayCount > 0)
            startTime.add(Calendar.DAY_OF_MONTH, backDayCount * -1);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        // Times are compared in epoch seconds, so each millisecond value is divided by 1000.
        long startTimeEpoch = startTime.getTimeInMillis() / 1000l;
        startTime.set(Calendar.HOUR_OF_DAY, 23);
        startTime.set(Calendar.MINUTE, 59);
        startTime.set(Calendar.SECOND, 59);
        startTime.set(Calendar.MILLISECOND, 999);
        // Adding 1 ms to 23:59:59.999 gives the next midnight, so any entry time from that
        // midnight on is beyond the selected day.
        long endTimeEpoch = (startTime.getTimeInMillis() + 1) / 1000l; //with 1 ms for 23:59:[59][0-999]
        HashMap<String, String> manifestList = new HashMap<String, String>();

        for (LogEntry l : getDriverLogs(false)) {
            if (l.isDeleted())
                continue;
            long time = l.getTime() / 1000l;
            //end to the end of the set day
            if (time >= endTimeEpoch)
                continue;
            if (l.getEntryType().id() == LogEntry.LogEntryType.COMMENT.id() && l.getOtherInfo().startsWith("Manifest:")) {
                // Nine is the length of "Manifest:", so the rest is the manifest text. Keying the
                // map by that text stores each manifest once.
                String manifest = l.getOtherInfo().substring(9);
                if (manifest != null && manifest.length() > 0)
                    manifestList.put(manifest, manifest);

            }
            if (l.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id()) {
                l.setManifestList(manifestList);
                return l;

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
     * Reloads the logs, refetches edit requests and replaces the calculator for the current
     * country rule. Submission flags are then refetched and the buttons, table and graph rebuilt.
     */
    void refresh() {
        reloadData();
        editRequestLog = getEditRequestLogs();
        //force =true
        this.setCalculateTimersByCountryRule(true);
        listAdapter.notifyDataSetChanged();
        daysNeedsToSubmit = getSubmissionLogs();
        configureDaySelectBtns();
        updateTimersText();
        graphNew.invalidate();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (thisActivity != null) {
            thisActivity.setCaption(getResources().getString(R.string.cycle_report));
        }
        // Listens for recalculate broadcasts only while the screen is resumed.
        ruleChangeReceiver.register(new IntentFilter("com.calvirix.driverlog.action_recalculate"));
        // Clamps the restored day to the visible buttons. For example, a saved 10 with 8 buttons
        // becomes 7. The button is then checked so the rest of the screen matches it.
        if (backDayCount >= buttonsArray.size())
            backDayCount = buttonsArray.size() - 1;
        checkBtn(buttonsArray.get(backDayCount), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ruleChangeReceiver.unRegister();
    }

    /**
     * Shows a progress dialog that cannot be cancelled and starts two threads. The worker reruns
     * violation and reset-cycle calculation from `from` until now. The watcher checks every second
     * and dismisses the dialog when the worker is done or after 60 seconds.
     */
    @Override
    public void reCalculateViolation(final long from) {


        recalculateViolationProgressDialog =
            ProgressDialog.show(
                thisActivity,
                thisActivity.getString(R.string.recalculate_violation_title),
                thisActivity.getString(R.string.recalculate_violation_message));
        recalculateViolationProgressDialog.setCancelable(false);
        Logger.i("ReCalculate", "Dialog start showing");
        recalculateViolationProgressDialogStartTime = System.currentTimeMillis();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // The watcher also stops as soon as the dialog is no longer showing.
                    if (recalculateViolationProgressDialog != null && recalculateViolationProgressDialog.isShowing()) {
                        // Both flags must be true. The worker sets running at its start and done
                        // at its end, and the watcher resets both after dismissing.
                        if (isRecalculateViolationRunning && isRecalculateViolationRunningDone) {
                            Logger.i("ReCalculate", "Dismiss Dialog due re calculate done.");
                            recalculateViolationProgressDialog.dismiss();
                            isRecalculateViolationRunning = false;
                            isRecalculateViolationRunningDone = false;
                            break;
                        } else if (System.currentTimeMillis() - recalculateViolationProgressDialogStartTime > 1000 * 60) {
                            Logger.i("ReCalculate", "Dismiss Dialog due timeout.");
                            recalculateViolationProgressDialog.dismiss();
                            isRecalculateViolationRunning = false;
                            isRecalculateViolationRunningDone = false;
                            break;
                        }
                    } else {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();


        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.i("ReCalculate", "Start From:" + from);
                isRecalculateViolationRunning = true;
                isRecalculateViolationRunningDone = false;
                Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
                calendar.setTimeInMillis(from);
                Date startTime = calendar.getTime();
                calendar.setTimeInMillis(System.currentTimeMillis());
                Date endTime = calendar.getTime();
                // The logs are reloaded before the calculators run so they see current entries,
                // and reloaded again after the sync so the cache holds what the calculators wrote.
                getDriverLogs(true);
                Logger.i("ReCalculate", "Violation start");
                ViolationCalculator.recalculateViolation(thisActivity, getDriverLogs(false), getCurrentDriverId(), startTime, endTime);
                Logger.i("ReCalculate", "Reset Cycle start");
                // The reset-cycle pass is told whether the Canada rule is enabled, and covers the
                // same range as the violation pass.
                ResetCycleCalculator.recalculateResetCycle(thisActivity, getDriverLogs(false), getCurrentDriverId(),
                    startTime, endTime, PreferenceUtil.isCanadaRuleEnabled());
                Logger.i("ReCalculate", "Reset Cycle end");
                new SyncServerData(thisActivity, getCurrentDriverId()).action(null);
                getDriverLogs(true);
                isRecalculateViolationRunningDone = true;
                Logger.i("ReCalculate", "End");
            }
        }).start();
    }
}
