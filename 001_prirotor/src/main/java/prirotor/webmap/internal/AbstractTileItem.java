/*
 * Base for tile nodes wrapping a Cursor2 that report readiness and their TileInfo.
 */
package prirotor.webmap.internal;

abstract public class AbstractTileItem extends DelegatingNode
{
  protected AbstractTileItem(Cursor2 source)
  {
      super(source);
  }

  abstract public boolean isReady();

  abstract public TileInfo getInfo();
}
