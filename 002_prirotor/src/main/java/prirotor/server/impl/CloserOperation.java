/*
 * Finds each pair of rows, one from each of two data sets, whose geometries lie within a given
 * distance of each other, and returns the pairs as a relation table. The constructor checks the
 * request, looks up the two named data sets and the distance, then converts both through one
 * shared scale filter. execute runs after construction: it narrows candidates with the second
 * set's index query and then tests the exact distance. collectNearby fills three parallel lists,
 * and toOperationResult turns them into a four-column data set.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.distance.DistanceOp;

public final class CloserOperation extends BaseOperation {

    private DataSet firstDataSet;
    private DataSet secondDataSet;
    private double distance;
    private List<String> firstNames;
    private List<String> secondNames;
    private List<Double> distances;

    public CloserOperation(final OperationRequest request) throws ServerException {
        // Exactly two data sets are required, and the dataset1 and dataset2 parameters then pick
        // which of them plays each role.
        if (request.getDataSets().size() != 2) {
            throw new OperationException("The Closer operation expect two dataset, got " +
                    request.getDataSets().size() + ".");
        }
        final String firstDataSetName = request.getParameter("dataset1");
        final String secondDataSetName = request.getParameter("dataset2");
        this.firstDataSet = request.getDataSets().get(firstDataSetName);
        if (this.firstDataSet == null) {
            throw new ServerException("Missing datasource named " + firstDataSetName);
        }
        this.secondDataSet = request.getDataSets().get(secondDataSetName);
        if (this.secondDataSet == null) {
            throw new ServerException("Missing datasource named " + secondDataSetName);
        }
        try {
            distance = GeoUtils.parseDecimal(request.getParameter("distance"));
            // Zero is rejected along with negatives, so the search radius is always strictly
            // positive.
            if (distance <= 0) {
                throw new InvalidRequestException("The distance must be a positive number, was '"
                        + request.getParameter("distance") + "'.");
            }
        } catch (NumberFormatException ex) {
            throw new InvalidRequestException("The distance must be a number, was '"
                    + request.getParameter("distance") + "'.");
        }
        // Run both data sets through the same conversion, built from the first data set
        final CoordinateScaleFilter reference = new CoordinateScaleFilter(firstDataSet);
        // Each TransformOperation result holds the converted set as its first data set, and the
        // fields are replaced so that execute only sees converted geometries.
        firstDataSet = new TransformOperation(firstDataSet, reference).execute().dataSets.get(0);
        secondDataSet = new TransformOperation(secondDataSet, reference).execute().dataSets.get(0);
    }

    @Override
    public String getOperationName() {
        return "Closer";
    }

    @Override
    public OperationResult execute() throws ServerException {
        final int count = firstDataSet.rowCount();
        // The lists are rebuilt on each call, so repeated execute calls don't accumulate pairs.
        firstNames = new ArrayList<String>();
        secondNames = new ArrayList<String>();
        distances = new ArrayList<Double>();
        for (int i = 0; i < count; i++) {
            final String firstName = firstDataSet.getIndexValues()[i];
            final Geometry firstGeometry = firstDataSet.getGeometries()[i];
            final Envelope env = firstGeometry.getEnvelopeInternal();
            // expandBy grows the bounding box by distance on every side; for example, x 10..20
            // with distance 5 becomes 5..25, so a second geometry within range has a box that
            // overlaps it.
            env.expandBy(distance);
            // These indexes are only candidates from the box query, and collectNearby applies the
            // exact distance check.
            final List<Integer> indexes = secondDataSet.queryIndex(env);
            collectNearby(firstGeometry, firstName, indexes);
        }
        return toOperationResult();
    }

    private void collectNearby(final Geometry firstGeometry, final String firstName,
                               final List<Integer> indexes) throws DataSetException {
        for (final int secondIndex : indexes) {
            final String secondName = secondDataSet.getIndexValues()[secondIndex];
            final Geometry secondGeometry = secondDataSet.getGeometries()[secondIndex];
            final DistanceOp distanceOp = new DistanceOp(firstGeometry, secondGeometry);
            final double d = distanceOp.distance();
            // Pairs exactly at the limit are kept. The three lists are appended together, so index
            // i in each describes the same pair.
            if (d <= distance && d >= 0) {
                firstNames.add(firstName);
                distances.add(d);
                secondNames.add(secondName);
            }
        }
    }

    @Override
    public OperationResult buildResult() throws ServerException {
        // Builds the same result shape with no rows, without running the search.
        firstNames = new ArrayList<String>();
        secondNames = new ArrayList<String>();
        distances = new ArrayList<Double>();
        return toOperationResult();
    }

    private OperationResult toOperationResult() throws DataSetException {
        String[] names = {
                firstDataSet.name + "To" + secondDataSet.name + "RelationKey",
                firstDataSet.getIndexColumnName(),
                secondDataSet.getIndexColumnName(),
                firstDataSet.name + "_" + secondDataSet.name + "_Distance"};
        // When both index columns share a name, each is prefixed with its data set name, so id and
        // id become roads.id and rivers.id and the column names stay distinct.
        if (names[1].equals(names[2])) {
            names[1] = firstDataSet.name + "." + names[1];
            names[2] = secondDataSet.name + "." + names[2];
        }
        DataSet.FieldType[] types = {DataSet.FieldType.INT, DataSet.FieldType.STRING,
                DataSet.FieldType.STRING, DataSet.FieldType.NUMBER};
        int[] indexValues = new int[firstNames.size()];
        String[] fistValues = new String[firstNames.size()];
        String[] secondValues = new String[secondNames.size()];
        double[] distanceValues = new double[distances.size()];
        for (int i = 0; i < distanceValues.length; i++) {
            // Row numbers 0..n-1 serve as the relation key column.
            indexValues[i] = i;
            fistValues[i] = firstNames.get(i);
            secondValues[i] = secondNames.get(i);
            distanceValues[i] = distances.get(i);
        }
        Object[] data = {indexValues, fistValues, secondValues, distanceValues};
        // The relation key column is passed as the index of the result.
        DataSet dataSet = new DataSet(resultTableName("CloserAssociations"), names, types,
                names[0], data);
        List<DataSet> dataSets = new ArrayList<DataSet>();
        dataSets.add(dataSet);
        return new OperationResult(dataSets);
    }

}
