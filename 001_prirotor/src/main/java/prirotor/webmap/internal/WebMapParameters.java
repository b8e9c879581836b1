package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.net.URL;

/**
 * Container for applet initialization parameters.
 */
public final class WebMapParameters
{

    /**
     * Options controlling the debugger.
     */
    static final class DebugOptions
    {
        /** Whether to display the time used to draw. */
        public final boolean drawTimeEnabled;

        /**
         * The value must equal "true" without regard to case; any other value, or a missing one,
         * leaves drawing time disabled.
         */
        DebugOptions(Applet applet)
        {
            drawTimeEnabled = "true".equalsIgnoreCase(applet.getParameter("debug.showDrawTime"));
        }
    }

    private static final Logger logger = Logger.get("prirotor.webmap.WebMapParameters");
    /** The callback id. */
    public final String callbackId;
    /** The URL to the web map server module. */
    public final ResourceUrl serverUrl;
    /** The URL of the current page, from either the code base or the <code>url</code> parameter. */
    public final ResourceUrl pageUrl;
    /** The value of the <code>interactionDelay</code> parameter. */
    public final int interactionDelay;
    /** The name of map to load. */
    public final String mapName;
    /** The <code>key</code> parameter, or an empty string if not set. */
    public final String key;
    /** View options of initial map view, or <code>null</code> if not set. */
    public final ViewOptions initialViewArea;
    /** The <code>style</code> parameter. */
    public final String style;
    /** Debug options. */
    public final DebugOptions debugOptions;

    /**
     * Creates a new instance of <code>WebMapParameters</code>.
     *
     * @param applet the applet to get parameters from.
     * @throws NullPointerException if <code>applet</code> is <code>null</code>.
     */
    public WebMapParameters(Applet applet)
    {
        // Missing required parameters throw IllegalArgumentException, so construction fails before
        // any field is used.
        this.callbackId = getRequiredParameter(applet, "callbackId");
        String pageUrlParameterValue = getRequiredParameter(applet, "url");
        URL codeBase = applet.getCodeBase();
        // Whenever the applet has a code base, it takes precedence over the url parameter as the
        // page URL.
        this.pageUrl = ResourceUrl.parse((codeBase != null) ? applet.getCodeBase().toExternalForm() : pageUrlParameterValue);

        // The server URL is read from the same "url" parameter as the page URL.
        String serverUrl = getRequiredParameter(applet, "url");
        logger.debug("Applet URL parameter " + serverUrl);
        // A relative url is resolved against the code base, which is expected to be non-null in
        // this case.
        this.serverUrl = !ResourceUrl.isAbsoluteUrl(serverUrl) ? ResourceUrl.parse(applet.getCodeBase().toExternalForm()).resolve(serverUrl) : ResourceUrl.parse(serverUrl);
        logger.debug("URL to Examplesoft Server WebMap Module " + this.serverUrl);

        mapName = getRequiredParameter(applet, "map");
        // A value that is not an integer throws NumberFormatException.
        interactionDelay = Integer.parseInt(getRequiredParameter(applet, "interactionDelay"));
        String keyParameter = applet.getParameter("key");
        key = (keyParameter == null) ? "" : keyParameter;

        // Only the x parameter is checked. When it is set, y and scale must also be present and
        // numeric, or parsing throws.
        String initialViewAreaX = applet.getParameter("initialViewArea.x");
        if (initialViewAreaX == null)
        {
            initialViewArea = null;
        }
        else
        {
            initialViewArea = new ViewOptions(Double.parseDouble(initialViewAreaX), Double.parseDouble(applet.getParameter("initialViewArea.y")),
                    Integer.parseInt(applet.getParameter("initialViewArea.scale")));
        }

        style = applet.getParameter("style");

        // check for required parameter
        getRequiredParameter(applet, "userAgent");
        debugOptions = new DebugOptions(applet);
    }

    /**
     * Returns the value for a required applet parameter.
     *
     * @param applet the applet to get the parameter from.
     * @param name   the name of the parameter.
     * @return the parameter value.
     * @throws IllegalArgumentException if the parameter is missing.
     */
    private static String getRequiredParameter(Applet applet, String name)
    {
        String value = applet.getParameter(name);
        if (value == null)
        {
            throw new IllegalArgumentException("Missing required parameter " + name + ".");
        }
        return value;
    }

    /**
     * Returns whether <code>applet</code> has a <code>callbackId</code> parameter.
     *
     * @param applet the applet to test.
     * @return <code>true</code> if <code>applet</code> has a <code>callbackId</code> parameter, otherwise <code>false</code>.
     */
    public static boolean hasCallbackId(Applet applet)
    {
        return applet.getParameter("callbackId") != null;
    }


    public final ResourceUrl resolveUrl(String path)
    {
        return serverUrl.resolve(path);
    }
}
