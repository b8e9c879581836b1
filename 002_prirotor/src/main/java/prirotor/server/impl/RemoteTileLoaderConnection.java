/*
 * Connects to a remote database server through requests run on a thread pool. open takes the path
 * after /geodata/ as the table and calls connect, which sends DatabaseOpen in the background and
 * waits on lock until parseReply or the error handler moves state off 0. Later, refreshIfStale
 * reopens with the old handle once a minute has passed since the last accepted reply, and onClose
 * sends DatabaseClose. The handle, state, lastUsed and error text are shared between caller and
 * worker threads under lock.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import prirotor.RaveAccessDeniedException;
import prirotor.RaveException;
import prirotor.misc.EventReceiver;

public final class RemoteTileLoaderConnection extends TileLoaderConnection {
    private static final Logger log = Logger.get("prirotor.internal.TileLoaderConnectionRemote");

    /**
     * Session handle from the open reply. It is null before the first reply and while a refresh is
     * in flight, and that null also stops a second refresh from starting.
     */
    private String handle = null;
    public final String layerName;
    public final String cacheKey;
    /**
     * Holds the negation of the local argument given to open. When false, connect marks the
     * connection open without a request, and onClose and refreshIfStale send nothing.
     */
    public final boolean cacheable;

    private final Vector tables = new Vector();
    /**
     * Filled with the detail lines of the open reply, or with an I/O error message; getRootPath
     * returns it and failure messages quote it.
     */
    private final StringBuffer errorMessage = new StringBuffer();
    private String message;
    /**
     * 0 while the first open is pending, 1 open, 2 failed, 3 access denied; connect waits for it
     * to leave 0.
     */
    private int state = 0;
    private final Url baseUrl;
    private final int appId;
    private final ThreadPool threadPool;
    private final Listener listener;
    private boolean closedFlag = false;
    /**
     * Time of the last OK open reply, in milliseconds; refreshIfStale compares it with now, and
     * nothing else renews it.
     */
    private long lastUsed = 0L;

    /**
     * Monitor guarding handle, state, lastUsed and tables, also used with wait and notifyAll to
     * hand the open result to connect.
     */
    private Object lock = new Object();
    private final EventReceiver eventReceiver;
    private final boolean secure;

    public static RemoteTileLoaderConnection open(String url, String layerName, EventReceiver eventReceiver, int appId, ThreadPool threads, boolean local, Listener listener) throws RaveException {
        ServerUtils.requireNonNull((Object) url, "path");
        String token = "/geodata/";
        // indexOf gives -1 when the token is missing, so index becomes 8, less than the token
        // length 9, and the URL is rejected; for .../geodata/roads the path is roads.
        int index = url.indexOf(token);
        index += token.length();
        if (index < token.length()) {
            throw new IllegalArgumentException("Illegal url " + url + " (must contain " + token + ")");
        } else {
            String path = url.substring(index);
            RemoteTileLoaderConnection connection = new RemoteTileLoaderConnection(url, path, layerName, eventReceiver, appId, threads, local, listener);
            connection.connect();
            return connection;
        }
    }

    private RemoteTileLoaderConnection(String url, String path, String layerName, EventReceiver eventReceiver, int appId, ThreadPool threadPool, boolean cacheable, Listener listener) {
        super(url, path);
        ServerUtils.requireNonNull(threadPool, "threads");
        ServerUtils.requireNonNull(listener, "listener");
        // A null or empty name becomes a space so charAt(0) always has a character. The M form
        // carries a second part after |, and a part starting with C supplies the cache key, so
        // MSroads|Cabc gives spec Sroads and key abc.
        String str = layerName == null || layerName.length() == 0 ? " " : layerName;
        String cacheKey = null;
        char ch = str.charAt(0);
        if (ch == 'M') {
            String[] parts = Strings.split(str.substring(1), '|');
            str = parts[0] == null || parts[0].length() == 0 ? " " : parts[0];
            if (parts.length > 1) {
                ch = parts[1].charAt(0);
                if (ch == 'C') {
                    cacheKey = parts[1].substring(1);
                }
            }
        }

        this.baseUrl = Url.parse(url.substring(0, url.indexOf("geodata/")) + "PriroTorServer2_0");
        // The first character of the spec is a flag, with S meaning secure, and the rest is the
        // layer name, so Sroads gives a secure layer named roads.
        this.secure = str.charAt(0) == 'S';
        this.layerName = str.substring(1);
        this.cacheKey = cacheKey;
        this.eventReceiver = eventReceiver;
        this.appId = appId;
        this.cacheable = !cacheable;
        this.threadPool = threadPool;
        this.listener = listener;
    }

    @Override
    public final String getRootPath() {
        return this.errorMessage.toString();
    }

    @Override
    public final String getVersion() {
        return this.message;
    }

    @Override
    public final boolean isAvailable() {
        return this.cacheable;
    }

    @Override
    public final int getSize() {
        return this.tables.size();
    }

    @Override
    public final String getEntry(int index) {
        if (index >= 0 && index < this.tables.size()) {
            return (String) this.tables.elementAt(index);
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /** The DatabaseOpen address; a secure database on a plain http base is opened over https. */
    private Url databaseOpenUrl() {
        final Url base = this.secure && this.baseUrl.scheme.equals("http")
                ? Url.parsePath("https://" + this.baseUrl.toString().substring(7)) : this.baseUrl;
        return base.resolve("DatabaseOpen");
    }

    private void connect() throws RaveException {
        synchronized (this.lock) {
            // Earlier tables and version are cleared before a new open so that a reply's entries
            // are not added to stale ones.
            this.tables.setSize(0);
            this.message = "";
            if (this.cacheable) {
                this.threadPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        RemoteTileLoaderConnection connection = RemoteTileLoaderConnection.this;
                        Url url1 = connection.databaseOpenUrl();
                        String key = "db=" + connection.getTable() + "&appid=" + connection.appId + "&key=" + ServerUtils.urlEncode(connection.layerName);

                        try {
                            ContentSource.Builder src = RemoteTileLoaderConnection.buildRequest(url1, key);
                            src.cacheable = false;
                            ContentSource stream = src.build();

                            try {
                                // parseReply with reconnect false sets state and calls notifyAll,
                                // which wakes the wait below; the finally block closes the reply
                                // stream either way.
                                connection.parseReply(stream.getStream(), false);
                            } finally {
                                RemoteTileLoaderConnection.closeConnection(stream);
                            }
                        } catch (IOException exception) {
                            String msg = exception.getMessage();
                            // An I/O failure records its message and sets state 2 under the same
                            // lock, so connect wakes up and throws a RaveException.
                            synchronized (connection.lock) {
                                connection.errorMessage.setLength(0);
                                connection.errorMessage.append(msg);
                                connection.state = 2;
                                connection.lock.notifyAll();
                            }
                        }

                    }
                });

                try {
                    // wait releases lock so the worker can enter its synchronized blocks; the loop
                    // checks state again to cover wakeups that come before it changes.
                    while (this.state == 0) {
                        this.lock.wait();
                    }
                } catch (InterruptedException ignore) {
                }

                if (this.state == 3) {
                    throw new RaveAccessDeniedException("Failed to open " + this.getDatabase() + ": " + this.errorMessage);
                } else if (this.state == 2) {
                    throw new RaveException("Failed to open " + this.getDatabase() + ": " + this.errorMessage);
                }
            } else {
                // With no request to make, the connection counts as open at once and tables stays
                // empty.
                this.state = 1;
            }

        }
    }

    /**
     * Builds a request for any server command under the base URL; unlike databaseOpenUrl, it does
     * not apply the secure flag.
     */
    public final ContentSource.Builder createRequest(String command, String key) {
        Url url = this.resolve(command);
        return buildRequest(url, key);
    }

    private Url resolve(String command) {
        return this.baseUrl.resolve(command);
    }

    private static ContentSource.Builder buildRequest(Url url, String query) {
        ContentSource.Builder builder = ContentSource.builder(url);
        builder.userAgent = query;
        return builder.withUserAgent(HttpMethod.API_VERSION);
    }

    /**
     * Expects status, handle and a |-separated table list on the first three lines, then detail
     * lines up to <EOM>, then an optional version line. A reply without <EOM>, or any I/O error,
     * clears status, which parseReply treats as a failure.
     */
    private void readOpenReply(InputStream stream, StringBuffer status, StringBuffer handle, StringBuffer tableList, StringBuffer details, StringBuffer version) {
        try {
            LineReader reader = newReader(stream);
            status.append(reader.readLine());
            handle.append(reader.readLine());
            tableList.append(reader.readLine());

            String line;
            while ((line = reader.readLine()) != null && !line.equals("<EOM>")) {
                details.append(line);
            }

            if (line == null) {
                throw new IOException("Invalid reply from database open");
            }

            line = reader.readLine();
            if (line != null) {
                version.append(line);
            }
        } catch (IOException e) {
            status.setLength(0);
            log.error("Failed to open database", e);
        }

    }

    /**
     * The reply is read outside lock and only its outcome is applied under it; the version text is
     * stored on first opens and on reconnects alike.
     */
    private void parseReply(InputStream stream, boolean reconnect) {
        StringBuffer status = new StringBuffer();
        StringBuffer handle = new StringBuffer();
        StringBuffer tableList = new StringBuffer();
        StringBuffer version = new StringBuffer();
        this.readOpenReply(stream, status, handle, tableList, this.errorMessage, version);
        this.message = version.toString();
        synchronized (this.lock) {
            // A first open sets the state and wakes connect(); a reconnect only renews the handle
            // and its timestamp when the reply is OK.
            if (!reconnect) {
                this.handle = handle.toString();
                this.lastUsed = System.currentTimeMillis();
                String result = status.toString();
                // Status OK fills tables from the list, skipping empty names. AccessDenied gives
                // 3, and anything else, including the empty status left by a read error, gives 2.
                if (result.equals("OK")) {
                    String[] names = Strings.split(tableList.toString(), '|');

                    for (int i = 0; i < names.length; ++i) {
                        String name;
                        if ((name = names[i]).length() > 0) {
                            this.tables.addElement(name);
                        }
                    }

                    this.state = 1;
                } else if (result.equals("AccessDenied")) {
                    this.state = 3;
                } else {
                    this.state = 2;
                }

                this.lock.notifyAll();
            } else if (status.toString().equals("OK")) {
                this.handle = handle.toString();
                this.lastUsed = System.currentTimeMillis();
            }

        }
    }

    /**
     * ISO-8859-1 maps every byte to one char; if that charset were missing, the platform default
     * would be used instead.
     */
    private static LineReader newReader(InputStream stream) {
        try {
            return new LineReader(new InputStreamReader(stream, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            return new LineReader(new InputStreamReader(stream));
        }
    }

    @Override
    protected final void onClose() {
        // Setting closedFlag stops the reconnect retry below from scheduling further attempts.
        this.closedFlag = true;
        if (this.cacheable) {
            this.threadPool.execute(new Runnable() {
                @Override
                public final void run() {
                    RemoteTileLoaderConnection connection = RemoteTileLoaderConnection.this;
                    String query = "handle=" + connection.handle;

                    try {
                        ContentSource source = connection.createRequest("DatabaseClose", query).build();
                        source.stream.close();
                    } catch (IOException e) {
                        log.error("Failed to close database.", e);
                    }

                }
            });
        }

    }

    public final String getHandle() {
        synchronized (this.lock) {
            return this.handle;
        }
    }

    /**
     * A refresh starts only when cacheable is true, a handle is held, and more than 60000 ms have
     * passed since lastUsed: with lastUsed at 10000, a call at 70001 refreshes and one at 70000
     * does not. The handle is cleared under lock before the request is scheduled, so concurrent
     * callers skip.
     */
    public final void refreshIfStale(boolean force) {
        synchronized (this.lock) {
            if (this.cacheable) {
                if (this.handle != null) {
                    if (System.currentTimeMillis() - this.lastUsed > 60000L) {
                        final String oldHandle = this.handle;
                        this.handle = null;
                        this.threadPool.execute(new Runnable() {
                            @Override
                            public final void run() {
                                RemoteTileLoaderConnection connection = RemoteTileLoaderConnection.this;
                                String query = "db=" + connection.getTable() + "&appid=" + connection.appId + "&key=" + ServerUtils.urlEncode(connection.layerName) + "&oldhandle=" + oldHandle;

                                try {
                                    ContentSource.Builder request = RemoteTileLoaderConnection.buildRequest(connection.databaseOpenUrl(), query);
                                    request.cacheable = false;
                                    ContentSource source = request.build();

                                    try {
                                        InputStream stream = source.getStream();
                                        connection.parseReply(stream, true);
                                        // On a reconnect, parseReply sets a handle only for an OK
                                        // reply, so a non-null handle here means the reopen
                                        // succeeded and the listener is told.
                                        if (connection.getHandle() != null) {
                                            connection.listener.onLoaded();
                                        } else {
                                            // A refused reopen puts the old handle back, as a
                                            // failed one does, so refreshIfStale tries again.
                                            synchronized (connection.lock) {
                                                if (connection.handle == null)
                                                    connection.handle = oldHandle;
                                            }
                                        }
                                    } finally {
                                        RemoteTileLoaderConnection.closeConnection(source);
                                    }
                                } catch (IOException e) {
                                    String msg = e.getMessage();
                                    RemoteTileLoaderConnection.log.error("Failed to reconnect!");
                                    // The old handle is put back, with or without an event
                                    // receiver, as refreshIfStale does nothing while the handle is
                                    // null; on failure it then retries via refreshIfStale unless
                                    // closed.
                                    synchronized (connection.lock) {
                                        if (connection.handle == null)
                                            connection.handle = oldHandle;
                                    }
                                    if (connection.eventReceiver != null && !connection.closedFlag) {
                                        connection.eventReceiver.error("reconnect error", null, null, msg);
                                        if (!connection.closedFlag) {
                                            // Because lastUsed was not renewed, the restored
                                            // handle is still stale, so this call schedules the
                                            // next attempt at once.
                                            connection.refreshIfStale(false);
                                        }
                                    }

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Closes the reply stream and logs an I/O failure instead of throwing it, so callers can use
     * it in finally blocks.
     */
    public static void closeConnection(ContentSource source) {
        try {
            source.stream.close();
        } catch (IOException e) {
            log.error("Failed to close connection.", e);
        }
    }

    /**
     * Notified on a worker thread after a refresh obtains a new handle.
     */
    public interface Listener {
        void onLoaded();
    }
}
