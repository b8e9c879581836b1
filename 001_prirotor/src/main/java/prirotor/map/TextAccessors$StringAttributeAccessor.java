package prirotor.map;

import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.DataCursor;
import prirotor.webmap.internal.TypeDescriptor;

/**
 * Accesses a single attribute or a fixed text.
 */
public final class TextAccessors$StringAttributeAccessor extends TextAccessors$DefaultTextAccessor
{
  /**
   * Short.MAX_VALUE stays until config() or the index constructor sets a real field.
   */
  private short attributeIndex = Short.MAX_VALUE;
  private String literalText;
  
  public TextAccessors$StringAttributeAccessor()
  {
  }
  
  /**
   * Creates a new StringAttributeAccessor.
   * 
   * @param indexOfAttribute
   *            the number of the field containing the text, starting from zero.
   */
  public TextAccessors$StringAttributeAccessor(short indexOfAttribute)
  {
    this.attributeIndex = indexOfAttribute;
  }

  public TextAccessors$StringAttributeAccessor(String text)
  {
    this.literalText = text;
  }
  
  public final String getText(DataCursor record)
  {
    // A non-null literal text takes precedence over the attribute.
    String ret = literalText == null ? attributeText( record.shift( attributeIndex ) ) : literalText;
    return ret;
  }
  
  public final void config(ConfigNode source, TypeDescriptor info)
  {
    String attributeName = source.getValue("textAttribute");
    // Resolves the attribute name to a field index against the label schema.
    attributeIndex = info.indexOfField(attributeName);
  }
  
}
