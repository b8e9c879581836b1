/*
 * Reads one cluster from a StreamSource through the dataset's clusters object, cast to Tile,
 * passing 0 as the first argument, and then installs that cluster on the dataset.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public class TileDecoder {
    public final GeoDataset owner;

    public TileDecoder(GeoDataset dataset) {
        this.owner = dataset;
    }

    public void decodeTile(StreamSource source) throws RaveException {
        GeoDataset tileController = this.owner;
        Cluster cluster = ((Tile) tileController.clusters).readCluster((short) 0, source, null);
        GeoDataset.setCluster(this.owner, cluster);
    }
}
