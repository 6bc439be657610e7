/*
 * Keeps three FIFO queues of history items, named ongoing, history and unidentified, and persists
 * the whole object as JSON in the internal file named HistoryQueueManager. init loads that file,
 * or creates and saves an empty manager. Each add or poll rewrites the file while holding the
 * instance lock, so the stored copy follows every change. Sizes are read under the same lock.
 */
package com.calvirix.driverlog.utils;

import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.charactaristics.VehicleState;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

public class HistoryQueueManager {

    Queue<HistoryItem> onGoingItems;
    Queue<HistoryItem> historyItems;
    Queue<HistoryItem> unIdentifiedItems;

    /**
     * Serializes all three queues together; every caller holds the lock, so the written snapshot
     * reflects one consistent state.
     */
    public synchronized void save() {
        InternalStorageUtils.writeToFile("HistoryQueueManager", JsonUtils.toJson(this));
    }

    public static HistoryQueueManager init() {
        HistoryQueueManager cInfo = JsonUtils.fromJson(InternalStorageUtils.readFromFile("HistoryQueueManager"), HistoryQueueManager.class);
        // A null from fromJson leads to a fresh manager with empty LinkedLists, saved at once so
        // the next init reads it back.
        if (cInfo == null) {
            cInfo = new HistoryQueueManager();
            cInfo.historyItems = new LinkedList<>();
            cInfo.onGoingItems = new LinkedList<>();
            cInfo.unIdentifiedItems = new LinkedList<>();
            cInfo.save();
        }
        return cInfo;
    }

    public synchronized void addToOnGoing(HistoryItem historyItem) {
        onGoingItems.add(historyItem);
        save();
    }

    public synchronized void addToHistory(HistoryItem historyItem) {
        historyItems.add(historyItem);
        save();
    }

    public synchronized void addToUnIdentified(HistoryItem historyItem) {
        unIdentifiedItems.add(historyItem);
        save();
    }

    public synchronized int getOngoingSize() {
        return onGoingItems.size();
    }

    public synchronized int getHistorySize() {
        return historyItems.size();
    }

    public synchronized int getUnidentifiedSize() {
        return unIdentifiedItems.size();
    }

    /**
     * Returns null on an empty queue and still rewrites the file.
     */
    public synchronized HistoryItem pollOngoingItem() {
        HistoryItem item = onGoingItems.poll();
        save();
        return item;
    }

    public synchronized HistoryItem pollHistoryItem() {
        HistoryItem item = historyItems.poll();
        save();
        return item;
    }

    public synchronized HistoryItem pollUnidentifiedItem() {
        HistoryItem item = unIdentifiedItems.poll();
        save();
        return item;
    }

    /**
     * Replaces the unidentified queue with five fixed items, all one day back, without taking the
     * lock or calling save, so the file keeps the old queue until the next save.
     */
    public void dummyUnidentifiedDriver() {
        unIdentifiedItems = new LinkedList<>();
        unIdentifiedItems.add(createHistoryItem(VehicleState.POWER_UP, "10:59", 1));
        unIdentifiedItems.add(createHistoryItem(VehicleState.START_TO_MOVE, "11:00", 1));
        unIdentifiedItems.add(createHistoryItem(VehicleState.INTERMEDIATE_LOG, "12:00", 1));
        unIdentifiedItems.add(createHistoryItem(VehicleState.STOPPED, "12:30", 1));
        unIdentifiedItems.add(createHistoryItem(VehicleState.POWER_DOWN, "12:31", 1));
    }

    /**
     * Every field except state and time gets a fixed value, and license stays null.
     */
    HistoryItem createHistoryItem(VehicleState vState, String time, int daysAgo){
        HistoryItem item = new HistoryItem();
        item.truckNumber = "7777";
        item.license = null;
        item.time = getTime(time, daysAgo);
        item.vState = vState;
        item.engHour = 1;
        item.lat = 40.67345612;
        item.lon = 73.94345234;
        item.odometer = 1200;
        return item;
    }

    /**
     * hhmm must have the form hh:mm with numeric parts. Keeps the current date and millisecond,
     * moves back daysAgo[0] days (0 when none is given), then sets hour and minute in the
     * preference time zone; for "10:59" and 1 it gives yesterday at 10:59:00.
     */
    long getTime(String hhmm, int... daysAgo){
        String[] parts = hhmm.split(":");
        int hh = Integer.parseInt(parts[0]);
        int mm = Integer.parseInt(parts[1]);
        int dd = daysAgo.length == 0 ? 0 : daysAgo[0];
        Calendar ca = Calendar.getInstance(PreferenceUtil.getTimeZone());
        ca.setTimeInMillis(System.currentTimeMillis());
        ca.add(Calendar.DAY_OF_MONTH, dd * -1);
        ca.set(Calendar.HOUR_OF_DAY, hh);
        ca.set(Calendar.MINUTE, mm);
        ca.set(Calendar.SECOND, 0);
        return ca.getTimeInMillis();
    }
}
