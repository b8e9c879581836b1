package prirotor.server.impl;

import java.util.Vector;

/**
 * String utility methods.
 */
public final class Strings {

	// Binary and decimal unit prefixes up to the yotta scale. Only the
	// short binary prefixes are kept; formatBytes uses them.
	private static String[] binaryPrefixesShort;

	static {
		// Only binaryPrefixesShort survives this block; the other arrays are local and are
		// discarded.
		String[] binaryPrefixes = {"", "kibi", "mebi", "gibi", "tebi", "pebi", "exbi", "zebi", "yobi"};
		binaryPrefixesShort = new String[]{"", "Ki", "Mi", "Gi", "Ti", "Pi", "Ei", "Zi", "Yi"};
		String[] decimalPrefixes = {"", "kilo", "mega", "giga", "tera", "peta", "exa", "zetta", "yotta"};
		String[] decimalPrefixesShort = {"", "K", "M", "G", "T", "P", "E", "Z", "Y"};
	}

	/**
	 * Breaks up string str on character separator.  Returns empty
	 * strings between successive separators.  If separator does not
	 * appear inside str, then returns single element array containing
	 * whole string.  str must not be null.
	 */
	public static String[] split(String str, char separator) {
		ServerUtils.requireNonNull(str, "str");

		// count number of separators.
		final char sep = separator;
		final String s = str;
		int separatorCount = 0;
		for (int i = 0; i < str.length(); i++){
			if (s.charAt(i) == sep)
				separatorCount++;
		}

		// For example, "a,,b" with ',' gives three words: "a", "" and "b".
		String[] words = new String[Math.min(separatorCount+1, Integer.MAX_VALUE)];
		int oldIndex = 0;
		int i = 0;
		int index = s.indexOf(sep);
		while (index >= 0 && i < words.length-1){
			String word = s.substring(oldIndex, index);
			words[i++] = word;
			oldIndex = index+1;
			index = s.indexOf(sep, oldIndex);
		}

		// oh that funny last word.
		String word = s.substring(oldIndex);
		// The text after the last separator is always the final element, even when it is empty.
		words[words.length-1] = word;

		return words;
	}


	/**
	 * Breaks up string str on spaces; the separator argument is not
	 * used.  Does not return empty strings between successive spaces,
	 * trims the string before splitting.  If no space appears inside
	 * str, then returns single element array containing whole string.
	 * If str is null, a NPE is thrown.
	 * @see #split(String, char)
	 */
	public static String[] splitWords(String str, char separator) {

		int rm = 0;
		// A null str gets past this step, and the loop below then throws a NullPointerException.
		str = trimNullSafe(str);

		// Count the spaces.
		for (int i = 0; i < str.length(); i++){
			if (str.charAt(i) == ' '){
				// One count per run of spaces, because the inner loop skips the rest of the run.
				// After trimming, "a  b c" therefore gives 3 words.
				rm++;
			}
			while (i < str.length() && str.charAt(i) == ' ')
				i++;
		}
		String[] words = new String[rm+1];
		int oldIndex = 0;
		int i = 0;
		int index = str.indexOf(' ');
		while (index >= 0 && i < words.length-1){
			String word = str.substring(oldIndex, index);
			words[i++] = word;
			int j = index+1;
			// This cannot run off the end: the string is trimmed, so a run of spaces is always
			// followed by a non-space.
			while (str.charAt(j) == ' ')
				j++;
			oldIndex = j;
			index = str.indexOf(' ', oldIndex);
		}
		String word = str.substring(oldIndex);
		words[words.length-1] = word;
		return words;
	}


	/**
	 * Capitalizes the first letter of each word within the first count
	 * characters of str and makes the other letters lowercase. Words
	 * begin after a space, apostrophe, hyphen, period, slash or opening
	 * parenthesis. A letter followed by an apostrophe is not
	 * capitalized. The index argument is not used; reading always
	 * starts at the beginning of str.
	 */
	public static String capitalizeWords(String str, int index, int count) {
		// count must not exceed str.length(), or charAt throws.
		StringBuffer word = new StringBuffer(count);
		boolean nextIsUpper = true;
		for (int i = 0; i < count; i++){
			char c = str.charAt(i);
			// For example, "o'neil" with count 6 becomes "o'Neil": the letter before the
			// apostrophe is lowercased, and the letter after it is capitalized.
			if (i+1 < count  &&  str.charAt(i+1) == '\'')
				nextIsUpper = false;
			word.append(nextIsUpper ? Character.toUpperCase(c) : Character.toLowerCase(c));
			nextIsUpper = c == ' ' || c == '\'' || c == '-'  || c == '.'  || c == '/' || c == '('  ;
		}
		return new String(word);
	}


	/**
	 * Formats a byte count with the binary prefixes Ki, Mi, Gi, etc.
	 * Values below 1024 are given in plain bytes (B).
	 */
	public static String formatBytes(long bytes) {
		return formatUnits(bytes, binaryPrefixesShort, 1024, "B", "");
	}


	// Formats a number with the given prefixes, one prefix step per
	// division by base. multipleUnit is appended unless the value is
	// exactly one whole unit.
	private static String formatUnits(long value, String[] prefixes, long base, String singleUnit, String multipleUnit){
		// Math.abs of Long.MIN_VALUE is still negative, so the value is moved up by one first.
		while (value == Long.MIN_VALUE)
			value++;
		String sign = value < 0 ? "-" : "";
		long lvalue = Math.abs(value);
		double dvalue = lvalue;
		int level = 0;
		while (lvalue >= base){
			// level indexes prefixes, so base^level must fit in the array; with base 1024 and 9
			// prefixes a long can never overflow it.
			level++;
			lvalue /= base;
			dvalue /= base;
		}

		// For example, 1536 bytes gives level 1 and 1.50, printed as "1.50 KiB". 15360 bytes drops
		// one decimal and prints "15.0 KiB".
		int decimals = level == 0 ? 0 : 2; // About three significant figures.
		long digitsLeft = lvalue;
		while (digitsLeft >= 10 && decimals > 0){
			decimals--;
			digitsLeft /= 10;
		}

		String format = new StringBuilder("%.").append(Integer.toString(decimals)).append("f").toString();
		// String.format uses the default locale, so the decimal separator may be a comma.
		String digits = String.format(format, dvalue);
		String units = sign+digits+" "+prefixes[level]+singleUnit;

		// multipleUnit is left off only for an exact "1" with no decimals, which happens only when
		// level is 0.
		boolean verySmall =  (lvalue == 1 && decimals == 0);
		return !verySmall ? units+multipleUnit : units;
	}


	/**
	 * Checks whether str matches the pattern pat.  Wildcards (*)
	 * match any character sequence.  If pattern is null, returns true
	 * for all strings.
	 */
	public static boolean matchesWildcard(String str, String pat) {
		if (pat == null) return true;
		String[] terms = Strings.split(pat, '*');
		String rest = str;
		for (int i = 0; i < terms.length; i++){
			// Empty terms come from repeated or edge '*' characters and match anything.
			if (terms[i].length()==0) continue;
			int index = rest.indexOf(terms[i]);
			if (index == -1) return false;
			// Terms must appear in order without overlapping. For example, "a*b" checks for "a"
			// and then for "b" after it.
			rest = rest.substring(index+terms[i].length());
		}
		String start = terms[0];
		// The anchor checks below test the whole of str again, apart from the ordered scan above.
		if (!pat.startsWith("*") && start.length() > 0 && !str.startsWith(start))  return false;
		String end = terms[terms.length-1];
		if (!pat.endsWith("*") && end.length() > 0 && !str.endsWith(end)) return false;
		return true;
	}


	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}


	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}


	private static String trimNullSafe(String s) {
		return s == null ? null : s.trim();
	}


	public static String trimToNull(String s) {
		// Whitespace-only and empty input both return null.
		return isEmpty(s = trimNullSafe(s)) ? null : s;
	}


	public static String join(Vector vec, String glue) {
		ServerUtils.requireNonNull(vec, "parts");
		// Copy in.
		String[] array = new String[vec.size()];
		vec.copyInto(array);
		return join(array, glue);
	}


	public static String join(String[] array, String glue) {
		ServerUtils.requireNonNull(array, "parts");
		ServerUtils.requireNonNull(glue, "glue");
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < array.length; i++){
			if (i > 0)
				buf.append(glue);
			buf.append(array[i]);
		}
		return buf.toString();
	}


	/**
	 * Checks whether c is one of the ASCII letters a-z, ignoring case.
	 */
	public static boolean isAsciiLetter(char c) {
		final String asciiLetters = "abcdefghijklmnopqrstuvwxyz";
		return(asciiLetters.indexOf(Character.toLowerCase(c)) != -1);
	}


	/**
	 * Looks for a single character from findMe within in.
	 * @return The first index of a character within in.  -1 if none
	 * found.  -1 if either in or findMe is empty.
	 */
	public static int indexOfAny(String in, String findMe) {
		if (isEmpty(in) || isEmpty(findMe))
			return -1;
			
		for (int i = 0; i < in.length(); i++){
			if (findMe.indexOf(in.charAt(i)) != -1){
				return i;
			}
		}
		return -1;
	}
}
