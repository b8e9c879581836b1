/*
 * Feeds polygon data into the raster pipeline. For a query rectangle it finds intersecting rows
 * through the dataset's spatial index. Each polygon part is handed to a GeometrySink with the
 * row's column value as its category, as lists of x and y arrays with one array per ring.
 * AreaProcessor wires it in as the only operation of its RasterRenderer.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class DataSetReader extends Operation
{

    private static final Logger log = LogManager.getLogger("com.mivalor.geoanalytics.areaprocessing.DataSetReader");
    private final DataSet dataSet;
    private final String columnName;

    public DataSetReader(DataSet dataSet, String column)
    {
        this.dataSet = dataSet;
        columnName = column;
    }

    /**
     * Builds the JTS envelope from the region's min and max corners. Rows with a null value are
     * skipped, so they produce no category. Each part is emitted separately, with its shell first
     * and then its holes in the same lists. A DataSetException is only logged, so the sink may
     * hold partial output for the region and the call still returns normally.
     */
    @Override
    public final void apply(Envelope2 queryRegion, GeometrySink out)
    {
        try
		{
            Envelope e = new Envelope(new Coordinate(queryRegion.getX(), queryRegion.getY()), new Coordinate(queryRegion.getMaxX(), queryRegion.getMaxY()));
            List areas = dataSet.queryIndex(e);
            String columnValues[] = dataSet.getColumnAsStrings(columnName);
            MultiPolygon geometries[] = dataSet.getPolygonColumn(dataSet.requireGeometryColumn());
            for(Iterator areaIterator = areas.iterator(); areaIterator.hasNext();)
            {
                Integer idx = (Integer)areaIterator.next();
                if(columnValues[idx.intValue()] == null)
                    continue;
                MultiPolygon mpolygon = geometries[idx.intValue()];
                for(int i = 0; i < mpolygon.getNumGeometries(); i++)
                {
                    Polygon polygon = (Polygon)mpolygon.getGeometryN(i);
                    LineString shell = polygon.getExteriorRing();
                    ArrayList xCoordinates = new ArrayList();
                    ArrayList yCoordinates = new ArrayList();
                    addRingCoordinates(shell, xCoordinates, yCoordinates);
                    for(int hole = 0; hole < polygon.getNumInteriorRing(); hole++)
                    {
                        LineString holering = polygon.getInteriorRingN(hole);
                        addRingCoordinates(holering, xCoordinates, yCoordinates);
                    }

                    out.addLineStrings(xCoordinates, yCoordinates, columnValues[idx.intValue()]);
                }

            }

        }
        catch(DataSetException ex)
        {
            log.error(ex);
        }
    }

    /**
     * Fills two parallel arrays and appends one array to each list, so index i in both lists
     * describes the same ring, including the repeated closing point.
     */
    private static void addRingCoordinates(LineString shell, ArrayList xCoordinates, ArrayList yCoordinates)
    {
        Coordinate coordinates[] = shell.getCoordinates();
        double xPositions[] = new double[coordinates.length];
        double yPositions[] = new double[coordinates.length];
        for(int i = 0; i < xPositions.length; i++)
        {
            xPositions[i] = coordinates[i].x;
            yPositions[i] = coordinates[i].y;
        }

        xCoordinates.add(xPositions);
        yCoordinates.add(yPositions);
    }



}
