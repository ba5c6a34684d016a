/*
 * Time helpers built on java.util.Date and SimpleDateFormat.
 */
package com.eldevex.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil 
{
	private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	
	public static Date getLocalizedCurrentTime()
	{
		// A Date is epoch milliseconds with no zone; localization happens only when it is
		// formatted.
		return new Date();
	}
	
	/**
	 * Epoch milliseconds of a UTC time written as yyyy-MM-dd'T'HH:mm:ss.SSS, e.g.
	 * "1970-01-01T00:00:01.000" gives 1000.
	 */
	public static long getLocalizedTimeFromUTCString(String utc) throws ParseException
	{
		// A new formatter on each call, since SimpleDateFormat is not thread-safe; text that does
		// not match throws ParseException, and trailing text after a match is ignored.
		SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(utc).getTime();
	}
}
