package prirotor.webmap.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A dataset with its root tile, read from bytes written here as the server writes them: a 12-byte
 * file header, then the root cluster (a 6-byte preamble, the class index of its records, the
 * records, the table of its subclusters), each block bit-packed as the server's IntEncoder and
 * TableCompressor pack it.
 */
public class TileReadTest {

	/** Writes one block as the server's IntEncoder writes it. */
	static final class Block {
		private final StringBuilder bits = new StringBuilder();

		/**
		 * Writes the low n bits, top bit first. A value of -1 gives n ones.
		 */
		Block bits(long value, int n) {
			for (int i = n - 1; i >= 0; i--) {
				bits.append((value >>> i & 1) == 0 ? '0' : '1');
			}
			return this;
		}

		/**
		 * An unsigned Exp-Golomb value as readUnsignedExp(k) reads it: below 2^k a 0 and k bits,
		 * else n ones, a 0 and the k+n-1 bits below the top bit of the value.
		 */
		Block exp(int value, int k) {
			int size = k;
			int ones = 0;
			// A value in [2^(k+n-1), 2^(k+n)) takes n ones. For example, exp(5, 2) gives "1", "0",
			// "01".
			while (value >= 1 << size + (ones > 0 ? 1 : 0)) {
				size = k + ones++;
			}
			return ones == 0 ? bits(0, 1).bits(value, k) : bits(-1, ones).bits(0, 1).bits(value, size);
		}

		/**
		 * A signed Exp-Golomb value as the readers read it: a 0 and k bits two's complement, or,
		 * where it takes k+n bits, n ones, a 0 and its k+n-1 low bits.
		 */
		Block signedExp(int value, int k) {
			int ones = 0;
			// A value fits with n ones once shifting by k+n-1 leaves only sign bits. For example,
			// signedExp(5, 2) gives "11", "0", "101".
			while (value >> k + ones - 1 != 0 && value >> k + ones - 1 != -1) {
				ones++;
			}
			return ones == 0 ? bits(0, 1).bits(value, k) : bits(-1, ones).bits(0, 1).bits(value, k + ones - 1);
		}

		/**
		 * A column as the server's TableCompressor writes it: the count (Exp-Golomb, k=8), the
		 * 7-bit header id, the width (Exp-Golomb, k=3), then the values: raw in width bits (id 2),
		 * or their differences as signed Exp-Golomb (id 0 with the delta bit 3).
		 */
		Block ints(boolean delta, int width, int... values) {
			// Header id 8 is id 0 with the delta bit 3 set.
			exp(values.length, 8).bits(delta ? 8 : 2, 7).exp(width, 3);
			for (int i = 0; i < values.length; i++) {
				if (delta) {
					// The first value is stored as its difference from 0.
					signedExp(values[i] - (i == 0 ? 0 : values[i - 1]), width);
				} else {
					bits(values[i], width);
				}
			}
			return this;
		}

		/** The start of a record, which InstanceData.readData skips. */
		Block record() {
			// This writes the two bits "00".
			return exp(0, 1);
		}

		/**
		 * 32-bit words filled from their top bit, stored little-endian but for the last, which
		 * is stored big-endian and only as far as the bytes reach.
		 */
		byte[] bytes() {
			// n counts only bytes holding bits. For example, 40 bits give n = 5: one little-endian
			// word, then the last word's top byte.
			int n = (bits.length() + 7) / 8;
			StringBuilder padded = new StringBuilder(bits);
			while (padded.length() % 32 != 0) {
				padded.append('0');
			}
			byte[] out = new byte[n];
			int words = padded.length() / 32;
			for (int w = 0; w < words; w++) {
				long word = Long.parseLong(padded.substring(32 * w, 32 * w + 32), 2);
				for (int b = 0; b < 4 && 4 * w + b < n; b++) {
					// Earlier words go low byte first. The last word goes high byte first, so a
					// short tail keeps its top bits.
					int shift = w < words - 1 ? 8 * b : 24 - 8 * b;
					out[4 * w + b] = (byte) (word >>> shift);
				}
			}
			return out;
		}
	}

	private static byte[] datasetFile(int magic) {
		byte[] strings = new Block().record()
				.ints(false, 8, 4, 10) // end of each string
				.ints(true, 3, "MainStreet".chars().toArray()).bytes();
		byte[] values = new Block().record().ints(true, 2, 5, 7, 10).bytes();
		// record types: strings, values, subclusters
		return datasetFile(magic, 0, new int[] { -15, -20, -19 }, strings, values);
	}

	/** A file with the given flags whose root has the records of the given types, then two children. */
	private static byte[] datasetFile(int magic, int flags, int[] types, byte[]... records) {
		byte[] children = new Block().record()
				.ints(false, 8, 2, 3) // level of each child
				.ints(false, 8, 0, 40).bytes(); // position of each child
		int[] sizes = new int[types.length];
		for (int i = 0; i < types.length; i++) {
			// Types without a given record take the children block's size, so the last type is the
			// subcluster table written last.
			sizes[i] = (i < records.length ? records[i] : children).length;
		}
		// Sizes are written raw in 16 bits, so each record must stay under 65536 bytes.
		byte[] index = new Block().record().ints(true, 2, types).ints(false, 16, sizes).bytes();

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// magic, flags, version, tile count
		file.writeBytes(new Block().bits(magic, 32).bits(flags, 32).bits(2, 16).bits(1, 16).bytes());
		// 48 bits make the 6-byte preamble, packed as a block of its own.
		file.writeBytes(new Block().bits(0, 16).bits(index.length, 16).bits(0, 16).bytes()); // index size
		file.writeBytes(index);
		for (byte[] record : records) {
			file.writeBytes(record);
		}
		file.writeBytes(children);
		return file.toByteArray();
	}

	private static GeoDataset load(byte[] file) {
		GeoDataset dataset = new GeoDataset("test", null, new ClusterCache(), false);
		// load reports failures in errorMessage rather than throwing.
		GeoDataset.load(dataset, new ByteStreamSource(file, file.length));
		return dataset;
	}

	@Test
	public void rootTileIsRead() {
		GeoDataset dataset = load(datasetFile(1702257010));

		assertEquals("", dataset.errorMessage);
		assertTrue(dataset.root instanceof MapTile);
		MapTile root = (MapTile) dataset.root;
		assertEquals("Main", root.getString(1));
		assertEquals("Street", root.getString(2));
		// the values were stored as differences
		assertArrayEquals(new int[] { 5, 7, 10 }, (int[]) root.findRecordByType((short) -20).values[0]);
		assertEquals(2, root.children.length);
		// Child 1 is the second entry: level 3, position 40.
		assertEquals(3, root.getHeaderFirst(1));
		assertEquals(40, root.getHeaderSecond(1));
	}

	@Test
	public void badFilesAreRefused() {
		GeoDataset dataset = load(datasetFile(0x12345678));
		assertEquals("Not a valid RAVE file!", dataset.errorMessage);
		assertNull(dataset.root);

		byte[] file = datasetFile(1702257010);
		// Dropping the last 2 bytes cuts the subcluster table short.
		byte[] cut = new byte[file.length - 2];
		System.arraycopy(file, 0, cut, 0, cut.length);
		assertEquals("StreamError", load(cut).errorMessage);
	}

	/**
	 * A dataset of a server database, opened through the test's server, as the applet opens it: the
	 * tiles asked for under its root are asked of the server. Its root is a tile node (flag bit 25)
	 * whose one class, SubtileInfo, is the table of its children's corners: slot, row of the max
	 * corner (the min corner is the row before), east, north.
	 */
	@Test(timeout = 20000)
	public void remoteDatasetAsksTheServerForItsTiles() throws Exception {
		byte[] classes = new Block().record().ints(false, 8, 11).ints(true, 3, "SubtileInfo".chars().toArray())
				.ints(false, 8, 0) // no parent class
				.ints(false, 8, 4).ints(false, 8, 1, 2, 3, 4).ints(true, 3, "abcd".chars().toArray()) // field names
				.ints(false, 8, -1, -1, -1, -1).ints(false, 8, 0, 0, 0, 0) // of type int, not arrays
				.ints(false, 8, 0).exp(0, 8).exp(0, 8).bytes(); // no enum strings
		byte[] corners = new Block().record().ints(false, 8, 1, 2).ints(false, 8, 2, 2)
				.ints(false, 8, 0, 10).ints(false, 8, 0, 10).bytes();
		byte[] file = datasetFile(1702257010, 1 << 25, new int[] { -24, 0, -19 }, classes, corners);
		List<String> requests = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (uri.contains("/DatabaseOpen?")) { // status, handle, entries, then no errors
				body.writeBytes("OK\nh1\n\n<EOM>\n".getBytes("ISO-8859-1"));
			} else if (uri.contains("/DatasetOpen?")) { // the root after its length, x and y
				// Only the low two bytes carry the length, so the file must stay under 65536
				// bytes.
				body.writeBytes(new byte[] { (byte) file.length, (byte) (file.length >> 8), 0, 0, 0, 0, 0, 0, 0, 0 });
				body.writeBytes(file);
			}
			exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
			exchange.getResponseBody().write(body.toByteArray());
			exchange.close();
		});
		server.start();
		ServiceHandle service = ServiceHandle.create("test");
		Database db = Database.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ server.getAddress().getPort() + "/prirotor/geodata/test", null, null, null, false, service);
		try {
			TileNode root = (TileNode) new DatasetOpener().openDataset(db, "roads").root;
			// the whole area down to level 0, as a layer drawing the dataset asks for it
			root.requestTiles(0, new int[] { -1 << 30, -1 << 30 }, new int[] { 1 << 30, 1 << 30 }, null);
			String asked = null;
			for (int i = 0; i < 100 && asked == null; i++, Thread.sleep(100)) {
				for (String request : requests) {
					asked = request.contains("/DatasetRead?") ? request : asked;
				}
			}
			assertNotNull(requests.toString(), asked);
			// h1 is the handle from the DatabaseOpen reply.
			assertTrue(asked, asked.contains("handle=h1&ds=roads&"));
		} finally {
			db.close();
			service.shutdown(true);
			server.stop(0);
		}
	}
}
