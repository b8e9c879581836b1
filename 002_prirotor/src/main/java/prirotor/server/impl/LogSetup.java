/*
 * Sets up Log4j file logging for the server. The mivalor logger is routed into Log4j, the prirotor
 * and com.mivalor loggers write to main.log, and the root logger writes to external.log in the
 * given directory. The log level comes from ServerConfig and is applied again whenever the
 * settings change, through a listener registered in the constructor.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.JsonLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.eclipse.jdt.annotation.NonNull;

public final class LogSetup {
    private static final Logger logger = (Logger)LogManager.getLogger("prirotor.server.LogManager");

    private final ServerConfig settings;

    public LogSetup(final File logDir, final ServerConfig settings, final boolean additive) {
        super();
        this.settings = settings;
        com.mivalor.debug.Logger.setHandler(new Log4jLogHandler());
        addFileAppender(this.settings, new File(logDir, "main.log"), additive, (Logger)LogManager.getLogger("prirotor"), (Logger)LogManager.getLogger("com.mivalor"));
        addFileAppender(this.settings, new File(logDir, "external.log"), additive, (Logger)LogManager.getRootLogger());
        // The listener is registered first so later changes update the level; the direct call sets
        // the starting level.
        this.settings.addChangeListener(this::applyLogLevel);
        this.applyLogLevel();
    }

    private static void addFileAppender(@NonNull final ServerConfig settings, @NonNull final File logFile, final boolean additive, @NonNull final Logger... loggers) {
        final String filePath = logFile.getAbsolutePath();
        Layout<? extends Serializable> layout;
        // With complete set to false the JSON layout writes events without an enclosing array;
        // otherwise a text pattern with ISO-style timestamps is used.
        if (settings.getLogFormat() == LogFormat.JSON) {
            layout = ((JsonLayout.Builder)((JsonLayout.Builder)JsonLayout.newBuilder().setCharset(StandardCharsets.UTF_8)).setComplete(false)).build();
        } else {
            layout = (Layout<? extends Serializable>)PatternLayout.newBuilder().withPattern("%d{yyyy-MM-dd'T'HH:mm:ss.SSS'Z'} [%t] %p %c - %m%n").withCharset(StandardCharsets.UTF_8).build();
        }
        // Rolls over at 500 KB into numbered files up to 99; with the min file index, main.log.1
        // holds the newest rolled file and older ones shift to higher numbers.
        final RollingFileAppender fileAppender = ((RollingFileAppender.Builder)((RollingFileAppender.Builder)RollingFileAppender.newBuilder().withFilePattern(filePath + ".%i").withFileName(filePath).setLayout((Layout)layout).withBufferedIo(false)).withPolicy(SizeBasedTriggeringPolicy.createPolicy("500KB")).withStrategy(DefaultRolloverStrategy.newBuilder().withFileIndex("min").withMax("99").build()).setName(logFile.getName() + "-appender-rolling")).build();
        fileAppender.start();
        for (final Logger logger : loggers) {
            // With additive false these loggers do not also pass events to parent appenders, so
            // prirotor events are not written to external.log as well.
            logger.setAdditive(additive);
            logger.addAppender(fileAppender);
        }
    }

    public static void shutdownLogging() {
        LogManager.shutdown();
    }

    private void applyLogLevel() {
        final Level level = this.settings.getLogLevel();
        if (LogSetup.logger.isInfoEnabled()) {
            LogSetup.logger.info("Setting server log level to " + level.toString() + ".");
        }
        // Root and prirotor.server both get the level read from the settings, so changing it in
        // ServerConfig moves both at once.
        Configurator.setRootLevel(level);
        Configurator.setLevel("prirotor.server", level);
        if (LogSetup.logger.isDebugEnabled()) {
            LogSetup.logger.debug("Server log level changed to " + level.toString() + ".");
        }
    }
}
