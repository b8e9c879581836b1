/*
 * Represents the id.rlib file under a root location as a ByteSource for BitReader2. acquire takes
 * an entry out of the shared openFiles table, keyed by the resolved URL, or else creates a new
 * unopened one; open must be called before read. evictStale closes and removes table entries older
 * than 300000 ms whenever a sweep is due.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

import prirotor.RaveException;

public final class RlibFileCache implements ByteSource {

	public Url root;
	public final int id;
	public RandomAccessFile file;
	private final long lastUsed = System.currentTimeMillis();

	public static final Hashtable openFiles = new Hashtable();
	private static final long CACHE_EVICT_TIME = 300000;
	private static long nextSweep = System.currentTimeMillis();

	public static final RlibFileCache acquire(final Url root, final int id)
			throws Exception {
		// Uses the library file for the requested id.
		Url fileUrl = root.resolve(Integer.toString(id));
		// Removing rather than reading takes the entry out of the shared table, so two callers
		// never get the same instance from it.
		RlibFileCache result = (RlibFileCache) openFiles.remove(fileUrl);
		if (result == null) {
			result = new RlibFileCache(root, id);
		}
		return result;
	}

	public static void evictStale() {
		long now = System.currentTimeMillis();
		if (nextSweep + CACHE_EVICT_TIME < now) {
			nextSweep = now;
			for (Enumeration e = openFiles.elements(); e.hasMoreElements();) {
				RlibFileCache oc = ((RlibFileCache) e.nextElement());
				if (oc.lastUsed + CACHE_EVICT_TIME < now) {
					Url u = oc.root.resolve(Integer.toString(oc.id));
					oc = (RlibFileCache) openFiles.remove(u);
					if (oc != null) {
						oc.close();
					}
				} else {
					// Pulling nextSweep back to the oldest kept entry's timestamp makes the next
					// sweep due once that entry has passed the age limit.
					nextSweep = Math.min(nextSweep, oc.lastUsed);
				}
			}
		}
	}

	private RlibFileCache(final Url root, final int id) {
		this.root = root;
		this.id = id;
		this.file = null;
	}

	@Override
	public void read(final BitReader2 reader, final int blockSize)
			throws RaveException {
		final byte[] buffer = new byte[blockSize + 4];
		try {
			file.readFully(buffer, 0, blockSize);
		} catch (IOException ioe) {
			throw new RaveException("Error reading file.");
		}
		reader.feed(buffer, 0, blockSize);
	}

	public void open() throws FileNotFoundException {
		if (file != null) {
			close();
		}
		// For example, id 7 opens 7.rlib in the directory given by root's path.
		File f = new File(new File(root.getPath()), id + ".rlib");
		try {
			file = new RandomAccessFile(f, "r");
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				throw (FileNotFoundException) e;
			}
			throw new FileNotFoundException(e.getMessage());
		}
	}

	public void close() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException ignore) {
				//No-op
			}
		}
		file = null;
	}
}
