package prirotor.map;

import prirotor.webmap.internal.DataCursor;
import prirotor.webmap.internal.StringSplitter;

/**
 * Shows either a literal text or one attribute formatted as text.
 */
public final class TextAccessors$MixedTextAccessor extends TextAccessors$DefaultTextAccessor
{
  private short attributeIndex;
  private String literalText;
  
  /**
   * Creates a new MixedTextAccessor.
   * 
   * @param indexOfAttribute
   *            the number of the field containing the text, starting from zero.
   */
  public TextAccessors$MixedTextAccessor(short indexOfAttribute)
  {
    this.attributeIndex = indexOfAttribute;
  }

  public TextAccessors$MixedTextAccessor(String text)
  {
    this.literalText = text;
  }
  
  public final String getText(DataCursor record)
  {
    // A non-null literal text takes precedence over the attribute.
    String string = literalText == null ? attributeText( record.shift( attributeIndex ) ) : literalText;
    // Passes the whole string, from 0 to its length, through StringSplitter.
    return StringSplitter.substring(string, 0, string.length());
  }
}
