/*
 * Supplies LogEntryType choices to a spinner, with slot 0 kept as an empty placeholder. Each of
 * the two preset arrays starts with null for that slot, and they differ only in offering sleeper
 * berth. The closed spinner shows only a background image. The drop-down draws slot 0 as a
 * one-pixel blank row and the other slots as type names styled by phone mode. getItemPosition maps
 * a type back to its slot by id.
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
import com.calvirix.driverlog.utils.PreferenceUtil;

public class EditStateSpinAdapter  extends ArrayAdapter<LogEntry.LogEntryType> {
    private Context context;
    /**
     * The overrides below read this array directly, not the superclass storage.
     */
    private LogEntry.LogEntryType[] values;

    public static final LogEntry.LogEntryType[] drivingStates = new LogEntry.LogEntryType[] { null,
            LogEntry.LogEntryType.STATE_OFF_DUTY,
            LogEntry.LogEntryType.STATE_SLEEP_BERTH,
            LogEntry.LogEntryType.STATE_DRIVING,
            LogEntry.LogEntryType.STATE_ON_DUTY,
            LogEntry.LogEntryType.STATE_ADVERSE_DRIVING,
            LogEntry.LogEntryType.COMMENT,
            LogEntry.LogEntryType.LOGIN,
            LogEntry.LogEntryType.LOGOUT,
            LogEntry.LogEntryType.ADD_MANIFEST,
            LogEntry.LogEntryType.SWITCH_TRUCK};
    /**
     * Same choices as drivingStates without STATE_SLEEP_BERTH.
     */
    public static final LogEntry.LogEntryType[] drivingStatesNoSleeper = new LogEntry.LogEntryType[] { null,
            LogEntry.LogEntryType.STATE_OFF_DUTY,
            LogEntry.LogEntryType.STATE_DRIVING,
            LogEntry.LogEntryType.STATE_ON_DUTY,
            LogEntry.LogEntryType.STATE_ADVERSE_DRIVING,
            LogEntry.LogEntryType.COMMENT,
            LogEntry.LogEntryType.LOGIN,
            LogEntry.LogEntryType.LOGOUT,
            LogEntry.LogEntryType.ADD_MANIFEST,
            LogEntry.LogEntryType.SWITCH_TRUCK};

    public EditStateSpinAdapter(Context context, int textViewResourceId,
                                LogEntry.LogEntryType[] values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
    }

    public int getCount(){
        // Includes the null placeholder slot.
        return values.length;
    }

    public LogEntry.LogEntryType getItem(int position){
        return values[position];
    }

    public long getItemId(int position){
        // Position 0 is the placeholder and reports -1; other positions report the type id.
        if( position == 0)
            return -1L;
        return values[position].id();
    }

    /**
     * entryType must not be null. Null slots are counted but never matched, and 0 is returned
     * when no type matches.
     */
    public int getItemPosition(LogEntry.LogEntryType  entryType){
        int idx = 0;
        for (LogEntry.LogEntryType type : values) {
            if( type == null) {
                idx++;
                continue;
            }
            // Comparing ids means the first slot with an equal id wins.
            if (type.id() == entryType.id())
                return idx;
            idx++;
        }
        return 0;
    }

    // This is for the "passive" state of the spinner
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new label is made on every call and convertView is not used. It carries only the
        // background, so no selected text shows.
        TextView label = new TextView(context);
        label.setBackgroundResource(R.drawable.btn_add_entry);
        return label;
    }

    // And here is when the "chooser" is popped up
    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        TextView label = new TextView(context);
        label.setBackgroundColor(Color.BLACK);
        if (position == 0) {
            // Default selected Spinner item
            label.setText("");
            // A height of 1 keeps the placeholder row from taking visible space in the list.
            label.setHeight(1);
        }
        else {
            // Shows the type's toString text.
            label.setText(values[position].toString());
            // Phone mode uses the smaller style and tighter padding.
            if (PreferenceUtil.isPhoneMode()) {
                label.setTextAppearance(context, R.style.spinerItemSmallStyle);
                label.setPadding(10, 10, 10, 5);
            } else {
                label.setTextAppearance(context, R.style.spinerItemStyle);
                label.setPadding(10, 20, 10, 20);
            }
        }
        return label;
    }
}
