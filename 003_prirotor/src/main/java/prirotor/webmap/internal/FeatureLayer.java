package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Graphics;
import java.util.Hashtable;
import java.util.StringTokenizer;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Base class of layers that read their features from a dataset.
 * Subclasses paint the features in the paintFeatures method.
 */
public abstract class FeatureLayer extends AbstractMapLayer {
	private static final Logger logger = Logger.get("prirotor.map.PriroTorLayer");
	public String className;  // The name of the class to use in this Layer, may be viewed as Layer's name as Map is a composition of Layers
	boolean connected = false;
	public GeoDataset dataset;
	private DataWrapper filter;

	/**
	 * Keys are info categories; an infoAttribute entry is keyed by the attribute name plus this
	 * layer's hash code so that layers sharing an attribute name do not collide.
	 */
	private final Hashtable infoMap = new Hashtable();
	private int minLevel = 0;
	private int maxLevel = 999;
    /**
      * Factor applied to the resolution when the level is computed.
      * The default value is 1.0.
      */
	private double resolutionFactor = 1.0;

	private LayerCache cache;
	/**
	 * Upper bound for the resolution level; above it the layer is not shown.
	 * The default value is 999.
	 */
	private int levelLimit = 999;
	/**
	 * Level bias, default 0.
	 */
	private int levelBias = 0;

	/**
	 * Resolution level of the current view; reset to -1 before it is computed.
	 */
	int currentLevel = -1;

	/**
	 * Center of the map view in dataset units.
	 */
	private int centerX;
	private int centerY;
	/**
	 * Half extents of the clip rectangle around the center, used when the map is pitched.
	 */
	private int halfHeightPx;
	private int halfWidthPx;

	/** Constructs a new layer and connects it to the specified Dataset.
	 *
	 * <dl>
	 * <dt><b>Configuration Attributes</b></dt>
	 * <dd>
	 * <dl>
	 * 	<dt>dataset</dt><dd>The dataset that is opened.</dd>
	 * 	<dt>className</dt><dd>The recordset name that should be used when reading the data.</dd>
	 * 	<dt>key</dt><dd>The key passed when opening the dataset.</dd>
	 * 	<dt>database</dt><dd>The database instance name, if omitted default database is used.</dd>
	 * 	<dt>infoAttribute</dt><dd>The name of the attribute displayed when user clicks on one of these items</dd>
	 * 	<dt>resolutionFactor</dt><dd>Factor applied to the resolution.</dd>
	 * 	<dt>fixMinLevel</dt><dd>The lowest resolution level used.</dd>
	 * 	<dt>fixMaxLevel</dt><dd>The highest resolution level used.</dd>
	 * 	<dt>connected</dt><dd>If <code>true</code> the features are read through a {@link Connector}.</dd>
	 * 	<dt>&lt;Info&gt;</dt><dd>Used when infoAttribute is not given.</dd>
	 * 	<dt>&lt;AttributeFilter&gt;</dt><dd>Insert this subtag to activate an AttributeFilter.</dd>
	 *  <dt>&lt;RefToFilter&gt;</dt><dd>Insert this subtag to filter on a specific attribute.</dd>
	 *  <dt>&lt;UniqueFilter&gt;</dt><dd>Insert this subtag to filter on a minimum and maximum number of references.</dd>
	 *  <dt>&lt;Picker&gt;</dt><dd>Insert this subtag to filter on a point and radius.</dd>
	 * </dl>
	 * </dd></dl>
	 */
	public FeatureLayer(ConfigNode el, MapResources e) throws RaveException, MapException, MapException2 {
		// The feature layer is asynchronous by default; refresh temporarily forces this flag when
		// probing for content.
		super(el);
		synchronous = false;

		cache = new LayerCache();
		cache.component = null;

		// Extract the configuration attributes.
		String db = el.getValue("database", "");
		// A non-empty database name is resolved relative to the configuration node; an empty one
		// selects the default database.
		if (db.length() > 0)
			db = el.absolutePath(db);
		String key = el.getValue("key", "");
		String className = el.getValue("dataset");

		dataset = e.engine.openDataset(db, key, className);
		// A layer cannot work without its dataset, so construction fails rather than leaving
		// dataset null.
		if (dataset == null) throw new MapException("Dataset required by layer is not available!");


		DataObject sp = dataset.newGeometry();

		// The CRS is built as "name:code" from the first entry of the geometry's cs field, and is
		// only set when that field has at least one entry.
		if (!sp.isNull()) {
			DataObject cs = sp.findField("cs");
			if (cs.getLength() > 0) {
				cs = cs.descend(0);

				crs = new StringBuffer().append(cs.getStringAt(cs.getColumn().indexOf("name"))).append(":").append(cs.getStringAt(cs.getColumn().indexOf("code"))).toString();
			}
		}

		if (el.hasValue("cacheSize"))
			logger.warning(new StringBuffer("Deprecated, specify cacheSize in Dataset tag instead of in ").append(el.getName()).toString());
		
		// Without a layer-level cacheSize the dataset keeps its current level as the budget.
		dataset.setLevelBudget(el.getValue("cacheSize", dataset.currentLevel));

		this.className = el.getValue("className");
		// When no layer name is configured, the className is used as the name.
		if (layerName.equals("")) layerName = this.className;

		String attribute = el.getValue("infoAttribute","");
		if (attribute.length() > 0)
			infoMap.put(new StringBuffer(attribute).append(".").append(Integer.toString(hashCode())).toString(), attribute);
		else loadInfo(el.getSubNodes("Info"));

		resolutionFactor = el.getValue("resolutionFactor", resolutionFactor);
		// The fixMinLevel and fixMaxLevel names win over the older fixedMinLevel and fixedMaxLevel
		// spellings.
		minLevel = el.getValue("fixMinLevel", el.getValue("fixedMinLevel", minLevel));
		maxLevel = el.getValue("fixMaxLevel", el.getValue("fixedMaxLevel", maxLevel));
		connected = el.getValue("connected", connected);

		// Try to see if there's a filter.
		ConfigNode[] subnodes = el.getSubNodes();
		// Each filter sub-node wraps the filter built so far, so the first filter in the
		// configuration ends up innermost and the last one outermost.
		for (int t=0;t<subnodes.length;t++) {
			String name = subnodes[t].getName();

			if (name.equals("AttributeFilter"))
				loadFilter(subnodes[t]);
			else if (name.equals("RefToFilter"))
				filter = new AttributeReader(filter, subnodes[t].getValue("attribute"));
			else if (name.equals("UniqueFilter"))
				filter = new TileIterator(filter, subnodes[t].getValue("minRefs", 1), subnodes[t].getValue("maxRefs", Short.MAX_VALUE));
			else if (name.equals("Picker"))
				filter = new ProximityFilter(filter, new int[] {(int) (subnodes[t].getValue("x", 0.0) / dataset.getScale(0)), (int) (subnodes[t].getValue("y", 0.0) / dataset.getScale(1))}, (int) (subnodes[t].getValue("radius", 0.0) / dataset.getScale(1)));
		}

		// Dataset scale per axis.
		position[0]=dataset.getScale(0);
		position[1]=dataset.getScale(1);
	}

	private final void loadInfo(ConfigNode[] nodes) throws MapException2 {
		for (int t=0;t<nodes.length;t++) {
			String key = nodes[t].getValue("category");
			String value = nodes[t].getValue("attribute");
			// Each Info node needs both a category and an attribute; a missing one aborts
			// construction.
			if (key == null || value == null) throw new MapException2("Info-tag requires both category and attribute values.");
			infoMap.put(key, value);
		}
	}

	private void loadFilter(ConfigNode c) throws RaveException, MapException2 {
		String name = c.getValue("attribute");
		String opString = c.getValue("op");
		String value = c.getValue("value");
		int op;

		// The numeric codes are those expected by AttributeFilter, and they are not in the order
		// the operators are listed; an unknown operator aborts construction.
		if (opString.equalsIgnoreCase("EQ")) op = 0;
		else if (opString.equalsIgnoreCase("NEQ")) op = 1;
		else if (opString.equalsIgnoreCase("GT")) op = 4;
		else if (opString.equalsIgnoreCase("GTE")) op = 5;
		else if (opString.equalsIgnoreCase("LT")) op = 2;
		else if (opString.equalsIgnoreCase("LTE")) op = 3;
		else if (opString.equalsIgnoreCase("MATCH")) op = 6;
		else if (opString.equalsIgnoreCase("IN")) op = 7;
		else if (opString.equalsIgnoreCase("NIN")) op = 8;
		else throw new MapException2(new StringBuffer("Unknown operator in attribute filter, ").append(opString).toString());

		// Operators for which isListOperator is true get the raw value string; all others split
		// the value on the separator, a space by default.
		if (AttributeFilter.isListOperator(op)) filter = new AttributeFilter(filter, name, op, value);
		else {
			String separator = c.getValue("separator", " ");
			StringTokenizer tokenizer = new StringTokenizer(value, separator);
			String[] values = new String[tokenizer.countTokens()];

			for (int t=0;t<values.length;t++)
				values[t] = tokenizer.nextToken();

			filter = new AttributeFilter(filter, name, op, values);
		}
	}
	
	/**
	 * Detaches the iterator from the innermost wrapper of the filter chain.
	 */
	public void clearFilterCache() {
		// The loop stops at the innermost DataWrapper; only a non-wrapper iterator there is cut
		// off, so the filter chain itself stays intact for the next fetch.
		if (filter == null) return;

		DataWrapper wrapper = filter;
		while ( wrapper.inner != null && wrapper.inner instanceof DataWrapper) wrapper = (DataWrapper) wrapper.inner;
		if ( wrapper.inner instanceof DataWrapper == false) wrapper.inner = null;
	}

	protected final void toDisplay(int[] src, int[] dst) {
		coordinateTransformer.dataset2display(src, dst);
	}

	/**
	 * Converts a set of feature coordinates in dataset coordinates to display coordinates.
	 * @param array Contains the coordinates that should be modified.
	 */
	public final void transformArray(PointArray array) {
		coordinateTransformer.dataset2display(array);
	}

	/** Fetches the features in view, paints them with paintFeatures and then
	 * detaches the iterator from the filter chain. Nothing is painted if no iterator is returned.
	 * @param g Used to paint the features.
	 */
	protected void draw(Graphics g) throws RaveException {
		RaveIterator iterator;

		if ((iterator = fetchFeatures(true)) == null) return;

		paintFeatures(g, iterator);
		clearFilterCache();
	}

	/**
	 * Paints the features of this Layer.
	 * 
	 *@param g Renderer of the graphics.
	 * @param iterator Request source of individual geometry items.
	 */
	public abstract void paintFeatures(Graphics g, RaveIterator iterator) throws RaveException;
	
	/**
	*  Does nothing in this layer.
	*/
	void onDetach() {
	}

	/**
	 * Returns an iterator over the features in the current view, passed through the
	 * configured filters, or null if nothing is to be shown.
	 */
	RaveIterator fetchFeatures(boolean direct) throws RaveException {
		// Returns null without touching the dataset while labelsVisible is false.
		if (!labelsVisible) return null;
		
		int[] displayRect = new int[4];
		coordinateTransformer.getDisplayRect(displayRect);

		boolean draw = true;

		// clipRect aliases displayRect, so getBounds overwrites the display rectangle that was
		// just read.
		int[] clipRect = displayRect;
		coordinateTransformer.getBounds(clipRect);

		// With a pitched view, the fetch is limited to a box around the view center. For example,
		// with center 1000 and halfWidthPx 300 on x, the range is clamped to 700..1300. An empty
		// overlap collapses to zero width instead of inverting.
		if (halfWidthPx > 0) {
			clipRect[0] = Math.max(clipRect[0], centerX - halfWidthPx);
			clipRect[1] = Math.max(clipRect[1], centerY - halfHeightPx);
			clipRect[2] = Math.min(clipRect[2], centerX + halfWidthPx);
			clipRect[3] = Math.min(clipRect[3], centerY + halfHeightPx);

			if (clipRect[0] > clipRect[2]) clipRect[2] = clipRect[0];
			if (clipRect[1] > clipRect[3]) clipRect[3] = clipRect[1];
		}

		int[] low = {clipRect[0], clipRect[1]};
		int[] high = {clipRect[2], clipRect[3]};
	
		RaveIterator iterator = null;

		// The asynchronous path passes the cache, which holds the canvas to notify, so data can
		// load in the background.
		if (synchronous) iterator = dataset.getIterator(className, low, high, currentLevel);
		else iterator = dataset.getIteratorWith(className, low, high, currentLevel, (draw ? cache : null));

		if (iterator != null && draw) hasContent = !iterator.isDone(currentLevel);
		// hasContent is updated before the visibility check, so a hidden layer still reports
		// whether data exists.
		if (!visibleNow && (draw || !alwaysPickable)) return null;

		// The iterator is placed as the innermost item of the filter chain, and the outermost
		// filter becomes the iterator returned. draw detaches it again through clearFilterCache.
		if (filter != null) {
			// Attach the iterator as the innermost wrapper item.
			DataWrapper wrapper = filter;
			while (wrapper.inner != null && wrapper.inner instanceof DataWrapper) wrapper = (DataWrapper) wrapper.inner;

			wrapper.inner = iterator;

			filter.close();
			iterator = filter;
		}

		if (connected) iterator = new Connector(iterator);	
		return iterator;
	}

	/**
	 * User should not override this method.
	 * @return always return true.
	 */
	public final boolean isReady() {
		return true;
	}

	@Override protected void update(boolean clipChanged, boolean scaleChanged, MapComponent src) throws MapException2 {
		// The level is reset so that updateScale always recomputes it from the new view.
		currentLevel = -1;

		// At a pitch of 90 degrees no horizon clip is used; otherwise the half height is the
		// geographic height in dataset units times horizonFactor, and the half width keeps the
		// view's aspect ratio.
		if (coordinateTransformer.getPitch() != 90.0) {
			centerX = (int) (coordinateTransformer.getGeoCenterX() / dataset.getScale(0));
			centerY = (int) (coordinateTransformer.getGeoCenterY() / dataset.getScale(1));
			halfHeightPx = (int) (coordinateTransformer.getGeoHeight() / dataset.getScale(1) * horizonFactor);
			halfWidthPx = (int) (halfHeightPx * coordinateTransformer.getGeoWidth()/coordinateTransformer.getGeoHeight());
		}
		else halfWidthPx = 0;

		super.update(clipChanged, scaleChanged, src);
		// A null src keeps the cache's previous component.
		if(null != src)
			cache.component = src;
		
		updateScale();

		if (!visibleNow) hasContent = false;
	}

	@Override final void refresh(boolean clipChanged, boolean scaleChanged) throws RaveException {
		currentLevel = -1;

		if (coordinateTransformer == null) return;
		super.refresh(clipChanged, scaleChanged);
		updateScale();

		if (visibleNow) {
			// The probe fetch is forced asynchronous and the caller's mode is restored afterwards,
			// so only hasContent is affected.
			boolean fetch = synchronous;
			this.synchronous = false;
			RaveIterator iterator = fetchFeatures(true);
			this.synchronous = fetch;

			hasContent = (iterator == null) ? false : !iterator.isDone(currentLevel);
		}
		else hasContent = false;
	}

	private void updateScale() {
		// d is the geographic length per pixel. The level is the smallest t with intensity >> t at
		// most 1, roughly log2 of intensity. For example, an intensity of 20 gives level 5. Zero
		// or a negative intensity gives level 0.
		double d = (coordinateTransformer.getGeoHeight() / coordinateTransformer.nominalLengthFactor() / coordinateTransformer.getHeight());
		int intensity = (int) (d * resolutionFactor / dataset.average);

		for (int t=0;t<32;t++) {
			if ((intensity >> t) <= 1) {
				currentLevel = t;
				break;
			}
		}

		// After clamping to the fixed min and max levels, a level above levelLimit hides the
		// layer; visibility is never turned back on here.
		currentLevel = Math.min(maxLevel, Math.max(minLevel, currentLevel));

		if (currentLevel > levelLimit || currentLevel < 0) {
			visibleNow = false;
		}
	}

	/**
	 * Gets the type, based on the units field of the geometry of the layer.
	 * @return A string of the code attribute in the units entry, or null if
	 * the units entry has no code attribute.
	 */
	final String getType() {
		// Assumes the geometry has a units field with at least one entry; only a missing code
		// field yields null.
		DataObject sp = dataset.newGeometry();
		DataObject uof = sp.findField("units");
		DataObject u = uof.descend(0);
		uof = u.findField("code");
		
		if (uof != null) return uof.getString();
		return null;
	}
}
