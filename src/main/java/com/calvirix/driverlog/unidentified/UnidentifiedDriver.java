/*
 * Turns the application's buffered vehicle history (the HistoryItem records in
 * DriverLogApplication's historyQueue) into unidentified-driver log entries, and groups entries
 * into routes. convertHistoryToLog and convertHistoryRoute run the same state machine over the
 * queue. Power up, power down and intermediate items map straight to entries. A START_TO_MOVE with
 * no prior state, or after a closed route, opens driving. A stop that lasted more than five
 * minutes before the next move or power down closes driving with an on-duty entry. loadHistoryToDB
 * stores the flat result and then empties the queue, convertLogToRoutes regroups stored entries
 * into Route objects, and every new entry is built by createEntryFromHistoryItem.
 */
package com.calvirix.driverlog.unidentified;

import android.content.Context;
import android.util.Log;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.charactaristics.VehicleState;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public class UnidentifiedDriver
{
    public static List<LogEntry> getUnidentifiedLog(Context context)
    {
        return LogEntryDatabaseHandler.instance(context).getUnidentifiedLogs(true);
    }

    /**
     * Only the count matters: any positive number of stored entries pending review for this driver
     * gives true.
     */
    public static boolean hasUnidentifiedForReview(Context context, String driverId)
    {
        long unidentifiedLogCount = LogEntryDatabaseHandler.instance(context).countUnidentifiedLogsForReview(driverId);
        return unidentifiedLogCount > 0;
    }

    /**
     * Stores each converted entry one at a time, then clears the queue. The clear must stay after
     * the writes, because conversion reads the queue directly and clearing first would leave
     * nothing to store. If addLogger throws, the clear is not reached and the queue keeps its
     * items.
     */
    public static void loadHistoryToDB(Context ctx, CalculateTimers calculateTimers)
    {
        List<LogEntry> logEntries = convertHistoryToLog(calculateTimers);
        for (LogEntry log : logEntries)
        {
            LogEntryDatabaseHandler.instance(ctx).addLogger(log,null);
        }
        DriverLogApplication.getApp().historyQueue.clear();
    }



    /**
     * Whole seconds from t1 to t2; integer division truncates toward zero, so t1=0, t2=1999 gives
     * 1, and t2 earlier than t1 gives a negative value.
     */
    public static long diffInSecond(long t1, long t2)
    {
        return (t2 - t1) / 1000;
    }

    /**
     * Applies the same rules as convertHistoryToLog, but each driving start opens a Route and the
     * closing on-duty entry becomes that route's stop instead of a list item.
     */
    public static ArrayList<Route> convertHistoryRoute(CalculateTimers calculateTimers)
    {
        ArrayList<HistoryItem> local_queue = DriverLogApplication.getApp().historyQueue;
        ArrayList<Route> routes = new ArrayList<>();
        ArrayList<LogEntry> routeLogs = new ArrayList<>();
        // Last motion seen: state is true after START_TO_MOVE and false after STOPPED, and time is
        // that item's timestamp in milliseconds.
        class State
        {
            public State(boolean state, long time)
            {
                this.state = state;
                this.time = time;
            }

            public boolean state;
            public long time;
        }

        // state stays null until the first STOPPED or START_TO_MOVE; inRoute is true between a
        // driving start and the on-duty entry that closes it.
        State state = null;
        boolean inRoute = false;

        Route route = null;
        HistoryItem last = null;
        for (int i = 0; i < local_queue.size(); i++)
        {
            last = local_queue.get(i);

            switch (last.vState)
            {
                case POWER_UP:
                    // Power-up entries wait in routeLogs until the next driving start, where they
                    // become that route's leading entries; any still waiting when the loop ends
                    // are not part of the result.
                    routeLogs.add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.ENG_POWER_UP, last.time));
                    // stop command -> power on
                    break;
                case STOPPED:
                    // state ended -> stopped
                    state = new State(false, last.time);
                    break;
                case INTERMEDIATE_LOG:
                    // Intermediate items seen before the first route are dropped.
                    if (route != null)
                    {
                        route.getLogEntries().add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.INTERMEDIATE_LOG, last.time));
                    }
                    break;
                case START_TO_MOVE:
                    // Closes the open route only if the vehicle had been stopped more than 300
                    // seconds before this move, and stamps the on-duty entry at stop time plus
                    // five minutes. Example: STOPPED at 10:20 then START_TO_MOVE at 10:21 is 60 s,
                    // so the route goes on and no new one opens.
                    if (state != null && !state.state && inRoute && diffInSecond(state.time, last.time) > 5 * 60)
                    {
                        //STOP TO DRIVE
                        route.setStopDriving(createEntryFromHistoryItem(last, LogEntry.LogEntryType.STATE_ON_DUTY, state.time + 5 * 60 * 1000));
                        inRoute = false;
                    }
                    // Read as state == null || (!state.state && !inRoute): a route opens on the
                    // very first move or after the previous one was closed; a repeated
                    // START_TO_MOVE with no STOPPED between only updates the timestamp.
                    if (state == null || !state.state && !inRoute)
                    {
                        //START TO DRIVE
                        route = new Route();
                        route.setStartDriving(createEntryFromHistoryItem(last, LogEntry.LogEntryType.STATE_DRIVING, last.time));
                        // The pending power-up list is handed to the route and replaced with a
                        // fresh one, so later power-ups cannot land in this route.
                        route.setLogEntries(routeLogs);
                        routes.add(route);
                        routeLogs = new ArrayList<>();
                        inRoute = true;

                    }
                    // state started -> automove
                    state = new State(true, last.time);
                    break;
                case POWER_DOWN:
                    // stop command, power off
                    if (state != null && !state.state && inRoute && diffInSecond(state.time, last.time) > 5 * 60)
                    {
                        //STOP TO DRIVE
                        route.setStopDriving(createEntryFromHistoryItem(last, LogEntry.LogEntryType.STATE_ON_DUTY, state.time + 5 * 60 * 1000));
                        inRoute = false;
                    }
                    // The shutdown entry joins the current route even if it was just closed above;
                    // with no route yet it is dropped.
                    if (route != null)
                    {
                        route.getLogEntries().add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.ENG_SHUT_DOWN, last.time));
                    }

                    break;
            }
            Log.i("HISTORY_ITEM", last.toString());
        }

        // After the last item, an open route whose vehicle has been stopped more than five minutes
        // by the current clock is closed the same way, using the last item's position; otherwise
        // its stop stays unset.
        if (last != null && state != null && (!state.state && inRoute && diffInSecond(state.time, System.currentTimeMillis()) > 5 * 60))
        {
            route.setStopDriving(createEntryFromHistoryItem(last, LogEntry.LogEntryType.STATE_ON_DUTY, state.time + 5 * 60 * 1000));
        }

        return routes;
    }

    /**
     * Regroups stored entries in list order. Each STATE_DRIVING opens a route that holds the
     * power-ups seen since the previous one, shutdown and intermediate entries attach to the
     * latest route, and STATE_ON_DUTY sets its stop, with a later one overwriting an earlier one.
     * Other types are skipped, as are shutdown and intermediate entries before the first driving
     * entry.
     */
    public static ArrayList<Route> convertLogToRoutes(List<LogEntry> logs, CalculateTimers calculateTimers)
    {
        ArrayList<Route> routes = new ArrayList<>();
        ArrayList<LogEntry> routeLogs = new ArrayList<>();
        Route route = null;

        for (int i = 0; i < logs.size(); i++)
        {
            LogEntry last = logs.get(i);

            switch (last.getEntryType())
            {
                case ENG_POWER_UP:
                    routeLogs.add(last);
                    // stop command -> power on
                    break;
                case ENG_SHUT_DOWN:
                    if (route != null)
                    {
                        route.getLogEntries().add(last);
                    }
                    // stop command, power off
                    break;
                case INTERMEDIATE_LOG:
                    if (route != null)
                    {
                        route.getLogEntries().add(last);
                    }
                    break;
                case STATE_ON_DUTY:
                    if (route != null)
                    {
                        route.setStopDriving(last);
                    }
                    break;
                case STATE_DRIVING:
                    //START TO DRIVE
                    route = new Route();
                    route.setStartDriving(last);
                    route.setLogEntries(routeLogs);
                    routes.add(route);
                    routeLogs = new ArrayList<>();
                    break;
            }
        }

        return routes;
    }

    /**
     * Same walk as convertHistoryRoute, but every entry goes straight into one list in queue
     * order, so intermediate and shutdown entries are kept even when no driving has started.
     */
    public static ArrayList<LogEntry> convertHistoryToLog(CalculateTimers calculateTimers)
    {
        ArrayList<HistoryItem> local_queue = DriverLogApplication.getApp().historyQueue;

        ArrayList<LogEntry> logs = new ArrayList<>();
        class State
        {
            public State(boolean state, long time)
            {
                this.state = state;
                this.time = time;
            }

            public boolean state;
            public long time;
        }

        State state = null;
        boolean inRoute = false;
        HistoryItem last = null;
        for (int i = 0; i < local_queue.size(); i++)
        {
            last = local_queue.get(i);
            switch (last.vState)
            {
                case POWER_UP:
                    logs.add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.ENG_POWER_UP, last.time));
                    // stop command -> power on
                    break;
                case STOPPED:
                    state = new State(false, last.time);
                    break;
                case INTERMEDIATE_LOG:
                    logs.add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.INTERMEDIATE_LOG, last.time));

                    break;
                case START_TO_MOVE:
                    // Example: STOPPED at 10:25 then START_TO_MOVE at 10:32 is 420 s > 300, so an
                    // on-duty entry at 10:30 is added, and the check below then starts a new
                    // driving entry at 10:32.
                    if (state != null && !state.state && inRoute && diffInSecond(state.time, last.time) > 5 * 60)
                    {
                        //STOP TO DRIVE
                        logs.add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.STATE_ON_DUTY, state.time + 5 * 60 * 1000));
                        inRoute = false;
                    }
                    if (state == null || !state.state && !inRoute)
                    {
                        //START TO DRIVE
                        logs.add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.STATE_DRIVING, last.time));
                        inRoute = true;
                    }
                    // state started -> automove
                    state = new State(true, last.time);
                    break;
                case POWER_DOWN:
                    // stop command, power off
                    if (state != null && !state.state && inRoute && diffInSecond(state.time, last.time) > 5 * 60)
                    {
                        //STOP TO DRIVE
                        logs.add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.STATE_ON_DUTY, state.time + 5 * 60 * 1000));
                        inRoute = false;
                    }
                    // The on-duty entry is added before the shutdown, so the list stays in time
                    // order. Example: STOPPED 10:25 then POWER_DOWN 10:36 gives on-duty at 10:30,
                    // then shutdown at 10:36.
                    logs.add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.ENG_SHUT_DOWN, last.time));
                    break;
            }
            Log.i("HISTORY_ITEM", last.toString());
        }

        // A stop still open at the end is closed only once more than five minutes have passed on
        // the current clock, using the last item's position.
        if (last != null && state != null && (!state.state && inRoute && diffInSecond(state.time, System.currentTimeMillis()) > 5 * 60))
        {
            logs.add(createEntryFromHistoryItem(last, LogEntry.LogEntryType.STATE_ON_DUTY, state.time + 5 * 60 * 1000));
        }

        return logs;
    }

    /**
     * True when the item at index is more than 360 seconds old by the current clock and no later
     * item is START_TO_MOVE; the last-index branch gives the same answer, since no later item
     * exists. Example: a STOPPED at 10:25 followed only by POWER_DOWN returns true once the clock
     * passes 10:31.
     */
    public static boolean checkIfStopDriving(HistoryItem[] items, int index)
    {
        if (index == items.length - 1)
        {
            if (diffInSecond(items[index].time, System.currentTimeMillis()) > 360)
            {
                return true;
            }
            else
            {
                return false;
            }

        }

        for (int i = index + 1; i < items.length; i++)
        {

            if (items[i].vState == VehicleState.START_TO_MOVE)
            {
                return false;
            }
        }
        if (diffInSecond(items[index].time, System.currentTimeMillis()) > 360)
        {
            return true;
        }


        return false;

    }

    /**
     * Fixed sequence of two engine cycles, collected in a FIFO queue so the array keeps insertion
     * order. In the second cycle the stop at 15:25:00 and the power down at 15:25:30 are 30 s
     * apart, under the five-minute rule.
     */
    static HistoryItem[] getDummyHistory()
    {

        Queue<HistoryItem> historyItems = new LinkedBlockingDeque<>();
        historyItems.add(HistoryItem.createItem(VehicleState.POWER_UP, getTime(10, 0, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.START_TO_MOVE, getTime(10, 1, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.STOPPED, getTime(10, 20, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.START_TO_MOVE, getTime(10, 21, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.STOPPED, getTime(10, 25, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.POWER_DOWN, getTime(10, 36, 0), false));

        historyItems.add(HistoryItem.createItem(VehicleState.POWER_UP, getTime(11, 0, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.START_TO_MOVE, getTime(11, 0, 1), true));

        historyItems.add(HistoryItem.createItem(VehicleState.INTERMEDIATE_LOG, getTime(12, 0, 1), true));
        historyItems.add(HistoryItem.createItem(VehicleState.INTERMEDIATE_LOG, getTime(13, 0, 1), true));
        historyItems.add(HistoryItem.createItem(VehicleState.INTERMEDIATE_LOG, getTime(14, 0, 1), true));
        historyItems.add(HistoryItem.createItem(VehicleState.STOPPED, getTime(15, 25, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.POWER_DOWN, getTime(15, 25, 30), false));

        return historyItems.toArray(new HistoryItem[]{});
    }

    /**
     * The first engine cycle of getDummyHistory on its own.
     */
    static HistoryItem[] getDummyHistory1()
    {

        Queue<HistoryItem> historyItems = new LinkedBlockingDeque<>();
        historyItems.add(HistoryItem.createItem(VehicleState.POWER_UP, getTime(10, 0, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.START_TO_MOVE, getTime(10, 1, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.STOPPED, getTime(10, 20, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.START_TO_MOVE, getTime(10, 21, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.STOPPED, getTime(10, 25, 0), true));
        historyItems.add(HistoryItem.createItem(VehicleState.POWER_DOWN, getTime(10, 36, 0), false));

        return historyItems.toArray(new HistoryItem[]{});
    }

    /**
     * Milliseconds for one fixed calendar day at the given time, in the default time zone. The
     * millisecond field is not set, so it keeps the value Calendar.getInstance took from the
     * current clock.
     */
    static long getTime(int hour, int min, int sec)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2016);
        cal.set(Calendar.MONTH, 9);
        cal.set(Calendar.DAY_OF_MONTH, 4);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        return cal.getTimeInMillis();
    }

    /**
     * The time is passed separately from the item, so a closing on-duty entry can carry stop time
     * plus five minutes while taking position, engine hours and odometer from the later item. The
     * truck number is read from preferences at call time, and the driver ID is always the fixed
     * unidentified marker.
     */
    public static LogEntry createEntryFromHistoryItem(HistoryItem item, LogEntry.LogEntryType entryType,
                                                      final long time)
    {
        LogEntry logEntry = new LogEntry(entryType);
        logEntry.setTime(time);
        logEntry.setLatitude(item.lat);
        logEntry.setLongitude(item.lon);
        logEntry.setEngHoures(item.engHour);
        logEntry.setOdometer(item.odometer);
        logEntry.setTruckId(PreferenceUtil.getLastTruckNumber());
        logEntry.setDriverID("unidentified");
        return logEntry;
    }


    /**
     * One driving span: startDriving opens it, logEntries holds its power-up, intermediate and
     * shutdown entries, and stopDriving is the on-duty entry that closed it, or null while it is
     * open.
     */
    public static class Route
    {
        LogEntry startDriving;
        LogEntry stopDriving;
        ArrayList<LogEntry> logEntries;

        /**
         * Start first, then the inner entries in stored order, then the stop. The stop is added as
         * is, so the list ends with null for an open route, and logEntries must already be set.
         */
        public List<LogEntry> getAllLogs()
        {
            ArrayList<LogEntry> logs1 = new ArrayList<>();
            logs1.add(startDriving);
            logs1.addAll(logEntries);
            logs1.add(stopDriving);
            return logs1;
        }

        public LogEntry getStopDriving()
        {
            return stopDriving;
        }

        public void setStopDriving(LogEntry stopDriving)
        {
            this.stopDriving = stopDriving;
        }

        /**
         * Returns the live list, which the converters append to directly.
         */
        public ArrayList<LogEntry> getLogEntries()
        {
            return logEntries;
        }

        public void setLogEntries(ArrayList<LogEntry> logEntries)
        {
            this.logEntries = logEntries;
        }

        public LogEntry getStartDriving()
        {
            return startDriving;
        }

        public void setStartDriving(LogEntry startDriving)
        {
            this.startDriving = startDriving;
        }
    }


}
