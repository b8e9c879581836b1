package prirotor.app;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Specific configuration settings for Jetty.
 */
public final class JettyConfigurator {

    /**
     * HTTP methods whose responses may be compressed.
     */
    private static final @NonNull String[] allowedMethods = {
            HttpMethod.GET.asString(), HttpMethod.POST.asString()
    };

    /**
     * Mime types we allow to be compressed by the server.
     */
    private static final @NonNull String[] compressibleMimeTypes = {
            "text/html", "text/css", "text/xml", "text/csv", "application", "application/json", "application/javascript", "arraybuffer"
    };

    /**
     * Adds a handler that blocks remote access to the admin and API paths. <br>
     * Directly wraps the current server handler.
     * 
     * @param server Server.
     */
    public static void addPathAccessHandler(@NonNull final Server server) {
        // The pattern must match the whole path, and the path obtained from RequestUtils.getTrimmedPathInfo is expected
        // without a leading slash, e.g. "prirotor/admin" or "prirotor/server/api/x".
        final PathInetAccessHandler filter = new PathInetAccessHandler("prirotor/((admin|server/api|access/api)/.*|admin)");
        // Must be called after the web app handler is set; it wraps whatever handler is current at
        // that moment.
        filter.setHandler(server.getHandler());
        server.setHandler(filter);
    }

    /**
     * Creates an SSL connector.
     *
     * @param server Server
     * @param keystorePath Keystore absolute path.
     * @param keystorePassword Keystore password.
     * @param port SSL port.
     * @param keystoreType Keystore type (optional)
     * @param sniHostCheck Enforce SNI host check.
     * @param stsMaxAgeSeconds HTTP STS max age value (-1 to disable).
     * @param stsIncludeSubdomains Add the HSTS include subdomains directive.
     * @return The connector.
     */
    public static @NonNull Connector createSslConnector(@NonNull final Server server, //
            @NonNull final String keystorePath, @NonNull final String keystorePassword, final int port, final @Nullable String keystoreType, //
            final boolean sniHostCheck, final int stsMaxAgeSeconds, final boolean stsIncludeSubdomains) {

        // setup ssl context factory and the HTTP configuration
        final HttpConfiguration httpConfig = new HttpConfiguration();
        // The customizer adds the TLS request details to each request and adds HSTS headers when
        // the max age is not negative.
        httpConfig.addCustomizer(new SecureRequestCustomizer(sniHostCheck, stsMaxAgeSeconds, stsIncludeSubdomains));
        final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath(keystorePath);
        sslContextFactory.setKeyStorePassword(keystorePassword);
        // Without an explicit type the keystore type of the context factory is used.
        if (keystoreType != null) {
            sslContextFactory.setKeyStoreType(keystoreType);
        }

        // setup ssl http connector
        final ServerConnector sslConnector = new ServerConnector(server, new SslConnectionFactory(sslContextFactory, "http/1.1"),
                new HttpConnectionFactory(httpConfig));
        sslConnector.setPort(port);

        return sslConnector;
    }

    /**
     * Stops the server version from being sent in the HTTP Server response header.
     *
     * @param server Server to disable version for.
     */
    public static void disableServerVersion(@NonNull final Server server) {
        for(final Connector c : server.getConnectors()) {
            for(final ConnectionFactory fact : c.getConnectionFactories()) {
                // Only HTTP factories have an HttpConfiguration; the SSL factory is skipped, and
                // the HTTP factory behind it is covered.
                if (fact instanceof HttpConnectionFactory) {
                    ((HttpConnectionFactory)fact).getHttpConfiguration().setSendServerVersion(false);
                }
            }
        }
    }

    /**
     * Sets the error page handler.
     * 
     * @param server Server.
     */
    public static void setErrorHandlers(@NonNull final Server server) {

        // hook up error pages handling to any ContextHandlers on the server
        for(final Handler h : server.getHandlers()) {
            // Only handlers directly on the server are checked, so this must run before the
            // context is wrapped by other handlers.
            if (h instanceof ContextHandler) {
                ((ContextHandler)h).setErrorHandler(new ErrorPageHandler());
            }
        }

        // for errors outside general response handling
        server.addBean(new ErrorPageHandler());
    }

    /**
     * Adds a GZIP compression handler.
     * 
     * @param server Server.
     */
    public static void addGzipHandler(@NonNull final Server server) {
        final GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setIncludedMimeTypes(compressibleMimeTypes);
        gzipHandler.setIncludedMethods(allowedMethods);

        // Wraps the current chain, so it must be added last to compress the output of every other
        // handler.
        gzipHandler.setHandler(server.getHandler());
        server.setHandler(gzipHandler);
    }
}
