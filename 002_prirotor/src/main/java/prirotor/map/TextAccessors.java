/*
 * Holds a width by height grid of bytes stored row by row, with cell access, fill and paste,
 * alongside a family of nested text accessors that turn map objects into label strings and measure
 * them. DefaultTextAccessor keeps an attribute-keyed table of fonts and caches FontMetrics per
 * font once calculateMetrics has run with a Graphics; before that, textSize falls back to toolkit
 * metrics. Subclasses supply getText from either a fixed string or a numbered attribute converted
 * by attributeToString. UpperTextAccessor and MixedTextAccessor change the case of that text, and
 * StringAttributeAccessor returns it as it is.
 */
package prirotor.map;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoObject;
import prirotor.labeler.TextAccessor;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.AttributeTable;
import prirotor.server.impl.GeoUtils;
import prirotor.server.impl.NamedFont;
import prirotor.server.impl.StyleParser;
import prirotor.server.impl.Strings;

public class TextAccessors {
    private final int width, height; // Size
    private final byte[] data;
    private byte noDataValue = -128;
    public final GeoUtils cache;

    public TextAccessors(int w, int h, GeoUtils cache) {
        this.width = w;
        this.height = h;
        // Cells are row-major at index y*width+x, so with width 4, cell (1,2) is index 9. An x
        // outside 0..width-1 lands in a neighbouring row rather than failing.
        this.data = new byte[w * h];
        // A null cache argument is replaced with a new GeoUtils.
        this.cache = cache == null ? new GeoUtils() : cache;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public byte getCell(int x, int y) {
        return this.data[y * this.width + x];
    }

    public void setCell(int x, int y, byte value) {
        this.data[y * this.width + x] = value;
    }

    public void fill(byte value) {
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                this.setCell(x, y, value);
            }
        }
    }

    /**
     * Copies the whole source grid with its corner at the given offset; the target must fit
     * xOffset+source width and yOffset+source height.
     */
    public void paste(int xOffset, int yOffset, TextAccessors worldMap) {
        for (int src_y = 0; src_y < worldMap.height; src_y++) {
            for (int src_x = 0; src_x < worldMap.width; src_x++) {
                byte value = worldMap.getCell(src_x, src_y);
                this.setCell(src_x + xOffset, src_y + yOffset, value);
            }
        }
    }

    /**
     * A text accessor that returns all text in upper case.
     */
    public static final class UpperTextAccessor extends DefaultTextAccessor {

        private short attributeId;
        private String text;
        /**
         * One buffer is reused by every call on the same instance.
         */
        private final StringBuffer buffer = new StringBuffer(20);

        public UpperTextAccessor(short attributeId) {
            this.attributeId = attributeId;
        }

        public UpperTextAccessor(String text) {
            this.text = text;
        }

        public final String getText(DataObject dataObject) {
            // A fixed text takes priority over the attribute. Each char is upper-cased separately,
            // so "Main st." becomes "MAIN ST.".
            String source = this.text == null ? attributeToString(dataObject.getSubobject(this.attributeId)) : this.text;
            int length = source.length();
            this.buffer.setLength(0);
            for (int i = 0; i < length; i++) {
                char ch = source.charAt(i);
                this.buffer.append(Character.toUpperCase(ch));
            }
            return new String(this.buffer);
        }
    }

    public static final class MixedTextAccessor extends DefaultTextAccessor {
        private short attributeId;
        private String text;

        public MixedTextAccessor(short attributeId) {
            this.attributeId = attributeId;
        }

        public MixedTextAccessor(String text) {
            this.text = text;
        }

        public final String getText(DataObject dataObject) {
            String source = this.text == null ? attributeToString(dataObject.getSubobject(this.attributeId)) : this.text;
            return Strings.capitalizeWords(source, 0, source.length());
        }
    }

    /**
     * Returns a string attribute as is.
     * <p/>
     * <table border="1" cellpadding="2" cellspacing="0">
     * <tr>
     * <th>Key</th>
     * <th>Description</th>
     * </tr>
     * <tr valign="top">
     * <td>textAttribute</td>
     * <td>Overrides the attribute given by the constructor argument.</td>
     * </tr>
     * </table>
     */
    public static final class StringAttributeAccessor extends DefaultTextAccessor {
        /**
         * 32767 is the attribute used until a constructor or config sets another.
         */
        private short attributeId = 32767;
        private String text;

        public StringAttributeAccessor() {
        }

        public StringAttributeAccessor(short attributeId) {
            this.attributeId = attributeId;
        }

        public StringAttributeAccessor(String text) {
            this.text = text;
        }

        public final String getText(DataObject dataObject) {
            if(this.text == null) {
                return attributeToString(dataObject.getSubobject(this.attributeId));
            } else {
                return text;
            }
        }

        public final void config(ConfigNode cfg, ClassObject classObj) throws Exception {
            // Replaces the attribute with the one named by textAttribute, but a fixed text given
            // to the constructor still wins in getText.
            this.attributeId = classObj.getAttributeId(cfg.getValue("textAttribute"));
        }
    }

    /**
     * Base text accessor that picks a font by an attribute value and measures the text with it.
     */
    public static abstract class DefaultTextAccessor extends TextAccessor {

        private final AttributeTable fonts;
        private boolean metricsReady = false;

        public DefaultTextAccessor() {
            // Starts with only a default entry using StyleParser.defaultFont.
            this.fonts = new AttributeTable(new FontEntry(StyleParser.defaultFont));
        }

        // interface methods ------------------------------------------------

        public final void addFont(String stringValue, NamedFont font) throws Exception {
            // Adding or replacing a font clears the ready flag, so the next calculateMetrics
            // measures the new entry.
            this.fonts.setValueByKey(stringValue, new FontEntry(font));
            this.metricsReady = false;
        }

        public final void setDefaultFont(NamedFont font) {
            this.fonts.defaultValue = new FontEntry(font);
            this.metricsReady = false;
        }

        /**
         * Initializes the actual attribute value -> font contents from the given class object.
         */
        public final void init(ClassObject classObj, NamedFont defaultFont, String fontAttribute) {
            if (defaultFont != null) {
                this.setDefaultFont(defaultFont);
            }
            if (fontAttribute != null && classObj != null) {
                this.fonts.bindAttribute(classObj, fontAttribute);
            }
        }

        /**
         * Once ready, this returns immediately. Otherwise it measures only entries that have no
         * metrics yet, using the given Graphics.
         */
        public final void calculateMetrics(Graphics g) {
            if (this.metricsReady) {
                return;
            }
            for (int i = 0; i < this.fonts.size; i++) {
                FontEntry entry = (FontEntry) this.fonts.getValue(i);
                if (entry.metrics == null) {
                    entry.metrics = g.getFontMetrics(entry.font.font);
                }
            }
            this.metricsReady = true;
        }

        public final Font getFont(GeoObject geoObj) {
            return ((FontEntry) this.fonts.getValueFor(geoObj)).font.font;
        }

        public final NamedFont getDefaultFont() {
            return ((FontEntry) this.fonts.defaultValue).font;
        }

        public final String getFontAttributeName() {
            return this.fonts.name;
        }

        public final void textSize(String text, GeoObject geoObj, int[] dim) {
            // A null object uses the default entry. Without cached metrics it measures through the
            // default Toolkit. dim[1] is the maximum ascent, not the full line height.
            FontEntry entry = geoObj != null ? (FontEntry) this.fonts.getValueFor(geoObj) : (FontEntry) this.fonts.defaultValue;
            if (entry.metrics == null) {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                FontMetrics fontMetrics = toolkit.getFontMetrics(entry.font.font);
                dim[0] = fontMetrics.stringWidth(text);
                dim[1] = fontMetrics.getMaxAscent();
            } else {
                dim[0] = entry.metrics.stringWidth(text);
                dim[1] = entry.metrics.getMaxAscent();
            }
        }

        public abstract String getText(DataObject obj);

        public void config(ConfigNode cfg, ClassObject classObj) throws Exception {
        }

        // nested classes ---------------------------------------------------

        public final class FontEntry {

            private DefaultTextAccessor owner;
            public NamedFont font;
            public FontMetrics metrics;

            public FontEntry(NamedFont font) {
                this.owner = DefaultTextAccessor.this;
                this.font = font;
            }
        }

        // other methods ----------------------------------------------------

        static String attributeToString(DataObject dataObj) {
            String result;
            ClassObject classObj = dataObj.getClassObject();
            if (classObj.isString()) {
                result = dataObj.getString().replace('\n', ' ');
            } else if (classObj.isEnumeration()) {
                result = dataObj.getEnumerationString();
            } else if (classObj.isPrimitive()) {
                switch (classObj.getPrimitiveType()) {
                    case 0:
                        result = Integer.toString(dataObj.getInt());
                        break;
                    case 2:
                        result = Short.toString(dataObj.getShort());
                        break;
                    case 4:
                        result = Byte.toString(dataObj.getByte());
                        break;
                    case 6:
                        result = dataObj.getBoolean() ? "true" : "false";
                        break;
                    case 9:
                        result = Float.toString(dataObj.getFloat());
                        break;
                    case 10:
                        result = Double.toString(dataObj.getDouble());
                        break;
                    default:
                        throw new ClassCastException("Invalid primitive type.");
                }
            } else {
                throw new ClassCastException("Invalid class.");
            }
            return result;
        }

    }
}
