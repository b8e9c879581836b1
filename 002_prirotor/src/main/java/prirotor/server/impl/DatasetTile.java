package prirotor.server.impl;

import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.RaveException;
import prirotor.misc.ObjectArray;

public final class DatasetTile
{
  public GeoDataset dataset;
  public GridNode tileData;

  /**
   * Retrieve the root dataset tile.
   */
  public static DatasetTile of(final GeoDataset dataset)
  {
    return new DatasetTile(dataset);
  }

  /**
   * Retrieve the root dataset tile.
   */
  private DatasetTile(final GeoDataset dataset)
  {
    this.dataset = dataset;
    // The constructor assumes that the dataset root is a GridNode.
    this.tileData = (GridNode)dataset.root;
  }

  /**
   * Construct a dataset tile by specifying the underlying dataset and an
   * explicit tile.
   */
  public DatasetTile(GeoDataset ds, GridNode dt)
  {
    this.dataset = ds;
    this.tileData = dt;
  }

  /**
   * Retrieve the zoom level of the dataset tile.
   */
  public final int getZoom()
  {
    return this.tileData.level2;
  }

  /**
   * Retrieve the tile count of the dataset tile.
   */
  public final int getTileCount()
  {
    // The length is narrowed to a short, so child counts above 32767 would wrap.
    return (short)this.tileData.children.length;
  }

  /**
   * Retrieve the dataset tile at the specified index.
   * Returns null if the tile is not in the cache.
   */
  public static DatasetTile findTile(final GeoDataset dataset,
    final GridNode tileData, final int index)
  {
    final GridNode dt;
    // The index is narrowed to a short, matching getTileCount.
    if ((dt = (GridNode)tileData.children[(short)index]) == null)
    {
      return null;
    }

    return new DatasetTile(dataset, dt);
  }

  /**
   * Retrieve the dataset tile at the specified index.
   * If the tile is not resident within a cache then it will be requested.
   *
   * @param index    The zero based index of the child tile.
   * @return         The requested child tile, or null if it could not be
   *                 found after the request.
   */
  public final DatasetTile fetchTile(final int index) throws RaveException
  {
    final GeoDataset dataset = this.dataset;
    final GridNode tileData = this.tileData;
    DatasetTile ret;
    if ((ret = findTile(dataset, tileData, index)) == null)
    {
      // The tile id is built from this tile's level and the major id of the child.
      final long tileId = Cluster2.pack(tileData.getLevel(), tileData.computeRange(index)[0], 0);

      // Request the tile at the midpoint of the two coordinate sets of the
      // child, then look the child up again.
      final int[] c0 = new int[2];
      final int[] c1 = new int[2];
      tileData.readParentCoords(index, c0);
      tileData.readCoords(index, c1);
      // The midpoint of the parent corner and the child corner is used as the point for the
      // request.
      c0[0] = (c0[0] + c1[0]) / 2;
      c0[1] = (c0[1] + c1[1]) / 2;

      // Once the request has been made the child is looked up again. The result is null if the
      // request has not filled it in yet.
      dataset.getTileAsync(tileId, c0);

      ret = findTile(this.dataset, tileData, index);
    }
    else
    {
      // The cache is trimmed only on a hit, with a delete count of 1.
      this.dataset.cache_.trim(1);
    }

    return ret;
  }

  /**
   * Read the parent coordinates of a child index within the tile.
   *
   * @param child   The zero-based index of the child tile.
   * @param xy       An array of capacity two to hold the coordinates.
   */
  public final void getCoordinates(final int child, final int[] xy)
  {
    this.tileData.readParentCoords(child, xy);
  }

  /**
   * Read the coordinates of a child index within the tile.
   *
   * @param child      The zero-based index of the child tile.
   * @param xy       An array of capacity two to hold the coordinates.
   */
  public final void setCoordinates(final int child, final int[] xy)
  {
    this.tileData.readCoords(child, xy);
  }

  /**
   * Retrieve an entity iterator for iterating over objects within the tile
   * that belong to the specified class.
   */
  public final GeoIterator getIterator(final String className)
  {
    final ObjectArray array = new ObjectArray();
    array.add(this.tileData);
    final short classId =
        this.dataset.classObjectByName(className).getId();
    final ClusterIterator iterator =
      new ClusterIterator(array, classId,
        this.tileData.level2, this.dataset,
        this.tileData.getLowerBounds(), this.tileData.getUpperBounds(),
        true, false);

    try
    {
      // The iterator is built before the trim, and any RaveException from the trim is turned into
      // an unchecked exception because this method declares none.
      this.dataset.cache_.trim(1);
    }
    catch (final RaveException e)
    {
      throw new RuntimeException("Failed to purge cache. " + e.getMessage());
    }

    return iterator;
  }
}
