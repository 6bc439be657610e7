/*
 * A date-picking dialog for a log entry that keeps the chosen moment inside configured bounds and
 * away from neighbouring entries, showing the result in its title. The constructor inflates the
 * date_picker layout, builds a TabHost with a Date tab and wires OK and Cancel buttons that set
 * isCanceled before calling the OnButtonClickListener. setDate must run first: it loads the
 * picker, sets its range and registers this dialog as the date listener, after which onDateChanged
 * and onTimeChanged adjust the shared calendar _c and refresh the title. Static helpers format
 * Calendars through shared SimpleDateFormat instances whose zone is reset to the preference time
 * zone on every call.
 */
package com.calvirix.driverlog.dateTimePicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.fragements.WLIBaseLogActivity;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BoundDatePickerDialog extends AlertDialog implements OnDateChangedListener, TimePicker.OnTimeChangedListener {
	/**
	 * Working value in the preference time zone, set by setDate and corrected by the change
	 * callbacks; the OK button and getCalendar read the picker instead.
	 */
	private Calendar _c;
	/**
	 * When non-null, the callbacks clamp _c to these bounds; exceeding the maximum only clamps
	 * when forStart is false or the max reason is "Can't set to future".
	 */
	private Calendar _cMin;
	private Calendar _cMax;
	/**
	 * Length in milliseconds of each tab slide animation.
	 */
	private long duration_time =500;
	private String titlePrefix = "";
	/**
	 * Set false by OK and true by Cancel before the listener runs, so one listener can tell the
	 * buttons apart through isCanceled().
	 */
	private boolean isCanceled = false;


	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}

	/**
	 * When non-null, OK writes "Start: " plus the long date of the picker's day into it.
	 */
	TextView textTime = null;

	OnButtonClickListener listener;
	private View layoutMessage;
	private DatePicker dpReminder;
	private TextView tvMessage;

	/**
	 * Supplies the minReason and maxReason texts shown when a bound is hit; the callbacks read
	 * maxReason whenever the maximum is exceeded while forStart is true.
	 */
	WLIBaseLogActivity.MinMaxTime _minMaxTime;

	private LinearLayout datepicker;
	private LinearLayout timepicker;

	/**
	 * X position of the last ACTION_DOWN, compared on ACTION_UP to find the swipe direction.
	 */
	private float lastX;

	/**
	 * Neighbouring entries: the result is kept at least one minute after current and at least one
	 * minute before next.
	 */
	public LogEntry current;
	public LogEntry next;
	public boolean forStart;

	TabHost tabHost;
	public static final int TAB_DATE = 0;
	public static final int TAB_TIME = 1;

	public BoundDatePickerDialog(Context context) {
		this(context, TAB_DATE);
	}

	public BoundDatePickerDialog(Context context, int tabSelected) {
		super(context);

		LayoutInflater inflater = this.getLayoutInflater();
		View dateView = inflater.inflate(R.layout.date_picker, null);
		layoutMessage = dateView.findViewById(R.id.layoutMessage);
		tvMessage = (TextView)dateView.findViewById(R.id.tvMessage);
		// Hidden until onTimeChanged reports a correction.
		layoutMessage.setVisibility(View.GONE);

		tabHost = (TabHost)dateView.findViewById(R.id.tabhost);
		// setup() is required before addTab because the TabHost is taken from an inflated layout
		// rather than a TabActivity.
		tabHost.setup();

		//Tab 1
		TabSpec spec1 = tabHost.newTabSpec("tag1");
		spec1.setContent(R.id.datepicker);
		spec1.setIndicator("Date");

		tabHost.addTab(spec1);
		tabHost.setCurrentTab(tabSelected);

		setView(dateView);
		setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (textTime != null){
					String timeStr = BoundDatePickerDialog.getLongDateString(getCalendar());   
					textTime.setText("Start: " + timeStr);	
				}

				isCanceled = false;
				if (listener != null) 
					listener.OnClick(BoundDatePickerDialog.this);
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isCanceled = true;
				if (listener != null) 
					listener.OnClick(BoundDatePickerDialog.this);
			}
		});
		setCanceledOnTouchOutside(false);	
		dpReminder = (DatePicker)dateView.findViewById(R.id.dpReminder);
		datepicker = (LinearLayout)dateView.findViewById(R.id.datepicker);
		timepicker = (LinearLayout)dateView.findViewById(R.id.timepicker);
		
		_c = Calendar.getInstance(PreferenceUtil.getTimeZone());
	}

	public interface OnButtonClickListener{
		public void OnClick(BoundDatePickerDialog dlg);
	}

	/**
	 * Created once at class load, so PreferenceUtil.isKm() picks the 24-hour or 12-hour pattern
	 * only at that moment; later preference changes do not alter the pattern, only the zone reset
	 * in each helper applies.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(PreferenceUtil.isKm() ? "EEE, dd/MMM/yyyy HH:mm" : "EEE, MMM dd, yyyy hh:mm a zzz");
	public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat(PreferenceUtil.isKm() ? "d/M/yyyy HH:mm z" : "M/d/yyyy hh:mm a zzz");
	public static final SimpleDateFormat fileTimeStamp = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat shortMilTimeFormat = new SimpleDateFormat("hh:mm:ss a");
	public static final SimpleDateFormat baseDateTimeFormat = new SimpleDateFormat(PreferenceUtil.isKm() ? "HH:mm d/M/yyyy" : "hh:mm a M/d/yyyy");


	public static String getLongDateString(Calendar c) {
		dateFormat.setTimeZone(PreferenceUtil.getTimeZone());
		return dateFormat.format(c.getTime());
	}


	public static String getShortDateString(Calendar c) {
		shortDateFormat.setTimeZone(PreferenceUtil.getTimeZone());
		return shortDateFormat.format(c.getTime());
	}

	public static String getBaseDateString(Calendar c) {
		baseDateTimeFormat.setTimeZone(PreferenceUtil.getTimeZone());
		return baseDateTimeFormat.format(c.getTime());
	}
	/**
	 * Produces the same text as getBaseDateString, through the same formatter.
	 */
	public static String getBaseDateTimeString(Calendar c) {
		baseDateTimeFormat.setTimeZone(PreferenceUtil.getTimeZone());
		return baseDateTimeFormat.format(c.getTime());
	}
	public static String getShortMilTimeFormat(Calendar c) {
		shortMilTimeFormat.setTimeZone(PreferenceUtil.getTimeZone());
		return shortMilTimeFormat.format(c.getTime());
	}

	public static String getShortDateString(long milli) {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.setTimeInMillis(milli);
		return getShortDateString(c);
	}

	public static String getCurrentShortDateString() {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		return getShortDateString(c);
	}
	
	public static String getCurrentShortMilTime() {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		return getShortMilTimeFormat(c);
	}

	public static String getFileTimeStamp() {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		fileTimeStamp.setTimeZone(PreferenceUtil.getTimeZone());
		return fileTimeStamp.format(c.getTime());
	}

	/**
	 * Delegates to getLongDateString(Calendar); the TextView plays no part in the result.
	 */
	public static String getLongDateString(Calendar c, TextView tvSubTitle) {
		return getLongDateString(c);
	}

	/**
	 * Only hour and minute are reset to zero; seconds and milliseconds keep whatever the picker's
	 * Date carries.
	 */
	public Date getDate(){
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.setTime(Helper.getDateFromDatePicket(dpReminder));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		return c.getTime();
	}

	public Calendar getCalendar(){
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.setTime(Helper.getDateFromDatePicket(dpReminder));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	public long getStartOfDay() {
		Calendar c = getCalendar();
		return c.getTimeInMillis();
	}

	/**
	 * Same day as getCalendar, pushed to 23:59:59.999 so the range is inclusive of the whole day.
	 */
	public long getEndOfDay() {
		Calendar c = getCalendar();
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}

	/**
	 * The given date is both the initial value and the picker's maximum, minDate the minimum; an
	 * exception from either call, including a null minDate, is logged and swallowed so the dialog
	 * still opens.
	 */
	public void setDate(Date date, Date minDate) {
		_c.setTime(date);
		dpReminder.init(_c.get(Calendar.YEAR), _c.get(Calendar.MONTH), _c.get(Calendar.DAY_OF_MONTH), this);
		try {
			dpReminder.setMinDate(minDate.getTime());
		} catch (Exception e) {
			Logger.e(null, "BoundDateTimePickerDialog", "setMinDate exception", e);
		}
		try {
			dpReminder.setMaxDate(date.getTime());
		} catch (Exception e) {
			Logger.e(null, "BoundDateTimePickerDialog", "setMaxDate exception", e);
		}
		String dateString = getLongDateString(_c, textTime);
		setTitle(titlePrefix + " " + dateString);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		// Replaces only the date fields; the hour and minute already in _c are kept.
		_c.set(year, month, day);
		// Because of else-if, the minimum is checked only when the maximum was not exceeded.
		if (null != _cMax && _c.getTime().after(_cMax.getTime())) {
			if (!forStart)
				_c.setTime(_cMax.getTime());
			else if (_minMaxTime.maxReason.equals("Can't set to future")) {
				_c.setTime(_cMax.getTime());
			}
		} else if (null != _cMin && _c.getTime().before(_cMin.getTime())) {
			_c.setTime(_cMin.getTime());
		}
		// Example: current at 10:00 and _c at 09:30 gives 10:01; next at 12:00 and _c at 12:00
		// gives 11:59. Next is applied last, so with current 10:00 and next 10:01, a value of
		// 09:59 ends at 10:00.
		if (current != null) {
			if (_c.getTime().getTime() <= current.getTime()) {
				_c.setTimeInMillis(current.getTime() + 60000L);
			}
		}
		if(next !=null) {
			if(_c.getTime().getTime()>= next.getTime()) {

				_c.setTimeInMillis(next.getTime() - 60000L);

			}
		}

		String dateString = getLongDateString(_c, textTime);
		setTitle(titlePrefix + " " + dateString);
	}

	@Override
	public void onTimeChanged(TimePicker arg0, int hour, int minute) {
		// Date fields stay as they are; only the time of day changes before the same clamping as
		// onDateChanged.
		_c.set(Calendar.HOUR_OF_DAY, hour);
		_c.set(Calendar.MINUTE, minute);
		boolean isAfter = false;
		boolean isBefore = false;
		boolean isSmall = false;
		boolean isLarge = false;

		if (null != _cMax && _c.getTime().after(_cMax.getTime())) {
			if (!forStart) {
				_c.setTime(_cMax.getTime());
				isAfter = true;
			}else if (_minMaxTime.maxReason.equals("Can't set to future")) {
				_c.setTime(_cMax.getTime());
				isAfter = true;
			}
		}

		// Unlike onDateChanged, the minimum is checked even after a maximum clamp, so a minimum
		// can override it.
		if (null != _cMin && _c.getTime().before(_cMin.getTime())) {
			_c.setTime(_cMin.getTime());
			isBefore = true;
		}

		if (current != null) {
			if (_c.getTime().getTime() <= current.getTime()) {
				_c.setTimeInMillis(current.getTime() + 60000L);
				isLarge = true;
			}
		}
		if(next !=null) {
			if(_c.getTime().getTime()>= next.getTime()) {

				_c.setTimeInMillis(next.getTime() - 60000L);
				isSmall = true;
			}
		}
		// Only one message is shown, in priority order: minimum, maximum, before start, after end;
		// with no correction the message is hidden again.
		final String dateString = getLongDateString(_c, textTime);
		if (isBefore) {
			layoutMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(_minMaxTime.minReason);
		}else if(isAfter){
			layoutMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(_minMaxTime.maxReason);
		} else if(isLarge){
			layoutMessage.setVisibility(View.VISIBLE);
			tvMessage.setText("End Time cannot be before Start Time.");
		} else if(isSmall){
			layoutMessage.setVisibility(View.VISIBLE);
			tvMessage.setText("Start Time cannot be after End Time.");
		} else{
			layoutMessage.setVisibility(View.GONE);
		}
		setTitle(titlePrefix + " " + dateString);
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		switch (touchevent.getAction())
		{
		// when user first touches the screen we get x and y coordinate
		case MotionEvent.ACTION_DOWN: 
		{	

			lastX = touchevent.getX();
			break;
		}
		case MotionEvent.ACTION_UP: 
		{
			float currentX = touchevent.getX();	

			if (lastX < currentX) 
			{
				switchTabs(false);
			}

			// Handling right to left screen swap.
			if (lastX > currentX) 
			{
				switchTabs(true);
			}

			break;
		}
		}

		return super.onTouchEvent(touchevent);
	}

	/**
	 * Starts one parent width to the right and slides to its resting place over duration_time,
	 * speeding up as it goes; the other three builders mirror this for the remaining directions.
	 */
	public Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromRight.setDuration(duration_time);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromLeft.setDuration(duration_time);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	public Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
				);
		outtoRight.setDuration(duration_time);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	public Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		outtoLeft.setDuration(duration_time);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	/**
	 * isLeft true advances one tab unless already on the last, false goes back one unless on the
	 * first; the slide animations are set on the date and time containers only when the tab
	 * actually changes.
	 */
	public void switchTabs(boolean isLeft)
	{
		if (isLeft) 
		{   
			// Load next tab
			if(tabHost.getCurrentTab() != tabHost.getTabWidget().getTabCount() -1)
			{
				tabHost.setCurrentTab(tabHost.getCurrentTab()+1);
				datepicker.setAnimation(outToLeftAnimation());
				timepicker.setAnimation(inFromRightAnimation());
			}

		} else 
		{
			// Load previous tab
			if(tabHost.getCurrentTab() != 0)
			{
				tabHost.setCurrentTab(tabHost.getCurrentTab()-1);
				datepicker.setAnimation(inFromLeftAnimation());
				timepicker.setAnimation(outToRightAnimation());
			}
		}
	}

	/**
	 * Reflects the last button pressed, or the value given to setCanceled.
	 */
	public boolean isCanceled() {
		return isCanceled;
	}

	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}
}
