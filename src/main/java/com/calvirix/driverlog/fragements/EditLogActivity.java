/*
 * Edits one driver-log entry and the entry stored as its neighbour (entryPrev), shown as start and
 * end times, on a screen that reads as a Fragment. onCreateView needs editItems to be set
 * beforehand; it fills the city, state, odometer, duty-type and reason controls from
 * editItems.entry and hands the entry set to the graph. Each click changes two things: the working
 * copy in editItems and the graph's own copy, which is found by original time, and then everything
 * is redrawn. Save validates the fields, builds the reason text and, under the Canada rule, may
 * first mark later cycle switches inactive. doChanges then records the edits, reloads, broadcasts
 * a recalculate action and closes the screen.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.dateTimePicker.BoundDateTimePickerDialog;
import com.calvirix.driverlog.edit.GraphViewEdit;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StatesMap;
import com.calvirix.driverlog.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Handles every button click itself; onClick dispatches by view id, and after any click it always
 * redraws the graph and refreshes the time labels and the duty highlight.
 */
public class EditLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

    /**
     * Action name that onTimeUpdate listens for between onResume and onPause; each such broadcast
     * only rewrites the start and end button labels.
     */
    public static final String TIME_UPDATE_ACTION = "time_update_action";
    /**
     * Must be assigned before onCreateView, which dereferences editItems.entry at once. entry is
     * the working copy that clicks and save modify, while entrySource and prevSource are what
     * doChanges passes on as the records being edited.
     */
    public WLIBaseLogActivity.EditItems editItems;
    Button btnSetStart, btnSetEnd;
    Button btnOffDuty, btnOnDuty, btnSp, btnDriving;
    Button btnCancel, btnSave;
    public TextView txtTime;
    GraphViewEdit graph;
    ArrayAdapter<CharSequence> adapter;
    View jobTypeRegion;
    /**
     * Time of the day shown in the header, copied from the entry by setHeadTimeText;
     * setButtonsText compares each label time with it to decide whether the date must be printed.
     */
    private long currentDayTime = 0L;
    /**
     * Entry time captured when the view is built, before any edit, so doChanges can start the
     * violation recalculation from the earlier of the old and new times.
     */
    long eventTime;
    EditText odometer_field;
    EditText city_field;
    AutoCompleteTextView state_field;
    EditText comment_field;
    public Spinner jobTypeSpinner;
    BoundDateTimePickerDialog dateTimedlg;
    /**
     * Stays false until save, cancel or backWasPressed set it just before calling onBackPressed;
     * processBackWasPressed returns its negation, so the back press is intercepted only until
     * then.
     */
    boolean allowBack;
    public TextView preSpinText;

    @Override
    public boolean isSubmitEnabled() {
        return false;
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    @Override
    public void submitNow() {

    }

    /**
     * Optional; when it is null, doChanges saves without asking it to recalculate violations.
     */
    public WLIBaseLogActivity baseLogActivity;

    String driverId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inherited flag, set right after the base onCreate so the base class knows this instance
        // is the edit screen.
        isEditActivity = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call must come first: rootView and graphNew are inherited fields that
        // everything below reads.
        super.onCreateView(inflater, container, savedInstanceState);
        btnSetStart = rootView.findViewById(R.id.btnStartTime);
        btnSetEnd = rootView.findViewById(R.id.btnEndTiem);
        eventTime = editItems.entry.getTime();
        // With no neighbour entry there is no end time to edit, so its button is hidden;
        // setButtonsText also skips the end label in that case.
        if (editItems.entryPrev == null)
            btnSetEnd.setVisibility(View.GONE);
        odometer_field = rootView.findViewById(R.id.etOdometer);
        city_field = rootView.findViewById(R.id.etCity);
        state_field = rootView.findViewById(R.id.etState);
        comment_field = rootView.findViewById(R.id.etComment);
        Utils.setStatesFiledAutoComplete(state_field);
        txtTime = rootView.findViewById(R.id.txtTime);
        jobTypeRegion = rootView.findViewById(R.id.jobTypeRegion);
        preSpinText = rootView.findViewById(R.id.preSpinText);
        jobTypeSpinner = (Spinner) rootView.findViewById(R.id.jobTypeSpinner);
        btnSave = rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);


        btnOffDuty = rootView.findViewById(R.id.btnOffDuty);
        btnOnDuty = rootView.findViewById(R.id.btnOnDuty);
        btnSp = rootView.findViewById(R.id.btnSP);
        btnDriving = rootView.findViewById(R.id.btnDriving);


        btnSetStart.setOnClickListener(this);
        btnSetEnd.setOnClickListener(this);
        btnOffDuty.setOnClickListener(this);
        btnOnDuty.setOnClickListener(this);
        btnSp.setOnClickListener(this);
        btnDriving.setOnClickListener(this);
        // graph and graphNew are the same object; the cast to GraphViewEdit throws if the layout
        // supplies a graph of another class, and graph is the reference used for getLogEntry
        // lookups.
        graphNew.setDaysBefor(editItems.getDaysBack());
        graphNew.setEditItems(editItems);
        graph = (GraphViewEdit) graphNew;

        // An odometer of zero or less leaves the field empty, so the user sees the hint rather
        // than a 0.
        if (editItems.entry.getOdometer() > 0)
            odometer_field.setText(Utils.odometerToString(editItems.entry.getOdometer()));

        if (!Utils.isNullOrEmpty(editItems.entry.getCity()))
            city_field.setText(editItems.entry.getCity());

        if (!Utils.isNullOrEmpty(editItems.entry.getState()))
            state_field.setText(editItems.entry.getState());

        // Must run before setButtonsText, because it sets currentDayTime, which the labels use for
        // their same-day check.
        setHeadTimeText();
        setSpinnerJobType(thisActivity, editItems.entry.getEntryType(), editItems.entry.getReason());


        setButtonsText();
        setDutyButtons();

        return rootView;
    }

    void setHeadTimeText() {
        // Formats in the preference time zone: the header shows "Today" when the entry falls on
        // the current day there, otherwise the weekday, month abbreviation and day of month in the
        // default locale.
        currentDayTime = editItems.entry.getTime();
        if (Utils.isToday(currentDayTime, PreferenceUtil.getTimeZone()))
        {
            txtTime.setText("Today");
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E MMM dd");
            simpleDateFormat.setTimeZone(PreferenceUtil.getTimeZone());
            txtTime.setText(simpleDateFormat.format(currentDayTime));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume disabled and unregisters the time receiver, so broadcasts are no
        // longer handled while paused.
        thisActivity.setSideMenuEnable(true);
        thisActivity.enableActionBarMenu(true);
        onTimeUpdate.unRegister();
        thisActivity.hideKeyboard();

    }

    /**
     * Clears all four duty buttons and then highlights the one matching the entry type. Sleeper
     * berth reuses the off-duty drawable, and types with no button, such as adverse driving, leave
     * all four unselected.
     */
    void setDutyButtons() {
        btnOnDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.duty_unselected));
        btnOffDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.duty_unselected));
        btnDriving.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.duty_unselected));
        btnSp.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.duty_unselected));

        switch (editItems.entry.getEntryType()) {
            case STATE_ON_DUTY:
                btnOnDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.onduty_selected));
                break;
            case STATE_OFF_DUTY:
                btnOffDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.offduty_selected));
                break;
            case STATE_SLEEP_BERTH:
                btnSp.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.offduty_selected));
                break;
            case STATE_DRIVING:
                btnDriving.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.driving_selected));
                break;
        }
    }

    /**
     * Builds "start label + time" and, if a neighbour exists, "end label + time". A time on the
     * same day as currentDayTime shows only HH:mm, and any other day adds month and day, e.g. "MMM
     * dd HH:mm". The time zone set once below stays on the formatter when the end label changes
     * its pattern.
     */
    void setButtonsText() {
        SimpleDateFormat simpleDateFormat;
        String timeSelect;
        simpleDateFormat = new SimpleDateFormat("HH:mm");

        if (Utils.isSameDay(editItems.entry.getTime(), currentDayTime, PreferenceUtil.getTimeZone())) {
            simpleDateFormat.applyPattern("HH:mm");
        } else {
            simpleDateFormat.applyPattern("MMM dd HH:mm");
        }

        simpleDateFormat.setTimeZone(PreferenceUtil.getTimeZone());
        timeSelect = String.format("%s %s", thisActivity.getString(R.string.start_time), simpleDateFormat.format(editItems.entry.getTime()));

        btnSetStart.setText(timeSelect);

        if (editItems.entryPrev != null) {
            if (Utils.isSameDay(editItems.entryPrev.getTime(), currentDayTime, PreferenceUtil.getTimeZone())) {
                simpleDateFormat.applyPattern("HH:mm");
            } else {
                simpleDateFormat.applyPattern("MMM dd HH:mm");
            }


            timeSelect = String.format("%s %s", thisActivity.getString(R.string.end_time), simpleDateFormat.format(editItems.entryPrev.getTime()));

            btnSetEnd.setText(timeSelect);
        }

    }

    /**
     * Lets other screens refresh the time labels while this one is visible; it is registered in
     * onResume and unregistered in onPause.
     */
    BroadcastReceiverBase onTimeUpdate = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setButtonsText();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        thisActivity.setSideMenuEnable(false);
        thisActivity.enableActionBarMenu(false);
        // The graph is resized to the screen width before the invalidate, so the redraw uses the
        // new layout.
        setGraphSize();
        graphNew.invalidate();
        if (thisActivity != null) {
            thisActivity.setCaption(getResources().getString(R.string.entry_edit));
        }
        onTimeUpdate.register(TIME_UPDATE_ACTION);
    }

    @Override
    public void showDeletedEntriesChanges() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnStartTime) {
            final LogEntry editedEntry = this.editItems.entry;
            // Asks the log list for the time bounds within which the edited entry may move,
            // without taking it out of the list.
            MinMaxTime minMaxTime = MinMaxTime.calculateMaxMinTime(getDriverLogs(false), editedEntry, WLIBaseLogActivity.InsertType.EDIT);
            long minTime = minMaxTime.minTime;
            long maxTime = minMaxTime.maxTime;

            dateTimedlg = new BoundDateTimePickerDialog(thisActivity, 1);
            Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
            cal.setTimeInMillis(editedEntry != null ? editedEntry.getTime() : maxTime - 1);
            Calendar cMin = Calendar.getInstance(PreferenceUtil.getTimeZone());
            // The bounds are widened so the starting value always lies inside them: with a current
            // time of 1000, a minTime of 1000 gives cMin 999, and a maxTime of 900 gives cMax
            // 1001; otherwise the computed bounds are used as they are.
            if (minTime >= cal.getTimeInMillis())
                cMin.setTimeInMillis(cal.getTimeInMillis() - 1);
            else
                cMin.setTimeInMillis(minTime);
            Calendar cMax = Calendar.getInstance(PreferenceUtil.getTimeZone());
            if (maxTime <= cal.getTimeInMillis())
                cMax.setTimeInMillis(cal.getTimeInMillis() + 1);
            else
                cMax.setTimeInMillis(maxTime);

            String title = this.editItems.entryType.lowerString() + " " + thisActivity.getString(R.string.start) + ": ";
            minMaxTime.cMin = cMin;
            minMaxTime.cMax = cMax;
            dateTimedlg.setDateTime(cal, minMaxTime, title, null);

            dateTimedlg.next = editItems.entryPrev;
            dateTimedlg.forStart = true;

            dateTimedlg.setOnButtonClickListener(new BoundDateTimePickerDialog.OnButtonClickListener() {
                @Override
                public void OnClick(BoundDateTimePickerDialog dialog) {
                    if (!dialog.isCanceled()) {
                        // The graph keeps its own copies of the entries, so the match is made by
                        // original time, which stays the same after setTime. Both the working
                        // entry and the graph copy are updated so that they stay in step; if no
                        // copy matches, only the redraw and labels run.
                        final LogEntry logEntry = graph.getLogEntry(editedEntry.getOrigTime());
                        if (logEntry != null) {
                            editedEntry.setTime(dialog.getDate().getTime());
                            logEntry.setTime(dialog.getDate().getTime());

                            // The day offset is recomputed from the moved entry, so the graph
                            // shows the day the start time now falls on.
                            graphNew.setDaysBefor(getDaysBack(logEntry));
                            graphNew.setEditItems(editItems);
                        }
                        graphNew.invalidate();
                        setButtonsText();
                        setHeadTimeText();
                    }
                }

            });
            dateTimedlg.show();
        } else if (v.getId() == R.id.btnEndTiem) {
            // The end time is the neighbour entry's time, so this branch moves entryPrev, using
            // the same bounds and clamping as the start branch.
            final LogEntry editedEntry = this.editItems.entryPrev;
            MinMaxTime minMaxTime = MinMaxTime.calculateMaxMinTime(getDriverLogs(false), editedEntry, WLIBaseLogActivity.InsertType.EDIT);
            long minTime = minMaxTime.minTime;
            long maxTime = minMaxTime.maxTime;

            dateTimedlg = new BoundDateTimePickerDialog(thisActivity, 1);
            Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
            cal.setTimeInMillis(editedEntry != null ? editedEntry.getTime() : maxTime - 1);
            Calendar cMin = Calendar.getInstance(PreferenceUtil.getTimeZone());
            if (minTime >= cal.getTimeInMillis())
                cMin.setTimeInMillis(cal.getTimeInMillis() - 1);
            else
                cMin.setTimeInMillis(minTime);
            Calendar cMax = Calendar.getInstance(PreferenceUtil.getTimeZone());
            if (maxTime <= cal.getTimeInMillis())
                cMax.setTimeInMillis(cal.getTimeInMillis() + 1);
            else
                cMax.setTimeInMillis(maxTime);

            String title = this.editItems.entryType.lowerString() + " " + thisActivity.getString(R.string.end) + ": ";
            minMaxTime.cMin = cMin;
            minMaxTime.cMax = cMax;
            // The dialog is given the edited entry as current, while the title still uses the
            // edited entry's type with the end label.
            dateTimedlg.current = editItems.entry;
            dateTimedlg.setDateTime(cal, minMaxTime, title, null);
            dateTimedlg.setOnButtonClickListener(new BoundDateTimePickerDialog.OnButtonClickListener() {
                @Override
                public void OnClick(BoundDateTimePickerDialog dialog) {
                    if (!dialog.isCanceled()) {
                        final LogEntry logEntry = graph.getLogEntry(editedEntry.getOrigTime());

                        if (logEntry != null) {
                            editedEntry.setTime(dialog.getDate().getTime());
                            logEntry.setTime(dialog.getDate().getTime());
                            // Unlike the start branch, the day offset is left unchanged, so the
                            // graph keeps showing its current days.
                            graphNew.setEditItems(editItems);
                        }
                        graphNew.invalidate();

                        setButtonsText();
                        setHeadTimeText();
                    }
                }

            });
            dateTimedlg.show();
        } else if (v.getId() == R.id.btnOffDuty) {
            // Each duty button sets the type on the working entry and on the graph copy, then
            // reloads the reason spinner for the new type and reselects the copy's saved reason if
            // it appears in the new list.
            this.editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
            LogEntry e = this.graph.getLogEntry(editItems.entry.getOrigTime());
            if (e != null) {
                e.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
                setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_OFF_DUTY, e.getReason());
            }

        } else if (v.getId() == R.id.btnOnDuty) {
            this.editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
            LogEntry e = this.graph.getLogEntry(editItems.entry.getOrigTime());
            if (e != null) {
                e.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
                setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_ON_DUTY, e.getReason());
            }
        } else if (v.getId() == R.id.btnSP) {
            this.editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_SLEEP_BERTH);
            LogEntry e = this.graph.getLogEntry(editItems.entry.getOrigTime());
            if (e != null) {
                e.setEntryType(LogEntry.LogEntryType.STATE_SLEEP_BERTH);
                setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_SLEEP_BERTH, e.getReason());
            }

        } else if (v.getId() == R.id.btnDriving) {
            this.editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
            LogEntry e = this.graph.getLogEntry(editItems.entry.getOrigTime());
            if (e != null) {
                e.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
                setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_DRIVING, e.getReason());
            }
        } else if (v.getId() == R.id.btnSave) {
            onSaveClicked();
        } else if (v.getId() == R.id.btnCancel) {
            // Cancel discards the edits by reloading and broadcasts the recalculate action.
            // allowBack is set before onBackPressed so that the press closes the screen instead of
            // being intercepted.
            reloadDatabase();
            allowBack = true;
            thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
            thisActivity.onBackPressed();
        }

        // This also runs after save and cancel, once onBackPressed has already been called.
        graphNew.invalidate();
        graph.invalidate();

        setButtonsText();
        setDutyButtons();
    }


    /**
     * Truncates the entry time to midnight in the device default zone (not the preference zone
     * used elsewhere) and counts the whole days from that midnight to now, using integer division.
     * Example: an entry at 15:00 yesterday checked at 10:00 today is 34 hours after that midnight,
     * so the result is 1; an entry from today gives 0.
     */
    public int getDaysBack(LogEntry e) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(e.getTime());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        long diff = System.currentTimeMillis() - calendar.getTimeInMillis();
        return (int) (diff / 1000 / 60 / 60 / 24);
    }

    /**
     * Filled by onSaveClicked and read by doChanges, so doChanges is only valid after a save pass
     * has set them.
     */
    String otherInfo = "";
    double odometer = 0;
    String driverCommentText = "", city = "", state = "";

    void onSaveClicked() {
        // Checks run in order (city, state, state format, comment, reason); the first failure
        // shows an error and returns, so nothing is written.
        this.city = city_field.getText().toString();
        this.state = state_field.getText().toString();
        if (city == null || city.length() == 0) {
            city_field.setError("City entry must be set");
            return;
        }
        if (state == null || state.length() == 0) {
            state_field.setError("State entry must be set");
            return;
        }
        // formatState yields an empty value for input it does not accept; the field is then
        // cleared, otherwise it is replaced by the normalised state.
        String formatedState = StatesMap.formatState(state);
        if (Utils.isNullOrEmpty(formatedState)) {
            state_field.setText("");
            state_field.setError(thisActivity.getString(R.string.state_invalid_state));
            return;
        } else {
            state = formatedState;
            state_field.setText(state);
        }
        driverCommentText = "";
        driverCommentText = comment_field.getText().toString();
        // The comment is required only when the AOBRD-only preference is off, and its length must
        // be between 4 and 60 inclusive: 3 characters are rejected, 4 and 60 are accepted, 61 is
        // rejected.
        if (!PreferenceUtil.isAOBRDOnly() && ((driverCommentText.length() < 4) || (driverCommentText.length() > 60))) {
            comment_field.setError("Your comment must be between 4 and 60 characters");
            try {
                comment_field.requestFocus();
            } catch (Exception e) {
            }
            return;
        }
        odometer = Utils.odometerFromString(odometer_field.getText().toString());
        int pos = jobTypeSpinner.getSelectedItemPosition();
        otherInfo = "";
        // Only off-duty and adverse-driving entries require a reason. On-duty shows the spinner
        // and saves a reason only when one is selected.
        if (this.editItems.entry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY ||
                this.editItems.entry.getEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
            // the first spinner item is the prompt, not a reason
            if (pos == 0) {
                // At position 0 the selected item is the prompt text, so the alert reads "Please "
                // followed by that prompt.
                showAlert(thisActivity, "Value Missing", "Please " + jobTypeSpinner.getSelectedItem().toString(), null, null);
                jobTypeSpinner.setFocusable(true);
                jobTypeSpinner.setFocusableInTouchMode(true);
                try {
                    jobTypeSpinner.requestFocus();
                } catch (Exception e) {
                }
                return;
            }
            jobTypeSpinner.getAdapter().getCount();
            if (pos > 0)
                otherInfo = "Reason:" + jobTypeSpinner.getSelectedItem().toString();
        } else if (this.editItems.entry.getEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY && pos > 0) {
            otherInfo = "Reason:" + jobTypeSpinner.getSelectedItem().toString();
        }
        // These values are written into the working entry so that editItems.isEntryChanged can
        // detect the edit in doChanges.
        this.editItems.entry.setCity(city);
        this.editItems.entry.setState(state);
        this.editItems.entry.setOdometer(odometer);
        this.editItems.entry.setOtherInfo(otherInfo);
        this.editItems.entry.setDriverComment(driverCommentText);

        // isCycleChangedFrom gives a cutoff time, and zero means no cut. The walk skips deleted
        // and on-duty entries and looks for a switch-to-cycle entry at or after the cutoff. If one
        // exists, the user must confirm; Yes removes them and saves, while No does nothing, so the
        // screen stays open unsaved.
        if (PreferenceUtil.isCanadaRuleEnabled()) {
            long clearSwitchCycleFrom = editItems.isCycleChangedFrom(false);
            // logs are walked newest first; stop once entries are older than the changed cycle
            boolean hasCycleChanges = false;
            for (LogEntry logEntry : getDriverLogs(false)) {
                if (logEntry.isDeleted() || logEntry.isOnDutyState())
                    continue;
                if (logEntry.getTime() >= clearSwitchCycleFrom) {
                    if (logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1 || logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2) {
                        hasCycleChanges = true;
                        break;
                    }
                } else
                    break;
            }
            if (clearSwitchCycleFrom > 0 && hasCycleChanges)
                thisActivity.showAlertDialogCustomMessage(thisActivity.getString(R.string.notice), thisActivity.getString(R.string.delete_switch_cycle_message), "",
                        thisActivity.getString(R.string.yes), new Runnable() {
                            @Override
                            public void run() {
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unlike the first pass, this one does not stop at the
                                        // first match: it marks every qualifying cycle switch
                                        // newer than the cutoff inactive before saving.
                                        for (LogEntry logEntry : getDriverLogs(false)) {
                                            if (logEntry.isDeleted() || logEntry.isOnDutyState())
                                                continue;
                                            if (logEntry.getTime() >= clearSwitchCycleFrom) {
                                                if (logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1 || logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2)
                                                    markEntryAsInActive(logEntry);
                                            } else
                                                break;
                                        }
                                        doChanges();
                                    }
                                });
                            }
                        }, thisActivity.getString(R.string.no), new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
            else {
                doChanges();
            }
        } else {
            doChanges();
        }
    }

    /**
     * Records up to two edits: the entry, with the form values and its source type synced, and the
     * neighbour, with its own values but this form's driver comment and the entry's driver id. It
     * then reloads, broadcasts recalculation and closes; violations are recalculated only if
     * something changed.
     */
    void doChanges() {
        boolean hasChanges = false;
        if (this.editItems.isEntryChanged()) {
            this.editItems.entrySource.setEntryType(editItems.entry.getEntryType());
            hasChanges = true;
            thisActivity.addEditListLogEntry(this.editItems.entrySource.getDriverID(),
                    this.editItems.entrySource,
                    this.editItems.entry.getEntryType(),
                    this.otherInfo,
                    this.city,
                    this.state,
                    this.editItems.entry.getTime(),
                    this.odometer, driverCommentText);

        }
        if (this.editItems.isEntryPrevChanged()) {
            hasChanges = true;
            thisActivity.addEditListLogEntry(this.editItems.entrySource.getDriverID(),
                    this.editItems.prevSource,
                    this.editItems.entryPrev.getEntryType(),
                    this.editItems.entryPrev.getOtherInfo(),
                    this.editItems.entryPrev.getCity(),
                    this.editItems.entryPrev.getState(),
                    this.editItems.entryPrev.getTime(),
                    this.editItems.entryPrev.getOdometer(),
                    driverCommentText);
        }
        reloadDatabase();
        allowBack = true;
        thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
        if (hasChanges) {

            if (baseLogActivity != null)
                baseLogActivity.reCalculateViolation(Math.min(eventTime, editItems.entry.getTime()));
        }
        thisActivity.onBackPressed();
    }

    @Override
    void setGraphSize() {
        final Activity context = getActivity();

        final Display defaultDisplay = context.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        defaultDisplay.getSize(size);

        int width = size.x;
        ViewGroup.LayoutParams layoutParams = graphNew.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width / 4;
        graphNew.setLayoutParams(layoutParams);
    }

    /**
     * Chooses the reason list by type: on duty, adverse driving, or off duty, which uses a
     * separate list when the calculator rules are US_TX_OIL. Any other type hides the reason
     * region and keeps the previous adapter. A saved reason is reselected only when it matches an
     * item's text.
     */
    void setSpinnerJobType(Activity activity, LogEntry.LogEntryType type, String reason) {
        boolean setOldReason = false;
        if (type.id() == LogEntry.LogEntryType.STATE_ON_DUTY.id()) {
            adapter = ArrayAdapter.createFromResource(activity, R.array.on_duty_reasons_list, R.layout.state_spinner_text);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            preSpinText.setText(thisActivity.getString(R.string.on_duty_job));
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);
            setOldReason = true;
        } else if (type.id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
            adapter = ArrayAdapter.createFromResource(activity, R.array.adverse_driving_reasons_list, R.layout.state_spinner_text);
            preSpinText.setText(thisActivity.getString(R.string.adverse_driving_reason));
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);
            setOldReason = true;
        } else if (type.id() == LogEntry.LogEntryType.STATE_OFF_DUTY.id()) {
            adapter = ArrayAdapter.createFromResource(activity, DriverLogApplication.getApp().getCalculateTimers().getCalculateRules() == CalculateTimers.CalculateRules.US_TX_OIL ? R.array.off_duty_reasons_list_tx_oil : R.array.off_duty_reasons_list, R.layout.state_spinner_text);
            preSpinText.setText(thisActivity.getString(R.string.off_duty_reason));
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);
            setOldReason = true;
        } else {
            jobTypeRegion.setVisibility(View.GONE);
        }
        if (setOldReason)
            if (!Utils.isNullOrEmpty(reason))
                jobTypeSpinner.setSelection(adapter.getPosition(reason));
    }

    @Override
    public boolean processBackWasPressed() {
        return !allowBack;
    }

    /**
     * A back press without saving throws the edits away: it reloads, gives the graph fresh logs,
     * broadcasts recalculation and then lets the real back navigation go through.
     */
    @Override
    public void backWasPressed() {
        reloadDatabase();
        graph.setDriverLogs(getDriverLogs(false));
        graphNew.setDriverLogs(getDriverLogs(false));

        graphNew.invalidate();
        graph.invalidate();
        thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
        allowBack = true;
        thisActivity.onBackPressed();
    }

    @Override
    public int getBackDayCount() {
        return 5;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_edit_log;
    }

    @Override
    protected void setGraphData() {
        if (graphNew != null) {
            graphNew.setDriverLogsSrc(driverLogsSrc);
            graphNew.setDriverLogs(getDriverLogs(false));
            graphNew.setCalculator(calculateTimers);
        }
    }
}
