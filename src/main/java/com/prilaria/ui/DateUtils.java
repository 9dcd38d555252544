package com.prilaria.ui;

import android.content.Context;

import com.prilaria.crm.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers that show a date as today, yesterday or tomorrow when it falls on one of those
 * days.
 */
public final class DateUtils {

	/**
	 * Returns a convenience locale string for dates, ie, "today", "yesterday" and "tomorrow"
	 * instead of their formatted date equivalents. If the date matches none of these days
	 * then the date formatted with the given format will be returned.
	 * @param dateToFormat the {@link Date} to format
	 * @param dateFormatStringResourceId the resource int pertaining to the desired format style
	 * @param context the local {@link Context}
	 * @return the readable representation of the provide relative date
	 */
	public static final String GetFormattedOrRelativeDate(Date dateToFormat, int dateFormatStringResourceId,
			Context context) {
		// The pattern comes from a string resource and is parsed again on every call.
		// SimpleDateFormat uses the default locale.
		SimpleDateFormat df = new SimpleDateFormat(context.getString(dateFormatStringResourceId));
		return GetFormattedOrRelativeDate(dateToFormat, df, context, GetNowCalendar(), GetTomorrowCalendar(), 
				GetYesterdayCalendar());
	}
	
	/**
	 * Only YEAR and DAY_OF_YEAR are compared, so the time of day never matters. Today is tested
	 * first, then yesterday, then tomorrow; any other date uses formatter.
	 */
	public static final String GetFormattedOrRelativeDate(Date dateToFormat, 
			DateFormat formatter, Context context, Calendar nowCal, Calendar tomorrowCal, 
			Calendar yesterdayCal) {
		// dateCal uses the default time zone. The reference calendars must be in the same zone, or
		// the day comparisons can shift by one.
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(dateToFormat);
		return dateCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
				dateCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)
					? context.getString(R.string.today) : (dateCal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR) &&
					dateCal.get(Calendar.DAY_OF_YEAR) == yesterdayCal.get(Calendar.DAY_OF_YEAR)
						? context.getString(R.string.yesterday) : (dateCal.get(Calendar.YEAR) == tomorrowCal.get(Calendar.YEAR) &&
						dateCal.get(Calendar.DAY_OF_YEAR) == tomorrowCal.get(Calendar.DAY_OF_YEAR)
						? context.getString(R.string.tomorrow) : formatter.format(dateToFormat)));
	}
	
	private static final Calendar GetNowCalendar() {
		return Calendar.getInstance();
	}
	
	private static final Calendar GetYesterdayCalendar() {
		Calendar cal = Calendar.getInstance();
		// add carries across the year boundary, so Jan 1 minus one day gives Dec 31 of the
		// previous year, and the YEAR check still matches.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		return cal;
	}
	
	private static final Calendar GetTomorrowCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		return cal;
	}
}
