/*
 * A map object with an id, a script export, a bounding-box test and selection flags.
 */
package prirotor.webmap.internal;

public interface MapItem extends MapFeature {
	public String getId();

	String toScript();

	void expandBounds(double[] min, double[] max);

	boolean isInside(double min0, double min1, double max0, double max1);

	void setFlags(boolean isSelected, boolean isHighlighted);
}
