package prirotor.server.impl;

/**
 * Holds versioning info for this server application.
 */
public final class VersionInfo2
{

    /**
     * Versioning information for this server product.
     */
    public static final ServerUtils VERSION = new ServerUtils(  1, 21, 0, "9853dcc" );
}
