/*
 * Shows the driver's log for one chosen day, either today or a past day, using the entry list,
 * graph and timer calculator supplied by the base log screen, plus a day-picker button. The shared
 * state is the day offset backDaysToShow. onCreate restores it, setAfterSelected sets it from the
 * calendar dialog's result, and onSaveInstanceState saves it. It drives the list, the timers, the
 * graph and the time stamped on a submit entry. Submitting asks for the login password and, only
 * on a match, stores a SUBMIT entry, starts a server sync and reloads. While the screen is
 * resumed, a broadcast receiver reloads and recalculates whenever a recalculate action arrives.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calendar.MyCalendarAdapter;
import com.calvirix.driverlog.calendar.MyCalendarView;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment represents a single day log calendar screen.
 */
public class ActionCalendarActivity extends WLIBaseLogActivity {
    public static final String STATE_SELECTED_NAVIGATION_DAY = "STATE_SELECTED_NAVIGATION_DAY";
    public static final int MAX_BACK_DAYS = 180;
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Label for the shown day. It appears in the submit dialog title and is replaced by
     * setCalBtnText once a past day is restored or picked.
     */
    String currentDayText = "Today";
    /**
     * Number of days before today that are shown, where 0 means today. The list, graph, timer and
     * submit-time calculations all read it.
     */
    int backDaysToShow = 0;
    MyCalendarView calendarDialog;
    Button calendarOpenBtn;
    List<LogEntry> logEntries;
    TextView cityField, stateField, odometerField, driverIDField;
    Location currentLocation;

    /**
     * Last result from the calendar dialog. When item is null, setAfterSelected falls back to
     * parsing date as yyyy-MM-dd, and a non-empty date makes onResume apply the selection again.
     */
    MyCalendarAdapter.Item item;
    String date;

    /**
     * Registered in onResume and unregistered in onPause, so recalculation broadcasts are handled
     * only while the screen is resumed. Each one reloads entries and recomputes timers with the
     * country rule.
     */
    BroadcastReceiverBase ruleChangeReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
            setCalculateTimersByCountryRule(false);
            listAdapter.notifyDataSetChanged();
            graphNew.invalidate();
        }
    };


    /**
     * The null check covers swipes that arrive before onCreateView has found the button.
     */
    @Override
    public void swipeUp() {
        if (calendarOpenBtn != null) calendarOpenBtn.setVisibility(View.GONE);
    }

    @Override
    public void swipeDown() {
        if (calendarOpenBtn != null) calendarOpenBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restored offset is applied before onCreateView runs, so that method can name the
        // restored day on the button.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_DAY)) {
            int restoredBackDay = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_DAY);
            backDaysToShow = restoredBackDay;
        }
        forceReplaceCalculator = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGraphSize();
        orientationFix();
    }

    public void orientationFix() {

    }

    @Override
    public void submitNow() {
        // While isHasEditRequest reports edits for the shown day, only an attention alert appears
        // and the password dialog is not opened.
        if (isHasEditRequest(backDaysToShow)) {
            showAlert(thisActivity, getString(R.string.attention),
                    getString(R.string.first_must_review_edited_entries_by_admin), null, null);
        } else {
            showSubmitMessage();
        }
    }

    @Override
    public boolean isSubmitEnabled() {
        // Submit is off when no calculator exists yet or the user is an admin. Otherwise the
        // calculator decides whether the state needs submitting.
        if (calculateTimers == null) return false;
        if (PreferenceUtil.isAdmin()) return false;
        return calculateTimers.needStateSubmitted();
    }

    public void showSubmitMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dlgLayer = inflater.inflate(R.layout.dlg_submit, null);
        TextView titleField = (TextView) dlgLayer.findViewById(R.id.licenseText);
        final EditText pinField = (EditText) dlgLayer.findViewById(R.id.pin);

        // The Canada rule shows a certification text and its own button labels, while other rules
        // use a plain Submit and Cancel pair. Both pass null listeners because the real handlers
        // are attached in onShow.
        if (PreferenceUtil.isCurrentCanadaRule()) {
            titleField.setText("I hereby certify that my data entries and my record of duty status for this 24-hour period are true and correct.");
            builder.setView(dlgLayer)
                    .setTitle("Submitting log (" + currentDayText + ")")
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(thisActivity.getString(R.string.submit_canada), null)
                    .setNegativeButton(R.string.cancel_submit_canada, null);
        } else {
            builder.setView(dlgLayer)
                    .setTitle("Submitting log (" + currentDayText + ")")
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("Submit", null)
                    .setNegativeButton(R.string.cancel, null);
        }
        final AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setIcon(R.drawable.ic_launcher);
        // Listeners are attached after the dialog is shown because AlertDialog closes on any click
        // of a button set through the builder. Replacing them here keeps the dialog open after a
        // missing or wrong password.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String pin = pinField.getText().toString();
                        // An empty password shows an alert whose OK returns focus to the field,
                        // and a wrong one does the same with another message. Only a match writes
                        // the entry.
                        if (pin == null || pin.length() == 0) {
                            showAlert("Missing Input", "Password entry must be set", pinField);
                        } else if (PreferenceUtil.checkExactPasswd(pin)) {
                            LogEntry newLogEntry = new LogEntry(LogEntry.LogEntryType.SUBMIT);
                            if (calculateTimers != null) {
                                newLogEntry.setHasDiagnostic(calculateTimers.isDiagnosticActive());
                                newLogEntry.setHasMalfunction(calculateTimers.isMalfunctionActive());
                            }

                            newLogEntry.setDriverID(getCurrentDriverId());
                            // Today's submit uses the current unique time. A past day is stamped
                            // at its last millisecond in the preference time zone, so
                            // backDaysToShow 2 on a Wednesday gives Monday 23:59:59.999.
                            long time = 0;
                            if (backDaysToShow == 0) {
                                time = PreferenceUtil.getCurrentUniqueTime();
                            } else {
                                Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
                                Date now = new Date();
                                calendar.setTime(now);
                                calendar.add(Calendar.DATE, -1 * backDaysToShow);
                                calendar.set(Calendar.HOUR_OF_DAY, 23);
                                calendar.set(Calendar.MINUTE, 59);
                                calendar.set(Calendar.SECOND, 59);
                                calendar.set(Calendar.MILLISECOND, 999);
                                time = calendar.getTimeInMillis();
                            }
                            newLogEntry.setTime(time);
                            // OrigTime is the real moment of submitting, even when time is
                            // back-dated to a past day.
                            newLogEntry.setOrigTime(PreferenceUtil.getCurrentUniqueTime());
                            newLogEntry.setOrigin(2);
                            newLogEntry.setTruckId(PreferenceUtil.getLastTruckNumber());
                            // The entry is stored first so that the reloadData call below includes
                            // it in the list, timers and graph.
                            getDatabaseHandler().addLogger(newLogEntry, thisActivity.getBatteryStatus());
                            new SyncServerData(thisActivity, getCurrentDriverId()).action(null);
                            reloadData();
                            dialog.dismiss();
                        } else {
                            showAlert("Wrong Input", "Password entry does not match login Password", pinField);
                        }
                    }
                });
                Button b2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            }
        });
        dialog.show();
    }

    /**
     * Alert with an OK button that moves focus back to theView when one is given, ignoring any
     * exception from requestFocus. Touching outside does not close it.
     */
    public void showAlert(String title, String msg, View theView) {
        AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (theView != null) {
                            try {
                                theView.requestFocus();
                            } catch (Exception e) {

                            }
                        }
                    }
                });

        alertDialog.setIcon(R.drawable.ic_launcher);

        alertDialog.show();
    }

    /**
     * Refetches all entries and feeds the same list to the calculator, the list adapter and the
     * graph, then rebuilds the options menu from the new state. calculateTimers is used without a
     * null check, so it must already exist.
     */
    private void reloadData() {
        logEntries = getDriverLogsAll(true, true);
        calculateTimers.calculateTimers(logEntries);
        listAdapter.setLogList(logEntries);
        listAdapter.notifyDataSetChanged();

        thisActivity.invalidateOptionsMenu();
        graphNew.setDriverLogs(logEntries);
    }

    @Override
    public int getBackDayCount() {
        return backDaysToShow;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        // Entries are loaded before configureDaySelectCalendar, which reads their count and their
        // last element.
        logEntries = getDriverLogsAll(true, true);
        editRequestLog = getEditRequestLogs();

        configureDaySelectCalendar(rootView);
        // A restored past day is named on the button and in the submit title.
        if (backDaysToShow > 0) {
            Calendar shownDay = Calendar.getInstance(PreferenceUtil.getTimeZone());
            shownDay.add(Calendar.DATE, -1 * backDaysToShow);
            setCalBtnText(shownDay.getTimeInMillis());
        }

        // The adapter starts on the restored day with no group expanded.
        listAdapter.setShowDayCount(backDaysToShow);
        listAdapter.collapseOpenGrp();
        listAdapter.notifyDataSetChanged();
        // Expanding a list entry highlights that entry in the graph, and collapsing any group
        // clears the highlight.
        logListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                LogEntry logEntry = (LogEntry) listAdapter.getGroup(groupPosition);
                graphNew.setEntrySelected(logEntry);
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
     * The result comes from the calendar dialog targeted in configureDaySelectCalendar. The
     * request code is not checked, and a result other than RESULT_OK changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            date = data.getStringExtra("SELECTED_DATE");
            item = (MyCalendarAdapter.Item) data.getSerializableExtra("SELECTED_ITEM");
            setAfterSelected();
        }
    }

    /**
     * Turns the latest calendar pick into backDaysToShow. A picked item supplies its own day
     * count; otherwise the date string is parsed and counted back from now with daysBetween. An
     * unparsable date leaves the previous offset in place but still relabels the button with that
     * string.
     */
    void setAfterSelected() {
        if (item != null) {
            backDaysToShow = item.getDayBackCount();
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date sel = sdf.parse(date);
                Date now = new Date();
                backDaysToShow = CalculateTimers.daysBetween(sel, now, MAX_BACK_DAYS, PreferenceUtil.getTimeZone());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        listAdapter.setShowDayCount(backDaysToShow);
        listAdapter.collapseOpenGrp();
        listAdapter.notifyDataSetChanged();

        // The start day is set before calculateTimers runs, so the totals are computed for the
        // chosen day rather than the previous one.
        calculateTimers.setStartBackDay(backDaysToShow);
        calculateTimers.calculateTimers(logEntries);

        setCalBtnText(date);

        thisActivity.invalidateActionBarMenu();
        graphNew.setDaysBefor(backDaysToShow);
    }


    /**
     * Labels the button from a timestamp in the device locale's long date style and keeps the same
     * label for the submit dialog title.
     */
    private void setCalBtnText(long time) {
        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
        calendar.setTimeInMillis(time);
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        String label = dateFormat.format(calendar.getTime());
        calendarOpenBtn.setText("Log of " + label);
        currentDayText = label;
    }

    private void setCalBtnText(String dateString) {
        calendarOpenBtn.setText("Log of " + dateString);
        currentDayText = dateString;
    }

    /**
     * Wires the button to the calendar dialog, which returns its pick through onActivityResult
     * with request code 66. The dialog is given the number of days from the last listed entry to
     * now; with no entries, that count is never set.
     */
    private void configureDaySelectCalendar(View rootView) {
        calendarOpenBtn = (Button) rootView.findViewById(R.id.calendarButton);
        calendarDialog = MyCalendarView.getNewInstance(5);

        calendarDialog.setTargetFragment(ActionCalendarActivity.this, 66);

        calendarOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarDialog.setSource(calendarOpenBtn);

                calendarDialog.show(getFragmentManager(), "calendar-choser");
            }
        });
        if (logEntries.size() > 0) {
            LogEntry lastEntry = logEntries.get(logEntries.size() - 1);
            int max_day = CalculateTimers.daysBetween(new Date(lastEntry.getTime()), new Date(), MAX_BACK_DAYS, PreferenceUtil.getTimeZone());
            calendarDialog.setNumberDaysBack(max_day);
        }
    }

    public void showAlert(String title, String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.setIcon(R.drawable.ic_launcher);

        alertDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the shown offset across recreation so that onCreate can read it back.
        outState.putInt(STATE_SELECTED_NAVIGATION_DAY, backDaysToShow);
    }

    /**
     * Finds the login entry for the shown day by walking entries in list order, skipping deleted
     * ones and those at or after the next midnight. Along the way it collects manifest IDs from
     * comments that start with Manifest:, and the first LOGIN entry reached gets that map and is
     * returned. It returns null when entries are not loaded or no login comes before the day's
     * end.
     */
    @Override
    public LogEntry getLoginEntry() {
        if (logEntries == null) return null;

        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
        Date now = new Date();
        calendar.setTime(now);
        if (backDaysToShow > 0)
            calendar.add(Calendar.DATE, -1 * backDaysToShow);  //reset to back days.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long jiStart = calendar.getTimeInMillis() / 1000L;
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        // Adding 1 ms to 23:59:59.999 gives the next midnight, so jiEnd is that instant in whole
        // seconds.
        long jiEnd = (calendar.getTimeInMillis() + 1L) / 1000L; //this last one is just for rounding.
        HashMap<String, String> manifestMap = new HashMap<>();
        for (LogEntry it : logEntries) {
            if (!it.isDeleted()) {
                if (it.getTime() / 1000L >= jiEnd) continue;
                if (it.getEntryType().id() == LogEntry.LogEntryType.COMMENT.id()
                        && it.getOtherInfo().startsWith("Manifest:")) {
                    // Skipping nine characters drops the Manifest: prefix, and using the ID as its
                    // own key collapses repeated IDs into one.
                    final String manifestId = it.getOtherInfo().substring(9);
                    if (manifestId != null && manifestId.length() > 0)
                        manifestMap.put(manifestId, manifestId);
                }
                if (it.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id()) {
                    it.setManifestList(manifestMap);
                    return it;
                }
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

    @Override
    public boolean isEditMode() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        thisActivity.setCaption(getString(R.string.calendar));
        ruleChangeReceiver.register("com.calvirix.driverlog.action_recalculate");

        // Applies a calendar pick again so the list and timers follow it when the screen resumes.
        if (!Utils.isNullOrEmpty(date))
            setAfterSelected();
    }

    @Override
    public void onPause() {
        super.onPause();
        ruleChangeReceiver.unRegister();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.view_calendar;
    }
}
