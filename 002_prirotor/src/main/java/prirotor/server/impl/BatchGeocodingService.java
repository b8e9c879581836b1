/*
 * Abstract named resource for subclasses that geocode an array of address strings into a list of
 * results.
 */
package prirotor.server.impl;

import java.util.List;

public abstract class BatchGeocodingService extends NamedResource {
    public abstract List<GeocodeResult> geocode(String[] addresses) throws ServerException;

    public BatchGeocodingService(String name) {
        super(name);
    }
}
