package prirotor.cache;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.server.impl.FileSystem;
import prirotor.server.impl.FileSystemRegistry;
import prirotor.server.impl.RlibReader;
import prirotor.server.impl.Strings;

/**
 * This is a Cache that can read data from existing rlib files.
 * The retrieve is supported as follows:
 * <ul>
 * <li>If the given key verifies a format used to extract data from an rlib then the data is extracted from the rlib. </li>
 * <li> If the data can not be read from an rlib, and a fall-back cache is available the
 * fall-back method will be used.</li>
 * <li> If the fall-back cache is null then the retrieve method will return null.</li>
 *</ul>
 * store, deleteWithPrefix and clearCache are passed on to the fall-back cache, if any.
 */
public class RlibCache extends Cache {
	private static final Logger log = Logger.get("prirotor.cache.RlibCache");


	static final class RlibEntry {
		private String group;
		private String name;
		final int offset;
		final int length;

		public RlibEntry(String group, String name, int offset, int length) {
			this.group = group;
			this.name = name;
			this.offset = offset;
			this.length = length;
		}

		/**
		 * Example: group "g", name "n", offset 5 gives rootPath + "g/n/5.rlib"; the offset picks
		 * the file as well as the read position.
		 */
		public final String toPath(String rootPath) {
			return rootPath + group + '/' + name + '/' + offset + ".rlib";
		}
	}

	/**
	 * Separator between the four parts of an rlib key; tileId replaces it in names with '-'.
	 */
	private static char separator = '_';

	private final FileSystem fileStore;
	private final String rlibRoot;
	private final Cache fallback;


	public RlibCache(String fileSystemName, String rlibRoot, Cache fallback) {
		fileStore = FileSystemRegistry.getRoot(fileSystemName);
		this.rlibRoot = rlibRoot;
		this.fallback = fallback;
	}

	public byte[] retrieve(String id) {
		RlibEntry entry;

		byte[] data;
		// Ids that are not rlib keys, or rlib reads that fail, fall through to the fall-back
		// cache.
		if ((entry = parseKey(id)) != null) {
			if ((data = readRlib(entry)) != null) {
				return data;
			}
		}
		return fallback == null ? null : fallback.retrieve(id);
	}

	/**
	 * A key must have exactly four '_'-separated parts, the last two integers, e.g.
	 * "grp_db_12_340"; anything else gives null and is not an rlib key.
	 */
	private static RlibEntry parseKey(String id) {
		String[] tokens = Strings.split(id, separator);
		if (tokens.length != 4) {
			return null;
		}
		try {
			String group = tokens[0];
			String name = tokens[1];
			int offset = Integer.parseInt(tokens[2]);
			int length = Integer.parseInt(tokens[3]);
			return new RlibEntry(group, name, offset, length);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public boolean exists(String key) {
		RlibEntry entry = parseKey(key);
		// An rlib key counts as present when its rlib file exists, without checking that the tile
		// can be read.
		if (entry != null && fileStore.exists2(entry.toPath(rlibRoot))) {
			return true;
		}
		return fallback == null ? false : fallback.exists(key);
	}

	/**
	 * Read a tile object from an rlib file
	 *
	 * @param entry an RlibEntry instance that defines the tile location
	 * @return the data of the tile or null if an exception occurred
	 */
	private byte[] readRlib(RlibEntry entry) {
		String path = entry.toPath(rlibRoot);
		if (!fileStore.exists2(path)) {
			log.warning("rlib file " + path + " does not exist");
			return null;
		}
		try {
			InputStream is;
			byte[] data = RlibReader.readTile(is = fileStore.openRead(path), entry.offset, entry.length);
			// The stream is closed only when readTile returns normally; it stays open if readTile
			// throws.
			is.close();
			return data;
		} catch (IOException e) {
			log.error("failed to read rlib file", e);
			return null;
		}
	}

	/**
	 * With no fall-back cache, stored data is dropped without notice.
	 */
	public void store(String id, byte priority, byte[] data) throws IOException {
		if (fallback == null) {
			return;
		}
		fallback.store(id, priority, data);
	}


	/**
	 * Creates a cache identifier.
	 * @param groupName group name
	 * @param externalDbName db name
	 * @param docId the offset part of the identifier
	 * @param fileId the length part of the identifier
	 * @return a cache identifier which is the concatenation of all arguments with  _ in between. However, the _ characters in the input strings are replaced with -
	 */
	public String tileId(String groupName, String externalDbName, int docId, int fileId ) {
		// Example: ("a_b", "db", 3, 7) gives "a-b_db_3_7", which parseKey splits back into four
		// parts.
		return groupName.replace(separator, '-') + separator + externalDbName.replace(separator, '-') + separator + docId + separator + fileId;
	}

	public void deleteWithPrefix(String prefix) {
		if (fallback == null) {
			return;
		}
		fallback.deleteWithPrefix(prefix);
	}

	public void clearCache() {
		if (fallback == null) {
			return;
		}
		fallback.clearCache();
	}

}
