/*
 * Reads back the LZ4-compressed array stream that ArrayWriter produces. The constructor checks the
 * leading magic number and reads the version. Callers then pull arrays one at a time, in the order
 * they were written, because the stream holds no names or offsets. Each int array is either
 * varint-delta decoded or read raw, depending on a marker in its header.
 */
package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jpountz.lz4.LZ4BlockInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

public final class ArrayReader implements AutoCloseable {

	private static final @NonNull Logger logger = LogManager.getLogger("com.mivalor.route.graph.ArrayLoader");

	final @NonNull DataInputStream input;
	private final int version;

	public ArrayReader(@NonNull final String baseName) throws IOException {
		this(new FileInputStream(baseName));
	}

	@SuppressWarnings("resource")
	private ArrayReader(@NonNull final InputStream inputStream) throws IOException {
		input = new DataInputStream(new LZ4BlockInputStream(inputStream));

		final int magic = input.readInt();
		// Rejects any input whose first int after decompression is not MAGIC_NUM.
		if (magic != ArrayWriter.MAGIC_NUM) throw new IOException("Not a table file");

		version = input.readInt();

		if (logger.isInfoEnabled()) logger.info("Graph version " + version);
	}

	@Override
	public void close() {
		try {
			input.close();
		} catch (final IOException e) {
			logger.error("Failed to close input stream.", e);
		}
	}

	public @NonNull int[] readIntArray() throws IOException {
		// read length
		final int length = input.readInt();
		// The first header int counts the ints stored on disk. The second is the decoded element
		// count, or -1 when the array was stored raw; in that case the two counts are equal.
		final int compressedLength = input.readInt();
		if (compressedLength == -1) {
			logger.warn("Found uncompressed integer array. Loading directly.");
			// read uncompressed array
			final int[] array = new int[length];
			for (int i = 0; i < length; i++)
				array[i] = input.readInt();
			return array;

		} else {
			// Sized to the decoded element count; decodeDeltas consumes the stored ints and fills
			// this array.
			final int[] array = new int[compressedLength];
			// read compressed array
			VarintCodec.decodeDeltas(input, length, array);
			return array;
		}
	}

	public @NonNull byte[] readByteArray() throws IOException {
		// read length
		final int length = input.readInt();
		// read contents
		final byte[] array = new byte[length];
		input.readFully(array);
		return array;
	}

}
