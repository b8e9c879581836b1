/*
 * Mutable record of one label's position, text, rotation, priority, minimum length and icon
 * feature.
 */
package prirotor.webmap.internal;

public class LabelInfo {
	public int x;
	public int y;
	public boolean removed=false;
	public String text;
	public short angle = 0; // in tenths of a degree
	public short row;
	public short priority;
	public short minLength;
	public Feature icon;
}
