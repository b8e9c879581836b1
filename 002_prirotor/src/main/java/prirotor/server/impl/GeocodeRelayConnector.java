/*
 * Geocoding connector that sends each request to an HTTP relay as query text followed by an inline
 * escaped data table, then reads a sectioned CSV reply into lists supplied by the caller. Forward
 * geocoding needs setSourceInData first: it stores the data set with its index column moved to
 * position 0 and builds the field-mapping conditions that geocodeNearby later puts into an
 * AddressPointLookup query. Reverse geocoding in geocodeBatch sends an id/point table to
 * PointToAddressLookup. Both paths share readResponseSections and then parse the geometry and
 * distance columns into points and numbers; geocodeIndexed is not supported.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.CsvReader;
import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Point;

public final class GeocodeRelayConnector extends GeoCodeConnector {
    /** The relay's execute address; the system property prirotor.geocodeRelay replaces it. */
    private static final String relayUrl = System.getProperty("prirotor.geocodeRelay",
            "https://geo-relay.example/prirotor/geoanalytics/api/execute");

    /**
     * Supplies sourceName and table, which are appended as given to the key and version URL
     * parameters of every relay request.
     */
    private final DatasetDescriptor descriptor;
    /**
     * Set by setSourceInData with the index column first; its column names and rows form the
     * inline table of forward queries.
     */
    private DataSet dataSet;
    /**
     * Comma-separated key='value' pairs built by setSourceInData; empty when every field name
     * passed in is null or empty.
     */
    private String conditions;

    public GeocodeRelayConnector(DatasetDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public final boolean supportsSourceInData() {
        return true;
    }

    @Override
    public final void setSourceInData(DataSet table, String freeformNameFieldName, String countryField, String stateField, String cityField, String postcodeField, String streetField, String streetNumberField, String idColumn) throws ServerException {
        this.dataSet = moveKeyFieldFirst(table);

        // Only non-empty field names produce conditions, e.g. free-form field addr and city field
        // town give searchTextField='addr',cityField='town'.
        StringBuilder sb = new StringBuilder();
        appendCondition("searchTextField", freeformNameFieldName, sb);
        appendCondition("country", countryField, sb);
        appendCondition("stateField", stateField, sb);
        appendCondition("cityField", cityField, sb);
        appendCondition("postalCodeField", postcodeField, sb);
        appendCondition("streetField", streetField, sb);
        appendCondition("houseNumberField", streetNumberField, sb);
        appendCondition("service", idColumn, sb);
        this.conditions = sb.toString();
    }

    /**
     * Returns the table itself when the index column is already first; otherwise builds a new
     * DataSet with the index column at 0, the columns before it shifted right by one and those
     * after it kept in place. For columns a,b,k,c with index 2: slot 0 gets k, slots 1 and 2 get a
     * and b, slot 3 keeps c. The column arrays are shared with the original table, not copied.
     */
    private static DataSet moveKeyFieldFirst(DataSet table) throws ServerException {
        if (table.indexColumn == 0)
            return table;

        int idx = table.indexColumn;
        String[] newNames = new String[table.columns.length];
        Object[] newColumns = new Object[table.columns.length];
        DataSet.FieldType[] fields = new DataSet.FieldType[newNames.length];
        newNames[0] = table.columnNames[idx];
        newColumns[0] = table.columns[idx];
        fields[0] = table.getColumnType(idx);

        for (int i = 1; i < newNames.length; i++) {
            if (i <= idx) {
                newNames[i] = table.columnNames[i - 1];
                newColumns[i] = table.columns[i - 1];
                fields[i] = table.getColumnType(i - 1);
            } else if (i > idx) {
                newNames[i] = table.columnNames[i];
                newColumns[i] = table.columns[i];
                fields[i] = table.getColumnType(i);
            }
        }

        try {
            // A DataSetException from the constructor becomes a ServerException carrying only its
            // message.
            return new DataSet(table.name, newNames, fields, table.getIndexColumnName(), newColumns);
        } catch (DataSetException e) {
            throw new ServerException("Failed table conversion in geocoding. " + e.getMessage());
        }
    }

    /**
     * Skips null or empty values entirely. A comma is added whenever the builder already holds
     * text, so after tableName='ds' the table fields become ,tableFields='...'. CsvReader's
     * encoded characters in the value are swapped for its decoded ones via StringUtils.replaceEach
     * before quoting.
     */
    private static void appendCondition(String key, String value, StringBuilder sb) {
        if (value == null || value.isEmpty())
            return;
        if (sb.length() > 0)
            sb.append(',');
        sb.append(key);
        sb.append("='");
        String encoded = StringUtils.replaceEach(value, CsvReader.encodedChars, CsvReader.decodedChars);
        sb.append(encoded);
        sb.append("'");
    }

    @Override
    public final void geocodeNearby(
            String[] ids,
            double threshold,
            String language,
            ArrayList<Double> scores,
            ArrayList<String> confidences,
            ArrayList<Point> points,
            ArrayList<String> id2,
            ArrayList<String> zip,
            ArrayList<String> country,
            ArrayList<String> street,
            ArrayList<String> houseNumber,
            ArrayList<String> city,
            ArrayList<String> nearestCity
            ) throws OperationException {

        try {
            // Open server call
            URLConnection connection = this.openAddressQuery(threshold, language, null);

            // The relay's columns are taken in a fixed order: id, confidence, geometry text,
            // postal code, house number, street, country, city, nearest city, distance. Geometry
            // and distance go to local lists first because they need parsing.
            try(InputStream is = connection.getInputStream()) {
                ArrayList<String> geometries = new ArrayList<>();
                ArrayList<String> distances = new ArrayList<>();
                readResponseSections(is, new ArrayList[] {
                    id2,
                    confidences,
                    geometries,
                    zip,
                    houseNumber,
                    street,
                    country,
                    city,
                    nearestCity,
                    distances
                });

                // Parsing runs after every row has been read, so a malformed point or number
                // raises OperationException when the other output lists are already filled.
                parsePoints(geometries, points);
                parseDoubles(distances, scores);
            }

        } catch(IOException ioe) {
            // Transport failures keep the IOException as cause, while a ServerException raised
            // while reading the reply keeps only its message.
            throw new OperationException("Could not communicate with server for geocoding", ioe);
        } catch (ServerException e) {
            throw new OperationException("Failed relaying geocoding query to server: " + e.getMessage());
        }
    }

    /**
     * Builds the query, writes it and the data table as UTF-8 into the request body, and returns
     * the connection only on HTTP 200. The urlConnection argument is overwritten before use. With
     * threshold 0.8, language en and fields a,b the text reads
     * AddressPointLookup(<conditions>,matchThreshold='0.8',language='en',dataset='ds') DATASOURCE
     * ds INLINE geometryType='NONE', tableName='ds',tableFields='a,b' { followed by the rows and a
     * closing brace; a null language drops that pair.
     */
    private URLConnection openAddressQuery(double threshold, String language, URLConnection urlConnection) throws IOException, OperationException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM AddressPointLookup(");
        query.append(conditions);
        appendCondition("matchThreshold", String.valueOf(threshold), query);
        appendCondition("language", language, query);
        appendCondition("dataset", "ds", query);
        query.append(") DATASOURCE ds INLINE geometryType='NONE', tableName='ds'");
        String[] columnNames = this.dataSet.columnNames;
        String names = String.join(",", Arrays.asList(columnNames));
        appendCondition("tableFields", names, query);
        query.append(" {");

        // Prepare server call
        URL relayAddress = new URL(relayUrl + "?key=" + this.descriptor.sourceName + "&version=" + this.descriptor.table);
        urlConnection = relayAddress.openConnection();
        // Enables a request body; on an HttpURLConnection, writing to it turns the request into a
        // POST.
        urlConnection.setDoOutput(true);

        try(OutputStream os = urlConnection.getOutputStream()) {
            PrintStream ps;
            ps = new PrintStream(os, false, "UTF-8");
            ps.print(query.toString());

            // Rows follow the opening brace and are escaped with the same CsvReader character
            // tables used for condition values.
            DataSetWriter2.writeDataWithEscapes(this.dataSet, ps, "1.0", false, CsvReader.encodedChars, CsvReader.decodedChars);

            // The closing brace on its own line ends the inline data source.
            ps.print("\n}");
            ps.flush();
            ps.close();
        }

        // The cast holds for http and https relay addresses; getResponseCode sends the buffered
        // body and reads the status.
        HttpURLConnection http = (HttpURLConnection)urlConnection;

        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String replyMessage;

            // Only the first line of the error body is put into the exception message.
            try(InputStream is = http.getErrorStream()) {
                try(BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    replyMessage = r.readLine();
                }
            }

            throw new OperationException("Geocoding server replied with error: " + replyMessage);
        }

        return urlConnection;
    }

    /**
     * Converts each string with Double.parseDouble and appends in order; the first unparsable
     * string aborts with OperationException naming it, and values already appended stay in the
     * result.
     */
    private static void parseDoubles(ArrayList<String> strings, ArrayList<Double> result) throws OperationException {
        for (String s : strings) {
            try {
                result.add(Double.parseDouble(s));
            } catch (NumberFormatException e) {
                throw new OperationException("Invalid number returned from geocode relay server: " + s);
            }
        }
    }

    /**
     * Each string is parsed as GeoJSON into a Point built by the shared packed two-dimensional
     * geometry factory; any exception becomes an OperationException that quotes the offending
     * text.
     */
    private static void parsePoints(ArrayList<String> ids, ArrayList<Point> points) throws OperationException {
        for (String id : ids) {
            try {
                Point point = GeoJsonParser.toPoint(GeoJsonParser.parseString(id), GeometryFactoryHolder.geometryFactory);
                points.add(point);
            } catch (Exception e) {
                throw new OperationException("Invalid point returned from geocode relay server: " + id);
            }
        }
    }

    @Override
    public final void geocodeBatch(
    		String[] requestIds,
            List<Point> locations,
            String language,
            ArrayList<String> addresses,
            ArrayList<String> zip,
            ArrayList<Point> points,
            ArrayList<String> country,
            ArrayList<String> street,
            ArrayList<String> streetnumber,
            ArrayList<String> city,
            ArrayList<String> state,
            ArrayList<String> stateCode,
            ArrayList<Double> radii) throws OperationException {

        try {
            URLConnection connection = this.openReverseQuery(requestIds, locations, language, null);

            ArrayList<String> geometries = new ArrayList<>();
            ArrayList<String> distances = new ArrayList<>();
            // Reverse lookup columns arrive in the order address, postal code, geometry, country,
            // city, street number, street, state, state code, distance; distances become radii.
            ArrayList<String>[] resultLists = new ArrayList[] {addresses, zip, geometries, country, city, streetnumber, street, state, stateCode, distances};

            try (InputStream is = connection.getInputStream()) {
                readResponseSections(is, resultLists);
            }

            // Unlike geocodeNearby, points and radii are parsed after the response stream has been
            // closed.
            parsePoints(geometries, points);
            parseDoubles(distances, radii);
        } catch(IOException ioe) {
            throw new OperationException("Could not communicate with server for geocoding", ioe);
        } catch (ServerException e) {
            throw new OperationException("Failed relaying geocoding query to server: " + e.getMessage());
        }
    }

    /**
     * Sends PointToAddressLookup with only language and dataset conditions, then an inline
     * two-column table of request id and point. As in openAddressQuery, the passed connection is
     * replaced and a non-200 reply throws.
     */
    private URLConnection openReverseQuery(String[] requestIds, List<Point> locations, String language, URLConnection urlConnection) throws IOException, OperationException {
        StringBuilder sb2 = new StringBuilder();
        // sb2 starts empty, so the first pair has no leading comma: language='de',dataset='ds', or
        // just dataset='ds' when language is null.
        appendCondition("language", language, sb2);
        appendCondition("dataset", "ds", sb2);

        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM PointToAddressLookup(");
        query.append(sb2.toString());
        query.append(") DATASOURCE ds INLINE tableName='ds',tableFields='id,point',geometryType='POINT'");
        query.append(" {");

        URL relayAddress = new URL(relayUrl + "?key=" + this.descriptor.sourceName + "&version=" + this.descriptor.table);
        urlConnection = relayAddress.openConnection();
        urlConnection.setDoOutput(true);

        try(OutputStream os = urlConnection.getOutputStream()) {
            PrintStream ps;
            ps = new PrintStream(os, false, "UTF-8");
            ps.print(query.toString());
            // The row count is requestIds.length, so locations must hold at least as many points
            // as there are ids, in the same order.
            DataSetWriter2.writeTableWithEscaping(
                    new String[] {"id", "point"},
                    new DataSet.FieldType[] {DataSet.FieldType.STRING, DataSet.FieldType.POINT},
                    new Object[] {requestIds, locations.toArray(new Point[locations.size()])},
                    requestIds.length,
                    ps,
                    "1.0",
                    false,
                    CsvReader.encodedChars,
                    CsvReader.decodedChars);
            ps.print("\n}");
            ps.flush();
            ps.close();
        }

        HttpURLConnection http = (HttpURLConnection)urlConnection;

        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String replyMessage;

            try(InputStream is = http.getErrorStream()) {
                try(BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    replyMessage = r.readLine();
                }
            }

            throw new OperationException("Geocoding server replied with error: " + replyMessage);
        }

        return urlConnection;
    }

    /**
     * The reply is three CSV sections read one after another from the same reader. The second
     * field of the first row gives the row count of the next section. In that section, the second
     * field of its first row gives the number of result rows. Those rows then go straight into the
     * caller's lists by column position. For example, 3 in the first row reads three header rows,
     * and 25 there reads 25 results.
     */
    private static void readResponseSections(InputStream is, ArrayList<String>[] resultLists) throws IOException, ServerException {
        try(BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            CsvReader2 header = new CsvReader2();
            header.readRows(r, 1);
            int category = Integer.parseInt(header.columns[1].get(0));

            // Each section gets a new CsvReader2 over the same BufferedReader, so reading resumes
            // where the previous section stopped.
            header = new CsvReader2();
            header.readRows(r, category);
            category = Integer.parseInt(header.columns[1].get(0)); // number of results

            CsvReader2 response = new CsvReader2();
            // The caller's lists become this reader's columns, so the array order decides which
            // reply column lands in which output list.
            response.columns = resultLists;
            response.readRows(r, category);
        }
    }

    @Override
    public final void geocodeIndexed(
            int indexColumn,
            String[] addressData,
            String[] zipData,
            String[] countryData,
            String[] streetData,
            String[] streetNumberData,
            String[] cityData,
            String[] stateData,
            String language) {

        // Indexed geocoding has no relay path; callers get an unchecked NotImplementedException.
        throw new NotImplementedException("Internal: method setIdData not supported in GeoCodeRelayConnector");
    }
}
