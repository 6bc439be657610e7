package com.calvirix.driverlog.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvirix.driverlog.utils.PreferenceUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The days from today back to numberDaysBack, newest first, in the driver's time zone.
 */
public class MyCalendarAdapter extends BaseAdapter {

    public static class Item implements Serializable {
        int dayBackCount;
        String date; // yyyy-MM-dd
        String label;

        public int getDayBackCount() {
            return dayBackCount;
        }

        public String getDate() {
            return date;
        }
    }

    Context context;
    int numberDaysBack;

    public MyCalendarAdapter(Context context, int numberDaysBack) {
        this.context = context;
        this.numberDaysBack = numberDaysBack;
    }

    @Override
    public int getCount() {
        return numberDaysBack + 1;
    }

    @Override
    public Item getItem(int position) {
        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
        calendar.add(Calendar.DAY_OF_YEAR, -position);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(calendar.getTimeZone());
        DateFormat labelFormat = DateFormat.getDateInstance(DateFormat.FULL);
        labelFormat.setTimeZone(calendar.getTimeZone());
        Item item = new Item();
        item.dayBackCount = position;
        item.date = sdf.format(calendar.getTime());
        item.label = labelFormat.format(calendar.getTime());
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).label);
        return convertView;
    }
}
