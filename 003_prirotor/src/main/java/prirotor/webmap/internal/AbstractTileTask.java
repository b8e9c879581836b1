/*
 * Base for tile fetch tasks run on the executor: it holds the helper, dataset name, result handler
 * and cache key that each task needs.
 */
package prirotor.webmap.internal;

abstract class AbstractTileTask implements Runnable {
	AbstractTileTask(TileLoaderRemoteHelper helper, String name, TileResultHandler callback, String key) {
		this.helper = helper;
		this.name = name;
		this.key = key;
		this.callback = callback;
	}
	protected final TileLoaderRemoteHelper helper;
	protected final String name;
	protected final TileResultHandler callback;
	protected final String key;
}
