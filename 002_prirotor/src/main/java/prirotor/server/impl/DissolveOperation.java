/*
 * Merges polygons into one geometry per dissolve value: a dissolve table maps keys to values, and
 * each area whose key matches adds its polygons to the group of that value. With resolution
 * "source" the groups are unioned here at full detail. With "auto", "autolow" or "autohigh" the
 * dissolve value is first written as a column onto the area table, and the work goes to
 * AreaProcessor with a simplification level. Without a separate area data set the dissolve table's
 * own polygons are used. The result is one table of dissolve value and dissolved geometry, keyed
 * by the dissolve field.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class DissolveOperation extends BaseOperation
{

    /**
     * Polygons of the area data set, in the same row order as areaKeys.
     */
    private final MultiPolygon[] polygons;
    private final String[] areaKeys;
    /**
     * Index values of the dissolve data set, in the same row order as dissolveValues.
     */
    private final String[] dissolveKeys;
    private final String[] dissolveValues;


    private final String dissolveField;
    private final String resolution;
    private final DataSet areaDataSet;
    /**
     * False when no area data set was resolved; areaDataSet then holds the dissolve data set.
     */
    private final boolean hasAreaDataSet;
    private static Logger log = LogManager.getLogger("com.mivalor.geoanalytics.operations.DissolveOperation");

    @Override
    public final String getOperationName()
    {
        return "Dissolve";
    }


    /**
     * Order matters here: areaDataSet must be chosen before its polygons and keys are read from
     * it.
     */
    private DissolveOperation(DataSet areaDataSet, DataSet dissolveDataSet, String dissolveField, String resolution, String areaDataSetKeyField) throws ServerException
    {
        this.dissolveValues = dissolveDataSet.getColumnAsStrings(dissolveField);
        this.hasAreaDataSet = areaDataSet != null;
        this.areaDataSet = this.hasAreaDataSet ? areaDataSet : dissolveDataSet;
        this.polygons = this.areaDataSet.getPolygonColumn(this.areaDataSet.requireGeometryColumn());
        this.areaKeys = resolveAreaKeys(this.areaDataSet, dissolveDataSet, areaDataSetKeyField);
        this.dissolveKeys = dissolveDataSet.getIndexValues();
        this.dissolveField = dissolveField;
        this.resolution = resolution;
    }

    /**
     * Returns one key per area row, to be matched against the dissolve table's index values.
     */
    private static String[] resolveAreaKeys(DataSet areaDataSet, DataSet dissolveDataSet, String areaDataSetKeyField) throws DataSetException
    {
        // In default mode the area table is matched on a column named like the dissolve table's
        // index column. When that column is missing or not a string column, the area index is used
        // instead, and the key field parameter is ignored.
        if(GlobalSettings.getMode() == GlobalSettings.MODE_DEFAULT)
        {
            try
            {
                return areaDataSet.getStringColumn(dissolveDataSet.getIndexColumnName());
            }
            catch(DataSetException | ClassCastException error)
            {
                return areaDataSet.getIndexValues();
            }
        }

        // In other modes an explicit key field is used, unless the area and dissolve tables are
        // the same or no key field was given.
        if(areaDataSet == dissolveDataSet || areaDataSetKeyField.isEmpty())
        {
            return areaDataSet.getIndexValues();
        }
        return areaDataSet.getStringColumn(areaDataSetKeyField);
    }

    /**
     * Missing optional parameters default to resolution "auto" and an empty key field, which
     * selects the area index.
     */
    public DissolveOperation(OperationRequest request) throws ServerException
    {
        this(
            resolveDataSet(chooseName("dataset", "areaDataset"), request, 1, true),
            requireDataSet(chooseName("dissolveDef", "dissolveDataset"), request),
            request.getParameter("dissolveField"),
            request.getParameterOrDefault("resolution", "auto"),
            request.getParameterOrDefault("areaDatasetKeyField", ""));
    }

    @Override
    public final OperationResult execute() throws ServerException
    {
        // Every resolution except "source" (in any case) goes through AreaProcessor; unknown names
        // are rejected below.
        if(!"source".equalsIgnoreCase(this.resolution))
        {
            double regionSimplificationLevel = 1.0;
            if("autolow".equalsIgnoreCase(this.resolution))
            {
                regionSimplificationLevel = 2.0;
            }
            else if("auto".equalsIgnoreCase(this.resolution))
            {
                regionSimplificationLevel = 1.0;
            }
            else if("autohigh".equalsIgnoreCase(this.resolution))
            {
                regionSimplificationLevel = 0.5;
            }
            else
            {
                throw new InvalidRequestException("Invalid resolution parameter in Simplify operation.");
            }

            DataSet mergeDataSet = areaDataSet;
            String areaTableColumnName = dissolveField;
            if(hasAreaDataSet)
            {
                //Make the area data set have the correct data in the dissolve table.
                HashMap<String, String> areaMap = new HashMap<>();
                // When a dissolve key appears more than once, the last value wins.
                for(int index = 0; index < dissolveValues.length; index++)
                {
                    areaMap.put(dissolveKeys[index], dissolveValues[index]);
                }
                String[] areaValues = new String[areaKeys.length];
                // In default mode, areas with no dissolve match get "__unknown__"; in other modes
                // they keep null.
                boolean noMatchToUnknown = (GlobalSettings.getMode() == GlobalSettings.MODE_DEFAULT);
                for(int index = 0; index < areaKeys.length; index++)
                {
                    String value = areaMap.get(areaKeys[index]);
                    if(value == null && noMatchToUnknown)
                    {
                        value = "__unknown__";
                    }
                    areaValues[index] = value;
                }
                // Avoids overwriting an existing column. With area table "Regions" and field
                // "Zone" present, the name becomes "Regions_Zone", then "Regions_Zone_", and so on
                // until it is unused.
                if(areaDataSet.hasColumn(areaTableColumnName))
                {
                    areaTableColumnName = areaDataSet.name + '_' + dissolveField;
                    while(areaDataSet.hasColumn(areaTableColumnName))
                    {
                        areaTableColumnName += '_';
                    }
                }
                // The data set returned by addColumn, not areaDataSet, is what gets passed to
                // AreaProcessor.
                mergeDataSet = areaDataSet.addColumn(areaTableColumnName, areaValues, DataSet.FieldType.STRING);
            }
            return new OperationResult(
                AreaProcessor.process(mergeDataSet,
                    areaTableColumnName,
                    dissolveField,
                    regionSimplificationLevel,
                    "DissolveTable",
                    chooseName(dissolveField + "_Geometry", "DissolvedPolygon")));
        }
        // Full-detail path. A key listed more than once in the dissolve table sends its area into
        // each of its values, so key A with values X and Y adds A's polygons to both groups.
        HashMap<String, List<String>> dissolveTargets = groupDissolveValues();
        HashMap<String, ArrayList<Polygon>> dissolveMap = new HashMap<>();
        for(int areaIndex = 0; areaIndex < polygons.length; areaIndex++)
        {
            // Areas whose key is absent from the dissolve table are left out of the output.
            List<String> targets = dissolveTargets.get(areaKeys[areaIndex]);
            if(targets != null)
            {
                for(String target : targets)
                {
                    ArrayList<Polygon> polygonList = dissolveMap.computeIfAbsent(target, k -> new ArrayList<>());
                    // Multipolygons are split into their parts, so each group holds plain
                    // Polygons.
                    for(int geometryIndex = 0; geometryIndex < polygons[areaIndex].getNumGeometries(); geometryIndex++)
                    {
                        polygonList.add((Polygon)polygons[areaIndex].getGeometryN(geometryIndex));
                    }
                }
            }
        }

        MultiPolygon[] result = new MultiPolygon[dissolveMap.size()];
        String[] keys = new String[dissolveMap.size()];
        // With no area polygons dissolveMap stays empty and polygons[0] has no factory to give, so
        // the union step is skipped.
        if(polygons.length > 0)
        {
            dissolveGroups(dissolveMap, result, keys, polygons[0].getFactory());
            GeoUtils.dropSmallHolesAll(result, 1.0);
        }

        return buildResult(keys, result);
    }

    /**
     * Null dissolve values become "__unknown__" here, whatever the mode.
     */
    private HashMap<String, List<String>> groupDissolveValues()
    {
        HashMap<String, List<String>> dissolveTargets = new HashMap<>();
        for(int dissolveIndex = 0; dissolveIndex < dissolveValues.length; dissolveIndex++)
        {
            List<String> targets = dissolveTargets.computeIfAbsent(
                dissolveKeys[dissolveIndex],
                k -> new ArrayList<String>());
            targets.add(dissolveValues[dissolveIndex] == null ? "__unknown__" : dissolveValues[dissolveIndex]);
        }
        return dissolveTargets;
    }

    /**
     * Fills result and keys in step, one slot per map entry in keySet order, so both arrays need
     * at least dissolveMap.size() slots. Each group is first unioned as a whole and the result
     * normalised to a MultiPolygon.
     */
    public static void dissolveGroups(HashMap<String, ArrayList<Polygon>> dissolveMap, MultiPolygon[] result, String[] keys, GeometryFactory polygonFactory) throws ServerException
    {
        int resultAreaIndex = 0;

        for(String targetAreaKey : dissolveMap.keySet())
        {
            ArrayList<Polygon> collectedGeometries = dissolveMap.get(targetAreaKey);
            result[resultAreaIndex] = polygonFactory.createMultiPolygon(
                collectedGeometries.toArray(new Polygon[collectedGeometries.size()]));
            keys[resultAreaIndex] = targetAreaKey;
            try
            {
                // An empty group keeps its empty MultiPolygon.
                if(!result[resultAreaIndex].isEmpty())
                {
                    Geometry intermediate = result[resultAreaIndex].union();

                    // A single Polygon from the union is wrapped. Any other result is cast, and a
                    // failed cast lands in the fallback below like any union error.
                    if(intermediate instanceof Polygon)
                    {
                        result[resultAreaIndex] = intermediate.getFactory().createMultiPolygon(
                            new Polygon[]{(Polygon)intermediate});
                    }
                    else
                    {
                        result[resultAreaIndex] = (MultiPolygon)intermediate;
                    }
                }
            }
            catch(Exception error)
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Failed dissolving into " + targetAreaKey + ", " +
                        "trying to merge them individually instead. " +
                        error.getMessage());
                }
                // Fallback: unions the polygons one at a time and keeps each polygon whose union
                // fails as a separate part of the result.
                ArrayList<Polygon> list = new ArrayList<>();
                // A group only reaches here from a nonempty union attempt, so it has a first
                // polygon to start from.
                Geometry intermediate = collectedGeometries.get(0);
                for(int geomIndex = 1; geomIndex < collectedGeometries.size(); geomIndex++)
                {
                    Polygon geometry = collectedGeometries.get(geomIndex);
                    try
                    {
                        intermediate = intermediate.union(geometry);
                    }
                    catch(Exception error2)
                    {
                        if(log.isDebugEnabled())
                        {
                            log.warn("Failed dissolving " + geometry + " into " + targetAreaKey + ", " +
                                "adding as separate outers instead. " +
                                error.getMessage());
                        }
                        list.add(geometry);
                    }
                }
                if(intermediate instanceof Polygon)
                {
                    list.add((Polygon)intermediate);
                    result[resultAreaIndex] = intermediate.getFactory().createMultiPolygon(
                        list.toArray(new Polygon[list.size()]));
                }
                else if(intermediate instanceof MultiPolygon)
                {
                    MultiPolygon intermediateMulti = (MultiPolygon)intermediate;
                    for(int innerIndex = 0; innerIndex < intermediateMulti.getNumGeometries(); innerIndex++)
                    {
                        list.add((Polygon)intermediateMulti.getGeometryN(innerIndex));
                    }
                    result[resultAreaIndex] = intermediate.getFactory().createMultiPolygon(
                        list.toArray(new Polygon[list.size()]));
                }
                else if(intermediate instanceof GeometryCollection)
                {
                    // From a GeometryCollection only Polygon members are kept; any lines or points
                    // in it are dropped.
                    GeometryCollection intermediateMulti = (GeometryCollection)intermediate;
                    for(int innerIndex = 0; innerIndex < intermediateMulti.getNumGeometries(); innerIndex++)
                    {
                        Geometry poly = intermediateMulti.getGeometryN(innerIndex);
                        if(poly instanceof Polygon)
                        {
                            list.add((Polygon)poly);
                        }
                    }
                    result[resultAreaIndex] = intermediate.getFactory().createMultiPolygon(
                        list.toArray(new Polygon[list.size()]));
                }
                else
                {
                    throw new ServerException("Can not dissolve polygons, unknown geometric type.");
                }
            }
            resultAreaIndex++;
        }
    }

    /**
     * The dissolve field names the key column; keys and polygons are parallel arrays.
     */
    private OperationResult buildResult(String[] keys, MultiPolygon[] polygons) throws DataSetException
    {
        DataSet mergeSet = new DataSet(resultTableName("DissolveTable"),
            new String[]{dissolveField, chooseName(dissolveField + "_Geometry", "DissolvedPolygon")},
            new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.POLYGON},
            dissolveField,
            new Object[]{keys, polygons});
        return new OperationResult(mergeSet);
    }

    /**
     * Same schema as a real result, with no rows.
     */
    @Override
    public final OperationResult buildResult() throws ServerException
    {
        return buildResult(ArrayUtils.EMPTY_STRING_ARRAY, new MultiPolygon[0]);
    }
}
