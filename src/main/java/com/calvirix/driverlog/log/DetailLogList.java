/*
 * Builds and holds one calendar day of driver log entries as a hand-linked doubly linked list of
 * DetailLogItem, for graphs and entry lists. loadLogList is the entry point: it computes the day's
 * bounds in the preference time zone, filters the raw LogEntry list, and parses the surviving
 * entries into items. It then searches earlier days for the item that carries a status into this
 * day (yesterdayHead). Hour totals, the graph list, and the violation and filtered lists are all
 * derived from the loaded list; the derived lists are new lists built from copies of the items
 * taken during iteration. Iteration follows the next pointers from head.
 */
package com.calvirix.driverlog.log;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.police.outputfile.BaseSegment;
import com.calvirix.driverlog.police.outputfile.OfficerFileGenerator;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DetailLogList implements Iterable<DetailLogItem> {
    /**
     * First item of the day's list, or null when the list is empty; items are chained through
     * their next and prev fields.
     */
    DetailLogItem head;
    /**
     * Copy of the first graphed item found on an earlier day, set by loadLogList through
     * getPrevItem; it is kept outside the linked list and added only in hour sums and in the graph
     * list.
     */
    DetailLogItem yesterdayHead;
    CalculateTimers calculateTimers;
    /**
     * A US-rules cycle reset entry from this day, parsed but kept out of the list; if several
     * exist, the last one read in logs order wins.
     */
    DetailLogItem resetCycle;
    /**
     * Inclusive start of the day window, in epoch milliseconds.
     */
    long startOfTheDay;
    /**
     * Exclusive end of the day window: one millisecond past 23:59:59.999, which is the next
     * midnight.
     */
    long endOfTheDay;
    boolean graphOnly;

    public long getStartOfTheDay() {
        return startOfTheDay;
    }

    public long getEndOfTheDay() {
        return endOfTheDay;
    }

    public DetailLogItem getResetCycle() {
        return resetCycle;
    }

    /**
     * Walks from head to the tail on every call, so appending n items costs O(n squared). The
     * item's next is cleared first so that a reused item cannot drag a stale chain along with it.
     */
    public void addLast(DetailLogItem detailLogItem) {
        detailLogItem.next = null;
        if (head == null) {
            head = detailLogItem;
            return;
        }
        DetailLogItem cur = head;
        while (cur.next != null)
            cur = cur.next;
        cur.next = detailLogItem;
        cur.next.prev = cur;
    }

    /**
     * Pushes onto the front. loadLogList builds the day with this method, so the list ends up in
     * the reverse of the order in which the entries were read.
     */
    public void addFirst(DetailLogItem detailLogItem) {
        detailLogItem.next = null;
        if (head == null) {
            head = detailLogItem;
            return;
        }
        DetailLogItem oldHead = head;
        head = detailLogItem;
        detailLogItem.next = oldHead;
        oldHead.prev = detailLogItem;
    }

    /**
     * Returns a copy of the head, so changes to the result do not reach the list; returns null
     * when the list is empty.
     */
    public DetailLogItem getFirst() {
        return head == null ? null : head.newCopy();
    }

    /**
     * Sums item lengths for one graph type, or for every type when type is NULL. List items count
     * only if their entry is a driver state, while the yesterday item is matched by its graph type
     * alone and is added once.
     */
    public long getTotalHours(DetailLogItem.GraphItemType type) {
        long result = 0L;

        for (DetailLogItem item : this) {
            if ((item.graphType.getIndex() == type.getIndex() || type.equals(DetailLogItem.GraphItemType.NULL)) && item.logEntry.isDriverState()) {
                result += item.length();
            }
        }
        if (yesterdayHead != null && (yesterdayHead.graphType == type || type.equals(DetailLogItem.GraphItemType.NULL))) {
            result += yesterdayHead.length();
        }

        return result;
    }

    /**
     * Counts by walking the whole list; no count is cached.
     */
    public int size() {
        int i = 0;
        for (DetailLogItem ignored : this) {
            i++;
        }
        return i;
    }

    /**
     * The earliest entry time sets how far back the search may go. For each day offset i from
     * daysBefor up to that limit, the non-deleted entries that Utils.isYesterday matches for i are
     * parsed in logs order. The first item whose graph type is not NULL is copied, stamped with
     * the requested daysBefor and returned; if no day yields one, the result is null.
     */
    static DetailLogItem getPrevItem(DetailLogList resetCycle, List<LogEntry> logs, int daysBefor, boolean allLog) {
        long min = Long.MAX_VALUE;
        for (LogEntry logEntry : logs) {
            if (logEntry.getTime() < min) {
                min = logEntry.getTime();
            }
        }
        int max = Utils.daysAgoFromToday(min);

        for (int i = daysBefor; i <= max; i++) {
            DetailLogList list = new DetailLogList();
            for (LogEntry logEntry : logs) {
                if (!logEntry.isDeleted() && Utils.isYesterday(logEntry.getTime(), i)) {
                    list.addLast(DetailLogItem.parseDriverLog(resetCycle, logEntry, false, i, allLog));
                }
            }
            for (DetailLogItem item : list) {
                if (item.graphType != DetailLogItem.GraphItemType.NULL) {
                    DetailLogItem retData = item.newCopy();
                    retData.daysBefor = daysBefor;
                    return retData;
                }
            }
        }
        return null;
    }

    /**
     * Builds the list for the day that lies daysBefor days before today. allLog also keeps entries
     * that are not meant for the officer view.
     */
    public static DetailLogList loadLogList(List<LogEntry> logs, int daysBefor, boolean allLog) {
        DetailLogList resetCycle = new DetailLogList();
        resetCycle.calculateTimers = DriverLogApplication.getApp().getCalculateTimers();
        resetCycle.graphOnly = allLog;

        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
        calendar.add(Calendar.DAY_OF_MONTH, daysBefor * -1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        resetCycle.startOfTheDay = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        // The added millisecond makes the end exclusive, so a normal day spans exactly 86,400,000
        // ms.
        resetCycle.endOfTheDay = calendar.getTimeInMillis() + 1;
        // Normalize the day start on 25-hour and 23-hour (DST change) days
        if (resetCycle.endOfTheDay - resetCycle.startOfTheDay == 90000000) {
            // A 25-hour day (90,000,000 ms) loses its first hour, so a start at 00:00 moves to
            // 01:00 and the window is 24 hours long.
            resetCycle.startOfTheDay = resetCycle.startOfTheDay + CalculateTimers.HOUR_IN_MSEC;
        }
        if (resetCycle.endOfTheDay - resetCycle.startOfTheDay == 82800000) {
            // A 23-hour day (82,800,000 ms) starts one hour earlier, which again gives a 24-hour
            // window.
            resetCycle.startOfTheDay = resetCycle.startOfTheDay - CalculateTimers.HOUR_IN_MSEC;
        }

        int statusCount = 0;
        int engineOnCount = 0;
        for (LogEntry logEntry : logs) {
            // Entries stamped in the future are ignored, as are deleted ones.
            if (logEntry.getTime() > System.currentTimeMillis())
                continue;
            if (logEntry.isDeleted()) {
                continue;
            }
            if (Utils.isToday(logEntry.getTime(), daysBefor)) {
                // A cycle reset under US rules is stored apart in resetCycle and never enters the
                // list.
                if (logEntry.getEntryType() == LogEntry.LogEntryType.CYCLE_RESET && logEntry.getRules().equals("us")) {
                    resetCycle.resetCycle = DetailLogItem.parseDriverLog(resetCycle, logEntry, false, daysBefor, allLog);
                    continue;
                }
                if (PreferenceUtil.isCurrentMexicoRule() && logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_DIAGNOSTIC_AND_MALFUNCTION) {
                    continue;
                }
                // At most 10 entries of event type 7 are shown for each code pair
                if (logEntry.getEntryType().getHOSEventType() == 7 && (logEntry.getEntryType().getHOSEventCode() == 1 || logEntry.getEntryType().getHOSEventCode() == 2)) {
                    // The counters advance before the officer filter below, so entries that filter
                    // later drops still use up the quota; the 11th and later entries are skipped.
                    statusCount++;
                    if (statusCount > 10)
                        continue;
                }

                if (logEntry.getEntryType().getHOSEventType() == 7 && (logEntry.getEntryType().getHOSEventCode() == 3 || logEntry.getEntryType().getHOSEventCode() == 4)) {
                    engineOnCount++;
                    if (engineOnCount > 10)
                        continue;
                }

                // allLog bypasses the officer filter; in AOBRD-only mode intermediate logs are
                // dropped in either case.
                if (allLog || logEntry.getEntryType().isForOfficer(resetCycle.calculateTimers.getCalculateRules())) {
                    if (!PreferenceUtil.isAOBRDOnly() || logEntry.getEntryType() != LogEntry.LogEntryType.INTERMEDIATE_LOG)
                        resetCycle.addFirst(DetailLogItem.parseDriverLog(resetCycle, logEntry, false, daysBefor, allLog));
                }
            }
        }
        // Runs after the day's list is complete and reads the full logs list, because it looks at
        // other days.
        resetCycle.yesterdayHead = getPrevItem(resetCycle, logs, daysBefor, allLog);


        return resetCycle;
    }

    public DetailLogItem getYesterdeyItem() {
        return yesterdayHead;
    }

    /**
     * The new list keeps the day bounds and starts with the yesterday item itself, not a copy, so
     * addLast rewrites that item's next link. The day's graphed items follow as copies.
     */
    public DetailLogList getGraphList() {
        DetailLogList list = new DetailLogList();
        list.endOfTheDay = endOfTheDay;
        list.startOfTheDay = startOfTheDay;
        if (yesterdayHead != null) {
            list.addLast(yesterdayHead);
        }
        for (DetailLogItem item : this) {
            if (item.graphType != DetailLogItem.GraphItemType.NULL) {
                list.addLast(item.newCopy());
            }
        }
        return list;
    }

    /**
     * Pairs each violation under the rule set currently in force (rule name compared ignoring
     * case) with the first end-of-violation item after it. End items with no open violation are
     * skipped, and a second violation that comes before an end is added too.
     */
    public DetailLogList getGraphViolationList() {
        DetailLogList list = new DetailLogList();
        boolean isViolation = false;
        for (DetailLogItem item : this) {
            if (item.logEntry.getEntryType() == LogEntry.LogEntryType.VIOLATION &&
                    item.logEntry.getViolationRule() != null &&
                    item.logEntry.getViolationRule().equalsIgnoreCase(DriverLogApplication.getApp().getCalculateTimers().getCalculateRules().getRuleName())) {
                list.addLast(item.newCopy());
                isViolation = true;
            } else if (isViolation && item.logEntry.isEndViolation()) {
                list.addLast(item.newCopy());
                isViolation = false;
            }
        }
        return list;
    }

    /**
     * At least one type is required, because typse[0] is read. When the first type is COMMENT, the
     * other types are ignored and the list takes comments, entries whose latitude field reads M,
     * and entries with a driver comment; otherwise it takes entries whose type is in typse.
     */
    public DetailLogList getFilteredList(LogEntry.LogEntryType... typse) {
        DetailLogList list = new DetailLogList();
        if (typse[0] == LogEntry.LogEntryType.COMMENT) {
            for (DetailLogItem item : this) {
                if (item.logEntry.getEntryType() == LogEntry.LogEntryType.COMMENT) {
                    list.addLast(item.newCopy());
                } else if (BaseSegment.getLatitudeForEntry(item.logEntry).equalsIgnoreCase("M")) {
                    list.addLast(item.newCopy());
                } else if (!OfficerFileGenerator.isNullOrEmpty(item.logEntry.getDriverComment())) {
                    list.addLast(item.newCopy());
                }
            }
        } else {
            List<LogEntry.LogEntryType> types = Arrays.asList(typse);
            for (DetailLogItem item : this) {
                if (types.contains(item.logEntry.getEntryType()))
                    list.addLast(item.newCopy());
            }
        }
        return list;
    }

    @Override
    public Iterator<DetailLogItem> iterator() {
        return new GraphItartor();
    }

    /**
     * Takes head when the iterator is created. Calling next() on an exhausted iterator throws
     * NullPointerException, so check hasNext first. remove() leaves the list unchanged.
     */
    public class GraphItartor implements Iterator<DetailLogItem> {
        DetailLogItem current = head;

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public DetailLogItem next() {
            DetailLogItem detailLogItem = current;
            current = current.next;
            return detailLogItem;
        }

        @Override
        public void remove() {
        }
    }
}
