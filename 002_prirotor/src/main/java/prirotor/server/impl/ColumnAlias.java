/*
 * Serializes a column entry as a two-key JSON object built by plain string concatenation, so
 * json-simple can embed it as ready-made text.
 */
package prirotor.server.impl;

import org.json.simple.JSONAware;

/**
 * Helper class for serializing a column name/alias pair.
 */
public final class ColumnAlias implements JSONAware {
	public String columnName;
	public String columnAlias;
	public String columnTitle;

	/**
	 * The columnAlias key is filled from columnTitle; toString yields the same text.
	 */
	@Override
	public final String toJSONString() {
		return "{\"columnName\":\"" + this.columnName + "\",\"columnAlias\":\"" + this.columnTitle + "\"}";
	}

	@Override
	public final String toString() {
		return "{\"columnName\":\"" + this.columnName + "\",\"columnAlias\":\"" + this.columnTitle + "\"}";
	}
}
