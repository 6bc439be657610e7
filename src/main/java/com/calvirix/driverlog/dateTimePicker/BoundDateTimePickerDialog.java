/*
 * An AlertDialog with a Date tab and a Time tab lets the user pick a moment that stays between a
 * minimum and a maximum and strictly between the times of two neighbouring log entries.
 * setDateTime must be called before the dialog is used: it stores the bounds, seeds the shared
 * calendar _c, fills both pickers and registers this dialog as their change listener. Each date or
 * time change writes into _c, pulls it back into range, pushes the corrected values into the
 * pickers and retitles the dialog. OK and Cancel record isCanceled and notify one
 * OnButtonClickListener. Static helpers format calendars in PreferenceUtil's time zone.
 */
package com.calvirix.driverlog.dateTimePicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TabHost;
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

public class BoundDateTimePickerDialog extends AlertDialog implements
		DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The pattern is picked once, when the class loads, from PreferenceUtil.isKm(): day-first
	 * 24-hour when true, month-first 12-hour with zone otherwise. Changing that preference later
	 * does not change these shared formatters.
	 */
	public static final SimpleDateFormat dateFormat =
			new SimpleDateFormat(PreferenceUtil.isKm() ?
			"EEE, dd/MMM/yyyy HH:mm":
			"EEE, MMM dd, yyyy hh:mm a zzz");
	
	public static final SimpleDateFormat shortDateFormat =
			new SimpleDateFormat(PreferenceUtil.isKm()?
			"d/M/yyyy HH:mm z" : "M/d/yyyy hh:mm a zzz");

	/**
	 * Uses a 12-hour clock with seconds and an AM/PM marker.
	 */
	public static final SimpleDateFormat shortMilTimeFormat = new SimpleDateFormat("hh:mm:ss a");
	
	public static final SimpleDateFormat baseDateTimeFormat =
			new SimpleDateFormat(PreferenceUtil.isKm()?
			"HH:mm d/M/yyyy":
			"hh:mm a M/d/yyyy");
	
	/**
	 * A date with no time, used by getFileTimeStamp.
	 */
	public static final SimpleDateFormat fileTimeStamp = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Length of each swipe animation, in milliseconds.
	 */
	private long duration_time = 500;
	private String titlePrefix = "";

	/**
	 * Each button handler sets this before calling the listener, so the listener can call
	 * isCanceled() to tell which button was pressed.
	 */
	private boolean isCanceled=false;
	
	/**
	 * current and next are exclusive bounds from neighbouring entries: the picked time is kept at
	 * least one minute after current and at least one minute before next. A null value means no
	 * bound on that side.
	 */
	public LogEntry current;
	public LogEntry next;
	
	/**
	 * When true, a time past the maximum is pulled back only if the maximum's reason is "Can't set
	 * to future". Otherwise a start time may exceed that maximum.
	 */
	public boolean forStart;
	private float lastX;
	
	/**
	 * An optional label that OK fills with "Start: " and the long date.
	 */
	TextView textTime=null;
	WLIBaseLogActivity.MinMaxTime _minMaxTime;
	public static final int TAB_DATE = 0;
	public static final int TAB_TIME = 1;
	private View layoutMessage;
	private TextView tvMessage;
	TabHost tabHost;
	OnButtonClickListener listener;

	public static interface OnButtonClickListener {
		public void OnClick(BoundDateTimePickerDialog dialog);
	}

	// UI Components
	private DatePicker dpReminder;
	private TimePicker tpReminder;
	private LinearLayout lndatepicker;
	private LinearLayout lntimepicker;
	/**
	 * _c holds the working value that both change handlers edit. _cMin and _cMax are copied from
	 * MinMaxTime, and a null bound skips its check.
	 */
	private Calendar _c;
	private Calendar _cMin;
	private Calendar _cMax;

	// Constructor
	public BoundDateTimePickerDialog(Context ctx) {
		this(ctx, TAB_DATE);
		
	}

	// Constructor
	public BoundDateTimePickerDialog(Context ctx, int tab) {
		super(ctx);

		// The message area stays hidden until onTimeChanged has to correct a value.
		View view = getLayoutInflater()
				.inflate(R.layout.reminder_picker, null);
		layoutMessage = view.findViewById(R.id.layoutMessage);
		tvMessage = (TextView) view.findViewById(R.id.tvMessage);
		layoutMessage.setVisibility(View.GONE);
		
		 tabHost=(TabHost) view.findViewById(R.id.tabhost);
		  // setup() is needed before addTab when a TabHost is found by id. Tab 0 is the date
		  // picker and tab 1 the time picker, matching TAB_DATE and TAB_TIME.
		  tabHost.setup();

		  TabHost.TabSpec spec1=tabHost.newTabSpec("tag1");
		  
		  spec1.setContent(R.id.datepicker);
		  spec1.setIndicator("Date");

		  tabHost.addTab(spec1);

		  TabHost.TabSpec spec3=tabHost.newTabSpec("tag2");
		  spec3.setContent(R.id.timepicker);
		  spec3.setIndicator("Time");

		  tabHost.addTab(spec3);
		  
		  tabHost.setCurrentTab(tab);
		  
		this.setView(view);
		
		// OK builds its label from the pickers through getCalendar(), not from _c.
		this.setButton(AlertDialog.BUTTON_POSITIVE,
			"OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (textTime != null) {
						String dateString = getLongDateString(getCalendar());
						textTime.setText("Start: " + dateString);
					}
					isCanceled=false;
					if (listener!=null) listener.OnClick(BoundDateTimePickerDialog.this);
				}
			}
		);
		
		this.setButton(AlertDialog.BUTTON_NEGATIVE,
				"Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isCanceled=true;
						if (listener!=null) listener.OnClick(BoundDateTimePickerDialog.this);
					}
				}
			);
		// Touching outside the dialog does not dismiss it, so it closes only through a button or
		// the back key.
		this.setCanceledOnTouchOutside(false);

		// Instantiate: datetime picker
		dpReminder = (DatePicker) view.findViewById(R.id.dpReminder);
		tpReminder = (TimePicker) view.findViewById(R.id.tpReminder);
		tpReminder.setIs24HourView(false);
		
		lndatepicker=(LinearLayout) view.findViewById(R.id.datepicker);
		lntimepicker=(LinearLayout) view.findViewById(R.id.timepicker);
		
		// This is only a placeholder value until setDateTime overwrites it.
		_c = Calendar.getInstance(PreferenceUtil.getTimeZone());

	}
	
	
	/**
	 * Each call resets the zone on the shared formatter first, so a changed time-zone preference
	 * is used at format time.
	 */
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
	 * Uses the same formatter as getBaseDateString, so both return the same text.
	 */
	public static String getBaseDateTimeString(Calendar c) {
		baseDateTimeFormat.setTimeZone(PreferenceUtil.getTimeZone());
		return baseDateTimeFormat.format(c.getTime());

	}

	public static String getShortMilTimeFormat(Calendar c) {
		shortMilTimeFormat.setTimeZone(PreferenceUtil.getTimeZone());
		return shortMilTimeFormat.format(c.getTime());
	}
	
	public static String getShortDateString(long cInMilliSec) {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.setTimeInMillis(cInMilliSec);
		return getShortDateString(c);
	}
	
	public static String getCurrentShortDateString() {
		return getShortDateString(Calendar.getInstance(PreferenceUtil.getTimeZone()));
	}
	
	public static String getCurrentShortMilTime() {
		return getShortMilTimeFormat(Calendar.getInstance(PreferenceUtil.getTimeZone()));
	}

	public static String getFileTimeStamp() {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		fileTimeStamp.setTimeZone(PreferenceUtil.getTimeZone());
		return fileTimeStamp.format(c.getTime());

	}

	/**
	 * The TextView argument is ignored.
	 */
	public static String getLongDateString(Calendar c, TextView textTime) {
		return getLongDateString(c);
	}

	/**
	 * Starts from the date that Helper derives from the date picker, then overwrites the hour and
	 * minute with the time picker's values. Any other fields keep what that date carries.
	 */
	public Date getDate() {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.setTime(Helper.getDateFromDatePicket(dpReminder));
		c.set(Calendar.HOUR_OF_DAY, tpReminder.getCurrentHour());
		c.set(Calendar.MINUTE, tpReminder.getCurrentMinute());
		return c.getTime();
	}

	public Calendar getCalendar() {
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
		c.setTime(Helper.getDateFromDatePicket(dpReminder));
		c.set(Calendar.HOUR_OF_DAY, tpReminder.getCurrentHour());
		c.set(Calendar.MINUTE, tpReminder.getCurrentMinute());
		return c;
	}

	/**
	 * minMaxTime must be non-null because its fields are read at once. The time of cal is copied
	 * into _c, so later edits do not touch the caller's calendar.
	 */
	public void setDateTime(Calendar cal, WLIBaseLogActivity.MinMaxTime minMaxTime, String titlePrefix, TextView textTime) {
		_minMaxTime=minMaxTime;
		this._cMin=minMaxTime.cMin;
		this._cMax=minMaxTime.cMax;
		this._c.setTime(cal.getTime());
		this.titlePrefix = titlePrefix;
		this.textTime=textTime;

		// Initialize
		this.dpReminder.init(_c.get(Calendar.YEAR), _c.get(Calendar.MONTH), _c.get(Calendar.DAY_OF_MONTH), this);
		// A failure here, such as a null cMin, is logged and the picker keeps its previous limit.
		try {
			this.dpReminder.setMinDate(minMaxTime.cMin.getTime().getTime());
		} catch (Exception e) {Logger.e(null, "BoundDateTimePickerDialog", "setMinDate exception", e);}
		try {
			this.dpReminder.setMaxDate(minMaxTime.cMax.getTime().getTime());
		} catch (Exception e) {Logger.e(null, "BoundDateTimePickerDialog", "setMaxDate exception", e);}
		// The hour and minute are set before the listener is registered, so seeding the picker
		// does not run onTimeChanged the first time.
		tpReminder.setCurrentHour(this._c.get(Calendar.HOUR_OF_DAY));
		tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
		tpReminder.setIs24HourView(false);
		tpReminder.setOnTimeChangedListener(this);

		String title = getLongDateString(_c, textTime);

		setTitle(this.titlePrefix + " " + title);
	}

	/**
	 * The checks run in a fixed order: maximum, then minimum (only if the maximum was not
	 * exceeded), then current, then next. A later step can undo an earlier one: with current at
	 * 10:00 and next at 10:01, _c becomes 10:01 and then 10:00. No message is shown here.
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only year, month and day change, so _c keeps its time of day.
		_c.set(year, monthOfYear, dayOfMonth);
		if (_cMax != null && _c.getTime().after(_cMax.getTime())) {
			if (!forStart) {
				_c.setTime(this._cMax.getTime());
				this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
				this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
			} else {
				if (_minMaxTime.maxReason.equals("Can't set to future")) {
					_c.setTime(this._cMax.getTime());
					this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
					this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
				}
			}
		} else if (_cMin != null && _c.getTime().before(_cMin.getTime())) {
			_c.setTime(this._cMin.getTime());
			this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
			this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
		}
		//update based on current
		if (current != null) {
			if (_c.getTime().getTime() <= current.getTime()) {
				// Adds 60000 ms, one minute: with current at 08:30, a pick of 08:15 becomes 08:31.
				_c.setTimeInMillis(current.getTime()+60000);
				this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
				this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
			}
		}
		if (next != null) {
			if (_c.getTime().getTime() >= next.getTime()) {
				_c.setTimeInMillis(next.getTime()-60000);
				this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
				this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
			}
		}
		
		// Pushes the corrected date back so the picker shows the clamped value.
		this.dpReminder.updateDate(_c.get(Calendar.YEAR), _c.get(Calendar.MONTH), _c.get(Calendar.DAY_OF_MONTH));
		String title = getLongDateString(_c, textTime);
		setTitle(this.titlePrefix + " " + title);
	}

	/**
	 * The date of _c is kept and only the hour and minute change. The minimum check is not tied to
	 * the maximum check by else, so if both apply the minimum wins. The steps then continue with
	 * current and next, as in onDateChanged.
	 */
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		_c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		_c.set(Calendar.MINUTE, minute);

		boolean maxAdjusted = false;
		boolean minAdjusted = false;
		boolean interPrevious = false;
		boolean interNext = false;
		if (_cMax != null && _c.getTime().after(_cMax.getTime())) {
			if (!forStart) {
				maxAdjusted = true;
				_c.setTime(this._cMax.getTime());
				this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
				this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
			} else {
				if (_minMaxTime.maxReason.equals("Can't set to future")) {
					maxAdjusted=true;
					_c.setTime(this._cMax.getTime());
					this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
					this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
				}
			}
		} 
		if (_cMin != null && _c.getTime().before(_cMin.getTime())) {
			minAdjusted=true;
			_c.setTime(this._cMin.getTime());
			this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
			this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
		}
		
		if (current != null) {
			if (_c.getTime().getTime() <= current.getTime()) {			
				interPrevious = true;
				_c.setTimeInMillis(current.getTime()+60000);
				this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
				this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
			}
		}

		if (next != null) {
			if (_c.getTime().getTime() >= next.getTime()) {	
				interNext = true;
										
				_c.setTimeInMillis(next.getTime()-60000);
				this.tpReminder.setCurrentMinute(_c.get(Calendar.MINUTE));
				this.tpReminder.setCurrentHour(_c.get(Calendar.HOUR_OF_DAY));
			}
		}
					
		String title = getLongDateString(_c, textTime);

		this.dpReminder.updateDate(_c.get(Calendar.YEAR), _c.get(Calendar.MONTH), _c.get(Calendar.DAY_OF_MONTH));
		// Only one reason is shown, in this priority: minimum, maximum, previous entry, next
		// entry. When nothing was corrected, the message is hidden again.
		if (minAdjusted) {
			layoutMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(_minMaxTime.minReason);
		}
		else if (maxAdjusted) {
			layoutMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(_minMaxTime.maxReason);
		} else if (interPrevious) {
			layoutMessage.setVisibility(View.VISIBLE);
			tvMessage.setText("End Time cannot be before Start Time.");
		} else if (interNext) {
			layoutMessage.setVisibility(View.VISIBLE);
			tvMessage.setText("Start Time cannot be after End Time.");
		} else {
			layoutMessage.setVisibility(View.GONE);
		}
		setTitle(this.titlePrefix + " " + title);
	}

	
    /**
     * Implements a horizontal swipe by comparing the X position at ACTION_DOWN with the one at
     * ACTION_UP. Any difference counts, because there is no distance threshold. Left-to-right goes
     * to the previous tab and right-to-left to the next. The event is always passed on to super.
     */
    public boolean onTouchEvent(MotionEvent touchevent)
    {	
		int action = touchevent.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			lastX = touchevent.getX();
			break;
		}
		case MotionEvent.ACTION_UP: {
			float currentX = touchevent.getX();

			// Handling left to right swipe operation
			if (lastX < currentX) {
				switchTabs(false);
			}

			// Handling right to left swipe operation
			if (lastX > currentX) {
				switchTabs(true);	
			}
			break;
		}
		}
		return super.onTouchEvent(touchevent);
    }

    /**
     * The offsets are fractions of the parent width: +1.0 starts one full width to the right and
     * slides to 0.
     */
    public Animation inFromRightAnimation() {

	    Animation inFromRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
	    0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f);
	    inFromRight.setDuration(duration_time);
	    inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
	    }

	public Animation inFromLeftAnimation() {
	    Animation inFromLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
	    0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f);
	    inFromLeft.setDuration(duration_time);
	    inFromLeft.setInterpolator(new AccelerateInterpolator());
	    return inFromLeft;
	    }

	public Animation outToRightAnimation() {
	    Animation outtoRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
	    +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f);
	    outtoRight.setDuration(duration_time);
	    outtoRight.setInterpolator(new AccelerateInterpolator());
	    return outtoRight;
	    }

	public Animation outToLeftAnimation() {
	    Animation outtoLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
	    -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f);
	    outtoLeft.setDuration(duration_time);
	    outtoLeft.setInterpolator(new AccelerateInterpolator());
	    return outtoLeft;
	    }
	
	/**
	 * false moves back one tab unless the first is shown, and true moves forward unless the last
	 * is shown. Animations are attached only when the tab actually changes.
	 */
	public void switchTabs(boolean optional){
		if(optional==false){ //swipe right
			if(tabHost.getCurrentTab()!=0){
				tabHost.setCurrentTab(tabHost.getCurrentTab()-1);
				lndatepicker.setAnimation(inFromLeftAnimation());
				lntimepicker.setAnimation(outToRightAnimation());
				}
			}
		else if(optional==true){ //swipe left
			if(tabHost.getCurrentTab()!=tabHost.getTabWidget().getTabCount()-1){
				tabHost.setCurrentTab(tabHost.getCurrentTab()+1);
				lndatepicker.setAnimation(outToLeftAnimation());
				lntimepicker.setAnimation(inFromRightAnimation());
				}
			}
		}

	public boolean isCanceled() {
		return isCanceled;
	}


	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

}
