/*
 * Holds a route module's base URL with one trailing slash removed, and its scheme, which defaults
 * to "default".
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;

public final class NamedField extends NamedResource {
	final String url;
	final String scheme;
	public NamedField(ConfigNode setup, String reference) throws ConfigException2 {
		super(reference);
		url = setup.getValue("moduleUrl").replaceAll("/$", "");
		scheme = setup.getValue("scheme", "default");
	}
}
