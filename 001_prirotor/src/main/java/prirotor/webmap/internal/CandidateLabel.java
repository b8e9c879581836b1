package prirotor.webmap.internal;

/**
 * A label candidate at a point, with an angle and an anchor; ordered by level.
 */
final class CandidateLabel extends TileInfo implements Orderable {
  public int xPos;
  public int yPos;
  public float angle;
  public LabelAnchor placement;

  public CandidateLabel(int xPos, int yPos, short minX, short minY, String label, short level, float angle, LabelAnchor
      placement) {
    this.xPos = xPos;
    this.yPos = yPos;
    this.angle = angle;
    this.minX = minX;
    this.minY = minY;
    this.label = label;
    this.level = level;
    this.visible = false;
    this.placement = placement;
  }

  /**
   * Orders candidates from the highest level down.
   */
  public final int compareTo(Orderable other) {
    return (((CandidateLabel) other).level - level);
  }
}
