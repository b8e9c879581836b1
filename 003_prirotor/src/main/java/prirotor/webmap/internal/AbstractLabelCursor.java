/*
 * Base for cursors over a wrapped RaveIterator that step through labels and expose each one.
 */
package prirotor.webmap.internal;

public abstract class AbstractLabelCursor extends DataWrapper {

  public abstract boolean hasNext();

  public abstract LabelInfo current();

  protected AbstractLabelCursor(RaveIterator outer) {
    super(outer);
  }

}
