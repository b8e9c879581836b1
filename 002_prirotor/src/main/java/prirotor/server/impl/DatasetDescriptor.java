/*
 * Holds a dataset's source settings and derives a cache key from them.
 */
package prirotor.server.impl;

public final class DatasetDescriptor {
	public String sourceName;
	public String owner;
	public String suffix;
	public String url;
	public boolean enabled;
	public String table;
	public String cacheKey;

	public DatasetDescriptor(String sourceName, String owner, String suffix, String url, String table,
			boolean userEditable) {
		this.sourceName = sourceName;
		this.owner = owner;
		this.suffix = suffix;
		this.url = url;
		this.enabled = true;
		this.table = table;
		// The key hashes url + sourceName + table + suffix concatenated; any null part enters as
		// the text "null" through Java string concatenation.
		this.cacheKey = HashUtil.hash(url + sourceName + table + suffix);
	}
}
