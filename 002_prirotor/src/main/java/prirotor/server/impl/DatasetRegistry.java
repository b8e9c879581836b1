/*
 * Keeps the geo databases and datasets a server has opened under string keys, so repeated lookups
 * return the same objects. Databases come from config nodes through addDatabase or are opened
 * lazily on first lookup. Datasets are opened through the DatasetResolver and registered under
 * their name, or under name:databaseName when another database's dataset already holds that name.
 * Names that failed to open with ignoreIfMissing set are remembered per database, so later lookups
 * return null instead of retrying. Every public method synchronizes on the registry, and each
 * database created here gets the registry's cache, readOnly flag and shared resources.
 */
package prirotor.server.impl;

import java.util.Enumeration;
import java.util.Hashtable;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.cache.Cache;
import prirotor.misc.ConfigNode;

 /**
  * Manages GeoDatabase and GeoDataset objects.
  */
public final class DatasetRegistry {

  private final Cache cache;
  private final SharedResources resources;
  /**
   * Holds each database under its configured name and, for entries from addDatabase, also under
   * its path, so both lookups find the same object.
   */
  private final Hashtable /* String->GeoDatabase */ databasesByName = new Hashtable();
  private final Hashtable /* String->GeoDataset */ datasetsByName = new Hashtable();
  /**
   * Maps a dataset key or name to the database in which opening it failed; it is filled only when
   * ignoreIfMissing is set.
   */
  private final Hashtable /* String->GeoDatabase */ missingDatasets = new Hashtable();
  private final DatasetResolver datasetOpener;
  private final PathResolver pathResolver;
  private final boolean readOnly;

  /**
   * Default per-dataset cache size applied by createDataset; a cacheSize config value of zero or
   * more overrides it for that dataset.
   */
  private int maxCacheSize = 500;

  public DatasetRegistry(DatasetResolver datasetOpener, PathResolver pathResolver, SharedResources resources,
      Cache rootCache, boolean readOnly) {
    ServerUtils.requireNonNull(datasetOpener, "datasetOpener");
    // Without a given cache, every database created here shares one new Cache.
    this.cache = rootCache != null ? rootCache : new Cache();
    this.resources = resources;
    this.datasetOpener = datasetOpener;
    this.pathResolver = pathResolver;
    this.readOnly = readOnly;
  }

  private final synchronized int getMaxCacheSize() { return maxCacheSize; }

  public final synchronized void close2() {
    // Databases are closed before the maps are cleared; missingDatasets is kept.
    for (Enumeration e = databasesByName.elements(); e.hasMoreElements();) ((GeoDatabase) e.nextElement()).close();
    databasesByName.clear();
    datasetsByName.clear();
  }

  private synchronized GeoDatabase getDatabaseByKey(String gdbKey, String gdbName) throws RaveException {
    final GeoDatabase currentDatabase = (GeoDatabase) this.databasesByName.get(gdbKey);
    // On a miss the database is stored under gdbKey, with gdbKey as its name and gdbName passed on
    // as the path key.
    return currentDatabase != null ? currentDatabase : openDatabase(gdbKey, gdbKey, gdbName);
  }

  public final synchronized GeoDatabase getDatabase(String gdbKey, String gdbName, String pathKey) throws RaveException {
    final GeoDatabase currentDatabase = (GeoDatabase) this.databasesByName.get(gdbKey);
    return currentDatabase != null ? currentDatabase : openDatabase(gdbKey, gdbName, pathKey);
  }

  /**
   * Stores under key even when it differs from gdbName; an existing entry for that key is
   * replaced.
   */
  private synchronized GeoDatabase openDatabase(String key, String gdbName, String pathKey) throws RaveException {
    final GeoDatabase gbd = createDatabase(gdbName, pathKey);
    databasesByName.put(key, gbd);
    return gbd;
  }

  private synchronized GeoDatabase createDatabase(String gdbName, String key) throws RaveException {
    // With no PathResolver the key goes to GeoDatabase.create unchanged.
    final String resolvedKey = this.pathResolver != null ? pathResolver.resolve(key) : key;
    return GeoDatabase.create(gdbName, resolvedKey, null, this.cache, this.readOnly, resources);
  }

  public final synchronized void addDatabase(ConfigNode node) throws ConfigException2, RaveException {
    final String path = node.getAbsolutePathValue("database");
    if (path == null) throw new ConfigException2("missing database attribute in GeoDatabase element");
    // The name defaults to the database path, so an unnamed entry is keyed by its path.
    final String key = node.absolutePath(node.getValue("name", path));
    if (this.databasesByName.containsKey(key)) throw new ConfigException2("Database name must be unique!");
    final GeoDatabase currentDatabase = createDatabase(path, node.getValue("key", (String) null));
    this.databasesByName.put(key, currentDatabase);
    // Also registered under the path, so addDataset and openDataset can refer to it by path; a
    // later database with the same path replaces this path entry, while its name entry stays.
    this.databasesByName.put(path, currentDatabase);
  }

  public final synchronized GeoDataset getDataset(String gdbKey, String gdbName, String key) throws IllegalArgumentException, RaveException {
    // A null or empty gdbKey means a lookup by dataset name alone, with no opening; otherwise the
    // database is found or opened first and the dataset is searched within it.
    return gdbKey == null || gdbKey.equals("") ? getDatasetByName(key) :  findDataset(getDatabaseByKey(gdbKey, gdbName), key);
  }

  private synchronized GeoDataset getDatasetByName(String name) {
    GeoDataset ds = (GeoDataset) this.datasetsByName.get(name);
    // Returns null for a name marked missing in any database; an unknown name that was never
    // marked throws, since no database is known to open it from.
    if (ds != null || this.isMissingDataset(name, (GeoDatabase) null)) return ds;
    throw new IllegalArgumentException("No database specified for dataset "+name);
  }

  private synchronized GeoDataset findDataset(GeoDatabase gdb, String name) {
    if (this.isMissingDataset(name, gdb)) return null;
    // The plain name holds the first dataset registered under it; e.g. with roads from database A
    // stored as roads, a request for roads in database B falls through to the key roads:B.
    GeoDataset dataset = (GeoDataset) this.datasetsByName.get(name);
    if (dataset != null && gdb.equals(dataset.getDatabase())) return dataset;
    final String key = dataset == null ? name : name+":"+gdb.getName();
    dataset = (GeoDataset) this.datasetsByName.get(key);
    // If the dataset is not yet opened, a failure to open it throws here, as ignoreMissing is
    // false.
    if (dataset == null) dataset = createDataset(key, gdb, name, false);
    return dataset;
  }

  public final synchronized GeoDataset openDataset(String key, String database, String name) throws RaveException {
    // Unlike getDataset, this requires the database to be registered already; it is not opened
    // here.
    GeoDatabase gdb = (GeoDatabase) databasesByName.get(database);
    if (gdb == null) throw new RaveException("Unknown database: "+database);
    try {
      // key is the registry entry the dataset is stored under, and name is what the resolver
      // opens.
      return createDataset(key, gdb, name, false);
    } catch (Throwable t) {
      // Any failure, including runtime exceptions from the resolver, is reported as a
      // RaveException that carries only the message.
      throw new RaveException("Failed to open dataset "+name+", "+t.getMessage());
    }
  }

  private synchronized GeoDataset createDataset(String name, GeoDatabase gdb, String key, boolean ignoreMissing) {
    if (gdb == null) throw new IllegalArgumentException("No database specified for dataset "+name);
    GeoDataset gd;
    try {
      gd = datasetOpener.getDataset(gdb, key);
    } catch (IllegalArgumentException t) {
      // Both the registry key and the dataset name are marked, so later lookups by either return
      // null.
      if (!ignoreMissing) throw t;
      markMissingDataset(name, gdb);
      markMissingDataset(key, gdb);
      return null;
    }

    // An existing entry under the same key is replaced.
    datasetsByName.put(name, gd);
    gd.setMaxCacheSize(this.getMaxCacheSize());
    gd.setApplyBoundsCheck(true);
    gd.setMinLoadPercentage(40);
    return gd;
  }

  private synchronized boolean isMissingDataset(String key, GeoDatabase database) {
    if (!missingDatasets.containsKey(key)) return false;
    // A null database matches a mark from any database; otherwise the marking database must be the
    // same object.
    return database == null || database == (GeoDatabase) missingDatasets.get(key);
  }

  private synchronized void markMissingDataset(String key, GeoDatabase database) {
    missingDatasets.put(key, database);
  }

  public final synchronized void addDataset(ConfigNode node) throws ConfigException2, RaveException {
    final String name = node.getValue("dataset");
    String key = node.getValue("name", (String) null);
    // An explicit name must not already be in use; keys built from the dataset and database names
    // are checked below instead.
    if (key != null && datasetsByName.get(key) != null) {
      throw new ConfigException2("Dataset name must be unique!");
    }

    final String datasetKey = node.getValue("key", (String) null);
    String databaseKey = node.getValue("database");
    final GeoDatabase gdb;

    // The database attribute is tried first as given, then as an absolute path. If neither is
    // registered, a database is opened with the absolute path as its name and key, and with the
    // dataset key as its path key.
    final GeoDatabase currentDatabase = (GeoDatabase) databasesByName.get(databaseKey);
    if (currentDatabase != null) {
      gdb = currentDatabase;
    }
    else {
      databaseKey = node.absolutePath(databaseKey);
      GeoDatabase pdb;
      gdb = (pdb = (GeoDatabase) databasesByName.get(databaseKey)) != null ? pdb : this.openDatabase(databaseKey, databaseKey, datasetKey);
    }

    if (key == null) {
      GeoDataset prevDataset = (GeoDataset) datasetsByName.get(name);
      // The same dataset name in the same database is a config error; in another database it gets
      // the key name:databaseName, e.g. roads:B.
      if (prevDataset != null && prevDataset.getDatabase().equals(gdb)) throw new ConfigException2("Dataset specified twice! Use unique names to solve the problem.");
      key = prevDataset == null ? name : name+":"+gdb.getName();
    }

    GeoDataset gd;
    // With ignoreIfMissing true, a dataset that cannot be opened is marked missing and comes back
    // null, so its parameters and cache size are skipped.
    if ((gd = createDataset(key, gdb, name, node.getValue("ignoreIfMissing", "false").equalsIgnoreCase("true"))) != null) {
      loadParameters(node, gd);
      int cacheSize;
      if ((cacheSize = node.getValue("cacheSize", -1)) >= 0) gd.setMaxCacheSize(cacheSize);
    }
  }

  private static void loadParameters(ConfigNode node, GeoDataset gd) throws ConfigException2, RaveException {
    // Each parameter sub-node gives one name and one value; the two arrays stay index-aligned for
    // loadDynamicData.
    ConfigNode[] derivedData = node.getSubNodes("parameter");
    if (derivedData.length <= 0) return;
    String[] derivedDataNames = new String[derivedData.length];
    String[] derivedDataSources = new String[derivedData.length];
    for (int j=0; j<derivedData.length; j++) {
      derivedDataNames[j] = derivedData[j].getValue("name");
      derivedDataSources[j] = derivedData[j].getValue("value");
    }
    gd.loadDynamicData(derivedDataNames, derivedDataSources, null, null);
  }
}
