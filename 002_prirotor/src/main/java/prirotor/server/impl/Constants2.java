/*
 * Holds one shared static version value built from three numbers and a string.
 */
package prirotor.server.impl;

public final class Constants2 {
    public static final ServerUtils version = new ServerUtils(1, 3, 5, "9853dcc");

}
