/*
 * Resolves a dataset by name by handing the lookup to the database itself, always passing true as
 * the second argument.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;

public final class DatasetLookup implements DatasetResolver {
   @Override
   @Nullable
   public final GeoDataset getDataset(@NonNull GeoDatabase db, @NonNull String name) {
      return db.getDataset(name, true);
   }
}
