package prirotor.server.impl;

import com.mivalor.geoanalytics.geometry.Crs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * A connector to a GeoCode service.
 */
public final class GeoCodeServiceConnector extends GeoCodeConnector {
    private final String serviceUrl;
    private final String scheme;
    private final DatasetDescriptor context;
    private boolean wordBased = false;
    private String[] filters;

    private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.geocoding.GeoCodeQlikConnector");

    /**
     * Constructs a new connector.
     *
     * @param serviceUrl The service's URL.
     * @param scheme     The scheme to use for the request.
     * @param context    Information about the caller.
     */
    public GeoCodeServiceConnector(String serviceUrl, String scheme, DatasetDescriptor context) {
        this.serviceUrl = serviceUrl;
        this.scheme = scheme;
        this.context = context;
    }

    /**
     * Sends a request to the configured service.
     *
     * @param xml An XML string.
     * @return The result XML.
     * @throws OperationException If the service can't be contacted or its reply can't be parsed.
     * @see #postXml(String)
     */
    private XmlConfig sendRequest(String xml) throws OperationException {
        try {
            HttpURLConnection connection = postXml(xml);

            // Reading the response code completes the request. Any status other than 200 becomes
            // an OperationException, whose text includes the server's message when one is given.
            int res = connection.getResponseCode();
            if (res != 200) {
                String msg = connection.getResponseMessage();
                if (msg == null) {
                    throw new OperationException("The GeoCode server responded with error: " + res + ".");
                } else {
                    throw new OperationException("The GeoCode server responded with error: " + res + ", " + msg);
                }
            }

            InputStream inStream = connection.getInputStream();
            // The reply body is parsed as XML. Parse failures are reported separately from
            // connection failures.
            return new XmlConfig(inStream, null);
        } catch (IOException ex) {
            // Any I/O failure, including one while sending the body, is reported as an unreachable
            // service.
            throw new OperationException("Could not contact GeoCode service.", ex);
        } catch (XmlParseException ex) {
            throw new OperationException("Could not parse result from GeoCode service.", ex);
        }
    }

    /**
     * Posts an XML request to the GeoCode server.
     *
     * @param xml The XML request.
     * @return The connection with which the XML was sent.
     * @throws IOException If an error occurs while sending the request.
     */
    private HttpURLConnection postXml(String xml) throws IOException {
        URL url = new URL(serviceUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Output must be enabled before getOutputStream is called, or the body cannot be written.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");            // POST request
        connection.setRequestProperty("Content-Type", "application/xhtml+xml");
        // Caller details are forwarded as headers only when present.
        if (context.url != null) {
            connection.setRequestProperty("X-Forwarded-For", context.url);
        }
        if (context.suffix != null) {
            connection.setRequestProperty("Referer", context.suffix);
        }

        OutputStream stream = connection.getOutputStream();
        // The body is encoded as UTF-8 to match the encoding declared in the XML prolog. Closing
        // the writer also closes the request stream.
        try (OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8
        )) {
            writer.write(xml);
            writer.flush();
        }

        // The request is sent but not yet read. The caller reads the status and the body from this
        // connection.
        return connection;
    }

    /**
     * Prepares the address string for a batch of geocodes.
     *
     * @param numValues The number of values in each parameter array.
     * @param address   A free-text address to geocode.
     * @param address1  A first part of the address to geocode.
     * @param address2  A second part of the address to geocode.
     * @param address3  A third part of the address to geocode.
     * @param areaName  A component area name of the address to geocode.
     * @param zipCode   The ZIP or postal code of the address to geocode.
     * @param city      The city name of the address to geocode.
     * @param extra     Not used by this connector.
     */
    @Override
    public final void geocodeIndexed(int numValues,
                                     String[] address, String[] address1, String[] address2, String[] address3, String[] areaName,
                                     String[] zipCode, String[] city, String extra) {
        // Word-based mode applies only when the caller supplies nothing but the free-text address
        // and, optionally, address1. Any structured field switches to typed items.
        wordBased = address != null && address2 == null && address3 == null && areaName == null && zipCode == null && city == null;

        // This replaces any filters from an earlier call. Each of the numValues slots is always
        // set, possibly to "".
        filters = new String[numValues];
        for (int i = 0; i < numValues; ++i) {
            String filter = "";

            if (wordBased) {
                // In word-based mode the parts are joined with commas and carry no type suffix.
                // For example, "12 Main St" and "Springfield" become "12 Main St,Springfield".
                if (address[i] != null && containsAlphanumeric(address[i])) {
                    filter = address[i].trim();
                }

                if (address1 != null && containsAlphanumeric(address1[i])) {
                    filter = (filter.isEmpty() ? address1[i].trim() : filter + "," + address1[i].trim());
                }
            } else {
                // The free-text part carries no type suffix. Every following part is appended with
                // a comma and tagged with the item type code the server should match it against.
                filter = appendValue(filter, address, i, null);
                filter = appendValue(filter, address1, i, "|1111");
                filter = appendValue(filter, address2, i, "|1112");
                // address3 is tagged with several type codes at once, so it can match any of them.
                filter = appendValue(filter, address3, i, "|3136|1119|1120|7379");
                filter = appendValue(filter, areaName, i, "|3136");

                // Postal code and city are joined into a single item when both are given.
                if (zipCode != null && city != null && !zipCode[i].trim().isEmpty() && !city[i].trim().isEmpty()) {
                    if (!filter.isEmpty()) {
                        filter += ',';
                    }

                    filter += zipCode[i].trim() + ' ' + city[i].trim() + "|4110";
                } else {
                    filter = appendValue(filter, zipCode, i, "|4110");
                    filter = appendValue(filter, city, i, "|4110");
                }
            }

            // The filters built here are kept for the following geocodeNearby call, which sends
            // one request per non-empty filter.
            filters[i] = filter;
        }
    }

    /**
     * Appends a single value to an address string.
     *
     * @param value A single value.
     * @param array The array to take the value from.
     * @param index The index in the array at which to take the value.
     * @param item  A suffix appended after the value, or null for none.
     * @return The filtered address.
     */
    private static String appendValue(String value, String[] array, int index, String item) {
        // A value is skipped when its array is absent or the element holds no alphanumeric
        // character. In that case the input is returned unchanged.
        if (array != null && containsAlphanumeric(array[index])) {
            // The comma separates items and is added only when something precedes this one. For
            // example, "Main St|1111" plus "B|1112" gives "Main St|1111,B|1112".
            if (!value.isEmpty()) {
                value += ',';
            }

            value += array[index].trim();

            if(item != null)
                value += item;
        }

        return value;
    }

    /**
     * Reads the component fields of a location element.
     *
     * @param location      The location element to read.
     * @param itemCodes     An output array that will receive the unique code values.
     * @param itemNames     An output array that will receive the component names.
     * @param itemCodeNames An output array that will receive the component code names.
     * @param altCodes      An output array that will receive the auxiliary code values.
     * @param categories    An output array that will receive the category values.
     * @param values        An output array that will receive the extra information items.
     * @throws ConfigException2 If the location element could not be parsed.
     */
    private static void readItemFields(
            ConfigNode location,
            ArrayList<String> itemCodes,
            ArrayList<String> itemNames,
            ArrayList<String> itemCodeNames,
            ArrayList<String> altCodes,
            ArrayList<String> categories,
            ArrayList<String> values
    ) throws ConfigException2 {
        ConfigNode itemList = location.getSubNode("items");
        String itemCode = "";
        String itemName = "";
        String altCode = "";
        String codeName = "";
        String category = "";
        String value = "";

        if (itemList != null) {
            // Later items of the same type overwrite earlier ones. The exception is
            // 1119/1120/7379, where the first wins. A 3136 "codename" item always overrides them.
            for (ConfigNode item : itemList.getSubNodes("item")) {
                String type = item.getValue("type", "");
                String subtype = item.getValue("subtype", "");
                String name = item.getValue("name", "");

                if (!name.isEmpty()) {
                    switch (type) {
                        case "1111":
                            if ("code".equals(subtype)) {
                                itemCode = name;
                            }
                            break;
                        case "1112":
                            if ("code".equals(subtype)) {
                                altCode = name;
                            }
                            break;
                        case "1119":
                        case "1120":
                        case "7379":
                            if (codeName.isEmpty()) codeName = name;
                            break;
                        case "3136":
                            if ("codename".equals(subtype)) {
                                codeName = name;
                            } else {
                                itemName = name;
                            }
                            break;
                        case "4110":
                            // Only a 4110 item with an empty subtype gives the category. A missing
                            // subtype reads as "" through the default.
                            if (subtype != null && subtype.isEmpty()) category = name;
                            break;
                        case "10000":
                            value = name;
                            break;
                    }
                }
            }
        }

        // One value is always added per list, "" when the location has no items, so every output
        // list grows in step with the caller's other lists.
        itemCodes.add(itemCode);
        itemNames.add(itemName);
        itemCodeNames.add(codeName);
        altCodes.add(altCode);
        categories.add(category);
        values.add(value);
    }

    /**
     * Queries the geocoder for addresses.
     *
     * @param locationIds     The location IDs of the addresses to find values for.
     * @param similarityLimit The minimum similarity required for a result.
     * @param extraInfo       Extra information about the geocoding operation.
     * @param similarity      An output array that will receive similarity values for each address.
     * @param addresses       An output array that will receive free text address strings for each address.
     * @param points          An output array that will receive geographical points for each address.
     * @param locationIds1    An output array that will receive the corresponding locationIds.
     * @param codes           An output array that will receive the unique code values.
     * @param names           An output array that will receive the component names.
     * @param codeNames       An output array that will receive the component code names.
     * @param altCodes        An output array that will receive the auxiliary code values.
     * @param categories      An output array that will receive the category values.
     * @param values          An output array that will receive the extra information items.
     * @throws OperationException If the operation fails.
     */
    @Override
    public final void geocodeNearby(
            String[] locationIds,
            double similarityLimit,
            String extraInfo,
            ArrayList<Double> similarity,
            ArrayList<String> addresses,
            ArrayList<Point> points,
            ArrayList<String> locationIds1,
            ArrayList<String> codes,
            ArrayList<String> names,
            ArrayList<String> codeNames
            ,
            ArrayList<String> altCodes,
            ArrayList<String> categories,
            ArrayList<String> values
    ) throws OperationException {
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
                .append("<requestset scheme=\"").append(scheme).append("\" key=\"").append(context.sourceName).append(wordBased ? "\" wordBased=\"true" : "").append("\" replyExtent=\"L\">\n");
        // Iterates over the filters from the last geocodeIndexed call. locationIds must have at
        // least that many entries.
        for (int i = 0; i < filters.length; ++i) {
            // Slots with no filter, an empty ID, or the ID "-" are left out of the request
            // entirely. They therefore produce no result rows.
            if (!filters[i].isEmpty() && !locationIds[i].isEmpty() && !"-".equals(locationIds[i])) {
                // Both the address and the ID are placed inside double-quoted attributes, so they
                // are escaped as XML 1.0 text.
                String address = StringEscapeUtils.escapeXml10(filters[i]);
                String locationId = StringEscapeUtils.escapeXml10(locationIds[i]);
                request.append("<request address=\"").append(address).append("\" locationId=\"")
                        .append(locationId).append("\"/>\n");
            }
        }
        request.append("</requestset>");

        XmlConfig result = sendRequest(request.toString());
        collectMatches(result, similarityLimit, similarity, addresses, points, locationIds1, codes, names, codeNames, altCodes, categories,
                values);
    }

    /**
     * Parses a result and fills the given arrays.
     *
     * @param result          The result from the geocoding service.
     * @param similarityLimit The minimum similarity required for a result.
     * @param similarity      An output array that will receive similarity values for each address.
     * @param addresses       An output array that will receive free text address strings for each address.
     * @param points          An output array that will receive geographical points for each address.
     * @param locationIds     An output array that will receive the corresponding locationIds.
     * @param codes           An output array that will receive the unique code values.
     * @param names           An output array that will receive the component names.
     * @param codeNames       An output array that will receive the component code names.
     * @param altCodes        An output array that will receive the auxiliary code values.
     * @param categories      An output array that will receive the category values.
     * @param values          An output array that will receive the extra information items.
     * @throws OperationException If the operation fails.
     */
    private void collectMatches(
            XmlConfig result,
            double similarityLimit,
            ArrayList<Double> similarity,
            ArrayList<String> addresses,
            ArrayList<Point> points,
            List<String> locationIds,
            ArrayList<String> codes,
            ArrayList<String> names,
            ArrayList<String> codeNames,
            ArrayList<String> altCodes,
            ArrayList<String> categories,
            ArrayList<String> values
    ) throws OperationException {
        try {
            for (ConfigNode location : result.getSubNodes("location")) {
                // A non-numeric similarity throws NumberFormatException, which is not caught here.
                double sim = Double.parseDouble(location.getValue("similarity"));

                // A similarity equal to the limit is kept. Because the test is negated, a NaN
                // similarity is kept as well.
                if (!(sim < similarityLimit)) {
                    String address = location.getValue("address");
                    addresses.add(address);
                    similarity.add(sim);
                    readItemFields(location, codes, names, codeNames, altCodes, categories, values);
                    points.add(toPoint(location.getValue("x"), location.getValue("y")));
                    // Each accepted location appends once to every output list, which keeps them
                    // parallel.
                    locationIds.add(location.getValue("locationId"));
                }
            }
        } catch (ConfigException2 ex) {
            logger.error("Could not parse result from GeoCode service.", ex);
            throw new OperationException("Could not parse result from GeoCode service.", ex);
        }
    }

    /**
     * Converts a string pair to a point.
     *
     * @param xText The X coordinate (longitude).
     * @param yText The Y coordinate (latitude).
     * @return A point.
     */
    private static Point toPoint(String xText, String yText) {
        // Coordinates are parsed as plain decimal numbers. x is the longitude and y the latitude.
        Double x = Double.parseDouble(xText);
        Double y = Double.parseDouble(yText);

        return GeometryFactoryHolder.geometryFactory.createPoint(new Coordinate(x, y));
    }

    /**
     * Queries the geocoder for distances between points and addresses.
     *
     * @param locationIds      The location IDs of the points.
     * @param points           An array of points that are transformed to the WGS84 coordinate system.
     * @param savedLocationIds Not used by this connector.
     * @param matchedIds       An output array that will receive matching IDs.
     * @param addresses        An output array that will receive free text address strings for each address.
     * @param matchedPoints    An output array that will receive geographical points for each address.
     * @param codes            An output array that will receive the unique code values.
     * @param names            An output array that will receive the component names.
     * @param codeNames        An output array that will receive the component code names.
     * @param altCodes         An output array that will receive the auxiliary code values.
     * @param categories       An output array that will receive the category values.
     * @param values           An output array that will receive the extra information items.
     * @param distances        An output array that will receive distances between points and matching addresses.
     * @throws OperationException If the operation fails.
     */
    @Override
    public final void geocodeBatch(
            String[] locationIds,
            List<Point> points,
            String savedLocationIds,
            ArrayList<String> matchedIds,
            ArrayList<String> addresses,
            ArrayList<Point> matchedPoints,
            ArrayList<String> codes,
            ArrayList<String> names,
            ArrayList<String> codeNames,
            ArrayList<String> altCodes,
            ArrayList<String> categories,
            ArrayList<String> values,
            ArrayList<Double> distances
    ) throws OperationException {
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
                .append("<requestset scheme=\"").append(scheme).append("\" key=\"").append(context.sourceName).append("\" replyExtent=\"L\">\n");
        // One request is sent per point. locationIds must have at least points.size() entries.
        for (int i = 0; i < points.size(); ++i) {
            Point pnt = points.get(i);
            String locId = StringEscapeUtils.escapeXml10(locationIds[i]);

            double x = pnt.getCoordinate().x;
            double y = pnt.getCoordinate().y;
            // The coordinates are written with Double.toString, so very small or large values
            // appear in exponent form, e.g. 1.0E-4.
            request.append("<request x=\"").append(x).append("\" y=\"").append(y).append("\" locationId=\"")
                   .append(locId).append("\"/>\n");
        }
        request.append("</requestset>");

        XmlConfig result = sendRequest(request.toString());
        collectDistances(result, locationIds, points, matchedIds, addresses, matchedPoints, codes, names, codeNames, altCodes, categories, values, distances);
    }

    /**
     * Parses a result and fills the given arrays.
     *
     * @param result           The result from the geocoding service.
     * @param locationIds      The location IDs of the points.
     * @param points           An array of points that are transformed to the WGS84 coordinate system.
     * @param matchedIds       An output array that will receive matching IDs.
     * @param addresses        An output array that will receive free text address strings for each address.
     * @param matchedPoints    An output array that will receive geographical points for each address.
     * @param codes            An output array that will receive the unique code values.
     * @param names            An output array that will receive the component names.
     * @param codeNames        An output array that will receive the component code names.
     * @param altCodes         An output array that will receive the auxiliary code values.
     * @param categories       An output array that will receive the category values.
     * @param values           An output array that will receive the extra information items.
     * @param distances        An output array that will receive distances between points and matching addresses.
     * @throws OperationException If the operation fails.
     */
    private void collectDistances(
            XmlConfig result,
            String[] locationIds,
            List<Point> points,
            ArrayList<String> matchedIds,
            ArrayList<String> addresses,
            ArrayList<Point> matchedPoints,
            ArrayList<String> codes,
            ArrayList<String> names,
            ArrayList<String> codeNames,
            ArrayList<String> altCodes,
            ArrayList<String> categories,
            ArrayList<String> values,
            ArrayList<Double> distances
    ) throws OperationException {
        try {
            ConfigNode[] locations = result.getSubNodes("location");

            int idx = 0;
            // The search starts at the first requested ID. Several consecutive locations with the
            // same ID all attach to it until a different ID appears.
            String currLocId = locationIds[0];

            for (ConfigNode location : locations) {
                // Relies on the reply listing locations in the same order as the requested
                // location IDs. The index only moves forward, and it stops at the last ID, so a
                // location whose ID matches no later entry is attributed to the last point.
                while (!currLocId.equals(location.getValue("locationId", "")) && idx < locationIds.length - 1) {
                    ++idx;
                    currLocId = locationIds[idx];
                }

                // The point at the matched index is the origin, so points and locationIds must be
                // parallel and equally ordered.
                Point point = points.get(idx);
                Point address = toPoint(location.getValue("x"), location.getValue("y"));
                // The distance is in meters between the requested point and the returned address
                // point, with both read as WGS84 x/y.
                double distance = Crs.WGS84.distanceMeters(point.getX(), point.getY(), address.getX(), address.getY());

                // Each accepted location adds exactly one entry to every output list, which keeps
                // them index-aligned.
                matchedIds.add(currLocId);
                addresses.add(location.getValue("address"));
                readItemFields(location, codes, names, codeNames, altCodes, categories, values);
                matchedPoints.add(address);
                distances.add(distance);

                // The outputs for this location are complete at this point.
                currLocId = locationIds[idx];    // Stays on the matched ID, so the next location with the same ID attaches to it too
            }
        } catch (ConfigException2 ex) {
            logger.error("Could not parse result from GeoCode service.", ex);
            throw new OperationException("Could not parse result from GeoCode service.", ex);
        }
    }
}
