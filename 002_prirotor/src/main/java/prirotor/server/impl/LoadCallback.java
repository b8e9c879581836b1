/*
 * Single no-argument hook, called once a raster has been loaded and cached.
 */
package prirotor.server.impl;

public interface LoadCallback {
    public void onLoaded();
}
