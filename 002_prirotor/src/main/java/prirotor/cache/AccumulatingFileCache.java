/*
 * Keeps each cache entry as one file under rootPath on a file system looked up by name. Every
 * operation maps the id to a path through resolvePath, so store, retrieve, exists and the delete
 * methods agree on where an entry lives. The priority passed to store is ignored. I/O failures are
 * logged and turned into null, 0 or a no-op, except in delete, which rethrows them as
 * RuntimeException.
 */
package prirotor.cache;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import prirotor.server.impl.FileSystem;
import prirotor.server.impl.FileSystemRegistry;

/**
 * Stores cache objects in the file system.
 * The file name is composed of the {@link FileSystem#toSafeName} string with directory separators inserted.
 */
public final class AccumulatingFileCache extends Cache {
	private static final Logger log = Logger.get("prirotor.cache.AccumulatingFileCache");
	private final FileSystem fileStore;
	private final String rootPath;


	public AccumulatingFileCache(String fileSystemName, String rootPath) {
		fileStore = FileSystemRegistry.getRoot(fileSystemName);
		this.rootPath = rootPath;
	}

	public final void store(String id, byte priority, byte[] data) {
		String cacheFileName = resolvePath(id);
		OutputStream os;
		try {
			os = fileStore.openWrite(cacheFileName);
			try {
				os.write(data);
			} finally {
				os.close();
			}
		} catch (IOException ex) {
			log.error("failed to store " + id, ex);
		}
	}

	public final void clearCache() {
		try {
			fileStore.delete2(rootPath);
		} catch (IOException e) {
			log.error("failed to clear cache", e);
		}
	}

	public final void delete(String id) {
		try {
			String fileName = resolvePath(id);
			if (fileStore.isDirectory2(fileName)) {
				fileStore.delete2(fileName + '/');
			} else {
				fileStore.remove(fileName);
			}
		} catch (IOException ex) {
			throw new RuntimeException("failed to delete cached file, " + ex.getMessage());
		}
	}

	public final void deleteWithPrefix(String id) {
		String fileNamePattern = resolvePath(id);
		// The path is split at its last '/': "c/ab/cd" gives directory "c/ab/" and pattern "cd*".
		// With no '/', the index is -1, so the directory is empty and the whole path becomes the
		// pattern.
		int dirIndex = fileNamePattern.lastIndexOf('/');
		String dirName = fileNamePattern.substring(0, dirIndex + 1);
		String namePattern = fileNamePattern.substring(dirIndex + 1) + "*";
		try {
			Vector entries = new Vector();
			Vector directories = new Vector();
			if (!fileStore.exists2(dirName)) {
				return;
			}
			fileStore.list2(dirName, namePattern, true, entries, directories);
			fileStore.removeEntries(dirName, directories);
			fileStore.deleteEntries(dirName, entries);
		} catch (IOException ex) {
			log.error("failed to delete from cache " + id, ex);
		}
	}

	public final boolean exists(String id) {
		String cacheFileName = resolvePath(id);
		return fileStore.exists2(cacheFileName);
	}

	public final int getSize() {
		try {
			return (int) fileStore.getTreeSize(rootPath);
		} catch (IOException e) {
			log.error("failed to check file size", e);
			return 0;
		}
	}

	public final byte[] retrieve(String id) {
		try {
			String fileName = resolvePath(id);
			if (!fileStore.exists2(fileName)) {
				return null;
			}
			int len;
			// The tree size serves as the file length. A zero-length file yields an empty array
			// rather than null, so callers can tell it from a missing entry.
			if ((len = (int) fileStore.getTreeSize(fileName)) == 0) {
				return new byte[0];
			}
			byte[] data = new byte[len];
			InputStream is = fileStore.openRead(fileName);
			try {
				int pos = 0;
				// read may return fewer bytes than asked, so this loops until len bytes are in. A
				// stream that ends early raises an IOException, which the catch logs before
				// returning null.
				do {
					int read;
					if ((read = is.read(data, pos, len - pos)) == -1) {
						throw new IOException("unexpected end of stream");
					}
					pos += read;
				} while (pos != len);
			} finally {
				is.close();
			}
			return data;
		} catch (IOException ex) {
			log.error("failed to retrieve " + id, ex);
			return null;
		}
	}

	private String resolvePath(String cacheId) {
		String safeName = FileSystem.toSafeName(cacheId);
		// Each '_' becomes a directory separator, so "ab_cd" becomes "ab/cd". rootPath is
		// prepended as is, so any separator between them has to be part of rootPath.
		safeName = safeName.replace('_', '/');
		return rootPath + safeName;
	}


}
