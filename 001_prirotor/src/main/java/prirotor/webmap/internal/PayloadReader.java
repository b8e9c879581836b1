package prirotor.webmap.internal;

import prirotor.RaveException;

public class PayloadReader {

  public final GeoDataset reader;

  public void read(BlockSource source) throws RaveException {
    Cluster cluster = ((TileNode)reader.root).getChild((short)0, source, null);
    GeoDataset.assignPending(reader, cluster);
  }

  public PayloadReader(GeoDataset reader) {
    this.reader = reader;
  }

}
