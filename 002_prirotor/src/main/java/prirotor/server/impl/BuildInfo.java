/*
 * Holds this build's version numbers as one static value.
 */
package prirotor.server.impl;

public final class BuildInfo {
    public static final ServerUtils version =
            new ServerUtils(6, 17, 0, "9853dcc");
}
