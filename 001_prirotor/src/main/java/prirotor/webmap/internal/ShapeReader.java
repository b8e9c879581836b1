/*
 * Reads 2D shapes from the current record, whose coordinates start at field schema.maxIndex, with
 * x there and y one field later. Position 7 is a single point. Positions 8 and 9 are runs of count
 * entries from offset start in two parallel int arrays. Other positions throw
 * UnexpectedShapeException.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;

final class ShapeReader extends GeometryBuilder {

	@Override
	public final void setPointsAndRings(final PointArray array, final IntList rings) {
		setPoints(array);
		// Reports one ring ending at the last point, so every shape reads as a single outer ring.
		rings.setSize(1, false);
		rings.values[0] = array.size();
	}

	/**
	 * Fills startVector and endVector with the bounds of the shape's points.
	 */
	public final void setRange(final int[] startVector, final int[] endVector) {
		PointArray points= new PointArray();
		setPoints(points);
		points.getBounds(startVector, endVector);
	}

	@Override
	public final void setPoints(final PointArray array) {
		array.setDimension(2);
		final TypeDescriptor geometryType = getSchema();
		final short filePosition = geometryType.maxIndex;

		switch (geometryType.position) {
			case 7 -> {
				array.resize(1);
				array.setX(0, getIntAt(filePosition));
				array.setY(0, getIntAt((short) (filePosition + 1)));
			}
			case 8, 9 -> {
				final int start = getOffsetAt(filePosition), count = getLengthAt(filePosition);
				array.resize(count);
				int[] fieldX = (int[]) getObjectAt(filePosition);
				int[] fieldY = (int[]) getObjectAt((short) (filePosition + 1));
				for (int i=0; i<count; i++) {
					array.setX(i, fieldX[i + start]);
					array.setY(i, fieldY[i + start]);
				}
			}
			default -> throw new UnexpectedShapeException();
		}
	}

	@Override
	public final void setIndices(final int[] vector) {
		final TypeDescriptor shapeType = getSchema();
		final short offset = shapeType.maxIndex;

		switch (shapeType.position) {
			case 7 -> {
				vector[0] = getIntAt(offset);
				vector[1] = getIntAt((short) (offset + 1));
			}
			case 8, 9 -> {
				int start = getOffsetAt(offset), count = getLengthAt(offset);
				// Takes the middle stored point: start 10 and count 5 give index 12.
				final int mid = start + (count / 2);
				int[] fieldX = (int[]) getObjectAt(offset);
				int[] fieldY = (int[]) getObjectAt((short) (offset + 1));
				vector[0] = fieldX[mid];
				vector[1] = fieldY[mid];
			}
			default -> throw new UnexpectedShapeException();
		}
	}

}
