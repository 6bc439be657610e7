/*
 * A TimePickerDialog keeps the chosen time of day between a minimum and a maximum, which default
 * to 00:00 and 23:59. currentHour and currentMinute track the last accepted value, starting from
 * the constructor's time. Each widget change is accepted or snapped to the bound it crossed, with
 * a rate-limited toast.
 */
package com.calvirix.driverlog.dateTimePicker;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calvirix.driverlog.utils.ToastCompat;

public class BoundTimePickerDialog extends TimePickerDialog {

	private int minHour = 0;
	private int minMinute = 0;
	private int maxHour = 23;
	private int maxMinute = 59;
	private int currentHour;
	private int currentMinute;

	long lasttoastmax = 0;
	long lasttoastmin = 0;
	Toast toasty = null;
	/**
	 * The minimum gap in milliseconds between two toasts of the same kind.
	 */
	static final int MAX_TOAST_RATE = 2000;
	public BoundTimePickerDialog(Context ctx,
			OnTimeSetListener callBack, int hour, int minute, boolean is24HourView) {
		super(ctx, callBack, hour, minute, is24HourView);
		this.currentHour = hour;
		this.currentMinute = minute;
	}

	public void setMin(int hour, int min) {
		this.minHour = hour;
		this.minMinute = min;
	}

	public void setMax(int hour, int min) {
		this.maxHour = hour;
		this.maxMinute = min;
	}
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// When the maximum is not after the minimum (for example both are 10:30), every change is
		// reverted to the last accepted time, with no toast.
		if ((maxHour < minHour) || ((maxHour==minHour) && (maxMinute<=minMinute))) {
			this.updateTime(currentHour, currentMinute);
		}else if (hourOfDay < minHour
				|| (hourOfDay == minHour && minute < minMinute)) {
			currentHour = minHour;
			currentMinute = minMinute;
			this.updateTime(currentHour, currentMinute);
			// A toast is shown only if more than 2000 ms have passed since the last minimum toast,
			// so a second snap 1500 ms later is silent. Any toast still showing, of either kind,
			// is cancelled first.
			if (lasttoastmin + MAX_TOAST_RATE < System.currentTimeMillis()) {
				if (toasty != null)
					toasty.cancel();
				lasttoastmin = System.currentTimeMillis();
				toasty = ToastCompat.makeText(
						this.getContext(),
						"Can't set time before previous driving state", Toast.LENGTH_SHORT);
				toasty.show();
			}
		} else if (hourOfDay > maxHour
				|| (hourOfDay == maxHour && minute > maxMinute)) {
			currentHour = maxHour;
			currentMinute = maxMinute;
			this.updateTime(currentHour, currentMinute);
			if (lasttoastmax + MAX_TOAST_RATE < System.currentTimeMillis()) {
				if (toasty != null)
					toasty.cancel();
				lasttoastmax = System.currentTimeMillis();
				toasty = ToastCompat.makeText(
						this.getContext(),
						"Can't set time in the future", Toast.LENGTH_SHORT);
				toasty.show();
			}
		} else {
			currentHour = hourOfDay;
			currentMinute = minute;
		}
	}

	/**
	 * These setters change only the tracked value, not what the widget shows.
	 */
	public int getCurrentHour() {
		return currentHour;
	}

	public void setCurrentHour(int currentHour) {
		this.currentHour = currentHour;
	}
	

	public int getCurrentMinute() {
		return currentMinute;
	}

	public void setCurrentMinute(int currentMinute) {
		this.currentMinute = currentMinute;
	}

}
