/*
 * Forwards the connection's data-changed callback to the helper, which then submits its pending
 * tasks.
 */
package prirotor.webmap.internal;

public class RemoteEventAdapter {
	final TileLoaderRemoteHelper helper;

	public void onDataChanged() {
		TileLoaderRemoteHelper.flushPending(helper);
	}

	RemoteEventAdapter(TileLoaderRemoteHelper helper) {
		this.helper = helper;
	}
}
