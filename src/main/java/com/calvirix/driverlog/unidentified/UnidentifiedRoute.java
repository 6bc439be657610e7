/*
 * Holds the entries of one unidentified route split by kind. getAllLog merges them into a single
 * time-sorted list, and lastOdometer takes the highest odometer among them.
 */
package com.calvirix.driverlog.unidentified;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UnidentifiedRoute
{
    public List<LogEntry> engineOn = new ArrayList();
    public List<LogEntry> engineOff = new ArrayList();
    public List<LogEntry> intermediateLogs = new ArrayList();
    public LogEntry startToMove;
    public LogEntry endToMove;

    /**
     * Collects all entries and sorts them by ascending time. startToMove and endToMove are added
     * only when they are set.
     */
    public List<LogEntry> getAllLog()
    {
        List<LogEntry> all = new ArrayList<>();
        for (LogEntry log : engineOn)
        {
            all.add(log);
        }
        for (LogEntry log : engineOff)
        {
            all.add(log);
        }
        for (LogEntry log : intermediateLogs)
        {
            all.add(log);
        }
        if (startToMove != null)
        {
            all.add(startToMove);
        }
        if (endToMove != null)
        {
            all.add(endToMove);
        }
        // Collections.sort is stable, so entries with equal times keep insertion order: engine on,
        // engine off, intermediate, start, end.
        Collections.sort(all, new Comparator<LogEntry>()
        {
            @Override
            public int compare(LogEntry lhs, LogEntry rhs)
            {
                return Long.compare(lhs.getTime(), rhs.getTime());
            }
        });
        return all;
    }

    /**
     * Largest odometer across every entry, starting from 0, so a route whose readings are all zero
     * or negative gives 0. startToMove must be set, since it is read without a null check, while
     * endToMove is optional.
     */
    public double lastOdometer()
    {
        double odometer = 0;
        for (LogEntry log : engineOn)
        {
            if (log.getOdometer() > odometer)
            {
                odometer = log.getOdometer();
            }
        }

        for (LogEntry log : engineOff)
        {
            if (log.getOdometer() > odometer)
            {
                odometer = log.getOdometer();
            }
        }

        for (LogEntry log : intermediateLogs)
        {
            if (log.getOdometer() > odometer)
            {
                odometer = log.getOdometer();
            }
        }
        if (startToMove.getOdometer() > odometer)
        {
            odometer = startToMove.getOdometer();
        }
        if (endToMove != null)
        {
            if (endToMove.getOdometer() > odometer)
            {
                odometer = endToMove.getOdometer();
            }
        }
        return odometer;
    }

    @Override
    public String toString()
    {
        return "UnidentifiedRoute{" + "engineOn=" + engineOn + ", startToMove=" + startToMove + ", endToMove=" +
                endToMove + ", intermediateLogs=" + intermediateLogs + ", engineOff=" + engineOff + '}';
    }
}
