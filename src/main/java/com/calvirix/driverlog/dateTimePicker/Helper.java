package com.calvirix.driverlog.dateTimePicker;

import android.widget.DatePicker;

import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.Calendar;
import java.util.Date;

public class Helper {

	/**
	 * The start of the picker's day in the preference time zone.
	 */
	public static Date getDateFromDatePicket(DatePicker datePicker) {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.clear();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		return c.getTime();
	}
}
