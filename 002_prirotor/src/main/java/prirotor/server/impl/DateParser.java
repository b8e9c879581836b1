/*
 * Parses date strings in three layouts ("yy-MM-dd", "yyMMdd" and "yyyyMMdd") using shared static
 * SimpleDateFormat instances. SimpleDateFormat keeps mutable parse state, so each parse locks on
 * its own formatter instance. parseDate always tries the dashed layout first and falls back to
 * another layout by string length.
 */
package prirotor.server.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateParser {
	private static final SimpleDateFormat shortDateFormat;
	private static final SimpleDateFormat compactDateFormat;
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMdd");
	static private final SimpleDateFormat isoYearFormat = new SimpleDateFormat("yyyy");

	static {
		shortDateFormat = new SimpleDateFormat("yy-MM-dd");
		// GregorianCalendar(2000, 0, 0) rolls day 0 back to 31 December 1999, so two-digit years
		// resolve into the hundred years from that day; "97" becomes 2097, not 1997.
		shortDateFormat.set2DigitYearStart(new GregorianCalendar(2000, 0, 0).getTime());
		compactDateFormat = new SimpleDateFormat("yyMMdd");
		compactDateFormat.set2DigitYearStart(new GregorianCalendar(2000, 0, 0).getTime());
	}

	private static Date parseDashedDate(String value) throws ParseException {
		synchronized (shortDateFormat) {
			return shortDateFormat.parse(value);
		}
	}

	private static Date parseCompactDate(String value) throws ParseException {
		synchronized (compactDateFormat) {
			return compactDateFormat.parse(value);
		}
	}

	private static Date parseIsoDate(String value) throws ParseException {
		synchronized (isoDateFormat) {
			return isoDateFormat.parse(value);
		}
	}

	public static Date parseDate(String value) throws ParseException {
		try {
			return parseDashedDate(value); // "yy-MM-dd"
		} catch (ParseException ex) {
			// Only reached after the dashed parse failed: length 6 selects the compact layout,
			// length 8 the four-digit-year layout, and any other length throws with error offset
			// 0.
			if (value.length() == 6) return parseCompactDate(value); // eg. 971225
			else if (value.length() == 8) return parseIsoDate(value); // eg. 19971225
			else throw new ParseException("Invalid date format for " + value, 0);
		}
	}
}
