/*
 * Lets the driver build a new duty-status entry. The form edits editItems.entry, and the previous
 * entry, entryPrev, supplies the end time. Both are drawn on an editable graph. onCreateView fills
 * the form and graph from editItems. onClick changes times through a bounded date-time dialog,
 * changes the duty type, and refreshes labels and highlights. Saving runs onSaveClicked, which
 * validates the fields and under Canada rules may first ask to deactivate cycle-switch entries. It
 * then calls doChanges to write the entries, reload, broadcast a recalculation and go back. A
 * receiver registered only between onResume and onPause refreshes the time labels, and allowBack
 * decides whether back presses are intercepted.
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

public class AddLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
	/**
	 * Action the onTimeUpdate receiver listens for while the screen is resumed; broadcasting it
	 * re-renders the start and end button labels.
	 */
	public static final String TIME_UPDATE_ACTION = "time_update_action";

	public Spinner jobTypeSpinner;
	public TextView preSpinText;

	Button btnSetStart;
	Button btnSetEnd;
	EditText odometer_field; 
	EditText city_field;
	AutoCompleteTextView state_field;
	EditText comment_field;
	public TextView txtTime;

	Button btnOffDuty;
	Button btnOnDuty;
	Button btnSp;
	Button btnDriving;

	Button btnCancel;
    Button btnSave;

    BoundDateTimePickerDialog dateTimedlg;
    String driverId;

	ArrayAdapter<CharSequence> adapter;
	View jobTypeRegion;

	/**
	 * Entry time stored by setHeadTimeText; setButtonsText compares the start and end times
	 * against this day to decide whether a label needs the date.
	 */
	private long currentDayTime;

	/**
	 * Only refreshes the button labels; register in onResume and unRegister in onPause keep it
	 * active just while the screen is in front.
	 */
	BroadcastReceiverBase onTimeUpdate = new BroadcastReceiverBase() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setButtonsText();
		}
	};

    /**
     * Entry time as first shown, before any dialog edits; doChanges recalculates violations from
     * the earlier of this and the final time, so a moved entry is rechecked from whichever
     * position came first.
     */
    long eventTime;
	GraphViewEdit graph;

	@Override
	public int getRootLayoutId() {
		return R.layout.activity_edit_log;
	}

	@Override
	public int getBackDayCount() {
		return 5;
	}

	@Override
	public boolean isEditMode() {
		return false;
	}

	@Override
	public boolean isSubmitEnabled() {
		return false;
	}

    @Override
    public void showDeletedEntriesChanges() {

    }

    @Override
	public void submitNow() {

	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so whatever the base onCreate does runs while these flags
		// still hold their previous values.
		isEditActivity = true;
        isAddLogActivity = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView, editItems and graphNew used below are base-class fields this call must have
		// prepared; the lookups here depend on it.
		super.onCreateView(inflater, container, savedInstanceState);

		btnSetStart = (Button) rootView.findViewById(R.id.btnStartTime);
		btnSetEnd = (Button) rootView.findViewById(R.id.btnEndTiem);
        eventTime = editItems.entry.getTime();

        // With no previous entry there is no end time to edit, so the end button is hidden and
        // setButtonsText never labels it; this also keeps the end-time click branch from running
        // with a null entry.
        if (editItems.entryPrev == null)
            btnSetEnd.setVisibility(View.GONE);

		odometer_field = (EditText) rootView.findViewById(R.id.etOdometer);
		city_field = (EditText) rootView.findViewById(R.id.etCity);
		state_field = (AutoCompleteTextView) rootView.findViewById(R.id.etState);
        comment_field = (EditText) rootView.findViewById(R.id.etComment);
		Utils.setStatesFiledAutoComplete(state_field);

		txtTime = (TextView) rootView.findViewById(R.id.txtTime);

		jobTypeRegion = rootView.findViewById(R.id.jobTypeRegion);
		preSpinText = (TextView) rootView.findViewById(R.id.preSpinText);
		jobTypeSpinner = (Spinner) rootView.findViewById(R.id.jobTypeSpinner);

		btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		btnSave = (Button) rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

		btnOffDuty = (Button) rootView.findViewById(R.id.btnOffDuty);
		btnOnDuty = (Button) rootView.findViewById(R.id.btnOnDuty);
		btnSp = (Button) rootView.findViewById(R.id.btnSP);
		btnDriving = (Button) rootView.findViewById(R.id.btnDriving);

		// Each duty button appears only if editItems allows switching the entry to that type;
		// hidden buttons still get listeners but cannot be tapped.
		btnOffDuty.setVisibility(editItems.canChangeTo(LogEntry.LogEntryType.STATE_OFF_DUTY) ? View.VISIBLE : View.GONE);
		btnOnDuty.setVisibility(editItems.canChangeTo(LogEntry.LogEntryType.STATE_ON_DUTY) ? View.VISIBLE : View.GONE);
		btnSp.setVisibility(editItems.canChangeTo(LogEntry.LogEntryType.STATE_SLEEP_BERTH) ? View.VISIBLE : View.GONE);
		btnDriving.setVisibility(editItems.canChangeTo(LogEntry.LogEntryType.STATE_DRIVING) ? View.VISIBLE : View.GONE);

		btnSetStart.setOnClickListener(this);
		btnSetEnd.setOnClickListener(this);
		btnOffDuty.setOnClickListener(this);
		btnOnDuty.setOnClickListener(this);
		btnSp.setOnClickListener(this);
		btnDriving.setOnClickListener(this);

		// The graph shares editItems with the form, so type and time changes made in onClick show
		// up in the drawing after invalidate.
		graphNew.setDaysBefor(editItems.getDaysBack());
        graphNew.setEditItems(editItems);

        // The cast throws ClassCastException if graphNew is any other view type; graph is kept for
        // its getLogEntry lookups.
        graph = (GraphViewEdit) graphNew;

		// An odometer of zero or less leaves the field empty instead of showing 0.
		if (editItems.entry.getOdometer() > 0) {
			odometer_field.setText(Utils.odometerToString(editItems.entry.getOdometer()));
		}
		if (!Utils.isNullOrEmpty(editItems.entry.getCity())) {
			city_field.setText(editItems.entry.getCity());
		}
		if (!Utils.isNullOrEmpty(editItems.entry.getState())) {
			state_field.setText(editItems.entry.getState());
		}

		// Must run before setButtonsText, because it sets currentDayTime, which the labels are
		// compared against.
		setHeadTimeText();

		setSpinnerJobType(thisActivity, editItems.entry.getEntryType(), editItems.entry.getReason());
		setButtonsText();
        setDutyButtons();
		return rootView;
	}

	/**
	 * The header reads "Today" when the entry falls on today in the preference time zone,
	 * otherwise weekday, month and day via the "E MMM dd" pattern in that same zone.
	 */
	void setHeadTimeText() {
		currentDayTime = editItems.entry.getTime();

		if (Utils.isToday(currentDayTime, PreferenceUtil.getTimeZone()))
			txtTime.setText("Today");
		else {
			SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("E MMM dd");
			dateFormatForMonth.setTimeZone(PreferenceUtil.getTimeZone());

			txtTime.setText(dateFormatForMonth.format(currentDayTime));
		}
	}

	/**
	 * Counts whole days from midnight of the entry's day to now, using the device's default zone.
	 * Example: an entry two days ago at 14:00 floors to midnight two days ago; at 09:00 today that
	 * is 2 days 9 hours, and integer division gives 2.
	 */
	public int getDaysBack(LogEntry entry) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(entry.getTime());

		c1.set(Calendar.MILLISECOND, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.HOUR_OF_DAY, 0);

		return (int) ((System.currentTimeMillis() - c1.getTimeInMillis()) / CalculateTimers.DAY_IN_MSEC);
	}

    @Override
    public void onPause() {
        super.onPause();
		// Undoes the menu disabling done in onResume and stops the time receiver, so the pair must
		// stay symmetric.
		thisActivity.setSideMenuEnable(true);
        thisActivity.enableActionBarMenu(true);

        onTimeUpdate.unRegister();
    }

    /**
     * Clears all four highlights, then highlights only the current type. Sleeper berth reuses the
     * off-duty drawable. Any other type, such as adverse driving, leaves every button unselected.
     */
    void setDutyButtons() {
		btnOnDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.duty_unselected));
		btnOffDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.duty_unselected));
		btnDriving.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.duty_unselected));
		btnSp.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.duty_unselected));

		switch (editItems.entry.getEntryType()) {
		case STATE_OFF_DUTY:
			btnOffDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.offduty_selected));
			break;
		case STATE_ON_DUTY:
			btnOnDuty.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.onduty_selected));
			break;
		case STATE_SLEEP_BERTH:
			btnSp.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.offduty_selected));
			break;
		case STATE_DRIVING:
			btnDriving.setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.driving_selected));
			break;

		default:
			break;
		}
	}

	/**
	 * Each label uses "HH:mm" when its time is on the same day as currentDayTime, otherwise "MMM
	 * dd HH:mm". One formatter is reused with applyPattern, and the zone is set before the first
	 * format call.
	 */
	void setButtonsText() {
		SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("HH:mm");
		String expectedPattern;

        if(Utils.isSameDay(editItems.entry.getTime(), currentDayTime, PreferenceUtil.getTimeZone()))
			expectedPattern = "HH:mm";
		else
			expectedPattern = "MMM dd HH:mm";

		dateFormatForMonth.applyPattern(expectedPattern);
		dateFormatForMonth.setTimeZone(PreferenceUtil.getTimeZone());
		String text = String.format("%s %s",
                thisActivity.getString(R.string.start_time),
				dateFormatForMonth.format(editItems.entry.getTime()));

		btnSetStart.setText(text);

        // The end button shows entryPrev's time; it is skipped entirely when there is no previous
        // entry, matching the hidden button.
        if(editItems.entryPrev != null) {
            if(Utils.isSameDay(editItems.entryPrev.getTime(), currentDayTime, PreferenceUtil.getTimeZone()))
                expectedPattern = "HH:mm";
            else
                expectedPattern = "MMM dd HH:mm";

            dateFormatForMonth.applyPattern(expectedPattern);
            text = String.format("%s %s",
                    thisActivity.getString(R.string.end_time),
                    dateFormatForMonth.format(editItems.entryPrev.getTime()));

            btnSetEnd.setText(text);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        // The side menu and action bar menu stay off while this screen is in front; onPause turns
        // them back on.
        thisActivity.setSideMenuEnable(false);
        thisActivity.enableActionBarMenu(false);
        // Size is applied before invalidate so the redraw uses the full-width layout.
        setGraphSize();
		graphNew.invalidate();

        if (thisActivity != null) {
            thisActivity.setCaption(getResources().getString(R.string.entry_add));
        }

        onTimeUpdate.register(TIME_UPDATE_ACTION);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnStartTime) {
			final LogEntry editedEntry = editItems.entry;
			// Allowed range for the new start time comes from the surrounding driver logs,
			// computed by MinMaxTime in EDIT mode.
			MinMaxTime tmpCal = MinMaxTime.calculateMaxMinTime(
					getDriverLogs(false), editedEntry, InsertType.EDIT);

			long minTime = tmpCal.minTime;
			long maxTime = tmpCal.maxTime;

			dateTimedlg = new BoundDateTimePickerDialog(
					thisActivity, 1);

			Calendar cSet = Calendar.getInstance(PreferenceUtil.getTimeZone());
			// The picker opens at the entry's time, or one millisecond before maxTime if there is
			// no entry.
			cSet.setTimeInMillis(editedEntry != null ? editedEntry.getTime()
					: maxTime - 1);
            Calendar cMin = Calendar.getInstance(PreferenceUtil.getTimeZone());
			// Widens the bounds so they always contain the opening value. Example: minTime 1000
			// and cSet 1000 gives cMin 999; likewise maxTime 5000 and cSet 5000 gives cMax 5001.
			if (minTime >= cSet.getTimeInMillis())
				cMin.setTimeInMillis(cSet.getTimeInMillis() - 1);
			else
				cMin.setTimeInMillis(minTime);

            Calendar cMax = Calendar.getInstance(PreferenceUtil.getTimeZone());
			if (maxTime <= cSet.getTimeInMillis())
				cMax.setTimeInMillis(cSet.getTimeInMillis() + 1);
			else
				cMax.setTimeInMillis(maxTime);

			String title = editItems.entryType.lowerString()
                    + " " + thisActivity.getString(R.string.start) + ": ";

			tmpCal.cMin = cMin;
			tmpCal.cMax = cMax;
			dateTimedlg.setDateTime(cSet, tmpCal, title, null);

			// The dialog receives the other entry under edit as a neighbour: entryPrev as next
			// here, and entry as current in the end-time branch.
			dateTimedlg.next = editItems.entryPrev;
			dateTimedlg.setOnButtonClickListener(new BoundDateTimePickerDialog.OnButtonClickListener() {
				@Override
				public void OnClick(BoundDateTimePickerDialog dailog) {
					if (!dailog.isCanceled()) {
						// The graph keeps its own LogEntry, found by original time. Only when it
						// is found are both it and the form entry moved, keeping drawing and form
						// in step; labels and header refresh either way.
						LogEntry entry = graph.getLogEntry(editedEntry
								.getOrigTime());
						if (entry != null) {
							editedEntry.setTime(dailog.getDate().getTime());
							entry.setTime(dailog.getDate().getTime());
                            graphNew.setEditItems(editItems);
                            // Moving the start can change its day, so the graph's day range is
                            // recomputed from the new time.
                            graphNew.setDaysBefor(getDaysBack(entry));
						}
						graphNew.invalidate();

                        // Labels are refreshed before the header, so they still compare against
                        // the previous currentDayTime until the next refresh.
                        setButtonsText();

                        setHeadTimeText();

					}
				}
			});

			dateTimedlg.show();

		} else if (v.getId() == R.id.btnEndTiem) {
			// Mirrors the start branch but edits entryPrev. It is reachable only when entryPrev
			// exists, because the button is otherwise hidden, and it leaves the graph's day range
			// unchanged.
			final LogEntry editedEntry = editItems.entryPrev;
			MinMaxTime tmpCal = MinMaxTime.calculateMaxMinTime(
					getDriverLogs(false), editedEntry, InsertType.EDIT);

			long minTime = tmpCal.minTime;
			long maxTime = tmpCal.maxTime;

			dateTimedlg = new BoundDateTimePickerDialog(thisActivity, 1);

			Calendar cSet = Calendar.getInstance(PreferenceUtil.getTimeZone());
			cSet.setTimeInMillis(editedEntry != null ? editedEntry.getTime()
					: maxTime - 1);
            Calendar cMin = Calendar.getInstance(PreferenceUtil.getTimeZone());
			if (minTime >= cSet.getTimeInMillis())
				cMin.setTimeInMillis(cSet.getTimeInMillis() - 1);
			else
				cMin.setTimeInMillis(minTime);

            Calendar cMax = Calendar.getInstance(PreferenceUtil.getTimeZone());
			if (maxTime <= cSet.getTimeInMillis())
				cMax.setTimeInMillis(cSet.getTimeInMillis() + 1);
			else
				cMax.setTimeInMillis(maxTime);


            String title = editItems.entryType.lowerString() + " " + thisActivity.getString(R.string.end) + ": ";

			tmpCal.cMin = cMin;
			tmpCal.cMax = cMax;
			dateTimedlg.setDateTime(cSet, tmpCal, title, null);

			dateTimedlg.current = editItems.entry;
			dateTimedlg.setOnButtonClickListener(new BoundDateTimePickerDialog.OnButtonClickListener() {
				@Override
				public void OnClick(BoundDateTimePickerDialog dailog) {
					if (!dailog.isCanceled()) {
						LogEntry entry = graph.getLogEntry(editedEntry.getOrigTime());
						if (entry != null) {
							editedEntry.setTime(dailog.getDate().getTime());
							entry.setTime(dailog.getDate().getTime());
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
			// Each duty button sets the type on the form entry and, if found, on the graph's copy.
			// It then reloads the reason list for that type and keeps the stored reason selected
			// when the list contains it.
			editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
			LogEntry entry = graph.getLogEntry(editItems.entry.getOrigTime()); 
			if (entry != null) {
				entry.setEntryType(LogEntry.LogEntryType.STATE_OFF_DUTY);
				setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_OFF_DUTY, entry.getReason());
			}

		} else if (v.getId() == R.id.btnOnDuty) {
			editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
			LogEntry entry = graph.getLogEntry(editItems.entry.getOrigTime()); 
			if (entry != null){
				entry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
				setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_ON_DUTY, entry.getReason());
			}

		} else if (v.getId() == R.id.btnSP) {
			editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_SLEEP_BERTH);
			LogEntry entry = graph.getLogEntry(editItems.entry.getOrigTime()); 
			if (entry != null){
				entry.setEntryType(LogEntry.LogEntryType.STATE_SLEEP_BERTH);
				setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_SLEEP_BERTH, entry.getReason());
			}

		} else if (v.getId() == R.id.btnDriving) {
			editItems.entry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
			LogEntry entry = graph.getLogEntry(editItems.entry.getOrigTime()); 
			if (entry != null) {
				entry.setEntryType(LogEntry.LogEntryType.STATE_DRIVING);
				setSpinnerJobType(thisActivity, LogEntry.LogEntryType.STATE_DRIVING, entry.getReason());
			}

		} else if (v.getId() == R.id.btnSave) {
			// Save may return early on a validation error or wait on a confirmation dialog; the
			// shared refresh at the end of onClick runs regardless.
			onSaveClicked();

        } else if (v.getId() == R.id.btnCancel) {
            // Cancel discards edits by reloading from the database. It sets allowBack so
            // processBackWasPressed returns false for the following onBackPressed.
            reloadDatabase();
            allowBack = true;

            thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
            thisActivity.onBackPressed();
		}

		// Runs after every click, including one that only opened a dialog; the dialog callbacks
		// refresh again once a time is confirmed.
		graphNew.invalidate();
		graph.invalidate();

		setButtonsText();
		setDutyButtons();
	}

	/**
	 * Filled by onSaveClicked and read by doChanges, which may run later from the confirmation
	 * callback, so they hold the validated values in between.
	 */
	String city = "";
	String state = ""; 
	String otherInfo = "";
	String driverCommentText = "";
	double odometer = 0;

	/**
	 * Checks run in order: city, state, comment, then reason. Each failure marks the field or
	 * shows an alert and returns without saving.
	 */
	void onSaveClicked(){
		city = city_field.getText().toString();
		state = state_field.getText().toString();

		if (city == null || city.length() == 0) {
			city_field.setError("City entry must be set");
			return;
		}
		if (state == null || state.length() == 0) {
			state_field.setError("State entry must be set");
			return;
		}

		// A state that StatesMap cannot normalize is cleared and flagged; a recognized one
		// replaces the typed text with its formatted form.
		String frState = StatesMap.formatState(state);

		if (Utils.isNullOrEmpty(frState)) {
			state_field.setText("");
			state_field.setError(thisActivity.getString(R.string.state_invalid_state));
			return;
		}

		state = frState;
		state_field.setText(frState);
        driverCommentText = comment_field.getText().toString();

        if(!PreferenceUtil.isAOBRDOnly()) {
            // Unless the app is AOBRD-only, the comment must be 4 to 60 characters: "ok" (2)
            // fails, 4 or 60 pass, 61 fails.
            if (driverCommentText.length() < 4 || driverCommentText.length() > 60) {
                comment_field.setError("Your comment must be between 4 and 60 characters");

                try {
                    comment_field.requestFocus();
                } catch (Exception e) {
                }

                return;
            }
        }

		odometer = Utils.odometerFromString(odometer_field.getText()
				.toString());

		int selected = jobTypeSpinner.getSelectedItemPosition();
		// A reason is required only for off-duty and adverse driving. On-duty saves a reason only
		// when one is selected, and other types leave otherInfo empty.
		otherInfo = "";
		if (editItems.entry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY
				|| editItems.entry.getEntryType() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING) {

			// Position 0 counts as no choice; the alert prefixes "Please " to that first item's
			// text.
			if (selected == 0) {
				showAlert(thisActivity, "Value Missing", "Please "
						+ jobTypeSpinner.getSelectedItem().toString(),
						null, null);

				jobTypeSpinner.setFocusable(true);
				jobTypeSpinner.setFocusableInTouchMode(true);

				try {
					jobTypeSpinner.requestFocus();
				} catch (Exception e) {
				}

				return;
			}
			jobTypeSpinner.getAdapter().getCount();

			if (selected > 0)
				otherInfo = "Reason:"
						+ jobTypeSpinner.getSelectedItem().toString();
		} else if (editItems.entry.getEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY && selected > 0) {
			otherInfo = "Reason:" + jobTypeSpinner.getSelectedItem().toString();
		}

		editItems.entry.setCity(city);
		editItems.entry.setState(state);
		editItems.entry.setOdometer(odometer);
        editItems.entry.setOtherInfo(otherInfo);
        editItems.entry.setDriverComment(driverCommentText);
        // The driver id comes from the source entry, so the new entry belongs to the same driver.
        editItems.entry.setDriverID(editItems.entrySource.getDriverID());

		if(PreferenceUtil.isCanadaRuleEnabled()) {
            boolean hasSwitchCycle = false;
            // Under Canada rules, the time from which cycle switches must be cleared is checked.
            // The scan skips deleted and on-duty-state entries and stops at the first older entry,
            // which relies on getDriverLogs listing newest first.
            long clearSwitchCycleFrom = editItems.isCycleChangedFrom(true);

            for (LogEntry entry : getDriverLogs(false)) {
                if(entry.isDeleted() || entry.isOnDutyState())
                    continue;
                if (entry.getTime() < clearSwitchCycleFrom)
                    break;

                if (entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1
                        || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2)
                    hasSwitchCycle = true;
            }

            if (clearSwitchCycleFrom > 0 && hasSwitchCycle) {
                // Asks before saving. Yes deactivates the matching switch-cycle entries on the UI
                // thread and then saves. No does nothing, so the screen stays open unsaved.
                thisActivity.showAlertDialogCustomMessage(
                        thisActivity.getString(R.string.notice),
                        thisActivity.getString(R.string.delete_switch_cycle_message),
                        "",
                        thisActivity.getString(R.string.yes),
                        new Runnable() {
                            @Override
                            public void run() {
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Repeats the same scan when the user confirms, so it acts
                                        // on the logs as they are at that moment.
                                        for (LogEntry entry : getDriverLogs(false)) {
                                            if(entry.isDeleted() || entry.isOnDutyState())
                                                continue;
                                            if (entry.getTime() < clearSwitchCycleFrom)
                                                break;

                                            if (entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1
                                                    || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2)
                                                markEntryAsInActive(entry);
                                        }

                                        doChanges();
                                    }
                                });
                            }
                        },
                        thisActivity.getString(R.string.no),
                        new Runnable() {
                            @Override
                            public void run() {}
                        });
            } else {
                doChanges();
            }
        } else {
            doChanges();
        }
	}

	/**
	 * Writes only if the entry changed. The previous entry is written first through its source
	 * entry, then the new entry. Reloading, allowing back, broadcasting the recalculation and
	 * leaving happen in every case.
	 */
	void doChanges() {
        boolean needReCalculation = false;

        if (editItems.isEntryChanged()) {
            needReCalculation = true;
            // Copy of the edited entry, used for its driver id, type and time in the write below.
            LogEntry entry = new LogEntry(editItems.entry);
            editItems.entrySource.setEntryType(editItems.entry.getEntryType());

            if (editItems.isEntryPrevChanged()) {
                thisActivity.addEditListLogEntry(entry.getDriverID(), editItems.prevSource,
                        editItems.entryPrev.getEntryType(), editItems.entryPrev.getOtherInfo(),
						editItems.entryPrev.getCity(), editItems.entryPrev.getState(),
                        editItems.entryPrev.getTime(), editItems.entryPrev.getOdometer(),
						driverCommentText);
            }

            // Unlike the previous-entry call, this passes null as the source and uses the
            // validated field values instead of the entry's own getters.
            thisActivity.addEditListLogEntry(entry.getDriverID(), null, entry.getEntryType(),
                    otherInfo, city, state, entry.getTime(), odometer, driverCommentText);

		}

		reloadDatabase();
		allowBack = true;

        thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));

        if(needReCalculation && baseLogActivity != null)
            baseLogActivity.reCalculateViolation(Math.min(eventTime, editItems.entry.getTime()));

		thisActivity.onBackPressed();
	}

	boolean allowBack;
	public WLIBaseLogActivity baseLogActivity;

	@Override
	void setGraphSize() {
		// The graph is as wide as the screen and a quarter as tall, based on width; a 1080 px wide
		// display gives 1080×270.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.x / 4;

		ViewGroup.LayoutParams params = graphNew.getLayoutParams();
		params.width = width;
		params.height = height;

		graphNew.setLayoutParams(params);
	}

	/**
	 * Chooses the reason list by type. The off-duty list depends on whether US_TX_OIL rules are
	 * active, and any type other than on-duty, adverse driving or off-duty hides the reason
	 * region. A stored reason is selected by its position in the new adapter.
	 */
	void setSpinnerJobType(Activity act, LogEntry.LogEntryType newType, String jobType) {
		boolean visible = false;
		if (newType.id() == LogEntry.LogEntryType.STATE_ON_DUTY.id()) {
			adapter = ArrayAdapter.createFromResource(act,
					R.array.on_duty_reasons_list, R.layout.state_spinner_text);
			adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
			preSpinText.setText(thisActivity.getString(R.string.on_duty_job));
			jobTypeSpinner.setAdapter(adapter);

			jobTypeRegion.setVisibility(View.VISIBLE);
			visible = true;

		} else if (newType.id() == LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id()) {
			adapter = ArrayAdapter.createFromResource(act,
					R.array.adverse_driving_reasons_list, R.layout.state_spinner_text);
			preSpinText.setText(thisActivity.getString(R.string.adverse_driving_reason));
			adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
			jobTypeSpinner.setAdapter(adapter);
			jobTypeRegion.setVisibility(View.VISIBLE);
			visible = true;

		} else if (newType.id() == LogEntry.LogEntryType.STATE_OFF_DUTY.id()) {
			adapter = ArrayAdapter.createFromResource(
					act,
					DriverLogApplication.getApp().getCalculateTimers()
							.getCalculateRules() == CalculateTimers.CalculateRules.US_TX_OIL ? R.array.off_duty_reasons_list_tx_oil
							: R.array.off_duty_reasons_list, R.layout.state_spinner_text);
			preSpinText.setText(thisActivity.getString(R.string.off_duty_reason));
			adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
			jobTypeSpinner.setAdapter(adapter);
			jobTypeRegion.setVisibility(View.VISIBLE);
			visible = true;

		} else
			jobTypeRegion.setVisibility(View.GONE);

		if(visible && !Utils.isNullOrEmpty(jobType))
			jobTypeSpinner.setSelection(adapter.getPosition(jobType));
	}

	@Override
	public boolean processBackWasPressed() {
		// Stays true until cancel, doChanges or backWasPressed sets allowBack.
		return !allowBack;
	}

	@Override
	public void backWasPressed() {
		// Back discards edits like cancel, and also reloads the logs into both graph references
		// and redraws before leaving.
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
    protected void setGraphData() {
        // Gives the graph its source logs, current logs and calculator; does nothing if the graph
        // view does not exist yet.
        if (graphNew != null) {
            graphNew.setDriverLogsSrc(driverLogsSrc);
            graphNew.setDriverLogs(getDriverLogs(false));
            graphNew.setCalculator(calculateTimers);
        }
    }
}
