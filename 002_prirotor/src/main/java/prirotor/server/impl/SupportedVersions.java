/*
 * Public list of the version strings 1.0 to 1.3, oldest first.
 */
package prirotor.server.impl;

public final class SupportedVersions {

    public static final String[] supportedVersions = {
        "1.0",
        "1.1",
        "1.2",
        "1.3"
    };
}
