/*
 * A Log4j output stream appender named lineappender that writes through a LineLimitFileManager,
 * which flushes in batches of lines and from a ten-minute timer; stop() flushes the manager before
 * stopping so buffered lines reach the file.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.Serializable;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.FileManager;

public final class LineAppender extends AbstractOutputStreamAppender<FileManager> {

	public LineAppender(String pLocation, Layout<?> pLayout, int pLineLimit, boolean pImmediateFlush)
		throws IOException {
		// Passes a line limit of 40 and a ten-minute flush interval.
		this(pLocation, pLayout, 40, 10 * 60 * 1000, pImmediateFlush);
	}

	private LineAppender(String pLocation, Layout<?> pLayout, int pLineLimit, int pFlushInterval,
		boolean pImmediateFlush) throws IOException {
		super("lineappender", (Layout<? extends Serializable>)pLayout, null, false, pImmediateFlush, null,
			LineLimitFileManager.create(pLocation, (Layout<? extends Serializable>)pLayout, pLineLimit,
				10 * 60 * 1000));
	}

	@Override
	public final void stop() {
		getManager().flush();

		super.stop();
	}

	@Override
	public final void start() {
		super.start();
	}
}
