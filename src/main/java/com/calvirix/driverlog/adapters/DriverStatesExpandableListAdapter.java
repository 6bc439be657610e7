/*
 * Builds the rows of an expandable list of driver log entries: each group is one LogEntry, and its
 * children are HTML detail lines. createDailyList filters _logList by rule, deletion and date into
 * _dailyLoglist, and every group method reads that list. While filtering it links the kept entries
 * through their prev and next fields. getChildrenCount rebuilds the shared child list for one
 * group, and getChild and getChildView read from it, so child text follows whichever group was
 * counted last. Expanding a group through onGroupExpanded collapses the one opened before it.
 */
package com.calvirix.driverlog.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.dateTimePicker.BoundDateTimePickerDialog;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.fragements.ActionCalendarActivity;
import com.calvirix.driverlog.fragements.WLIBaseLogActivity;
import com.calvirix.driverlog.mainMenu.MenuContent;
import com.calvirix.driverlog.utils.EditHandler;
import com.calvirix.driverlog.utils.Lang;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DriverStatesExpandableListAdapter extends BaseExpandableListAdapter {

    private Activity _context;
    /**
     * Source entries from the activity or setLogList; they are shown only through _dailyLoglist
     * after filtering.
     */
    private List<LogEntry> _logList;
    private boolean isAdditionalHoursLogActivity = false;
    /**
     * Colors returned by logEntryBgColor; getGroupView applies them as header text color, not as a
     * background.
     */
    static final int ADVERSE_DRIVING_COLOR = Color.argb(0xFF, 250, 154, 30);
    static final int WARNING_DRIVING_COLOR = Color.argb(0xFF, 255, 200, 00);
    static final int PERSONAL_COLOR = Color.argb(0xFF,153,199,206);
    static final int AG_COLOR = Color.argb(0xFF,202,0,226);
    /**
     * Rows behind every group position; cleared and refilled by createDailyList, and returned
     * as-is by get_dailyLogList.
     */
    private List<LogEntry> _dailyLoglist = new ArrayList<LogEntry> ();
    /**
     * Position of the group opened through onGroupExpanded, or -1 when none is recorded.
     */
    private int lastExpandedGroupPosition = -1;
    /**
     * Detail lines for the group last passed to getChildrenCount; replaced on each such call.
     */
    ArrayList<String> child;
    ExpandableListView _listView;
    /**
     * Days back from today whose end is the newest time shown; 0 means up to the current moment.
     */
    int showDayCount = 0;
    /**
     * When set, getGroupCount reports only the first row.
     */
    private boolean _singleEditMode = false;

    public List<LogEntry> get_dailyLogList() {
        return _dailyLoglist;
    }

    /**
     * Loads entries from the activity and builds the rows at once, so groups exist before the
     * first draw. The second flag is true only when the activity is an ActionCalendarActivity.
     */
    public DriverStatesExpandableListAdapter(Activity context, WLIBaseLogActivity activityFragment, ExpandableListView listView, boolean isAdditionalHoursLogActivity) {
        this._context = context;
        this._logList = activityFragment.getDriverLogs(true, activityFragment instanceof ActionCalendarActivity);
        this._listView = listView;
        this.isAdditionalHoursLogActivity = isAdditionalHoursLogActivity;
        createDailyList();
    }

    /**
     * Replaces the source and rebuilds the rows; a null list leaves the adapter with no groups.
     */
    public void setLogList(List<LogEntry> logList)
    {
        _logList = logList;
        createDailyList();
    }

    public void createDailyList()
    {
        // Clearing first means a null source returns with an empty list rather than stale rows.
        _dailyLoglist.clear();
        if (_logList==null)
            return;
        Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
        cal.setTime(new Date());
        // Cutoff example: with showDayCount 2 the calendar moves back two days and to 23:59:59.999
        // of that day, so nothing after that day is kept; with 0 the cutoff is the current
        // instant.
        if (showDayCount > 0)
            cal.add(Calendar.DATE, - showDayCount);
        if( showDayCount > 0) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
        }
        long daysAgo = cal.getTimeInMillis();
        // Both bounds and entry times are compared in whole seconds.
        daysAgo = daysAgo/1000L;// used as sec
        // startOfDay is midnight of the cutoff day, which is today when showDayCount is 0.
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        long startOfDay = cal.getTimeInMillis();
        startOfDay = startOfDay/1000L;// used as sec

        // prevEntry is the last entry kept, not the last one read, so the links skip filtered
        // entries.
        LogEntry prevEntry = null;
        for(LogEntry logEntry : _logList) {
            if (logEntry.getEntryType().id() == LogEntry.LogEntryType.EDIT_ENTRY.id()) continue;

            long millis = logEntry.getTime();
            millis = millis/1000L;// used converted to sec
            // Entries newer than the cutoff are skipped.
            if (millis > daysAgo)
                continue;
            // Under the Mexico rule, diagnostic and malfunction events are not listed.
            if (PreferenceUtil.isCurrentMexicoRule() && (logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_DIAGNOSTIC_AND_MALFUNCTION))
                continue;
            // check is deleted entry
            if( logEntry.isDeleted() && ! MenuContent.showDeletedEntries())
                continue;
            // check driver change
            if (logEntry.getEntryType().id() == LogEntry.LogEntryType.DRIVER_CHANGE_PIN.id())
                continue;
            // check for bad violation
            if( logEntry.getEntryType() == LogEntry.LogEntryType.VIOLATION
                    && (logEntry.getViolationRule()==null || !logEntry.getViolationRule().equalsIgnoreCase(DriverLogApplication.getApp().getCalculateTimers().getCalculateRules().getRuleName())))
                continue;
            // A cycle reset is listed only when its rules field matches the current region:
            // "canada" under Canada rules, "us" otherwise.
            if (logEntry.getEntryType() == LogEntry.LogEntryType.CYCLE_RESET && (PreferenceUtil.isCurrentCanadaRule() ? ! logEntry.getRules().equals("canada") : ! logEntry.getRules().equals("us")))
                continue;
            // cycle switches and unrecorded hours only apply to Canada rules
            if (! PreferenceUtil.isCurrentCanadaRule() && (logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1 ||
                    logEntry.getEntryType() == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2 ||
                    logEntry.getEntryType() == LogEntry.LogEntryType.ADDITIONAL_HOURS_NOT_RECORDED))
                continue;

            _dailyLoglist.add(logEntry) ;
            if (prevEntry != null) {
                // The links are written into the shared LogEntry objects, so each rebuild rewrites
                // prev and next on the kept entries.
                prevEntry.next = logEntry;
                logEntry.prev = prevEntry;
            }
            // The loop stops after keeping the first non-deleted driver-state entry older than
            // startOfDay. That entry is included, and no later entries in _logList are examined.
            // If none qualifies, the loop runs to the end.
            if( logEntry.isDriverState() && (millis < startOfDay) && ! logEntry.isDeleted())
                return;
            prevEntry = logEntry;
        }
    }

    /**
     * Treats 360 or -360 as the no-fix value and returns Unavailable. Other values print with six
     * decimals in the default locale, e.g. -122.4194 gives -122.419400 where the dot is the
     * separator.
     */
    private String coordText(double f) {
        String rv;
        if (Math.abs(f) == 360)
            rv = "Unavailable";
        else
            rv = String.format("%.6f", f);
        return rv;
    }

    /**
     * Reads comma-separated key:value pairs and keeps only eng and engH, each value wrapped in a
     * blue font tag; other keys and parts without a colon are dropped. The value is the text
     * between the first and second colon. For example, "eng:1,engH:1200" gives the prefix followed
     * by Engine State 1 and Engine Hours 1200.
     */
    private String getJBusText(String jBusData) {
        String[] parts = jBusData.split(",");
        // split drops trailing empty strings, so this is reached only for input made of commas; an
        // empty string yields one empty part and returns just the prefix.
        if (parts.length == 0)
            return "";
        String busInfo = "JBus info -";

        for(String part : parts)
        {
            String[] partParts = part.split(":");
            if (partParts.length >= 2)
            {
                String key = partParts[0];
                String value = partParts[1];
                if (key.compareTo("eng")==0)
                    busInfo += "  Engine State:<font color=\"#5555FF\">"+value+"</font>";
                if (key.compareTo("engH")==0)
                    busInfo += "  Engine Hours:<font color=\"#5555FF\">"+value+"</font>";
            }
        }
        return busInfo;
    }

    /**
     * Replaces a missing city or state with a placeholder. For example, an empty city with state
     * TX gives "City Unavailable, TX", and both missing gives "Unavailable". With highlightError
     * the placeholders are red bold HTML.
     */
    private String locationText(String city, String state, boolean highlightError) {
        String result = "";
        String locationAvailable;
        String cityAvailable;
        String stateAvailable;
        if (highlightError)
        {
            locationAvailable ="<font color=\"#FF0000\"><B>Unavailable</B></font>";
            cityAvailable ="<font color=\"#FF0000\"><B>City Unavailable</B></font>";
            stateAvailable ="<font color=\"#FF0000\"><B>State Unavailable</B></font>";
        }
        else
        {
            locationAvailable ="Unavailable";
            cityAvailable ="City Unavailable";
            stateAvailable ="State Unavailable";
        }
        if (city == null || city.length() == 0) {
            if (state == null || state.length() == 0)
                result = locationAvailable;
            else
                result = cityAvailable+ ", " + state;
        }
        else {
            if (state == null || state.length() == 0)
                if (city == null || city.length() == 0)
                    result = locationAvailable;
                else
                    result = city + ", "+ stateAvailable;
            else
                result = city + ", " + state;
        }
        return result;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        LogEntry header = (LogEntry)getGroup(groupPosition);
        if (header == null)
            return "";
        try {
            // Reads the list built by the last getChildrenCount call, so the text matches this
            // group only if that call was for the same group. A null list or an out-of-range
            // position gives an empty string.
            return child.get( childPosition);
        } catch (Exception e)
        {}
        return "";
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Collapses the previous group only when a different one opens, so reopening the same
        // group closes nothing.
        if(lastExpandedGroupPosition >= 0
                && groupPosition != lastExpandedGroupPosition){
            _listView.collapseGroup(lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        lastExpandedGroupPosition = groupPosition;
    }

    /**
     * Closes the recorded group, if any, and forgets it, so the next expansion collapses nothing.
     */
    public void collapseOpenGrp(){
        if(lastExpandedGroupPosition >= 0){
            _listView.collapseGroup(lastExpandedGroupPosition);
        }
        lastExpandedGroupPosition = -1;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        final String txt = (String) getChild(groupPosition, childPosition);

        // A recycled row is reused as given; only its label text changes per child.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.log_view_child_item,
                    null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);

        // Child lines carry font tags from getChildrenCount, so they are parsed as HTML rather
        // than shown raw.
        txtListChild.setText(Html.fromHtml(txt), TextView.BufferType.SPANNABLE);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final LogEntry header = (LogEntry)getGroup(groupPosition);
        if (header == null)
            return 0;
        // Replacing the shared list here is a side effect that getChild depends on.
        child = new ArrayList<String>();
        // The sequence number comes from the Canadian field when the entry reports that it needs
        // it.
        String status = "Driver Id: "+header.getDriverID() +
                ", Seq Num: "+ (header.isNeedSeqNumberCa()? header.getSeqNumberCa(): header.getSeqNumber())+
                ", Status: "+header.getStatusStr()+
                ", Origin: "+ header.getOriginStr()+
                ", Truck#: "+header.getTruckId();

        if (header.hasDiagnostic())
            status += ", Has Diagnostics";
        if (header.hasMalfunction())
            status += ", Has Malfunction";

        child.add(status);

        double kilometers = header.getOdometer();
        // Negative readings display as 0. A zero reading on a type that requires an odometer shows
        // a red missing-value marker instead.
        if (kilometers < 0)
            kilometers = 0;
        if (kilometers <= 0 && PreferenceUtil.isRequiredOdometer(header.getEntryType()))
            child.add("Odometer: <font color=\"#FF0000\"><B>value missing</B></font>");
        else
            child.add("Odometer: " + Utils.odometerToString(kilometers));

        // A missing city or state is highlighted only for driver-state entries.
        String location = locationText(header.getCity(),header.getState(),header.isDriverState());

        child.add("Location: " + location);

        // Coordinates are left out in the additional-hours view.
        if( ! isAdditionalHoursLogActivity)
            child.add("Longitude: " + coordText(header.getLongitude()) + ", Latitude: " + coordText(header.getLatitude()));

        // When the entry time was set back, the original creation time is added, formatted in the
        // preference time zone.
        if (header.backTimeWasSet()) {
            Calendar savedTime = Calendar.getInstance(PreferenceUtil.getTimeZone());
            savedTime.setTimeInMillis(header.getOrigTime());
            String savedTimeStr = BoundDateTimePickerDialog.getShortDateString(savedTime);
            child.add("Entry was created at "+savedTimeStr);
        }
        if (header.isJBusSet()) {
            child.add(getJBusText(header.getJBus()));
        }
        if (header.isOtherInfoSet()) {
            child.add(header.getOtherInfo());
        }
        if  (header.isDriverCommentSet()) {
            // origin 3 is a dispatcher entry
            if (header.getOrigin() == 3)
                child.add(this._context.getString(R.string.dispatcher_comment)+": "+header.getDriverComment());
            else
                child.add(this._context.getString(R.string.driver_comment)+": "+header.getDriverComment());
        }
        // The result is at least three (status, odometer, location) and at most eight.
        return child.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Positions index _dailyLoglist directly, so they shift whenever createDailyList rebuilds
        // it.
        return _dailyLoglist.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // In single edit mode only position 0, the first kept entry, is exposed; an empty list
        // still reports 0.
        return _singleEditMode && _dailyLoglist.size()>0 ? 1 : _dailyLoglist.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Maps an entry type to a color, with light gray for any type not listed.
     */
    static public int logEntryBgColor( LogEntry.LogEntryType entryType) {
        int bgColor = Color.LTGRAY;
        switch (entryType)
        {
            case VIOLATION:
            case MALFUNCTION_LOGGED:
            case ERROR:
                bgColor = Color.RED;
                break;
            case STATE_ADVERSE_DRIVING:
            case DATA_DIAG_LOGGED:
                bgColor = ADVERSE_DRIVING_COLOR;
                break;
            case STATE_DRIVING:
            case STATE_SLEEP_BERTH:
            case STATE_OFF_DUTY:
            case STATE_ON_DUTY:
                bgColor = Color.CYAN;
                break;
            case AUTHORIZED_PERSONAL_USE:
            case AUTHORIZED_PERSONAL_USE_CLEAR:
            case YARD_MOVES:
            case YARD_MOVES_CLEAR:
                bgColor = PERSONAL_COLOR;
                break;
            case WARNING:
                bgColor = WARNING_DRIVING_COLOR;
                break;
            case AG_SOURCE_SET:
            case AG_SOURCE_CLEAR:
            case AG_EXEMPTION_USE:
                bgColor = AG_COLOR;
                break;
        }
        return bgColor;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LogEntry entry = (LogEntry) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.log_view_group_item,
                    null);
        }
        TextView lblListHeaderDate = (TextView) convertView
                .findViewById(R.id.lblListHeaderDate);
        Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
        // The time is shown in the preference time zone; a set-back time adds " [*]" and turns the
        // date yellow.
        cal.setTimeInMillis(entry.getTime());
        String entryDateTime = BoundDateTimePickerDialog.getShortDateString(cal);
        if (entry.backTimeWasSet()) {
            entryDateTime += " [*]";
            lblListHeaderDate.setTextColor(Color.YELLOW);

        }
        else {
            lblListHeaderDate.setTextColor(Color.LTGRAY);
        }
        // The strike flag is set or cleared in both branches because convertView may come from a
        // row that showed a deleted entry.
        if (entry.isDeleted())
        {
            lblListHeaderDate.setPaintFlags(lblListHeaderDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            lblListHeaderDate.setPaintFlags(lblListHeaderDate.getPaintFlags() & ( ~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
        lblListHeaderDate.setText(entryDateTime);
        TextView lblListHeaderText = (TextView) convertView
                .findViewById(R.id.lblListHeaderText);

        // The header is the localized type name in upper case; under bus rules SWITCH_TRUCK reads
        // VEHICLE instead of TRUCK.
        String entryText = Lang.toLocale(_context, entry.getEntryType().lowerString()).toUpperCase();
        if (PreferenceUtil.isBusRule() && entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TRUCK)
        {
            entryText = entryText.replace("TRUCK","VEHICLE");
        }
        if( entry.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id())
        {
            // A null or non-matching otherInfo gives the Long Haul suffix.
            if (entry.getOtherInfo() != null && entry.getOtherInfo().contains("Short Haul")) {
                entryText += " - Short Haul";
            } else
                entryText += " - Long Haul";
        }
        lblListHeaderText.setText(entryText);
        lblListHeaderText.setTextColor(logEntryBgColor(entry.getEntryType()));

        if( entry.isDeleted())
            lblListHeaderText.setPaintFlags(lblListHeaderText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else
            lblListHeaderText.setPaintFlags(lblListHeaderText.getPaintFlags() & ( ~ Paint.STRIKE_THRU_TEXT_FLAG));

        // The cast truncates toward zero, so a reading of 0.4 counts as 0 in this test.
        long odometer = (long)entry.getOdometer();
        boolean problem = odometer <= 0 && PreferenceUtil.isRequiredOdometer(entry.getEntryType());
        // Driver-state entries also get the warning icon when the city or state is empty.
        if (entry.isDriverState()) {
            if (entry.getCity() == null || entry.getCity().length() == 0 ||
                entry.getState() == null || entry.getState().length() == 0)
                problem = true;
        }
        // Both icons are set explicitly so a recycled row never keeps the other state.
        if (problem)
            lblListHeaderText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        else
            lblListHeaderText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning_off, 0, 0, 0);

        convertView.setBackgroundColor(Color.BLACK);

        ImageView synchImage = (ImageView) convertView
                .findViewById(R.id.sync_button);
        // The unsynced marker is hidden in the additional-hours view.
        if( ! entry.isSynced() && ! isAdditionalHoursLogActivity)
            synchImage.setVisibility(View.VISIBLE);
        else
            synchImage.setVisibility(View.GONE);

        Button butViewEdit = (Button) convertView
                .findViewById(R.id.btn_view_edit);
        // Admins never see the review button.
        if( PreferenceUtil.isAdmin() ) {
            butViewEdit.setVisibility(View.GONE);
        } else {
            // HOS status 3 marks an edited entry awaiting the driver's review
            if( entry.getHosStatus() == 3) {
                butViewEdit.setVisibility(View.VISIBLE);
                // The listener is attached again for each bound entry, so a recycled button acts
                // on the current row.
                configEditButton( butViewEdit, entry);
            } else {
                butViewEdit.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions in a list that is rebuilt on filter changes, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public int getShowDayCount() {
        return showDayCount;
    }

    /**
     * Changing the day count rebuilds the rows immediately.
     */
    public void setShowDayCount(int showDayCount) {
        this.showDayCount = showDayCount;
        createDailyList();
    }

    public boolean isSingleEditMode() {
        return _singleEditMode;
    }

    /**
     * Only changes what getGroupCount reports; the rows are not rebuilt.
     */
    public void setSingleEditMode(boolean singleEditMode) {
        this._singleEditMode = singleEditMode;
    }

    /**
     * On click, looks up the original entry by the driver id and the linked time, then opens the
     * edit request. The last argument is true when the entry's driver id equals
     * PreferenceUtil.getLastID(), ignoring case.
     */
    private void configEditButton(Button butViewEdit, final LogEntry entry) {
        butViewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogEntryDatabaseHandler dbHandler = LogEntryDatabaseHandler.instance(_context);
                LogEntry orig = dbHandler.getEntryByOriginTime(entry.getDriverID(), entry.getLinkedTime());
                EditHandler.showEditRequest(_context, orig, entry,entry.getDriverID().equalsIgnoreCase(PreferenceUtil.getLastID()));
            }
        });
    }
}
