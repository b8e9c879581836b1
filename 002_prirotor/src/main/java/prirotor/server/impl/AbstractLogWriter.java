/*
 * Writes one formatted line per log call to a file through its own Log4j logger. The constructor
 * builds either a time-based rolling file appender or a LineAppender, starts it, wraps it in an
 * AsyncAppender and makes that the logger's only appender, so log() hands lines to a background
 * queue. Subclasses supply format(), which turns the field values into a CSV or JSON line stamped
 * with the current UTC time. stop() detaches the appenders and drains the queue before closing the
 * file.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class AbstractLogWriter {

	/**
	 * FastDateFormat is thread-safe, so this one instance serves every writer; it renders times in
	 * UTC with millisecond precision and a literal Z suffix.
	 */
	private static final FastDateFormat timestampFormat
		= FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));

	/**
	 * Int constants for the rollover mode argument; the constructor treats NONE and MONTHLY
	 * specially and any other value, DAILY included, as daily.
	 */
	public final static class RolloverMode {

		public static final int NONE;
		public static final int DAILY;
		public static final int MONTHLY;

		static {
			NONE = 1;
			DAILY = 2;
			MONTHLY = 3;

			constants = new int[] { NONE, DAILY, MONTHLY };
		}

		private static final int[] constants;

		/**
		 * Returns a copy so callers can't alter the shared array.
		 */
		public static int[] copyValues() {
			return constants.clone();
		}
	}

	/**
	 * JSON gets a JsonLogWriter, with a null field list replaced by an empty one so every value is
	 * named unknown plus its index; DEFAULT, CSV and any other format get a CsvLogWriter.
	 */
	@NonNull
	public static AbstractLogWriter create(
		@NonNull LogFormat pFormat,
		@NonNull String pLoggerName,
		@NonNull File pFile,
		@NonNull int pRolloverMode,
		boolean pBufferedIo,
		@Nullable List<String> pFields) {

		switch (pFormat) {
		case JSON:
			return new JsonLogWriter(pLoggerName, pFile, pRolloverMode, pBufferedIo,
				(pFields == null) ?Collections.<String>emptyList() :pFields);
		default:
			return new CsvLogWriter(pLoggerName, pFile, pRolloverMode, pBufferedIo);
		}
	}

	private final Logger logger;
	private final AsyncAppender asyncAppender;
	private final Appender fileAppender;

	/**
	 * Throws RuntimeException if the file appender can't be built or opened. Loggers are looked up
	 * by name, so two writers with the same name share one Log4j logger and the later one replaces
	 * the earlier one's appenders.
	 */
	protected AbstractLogWriter(
		@NonNull String pLoggerName,
		@NonNull File pFile,
		@NonNull int pRolloverMode,
		boolean pBufferedIo) {
		String lLogfilePath = pFile.getAbsolutePath();

		String lFilePattern = null;

		// NONE leaves the pattern null, which selects the non-rolling appender below; MONTHLY
		// archives by month; any other value archives by day, so /logs/a.log rolls to
		// /logs/a.log.<year-month-day>.gz.
		if (pRolloverMode == RolloverMode.NONE) {
		} else if (pRolloverMode == RolloverMode.MONTHLY) {
			lFilePattern = ".%d{yyyy-MM}.gz";
		} else {
			lFilePattern = ".%d{yyyy-MM-dd}.gz";
		}

		Logger lLogger = (Logger)LogManager.getLogger(pLoggerName);

		// Without this, each event would also reach the appenders of parent loggers such as the
		// root logger.
		lLogger.setAdditive(false);

		AbstractAppender lAppender = null;

		if (lFilePattern != null) {
			// Rolls once per pattern period, aligned to the period boundary by modulate, gzips old
			// files and keeps at most 99 of them; with buffered IO off, every event is flushed at
			// once.
			lAppender =
				RollingFileAppender.newBuilder()
					.withFilePattern(lLogfilePath + lFilePattern)
					.withFileName(lLogfilePath)
					.setLayout(new LineLayout())
					.withBufferedIo(pBufferedIo)
					.withImmediateFlush(!pBufferedIo)
					.withPolicy(TimeBasedTriggeringPolicy.newBuilder().withInterval(1).withModulate(true).build())
					.withStrategy(DefaultRolloverStrategy.newBuilder().withMax("99").build())
					.setName(pLoggerName + "-appender-rolling").build();

			// Log4j builders report invalid settings by returning null rather than throwing.
			if (lAppender == null) {
				throw new RuntimeException("Error: Failed to create rolling file appender!");
			}
		} else {
			// Buffered, LineAppender flushes after a batch of lines or from a timer; unbuffered,
			// it flushes after every line.
			try {
				lAppender =
					new LineAppender(lLogfilePath,
						new LineLayout(),
						40,
						!pBufferedIo);
			} catch (IOException bExcp) {
				throw new RuntimeException("Error creating line appender: " + bExcp.getMessage());
			}
		}

		// The file appender must be running before events reach it through the async wrapper.
		lAppender.start();

		fileAppender = lAppender;

		asyncAppender = Envelope2.createAsyncAppender(pLoggerName + "-appender-async", lAppender);

		Envelope2.replaceAppenders(lLogger, asyncAppender);

		// INFO is the level log() uses, so this keeps events from being filtered out by a stricter
		// configured level.
		Configurator.setLevel(pLoggerName, Level.INFO);

		this.logger = lLogger;
	}

	/**
	 * Removes the appenders first so no new events enter the queue, then gives the async appender
	 * up to three seconds to drain before closing the file appender it feeds.
	 */
	public final void stop() {
		logger.getAppenders().values().forEach(logger::removeAppender);

		asyncAppender.stop(3, TimeUnit.SECONDS);

		fileAppender.stop();
	}

	public final void log(@NonNull String... pFields) {
		logger.info(format(pFields));
	}

	@NonNull
	protected abstract String format(@NonNull String... pFields);

	protected static String timestamp() {
		return timestampFormat.format(new Date());
	}

	public static final class CsvLogWriter extends AbstractLogWriter {

		public CsvLogWriter(String pLoggerName, File pFilePath, int pRolloverMode, boolean pBufferedIo) {
			super(pLoggerName, pFilePath, pRolloverMode, pBufferedIo);
		}

			@Override
		protected final String format(String... pFields) {
			// The timestamp is the first column; each value follows a comma, a null gives an empty
			// column and escapeCsv quotes values with commas, quotes or line breaks, so ("a",
			// null, "b,c") gives <time>,a,,"b,c".
			StringBuilder lLine = new StringBuilder();

			lLine.append(StringEscapeUtils.escapeCsv(timestamp()));

			for (String lValue : pFields) {
				lLine.append(',');

				if (lValue != null) {
					lLine.append(StringEscapeUtils.escapeCsv(lValue));
				}
			}

			return lLine.toString();
		}
	}

	public static final class JsonLogWriter extends AbstractLogWriter {

		/**
		 * Names for values by position; values past the end of this list are named unknown plus
		 * their index.
		 */
		private final List<String> fieldNames;

		public JsonLogWriter(String pLoggerName, File pFilePath, int pRolloverMode, boolean pBufferedIo,
			List<String> pFieldNames) {
			super(pLoggerName, pFilePath, pRolloverMode, pBufferedIo);

			fieldNames = pFieldNames;
		}

		@Override
		protected final String format(String... pFields) {
			StringBuilder lLine = new StringBuilder("{");

			appendField(lLine, "timestamp", timestamp());

			// With names [user] and values ("bob", null, "x") the result is
			// {"timestamp":"<time>","user":"bob","unknown2":"x"}; null values are skipped
			// entirely.
			for (int lIndex = 0; lIndex < pFields.length; lIndex++) {
				if (pFields[lIndex] != null) {
					appendField(lLine,
						(lIndex >= fieldNames.size() ? ("unknown" + lIndex) :fieldNames.get(lIndex)),
						pFields[lIndex]);
				}
			}

			// Drops the trailing comma left by the last appendField; there is always one because
			// the timestamp is always added.
			lLine.setLength(lLine.length() - 1);

			lLine.append('}');

			return lLine.toString();
		}

		private static void appendField(
			@NonNull StringBuilder pLine,
			@NonNull String pName,
			@Nullable String pValue) {

			// A null value adds nothing, not even its name.
			if (pValue == null) {
				return;
			}

			pLine.append('\"').append(pName).append('\"')
				.append(':')
				.append('\"').append(StringEscapeUtils.escapeJson(pValue)).append('\"')
				.append(',');
		}
	}
}
