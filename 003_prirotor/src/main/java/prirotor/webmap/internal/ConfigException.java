package prirotor.webmap.internal;

/**
 * Error that is thrown on Config problems.
 *
 * @nowarn
 */
public final class ConfigException extends Exception {

	/**
	 * @nowarn
	 */
	public ConfigException(String s) {
		// Checked, so callers must handle load and parse failures.
		super(s);
	}
}
