/*
 * Appends messages to a dated text file that a subclass rolls over on its own schedule. setTarget
 * sets a file URL; the first write opens the writer, a write after the time from nextRolloverTime
 * reopens it, and each message is flushed at once. An I/O error logs a warning and clears the
 * target, so later writes do nothing until setTarget is called again. All state changes happen
 * under the instance lock.
 */
package prirotor.server.impl;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class PeriodicalFileWriter {

	private final static Logger LOG = LogManager.getLogger("prirotor.server.misc.logging.PeriodicalLog");

	private final SimpleDateFormat dateFormat;
	private Url target;
	private Writer writer;
	private long rolloverTime = 0;

	public PeriodicalFileWriter(@NonNull SimpleDateFormat pDateFormat) {
		dateFormat = pDateFormat;
	}

	/**
	 * Returns the time in milliseconds after which the next write opens a new file; it gets the
	 * time the current file was opened.
	 */
	protected abstract long nextRolloverTime(long pCurrentTime);

	/**
	 * Closes any open file first; null turns logging off, and a scheme other than file is rejected
	 * after the old target has already been cleared.
	 */
	public final synchronized void setTarget(@Nullable Url pTarget) {
		close();

		if (pTarget != null && !pTarget.scheme.equals("file")) {
			throw new IllegalArgumentException("Can only log to files.");
		}

		target = pTarget;
	}

	@Nullable
	public final synchronized Url getTarget() {
		return target;
	}

	public final synchronized boolean isEnabled() {
		return target != null;
	}

	private synchronized void openWriter() throws IOException {
		closeWriter();

		long lTime = System.currentTimeMillis();

		Date lDate = new Date(lTime);

		// The name is the target path, then the formatted date, then .txt, so a new file appears
		// only when the date text changes and an existing one is appended to. SimpleDateFormat
		// isn't thread-safe, but this runs under the instance lock.
		String lFileName = target.getPath() + dateFormat.format(lDate) + ".txt";

		if (LOG.isDebugEnabled()) {
			LOG.debug("Creating log " + lFileName);
		}

		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(lFileName, true),
			StandardCharsets.UTF_8));

		rolloverTime = nextRolloverTime(lTime);
	}

	public final synchronized void write(@NonNull String pMessage) {
		if (!isEnabled()) {
			return;
		}

		try {
			ensureWriter();

			writer.write(pMessage);

			writer.flush();
		} catch (IOException bExcp) {
			LOG.warn("Failed to log to " + target);

			close();
		}
	}

	private synchronized void ensureWriter() throws IOException {
		if (writer == null || isRolloverDue()) {
			openWriter();
		}
	}

	/**
	 * Due strictly after the rollover time; the initial 0 makes it due before the first file is
	 * opened.
	 */
	private synchronized boolean isRolloverDue() {
		return System.currentTimeMillis() > rolloverTime;
	}

	/**
	 * Also clears the target, so isEnabled turns false.
	 */
	public final synchronized void close() {
		closeWriter();

		target = null;
	}

	private synchronized void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException bExcp) {
				LOG.warn("Failed to close log file " + target, bExcp);
			}

			writer = null;
		}
	}
}
