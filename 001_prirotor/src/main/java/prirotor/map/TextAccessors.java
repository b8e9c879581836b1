package prirotor.map;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import prirotor.labeler.TextAccessor;
import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.AttributeTable;
import prirotor.webmap.internal.ColorFontUtil;
import prirotor.webmap.internal.DataCursor;
import prirotor.webmap.internal.GeometryBuilder;
import prirotor.webmap.internal.NamedFont;
import prirotor.webmap.internal.StringSplitter;
import prirotor.webmap.internal.TypeDescriptor;

/**
 * The text accessors of the label layers, as nested classes.
 */
public class TextAccessors
{
  /**
   * Default implementation of {@link TextAccessor}.
   */
  public static abstract class DefaultTextAccessor extends TextAccessor
  {
    /**
     * Pairs a font with its metrics. metrics stays null until calculateMetrics fills it from a
     * Graphics.
     */
    public final class FontEntry
    {
      public NamedFont font;
      public FontMetrics  metrics;

      public FontEntry(NamedFont font)
      {
        this.font = font;
      }
    }
  
    /**
     * addFont and setDefaultFont clear this flag, and calculateMetrics sets it.
     */
    private boolean metricsCalculated = false;
    /**
     * The default entry answers any style that has no font of its own.
     */
    private final AttributeTable fontTable = new AttributeTable( new FontEntry(ColorFontUtil.defaultFont) );
  
    public final void addFont(String styleName, NamedFont font)
    {
      fontTable.setField( styleName, new FontEntry(font) );
      // A new font invalidates cached metrics, so the next calculateMetrics pass fills in the
      // missing ones.
      metricsCalculated = false;
    }
  
    public final void setDefaultFont(NamedFont font)
    {
      // Replaces the whole entry, so the new default has no metrics until the next
      // calculateMetrics pass.
      fontTable.defaultValue = new FontEntry(font);
      metricsCalculated = false;
    }
  
    /** Binds a collection of fonts.
     * @param defaultFont    The default font. May be null.
     * @param textFontName   Name of the attribute holding the font style. May be null.
     */
    public final void init(TypeDescriptor labelType, NamedFont defaultFont, String textFontName)
    {
      // A null default keeps the current default entry, which starts as ColorFontUtil.defaultFont.
      if(defaultFont != null)
        setDefaultFont(defaultFont);

      // A column is bound only when both a type and an attribute name are given.
      if(textFontName != null && labelType != null)
        fontTable.bindColumn( labelType, textFontName );
    }
  
    public final void calculateMetrics(Graphics g)
    {
      // Metrics are computed once per font change; entries that already have metrics are not
      // recomputed.
      if (metricsCalculated) return;
    
      for (int i = 0; i < fontTable.count; ++i)
      {
        FontEntry fontEntry = (FontEntry)fontTable.get(i);
      
        if (fontEntry.metrics == null)
        {
          // Metrics come from the Graphics of the first pass after a change, and later passes keep
          // them even for a different Graphics.
          fontEntry.metrics = g.getFontMetrics(fontEntry.font.font);
        }
      }
    
      metricsCalculated = true;
    }

    public final Font getFont(GeometryBuilder record)
    {
      FontEntry fontEntry = (FontEntry)fontTable.resolveValue(record);
      return fontEntry.font.font;
    }
  
    public final NamedFont getDefaultFont()
    {
      return ( (FontEntry)fontTable.defaultValue ).font;
    }

    public final String getFontAttributeName()
    {
      return fontTable.name;
    }

    /**
     * Writes the width to size[0] and the maximum ascent to size[1], so size needs at least two
     * elements. A null record is measured with the default font.
     */
    public final void textSize(String text, GeometryBuilder record, int size[])
    {
      FontEntry fontEntry;

      if (record != null)
      {
        fontEntry = (FontEntry)fontTable.resolveValue(record);
      }
      else
      {
        fontEntry = (FontEntry)fontTable.defaultValue;
      }

      FontMetrics metrics = fontEntry.metrics;
      // Before calculateMetrics has run, metrics come from the default toolkit, which can differ
      // from the metrics of the target graphics.
      if (metrics == null)
      {
        metrics = Toolkit.getDefaultToolkit().getFontMetrics(fontEntry.font.font);
        size[0] = metrics.stringWidth(text);
        // Height is the maximum ascent of the font, not the height of this particular text.
        size[1] = metrics.getMaxAscent();
      }
      else
      {
        size[0] = fontEntry.metrics.stringWidth(text);
        size[1] = fontEntry.metrics.getMaxAscent();
      }
    }

    /**
     * Returns the text to be displayed.
     * 
     * @param record
     *            a cursor that points to the current record.
     * 
     * @return the text to be displayed.
     */
    abstract public String getText( DataCursor record);

    /**
     * Initializes this TextAccessor with the settings from a configuration file.
     */
    public void config(ConfigNode source, TypeDescriptor info) {}

    /**
     * Formats the current attribute value as text.
     */
    final static String attributeText(DataCursor cursor)
    {
      TypeDescriptor info = cursor.getSchema();

      // Strings are checked before hasValues, so a string field always shows its text and never a
      // value name.
      if (info.isString())
      {
        String string = cursor.getString();
        // Newlines become spaces so the label stays on one line.
        string = string.replace('\n', ' ');
        return string;
      }

      // Fields with enumerated values show their name, not the raw number.
      if (info.hasValues()) return cursor.getFieldName();

      if (info.isPrimitive())
      {
        // Only the descriptor codes listed below are formatted; any other primitive code throws.
        switch (info.getDescriptorCode())
        {
          case 0: return Integer.toString( cursor.getInt() );
          case 2:  return Short.toString( cursor.getShort() );
          case 4: return Byte.toString( cursor.getByte() );
          case 9: return Float.toString( cursor.getFloat() );
          case 10: return Double.toString( cursor.getDouble() );
          case 6:
          {
            boolean value = cursor.getBoolean();
            return value ? "true" : "false";
          }
          default:
            // Unsupported primitive codes and non-primitive types both fail with ClassCastException.
            throw new ClassCastException("Invalid primitive type.");
        }
      }

      throw new ClassCastException("Invalid class.");
    }
  }

  public static final class UpperTextAccessor extends DefaultTextAccessor
  {
    /**
     * The constructor sets one of these. A non-null literalText wins, so new
     * UpperTextAccessor((String) null) reads field 0, the default index.
     */
    private short  attributeIndex;
    private String literalText;
  
    /**
     * Buffer reused between calls, so one instance must not be shared across threads.
     */
    private final StringBuffer buf = new StringBuffer(20);
  
    /**
     * Creates a new UpperTextAccessor that converts the text to upper case.
     * 
     * @param indexOfAttribute
     *            the number of the field containing the text, starting from zero.
     */
    public UpperTextAccessor(short indexOfAttribute)
    {
      attributeIndex = indexOfAttribute;
    }
  
    public UpperTextAccessor(String text)
    {
      literalText = text;
    }

    public final String getText(DataCursor record)
    {
      // A non-null literal text takes precedence over the attribute.
      String source = literalText == null ? attributeText( record.shift( attributeIndex ) ) : literalText;
      int cnt = source.length();
    
      buf.setLength( 0 );
    
      for (int i = 0; i < cnt; ++i)
      {
        char ch = source.charAt( i );
        // Converts per char; unlike String.toUpperCase, this never changes the length, for example
        // 'ß' stays one char.
        buf.append( Character.toUpperCase( ch ) );
      }
    
      // Copies the buffer contents, so the returned string does not change when buf is reused.
      return new String(buf);
    }
  }

  /**
   * Shows either a literal text or one attribute formatted as text.
   */
  public static final class MixedTextAccessor extends DefaultTextAccessor
  {
    /**
     * As in UpperTextAccessor, a null literal text falls back to field 0.
     */
    private short attributeIndex;
    private String literalText;
  
    /**
     * Creates a new MixedTextAccessor.
     * 
     * @param indexOfAttribute
     *            the number of the field containing the text, starting from zero.
     */
    public MixedTextAccessor(short indexOfAttribute)
    {
      this.attributeIndex = indexOfAttribute;
    }

    public MixedTextAccessor(String text)
    {
      this.literalText = text;
    }
  
    public final String getText(DataCursor record)
    {
      // A non-null literal text takes precedence over the attribute.
      String string = literalText == null ? attributeText( record.shift( attributeIndex ) ) : literalText;
      // Passes the whole string, from 0 to its length, through StringSplitter.
      return StringSplitter.capitalizeWords(string, 0, string.length());
    }
  }

  /**
   * Accesses a single attribute or a fixed text.
   */
  public static final class StringAttributeAccessor extends DefaultTextAccessor
  {
    /**
     * Short.MAX_VALUE stays until config() or the index constructor sets a real field.
     */
    private short attributeIndex = Short.MAX_VALUE;
    private String literalText;
  
    /**
     * Leaves attributeIndex at Short.MAX_VALUE until config sets it.
     */
    public StringAttributeAccessor()
    {
    }
  
    /**
     * Creates a new StringAttributeAccessor.
     * 
     * @param indexOfAttribute
     *            the number of the field containing the text, starting from zero.
     */
    public StringAttributeAccessor(short indexOfAttribute)
    {
      this.attributeIndex = indexOfAttribute;
    }

    /**
     * A null text leaves the index at Short.MAX_VALUE, so getText then reads through that index.
     */
    public StringAttributeAccessor(String text)
    {
      this.literalText = text;
    }
  
    public final String getText(DataCursor record)
    {
      // A non-null literal text takes precedence over the attribute.
      return literalText == null ? attributeText( record.shift( attributeIndex ) ) : literalText;
    }
  
    public final void config(ConfigNode source, TypeDescriptor info)
    {
      // Overwrites any index given to the constructor, but a non-null literal text still wins in
      // getText.
      String attributeName = source.getValue("textAttribute");
      // Resolves the attribute name to a field index against the label schema.
      attributeIndex = info.indexOfField(attributeName);
    }
  
  }
}
