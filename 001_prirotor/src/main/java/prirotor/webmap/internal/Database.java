package prirotor.webmap.internal;

import java.util.Random;
import java.util.Vector;

import prirotor.RaveException;

/**
 * A geodata database of the map server, opened through its "/geodata/" url, that hands its tile
 * loader and page cache to the GeoDatasets opened from it (DatasetOpener). The applet's
 * counterpart of the server's prirotor.GeoDatabase.
 */
public final class Database {

	/**
	 * One random id per class load, shared by every connection this applet opens.
	 */
	private static final int seed = new Random().nextInt();

	/** The open datasets of this database. */
	final Vector datasets = new Vector();
	final TileLoader source;
	final ClusterCache config = new ClusterCache();
	final EmptyHolder encoding;
	private final String key;

	private Database(String path, String key, MapMarker listener, EmptyHolder cache, boolean synchronous, ServiceHandle service) throws RaveException {
		TypeRegistry.ensureInitialized();
		this.key = key;
		// A null cache gives this database its own new EmptyHolder, which the loader then shares.
		this.encoding = cache == null ? new EmptyHolder() : cache;
		// service must not be null, because its workers are read here.
		this.source = new RemoteTileLoader(path, key, seed, listener, this.encoding, synchronous, service.workers);
	}

	/**
	 * @param path the database url, which contains "/geodata/"
	 * @param key the database name as the server knows it, or null
	 */
	public static Database create(String path, String key, MapMarker listener, EmptyHolder cache, boolean synchronous, ServiceHandle service) throws RaveException {
		return new Database(path, key, listener, cache, synchronous, service);
	}

	public final String getKey() {
		return key;
	}

	/**
	 * Closes the datasets, drops their cached clusters and stops the loader.
	 */
	public final void close() {
		// Each dataset is flagged closed before its clusters are evicted. The list is emptied only
		// after the loop, so the loop's indexes stay valid.
		for (int i = 0; i < datasets.size(); i++) {
			GeoDataset ds = (GeoDataset) datasets.elementAt(i);
			ds.closed = true;
			config.evictDatabase(ds);
		}
		datasets.removeAllElements();
		// The loader stops last, after every dataset is closed.
		source.shutdown();
	}

	/**
	 * Every version getter reports -1, and the build reports "-1".
	 */
	public static int getMajorVersion() {
		return -1;
	}

	public static int getMinorVersion() {
		return -1;
	}

	public static int getRevision() {
		return -1;
	}

	public static String getBuild() {
		return "-1";
	}
}
