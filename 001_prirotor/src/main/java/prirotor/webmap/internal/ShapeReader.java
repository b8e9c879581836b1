package prirotor.webmap.internal;

import prirotor.PointArray;

/**
 * Reads point coordinates from the X and Y fields stored at the class's maxIndex and the slot
 * after it.
 */
final class ShapeReader extends GeometryBuilder {

	@Override
	public final void setPointsAndRings(final PointArray array, final IntList rings) {
		setPoints(array);
		// A single ring ending at the point count, so the whole shape counts as the outer ring.
		rings.setSize(1, false);
		rings.values[0] = array.size();
	}

	public final void setRange(final int[] startVector, final int[] endVector) {
		PointArray points= new PointArray();
		setPoints(points);
		// Fills startVector and endVector with the bounding box of the shape.
		points.getBounds(startVector, endVector);
	}

	@Override
	public final void setPoints(final PointArray array) {
		array.setDimension(2);
		final TypeDescriptor geometryType = getClassInfo();
		final short filePosition = geometryType.maxIndex;

		switch (geometryType.position) {
			case 7 -> {
				array.resize(1);
				array.setX(0, readInt(filePosition));
				array.setY(0, readInt((short) (filePosition + 1)));
			}
			case 8, 9 -> {
				// start offsets into shared coordinate arrays. Start 10 with count 3 reads
				// elements 10 to 12.
				final int start = getStartIndex(filePosition), count = getCount(filePosition);
				array.resize(count);
				int[] fieldX = (int[]) readArray(filePosition);
				int[] fieldY = (int[]) readArray((short) (filePosition + 1));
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
		final TypeDescriptor shapeType = getClassInfo();
		final short offset = shapeType.maxIndex;

		switch (shapeType.position) {
			case 7 -> {
				vector[0] = readInt(offset);
				vector[1] = readInt((short) (offset + 1));
			}
			case 8, 9 -> {
				int start = getStartIndex(offset), count = getCount(offset);
				// The middle point is used. For example, start 10 and count 5 give index 12.
				final int mid = start + (count / 2);
				int[] fieldX = (int[]) readArray(offset);
				int[] fieldY = (int[]) readArray((short) (offset + 1));
				vector[0] = fieldX[mid];
				vector[1] = fieldY[mid];
			}
			default -> throw new UnexpectedShapeException();
		}
	}

}
