/*
 * Sets up the new-state and job-type parts of a log-entry edit view. The found views and the
 * job-type adapter are kept in static fields that setSpinnerJobType later reads.
 * initNewStateComponent must run first because it fills preSpinText, jobTypeSpinner and
 * jobTypeRegion. The state spinner offers only states that differ from both neighbouring entries,
 * and each selection refills the job-type spinner with that state's reason list.
 */
package com.calvirix.driverlog.utils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.fragements.WLIBaseLogActivity;

import java.util.ArrayList;
import java.util.List;

public class EditHandlerBase {
    /**
     * These fields are static, so only one edit view is wired at a time; another call replaces
     * every reference.
     */
    protected static Spinner jobTypeSpinner;
    protected static View newStateRegion;
    protected static LinearLayout jobTypeRegion;
    protected static Spinner spinnerNewState;

    static ArrayAdapter<CharSequence> adapter;
    static TextView preSpinText;

    protected static void initNewStateComponent(final Activity activity,
                                         View editStateView,
                                         LogEntry.LogEntryType entryDutyType,
                                         LogEntry enteryToEdit,
                                         WLIBaseLogActivity.MinMaxTime minMax) {

        // New State Spinner layout
        newStateRegion = editStateView.findViewById(R.id.new_state_region);
        jobTypeRegion = editStateView.findViewById(R.id.job_type_region);
        jobTypeSpinner = editStateView.findViewById(R.id.job_type);
        preSpinText = editStateView.findViewById(R.id.jobTypeText);
        // Init the spinner choose newStaet
        spinnerNewState = null;
        // Show only these enteryToEdit (1)exist, (2)driver state (3)not in driving state
        if (enteryToEdit == null ||
                !entryDutyType.isDriverState() ||
                (enteryToEdit.isDrivingNow() && enteryToEdit.getOrigin() == 1)) {
            // No edit new state region
            newStateRegion.setVisibility(View.GONE);
            // The job-type region may be shown again by the setSpinnerJobType call at the end.
            jobTypeRegion.setVisibility(View.GONE);
        }
        else {
            // Show new state region
            newStateRegion.setVisibility(View.VISIBLE);

            spinnerNewState = editStateView.findViewById(R.id.spinnerNewState);

            // 1. Create temp list for states availbale
            List<LogEntry.LogEntryType> states = new ArrayList<LogEntry.LogEntryType>();

            // Example: with previous OFF_DUTY and next ON_DUTY, the list becomes DRIVING and
            // SLEEP_BERTH.
            if (canChangeTo(minMax, LogEntry.LogEntryType.STATE_DRIVING) )
                states.add(LogEntry.LogEntryType.STATE_DRIVING);
            if (canChangeTo(minMax, LogEntry.LogEntryType.STATE_ON_DUTY) )
                states.add(LogEntry.LogEntryType.STATE_ON_DUTY);
            if (canChangeTo(minMax, LogEntry.LogEntryType.STATE_OFF_DUTY))
                states.add(LogEntry.LogEntryType.STATE_OFF_DUTY);
            if (canChangeTo(minMax, LogEntry.LogEntryType.STATE_SLEEP_BERTH)) // add sb only if it's compatible
                states.add(LogEntry.LogEntryType.STATE_SLEEP_BERTH);

            // ad the list to spinner
            ArrayAdapter<LogEntry.LogEntryType> statesSpinnerAdapter = new ArrayAdapter<LogEntry.LogEntryType>(editStateView.getContext(), R.layout.state_spinner_text, states);
            spinnerNewState.setAdapter(statesSpinnerAdapter);
            spinnerNewState.setSelection(statesSpinnerAdapter.getPosition(entryDutyType), true); // for start select the edited...

            spinnerNewState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    setSpinnerJobType(activity, (LogEntry.LogEntryType) spinnerNewState.getSelectedItem());
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // Logic for jobspinner last
        if (spinnerNewState != null)
            setSpinnerJobType(activity, (enteryToEdit != null) ? (LogEntry.LogEntryType) spinnerNewState.getSelectedItem() : entryDutyType);
        else
            setSpinnerJobType(activity, entryDutyType);
    }

    /**
     * Refuses a state equal to either neighbour's type, so an edit never leaves two consecutive
     * entries in the same state. minMax must be non-null.
     */
    static boolean canChangeTo(WLIBaseLogActivity.MinMaxTime minMax, LogEntry.LogEntryType entryDutyType) {
        if ((minMax.previousEntry != null) &&
                (minMax.previousEntry.getEntryType() == entryDutyType)
        )
            return false;

        if ((minMax.afterEntry != null) &&
                (minMax.afterEntry.getEntryType() == entryDutyType))
            return false;
        return true;
    }

    /**
     * Picks a reason list by comparing id() values. ON_DUTY, ADVERSE_DRIVING and OFF_DUTY each
     * show the region with their own label and list.
     */
    static void setSpinnerJobType(Activity activity,
                                  LogEntry.LogEntryType logEntryType) {
        if (logEntryType.id() == LogEntry.LogEntryType.STATE_ON_DUTY.id()) {
            adapter = ArrayAdapter.createFromResource(activity, R.array.on_duty_reasons_list, R.layout.state_spinner_text);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            preSpinText.setText("On Duty job");
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);

        } else if (logEntryType.id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
            adapter = ArrayAdapter.createFromResource(activity, R.array.adverse_driving_reasons_list, R.layout.state_spinner_text);
            preSpinText.setText("Adverse driving reason");
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);
        } else if (logEntryType.id() == LogEntry.LogEntryType.STATE_OFF_DUTY.id()) {
            // OFF_DUTY reasons depend on the active calculation rules: US_TX_OIL gets its own
            // list.
            adapter = ArrayAdapter.createFromResource(activity,
                    DriverLogApplication.getApp().getCalculateTimers().getCalculateRules() == CalculateTimers.CalculateRules.US_TX_OIL ?
                            R.array.off_duty_reasons_list_tx_oil : R.array.off_duty_reasons_list, R.layout.state_spinner_text);
            preSpinText.setText("Off Duty reason");
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);
        } else {
            // Any other state, such as DRIVING or SLEEP_BERTH, hides the job-type region.
            jobTypeRegion.setVisibility(View.GONE);
        }

    }
}
