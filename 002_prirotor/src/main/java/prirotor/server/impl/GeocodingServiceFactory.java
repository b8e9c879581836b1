/*
 * Reads a geocoding service configuration node once, validating the provider and keeping its URL,
 * credentials and batch size, then creates one connector per dataset descriptor for that provider.
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;

public final class GeocodingServiceFactory extends NamedResource {

    private final String provider;
    private final String baseUrl;
    private final String scheme;
    private final String clientId;
    private final String secret;
    private final int batchSize;
    private final AccessPolicy crsRegistry;

    public GeocodingServiceFactory(ConfigNode node, String name, AccessPolicy crsRegistry) throws ConfigException2 {
        super(name);

        // Matching is case-insensitive because the value is lower-cased. It defaults to
        // GeoAnalyticsRelay, and any value other than geoanalytics, esri or geoanalyticsrelay
        // stops construction.
        provider = node.getValue("provider", "GeoAnalyticsRelay").toLowerCase();

        if(!provider.equals("geoanalytics") && !provider.equals("esri") && !provider.equals("geoanalyticsrelay")) {
            throw new ConfigException2("Invalid provider for Geocoding service specified: " + provider);
        }

        // moduleUrl takes precedence over url; a single trailing slash is removed, so a value
        // ending in /api/ is kept ending in /api.
        baseUrl = (node.hasValue("moduleUrl") ? node.getValue("moduleUrl") : node.getValue("url", "")).replaceAll("/$", "");
        scheme = node.getValue("scheme", "default");
        clientId = node.getValue("clientId", "");
        secret = node.getValue("secret", "");
        batchSize = node.getValue("batchSize", -1);
        this.crsRegistry = crsRegistry;
    }

    /**
     * The relay connector uses none of the stored settings. Because the constructor rejects other
     * providers, the final branch is reached only for esri.
     */
    public final GeoCodeConnector createConnector(DatasetDescriptor descriptor) {
        if (provider.equals("geoanalyticsrelay")) {
            return new GeocodeRelayConnector(descriptor);
        }else if (provider.equals("geoanalytics")) {
            return new GeoCodeServiceConnector(baseUrl, scheme, descriptor);
        }
        else
            return new EsriGeocodeConnector(baseUrl, clientId, secret, batchSize, descriptor, crsRegistry);
    }
}
