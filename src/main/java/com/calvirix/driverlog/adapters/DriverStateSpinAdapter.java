/*
 * Spinner adapter that shows driver log entry types from an array the caller supplies. The closed
 * view gets a colour-coded background for its type, or one fixed background in viewer mode.
 * Drop-down rows show each type's text on black, styled by phone mode. Each view is built fresh on
 * every call. getItemPosition maps a type back to its index so a selection can be set.
 */
package com.calvirix.driverlog.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.LogEntry.LogEntryType;
import com.calvirix.driverlog.utils.PreferenceUtil;

public class DriverStateSpinAdapter extends ArrayAdapter<LogEntry.LogEntryType> {
    private Context context;
    /**
     * Backing array read by getCount, getItem and getItemId in place of ArrayAdapter's own
     * storage. It is kept as passed, not copied.
     */
    private LogEntry.LogEntryType[] values;

    public static final LogEntry.LogEntryType[] drivingStates = new LogEntry.LogEntryType[]{
            LogEntry.LogEntryType.STATE_OFF_DUTY,
            LogEntry.LogEntryType.STATE_SLEEP_BERTH,
            LogEntry.LogEntryType.STATE_DRIVING,
            LogEntry.LogEntryType.STATE_ON_DUTY,
            LogEntry.LogEntryType.INSPECTION,
            LogEntry.LogEntryType.STATE_ADVERSE_DRIVING,
            LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE,
            LogEntry.LogEntryType.YARD_MOVES,
            LogEntry.LogEntryType.COMMENT,
            LogEntry.LogEntryType.ADD_MANIFEST,
            LogEntry.LogEntryType.SWITCH_TRUCK,
            LogEntry.LogEntryType.LOGOUT};

    /**
     * Same as drivingStates but without STATE_SLEEP_BERTH, so later entries sit one position
     * earlier: STATE_DRIVING is index 2 there and index 1 here.
     */
    public static final LogEntry.LogEntryType[] drivingStatesNoSleeper = new LogEntry.LogEntryType[]{
            LogEntry.LogEntryType.STATE_OFF_DUTY,
            LogEntry.LogEntryType.STATE_DRIVING,
            LogEntry.LogEntryType.STATE_ON_DUTY,
            LogEntry.LogEntryType.INSPECTION,
            LogEntry.LogEntryType.STATE_ADVERSE_DRIVING,
            LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE,
            LogEntry.LogEntryType.YARD_MOVES,
            LogEntry.LogEntryType.COMMENT,
            LogEntry.LogEntryType.ADD_MANIFEST,
            LogEntry.LogEntryType.SWITCH_TRUCK,
            LogEntry.LogEntryType.LOGOUT};

    /**
     * When this list is used in viewer mode, its first entry EMPTY falls on position 0, which
     * getDropDownView collapses to a blank 1-pixel row.
     */
    public static final LogEntry.LogEntryType[] viewMode = new LogEntry.LogEntryType[]{LogEntry.LogEntryType.EMPTY,LogEntry.LogEntryType.EXIT};

    public DriverStateSpinAdapter(Context context, int textViewResourceId,
                                  LogEntry.LogEntryType[] values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
    }

    public int getCount(){
        return values.length;
    }

    public LogEntryType getItem(int position){
        return values[position];
    }

    public long getItemId(int position){
        // The item id is the type's id() value, not its position.
        return values[position].id();
    }

    /**
     * Matches on id() and returns the first hit. An unknown type returns 0, the same as the first
     * entry, so a miss looks like a match at position 0.
     */
    public int getItemPosition(LogEntryType type) {
        LogEntryType[] check = values;

        int i = 0;
        for (LogEntryType logEntryType : check) {
            if (logEntryType.id() == type.id()) {
                return i;
            }
            i++;
        }
        return 0;
    }

    @Override
    public View getView(int position,View convertView, ViewGroup parent) {
        // Makes a new TextView on every call and does not reuse convertView.
        TextView label = new TextView(context);

        // In viewer mode every position gets the view-mode background, whatever its type.
        if(PreferenceUtil.isViewerMode()){
            label.setBackgroundResource(R.drawable.btn_grn_view_mode);
        }else {
            LogEntryType type = getItem(position);
            // Types with no case here, such as INSPECTION, COMMENT or LOGOUT, get no background.
            // No text is set on this view for any type.
            switch (type) {
                case STATE_DRIVING:
                    label.setBackgroundResource(R.drawable.btn_grn_driving);
                    break;
                case STATE_ADVERSE_DRIVING:
                    label.setBackgroundResource(R.drawable.btn_adverse_driving);
                    break;
                case STATE_ON_DUTY:
                    label.setBackgroundResource(R.drawable.btn_grn_on_duty);
                    break;
                case STATE_OFF_DUTY:
                    label.setBackgroundResource(R.drawable.btn_grn_off_duty);
                    break;
                case STATE_SLEEP_BERTH:
                    label.setBackgroundResource(R.drawable.btn_grn_sleeper);

                    break;
                case YARD_MOVES:
                    label.setBackgroundResource(R.drawable.btn_blue_yard_work);
                    break;
                case AUTHORIZED_PERSONAL_USE:
                    label.setBackgroundResource(R.drawable.btn_blue_personal_use);
                    break;
            }
        }

            return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);

        // In viewer mode, position 0 shows as an empty row 1 pixel high, which keeps it out of
        // sight in the list.
        if(position == 0 && PreferenceUtil.isViewerMode()){
            label.setText("");
            label.setHeight(1);
            return label;
        }

        label.setText(values[position].toString());
        label.setBackgroundColor(Color.BLACK);

        // Phone mode uses the small style and tighter vertical padding (10 top, 5 bottom instead
        // of 20 and 20).
        if(PreferenceUtil.isPhoneMode()) {
            label.setTextAppearance(context, R.style.spinerItemSmallStyle);
            label.setPadding(10, 10, 10, 5);
        }else{
            label.setTextAppearance(context, R.style.spinerItemStyle);
            label.setPadding(10, 20, 10, 20);
        }

        return label;
    }

}
