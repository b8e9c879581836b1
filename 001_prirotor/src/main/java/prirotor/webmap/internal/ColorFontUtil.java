/*
 * Reads map style settings from ConfigNode entries and turns them into AWT fonts and colors, point
 * arrays and URLs. Fonts are written as "family-STYLE-size", and colors as "r g b", "r g b a" or
 * the word "transparent". The resource variants also accept "$name", which looks up a shared
 * object in one of the MapResources tables; any other text is parsed literally and wrapped
 * together with that text. When a tag is absent, the caller's default is returned and nothing is
 * parsed.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;

import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class ColorFontUtil {

    // Defaults

    public static final NamedColor defaultColor =
            new NamedColor("0 0 0", Color.black);

    /**
     * Its name string follows the same "family-STYLE-size" format that parseFont accepts.
     */
    public static final NamedFont defaultFont =
            new NamedFont("SansSerif-PLAIN-12",
                          new Font("SansSerif", Font.PLAIN, 12));

    // Getting styles

    private ColorFontUtil() {
    }

    /**
     * Returns defaultFont when the tag is absent; callers that pass null must handle null
     * themselves.
     */
    public static Font getFont(ConfigNode node, String tag,
            Font defaultFont) throws WebMapException {
        if( !node.hasValue(tag) )
            return defaultFont;

        String fontStyle = node.getValue(tag);
        return parseFont(fontStyle);
    }

    private static Font parseFont(String fontStyle) throws WebMapException {
        // Example: "SansSerif-BOLD-12" splits into family SansSerif, style BOLD and size 12. A
        // family name that itself contains '-' yields more than three parts and is rejected.
        String[] cols = StringSplitter.split(fontStyle, '-');
        if( cols.length != 3 )
            throw new WebMapException("A font must contain 3 components");

        // A non-numeric size escapes as NumberFormatException rather than WebMapException.
        int size = Integer.parseInt(cols[2]);
        int style = Font.PLAIN;
        
        if (cols[1].equals("PLAIN")) {
            style = Font.PLAIN;
        }
        else if (cols[1].equals("BOLD")) {
            style = Font.BOLD;
        }
        else if (cols[1].equals("ITALIC")) {
            style = Font.ITALIC;
        }
        else if (cols[1].equals("BOLD_ITALIC")) {
            // Font styles are bit flags, so OR-ing them gives bold italic.
            style = Font.ITALIC | Font.BOLD;
        }
        else {
            throw new WebMapException("Unknown font style: " + cols[1]);
        }

        return new Font(cols[0], style, size);
    }

    public static Color parseColor(String colorStyle) throws WebMapException {
        // transparent is special
        if (colorStyle.equals("transparent")) {
            // An alpha of zero makes anything drawn with this color invisible.
            return PlatformSpecifics.createColor(0, 0, 0, 0);
        }
        
        // Example: "255 0 0" becomes red with alpha 255, and "255 0 0 128" becomes the same red
        // with alpha 128. Non-numeric parts escape as NumberFormatException.
        String[] cols = StringSplitter.split(colorStyle, ' ');

        if( cols.length == 4 )
            return PlatformSpecifics.createColor(
                    Integer.parseInt(cols[0]),
                    Integer.parseInt(cols[1]),
                    Integer.parseInt(cols[2]),
                    Integer.parseInt(cols[3]));
        else if( cols.length == 3)
            return PlatformSpecifics.createColor(
                    Integer.parseInt(cols[0]),
                    Integer.parseInt(cols[1]),
                    Integer.parseInt(cols[2]),
                    255);
        else
            throw new WebMapException("A color must contain 3 or 4 components");
    }

    /**
     * As in getFont, an absent tag returns the given default here.
     */
    public static Color getColor(ConfigNode node, String tag,
                                 Color defaultColor) throws WebMapException {
        if( node.hasValue(tag) ) {
            String colorStyle = node.getValue(tag);
            return parseColor(colorStyle);
        }
        else
            return defaultColor;
    }

    public static PointArray2D getPointArray(ConfigNode node, String tag, PointArray2D defaultValue)
            throws WebMapException {
        if( node.hasValue(tag)) {
            // The tag's value is read as a flat list x0 y0 x1 y1 and so on.
            String[] rawPts = node.getValue(tag, (String[])null);

            PointArray2D retVal = new PointArray2D();

            // An odd trailing value is dropped, so 5 values give 2 points. i<<1 equals 2*i, the
            // index of each point's x.
            int count = rawPts.length/2;
            // Capacity for every point is reserved before the points are set by index.
            retVal.ensureCapacity(count);

            for( int i = 0; i < count; i++ ) {
                try {
                    retVal.setPoint(i, Double.valueOf(rawPts[i<<1]).doubleValue(),
                                       Double.valueOf(rawPts[(i<<1) + 1]).doubleValue());
                }
                catch(NumberFormatException nfe) {
                    // Only parse failures are converted here, and the original exception is not
                    // attached.
                    throw new WebMapException("Non-numeric value in point array!");
                }
            }

            return retVal;
        }
        else
            return defaultValue;
    }

    /**
     * Loaded on the first resource URL and reused after that. Class.getResource resolves relative
     * paths against this class's package and returns null when nothing is found.
     */
    private static Class resourceClass;

    public static URL toURL(ResourceUrl url) {
        try {
            if (url.isResource()) {
                if (resourceClass == null)
                    resourceClass = loadClass("prirotor.webmap.internal.ColorFontUtil");
                return resourceClass.getResource(url.getPath());
            }
            else if (url.protocol.equals("file"))
                return new URL("file", "", url.getPath());
            else
                return new URL(url.toString());
        }
        catch (MalformedURLException mfe) {
            // The checked MalformedURLException is rethrown as an unchecked exception.
            throw new IllegalArgumentException(url +
                    " could not be converted to a URL.");
        }
    }

    public static NamedColor getColorResource(ConfigNode node,
            String tag, MapResources res, NamedColor defaultColor)
            throws WebMapException {
        // A null default here means an absent tag returns defaultColor.
        String colorValue = node.getValue(tag, (String)null);

        NamedColor retVal = null;

        if( colorValue == null ) {
            return defaultColor;
        }
        else {
            // "$name" refers to a named color in the map resources
            if( res != null && colorValue.length() > 0 && colorValue.charAt(0) == '$' ) {
                String name = colorValue.substring(1);
                retVal = (NamedColor) res.store.primaryTable.get(name);
                if( retVal == null )
                    throw new IllegalArgumentException("Resource color named <" + name + "> not found.");
            }
        }

        if( retVal == null ) {
            // The original text is kept next to the parsed color.
            retVal = new NamedColor(colorValue, parseColor(colorValue));
        }

        return retVal;
    }

    public static Placemark getSymbolResource(ConfigNode node,
            String tag, MapResources res, Placemark defaultSymbol) {

        String symbolValue = node.getValue(tag, (String)null);

        Placemark retVal = null;

        if( symbolValue == null ) {
            return defaultSymbol;
        }
        else {
            // "$name" refers to a named symbol in the map resources
            if( res != null && symbolValue.length() > 0 && symbolValue.charAt(0) == '$' ) {
                String name = symbolValue.substring(1);
                // Symbols come from secondaryTable. A hit is returned directly, bypassing path
                // resolution.
                retVal = (Placemark) res.store.secondaryTable.get(name);
                if (retVal == null)
                    throw new IllegalArgumentException("Resource symbol named <" + name + "> not found.");
                return retVal;
            }
        }

        // Literal symbol values are taken as paths resolved relative to the node.
        String path = node.absolutePath(symbolValue);
        retVal = new Placemark(symbolValue, path);

        return retVal;
    }

    public static NamedFont getFontResource(ConfigNode node,
            String tag, MapResources res, NamedFont defaultFont) throws WebMapException {
        String fontValue = node.getValue(tag, (String)null);

        NamedFont retVal = null;

        if( fontValue == null ) {
            return defaultFont;
        }
        else {
            // "$name" refers to a named font in the map resources
            if( res != null && fontValue.length() > 0 && fontValue.charAt(0) == '$' ) {
                String name = fontValue.substring(1);
                // Fonts come from tertiaryTable.
                retVal = (NamedFont) res.store.tertiaryTable.get(name);
                if( retVal == null )
                    throw new IllegalArgumentException("Resource font named <" + name + "> not found.");
            }
        }

        if( retVal == null ) {
            // As with colors, the literal text is kept next to the parsed font.
            retVal = new NamedFont(fontValue, parseFont(fontValue));
        }

        return retVal;
    }

    public static String nonBlank(String val) {
        // Whitespace-only text becomes null and null passes through unchanged; any other value is
        // returned untrimmed.
        if (val != null && val.trim().length() == 0)
            return null;
        else
            return val;
    }

    private static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (java.lang.ClassNotFoundException e) {
	    // The lookup failure becomes an Error that keeps the original exception as its cause.
	    throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
	}
    }
}
