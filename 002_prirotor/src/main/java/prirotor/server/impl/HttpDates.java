/*
 * Formats epoch milliseconds as a compact UTC stamp made of year, month, day, 'T', hours, minutes
 * and 'Z', with no separators and no seconds. It also parses stamps of that shape back into a
 * Date, accepting both the basic form and the form with '-' and ':' separators, plus optional
 * seconds and a fraction. Formatting and parsing each use a fresh UTC calendar. The far-future
 * instant, at the start of year 9999, comes from one shared calendar that callers lock before use.
 */
package prirotor.server.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class HttpDates {
	/**
	 * Splitting on 'T' or 'Z' puts the date part first and the time part second. A trailing 'Z'
	 * adds no third element because String.split drops trailing empty strings.
	 */
	private static final Pattern datePattern = Pattern.compile("[TZ]");
	private static final DateFormat httpDateFormat = new SimpleDateFormat("EEEE, yyyy-MM-dd HH:mm:ss z", Locale.US);
	/**
	 * Shared mutable state: only farFutureDate uses it, and it holds the lock on it while setting
	 * and reading.
	 */
	private static final Calendar utcCalendar;

	static {
		httpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		utcCalendar = newUtcCalendar();
	}

	private static GregorianCalendar newUtcCalendar() {
		return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Reads each field from a UTC calendar, range-checks it with ServerUtils.checkArgument and
	 * then appends the fields as zero-padded digits. Month 3, day 4, hour 5 and minute 6 come out
	 * as "03", "04", "05" and "06".
	 */
	public static String formatHttpDate(long millisecondsSinceEpoch) {
		Calendar calendar = newUtcCalendar();
		calendar.setTimeInMillis(millisecondsSinceEpoch);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to get the range 1 to 12.
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);

		// Validate.

		boolean valid = true;

		valid = month > 0 && month <= 12;
		ServerUtils.checkArgument(valid, "Illegal range for month.");

		valid = true;

		if (date > 0) {
			int maxDate = 0;

			if (month == 9 || month == 4 || month == 6 || month == 11)
				maxDate = 30;
			else if (month == 2) {
				// Gregorian leap rule: a year divisible by 400 is leap, otherwise it must be
				// divisible by 4 and not by 100. So 2000 is leap and 1900 is not.
				boolean leap = ((year % 400 == 0) ? true : (year % 100 != 0) && (year % 4 == 0));
				maxDate = (leap) ? 29 : 28;
			}
			else
				maxDate = 31;

			if (date <= maxDate)
				valid = true;
			else
				valid = false;
		}
		else
			valid = false;

		ServerUtils.checkArgument(valid, "Illegal range for date.");

		valid = hours >= 0 && hours <= 23;
		ServerUtils.checkArgument(valid, "Illegal range for hours.");

		valid = minutes >= 0 && minutes <= 59;
		ServerUtils.checkArgument(valid, "Illegal range for date.");

		StringBuffer buffer = new StringBuffer();
		int paddedYear = year;

		// Years are padded to at least four digits and years above 9999 get a leading '+'. For
		// example, year 5 gives "0005" and year 12345 gives "+12345".
		if (paddedYear < 0) {
			buffer.append("-");
			paddedYear = -paddedYear;
		}
		else if (paddedYear > 9999)
			buffer.append("+");
		if (paddedYear < 1000)
			buffer.append("0");
		if (paddedYear < 100)
			buffer.append("0");
		if (paddedYear < 10)
			buffer.append("0");
		buffer.append(paddedYear);

		if (month < 10)
			buffer.append("0");
		buffer.append(month);

		if (date < 10)
			buffer.append("0");
		buffer.append(date);

		buffer.append('T');

		if (hours < 10)
			buffer.append("0");
		buffer.append(hours);

		if (minutes < 10)
			buffer.append("0");
		buffer.append(minutes);

		buffer.append("Z");

		return buffer.toString();
	}

	/**
	 * The date part is read by fixed positions. Eight characters are taken as YYYYMMDD and
	 * anything else as YYYY-MM-DD with the separators skipped. Input with neither 'T' nor 'Z'
	 * splits into one part, so reading dateParts[1] throws ArrayIndexOutOfBoundsException.
	 */
	public static Date parseHttpDate(String httpDate) {
		String[] dateParts = datePattern.split(httpDate);
		String date = dateParts[0];
		String time = dateParts[1];
		String year;
		String month;
		String day;
		int yearValue;
		int monthValue;
		int dateValue;
		GregorianCalendar calendar = newUtcCalendar();
		// clear() zeroes every field, so parts missing from the input, such as seconds or
		// milliseconds, stay zero instead of taking the current time's values.
		calendar.clear();
		if (date.length() == 8) {
			// Fixed date format YYYYMMDD
			year = date.substring(0, 4);
			month = date.substring(4, 6);
			day = date.substring(6);
		}
		else {
			// Extended date format YYYY-MM-DD
			year = date.substring(0, 4);
			month = date.substring(5, 7);
			day = date.substring(8);
		}
		yearValue = Integer.parseInt(year);
		// Subtract 1 because Calendar months are zero-based.
		monthValue = Integer.parseInt(month) - 1;
		dateValue = Integer.parseInt(day);
		calendar.set(Calendar.YEAR, yearValue);
		calendar.set(Calendar.MONTH, monthValue);
		calendar.set(Calendar.DATE, dateValue);
		// Without ':' the time is cut by position: two digits of hours, two of minutes, then the
		// rest as seconds. Shorter input stops early, so "0506" sets hour 5 and minute 6 only.
		if (time.indexOf(':') == -1) {
			// No separators so basic format, so HHMMSS
			setHour(time.substring(0, 2), calendar);
			if (time.length() > 2)
				setMinute(time.substring(2, 4), calendar);
			if (time.length() > 4)
				setSecondAndMillis(time.substring(4), calendar);
		}
		else {
			// Has separator so extended format HH:MM:SS
			String[] timeParts = Strings.split(time, ':');
			setHour(timeParts[0], calendar);
			if (timeParts.length > 1)
				setMinute(timeParts[1], calendar);
			if (timeParts.length > 2)
				setSecondAndMillis(timeParts[2], calendar);
		}
		return calendar.getTime();
	}

	private static void setHour(String hour, GregorianCalendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
	}

	private static void setMinute(String minute, GregorianCalendar calendar) {
		calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
	}

	/**
	 * A '.' or ',' marks a fraction. The seconds are then the first two characters and the
	 * milliseconds are everything from index 3, read as an integer. For example, "07.250" gives 7
	 * seconds and 250 milliseconds.
	 */
	private static void setSecondAndMillis(String seconds, GregorianCalendar calendar) {
		int secondEnd = seconds.indexOf('.');
		if (secondEnd == -1)
			secondEnd = seconds.indexOf(',');
		int milli = 0;
		if (secondEnd != -1) {
			milli = Integer.parseInt(seconds.substring(3));
			seconds = seconds.substring(0, 2);
		}
		calendar.set(Calendar.MILLISECOND, milli);
		calendar.set(Calendar.SECOND, Integer.parseInt(seconds));
	}

	/**
	 * Clears the shared calendar and sets only the year, which yields the first instant of year
	 * 9999 in UTC. The lock stops concurrent callers from seeing each other's partly set fields.
	 */
	public static Date farFutureDate() {
		// Initialize and set Year to Far Future
		synchronized (utcCalendar) {
			utcCalendar.clear();
			utcCalendar.set(Calendar.YEAR, 9999);
			return utcCalendar.getTime();
		}
	}

	/**
	 * True for any date at or after that instant, including the instant itself.
	 */
	public static boolean isFarFuture(Date date) {
		return (date.compareTo(farFutureDate()) >= 0) ? true : false;
	}
}
