package prirotor.server.impl;

/** Holds the server version. */
public final class Version {
	/**
	 * Version 1.1.0 with build identifier "9853dcc".
	 */
	public static final ServerUtils VERSION = new ServerUtils(1, 1, 0, "9853dcc");
}
