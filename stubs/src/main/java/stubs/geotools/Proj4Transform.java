/*
 * Part of the stand-in for GeoTools' referencing (GeoTools is served by no registry): the GeoAPI
 * math transform between two proj4j-held CRSs (Proj4Crs), in the axis order of each. proj4j does
 * the projections and the datum shift.
 */
package stubs.geotools;

import org.geotools.geometry.DirectPosition2D;
import org.opengis.geometry.DirectPosition;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.Matrix;
import org.opengis.referencing.operation.TransformException;
import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.Proj4jException;
import org.osgeo.proj4j.ProjCoordinate;

final class Proj4Transform implements MathTransform {

    private final Proj4Crs source;
    private final Proj4Crs target;

    Proj4Transform(Proj4Crs source, Proj4Crs target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public int getSourceDimensions() {
        // Always two here, unlike GeoTools, where a transform between three-dimensional CRSs has
        // three.
        return 2;
    }

    @Override
    public int getTargetDimensions() {
        return 2;
    }

    @Override
    public DirectPosition transform(DirectPosition ptSrc, DirectPosition ptDst) throws TransformException {
        if (ptSrc.getDimension() != 2 || (ptDst != null && ptDst.getDimension() != 2)) {
            throw new MismatchedDimensionException("Only two-dimensional positions are transformed");
        }
        double[] xy = {ptSrc.getOrdinate(0), ptSrc.getOrdinate(1)};
        transform(xy, 0, xy, 0, 1);
        if (ptDst == null) {
            return new DirectPosition2D(xy[0], xy[1]);
        }
        ptDst.setOrdinate(0, xy[0]);
        ptDst.setOrdinate(1, xy[1]);
        return ptDst;
    }

    @Override
    public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) throws TransformException {
        // a transform of its own for each call: proj4j's transforms keep state while they work
        BasicCoordinateTransform transform = new BasicCoordinateTransform(source.proj, target.proj);
        ProjCoordinate in = new ProjCoordinate();
        ProjCoordinate out = new ProjCoordinate();
        // backwards where the output overlaps the input further on
        boolean backwards = srcPts == dstPts && srcOff < dstOff;
        for (int n = 0; n < numPts; n++) {
            int i = backwards ? numPts - 1 - n : n;
            source.toProj4(srcPts[srcOff + 2 * i], srcPts[srcOff + 2 * i + 1], in);
            try {
                transform.transform(in, out);
            } catch (Proj4jException e) {
                throw new TransformException("Can not transform (" + srcPts[srcOff + 2 * i] + ", "
                        + srcPts[srcOff + 2 * i + 1] + "): " + e.getMessage(), e);
            }
            target.fromProj4(out, dstPts, dstOff + 2 * i);
        }
    }

    @Override
    public MathTransform inverse() {
        return new Proj4Transform(target, source);
    }

    @Override
    public boolean isIdentity() {
        // Only the very same CRS object counts as identity here, while GeoTools also gives an
        // identity transform between equal CRSs.
        return source == target;
    }

    @Override
    public String toString() {
        return source + " -> " + target;
    }

    // The members below are forced by GeoAPI and called by no caller.

    @Override
    public void transform(float[] srcPts, int srcOff, float[] dstPts, int dstOff, int numPts) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void transform(float[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void transform(double[] srcPts, int srcOff, float[] dstPts, int dstOff, int numPts) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Matrix derivative(DirectPosition point) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toWKT() {
        throw new UnsupportedOperationException();
    }
}
