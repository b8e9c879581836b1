/*
 * Point label record whose natural order is style descending; the width goes into layer and the
 * height into rank, the fields QuickPlacedLabel also reads as width and height.
 */
package prirotor.server.impl;

final class PointLabelItem extends LabelData implements Comparable {
	public int anchorX;
	public int anchorY;
	public LabelPlacement placement;
	public float angle;

	/**
	 * Constructor
	 */
	public PointLabelItem(int x, int y, short width, short height, String text, short labelType, float angle,
			LabelPlacement placement) {
		anchorX = x;
		anchorY = y;
		this.angle = angle;
		this.layer = width;
		this.rank = height;
		this.text = text;
		style = labelType;
		
		visible = false;
		this.placement = placement;
	}
	
	@Override
	public final int compareTo(Object o2) {
		PointLabelItem item2 = (PointLabelItem) o2;
		
		return item2.style - style;
	}
}
