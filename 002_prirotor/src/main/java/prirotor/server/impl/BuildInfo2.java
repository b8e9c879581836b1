package prirotor.server.impl;

/**
 * Contains server information.
 */
public final class BuildInfo2 {

  /**
   * The current version implemented by this module.
   */
  public static final ServerUtils VERSION = new ServerUtils(2, 5, 9, "9853dcc");
}
