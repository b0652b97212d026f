package com.melsania.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads and writes OTA dates, such as 2024-01-31T14:05:00 or 2024-01-31.
 */
public class DateUtilities
{
	private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";

	/**
	 * Writes the date as an OTA date-time.
	 */
	public static String serializeDate(Date date)
	{
		return new SimpleDateFormat(DATE_TIME).format(date);
	}

	/**
	 * Writes the current time as an OTA date-time.
	 */
	public static String currentDate()
	{
		return serializeDate(new Date());
	}

	/**
	 * Reads an OTA date-time or date; null when the text is neither.
	 */
	public static Calendar parseOTADate(String text)
	{
		if(text == null)
			return null;
		try
		{
			SimpleDateFormat format = new SimpleDateFormat(text.indexOf('T') > 0 ? DATE_TIME : DATE);
			format.setLenient(false);
			Calendar cal = Calendar.getInstance();
			cal.setTime(format.parse(text.trim()));
			return cal;
		}
		catch(ParseException e)
		{
			return null;
		}
	}
}
