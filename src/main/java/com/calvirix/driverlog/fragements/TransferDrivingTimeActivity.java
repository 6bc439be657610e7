/*
 * Edits one duty-status entry of the driver log. The user picks a new status for editItems.entry
 * and may move its start, and its end (the time of editItems.entryPrev), with picker dialogs or by
 * dragging handles beside the edited item on a GraphTransferView. Every time change is written
 * both to editItems and to the graph's own copy of the entry, and each drag step broadcasts
 * TIME_UPDATE_ACTION so onTimeUpdate, registered only between onResume and onPause, refreshes the
 * button captions. editItems has to be assigned before onCreateView, which reads it at once. On
 * save, onSaveClicked validates the form, compares the edited entry with entrySource and
 * prevSource, writes new or changed rows through addEditListLogEntry and retires replaced rows
 * with inActiveEntry, then broadcasts a recalculation and leaves; cancel and back reload the
 * database instead.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.calvirix.driverlog.edit.GraphTransferView;
import com.calvirix.driverlog.edit.OnGraphViewEditTouchEventListener;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StatesMap;
import com.calvirix.driverlog.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the click listener for every button and as the graph's touch listener, so onClick and
 * onTouchEvent are the two entry points for user input; the remaining overrides give the base
 * class fixed answers.
 */
public class TransferDrivingTimeActivity extends WLIBaseLogActivity implements View.OnClickListener,OnGraphViewEditTouchEventListener {


    /**
     * Local action sent by onTouchEvent after each applied drag step; onTimeUpdate redraws the
     * start and end captions when it arrives.
     */
    public static final String TIME_UPDATE_ACTION = "time_update_action";
    /**
     * Reason list built by setSpinnerJobType; it keeps the last list built, even after a later
     * call hides the reason region.
     */
    ArrayAdapter<CharSequence> adapter;
    /**
     * Entry under edit: entry carries the new start time and status, entryPrev the end boundary
     * (null when there is none), and entrySource and prevSource the originals that onSaveClicked
     * compares against to decide which rows to write.
     */
    public WLIBaseLogActivity.EditItems editItems;
    /**
     * Same object as graphNew, cast once in onCreateView so the transfer-specific calls
     * (getLogEntry, editEvent, pixel and time conversions) can be made.
     */
    GraphTransferView graph;
    Button btnSetStart,btnSetEnd,btnSave,btnCancel,btnSp, btnDriving;
    Button btnOffDuty, btnOnDuty;
    EditText odometer_field,city_field,comment_field;
    public TextView txtTime;
    public Spinner jobTypeSpinner;
    /**
     * Container of the reason label and spinner; hidden for statuses without a reason list.
     */
    View jobTypeRegion; 
    public TextView preSpinText;
    BoundDateTimePickerDialog dateTimedlg;
    String driverId;
    AutoCompleteTextView state_field;
    /**
     * X of the last drag position that was applied; it is reset only when a whole-minute step is
     * taken, so slow sub-minute movement keeps adding up until it reaches a minute.
     */
    float startXtouch;
    float deltaX;
    /**
     * Start time of the entry when the view was created; onTouchEvent uses a positive value as the
     * condition for keeping the end at least a minute after the start.
     */
    long eventTime;
    /**
     * Stays false while the screen is open; save, cancel and backWasPressed set it just before
     * calling onBackPressed, which changes what processBackWasPressed returns.
     */
    boolean allowBack;
    /**
     * Time of the day shown in the header, set by setHeadTimeText; setButtonsText shows only the
     * clock time for a boundary on this day and adds month and day otherwise.
     */
    private long currentDayTime = 0;
    public WLIBaseLogActivity baseLogActivity;

    /**
     * Receiver for TIME_UPDATE_ACTION; registered in onResume and unregistered in onPause, so drag
     * updates reach the captions only while the screen is in front.
     */
    BroadcastReceiverBase onTimeUpdate = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setButtonsText();
        }
    } ;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_transfer_log;
    }

    /**
     * Sizes the graph to the full display width and a quarter of that in height, so a
     * 1080-pixel-wide display gives a 1080 by 270 graph; onResume calls it each time the screen
     * comes to the front.
     */
    @Override
    void setGraphSize() {
        Display mdisp = getActivity().getWindowManager().getDefaultDisplay();
        Point mdispSize = new Point();
        mdisp.getSize(mdispSize);
        ViewGroup.LayoutParams parms = graphNew.getLayoutParams();
        parms.width = mdispSize.x;
        parms.height = mdispSize.x / 4;
        graphNew.setLayoutParams(parms);
    }


    /**
     * Hands the graph the source logs, the list from getDriverLogs(false) and the shared
     * calculator; skipped while the graph view does not exist.
     */
    @Override
    protected void setGraphData() {
        if (graphNew  != null ) {
            graphNew.setDriverLogsSrc(driverLogsSrc);
            graphNew.setDriverLogs(getDriverLogs(false));
            graphNew.setCalculator(calculateTimers);
        }
    }

    /**
     * Sets the base class flag isEditActivity before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isEditActivity = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView and graphNew are read right after this call, so it has to have inflated them.
        super.onCreateView(inflater, container, savedInstanceState);
        btnSetStart = (Button) rootView.findViewById(R.id.btnStartTime);
        btnSetEnd = (Button) rootView.findViewById(R.id.btnEndTiem);
        eventTime = editItems.entry.getTime();
        // Without an end boundary there is no end time to edit, so the end button is hidden and
        // its click branch cannot run.
        if ( editItems.entryPrev == null )
            btnSetEnd.setVisibility(View.GONE);
        odometer_field = (EditText)rootView.findViewById(R.id.etOdometer);
        city_field = (EditText)rootView.findViewById(R.id.etCity);
        state_field = (AutoCompleteTextView)rootView.findViewById(R.id.etState);
        comment_field = (EditText)rootView.findViewById(R.id.etComment);
        Utils.setStatesFiledAutoComplete(state_field);
        txtTime = (TextView)rootView.findViewById(R.id.txtTime);
        
        jobTypeRegion = rootView.findViewById(R.id.jobTypeRegion);
        preSpinText = (TextView)rootView.findViewById(R.id.preSpinText);
        jobTypeSpinner = (Spinner)rootView.findViewById(R.id.jobTypeSpinner);
        
        
        
        btnSave = (Button) rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnOffDuty = (Button) rootView.findViewById(R.id.btnOffDuty);
        btnOnDuty = (Button) rootView.findViewById(R.id.btnOnDuty);
        btnSp = (Button) rootView.findViewById(R.id.btnSP);
        btnDriving = (Button) rootView.findViewById(R.id.btnDriving);

        // Status buttons appear only for statuses editItems.canChangeTo allows; the driving button
        // is always hidden here, although onClick still handles it.
        btnOffDuty.setVisibility(editItems.canChangeTo(LogEntry.LogEntryType.STATE_OFF_DUTY) ? View.VISIBLE : View.GONE);
        btnOnDuty.setVisibility(editItems.canChangeTo(LogEntry.LogEntryType.STATE_ON_DUTY) ? View.VISIBLE : View.GONE);
        btnSp.setVisibility(editItems.canChangeTo(LogEntry.LogEntryType.STATE_SLEEP_BERTH) ? View.VISIBLE : View.GONE);
        btnDriving.setVisibility(View.GONE); 
        btnSetStart.setOnClickListener(this);
        btnSetEnd.setOnClickListener(this);
        

        btnOffDuty.setOnClickListener(this);
        btnOnDuty.setOnClickListener(this);
        btnSp.setOnClickListener(this);
        btnDriving.setOnClickListener(this);
        // The graph is pointed at the entry's day and given editItems; graphNew must really be a
        // GraphTransferView or the cast below throws ClassCastException.
        graphNew.setDaysBefor(editItems.getDaysBack());
        graphNew.setEditItems(editItems);
        graph = (GraphTransferView) graphNew;
        graph.setTouchEventListener(this);
        // An odometer of zero or less is left blank rather than shown.
        if  (editItems.entry.getOdometer() > 0)
            odometer_field.setText(Utils.odometerToString(editItems.entry.getOdometer()));
        if  (! Utils.isNullOrEmpty(editItems.entry.getCity()))
            city_field.setText(editItems.entry.getCity());
        if  (! Utils.isNullOrEmpty(editItems.entry.getState()))
            state_field.setText(editItems.entry.getState());
        
        // setHeadTimeText runs before setButtonsText because it sets currentDayTime, which the
        // captions compare against.
        setHeadTimeText();
        setSpinnerJobType(thisActivity, editItems.entry.getEntryType(),editItems.entry.getReason());
        setButtonsText();
        setDutyButtons();
        return rootView;
    }

    /**
     * Shows "Today" when the entry's time falls on today in the preferred time zone, otherwise the
     * weekday, month and day from the pattern E MMM dd in that zone.
     */
    void setHeadTimeText() {
        currentDayTime = editItems.entry.getTime();
        if (Utils.isToday(currentDayTime, PreferenceUtil.getTimeZone())) {
            txtTime.setText("Today");
        }else{
            SimpleDateFormat sf = new SimpleDateFormat("E MMM dd");
            sf.setTimeZone(PreferenceUtil.getTimeZone());
            txtTime.setText(sf.format(currentDayTime));
        }
    }

    /**
     * Undoes what onResume did: the side menu and action bar menu are enabled again, the time
     * receiver is unregistered and the keyboard is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        thisActivity.setSideMenuEnable(true);
        thisActivity.enableActionBarMenu(true);
        onTimeUpdate.unRegister();
        thisActivity.hideKeyboard();
    }
    
    /**
     * Every status button is first reset to the unselected background and then only the one
     * matching the entry's status is highlighted; sleeper berth reuses the off-duty highlight, and
     * a status with no case here, such as adverse driving, leaves all four unselected.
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
            case STATE_DRIVING:
                btnDriving.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.driving_selected));
                break;
            case STATE_OFF_DUTY:
                btnOffDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.offduty_selected));
                break;
            case STATE_SLEEP_BERTH:
                btnSp.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.offduty_selected));
                break;
        }
    }


    /**
     * Builds the start caption from editItems.entry and, when there is an end boundary, the end
     * caption from editItems.entryPrev; each uses HH:mm if it lies on the same day as
     * currentDayTime and MMM dd HH:mm if not, in the preferred time zone.
     */
    void setButtonsText() {
        // The constructor's pattern is always replaced by applyPattern before anything is
        // formatted.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if(Utils.isSameDay(editItems.entry.getTime(),currentDayTime,PreferenceUtil.getTimeZone()))
        {
            sdf.applyPattern("HH:mm");
        }else{
            sdf.applyPattern("MMM dd HH:mm");
        }
        sdf.setTimeZone(PreferenceUtil.getTimeZone());
        String txt = String.format("%s %s", thisActivity.getString(R.string.start_time), sdf.format(editItems.entry.getTime()));
        btnSetStart.setText(txt);

        if ( editItems.entryPrev != null )   {
            if(Utils.isSameDay(editItems.entryPrev.getTime(),currentDayTime,PreferenceUtil.getTimeZone()))
            {
                sdf.applyPattern("HH:mm");
            }else{
                sdf.applyPattern("MMM dd HH:mm");
            }
            txt = String.format("%s %s", thisActivity.getString(R.string.end_time), sdf.format(editItems.entryPrev.getTime()));
            btnSetEnd.setText(txt);
        }

    }

    /**
     * While this screen is in front the side menu and action bar menu are disabled, the graph is
     * resized and redrawn, and the receiver starts listening for drag updates.
     */
    @Override
    public void onResume() {
        super.onResume();
        thisActivity.setSideMenuEnable(false);
        thisActivity.enableActionBarMenu(false);
        setGraphSize();
        graphNew.invalidate();
        if (thisActivity != null)
            thisActivity.setCaption(getResources().getString(R.string.transfer_log));

        onTimeUpdate.register(TIME_UPDATE_ACTION);
    }


    /**
     * Handles every button; whichever branch runs, the graphs are redrawn and the captions and
     * status highlights refreshed at the end, also after save or cancel have already called
     * onBackPressed.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btnStartTime) {

            final LogEntry editedEntry = editItems.entry;
            // Bounds come from the base class for an EDIT of the edited entry against the current
            // log list.
            WLIBaseLogActivity.MinMaxTime minMaxTime = WLIBaseLogActivity.MinMaxTime.calculateMaxMinTime(
                    getDriverLogs(false),editedEntry,WLIBaseLogActivity.InsertType.EDIT);

            long mn = minMaxTime.minTime;
            long mx =  minMaxTime.maxTime;

            dateTimedlg = new BoundDateTimePickerDialog(thisActivity, 1);
            Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
            // A null entry would start the picker one millisecond before the maximum.
            cal.setTimeInMillis(editedEntry != null ? editedEntry.getTime() : mx-1);
            Calendar cMin = Calendar.getInstance(PreferenceUtil.getTimeZone());
            // The picker bounds are widened so the current value always lies strictly inside them:
            // with the entry at 1000 ms and a computed minimum of 1000 ms, the minimum becomes 999
            // ms; the maximum is pushed to one millisecond past the current value in the same way.
            if (mn >= cal.getTimeInMillis())
                cMin.setTimeInMillis(cal.getTimeInMillis() - 1);
            else
                cMin.setTimeInMillis(mn);
            Calendar cMax = Calendar.getInstance(PreferenceUtil.getTimeZone());
            if (mx <= cal.getTimeInMillis() )
                cMax.setTimeInMillis(cal.getTimeInMillis() + 1);
            else
                cMax.setTimeInMillis(mx);

            String caption = editItems.entryType.lowerString() + " " + thisActivity.getString(R.string.start) + ": ";

            minMaxTime.cMin = cMin;
            minMaxTime.cMax = cMax;
            dateTimedlg.setDateTime(cal, minMaxTime, caption, null);
            // The start picker receives the end boundary as its next entry and is marked forStart;
            // the end picker below sets current instead.
            dateTimedlg.next = editItems.entryPrev;
            dateTimedlg.forStart = true;
            dateTimedlg.setOnButtonClickListener(new BoundDateTimePickerDialog.OnButtonClickListener() {
                @Override
                public void OnClick(BoundDateTimePickerDialog dialog) {
                    // A cancelled dialog leaves both the entry and the graph unchanged.
                    if (dialog.isCanceled())
                        return;
                    // The graph's copy is looked up by the entry's original time; only when it is
                    // found do both copies get the new time and the graph's day offset move to the
                    // day of the new start, while the redraw and caption refresh run in either
                    // case.
                    LogEntry e = graph.getLogEntry(editedEntry.getOrigTime());
                    if (e != null) {
                        editedEntry.setTime(dialog.getDate().getTime());
                        e.setTime(dialog.getDate().getTime());
                        graphNew.setDaysBefor(getDaysBack(e));
                        graphNew.setEditItems(editItems);
                    }

                    graphNew.invalidate();
                    
                    setButtonsText();
                    setHeadTimeText();
                }
            });
            dateTimedlg.show();

        }
        else if (v.getId() == R.id.btnEndTiem) {

            // Same bounding as the start branch, applied to the end boundary entryPrev.
            final LogEntry editedEntry = editItems.entryPrev;
           
            WLIBaseLogActivity.MinMaxTime minMaxTime = WLIBaseLogActivity.MinMaxTime.calculateMaxMinTime(
                    getDriverLogs(false),editedEntry,WLIBaseLogActivity.InsertType.EDIT);

            long mn = minMaxTime.minTime;
            long mx =  minMaxTime.maxTime;

            dateTimedlg = new BoundDateTimePickerDialog(thisActivity, 1);
            Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
            cal.setTimeInMillis(editedEntry != null ? editedEntry.getTime() : mx-1);
            Calendar cMin = Calendar.getInstance(PreferenceUtil.getTimeZone());
            if (mn >= cal.getTimeInMillis())
                cMin.setTimeInMillis(cal.getTimeInMillis() - 1);
            else
                cMin.setTimeInMillis(mn);
            Calendar cMax = Calendar.getInstance(PreferenceUtil.getTimeZone());
            if (mx <= cal.getTimeInMillis() )
                cMax.setTimeInMillis(cal.getTimeInMillis() + 1);
            else
                cMax.setTimeInMillis(mx);

            String caption = editItems.entryType.lowerString() + " " + thisActivity.getString(R.string.end) + ": ";

            minMaxTime.cMin = cMin;
            minMaxTime.cMax = cMax;
            dateTimedlg.current = editItems.entry;
            dateTimedlg.setDateTime(cal, minMaxTime, caption, null);
            dateTimedlg.setOnButtonClickListener(new BoundDateTimePickerDialog.OnButtonClickListener() {
                @Override
                public void OnClick(BoundDateTimePickerDialog dialog) {
                    if (dialog.isCanceled())
                        return;
                    // Unlike the start branch, the graph's day is not moved here, so it stays on
                    // the day of the start.
                    LogEntry e = graph.getLogEntry(editedEntry.getOrigTime());
                    if (e != null) {
                        editedEntry.setTime(dialog.getDate().getTime());
                        e.setTime(dialog.getDate().getTime());
                        graphNew.setEditItems(editItems);
                    }
                    graphNew.invalidate();
                    setButtonsText();
                    setHeadTimeText();

                }
            });
            dateTimedlg.show();
        }

        else if (v.getId() == R.id.btnOffDuty ) {
            // Each status button sets the new status on the edited entry and on the graph's copy,
            // then rebuilds the reason spinner for that status with the copy's reason; the spinner
            // is left as it was when the copy is not found.
            editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
            LogEntry e = graph.getLogEntry(editItems.entry.getOrigTime());
            if (e != null) {
                e.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
                setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_OFF_DUTY, e.getReason());
            }
        }
        else if (v.getId() == R.id.btnOnDuty ) {
            editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
            LogEntry e = graph.getLogEntry(editItems.entry.getOrigTime());
            if (e != null) {
                e.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
                setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_ON_DUTY, e.getReason());
            }

        }
        else if (v.getId() == R.id.btnSP ) {
            editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_SLEEP_BERTH);
            LogEntry e = graph.getLogEntry(editItems.entry.getOrigTime());
            if (e != null) {
                e.setEntryType(LogEntry.LogEntryType.STATE_SLEEP_BERTH);
                setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_SLEEP_BERTH, e.getReason());
            }

        }
        else if (v.getId() == R.id.btnDriving ) {
            editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
            LogEntry e = graph.getLogEntry(editItems.entry.getOrigTime());
            if (e != null) {
                e.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
                setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_DRIVING, e.getReason());
            }

        }
        else if ( v.getId() == R.id.btnSave)
        {
            onSaveClicked();

        }
        else if ( v.getId() == R.id.btnCancel) {
            // Cancel reloads from the database, lets the back press through and asks for
            // recalculation before leaving, without writing any row.
            reloadDatabase();
            allowBack = true;
            thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
            thisActivity.onBackPressed();
        }
        graphNew.invalidate();
        graph.invalidate();
        setButtonsText();
        setDutyButtons();
    }

    /**
     * Fixed answers to the base class: a back-day count of five and no edit mode.
     */
    @Override
    public int getBackDayCount() {
        return 5;
    }

    @Override
    public boolean isEditMode() {
        return false;
    }
    
    /**
     * Counts whole units of CalculateTimers.DAY_IN_MSEC between now and midnight of the entry's
     * day; the division truncates, so an elapsed span of 1.9 units gives 1. The calendar here uses
     * the device's default time zone, unlike the other calendars in this class, which use
     * PreferenceUtil.getTimeZone().
     */
    public int getDaysBack(LogEntry e) {
        Calendar calEvent = Calendar.getInstance();
        calEvent.setTimeInMillis(e.getTime());
        calEvent.set(Calendar.MILLISECOND,0);
        calEvent.set(Calendar.SECOND,0);
        calEvent.set(Calendar.MINUTE,0);
        calEvent.set(Calendar.HOUR_OF_DAY,0);
        long millSeconds = System.currentTimeMillis() - calEvent.getTimeInMillis();
        return (int)(millSeconds / CalculateTimers.DAY_IN_MSEC);

    }


    /**
     * Validates in a fixed order and stops at the first failure with an error on that field: city,
     * state, a state that StatesMap.formatState can normalize, comment length, then reason; only
     * after all of them pass are the fields copied into editItems.entry and the rows written.
     */
    void onSaveClicked() {

        String city = city_field.getText().toString();
        String state = state_field.getText().toString();

        if (city == null || city.length() == 0 ) {
            city_field.setError("City entry must be set");
            return;
        }

        if (state == null || state.length() == 0) {
            state_field.setError("State entry must be set");
            return;
        }

        // An unrecognized state clears the field; a recognized one is written back in its
        // normalized form.
        String formattedState = StatesMap.formatState(state);
        if(Utils.isNullOrEmpty(formattedState)) {
            state_field.setText("");
            state_field.setError(thisActivity.getString(R.string.state_invalid_state));
            return;
        }
        state_field.setText(formattedState);


        String comment = comment_field.getText().toString();

        // Outside AOBRD-only mode the comment must have 4 to 60 characters, so a two-letter
        // comment such as "ok" is rejected and focus moves to the field.
        if (!PreferenceUtil.isAOBRDOnly()) {
            if (comment.length() < 4 || comment.length() > 60) {
                comment_field.setError("Your comment must be between 4 and 60 characters");
                try {
                    comment_field.requestFocus();
                } catch (Exception ex) {
                }
                return;
            }
        }

        double odometer = Utils.odometerFromString(odometer_field.getText().toString());

        int selectedItemIndex = jobTypeSpinner.getSelectedItemPosition();
        String originalJobType = "";
        // Off-duty and adverse-driving statuses require a reason: position 0 of the list acts as a
        // prompt whose text follows "Please" in the alert, and a real choice is stored as
        // "Reason:" plus its text. Every other status stores an empty reason, even though the
        // on-duty list is shown.
        if (editItems.entry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY || editItems.entry.getEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {
            if (selectedItemIndex == 0) {
                showAlert(thisActivity, "Value Missing", "Please " + jobTypeSpinner.getSelectedItem().toString(), null, null);
                jobTypeSpinner.setFocusable(true);
                jobTypeSpinner.setFocusableInTouchMode(true);
                try {
                    jobTypeSpinner.requestFocus();
                } catch (Exception ex) {
                }
                return;
            }
            if (jobTypeSpinner.getAdapter().getCount() > 0 && selectedItemIndex > 0)
                originalJobType = "Reason:" + jobTypeSpinner.getSelectedItem().toString();
        }

        editItems.entry.setCity(city);
        editItems.entry.setState(formattedState);
        editItems.entry.setOdometer(odometer);
        editItems.entry.setOtherInfo(originalJobType);
        editItems.entry.setDriverComment(comment);
        // With the status unchanged from entrySource nothing is written and the screen stays open;
        // this is the only path through save that does not go back.
        if (editItems.entry.getEntryType() == editItems.entrySource.getEntryType()) {
            System.out.println("no changes , pop up message");
            showAlert(thisActivity, 
                    thisActivity.getString(R.string.no_duty_status_selected), 
                    thisActivity.getString(R.string.no_duty_status_selected_message), null, null);
            return;
        } else {
            // The edit window runs from the edited start time to the end boundary, both ends
            // inclusive. The latest entry has no end boundary, so its window ends now.
            long st,end;
            st = editItems.entry.getTime();
            end = editItems.entryPrev != null ? editItems.entryPrev.getTime() : System.currentTimeMillis();
            String driverID = PreferenceUtil.getLastCoID();
            List<LogEntry> driverStateLogs = new ArrayList<>();
            LogEntry lastEntry = null;
            List<LogEntry> logs = thisActivity.databaseHandler.getAllLogs(driverID, false, false, true);
            // Logs come in ascending time order, so lastEntry ends as the latest driver-state log
            // whose time is strictly before end.
            for (int i=0;i<logs.size();i++) {
                LogEntry logEntry = logs.get(i);
                if (logEntry.isDriverState()){
                    if (logEntry.getTime() < end)
                        lastEntry = logEntry;
                    
                    // Window membership is inclusive at both ends, so a log exactly at end is
                    // collected, while lastEntry, which needs a time strictly before end, skips
                    // it.
                    if (logEntry.getTime() >= st && logEntry.getTime() <= end) {
                        driverStateLogs.add(logEntry);
                    }
                }
            }
            
            System.out.println("Create Driving entry as first line");
            // First line: a copy of entrySource moved to the edited start time, keeping the
            // original status. New rows pass a fresh ERROR-type LogEntry as the second argument to
            // addEditListLogEntry, while changes to existing rows pass the row itself.
            LogEntry entry =  new LogEntry(editItems.entrySource);
            entry.setTime(editItems.entry.getTime());
            entry.setDriverID(driverID);
            thisActivity.addEditListLogEntry(entry.getDriverID(),new LogEntry(LogEntry.LogEntryType.ERROR),entry.getEntryType(), originalJobType,city,formattedState,entry.getTime(),odometer,comment);
            
            // Example with st 10:00, end 12:00 and driver-state logs at 09:00, 10:30, 11:00 and
            // 12:00: lastEntry is 11:00 and the window holds 10:30, 11:00 and 12:00, so the last
            // window log differs and a copy of the 11:00 status is added at 12:00. Without the
            // 12:00 log the window ends with 11:00, so 10:30 is retired and 11:00 itself is moved
            // to 12:00.
            if (lastEntry != null) {
                if (driverStateLogs.size() > 0 && driverStateLogs.get(driverStateLogs.size()-1).getTime() == lastEntry.getTime() ) {
                    if (driverStateLogs.size() > 1) {
                        System.out.println("Delete all entries apart form the last");
                        for (int j=0;j<driverStateLogs.size()-1;j++)
                            inActiveEntry(driverStateLogs.get(j));
                    }
                    System.out.println("Change the time of the last one to the end time");
                    //Now Change the time of the last one to the end time
                    lastEntry.setTime(end);
                    thisActivity.addEditListLogEntry(lastEntry.getDriverID(),lastEntry,lastEntry.getEntryType(), originalJobType,city,formattedState,lastEntry.getTime(),odometer,comment);
                }
                else {
                    System.out.println("Add new entry with type as lastEntry and time as last line");
                    // Add new entry with type as lastEntry and time as last line
                    entry = new LogEntry(lastEntry);
                    entry.setTime(end);
                    // The copy gets a new origTime from the clock, so it does not share the
                    // original time of lastEntry.
                    entry.setOrigTime(System.currentTimeMillis());
                    entry.setDriverID(driverID);
                    thisActivity.addEditListLogEntry(entry.getDriverID(),new LogEntry(LogEntry.LogEntryType.ERROR),entry.getEntryType(), originalJobType,city,formattedState,entry.getTime(),odometer,comment);
                }
            }
            else {
                System.out.println("Add OFF-Duty entry with last line time");
                //Add OFF-Duty entry with last line time
                entry = new LogEntry(editItems.entry);
                entry.setTime(end);
                entry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
                entry.setDriverID(driverID);
                thisActivity.addEditListLogEntry(entry.getDriverID(),new LogEntry(LogEntry.LogEntryType.ERROR),entry.getEntryType(), originalJobType,city,formattedState,entry.getTime(),odometer,comment);
            }

            // The status change is then applied according to which boundaries moved; a null
            // entryPrev counts as unchanged, so the last branch below is reached only when
            // entryPrev exists. With both times unchanged, the entry merges into the end
            // boundary's entry when that one has the new status, is retired when getNext() already
            // has it, and is retyped in place otherwise.
            if (editItems.entry.getTime() == editItems.entrySource.getTime() && (editItems.entryPrev == null || editItems.entryPrev.getTime() == editItems.prevSource.getTime())) {
                if (editItems.prevSource != null && editItems.entry.getEntryType() == editItems.prevSource.getEntryType() ) {
                    System.out.println("Inactive driving entry end edit prev entry time as driving time");
                    //Inactive driving entry and Edit prev entry time as Entry time 
                    editItems.prevSource.setTime(editItems.entrySource.getTime());
                    thisActivity.addEditListLogEntry(editItems.entrySource.getDriverID(),editItems.prevSource,editItems.prevSource.getEntryType(), originalJobType,city,formattedState,editItems.prevSource.getTime(),odometer,comment);
                    inActiveEntry(editItems.entrySource);
                    
                } else if (editItems.getNext() != null && editItems.entry.getEntryType() == editItems.getNext().getEntryType()) {
                    System.out.println("Just Inactive driving entry");
                    inActiveEntry(editItems.entrySource);
                }
                else {
                    System.out.println("Edit current driving entry - replace the entry by new entry with new type.");
                    // Edit current entry - replace the entry by new entry with new type.
                    editItems.entrySource.setEntryType(editItems.entry.getEntryType());
                    thisActivity.addEditListLogEntry(editItems.entrySource.getDriverID(),editItems.entrySource,editItems.entry.getEntryType(), originalJobType,city,formattedState,editItems.entry.getTime(),odometer,comment);
                } 
            } 
            else if (editItems.entry.getTime() != editItems.entrySource.getTime()) {
                // Start moved: with the end unchanged, the new start either moves prevSource there
                // when the statuses match or becomes a new row; with both moved, a new-status row
                // goes at the start and a driving row at the edited end.
                if (editItems.entryPrev == null || editItems.entryPrev.getTime() == editItems.prevSource.getTime() ) {
                    if (editItems.prevSource != null && editItems.entry.getEntryType() == editItems.prevSource.getEntryType()) {
                        System.out.println("Edit prev entry - change the time as first line");
                        // Edit prev entry - change the time as first line
                        editItems.prevSource.setTime(editItems.entry.getTime());
                        thisActivity.addEditListLogEntry(editItems.prevSource.getDriverID(),editItems.prevSource,editItems.prevSource.getEntryType(), originalJobType,city,formattedState,editItems.entry.getTime(),odometer,comment);
                    }
                    else {
                        System.out.println("Add new entry with new type and new time as first line");
                        // Add new entry with new type and new time as first line
                        entry = new LogEntry(editItems.entry);
                        thisActivity.addEditListLogEntry(entry.getDriverID(),new LogEntry(LogEntry.LogEntryType.ERROR),entry.getEntryType(), originalJobType,city,formattedState,entry.getTime(),odometer,comment);
                    }
                }
                else {
                    System.out.println("Add new entry with new type and new time as first line");
                    // Add new entry with new type and new time as first line
                    entry = new LogEntry(editItems.entry);
                    thisActivity.addEditListLogEntry(entry.getDriverID(),new LogEntry(LogEntry.LogEntryType.ERROR),entry.getEntryType(), originalJobType,city,formattedState,entry.getTime(),odometer,comment);
                    System.out.println("Add new driving entry new time as second line");
                    // Add new driving entry new time as second line
                    LogEntry specialEntry = new LogEntry(editItems.entryPrev);
                    // The end row is a copy of entryPrev at its edited time and is always typed as
                    // driving, whatever status entryPrev had.
                    specialEntry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
                    thisActivity.addEditListLogEntry(specialEntry.getDriverID(),new LogEntry(LogEntry.LogEntryType.ERROR),specialEntry.getEntryType(), originalJobType,city,formattedState,specialEntry.getTime(),odometer,comment);
                }
            } else if (editItems.entryPrev.getTime() != editItems.prevSource.getTime()) {
                System.out.println("Edit current drive entry time as end line ");
                // Only the end moved: entrySource is moved to the edited end and written with the
                // new status, and a new-status row is added at the start when getNext() exists
                // with a different status.
                editItems.entrySource.setTime(editItems.entryPrev.getTime());
                thisActivity.addEditListLogEntry(editItems.entrySource.getDriverID(),editItems.entrySource,editItems.entry.getEntryType(), originalJobType,city,formattedState,editItems.entrySource.getTime(),odometer,comment);
                
                if (editItems.getNext() != null && editItems.entry.getEntryType() != editItems.getNext().getEntryType() ) {
                    System.out.println("Add new entry with new type with time as first line");
                    // Add new entry with new type with time as first line
                    entry = new LogEntry(editItems.entry);
                    thisActivity.addEditListLogEntry(entry.getDriverID(),new LogEntry(LogEntry.LogEntryType.ERROR),entry.getEntryType(), originalJobType,city,formattedState,entry.getTime(),odometer,comment);
                }
            }
            
            
            
            // Only the writing path reaches this reload; the unchanged-status path returned before
            // any write.
            reloadDatabase();
        }
        // allowBack is set before onBackPressed so processBackWasPressed returns false for this
        // back press.
        allowBack = true;
        thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
        thisActivity.onBackPressed();
    }



    /**
     * The original row is updated with HOS status 2 and the deleted flag, then a separate
     * EDIT_ENTRY row is added whose time is the original's origTime and whose own origTime is a
     * new unique time from PreferenceUtil, so each retirement makes two database changes.
     */
    void inActiveEntry(LogEntry origEntry) {
        // mark the original entry as deleted and log an edit entry for it
        LogEntry entry = new LogEntry();
        entry.setEntryType(LogEntry.LogEntryType.EDIT_ENTRY);
        entry.setDriverID(origEntry.getDriverID());
        entry.setTruckId(PreferenceUtil.getLastTruckNumber());
        entry.setTime(origEntry.getOrigTime());
        entry.setIsDeleted(true);
        entry.setOrigTime(PreferenceUtil.getCurrentUniqueTime());
        origEntry.setHosStatus(2);
        origEntry.setIsDeleted(true);
        thisActivity.databaseHandler.updateLogger(origEntry);  // Mark item as deleted
        thisActivity.databaseHandler.addLogger(entry,null);
    }



    /**
     * Submitting is turned off on this screen: submitNow does nothing and isSubmitEnabled returns
     * false.
     */
    @Override
    public void submitNow() {
        return;
    }
    @Override
    public boolean isSubmitEnabled() {
        return false;
    }
    /**
     * Picks the reason list by status id: on duty, adverse driving, or off duty, where the
     * off-duty list depends on whether the shared calculator uses the US_TX_OIL rules. Any other
     * status hides the reason region and leaves the adapter from the previous call in place. A
     * reason is preselected by its position in the new list, only when a list was built and the
     * reason is not empty.
     */
    void setSpinnerJobType(Activity activity,LogEntry.LogEntryType entryType, String reason) {
        boolean showJobReason = true;
        if (entryType.id() == LogEntry.LogEntryType.STATE_ON_DUTY.id()) {
            adapter = ArrayAdapter.createFromResource(activity, R.array.on_duty_reasons_list,
                    R.layout.state_spinner_text);
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            preSpinText.setText(thisActivity.getString(R.string.on_duty_job));
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);
        }
        else if (entryType.id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
            adapter = ArrayAdapter.createFromResource(activity, R.array.adverse_driving_reasons_list,
                    R.layout.state_spinner_text);
            preSpinText.setText(thisActivity.getString(R.string.adverse_driving_reason));
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);
        }
        else if (entryType.id() == LogEntry.LogEntryType.STATE_OFF_DUTY.id()) {
            adapter = ArrayAdapter.createFromResource(activity, 
                    (DriverLogApplication.getApp().getCalculateTimers().getCalculateRules() == CalculateTimers.CalculateRules.US_TX_OIL) ? R.array.off_duty_reasons_list_tx_oil : R.array.off_duty_reasons_list, R.layout.state_spinner_text);
            preSpinText.setText(thisActivity.getString(R.string.off_duty_reason));
            adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
            jobTypeSpinner.setAdapter(adapter);
            jobTypeRegion.setVisibility(View.VISIBLE);
        }
        else {
            jobTypeRegion.setVisibility(View.GONE);
            showJobReason = false;
        }

        if ( showJobReason && ! Utils.isNullOrEmpty(reason) ) { 
            jobTypeSpinner.setSelection(adapter.getPosition(reason));
        }
    }

    /**
     * Returns true until allowBack is set, that is until save, cancel or backWasPressed have
     * prepared to leave.
     */
    @Override
    public boolean processBackWasPressed() {
        return allowBack == false;
    }

    /**
     * Reloads the database, gives both graph references a fresh log list, redraws and asks for
     * recalculation, then sets allowBack before calling onBackPressed so that this second back
     * press passes processBackWasPressed.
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
    public void showDeletedEntriesChanges() {
    }

    /**
     * Which handle is being dragged: 0 none, 1 the start handle, 2 the end handle.
     */
    int sideSelect  = 0;
    
    /**
     * Turns drags on the graph into time changes, and handles nothing until the graph has an
     * edited event. Each handle is a strip 50 dp wide below graph.START_Y, to the left of the
     * item's start pixel for the start and to the right of its end pixel for the end; touches
     * elsewhere return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (graph.editEvent==null) return false;
        float touchX = event.getX();
        float touchY = event.getY();
        // drag area just left of the edited item's start moves the start time
        if ( (touchX > graph.startXPixelForItem(graph.editEvent)-graph.dp2Pix(50) && touchX < graph.startXPixelForItem(graph.editEvent) 
                && touchY > graph.START_Y ) ) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startXtouch = touchX;
                    deltaX = 0;
                    sideSelect = 1;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    deltaX = (touchX-startXtouch);
                    // The drag distance becomes milliseconds and is applied only in whole minutes,
                    // rounded toward zero: 150,000 ms gives 120,000, and -90,000 ms gives -60,000
                    // because the remainder keeps the sign of the dividend.
                    int milSec = (int)graph.pixToMilliseconds(deltaX);
                    if ( Math.abs(milSec) >= 60000) {
                        milSec = milSec - (milSec % 60000);
                        // The clamps below run in order and later ones win: a minute above the
                        // computed minimum, inside the graph's day, a minute before now, no
                        // earlier than the original start, and a minute before the next entry when
                        // there is one.
                        long newTime = editItems.entry.getTime()+milSec;
                        if (newTime < editItems.minMaxTime.minTime) {
                            newTime = editItems.minMaxTime.minTime + 60000;
                        }
                        long max = editItems.minMaxTime.maxTime;
                        if ( newTime < graph.listGraph.getStartOfTheDay()) 
                            newTime = graph.listGraph.getStartOfTheDay();
                        if ( newTime > graph.listGraph.getEndOfTheDay() )
                            newTime = graph.listGraph.getEndOfTheDay()-60000;
                        if ( newTime > System.currentTimeMillis() )
                            newTime = System.currentTimeMillis() - 60000;
                        if ( newTime <= editItems.entrySource.getTime())
                            newTime = editItems.entrySource.getTime();
                        if ( graph.nextTime > 0 && newTime >= graph.editEvent.next.logEntry.getTime())
                            newTime = graph.editEvent.next.logEntry.getTime()-60000;
                        
                        editItems.entry.setTime(newTime);
                        graph.editEvent.logEntry.setTime(newTime);
                        startXtouch = touchX;
                        deltaX = 0;
                        graph.invalidate();
                        getContext().sendBroadcast(new Intent(TIME_UPDATE_ACTION));
                    }
                    // MOVE is reported as handled even when the step stayed under a minute and
                    // nothing changed.
                    return true; //handled
                case MotionEvent.ACTION_UP:
                    sideSelect = 0;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    startXtouch=0;deltaX=0;sideSelect = 0;
                    return true;
                default:
                    return false;
            }
        }
        
        // drag area just right of the edited item's end moves the end time
        else if ( ( touchX > graph.endXPixelForItem(graph.editEvent)
                && touchX < graph.endXPixelForItem(graph.editEvent) + graph.dp2Pix(50) 
                && touchY > graph.START_Y ) ) {
            
            // The end handle only works when a following driver-state entry exists to move.
            if (graph.editEvent.getNextDriverState() == null)
                return false;
            
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startXtouch = touchX;
                    deltaX = 0;
                    sideSelect = 2;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    deltaX = (touchX-startXtouch);
                    int milSec = (int)graph.pixToMilliseconds(deltaX);
                    if ( Math.abs(milSec) >= 60000) {
                        milSec = milSec - (milSec % 60000);
                        // The end moves editItems.getPrev() and the graph's next entry together;
                        // the clamps keep it a minute inside minMaxTimeNext, inside the day, a
                        // minute before now, no later than the original end, and a minute after
                        // the start when eventTime is positive.
                        long newTime = editItems.getPrev().getTime()+milSec;
                        if (newTime < editItems.minMaxTimeNext.minTime)
                            newTime = editItems.minMaxTimeNext.minTime + 60000;
                        if (newTime > editItems.minMaxTimeNext.maxTime)
                            newTime = editItems.minMaxTimeNext.maxTime - 60000;

                        if ( newTime < graph.listGraph.getStartOfTheDay())
                            newTime = graph.listGraph.getStartOfTheDay();
                        if ( newTime > graph.listGraph.getEndOfTheDay())
                            newTime = graph.listGraph.getEndOfTheDay()-60000;
                        if ( newTime > System.currentTimeMillis() )
                            newTime = System.currentTimeMillis() - 60000;
                        if (newTime >= editItems.prevSource.getTime()) 
                            newTime = editItems.prevSource.getTime();
                        if ( eventTime > 0 && newTime <= graph.editEvent.logEntry.getTime())
                            newTime = graph.editEvent.logEntry.getTime() + 60000;
                        
                        editItems.getPrev().setTime(newTime);
                        graph.editEvent.next.logEntry.setTime(newTime);
                        startXtouch = touchX;
                        deltaX = 0;
                        graph.invalidate();
                        getContext().sendBroadcast(new Intent(TIME_UPDATE_ACTION));
                    }
                    return true; //handled
                case MotionEvent.ACTION_UP:
                    sideSelect = 0;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    startXtouch=0;deltaX=0;sideSelect = 0;
                    return true;
                default:
                    return false;
            }
            
        }
        
        return false;
    }

}
