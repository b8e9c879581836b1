package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A field descriptor of a dBase (.dbf) file, and the parsing of the field values, which are
 * stored as text. A blank value parses to null.
 */
public final class DbfField {
	public String name;
	/** The dBase type letter: C, D, F, L or N. */
	public char type;
	public int length;
	public int decimalCount;

	/**
	 * Reads the next 32 byte field descriptor, or returns null at the 0x0D that ends the list.
	 */
	public static DbfField read(DataInputStream stream) throws IOException {
		final byte first = stream.readByte();
		if (first == 0x0d)
			return null;
		final byte[] descriptor = new byte[32];
		descriptor[0] = first;
		// readFully throws EOFException if the stream ends inside a descriptor.
		stream.readFully(descriptor, 1, 31);
		int nameLength = 0;
		// The name takes at most 11 bytes and ends at the first NUL when shorter.
		while (nameLength < 11 && descriptor[nameLength] != 0)
			nameLength++;
		final DbfField field = new DbfField();
		// ISO-8859-1 maps every byte to one char, so no byte value is rejected.
		field.name = new String(descriptor, 0, nameLength, StandardCharsets.ISO_8859_1).trim();
		field.type = (char) (descriptor[11] & 0xff);
		// Masking with 0xff keeps length and decimal count in 0-255 instead of negative.
		field.length = descriptor[16] & 0xff;
		field.decimalCount = descriptor[17] & 0xff;
		return field;
	}

	private static String text(byte[] bytes) {
		final String text = new String(bytes, StandardCharsets.ISO_8859_1).trim();
		// A number too wide for its field is written as asterisks.
		return text.isEmpty() || text.replace("*", "").isEmpty() ? null : text;
	}

	/** A date YYYYMMDD as an ISO date string. */
	public static String parseDate(byte[] bytes) {
		final String text = text(bytes);
		if (text == null)
			return null;
		try {
			// An invalid date, such as month 13, gives null instead of an exception.
			return LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE).toString();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	public static Float parseFloat(byte[] bytes) {
		final String text = text(bytes);
		// Text that is not a number makes Float.valueOf throw NumberFormatException; only blank
		// text gives null.
		return text == null ? null : Float.valueOf(text);
	}

	/** T, t, Y or y is true, F, f, N or n false, anything else (such as '?') null. */
	public static Boolean parseLogical(byte[] bytes) {
		final String text = text(bytes);
		if (text == null)
			return null;
		// Only the first character counts; text is never empty here.
		switch (text.charAt(0)) {
		case 'T':
		case 't':
		case 'Y':
		case 'y':
			return Boolean.TRUE;
		case 'F':
		case 'f':
		case 'N':
		case 'n':
			return Boolean.FALSE;
		default:
			return null;
		}
	}

	public static Short parseSmallNumber(byte[] bytes) {
		final String text = text(bytes);
		// Values outside -32768 to 32767, or with a fraction such as "1.0", make Short.valueOf
		// throw NumberFormatException.
		return text == null ? null : Short.valueOf(text);
	}

	public static Integer parseIntNumber(byte[] bytes) {
		final String text = text(bytes);
		return text == null ? null : Integer.valueOf(text);
	}

	public static Long parseLongNumber(byte[] bytes) {
		final String text = text(bytes);
		return text == null ? null : Long.valueOf(text);
	}

	public static Double parseDecimalNumber(byte[] bytes) {
		final String text = text(bytes);
		return text == null ? null : Double.valueOf(text);
	}
}
