/*
 * Bundles the data and style services a map draws from: a dataset registry (dataManager) built
 * over a SharedResources object, a StyleRegistry of named colors, symbols and fonts, and a labeler
 * made on first request. The constructors differ in who owns the SharedResources: those built here
 * are closed by close(), while those passed in are marked shared and left open. Database and
 * dataset calls go straight to dataManager. The style accessors look up entries by id: getters for
 * colors, fonts and symbol images return null for an unknown id, while setters and anchor getters
 * throw IllegalArgumentException.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.cache.AccumulatingFileCache;
import prirotor.labeler.Labeler;
import prirotor.labeler.QuickLabeler;
import prirotor.misc.EventReceiver;
import prirotor.server.impl.DatabaseDatasetResolver;
import prirotor.server.impl.DatasetRegistry;
import prirotor.server.impl.DatasetResolver;
import prirotor.server.impl.IdentityStringMapper;
import prirotor.server.impl.NamedColor;
import prirotor.server.impl.NamedFont;
import prirotor.server.impl.NamedSymbol;
import prirotor.server.impl.PathResolver;
import prirotor.server.impl.StyleRegistry;

/**
 * Libraries from which application needs to get access on data
 * 
 */
public final class MapResources{
    
    /**
     * General type of notification about new data
     */
    public static final Object GEODATA_EVENT = GeoDataset.GEODATA_EVENT;    

    /**
     * Used only by the labeler loading path to report failures.
     */
    private static final Logger LOG = Logger.get("prirotor.map.MapResources");
    
    /**
     * Either owned by this object or borrowed, as recorded in shared; close() depends on that flag
     * to decide whether to close it.
     */
    private final SharedResources sharedResources;
    
    /**
     * Registry of the datasets
     */
    public final DatasetRegistry dataManager;

    /**
     * Lazily created labeler
     */
    private Labeler labeler;

    /**
     * Name of the labeler class to instantiate
     */
    String labelerName = "QuickLabeler";
    
    private double labelScale = 1.0;
    
    /**
     * If true, the shared resources are not closed by close()
     */
    private boolean shared = false;


    /**
     * Index of colors, symbols and fonts
     **/
    public final StyleRegistry resources = new StyleRegistry();

    public Vector pendingResources;
    

    
    /**
     * Owns a fresh SharedResources with no file cache and writable datasets, so close() will also
     * close that SharedResources.
     */
    MapResources(){
        this(SharedResources.create("MapResources"), null, false, false);
    }

    /**
     * Uses the given shared resources, which close() leaves open
     */
    MapResources(PathResolver mapper, DatasetResolver datasetResolver, SharedResources sharedResources){
        // The registry gets the caller's resolver and mapper, no file cache and readOnly false.
        this.sharedResources = sharedResources;
        // Marks the SharedResources as borrowed, so close(boolean) closes only the registry and
        // leaves them open for their other users.
        shared = true;
        dataManager = new DatasetRegistry(datasetResolver, mapper, this.sharedResources, null, false);
    }
    
    private MapResources(SharedResources sharedResources, String cacheRoot, boolean readOnly, boolean fileCaching){
        this.sharedResources = sharedResources;
        shared = false;

        // With a null cacheRoot the registry receives a null cache, i.e. datasets are read without
        // a file cache.
        AccumulatingFileCache cache = null;
        if(cacheRoot != null)
            cache = new AccumulatingFileCache(cacheRoot, "");

        // Owned instances always resolve datasets through a DatabaseDatasetResolver and map paths
        // with an IdentityStringMapper.
        dataManager = new DatasetRegistry(new DatabaseDatasetResolver(), new IdentityStringMapper(), this.sharedResources, cache, readOnly);
    }
    
    /**
     * Factory method for internal cached geodata access
     */
    public static MapResources create(int numThreads, String fileCache, boolean readOnly){
        // Passing null for fileCache creates an instance without a file cache; numThreads goes
        // only to the new SharedResources.
        return new MapResources(SharedResources.create(numThreads, "MapResources"), fileCache, readOnly, false);
    }
    
    /**
     * Adds a database to those accessed by this map
     */
    public final void openDatabase(String path, String name, String type) throws RaveException{
    	// The returned database is discarded; only the effect on dataManager matters here.
    	dataManager.getDatabase(path, name, type);
    }
    
    /**
     Creates a dataset from given database
    */
    public final void openDataset(String name, String databaseName, String layerClass) throws RaveException{
           // The registry takes the database name first and the dataset name second, the reverse
           // of this method's parameter order.
           dataManager.openDataset(databaseName, name, layerClass);
    }    

    public final void loadDynamicData(String datasetName, String[] factNames, String[] factValues, Object userData, EventReceiver rcvr) throws RaveException{
        
        GeoDataset dataset;
        
        try{
            // Only an IllegalArgumentException from the lookup is rewrapped, with a message naming
            // the dataset; any other exception from the registry propagates as is.
            dataset = dataManager.getDataset(null, null, datasetName);
        // dataset not found
        }catch(IllegalArgumentException ie){
            throw new IllegalArgumentException("Dataset unknown: " + datasetName);
        }

        // Loading itself is delegated to the dataset, which reports back through rcvr with the
        // given userData.
        dataset.loadDynamicData(factNames, factValues, userData, rcvr);
    }
    
    
    /**
     * Returns the Labeler object for this component, creating it on first use.
    */
    public final Labeler getLabeler(){
        
        // labelerName is read only on this first call; changing it later does not replace a
        // labeler that already exists.
        if(labeler == null)
            labeler = this.createLabeler();
        
        return labeler;
    }
    
    /**
    * Create a Labeler object.
    */
    private final Labeler createLabeler(){
        // QuickLabeler is the default class
        if(labelerName.equals("QuickLabeler"))
            return new QuickLabeler();            
        else
            return loadLabeler();
    }
    
    /**
     * Called only for names other than "QuickLabeler"; e.g. "MyLabeler" becomes
     * "prirotor.labeler.MyLabeler", while "a.b.MyLabeler" is loaded unchanged.
     */
    private final Labeler loadLabeler(){
        
        try{
            String fullName;
            // A dotted name is loaded as it stands, while a name without a dot gets the
            // "prirotor.labeler." prefix.
            if(labelerName.indexOf('.') >= 0)
                fullName = labelerName;
            else
                fullName = "prirotor.labeler." + labelerName;
            
            Class labelerClass;
            
            ClassLoader loader = getClass().getClassLoader();
            
            // A null class loader falls back to the default QuickLabeler after logging, instead of
            // failing.
            if(loader == null){
                LOG.error("Can not load labeler class " + labelerName + ". Using default. This feature is not available in Java 1.1.");
                return new QuickLabeler();            
            }
            
            labelerClass = loader.loadClass(fullName);

            // The class needs an accessible no-argument constructor; a class that is not a Labeler
            // fails the cast, and that error lands in the catch below as well.
            return (Labeler)labelerClass.newInstance();
            
        }catch(Exception ex){
            LOG.error("Could not instantiate Labeler", ex);
            // Every loading failure becomes an unchecked RuntimeException carrying only the
            // message; the full exception is logged just above.
            throw new RuntimeException(ex.getMessage());

        }
        
    }

    /**
     * Closes the Resources encapsulated in this object. Sessions won't be able to access any Geodata anymore
     */
    public final void close(){
        // Equivalent to close(false): databases held by owned shared resources stay open.
        close(false);
    }
    
    public final void close(boolean closeDatabases){
        // The registry is closed in both modes; only the shared-resource closing depends on
        // ownership.
        dataManager.close2();
        if(!shared)
    	    sharedResources.close(closeDatabases);
    }
    
    /**
     * Returns null for an unknown id, so callers can test presence without hasResourceColor.
     */
    public final Color getResourceColorById(String id){
    	NamedColor nc = resources.getColor(id);
	if(nc == null)
	    return null;
        return nc.color;
    }
    
    public final boolean hasResourceColor(String id){
	return resources.getColor(id) != null;
    }
    
    public final void setResourceColor(String id, Color color) throws IllegalArgumentException{
    	NamedColor nc = resources.getColor(id);
        if(nc == null)
            throw new IllegalArgumentException("Found no resource color named <" + id + ">");
        nc.setColor(color);
    }
    
    public final void drawResourceSymbolById(String id, Graphics g, int x, int y){
    	NamedSymbol ns = resources.getSymbol(id);
        if(ns != null)
            ns.draw(g, x, y);
    }
    
    public final Image getResourceSymbolRasterById(String id){
    	NamedSymbol ns = resources.getSymbol(id);
        if(ns == null)
            return null;
        // Returns the current image of the named symbol, which setResourceSymbol can replace.
        return ns.symbol.getImage();
    }
    
    /**
     * An int result cannot signal absence, so the anchor getters throw for an unknown id instead
     * of returning a default.
     */
    public final int getResourceSymbolAnchorXById(String id){
    	NamedSymbol ns = resources.getSymbol(id);
	if(ns == null)
	    throw new IllegalArgumentException("Found no symbol resource named <" + id + ">");
	return ns.symbol.getOffsetX();
    }
    
    public final int getResourceSymbolAnchorYById(String id){
    	NamedSymbol ns = resources.getSymbol(id);
	if(ns == null)
	    throw new IllegalArgumentException("Found no symbol resource named <" + id + ">");
	return ns.symbol.getOffsetY();
    }
    
    public final boolean hasResourceSymbol(String id){
	return resources.getSymbol(id) != null;
    }
    
    public final void setResourceSymbol(String id, String imagePath) throws IllegalArgumentException{
    	NamedSymbol ns = resources.getSymbol(id);
        if(ns == null)
            throw new IllegalArgumentException("Found no resource symbol named <" + id + ">");
        // Same lookup as the Image overload; only how the symbol gets its picture differs.
        ns.setImagePath(imagePath);
    }

    public final void setResourceSymbol(String id, Image img) throws IllegalArgumentException{
    	NamedSymbol ns = resources.getSymbol(id);
        if(ns == null)
            throw new IllegalArgumentException("Found no resource symbol named <" + id + ">");
        ns.setImage(img);
    }
    
    public final void setResourceSymbolAnchor(String id, int x, int y) throws IllegalArgumentException{
    	NamedSymbol ns = resources.getSymbol(id);
	if(ns == null)
	    throw new IllegalArgumentException("Found no symbol resource named <" + id + ">");
	// Both offsets are set together, matching the separate X and Y getters above.
	ns.setOffsetX(x);
	ns.setOffsetY(y);
    }
    
    public final Font getResourceFontById(String id){
    	NamedFont nf = resources.getFont(id);
        if(nf == null)
            return null;
        return nf.font;
    }
    
    public final boolean hasResourceFont(String id){
	return resources.getFont(id) != null;
    }
    
    public final void setResourceFont(String id, Font font) throws IllegalArgumentException{
    	NamedFont nf = resources.getFont(id);
        if(nf == null)
            throw new IllegalArgumentException("Found no resource font named <" + id + ">");
        nf.setFont(font);
    }
    
    public final Enumeration getAllResourceColorIds(){
	// Enumerates the ids stored in the StyleRegistry's color table; the symbol and font variants
	// below do the same for their tables.
	return resources.colors.keys();
    }
    
    public final Enumeration getAllResourceSymbolIds(){
	return resources.symbols.keys();
    }
    
    public final Enumeration getAllResourceFontIds(){
	return resources.fonts.keys();
    }
    
}
