package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.net.URL;

/**
 * Reads and checks the applet parameters once, at construction; a missing required parameter
 * throws IllegalArgumentException.
 */
public final class WebMapParameters
{
    static
    {
        Logger.get("prirotor.webmap.WebMapParameters");
    }

////////////////////////////////////////////////
// Object.
////////////////////////////////////////////////

    /**
     * Constructs a parameter set.
     *
     * @param applet  the host applet
     */
    public WebMapParameters(Applet applet)
    {
        // Get the applet instance name.

        callbackId = getRequiredParameter(applet, "callbackId");

        // Use the code base, or the url parameter if there is no code base.

        final String url = getRequiredParameter(applet, "url");
        URL codeBase = applet.getCodeBase();
        // Without a code base the raw url parameter is used, even when it is relative.
        codeBaseUrl = Url.fromUrl(codeBase != null
            ? applet.getCodeBase().toExternalForm() : url);

        // Determine the base URL for URL resolution. A relative url parameter
        // is resolved against the applet code base.

        Url baseUrl;
        final String configUrl = getRequiredParameter(applet, "url");
        // A relative url is resolved against the code base; this calls getCodeBase() again, so it
        // needs a non-null code base.
        if (!Url.isAbsolute(configUrl))
        {
            final Url codebaseUrl = Url.fromUrl(applet.getCodeBase().toExternalForm());
            baseUrl = codebaseUrl.resolve(configUrl);
        }
        else
        {
            baseUrl = Url.fromUrl(configUrl);
        }
        this.baseUrl = baseUrl;

        // The name of the map.

        mapName = getRequiredParameter(applet, "map");

        // The interaction delay.

        interactionDelay = Integer.parseInt(getRequiredParameter(applet, "interactionDelay"));

        // The map key (optional, defaults to the empty string).

        final String key = applet.getParameter("key");
        this.key = key == null ? "" : key;

        // The initial view area (optional).

        InitialView initialView;
        final String initViewX = applet.getParameter("initialViewArea.x");
        // Only the x parameter is tested. Once it is present, y and scale must also be present and
        // numeric, or parsing throws.
        if (initViewX == null)
        {
            initialView = null;
        }
        else
        {
            initialView = new InitialView(
                Double.parseDouble(initViewX),
                Double.parseDouble(applet.getParameter("initialViewArea.y")),
                Integer.parseInt(applet.getParameter("initialViewArea.scale")));
        }
        initialViewArea = initialView;

        // Additional style script (optional).

        style = applet.getParameter("style");

        // The user agent is required but not kept.

        getRequiredParameter(applet, "userAgent");

        // The object is created only for its constructor's side effect and is not kept.
        new DebugSettings(applet);
    } // WebMapParameters()

////////////////////////////////////////////////
// Public methods.
////////////////////////////////////////////////

    /**
     * Returns true if the given applet has the callbackId parameter.
     *
     * @param applet  applet configured to use the webmap
     *
     * @return  true if the callbackId parameter is set
     */
    public static boolean isCallbackEnabled(Applet applet)
    {
        // Unlike the constructor, this check does not throw when the parameter is absent.
        if (applet.getParameter("callbackId") != null)
        {
            return true;
        }

        return false;
    } // isCallbackEnabled()

    /**
     * Resolves the given URL against the base URL.
     *
     * @param url  absolute URL or URL relative to the base URL
     *
     * @return  the resolved URL
     */
    public final Url resolve(String url)
    {
        return baseUrl.resolve(url);
    } // resolve()

    /**
     * Returns the given required parameter or throws an exception if it's not
     * found.
     *
     * @param applet       applet from which to obtain the parameter
     * @param parameter  name of parameter to obtain
     *
     * @return  the parameter value
     */
    private static String getRequiredParameter(Applet applet, String parameter)
    {
        final String value = applet.getParameter(parameter);
        if (value == null)
        {
            throw new IllegalArgumentException("Missing required parameter "
                + parameter + ".");
        }
        return value;
    } // getRequiredParameter()

////////////////////////////////////////////////
// Constants and variables.
////////////////////////////////////////////////

    /**
     * The applet code base, or the url parameter if there is no code base.
     */
    public final Url codeBaseUrl;

    /**
     * The base URL for URL resolution.
     */
    public final Url baseUrl;

    /**
     * The name of the map.
     */
    public final String mapName;

    /**
     * The callback identifier.
     */
    public final String callbackId;

    /**
     * The interaction delay.
     */
    public final int interactionDelay;

    /**
     * The map key.
     */
    public final String key;

    /**
     * The initial view area.
     */
    public final InitialView initialViewArea;

    /**
     * The additional style script URL or null.
     */
    public final String style;
} // class WebMapParameters
