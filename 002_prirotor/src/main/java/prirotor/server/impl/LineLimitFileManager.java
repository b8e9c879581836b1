package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.FileManager;
import org.apache.logging.log4j.core.util.Constants;

/**
 * File manager that flushes after every lineLimit writes, and optionally from a timer when no
 * flush has happened for a while.
 */
public final class LineLimitFileManager extends FileManager {

	private final int lineLimit;
	private final AtomicInteger lineCounter;
	private final Timer flushTimer;
	private long lastFlush;

	static LineLimitFileManager create(String pFilename, Layout<? extends Serializable> pLayout, int pLineLimit,
		int pFlushInterval) throws IOException {
		if (pLineLimit <= 0) {
			throw new IllegalArgumentException("Line limit can't be lower than 1");
		}

		ByteBuffer lBuffer =
			ByteBuffer.wrap(
				new byte[Math.max(pLineLimit * 256, Constants.ENCODER_BYTE_BUFFER_SIZE)]);

		File lFile = new File(pFilename);

		if (!lFile.exists()) {
			File lParent = lFile.getParentFile();

			// getParentFile returns null for a bare file name, so there is no directory to
			// create then.
			if (lParent != null) {
				lParent.mkdirs();
			}

			lFile.createNewFile();
		}

		return new LineLimitFileManager(pFilename, new FileOutputStream(lFile, true), pLayout, lBuffer, pLineLimit,
			pFlushInterval);
	}

	/**
	 * Creates a manager that flushes after every pLineLimit lines and, if pFlushInterval is
	 * positive, also from a timer when no flush has happened for a while.
	 */
	private LineLimitFileManager(String pFileName, OutputStream pOs, Layout<? extends Serializable> pLayout,
		ByteBuffer pBuffer, int pLineLimit, int pFlushInterval) {
		super(null, pFileName, pOs, true, false, false, null, pLayout, null, null, null, false, pBuffer);

		lineLimit = pLineLimit;
		// The counter starts at 1, so the first automatic flush comes after lineLimit - 1 writes;
		// e.g. with a limit of 40, the counter reaches 0 on the 40th write and that write is
		// flushed.
		lineCounter = new AtomicInteger(1);
		// The Timer thread is non-daemon until close cancels it.
		flushTimer = new Timer();

		lastFlush = System.currentTimeMillis();

		if (pFlushInterval > 0) {
			flushTimer.schedule(new TimerTask() {
		
				@Override
				public final void run() {
					long lTime = System.currentTimeMillis();
		
					// Flushes only if nothing flushed in the last half interval, e.g. 5 minutes
					// for a 10-minute period.
					if (lTime - lastFlush > pFlushInterval / 2) {
						lastFlush = lTime;
		
						flush();
					}
				}
			}, pFlushInterval, pFlushInterval);
		}
	}

	/**
	 * Write the bytes to the file.
	 *
	 * @param pBytes
	 *				The bytes to write.
	 */
	@Override
	protected final synchronized void write(final byte[] pBytes, final int pOffset, final int pLength,
		final boolean pImmediateFlush) {
		boolean pFlushNow = pImmediateFlush;

		if (!pFlushNow) {
			// A limit of 1 flushes every line; larger limits cycle the counter through
			// 0..lineLimit-1 and flush when it wraps to 0.
			pFlushNow = lineLimit == 1 || lineCounter.getAndUpdate(pV -> (pV + 1) % lineLimit) == 0;

			if (pFlushNow) {
				lastFlush = System.currentTimeMillis();
			}
		}

		super.write(pBytes, pOffset, pLength, pFlushNow);
	}

	@Override
	public final void close() {
		flushTimer.cancel();

		super.close();
	}
}
