package prirotor.server.impl;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;

/** Given a database and a dataset name, returns a GeoDataset. */

public interface DatasetResolver {

  /** Returns the GeoDataset for the supplied name from the supplied GeoDatabase. */

  public abstract GeoDataset getDataset(GeoDatabase g,String datasetName);

}
