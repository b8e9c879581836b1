package prirotor.webmap.internal;

import java.net.URL;

final class UrlKeyGenerator implements NameResolver
{
////////////////////////////////////////////////
// Object
////////////////////////////////////////////////

    /**
     * Constructs a URL key generator.
     */
    public UrlKeyGenerator(WebMapParameters parameters_, URL configUrl)
    {
        parameters = parameters_;
        // The literal "null" keeps the key well defined when there is no configuration URL.
        urlText = configUrl == null ? "null" : configUrl.toString();
        baseText = parameters_.codeBaseUrl.toString();
    } // UrlKeyGenerator()

////////////////////////////////////////////////
// NameResolver methods
////////////////////////////////////////////////

    // Description copied from interface.
    public final String resolve(String name)
    {
        final StringBuffer buffer = new StringBuffer();
        // The key ignores the name argument, so every name gives the same key. For example, map
        // "m", key "" and url "u" give "Um||u|base".
        buffer.append("U");
        buffer.append(parameters.mapName);
        buffer.append("|");
        buffer.append(parameters.key);
        buffer.append("|");
        buffer.append(urlText);
        buffer.append("|");
        buffer.append(baseText);
        return buffer.toString();
    } // resolve()

////////////////////////////////////////////////
// Constants and variables.
////////////////////////////////////////////////

    /**
     * The map parameters.
     */
    private final WebMapParameters parameters;

    /**
     * The given URL as text, or "null".
     */
    private final String urlText;

    /**
     * The code base URL as text.
     */
    private final String baseText;
} // class UrlKeyGenerator
