package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * A comparator that sorts log file names by known prefix and then by number.
 * Other names come after the known ones, in alphabetical order.
 */
public final class LogFileComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		// Raw Comparator, so a non-String argument throws ClassCastException.
		final String u = (String)o1;
		final String v = (String)o2;
		if(u == null || v == null)
			throw new IllegalArgumentException("File names may not be null.");
		if(u.isEmpty() || v.isEmpty())
			throw new IllegalArgumentException("File names may not be empty.");
		LogFileName p1 = parseName(u);
		LogFileName p2 = parseName(v);
		if(p1 != null) {
			if(p2 != null) {
				String s1 = p1.name;
				String s2 = p2.name;
				int i1 = knownPrefixes.indexOf(s1);
				int i2 = knownPrefixes.indexOf(s2);
				// Both indexes are at least zero here, because parseName only accepts known
				// prefixes; "main" sorts before "external".
				int dif = i1 - i2;
				if(dif == 0) {
					// Same prefix. Sort by index.
					return p1.index - p2.index;
				} else {
					// Different prefixes. Sort by the order of the known prefixes.
					return dif;
				}
			} else {
				// Only p1 is a known log file name. Known names come first.
				return -1;
			}
		} else {
			if(p2 != null) {
				// Only p2 is a known log file name. Known names come first.
				return 1;
			} else {
				// Neither file is a known log file name. Compare alphabetically.
				return u.compareTo(v);
			}
		}
	}

	private static final ImmutableList<String> knownPrefixes = ImmutableList.of("main", "external");

	/**
	 * Accepts "prefix.log" as index 0 and "prefix.log.N" for N >= 0, for example "external.log.3"
	 * gives ("external", 3); anything else returns null.
	 */
	private static LogFileName parseName(String s) {
		// StringUtils.split drops empty tokens, so "main..log" is parsed like "main.log".
		String[] comp = StringUtils.split(s, ".");
		if(comp.length < 2 || comp.length > 3) {
			return null;
		}
		String logLevel = comp[0];
		if(!knownPrefixes.contains(logLevel)) {
			return null;
		}
		if(!comp[1].equals("log")) {
			return null;
		}
		if(comp.length == 2) {
			return new LogFileName(comp[0], 0);
		} else {
			try {
				int number = Integer.parseInt(comp[2]);
				if(number < 0)
					return null;
				return new LogFileName(comp[0], number);
			} catch(NumberFormatException e) {
				return null;
			}
		}
	}

	static final class LogFileName {
		final String name;
		final int index;

		public LogFileName(String name, int index) {
			this.name = name;
			this.index = index;
		}
	}
}
