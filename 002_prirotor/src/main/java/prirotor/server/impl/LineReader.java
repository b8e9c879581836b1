package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStreamReader;

public final class LineReader {
	private final InputStreamReader reader;
	private char[] rbuff;
	private int readCount = 0;
	private boolean eof = false;

	public LineReader(InputStreamReader reader) {
		this.reader = reader;
	}

	/**
	 * Reads one char at a time and accepts "\n", "\r" or "\r\n" as line ends; returns null only
	 * after end of stream was seen.
	 */
	public final String readLine() throws IOException {
		if (eof)
			return null;

		String toReturn = new String();
		if (rbuff == null)
			rbuff = new char[1];
		// A count of 1 left by a lone "\r" marks a pending char that starts this line.
		if (readCount != 1)
			readCount = reader.read(rbuff, 0, 1);
		if (readCount == -1)
			eof = true;
		while (true) {
			if (rbuff[0] == '\r')
				break;

			if (rbuff[0] == '\n')
				break;

			if (readCount == -1)
				break;

			if (readCount == 1)
				toReturn += rbuff[0];

			readCount = reader.read(rbuff, 0, 1);
			if (readCount == -1)
				eof = true;
		}

		readCount = 0;

		// A lone "\r" followed by another char keeps that char pending for the next line.
		if (rbuff[0] == '\r') {
			readCount = reader.read(rbuff, 0, 1);
			if (readCount == -1) {
				eof = true;
			}
			if (rbuff[0] == '\n') {
				readCount = 0;
			}
		}

		return toReturn;
	}
}
