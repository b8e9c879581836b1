package prirotor.server.impl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The access log files that a tracker writes its lines to.
 */
public final class ListenerGroup {
    private static final Logger logger = LogManager.getLogger("prirotor.server.vectormodule.ListenerGroup");

    private final ArrayList<Writer> listeners = new ArrayList<>();

    /**
     * Adds a log file; a null location (no log configured) is ignored.
     */
    public final synchronized void addListener(final Url url) {
        if (url == null) {
            return;
        }
        // Only file: locations are opened. Other schemes are logged and skipped.
        if (!"file".equals(url.scheme)) {
            logger.warn("Access log location is not a file: " + url);
            return;
        }
        try {
            // Opened in append mode, so earlier log lines are kept.
            listeners.add(new OutputStreamWriter(new FileOutputStream(url.getPath(), true), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A log that fails to open is left out. The others stay in use.
            logger.error("Failed to open access log " + url + ": " + e.getMessage());
        }
    }

    public final synchronized boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Appends the line (its format ends it) to every log file.
     */
    public final synchronized void publish(final String line) {
        for (final Writer w : listeners) {
            try {
                w.write(line);
                // Flushed per line, so each line reaches the file at once.
                w.flush();
            } catch (IOException e) {
                // A failing log does not stop the others from being written.
                logger.error("Failed to write access log: " + e.getMessage());
            }
        }
    }

    /**
     * Closes and drops the log files.
     */
    public final synchronized void clear() {
        for (final Writer w : listeners) {
            try {
                w.close();
            } catch (IOException e) {
                logger.warn("Failed to close access log: " + e.getMessage());
            }
        }
        // Dropped even if closing failed.
        listeners.clear();
    }
}
