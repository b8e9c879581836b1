/*
 * Executor task that performs the server open request for one connection through sendOpen.
 */
package prirotor.webmap.internal;

final class OpenTask implements Runnable {
	private final TileLoaderConnectionRemote connection;

	OpenTask(TileLoaderConnectionRemote conn) {
		connection = conn;
	}

	public final void run() {
		TileLoaderConnectionRemote.sendOpen(connection);
	}
}
