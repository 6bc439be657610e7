/*
 * Runs the additional-hours log screen for one chosen day, where the driver adds, edits and
 * deletes duty-state entries in memory, then certifies and saves them with a PIN. After the option
 * dialog at creation, setAfterSelected parses the day and primes the list adapter, timers and
 * graph. The Add button computes newEventTime and goes through openStateSelection,
 * StateItem.stateItemAction and showNewStateInfoDialog, which validates input, appends an entry
 * and calls reloadData to resort and recalculate. Entries stay in driverLogs until
 * showSubmitMessage appends a SUBMIT entry and saveAllChanges writes them all to the database,
 * plus a summary entry when option 2 was chosen. newEventTime, selectHour, selectMinute,
 * backTimeSet and currentDialog are shared by the dialogs and their listeners, and each new dialog
 * overwrites currentDialog.
 */
package com.calvirix.driverlog.fragements;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calvirix.driverlog.AdditionalHoursExtraData;
import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calendar.MyCalendarView;
import com.calvirix.driverlog.dateTimePicker.BoundTimePickerDialog;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Lang;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StatesMap;
import com.calvirix.driverlog.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AdditionalHoursLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    /**
     * Starts false. processBackWasPressed returns its negation, and every exit path in this class
     * (option-dialog Cancel, the Cancel button, a successful submit, backWasPressed) sets it to
     * true right before calling thisActivity.onBackPressed().
     */
    private boolean allowBack;
    TextView driverIDField, odometerField, cityField, stateField;
    /**
     * Selected day as a yyyy-MM-dd string taken from the ARG_SELECTED_DATE argument;
     * setAfterSelected parses it in the preference time zone into currentDate.
     */
    String date;
    /**
     * Passed to CalculateTimers.daysBetween as its third argument when setAfterSelected computes
     * backDaysToShow.
     */
    public static final int MAX_BACK_DAYS = 180;
    /**
     * Assigned in reloadData from getDriverLogs(true); saveAllChanges reads both its first element
     * and its second-to-last element.
     */
    List<LogEntry> logEntries;
    /**
     * Replaced by the selected date string whenever setCalBtnText labels the calendar button.
     */
    String currentDayText = "Today";
    /**
     * Found in onCreateView; Add, Save and Cancel all route to this class's onClick.
     */
    Button btnAddEntry, btnSave, btnCancel, calendarOpenBtn;
    MyCalendarView calendarDialog;
    Location currentLocation;
    String lastCity, lastCountry, lastState;
    /**
     * Timestamp proposed for the next new entry. The Add button sets it from getNextTime, and
     * showNewStateInfoDialog reads it both for the picker's starting time and as the time that is
     * saved.
     */
    long newEventTime;
    /**
     * Hour and minute currently chosen in the open state dialog's time picker; each dialog resets
     * them to its own base time when it opens.
     */
    int selectHour, selectMinute;
    /**
     * When true, the saved time uses selectHour and selectMinute instead of the dialog's base
     * time; it also decides whether the on-duty reason checks run on OK.
     */
    boolean backTimeSet;
    public AdditionalHoursLogActivity() {
        // Sets the inherited flag at construction, so it is already true when onCreate runs.
        isAdditionalHoursLogActivity = true;
    }

    /**
     * Hides the header row; the null check covers calls that arrive before onCreateView has looked
     * the header up.
     */
    @Override
    public void swipeUp() {
        if(header!=null)
        header.setVisibility(View.GONE);
    }

    /**
     * Shows the header row again, with the same null guard as swipeUp.
     */
    @Override
    public void swipeDown() {
        if(header!=null)
            header.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the day string from the arguments, so the fragment must be created with a bundle
     * holding ARG_SELECTED_DATE. It then opens the option dialog in its first-time form, which
     * includes a Cancel button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forceReplaceCalculator = true;
        date = getArguments().getString(ARG_SELECTED_DATE);
        showSelectOptionMessage(true);
    }
    /**
     * Stays 0 until the driver taps an option; saveAllChanges adds the summary entry only when it
     * is 2.
     */
    int optionSelected;
    /**
     * Shows which option is active. Tapping it reopens the option dialog without the Cancel
     * button, so the driver can switch options but not leave from there.
     */
    TextView tvOptionSelected;
    /**
     * Shows a dialog that cannot be cancelled and forces a choice: the neutral button selects
     * option 1 and the positive button selects option 2. Both handlers update optionSelected and
     * write the label. Only when isFirstTime is true is a Cancel button added, and it leaves the
     * screen.
     */
    public void showSelectOptionMessage(final boolean isFirstTime){
        String message = thisActivity.getString(R.string.additional_hours_select_option_message);
        AlertDialog dialog = new AlertDialog.Builder(thisActivity).setCancelable(false).create();

        dialog.setTitle(thisActivity.getString(R.string.additional_hours));
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, thisActivity.getString(R.string.option_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // tvOptionSelected is assigned in onCreateView; this handler writes to it as soon
                // as the button is tapped.
                optionSelected = 1;
                tvOptionSelected.setText(optionSelected == 1?"Option 1 Selected":"Option 2 Selected");
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, thisActivity.getString(R.string.option_2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                optionSelected = 2;
                tvOptionSelected.setText(optionSelected == 1?"Option 1 Selected":"Option 2 Selected");
            }
        });
        if(isFirstTime)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, thisActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before onBackPressed so that processBackWasPressed returns false for
                    // this back press.
                    allowBack = true;
                    thisActivity.onBackPressed();
                }
            });
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.show();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setGraphSize();

        orientationFix();
    }

    /**
     * Informational dialog whose OK button moves focus back to theView, so after a validation
     * message the driver lands on the field to correct. theView may be null, in which case OK only
     * closes the dialog.
     */
    public void showAlert(String title, String message, final View theView) {
        AlertDialog dialog = new AlertDialog.Builder(thisActivity).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, thisActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (theView != null)
                    try {
                        theView.requestFocus();
                    } catch (Exception ex) {
                        // ignor this!
                    }
            }
        });
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.show();
    }

    /**
     * Refreshes everything that depends on the entry list after an insert, edit or delete. It
     * reloads logEntries, sorts driverLogs newest first, recalculates the timers, then pushes the
     * list to the adapter, the options menu and the graph. The sort comes first so the timers and
     * the adapter see the newest-first order.
     */
    private void reloadData() {
        logEntries = getDriverLogs(true);
        orderLog();
        calculateTimers.calculateTimers(logEntries);
        listAdapter.setLogList(logEntries);
        listAdapter.notifyDataSetChanged();
        thisActivity.invalidateOptionsMenu();
        graphNew.setDriverLogs(logEntries);
    }

    /**
     * With no entries, the proposal is currentDate itself, the start of the selected day as parsed
     * by setAfterSelected. Otherwise it is one hour after getLastTime: an element-0 time of 08:30
     * yields 09:30. The hour is added in a Calendar, so a step past 23:00 lands on the next day.
     */
    public long getNextTime() {
        long lastTime = getLastTime();
        if (lastTime <= 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeZone(PreferenceUtil.getTimeZone());
            c.setTime(currentDate);
            return c.getTimeInMillis();
        } else {
            Calendar nextCal = Calendar.getInstance();
            nextCal.setTimeZone(PreferenceUtil.getTimeZone());
            nextCal.setTimeInMillis(lastTime);
            nextCal.add(Calendar.HOUR_OF_DAY, 1);
            return nextCal.getTimeInMillis();
        }
    }

    /**
     * Returns -1 for an empty list, which getNextTime catches with its <= 0 test. Otherwise it
     * returns the time of element 0, the newest entry in the order orderLog sorts into.
     */
    public long getLastTime() {
        if (getDriverLogs(false).size() == 0)
            return -1;
        return getDriverLogs(false).get(0).getTime();
    }

    /**
     * Returns UNKNOWN for an empty list. Otherwise it returns the type of the last element, which
     * is the oldest in newest-first order.
     */
    public LogEntry.LogEntryType getLastEntryType() {
        if (getDriverLogs(false).size() == 0)
            return LogEntry.LogEntryType.UNKNOWN;
        return getDriverLogs(false).get(getDriverLogs(false).size() - 1).getEntryType();
    }

    /**
     * Key under which onSaveInstanceState stores backDaysToShow.
     */
    public static final String STATE_SELECTED_NAVIGATION_DAY = "STATE_SELECTED_NAVIGATION_DAY";
    /**
     * Argument key that onCreate reads for the yyyy-MM-dd day string.
     */
    public static final String ARG_SELECTED_DATE = "SELECTED_DATE";
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Offset of the selected day from today, as computed by setAfterSelected. It is fed to the
     * adapter, the timers and the graph, and it is what getBackDayCount returns.
     */
    int backDaysToShow = 0;
    /**
     * Start of the selected day in the preference time zone, and null until setAfterSelected
     * parses date successfully. getNextTime, the submit handler and saveAllChanges all read it.
     */
    Date currentDate = null;

    @Override
    public int getBackDayCount() {
        return backDaysToShow;
    }

    /**
     * Header row hidden and shown by swipeUp and swipeDown; it is null before onCreateView runs.
     */
    View header;

    /**
     * Calls super first, because rootView, listAdapter, logListView and graphNew are used below
     * but never assigned in this class. It then finds the buttons and the option label, runs
     * setAfterSelected for the day, and wires group expand and collapse so the graph highlights
     * the expanded entry.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        header = rootView.findViewById(R.id.ll_header);
        btnAddEntry = (Button) rootView.findViewById(R.id.btnAdd);
        btnSave = (Button) rootView.findViewById(R.id.btnSave);
        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);

        calendarOpenBtn = (Button) rootView.findViewById(R.id.calendarButton);
        tvOptionSelected  = (TextView)rootView.findViewById(R.id.textViewOptionSelected);
        tvOptionSelected.setOnClickListener(this);
        // Runs only after calendarOpenBtn has been found, because setAfterSelected writes the
        // button's label through setCalBtnText.
        setAfterSelected();

        listAdapter.setShowDayCount(backDaysToShow);
        listAdapter.collapseOpenGrp();
        listAdapter.notifyDataSetChanged();

        logListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                // The expanded group position maps to a LogEntry in the adapter; the graph
                // highlights that entry, and collapsing clears the highlight by passing null.
                LogEntry entry = (LogEntry) listAdapter.getGroup(i);
                graphNew.setEntrySelected(entry);
            }
        });

        logListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                graphNew.setEntrySelected(null);
            }
        });

        setGraphSize();

        btnAddEntry.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        return rootView;
    }

    /**
     * Parses date as yyyy-MM-dd in the preference time zone and derives backDaysToShow from it
     * through daysBetween. On a parse failure the exception is only printed, so currentDate and
     * backDaysToShow keep their previous values (null and 0 on the first call). The adapter, the
     * timers, the button label and the graph are updated in either case.
     */
    void setAfterSelected(){
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            outFormat.setTimeZone(PreferenceUtil.getTimeZone());
            currentDate = outFormat.parse(date);
            backDaysToShow = CalculateTimers.daysBetween(currentDate, new Date(), MAX_BACK_DAYS, PreferenceUtil.getTimeZone());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        listAdapter.setShowDayCount(backDaysToShow);
        listAdapter.collapseOpenGrp();
        listAdapter.notifyDataSetChanged();

        // The start day is set before calculateTimers runs, so the calculation is made for the
        // selected day's offset.
        calculateTimers.setStartBackDay(backDaysToShow);
        calculateTimers.calculateTimers(getDriverLogs(false));

        setCalBtnText(date);

        thisActivity.invalidateActionBarMenu();

        graphNew.setDaysBefor(backDaysToShow);

    }

    /**
     * Labels the calendar button "Log of " followed by the day string and keeps the same string in
     * currentDayText.
     */
    private void setCalBtnText(String date) {
        calendarOpenBtn.setText("Log of "+date);
        currentDayText = date;
    }

    /**
     * Same as the three-argument showAlert but with no focus target; its OK handler is empty, so
     * the dialog simply closes.
     */
    public void showAlert(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(thisActivity).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, thisActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.show();
    }

    /**
     * Stores only backDaysToShow, under STATE_SELECTED_NAVIGATION_DAY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SELECTED_NAVIGATION_DAY, backDaysToShow);
    }

    /**
     * Disables the side menu and the action bar menu while this screen is shown; onPause turns
     * them back on, so the two must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        thisActivity.setSideMenuEnable(false);
        thisActivity.enableActionBarMenu(false);
        thisActivity.setCaption(getString(R.string.additional_hours));

        // date is null only when the screen was opened without a day.
        if (!Utils.isNullOrEmpty(date)) {
            setAfterSelected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        thisActivity.setSideMenuEnable(true);
        thisActivity.enableActionBarMenu(true);
    }

    /**
     * Most recent dialog from the submit, state or edit flows. Each opening replaces it, and the
     * button handlers dismiss whatever it holds at the moment they run.
     */
    AlertDialog currentDialog;

    /**
     * This hook is empty and isSubmitEnabled reports false; certification on this screen runs from
     * the Save button through showSubmitMessage.
     */
    @Override
    public void submitNow() {

    }

    @Override
    public boolean isSubmitEnabled() {
        return false;
    }

    /**
     * Empty hook; isEditMode also reports false for this screen.
     */
    @Override
    public void showDeletedEntriesChanges() {

    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    /**
     * Dispatches by view id among the Add button, the option label, Cancel and Save. Add computes
     * newEventTime before opening the state chooser, because showNewStateInfoDialog reads it. Save
     * with an empty driverLogs shows only a no-data toast and opens no dialog.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnAdd) {
            newEventTime = getNextTime();
            openStateSelection();
        }
        if(v.getId() == R.id.textViewOptionSelected){
            showSelectOptionMessage(false);
        }
        if (v.getId() == R.id.btnCancel) {
            allowBack = true;
            thisActivity.onBackPressed();
        }
        if (v.getId() == R.id.btnSave) {

            if(driverLogs.size()==0){
                Toast.makeText(thisActivity, thisActivity.getString(R.string.no_data), Toast.LENGTH_LONG).show();
            }else{
                showSubmitMessage();
            }

        }
    }

    /**
     * Asks for the PIN that certifies the day. Under the current Canada rule the certification
     * text and button labels change. Both buttons are created with null listeners and replaced in
     * onShow; a listener set directly on the button bypasses the dialog's automatic dismiss, so
     * the dialog stays open after a failed check.
     */
    public void showSubmitMessage() {
        // Returns without a dialog when the fragment is not visible.
        if (!this.isVisible())
            return;
        AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dlg_submit, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.licenseText);
        final EditText pinField = (EditText) dialogView.findViewById(R.id.pin);

        if (PreferenceUtil.isCurrentCanadaRule()) {
            tv.setText("I hereby certify that my data entries and my record of duty status for this 24-hour period are true and correct.");
            alert.setView(dialogView).setTitle(R.string.submitting_todays_log).setIcon(R.drawable.
                    ic_launcher).setPositiveButton(thisActivity.getString(R.string.submit_canada), null).setNegativeButton(R.string.cancel_submit_canada, null);
        } else {
            alert.setView(dialogView).setTitle(R.string.submitting_todays_log).setIcon(R.drawable.
                    ic_launcher).setPositiveButton(thisActivity.getString(R.string.submit), null).setNegativeButton(R.string.cancel, null);
        }

        currentDialog = alert.create();
        currentDialog.setCanceledOnTouchOutside(false);

        currentDialog.setIcon(R.drawable.ic_launcher);

        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // getButton returns the dialog's buttons only once it is shown, which is why the
                // wiring happens inside onShow.
                Button b = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String pin = pinField.getText().toString();
                        // An empty PIN shows an alert and returns focus to the PIN field; the
                        // dialog stays open and nothing is saved.
                        if (pin == null || pin.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input),
                                    thisActivity.getString(R.string.password_entry_must_be_set),
                                    pinField);
                            return;
                        }

                        // The license is looked up with the group driver id derived from the
                        // current driver id. An invalid PIN is reported as either an expired
                        // license or a wrong password, depending on isExpired, and the handler
                        // returns before any entry is built.
                        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));
                        if (!license.isValid(pin)) {
                            if (license.isExpired()) {
                                Logger.i("Submit", "Submit failed: Software License Expiration");
                                showAlert(thisActivity.getString(R.string.wrong_input),
                                        thisActivity.getString(R.string.license_expiration),
                                        pinField);
                            } else {
                                Logger.i("Submit", "Submit failed: Enter invalid password");
                                showAlert(thisActivity.getString(R.string.wrong_input),
                                        thisActivity.getString(R.string.password_entry_does_not_match_login_password),
                                        pinField);
                            }
                            return;
                        }

                        // Built from element 0 of driverLogs through the LogEntry copy
                        // constructor, then given the SUBMIT type, cleared text fields and new
                        // times.
                        LogEntry submitEntry = new LogEntry(driverLogs.get(0));
                        submitEntry.setEntryType(LogEntry.LogEntryType.SUBMIT);
                        // Uses the last millisecond of the selected day in the preference time
                        // zone, 23:59:59.999, so the SUBMIT sorts after every other entry of that
                        // day.
                        Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
                        c.setTime(currentDate);
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        c.set(Calendar.MILLISECOND, 999);
                        submitEntry.setTime(c.getTimeInMillis());
                        submitEntry.setOtherInfo("");
                        submitEntry.setDriverComment("");

                        submitEntry.setOrigTime(System.currentTimeMillis());
                        // Steps the time down one millisecond while the database already holds an
                        // entry for this driver at that time. If 23:59:59.999 and .998 are both
                        // taken, the SUBMIT gets .997.
                        long time = submitEntry.getTime();
                        while (getDatabaseHandler().getEntryByTime(getCurrentDriverId(), time) != null)
                            time--;
                        submitEntry.setTime(time);
                        // Appended without calling orderLog, so it is still the last element when
                        // saveAllChanges runs on the next line.
                        driverLogs.add(submitEntry);
                        saveAllChanges();

                        currentDialog.dismiss();
                        // The screen is left only after a successful save.
                        allowBack = true;
                        thisActivity.onBackPressed();

                    }
                });

                // Cancel just closes the dialog; nothing has been appended at that point.
                Button b2 = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentDialog.dismiss();
                    }
                });
            }
        });

        currentDialog.show();
    }

    public void orientationFix() {
    }

    /**
     * Writes every in-memory entry to the database through addLogger with a second argument of 0,
     * stamping each with the current time as origTime, then stops unless option 2 was chosen. With
     * option 2 it also writes one ADDITIONAL_HOURS_NOT_RECORDED entry whose JSON extra data holds
     * the day, the shift start and end, and the day's on-duty and off-duty totals.
     */
    void saveAllChanges() {

        LogEntryDatabaseHandler db = LogEntryDatabaseHandler.instance(thisActivity);
        for (int i = 0; i < driverLogs.size(); i++) {
            LogEntry entry = driverLogs.get(i);
            // origTime is overwritten for every entry, including those whose origTime a state
            // dialog had set to the chosen event time.
            entry.setOrigTime(System.currentTimeMillis());
            db.addLogger(entry, 0);
        }

        // Any value other than 2, including 0 when no option was picked, ends here once the plain
        // entries have been written.
        if(optionSelected!=2)return;

        // The summary entry is stamped with the moment of saving rather than a time within the
        // selected day, and it takes origin 2 like the entries the state dialogs build.
        LogEntry hoursEntry = new LogEntry(LogEntry.LogEntryType.ADDITIONAL_HOURS_NOT_RECORDED);
        hoursEntry.setDriverID(PreferenceUtil.getLastID());
        hoursEntry.setTime(System.currentTimeMillis());
        hoursEntry.setOrigTime(System.currentTimeMillis());
        hoursEntry.setOrigin(2);
        hoursEntry.setTruckId(PreferenceUtil.getLastTruckNumber());

        hoursEntry.set_vin(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()));
        hoursEntry.setCargo_type(PreferenceUtil.getCurrentCagroType());

        // Both formatters use the preference time zone, so the stored strings match what the
        // driver sees; for example, a shift start at 7:05 in the morning is stored as "07:05".
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(PreferenceUtil.getTimeZone());
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM-yy");
        dayFormat.setTimeZone(PreferenceUtil.getTimeZone());

        // Reads both ends of the day's states: logEntries is driverLogs, whose last element is the
        // SUBMIT entry that showSubmitMessage has just added, so the oldest state is the one before.
        LogEntry lastEntry = logEntries.get(logEntries.size()-2);
        LogEntry firstEntry = logEntries.get(0);

        // The shift start is the oldest state's time when the first element is on duty, otherwise
        // the start of currentDate. The shift end is the first element's time when it is off duty,
        // otherwise the end of that day.
        long startShiftTime  = firstEntry.getEntryType().isOnDutyState()?lastEntry.getTime():currentDate.getTime();
        long endShiftTime = firstEntry.getEntryType().isOffDutyState()?firstEntry.getTime():Utils.endOfTheDay(currentDate).getTime();

        // Recalculates over driverLogs, including the just-appended SUBMIT entry.
        // calculateDroveTodayTimers runs after calculateTimers, and the getters below read its
        // results.
        calculateTimers.calculateTimers(driverLogs);
        calculateTimers.calculateDroveTodayTimers();
        long onDutyTime= calculateTimers.getTodayOnDuty();
        // The off-duty total adds plain off-duty time and sleeper-berth time together.
        long offDutyTime= calculateTimers.getTodayOffDutyOnly()+calculateTimers.getTodaySleeperBerth();

        AdditionalHoursExtraData extraData = new AdditionalHoursExtraData();
        extraData.Day = dayFormat.format(currentDate);
        extraData.StartShift = timeFormat.format(new Date(startShiftTime));
        extraData.EndShift = timeFormat.format(new Date(endShiftTime));
        // Both totals are divided by 3600.0, giving fractional values: 30600 becomes 8.5 and 5400
        // becomes 1.5.
        extraData.TotalOnDuty = onDutyTime/3600.0;
        extraData.TotalOffDuty = offDutyTime/3600.0;

        hoursEntry.setExtraData(JsonUtils.toJson(extraData));

        db.addLogger(hoursEntry, 0);
    }

    /**
     * Replaces any open dialog with the state chooser. Outside viewer mode, the driving, on-duty,
     * sleeper and off-duty buttons each carry a StateItem tag and share one listener that closes
     * the chooser and runs the tag's action. The inspection button is made INVISIBLE, which hides
     * it but keeps its space in the layout.
     */
    void openStateSelection() {
        if (currentDialog != null)
            currentDialog.dismiss();
        View dialogView = thisActivity.getLayoutInflater().inflate(R.layout.states_select_additional_hours_dlg, null);
        currentDialog = new AlertDialog.Builder(thisActivity).setView(dialogView).create();
        View drivingStates = dialogView.findViewById(R.id.ll_driving_states);
        if (!PreferenceUtil.isViewerMode()) {
            drivingStates.setVisibility(View.VISIBLE);
            Button drivingBtn = (Button) dialogView.findViewById(R.id.btn_driving_state);
            Button onDutyBtn = (Button) dialogView.findViewById(R.id.btn_on_duty_state);
            Button sleeperBtn = (Button) dialogView.findViewById(R.id.btn_sleeper_state);
            Button offDutyBtn = (Button) dialogView.findViewById(R.id.btn_off_duty_state);
            ((Button) dialogView.findViewById(R.id.btn_inspection_state)).setVisibility(View.INVISIBLE);

            View.OnClickListener stateClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StateItem item = (StateItem) v.getTag();
                    currentDialog.dismiss();
                    item.stateItemAction();
                }
            };

            // Only the primary driver gets a working Driving button; for anyone else it is
            // disabled and receives no tag or listener.
            if (!isPrimaryDriver()) {
                drivingBtn.setEnabled(false);
            } else {
                drivingBtn.setTag(new StateItem(LogEntry.LogEntryType.STATE_DRIVING));
                drivingBtn.setOnClickListener(stateClick);
                drivingBtn.setEnabled(true);
            }
            onDutyBtn.setTag(new StateItem(LogEntry.LogEntryType.STATE_ON_DUTY));
            onDutyBtn.setOnClickListener(stateClick);
            onDutyBtn.setEnabled(true);
            sleeperBtn.setTag(new StateItem(LogEntry.LogEntryType.STATE_SLEEP_BERTH));
            sleeperBtn.setOnClickListener(stateClick);
            sleeperBtn.setEnabled(true);
            offDutyBtn.setTag(new StateItem(LogEntry.LogEntryType.STATE_OFF_DUTY));
            offDutyBtn.setOnClickListener(stateClick);
            offDutyBtn.setEnabled(true);
        } else {
            // In viewer mode the block is still shown, but this code gives its buttons no tags or
            // listeners.
            drivingStates.setVisibility(View.VISIBLE);
        }
        currentDialog.show();
    }

    /**
     * Pairs a duty state with an optional reason. reason is null unless the two-argument
     * constructor is used; it is passed on to showNewStateInfoDialog, which preselects it in the
     * off-duty spinner.
     */
    class StateItem {
        LogEntry.LogEntryType state;
        String reason = null;

        public LogEntry.LogEntryType getState() {
            return state;
        }

        public StateItem(LogEntry.LogEntryType state) {
            this.state = state;
        }

        public StateItem(LogEntry.LogEntryType state, String reason) {
            this.state = state;
            this.reason = reason;
        }

        /**
         * True only for the reason "Break", compared without regard to case.
         */
        boolean isBreak() {
            return reason != null && reason.equalsIgnoreCase("Break");
        }

        /**
         * Under the bus rule, SWITCH_TRUCK is shown as the localized "Switch Vehicle". Every other
         * case shows the localized lowercase state name, upper-cased.
         */
        @Override
        public String toString() {
            if (state == LogEntry.LogEntryType.SWITCH_TRUCK && PreferenceUtil.isBusRule()) {
                return Lang.toLocale(thisActivity, "Switch Vehicle").toUpperCase();
            } else return Lang.toLocale(thisActivity, state.lowerString()).toUpperCase();
        }

        /**
         * Logs the choice, then opens the details dialog. For the primary driver, a GPS speed
         * above 0 returns before the dialog opens, so no state can be started here while the
         * vehicle is moving.
         */
        public void stateItemAction() {
            String log = String.format("Driver select %s state", state.toString());
            Logger.i("Change state", log);
            int oldState = state.ordinal();
            LogEntry.LogEntryType lastState = getLastEntryType();
            if (isPrimaryDriver()) {
                if (ActionDetailActivity.getmGPS().getSpeed(false) > 0) {
                    return;
                }
            }

            showNewStateInfoDialog(state, null, reason, null, null);
        }
    }

    /**
     * Collects details for a new entry of newState. On OK it validates them, builds the LogEntry
     * at newEventTime or at the picked time, appends it and calls reloadData. The spinner holds
     * the on-duty jobs, the adverse-driving reasons, or the off-duty reasons (the tx_oil list
     * under US_TX_OIL). For any other state the spinner region is hidden, and spinner.isShown() is
     * then false, which turns off every reason check. action and cancel, when given, run after the
     * matching button closes the dialog.
     */
    public void showNewStateInfoDialog(final LogEntry.LogEntryType newState, String title, final String reason,
                                       final Runnable action, final Runnable cancel) {
        if (!this.isVisible())
            return;

        boolean hasReason = !Utils.isNullOrEmpty(reason);
        AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dlg_new_state_additional_hours_details, null);

        final AutoCompleteTextView comment = (AutoCompleteTextView) dialogView.findViewById(R.id.state_comment);
        final AutoCompleteTextView cityField = (AutoCompleteTextView) dialogView.findViewById(R.id.state_city);
        final AutoCompleteTextView stateField = (AutoCompleteTextView) dialogView.findViewById(R.id.state_state);
        Utils.setStatesFiledAutoComplete(stateField);
        ViewGroup textualLocationLayout = (ViewGroup) dialogView.findViewById(R.id.textual_city_state_linear);
        ViewGroup textualStateLayout = (ViewGroup) dialogView.findViewById(R.id.textual_bottom_linear);
        final EditText odometerField = (EditText) dialogView.findViewById(R.id.odometer);

        // Auto show textual eld info
        textualLocationLayout.setVisibility(View.VISIBLE);

        LinearLayout regionItem = (LinearLayout) dialogView.findViewById(R.id.spinner_region);
        Spinner spinner = (Spinner) dialogView.findViewById(R.id.job_type);
        TextView jobType = (TextView) dialogView.findViewById(R.id.jobTypeText);
        final TextView changeTimeText = (TextView) dialogView.findViewById(R.id.textTime);
        final Button changeTime = (Button)dialogView.findViewById(R.id.changeStartTime);
        if (newState.id() == LogEntry.LogEntryType.STATE_ON_DUTY.id()) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.on_duty_reasons_list, R.layout.state_spinner_text);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobType.setText(R.string.on_duty_job);
            spinner.setAdapter(adapter);
        } else if (newState.id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.adverse_driving_reasons_list, R.layout.state_spinner_text);
            jobType.setText(R.string.adverse_driving_reason);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            spinner.setAdapter(adapter);
            // Adverse driving hides the time-change controls, so its entry always takes
            // newEventTime unchanged.
            changeTime.setVisibility(View.GONE);
            changeTimeText.setVisibility(View.GONE);
        } else if (newState.id() == LogEntry.LogEntryType.STATE_OFF_DUTY.id()) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(),
                    DriverLogApplication.getApp().getCalculateTimers().getCalculateRules()
                            == CalculateTimers.CalculateRules.US_TX_OIL ? R.array.off_duty_reasons_list_tx_oil : R.array.off_duty_reasons_list, R.layout.state_spinner_text);
            jobType.setText(R.string.off_duty_reason);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            spinner.setAdapter(adapter);
            // A preset reason is preselected by its exact text, and "Break" also locks the
            // spinner. ArrayAdapter.getPosition returns -1 when the text is not in the list.
            if (hasReason) {
                int reasonPos = adapter.getPosition(reason);
                spinner.setSelection(reasonPos);
                if (reason.equalsIgnoreCase("Break"))
                    spinner.setEnabled(false);
            }
        } else {
            regionItem.setVisibility(View.GONE);
        }

        // A null title is replaced by the starting_s_state format filled with the lowercase state
        // name.
        if (title == null)
            title = String.format(thisActivity.getString(R.string.starting_s_state), newState.lowerString());

        alert.setView(dialogView).setTitle(title).setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);

        currentDialog = alert.create();
        currentDialog.setCanceledOnTouchOutside(false);
        // Neither an outside touch nor the back key closes this dialog; only its two buttons do.
        currentDialog.setCancelable(false);

        // The Calendar uses the preference time zone, so hour and minute match what the driver
        // sees. For example, a newEventTime at 09:30 local time gives currentHour 9 and
        // currentMinute 30, and the label shows 9:30 in the locale's short format.
        final Calendar currentCal = Calendar.getInstance(PreferenceUtil.getTimeZone());

        currentCal.setTimeInMillis(newEventTime);
        final int currentHour = currentCal.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = currentCal.get(Calendar.MINUTE);
        final int startDay = currentCal.get(Calendar.DAY_OF_YEAR);

        DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
        sdf.setTimeZone(PreferenceUtil.getTimeZone());
        changeTimeText.setText(thisActivity.getString(R.string.start_time) + sdf.format(currentCal.getTime()));

        currentCal.setTimeInMillis(newEventTime);
        int lastDay = currentCal.get(Calendar.DAY_OF_YEAR);
        currentCal.add(Calendar.MINUTE, 1);

        int lastHour = 23;
        int lastMinute = 59;
        if (lastDay == startDay) {
            lastHour = currentCal.get(Calendar.HOUR_OF_DAY);
        }
        if (lastDay == startDay) {
            lastMinute = currentCal.get(Calendar.MINUTE);
        }

        // The picker starts at the proposed time and backTimeSet starts false, so pressing OK
        // without using the picker keeps newEventTime exactly.
        selectHour = currentHour;
        selectMinute = currentMinute;
        backTimeSet = false;
        changeTime.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // A pick within 3 minutes of the current selection is ignored. From 10:00,
                // choosing 10:03 (difference 3) changes nothing, while 10:04 (difference 4) sets
                // backTimeSet and updates the label. Only hour and minute are compared, so going
                // from 23:58 to 00:01 counts as 1437 minutes.
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int newHour, int newMinute) {
                        int timeDegreesOld = selectHour * 60 + selectMinute;
                        int timeDegreesNew = newHour * 60 + newMinute;
                        if (Math.abs(timeDegreesOld - timeDegreesNew) > 3) {

                            backTimeSet = true;
                            selectHour = newHour;
                            selectMinute = newMinute;
                            // This Calendar starts at the current moment and is used only to
                            // format the label; the saved time is built later from newEventTime.
                            Calendar currentCal = Calendar.getInstance(PreferenceUtil.getTimeZone());
                            currentCal.set(Calendar.HOUR_OF_DAY, newHour);
                            currentCal.set(Calendar.MINUTE, newMinute);
                            DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
                            sdf.setTimeZone(PreferenceUtil.getTimeZone());
                            changeTimeText.setText(thisActivity.getString(R.string.start_time) + sdf.format(currentCal.getTime()));
                        }
                    }
                };
                // The bounds span 00:00 to 23:59, and on OK the picked hour and minute are applied
                // to newEventTime's own calendar day.
                BoundTimePickerDialog change = new BoundTimePickerDialog(thisActivity, listener, selectHour, selectMinute, false);
                change.setMax(23, 59);
                change.setMin(0, 0);
                // Each opening of the picker keeps backTimeSet in step with the time the label
                // shows, so OK uses that time.
                backTimeSet = selectHour != currentHour || selectMinute != currentMinute;
                change.setTitle(String.format(thisActivity.getString(R.string.set_s_start), newState.lowerString()));
                change.show();

            }
        });

        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {


                // Wired after show, as in showSubmitMessage, so a return from a failed check
                // leaves the dialog open.
                Button b = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String otherInfo = "";
                        String commentText = comment.getText().toString().trim();
                        // A reason passed in starts otherInfo as "Reason:" followed by that
                        // reason; a spinner choice above 0 replaces it further down.
                        if (!Utils.isNullOrEmpty(reason)) {
                            otherInfo = "Reason:" + reason;
                        }
                        if (spinner.isShown()) {
                            int itemPos = spinner.getSelectedItemPosition();
                            // When the time is unchanged and the state is on duty, the spinner
                            // checks are skipped, so the entry can be saved with item 0 selected.
                            if (!backTimeSet && newState.id() == LogEntry.LogEntryType.STATE_ON_DUTY.id()) {
                            } else {
                                // Item 0 counts as no choice, and its own text is appended to the
                                // "please" string in the alert. Choosing the last item requires a
                                // non-empty comment.
                                if (itemPos == 0 && newState.id() != LogEntry.LogEntryType.COMMENT.id()) {
                                    showAlert(thisActivity.getString(R.string.value_missing), thisActivity.getString(R.string.please) + spinner.getSelectedItem().toString(), dialogView);
                                    spinner.setFocusable(true);
                                    spinner.setFocusableInTouchMode(true);
                                    try {
                                        spinner.requestFocus();
                                    } catch (Exception ex) {
                                    }
                                    return;
                                } else if (itemPos == spinner.getAdapter().getCount() - 1 && commentText.length() == 0) {
                                    showAlert(thisActivity.getString(R.string.value_missing), thisActivity.getString(R.string.please_add_additional_info));
                                    try {
                                        comment.requestFocus();
                                    } catch (Exception ex) {
                                    }
                                    return;
                                }
                            }

                            // Off-duty choices are stored with a "Reason:" prefix and all others
                            // as bare item text, the form that storedReasonPosition later matches.
                            if (itemPos > 0) {
                                switch (newState) {
                                    case STATE_OFF_DUTY:
                                        otherInfo = "Reason:" + spinner.getSelectedItem().toString();
                                        break;
                                    default:
                                        otherInfo = spinner.getSelectedItem().toString();
                                }
                            }
                        }

                        // A blank or non-positive odometer is an error only when
                        // PreferenceUtil.isRequiredOdometer says this state needs one; otherwise
                        // it is saved as 0.
                        double odometerDiff = Utils.odometerFromString(odometerField.getText().toString());
                        if (odometerDiff <= 0) {
                            if (PreferenceUtil.isRequiredOdometer(newState)) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.odometer_entry_must_be_set), odometerField);
                                return;
                            } else {
                                odometerDiff = 0;
                            }
                        }
                        if (newState == LogEntry.LogEntryType.STATE_OFF_DUTY && PreferenceUtil.isForceSubmit()) {
                            String selectedItem = spinner.getSelectedItem().toString();
                            if (selectedItem.equalsIgnoreCase("End Of Shift")) {
                            }
                        }

                        // City and state are both required. The state text is normalized by
                        // StatesMap.formatState and written back to the field; an empty normalized
                        // value clears the field and reports the state as invalid.
                        String city = cityField.getText().toString();
                        String state = stateField.getText().toString();

                        if (city == null || city.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.city_entry_must_be_set), cityField);
                        } else if (state == null || state.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.state_entry_must_be_set), stateField);
                        } else {
                            state = StatesMap.formatState(state);
                            if (Utils.isNullOrEmpty(state)) {
                                stateField.setText("");
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.state_invalid_state), stateField);
                                return;
                            } else stateField.setText(state);

                            // With backTimeSet, the picked hour and minute replace those of
                            // newEventTime on the same day, keeping its seconds and milliseconds.
                            // For example, newEventTime 09:30:00 and a pick of 07:15 give
                            // 07:15:00.
                            Calendar currentCal = Calendar.getInstance(PreferenceUtil.getTimeZone());
                            long time = newEventTime;
                            if (backTimeSet) {
                                currentCal.setTimeInMillis(time);
                                currentCal.set(Calendar.HOUR_OF_DAY, selectHour);
                                currentCal.set(Calendar.MINUTE, selectMinute);
                                time = currentCal.getTimeInMillis();
                            }

                            // The comment goes after any reason: "Reason:X" with the comment
                            // "late" becomes "Reason:X, Comment: late", and with no reason the
                            // result is just "Comment: late".
                            if (commentText.length() > 0) {
                                if (otherInfo.length() > 0)
                                    otherInfo += ", ";
                                otherInfo += "Comment: " + commentText;
                            }
                            if (otherInfo.length() == 0 && newState.id() == LogEntry.LogEntryType.COMMENT.id())// Comment type, always need to input comment
                            {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.comment_cannot_be_empty), comment);
                                return;
                            }
                            // For Canada Rules Iti Personal Conveyance and Yard Moves should add comment
                            else if (commentText.length() == 0 && PreferenceUtil.isCurrentCanadaRule() && (newState == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE ||
                                    newState == LogEntry.LogEntryType.YARD_MOVES)) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.comment_cannot_be_empty), comment);
                                return;
                            }

                            // Checked again at save time: for the primary driver, a speed above 0
                            // closes the dialog without adding anything.
                            if (isPrimaryDriver()) {
                                if (ActionDetailActivity.getmGPS().getSpeed(false) > 0) {
                                    currentDialog.dismiss();
                                    return;
                                }
                            }

                            // Rejects a time already used by an entry in driverLogs; deleteEntry
                            // and sameTimeExist match entries by that same time.
                            if (!canAddEntryType(time)) {
                                showAlert(thisActivity.getString(R.string.error_title), thisActivity.getString(R.string.cannot_add_duplicate_events));
                                return;
                            }

                            // time and origTime are both set to the chosen time. Origin 2 and the
                            // driver, truck, VIN and cargo fields come from the current
                            // preferences.
                            final LogEntry entry = new LogEntry(newState);
                            entry.setDriverID(PreferenceUtil.getLastID());
                            entry.setTime(time);
                            entry.setOrigTime(time);
                            entry.setOrigin(2);
                            entry.setCity(city);
                            entry.setState(state);
                            entry.setOtherInfo(otherInfo);
                            entry.setDriverComment(commentText);
                            entry.setOdometer(Utils.odometerPerCountry(odometerDiff));
                            entry.setTruckId(PreferenceUtil.getLastTruckNumber());
                            entry.set_vin(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()));
                            entry.setCargo_type(PreferenceUtil.getCurrentCagroType());

                            // insertEntry only appends to driverLogs, and reloadData then resorts
                            // and recalculates. Nothing reaches the database until saveAllChanges.
                            insertEntry(entry);
                            reloadData();

                            currentDialog.dismiss();
                            if (action != null) {
                                // action runs after the dismiss, posted through runOnUiThread.
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        action.run();
                                    }
                                });
                            }
                        }
                    }
                });

                Button b2 = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentDialog.dismiss();
                        if (cancel != null) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancel.run();
                                }
                            });
                        }
                    }
                });
            }
        });

        currentDialog.show();
    }

    /**
     * Edits an existing entry in place, using the same layout and checks as
     * showNewStateInfoDialog. The odometer, city, state and driver comment are prefilled from the
     * entry. The base time is the entry's own time. Only the on-duty spinner is preselected from
     * otherInfo; the off-duty spinner starts at item 0. On OK the entry's fields are overwritten
     * directly and reloadData resorts the list; nothing is inserted.
     */
    public void showEditStateInfoDialog(final LogEntry entry, final Runnable action, final Runnable cancel) {
        if (!this.isVisible())
            return;
        AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dlg_new_state_additional_hours_details, null);
        final AutoCompleteTextView comment = (AutoCompleteTextView) dialogView.findViewById(R.id.state_comment);
        final AutoCompleteTextView cityField = (AutoCompleteTextView) dialogView.findViewById(R.id.state_city);
        final AutoCompleteTextView stateField = (AutoCompleteTextView) dialogView.findViewById(R.id.state_state);
        Utils.setStatesFiledAutoComplete(stateField);
        ViewGroup textualLocationLayout = (ViewGroup) dialogView.findViewById(R.id.textual_city_state_linear);
        ViewGroup textualStateLayout = (ViewGroup) dialogView.findViewById(R.id.textual_bottom_linear);
        final EditText odometerField = (EditText) dialogView.findViewById(R.id.odometer);

        // Auto show textual eld info
        textualLocationLayout.setVisibility(View.VISIBLE);

        LinearLayout regionItem = (LinearLayout) dialogView.findViewById(R.id.spinner_region);
        Spinner spinner = (Spinner) dialogView.findViewById(R.id.job_type);
        TextView jobType = (TextView) dialogView.findViewById(R.id.jobTypeText);
        final TextView changeTimeText = (TextView) dialogView.findViewById(R.id.textTime);
        final Button changeTime = (Button)dialogView.findViewById(R.id.changeStartTime);

        if (entry.getEntryType().id() == LogEntry.LogEntryType.STATE_ON_DUTY.id()) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.on_duty_reasons_list, R.layout.state_spinner_text);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobType.setText(R.string.on_duty_job);
            spinner.setAdapter(adapter);
            // storedReasonPosition maps the stored otherInfo back to a spinner row, or to row 0
            // when nothing matches.
            spinner.setSelection(storedReasonPosition(adapter, entry.getOtherInfo()));
        } else if (entry.getEntryType().id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.adverse_driving_reasons_list, R.layout.state_spinner_text);
            jobType.setText(R.string.adverse_driving_reason);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            spinner.setAdapter(adapter);
            changeTime.setVisibility(View.GONE);
            changeTimeText.setVisibility(View.GONE);
        } else if (entry.getEntryType().id() == LogEntry.LogEntryType.STATE_OFF_DUTY.id()) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(),
                    DriverLogApplication.getApp().getCalculateTimers().getCalculateRules()
                            == CalculateTimers.CalculateRules.US_TX_OIL ? R.array.off_duty_reasons_list_tx_oil : R.array.off_duty_reasons_list, R.layout.state_spinner_text);
            jobType.setText(R.string.off_duty_reason);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            spinner.setAdapter(adapter);
        } else {
            regionItem.setVisibility(View.GONE);
        }

        String title = String.format(thisActivity.getString(R.string.starting_s_state), entry.getEntryType().lowerString());

        // The comment box is filled from getDriverComment, not from otherInfo.
        String localizedOdometer = Utils.odometerToString(entry.getOdometer());
        odometerField.setText(localizedOdometer);

        String localizedCity = entry.getCity();
        cityField.setText(localizedCity);

        String localizedState = entry.getState();
        stateField.setText(localizedState);

        String otherInfo = entry.getDriverComment();
        comment.setText(otherInfo);

        alert.setView(dialogView).setTitle(title).setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);

        currentDialog = alert.create();
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);

        // Hour, minute and the start-time label come from the entry's time in the preference time
        // zone, the same way newEventTime is used for a new entry.
        final Calendar currentCal = Calendar.getInstance(PreferenceUtil.getTimeZone());

        currentCal.setTimeInMillis(entry.getTime());
        final int currentHour = currentCal.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = currentCal.get(Calendar.MINUTE);
        final int startDay = currentCal.get(Calendar.DAY_OF_YEAR);

        DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
        sdf.setTimeZone(PreferenceUtil.getTimeZone());
        changeTimeText.setText(thisActivity.getString(R.string.start_time) + sdf.format(currentCal.getTime()));

        currentCal.setTimeInMillis(entry.getTime());
        currentCal.add(Calendar.MINUTE, 1);

        // The picker bounds stay at 00:00 to 23:59 for an edit.
        int lastHour = 23;
        int lastMinute = 59;

        selectHour = currentHour;
        selectMinute = currentMinute;
        backTimeSet = false;

        changeTime.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int newHour, int newMinute) {
                        int timeDegreesOld = selectHour * 60 + selectMinute;
                        int timeDegreesNew = newHour * 60 + newMinute;
                        if (Math.abs(timeDegreesOld - timeDegreesNew) > 3) {

                            backTimeSet = true;
                            selectHour = newHour;
                            selectMinute = newMinute;
                            Calendar currentCal = Calendar.getInstance(PreferenceUtil.getTimeZone());
                            currentCal.set(Calendar.HOUR_OF_DAY, newHour);
                            currentCal.set(Calendar.MINUTE, newMinute);
                            DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
                            sdf.setTimeZone(PreferenceUtil.getTimeZone());
                            changeTimeText.setText(thisActivity.getString(R.string.start_time) + sdf.format(currentCal.getTime()));
                        }
                    }
                };
                BoundTimePickerDialog change = new BoundTimePickerDialog(thisActivity, listener, selectHour, selectMinute, false);
                change.setMax(lastHour, lastMinute);
                change.setMin(0, 0);
                backTimeSet = selectHour != currentHour || selectMinute != currentMinute;
                change.setTitle(String.format(thisActivity.getString(R.string.set_s_start), entry.getEntryType().lowerString()));
                change.show();

            }
        });

        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {


                Button b = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // otherInfo is rebuilt from the spinner and the comment alone, so any text
                        // the entry held there that these controls do not reproduce is replaced.
                        // For states without a spinner it becomes "Comment: ..." or empty.
                        String otherInfo = "";
                        String commentText = comment.getText().toString().trim();
                        if (spinner.isShown()) {
                            int itemPos = spinner.getSelectedItemPosition();
                            if (!backTimeSet && entry.getEntryType().id() == LogEntry.LogEntryType.STATE_ON_DUTY.id()) {
                            } else {
                                if (itemPos == 0 && entry.getEntryType().id() != LogEntry.LogEntryType.COMMENT.id()) {
                                    showAlert(thisActivity.getString(R.string.value_missing), thisActivity.getString(R.string.please) + spinner.getSelectedItem().toString(), dialogView);
                                    spinner.setFocusable(true);
                                    spinner.setFocusableInTouchMode(true);
                                    try {
                                        spinner.requestFocus();
                                    } catch (Exception ex) {
                                    }
                                    return;
                                } else if (itemPos == spinner.getAdapter().getCount() - 1 && commentText.length() == 0) {
                                    showAlert(thisActivity.getString(R.string.value_missing), thisActivity.getString(R.string.please_add_additional_info));
                                    try {
                                        comment.requestFocus();
                                    } catch (Exception ex) {
                                    }
                                    return;
                                }
                            }

                            if (itemPos > 0) {
                                switch (entry.getEntryType()) {
                                    case STATE_OFF_DUTY:
                                        otherInfo = "Reason:" + spinner.getSelectedItem().toString();
                                        break;
                                    default:
                                        otherInfo = spinner.getSelectedItem().toString();
                                }
                            }
                        }

                        double odometerDiff = Utils.odometerFromString(odometerField.getText().toString());
                        if (odometerDiff <= 0) {
                            if (PreferenceUtil.isRequiredOdometer(entry.getEntryType())) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.odometer_entry_must_be_set), odometerField);
                                return;
                            } else {
                                odometerDiff = 0;
                            }
                        }
                        if (entry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY && PreferenceUtil.isForceSubmit()) {
                            String selectedItem = spinner.getSelectedItem().toString();
                            if (selectedItem.equalsIgnoreCase("End Of Shift")) {
                            }
                        }

                        String city = cityField.getText().toString();
                        String state = stateField.getText().toString();

                        if (city == null || city.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.city_entry_must_be_set), cityField);
                        } else if (state == null || state.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.state_entry_must_be_set), stateField);
                        } else {
                            state = StatesMap.formatState(state);
                            if (Utils.isNullOrEmpty(state)) {
                                stateField.setText("");
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.state_invalid_state), stateField);
                                return;
                            } else stateField.setText(state);

                            Calendar currentCal = Calendar.getInstance(PreferenceUtil.getTimeZone());
                            // Starts from the entry's current time; a picked time keeps that day
                            // and its seconds and milliseconds.
                            long time = entry.getTime();
                            if (backTimeSet) {
                                currentCal.setTimeInMillis(time);
                                currentCal.set(Calendar.HOUR_OF_DAY, selectHour);
                                currentCal.set(Calendar.MINUTE, selectMinute);
                                time = currentCal.getTimeInMillis();
                            }

                            if (commentText.length() > 0) {
                                if (otherInfo.length() > 0)
                                    otherInfo += ", ";
                                otherInfo += "Comment: " + commentText;
                            }
                            if (otherInfo.length() == 0 && entry.getEntryType().id() == LogEntry.LogEntryType.COMMENT.id())// Comment type, always need to input comment
                            {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.comment_cannot_be_empty), comment);
                                return;
                            }
                            // For Canada Rules Iti Personal Conveyance and Yard Moves should add comment
                            else if (commentText.length() == 0 && PreferenceUtil.isCurrentCanadaRule() && (entry.getEntryType() == LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE ||
                                    entry.getEntryType() == LogEntry.LogEntryType.YARD_MOVES)) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.comment_cannot_be_empty), comment);
                                return;
                            }

                            if (isPrimaryDriver()) {
                                if (ActionDetailActivity.getmGPS().getSpeed(false) > 0) {
                                    currentDialog.dismiss();
                                    return;
                                }
                            }

                            // Rejects a changed time that equals another entry's time, as the
                            // new-state path does.
                            if (time != entry.getTime() && sameTimeExist(time)) {
                                showAlert(thisActivity.getString(R.string.error_title), thisActivity.getString(R.string.cannot_add_duplicate_events));
                                return;
                            }
                            // The entry is changed in place, then reloadData resorts and
                            // recalculates using the new values.
                            entry.setTime(time);
                            entry.setOrigTime(time);
                            entry.setCity(city);
                            entry.setState(state);
                            entry.setOtherInfo(otherInfo);
                            entry.setDriverComment(commentText);
                            entry.setOdometer(Utils.odometerPerCountry(odometerDiff));

                            reloadData();

                            currentDialog.dismiss();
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
                });

                Button b2 = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentDialog.dismiss();
                        if (cancel != null) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancel.run();
                                }
                            });
                        }
                    }
                });
            }
        });

        currentDialog.show();
    }

    /**
     * Appends without sorting or saving; callers follow it with reloadData to restore the
     * newest-first order.
     */
    @Override
    public void insertEntry(LogEntry entry) {
        driverLogs.add(entry);
    }

    /**
     * Sorts driverLogs by time, newest first, by comparing rhs to lhs: times 09:00, 07:00 and
     * 08:00 end up as 09:00, 08:00, 07:00. Long.compare avoids the overflow that subtracting two
     * long times and casting the result to int could cause.
     */
    void orderLog() {
        Collections.sort(driverLogs, new Comparator<LogEntry>() {
            @Override
            public int compare(LogEntry lhs, LogEntry rhs) {
                return Long.compare(rhs.getTime(), lhs.getTime());
            }
        });
    }

    /**
     * Returns true when some entry in driverLogs points back to this entry's time through
     * getLinkedTime and has both hosStatus and origin equal to 3.
     */
    @Override
    boolean isEditRequest(LogEntry entry) {

        for (LogEntry e : driverLogs) {
            if (entry.getTime() == e.getLinkedTime() &&
                    e.getHosStatus() == 3 &&
                    e.getOrigin() == 3)
                return true;
        }
        return false;
    }

    /**
     * Each row's menu uses its group position as the menu group id, so onContextItemSelected can
     * find the entry again; item 0 is Delete and item 1 is Edit.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        super.onCreateContextMenu(menu, v, menuInfo);
        LogEntry entry = (LogEntry) listAdapter.getGroup(group);
        menu.add(group, 0, 0, "Delete");
        menu.add(group, 1, 0, "Edit");
    }

    /**
     * Maps the group id back to the adapter row. Delete removes the entry from driverLogs and
     * reloads; Edit opens the edit dialog with no callbacks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        final LogEntry entry = (LogEntry) listAdapter.getGroup(groupId);
        if (itemId == 0) {
            deleteEntry(entry);
            reloadData();
            return true;
        } else if (itemId == 1) {
            showEditStateInfoDialog(entry, null, null);
            return true;
        }
        return false;
    }

    /**
     * Removes the first entry with the same time and stops. The dialogs refuse duplicate times, so
     * that is the matching entry; only the in-memory list changes.
     */
    void deleteEntry(LogEntry entry) {
        for (int i = 0; i < driverLogs.size(); i++) {
            if (entry.getTime() == driverLogs.get(i).getTime()) {
                driverLogs.remove(i);
                return;
            }
        }
    }

    /**
     * Linear scan from the end that returns true as soon as any entry has exactly this millisecond
     * time.
     */
    boolean sameTimeExist(long time) {
        for (int i = driverLogs.size() - 1; i >= 0 ; i--) {
            LogEntry entry = driverLogs.get(i);
            if (time == entry.getTime())
                return true;
        }
        return false;
    }

    /**
     * Reverses the on-duty otherInfo format: a row matches when otherInfo equals its text or
     * starts with that text followed by ", Comment: ". For example, "X, Comment: dock" selects row
     * X. Row 0 is never tested; it is the result for null, empty or unmatched text. Because the
     * search runs from the end, the highest matching row wins.
     */
    private int storedReasonPosition(ArrayAdapter<CharSequence> adapter, String otherInfo) {
        if (Utils.isNullOrEmpty(otherInfo))
            return 0;
        for (int i = adapter.getCount() - 1; i > 0; i--) {
            String item = adapter.getItem(i).toString();
            if (otherInfo.equals(item) || otherInfo.startsWith(item + ", Comment: "))
                return i;
        }
        return 0;
    }

    /**
     * Returns false when any entry in driverLogs already has this exact time; an empty list always
     * allows the time.
     */
    boolean canAddEntryType(long time) {
        if (driverLogs.size() == 0)
            return true;
        else if (driverLogs.size() == 1) {
            LogEntry entry = driverLogs.get(0);
            return entry.getTime() != time;
        }
        for (int i = driverLogs.size() - 1; i >= 0; i--) {
            LogEntry entry = driverLogs.get(i);
            if (time == entry.getTime() || time == entry.getTime())
                return false;
        }
        return true;
    }

    /**
     * Returns true while allowBack is false; each exit path in this class sets allowBack first.
     */
    @Override
    public boolean processBackWasPressed() {
        return !allowBack;
    }

    /**
     * Marks leaving as allowed and repeats the back press, so the next processBackWasPressed call
     * returns false.
     */
    @Override
    public void backWasPressed() {
        allowBack = true;
        thisActivity.onBackPressed();
    }

    /**
     * Layout id that this screen reports to its base class.
     */
    @Override
    public int getRootLayoutId() {
        return R.layout.view_additional_hours;
    }
}
