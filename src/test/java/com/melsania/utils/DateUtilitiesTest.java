package com.melsania.utils;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** OTA dates as the policy stores them. */
public class DateUtilitiesTest
{
	@Test
	public void dateTimeRoundTripsToTheSecond()
	{
		Date now = new Date();
		Calendar back = DateUtilities.parseOTADate(DateUtilities.serializeDate(now));
		assertEquals(now.getTime() / 1000, back.getTimeInMillis() / 1000);
	}

	@Test
	public void plainDateIsRead()
	{
		Calendar cal = DateUtilities.parseOTADate("2024-02-29");
		assertEquals(2024, cal.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, cal.get(Calendar.MONTH));
		assertEquals(29, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void invalidTextGivesNull()
	{
		assertNull(DateUtilities.parseOTADate("garbage"));
		assertNull(DateUtilities.parseOTADate("2023-02-29"));
		assertNull(DateUtilities.parseOTADate("2024-01-31T25:00:00"));
		assertNull(DateUtilities.parseOTADate(null));
	}
}
