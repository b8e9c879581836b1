/*
 * Groups the points of one data set into clusters on a grid whose cells are half the requested
 * distance on a side, with the cell width stretched for latitude. The constructor resolves the
 * point data set, converts the distance into the data set's coordinate units and fixes the cell
 * size. execute then bins every point into a cell and lets occupied cells absorb their eight
 * neighbours in sorted order. It then hands nearby points to clusters in reverse order and builds
 * the output. That output is a point-to-cluster association table and a cluster table of ID,
 * resolved center and member count, linked to each other and to the source points.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.geometry.Crs;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Point;

public final class ClusterOperation extends BaseOperation
{

    /**
     * Point source, set once in the constructor from either the "points" or the "dataset" request
     * entry.
     */
    private DataSet pointsDataSet;
    /**
     * Set to true by the constructor, so the latitude compensation of the cell width is applied.
     */
    private boolean geographic;
    /**
     * Clustering distance in the coordinate units of pointsDataSet, after any meter conversion.
     */
    private double distance;
    /**
     * Optional table name that limits the output to "ClusterAssociations" or "Clusters"; null
     * means both.
     */
    private String requestTable;
    /**
     * Cell height is distance / 2 and width is that divided by the cosine of the center latitude;
     * for distance 0.02 at latitude 60 the cells are 0.02 wide and 0.01 high.
     */
    private double cellWidth;
    private double cellHeight;

    @Override
    public final String getOperationName()
    {
        return "Cluster";
    }

    public ClusterOperation(OperationRequest request) throws ServerException
    {
        // Validate input
        String pointsDataSourceName = request.getParameterOrDefault("points", null);
        // A named "points" data source takes precedence; without it the generic "dataset" entry is
        // required instead.
        if(pointsDataSourceName == null)
        {
            this.pointsDataSet = this.requireDataSet("dataset", request);
        }
        else
        {
            // A lookup by name may return null, which the check below turns into an
            // InvalidRequestException.
            this.pointsDataSet = request.getDataSets().get(pointsDataSourceName);
        }
        if(this.pointsDataSet == null)
        {
            throw new InvalidRequestException("The Cluster operation expect a points data sorce with the name " +
                pointsDataSourceName + ". No such data source was added to the query.");
        }

        Map<String, String> parameters = request.getParameters();
        geographic = true;

        String distanceString = request.getParameter("distance");
        double distance;
        try
        {
            // A value that parseDecimal rejects with NumberFormatException is reported as an
            // invalid request that names the bad value.
            distance = GeoUtils.parseDecimal(distanceString);
        }
        catch(NumberFormatException error)
        {
            throw  new InvalidRequestException("The cluster operation need a numeric distance, the supplied distance was " +
                distanceString + ". Please add the parameter cluster(distance='numeric_value_here') to your cluster query.");
        }

        // Set default distance unit
        Crs.CoordinateUnit distanceUnit = Crs.CoordinateUnit.METERS;

        // Override unit if distanceUnit parameter is set
        if(parameters.get("distanceUnit") != null)
        {
            try
            {
                // Any constant name of Crs.CoordinateUnit is accepted, case-insensitively; an
                // unknown name makes valueOf throw IllegalArgumentException.
                distanceUnit = Crs.CoordinateUnit.valueOf(parameters.get("distanceUnit").toUpperCase());
            }
            catch(IllegalArgumentException error)
            {
                throw new InvalidRequestException("Distance unit (parameter distanceUnit) need to be" +
                    " 'METERS' or 'DEGREES' it was " + parameters.get("distanceUnit") + ".");
            }
        }

        // Only a meter distance is converted, by dividing by metersPerUnit: 1000 with
        // metersPerUnit 100 becomes 10 CRS units. Other units are taken as already being in CRS
        // units.
        if(distanceUnit == Crs.CoordinateUnit.METERS)
        {
            distance /= pointsDataSet.crs.metersPerUnit;
        }
        this.distance = distance;
        // Cells are half the distance on each side, and the merge in execute looks only at the
        // eight direct neighbours of each cell.
        this.cellHeight = this.distance / 2.0;
        this.cellWidth = this.distance / 2.0;
        if(geographic)
        {
            double centerLatitude = centerLatitude();

            // Make sure we don't get nan in compensation
            if(centerLatitude < 90.0 || centerLatitude > -90)
            {
                // Dividing by cos(latitude) widens cells in x, where a degree of longitude covers
                // less ground at higher latitudes; at latitude 60 the width doubles.
                this.cellWidth /= Crs.cosDegrees(centerLatitude);
            }
        }

        // May be null, in which case buildResult returns both tables.
        this.requestTable = parameters.get("requestTable");
    }

    /**
     * Returns the midpoint of the lowest and highest y values, not their mean. Points at y 10, 11
     * and 40 give 25, and with no points the starting values give 0.
     */
    private double centerLatitude() throws InvalidRequestException
    {
        double maxLatitude = -90.0;
        double minLatitude = 90.0;
        try
        {
            Point[] points = pointsDataSet.getPointColumn(pointsDataSet.requireGeometryColumn());
            for(Point point : points)
            {
                double lat = point.getCoordinate().y;
                maxLatitude = Math.max(maxLatitude, lat);
                minLatitude = Math.min(minLatitude, lat);
            }
        }
        catch(DataSetException | ClassCastException error)
        {
            // Failures to read the geometry column as points arrive as DataSetException or
            // ClassCastException, and both are reported as an invalid request.
            throw new InvalidRequestException(error);
        }
        return (maxLatitude + minLatitude) / 2.0;
    }

    /**
     * All three steps share the clusters map keyed by Cluster.cellKey, so the merge and assignment
     * see the cells filled by assignPointsToCells.
     */
    @Override
    public final OperationResult execute() throws ServerException
    {
        // Find all occupied cells
        HashMap<String, Cluster> clusters = new HashMap<>();
        assignPointsToCells(clusters);

        // Merge all clusters
        ArrayList<Cluster> clusterList = new ArrayList<Cluster>(clusters.values());
        // Cluster's natural ordering fixes the merge order, which decides which cell absorbs which
        // when neighbours compete.
        Collections.sort(clusterList);
        for(Cluster cluster : clusterList)
        {
            // Clusters that have no members at this point are skipped, so they absorb no
            // neighbours.
            if(!cluster.members.isEmpty())
            {
                cluster.absorbCell(cluster.cellX - 1, cluster.cellY - 1, clusters);
                cluster.absorbCell(cluster.cellX, cluster.cellY - 1, clusters);
                cluster.absorbCell(cluster.cellX + 1, cluster.cellY - 1, clusters);

                cluster.absorbCell(cluster.cellX - 1, cluster.cellY, clusters);
                cluster.absorbCell(cluster.cellX + 1, cluster.cellY, clusters);

                cluster.absorbCell(cluster.cellX - 1, cluster.cellY + 1, clusters);
                cluster.absorbCell(cluster.cellX, cluster.cellY + 1, clusters);
                cluster.absorbCell(cluster.cellX + 1, cluster.cellY + 1, clusters);
            }
        }

        // Assign remaining points
        Point[] points = pointsDataSet.getPointColumn(pointsDataSet.requireGeometryColumn());
        // Walks the sorted list backwards, so clusters last in the ordering get the first chance
        // at nearby points.
        for(int i = clusterList.size() - 1; i >= 0; i--)
        {
            Cluster cluster = clusterList.get(i);
            if(cluster.members.size() > 0)
            {
                // Passes the cell width-to-height ratio alongside the distance; at latitude 60
                // that ratio is 2.
                cluster.assignNearbyPoints(clusters, points, distance, cellWidth / cellHeight);
            }
        }

        return buildResult(clusters);
    }

    /**
     * Both tables are always built because the links reference both. requestTable only decides
     * which are returned, and a name other than the two returns neither.
     */
    private OperationResult buildResult(HashMap<String, Cluster> clusters) throws ServerException
    {
        DataSet mapTable = buildAssociationDataSet(clusters);
        DataSet clusterTable = buildClusterDataSet(clusters);

        List<DataSet> dataSets = new ArrayList<>(2);
        if(requestTable == null || requestTable.equals("ClusterAssociations"))
        {
            dataSets.add(mapTable);
        }

        if(requestTable == null || requestTable.equals("Clusters"))
        {
            dataSets.add(clusterTable);
        }

        OperationResult result = new OperationResult(dataSets);
        // Column 1 of the association table is the ClusterID column, so this links each
        // association row to its cluster row.
        result.addLink(mapTable, mapTable.getColumnName(1), clusterTable);
        // Links the association rows back to the source points through the shared index column
        // name.
        result.addLink(mapTable, mapTable.getIndexColumnName(), pointsDataSet);
        return result;
    }

    /**
     * Builds the same two-table result from an empty cluster map, so the columns exist but there
     * are no rows.
     */
    @Override
    public final OperationResult buildResult() throws ServerException
    {
        return buildResult(new HashMap<String, Cluster>());
    }

    private void assignPointsToCells(HashMap<String, Cluster> clusters) throws DataSetException
    {
        Point[] points = pointsDataSet.getPointColumn(pointsDataSet.requireGeometryColumn());
        for(int pointIndex = 0; pointIndex < points.length; pointIndex++)
        {
            double x = points[pointIndex].getX();
            double y = points[pointIndex].getY();
            // Flooring coordinate over cell size puts negative coordinates in negative cells: x
            // -0.005 with width 0.02 gives cell -1, and x 0.05 gives cell 2.
            int cellX = (int)Math.floor(x / this.cellWidth);
            int cellY = (int)Math.floor(y / this.cellHeight);
            String cellKey = Cluster.cellKey(cellX, cellY);
            Cluster cluster = clusters.get(cellKey);
            if(cluster == null)
            {
                cluster = new Cluster(cellX, cellY);
                clusters.put(cellKey, cluster);
            }
            // Coordinate sums and member positions accumulate per cell; members are positions in
            // the point column, not index values.
            cluster.sumX += x;
            cluster.sumY += y;
            cluster.members.add(pointIndex);
        }
    }

    /**
     * Writes one row per map entry in keySet order, including clusters left without members. The
     * three arrays are filled in step through mergeIndex.
     */
    private DataSet buildClusterDataSet(HashMap<String, Cluster> clusters) throws ServerException
    {
        String[] clusterKeys = new String[clusters.keySet().size()];
        Point[] clusterCoordinates = new Point[clusters.keySet().size()];
        Integer[] clusterCount = new Integer[clusters.keySet().size()];
        int mergeIndex = 0;
        Point[] points = pointsDataSet.getPointColumn(pointsDataSet.requireGeometryColumn());

        for(String key : clusters.keySet())
        {
            Cluster cluster = clusters.get(key);
            clusterKeys[mergeIndex] = key;
            clusterCoordinates[mergeIndex] = GeometryFactoryHolder.geometryFactory.createPoint(
                cluster.resolveCoordinate(points, distance, this.cellWidth / this.cellHeight));
            // A cluster with no members gets a count of 0.
            clusterCount[mergeIndex] = cluster.members.size();
            mergeIndex++;
        }

        List<String> clusterColumnNames = new ArrayList<>();

        clusterColumnNames.add(qualifyName("ClusterID", "Clusters"));
        clusterColumnNames.add(qualifyName(chooseName("ClusterCenter", "ClusterPoint"), "Clusters"));
        clusterColumnNames.add(qualifyName("PointCount", "Clusters"));

        List<DataSet.FieldType> clusterColumnTypes = new ArrayList<>();
        clusterColumnTypes.add(DataSet.FieldType.STRING);
        clusterColumnTypes.add(DataSet.FieldType.POINT);
        clusterColumnTypes.add(DataSet.FieldType.INT);

        List<Object> clusterColumns = new ArrayList<>();
        clusterColumns.add(clusterKeys);
        clusterColumns.add(clusterCoordinates);
        clusterColumns.add(clusterCount);

        return new DataSet(
            "Clusters",
            clusterColumnNames.toArray(new String[0]),
            clusterColumnTypes.toArray(new DataSet.FieldType[0]),
            qualifyName("ClusterID", "Clusters"),
            clusterColumns.toArray());

    }

    /**
     * Emits one row per member point, pairing the point's index value with its cluster key. Member
     * positions index into getIndexValues, so the point column and the index values are paired by
     * row position.
     */
    private DataSet buildAssociationDataSet(HashMap<String, Cluster> clusters) throws ServerException
    {
        // Output cluster links
        String[] indexValues = pointsDataSet.getIndexValues();
        List<String> mapIndexValues = new ArrayList<>();
        List<String> mapClusterValues = new ArrayList<>();
        for(Map.Entry<String, Cluster> cluster : clusters.entrySet())
        {
            for(int entry : cluster.getValue().members)
            {
                mapIndexValues.add(indexValues[entry]);
                mapClusterValues.add(cluster.getKey());
            }
        }

        List<String> mapTableColumnNames = new ArrayList<>();
        List<DataSet.FieldType> mapTableColumnTypes = new ArrayList<>();
        List<Object> data = new ArrayList<>();

        mapTableColumnNames.add(pointsDataSet.getIndexColumnName());
        mapTableColumnNames.add(qualifyName("ClusterID", "Clusters"));

        mapTableColumnTypes.add(DataSet.FieldType.STRING);
        mapTableColumnTypes.add(DataSet.FieldType.STRING);

        data.add(mapIndexValues);
        data.add(mapClusterValues);

        // Keyed on the points' index column name, which buildResult uses to link this table back
        // to pointsDataSet.
        return new DataSet(
            resultTableName("ClusterAssociations"),
            mapTableColumnNames.toArray(new String[0]),
            mapTableColumnTypes.toArray(new DataSet.FieldType[0]),
            pointsDataSet.getIndexColumnName(),
            data.toArray());
    }
}
