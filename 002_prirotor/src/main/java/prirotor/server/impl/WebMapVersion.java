/*
 * Exposes the build version as one shared constant created at class load.
 */
package prirotor.server.impl;

public final class WebMapVersion
{
	public static final ServerUtils VERSION = new ServerUtils(2, 4, 10, "9853dcc");
}
