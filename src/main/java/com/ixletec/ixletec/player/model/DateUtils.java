package com.ixletec.ixletec.player.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the item listing: the server writes them in UTC as ISO 8601, e.g.
 * "2026-01-02T03:04:05.000Z".
 */
public class DateUtils {

	/** Pattern for android.text.format.DateFormat.format, e.g. "02 Jan 2026, 03:04". */
	public static final String DATE_FORMAT = "dd MMM yyyy, kk:mm";

	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** Returns the date, or null when the text is not a server date. */
	public static Date parse(String text) {
		SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
