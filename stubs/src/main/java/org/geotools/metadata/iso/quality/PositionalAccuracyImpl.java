/*
 * Stand-in for GeoTools' org.geotools.metadata.iso.quality.PositionalAccuracyImpl (GeoTools is
 * served by no registry): only the marker DATUM_SHIFT_OMITTED, which the operations of the
 * referencing stand-in (stubs.geotools) list as their accuracy when they leave a datum shift out.
 */
package org.geotools.metadata.iso.quality;

import java.util.Collection;
import java.util.Date;

import org.opengis.metadata.Identifier;
import org.opengis.metadata.citation.Citation;
import org.opengis.metadata.quality.EvaluationMethodType;
import org.opengis.metadata.quality.PositionalAccuracy;
import org.opengis.metadata.quality.Result;
import org.opengis.util.InternationalString;

public class PositionalAccuracyImpl implements PositionalAccuracy {

    /** The operation leaves out the datum shift between its two coordinate reference systems. */
    public static final PositionalAccuracy DATUM_SHIFT_OMITTED = new PositionalAccuracyImpl("Datum shift omitted");

    private final String name;

    private PositionalAccuracyImpl(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    // The members below are forced by GeoAPI and called by no caller.

    @Override
    public Collection<? extends InternationalString> getNamesOfMeasure() {
        // These getters throw here, where GeoTools' class returns the stored metadata instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public Identifier getMeasureIdentification() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InternationalString getMeasureDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EvaluationMethodType getEvaluationMethodType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InternationalString getEvaluationMethodDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Citation getEvaluationProcedure() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<? extends Date> getDates() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<? extends Result> getResults() {
        throw new UnsupportedOperationException();
    }
}
