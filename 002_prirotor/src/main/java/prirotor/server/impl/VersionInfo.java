package prirotor.server.impl;

/**
 * Version information for prirotor vector server
 */
public final class VersionInfo {
	
	/**
	 * Shared version record, created once when the class loads.
	 */
	public final static ServerUtils version = new ServerUtils(2, 3, 4, "9853dcc");
}
