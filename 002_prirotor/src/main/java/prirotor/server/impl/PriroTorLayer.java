/*
 * Builds, for a map layer, the iterator of one dataset class that is drawn and picked, and leaves
 * the drawing itself to subclasses through drawFeatures. The constructor reads the dataset, class
 * name, info attributes and a chain of filters from the configuration. Before iterators are built,
 * prepare or update computes the detail level and a clip window in dataset units. draw fetches an
 * iterator, hands it to drawFeatures and then detaches the shared filter chain. pick wraps the
 * same kind of iterator in a rectangle filter and collects the hits as GeoMapObject values.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import prirotor.AttributeFilter;
import prirotor.ClassObject;
import prirotor.Connector;
import prirotor.DataObject;
import prirotor.Filter;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.InRectangleFilter;
import prirotor.Picker;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.RefToFilter;
import prirotor.UniqueFilter;
import prirotor.map.Layer;
import prirotor.map.MapComponent;
import prirotor.map.MapObject;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.ObjectArray;

public abstract class PriroTorLayer extends Layer {

  private static final Logger log = Logger.get("prirotor.map.PriroTorLayer");

  protected String       className;

  private boolean        connected     = false;
  protected GeoDataset   dataset;
  private Filter         filter;

  /**
   * Maps an info category to an attribute name; a single infoAttribute value is stored under the
   * attribute name plus "." plus this layer's hash code.
   */
  public final Hashtable info          = new Hashtable();

  /**
   * Reset to -1 whenever an iterator is about to be built, and set to the level of the last
   * iterator that was built.
   */
  private int            currentLevel  = -1;
  /**
   * Lower and upper bound that updateLevel clamps detailLevel to.
   */
  private int            fixedMinLevel = 0;
  private int            fixedMaxLevel = 999;

  private double         resolutionFactor = 1.0;

  private int            unusedCount   = 0;

  private RepaintJob pickHandler;

  /**
   * updateLevel deactivates the layer when the clamped detail level is above this value.
   */
  private int            refreshLevel  = 999;
  private int            unusedLevel   = 0;

  /**
   * Stays -1 until updateLevel runs, and is passed to the dataset with every iterator request.
   */
  int          detailLevel   = -1;

  /**
   * Clip window in dataset units, filled by prepare; halfWidth 0 turns clipping off in clipBounds.
   */
  private int centerX;
  private int centerY;
  private int halfHeight;
  private int halfWidth;

  public PriroTorLayer( ConfigNode config, MapResources res ) throws Exception {
    super(config);

    setSynchronous(false);

    // Passed as the callback of asynchronous iterators; prepare fills in its component once a
    // MapComponent is supplied.
    pickHandler = new RepaintJob();
    pickHandler.component = null;

    String load;

    // get the dataset
    // --------------------------------------------------------------

    String dataBasePath = config.getValue("database", "");
    // A relative database path is resolved against the configuration's location; an empty path is
    // passed on unchanged.
    if (dataBasePath.length() > 0) {
      dataBasePath = config.absolutePath(dataBasePath);
    }

    String dbKey = config.getValue("key", "");
    String dsetName = config.getValue("dataset");
    dataset = res.dataManager.getDataset(dataBasePath, dbKey, dsetName);
    if (dataset == null) {
      throw new ServerException("Dataset required by layer is not available!");
    }

    DataObject cs = dataset.getCoordinateSystem();
    DataObject axes;
    // The CRS is set as "name:code" of the first axis of the "cs" subobject, and only when the
    // coordinate system is not nil and that array is not empty.
    if ((!cs.isNil()) && ((axes = cs.getSubobject("cs")).getArraySize() > 0)) {
      DataObject axis = axes.getArrayValue(0);
      setCrs(axis.getString(axis.getClassObject().getAttributeId("name")) + ":" + axis.getString(axis.getClassObject().getAttributeId("code")));
    }

    // set caching parameters
    // --------------------------------------------------------------
    if (config.hasValue("cacheSize")) {
      log.warning("Deprecated, specify cacheSize in Dataset tag instead of in " + config.getName());
    }
    // A cacheSize given on the layer replaces the dataset's limit; without it the dataset keeps
    // its current limit.
    int number = config.getValue("cacheSize", dataset.getMaxCacheSize());
    dataset.setMaxCacheSize(number);

    // get class name
    // --------------------------------------------------------------
    className = config.getValue("className");
    if (getName().equals("")) {
      setName(className);
    }

    // get the info attributes
    // --------------------------------------------------------------
    load = config.getValue("infoAttribute", "");
    // A single infoAttribute takes precedence, and Info sub-tags are read only when it is absent.
    if (load.length() > 0) {
      info.put(load + "." + Integer.toString(hashCode()), load);
    } else {
      readInfoTags(config.getSubNodes("Info"));
    }

    // load attribute, resolution and level
    // --------------------------------------------------------------

    applyConfig(config);

    // Each filter tag receives the previous filter, so the first configured filter ends up
    // innermost, and buildIterator attaches the data iterator below it.
    ConfigNode[] childs = config.getSubNodes();
    for (int i = 0; i < childs.length; i++) {
      String tag = childs[i].getName();
      if (tag.equals("AttributeFilter")) {
        addAttributeFilter(childs[i]);
      } else if (tag.equals("RefToFilter")) {
        filter = new RefToFilter(filter, childs[i].getValue("attribute"));
      } else if (tag.equals("UniqueFilter")) {
        filter = new UniqueFilter(filter, childs[i].getValue("minRefs", 1), childs[i].getValue("maxRefs", 32767));
      } else if (tag.equals("Picker")) {
        double x = childs[i].getValue("x", 0.0);
        double y = childs[i].getValue("y", 0.0);
        double maxRadius = childs[i].getValue("radius", 0.0);
        // Geo units become dataset integers by dividing by the per-axis factor, e.g. x 1000 with
        // factor 0.5 gives 2000; the radius uses the y-axis factor.
        int[] point = { ( int ) (x / dataset.getFactor(0)), ( int ) (y / dataset.getFactor(1)) };
        int max = ( int ) (maxRadius / dataset.getFactor(1));
        filter = new Picker(filter, point, max);
      }
    }
    sourceFactors_[0] = dataset.getFactor(0);
    sourceFactors_[1] = dataset.getFactor(1);
  }

  private void applyConfig( ConfigNode conf ) throws ConfigException2 {
    resolutionFactor = conf.getValue("resolutionFactor", resolutionFactor);
    // first try the new name, use old name otherwise:
    fixedMinLevel = conf.getValue("fixMinLevel", conf.getValue("fixedMinLevel", fixedMinLevel));
    fixedMaxLevel = conf.getValue("fixMaxLevel", conf.getValue("fixedMaxLevel", fixedMaxLevel));
    // When true, buildIterator wraps the final iterator in a Connector.
    connected = conf.getValue("connected", connected);
  }

  public String getProperty( String key ) {
    if ("resolutionFactor".equals(key)) {
      return "" + resolutionFactor;
    } else if ("fixedMinLevel".equals(key)) {
      return "" + fixedMinLevel;
    } else if ("fixedMaxLevel".equals(key)) {
      return "" + fixedMaxLevel;
    } else if ("connected".equals(key)) {
      return "" + connected;
    } else if ("dataset".equals(key)) {
      return dataset.getName();
    } else if ("className".equals(key)) {
      // The class is resolved through the dataset, so the name returned is the dataset's own.
      ClassObject cls = dataset.classObjectByName(className);
      return cls.getName();
    }
    return super.getProperty(key);
  }

  public void setProperties( ConfigNode config ) throws ConfigException2 {
    // Layer settings are applied before the base class handles its own keys.
    applyConfig(config);
    super.setProperties(config);
  }

  private final void readInfoTags( ConfigNode[] nodes ) throws ConfigException2 {
    for (int i = 0; i < nodes.length; i++) {
      ConfigNode tag = nodes[i];
      String category = tag.getValue("category");
      String attribute = tag.getValue("attribute");
      // Both values are required, and a tag missing either one aborts configuration.
      if (category == null || attribute == null) {
        throw new ConfigException2("Info-tag requires both category and attribute values.");
      }
      info.put(category, attribute);
    }
  }

  /**
   * Adds an attribute filter described by the given tag.
   * 
   * @param attribute the AttributeFilter tag
   */
  private void addAttributeFilter( ConfigNode attribute ) throws RaveException, ConfigException2 {
    String attname = attribute.getValue("attribute");
    int test;

    String op = attribute.getValue("op");
    String value = attribute.getValue("value");

    // The operator name is matched without regard to case and turned into the numeric code
    // AttributeFilter expects; an unknown name throws.
    if (op.equalsIgnoreCase("EQ")) {
      test = 0;
    } else if (op.equalsIgnoreCase("NEQ")) {
      test = 1;
    } else if (op.equalsIgnoreCase("GT")) {
      test = 4;
    } else if (op.equalsIgnoreCase("GTE")) {
      test = 5;
    } else if (op.equalsIgnoreCase("LT")) {
      test = 2;
    } else if (op.equalsIgnoreCase("LTE")) {
      test = 3;
    } else if (op.equalsIgnoreCase("MATCH")) {
      test = 6;
    } else if (op.equalsIgnoreCase("IN")) {
      test = 7;
    } else if (op.equalsIgnoreCase("NIN")) {
      test = 8;
    } else {
      throw new ConfigException2("Unknown operator in attribute filter, " + op);
    }

    // Single-argument operators get the raw value; the others get the value split at the
    // separator, so "a b  c" yields three tokens, since StringTokenizer skips empty ones.
    if (AttributeFilter.singleArgumentOperation(test)) {
      filter = new AttributeFilter(filter, attname, test, value);
    } else {
      // tokenize at the specific separator, or the default space
      String sep = attribute.getValue("separator", " ");
      StringTokenizer tokens = new StringTokenizer(value, sep);
      int tcount = tokens.countTokens();
      String[] stringarg = new String[tcount];
      for (int j = 0; j < tcount; j++) {
        stringarg[j] = tokens.nextToken();
      }
      filter = new AttributeFilter(filter, attname, test, stringarg);
    }
  }

  public void draw( Graphics g ) throws RaveException {
    // A null iterator, when picking is disabled or the layer is inactive, means nothing is drawn
    // and nothing is detached.
    GeoIterator data = fetchIterator(true);
    if (data == null) {
      return;
    }

    drawFeatures(g, data);

    // Detaching after drawing keeps the shared filter chain from holding this iterator until the
    // next build.
    detachFilter();
  }

  public abstract void drawFeatures( Graphics g, GeoIterator data ) throws RaveException;

  public final String[] infoKeys() {
    // Copies the keys of info into an array in the Hashtable's enumeration order.
    Vector v = new Vector();
    Enumeration e = info.keys();
    while (e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }
    String[] s = new String[v.size()];
    v.copyInto(s);
    return s;
  }

  /**
   * Returns the first non-null value of the attribute among the collected map objects, in list
   * order, or null.
   */
  public static String findAttribute( ObjectArray objlayers, String name ) {
    for (int i = 0; i < objlayers.size(); i++) {
      MapObject mo = ( MapObject ) objlayers.get(i);
      String attr = mo.getAttribute(name);
      if (attr != null) {
        return attr;
      }
    }
    return null;
  }

  final GeoIterator currentIterator() throws RaveException {
    return fetchIterator(true);
  }

  private GeoIterator fetchIterator( boolean asyn ) throws RaveException {
    // The level is reset even when picking is disabled and null is returned.
    currentLevel = -1;
    if (!isPickEnabled()) {
      return null;
    }

    // The display rectangle is filled here, and buildIterator passes the same array to the
    // transformer's getBounds before clipping.
    int[] rect = new int[4];
    getTransformer().getDisplayRect(rect);
    return buildIterator(rect, true);
  }

  private GeoIterator buildIterator( int[] rect, final boolean asyn ) throws RaveException {
    GeoIterator iter;
    getTransformer().getBounds(rect);

    clipBounds(rect);

    int[] p1 = { rect[0], rect[1] };
    int[] p2 = { rect[2], rect[3] };

    // Only the asynchronous request can take a callback, and only when asyn is true; pick builds
    // with asyn false and so gets no callback.
    if (isSynchronous()) {
      iter = dataset.getIterator(className, p1, p2, detailLevel);
    } else {
      iter = dataset.getIteratorAsync(className, p1, p2, detailLevel, (asyn) ? pickHandler : null);
    }

    if (iter != null) {
      currentLevel = iter.getLevel();
      if (asyn) {
        // A repaint stays pending while the iterator is not yet final for the requested detail
        // level.
        setRepaintPending(!iter.isFinal(detailLevel));
      }
    }

    // currentLevel is already set at this point; an inactive layer returns null for drawing, and
    // for picking unless it is always pickable.
    if (!isActive() && (asyn || !isAlwaysPickable())) {
      return null;
    }

    // The filter chain is walked to its innermost filter, which gets the new iterator as source;
    // the outermost filter is reinitialized and returned, so only one iterator is attached to the
    // chain at a time.
    if (filter != null) {
      Filter lastFilter = filter;
      while ((lastFilter.getSource() != null) && (lastFilter.getSource() instanceof Filter)) {
        lastFilter = ( Filter ) lastFilter.getSource();
      }
      lastFilter.setSource(iter);
      filter.reinitialize();
      iter = filter;
    }

    if (connected) {
      iter = new Connector(iter);
    }

    return iter;
  }

  /**
   * Intersects rect with the window around the center, e.g. center 100, halfWidth 20 and x range
   * 50 to 200 give 80 to 120; a rect wholly outside collapses to zero extent instead of inverting.
   */
  private void clipBounds( int[] rect ) {
    if (halfWidth > 0) {
      rect[0] = Math.max(rect[0], centerX - halfWidth);
      rect[1] = Math.max(rect[1], centerY - halfHeight);
      rect[2] = Math.min(rect[2], centerX + halfWidth);
      rect[3] = Math.min(rect[3], centerY + halfHeight);

      if (rect[0] > rect[2]) {
        rect[2] = rect[0];
      }
      if (rect[1] > rect[3]) {
        rect[3] = rect[1];
      }
    }
  }

  @Override
  public boolean isBackground() {
    return true;
  }

  private final GeoIterator pickIterator( final int x1, final int y1, final int x2, final int y2, final boolean single ) throws RaveException {
    // Picking needs the layer to be always pickable, or both active and pickable.
    if (!isAlwaysPickable() && (!isActive() || !isPickable())) {
      return null;
    }
    if (getTransformer()==null) return null;
    GeoIterator iter;
    try {
      // Recomputes the clip window and detail level first; a null component keeps the callback's
      // current component.
      prepare(false, false, null);
      iter = buildIterator(new int[] { x1, y1, x2, y2 }, false);
      if (iter == null) {
        return null;
      }

      int[] poly = { 0, 0, 0, 0 };

      int[] minPoint = { x1, y1 };
      displayToDataset(minPoint, minPoint);
      int[] maxPoint = { x2, y2 };
      displayToDataset(maxPoint, maxPoint);

      // All four corners are mapped, because the mapped points need not keep their order, and
      // their bounding box in dataset units becomes the pick rectangle.
      int[] c = { x1, y2 };
      displayToDataset(c, c);
      int[] d = { x2, y1 };
      displayToDataset(d, d);

      poly[0] = Math.min(Math.min(minPoint[0], maxPoint[0]), Math.min(c[0], d[0]));
      poly[1] = Math.min(Math.min(minPoint[1], maxPoint[1]), Math.min(c[1], d[1]));
      poly[2] = Math.max(Math.max(minPoint[0], maxPoint[0]), Math.max(c[0], d[0]));
      poly[3] = Math.max(Math.max(minPoint[1], maxPoint[1]), Math.max(c[1], d[1]));

      return new InRectangleFilter(iter, poly[0], poly[1], poly[2], poly[3], single);
    } catch (RuntimeException e) {
      throw e;
    } catch (RaveException e) {
      throw e;
    } catch (Exception e) {
      throw new RaveException("Unable to pick iterator. Cause: " + e.getMessage());
    }
  }

  /**
   * this picks from the layer, and might depend on a selected layer.
   */
  public final void pick( int x1, int y1, int x2, int y2, int no, ObjectArray objlayers ) {
    try {
      GeoIterator iter = pickIterator(x1, y1, x2, y2, no == 1);
      if (iter == null) {
        return;
      }
      GeoObject object = iter.createGeoObject();

      int count = 0;
      double fx = dataset.getFactor(0);
      double fy = dataset.getFactor(1);

      // next is evaluated before the count check, so once the limit is reached one more object is
      // read and dropped; each hit gets a fresh GeoObject because its GeoMapObject keeps the one
      // it wraps.
      while (iter.next(object) && (count < no)) {
        count++;
        GeoMapObject go = new GeoMapObject(object, fx, fy);
        objlayers.add(go);
        object = iter.createGeoObject();
      }
    } catch (RaveException e) {
      // Objects added before the failure stay in objlayers.
      log.error("Picking failed in PriroTorLayer", e);
    }
  }

  public void prepare( boolean preload, boolean wait, MapComponent mcomp ) throws Exception {

    currentLevel = -1;
    detailLevel = -1;
    
    // Unless the pitch is 90, the window is derived from the view, e.g. geo height 1000, factor 1
    // and horizon factor 2 give halfHeight 2000, and a width-to-height ratio of 1.5 gives
    // halfWidth 3000; at pitch 90 clipping is off.
    if (getTransformer().getPitch() != 90) {
      centerX = ( int ) (getTransformer().getGeoCenterX() / dataset.getFactor(0));
      centerY = ( int ) (getTransformer().getGeoCenterY() / dataset.getFactor(1));
      halfHeight = ( int ) (getTransformer().getGeoHeight() / dataset.getFactor(1) * getHorizonFactor());
      halfWidth = ( int ) (halfHeight * getTransformer().getGeoWidth() / getTransformer().getGeoHeight());
    } else {
      halfWidth = 0;
    }

    super.prepare(preload, wait, mcomp);

    if (mcomp != null) {
      pickHandler.component = mcomp;
    }

    // updateLevel runs after the base prepare and may deactivate the layer, which then clears any
    // pending repaint.
    updateLevel();

    if (!isActive()) {
      setRepaintPending(false);
    }
  }
  
  @Override
  public final void update( boolean preload, boolean wait ) throws Exception {

    currentLevel = -1;
    detailLevel = -1;
    if (getTransformer() == null) {
      return;
    }

    super.update(preload, wait);

    updateLevel();

    if (!isActive()) {
      setRepaintPending(false);
      return;
    }

    // The fetch is forced to be asynchronous, so it registers the callback, and the mode is
    // restored; its iterator is used only to decide whether a repaint is still pending.
    boolean s = isSynchronous();
    setSynchronous(false);

    GeoIterator iter = fetchIterator(true);

    setSynchronous(s);

    setRepaintPending(iter != null && !iter.isFinal(detailLevel));
  }

  private void updateLevel() {

    // Geo height per display pixel, divided by the nominal length factor and scaled by
    // resolutionFactor, is turned into a dataset level and clamped, e.g. level 7 with bounds 0 to
    // 5 becomes 5.
    double res = getTransformer().getGeoHeight() / getTransformer().nominalLengthFactor() / getTransformer().getHeight();
    detailLevel = dataset.level(res * resolutionFactor);
    detailLevel = Math.min(fixedMaxLevel, Math.max(fixedMinLevel, detailLevel));

    // With the default bounds 0 and 999 and refreshLevel 999, neither condition can hold after
    // clamping.
    if (detailLevel > refreshLevel || detailLevel < 0) {
      deactivate(false);
    }
  }

  public void detachFilter() {
    if (filter != null) {
      Filter lastFilter = filter;
      while ((lastFilter.getSource() != null) && (lastFilter.getSource() instanceof Filter)) {
        lastFilter = ( Filter ) lastFilter.getSource();
      }
      if (!(lastFilter.getSource() instanceof Filter)) {
        lastFilter.setSource(null);
      }
    }
  }
  /**
   * Turns on connecting of the line elements; the argument is ignored.
   * 
   * @param connect ignored
   */
  public final void connect( boolean connect ) {
    connected = true;
  }

  /**
   * convert display coordinates to dataset coordinates.
   */
  private void displayToDataset( int[] src, int[] dst ) {
    getTransformer().display2dataset(src, dst);
  }

  /**
   * convert dataset coordinates to display coordinates.
   */
  protected final void datasetToDisplay( int[] src, int[] dst ) {
    getTransformer().dataset2display(src, dst);
  }

  /**
   * convert dataset coordinates to display coordinates.
   */
  protected final void datasetToDisplayArray( PointArray p ) {
    getTransformer().dataset2display(p);
  }
  
  
  @Override
  public final String getLabel() {
    // Yields the code of the first units entry, or null when the dataset has no coordinate system.
    String label=null;
    DataObject cs = dataset.getCoordinateSystem();
    
    if ( cs!=null && (cs = cs.getSubobject("units").getArrayValue(0).getSubobject("code"))!=null ) {
      label=cs.getString();
    }
    return label;
  }
  
}
