/*
 * Shows a driver the unidentified driving records waiting for review, grouped into routes, and
 * lets the driver claim each route ("Mine") or reject it ("Not mine"). onCreate loads the records
 * for the driver id from the intent, convertHistoryToRoutes groups them per truck into
 * UnidentifiedRoute objects, and UnidentifiedAdapter renders listCycle with editable city, state
 * and odometer fields. Each button handler writes to the database, reloads and regroups the
 * records, refreshes the list and finishes once no routes remain, with a RESULT_OK carrying the
 * earliest claimed time under "from" once a route was claimed. A background thread closes the
 * screen when the GPS reports motion.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.dateTimePicker.BoundDateTimePickerDialog;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.unidentified.UnidentifiedRoute;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class UnidentifiedActivity extends Activity {

    /**
     * True from onCreate until onDestroy; static, so it is shared by every instance and readable
     * without a reference to the activity.
     */
    public static boolean isRunning = false;

    public static final String EXTRA_DRIVER_ID = "com.calvirix.extra.driverid";
    public static final String EXTRA_FORCE_RELOAD = "com.calvirix.driverlog.extra.forcereload";

    private String driverId;

    protected ListView logListView;
    protected UnidentifiedAdapter listAdapter;

    private List<LogEntry> unidentifiedList;
    private List<UnidentifiedRoute> listCycle;
    private LogEntryDatabaseHandler database;

    /**
     * Earliest time among the entries claimed through Mine, starting at the moment this activity
     * object was created; e.g. created at 5000 and claiming entries timed 900 and 1000 leaves 900.
     * Sent back as the "from" extra.
     */
    long minFrom = System.currentTimeMillis();

    /**
     * Kept so onDestroy can interrupt the speed-monitor loop.
     */
    private Thread speedThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRunning = true;

        Logger.i("Unidentified", "Open Unidentified activity");

        // Both the extras bundle and the driver id are required; without either, finish() is
        // called and onCreate returns before any layout is set.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            finish();
            return;
        }

        driverId = b.getString(EXTRA_DRIVER_ID, null);
        if (driverId == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_unidentified);

        logListView = (ListView) findViewById(R.id.logListView);

        database = LogEntryDatabaseHandler.instance(this);
        // The same query and regrouping are repeated after every Mine, Cancel and Not mine action,
        // so listCycle is rebuilt from the database each time.
        unidentifiedList = database.getUnidentifiedLogsForReview(driverId, false);

        Logger.i("Unidentified", "Load:" + unidentifiedList);

        listCycle = convertHistoryToRoutes(unidentifiedList, database);
        Logger.i("Unidentified", "Convert to routes:" + listCycle);
        // finish() only requests closing and does not return, so the title and adapter below are
        // still set up over the empty list.
        if (listCycle.size() == 0) {
            Logger.i("Unidentified", "Finish no routes");
            this.finish();
        }

        setTitle(getString(R.string.unidentified_log));

        // Resource 0 is passed because getView inflates its own layout, and count and items come
        // from listCycle rather than the ArrayAdapter's own storage.
        listAdapter = new UnidentifiedAdapter(UnidentifiedActivity.this, 0);
        logListView.setAdapter(listAdapter);

        //speed monitor
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls once a second and finishes the screen as soon as the GPS reports a
                    // speed above 0. The loop only ends through the InterruptedException raised
                    // when onDestroy interrupts the thread.
                    while (true) {
                        Thread.sleep(1000);
                        if (ActionDetailActivity.getmGPS().getSpeed(false) > 0)
                            UnidentifiedActivity.this.finish();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // Daemon, so this endless loop does not by itself keep the VM from exiting.
        thread.setDaemon(true);
        thread.start();
        speedThread = thread;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Interrupting breaks the sleep in the polling loop, which ends the thread.
        if (speedThread != null)
            speedThread.interrupt();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning here without calling super.onKeyDown keeps the back key from reaching the
        // default handling, so routes are answered through the buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //nothing
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Because getCount and getItem read the outer listCycle field directly, assigning a new list
     * to it and calling notifyDataSetChanged is enough to redraw the rows.
     */
    class UnidentifiedAdapter extends ArrayAdapter<UnidentifiedRoute> implements View.OnClickListener {
        Activity activity;

        public UnidentifiedAdapter(Context context, int resource) {
            super(context, resource);
            // The context must be an Activity, since getView uses its layout inflater; the cast
            // fails otherwise.
            activity = (Activity) context;
        }

        @Override
        public int getCount() {
            return listCycle.size();
        }

        @Override
        public UnidentifiedRoute getItem(int position) {
            return listCycle.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is overwritten with a freshly inflated row on each call, so rows are
            // never recycled; the click handlers read the driver's typed values from this exact
            // view through the VIEW_KEY tag.
            convertView = activity.getLayoutInflater().inflate(R.layout.unidentified_rout_item, null);

            View rootView = convertView.findViewById(R.id.end_route_layout);

            TextView tvTypeStart = (TextView) convertView.findViewById(R.id.tvTypeStart);
            TextView tvTypeEnd = (TextView) convertView.findViewById(R.id.tvTypeEnd);
            TextView tvTimeStart = (TextView) convertView.findViewById(R.id.tvTimeStart);
            TextView tvTimeEnd = (TextView) convertView.findViewById(R.id.tvTimeEnd);
            TextView tvVehicle = (TextView) convertView.findViewById(R.id.tvVehicle);
            EditText tvCityStart = (EditText) convertView.findViewById(R.id.tv_city_start);
            EditText tvStateStart = (EditText) convertView.findViewById(R.id.tv_state_start);
            EditText tvCityEnd = (EditText) convertView.findViewById(R.id.tv_city_end);
            EditText tvStateEnd = (EditText) convertView.findViewById(R.id.tv_state_end);
            EditText tvOdoStart = (EditText) convertView.findViewById(R.id.et_odo_start);
            EditText tvOdoEnd = (EditText) convertView.findViewById(R.id.et_odo_end);
            TextView tvTotalMiles = (TextView) convertView.findViewById(R.id.tv_total_miles);
            Button btnMe = (Button) convertView.findViewById(R.id.btnMe);
            Button btnNotMe = (Button) convertView.findViewById(R.id.btnNotMe);

            Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());

            UnidentifiedRoute cycle = getItem(position);

            tvTypeStart.setText("Start Driving at:");
            tvTypeEnd.setText("End Driving at:");

            // Times are formatted through the Calendar above, which uses the time zone from the
            // preferences.
            calendar.setTimeInMillis(cycle.startToMove.getTime());
            tvTimeStart.setText(BoundDateTimePickerDialog.getBaseDateString(calendar));
            tvCityStart.setText(cycle.startToMove.getCity());
            tvStateStart.setText(cycle.startToMove.getState());
            tvVehicle.setText(cycle.startToMove.getTruckId());
            // A known positive odometer is shown read-only; at 0 or below the field stays empty
            // and editable so the driver can type it for the Mine handler.
            if (cycle.startToMove.getOdometer() > 0) {
                tvOdoStart.setText(Utils.odometerToString(cycle.startToMove.getOdometer()));
                tvOdoStart.setEnabled(false);
            }

            // A route without an on-duty end entry hides the whole end section.
            if (cycle.endToMove != null) {
                rootView.setVisibility(View.VISIBLE);
                calendar.setTimeInMillis(cycle.endToMove.getTime());
                tvTimeEnd.setText(BoundDateTimePickerDialog.getBaseDateString(calendar));
                tvCityEnd.setText(cycle.endToMove.getCity());
                tvStateEnd.setText(cycle.endToMove.getState());
                if (cycle.endToMove.getOdometer() > 0) {
                    tvOdoEnd.setText(Utils.odometerToString(cycle.endToMove.getOdometer()));
                    tvOdoEnd.setEnabled(false);
                }
                // Total miles is filled only when both readings are positive, e.g. start 1000 and
                // end 1250 give odometerToString(250); otherwise the field keeps its layout text.
                if (cycle.endToMove.getOdometer() > 0 && cycle.startToMove.getOdometer() > 0)
                    tvTotalMiles.setText("Total miles: " + Utils.odometerToString(cycle.endToMove.getOdometer() - cycle.startToMove.getOdometer()));
            } else {
                rootView.setVisibility(View.GONE);
            }

            // City and state fields that already hold text are locked; empty ones stay editable,
            // and the Mine handler copies their text only where the stored value is null or empty.
            if (!Utils.isNullOrEmpty(tvCityStart.getText().toString()))
                tvCityStart.setEnabled(false);
            if (!Utils.isNullOrEmpty(tvStateStart.getText().toString()))
                tvStateStart.setEnabled(false);
            if (!Utils.isNullOrEmpty(tvCityEnd.getText().toString()))
                tvCityEnd.setEnabled(false);
            if (!Utils.isNullOrEmpty(tvStateEnd.getText().toString()))
                tvStateEnd.setEnabled(false);


            // Both buttons carry the route and the row view, since one listener instance serves
            // every row and must know which route was pressed.
            btnMe.setTag(R.id.ROUT_KEY, cycle);
            btnMe.setTag(R.id.VIEW_KEY, convertView);
            btnNotMe.setTag(R.id.ROUT_KEY, cycle);
            btnNotMe.setTag(R.id.VIEW_KEY, convertView);
            btnMe.setOnClickListener(this);
            btnNotMe.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Any other view id is ignored.
            switch (v.getId()) {
                case R.id.btnMe:
                    mineHandle(v);
                    break;
                case R.id.btnNotMe:
                    notMineHandle(v);
                    break;
            }
        }
    }

    /**
     * Set once any route is claimed and never cleared; notMineHandle uses it to decide whether to
     * return the "from" result when the last route is rejected.
     */
    boolean isMineClicked;

    /**
     * Asks for confirmation before claiming a route; the pressed button stays disabled while the
     * dialog is open and is re-enabled by either dialog button.
     */
    void mineHandle(final View v) {
        final UnidentifiedRoute cycle = (UnidentifiedRoute) v.getTag(R.id.ROUT_KEY);
        final View convertView = (View) v.getTag(R.id.VIEW_KEY);

        v.setEnabled(false);

        // The builder listeners are null and cancelable is false; the real click handling is
        // attached in onShow, so the dialog closes only through the explicit dismiss calls below.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage(getString(R.string.mine_alert_message))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), null)
                .setCancelable(false)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the dialog buttons only once the dialog is shown, which is why
                // they are wired inside onShow.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isMineClicked = true;

                        Logger.i("Unidentified", String.format("Driver Clicked  Mine: %s", cycle));

                        EditText tvCityStart = (EditText) convertView.findViewById(R.id.tv_city_start);
                        EditText tvStateStart = (EditText) convertView.findViewById(R.id.tv_state_start);
                        EditText tvCityEnd = (EditText) convertView.findViewById(R.id.tv_city_end);
                        EditText tvStateEnd = (EditText) convertView.findViewById(R.id.tv_state_end);
                        EditText tvOdoStart = (EditText) convertView.findViewById(R.id.et_odo_start);
                        EditText tvOdoEnd = (EditText) convertView.findViewById(R.id.et_odo_end);

                        // Copies of every entry of the route are collected here and later stored
                        // as this driver's records, while each original entry is passed to
                        // assumedUnidentifiedRecord.
                        List<LogEntry> list = new ArrayList<LogEntry>();

                        if (cycle.engineOn.size() > 0) {
                            for (LogEntry logEntry : cycle.engineOn) {
                                if (logEntry == null)
                                    continue;
                                list.add(new LogEntry(logEntry));
                                assumedUnidentifiedRecord(logEntry, driverId);
                            }
                        }
                        if (cycle.engineOff.size() > 0) {
                            for (LogEntry logEntry : cycle.engineOff) {
                                if (logEntry == null)
                                    continue;
                                list.add(new LogEntry(logEntry));
                                assumedUnidentifiedRecord(logEntry, driverId);
                            }
                        }
                        // For the start and end entries, values missing in the record (empty city
                        // or state, odometer at or below 0) are taken from what the driver typed
                        // in the row; existing values are kept.
                        if (cycle.startToMove != null) {
                            LogEntry entry = new LogEntry(cycle.startToMove);
                            if (Utils.isNullOrEmpty(cycle.startToMove.getCity()))
                                entry.setCity(tvCityStart.getText().toString());
                            if (Utils.isNullOrEmpty(cycle.startToMove.getState()))
                                entry.setState(tvStateStart.getText().toString());
                            if (cycle.startToMove.getOdometer() <= 0)
                                entry.setOdometer(Utils.odometerFromString(tvOdoStart.getText().toString()));
                            list.add(entry);
                            assumedUnidentifiedRecord(cycle.startToMove, driverId);
                        }
                        if (cycle.endToMove != null) {
                            LogEntry entry = new LogEntry(cycle.endToMove);
                            if (Utils.isNullOrEmpty(cycle.endToMove.getCity()))
                                entry.setCity(tvCityEnd.getText().toString());
                            if (Utils.isNullOrEmpty(cycle.endToMove.getState()))
                                entry.setState(tvStateEnd.getText().toString());
                            if (cycle.endToMove.getOdometer() <= 0)
                                entry.setOdometer(Utils.odometerFromString(tvOdoEnd.getText().toString()));
                            list.add(entry);
                            assumedUnidentifiedRecord(cycle.endToMove, driverId);
                        }
                        for (LogEntry logEntry : cycle.intermediateLogs) {
                            if (logEntry == null)
                                continue;
                            list.add(new LogEntry(logEntry));
                            assumedUnidentifiedRecord(logEntry, driverId);
                        }

                        // Sorting by time stores the copies in chronological order, e.g. a
                        // power-up at 100, driving at 120 and on-duty at 300, whichever group of
                        // the route each came from.
                        java.util.Collections.sort(list, new java.util.Comparator<LogEntry>() {
                            @Override
                            public int compare(LogEntry o1, LogEntry o2) {
                                return Long.valueOf(o1.getTime()).compareTo(o2.getTime());
                            }
                        });

                        // Each copy gets this driver's id and origin 4 before being stored;
                        // minFrom drops to the earliest entry time seen across all claims made on
                        // this screen.
                        for (LogEntry entry : list) {
                            if (entry == null)
                                continue;
                            entry.setDriverID(driverId);
                            entry.setOrigin(4);
                            if (entry.getTime() < minFrom)
                                minFrom = entry.getTime();
                            database.addLogger(entry, null);
                        }

                        alertDialog.dismiss();
                        v.setEnabled(true);

                        //refresh
                        unidentifiedList = database.getUnidentifiedLogsForReview(driverId, false);
                        // Rebuilding from a fresh query lets the list reflect what
                        // assumedUnidentifiedLogByDriver changed in the database.
                        listCycle = convertHistoryToRoutes(unidentifiedList, database);
                        listAdapter.notifyDataSetChanged();

                        // When nothing is left, RESULT_OK carries minFrom under "from" for the
                        // caller before the screen closes.
                        if (listCycle.size() == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("from", minFrom);
                            UnidentifiedActivity.this.setResult(Activity.RESULT_OK, intent);
                            UnidentifiedActivity.this.finish();
                        }
                    }
                });
                buttonNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel writes nothing; it only reloads and, if no routes remain,
                        // finishes without setting a result.
                        alertDialog.dismiss();
                        v.setEnabled(true);

                        //refresh
                        unidentifiedList = database.getUnidentifiedLogsForReview(driverId, false);
                        listCycle = convertHistoryToRoutes(unidentifiedList, database);
                        listAdapter.notifyDataSetChanged();
                        if (listCycle.size() == 0) {
                            UnidentifiedActivity.this.finish();
                        }
                    }
                });
            }
        });

        alertDialog.show();


    }


    /**
     * Rejects a route: every entry in it gets this driver added to its review marker through
     * setReviewedBy, and no entry is copied to the driver.
     */
    void notMineHandle(View v) {
        UnidentifiedRoute cycle = (UnidentifiedRoute) v.getTag(R.id.ROUT_KEY);
        View convertView = (View) v.getTag(R.id.VIEW_KEY);

        v.setEnabled(false);

        Logger.i("Unidentified", String.format("Driver Clicked Not Mine: %s", cycle));

        if (cycle.engineOn.size() > 0) {
            for (LogEntry logEntry : cycle.engineOn) {
                setReviewedBy(logEntry, driverId);
            }
        }
        if (cycle.engineOff.size() > 0) {
            for (LogEntry logEntry : cycle.engineOff) {
                setReviewedBy(logEntry, driverId);
            }
        }
        if (cycle.startToMove != null) {
            setReviewedBy(cycle.startToMove, driverId);
        }
        if (cycle.endToMove != null) {
            setReviewedBy(cycle.endToMove, driverId);
        }
        for (LogEntry logEntry : cycle.intermediateLogs) {
            setReviewedBy(logEntry, driverId);
        }

        // A route with no end entry is closed by adding an on-duty entry for the "unidentified"
        // driver, already marked as reviewed by this driver. With a login entry on record it sits
        // 10 ms before that login with the login's odometer, e.g. login at 50000 gives 49990;
        // otherwise it uses the current time and the route's lastOdometer().
        if (cycle.endToMove == null) {
            LogEntry loginEntry = database.getEntryByType(driverId, LogEntry.LogEntryType.LOGIN.id());
            if (loginEntry != null) {
                LogEntry entry = new LogEntry(loginEntry);
                entry.setOtherInfo("");
                entry.setOdometer(loginEntry.getOdometer());
                entry.setTime(loginEntry.getTime() - 10);
                entry.setOrigTime(loginEntry.getTime() - 10);
                entry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
                entry.setOrigin(1);
                entry.setDriverID("unidentified");
                entry.setUnidentifiedReviewBy(String.format("[%s]", driverId));
                // Each inserted entry takes a new sequence number from the preferences counter.
                entry.setSeqNumber(PreferenceUtil.getNextSeqNumber());
                database.addLogger(entry, 0);
            } else {
                LogEntry entry = new LogEntry();
                entry.setOtherInfo("");
                entry.setOdometer(cycle.lastOdometer());
                entry.setTime(System.currentTimeMillis());
                entry.setOrigTime(System.currentTimeMillis());
                entry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
                entry.setOrigin(1);
                entry.setDriverID("unidentified");
                entry.setUnidentifiedReviewBy(String.format("[%s]", driverId));
                entry.setSeqNumber(PreferenceUtil.getNextSeqNumber());
                database.addLogger(entry, 0);
            }
        }

        v.setEnabled(true);

        unidentifiedList = database.getUnidentifiedLogsForReview(driverId, false);
        listCycle = convertHistoryToRoutes(unidentifiedList, database);
        listAdapter.notifyDataSetChanged();
        // RESULT_OK with "from" is set here only if some route was claimed earlier on this screen;
        // after only rejections the screen finishes with no result set here.
        if (listCycle.size() == 0) {
            if (isMineClicked) {
                Intent intent = new Intent();
                intent.putExtra("from", minFrom);
                this.setResult(RESULT_OK, intent);
            }
            this.finish();
        }
    }

    /**
     * A first reviewer gives "[A]" and resets sync to 0 on the same row. A later one appends, e.g.
     * "[A]" becomes "[A],[B]", updates the row, and also stores a copy typed EDIT_ENTRY with sync
     * 0, while the original row's sync is left as it was.
     */
    void setReviewedBy(LogEntry entry, String driverId) {
        if (Utils.isNullOrEmpty(entry.getUnidentifiedReviewBy())) {
            entry.setUnidentifiedReviewBy(String.format("[%s]", driverId));
            entry.setSync(0);
            database.updateLogger(entry);
        } else {
            entry.setUnidentifiedReviewBy(String.format("%s,[%s]", entry.getUnidentifiedReviewBy(), driverId));
            database.updateLogger(entry);

            LogEntry newEntry = new LogEntry(entry);
            newEntry.setSync(0);
            newEntry.setEntryType(LogEntry.LogEntryType.EDIT_ENTRY);
            database.addLogger(newEntry, null);
        }
    }


    void assumedUnidentifiedRecord(LogEntry entry, String driverId) {
        // Delegates the claim of one original entry to the database handler.
        database.assumedUnidentifiedLogByDriver(entry, driverId);
    }

    /**
     * Static, yet it has side effects: entries that fit no route are deleted from the database,
     * and entries without a sequence number are numbered and saved.
     */
    public static List<UnidentifiedRoute> convertHistoryToRoutes(List<LogEntry> unidentifiedList, LogEntryDatabaseHandler database) {
        List<UnidentifiedRoute> listCycle;

        // Entries are bucketed by truck id; within a bucket they keep the order of the input list,
        // which the per-truck pass below depends on.
        HashMap<String, ArrayList<LogEntry>> map = new HashMap<String, ArrayList<LogEntry>>();

        for (LogEntry entry : unidentifiedList) {
            if (!map.containsKey(entry.getTruckId())) {
                map.put(entry.getTruckId(), new ArrayList<LogEntry>());
            }
            ArrayList<LogEntry> truckArray = map.get(entry.getTruckId());
            truckArray.add(entry);
        }

        listCycle = new ArrayList<UnidentifiedRoute>();
        for (String key : map.keySet()) {
            // startEngineOn holds a power-up not yet tied to a route, and newCycle is the route
            // later entries join; newCycle stays set until the next driving entry, so entries
            // after an on-duty still join it.
            LogEntry startEngineOn = null;
            UnidentifiedRoute newCycle = null;
            // set by an on-duty entry, cleared again by an intermediate log
            boolean onDutySeen = false;
            // Example: POWER_UP, DRIVING, ON_DUTY, POWER_UP, SHUT_DOWN gives one route with the
            // first power-up in engineOn, the on-duty as its end and the shut-down in engineOff;
            // the second power-up is held because on-duty was seen, then deleted after the loop.
            for (LogEntry entry : map.get(key)) {
                // An exception from one entry, including one thrown by a delete, skips only that
                // entry; entry types not handled below are ignored.
                try {
                    if (entry.getEntryType() == LogEntry.LogEntryType.ENG_POWER_UP) {
                        // A power-up joins the current route only while no on-duty has come since
                        // the last intermediate log; otherwise it is held for the next driving
                        // entry, replacing any power-up already held.
                        if (newCycle != null && !onDutySeen)
                            newCycle.engineOn.add(entry);
                        else
                            startEngineOn = entry;
                    } else if (entry.getEntryType() == LogEntry.LogEntryType.STATE_DRIVING) {
                        // create a new Cycle
                        newCycle = new UnidentifiedRoute();
                        // Each driving entry opens a new route and takes the held power-up, if
                        // any.
                        listCycle.add(newCycle);
                        newCycle.startToMove = entry;
                        if (startEngineOn != null) {
                            newCycle.engineOn.add(startEngineOn);
                            startEngineOn = null;
                        }
                    } else if (entry.getEntryType() == LogEntry.LogEntryType.INTERMEDIATE_LOG) {
                        // Intermediate and on-duty entries that come before any route on this
                        // truck are deleted; a later on-duty replaces endToMove, so the last one
                        // wins.
                        if (newCycle == null)
                            database.deleteUnidentifiedEntry(entry);
                        else
                            newCycle.intermediateLogs.add(entry);
                        onDutySeen = false;
                    } else if (entry.getEntryType() == LogEntry.LogEntryType.STATE_ON_DUTY) {
                        if (newCycle == null) {
                            database.deleteUnidentifiedEntry(entry);
                        } else {
                            newCycle.endToMove = entry;
                        }
                        onDutySeen = true;
                    } else if (entry.getEntryType() == LogEntry.LogEntryType.ENG_SHUT_DOWN) {
                        // A shut-down with no route is deleted together with the held power-up;
                        // with a route it joins engineOff, even after an on-duty.
                        if (newCycle == null) {
                            database.deleteUnidentifiedEntry(entry);
                            if (startEngineOn != null)
                                database.deleteUnidentifiedEntry(startEngineOn);
                            startEngineOn = null;
                        } else {
                            newCycle.engineOff.add(entry);
                        }
                    }
                } catch (Exception ex) {
                    // skip entries that cannot be processed
                }
            }
            // A power-up still held when the truck's entries run out belongs to no route and is
            // deleted.
            if (startEngineOn != null)
                database.deleteUnidentifiedEntry(startEngineOn);

            // This sort and the numbering below run once per truck over all routes collected so
            // far, so after the last truck the whole list is ordered by start time across trucks.
            Collections.sort(listCycle, new Comparator<UnidentifiedRoute>() {
                @Override
                public int compare(UnidentifiedRoute o1, UnidentifiedRoute o2) {
                    return Long.valueOf(o1.startToMove.getTime()).compareTo(o2.startToMove.getTime());
                }
            });

            //generate seq for all session
            for (UnidentifiedRoute route : listCycle) {
                List<LogEntry> all = route.getAllLog();
                for (LogEntry logEntry : all) {
                    // Only entries whose sequence number is still 0 get a new one from the
                    // preferences counter and are saved back.
                    if (logEntry.getSeqNumber() == 0) {
                        logEntry.setSeqNumber(PreferenceUtil.getNextSeqNumber());
                        database.updateLogger(logEntry);
                    }
                }
            }
        }

        return listCycle;
    }
}
