/*
 * Keeps the databases and geo datasets named in a map configuration, opening each on first need
 * and returning the same object afterwards. Databases sit in one table under their path and, when
 * added from config, also under their configured name. Datasets sit in another table under their
 * name, with a :key suffix when one dataset name is bound to a second database. Datasets that
 * failed to open under ignoreIfMissing are recorded, so later lookups yield null instead of
 * throwing. Every instance method synchronizes on the manager.
 */
package prirotor.webmap.internal;

import java.util.Enumeration;
import java.util.Hashtable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class DatasetManager {

	private final EmptyHolder sharedCache;
	private final Hashtable databasesByName = new Hashtable();
	private final Hashtable datasetsByName = new Hashtable();
	/**
	 * Maps a dataset name, plain or suffixed, to the Database in which opening it failed while
	 * ignoreIfMissing was set.
	 */
	private final Hashtable missingDatabases = new Hashtable();
	private final ServiceHandle options;
	private final DatasetOpener datasetOpener;
	private final PathResolver pathResolver;
	private final boolean strictMode;
	/**
	 * Default offset given to each newly opened dataset; a non-negative cacheSize in addDataset
	 * replaces it.
	 */
	private int cacheSize = 500;

	public DatasetManager(final DatasetOpener datasetOpener, final PathResolver pathResolver, final ServiceHandle options, final EmptyHolder sharedCache, final boolean strictMode) {
		WebMapUtils.checkNotNull(datasetOpener, "datasetOpener");
		this.sharedCache = new EmptyHolder();
		this.options = options;
		this.datasetOpener = datasetOpener;
		this.pathResolver = pathResolver;
		this.strictMode = strictMode;
	}
	
	private synchronized int getCacheSize() {
		return cacheSize;
	}

	/**
	 * Missing marks are kept, so datasets marked earlier still resolve to null after both tables
	 * are emptied.
	 */
	public final synchronized void closeAll() {
		for (Enumeration enumeration = databasesByName.elements(); enumeration.hasMoreElements();) {
			((Database)enumeration.nextElement()).close();
		}
		databasesByName.clear();
		datasetsByName.clear();
	}

	/**
	 * The argument may be a configured name or a path, because addDatabase stores both; an unknown
	 * string is opened and cached under itself.
	 */
	private synchronized Database findDatabase(String path, String hint) throws RaveException {
		Database database = (Database)databasesByName.get(path);
		if (database != null) {
			return database;
		}

		return cacheDatabase(path, path, hint);
	}

	private synchronized Database cacheDatabase(String name, String src, String hint) throws RaveException {
		Database database = createDatabase(src, hint);
		databasesByName.put(name, database);
		return database;
	}
	
	private synchronized Database createDatabase(String path, String hint) throws RaveException {
		if (pathResolver != null) {
			hint = pathResolver.resolve(hint);
		}
		return Database.create(path, hint, null, sharedCache, strictMode, options);
	}
	
	/**
	 * A taken name is rejected before anything is opened, and the new Database is stored under
	 * both name and path so a lookup by either finds it.
	 */
	public final synchronized void addDatabase(ConfigNode root) throws RaveException, WebMapException {
		final String databasePath = root.getAbsolutePathValue("database");
		if (databasePath == null) {
			throw new WebMapException("missing database attribute in GeoDatabase element");
		}

		final String name = root.absolutePath(root.getValue("name", databasePath));
		if (databasesByName.containsKey(name)) {
			throw new WebMapException("Database name must be unique!");
		}

		final Database db = createDatabase(databasePath, root.getValue("key", (String) null));
		databasesByName.put(name, db);
		databasesByName.put(databasePath, db);
	}
	
	// binds GeoDataset to GeoDatabase (creates them if necessary)
	public final synchronized GeoDataset getDataset(String databaseName, String databaseHint, String datasetName) throws RaveException {
		// Without a database name the dataset must already be registered, typically by addDataset.
		if (databaseName == null || databaseName.equals("")) {
			return getDatasetByName(datasetName);
		} else {
			final Database db = findDatabase(databaseName, databaseHint);
			return getDatasetForDatabase(db, datasetName);
		}
	}
	
	private synchronized GeoDataset getDatasetByName(String datasetName) {
		GeoDataset ds = (GeoDataset)datasetsByName.get(datasetName);
		if (ds != null) {
			return ds;
		} else {
			// An unknown name throws unless some database marked it missing, in which case null is
			// returned.
			if (!isMissing(datasetName, null)) {
				throw new IllegalArgumentException("No database specified for dataset " + datasetName);
			}
			return null;
		}
	}

	/**
	 * For a name already bound to another database the suffixed form is tried: roads bound to A,
	 * asked for with B whose key is b, gives roads:b. A miss opens without ignoreIfMissing, so
	 * opener failures propagate.
	 */
	private synchronized GeoDataset getDatasetForDatabase(Database db, String datasetName) {
		if (isMissing(datasetName, db)) {
			return null;
		}
		
		GeoDataset ds = (GeoDataset)datasetsByName.get(datasetName);
		if (ds != null && db.equals(ds.database)) {
			return ds;
		} else {
			String uniqueName = ds == null
				? datasetName
				: datasetName + ":" + db.getKey()
			;

			ds = (GeoDataset)datasetsByName.get(uniqueName);
			if (ds == null) {
				ds = openDataset(uniqueName, db, datasetName, false);
			}
			return ds;
		}
	}
	
	/**
	 * The opener reports a missing dataset by IllegalArgumentException; with ignoreIfMissing both
	 * the registry name and the plain name are marked, covering lookups with and without a suffix.
	 */
	private synchronized GeoDataset openDataset(String name, Database db, String datasetName, boolean ignoreIfMissing) {
		GeoDataset ds;
		if (db == null) {
			throw new IllegalArgumentException("No database specified for dataset " + name);
		} else {
			try {
				ds = datasetOpener.openDataset(db, datasetName);
			} catch (IllegalArgumentException iae) {
				if (ignoreIfMissing) { // ignore
					markMissing(name, db);
					markMissing(datasetName, db);
					return null;
				} else {
					throw iae; // report by default
				}
			}
		}
		
		if (ds == null) {
			return null;
		}

		datasetsByName.put(name, ds);
		ds.setOffset(getCacheSize());
		ds.cacheEnabled = !ds.hasBit25();
		ds.depthLimit = 40;
		return ds;
	}
	
	/**
	 * With a database given, the mark must hold that identical object, not merely an equal one.
	 */
	private synchronized boolean isMissing(String datasetName, Database db) {
		if (!missingDatabases.containsKey(datasetName)) {
			return false;
		}
		
		if (db != null) {
			Database missDb = (Database)missingDatabases.get(datasetName);
			return db == missDb;
		} else {
			return true;
		}
	}

	private synchronized void markMissing(String datasetName, Database db) {
		missingDatabases.put(datasetName, db);
	}
	
	public final synchronized void addDataset(ConfigNode root) throws RaveException, WebMapException {
		final String datasetName = root.getValue("dataset");
		String name = root.getValue("name", (String) null);

		if (name != null && datasetsByName.get(name) != null) {
			throw new WebMapException("Dataset name must be unique!");
		}
		
		Database db = null;
		boolean missingDatabaseDefined = false;
		{ // detect database
			String key = root.getValue("key", (String) null);
			String databasePath = root.getValue("database");

			// Tries the raw database value, then its absolute path, and only then creates a
			// Database and caches it under the absolute path.
			db = (Database)databasesByName.get(databasePath);
			if (db == null) {
				databasePath = root.absolutePath(databasePath);

				db = (Database)databasesByName.get(databasePath);
				if (db == null) {
					db = cacheDatabase(databasePath, databasePath, key);
				}
			}
			
			// Only a duplicate on the same database is an error; another database gets the :key
			// suffix, matching getDatasetForDatabase.
			if (name == null) {
				GeoDataset ds = (GeoDataset)datasetsByName.get(datasetName);
				if (ds != null && ds.database.equals(db)) {
					throw new WebMapException("Dataset specified twice! Use unique names to solve the problem.");
				}

				name = ds == null
					? datasetName
					: datasetName + ":" + db.getKey()
				;
			}

			String ignoreIfMissing = root.getValue("ignoreIfMissing", "false");
			if (ignoreIfMissing.equalsIgnoreCase("true")) {
				missingDatabaseDefined = true;
			}
		}
	
		// A null result skips both the parameters and the cacheSize override.
		GeoDataset dataset = openDataset(name, db, datasetName, missingDatabaseDefined);
		if (dataset != null) {
			applyParameters(root, dataset);

			final int offset = root.getValue("cacheSize", -1);
			if (offset >= 0) {
				dataset.setOffset(offset);
			}
		}
	}
	
	/**
	 * Parameter children become parallel name and value arrays in document order; with no children
	 * nothing happens. Only datasets where hasBit26 is true and whose tile loader is remote accept
	 * them, otherwise a RaveException names the source. The root's first child is removed before
	 * the dynamic data request is made.
	 */
	private static void applyParameters(final ConfigNode root, final GeoDataset ds) throws RaveException, DetailedWebMapException {
		final ConfigNode[] params = root.getSubNodes("parameter");
		if (params.length > 0) {
			String[] paramNames = new String[params.length];
			String[] paramValues = new String[params.length];
			for (int i = 0; i < params.length; i++) {
				paramNames[i] = params[i].getValue("name");
				paramValues[i] = params[i].getValue("value");
			}
				
			if (!ds.hasBit26() || !ds.tileLoader.isRemote())
				throw new RaveException("Loading dynamic data only possible for remote datasets made for dynamic data, " + ds.source);
			else {
				if ( ds.root.children[0] != null )
					ds.root.removeChild( ds.root.children[0] );
				ds.tileLoader.getDynamicData(ds.source, new PayloadReader(ds), paramNames, paramValues, null, null);
			}
		}
	}
	
}
