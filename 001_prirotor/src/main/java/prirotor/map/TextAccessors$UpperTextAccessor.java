package prirotor.map;

import prirotor.webmap.internal.DataCursor;

public final class TextAccessors$UpperTextAccessor extends TextAccessors$DefaultTextAccessor
{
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
  public TextAccessors$UpperTextAccessor(short indexOfAttribute)
  {
    attributeIndex = indexOfAttribute;
  }
  
  public TextAccessors$UpperTextAccessor(String text)
  {
    literalText = text;
  }

  public final String getText(DataCursor record)
  {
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
    
    return new String(buf);
  }
}
