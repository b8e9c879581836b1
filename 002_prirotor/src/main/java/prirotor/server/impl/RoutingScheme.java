/*
 * Reads one routing scheme from a configuration node and keeps its parameters for the route graph
 * levels that use it. The constructor checks numeric limits, fills the per-level arrays, then
 * builds one RouteGraphTiles per level and passes the scheme itself to each, so those arrays must
 * be filled before the levels are created. Attribute mappers and transportation types are bound to
 * a class object taken from the first level's dataset. Turn restriction settings are read only
 * when a Restrictions sub-node exists. Callers fetch levels and transportation type indices, and
 * call closeLevels to close every level.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.io.File;

import prirotor.ClassObject;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Configuration parameters for different routing schemes.
 */
public final class RoutingScheme
{
    final String name;
    final String nameAttribute;
    final String numberAttribute;

    final AttributeMapper speed;
    final AttributeMapper dirTravel;
    final AttributeMapper funcClass;
    final AttributeMapper ramp;
    final AttributeMapper roundabout;
    final AttributeMapper ferry;
    final AttributeMapper libBorderStart;
    final AttributeMapper libBorderEnd;

    final ImmutableList<RouteGraphTiles> levels;
    final TransportationType[] transportationTypes;

    // additional output
    final String idAttribute;

    // RAVE specific
    final String zStartAttribute;
    final String zEndAttribute;

    private final String routeDirectory;
    /**
     * These defaults hold unless the configuration overrides them, since the constructor passes
     * each current value as the fallback to getValue.
     */
    int routeLifetime = 8;
    int maxSteps = 50000;

    /**
     * Maximum accepted deviation while converting low resolution route into the high resolution one.
     */
    int maxLowResError = 256;

    /**
     * Per-level arrays, indexed by level number and sized nLevels; a level without a matching
     * levelSpecification keeps -1 cache sizes, a rave level equal to its index and a maximum
     * function class of 99.
     */
    final int[] graphCacheSizes;
    final int[] dbCacheSizes;
    final int[] raveLevels;
    private final int[] maxFuncClasses;
    int searchRadius = 200;
    int qualityVsSpeed = 4;
    /**
     * Bit i is set when transportation type i ignores the direction of travel.
     */
    int transportationMask;

    File restrictionDir;
    String restrictionName;
    String seqNoAttribute;
    String typeAttribute;
    String fromIdAttribute;
    String toIdAttribute;
    String restrictionIdAttribute;
    final int oldIdFormatCompatibility;

    public RoutingScheme(final ConfigNode config, final SharedResources sharedResources)
            throws Exception
    {
        this(config, sharedResources, null);
    }

    /**
     * A non-null schemeName replaces the configured name; SchemeRegistry passes one when it builds
     * a scheme for a MetaService.
     */
    public RoutingScheme(final ConfigNode config, final SharedResources sharedResources, final String schemeName)
            throws Exception
    {
        this.name = schemeName == null ? config.getValue("name") : schemeName;
        this.routeDirectory = config.getValue("routeDirectory", "");
        this.nameAttribute = config.getValue("nameAttribute");
        this.numberAttribute = config.getValue("numberAttribute", "");
        this.idAttribute = config.getValue("idAttribute");
        this.zStartAttribute = config.getValue("zStartAttribute");
        this.zEndAttribute = config.getValue("zEndAttribute");
        this.routeLifetime = config.getValue("routeLifetime", this.routeLifetime);
        this.maxSteps = config.getValue("maxSteps", this.maxSteps);
        this.maxLowResError = config.getValue("maxLowResError", this.maxLowResError);
        this.oldIdFormatCompatibility = config.getValue("oldIdFormatCompatibility", 0);

        this.searchRadius = config.getValue("searchRadius", this.searchRadius);
        this.qualityVsSpeed = config.getValue("qualityVsSpeed", this.qualityVsSpeed);
        // Accepts 1 to 10 inclusive; the default of 4 passes, so only a configured value can fail
        // here.
        if (this.qualityVsSpeed <= 0 || this.qualityVsSpeed > 10) {
            throw new Exception("qualityVsSpeed must be between 1 and 10 in scheme " + this.name);
        }

        // The -1 fallback makes a missing nLevels fail the range check below, so every scheme must
        // state its level count.
        final int nLevels = config.getValue("nLevels", -1);

        if (nLevels < 0 || nLevels > 5) {
            throw new Exception("Invalid parameter, nLevels");
        }

        this.graphCacheSizes = new int[nLevels];
        this.dbCacheSizes = new int[nLevels];
        this.raveLevels = new int[nLevels];
        this.maxFuncClasses = new int[nLevels];

        for (int i = 0; i < nLevels; i++) {
            this.graphCacheSizes[i] = -1;
            this.dbCacheSizes[i] = -1;
            this.raveLevels[i] = i;
            this.maxFuncClasses[i] = 99;

            // Only the first levelSpecification whose level equals i is applied, and keys it lacks
            // keep the defaults just set. Example: with three levels, one node with level 1 and
            // dbCacheSize 64 gives dbCacheSizes {-1, 64, -1}.
            final ConfigNode[] levelConfigs = config.getSubNodes("levelSpecification");
            ConfigNode levelConfig = null;

            for (final ConfigNode child : levelConfigs) {
                if (child.getValue("level", -1) == i) {
                    levelConfig = child;
                    break;
                }
            }

            if (levelConfig != null) {
                this.graphCacheSizes[i] = levelConfig.getValue("graphCacheSize", this.graphCacheSizes[i]);
                this.dbCacheSizes[i] = levelConfig.getValue("dbCacheSize", this.dbCacheSizes[i]);
                this.raveLevels[i] = levelConfig.getValue("raveLevel", this.raveLevels[i]);
                this.maxFuncClasses[i] = levelConfig.getValue("maxFuncClass", this.maxFuncClasses[i]);
            }
        }

        // Runs after the arrays are filled because createLevels reads raveLevels and hands this
        // partly built scheme to each RouteGraphTiles; the attribute mappers and transportation
        // types are still null at that point.
        this.levels = createLevels(config, nLevels, sharedResources);

        // The class object comes from the dataset of level 0, and every attribute mapper and
        // transportation type below is bound to it.
        final ClassObject co = this.levels.get(0).dataset
                .classObjectByName(config.getValue("class"));
        this.speed = new AttributeMapper(config.getSubNode("speed"), co);
        this.dirTravel = new AttributeMapper(config.getSubNode("dirTravel"), co);
        this.funcClass = new AttributeMapper(config.getSubNode("funcClass"), co);
        this.ramp = new AttributeMapper(config.getSubNode("ramp"), co);
        this.roundabout = new AttributeMapper(config.getSubNode("roundabout"), co);
        this.ferry = new AttributeMapper(config.getSubNode("ferry"), co);
        this.libBorderStart = new AttributeMapper(config.getSubNode("libBorderStart"), co);
        this.libBorderEnd = new AttributeMapper(config.getSubNode("libBorderEnd"), co);

        final ConfigNode[] transportationTypeConfigs = config.getSubNodes("TransportationType");

        // The cap of 8 gives each type its own bit in transportationMask.
        if (transportationTypeConfigs.length <= 0 || transportationTypeConfigs.length > 8) {
            throw new Exception("There must be between 1 and 8 transportation types.");
        }

        this.transportationTypes = new TransportationType[transportationTypeConfigs.length];
        TransportationType t;
        this.transportationMask = 0;

        for (int i = 0; i < transportationTypeConfigs.length; i++) {
            this.transportationTypes[i] = new TransportationType(transportationTypeConfigs[i], i, co);
            // Adds 1 << i for each type that does not obey dirTravel; each bit is added only once,
            // so the sum equals a bitwise OR. Example: three types where only index 1 ignores
            // direction give a mask of 2.
            this.transportationMask += ((t = this.transportationTypes[i]).obeyDirTravel ? 0 : 1) << i;
        }

        final ConfigNode restConfig = config.getSubNode("Restrictions");

        if (restConfig != null) {
            // The directory is resolved relative to the configuration through absolutePath before
            // it becomes a File.
            this.restrictionDir = ServerUtils.urlToFile(Url.parsePath(
                    config.absolutePath(restConfig.getValue("restrictionDir"))));
            this.restrictionName = restConfig.getValue("restrictionName");
            this.seqNoAttribute = restConfig.getValue("seqNoAttribute");
            this.typeAttribute = restConfig.getValue("typeAttribute");
            this.fromIdAttribute = restConfig.getValue("fromIdAttribute");
            this.toIdAttribute = restConfig.getValue("toIdAttribute");
            this.restrictionIdAttribute = restConfig.getValue("idAttribute");
        }
    }

    private ImmutableList<RouteGraphTiles> createLevels(final ConfigNode config, final int nLevels,
            final SharedResources shared) throws Exception
    {
        final ImmutableList.Builder<RouteGraphTiles> levels = ImmutableList.builder();

        for (int i = 0; i < nLevels; i++) {
            // A top-level raveLevel<i> key overrides the per-level value, and the last level's
            // next value falls back to i + 1. With three levels and no overrides the pairs are
            // (0,1), (1,2) and (2,3).
            final int zLevel = config.getValue("raveLevel" + i, this.raveLevels[i]);
            final int nextZLevel = config.getValue("raveLevel" + (i + 1),
                    ((i + 1) >= nLevels ? i + 1 : this.raveLevels[i + 1]));
            final RouteGraphTiles level = new RouteGraphTiles(config, i, zLevel, nextZLevel, this,
                    shared);

            levels.add(level);
        }

        return levels.build();
    }

    public final RouteGraphTiles getLevel(final int level)
    {
        return this.levels.get(level);
    }

    /**
     * Returns the position of the first type with this name, which is also its bit in
     * transportationMask; an unknown or null name throws.
     */
    public final int getTransportationTypeIndex(final String name)
            throws Exception
    {
        for (int i = 0; i < this.transportationTypes.length; i++) {
            if (this.transportationTypes[i].name.equals(name)) {
                return i;
            }
        }

        throw new Exception("Invalid transportation type");
    }

    /**
     * SchemeRegistry calls this to discard a new scheme whose name is already taken.
     */
    public final void closeLevels()
    {
        for (final RouteGraphTiles level : this.levels) {
            level.close();
        }
    }
}
