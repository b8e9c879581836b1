/*
 * Passes a tile load result to a GeoDataset: data goes through load, and failures go through fail
 * with a message.
 */
package prirotor.webmap.internal;

public class TileResultHandler {
	public final GeoDataset sink;

	public void deliver(StreamSource source) {
		GeoDataset.load(sink, source);
	}

	public void deliverError(String message) {
		GeoDataset.fail(sink, message);
	}

	public TileResultHandler(GeoDataset sink) {
		this.sink = sink;
	}
}
