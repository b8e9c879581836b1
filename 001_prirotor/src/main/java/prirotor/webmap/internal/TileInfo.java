/*
 * Mutable record of position, size, level, label, flags and style shared by tile and label items.
 */
package prirotor.webmap.internal;

public class TileInfo
{
  public boolean visible=false;

  public short minX;

  public short minY;

  public short level;

  public int width;

  public int height;

  public String label;

  public short flags=0;

  public GeometryBuilder style;

}
