/*
 * Collects vectorized rings and turns them into a dataset. Each writer from openWriter is a
 * Collector that buffers PolygonRings into the shared bufferedByKey, grouped by keyGroup, and
 * skips the excluded key. cleanTile drops a group. build, called after processing, turns each
 * buffered entry into a row holding its key and a multipolygon, with ring orientation deciding
 * shells (counter-clockwise) from holes.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class DataSetWriter extends TileStore
{
    /**
     * The key passed to openWriter is not used; every Collector writes into the outer writer's
     * single map.
     */
    final class Collector extends TileWriter
    {

        @Override
        public final void write(ArrayList x, ArrayList y, String key, String keyGroup)
        {
            // Rings of the excluded category, which AreaProcessor sets to "__empty", are discarded
            // here.
            if(key.equals(owner.excludedKey))
                return;
            // keyGroup, not key, selects the list, and cleanTile removes lists by the same group
            // key.
            ArrayList keys = (ArrayList)owner.bufferedByKey.computeIfAbsent(keyGroup, (groupKey)->(new ArrayList()));
            keys.add(new PolygonRings(x, y, key));
        }

        @Override
        public final void close()
        {}

        private DataSetWriter owner;

        private Collector()
        {
            owner = DataSetWriter.this;
        }

    }

    static final class PolygonRings
    {

        ArrayList xCoords;
        ArrayList yCoords;
        String key;

        PolygonRings(ArrayList x, ArrayList y, String key)
        {
            xCoords = x;
            yCoords = y;
            this.key = key;
        }
    }


    private final String sourceName;
    private final String outputName;
    private final String excludedKey;
    private static final Logger log = LogManager.getLogger("com.mivalor.geoanalytics.areaprocessing.DataSetWriter");
    /**
     * A HashMap from group key to a list of PolygonRings, so build visits groups in hash order,
     * not in insertion order.
     */
    private HashMap bufferedByKey;


    public DataSetWriter(String output,  String sourceColumn, String excludedKey)
    {
        bufferedByKey = new HashMap();
        sourceName = sourceColumn;
        outputName = output;
        this.excludedKey = excludedKey;
    }

    /**
     * Writes one row per buffered PolygonRings: the key goes to column sourceName and the geometry
     * to outputName + "_Geometry". reset comes before each row. A DataSetException on any row is
     * logged and rethrown unchecked, which ends the build.
     */
    public final DataSet build()
        throws DataSetException
    {
        DataSetBuilder builder = new DataSetBuilder(sourceName);
        Iterator groupIterator = bufferedByKey.values().iterator();
        do
        {
            if(!groupIterator.hasNext())
                break;
            ArrayList list = (ArrayList)groupIterator.next();
            PolygonRings polygonRings;
            for(Iterator ringIterator = list.iterator(); ringIterator.hasNext();)
            {
                polygonRings = (PolygonRings)ringIterator.next();
                try
                {
                    builder.reset();
                    builder.addString(sourceName, polygonRings.key);
                    builder.addPolygon((new StringBuilder()).append(outputName).append("_Geometry").toString(), buildMultiPolygon(polygonRings.xCoords, polygonRings.yCoords));
                    builder.endRow();
                }
                catch(DataSetException ex)
                {
                    log.warn("Could not write data to area processing.", ex);
                    throw new RuntimeException(ex);
                }
            }

        } while(true);
        return builder.build(outputName);
    }

    @Override
    public final TileWriter openWriter(String key)
    {
        return new Collector();
    }

    /**
     * Each index of the two lists forms one ring, and every shell yields one polygon. Holes are
     * consumed from their list as they are assigned, so each hole attaches at most once, and holes
     * inside no shell are left out. Example: for an outer shell, a hole inside it, an island
     * inside that hole and a second hole inside the island, the first hole goes to the outer shell
     * and the second to the island.
     */
    private static MultiPolygon buildMultiPolygon(ArrayList xCoordinates, ArrayList yCoordinates)
    {
        java.util.ArrayList shells = new java.util.ArrayList();
        java.util.ArrayList holes = new java.util.ArrayList();
        for(int i = 0; i < xCoordinates.size(); i++)
        {
            double x[] = (double[])xCoordinates.get(i);
            double y[] = (double[])yCoordinates.get(i);
            Coordinate points[] = new Coordinate[x.length];
            for(int j = 0; j < x.length; j++)
                points[j] = new Coordinate(x[j], y[j]);

            // JTS rejects an unclosed ring here, so each coordinate array must repeat its first
            // point.
            LinearRing ring = GeometryFactoryHolder.geometryFactory.createLinearRing(points);
            if(Orientation.isCCW(points))
                shells.add(ring);
            else
                holes.add(ring);
        }

        Polygon polygons[] = new Polygon[shells.size()];
        java.util.ArrayList linearrings = new java.util.ArrayList();
        for(int i = 0; i < shells.size(); i++)
        {
            linearrings.clear();
            LinearRing shell = (LinearRing)shells.get(i);
            // Iterates backwards so holes removed from the list do not shift unvisited indices;
            // each hole goes to the innermost shell containing its first point.
            for(int k = holes.size() - 1; k >= 0; k--)
            {
                LinearRing ring = (LinearRing)holes.get(k);
                if(PointLocation.isInRing(ring.getCoordinate(), shell.getCoordinates()) && !innerShellContains(shells, shell, ring.getCoordinate()))
                    linearrings.add((LinearRing)holes.remove(k));
            }

            polygons[i] = GeometryFactoryHolder.geometryFactory.createPolygon(shell, (LinearRing[])linearrings.toArray(new LinearRing[linearrings.size()]));
        }

        return GeometryFactoryHolder.geometryFactory.createMultiPolygon(polygons);
    }

    /** True when a shell lying inside the given shell also holds the point, so a hole there belongs to that inner shell. */
    static boolean innerShellContains(java.util.ArrayList shells, LinearRing shell, Coordinate point)
    {
        for(int j = 0; j < shells.size(); j++)
        {
            LinearRing other = (LinearRing)shells.get(j);
            // Shells are compared by identity. The other shell's position is judged by its first
            // coordinate only.
            if(other != shell && PointLocation.isInRing(point, other.getCoordinates()) && PointLocation.isInRing(other.getCoordinate(), shell.getCoordinates()))
                return true;
        }
        return false;
    }

    /**
     * Drops every ring buffered under this group key, so a later build does not include them.
     */
    @Override
    public final void cleanTile(String tile)
    {
        bufferedByKey.remove(tile);
    }


}
