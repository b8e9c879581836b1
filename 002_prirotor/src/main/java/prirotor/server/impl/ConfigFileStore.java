/*
 * Binds a ConfigLoader to an XML file. Opening the store reads the file into the loader when the
 * file exists, and closing writes the loader's current configuration back to the same file. In
 * between, callers reach the loader through getSource or next, which both return the same object.
 * The nested LogSetup obtains a log4j Logger while remaining usable when the log4j classes cannot
 * be loaded.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * A configuration store that supports serialization
 */

public class ConfigFileStore<E extends ConfigLoader> implements Cursor<E> {

    /**
     * Read once when the store opens and rewritten when it closes.
     */
    private final File file;
    private final E source;

    /**
     * A workaround for missing apache log4j
     *
     * Allows to programmatically turn off all the warnings
     */
    public static final class LogSetup {

        /**
         * Set before any log4j call. When log4j is missing, the first call fails after setting it,
         * so later calls return at once.
         */
        private static boolean initialized = false;

        private static void initLogging() throws NoClassDefFoundError {
            if (initialized) { return; }
            initialized = true;

            // Gives the root logger an appender that discards output, so that log4j has an
            // appender configured.
            final Logger root = Logger.getRootLogger();
            final NullAppender nullAppender = new NullAppender();
            root.addAppender(nullAppender);
        }

        /**
         * Stays null when the log4j classes cannot be loaded.
         */
        private Logger logger;

        private LogSetup(String name) {
            try {
                initLogging();
                logger = Logger.getLogger(name);
            } catch (NoClassDefFoundError e) {
                // Ignore logging levels, turn off the warnings
            }
        }

        private LogSetup(Class clazz) {
            try {
                initLogging();
                logger = Logger.getLogger(clazz);
            } catch (NoClassDefFoundError e) {
                // Ignore logging levels, turn off the warnings
            }
        }

        /**
         * The byte argument is ignored; it only gives these public constructors signatures
         * different from the private ones they call.
         */
        public LogSetup(Class clazz, byte unused) {
            this(clazz);
        }

        public LogSetup(String name, byte unused) {
            this(name);
        }

    }

    private ConfigFileStore(File file, E source) throws ConfigException2, XmlParseException, IOException {
        this.file = file;
        this.source = source;

        // A missing file is not an error: the loader keeps its current state, and close creates
        // the file.
        if (file.exists()) {
            XmlConfig config = new XmlConfig(file.getAbsolutePath(), null);
            this.source.load(config);
        }
    }

    public static <E extends ConfigLoader> ConfigFileStore<E> open(File file, E source) throws ConfigException2, XmlParseException, IOException {
        return new ConfigFileStore<E>(file, source);
    }

    public E getSource() {
        return source;
    }

    @Override
    public void close() throws WrappedServerException {
        // Any failure while building or writing the XML is rethrown wrapped in
        // WrappedServerException.
        try {
            writeConfig();
        } catch (Exception e) {
            throw new WrappedServerException(e);
        }
    }

    /**
     * Synchronized so that concurrent closes of the same store do not write the file at the same
     * time.
     */
    private synchronized void writeConfig() throws Exception {
        // create and open file
        final ConfigNode node = source.getConfig();
        // Opening truncates an existing file; the whole configuration is then written from
        // scratch.
        FileOutputStream os = new FileOutputStream(file);
        try {
            // write contents
            XmlConfigWriter cw = new XmlConfigWriter(node);
            cw.writeTo(os);
        } finally {
            // close file
            os.close();
        }
    }

    @Override
    public E next() {
        return getSource();
    }

}
