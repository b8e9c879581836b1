package prirotor.server.impl;

import java.util.Random;

import prirotor.ClassObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.RaveException;

/**
 * The DatasetOpener class opens the dataset at a path and keeps track of the
 * open table handles.
 */
public final class DatasetOpener
{
  /**
   * These are shared by every opener. They are read and changed only inside static synchronized
   * methods.
   */
  private static IndexedTableIterator[] openHandles;
  private static int handleCount;
  private static Random random;

  static
  {
    openHandles = new IndexedTableIterator[20];
    handleCount = 0;
    random = new Random();
  }

  private Url path;
  GeoDataset dataset;
  private short[] subIndices;

  /**
   * Shutdown all of the geodatasets within the application.
   */
  public static void shutDownAll()
  {
    GeoDatabase.shutDown(true);
  }

  /**
   * Construct a file opener.
   *
   * @param baseURL      The base location of the data.
   * @param group        The directory of the group within the base location.
   * @param version      The version of the data.
   * @param dataType     The type of geographic data.
   * @param subIndices   The indices appended to the directory name.
   */
  public DatasetOpener
    (final String baseURL, final String group, final int version,
     final short dataType, final short[] subIndices)
    throws RaveException
  {
    this.subIndices = subIndices;
    this.buildPath(Url.parse(baseURL), group, version, dataType);
    this.openDataset();
  }

  /**
   * Construct a file opener.
   *
   * @param path     The path of the file.
   */
  public DatasetOpener(final String path)
    throws RaveException
  {
    this.path = Url.parse(path);
    this.openDataset();
  }

  /**
   * Retrieve the table class object.
   */
  public final ClassObject getTableClass()
  {
    return this.dataset.classObjectByName("TableData");
  }

  /**
   * Open the cached table data set and return a layout iterator.
   */
  public final IndexedTableIterator openTable(final String baseName)
    throws RaveException
  {
    return new IndexedTableIterator(
      this.dataset.root, baseName, this, this.openRootHandle());
  }

  /**
   * Open the root file handle.
   */
  private RlibFileCache openRootHandle() throws RaveException
  {
    try
    {
      return RlibFileCache.acquire(this.path, 1);
    }
    catch (final Exception e)
    {
      throw new RaveException("Dataset not found: " + this.path);
    }
  }

  /**
   * Open the dataset at the current path.
   */
  private void openDataset() throws RaveException
  {
    GeoDatabase.init();

    // Split the path into its directory and the dataset name.
    final String pathName = this.path.toString();
    int last;
    if ((last = pathName.lastIndexOf('/')) == -1)
    {
      // Without a slash, last is set to the length, so the whole path is the directory and the
      // dataset name is empty.
      last = pathName.length();
    }

    try
    {
      this.dataset = new GeoDataset(
        pathName.substring(0, last),
        pathName.substring(Math.min(last + 1, pathName.length())));
    }
    catch (final Throwable t)
    {
      // If construction fails, the database that init started is shut down before the error is
      // passed on.
      if (this.dataset == null)
      {
        GeoDatabase.shutDown(true);
      }
      throw t;
    }

    if (this.dataset == null)
    {
      GeoDatabase.shutDown(true);
    }
  }

  /**
   * Build the path of the dataset from the specified arguments.
   */
  private void buildPath(final Url url, final String group,
    final int version, final short dataType)
  {
    // Create a directory and insert sub directories to separate the
    // files.
    Url path = url.resolve(group + "/");
    // The directory name is the version, the type and each sub-index joined by underscores. For
    // example, version 3, type 2 and sub-indices {1, 4} give "3_2_1_4/".
    String baseName = version + "_" + dataType;
    for (int i = 0; i < this.subIndices.length; ++i)
    {
      baseName += "_" + this.subIndices[i];
    }

    path = path.resolve(baseName + "/");
    this.path = path;
  }

  /**
   * Release clusters beneath and including the given cluster until the limit
   * in kilobytes is used up. Clusters referenced by an open handle are kept.
   * Returns the remaining limit.
   */
  static synchronized long evictFrom(final Cluster2 cluster, long limit)
  {
    // A cluster that an open handle points to is not released.
    for (int i = 0; i < handleCount; ++i)
    {
      // A cluster pinned by an open handle keeps itself and its whole subtree.
      if (openHandles[i].topCluster == cluster) return limit;
    }

    // Start at a random child so that each child has a similar chance of
    // having its clusters released first.
    boolean removable = true;
    final short clusterC = (short)cluster.children.length;
    if (clusterC > 0)
    {
      // The sign bit is masked off so that the modulo result is never negative.
      final int start = (random.nextInt() & 0x7fffffff) % clusterC;
      for (int i = 0; i < clusterC; ++i)
      {
        final short slot = (short)((start + i) % clusterC);
        final Cluster2 child;
        if ((child = cluster.children[slot]) != null)
        {
          // Eviction stops as soon as the limit is used up, and the partial remaining limit is
          // returned.
          if ((limit = evictFrom(child, limit)) <= 0) return limit;
          // A child still present after the recursion was pinned or only partly released, so its
          // parent has to stay.
          if (cluster.children[slot] != null)
          {
            removable = false;
          }
        }
      }
    }

    // If any of the children is still in place then the node is left in
    // place to keep the cluster hierarchy intact. Otherwise, the cluster can
    // be dereferenced from its parent.
    if (limit > 0 && removable)
    {
      // The size is counted in whole kilobytes, so a cluster under 1024 bytes reduces the limit by
      // nothing.
      limit -= cluster.getDataSize() / 1024;
      cluster.parent.removeChild(cluster);
    }

    return limit;
  }

  /**
   * Retrieve the size of a cluster and its children in kilobytes.
   */
  long sizeOf(final Cluster2 cluster)
  {
    long size = cluster.getDataSize() / 1024;
    for (short i = 0, z = (short)cluster.children.length; i < z; ++i)
    {
      final Cluster2 child;
      if ((child = cluster.children[i]) != null)
      {
        size += this.sizeOf(child);
      }
    }
    return size;
  }

  /**
   * Register an open handle.
   */
  static synchronized void registerHandle(final IndexedTableIterator handle)
  {
    if (handleCount == openHandles.length)
    {
      final IndexedTableIterator[] newOpenHandles =
          new IndexedTableIterator[(openHandles.length << 1) + 1];
      System.arraycopy(
        openHandles, 0, newOpenHandles, 0, openHandles.length);
      openHandles = newOpenHandles;
    }

    openHandles[handleCount++] = handle;
  }

  static synchronized void unregisterHandle(
    final IndexedTableIterator handle)
  {
    for (int i = 0; i < handleCount; ++i)
    {
      if (openHandles[i] == handle)
      {
        // Later handles are shifted down to keep the array dense, since evictFrom scans only the
        // first handleCount slots. If the same handle was registered twice, only one entry is
        // removed.
        for (int j = i + 1; j < handleCount; ++j)
        {
          openHandles[j - 1] = openHandles[j];
        }
        --handleCount;
        return;
      }
    }
  }
}
