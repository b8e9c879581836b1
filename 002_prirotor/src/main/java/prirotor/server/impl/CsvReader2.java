/*
 * Reads tab-separated text into per-column lists of strings, unescaping each field. readRows may
 * be called repeatedly on one stream: the first call consumes the header line and creates one list
 * per header name, and later calls append further rows to the same lists.
 */
package prirotor.server.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Tab-delimited reader. All data is read into string columns. The first line
 * read is taken as the header.
 */
public final class CsvReader2 {

	private String delimiter = "\t";

	public ArrayList<String>[] columns;

	private String[] header;

	private String[] rawChars = { "\\", "\t", "\n" };

	/**
	 * Paired by index with rawChars: backslash-backslash decodes to one backslash, backslash-f to
	 * a tab and backslash-r to a newline.
	 */
	private String[] escapeCodes = { "\\\\", "\\f", "\\r" };

	public final void readRows(BufferedReader stream, int maxRows)
			throws IOException, DxfParseException {

		if (header == null) {
			String line;
			if ((line = stream.readLine()) == null) {
				throw new DxfParseException("No header line in CSV");
			}
			header = splitLine(line);
			if (columns == null) {
				columns = new ArrayList[header.length];
				for (int i1 = 0; i1 < header.length; i1++) {
					columns[i1] = new ArrayList<>();
				}
			}
		}
		int nRows = 0;
		String line;
		// A maxRows of -1 reads to the end of the stream; 0 reads no data rows, though the first
		// call still consumes the header.
		while ((maxRows == -1) || (nRows < maxRows)) {

			// none left?
			if ((line = stream.readLine()) == null) {
				break;
			}

			nRows++;

			String[] fields = splitLine(line);
			// A line with more or fewer fields than the header aborts the read; rows appended
			// before it stay in columns.
			if (fields.length != header.length) {
				throw new DxfParseException(
						"Number of fields in line (" + columns[0].size() + ") is not same as number of column names (" + header.length + ").");
			}

			for (int i = 0; i < columns.length; i++) {
				columns[i].add(fields[i]);
			}
		}
	}

	private String[] splitLine(String line) {
		// The limit of -1 keeps trailing empty fields, so "a" followed by a tab gives two fields,
		// not one.
		String[] fields = line.split(delimiter, -1);
		for (int i = 0; i < fields.length; i++) {
			// replaceEach makes a single pass, so a field holding backslash, backslash, f decodes
			// to a backslash followed by f, not to a tab.
			fields[i] = StringUtils.replaceEach(fields[i], escapeCodes, rawChars); // unescape
		}
		return fields;
	}
}
