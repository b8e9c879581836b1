/*
 * Holds one tracked user's state (id, type, address, byte count, first and latest access times and
 * the handles it touched) and renders it either as an HTML table row or as a log line built from a
 * one-letter-per-field pattern. addReadBytes and addDatabase update the state as requests arrive,
 * while the tracker reads latestAccessTime and timedOut and calls clearDatabases when it drops the
 * session. The static default-pattern methods render the same letters when no session exists,
 * using placeholders and the current time. compareTo orders sessions so the most recently active
 * comes first.
 */
package prirotor.server.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringEscapeUtils;

public final class UserSession implements Comparable {
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use below synchronizes on the shared instance.
	 */
	private final static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private final static SimpleDateFormat dayHourFormat = new SimpleDateFormat("ddHH");
	private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private final int userId;
	private final short type;
	private final String ipAddress;
	private int readBytes;
	private final long firstAccessTime;
	long latestAccessTime;
	/**
	 * databases records each handle seen; openDatabases keeps the ones added while loaded was
	 * false or nothing was open yet, and backs the A and H pattern letters.
	 */
	final StringList databases;
	private final StringList openDatabases;
	boolean timedOut = false;
	
	public UserSession(int userId, short type, String ipAddress) {
		this.userId = userId;
		this.type = type;
		this.ipAddress = ipAddress;
		this.readBytes = 0;
		this.firstAccessTime = System.currentTimeMillis();
		this.latestAccessTime = firstAccessTime;
		this.databases = new StringList();
		this.openDatabases = new StringList();
	}
	
	public final void addReadBytes(int readBytes) {
		this.readBytes += readBytes;
		latestAccessTime = System.currentTimeMillis();
	}
	
	/**
	 * Ignores a handle already recorded; otherwise records it and also lists it as open when
	 * loaded is false or nothing is open yet, so the first handle reaches openDatabases even when
	 * loaded is true.
	 */
	public final void addDatabase(String s, boolean loaded) {
		for (int i = 0; i < this.databases.size; i++) {
			if (this.databases.items[i] == s) {
				return;
			}
		}
		this.databases.add(s);
		if (!loaded || this.openDatabases.size == 0) {
			for (int i = 0; i < this.openDatabases.size; i++) {
				if (this.openDatabases.items[i] == s) { // == !
					return;
				}
			}
			this.openDatabases.add(s);
		}
	}
	
	/**
	 * Emits seven cells for a session with databases, matching the live-user table; a session with
	 * none gets an extra Timed out cell plus its open databases, matching the eight-column
	 * timed-out table.
	 */
	public final String formatRow(String urlTemplate) {
		final StringBuilder b = new StringBuilder();
		{
			b.append("<tr class=\"tablerow\"><td>");
			b.append(this.userId);
			b.append("</td><td>");
			b.append(this.type);
			b.append("</td><td>");
			final String ipHtml = StringEscapeUtils.escapeHtml4(this.ipAddress);
			// With a template, every literal $ip is replaced by the escaped address;
			// quoteReplacement stops a $ or backslash in the address from acting as a group
			// reference.
			if (!urlTemplate.equals("")) {
				urlTemplate = urlTemplate.replaceAll("\\$ip", Matcher.quoteReplacement(ipHtml));
				b.append("<a href=\"");
				b.append(urlTemplate);
				b.append("\">");
				b.append(ipHtml);
				b.append("</a>");
			} else {
				b.append(ipHtml);
			}
			b.append("</td><td>");
			b.append(this.readBytes);
			b.append("</td><td>");
			synchronized (dateTimeFormat) { b.append(dateTimeFormat.format(new Date(firstAccessTime))); }
			b.append("</td><td>");
			synchronized (dateTimeFormat) { b.append(dateTimeFormat.format(new Date(latestAccessTime))); }
			b.append("</td><td>");
			if (this.databases.size == 0) {
				if (this.timedOut) b.append("yes</td><td>");
				else b.append("no</td><td>");
				for (int i = 0; i < this.openDatabases.size; i++) {
					try {
						// Handles that fail to decode show as unknown rather than aborting the
						// whole row.
						b.append(StringEscapeUtils.escapeHtml4(VectorModuleUtils.decodeHandle(this.openDatabases.items[i])));
					} catch (ServletException e) {
						b.append("unknown");
					}
					b.append("<br>");
				}
			}
			for (int i = 0; i < this.databases.size; i++) {
				try {
					b.append(StringEscapeUtils.escapeHtml4(VectorModuleUtils.decodeHandle(this.databases.items[i])));
				} catch (ServletException e) {
					b.append("unknown");
				}
				b.append("<br>");
			}
			b.append("</td></tr>");
		}
		return b.toString();
	}
	
	public final void clearDatabases() {
		this.databases.ensureCapacity(0, false);
	}
	
	public final String formatLogLine(String logFormat, boolean gotRange, int code, String error) {
		return formatPattern(logFormat, gotRange, code, error, null, -1, null);
	}
	
	/**
	 * Walks the pattern one character at a time: known letters expand to fields, P expands to
	 * nothing and any other character is copied, so "T B" gives the latest-access time, a space,
	 * then the byte count. Uppercase D, S and T use the latest access time, lowercase d and t the
	 * first.
	 */
	public final String formatPattern(String logFormat, boolean gotRange, int code, String error, double[] bbox, int lod, String name) {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < logFormat.length(); i++) {
			final char format = logFormat.charAt(i);
			switch (format) {
				case 'A':
					for (int j = 0; j < this.openDatabases.size; j++) {
						if (j > 0) b.append(",");
						try {
							b.append(VectorModuleUtils.decodeHandle(this.openDatabases.items[j]));
						} catch (ServletException e) {
							b.append("unknown");
						}
					}
					break;
				case 'B':
					b.append(this.readBytes);
					break;
				case 'D':
					synchronized (dayFormat) { b.append(dayFormat.format(new Date(latestAccessTime))); }
					break;
				case 'E':
					// A null name appends the text null, as it always is from formatLogLine.
					b.append(name);
					break;
				case 'H':
					if (this.openDatabases.size > 0) {
						b.append(this.openDatabases.items[0]);
					}
					break;
				case 'I':
					// The error text is HTML-escaped even in log output.
					b.append(StringEscapeUtils.escapeHtml4(error));
					break;
				case 'L':
					b.append(lod);
					break;
				case 'N':
					b.append('\n');
					break;
				case 'O':
					b.append(this.timedOut ? "yes" : "no");
					break;
				case 'P':
					break;
				case 'R':
					// Timeout takes precedence: a timed-out session logs T, otherwise R with a
					// range and L without.
					b.append(this.timedOut ? "T" : (gotRange ? "R" : "L"));
					break;
				case 'S':
					synchronized (dayHourFormat) { b.append(dayHourFormat.format(new Date(latestAccessTime))); }
					break;
				case 'T':
					synchronized (timeFormat) { b.append(timeFormat.format(new Date(latestAccessTime))); }
					break;
				case 'U':
					b.append(code);
					break;
				case 'X':
					// Four bbox values separated by spaces; nothing when bbox is null.
					if (bbox != null) b.append(bbox[0]).append(" ").append(bbox[1]).append(" ").append(bbox[2]).append(" ").append(bbox[3]);
					break;
				case 'Y':
					b.append(this.type);
					break;
				case 'd':
					synchronized (dayFormat) { b.append(dayFormat.format(new Date(firstAccessTime))); }
					break;
				case 't':
					synchronized (timeFormat) { b.append(timeFormat.format(new Date(firstAccessTime))); }
					break;
				default:
					b.append(format);
					break;
			}
		}
		return b.toString();
	}
	
	public static String formatDefaultLine(String logFormat, String handle, boolean gotRange, int code, String error) {
		return formatDefaultPattern(logFormat, handle, false, code, error, null, -1, null);
	}
	
	/**
	 * Same letters without a session: A gives unknown, B and Y give -1, O gives no, H gives the
	 * passed handle, and all times use the current clock.
	 */
	public static String formatDefaultPattern(String logFormat, String handle, boolean gotRange, int code, String error, double[] bbox, int lod, String name) {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < logFormat.length(); i++) {
			final char format = logFormat.charAt(i);
			switch (format) {
				case 'A':
					b.append("unknown");
					break;
				case 'B':
					b.append(-1);
					break;
				case 'D':
					synchronized (dayFormat) { b.append(dayFormat.format(new Date())); }
					break;
				case 'E':
					b.append(name);
					break;
				case 'H':
					b.append(handle);
					break;
				case 'I':
					b.append(StringEscapeUtils.escapeHtml4(error));
					break;
				case 'L':
					b.append(lod);
					break;
				case 'N':
					b.append('\n');
					break;
				case 'O':
					b.append("no");
					break;
				case 'P':
					break;
				case 'R':
					b.append(gotRange ? "R" : "L");
					break;
				case 'S':
					synchronized (dayHourFormat) { b.append(dayHourFormat.format(new Date())); }
					break;
				case 'T':
					synchronized (timeFormat) { b.append(timeFormat.format(new Date())); }
					break;
				case 'U':
					b.append(code);
					break;
				case 'X':
					if (bbox != null) b.append(bbox[0]).append(" ").append(bbox[1]).append(" ").append(bbox[2]).append(" ").append(bbox[3]);
					break;
				case 'Y':
					b.append(-1);
					break;
				case 'd':
					synchronized (dayFormat) { b.append(dayFormat.format(new Date())); }
					break;
				case 't':
					synchronized (timeFormat) { b.append(timeFormat.format(new Date())); }
					break;
				default:
					b.append(format);
					break;
			}
		}
		return b.toString();
	}
	
	@Override
	public final int compareTo(Object o) {
		// diff is other minus this, so the more recent session compares as smaller and Arrays.sort
		// puts it first; e.g. this at 2000 and other at 1000 give -1000, returning -1.
		long diff = ((UserSession) o).latestAccessTime - this.latestAccessTime;
		if (diff < 0) {
			return -1;
		} else if (diff > 0) {
			return 1;
		} else {
			return 0;
		}
	}
}
