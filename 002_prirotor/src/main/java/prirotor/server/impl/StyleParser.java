package prirotor.server.impl;

import java.awt.Color;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;

import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class StyleParser {
    /**
     * Default color.
     */
    public static final NamedColor defaultColor = new NamedColor("0 0 0", Color.black);

    /**
     * Default font.
     */
    public static final NamedFont defaultFont = new NamedFont("SansSerif-PLAIN-12", new Font("SansSerif", 0, 12));

    private StyleParser() {
    }

    /**
     * Extracts a Font.
     * <p>The fonts are specified in the following format:
     * <ul>
     * <li><strong>&lt;family name&gt;</strong>: the name of the font family,
     * that is, the font name without the style (e.g., "Times", "Courier",
     * "Helvetica").
     * <li><strong>&lt;style&gt;</strong>: the font style, which can either be
     * <em>PLAIN</em>, <em>BOLD</em>, <em>ITALIC</em> or <em>BOLD_ITALIC</em>.
     * For example, <em>BOLD</em> means that the font should be rendered in boldface.
     * <li><strong>&lt;size&gt;</strong>: the font size in the traditional units,
     * or points.
     * </ul>
     * <p>As an example, the string "Helvetica-BOLD_ITALIC-12" corresponds to a
     * 12p boldface and italic Helvetica font.
     */
    public static Font getFont(ConfigNode configNode, String attributeName, Font defaultFont) throws ConfigException2 {
        if (!configNode.hasValue(attributeName))
            return defaultFont;
        String fontNotation = configNode.getValue(attributeName);
        return parseFont(fontNotation);
    }

    /**
     * Expects family-STYLE-size. A family name that contains '-' makes more than 3 parts and is
     * rejected; a non-numeric size throws NumberFormatException.
     */
    private static Font parseFont(String fontNotation) throws ConfigException2 {
        String[] parts = Strings.split(fontNotation, '-');
        if (parts.length != 3)
            throw new ConfigException2("A font must contain 3 components");
        int size = Integer.parseInt(parts[2]);
        int style;
        // The numbers 0 to 3 match Font.PLAIN, BOLD, ITALIC and BOLD_ITALIC.
        if (parts[1].equals("PLAIN"))
            style = 0;
        else if (parts[1].equals("BOLD"))
            style = 1;
        else if (parts[1].equals("ITALIC"))
            style = 2;
        else if (parts[1].equals("BOLD_ITALIC"))
            style = 3;
        else
            throw new ConfigException2("Unknown font style: " + parts[1]);
        return new Font(parts[0], style, size);
    }

    /**
     * Extracts a Color.
     * <p>Colors are specified in a very simple way.
     * <p>The most important way is to use three non-negative integers between 0 and 255,
     * separated by spaces, in the following format:
     * <ul>
     * <li><strong>&lt;red_value&gt;</strong>: the red component of the RGB color definition;
     * <li><strong>&lt;green_value&gt;</strong>: the green component of the RGB color definition;
     * <li><strong>&lt;blue_value&gt;</strong>: the blue component of the RGB color definition.
     * </ul>
     * As an example, the string "0 255 0" denotes the pure green color.
     * Another, less usual possibility is to specify a fourth integer between 0 and 255
     * which specifies the amount of transparency of the color. This transparency value
     * is found in the alpha channel. If the alpha channel is 255, the color is completely
     * opaque. On the contrary, a null alpha channel makes the color completely transparent (invisible).
     * Here is how you would specify a 50%-transparent pure blue color:
     * <br>&nbsp;&nbsp;<strong>0 0 255 128</strong>.
     * <p>Finally, the name <em>transparent</em> denotes a completely transparent color.
     */
    public static Color parseColor(String colorNotation) throws ConfigException2 {
        if (colorNotation.equals("transparent"))
            return PlatformFacade.makeColor(0, 0, 0, 0);
        // Components are split on single spaces, so repeated spaces produce extra empty components
        // that fail the count or the number parsing.
        String[] components = Strings.split(colorNotation, ' ');
        if (components.length == 4)
            return PlatformFacade.makeColor(Integer.parseInt(components[0]), Integer.parseInt(components[1]), Integer.parseInt(components[2]), Integer.parseInt(components[3]));
        if (components.length == 3)
            return PlatformFacade.makeColor(Integer.parseInt(components[0]), Integer.parseInt(components[1]), Integer.parseInt(components[2]), 255);
        throw new ConfigException2("A color must contain 3 or 4 components");
    }

    /**
     * Extracts a color.
     *
     * The format of the string is explained in {@link #parseColor(String)}.
     *
     * @param configNode     a {@link ConfigNode} containing the XML-description of the MapFeature.
     * @param attributeName  the name of the attribute that contains the data that needs to be parsed.
     * @param defaultColor   a default color.
     * @return the parsed color.
     *
     * @throws ConfigException2
     *          if the configuration description is invalid.
     */
    public static Color getColor(ConfigNode configNode, String attributeName, Color defaultColor) throws ConfigException2 {
        if (configNode.hasValue(attributeName)) {
            String colorNotation = configNode.getValue(attributeName);
            return parseColor(colorNotation);
        } else
            return defaultColor;
    }

    /**
     * Extracts a point array.
     *
     * The string describing the point array is composed of a simple sequence
     * of real numbers. Two values are interpreted as an (x,y) couple.
     *
     * @param configNode     a {@link prirotor.misc.ConfigNode} containing the XML-description of the MapFeature.
     * @param attributeName  the name of the attribute that contains the data that needs to be parsed.
     * @param defaultPoints  a default point array.
     *
     * @return the parsed point array.
     *
     * @throws ConfigException2
     *          if the configuration description is invalid.
     */
    public static PointArray2D getPointArray(ConfigNode configNode, String attributeName, PointArray2D defaultPoints) throws ConfigException2 {
        if (configNode.hasValue(attributeName)) {
            // An odd trailing value is dropped, since the point count is half the number of values
            // rounded down.
            String[] stringPoints = configNode.getValue(attributeName, (String[]) null);
            PointArray2D pa = new PointArray2D();
            int nPoints = stringPoints.length / 2;
            pa.resize(nPoints);
            try {
                for (int i = 0; i < nPoints; i++)
                    pa.set(i, Double.valueOf(stringPoints[i << 1]), Double.valueOf(stringPoints[(i << 1) + 1]));
            } catch (NumberFormatException nfe) {
                throw new ConfigException2("Non-numeric value in point array!");
            }
            return pa;
        } else
            return defaultPoints;
    }

    /**
     * Converts a rave url into a standard java.net.URL.
     */
    public static URL toUrl(Url url) {
        try {
            // Resource paths are resolved against this class's class loader and may give null when
            // the resource is not found.
            if (url.isResource())
                return StyleParser.class.getResource(url.getPath());
            if (url.scheme.equals("file"))
                return new URL("file", "", url.getPath());
            return new URL(url.toString());
        } catch (MalformedURLException mue) {
            throw new IllegalArgumentException(url + " could not be converted to a URL.");
        }
    }

    /**
     * Extracts a color.
     *
     * The format of the string is explained in {@link #parseColor(String)}.
     *
     * @param configNode     a {@link prirotor.misc.ConfigNode} containing the XML-description of the MapFeature.
     * @param attributeName  the name of the attribute that contains the data that needs to be parsed.
     * @param resources      a {@link MapResources} used to look up "$resource-name".
     * @param defaultColor   a default color.
     *
     * @return the parsed color.
     *
     * @throws ConfigException2 if the configuration description is invalid.
     */
    public static NamedColor getResourceColor(ConfigNode configNode, String attributeName, MapResources resources, NamedColor defaultColor) throws ConfigException2 {
        String colorNotation = configNode.getValue(attributeName, (String) null);
        if (colorNotation == null) {
            return defaultColor;
        } else {
            NamedColor resolvedColor = null;
            if (resources != null) {
                StyleRegistry resourcesTable = resources.resources;
                // A leading '$' names a registry entry that must exist. Without resources, the '$'
                // text falls through and is parsed as a literal value.
                if ((colorNotation.length() > 0) && (colorNotation.charAt(0) == '$')) {
                    String resourceName = colorNotation.substring(1);
                    if ((resolvedColor = resourcesTable.getColor(resourceName)) == null)
                        throw new IllegalArgumentException("Resource color named <" + resourceName + "> not found.");
                }
            }
            if (resolvedColor == null)
                resolvedColor = new NamedColor(colorNotation, parseColor(colorNotation));
            return resolvedColor;
        }
    }

    public static NamedSymbol getResourceSymbol(ConfigNode configNode, String attributeName, MapResources resources, NamedSymbol defaultSymbol) throws ConfigException2 {
        String urlNotation = configNode.getValue(attributeName, (String) null);
        if (urlNotation == null) {
            return defaultSymbol;
        } else {
            if (resources != null) {
                StyleRegistry resourcesTable = resources.resources;
                if ((urlNotation.length() > 0) && (urlNotation.charAt(0) == '$')) {
                    String resourceName = urlNotation.substring(1);
                    NamedSymbol result;
                    if ((result = resourcesTable.getSymbol(resourceName)) == null)
                        throw new IllegalArgumentException("Resource symbol named <" + resourceName + "> not found.");
                    else
                        return result;
                }
            }
            // Symbol paths that are not '$' names are made absolute relative to the configuration
            // node.
            String urlText = configNode.absolutePath(urlNotation);
            return new NamedSymbol(urlNotation, urlText);
        }
    }

    /**
     * Returns a NamedFont with the specified configNode, attributeName, resource table, and default font.
     */
    public static NamedFont getResourceFont(ConfigNode configNode, String attributeName, MapResources resources, NamedFont defaultFont) throws ConfigException2 {
        String urlNotation = configNode.getValue(attributeName, (String) null);
        if (urlNotation == null) {
            return defaultFont;
        } else {
            NamedFont resolvedFont = null;
            if (resources != null) {
                StyleRegistry resourcesTable = resources.resources;
                if ((urlNotation.length() > 0) && (urlNotation.charAt(0) == '$')) {
                    String resourceName = urlNotation.substring(1);
                    if ((resolvedFont = resourcesTable.getFont(resourceName)) == null)
                        throw new IllegalArgumentException("Resource font named <" + resourceName + "> not found.");
                }
            }
            if (resolvedFont == null) {
                resolvedFont = new NamedFont(urlNotation, parseFont(urlNotation));
            }
            return resolvedFont;
        }
    }

    public static String stringOf(Object arg) {
        return (arg == null) ? "" : arg.toString();
    }

    public static String nonBlankOrNull(String string) {
        return ((string == null) || (string.trim().length() == 0)) ? null : string;
    }
}
