/*
 * Captures every argument of a dynamic fetch so it can run later, possibly on another thread, then
 * hands them to the static TileLoaderRemoteHelper.fetchDynamic.
 */
package prirotor.webmap.internal;

// Runnable that performs a dynamic fetch through TileLoaderRemoteHelper.
public final class BackgroundTask implements Runnable {

  private final TileLoaderRemoteHelper owner;
  private final Object key;
  /**
   * Stored as passed, not copied, so later changes by the caller show up in the fetch.
   */
  private final String[] names;
  private final String[] values;
  private final String name;
  private final TileDecoder callback;
  private final Marker listener;

  /**
   * Reachable only through the public constructor that takes the extra byte.
   */
  private BackgroundTask(TileLoaderRemoteHelper owner, Object key, String name, String[] names, String[] values, Marker listener, TileDecoder callback) {
    this.owner = owner;
    this.key = key;
    this.names = names;
    this.values = values;
    this.name = name;
    this.listener = listener;
    this.callback = callback;
  }

  public final void run() {
    // Name comes before key here, the reverse of the constructor order.
    TileLoaderRemoteHelper.fetchDynamic(owner, name, key, names, values, listener, callback);
  }

  // the byte parameter only distinguishes this constructor
  public BackgroundTask(TileLoaderRemoteHelper owner, Object key, String name, String[] names, String[] values, Marker listener, TileDecoder callback, byte unused) {
    this(owner, key, name, names, values, listener, callback);
  }
}
