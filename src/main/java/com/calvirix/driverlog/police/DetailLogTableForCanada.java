/*
 * Renders the items of a DetailLogList as table rows for a Canadian report and splices them into a
 * page. The template comes from a raw resource id that is also passed to loadData, and the token
 * replaced in the page is that resource's entry name in double braces. Unlike DetailLogTable, the
 * current day's head line appears only when the previous day is requested. When no row is
 * produced, a single "No Data" row spans the template's column count.
 */
package com.calvirix.driverlog.police;

import android.content.Context;

import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.log.DetailLogItem;
import com.calvirix.driverlog.log.DetailLogList;
import com.calvirix.driverlog.utils.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailLogTableForCanada {

    DetailLogList items;
    Context ctx;
    /**
     * Set by populate and read by populateRows. If populateRows is called directly first, loadData
     * receives 0.
     */
    int tableDataId;

    CalculateTimers calculateTimers;

    StringBuilder sb;



    public DetailLogTableForCanada(Context ctx, CalculateTimers calculateTimers){
        this.ctx = ctx;
        this.calculateTimers = calculateTimers;
        sb = new StringBuilder();
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public DetailLogTableForCanada setItems(DetailLogList items) {
        this.items = items;
        return this;
    }

    /**
     * A resource entry named rows produces the page token {{rows}}, which is replaced by all the
     * accumulated rows.
     */
    public String populate(String page, int tableDataListId, boolean withPreviousDay) {
        this.tableDataId = tableDataListId;
        String rowHtmlData = Utils.instance(ctx).readFile(tableDataListId);
        populateRows(rowHtmlData, withPreviousDay);
        String tableDataIdName = ctx.getResources().getResourceEntryName(tableDataListId);
        return page.replace( String.format("{{%s}}",tableDataIdName), sb.toString());
    }



    public void populateRows( String rowHtmlString, boolean withPreviousDay) {

        // Counts the rows appended by this call. Only its zero check matters.
        int datarows = 0;

        if(withPreviousDay && items.getYesterdeyItem() != null) {
            Iterator<Map.Entry<String,String>> iterHeadLine = items.getYesterdeyItem().newHeadLine().loadData(tableDataId, calculateTimers).entrySet().iterator();
            String rowStyledHead = rowHtmlString;
            while(iterHeadLine.hasNext()){
                Map.Entry<String,String> tempKey = iterHeadLine.next();
                rowStyledHead = rowStyledHead.replace(tempKey.getKey(), tempKey.getValue());
            }
            sb.append(rowStyledHead);

            Iterator<Map.Entry<String,String>> iterRow = items.getYesterdeyItem().loadData(tableDataId, calculateTimers).entrySet().iterator();
            String rowStyled = rowHtmlString;
            while(iterRow.hasNext()){
                Map.Entry<String,String> tempKey = iterRow.next();
                rowStyled = rowStyled.replace(tempKey.getKey(), tempKey.getValue());
            }
            sb.append(rowStyled);
            datarows+=2;
        }

        if (items.getFirst() != null){
            // The current day's head line is added only alongside the previous day. Without the
            // previous day, the rows start directly with the items.
            if(withPreviousDay) {
                Iterator<Map.Entry<String, String>> iterHeadLine = items.getFirst().newHeadLine().loadData(tableDataId, calculateTimers).entrySet().iterator();
                String rowStyledHead = rowHtmlString;
                while (iterHeadLine.hasNext()) {
                    Map.Entry<String, String> tempKey = iterHeadLine.next();
                    rowStyledHead = rowStyledHead.replace(tempKey.getKey(), tempKey.getValue());
                }
                sb.append(rowStyledHead);
                datarows += 1;
            }



            for (DetailLogItem item : items) {
                datarows++;
                Iterator<Map.Entry<String, String>> iter = item.loadData(tableDataId, calculateTimers).entrySet().iterator();
                String rowStyled = rowHtmlString;
                while (iter.hasNext()) {
                    Map.Entry<String, String> tempKey = iter.next();
                    rowStyled = rowStyled.replace(tempKey.getKey(), tempKey.getValue());
                }
                sb.append(rowStyled);
            }
        }

        // Reached when the list is empty and no previous day was shown. For example, a template
        // with five "<td>" cells and a Latitude field gives colspan='6'.
        if(datarows == 0){
            int  count = getTdCount(rowHtmlString);
            sb.append(String.format("<tr><td colspan='%s'>No Data</td></tr>", count));
        }

    }

    // Number of columns in the row template; a Latitude cell counts one extra
    int getTdCount(String s){
        int ans = 0;
        String opentd = "<td>";

        // Only the exact text "<td>" is counted, so a cell written with attributes, such as "<td
        // class='x'>", is not counted.
        Pattern pattern = Pattern.compile(opentd);
        Matcher matcher = pattern.matcher(s);
        while (matcher.find()) {
            ans++;
        }

        if(s.contains("Latitude")){
            ans++;
        }
        return ans;
    }
}
