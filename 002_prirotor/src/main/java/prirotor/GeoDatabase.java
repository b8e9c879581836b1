package prirotor;

import prirotor.cache.Cache;
import prirotor.misc.EventReceiver;
import prirotor.server.impl.FileTileLoader;
import prirotor.server.impl.GeoPageCache;
import prirotor.server.impl.RemoteTileLoader;
import prirotor.server.impl.TileLoader;
import prirotor.server.impl.TileLoaderConnection;
import prirotor.server.impl.TypeRegistry;

/**
 *	A GeoDatabase opens either a remote ("http...") or a local file database
 *	and hands out GeoDatasets read through it.
 */
public final class  GeoDatabase
{
	public static final int OK = 0;
	public static final int CLOSED = 1;
	public static final int FAILURE = 2;

	public static final java.lang.String RECONNECT_ERROR =
		"reconnect error";

	public static final Object BUSY_EVENT = TileLoader.BUSY_EVENT;

	final java.util.Vector datasets;

	private final TileLoader backend;

	private final GeoPageCache cacheManager;

	private final Cache cache;

	/**
	 * One random seed is drawn per class load and shared by every remote loader made in this
	 * process.
	 */
	private final static int seed;
	static
	{
		java.util.Random rng = new java.util.Random();
		seed = rng.nextInt();
	}

	private boolean ownsResources=false;

	private SharedResources resources;

	/**
	 *	Initializes the type registry.
	 */
	public static synchronized void init()
	{
		TypeRegistry.initialize();
	}

	public static synchronized void shutDown(boolean throwExceptions)
	{
	}

	public static synchronized void shutDownUnconditionally(boolean evenCaches)
	{
	}

	/**
 	 *	@param cache the cache to use;  if null, a new one is created
 	 *
 	 *	@param source a URL starting with "http" for a remote database, or
 	 *	otherwise a local path, optionally followed by "[n" giving a size
 	 *	limit in kilobytes
 	 *
 	 *	@param resources shared resources to use;  if null, own ones are
 	 *	created and closed together with this database
 	 */
	private GeoDatabase(Cache cache, String source, String version,
		EventReceiver errorReceiver, boolean inWorkspace, SharedResources resources)
		throws RaveException
	{
		datasets = new java.util.Vector();
		cacheManager = new GeoPageCache();
		ownsResources=false;

		TypeRegistry.initialize();

		if(cache==null)
		{
			cache = new Cache();
		}

    ownsResources = false;
    if(resources == null)
    {
		  ownsResources = true;
		  // Both the field and the parameter are set, so the remote loader below gets the new run
		  // service. The field is only set on this path, so it stays null when the caller supplies
		  // resources.
		  this.resources = resources = SharedResources.create("GeoDatabase");
    }
    this.cache=cache;
		// Any source starting with "http", "https" included, goes to the remote loader. Only local
		// sources may carry a bracketed size suffix.
		if(source.startsWith("http"))
		{
			backend = new RemoteTileLoader( source, version, seed, errorReceiver,
        this.cache, inWorkspace, resources.runService_);
		}
		else
		{
			int brackIdx = source.indexOf('[');
			// The check is greater than zero, not greater or equal, so a bracket at index 0 is not
			// read as a size suffix. Such a source is passed on whole as the path.
			if(brackIdx > 0)
			{
				long sizeBytes = parseSizeSuffix(source,brackIdx);
				// The suffix is cut off only after it has been parsed, so the loader gets the bare
				// path.
				source = source.substring(0,brackIdx);
				backend =  new FileTileLoader(source,version,sizeBytes);
			}
			else
			{
				backend =  new FileTileLoader(source,version);
			}
		}
	}

	public static GeoDatabase create(String serverLine,String version)
		throws RaveException
	{
		return create(serverLine,version,null /* epcErrorReceiver */);
	}

	/**
 	 *	@param epcErrorReceiver receiver for errors of a remote database;
 	 *	it may be null
 	 */
	public static GeoDatabase create
	(
		String serverLine,
		String version,
		EventReceiver epcErrorReceiver
	)
		throws RaveException
	{
		return create(serverLine,version,epcErrorReceiver,null,false);
	}

	/**
 	 *	If cache is null then a new one is created.
 	 */
	public static GeoDatabase create
	(
		String serverLine,
		String version,
	 	EventReceiver epcErrorReceiver,
	 	Cache cache,
		boolean beginInWorkspace
	)
		throws RaveException
	{
		return new GeoDatabase(  cache
			, serverLine, version, epcErrorReceiver, beginInWorkspace, null/* resources*/);
	}

  /**
   * If cache is null then a new one is created; if resources is null then
   * the database creates and owns its own.
   */
  public static GeoDatabase create
  (
    String serverLine,
    String version,
    EventReceiver epcErrorReceiver,
    Cache cache,
    boolean beginInWorkspace,
    SharedResources resources
  )
    throws RaveException
  {
    return new GeoDatabase(  cache
      , serverLine, version, epcErrorReceiver, beginInWorkspace, resources);
  }


  public static GeoDatabase create
  (
    String serverLine,
    String version,
    EventReceiver epcErrorReceiver,
    SharedResources resources
  )
    throws RaveException
  {
    return create(serverLine,version,epcErrorReceiver,null/*cache*/,false, resources);
  }


  public static int getApiVersionMajor()
	{
		return -1;
	}

	public static int getApiVersionMinor()
	{
		return -1;
	}

	public static int getApiVersionSubminor()
	{
		return -1;
	}

	public static java.lang.String getApiVersionBuild()
	{
		return "-1";
	}

  /**
   * Parses the digits following the bracket as kilobytes and returns bytes.
   */
  private static long parseSizeSuffix(String serverLine, int brackIdx)
  {
    int i=brackIdx+1;
    String digits="0123456789";
    // Scanning stops at the first non-digit or at the end of the source.
    while(i<serverLine.length() && digits.indexOf(serverLine.charAt(i))>=0)
    {
      i++;
    }
    String fileLength = serverLine.substring(brackIdx+1,i);
    // Shifting left by 10 multiplies by 1024, so "[64" gives 65536 bytes. A bracket with no digits
    // after it makes parseLong throw NumberFormatException.
    long fileLimit = Long.parseLong(fileLength)<<10L;
    return fileLimit;
  }

  /**
   * Let the database go
   */
  public final void close()
	{
		// Each dataset's close is expected to remove it from this vector. The loop always reads
		// element 0 and would never end if close left it in place.
		while(datasets.size()!=0)
			((GeoDataset)(datasets.elementAt(0))).close();
		// The backend is stopped only after every dataset is closed, since open datasets read
		// through it.
		backend.stop();
		// Shared resources passed in by the caller belong to the caller. Only the ones this
		// database created itself are closed here.
		if(ownsResources) resources.close(true);
	}


	public final java.lang.String getName()
	{
    TileLoaderConnection tmp=backend.getSource();
    return tmp.database;
	}

	public final java.lang.String getShortName()
	{
		java.lang.String nam = getName();
		// A forward slash is tried first, and a backslash only if there is none. If neither is
		// found the index is -1, so the whole name is returned.
		int idx = nam.lastIndexOf('/');
		if(idx==-1)
		  idx = nam.lastIndexOf('\\');
		return nam.substring(idx+1);
	}

	public final int getStatus()
	{
		if(backend.getSource().isClosed())
			return CLOSED;
		else
			return OK;
	}

	public final java.lang.String getMessage()
	{
		return backend.getSource().getRootPath();
	}

	public final int nDatasets()
	{
		return backend.getSource().getSize();
	}

	public final java.lang.String getDatasetName(int i)
		throws java.lang.IndexOutOfBoundsException
	{
      return backend.getSource().getEntry(i);
	}

	public final GeoDataset getDataset(java.lang.String name)
	{
		return getDataset(name, false);
	}

	public final GeoDataset getDataset(java.lang.String name,boolean clearCache)
	{
    // A closed source yields null, not a dataset, so callers must check the result.
    if(backend.getSource().isClosed())
			return null;
		java.lang.String qualifiedTable = backend.getSource().qualify(name);
		java.lang.String qualifiedVer = backend.getSource().qualify(name+"_timestamp");
    if(backend.getSource().isAvailable())
    {
      // A stale cache entry is dropped only while the source is reachable, since the current
      // version comes from it.
      GeoDataset.invalidateStaleCache(cache, qualifiedTable, qualifiedVer,backend.getSource().getVersion());
    }

    GeoDataset set = new GeoDataset(  name, backend, cacheManager,clearCache);
		set.database = this;
		set.open();
		// Every dataset handed out is tracked here so that close() can shut it down.
		datasets.addElement(set);
		return set;
	}

	/**
	 * Sets the capacity of the internal page cache.
	 * @param maxCacheSize
	 */
	public final void setMaxCacheSize(int maxCacheSize)
	{
		cacheManager.setCapacity(maxCacheSize);
	}

	public final int getMaxCacheSize()
	{
		return cacheManager.getCapacity();
	}

	public final void flushCache()
	{
		cacheManager.clear();
	}

	public final java.lang.String getVersion()
	{
		return backend.getSource().getVersion();
	}

	/**
   * Sets the receiver the backend notifies of busy events.
   */
  public final void setBusyListener(EventReceiver receiver)
  {
  		backend.receiver=receiver;
  }
}
