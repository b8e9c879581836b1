package prirotor.server.impl;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;

/** Returns the dataset of the given name from the supplied database. */

public final class DatabaseDatasetResolver implements DatasetResolver {

  @Override
  public final GeoDataset getDataset(final GeoDatabase g,final String datasetName) {

    // The lookup is left wholly to the database; no caching or checks happen here.
    return(g.getDataset(datasetName));

  }

}
