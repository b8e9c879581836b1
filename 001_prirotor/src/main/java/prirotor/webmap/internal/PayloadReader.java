/*
 * Decodes child 0 of the dataset root, which must be a TileNode, with bits from the given source,
 * then passes the cluster to GeoDataset.assignPending.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public class PayloadReader {

  public final GeoDataset dataset;

  public void read(BlockSource source) throws RaveException {
    Cluster cluster = ((TileNode)dataset.root).getChild((short)0, source, null);
    GeoDataset.assignPending(dataset, cluster);
  }

  public PayloadReader(GeoDataset dataset) {
    this.dataset = dataset;
  }

}
