package prirotor.webmap.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * A byte stream read as chars, one char for each byte, as read() hands them.
 */
public class InputStreamCharReaderTest {

	@Test
	public void eachByteReadBecomesOneChar() throws Exception {
		// "Bär" in ISO-8859-1, then "ü" as two UTF-8 bytes, into a buffer longer than the stream
		byte[] bytes = { 'B', (byte) 0xe4, 'r', (byte) 0xc3, (byte) 0xbc };
		char[] buffer = "..........".toCharArray();
		InputStreamCharReader reader = new InputStreamCharReader(new ByteArrayInputStream(bytes));

		assertEquals(5, reader.read(buffer, 2, 8));
		assertEquals("..B\u00e4r\u00c3\u00bc...", new String(buffer));
		assertEquals(-1, reader.read(buffer, 0, 4));
	}
}
