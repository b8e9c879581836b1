/*
 * Holds one session with a remote geodata server and the handle that the server returns. In
 * threaded mode, connect queues an OpenTask and waits on lock until sendOpen, through
 * processReply, sets state and calls notifyAll; otherwise it marks the connection open and sends
 * nothing. When 60 s have passed since the last reply, releaseIfIdle drops the handle and queues a
 * ReconnectTask; its sendReopen stores a new handle and notifies the listener. close queues a
 * CloseTask, and these tasks share the handle, state and error text with the caller's thread.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import prirotor.RaveException;

public final class TileLoaderConnectionRemote extends ClosableResource {
	public final String cacheKey;
	public final boolean threaded;

	/**
	 * Non-empty entries of the tiles line from a successful open reply, split on '|'.
	 */
	private final Vector resultLines;
	/**
	 * Session id from the last open or reopen reply; it is null before the first reply and while a
	 * queued reconnect is pending.
	 */
	private String handle = null;
	/**
	 * Error lines from the open reply, or the I/O message when the open request fails; connect
	 * puts this text into its exception.
	 */
	private final StringBuffer errorText;
	private final Url serverUrl;
	private final int appId;
	private final Marker credentials;
	private final boolean secure;
    private final Callbacks executor;
	private final RemoteEventAdapter listener;
	/**
	 * Time in milliseconds of the last open or reopen reply; releaseIfIdle measures idleness from
	 * it.
	 */
	private long lastUsed = 0;
	/**
	 * Set by onClose; once it is true, sendReopen no longer retries after a failure.
	 */
	private boolean released = false;
	/**
	 * 0 while opening, 1 open, 2 failed, 3 access denied; connect waits while it is 0.
	 */
	private int state;
	private String lastReply;
	/**
	 * Guards handle, state and lastUsed, and is the monitor that connect waits on for the open
	 * reply.
	 */
	private Object lock = new Object();
	public final String geodataPath;
	private static final Logger logger =
		Logger.get("prirotor.internal.TileLoaderConnectionRemote");

	/**
	 * Mapping null or empty to a single space lets the constructor read charAt(0) without a length
	 * check.
	 */
	private static String orSpace(String str) {
		if (str == null || str.length() == 0) {
			return " ";
		}
		return str;
	}

	private TileLoaderConnectionRemote(String name, String prefix, String specText, Marker credentials, int appId, Callbacks threads, boolean async, RemoteEventAdapter listener) {
		super(name, prefix);
		resultLines = new Vector();
		errorText = new StringBuffer();
		state = 0;
		lastReply = null;
		WebMapUtils.requireNonNull(threads, "threads");
		WebMapUtils.requireNonNull(listener, "listener");
		String spec = orSpace(specText);
		String specificId = spec;
		String key = null;
		// A spec starting with M is split on '|'. The first part is the id, and a second part
		// starting with C gives the cache key; for example, MSroads|Cv2 gives id Sroads and key
		// v2.
		if (spec.charAt(0) == 'M') {
			String[] parts = StringSplitter.split(spec.substring(1), '|');
			specificId = orSpace(parts[0]);
			if (parts.length > 1 && parts[1].charAt(0) == 'C') {
				key = parts[1].substring(1);
			}
		}
        // The server URL is the name up to geodata/ with a fixed server directory appended; open
        // has already checked that the marker is present.
        serverUrl = Url
				.fromDirectoryPath(name.substring(0, name.indexOf("geodata/"))
						+ "PriroTorServer2_0");
		// The id's first character is the security flag (S means secure) and the rest is the
		// geodata path, so Sroads is secure with path roads.
		secure = specificId.charAt(0) == 'S';
		geodataPath = specificId.substring(1);
		cacheKey = key;
		this.credentials = credentials;
		this.appId = appId;
		// threaded is the inverse of async, and it decides whether any open, close or reconnect
		// request is sent.
		threaded = !async;
		executor = threads;
		this.listener = listener;
	}

	public static TileLoaderConnectionRemote open(String path, String spec,
			Marker credentials, int appId, Callbacks threads, boolean async,
			RemoteEventAdapter listener) throws RaveException {
		WebMapUtils.requireNonNull(path, "path");
		String marker = "/geodata/";
		// indexOf gives -1 when the marker is absent, so index becomes 8, below the marker length
		// 9, and the path is rejected. Otherwise the text after the marker becomes the prefix.
		int index = path.indexOf(marker) + marker.length();
		if (index < marker.length()) {
			throw new IllegalArgumentException("Illegal url " + path
					+ " (must contain " + marker + ")");
		}
		TileLoaderConnectionRemote conn = new TileLoaderConnectionRemote(path,
				path.substring(index), spec, credentials, appId, threads,
				async, listener);
		conn.connect();
		return conn;
	}

	public final String getReply() {
		return lastReply;
	}

	public final boolean isAvailable() {
		return threaded;
	}

	private void connect() throws RaveException {
		synchronized (lock) {
			// Clears the tile lines and the last reply before a new open.
			resultLines.setSize(0);
			lastReply = "";
			if (threaded) {
				// sendOpen runs on an executor thread; lock.wait releases the monitor so that
				// processReply can take lock, set state and notify.
				executor.execute(new OpenTask(this));
				try {
					// Loops on state so that a wake-up before the reply arrives waits again. An
					// interrupt leaves the loop, and if state is still 0, connect returns without
					// throwing.
					while (state == 0) {
						lock.wait();
					}
				} catch (InterruptedException xc) {
				}
				if (state == 3) {
					throw new WebMapException("Failed to open " + name + ": "
							+ errorText);
				}
				if (state == 2) {
					throw new RaveException("Failed to open " + name + ": "
							+ errorText);
				}
			} else {
				// Without threading, no request is sent and the connection counts as open at once,
				// with no handle.
				state = 1;
			}
		}
	}

	public final ResourceOpener createRequest(String cgi, String query) {
		return newRequest(serverUrl.resolve(cgi), query);
	}

	/**
	 * Every request gets the query and the client's User-Agent header.
	 */
	private static ResourceOpener newRequest(Url url, String query) {
		ResourceOpener request = StreamSource2.request(url);
		request.query = query;
		request.headers.put("User-Agent", ClientInfo.userAgent);
		return request;
	}

	/**
	 * Reply layout: a status line, a handle line, a tiles line, error lines up to <EOM>, then one
	 * optional reply line. Any read failure, including end of stream before <EOM>, empties status,
	 * so processReply treats it as a failure.
	 */
	private void readReply(InputStream stream, StringBuffer status,
			StringBuffer dbhandle, StringBuffer tiles, StringBuffer errors,
			StringBuffer reply) {
		try {
			LineReader reader = newReader(stream);
			status.append(reader.readLine());
			dbhandle.append(reader.readLine());
			tiles.append(reader.readLine());
			StringBuffer target = errors;
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					throw new IOException("Invalid reply from database open");
				}
				if (line.equals("<EOM>")) {
					break;
				}
				target.append(line);
			}
			String lastReply = reader.readLine();
			if (lastReply != null) {
				reply.append(lastReply);
			}
		} catch (IOException iex) {
			status.setLength(0);
			logger.error("Failed to open database", iex);
		}
	}

	/**
	 * Parses outside lock, then updates the shared fields under it. An open reply sets handle,
	 * lastUsed, the tile lines and state and wakes connect; a reopen reply only refreshes handle
	 * and lastUsed.
	 */
	private void processReply(InputStream stream, boolean reopen) {
		StringBuffer status = new StringBuffer();
		StringBuffer dbhandle = new StringBuffer();
		StringBuffer tiles = new StringBuffer();
		StringBuffer reply = new StringBuffer();
		readReply(stream, status, dbhandle, tiles, errorText, reply);
		lastReply = reply.toString();
		synchronized (lock) {
			if (!reopen) {
				handle = dbhandle.toString();
				lastUsed = System.currentTimeMillis();
				String stat = status.toString();
				// Any status other than OK or AccessDenied, including the empty one from a read
				// error, yields state 2.
				if (stat.equals("OK")) {
					String[] lines = StringSplitter.split(tiles.toString(), '|');
					for (int i = 0; i < lines.length; i++) {
						String line = lines[i];
						if (line.length() > 0) {
							resultLines.addElement(line);
						}
					}
					state = 1;
				} else if (stat.equals("AccessDenied")) {
					state = 3;
				} else {
					state = 2;
				}
				lock.notifyAll();
			} else {
				handle = dbhandle.toString();
				lastUsed = System.currentTimeMillis();
			}
		}
	}

	private static LineReader newReader(InputStream stream) {
		try {
			// ISO-8859-1 maps each byte to one char; the default-charset reader is used only if
			// that charset is reported unsupported.
			return new LineReader(new InputStreamReader(stream, "ISO-8859-1"));
		} catch (UnsupportedEncodingException xc) {
		}
		return new LineReader(new InputStreamReader(stream));
	}

	protected final void onClose() {
		released = true;
		// Only threaded connections send open requests, so only they have a server session to
		// close.
		if (threaded) {
			executor.execute(new CloseTask(this));
		}
	}

	public final String getHandle() {
		synchronized (lock) {
			return handle;
		}
	}

	/**
	 * Acts only in threaded mode with a handle. If more than 60000 ms have passed since the last
	 * reply, it clears the handle and queues a reconnect with the old one, so a reply 61 s ago
	 * triggers it and one 59 s ago does not. While the handle is null, the helper's enqueue holds
	 * new tasks back, and the argument is not read.
	 */
	public final void releaseIfIdle(boolean ignored) {
		synchronized (lock) {
			if (threaded) {
				if (handle != null) {
					long mod = System.currentTimeMillis() - lastUsed;
					long limit = 60000L;
					if (mod > limit) {
						String currentHandle = handle;
						handle = null;
						executor
								.execute(new ReconnectTask(this, currentHandle));
					}
					return;
				}
				return;
			}
		}
	}

	/**
	 * Close failures are logged, not thrown, so callers can use this in finally blocks.
	 */
	public static void closeStream(StreamSource2 con) {
		try {
			con.stream.close();
		} catch (IOException iex) {
			logger.error("Failed to close connection.", iex);
		}
	}

	static void sendOpen(TileLoaderConnectionRemote conn1) {
		Url url = conn1.serverUrl;
		// A secure connection on an http URL is rewritten to https by dropping the first 7
		// characters, the length of the scheme and its separator.
		if (conn1.secure && url.protocol.equals("http")) {
			String path = conn1.serverUrl.toString().substring(7);
			url = Url.fromUrl("https://" + path);
		}
		Url openUrl = url.resolve("DatabaseOpen");
		String query = "db=" + conn1.prefix + "&appid=" + conn1.appId + "&key="
				+ WebMapUtils.urlEncode(conn1.geodataPath);
		try {
			ResourceOpener request = newRequest(openUrl, query);
			request.followRedirects = false;
			StreamSource2 con = request.open();
			try {
				InputStream stream = con.acquireStream();
				conn1.processReply(stream, false);
			} finally {
				closeStream(con);
			}
		} catch (IOException iox) {
			// A failed request replaces the error text with the exception message, sets state 2
			// and wakes connect, which then throws.
			String msg = iox.getMessage();
			synchronized (conn1.lock) {
				conn1.errorText.setLength(0);
				conn1.errorText.append(msg);
				conn1.state = 2;
				conn1.lock.notifyAll();
			}
		}
	}

	static void sendClose(TileLoaderConnectionRemote conn) {
		// The reply stream is closed unread, and failures are only logged.
		String query = "handle=" + conn.handle;
		try {
			StreamSource2 con = conn.createRequest("DatabaseClose", query)
					.open();
			con.stream.close();
		} catch (IOException iox) {
			logger.error("Failed to close database.", iox);
		}
	}

	/**
	 * Sends the same request as sendOpen plus the old handle. On success, onDataChanged makes the
	 * helper submit the tasks that were queued while the handle was null.
	 */
	static void sendReopen(TileLoaderConnectionRemote conn, String currentHandle) {
		String query = "db=" + conn.prefix + "&appid=" + conn.appId
				+ "&key=" + WebMapUtils.urlEncode(conn.geodataPath)
				+ "&oldhandle=" + currentHandle;
		try {
			Url url = conn.serverUrl;
			if (conn.secure && url.protocol.equals("http")) {
				url = Url.fromUrl("https://" + conn.serverUrl.toString().substring(7));
			}
			ResourceOpener request = newRequest(url.resolve("DatabaseOpen"), query);
			request.followRedirects = false;
			StreamSource2 con = request.open();
			try {
				InputStream stream = con.acquireStream();
				conn.processReply(stream, true);
				conn.listener.onDataChanged();
			} finally {
				closeStream(con);
			}
		} catch (IOException iex) {
			iex.getMessage();
			logger.error("Failed to reconnect!");
			synchronized (conn.lock) {
				// Puts the old handle back if no new one arrived, so queued and later requests
				// have one to use.
				if (conn.handle == null) {
					conn.handle = currentHandle;
				}
			}
			// lastUsed was not updated, so releaseIfIdle still finds the connection idle, clears
			// the handle again and queues another reconnect. With null credentials or after close,
			// the old handle is simply kept.
			if (conn.credentials != null && !conn.released && !conn.released) {
				conn.releaseIfIdle(false);
			}
		}
	}
}
