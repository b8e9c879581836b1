/*
 * Base cache in which every method is a no-op or returns an empty default (0, null or false), so a
 * subclass overrides only the operations it supports.
 */
package prirotor.cache;

import java.io.IOException;

public class Cache {

	/**
	 * Priorities run from 0 (highest) to 4 (none); 2 has no named constant.
	 */
	public static final byte PRIORITY_HIGHEST = 0;
	public static final byte PRIORITY_HIGH = 1;
	public static final byte PRIORITY_LOW = 3;
	public static final byte PRIORITY_NONE = 4;

	public Cache() {
	}

	public int getSize() {
		return 0;
	}

	public void store(String id, byte priority, byte[] data) throws IOException {
	}

	public byte[] retrieve(String id) {
		return null;
	}

	public boolean exists(String id) {
		return false;
	}

	public void delete(String id) {

	}

	public void setMaxSize(int maxSizeInMB) {

	}

	public int getMaxSize() {
		return 0;
	}

	public void deleteWithPrefix(String prefix) {

	}

	public void clearCache() {

	}

	public void touch(String id, int priority) {

	}

	public void close() {
	}

	public void initialize() throws Exception {
	}

}
