/*
 * Shared JTS GeometryFactory whose coordinate sequences are packed double arrays. The nested
 * factory overrides creation from Coordinate arrays to always build two-dimensional sequences
 * without measures, so any Z values in the input coordinates are dropped.
 */
package prirotor.server.impl;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFactory;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.impl.PackedCoordinateSequence;
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory;

public final class GeometryFactoryHolder {
    public static final GeometryFactory geometryFactory = new GeometryFactory(PackedSequenceFactory.INSTANCE);

    static final class PackedSequenceFactory extends PackedCoordinateSequenceFactory {
        public static final CoordinateSequenceFactory INSTANCE = new PackedSequenceFactory();

        private PackedSequenceFactory() {
        }

        public final CoordinateSequence create(Coordinate[] coordinates) {
            return new PackedCoordinateSequence.Double(coordinates, 2, 0);
        }
    }
}
