package prirotor.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.lef.LefServerStandIn;

/**
 * Starts and stops the server. Responsible for all initial config.
 */
public class JettyServer {
    private static final @NonNull Logger log = (@NonNull Logger)LogManager.getLogger("prirotor.app.JettyServer");

    /**
     * Encryption password used for config passwords, concat of "ide" + host name + "vio".
     */
    private static final @NonNull String passwordKey;

    /**
     * If debug logging is enabled.
     */
    private static boolean debug = false;

    /**
     * Reference to the server instance, created when the server starts and destroyed on stop.
     */
    private static @Nullable Server server = null;

    /**
     * Directory with the server configuration and support files. Defaults to the user.dir system property if not set externally.
     */
    private static @Nullable File userDir;

    static {
        // use info until we know if debug is enabled or not
        setLogLevels(Level.INFO, Level.WARN);

        // set minimum diffie-hellman key size (2k or higher)
        final int defaultSize = 2048;
        // A value below 2048, or one that does not parse, is replaced by 2048; a larger configured
        // value is kept, e.g. "1024" becomes "2048" and "4096" stays "4096".
        final String key = "jdk.tls.ephemeralDHKeySize";
        // MIN_VALUE makes Math.max pick the default whenever no usable value was read.
        int size = Integer.MIN_VALUE;
        try {
            final String existing = System.getProperty(key);
            if (existing != null && !existing.isEmpty()) {
                size = Integer.parseInt(existing);
            }
        }
        catch(final Exception ex) {
            // keep the default minimum
        }
        // Set in the static initializer so the value is in place before any TLS connector is
        // created in start.
        System.setProperty(key, String.valueOf(Math.max(size, defaultSize)));

        // The key depends on the host name, so values encrypted on one machine only decrypt on a
        // machine with the same upper case host name; if the name cannot be resolved the key is
        // just "mivalor".
        passwordKey = "ide" + getHostName() + "vio";
    }

    /**
     * Gets the upper case host name of this machine.
     *
     * @return Host name, or an empty string if it could not be resolved.
     */
    private static String getHostName() {
        try {
            // Upper case so the key does not depend on how the resolver cases the name.
            return InetAddress.getLocalHost().getHostName().toUpperCase();
        }
        catch(final UnknownHostException ex) {
            log.error("Could not get server host name for password decryption.", ex);
            // An empty name still yields a usable key; encrypted passwords will then fail the
            // decrypt check instead of stopping class loading.
            return "";
        }
    }

    /**
     * Exception type that contains additional information about app configuration, not code errors.
     */
    static final class ConfigException extends Exception {
        ConfigException(@NonNull final String message) {
            super(message);
        }
    }

    /**
     * Main entry for developers.
     *
     * @param commandLineArgs Arguments (ignored).
     */
    public static void main(final String[] commandLineArgs) {

        // set developer settings for command line
        System.setProperty("user.dir", new File(new File(System.getProperty("user.home")), ".prirotor").getAbsolutePath());
        // The install dir becomes the working directory, so the war is looked up relative to it,
        // including the development build path.
        System.setProperty("mivalor.installDir", ".");

        // launch server
        start(null);
    }

    /**
     * Start the server.
     *
     * @param commandLineArgs Command line args (optional).
     */
    public static void start(@Nullable final String[] commandLineArgs) {
        try {
            //
            // get server home (user) folder
            //

            final String userPath = System.getProperty("user.dir");
            final String installPath = System.getProperty("mivalor.installDir");
            // Both properties are required; user.dir is normally set by the JVM, mivalor.installDir
            // must be passed in by the launcher.
            if (userPath == null || installPath == null) {
                throw new ConfigException("Failed to get home folder path or install path.");
            }
            final File installPathDir = new File(installPath);
            if (!installPathDir.exists()) {
                throw new ConfigException("Install dir does not exist.");
            }
            // A userDir already set externally wins over user.dir.
            if (userDir == null) {
                userDir = new File(userPath);
            }

            // add a file logger using the home path
            final File logFile = new File(userDir, "server3/logs/jetty.log");
            // Added before config.ini is read so that load failures and later errors reach the
            // file log; both loggers stop passing events to their parents.
            addFileAppender(logFile, log, (Logger)LogManager.getRootLogger());

            //
            // handle startup config
            //

            // load config.ini, then switch to debug logging as needed
            final Properties configProperties = new Properties();
            final File configFile = new File(userDir, "config.ini");
            try (final InputStream propertyStream = new FileInputStream(configFile)) {
                configProperties.load(propertyStream);
            }
            catch(final IOException ex) {
                // A missing or unreadable config.ini is not fatal; every setting then falls back
                // to its default.
                log.warn("Could not load " + configFile.getAbsolutePath() + " : " + ex.getMessage());
            }
            debug = Boolean.parseBoolean(configProperties.getProperty("debug"));

            // load plain text values from config
            final String adminPassword = configProperties.getProperty("adminPass", "password");
            final String apiPassword = configProperties.getProperty("apiPass", "password");
            final String port = configProperties.getProperty("port");

            // The LEF licence servers: config.ini's lefServers, else a stand-in on this machine that
            // refuses every licence request.
            final String lefServers = configProperties.getProperty("lefServers");
            System.setProperty("prirotor.lefServers", lefServers != null ? lefServers : new LefServerStandIn().url);

            // The geocode relay and the Esri token and geocode services of the geo analytics module:
            // config.ini's geocodeRelay, esriTokenService and esriGeocodeService, else a loopback port
            // where nothing listens, so geocoding through them fails at once on this machine.
            System.setProperty("prirotor.geocodeRelay", configProperties.getProperty("geocodeRelay",
                    "http://127.0.0.1:1/prirotor/geoanalytics/api/execute"));
            System.setProperty("prirotor.esriTokenService", configProperties.getProperty("esriTokenService",
                    "http://127.0.0.1:1/sharing/oauth2/token"));
            System.setProperty("prirotor.esriGeocodeService", configProperties.getProperty("esriGeocodeService",
                    "http://127.0.0.1:1/geoanalytics/geocode/"));

            // log config settings if requested
            if (debug) {
                // Until this point the class logs at INFO and everything else at WARN, set in the
                // static initializer.
                setLogLevels(Level.DEBUG, Level.INFO);
                log.info("INFO");
                log.info("Host name: " + getHostName());
                log.info("SETTINGS");
                log.info("\tuser.dir: " + userPath);
                log.info("\tmivalor.installdir: " + installPath);
                // Secrets are never written in clear; only whether they are set shows.
                log.info("\tadminPass: " + maskSecret(adminPassword));
                log.info("\tapiPass: " + maskSecret(apiPassword));
                log.info("\tsslEnabled: " + configProperties.getProperty("sslEnabled"));
                log.info("\tsslKeystore: " + configProperties.getProperty("sslKeystore"));
                log.info("\tsslPassword: " + maskSecret(configProperties.getProperty("sslPassword")));
                log.info("\tsslPort: " + configProperties.getProperty("sslPort"));
                log.info("\tsniHostCheck: " + configProperties.getProperty("sniHostCheck"));
                log.info("\tstsMaxAgeSeconds: " + configProperties.getProperty("stsMaxAgeSeconds"));
                log.info("\tstsIncludeSubdomains: " + configProperties.getProperty("stsIncludeSubdomains"));
                log.info("\tdisableGzip: " + configProperties.getProperty("disableGzip"));
                log.info("\tdisableRemoteAdmin: " + configProperties.getProperty("disableRemoteAdmin"));
            }

            //
            // launch server instance if not already running
            //

            synchronized(JettyServer.class) {
                log.info("Starting the Jetty loader...");
                if (server != null) {
                    throw new Exception("Server is already running!");
                }
                // A non numeric port throws NumberFormatException, which ends in the generic
                // handler with exit code 1.
                server = new Server(port == null ? 8080 : Integer.parseInt(port));

                // add ssl connector if enabled
                if (Boolean.parseBoolean(configProperties.getProperty("sslEnabled"))) {

                    // read keystore settings
                    final String keyStore = configProperties.getProperty("sslKeystore");
                    final String keyStorePassword = configProperties.getProperty("sslPassword");
                    final String sslPortString = configProperties.getProperty("sslPort");
                    final String keyStoreType = configProperties.getProperty("sslKeystoreType");

                    // parse values
                    final int sslPort = sslPortString == null ? 8443 : Integer.parseInt(sslPortString);

                    // check for keystore path and password
                    if (keyStorePassword == null || keyStore == null) {
                        throw new ConfigException("HTTPS certificate keystore path or password is null");
                    }

                    // add the connector
                    server.addConnector(JettyConfigurator.createSslConnector(server, keyStore, PasswordDecryptor.decrypt(keyStorePassword, passwordKey), sslPort, keyStoreType, //
                            Boolean.parseBoolean(configProperties.getProperty("sniHostCheck", "false")), //
                            Integer.parseInt(configProperties.getProperty("stsMaxAgeSeconds", "-1")), //
                            Boolean.parseBoolean(configProperties.getProperty("stsIncludeSubdomains", "false"))));
                }

                // add login service

                final UserStore userStore = new UserStore();
                // Decryption throws a plain Exception on a bad key, so a password encrypted on
                // another host exits with code 1.
                userStore.addUser("admin", new Password(PasswordDecryptor.decrypt(adminPassword, passwordKey)), new String[] {
                        "raveadmin"
                });
                userStore.addUser("api", new Password(PasswordDecryptor.decrypt(apiPassword, passwordKey)), new String[] {
                        "raveapi"
                });

                // create login service
                final HashLoginService loginService = new HashLoginService("Mivalor Server administration");
                loginService.setUserStore(userStore);
                server.addBean(loginService);

                // configure web app context, set relative to user home folder
                final WebAppContext webAppContext = new WebAppContext();

                // PRIROTOR_SERVER_HOME
                webAppContext.setInitParameter("PRIROTOR_SERVER_HOME", (new File(userDir, "server3")).getAbsolutePath());

                // set context path
                webAppContext.setContextPath("/prirotor");

                // set max input size to 100mb
                webAppContext.setMaxFormContentSize(100 * 1024 * 1024);

                // check if war path exists and use it if it does
                File installFile = new File(installPath, "prirotor.war");
                // The installed war is tried first; the build output is only a fallback and flags
                // development mode to the web app.
                if (!installFile.exists()) {
                    final File devFile = new File(installPath, "build/server-c/apps/prirotor.war");
                    if (devFile.exists()) {
                        webAppContext.setAttribute("MIVALOR_DEVELOPMENT_MODE", Boolean.TRUE);
                        installFile = devFile;
                    }
                    else {
                        throw new ConfigException("Missing server war file " + installFile.getAbsolutePath());
                    }
                }
                webAppContext.setWar(installFile.getAbsolutePath());
                webAppContext.setExtractWAR(true);
                // Extracted files are removed on stop instead of being reused across starts.
                webAppContext.setPersistTempDirectory(false);
                server.setHandler(webAppContext);

                // configure error page handling
                JettyConfigurator.setErrorHandlers(server);

                // disable version information in the http response
                JettyConfigurator.disableServerVersion(server);

                // optionally restrict access by path
                if (Boolean.parseBoolean(configProperties.getProperty("disableRemoteAdmin", "false"))) {
                    // Wraps the current handler, so with gzip enabled the order is gzip, then
                    // access check, then the web app.
                    JettyConfigurator.addPathAccessHandler(server);
                }

                // enable gzip compression unless disabled
                if (!Boolean.parseBoolean(configProperties.getProperty("disableGzip"))) {
                    JettyConfigurator.addGzipHandler(server);
                }

                log.info("Starting Qlik GeoAnalytics Server...");
                server.start();
            }
        }
        catch(final ConfigException ce) {
            log.error(ce.getMessage());
            System.exit(2);
        }
        catch(final BindException ex) {
            log.error("Error: Port is already in use by another program.");
            System.exit(3);
        }
        catch(final Exception ex2) {
            // Jetty hands a busy port on as the cause of its own IOException.
            if (ex2.getCause() instanceof BindException) {
                log.error("Error: Port is already in use by another program.");
                System.exit(3);
            }
            log.error(ex2);
            System.exit(1);
        }
    }

    /**
     * Stop the server.
     *
     * @param commandLineArgs Args (none honored).
     */
    public static void stop(@SuppressWarnings("unused") @Nullable final String[] commandLineArgs) {
        synchronized(JettyServer.class) {
            log.info("Stopping the Jetty loader...");
            if (server != null) {
                try {
                    server.stop();
                }
                catch(final Exception ex) {
                    log.error("Failed to stop server normally!", ex);
                }
                // Destroy runs even when stop failed, so the instance is always released and a
                // later start can proceed.
                server.destroy();
                server = null;
            }
        }
        // Exits the JVM even when no server was running.
        System.exit(0);
    }

    /**
     * Hides a secret value for logging.
     *
     * @param secret Secret value (optional).
     * @return "null" if not set, otherwise a mask.
     */
    private static @NonNull String maskSecret(@Nullable final String secret) {
        return secret == null ? "null" : "********";
    }

    /**
     * Set log levels for the default root logger and this class.
     *
     * @param ourlevel This class
     * @param alllevel All other classes (root logger)
     */
    private static void setLogLevels(@NonNull final Level ourlevel, @NonNull final Level alllevel) {
        Configurator.setRootLevel(alllevel);
        Configurator.setLevel("prirotor.app.JettyServer", ourlevel);
    }

    /**
     * Adds a rolling file appender to a logger.
     *
     * @param logPath Path to the logfile.
     * @param loggers One or more loggers.
     */
    private static void addFileAppender(@NonNull final File logPath, @NonNull final Logger... loggers) {

        // build appender
        final String logFilePath = logPath.getAbsolutePath();
        final PatternLayout patternLayout = PatternLayout.newBuilder().withPattern("%d{ISO8601} [%t] %p %c - %m%n").withCharset(StandardCharsets.UTF_8).build();
        // Rolls at 5MB into jetty.log.1.gz up to jetty.log.99.gz, with the newest archive at the
        // lowest index.
        final RollingFileAppender appender = RollingFileAppender.newBuilder().withFileName(logFilePath).withFilePattern(logFilePath + ".%i.gz").setLayout(patternLayout)
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy("5MB")).withStrategy(DefaultRolloverStrategy.newBuilder().withFileIndex("min").withMax("99").build())
                .setName(logPath.getName() + "-appender-rolling").build();
        // Built appenders are not started automatically and drop events until started.
        appender.start();

        // add the appender to all requested loggers
        // always disconnect them from their parent (root) logger
        for(final Logger l : loggers) {
            // Stops each event from also reaching root appenders, so it is written once.
            l.setAdditive(false);
            l.addAppender(appender);
        }
    }
}
