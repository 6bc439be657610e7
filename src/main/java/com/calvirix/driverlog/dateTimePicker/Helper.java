package com.calvirix.driverlog.dateTimePicker;

import android.widget.DatePicker;

import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.Calendar;
import java.util.Date;

public class Helper {

	/**
	 * The picker's day in the preference time zone. Only year, month and day are set; the rest
	 * keeps the current time.
	 */
	public static Date getDateFromDatePicket(DatePicker datePicker) {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		return c.getTime();
	}
}
