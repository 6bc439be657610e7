/*
 * Turns durations, dates, coordinates and engine-hour values into display strings. Most date and
 * time patterns are shared static formatters that are set to PreferenceUtil's time zone just
 * before each format, so a zone change takes effect on the next call. toDateTimeString is the
 * exception and uses the default zone.
 */
package com.calvirix.driverlog.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StringFormater 
{
	static DecimalFormat locationFormaster = new DecimalFormat("##.##");
	static DecimalFormat engFormaster = new DecimalFormat("####0.0");
	static DecimalFormat engAccumFormaster = new DecimalFormat("#0.0");
	static SimpleDateFormat dateOfficerFormater = new SimpleDateFormat("MMddyy");
	static SimpleDateFormat timeOfficerFormater = new SimpleDateFormat("HHmmss");
	static SimpleDateFormat lengthStringFormatter = new SimpleDateFormat("HH:mm:ss");
	static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
	
	
	/**
	 * Renders a duration in seconds as HH:mm:ss by adding it to today's midnight in the configured
	 * zone. Example: 3725 -> 01:02:05. Exactly 86400 would wrap to 00:00:00, hence the explicit
	 * "24:00:00". Longer values also wrap past midnight.
	 */
	public static String getLengthStringWhitSeccond(int length)
	{
		if(length == 60*60*24)
		{
			return "24:00:00";
		}
		
		
		Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		cal.add(Calendar.SECOND, length);
		lengthStringFormatter.setTimeZone(PreferenceUtil.getTimeZone());
		return lengthStringFormatter.format(cal.getTime());
	}
	
	/**
	 * Same as the seconds variant but HH:mm, so seconds are truncated. Example: 3725 -> 01:02.
	 */
	public static String getLengthString(int length)
	{
		if(length == 60*60*24)
		{
			return "24:00";
		}
		
		
		Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		cal.add(Calendar.SECOND, length);
		timeFormatter.setTimeZone(PreferenceUtil.getTimeZone());
		return timeFormatter.format(cal.getTime());
	}
	
	
	/**
	 * Formats the time in the configured zone.
	 */
	public static String getTimeString(Date date)
	{
		timeFormatter.setTimeZone(PreferenceUtil.getTimeZone());
		return timeFormatter.format(date);
	}
	
	public static String getFullTimeString(Date date)
	{
		SimpleDateFormat fullTimeFormatter = new SimpleDateFormat("HH:mm:ss SSS");;
		fullTimeFormatter.setTimeZone(PreferenceUtil.getTimeZone());
		return fullTimeFormatter.format(date);
	}
	
	public static String getDateString(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
		sdf.setTimeZone(PreferenceUtil.getTimeZone());
		return sdf.format(date);
	}
	
	/**
	 * Uses the same MMddyy formatter as getDateOfficerString.
	 */
	public static String getFilenameString(Date date)
	{
		
		dateOfficerFormater.setTimeZone(PreferenceUtil.getTimeZone());
		return dateOfficerFormater.format(date);
	}
	
	/**
	 * Formats epoch milliseconds as MMddyy in the configured zone. The Calendar only carries the
	 * instant to the formatter.
	 */
	public static String getDateOfficerString(long millisec)
	{
		Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
		cal.setTimeInMillis(millisec);
		dateOfficerFormater.setTimeZone(PreferenceUtil.getTimeZone());
		return dateOfficerFormater.format(cal.getTime());
	}
	
	public static String getTimeOfficerString(long millisec)
	{
		Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
		cal.setTimeInMillis(millisec);
		timeOfficerFormater.setTimeZone(PreferenceUtil.getTimeZone());
		return timeOfficerFormater.format(cal.getTime());
	}
	
	/**
	 * At most two decimals. Example: 45.12345 -> "45.12".
	 */
	public static String getLatLongFormat(double latLong)
	{
		return locationFormaster.format(latLong);
	}
	
	/**
	 * Input is seconds and output is hours with one decimal. Example: 5400 -> "1.5". Zero or
	 * negative input returns "0.0".
	 */
	public static String getEngHoures(double engHoures)
	{
		if(engHoures <=0)
		{
			return "0.0";
		}
		return engFormaster.format(engHoures/60/60);
	}
	
	public static String getAccumEngHoures(double engHoures) 
	{
		if(engHoures <=0)
		{
			return "0.0";
		}
		return engAccumFormaster.format(engHoures/60/60);
	}
	
	
	/**
	 * return a string in format "dd/MM/yyyy HH:mm:ss"
	 */
	public static String toDateTimeString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return sdf.format(date);
	}

	/**
	 * return a string in format "dd/MM/yyyy HH:mm:ss"
	 */
	public static String toDateTimeString(long time) {
		return toDateTimeString(new Date(time));
	}
}
