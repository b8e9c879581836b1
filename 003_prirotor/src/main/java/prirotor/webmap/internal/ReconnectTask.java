/*
 * Executor task that reopens a connection's server session, passing the handle that releaseIfIdle
 * took from it.
 */
package prirotor.webmap.internal;

final class ReconnectTask implements Runnable {
	private final String handle;
	private final TileLoaderConnectionRemote connection;

	ReconnectTask(TileLoaderConnectionRemote conn, String value) {
		connection = conn;
		handle = value;
	}

	public final void run() {
		TileLoaderConnectionRemote.sendReopen(connection, handle);
	}
}
