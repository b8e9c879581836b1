package prirotor.webmap.internal;

import java.util.Enumeration;
import java.util.Hashtable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

/*
 * Registry of opened databases and the datasets read from them.
 */
public final class DatasetRegistry {
    private final DatasetOpener datasetOpener;
    private final EmptyTileSet emptyTileSet;
    /* open mode passed on to every database that is opened */
    private final boolean useCache;
    private final RunServiceHandle runService;

    /*
     * databases by name and by path
     */
    private final Hashtable databases = new Hashtable();
    /*
     * datasets
     */
    private final Hashtable datasets = new Hashtable();
    /*
     * dataset names bound to a database without an opened dataset, e.g. when the
     * dataset was missing and ignored.
     */
    private final Hashtable datasetDatabases = new Hashtable();

    private final NameResolver pathResolver;

    /*
     * level budget given to each newly opened dataset
     */
    private int cacheSize=500;

    public DatasetRegistry(DatasetOpener datasetOpener, NameResolver pathResolver, RunServiceHandle runService, EmptyTileSet emptyTileSet, boolean useCache) {
        WebMapUtils.requireNonNull(datasetOpener,"datasetOpener");
        this.emptyTileSet=new EmptyTileSet();
        this.runService = runService;
        this.datasetOpener= datasetOpener;
        this.pathResolver = pathResolver;
        this.useCache=useCache;
    }

    private synchronized int getCacheSize() {
        return this.cacheSize;
    }
    
    /*
     * Closes all databases.
     */
    public final synchronized void closeAll() {
        for (Enumeration en = this.databases.elements(); en.hasMoreElements();) {
            ClusterRoot db = (ClusterRoot) en.nextElement();
            db.close();
        }
        this.databases.clear();
        this.datasets.clear();
    }

    /**
     * Returns the database registered under name, or opens it with name taken as its path and
     * registers it under that name only.
     */
    private synchronized ClusterRoot getDatabase(String name, String key) throws RaveException {
        ClusterRoot db = (ClusterRoot) this.databases.get(name);
        if (db == null) {
            db = openAndRegister(name, name, key);
        }
        return db;
    }

    /*
     * Opens the database at path with the given key and registers it under name.
     */
    private synchronized ClusterRoot openAndRegister(String name, String path, String key) throws RaveException {
        ClusterRoot db = createDatabase(path, key);
            this.databases.put(name, db);
        return db;
    }

    /**
     * Paths go through pathResolver when one is set; the name under which the database is
     * registered stays the unresolved one.
     */
    private synchronized ClusterRoot createDatabase(String path, String key) throws RaveException {
        if (this.pathResolver != null)
            path = this.pathResolver.resolve(path);
        ClusterRoot db;
        return db = ClusterRoot.open(path, key, null, this.emptyTileSet, useCache, runService);
    }

    /*
     * opens the database at the given path and registers it under its name and its path.
     */
    public final synchronized void addDatabase(ConfigNode node) throws RaveException, MapException2 {
        String path = node.getAbsolutePathValue("database");
        if (path == null)
            throw new MapException2("missing database attribute in GeoDatabase element");
        
        // The name defaults to the database path, so a database without a name attribute is keyed
        // by its path twice.
        String name = node.absolutePath(
                node.getValue("name", path));
        // Only the name is checked for duplicates; a second database at the same path silently
        // replaces the first one's path entry.
        if (this.databases.containsKey(name))
            throw new MapException2("Database name must be unique!");
        ClusterRoot db = createDatabase(path, node.getValue("key", (String) null));
        this.databases.put(name, db);
        this.databases.put(path, db);
    }

    /*
     * Retrieves a dataset named dataset associated to a database named dbName.
     */
    public final synchronized GeoDataset getDataset(String dbName, String key, String dataset) throws RaveException {
        // With no database name the dataset must already be open or bound, otherwise findDataset
        // throws.
        if (dbName == null || dbName.equals(""))
            return findDataset(dataset);
        else
            return resolveDataset(getDatabase(dbName, key), dataset);
    }

    /**
     * Returns null for a dataset that is bound but was not opened, e.g. because it was missing and
     * ignored.
     */
    private synchronized GeoDataset findDataset(String dataset) {
        GeoDataset ds = (GeoDataset) this.datasets.get(dataset);
        if (ds == null) // an unknown dataset must at least be bound to a database
        {
            if (!isBoundTo(dataset, null))
                throw new IllegalArgumentException("No database specified for dataset " + dataset);
        }
        return ds;
    }

    /**
     * A dataset already open under its plain name on another database is opened again under
     * "dataset:dbname", so the same dataset name can live in several databases.
     */
    private synchronized GeoDataset resolveDataset(ClusterRoot db, String dataset) {
        if (isBoundTo(dataset, db)) // bound to this database but not opened
            return null;
        GeoDataset vt = (GeoDataset) datasets.get(dataset);
        if (vt != null && db.equals(vt.root))
            return vt;
        String actualName;
        if (vt == null) {
            actualName = dataset;
        } else {
            actualName = new StringBuffer().append(dataset).append(":").append(db.getName()).toString();
        }
        vt = (GeoDataset) datasets.get(actualName);
        if (vt == null)
            vt = openDataset(actualName, db, dataset, false);
        return vt;
    }

    /**
     * handle is the registry key and url the name passed to the opener; they differ when the name
     * was qualified with the database name.
     */
    private synchronized GeoDataset openDataset(String handle, ClusterRoot db, String url, boolean ignore) {
        GeoDataset vt;
        if (db==null) throw new IllegalArgumentException("No database specified for dataset " + handle);
        try
        {
            vt = this.datasetOpener.openDataset(db, url);
        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException from the opener counts as a missing dataset; other
            // exceptions always propagate.
            if (ignore) {
                // remember the bindings so that later lookups of the missing dataset return null
                bindDataset(url, db); //need bindings since url here is different from handle
                bindDataset(handle, db);
                return null;
            } else
                throw ex;
        }
        
        if (vt == null)
            return null;
        this.datasets.put(handle, vt);
        // The registry-wide budget is applied first; addDataset may override it afterwards with
        // the element's own cacheSize.
        vt.setLevelBudget(this.getCacheSize());
        vt.tolerance=40;
        // Datasets with a spatial index are opened without the cache.
        vt.useCache=!vt.hasSpatialIndex();
        return vt;
    }

    /*
     * Tells whether datasetName is bound, to db if db is not null.
     */
    private synchronized boolean isBoundTo(String datasetName, ClusterRoot db) {
        if (datasetDatabases.containsKey(datasetName)) {
            // Binding is compared by identity, not equals.
            if (db == null || (db == datasetDatabases.get(datasetName))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * associates database db to ds (dataset).
     */
    private synchronized void bindDataset(String ds, ClusterRoot db) {
        datasetDatabases.put(ds, db);
    }

    /*
     * Opens the dataset described by a GeoDataset element, with the attributes dataset,
     * name, key, database, ignoreIfMissing and cacheSize and optional parameter sub nodes.
     */
    public final synchronized void addDataset(ConfigNode md) throws RaveException, MapException2 {
        String referencedName= md.getValue("dataset");
        String name= md.getValue("name",(String)null);
        if (name!=null && datasets.get(name)!=null)
            throw new MapException2("Dataset name must be unique!");
        String key=md.getValue("key",(String)null);
        String database= md.getValue("database");
      
        
        // The database is looked up first by the raw attribute, then by its absolute path, and
        // only then opened and registered under the absolute path.
        ClusterRoot db=(ClusterRoot) this.databases.get(database);
        if (db==null) {
            String dbName= md.absolutePath(database);
            db=(ClusterRoot) this.databases.get(dbName);
            if (db==null) {
                db=this.openAndRegister(dbName, dbName, key);
            }
        }
        
        if (name==null) {

            // Without an explicit name the same naming as resolveDataset is used, so a later
            // getDataset on this database finds the entry.
            GeoDataset dataset = (GeoDataset) datasets.get(referencedName);
            if (dataset!=null && dataset.root.equals(db))
                throw new MapException2("Dataset specified twice! Use unique names to solve the problem.");
            
             name= dataset==null ? referencedName : referencedName + ":" + db.getName();
        }
        boolean ignore=md.getValue("ignoreIfMissing","false").equalsIgnoreCase("true");
        GeoDataset dataset;
        dataset=openDataset(name,db,referencedName,ignore);
        if (dataset!=null) {
            loadDynamicParameters(md, dataset);
            // A negative or absent cacheSize keeps the default budget.
            int cacheSize=md.getValue("cacheSize",-1);
            if (cacheSize>=0)
                dataset.setLevelBudget(cacheSize);
        }
    }
    
    /**
     * Parameters apply only to datasets with statistics and a dynamic tile loader; any other
     * dataset given parameter nodes fails with RaveException.
     */
    private static void loadDynamicParameters(ConfigNode md, GeoDataset dataset) throws RaveException, WebMapException2 {
        ConfigNode[] params= md.getSubNodes("parameter");
        if (params.length>0) {
            String[] paramNames= new String[params.length];
            String[] paramValues= new String[params.length];
            for (int k = 0; k < params.length; k++) {
                paramNames[k]= params[k].getValue("name");
                paramValues[k]= params[k].getValue("value");
            }
            if (dataset.hasStatistics() && dataset.tileLoader.isDynamic()) {
                Cluster topCluster=dataset.clusters;
                // The first child of the top cluster is dropped before the parameters are loaded.
                Cluster firstChild=topCluster.children[0];
                if (firstChild!=null)
                    dataset.clusters.removeChild(firstChild);
                TileDecoder refdTiles = new TileDecoder(dataset);
                
                dataset.tileLoader.loadParameters(dataset.url,refdTiles,paramNames,paramValues,null,null);
                
                
            } else
                throw new RaveException(
                        "Loading dynamic data only possible for remote datasets made for dynamic data, "+dataset.url);
        }


    }
    
}
