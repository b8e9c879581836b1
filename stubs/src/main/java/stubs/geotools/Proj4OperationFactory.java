/*
 * Part of the stand-in for GeoTools' referencing (GeoTools is served by no registry): builds the
 * operation between two proj4j-held CRSs (Proj4Crs). Where the two stand on different datums and
 * one of them does not say how it relates to WGS84, the datum shift is left out: a lenient factory
 * marks the operation with PositionalAccuracyImpl.DATUM_SHIFT_OMITTED, a strict one refuses it.
 */
package stubs.geotools;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.geotools.metadata.iso.quality.PositionalAccuracyImpl;
import org.opengis.metadata.citation.Citation;
import org.opengis.metadata.extent.Extent;
import org.opengis.metadata.quality.PositionalAccuracy;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.Conversion;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.CoordinateOperationFactory;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.OperationMethod;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.util.GenericName;
import org.opengis.util.InternationalString;

public final class Proj4OperationFactory implements CoordinateOperationFactory {

    private final boolean lenientDatumShift;

    public Proj4OperationFactory(boolean lenientDatumShift) {
        this.lenientDatumShift = lenientDatumShift;
    }

    @Override
    public CoordinateOperation createOperation(CoordinateReferenceSystem sourceCRS, CoordinateReferenceSystem targetCRS)
            throws OperationNotFoundException {
        // Other CRSs are refused in this stub, unlike GeoTools, whose factory works through the
        // GeoAPI interfaces and takes CRSs of any implementation.
        if (!(sourceCRS instanceof Proj4Crs) || !(targetCRS instanceof Proj4Crs)) {
            throw new OperationNotFoundException("Only CRSs of this factory's kind are transformed");
        }
        Proj4Crs source = (Proj4Crs) sourceCRS;
        Proj4Crs target = (Proj4Crs) targetCRS;
        boolean shiftOmitted = !source.sameDatum(target) && !(source.datumShiftKnown && target.datumShiftKnown);
        if (shiftOmitted && !lenientDatumShift) {
            throw new OperationNotFoundException("No datum shift known between " + source + " and " + target);
        }
        // Where the datums differ and the shift is made, this set stays empty, unlike GeoTools,
        // which marks such an operation with DATUM_SHIFT_APPLIED.
        Set<PositionalAccuracy> accuracy = shiftOmitted
                ? Collections.singleton(PositionalAccuracyImpl.DATUM_SHIFT_OMITTED)
                : Collections.<PositionalAccuracy>emptySet();
        return new Operation(source, target, accuracy);
    }

    // The members below are forced by GeoAPI and called by no caller.

    @Override
    public CoordinateOperation createOperation(CoordinateReferenceSystem sourceCRS, CoordinateReferenceSystem targetCRS,
            OperationMethod method) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CoordinateOperation createConcatenatedOperation(Map<String, ?> properties, CoordinateOperation... operations) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Conversion createDefiningConversion(Map<String, ?> properties, OperationMethod method, ParameterValueGroup parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Citation getVendor() {
        throw new UnsupportedOperationException();
    }

    private static final class Operation implements CoordinateOperation {
        private final Proj4Crs source;
        private final Proj4Crs target;
        private final Set<PositionalAccuracy> accuracy;

        Operation(Proj4Crs source, Proj4Crs target, Set<PositionalAccuracy> accuracy) {
            this.source = source;
            this.target = target;
            this.accuracy = accuracy;
        }

        @Override
        public CoordinateReferenceSystem getSourceCRS() {
            return source;
        }

        @Override
        public CoordinateReferenceSystem getTargetCRS() {
            return target;
        }

        @Override
        public Collection<PositionalAccuracy> getCoordinateOperationAccuracy() {
            return accuracy;
        }

        @Override
        public MathTransform getMathTransform() {
            return new Proj4Transform(source, target);
        }

        // The members below are forced by GeoAPI and called by no caller.

        @Override
        public String getOperationVersion() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Extent getDomainOfValidity() {
            throw new UnsupportedOperationException();
        }

        @Override
        public InternationalString getScope() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ReferenceIdentifier getName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<GenericName> getAlias() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<ReferenceIdentifier> getIdentifiers() {
            throw new UnsupportedOperationException();
        }

        @Override
        public InternationalString getRemarks() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toWKT() {
            throw new UnsupportedOperationException();
        }
    }
}
