package prirotor.server.impl;

/*
 * Holder for the server version, loaded on first use.
 */
public final class ServerVersion {
  /**
   * Created when this class is first initialized, which the first call to getVersion() triggers.
   */
  static final ServerUtils VERSION = new ServerUtils(4, 23, 0, "9853dcc");
}
