/*
 * Builds the key text U<mapName>|<key>|<context URL>|<page URL> from values fixed at construction,
 * so every path gives the same result; with an empty key the first two fields read U<mapName>||.
 */
package prirotor.webmap.internal;

import java.net.URL;

/**
 * Builds a key from the map name, the key parameter and the URLs.
 */
final class MapUrlProvider implements PathResolver
{

    private final WebMapParameters parameters;
    private final String urlText;
    private final String pageUrlText;

    public MapUrlProvider(WebMapParameters parameters, URL context)
    {
        this.parameters = parameters;
        // A null context URL is written as the literal text null.
        this.urlText = context == null ? "null" : context.toString();
        this.pageUrlText = parameters.pageUrl.toString();
    }

    public final String resolve(String path)
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("U");
        sb.append(parameters.mapName);
        sb.append("|");
        sb.append(parameters.key);
        sb.append("|");
        sb.append(urlText);
        sb.append("|");
        sb.append(pageUrlText);

        return sb.toString();
    }
}
