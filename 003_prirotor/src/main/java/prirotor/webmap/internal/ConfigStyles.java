/*
 * Static helpers that turn configuration strings into fonts, colors, point arrays, symbols and
 * URLs. Fonts are written "family-STYLE-size" and colors "r g b", "r g b a" or "transparent". The
 * *Resource variants return the caller's fallback when the key is absent, resolve a leading '$'
 * against the named tables of the map resources, and otherwise parse the literal text. The class
 * cannot be instantiated; its only mutable state is a class reference, loaded once, that is used
 * to look up classpath resources.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;

import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class ConfigStyles {
    public static final NamedColor DEFAULT_COLOR = new NamedColor("0 0 0", Color.black);
    /**
     * Style 0 is java.awt.Font.PLAIN.
     */
    public static final NamedFont DEFAULT_FONT = new NamedFont("SansSerif-PLAIN-12", new Font("SansSerif", 0, 12));

    private ConfigStyles() {}

    public static Font getFont(ConfigNode cfg, String key, Font fallback) throws MapException2 {
        // An absent key returns the fallback unchanged, even when it is null.
        return !cfg.hasValue(key) ? fallback : parseFont(cfg.getValue(key));
    }

    private static Font parseFont(String spec) throws MapException2 {
        // Exactly three dash-separated parts are required, so a family name that contains '-' is
        // rejected. Example: "Serif-BOLD-14" gives family Serif, style 1 and size 14.
        String[] parts = StringSplitter.split(spec, '-');
        if (parts.length != 3)
            throw new MapException2("A font must contain 3 components");
        // A non-numeric size throws NumberFormatException, not MapException2.
        int size = Integer.parseInt(parts[2]);
        // Codes 0 to 3 match java.awt.Font PLAIN, BOLD, ITALIC and BOLD|ITALIC.
        int style;
        if (parts[1].equals("PLAIN"))
            style = 0;
        else if (parts[1].equals("BOLD"))
            style = 1;
        else if (parts[1].equals("ITALIC"))
            style = 2;
        else if (parts[1].equals("BOLD_ITALIC"))
            style = 3;
        else
            throw new MapException2((new StringBuffer("Unknown font style: ")).append(parts[1]).toString());
        return new Font(parts[0], style, size);
    }

    public static Color parseColor(String colorString) throws MapException2 {
        // "transparent" sets all four components to zero, which is fully transparent black.
        if (colorString.equals("transparent"))
            return PlatformSpecifics.createColor(0, 0, 0, 0);
        // Example: "255 0 0" gives red with alpha 255, and "0 0 255 128" keeps alpha 128. A
        // non-numeric part throws NumberFormatException.
        String colors[] = StringSplitter.split(colorString, ' ');
        if (colors.length == 4)
            return PlatformSpecifics.createColor(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]), Integer.parseInt(colors[3]));
        if (colors.length == 3)
            return PlatformSpecifics.createColor(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]), 255);
        else
            throw new MapException2("A color must contain 3 or 4 components");
    }

    public static Color getColor(ConfigNode cfg, String key, Color fallback) throws MapException2 {
        if (cfg.hasValue(key))
            return parseColor(cfg.getValue(key));
        else
            return fallback;
    }

    public static PointArray2D getPointArray(ConfigNode cfg, String key, PointArray2D fallback) throws MapException2 {
        if (cfg.hasValue(key)) {
            // Values form a flat list x0 y0 x1 y1 and so on; count rounds down, so an odd trailing
            // value is ignored. Example: six values give three points, five give two.
            String values[] = cfg.getValue(key, (String[]) null);
            PointArray2D array = new PointArray2D();
            int count = values.length / 2;
            array.setSize(count);
            try {
                for (int i = 0; i < count; i++)
                    array.setPoint(i, Double.valueOf(values[i << 1]).doubleValue(), Double.valueOf(values[(i << 1) + 1]).doubleValue());

            }
            catch (NumberFormatException e) {
                throw new MapException2("Non-numeric value in point array!");
            }
            return array;
        } else {
            return fallback;
        }
    }

    public static URL toURL(Url val) {
        try {
            // Resource paths go through Class.getResource on this class, so a path without a
            // leading '/' resolves relative to its package, and a missing resource returns null.
            if (val.isResource()) {
                if (loaderClass == null)
                    loaderClass = loadClass("prirotor.webmap.internal.ConfigStyles");
                return loaderClass.getResource(val.getPath());
            }
            // File URLs are built from the path alone with an empty host; any other value is
            // parsed from its string form.
            if (val.protocol.equals("file"))
                return new URL("file", "", val.getPath());
            return new URL(val.toString());
        }
        catch (MalformedURLException e) {
            // MalformedURLException becomes an unchecked exception that names the value.
            throw new IllegalArgumentException((new StringBuffer()).append(val).append(" could not be converted to a URL.").toString());
        }
    }

    public static NamedColor getColorResource(ConfigNode cfg, String key, MapResources res, NamedColor fallback) throws MapException2 {
        // A null default lets an absent key be told apart from an empty value.
        String val = cfg.getValue(key, (String) null);
        if (val == null)
            return fallback;
        NamedColor color = null;
        if (res != null) {
            ResourceTables tables = res.tables;
            // a leading '$' refers to a named resource
            if (val.length() > 0 && val.charAt(0) == '$') {
                String name = val.substring(1);
                // An unknown name is an error, not a fallback. Example: "$road" looks up "road" in
                // the color table.
                color = (NamedColor) tables.colors.get(name);
                if (color == null)
                    throw new IllegalArgumentException((new StringBuffer("Resource color named <")).append(name).append("> not found.").toString());
            }
        }
        // Reached for literal values and also when res is null, in which case a "$name" value is
        // parsed as literal color text.
        if (color == null)
            color = new NamedColor(val, parseColor(val));
        return color;
    }

    public static NamedSymbol getSymbolResource(ConfigNode cfg, String key, MapResources res, NamedSymbol fallback) {
        String val = cfg.getValue(key, (String) null);
        if (val == null)
            return fallback;
        if (res != null) {
            ResourceTables tables = res.tables;
            NamedSymbol symbol = null;
            // The same '$' lookup as for colors, against the symbol table.
            if (val.length() > 0 && val.charAt(0) == '$') {
                String name = val.substring(1);
                symbol = (NamedSymbol) tables.symbols.get(name);
                if (symbol == null)
                    throw new IllegalArgumentException((new StringBuffer("Resource symbol named <")).append(name).append("> not found.").toString());
            }
            if (symbol != null)
                return symbol;
        }
        // Literal values are treated as file paths resolved against the config node, and the raw
        // text becomes the symbol's name; with null resources a '$' value also ends up here as a
        // path.
        String filePath = cfg.absolutePath(val);
        return new NamedSymbol(val, filePath);
    }

    public static NamedFont getFontResource(ConfigNode cfg, String key, MapResources res, NamedFont fallback) throws MapException2 {
        String val = cfg.getValue(key, (String) null);
        if (val == null)
            return fallback;
        NamedFont font = null;
        if (res != null) {
            ResourceTables tables = res.tables;
            if (val.length() > 0 && val.charAt(0) == '$') {
                String name = val.substring(1);
                font = (NamedFont) tables.fonts.get(name);
                if (font == null)
                    throw new IllegalArgumentException((new StringBuffer("Resource font named <")).append(name).append("> not found.").toString());
            }
        }
        // Literal text goes through parseFont, and the spec string itself becomes the NamedFont's
        // name.
        if (font == null)
            font = new NamedFont(val, parseFont(val));
        return font;
    }

    public static String nullIfBlank(String name) {
        // Whitespace-only text counts as blank; a non-blank string is returned untrimmed.
        if (name == null || name.trim().length() == 0)
            return null;
        else
            return name;
    }

    private static Class loadClass(String cls) {
        try {
            return Class.forName(cls);
        }
        catch (ClassNotFoundException e) {
            // The checked exception is wrapped in an unchecked error, with the original kept as
            // its cause.
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }

    private static Class loaderClass = null;

}
