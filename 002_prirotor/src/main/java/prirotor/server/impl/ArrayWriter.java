/*
 * Writes a sequence of int and byte arrays into one LZ4 block-compressed file: a magic number and
 * a version, then length-prefixed arrays that ArrayReader reads back in the same order. Each int
 * array is first delta-encoded through VarintCodec. If that fails, the raw values are written with
 * a -1 marker instead. Sizes and the compression ratio are logged as each int array is stored.
 */
package prirotor.server.impl;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * File format:
 *  MAGIC NUM (int)
 *  version (int)
 *  array
 *   length(int)
 *   bytes (copy of buffer)
 *  array
 *  ...
 * 
 *
 */
public final class ArrayWriter implements AutoCloseable {

	private static final @NonNull Logger logger = LogManager.getLogger("com.mivalor.route.graph.ArrayStorer");

	final @NonNull DataOutputStream output;

	private ArrayWriter(@NonNull final OutputStream outputStream, final int version) throws IOException {
		// High-compression level 17 with 8192-byte blocks spends write time for a smaller file.
		// The reader needs only the block stream format, not these settings.
		final LZ4Compressor compressor = LZ4Factory.fastestInstance().highCompressor(17);
		output = new DataOutputStream(new LZ4BlockOutputStream(outputStream, 8192, compressor));
		output.writeInt(ArrayWriter.MAGIC_NUM);
		output.writeInt(version);
	}

	public ArrayWriter(@NonNull final String baseName, final int version) throws IOException {
		this(new FileOutputStream(baseName), 1);
	}

	@Override
	public void close() {
		try {
			output.close();
		} catch (final IOException e) {
			logger.error("Failed to close output stream.", e);
		}
	}

	public void writeIntArray(@NonNull final int[] values) throws IOException {
		// Attempt to delta compress
		try {
			final int[] buffer = new int[values.length];
			final int compressedLength = VarintCodec.encodeDeltas(values, 0, values.length, buffer);
			// Ratio example: 1000 ints encoded into 250 gives 250/1000*1000 = 250, which is
			// rounded and divided by 10 to give 25.0%.
			if (logger.isInfoEnabled()) logger.info("integer array compressed from " + formatSize(values.length) + " to " + formatSize(compressedLength) + "\t=> "
					+ Math.round((double) compressedLength / values.length * 1000) / 10.0 + "% of original");

			writeCompressedIntArray(buffer, compressedLength, values.length);

		} catch (VarintCodec.CodecException | OutOfMemoryError e) {
			// Compression attempt failed, storing uncompressed
			logger.warn("Error compressing integer array, storing original instead.", e);
			// The fallback writes every original value with -1 as the second header int, which
			// ArrayReader takes as the raw-array marker.
			writeCompressedIntArray(values, values.length, -1);
		}

	}

	/**
	 * The header is the count of ints that follow, then the decoded element count (or -1). Only
	 * the first length entries of values are written, so the unused tail of the encode buffer
	 * never reaches the file.
	 */
	private void writeCompressedIntArray(@NonNull final int[] values, final int length, final int uncompressedLength) throws IOException {
		// write length
		output.writeInt(length);
		output.writeInt(uncompressedLength);

		// write contents
		for (int i = 0; i < length; i++)
			output.writeInt(values[i]);
	}

	public void writeByteArray(@NonNull final byte[] values) throws IOException {
		// write length
		output.writeInt(values.length);
		output.write(values);
	}

	@SuppressWarnings("boxing")
	private static String formatSize(final long length) {
		// length counts ints, so it is scaled by four bytes. For example, 1000 ints give 4000
		// bytes, which is above 1024, so 4000/1024 = 3.906 is rounded to two decimals as 3.91KB.
		final long bytes = length * Integer.BYTES;
		if (bytes > 1024L * 1024L * 1024L) return Math.round((double) bytes / (1024 * 1024 * 1024) * 100) / 100.0 + "GB";
		else if (bytes > 1024L * 1024L) return Math.round((double) bytes / (1024 * 1024) * 100) / 100.0 + "MB";
		else if (bytes > 1024L) return Math.round((double) bytes / 1024 * 100) / 100.0 + "KB";
		else return bytes + "B";
	}

	/**
	 * The first int of every file; ArrayReader refuses input whose first int differs.
	 */
	static final int MAGIC_NUM = 31355136;
}
