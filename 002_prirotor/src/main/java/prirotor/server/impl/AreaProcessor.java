/*
 * Turns a polygon dataset into generalized areas, one for each distinct value of a column. It
 * first checks that the envelope looks like degrees, then derives a raster resolution from the
 * extent, the value count and the size of small features. A pipeline then runs across one
 * TileProcessor: a DataSetReader feeds a RasterRenderer, a circular KernelFilter smooths the
 * raster, and a VectorizeOperation writes polygons into a DataSetWriter. The written rows are
 * dissolved so each value gets one multipolygon, and any value lost on the way is re-added as a
 * small triangle around its largest input part.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.RouteUtils;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class AreaProcessor
{

    private static final Logger log = LogManager.getLogger("com.mivalor.geoanalytics.areaprocessing.AreaProcessor");

    public AreaProcessor()
    {
    }

    /**
     * Returns a dataset named dswriterName, keyed by newColumnName, with a polygon column
     * dswriterRefColumn. Every exception, including the ServerException from the coordinate check
     * below, is caught and rethrown as a ServerException with code 570 and the original message
     * appended.
     */
    public static DataSet process(DataSet input, String sourceField, String newColumnName, double geoScale, String dswriterName, String dswriterRefColumn)
        throws ServerException
    {
        try
        {
            Envelope bounds;
            bounds = input.getEnvelope();
            // Accepts x within ±400 and y within ±100, which is wider than the degree ranges. Data
            // slightly past ±180 still passes, while coordinates in metres fail.
            if(bounds.getMinX() < -400D || bounds.getMaxX() > 400D || bounds.getMinY() < -100D || bounds.getMaxY() > 100D)
                throw new ServerException((new StringBuilder()).append("Invalid coordinates in dataset. Probably not WGS84! Bounds=").append(bounds).toString());
            int nColumnValues = countDistinct(input, sourceField);
            // When no row has a non-null value there is nothing to rasterize, so an empty result
            // with the same two-column schema is returned at once.
            if(nColumnValues == 0)
                return new DataSet(dswriterName, new String[] {
                    newColumnName, dswriterRefColumn
                }, new DataSet.FieldType[] {
                    com.mivalor.geoanalytics.datasource.DataSet.FieldType.STRING, com.mivalor.geoanalytics.datasource.DataSet.FieldType.POLYGON
                }, newColumnName, new Object[] {
                    ArrayUtils.EMPTY_STRING_ARRAY, new MultiPolygon[0]
                });
            // Takes the smaller of the height and the latitude-corrected width. At a centre
            // latitude of 60° the cosine is 0.5, so a box 10° wide and 8° high gives min(8, 5) =
            // 5.
            double rasterRes = Math.min(bounds.getHeight(), bounds.getWidth() * Math.cos(bounds.centre().y * 3.1415926535897931D / 180D));
            // Averages two terms and scales them by geoScale: extent/√n/100, plus n/rowCount times
            // the 5th-percentile feature size /20. With extent 5, n = 25, rowCount 100, percentile
            // 0.4 and geoScale 1: (0.01 + 0.005)/2 = 0.0075.
            double rasterres = geoScale * (rasterRes / Math.sqrt(nColumnValues) / 100D + (double)nColumnValues / (1.0D * (double)input.rowCount()) * lowerPercentileSize(input.getGeometries(), (bounds.getMinY() + bounds.getMaxY()) / 2D) / 20D) / 2D;
            log.trace((new StringBuilder()).append("Resolution calculated to ").append(rasterres).toString());
            RouteUtils routeUtils = new RouteUtils();
            // The renderer uses "__empty" as its background category. The same key is excluded by
            // the DataSetWriter below, so background cells never become output areas.
            routeUtils.setCurrentFilter(new RasterRenderer("GAInput", "__empty", true, new Operation[] {
                    new DataSetReader(input, sourceField)
            }));
            // The smoothing stage is appended after the renderer, and the filter read back after
            // appendNode is what the vectorizer consumes. The renderer therefore has to be set
            // before this node is added.
            MemoryConfigNode blurNode = new MemoryConfigNode("KernelFilter");
            blurNode.putValue("name", "smooth");
            blurNode.putValue("type", "circular/0.8/1/6");
            MemoryConfigNode confnode = new MemoryConfigNode("weight");
            confnode.putValue("category", "__empty");
            confnode.putValue("value", "0.4");
            blurNode.addSubNode(confnode);
            routeUtils.appendNode(blurNode);
            BaseReader blur = routeUtils.getCurrentFilter();
            DataSetWriter dsWriter = new DataSetWriter(dswriterName, sourceField, "__empty");
            // Vectorizes at 95% of the raster resolution.
            routeUtils.setCurrentFilter(new VectorizeOperation("GAVectorizer", blur, rasterres * 0.94999999999999996D, new TileStore[] {
                    dsWriter
            }));
            // Covers the input bounds at the computed resolution. processAll on this single
            // processor drives the whole chain and fills dsWriter, so build() is only meaningful
            // after it.
            MemoryConfigNode tileProcessorNode = new MemoryConfigNode("TileProcessor");
            tileProcessorNode.putValue("name", "GATileProcesor");
            tileProcessorNode.putValue("xmin", String.valueOf(bounds.getMinX()));
            tileProcessorNode.putValue("ymin", String.valueOf(bounds.getMinY()));
            tileProcessorNode.putValue("xmax", String.valueOf(bounds.getMaxX()));
            tileProcessorNode.putValue("ymax", String.valueOf(bounds.getMaxY()));
            tileProcessorNode.putValue("resolution", String.valueOf(rasterres));
            tileProcessorNode.putValue("tileSize", "2000");
            tileProcessorNode.putValue("latitudeResolutionCompensation", "true");
            routeUtils.addTileProcessor(new TileProcessor(tileProcessorNode));
            routeUtils.getTileProcessors().get(0).processAll();
            DataSet result = dsWriter.build();
            // The writer emits one row per polygon piece. This call regroups the pieces by value
            // into one multipolygon each.
            result = mergeByKey(result, dswriterName, dswriterRefColumn, newColumnName);
            // Fewer rows than distinct input values means some values vanished during rasterizing
            // or smoothing, for example features smaller than a cell.
            if(result.rowCount() < nColumnValues)
                result = mergeMinimalAreas(result, input, sourceField, rasterres);
            return result;
        }
        catch(Exception e)
        {
            throw new ServerException((new StringBuilder()).append("Area processing failed. ").append(e.getMessage()).toString(), 570);
        }
    }

    /**
     * Maps each source value to its geometry; a later row with the same value overwrites an
     * earlier one. Values already present in input are dropped, and a triangle sized by geoScale
     * (here the raster resolution) is appended for each value that remains. The key and geometry
     * arrays are passed in the order of input's column list.
     */
    private static DataSet mergeMinimalAreas(DataSet input, DataSet source, String sourceField, double geoScale)
        throws DataSetException
    {
        java.util.HashMap re_add_areas = new java.util.HashMap();
        String values[] = source.getColumnAsStrings(sourceField);
        MultiPolygon geom[] = source.getPolygonColumn(source.requireGeometryColumn());
        for(int i = 0; i < values.length; i++)
            re_add_areas.put(values[i], geom[i]);

        String finalKeys[] = input.getColumnAsStrings(input.getIndexColumnName());
        String keys[];
        int k = (keys = finalKeys).length;
        for(int j = 0; j < k; j++)
        {
            String areaKey = keys[j];
            re_add_areas.remove(areaKey);
        }

        MultiPolygon geom2[] = input.getPolygonColumn(input.requireGeometryColumn());
        String finalKeys2[] = new String[finalKeys.length + re_add_areas.size()];
        MultiPolygon resultGeom[] = new MultiPolygon[finalKeys.length + re_add_areas.size()];
        System.arraycopy(finalKeys, 0, finalKeys2, 0, finalKeys.length);
        System.arraycopy(geom2, 0, resultGeom, 0, geom2.length);
        int count = finalKeys.length;
        String areaKey;
        for(java.util.Iterator keyIterator = re_add_areas.keySet().iterator(); keyIterator.hasNext(); count++)
        {
            areaKey = (String)keyIterator.next();
            finalKeys2[count] = areaKey;
            resultGeom[count] = minimalAreaAround((Geometry)re_add_areas.get(areaKey), geoScale);
        }

        // Reports how many values were restored.
        log.debug((new StringBuilder()).append("Adding ").append(re_add_areas.size()).append(" minimal areas that was removed by simplification.").toString());
        return new DataSet(input.name, input.columnNames, input.columnTypes, input.getIndexColumnName(), new Object[] {
                finalKeys2, resultGeom
        });
    }

    /**
     * Picks the part with the largest absolute area and builds a triangle around that part's
     * centroid. For centroid (10, 50) and geoScale 0.01 the corners are (9.99, 49.995), (10.01,
     * 49.995) and (10, 50.005).
     */
    private static MultiPolygon minimalAreaAround(Geometry geom, double geoScale)
    {
        double largestArea = 0.0D;
        Geometry partGeom = null;
        for(int ringIndex = 0; ringIndex < geom.getNumGeometries(); ringIndex++)
        {
            Geometry next = geom.getGeometryN(ringIndex);
            double area = Math.abs(next.getArea());
            if(area > largestArea)
            {
                largestArea = area;
                partGeom = next;
            }
        }

        Point point = partGeom.getCentroid();
        Coordinate coord = point.getCoordinate();
        // The fourth coordinate repeats the first because a JTS polygon ring has to be closed.
        Coordinate[] coords = {
            new Coordinate(coord.x - geoScale, coord.y - geoScale / 2D), new Coordinate(coord.x + geoScale, coord.y - geoScale / 2D), new Coordinate(coord.x, coord.y + geoScale / 2D), new Coordinate(coord.x - geoScale, coord.y - geoScale / 2D)
        };
        Polygon poly = point.getFactory().createPolygon(coords);
        return point.getFactory().createMultiPolygon(new Polygon[] {
                poly
        });
    }

    /**
     * For the index column the row count is returned without scanning, since index values are
     * taken as unique. Otherwise it counts distinct non-null strings, which matches DataSetReader
     * skipping rows with a null value.
     */
    private static int countDistinct(DataSet ds, String columnName)
        throws DataSetException
    {
        if(columnName.equals(ds.getIndexColumnName()))
            return ds.rowCount();
        java.util.HashSet set = new java.util.HashSet();
        String columnVals[] = ds.getColumnAsStrings(columnName);
        String vals[];
        int j = (vals = columnVals).length;
        for(int i = 0; i < j; i++)
        {
            String v = vals[i];
            if(v != null)
                set.add(v);
        }

        return set.size();
    }

    /**
     * Groups polygon parts by index value, keeping first-seen order through the LinkedHashMap.
     * DissolveOperation then fills the two parallel arrays, which are sized to the group count.
     * The geometry factory is taken from the first row, so at least one row is expected.
     */
    private static DataSet mergeByKey(DataSet rawContours, String writeInTo, String geometryColumn, String indexColumn)
        throws ServerException
    {
        MultiPolygon rawMultiPolygons[] = rawContours.getPolygonColumn(rawContours.requireGeometryColumn());
        String keys[] = rawContours.getIndexValues();
        java.util.HashMap hm = new java.util.LinkedHashMap();
        for(int i = 0; i < rawMultiPolygons.length; i++)
        {
            java.util.ArrayList al = (java.util.ArrayList)hm.computeIfAbsent(keys[i], (key)->(new java.util.ArrayList()));
            for(int j = 0; j < rawMultiPolygons[i].getNumGeometries(); j++)
            {
                Polygon p = (Polygon)rawMultiPolygons[i].getGeometryN(j);
                al.add(p);
            }

        }

        MultiPolygon multiPolyResult[] = new MultiPolygon[hm.size()];
        String key[] = new String[hm.size()];
        DissolveOperation.dissolveGroups(hm, multiPolyResult, key, rawMultiPolygons[0].getFactory());
        return new DataSet(writeInTo, new String[] {
            indexColumn, geometryColumn
        }, new DataSet.FieldType[] {
            com.mivalor.geoanalytics.datasource.DataSet.FieldType.STRING, com.mivalor.geoanalytics.datasource.DataSet.FieldType.POLYGON
        }, indexColumn, new Object[] {
            key, multiPolyResult
        });
    }

    /**
     * Sizes each feature as the mean of its envelope's latitude-corrected width and its height;
     * for a multipolygon the largest part counts. After an ascending sort it returns the entry at
     * index length/20. With 40 features that is index 2, the third smallest; with fewer than 20 it
     * is the smallest.
     */
    private static double lowerPercentileSize(Geometry allValues[], double borderLat)
    {
        if(allValues.length == 0)
            return 0.0D;
        // The cosine of the mid latitude shrinks longitude degrees so they are comparable with
        // latitude degrees.
        double normalizationFactor = Math.cos((borderLat * 3.1415926535897931D) / 180D);
        double size[] = new double[allValues.length];
        int i = 0;
        Geometry geometries[];
        int l = (geometries = allValues).length;
        for(int j = 0; j < l; j++)
        {
            Geometry reg = geometries[j];
            if(reg instanceof MultiPolygon)
            {
                double melsize = 0.0D;
                MultiPolygon mreg = (MultiPolygon)reg;
                int i1 = 0;
                do
                {
                    if(i1 >= mreg.getNumGeometries())
                        break;
                    Polygon ipol = (Polygon)mreg.getGeometryN(i1);
                    Envelope pol = ipol.getEnvelopeInternal();
                    melsize = Math.max(melsize, (pol.getWidth() * normalizationFactor + pol.getHeight()) / 2D);
                    i1++;
                } while(true);
                size[i++] = melsize;
            } else
            {
                Envelope env = reg.getEnvelopeInternal();
                size[i++] = (env.getWidth() * normalizationFactor + env.getHeight()) / 2D;
            }
        }

        Arrays.sort(size);
        return size[size.length / 20];
    }


}
