package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveGeometryException;

/**
 * A spatial viewpoint on an object whose geometry is read from its default geometry attributes.
 */
public final class PolylineGeometry extends GeoObject
{
	@Override
	public final void complexGeometry(PointArray dst, IntArray lengths) throws RaveGeometryException
	{
		lineGeometry(dst);
		lengths.resize(1);
		lengths.set(0, dst.size());
	}

	@Override
	public final void getBounds(int[] mins, int[] maxs)
	{
		PointArray tmp = new PointArray();
		lineGeometry(tmp);
		tmp.getBounds(mins, maxs);
	}

	@Override
	public final void lineGeometry(PointArray dst) throws RaveGeometryException
	{
		dst.setDimension(2);

		ClassObject classObject = getClassObject();
		short aId = classObject.getDefaultGeometryAID();

		switch (classObject.getBaseType()) {
		case 7:
			// if the object seems to be a point, turn it into a point line
			dst.resize(1);
			dst.setX(0, getInt(aId));
			dst.setY(0, getInt((short) (aId + 1)));

			break;
		case 8:
		case 9:
			// X and Y coordinates are stored in two consecutive array attributes
			int start = getArrayStartAt(aId);
			int length = getArraySizeAt(aId);
			dst.resize(length);

			int[] x = (int[]) getArrayData(aId);
			int[] y = (int[]) getArrayData((short) (aId + 1));

			for (int i = 0; i < length; i++) {
				dst.setX(i, x[i + start]);
				dst.setY(i, y[i + start]);
			}

			break;
		default:
			throw new RaveGeometryException();
		}
	}

	@Override
	public final void pointGeometry(int[] dst) throws RaveGeometryException
	{
		ClassObject classObject = getClassObject();
		short aId = classObject.getDefaultGeometryAID();
		switch (classObject.getBaseType()) {
		case 7:
			dst[0] = getInt(aId);
			dst[1] = getInt((short) (aId + 1));
			break;
		case 8:
		case 9:
			// turn it into a point with the middle point
			int gfx = getArrayStartAt(aId) + (getArraySizeAt(aId) / 2);
			dst[0] = ((int[]) getArrayData(aId))[gfx];
			dst[1] = ((int[]) getArrayData((short) (aId + 1)))[gfx];

			break;
		default:
			throw new RaveGeometryException();
		}
	}

}
