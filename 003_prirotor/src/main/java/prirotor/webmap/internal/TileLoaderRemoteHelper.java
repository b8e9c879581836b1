/*
 * Sends tile and dynamic-data requests over one TileLoaderConnectionRemote and routes each reply.
 * Replies start with a 10-byte header whose first three bytes hold either the payload size or an
 * error code from 999990 to 999999. Retry codes call releaseIfIdle and resubmit the request
 * through enqueue, which holds tasks in pending while the connection has no handle. After a
 * reconnect, the connection's RemoteEventAdapter calls flushPending to submit them.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;

import prirotor.RaveException;

public final class TileLoaderRemoteHelper {
	public TileLoaderConnectionRemote connection;
	public final Callbacks executor;

	/**
	 * Tasks waiting for a handle; its monitor also serialises enqueue and runPending.
	 */
	private final ObjectList pending = new ObjectList();

	private final EmptyTileSet owner;

	private static final Logger logger =
			Logger.get("prirotor.internal.TileLoaderRemoteHelper");

	/**
	 * new String makes an instance distinct from any equal literal, so only this object matches by
	 * identity.
	 */
	public static final Object GEODATA_EVENT =
		new String("TileLoader.GEODATA_EVENT");

	public TileLoaderRemoteHelper(String path, String spec, int appId,
	                              Marker credentials, EmptyTileSet owner, boolean async,
	                              Callbacks threads) throws RaveException {
		connection =
			TileLoaderConnectionRemote.open(path, spec, credentials, appId, threads, async,
			                                new RemoteEventAdapter(this));
		this.owner = owner;
		executor = threads;
	}

	/**
	 * Submits every pending task in order; because the clear is in finally, the tasks after one
	 * whose submission throws are dropped as well.
	 */
	private void runPending() {
		synchronized (pending) {
			try {
				for (int i = 0; i < pending.size; i++) {
					Runnable r = (Runnable) pending.elements[i];
					executor.execute(r);
				}
			} finally {
				pending.clear();
			}
		}
	}

	private void enqueue(Runnable task) {
		synchronized (pending) {
			pending.add(task);
			// With a handle present, the new task goes out at once, together with any that were
			// still waiting.
			if (connection.getHandle() != null) {
				runPending();
			}
		}
	}

	private void handleTileResponse(byte[] buf, String dataset,
			TileResultHandler result) {
		if (buf.length < 3) {
			result.deliverError("Invalid reply");
			return;
		}
		int value = RlibReader.readUint24Start(buf);
		// 999996 triggers a reconnect check and a retry through a FileLoadTask keyed by
		// tileKey(dataset, 1, 0). 999997 reports Not found, and other codes report code=N.
		if (isErrorCode(value)) {
			if (value == 999996) {
				connection.releaseIfIdle(false);
				String key = tileKey(dataset, 1, 0);
				enqueue(new FileLoadTask(this, dataset, result, key));
			} else {
				result.deliverError(value == 999997 ? "Not found" : new StringBuffer("code=").append(value).toString());
			}
			tileKey(dataset, 1, 0);
			return;
		}
		// The size must fit both the 200000 limit and the bytes after the header: with 510 bytes,
		// a size of 500 passes and 501 fails.
		if (value > 200000 || buf.length < 10 || value > buf.length - 10) {
			result.deliverError("Illegal tile size");
			return;
		}
		byte[] tileData = new byte[value];
		System.arraycopy(buf, 10, tileData, 0, value);
		result.deliver(new ByteArrayStreamSource(tileData, value));
	}

	/**
	 * Inclusive band of ten codes; all of them fit in the three-byte field, so callers test for
	 * them before the size checks.
	 */
	public static boolean isErrorCode(int value) {
		return value >= 999990 && value <= 999999;
	}

	private void handleDynamicResponse(byte[] reply, String[] keys,
			String[] values, Object dataset, Marker tileXY, String tile,
			TileDecoder callback) {
		int value = RlibReader.readUint24Start(reply);
		if (isErrorCode(value)) {
			// Codes 999996 and 999998 retry through a BackgroundTask; other codes are only logged,
			// and the callback is not called.
			if (value == 999996 || value == 999998) {
				connection.releaseIfIdle(false);
				enqueue(new BackgroundTask(this, dataset, tile, keys, values, tileXY, callback));
				return;
			}
			logger.error(new StringBuffer("Failed to load dynamic data with ID ").append(dataset).append(", got error code ").append(value).append(".").toString());

			return;
		}
		ByteArrayStreamSource bas = new ByteArrayStreamSource(reply, reply.length);
		// the reply header takes the first 10 bytes
		bas.position = 10;
		try {
			callback.decodeTile(bas);
		} catch (RaveException rx2) {
			logger.error("Failed to load dynamic tile", rx2);
		}
	}

	/**
	 * Example: connection prefix roads, dataset a_b, x 1 and y 0 give roads_a-b_1_0.
	 */
	public final String tileKey(String dataset, int x, int y) {
        return (new StringBuffer()).append(connection.qualify(dataset)).append('_').append(x).append('_').append(y).toString();
	}

	/**
	 * The handle and dataset go into the query unencoded. I/O errors propagate to the caller,
	 * while reply errors reach result.
	 */
	static void fetchDataset(TileLoaderRemoteHelper helper, String dataset,
			TileResultHandler result, String datasetKey) throws IOException {
		String query = "handle=" + helper.connection.getHandle() + "&ds="
				+ dataset;
		ResourceOpener request = helper.connection.createRequest("DatasetOpen",
				query);
		request.followRedirects = false;
		StreamSource2 con = request.open();
		try {
			byte[] buf = AttributeLookup.readAll(con.acquireStream());
			helper.handleTileResponse(buf, dataset, result);
		} finally {
			TileLoaderConnectionRemote.closeStream(con);
		}
	}

	static void fetchDynamic(TileLoaderRemoteHelper helper, String dataset,
			Object id, String[] keys, String[] values, Marker tileXY,
			TileDecoder callback) {
		StringBuffer query = new StringBuffer();
		query.append("handle=").append(helper.connection.getHandle());
		query.append("&ds=").append(dataset);
		// keys and values are parallel arrays, and only the values are URL-encoded.
		for (int i = 0; i < keys.length; i++) {
			query.append('&').append(keys[i]).append('=').append(WebMapUtils.urlEncode(values[i]));
		}
		String q = query.toString();
		try {
			StreamSource2 con = helper.connection.createRequest("DatasetDynamic", q).open();
			try {
				byte[] buf = AttributeLookup.readAll(con.acquireStream());
				// id is passed as handleDynamicResponse's dataset parameter and dataset as its
				// tile parameter, and a retry forwards them in the same positions.
				helper.handleDynamicResponse(buf, keys, values, id, tileXY, dataset, callback);
			} finally {
				TileLoaderConnectionRemote.closeStream(con);
			}
		} catch (IOException e) {
			logger.error(new StringBuffer("Failed to load dynamic data with ID ").append(id).append(".").toString(), e);
		}
	}

	static void flushPending(TileLoaderRemoteHelper helper) {
		helper.runPending();
	}
}
