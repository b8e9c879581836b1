package prirotor.server.impl;

import java.io.File;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Configuration and runtime parts of a tile cacher.
 */
public final class TileCacherInfo
{

public static final class Area
{
/** Name of the area. */
@Nullable
public String name;

/**
 * Minimum X value of an area for which tiles must be generated.
 *
 */
public double minX;

/**
 * Minimum Y value to the above.
 *
 */
public double minY;

/**
 * Maximum X to the above.
 *
 */
public double maxX;

/**
 * Maximum Y to the above.
 *
 */
public double maxY;

/**
 * Minimum zoom step for which tiles are generated.
 *
 */
public int minGeneratedZoomStep;

/**
 * Maximum zoom step for which tiles are generated.
 *
 */
public int maxGeneratedZoomStep;
}
/**
 * The default logger.
 *
 */
private static final Logger logger = LogManager.getLogger ("prirotor.server.mapmodule.tiling.cacher.TileCacherInfo");
/**
 * Identifies the instance.
 *
 */
@NonNull
public final String name;

/**
 * The URL of a remote tile server whose tiles are cached.
 *
 */
@Nullable
private final String tileServerUrl;

/**
 * The minimum zoom step.
 *
 */
final int minZoomStep;

/**
 * Maximum zoom step. Note that &gt;= min zoom step.
 *
 */
int maxZoomStep;

/**
 * Information about the producer of the tiles.
 *
 */
@NonNull
public final TileProducerInfo tileSource;

/**
 * Configured XYZ API properties.
 *
 */
@Nullable
public final XyzApiConfig xyzApi;

/**
 * Storage of the cached tiles.
 *
 */
@Nullable
private final TileRepository storage;

/**
 * The default image returned in place of an unavailable tile.
 *
 */
@NonNull
final ImageHolder defaultImage;

/**
 * The default image returned in place of an unavailable tile that is being
 * generated.
 *
 */
@NonNull
final ImageHolder loadingImage;

/**
 * Array of areas for which tile caching makes sense. <code>null</code> if no
 * area limitations.
 *
 */
@Nullable
public final Area[] areas;

/**
 * Background worker generating the tiles of the areas automatically.
 * <code>null</code> if no automation is wanted.
 *
 */
@Nullable
public final TileBackgroundWorker worker;

/**
 * Creates tiles and puts them into the storage.
 *
 */
@NonNull
final TileCreator store;

/**
 * Tile producer configured by a <code>TileProducer</code> node, or
 * <code>null</code>.
 *
 */
@Nullable
private final LocalTileProducer producer;

/**
 * Whether this tile cacher shall log HTTP access.
 *
 */
private final boolean logAccess;

/**
 * Whether to log the referer when logging HTTP access to tiles.
 *
 */
private final boolean logReferer;

/**
 * Whether local caching of tiles is prevented.
 *
 */
final boolean preventLocalCaching;

/**
 * The background worker, if any.
 *
 */
@Nullable
Disposable disposable = null;

/**
 * Stops the producer, the background worker and the storage.
 */
public final void close ()
    {
    // Order matters: producer, then worker threads are joined, then storage closes, so no worker
    // writes to closed storage.
    if (this.producer != null)
        this.producer.shutdown ();
    if (this.worker != null)
        this.worker.shutdown ();
    // Storage is assumed non-null, which the constructor ensures on every path that returns.
    this.storage.close ();
    }

/**
 * Creates the cacher from its configuration.
 *
 * @param node The configuration.
 * @param service The tile service.
 * @param name The name of the cacher, or <code>null</code> to take it from the
 * 		configuration.
 * @param resources The shared resources.
 */
public TileCacherInfo (
    final @NonNull ConfigNode node,
    final @NonNull TileService service,
    final @Nullable String name,
    final @NonNull SharedResources resources) throws Exception
    {
    // An explicit name overrides the configured one.
    this.name = name == null ? node.getValue ("name") : name;
    this.tileServerUrl = ServerUtils.getFirstValue (node, new String[] {"tileServerUrl", "tileServerURL"}, null);
    final ConfigNode producerNode;
    // With a TileProducer child, its name is used; otherwise producerName falls back to the cacher
    // name.
    final String producerName = (producerNode = node.getSubNode ("TileProducer")) == null
        ? node.getValue ("producerName", this.name)
        : producerNode.getValue ("name");
    this.minZoomStep = node.getValue ("minZoomStep", 0);
    // -1 means unset; it is replaced by the last zoom step below.
    this.maxZoomStep = node.getValue ("maxZoomStep", -1);
    if (producerNode != null)
        this.producer = new LocalTileProducer (producerNode.getValue ("name"), producerNode, resources);
    else
        this.producer = null;
    
    /* Find the producer of the tiles. */
    
    TileProducer tileProducer;
    // An inline producer takes precedence over a remote URL and the shared registry.
    if ((tileProducer = this.producer) == null)
        {
        final TileProducerRegistry localProducers = service.tileLoader;
        if (this.tileServerUrl == null)
            {
            if (localProducers == null)
                throw new Exception ("Local tile production is not available. Can not start tile cacher named "
                    + this.name + ".");
            if ((tileProducer = localProducers.getProducer (producerName)) == null)
                throw new Exception ("No local tile producer named " + producerName + ".");
            }
        else
            tileProducer = new HttpTileProducer (producerName, this.tileServerUrl);
        }
    this.tileSource = tileProducer.getInfo ();
    
    final int zoomStepCount = this.tileSource.geometry.tileWidthGeo.length;
    // Every later field depends on this check; an out-of-range minZoomStep skips all setup and
    // throws at the end.
    if (this.minZoomStep >= 0 && this.minZoomStep < zoomStepCount)
        {
        // An unset maxZoomStep (-1) becomes the last zoom step.
        if (this.maxZoomStep >= 0)
            {
            if (this.maxZoomStep < this.minZoomStep)
                throw new ServletException ("maxZoomStep must be bigger than or equal to minZoomStep.");
            if (this.maxZoomStep >= zoomStepCount)
                throw new ServletException ("maxZoomStep indicates zoom steps that does not exist.");
            }
        else
            this.maxZoomStep = zoomStepCount - 1;
        
        this.logAccess = node.getValue ("logAccess", false);
        this.logReferer = node.getValue ("logReferer", false);
        this.preventLocalCaching = node.getValue ("preventLocalCaching", false);
        
        /* Find the cache directory. */
        
        final String cachePath;
        final File cacheDir;
        // An empty path falls back to a tiles folder in the data directory.
        if (StringUtils.isEmpty (cachePath = node.getValue ("cachePath", service.cachePath)))
            cacheDir = new File (service.context.moduleDir, "tiles");
        else
            {
            final Url url = Url.parse (node.absolutePath (cachePath));
            // Only file URLs are accepted for the cache path.
            if (!url.scheme.equals ("file"))
                throw new Exception ("Cache path \"" + url + "\" not supported. Needs to designate a file.");
            cacheDir = new File (url.getPath ());
            }
        
        /* Set up the storage. */
        
        final String storageEngine = node.getValue ("storageEngine", "derbydb");
        if ("derbydb".equals (storageEngine))
            {
            // A system-wide property, so the last cacher set up decides the Derby log file.
            System.setProperty ("derby.stream.error.file", service.context.getLogFile ("derby.log").getAbsolutePath ());
            this.storage = new DerbyBasedTileRepository (cacheDir, this.name, zoomStepCount);
            }
        else
            {
            if (!"filesystem".equals (storageEngine))
                throw new ServletException ("Unsupported storage engine: " + storageEngine);
            this.storage = new FileTileCache (cacheDir, this.name, this.tileSource.imageFormat);
            }
        
        final ConfigNode areaNode;
        if ((areaNode = node.getSubNode ("IncludeArea")) != null)
            this.areas = parseAreas (areaNode, this.tileSource.geometry);
        else
            this.areas = null;
        
        /* XYZ API settings. */
        
        final ConfigNode[] xyzNodes;
        if ((xyzNodes = node.getSubNodes ("XYZApi")).length > 0)
            {
            if (logger.isDebugEnabled ())
                logger.debug ("XYZApi config found for map '" + this.name + "'");
            // Only the first XYZApi node is read; the rest are ignored.
            final ConfigNode xyzNode = xyzNodes [0];
            this.xyzApi = new XyzApiConfig ();
            this.xyzApi.reverseZ = xyzNode.getValue ("reverseZ", false);
            this.xyzApi.reverseY = xyzNode.getValue ("reverseY", false);
            this.xyzApi.reverseZaxis = xyzNode.getValue ("reverseZaxis", false);
            this.xyzApi.reverseYaxis = xyzNode.getValue ("reverseYaxis", false);
            final String originX;
            if ((originX = xyzNode.getValue ("originX", (String) null)) != null)
                this.xyzApi.originX = Double.parseDouble (originX);
            final String originY;
            if ((originY = xyzNode.getValue ("originY", (String) null)) != null)
                this.xyzApi.originY = Double.parseDouble (originY);
            this.xyzApi.offsetZ = xyzNode.getValue ("offsetZ", 0);
            }
        else
            this.xyzApi = null;
        
        this.defaultImage = ServerUtils2.resolveImage (node, "defaultImage");
        this.loadingImage = ServerUtils2.resolveImage (node, "loadingImage");
        this.store = new TileCreator (tileProducer, this.storage);
        
        final int workerCount;
        // Background workers need bounded areas since their ranges come from them.
        if ((workerCount = node.getValue ("backgroundWorkers", 0)) > 0)
            {
            if (this.areas == null)
                throw new ServletException ("Can't use background worker on unbounded area.");
            // Passes this before construction ends; the worker reads areas and tileSource, both
            // set above.
            this.worker = new TileBackgroundWorker (this, workerCount, this.store);
            this.disposable = this.worker;
            return;
            }
        this.worker = null;
        return;
        }
    throw new ServletException ("minZoomStep indicates zoom steps that does not exist.");
    }

/**
 * Reads the rectangles of an <code>IncludeArea</code> node.
 *
 * @param node The <code>IncludeArea</code> node.
 * @param geometry The tile geometry used to check the zoom steps.
 *
 * @return The areas.
 */
@NonNull
private static Area[] parseAreas (
    final @NonNull ConfigNode node,
    final @NonNull GridSettings geometry) throws ConfigException2, ServletException
    {
    final ConfigNode[] rectangles;
    if ((rectangles = node.getSubNodes ("Rectangle")).length <= 0)
        throw new ServletException ("IncludeArea-tag needs at least one Rectangle child.");
    final Area[] result = new Area [rectangles.length];
    for (int i = 0; i < rectangles.length; i++)
        {
        final Area area = new Area ();
        area.name = rectangles [i].getValue ("name", (String) null);
        area.minX = rectangles [i].getValue ("minX", 0.0);
        area.minY = rectangles [i].getValue ("minY", 0.0);
        area.maxX = rectangles [i].getValue ("maxX", 0.0);
        area.maxY = rectangles [i].getValue ("maxY", 0.0);
        area.minGeneratedZoomStep = rectangles [i].getValue ("minGeneratedZoomStep", 0);
        // Integer.MAX_VALUE means no upper limit and passes the check below.
        area.maxGeneratedZoomStep = rectangles [i].getValue ("maxGeneratedZoomStep", Integer.MAX_VALUE);
        if (area.minX > area.maxX || area.minY > area.maxY)
            throw new ServletException ("Rectangle with invalid size encountered.");
        // Zoom steps must be non-negative, ordered, and within the geometry unless unbounded.
        if (!(area.minGeneratedZoomStep >= 0
            && (area.maxGeneratedZoomStep < geometry.tileWidthGeo.length || area.maxGeneratedZoomStep == Integer.MAX_VALUE)
            && area.maxGeneratedZoomStep >= area.minGeneratedZoomStep))
            throw new ServletException ("Rectangle with invalid zoom step restrictions encountered.");
        result [i] = area;
        }
    return result;
    }

/**
 * Returns the tile geometry.
 */
@NonNull
public final GridSettings getGeometry ()
    {
    return this.tileSource.geometry;
    }

/**
 * Tells whether a rectangle intersects one of the areas. Returns
 * <code>false</code> if there are no areas.
 */
public final boolean intersectsArea (
    final double minX,
    final double minY,
    final double maxX,
    final double maxY)
    {
    if (this.areas != null)
        {
        for (final Area area : this.areas)
            {
            // Edges are inclusive, so touching rectangles count as intersecting.
            if (maxX >= area.minX && minX <= area.maxX && maxY >= area.minY && minY <= area.maxY)
                return true;
            }
        }
    return false;
    }

public static final class XyzApiConfig
    {
    @Nullable
    public Double originX = null;
    
    @Nullable
    public Double originY = null;
    
    public int offsetZ;
    
    public boolean reverseZ;
    public boolean reverseY;
    public boolean reverseZaxis;
    public boolean reverseYaxis;
    
    XyzApiConfig () {/**/}
    }

}
