/*
 * Executor task that sends the server close request for one connection through sendClose.
 */
package prirotor.webmap.internal;

final class CloseTask implements Runnable {
	private final TileLoaderConnectionRemote connection;

	CloseTask(TileLoaderConnectionRemote conn) {
		connection = conn;
	}

	public final void run() {
		TileLoaderConnectionRemote.sendClose(connection);
	}
}
