/*
 * Renders the items of a DetailLogList as HTML table rows and splices them into a page at the
 * {{DataLogRows}} token. Each row is made by filling the row template with the map that loadData
 * returns for the logentry raw resource and the shared CalculateTimers. setItems must be called
 * before populate. When the previous day is requested and present, its head line and its item are
 * emitted first. A head line for the current day precedes its items whenever the list has a first
 * item.
 */
package com.calvirix.driverlog.police;

import android.content.Context;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.log.DetailLogItem;
import com.calvirix.driverlog.log.DetailLogList;

import java.util.Iterator;
import java.util.Map;

public class DetailLogTable {

    DetailLogList items;
    Context ctx;

    CalculateTimers calculateTimers;

    /**
     * Accumulates rows across calls and is never cleared, so calling populate twice on one
     * instance repeats the earlier rows.
     */
    StringBuilder sb;



    public DetailLogTable(Context ctx, CalculateTimers calculateTimers){
        this.ctx = ctx;
        this.calculateTimers = calculateTimers;
        sb = new StringBuilder();
    }

    /**
     * Returns the rows built so far, without the surrounding page.
     */
    @Override
    public String toString() {
        return sb.toString();
    }

    public DetailLogTable setItems(DetailLogList items) {
        this.items = items;
        return this;
    }

    /**
     * Rows are built first, and the whole buffer then replaces every {{DataLogRows}} in the page.
     */
    public String populate(String page, String rowHtmlString, boolean withPreviousDay) {
        populateRows(rowHtmlString, withPreviousDay);

        return page.replace("{{DataLogRows}}", sb.toString());
    }



    public void populateRows( String rowHtmlString, boolean withPreviousDay) {
        // Yesterday's block is two rows from the same template: its head line, then the item
        // itself.
        if(withPreviousDay && items.getYesterdeyItem() != null) {
            Iterator<Map.Entry<String,String>> iterHeadLine = items.getYesterdeyItem().newHeadLine().loadData(R.raw.logentry, calculateTimers).entrySet().iterator();
            String rowStyledHead = rowHtmlString;
            while(iterHeadLine.hasNext()){
                Map.Entry<String,String> tempKey = iterHeadLine.next();
                // Each token from loadData is replaced in turn. Template tokens that loadData does
                // not return stay in the row as written.
                rowStyledHead = rowStyledHead.replace(tempKey.getKey(), tempKey.getValue());
            }
            sb.append(rowStyledHead);

            Iterator<Map.Entry<String,String>> iterRow = items.getYesterdeyItem().loadData(R.raw.logentry, calculateTimers).entrySet().iterator();
            String rowStyled = rowHtmlString;
            while(iterRow.hasNext()){
                Map.Entry<String,String> tempKey = iterRow.next();
                rowStyled = rowStyled.replace(tempKey.getKey(), tempKey.getValue());
            }
            sb.append(rowStyled);
        }

        // With an empty list, no head line is written, so the current day adds nothing.
        if (items.getFirst() != null){
                Iterator<Map.Entry<String,String>> iterHeadLine = items.getFirst().newHeadLine().loadData(R.raw.logentry, calculateTimers).entrySet().iterator();
                String rowStyledHead = rowHtmlString;
                while(iterHeadLine.hasNext()){
                    Map.Entry<String,String> tempKey = iterHeadLine.next();
                    rowStyledHead = rowStyledHead.replace(tempKey.getKey(), tempKey.getValue());
                }
                sb.append(rowStyledHead);



            for (DetailLogItem item : items) {
                Iterator<Map.Entry<String,String>> iter = item.loadData(R.raw.logentry, calculateTimers).entrySet().iterator();
                String rowStyled = rowHtmlString;
                while(iter.hasNext()){
                    Map.Entry<String,String> tempKey = iter.next();
                    rowStyled = rowStyled.replace(tempKey.getKey(), tempKey.getValue());
                }
                sb.append(rowStyled);
            }
        }

    }
}
