/*
 * Checked exception for an invalid configuration, carrying only a message.
 */
package prirotor.webmap.internal;

public final class ConfigException
extends Exception {

    public ConfigException(String msg) {
		super(msg);
	}
}
