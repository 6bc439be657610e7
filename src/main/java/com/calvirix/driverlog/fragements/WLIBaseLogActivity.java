/*
 * Loads one driver's log entries from the local database, picks an hours-of-service calculator
 * from the stored rule and cargo type, and feeds the entries to that calculator and to the graph.
 * It also builds the log list's context menu for adding, editing and transferring entries.
 * getDriverLogs caches the entries under a static lock, and onCreateView must run before the rest
 * because it loads the logs, builds the calculator and finds the graph view that later calls use.
 * Changes go through addEditListLogEntry and doDeleteEntry, which mark superseded rows deleted,
 * write new rows and, when reloading, start a server sync and broadcast a recalculate action.
 * MinMaxTime bounds the time an added or edited entry may take, and EditItems carries the entry
 * being edited with copies of its first values for comparison.
 */
package com.calvirix.driverlog.fragements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SubmitStatus;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.adapters.DriverStatesExpandableListAdapter;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.CalculateTimersCanada;
import com.calvirix.driverlog.calculateLogic.CalculateTimersCanadaN60;
import com.calvirix.driverlog.calculateLogic.CalculateTimersMexico;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_BUS;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_CA;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_OIL;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_OVERWEIGHT;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_TX;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS_TX_OIL;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.ReverseGeoCode;
import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.EditHandler;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.views.BigTableView;
import com.calvirix.driverlog.views.GraphViewNew;
import com.calvirix.driverlog.views.TableView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Subclasses supply the layout id and the back-day count handed to every calculator; the flags
 * below pick which of the list, add, edit or additional-hours behaviours apply.
 */
public abstract class WLIBaseLogActivity extends WLIFragement {
    /**
     * Broadcast action that reloadLogBroadcastReceiver listens for between onResume and onPause.
     */
    public static final String ACTION_RELOAD_LOG = "reloadloag.driverlog.calvirix.com";
    /**
     * Small menu item ids; onContextItemSelected tests them only after ruling out the two offset
     * ranges below.
     */
    static final int EDIT_ITEM = 1;
    static final int DELETE_ITEM = 2;
    static final int TRANSFER_ITEM = 3;
    /**
     * The offsets are added to an entry type id to record which submenu an item came from. An id
     * of 7 picked under "add after" becomes 200007, and subtracting AFTER_OFFSET gives 7 back.
     * AFTER_OFFSET is tested first because it is the larger of the two.
     */
    static final int BEFORE_OFFSET = 100000;
    static final int AFTER_OFFSET = 200000;
    /**
     * Static and shared by every instance; onCreate sets it, and the add and delete paths below
     * write through it.
     */
    private static LogEntryDatabaseHandler databaseHandler;
    /**
     * Static lock held while getDriverLogs reloads, so loads from any instance of this class run
     * one at a time.
     */
    private static Object monitor = new Object();
    /**
     * Set by doDeleteEntry when violation rows are removed; Since holds the earliest time of such
     * a deletion, with 0 meaning none yet. Nothing in this class clears them.
     */
    public static boolean violationEntriesDeleted = false;
    public static long violationEntriesDeletedSince = 0;
    /**
     * isEditActivity skips the list view and adapter; isAddLogActivity makes every reload insert
     * editItems.entry into the list; forceReplaceCalculator makes onCreateView build a new
     * calculator even when the rule is unchanged.
     */
    protected boolean isEditActivity, isAddLogActivity, forceReplaceCalculator;
    protected ActionDetailActivity thisActivity;
    protected DriverStatesExpandableListAdapter listAdapter;
    protected ExpandableListView logListView;
    protected TableView tableView;
    protected BigTableView bigTableView;
    protected long currenStateStartTime;
    protected View rootView;
    /**
     * Pending edit requests read by isHasEditRequest; it must be filled before that method runs.
     */
    protected List<LogEntry> editRequestLog;
    /**
     * driverLogs is newest first with edit requests removed. driverLogsSrc holds deep copies made
     * on add and edit screens, so the originals survive changes to the live entries.
     */
    protected List<LogEntry> driverLogs = null;
    protected List<LogEntry> driverLogsSrc = null;
    protected boolean isNotMainDriverLog;
    /**
     * Kept so speedReceiver can close the open submenus as well as the context menu.
     */
    SubMenu addAfterM, addBeforeM;
    GraphViewNew graphNew;
    /**
     * Cache for getStartOfDayEntry, kept only while its time is still today.
     */
    protected LogEntry startDayEntry;
    /**
     * On ACTION_RELOAD_LOG the entries are reloaded from the database. The adapter is only told to
     * redraw and is not given the new list here. The edit screen has no adapter, so it is skipped.
     */
    BroadcastReceiverBase reloadLogBroadcastReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getDriverLogs(true);
            if (!isEditActivity) {
                listAdapter.notifyDataSetChanged();
            }

        }

    };
    /**
     * Every loaded entry, edit requests included; isEditRequest searches it and the list adapter
     * shows it.
     */
    private List<LogEntry> driverLogsAll = null;
    private String currentDriverId;
    /**
     * Refreshed from preferences in onCreateView and again before a calculator is built.
     */
    protected boolean eightDaysCicle = true;
    protected LogEntry.DriverStatus mdriverStatus = LogEntry.DriverStatus.OFF_DUTY;
    protected CalculateTimers calculateTimers;
    protected boolean stateWasChanged = true;
    /**
     * Distance for the agricultural exemption test in isCurrentStatePersonalUse; -1 means unknown
     * and never counts as within range.
     */
    protected double distanceFromSource = -1;
    /**
     * While the GPS reports a speed above zero, any open context menu and submenus are closed, so
     * no entry can be added or edited while the vehicle moves.
     */
    BroadcastReceiverBase speedReceiver = new BroadcastReceiverBase() {
        public void onReceive(Context context, Intent intent) {
            if (ActionDetailActivity.getmGPS().getSpeed(false) > 0) {
                thisActivity.closeContextMenu();
                if (addAfterM != null)
                    addAfterM.close();
                if (addBeforeM != null)
                    addBeforeM.close();
            }
        }
    };
    /**
     * Entry being added or edited. It must be set before getDriverLogs runs on an add screen,
     * since each reload inserts its entry.
     */
    public EditItems editItems;
    protected boolean isAdditionalHoursLogActivity;
    /**
     * One-element out parameter: canAddReset writes a time into it, and insertNewItem later hands
     * that time to the cycle-switch dialog.
     */
    long[] timeOut = new long[1];
    /**
     * After a sync finishes, the list and graph are refreshed from the database.
     */
    BroadcastReceiverBase syncEntryReceiver = new BroadcastReceiverBase() {
        public void onReceive(Context context, Intent intent) {
            notifyUi();
        }
    };

    public boolean isNotMainDriverLog() {
        return isNotMainDriverLog;
    }

    public void setNotMainDriverLog(boolean isNotMainDriverLog) {
        this.isNotMainDriverLog = isNotMainDriverLog;
    }

    /**
     * With no driver id set yet, falls back to the id stored as the last one used, so the primary
     * driver's log is the default.
     */
    public String getCurrentDriverId() {
        if (Utils.isNullOrEmpty(currentDriverId)) {
            setCurrentDriverId(PreferenceUtil.getLastID());
        }
        return currentDriverId;
    }

    /**
     * Builds one SubmitStatus per cycle day, index 0 being today and index i being i days back,
     * each stamped 23:59:59.999 in the configured time zone. With an 8-day cycle, index 7 is seven
     * days ago. Entries are reloaded from the database first. Under Mexico rules every day is
     * reported as not needing submission.
     */
    public SubmitStatus[] getSubmissionLogs() {
        List<LogEntry> log = getDriverLogs(true);
        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
        // The cycle length is truncated to whole days; this also sets the array size.
        int daysCount = (int) calculateTimers.getCycleLenDays();
        SubmitStatus[] submissionString = new SubmitStatus[daysCount];
        for (int i = 0; i < daysCount; i++) {
            Calendar cDate = Calendar.getInstance(PreferenceUtil.getTimeZone());
            cDate.setTimeInMillis(System.currentTimeMillis());
            cDate.add(Calendar.DATE, -i);
            cDate.set(Calendar.HOUR_OF_DAY, 23);
            cDate.set(Calendar.MINUTE, 59);
            cDate.set(Calendar.SECOND, 59);
            cDate.set(Calendar.MILLISECOND, 999);
            if (calculateTimers.isRulesMexico()) {
                submissionString[i] = new SubmitStatus(false, cDate.getTimeInMillis());
            } else {
                // The license's hire date is passed when a license exists, otherwise null.
                CalculateTimers.CheckSubmissionResult status = CalculateTimers.checkSubmissionForLog(log, cDate.getTimeInMillis(), license != null ? (license.hiredOn() != null ? license.hiredOn() : null) : null);
                submissionString[i] = new SubmitStatus(status.isNeedSubmit, cDate.getTimeInMillis());
            }
        }
        return submissionString;
    }

    public void setCurrentDriverId(String currentDriverId) {
        this.currentDriverId = currentDriverId;
    }

    /**
     * The primary driver is the one whose id matches the last id stored in preferences; a
     * co-driver log fails this test.
     */
    protected boolean isPrimaryDriver() {
        return getCurrentDriverId().equals(PreferenceUtil.getLastID());
    }

    public List<LogEntry> getDriverLogs(boolean forceLoad) {
        return getDriverLogs(forceLoad, false);
    }

    /**
     * forCalendar is passed through to the database query. The additional-hours screen never reads
     * the database: it keeps its own list, created empty on first use.
     */
    public List<LogEntry> getDriverLogs(boolean forceLoad, boolean forCalendar) {
        if (isAdditionalHoursLogActivity) {
            if (driverLogs == null) {
                driverLogs = new ArrayList<LogEntry>();
            }
            return driverLogs;
        }
        List<LogEntry> logs;
        synchronized (monitor) {
            // Without forceLoad, the cached list comes back unchanged even if the database has
            // changed since.
            if (driverLogsAll == null || forceLoad) {
                driverLogsAll = LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).getAllLogs(getCurrentDriverId(), forceLoad, forCalendar);
                driverLogs = new ArrayList<LogEntry>();
                for (LogEntry entry : driverLogsAll) {
                    // Entries with hosStatus 3 and origin 3 are edit requests; they stay in
                    // driverLogsAll but are kept out of the working list.
                    if (!(entry.getHosStatus() == 3 && entry.getOrigin() == 3)) {
                        driverLogs.add(entry);
                    }
                }
                if (isAddLogActivity || isEditActivity) {
                    driverLogsSrc = new ArrayList<>();
                    for (LogEntry entry : driverLogs) {
                        driverLogsSrc.add(new LogEntry(entry));
                    }
                }
                // On an add screen the new entry is placed in the fresh list, and EditItems is
                // rebuilt so its neighbour links and bounds match that list. The constructor calls
                // getDriverLogs(false) again; the lock is reentrant and driverLogsAll is already
                // set, so nothing reloads.
                if (isAddLogActivity) {
                    insertEntry(editItems.entry);
                    editItems = new EditItems(editItems.entryType, editItems.entry, editItems.minMaxTime, editItems.insertType);
                }

            }
            logs = driverLogs;
        }
        return logs;
    }

    /**
     * Returns today's start-odometer entry or null. Scanning newest first, only the newest
     * undeleted START_ODOMETER entry counts; if it is older than today's midnight the result is
     * null, even if other such entries exist.
     */
    public LogEntry getStartOfDayEntry() {
        if (startDayEntry != null && Utils.isToday(startDayEntry.getTime(), PreferenceUtil.getTimeZone()))
            return startDayEntry;

        // Midnight today in the configured time zone is the cutoff for counting as today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(PreferenceUtil.getTimeZone());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        for (LogEntry entry : getDriverLogs(false)) {
            if (entry.isDeleted()) continue;
            if (entry.getEntryType() == LogEntry.LogEntryType.START_ODOMETER) {
                if (entry.getTime() >= calendar.getTimeInMillis()) {
                    startDayEntry = entry;
                    return startDayEntry;
                } else {
                    startDayEntry = null;
                    return null;
                }
            }
        }
        startDayEntry = null;
        return null;
    }

    /**
     * Places entryAdd into the newest-first driverLogs, between the first pair of neighbours whose
     * times strictly bracket it. An empty list just takes the entry. An entry newer than all goes
     * first with next pointing at the newest entry. Otherwise, if no pair brackets it, it is
     * appended at the end with prev pointing at the last entry.
     */
    public void insertEntry(LogEntry entryAdd) {
        if (driverLogs.size() == 0) {
            driverLogs.add(entryAdd);
            return;
        }
        // Index 0 is the newest entry, so a later time goes in front. After insertEntry sets them,
        // next is the older neighbour and prev the newer one.
        if (driverLogs.get(0).getTime() < entryAdd.getTime()) {
            entryAdd.next = driverLogs.get(0);
            driverLogs.add(0, entryAdd);
            return;
        }
        // With times 50, 40, 30, adding 35 lands between 40 and 30. Adding 40 brackets nowhere,
        // because the comparisons are strict, so it is appended after 30. Only entryAdd's own
        // links are set.
        for (int i = 0; i < driverLogs.size(); i++) {
            LogEntry cur = driverLogs.get(i);
            if (i >= driverLogs.size() - 1) {
                driverLogs.add(entryAdd);
                entryAdd.prev = cur;
                break;
            }
            LogEntry next = driverLogs.get(i + 1);
            if (cur.getTime() > entryAdd.getTime() && driverLogs.get(i + 1).getTime() < entryAdd.getTime()) {
                driverLogs.add(i + 1, entryAdd);
                entryAdd.next = next;
                entryAdd.prev = cur;
                break;
            }

        }

    }

    /**
     * Runs a load through getDriverLogs, then returns the unfiltered list that includes edit
     * requests.
     */
    public List<LogEntry> getDriverLogsAll(boolean forceLoad) {
        return getDriverLogsAll(forceLoad, false);
    }

    public List<LogEntry> getDriverLogsAll(boolean forceLoad, boolean forCalendar) {
        getDriverLogs(forceLoad, forCalendar);
        return driverLogsAll;
    }

    /**
     * Reads from the database, not the cache. Skips non-state and deleted rows, and the row at
     * srcTime (0 skips nothing), so the entry being edited is not found as its own neighbour.
     * Scanning from the head of a newest-first list, the first row earlier than time is the
     * nearest driver state before it.
     */
    public LogEntry getEntryBefore(String driverId, final long time, final long srcTime) {
        List<LogEntry> logs = LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).getAllLogs(driverId, false);
        for (LogEntry entry : logs) {
            if (!entry.isDriverState() || entry.isDeleted())
                continue;
            if (srcTime > 0 && entry.getTime() == srcTime)
                continue;
            if (entry.getTime() < time) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Mirror of getEntryBefore: walks from the oldest row upward, so the first row later than time
     * is the nearest driver state after it.
     */
    public LogEntry getEntryAfter(String driverId, final long time, final long srcTime) {
        List<LogEntry> logs = LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).getAllLogs(driverId, false);
        for (int i = logs.size() - 1; i >= 0; i--) {
            LogEntry entry = logs.get(i);
            if (!entry.isDriverState() || entry.isDeleted())
                continue;
            if (srcTime > 0 && entry.getTime() == srcTime)
                continue;
            if (entry.getTime() > time) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The screen stays on unless the configured server address contains one particular host name,
     * compared in lower case.
     */
    protected void setKeepScreenOn() {
        if (PreferenceUtil.getServerAddress().toLowerCase().contains("ctm.fleetlogs.example"))
            rootView.setKeepScreenOn(false);
        else
            rootView.setKeepScreenOn(true);


    }

    /**
     * Synchronized on this fragment only; returns the handler instance tied to the host activity.
     */
    public synchronized LogEntryDatabaseHandler getDatabaseHandler() {
        return LogEntryDatabaseHandler.instance(thisActivity);
    }

    protected List<LogEntry> getEditRequestLogs() {
        return getDatabaseHandler().getEditRequestLogs(getCurrentDriverId(), true);
    }

    /**
     * True when any pending edit request falls on the day Utils.isToday matches for daysBack;
     * editRequestLog must already be loaded.
     */
    protected boolean isHasEditRequest(int daysBack) {
        for (LogEntry logEntry : editRequestLog) {
            if (Utils.isToday(logEntry.getTime(), daysBack))
                return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an ActionDetailActivity, or this cast throws.
        thisActivity = (ActionDetailActivity) getActivity();
        databaseHandler = LogEntryDatabaseHandler.instance(thisActivity);
    }

    public abstract int getRootLayoutId();

    /**
     * Passed to each calculator's constructor when one is built.
     */
    public abstract int getBackDayCount();

    /**
     * Order matters here. The view is inflated first, because setCalculateTimersByCountryRule
     * looks up the graph in rootView, and the logs are loaded before the calculator that reads
     * them. The list and its adapter exist only outside the edit screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getRootLayoutId(), container, false);
        getDriverLogs(true);
        eightDaysCicle = PreferenceUtil.isEightDaysCycle();
        setCalculateTimersByCountryRule(forceReplaceCalculator);


        if (!isEditActivity) {
            logListView = (ExpandableListView) rootView.findViewById(R.id.logListView);
            // Registering the list for a context menu is what makes long presses reach
            // onCreateContextMenu.
            registerForContextMenu(logListView);
            listAdapter = new DriverStatesExpandableListAdapter(thisActivity, this, logListView, isAdditionalHoursLogActivity);
            logListView.setAdapter(listAdapter);
        }

        return null;
    }

    /**
     * Derives the current HOS rule from the log and stores it in preferences. Returns true when it
     * differs from the rule stored before. Only the primary driver changes the stored rule; for
     * others, and on the additional-hours screen (its own list holds no rule), it returns false.
     * Deleted entries and entries in the future are ignored.
     */
    boolean getCanadaRuleFromLog() {
        if (!isPrimaryDriver() || isAdditionalHoursLogActivity) return false;
        String cRule = PreferenceUtil.getCurrentRule();
        LogEntry lastLogEntry = null;
        // Newest first: the first undeleted, past entry that switches jurisdiction decides the
        // rule.
        for (LogEntry entry : getDriverLogs(false)) {
            if (entry.isDeleted() || entry.getTime() > System.currentTimeMillis()) continue;
            if (entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_US
                    || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_TEXAS || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA
                    || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA_N60 || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_MEXICO) {
                lastLogEntry = entry;
                break;
            }
        }
        String rule = null;
        // With no switch entry, the rule comes from where the newest past entry with coordinates
        // was recorded. Rows whose latitude or longitude has magnitude 360 are passed over.
        if (lastLogEntry == null) {
            for (LogEntry entry : getDriverLogs(false)) {
                if (entry.isDeleted() || entry.getTime() > System.currentTimeMillis()) continue;
                if (Utils.isNullOrEmpty(rule) && Math.abs(entry.getLatitude()) != 360f && Math.abs(entry.getLongitude()) != 360f) {
                    String cCode = GeocodeListBuilder.getCountryIdForHOS(thisActivity, entry.getLatitude(), entry.getLongitude());
                    GeoName place = ReverseGeoCode.getNearestPlace(entry.getLatitude(), entry.getLongitude(), cCode);
                    if (place != null && place.country != null && place.state != null) {
                        if (place.country.equalsIgnoreCase("canada")) {
                            // Canadian places split by latitude into the "canada n60" rule for the
                            // north and plain "canada" otherwise.
                            String regionPrefix = Utils.getCanadaRegion(entry.getLatitude());
                            if (regionPrefix.equalsIgnoreCase("north")) {
                                rule = "canada n60";
                            } else {
                                rule = "canada";
                            }
                            break;
                        } else if (place.country.equalsIgnoreCase("mexico")) {
                            rule = "mexico";
                            break;
                        } else {
                            // Any other country is treated by state: Rules maps the lower-cased
                            // state name to a rule, and names not handled below end up as "us".
                            rule = Rules.getRuleForState(place.state.toLowerCase());
                            break;
                        }

                    }
                    // Only the first entry with usable coordinates is looked up. If the lookup
                    // yields no country or state, rule stays null and "us" is stored.
                    break;
                }
            }
        }
        if (lastLogEntry != null) {
            // A switch entry maps to its rule; SWITCH_TO_US and any other type fall to "us".
            if (lastLogEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA) {
                PreferenceUtil.setCurrentRule("canada");
            } else if (lastLogEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CANADA_N60) {
                PreferenceUtil.setCurrentRule("canada n60");
            } else if (lastLogEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_TEXAS) {
                PreferenceUtil.setCurrentRule("texas");
            } else if (lastLogEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA) {
                PreferenceUtil.setCurrentRule("california");
            } else if (lastLogEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_MEXICO) {
                PreferenceUtil.setCurrentRule("mexico");
            } else
                PreferenceUtil.setCurrentRule("us");
        } else if (rule == null) {
            PreferenceUtil.setCurrentRule("us");
        } else if (rule.equalsIgnoreCase("canada")) {
            PreferenceUtil.setCurrentRule("canada");
        } else if (rule.equalsIgnoreCase("canada n60")) {
            PreferenceUtil.setCurrentRule("canada n60");
        } else if (rule.equalsIgnoreCase("california")) {
            PreferenceUtil.setCurrentRule("california");
        } else if (rule.equalsIgnoreCase("texas")) {
            PreferenceUtil.setCurrentRule("texas");
        } else if (rule.equalsIgnoreCase("mexico")) {
            PreferenceUtil.setCurrentRule("mexico");
        } else
            PreferenceUtil.setCurrentRule("us");
        // Case-insensitive, so a stored "US" followed by a derived "us" counts as unchanged and
        // returns false.
        return !PreferenceUtil.getCurrentRule().equalsIgnoreCase(cRule);
    }

    /**
     * Builds a new calculator when none exists, when the derived rule changed, or when forced.
     * Otherwise the existing one is kept and recomputed with the current logs. The chosen
     * calculator is also handed to the application object.
     */
    void setCalculateTimersByCountryRule(boolean forceReplaceCalculator) {

        boolean needReplaceCalculator = getCanadaRuleFromLog();
        // getCanadaRuleFromLog runs on every call and may rewrite the stored rule even when a
        // replacement is forced anyway.
        needReplaceCalculator = needReplaceCalculator | forceReplaceCalculator;

        if (calculateTimers == null || needReplaceCalculator) {
            Rules.CargoType cargoType;
            eightDaysCicle = PreferenceUtil.isEightDaysCycle();
            // Canada, Canada north and Mexico ignore the cargo type. California, Texas and the US
            // default split on it.
            if (PreferenceUtil.isCurrentRule("canada")) {
                Logger.v(thisActivity, "CalculateTimers", "Use HOS Canada");
                calculateTimers = new CalculateTimersCanada(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
            } else if (PreferenceUtil.isCurrentRule("canada n60")) {
                Logger.v(thisActivity, "CalculateTimers", "Use HOS Canada");
                calculateTimers = new CalculateTimersCanadaN60(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
            } else if (PreferenceUtil.isCurrentRule("california")) {
                cargoType = Rules.CargoType.fromId(PreferenceUtil.getCurrentCagroType());
                // BUS, OIL or OIL_WITH_BREAK, and OVERWEIGHT get their own US calculators; any
                // other cargo type uses the California rules.
                switch (cargoType) {
                    case BUS:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS US Bus");
                        calculateTimers = new CalculateTimersUS_BUS(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                    case OIL:
                    case OIL_WITH_BREAK:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS US OIL");
                        calculateTimers = new CalculateTimersUS_OIL(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                    case OVERWEIGHT:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS US OVERWEIGHT");
                        calculateTimers = new CalculateTimersUS_OVERWEIGHT(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                    default:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS California");
                        calculateTimers = new CalculateTimersUS_CA(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                }
            } else if (PreferenceUtil.isCurrentRule("texas")) {
                cargoType = Rules.CargoType.fromId(PreferenceUtil.getCurrentCagroType());
                // Texas treats only OIL as Texas oil. OIL_WITH_BREAK, like any unlisted type,
                // falls to the default Texas calculator.
                switch (cargoType) {
                    case BUS:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS US  Bus");
                        calculateTimers = new CalculateTimersUS_BUS(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                    case OIL:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS TEXAS OIL");
                        calculateTimers = new CalculateTimersUS_TX_OIL(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;

                    case OVERWEIGHT:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS US OVERWEIGHT");
                        calculateTimers = new CalculateTimersUS_OVERWEIGHT(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;

                    default:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS TEXAS");
                        calculateTimers = new CalculateTimersUS_TX(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                }
            } else if (PreferenceUtil.isCurrentRule("mexico")) {
                Rules.CargoType cargoTypeId = Rules.CargoType.fromId(PreferenceUtil.getCurrentCagroType());
                int cargoTypeIntId = cargoTypeId.ordinal();
                Logger.v(thisActivity, "CalculateTimers", "Use HOS MEXICO");
                calculateTimers = new CalculateTimersMexico(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
            } else {
                cargoType = Rules.CargoType.fromId(PreferenceUtil.getCurrentCagroType());
                switch (cargoType) {
                    case BUS:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS US Bus");
                        calculateTimers = new CalculateTimersUS_BUS(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                    case OIL:
                    case OIL_WITH_BREAK:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS US OIL");
                        calculateTimers = new CalculateTimersUS_OIL(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                    case OVERWEIGHT:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS US OVERWEIGHT");
                        calculateTimers = new CalculateTimersUS_OVERWEIGHT(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                    default:
                        Logger.v(thisActivity, "CalculateTimers", "Use HOS");
                        calculateTimers = new CalculateTimersUS(getDriverLogs(false), eightDaysCicle, getBackDayCount(), PreferenceUtil.getTimeZone());
                        break;
                }
            }
            DriverLogApplication.getApp().setCalculateTimers(calculateTimers);
        }
        // Runs whether or not the calculator was replaced, so timers always reflect the currently
        // cached entries.
        calculateTimers.calculateTimers(getDriverLogs(false));


        DisplayMetrics metrics = new DisplayMetrics();
        thisActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        float xdpi = metrics.xdpi;

        int height = metrics.heightPixels;
        float ydpi = metrics.ydpi;

        // getResources needs the fragment attached. On phones, judged by the isTablet flag, the
        // screen is forced to landscape.
        if (isAdded()) {
            if (!getResources().getBoolean(R.bool.isTablet))
                thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The layout must contain a loggerGraphNew view, since the next line calls it directly.
        // The start-of-shift and cycle markers are hidden on the additional-hours screen.
        graphNew = (GraphViewNew) rootView.findViewById(R.id.loggerGraphNew);
        graphNew.setDrawStartShiftOrCycle(!isAdditionalHoursLogActivity);
        setGraphData();
    }

    /**
     * Reloads from the database, with the calendar flag set for ActionCalendarActivity, then gives
     * the graph the entries and the calculator. Skipped until the graph has been found.
     */
    protected void setGraphData() {
        if (graphNew != null) {
            boolean isCalendar = this instanceof ActionCalendarActivity;
            graphNew.setDriverLogs(getDriverLogs(true, isCalendar));
            graphNew.setCalculator(calculateTimers);
        }
    }

    /**
     * Builds an HTML summary of the calculator's limits. Durations in seconds go through
     * convertSecToString, while cycle length and cycle maximum hours are printed as they are.
     */
    public static String getCalculatorString(CalculateTimers calculateTimers) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<b>Rule:</b>%s<br/>", calculateTimers.getCalculatorRuleName()));
        sb.append(String.format("<b>Cycle Length:</b> %s<br/>", calculateTimers.getCycleLenDays()));
        sb.append(String.format("<b>Drive type:</b>%s<br/>", (calculateTimers.isShortHaul() ? "Short Haul" : "Long Haul")));
        sb.append(String.format("<b>Cycle Max On Duty Hours:</b> %s<br/>", calculateTimers.getCycleMaxHours()));
        sb.append(String.format("<b>Cycle Reset After:</b> %s<br/>", CalculateTimers.convertSecToString(calculateTimers.getCycleResetTimeSec())));
        sb.append(String.format("<b>Shift Max OnDuty Hours:</b> %s<br/>", CalculateTimers.convertSecToString(calculateTimers.getMaxOnDutyInShift())));
        sb.append(String.format("<b>Shift Max Driving:</b> %s<br/>", CalculateTimers.convertSecToString(calculateTimers.getMaxDriveInShift())));
        sb.append(String.format("<b>Shift Reset After:</b> %s<br/>", CalculateTimers.convertSecToString(calculateTimers.getShiftResetTimeSec())));
        return sb.toString();
    }

    /**
     * driverLogsAll must already be loaded. An entry has a pending request when some request row's
     * linked time equals the entry's time.
     */
    boolean isEditRequest(LogEntry logEntry) {
        for (LogEntry entryAll : driverLogsAll) {
            // an edit request is linked to the entry and has both hos status and origin equal to 3
            if (logEntry.getTime() == entryAll.getLinkedTime() && entryAll.getHosStatus() == 3 && entryAll.getOrigin() == 3)
                return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int groupPos;
        // Only the log list gets a menu, and only while editing is allowed and investigation mode
        // is off.
        if (R.id.logListView != v.getId() || !PreferenceUtil.isAllowEdit() || (PreferenceUtil.isInvestMode()))
            return;
        groupPos = ExpandableListView.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition);
        super.onCreateContextMenu(menu, v, menuInfo);
        LogEntry logEntry = (LogEntry) listAdapter.getGroup(groupPos);
        // For admins, entries whose original time is at or after the calculator's last submission
        // time get an alert instead of a menu.
        if (PreferenceUtil.isAdmin() && (logEntry.getOrigTime() >= calculateTimers.getLastTimeSubmitted())) {
            showAlert(thisActivity, getString(R.string.message), getString(R.string.cant_edit_nusubmitted_entries), null, null);
            return;

        }

        if (PreferenceUtil.isViewerMode()) {
            return;
        }
        if (logEntry.isDeleted()) {
            return;
        }
        // entries that are edit requests or have an edit request pending can't be edited here

        if (!(logEntry.getHosStatus() == 3 || isEditRequest(logEntry) || isAdditionalHoursLogActivity)) {
            // Entries that are not editable still get the "Add entry after" submenu, and nothing
            // else.
            if (!logEntry.isEditable()) {

                String title = logEntry.getEntryType().lowerString();
                addAfterM = menu.addSubMenu(groupPos, Menu.NONE, Menu.NONE, "Add entry after " + ((logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TRUCK && PreferenceUtil.isBusRule()) ? "Switch Vehicle" : title));
                createNewItemMenu(addAfterM, logEntry, "Add After: ", groupPos, AFTER_OFFSET);
                return;
            }
            String title = logEntry.getEntryType().lowerString();
            if (logEntry.isAddManifest()) {
                title = "Add Manifest";
            }
            // Under bus rules a SWITCH_TRUCK entry is labelled "Switch Vehicle" here and in the
            // submenu titles.
            menu.setHeaderTitle(" Operations on " + ((logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TRUCK && PreferenceUtil.isBusRule()) ? "Switch Vehicle" : title) + " item");

            if (v.getId() == R.id.logListView) {

                // Reset before canAddReset may store the time the cycle-switch dialog will use.
                timeOut = new long[1];
                //add switch To cycle 1,2
                if (PreferenceUtil.isCurrentCanadaRule()) {
                    if (logEntry.getEntryType() == LogEntry.LogEntryType.STATE_OFF_DUTY) {
                        if (canAddReset(logEntry, timeOut)) {
                            if (calculateTimers.getIsLongCycle())
                                menu.add(groupPos, LogEntry.LogEntryType.SWITCH_TO_CYCLE_1.id(), 0, "Add Switch To Cycle 1");
                            else
                                menu.add(groupPos, LogEntry.LogEntryType.SWITCH_TO_CYCLE_2.id(), 0, "Add Switch To Cycle 2");
                        }
                    }
                }
                // Cycle reset entries can't be edited and can't have entries added after them.
                if (logEntry.getEntryType() != LogEntry.LogEntryType.CYCLE_RESET) {
                    // Current automatic driving (origin 1) hides the Edit item unless the device
                    // runs as AOBRD only.
                    if (!logEntry.isDrivingNow() || logEntry.getOrigin() != 1 || PreferenceUtil.isAOBRDOnly()) {
                        menu.add(groupPos, EDIT_ITEM, 0, "Edit " + title);
                    }
                    addAfterM = menu.addSubMenu(groupPos, Menu.NONE, Menu.NONE, "Add entry after " + ((logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TRUCK && PreferenceUtil.isBusRule()) ? "Switch Vehicle" : title));

                    createNewItemMenu(addAfterM, logEntry, "Add After: ", groupPos, AFTER_OFFSET);
                }
            }
            // Transfer is offered to the primary driver for the current driving entry when the
            // co-driver field's second colon-separated part equals the stored co-driver id,
            // ignoring case. For "Name:42" that part is "42".
            if (logEntry.isDrivingNow() && isPrimaryDriver()) {
                String coDriver = logEntry.getCoDriver();
                if (!Utils.isNullOrEmpty(coDriver) && !Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                    String parts[] = coDriver.split(":");
                    if (parts.length > 1) {
                        if(parts[1].equalsIgnoreCase(PreferenceUtil.getLastCoID()))
                           menu.add(groupPos, TRANSFER_ITEM, 0, "Transfer " + title);
                    }
                }
            }
        }


    }

    /**
     * The rule names are compared ignoring case; on a mismatch a recalculate broadcast is sent and
     * the calculator itself is left as is.
     */
    void checkHosRule() {
        if (!PreferenceUtil.getCurrentRule().equalsIgnoreCase(calculateTimers.getCalculateRules().getRuleName()))
            thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));

    }

    /**
     * Walks the prev links, which point to newer entries after insertEntry, and stops at a cycle
     * switch. The first on-duty entry met decides the answer. If it began more than the reset
     * period after this off-duty entry, the method returns true and stores that entry's time minus
     * 100 ms in timeOut[0]. With a 129600 s reset and the on-duty entry 144000 s later, it returns
     * true.
     */
    boolean canAddReset(LogEntry logEntry, long[] timeOut) {
        if (logEntry.getEntryType() != LogEntry.LogEntryType.STATE_OFF_DUTY)
            return false;
        if (logEntry.prev == null)
            return false;

        for (LogEntry e = logEntry; e.prev != null; e = e.prev) {
            if (e.prev.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1 || e.prev.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2)
                break;
            if (e.prev.isOnDutyState()) {
                if ((e.prev.getTime() - logEntry.getTime()) / 1000 > calculateTimers.getCycleResetTimeSec()) {
                    timeOut[0] = e.prev.getTime() - 100;
                    return true;
                } else {
                    return false;

                }
            }
        }
        return false;
    }


    /**
     * Item ids are the entry type id plus the offset, so onContextItemSelected can decode both.
     * After automatic driving (origin 1) only yard moves and personal use are offered, and only
     * under AOBRD-only mode.
     */
    public void createNewItemMenu(SubMenu menu, LogEntry logEntry, String header, int groupId, int offset) {
        LinkedEntries linked = getLinkedEntries(logEntry);
        LogEntry.LogEntryType type = logEntry.getEntryType();
        if (offset == AFTER_OFFSET && type == LogEntry.LogEntryType.STATE_DRIVING && logEntry.getOrigin() == 1) {
            if (PreferenceUtil.isAOBRDOnly()) {
                if (type != LogEntry.LogEntryType.YARD_MOVES) {
                    menu.add(groupId, LogEntry.LogEntryType.YARD_MOVES.id() + offset, 0, "YARD MOVES");
                }
                if (type != LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE) {
                    menu.add(groupId, LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id() + offset, 0, "AUTHORIZED PERSONAL USE");

                }
            }
        } else {
            // A duty state is offered only when it differs from both this entry's type and the
            // next linked driver state's type, so adding never makes two equal states adjacent.
            if (type != LogEntry.LogEntryType.STATE_DRIVING && (linked.next == null || linked.next.getEntryType() != LogEntry.LogEntryType.STATE_DRIVING)) {
                menu.add(groupId, LogEntry.LogEntryType.STATE_DRIVING.id() + offset, 0, "DRIVING");
            }
            if (type != LogEntry.LogEntryType.STATE_OFF_DUTY && (linked.next == null || linked.next.getEntryType() != LogEntry.LogEntryType.STATE_OFF_DUTY)) {
                menu.add(groupId, LogEntry.LogEntryType.STATE_OFF_DUTY.id() + offset, 0, "OFF DUTY");
            }
            if (type != LogEntry.LogEntryType.STATE_SLEEP_BERTH && (linked.next == null || linked.next.getEntryType() != LogEntry.LogEntryType.STATE_SLEEP_BERTH)) {
                menu.add(groupId, LogEntry.LogEntryType.STATE_SLEEP_BERTH.id() + offset, 0, "SLEEPER BERTH");
            }
            if (type != LogEntry.LogEntryType.STATE_ON_DUTY && (linked.next == null || linked.next.getEntryType() != LogEntry.LogEntryType.STATE_ON_DUTY)) {
                menu.add(groupId, LogEntry.LogEntryType.STATE_ON_DUTY.id() + offset, 0, "ON DUTY - not driving");
            }

            // Personal use and yard moves are offered only when adding after a current driving
            // entry. With offset equal to AFTER_OFFSET the next-entry tests pass, so only this
            // entry's own type can exclude them.
            if (logEntry.isDrivingNow() && offset == AFTER_OFFSET) {
                if (type != LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE && (offset == AFTER_OFFSET || linked.next == null || linked.next.getEntryType() != LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE))
                    menu.add(groupId, LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id() + offset, 0, "AUTHORIZED PERSONAL USE");
                if (type != LogEntry.LogEntryType.YARD_MOVES && (offset == AFTER_OFFSET || linked.next == null || linked.next.getEntryType() != LogEntry.LogEntryType.YARD_MOVES))
                    menu.add(groupId, LogEntry.LogEntryType.YARD_MOVES.id() + offset, 0, "YARD MOVES");
            }
            menu.add(groupId, LogEntry.LogEntryType.ADD_MANIFEST.id() + offset, 0, "NEW MANIFEST");

            menu.add(groupId, LogEntry.LogEntryType.SWITCH_TRAILER.id() + offset, 0, "SWITCH TRAILER");

        }
        // A comment can be added in every case, including after automatic driving.
        menu.add(groupId, LogEntry.LogEntryType.COMMENT.id() + offset, 0, "COMMENT");

    }

    /**
     * Negative ids and ids with no known entry type do nothing. A cycle switch opens its dialog
     * with the time canAddReset stored.
     */
    public void insertNewItem(String driverId, int itemId, final MinMaxTime max) {
        if (itemId < 0)
            return;

        LogEntry.LogEntryType entryType = LogEntry.LogEntryType.fromId(itemId);
        if (entryType == null) {
            return;
        }
        if (entryType == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1 || entryType == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2) {
            EditHandler.showNewStateInfoDialog(driverId, thisActivity, entryType, null, max, timeOut[0]);
            return;
        }
        // A new driver state gets max.minTime when adding after and max.maxTime otherwise, and the
        // state editor opens for it. Adding after a 10:00 entry whose next state is at 12:00
        // starts the new entry at 10:01. Other types go straight to the info dialog.
        if (entryType.isDriverState()) {
            LogEntry entry = new LogEntry(entryType);
            entry.setDriverID(driverId);
            Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
            if (max.insertType == InsertType.ADD_AFTER) {
                calendar.setTimeInMillis(max.minTime);
            } else {
                calendar.setTimeInMillis(max.maxTime);
            }
            entry.setOrigTime(calendar.getTimeInMillis());
            entry.setTime(calendar.getTimeInMillis());
            thisActivity.setEntryEdit(new EditItems(entryType, entry, max, InsertType.ADD_AFTER));
            thisActivity.baseLogActivity = this;
            thisActivity.setFragement(109, getCurrentDriverId(), true);
        } else {

            EditHandler.showNewStateInfoDialog(driverId, thisActivity, entryType, null, max);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int groupPos, childPos;

        groupPos = item.getGroupId();
        childPos = item.getItemId();

        // The group id carries the list position of the entry the menu was built for.
        LogEntry logEntry = (LogEntry) listAdapter.getGroup(groupPos);
        if (childPos >= AFTER_OFFSET) {
            MinMaxTime max = MinMaxTime.calculateMaxMinTime(getDriverLogs(false), logEntry, InsertType.ADD_AFTER);
            insertNewItem(logEntry.getDriverID(), childPos - AFTER_OFFSET, max);
            return true;
        }
        if (childPos >= BEFORE_OFFSET) {
            MinMaxTime max = MinMaxTime.calculateMaxMinTime(getDriverLogs(false), logEntry, InsertType.ADD_BEFORE);
            insertNewItem(logEntry.getDriverID(), childPos - BEFORE_OFFSET, max);
            return true;
        }

        // A comment whose other-info text starts with "Manifest:" is edited as an ADD_MANIFEST
        // entry. Driver states open the state editor; other types open the info dialog, starting
        // at the window's upper bound.
        if (childPos == EDIT_ITEM) {
            MinMaxTime max = MinMaxTime.calculateMaxMinTime(getDriverLogs(false), logEntry, InsertType.EDIT);
            LogEntry.LogEntryType entryType = logEntry.getEntryType();
            if (entryType.id() == LogEntry.LogEntryType.COMMENT.id() && (logEntry.getOtherInfo() != null && logEntry.getOtherInfo().startsWith("Manifest:"))) {
                entryType = LogEntry.LogEntryType.ADD_MANIFEST;
            }

            if (logEntry.isDriverState()) {
                thisActivity.setEntryEdit(new EditItems(entryType, logEntry, max, InsertType.EDIT));
                thisActivity.baseLogActivity = this;
                thisActivity.setFragement(9, getCurrentDriverId(), true);
            } else {

                EditHandler.showNewStateInfoDialog(logEntry.getDriverID(), thisActivity, entryType, logEntry, max, max.maxTime);
            }
            return true;
        }
        // The transfer editor gets the same EDIT-style time window as a plain edit.
        if (childPos == TRANSFER_ITEM) {
            MinMaxTime max = MinMaxTime.calculateMaxMinTime(getDriverLogs(false), logEntry, InsertType.EDIT);
            LogEntry.LogEntryType entryType = logEntry.getEntryType();
            thisActivity.setEntryEdit(new EditItems(entryType, logEntry, max, InsertType.TRANSFER));
            thisActivity.baseLogActivity = this;
            thisActivity.setFragement(110, getCurrentDriverId(), true);
            return true;
        }
        if (childPos == DELETE_ITEM) {
            deleteEntryConfirmMessage(logEntry.getDriverID(), logEntry);
            return true;
        }
        // Cycle-switch ids come without an offset. The DELETE insert type gets the same window as
        // an edit and differs only in the wording of the reasons.
        if (childPos == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1.id() || childPos == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2.id()) {
            MinMaxTime max = MinMaxTime.calculateMaxMinTime(getDriverLogs(false), logEntry, InsertType.DELETE);
            insertNewItem(logEntry.getDriverID(), childPos, max);
            return true;
        }


        return false;
    }

    /**
     * Walks the newest-first list from its oldest end. prev ends as the nearest undeleted driver
     * state older than the entry and next as the nearest newer one, matched by original time. If
     * nothing matches, prev is the newest state and next is null.
     */
    public LinkedEntries getLinkedEntries(LogEntry entry) {
        LinkedEntries linked = new LinkedEntries();
        LogEntry prev = null, next = null;
        for (int i = getDriverLogs(false).size() - 1; i >= 0; i--) {
            LogEntry _entry = getDriverLogs(false).get(i);
            if (_entry.isDeleted() || !_entry.isDriverState()) continue;
            if (_entry.getOrigTime() == entry.getOrigTime()) {
                for (i = i - 1; i >= 0; i--) {
                    _entry = getDriverLogs(false).get(i);
                    if (_entry.isDeleted() || !_entry.isDriverState()) continue;
                    next = _entry;
                    break;
                }
                break;
            }
            prev = _entry;
        }
        linked.current = entry;
        linked.next = next;
        linked.prev = prev;
        return linked;
    }

    /**
     * Asks for confirmation and a reason before deleting. Driver states also warn that later
     * violations will go with them.
     */
    public void deleteEntryConfirmMessage(final String driverId, final LogEntry entry) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.thisActivity);
        final android.app.AlertDialog alertDialog = builder.setPositiveButton("Confirm Delete", null).setNegativeButton("Cancel", null).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_delete_confirm, null);
        final EditText driverComment = (EditText) layout.findViewById(R.id.et_driver_comment);
        alertDialog.setView(layout);
        alertDialog.setTitle("Attention");
        String title = entry.getEntryType().lowerString();
        String message = "Are you sure you want to delete this " + (entry.isAddManifest() ? "Add Manifest" : title) + " entry?<br>";
        if (entry.isDriverState())
            message += "<br><b><font color=\"red\">Deletion of this state implies deletion of all violations that succeed it.</font></b>";
        alertDialog.setMessage(Html.fromHtml(message));
        // The positive button's listener is replaced once the dialog shows, so a failed check
        // leaves the dialog open instead of closing it.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button c = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // At least four characters are required before the deletion goes ahead.
                        if (driverComment.getText().length() < 4) {
                            driverComment.setError("Your comment must be between 4 and 60 characters");
                            return;
                        }

                        // Driver states and cycle resets take their later violations with them;
                        // other types remove only themselves.
                        boolean needDeleteViolation = entry.getEntryType().isDriverState() || entry.getEntryType().id() == LogEntry.LogEntryType.CYCLE_RESET.id();
                        doDeleteEntry(driverId, entry, entry, needDeleteViolation, true);
                        Logger.v(thisActivity, "Inline Edit", "Entry deleted: " + entry);
                        alertDialog.dismiss();
                        return;

                    }
                });
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

            }
        });
        // Showing Alert Message
        alertDialog.show();
    }


    /**
     * Two paths lead here. An existing non-ERROR entry is copied with the new values. For anything
     * else a new entry is built, and a neighbouring driver state of the same type, if one exists,
     * is edited instead of adding a second one. Either way, the row being replaced is marked
     * deleted and the new row is written, then the logs reload, a sync starts and a recalculate is
     * broadcast.
     */
    @Override
    public void addEditListLogEntry(final String driverId, LogEntry oldEntryEdited, LogEntry.LogEntryType prevEntryType, String not, String city, String state, long time, Double odometer, String reasonComment) {
        String logType = "Add: ";
        LogEntry editLogEntry = null;
        LogEntry entryBefore = null;

        if (oldEntryEdited != null && oldEntryEdited.getEntryType() != LogEntry.LogEntryType.ERROR) {
            logType = "";
            editLogEntry = oldEntryEdited;
            entryBefore = oldEntryEdited;
        } else {
            LogEntry newEntry;
            newEntry = EditHandler.addNewLogEntry(driverId, prevEntryType, not, time, city, state, odometer);

            // Admin changes carry origin 3 and hosStatus 3, the pair that getDriverLogs treats as
            // an edit request.
            if (PreferenceUtil.isAdmin()) {
                newEntry.setOrigin(3);
                newEntry.setHosStatus(3);

            }

            newEntry.setDriverComment(reasonComment);
            // replace an adjacent driver state of the same type, if any
            if (oldEntryEdited == null || oldEntryEdited.getEntryType() != LogEntry.LogEntryType.ERROR) {
                entryBefore = getEntryBefore(driverId, newEntry.getTime(), oldEntryEdited == null ? 0 : oldEntryEdited.getTime());
                LogEntry entryAfter = getEntryAfter(driverId, newEntry.getTime(), oldEntryEdited == null ? 0 : oldEntryEdited.getTime());
                // entryBefore ends as the same-type state before the new time, else the same-type
                // state after it, else null. A new OFF_DUTY at 14:00 whose nearest earlier state
                // is OFF_DUTY at 12:00 rewrites that entry to 14:00.
                if (entryAfter == null || newEntry.getEntryType() != entryAfter.getEntryType()) {
                    entryAfter = oldEntryEdited;
                }
                if (entryBefore == null || newEntry.getEntryType() != entryBefore.getEntryType()) {
                    entryBefore = entryAfter;
                }
            }
            if (entryBefore != null) {
                oldEntryEdited = entryBefore;
            } else {
                editLogEntry = newEntry;
            }
        }
        // The copy takes the new text, location, time and odometer. A fresh unique original time
        // makes it a separate row from the one marked deleted.
        if (oldEntryEdited != null && oldEntryEdited.getEntryType() != LogEntry.LogEntryType.ERROR) {
            long oldEntryTime = oldEntryEdited.getTime();
            editLogEntry = new LogEntry(oldEntryEdited);
            editLogEntry.setDriverComment(reasonComment);
            editLogEntry.setCity(city);
            editLogEntry.setState(state);
            editLogEntry.setOtherInfo(not);
            editLogEntry.setTime(time);
            if (PreferenceUtil.isAdmin()) {
                editLogEntry.setOrigin(3);
                editLogEntry.setHosStatus(3);
            } else {
                // Driver edits keep a driving entry's origin and mark other types origin 2, with
                // hosStatus 1.
                if (oldEntryEdited.getEntryType() == LogEntry.LogEntryType.STATE_DRIVING)
                    editLogEntry.setOrigin(oldEntryEdited.getOrigin());
                else editLogEntry.setOrigin(2);
                editLogEntry.setHosStatus(1);
            }
            editLogEntry.setOrigTime(PreferenceUtil.getCurrentUniqueTime());
            editLogEntry.setOdometer(odometer);
            logType = "Edit: ";
        }

        if (PreferenceUtil.isAdmin()) {
            Logger.v(thisActivity, "Inline Edit", "Admin Entry " + logType + editLogEntry);
        } else {
            Logger.v(thisActivity, "Inline Edit", "Entry " + logType + editLogEntry);
        }

        // The superseded row is marked deleted before the new row is added, without deleting
        // violations and without reloading. The reload follows once, below.
        doDeleteEntry(driverId, editLogEntry, (entryBefore == null || entryBefore.getEntryType() == LogEntry.LogEntryType.ERROR) ? null : entryBefore, false, false);
        databaseHandler.addLogger(editLogEntry, thisActivity.getBatteryStatus());
        reloadDatabase();
        new SyncServerData(thisActivity, driverId).action(null);
        Intent editBradcast = new Intent("com.calvirix.driverlog.action_recalculate");
        thisActivity.sendBroadcast(editBradcast);
    }


    /**
     * Violations are gathered first, so the deletion flags record the earliest affected time. If
     * the flag time is 0 or later than this entry's time, it takes this entry's time. Each deleted
     * row is also written again as an update entry so the change can be uploaded.
     */
    void doDeleteEntry(String driverId, LogEntry editLogEntry, LogEntry oldEntry, boolean isDeleteViolations, boolean needReload) {
        List<LogEntry> deleteEntries = new ArrayList<>();
        if (isDeleteViolations) {
            deleteEntries = deletePreviousEntries(driverId, editLogEntry);
            violationEntriesDeleted = true;
            if (violationEntriesDeletedSince == 0 || violationEntriesDeletedSince > editLogEntry.getTime())
                violationEntriesDeletedSince = editLogEntry.getTime();
        }
        // A superseded row gets hosStatus 2 together with its deleted flag.
        if (oldEntry != null) {
            oldEntry.setIsDeleted(true);
            oldEntry.setHosStatus(2);
            deleteEntries.add(oldEntry);
        }
        databaseHandler.markLogsDeleted(driverId, deleteEntries);
        for (LogEntry entry : deleteEntries) {
            LogEntry uploadEntry = EditHandler.createUpdateEntry(entry, true);
            databaseHandler.addLogger(uploadEntry, thisActivity.getBatteryStatus());
        }
        // Passing false lets the caller reload once after its own write.
        if (needReload) {
            reloadDatabase();
            new SyncServerData(thisActivity, driverId).execute((LogEntry[]) null);
            Intent editBradcast = new Intent("com.calvirix.driverlog.action_recalculate");
            thisActivity.sendBroadcast(editBradcast);
        }
    }


    /**
     * Same marking as doDeleteEntry for a single entry of the current driver, with no violation
     * removal and no reload or sync.
     */
    public void markEntryAsInActive(LogEntry logEntry) {
        List<LogEntry> deleteEntries = new ArrayList<>();
        logEntry.setIsDeleted(true);
        logEntry.setHosStatus(2);
        deleteEntries.add(logEntry);
        databaseHandler.markLogsDeleted(getCurrentDriverId(), deleteEntries);
        for (LogEntry entry : deleteEntries) {
            LogEntry uploadEntry = EditHandler.createUpdateEntry(entry, true);
            databaseHandler.addLogger(uploadEntry, thisActivity.getBatteryStatus());
        }
    }


    /**
     * Reads the database list from its newest end and collects undeleted VIOLATION rows until it
     * reaches the entry by original time. Those are the violations later than the entry. If the
     * entry is absent, every violation in the log is returned.
     */
    private List<LogEntry> deletePreviousEntries(String driverId, LogEntry logEntry) {
        List<LogEntry> delEntries = new ArrayList<LogEntry>();
        List<LogEntry> logEntries = LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).getAllLogs(driverId, false);
        for (int i = 0; i < logEntries.size(); i++) {

            LogEntry eLog = logEntries.get(i);

            if (eLog.isDeleted()) continue;
            if (eLog.getOrigTime() == logEntry.getOrigTime()) {
                return delEntries;
            }
            if (eLog.getEntryType().id() == LogEntry.LogEntryType.VIOLATION.id())
                delEntries.add(eLog);

        }


        return delEntries;
    }

    /**
     * Order matters: reload from the database, derive the driver status, recompute timers, then
     * refresh the list with the full list including edit requests, followed by the graph, the
     * tables and the activity's icons.
     */
    public void reloadDatabase() {
        getDriverLogs(true);
        calculateDriverStatusFromLogs();
        calculateTimers.calculateTimers(getDriverLogs(false));
        if (!isEditActivity) {
            listAdapter.collapseOpenGrp();
            listAdapter.setLogList(getDriverLogsAll(false));
            listAdapter.notifyDataSetChanged();
        }
        if (graphNew != null)
            graphNew.setDriverLogs(getDriverLogs(false));
        if (tableView != null)
            tableView.invalidate();
        if (bigTableView != null)
            bigTableView.invalidate();

        if (thisActivity instanceof ActionDetailActivity)
            thisActivity.setPoliceIconByMalfunction();
        if (this instanceof ActionDriverLogActivity)
            ((ActionDriverLogActivity) this).setDaigMalView();

    }

    /**
     * With no calculator built yet, both malfunction and diagnostic checks report false.
     */
    public boolean isMalfunctionActive() {
        if (calculateTimers == null) return false;
        return calculateTimers.isMalfunctionActive();
    }

    public boolean isDiagnosticActive() {
        if (calculateTimers == null) return false;
        return calculateTimers.isDiagnosticActive();
    }

    /**
     * A null status is replaced with UNKNOWN here, so callers never receive null.
     */
    public LogEntry.DriverStatus getCurrentDriverStatus() {
        if (mdriverStatus == null) mdriverStatus = LogEntry.DriverStatus.UNKNOWN;
        return mdriverStatus;
    }

    /**
     * Authorized personal use always counts. The agricultural exemption counts only when the
     * distance is known and at most 150: 120 counts, while -1 does not.
     */
    public boolean isCurrentStatePersonalUse() {
        if (mdriverStatus == null) return false;
        return (mdriverStatus == LogEntry.DriverStatus.AUTHORIZED_PERSONAL_USE || (mdriverStatus == LogEntry.DriverStatus.AG_EXEMPTION_USE && distanceFromSource != -1 && distanceFromSource <= 150));
    }

    public boolean isCurrentStateYardMoves() {
        if (mdriverStatus == null) return false;
        return mdriverStatus == LogEntry.DriverStatus.YARD_MOVES;
    }


    /**
     * Does nothing here; reloadDatabase calls it before recomputing timers.
     */
    public void calculateDriverStatusFromLogs() {
    }

    /**
     * Logs the change only when the status differs. A null current status reads as UNKNOWN for
     * that comparison.
     */
    public void seCurrentDriverStatus(LogEntry.DriverStatus driverStatus, String mess) {
        if (getCurrentDriverStatus() != driverStatus) {
            Logger.v(thisActivity, "driverStatus", "driverStatus set in " + mess + " old state: " + getCurrentDriverStatus().name() + " new state: " + driverStatus.name());
        }
        mdriverStatus = driverStatus;
    }

    /**
     * The graph takes the full display width and a quarter of it as height: 1080 px wide gives 270
     * px high.
     */
    void setGraphSize() {
        Display display = thisActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = width / 4;
        ViewGroup.LayoutParams layoutParams = graphNew.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        graphNew.setLayoutParams(layoutParams);
    }

    public void reCalculateViolation(long checkTime) {

    }

    public void resetViolationMessages(boolean isAllTable) {

    }

    /**
     * Reloads from the database through getDriverLogsAll(true), except on add, edit and
     * additional-hours screens. graphNew must already be set, since it is updated unconditionally.
     */
    protected void notifyUi() {
        if (!isEditActivity && !isAddLogActivity && !isAdditionalHoursLogActivity) {
            listAdapter.setLogList(getDriverLogsAll(true));
            listAdapter.notifyDataSetChanged();
        }
        stateWasChanged = true;
        graphNew.setDriverLogs(getDriverLogs(false));
    }


    /**
     * The speed receiver is registered only for the primary driver's log.
     */
    @Override
    public void onResume() {
        super.onResume();
        syncEntryReceiver.register("com.calvirix.driverlog.action_sync_entry_done");
        if (isPrimaryDriver())
            speedReceiver.register("com.calvirix.driverlog.action.devicechanges");
        reloadLogBroadcastReceiver.register(ACTION_RELOAD_LOG);
    }

    @Override
    public void onPause() {

        super.onPause();
        if (syncEntryReceiver != null)
            syncEntryReceiver.unRegister();
        if (speedReceiver != null)
            speedReceiver.unRegister();
        if (reloadLogBroadcastReceiver != null)
            reloadLogBroadcastReceiver.unRegister();

    }


    /**
     * Tells calculateMaxMinTime and EditItems which operation is in progress; the time bounds and
     * allowed types differ for each.
     */
    public enum InsertType {
        ADD_AFTER,
        ADD_BEFORE,
        EDIT,
        DELETE,
        TRANSFER
    }

    /**
     * Earliest and latest allowed time for an added or edited entry, the message to show at each
     * bound, and the neighbouring driver states found on the way.
     */
    public static class MinMaxTime {
        /**
         * Thirty days in milliseconds: 30 × 86,400,000.
         */
        private static final long ONE_MONTH_MS = 2592000000L;
        public long minTime, maxTime;
        public String maxReason, minReason;
        public Calendar cMin, cMax;
        public LogEntry previousEntry;
        public LogEntry afterEntry;
        public LogEntry currentEntry;
        public InsertType insertType;

        public MinMaxTime() {
            minTime = 0;
            maxTime = 0;
            maxReason = "Unknown";
            minReason = "Unknown";
        }

        /**
         * Finds the entry among undeleted driver states by original time and records the nearest
         * older one as previousEntry and the nearest newer one as afterEntry. Bounds start at 30
         * days before the entry and the current time, then narrow by insert type. For an edit with
         * the previous entry at 08:00, the entry at 09:00 and the next at 08:01:30, min is 08:01.
         * The max would be 08:00:30, not above min, so it becomes 08:01:29.999.
         */
        public static MinMaxTime calculateMaxMinTime(List<LogEntry> logEntries, LogEntry entry, InsertType insertType) {
            String message = "make the change";
            if (insertType == InsertType.ADD_AFTER || insertType == InsertType.ADD_BEFORE)
                message = "add";
            MinMaxTime maxMinTime = new MinMaxTime();
            maxMinTime.insertType = insertType;
            LogEntry previousEntry = null;
            LogEntry afterEntry = null;
            LogEntry curEntry = null;
            for (int i = logEntries.size() - 1; i >= 0; i--) {
                curEntry = logEntries.get(i);
                if (curEntry.isDeleted())
                    continue;
                if (!curEntry.isDriverState())
                    continue;
                if (curEntry.getOrigTime() == entry.getOrigTime()) {
                    for (i = i - 1; i >= 0; i--) {
                        LogEntry nextEntry = logEntries.get(i);
                        if (nextEntry.isDeleted())
                            continue;
                        if (!nextEntry.isDriverState())
                            continue;
                        afterEntry = nextEntry;
                        break;
                    }
                    break;
                }
                previousEntry = curEntry;
            }
            maxMinTime.afterEntry = afterEntry;
            maxMinTime.previousEntry = previousEntry;
            maxMinTime.currentEntry = entry;
            maxMinTime.minTime = entry.getTime() - ONE_MONTH_MS;
            maxMinTime.minReason = String.format("Can't %s maximum one month ago", message);
            maxMinTime.maxTime = System.currentTimeMillis();
            maxMinTime.maxReason = "Can't set to future";
            //min time and max time must not overlay each other;
            if (insertType == InsertType.ADD_AFTER) {
                maxMinTime.minTime = entry.getTime() + 60000;
                maxMinTime.minReason = String.format("You selected to 'Add after %s' So, you can’t select a time before.", entry.getEntryType().toString());
                //minTime should not be after afterEntry
                if (afterEntry != null && maxMinTime.minTime > afterEntry.getTime()) {
                    maxMinTime.minTime = entry.getTime() + 1;
                    maxMinTime.minReason = String.format("Can't %s after the '%s' time", message, afterEntry.getEntryType().toString());
                }

            } else {
                if (previousEntry != null) {
                    // An edit or add-before can't start before the end of automatic driving in the
                    // previous entry. When that end is 0, the loop's matched entry time is used.
                    if (previousEntry.isDrivingNow() && previousEntry.getOrigin() == 1) {
                        maxMinTime.minReason = "Can't shorten auto driving time";
                        if (previousEntry.get_endAutoDriving() == 0)
                            maxMinTime.minTime = curEntry.getTime();
                        else
                            maxMinTime.minTime = previousEntry.get_endAutoDriving();
                    } else {
                        // Otherwise one minute after the previous state, or 1 ms after it when
                        // that minute would reach the entry itself.
                        maxMinTime.minTime = previousEntry.getTime() + 60000;
                        maxMinTime.minReason = String.format("Can't %s before the '%s' time", message, previousEntry.getEntryType().toString());
                        if (maxMinTime.minTime >= entry.getTime())
                            maxMinTime.minTime = previousEntry.getTime() + 1;
                    }
                }
            }
            // curEntry is the matched entry when it was found. For current automatic driving its
            // own time is the upper bound.
            if (curEntry.isDrivingNow() && curEntry.getOrigin() == 1) {
                maxMinTime.maxTime = curEntry.getTime();
                maxMinTime.maxReason = "Can't shorten auto driving time";
            } else {
                if (insertType == InsertType.ADD_BEFORE) {
                    // Adding before ends one minute ahead of the entry, or 1 ms ahead when that
                    // would not stay above the lower bound.
                    maxMinTime.maxTime = entry.getTime() - 60000;
                    maxMinTime.maxReason = String.format("You selected to 'Add before %s' So, you can’t select a time after.", entry.getEntryType().toString());
                    if (maxMinTime.maxTime <= maxMinTime.minTime) {
                        maxMinTime.maxTime = entry.getTime() - 1;
                    }
                } else {
                    // Edits and adds after stop one minute before the next state, or 1 ms before
                    // it when the bounds would cross. With no next state, the current time stays
                    // the limit.
                    if (afterEntry != null) {
                        maxMinTime.maxTime = afterEntry.getTime() - 60000;
                        maxMinTime.maxReason = String.format("Can't %s after the '%s' time", message, afterEntry.getEntryType().toString());
                        if (maxMinTime.maxTime <= maxMinTime.minTime) {
                            maxMinTime.maxTime = afterEntry.getTime() - 1;
                        }
                    }
                }
            }
            return maxMinTime;
        }

    }

    /**
     * Filled by getLinkedEntries: prev is the older neighbouring driver state and next the newer
     * one.
     */
    public static class LinkedEntries {
        public LogEntry current;
        public LogEntry next;
        public LogEntry prev;
    }


    /**
     * Inner class because its constructor reads the fragment's cached logs. entrySource and
     * prevSource are copies taken at construction, so the is*Changed checks can compare against
     * them.
     */
    public class EditItems {
        public MinMaxTime minMaxTime;
        public LogEntry.LogEntryType entryType;
        public LogEntry entry;
        public LogEntry entrySource;
        public MinMaxTime minMaxTimeNext;
        public LogEntry entryPrev;
        public LogEntry prevSource;
        public InsertType insertType;

        public EditItems(LogEntry.LogEntryType entryType, LogEntry entry, MinMaxTime minMaxTime, InsertType insertType) {
            this.minMaxTime = minMaxTime;
            this.entryType = entryType;
            this.insertType = insertType;
            this.entry = entry;
            this.entrySource = new LogEntry(entry);
            // entryPrev is the nearest driver state along the prev links, and minMaxTimeNext holds
            // the edit window for it, since changing this entry may move it.
            entryPrev = getPrev();
            if (entryPrev != null)
                prevSource = new LogEntry(entryPrev);
            if (getPrev() != null) {
                minMaxTimeNext = MinMaxTime.calculateMaxMinTime(getDriverLogs(false), getPrev(), InsertType.EDIT);
            }
        }

        /**
         * Midnight and 23:59:59.999 of the entry's day, in the device's default time zone.
         */
        public long getStartOfTheDay() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(entry.getTime());
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            return calendar.getTimeInMillis();
        }

        public long getEndOfTheDay() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(entry.getTime());
            calendar.set(Calendar.MILLISECOND, 999);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            return calendar.getTimeInMillis();
        }

        /**
         * Whole days from the entry's midnight to now, truncated. An entry at 15:00 yesterday,
         * with now at 09:00 today, spans 33 hours and gives 1.
         */
        public int getDaysBack() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(entry.getTime());
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            long _timeFrom = calendar.getTimeInMillis();
            long _timeNow = System.currentTimeMillis();
            long daysBack = (_timeNow - _timeFrom) / CalculateTimers.DAY_IN_MSEC;
            return (int) daysBack;
        }

        /**
         * Follow the links past non-state entries such as comments; both return null at the end of
         * the chain.
         */
        public LogEntry getPrev() {
            LogEntry prev = entry.prev;
            while (prev != null) {
                if (prev.isDriverState())
                    return prev;
                prev = prev.prev;
            }
            return null;
        }

        public LogEntry getNext() {
            LogEntry next = entry.next;
            while (next != null) {
                if (next.isDriverState())
                    return next;
                next = next.next;
            }
            return null;
        }

        /**
         * Returns the time from which cycle totals may change, or 0 if none. When adding, the
         * following state counts when it is off duty. When editing, a changed entry that was first
         * off duty counts by its original time, and a following off-duty state overrides that.
         */
        public long isCycleChangedFrom(boolean adding) {
            long cycleFrom = 0;
            if (adding) {
                if (getNext() != null && getNext().getEntryType().isOffDutyState()) {
                    cycleFrom = getNext().getTime();
                }
            } else {
                if (isEntryChanged() && entrySource.getEntryType().isOffDutyState()) {
                    cycleFrom = entrySource.getTime();
                }
                if (getNext() != null && getNext().getEntryType().isOffDutyState()) {
                    cycleFrom = getNext().getTime();
                }
            }
            return cycleFrom;

        }

        /**
         * Text fields are compared null-safe and ignoring case, so null and "" count as equal.
         */
        public boolean isEntryChanged() {
            return (entry.getTime() != entrySource.getTime() ||
                    entry.getEntryType() != entrySource.getEntryType() ||
                    !Utils.avoidNull(entry.getState()).equalsIgnoreCase(Utils.avoidNull(entrySource.getState())) ||
                    !Utils.avoidNull(entry.getCity()).equalsIgnoreCase(Utils.avoidNull(entrySource.getCity())) ||
                    !Utils.avoidNull(entry.getOtherInfo()).equalsIgnoreCase(Utils.avoidNull(entrySource.getOtherInfo())) ||
                    !Utils.avoidNull(entry.getDriverComment()).equalsIgnoreCase(Utils.avoidNull(entrySource.getDriverComment())));

        }

        /**
         * A transfer counts as changed only by time or type.
         */
        public boolean isEntryChangedForTransfer() {
            return (entry.getTime() != entrySource.getTime() ||
                    entry.getEntryType() != entrySource.getEntryType());
        }

        public boolean isEntryPrevChanged() {
            return (entryPrev != null && entryPrev.getTime() != prevSource.getTime());
        }

        /**
         * An edit may not take the type of either neighbouring state, and a transfer accepts any
         * type. An add may not repeat the type of the entry it is placed next to or of that
         * entry's following state.
         */
        boolean canChangeTo(LogEntry.LogEntryType entryType) {
            if (insertType == InsertType.EDIT) {
                if (minMaxTime.previousEntry != null) {
                    if (minMaxTime.previousEntry.getEntryType() == entryType)
                        return false;
                }
                if (minMaxTime.afterEntry != null) {
                    if (minMaxTime.afterEntry.getEntryType() == entryType)
                        return false;
                }
            } else if (insertType == InsertType.TRANSFER) {
                return true;
            } else {
                if (minMaxTime.currentEntry != null) {
                    if (minMaxTime.currentEntry.getEntryType() == entryType)
                        return false;
                }
                if (minMaxTime.afterEntry != null) {
                    if (minMaxTime.afterEntry.getEntryType() == entryType)
                        return false;
                }
            }
            return true;
        }
    }

}
