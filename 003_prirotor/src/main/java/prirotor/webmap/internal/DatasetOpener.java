/*
 * Opens a named GeoDataset from a cluster root's cache, refreshing the cached files first when the
 * cache reports them stale, and registers the dataset on the root.
 */
package prirotor.webmap.internal;

public class DatasetOpener {

    public GeoDataset openDataset(final ClusterRoot root, final String datasetName) {

        // A disabled cache yields null rather than an exception.
        if (root.loader.getCache().isDisabled()) {
            return null;
        }

        String data = root.loader.getCache().getPath(datasetName);
        String timestamp = root.loader.getCache().getPath(datasetName + "_timestamp");

        if (root.loader.getCache().needsUpdate()) {
            GeoDataset.updateCache(root.directory, data, timestamp, root.loader.getCache().getSource());
        }

        GeoDataset ds = new GeoDataset(datasetName, root.loader, root.settings, false);
        ds.root = root;
        // Zero from awaitRoot means success; tile-backed clusters get their points built, other
        // cluster types turn the dataset cache off.
        if (ds.awaitRoot() == 0) {
            if (ds.clusters instanceof Tile) {
                Tile c = (Tile) ds.clusters;
                c.buildPoints();
            } else {
                ds.useCache = false;
            }
            root.datasets.addElement(ds);
        } else {
            // A failure is both logged and thrown, each time with the dataset URL and error text.
            GeoDataset.log.error(new StringBuffer("Can not open dataset ").append(ds.url).append(". ").append(ds.error).toString());
            throw new IllegalArgumentException(new StringBuffer("Can not open dataset ").append(ds.url).append(". ").append(ds.error).toString());
        }
        return ds;
    }
}
