/*
 * Holds one shared ServerUtils constant built from three numbers and a string.
 */
package prirotor.server.impl;

public final class VersionInfo3 {
   public static final ServerUtils VERSION = new ServerUtils(2, 4, 4, "9853dcc");
}
