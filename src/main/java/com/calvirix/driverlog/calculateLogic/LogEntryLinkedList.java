/*
 * Keeps a doubly linked list threaded through LogEntry's own next and prev fields, so an entry
 * belongs to at most one such list at a time. loadDriverState appends duty-status, login,
 * special-driving, deferral and truck-switch entries in input order. getLength measures an entry
 * against its nearest driver-state neighbour along prev.
 */
package com.calvirix.driverlog.calculateLogic;

import java.util.Iterator;
import java.util.List;

public class LogEntryLinkedList implements Iterable<LogEntry> {
    public LogEntry head;

    public LogEntryLinkedList() {
    }

    public void addLast(LogEntry e) {
        // Both links are cleared first so that links left over from another list do not carry into
        // this one.
        e.next = null;
        e.prev = null;
        LogEntry p = head;

        if (p == null) {
            head = e;
            return;
        }

        // Reaching the tail takes a full walk, so each append costs time proportional to the list
        // length and loading n entries is quadratic.
        while (p.next != null) {
            p = p.next;
        }
        p.next = e;
        p.next.prev = p;
    }

    public void addFirst(LogEntry e) {
        e.next = null;
        LogEntry p = head;

        if (p == null) {
            head = e;
            return;
        } else {
            head = e;
            head.next = p;
            p.prev = head;
        }
    }

    public LogEntry getFirst() {
        LogEntry p = head;

        if (p == null) {
            return null;
        } else {
            return p;
        }
    }

    public static LogEntryLinkedList loadDriverState(List<LogEntry> driverLog) {
        LogEntryLinkedList res = new LogEntryLinkedList();
        for (LogEntry l : driverLog) {
            // Entry types not listed are left out of the result, so the list holds only the kinds
            // of events that shape duty time.
            switch (l.getEntryType()) {

                case STATE_DRIVING:
                case STATE_OFF_DUTY:
                case STATE_ON_DUTY:
                case STATE_ADVERSE_DRIVING:
                case STATE_SLEEP_BERTH:
                case LOGIN:
                case LOGOUT:
                case AUTHORIZED_PERSONAL_USE:
                case AUTHORIZED_PERSONAL_USE_CLEAR:
                case YARD_MOVES:
                case YARD_MOVES_CLEAR:
                case DEFERRAL_ONE:
                case DEFERRAL_TWO:
                case SWITCH_TRUCK:
                    res.addLast(l);
                    break;
            }
        }
        return res;
    }

    /**
     * Skips non-driver-state entries along prev. With a newest-first list, prev is the later
     * entry, so an entry at 08:00 whose neighbour is at 10:00 gives 7,200,000 ms, 7200 s and 2.0
     * h; without such a neighbour, the length runs to startTimeToShow.
     */
    public static long getLength(LogEntry logEntry, long startTimeToShow) {
        LogEntry prev = logEntry.prev;
        while (prev != null && !prev.isDriverState()) {
            prev = prev.prev;
        }
        return (prev != null ? prev.getTime() : startTimeToShow) - logEntry.getTime();
    }

    public static long getLengthSec(LogEntry logEntry, long startTimeToShow) {
        return getLength(logEntry, startTimeToShow) / 1000;
    }

    public static float getLengthHour(LogEntry logEntry, long startTimeToShow) {
        return (float) getLengthSec(logEntry, startTimeToShow) / 3600;
    }

    @Override
    public Iterator<LogEntry> iterator() {
        return new LogEntryItartor();
    }

    public class LogEntryItartor implements Iterator<LogEntry> {
        LogEntry current;

        public LogEntryItartor() {
            current = head;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public LogEntry next() {
            // Returns the current node and then advances along next; the walk ends when a node
            // with no next is passed.
            LogEntry log = current;
            current = current.next;
            return log;
        }

        @Override
        public void remove() {

        }
    }
}
