/*
 * Label placement item that adds rank, span and placement state to TileInfo. Subclasses decide
 * overlap and placement against a QuickLabeler, and compareTo fixes the processing order.
 */
package prirotor.webmap.internal;

import prirotor.labeler.QuickLabeler;

public abstract class LabelItem extends TileInfo implements Orderable
{
  public int rank;

  int order;

  public int spanX;


  public int spanY;

  public abstract boolean overlaps(int left, int top, int right, int bottom);


  public byte alpha=1;

  public boolean placed=false;

 
  public int extra;

 

  public abstract boolean tryPlace(int sourceLevel, QuickLabeler engine, int minSpacing);

  public abstract void place(QuickLabeler engine);

  /**
   * Sorts higher level first, then higher order, then smaller minX, then larger rank plus spanX.
   * For example, this level 2 against other level 5 returns 3, which places this after the other.
   */
  public final int compareTo(Orderable other)
  {
    LabelItem otherInfo=(LabelItem)other;
    if (otherInfo.level!=this.level)
      return otherInfo.level-this.level;

    if (otherInfo.order!=this.order)
      return otherInfo.order-this.order;

    if (this.minX!=otherInfo.minX)
      return this.minX-otherInfo.minX;

    return otherInfo.rank+otherInfo.spanX-(this.rank+this.spanX);
  }
 
  public LabelAnchor owner;
  
  public boolean isHidden()
  {
    return false;
  }
  
}
