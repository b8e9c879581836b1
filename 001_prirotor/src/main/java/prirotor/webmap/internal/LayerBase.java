package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Graphics;
import java.util.Hashtable;
import java.util.StringTokenizer;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/** Common implementation of Layers.
 *
 */
public abstract class LayerBase extends AbstractMapLayer {

    private static final Logger LOG = Logger.get("prirotor.map.PriroTorLayer");

    /** Class being displayed by this layer.
     */
    public String className;

    /** Is a set of connected objects being returned from the iterator? I.e: contour line
     * fragments that need to be joined.
     */
    boolean connected = false;

    /** Dataset which stores features.
     */
    public GeoDataset dataset;

    /** Filter chain applied to the features before they are returned.
     */
    private DelegatingNode filter;

    /** Map from info category to the attribute that must be returned for it.
     */
    private final Hashtable infoMap = new Hashtable();

    /** Minimum level for this dataset. */
    private int fixMinLevel = 0;
    /** Maximum level for this dataset. */
    private int fixMaxLevel = 999;

    /** Scale factor from ratio to pixels (1.0 = 1 dataset unit equals 1 pixel).
     */
    private double resolutionFactor = 1.0;

    /** Holds context of render cursor.
     */
    private ViewRepaintLayer context;

    /** Maximum level for which this layer is still visible.
     */
    private int maxLevelLimit = 999;

    /** Level viewpoint offset.
     */
    private int levelOffset = 0;

    /** Current level for fetching objects.
     */
    int level = -1;

    // Proximity filter search extent in dataset coordinates.
    private int centerX, centerY;
    private int halfHeight;
    private int halfWidth;


    /** Create a LayerBase.
     * @param node parsed configuration block specifying the layer.
     * @param resources the ResourceManager with "static" resources referenced in the configuration subtree below this node.
     * @throws MapException if the dataset cannot be located.
     * @throws WebMapException if an Info tag or an attribute filter is invalid
     * @throws RaveException if the PriroTor API layer fails
     */
    public LayerBase(ConfigNode node, MapResources resources)
            throws RaveException,MapException,WebMapException
    {
        super(node);
        synchronous = false;
        context = new ViewRepaintLayer();
        context.view = null;

        // An empty database name is passed on as is; only a non-empty one is resolved against the
        // configuration node's path.
        String databaseName = node.getValue("database","");
        if(databaseName.length() > 0)
            databaseName = node.absolutePath(databaseName);
    	String key = node.getValue("key","");
        String datasetName = node.getValue("dataset");
        // The dataset must open here because every later step reads its metadata, ratios and
        // classes; a null result aborts construction.
        dataset = resources.resources.getDataset(databaseName,key,datasetName);
        if(dataset == null)
            throw new MapException("Dataset required by layer is not available!");
        DataCursor proj;
        DataCursor metadata;
        // The "cs" metadata is optional: crs is set only when metadata exists and holds at least
        // one "cs" entry, built as name + ":" + code from the first entry.
        if(!(metadata=dataset.getMetadata()).isNull())
            if((proj=metadata.findByName("cs")).getLength() > 0)
            {
                DataCursor entry = proj.advance(0);
                this.crs = entry.getStringAt(entry.getSchema().indexOfField("name"))+
                    ":"+ entry.getStringAt(entry.getSchema().indexOfField("code"));
            }

        if(node.hasValue("cacheSize"))
            LOG.warning("Deprecated, specify cacheSize in Dataset tag instead of in "+node.getName());
        // The old per-layer cacheSize still wins when present; otherwise the dataset keeps its own
        // offset.
        dataset.setOffset(node.getValue("cacheSize", dataset.offset));
        className = node.getValue("className");
        // A layer without an explicit name takes its class name.
        if(name.equals(""))
            name = className;

        // always return attribute 'infoAttribute' for this layer on info queries
        String infoAttribute = node.getValue("infoAttribute", "");
        // With infoAttribute set, Info tags are ignored. The key has this layer's hash code
        // appended so that two layers returning the same attribute keep separate entries.
        if(infoAttribute.length() > 0)
            infoMap.put(infoAttribute+"."+Integer.toString(hashCode()),infoAttribute);
        else
            readInfoTags(node.getSubNodes("Info"));

        resolutionFactor = node.getValue("resolutionFactor", resolutionFactor);
        // The "fix" spelling takes precedence over the older "fixed" spelling; the defaults 0 and
        // 999 leave the computed level unclamped in practice.
        fixMinLevel = node.getValue("fixMinLevel", node.getValue("fixedMinLevel", fixMinLevel));
        fixMaxLevel = node.getValue("fixMaxLevel", node.getValue("fixedMaxLevel", fixMaxLevel));

        connected = node.getValue("connected", connected);

        ConfigNode[] nodes = node.getSubNodes();
        // Each filter tag wraps the chain built so far, so the last filter in the configuration
        // becomes the outermost node and sees features first.
        for(int i = 0; i < nodes.length; ++i)
        {
            String nodeName = nodes[i].getName();
            if(nodeName.equals("AttributeFilter"))
                addAttributeFilter(nodes[i]);

            else if(nodeName.equals("RefToFilter"))
            {
                filter = new ReferenceIterator(filter,
                    nodes[i].getValue("attribute"));
            }

            else if(nodeName.equals("UniqueFilter"))
            {
                int minRefs = nodes[i].getValue("minRefs",1);
                // Reference counts run from minRefs to maxRefs; by default at least one reference,
                // with the upper bound capped at Short.MAX_VALUE.
                int maxRefs = nodes[i].getValue("maxRefs",Short.MAX_VALUE);

                filter = new TileCursor2(filter, minRefs, maxRefs);
            }

            else if(nodeName.equals("Picker"))
            {
                double x = nodes[i].getValue("x",0.d);
                double y = nodes[i].getValue("y",0.d);
                double radius = nodes[i].getValue("radius",0.d);
                // center and radius of the picker in dataset units
                int[] center = new int[2];
                // Picker coordinates are in map units and are divided by the per-axis ratio. For
                // example, x = 1000 with ratio 0.5 gives 2000 dataset units. The radius uses the
                // y-axis ratio only.
                center[0] = (int)(x/dataset.getRatio(0));
                center[1] = (int)(y/dataset.getRatio(1));
                int radius2 = (int)(radius/dataset.getRatio(1));
                filter=new ProximityFilter(filter, center, radius2);
            }
        }
        // The extent holds the dataset's units-per-unit ratio for each axis, not a bounding box.
        extent[0] = dataset.getRatio(0);
        extent[1] = dataset.getRatio(1);
    }


    private final void readInfoTags(ConfigNode[] nodes) throws WebMapException
    {
        for(int i = 0; i < nodes.length; ++i)
        {
            String category = nodes[i].getValue("category");
            String attribute = nodes[i].getValue("attribute");
            // Both values are required, and a single bad tag aborts the whole layer.
            if(category == null || attribute == null)
                throw new WebMapException("Info-tag requires both category and "+
                    "attribute values.");
            infoMap.put(category,attribute);
        }
    }


    /** Specifies an attribute filter argument for narrowing search results.
     */
    private void addAttributeFilter(ConfigNode node) throws RaveException,WebMapException
    {
        String field = node.getValue("attribute");
        String op = node.getValue("op");
        String value = node.getValue("value");
        int iOp;

        // Operator names are case-insensitive. The numeric codes are not in source order (LT is 2,
        // GT is 4), so they must match what AttributeFilter expects rather than this list.
        if(op.equalsIgnoreCase("EQ"))
            iOp = 0;
        else if(op.equalsIgnoreCase("NEQ"))
            iOp = 1;
        else if(op.equalsIgnoreCase("GT"))
            iOp = 4;
        else if(op.equalsIgnoreCase("GTE"))
            iOp = 5;
        else if(op.equalsIgnoreCase("LT"))
            iOp = 2;
        else if(op.equalsIgnoreCase("LTE"))
            iOp = 3;
        else if(op.equalsIgnoreCase("MATCH"))
            iOp = 6;
        else if(op.equalsIgnoreCase("IN"))
            iOp = 7;
        else if(op.equalsIgnoreCase("NIN"))
            iOp = 8;
        else
            throw new WebMapException("Unknown operator in attribute filter, "+op);

        if(AttributeFilter.isSingleValueOperator(iOp))
            filter = new AttributeFilter(filter,field,iOp,value);
        else
        {   // parse the 'value' argument into a set of values to be used by
            // a 'multi-value' operator (IN/NIN):
            String delim = node.getValue("separator", " ");
            // For IN/NIN, the value is split on any of the separator characters, a space by
            // default. An empty value gives an empty set, and repeated separators produce no empty
            // entries.
            StringTokenizer toks = new StringTokenizer(value,delim);
            int count = toks.countTokens();
            String[] iVals = new String[count];
            for(int i = 0; i < count; ++i)
                iVals[i] = toks.nextToken();
            filter = new AttributeFilter(filter, field, iOp, iVals);
        }
    }

    /** Draw this layer.
     */
    protected void draw(Graphics g) throws RaveException
    {
        Cursor2 draw;
        if((draw=fetchDrawable(true))==null)
            return;
        drawFeatures(g,draw);
        // The filter chain is shared across draws, so the dataset cursor hooked into it must be
        // detached after every draw. An early null return skips this because nothing was hooked.
        clearFilterState();
    }

    public abstract void drawFeatures(Graphics g, Cursor2 draw) throws RaveException;

    /** Hook for resetting internal state; does nothing here.
     */
    void reset()
    {
    }

    /** Create a Cursor for fetching drawable features in this layer.
     * @param interactive not used; the fetch always follows the non-blocking rules.
     * @return cursor, or null if nothing is to be drawn.
     * @throws RaveException if the SDK API reports an exception.
     */
    Cursor2 fetchDrawable(boolean interactive) throws RaveException
    {
        Cursor2 iter;
        int[] pos;
        int[] min, max;
        boolean nonBlocking = true;

        // Invisible labels mean nothing is fetched at all, not even to update the interacting
        // flag.
        if(!labelsVisible)
            return null;

        min = new int[2];
        max = new int[2];
        int[] r = new int[4];
        coordinateTransformer.getDisplayRect(r);
        // getBounds overwrites the display rectangle in r, so min and max come from the bounds.
        coordinateTransformer.getBounds(r);
        min[0] = r[0];
        min[1] = r[1];
        max[0] = r[2];
        max[1] = r[3];

        // clip to at most halfWidth/halfHeight outside 'center', but always display
        // what is visible on screen:
        if(halfWidth > 0)
        {
            min[0] = Math.max(min[0],centerX-halfWidth);
            min[1] = Math.max(min[1],centerY-halfHeight);
            max[0] = Math.min(max[0],centerX+halfWidth);
            max[1] = Math.min(max[1],centerY+halfHeight);
            // When the screen and the proximity extent don't overlap, the range collapses to a
            // zero-width edge instead of becoming inverted.
            if(min[0] > max[0])
                max[0] = min[0];
            if(min[1] > max[1])
                max[1] = min[1];
        }

        // Fresh arrays are used because the iterator may keep references to them while the query
        // runs asynchronously.
        pos = new int[] { min[0], min[1] };
        max = new int[] { max[0], max[1] };

        if(synchronous)
            iter = dataset.getIterator(className, pos, max, level);
        else
            iter = dataset.getIteratorFrom(className,
                pos, max, level, nonBlocking ? context : null);

        if(iter!=null && nonBlocking)
            interacting = !iter.isReady(level);

        // This check comes after the fetch on purpose: the query and the interacting flag are
        // still issued for layers outside their scale range.
        if(!visibleNow && (nonBlocking || !alwaysPickable))
            return null; // not in visible scale range.

        if(filter != null)
        {
            // find first non delegating node in the iterator chain:
            DelegatingNode inner = filter;
            // The cursor is attached below the innermost filter, giving the order outer filters,
            // inner filters, dataset cursor.
            while(inner.inner!=null && (inner.inner instanceof DelegatingNode))
                inner = (DelegatingNode)inner.inner;
            inner.inner = iter; // hook into chain.

            iter = filter;
            filter.close();
        }

        // Connected fragments are joined after filtering, so filters see the raw fragments.
        if(connected)
            iter = new Connector(iter);

        return iter;
    }

    public final boolean isDataReady()
    {
        return true;
    }

    protected void update(boolean a, boolean b, MapContainer container)
            throws WebMapException
    {
        level = -1;
        // At a pitch of 90 the proximity clip is disabled by setting halfWidth to 0. Otherwise the
        // search box is the view height scaled by horizonFactor, with its width in proportion to
        // the view's aspect ratio.
        if(coordinateTransformer.getPitch() != 90.0)
        {
            centerX = (int)(coordinateTransformer.getGeoCenterX()/dataset.getRatio(0));
            centerY = (int)(coordinateTransformer.getGeoCenterY()/dataset.getRatio(1));
            halfHeight = (int)(coordinateTransformer.getGeoHeight()/dataset.getRatio(1) * horizonFactor);
            halfWidth = (int)(halfHeight * coordinateTransformer.getGeoWidth()/coordinateTransformer.getGeoHeight());
        }
        else
            halfWidth = 0;
        super.update(a,b,container);
        if(container != null)
            context.view = container;
        computeLevel();
        // An out-of-range level forces both flags off, so a hidden layer never reports pending
        // data.
        if(!visibleNow)
            visibleNow = interacting = false;
    }


    final void updateState(boolean base, boolean zoom)
            throws RaveException
    {
        level = -1;
        if(coordinateTransformer == null) return;
        super.updateState(base, zoom);
        computeLevel();
        if(visibleNow)
        {   boolean change = synchronous;
            synchronous = false;
            Cursor2 objects = fetchDrawable(true);
            synchronous = change;
            interacting = objects!=null && !objects.isReady(level);
        }
        else
            interacting = false;
    }


    private void computeLevel()
    {
        // units per displayed pixel:
        double pixelUnits = coordinateTransformer.getGeoHeight()/coordinateTransformer.nominalLengthFactor()/coordinateTransformer.getHeight()*resolutionFactor;

        // The level is the number of halvings that bring units-per-pixel down to 1 or less, capped
        // at 32. For example, pixelUnits2 = 10 gives level 3 (10, 5, 2, then 1). The result is
        // then clamped to the fixMinLevel and fixMaxLevel range.
        int pixelUnits2 = (int)(pixelUnits/dataset.averageRatio);
        for(level=0; level < 32 && (pixelUnits2>>level) > 1; ++level);
        level = Math.min(fixMaxLevel,Math.max(fixMinLevel,level));
        // This only hides the layer; it never makes it visible again. Visibility is restored by
        // super.update and super.updateState.
        if(level > maxLevelLimit || level < 0)
            visibleNow = false;
    }


    public void clearFilterState()
    {
        if(filter != null) // clear any query state associated with the filter chain:
        {
            DelegatingNode inner = filter;
            while(inner.inner!=null && (inner.inner instanceof DelegatingNode))
                inner = (DelegatingNode)inner.inner;
            // Only a non-filter tail (the dataset cursor) is detached; filter nodes stay linked
            // for reuse.
            if(!(inner.inner instanceof DelegatingNode))
                inner.inner = null;
        }
    }


    protected final void toDisplay(int[] src, int[] dst)
    {
        coordinateTransformer.dataset2display(src, dst);
    }


    public final void toDisplay(PointArray pa)
    {
        coordinateTransformer.dataset2display(pa);
    }


    final String getDescription()
    {
        DataCursor metadata = dataset.getMetadata();
        DataCursor units = metadata.findByName("units");
        // Assumes the metadata holds a "units" entry; only a null "code" lookup yields null.
        DataCursor unit = units.advance(0);
        metadata = unit.findByName("code");
        if(metadata != null)
            return metadata.getString();
        else
            return null;
    }
}
