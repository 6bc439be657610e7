package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.LogEntry.LogEntryType;
import com.calvirix.driverlog.dateTimePicker.BoundTimePickerDialog;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StatesMap;
import com.calvirix.driverlog.utils.Utils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Fragment that asks for the details of a new log state (reason, comment, city, state, odometer
 * and an optional earlier start time) and then writes the matching log entries.
 */
public class ActionDriverLogActivity extends WLIBaseLogActivity implements android.view.View.OnClickListener {
    boolean backTimeSet;
    AlertDialog currentDialog;
    String lastState;
    String lastCity;
    String lastCountry;
    int selectHour;
    int selectMinute;
    long stateManualResetTimeTime;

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

}
