/*
 * Stand-in for GeoTools' org.geotools.util.logging.Logging (GeoTools is served by no registry):
 * only getLogger, which hands on to java.util.logging.
 */
package org.geotools.util.logging;

import java.util.logging.Logger;

public final class Logging {

    private Logging() {
    }

    /** The java.util.logging logger of the given name. */
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
