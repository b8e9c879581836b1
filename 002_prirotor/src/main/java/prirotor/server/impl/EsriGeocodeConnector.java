/*
 * Geocodes through a remote HTTP service in two ways: reverse lookup of points with one GET per
 * point, and forward geocoding of prepared address records posted in batches. geocodeIndexed must
 * run before geocodeNearby, because it fills recordJsons and sourceCountry, which geocodeNearby
 * slices into batches of batchSize. parseCandidates then maps each returned candidate back to its
 * input through ResultID, which equals the record's OBJECTID index. Both paths append to
 * caller-supplied parallel lists, one entry per accepted result, using one token per call. Usage
 * goes to the optional AccessPolicy: the size of original_addresses on success, or zero before a
 * parse failure is thrown.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.geometry.Crs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

public final class EsriGeocodeConnector extends GeoCodeConnector {
	/**
	 * Records per geocodeAddresses request; a constructor argument of zero or less becomes 200.
	 */
	private final int batchSize;
	private final String serviceUrl;
	private final String username;
	private final String password;
	private final DatasetDescriptor source;
	private final AccessPolicy usageTracker;
	/**
	 * Overwritten at the start of every geocode call and read while parsing results to translate
	 * country labels.
	 */
	private String langCode = null;
	/**
	 * Filled by geocodeIndexed, one JSON record per input row; the array index equals the record's
	 * OBJECTID.
	 */
	private String[] recordJsons;
	/**
	 * Set by geocodeIndexed; when non-null it is sent as a request parameter and per-record
	 * country values are left out.
	 */
	private String sourceCountry;
	private static final Logger log = LogManager.getLogger("com.mivalor.geoanalytics.geocoding.GeoCodeEsriConnector");

	public EsriGeocodeConnector(String serviceUrl, String username, String password, int batchSize,
			DatasetDescriptor source, AccessPolicy usageTracker) {
		// For example, a batchSize of 0 or -5 gives batches of 200.
		this.batchSize = batchSize <= 0 ? 200 : batchSize;

		// A null or empty URL falls back to the prirotor.esriGeocodeService system property, then
		// to a built-in default.
		this.serviceUrl = ((serviceUrl == null) || (serviceUrl.length() == 0)
				? System.getProperty("prirotor.esriGeocodeService", "https://geocode.example/geoanalytics/geocode/")
				: serviceUrl);
		this.username = username;
		this.password = password;
		this.usageTracker = usageTracker;
		this.source = source;
	}

	/**
	 * Reverse-geocodes keys[i] for each index i of addresses, so keys needs at least
	 * addresses.length entries; the address text is only copied into original_addresses for
	 * successful lookups.
	 */
	@Override
	public final void geocodeBatch(String[] addresses, List<Point> keys, String langCode,
			ArrayList<String> original_addresses, ArrayList<String> addresslabels, ArrayList<Point> result_points,
			ArrayList<String> countrynames, ArrayList<String> postalcodes, ArrayList<String> cities,
			ArrayList<String> regions, ArrayList<String> streets, ArrayList<String> housenumbers,
			ArrayList<Double> deviations) throws OperationException {
		this.langCode = langCode;
		// One token is fetched per call and reused for every request in the loop.
		String token = EsriTokenService.getToken(this.username, this.password);

		for (int argn = 0, n = addresses.length; argn < n; argn++) {
			Point keytxt = keys.get(argn);
			Object result = fetchReverseResult(getReverseCoordinatesRequest(keytxt, langCode, token));
			try {
				if (log.isTraceEnabled())
					log.trace(result);

				JSONObject data = (JSONObject) result;
				try {
					// A service error for one point skips it before anything is appended, so all
					// output lists stay the same length; original_addresses then records which
					// inputs survived.
					checkServiceError(data);
				} catch (OperationException e) {
					continue;
				}

				JSONObject location = (JSONObject) data.get("location");
				Number x = (Number) location.get("x");
				Number y = (Number) location.get("y");
				Point point = GeometryFactoryHolder.geometryFactory.createPoint(new Coordinate(x.doubleValue(), y.doubleValue()));
				result_points.add(point);

				JSONObject address = (JSONObject) data.get("address");
				String srcCountry = (String) address.get("CountryCode");

				// The US country code is kept untranslated.
				String countryLabel = "USA".equals(srcCountry) ? srcCountry
						: CountryData.translate(srcCountry, this.langCode);

				String match = (String) address.get("Match_addr");
				// An empty Match_addr falls back to ShortLabel, and the country label is appended,
				// e.g. "100 Main St, Springfield" becomes "100 Main St, Springfield, USA".
				if (match.length() == 0)
					match = (String) address.get("ShortLabel");
				match = match + ", " + countryLabel;
				addresslabels.add(match);
				countrynames.add(CountryData.getCountryName(srcCountry));
				postalcodes.add((String) address.get("Postal"));
				cities.add((String) address.get("City"));
				String regionAbbrev = (String) address.get("RegionAbbr");
				// The region abbreviation is preferred; the full Region name is used when the
				// abbreviation is missing or empty.
				if ((regionAbbrev == null) || (regionAbbrev.length() == 0))
					regionAbbrev = (String) address.get("Region");
				regions.add(regionAbbrev);

				streets.add(stripHouseNumber(address, false));
				housenumbers.add((String) address.get("AddNum"));
				// Deviation is the distance in meters, per Crs.WGS84, between the queried point
				// and the location the service returned.
				deviations.add(
						Double.valueOf(Crs.WGS84.distanceMeters(keytxt.getX(), keytxt.getY(), point.getX(), point.getY())));

				// Appended last, so an input is recorded only after every other list received its
				// entry.
				original_addresses.add(addresses[argn]);
			} catch (ClassCastException e) {
				// Entries already appended for this point stay in the lists; usage is reported as
				// zero and the call aborts.
				log.warn("Could not parse result from GeoCode service.", e);
				if (this.usageTracker != null)
					this.usageTracker.noteUsage("geoanalytics:geocoding:esri", this.source, 0);
				throw new OperationException("Could not parse result from GeoCode service.", e);
			}
		}

		// The count is the full size of original_addresses, including any entries the caller put
		// there before this call.
		if (this.usageTracker != null)
			this.usageTracker.noteUsage("geoanalytics:geocoding:esri", this.source, original_addresses.size());
	}

	/**
	 * Returns normally when the body has no "error" object; otherwise the code and first detail go
	 * only to the trace log, and the exception carries just the message.
	 */
	private static void checkServiceError(JSONObject jdt) throws OperationException {
		JSONObject error = (JSONObject) jdt.get("error");
		if (error != null) {
			String err = (String) error.get("message");
			Number codeNumber = (Number) error.get("code");
			Integer code = codeNumber == null ? null : Integer.valueOf(codeNumber.intValue());
			JSONArray details = (JSONArray) error.get("details");
			String info = details != null && details.size() > 0 ? (String) details.get(0) : "";

			log.trace("Getting data from geocode server failed. " + err + " code=" + code + " details=" + info);
			throw new OperationException("Getting data from geocode server failed. " + err);
		}
	}

	private String getReverseCoordinatesRequest(Point httpData, String langCode, String token) {
		// X comes before Y, so a point at (13.4, 52.5) yields "f=json&location=13.4,52.5".
		String requestData = "f=json&location=" + httpData.getX() + ',' + httpData.getY();
		// langCode is left out when null or empty; token, forStorage and featureTypes are always
		// added.
		if ((langCode != null) && (langCode.length() > 0))
			requestData = requestData + "&langCode=" + langCode;
		requestData = requestData + "&token=" + token;
		requestData = requestData + "&forStorage=true";
		requestData = requestData + "&featureTypes=StreetAddress,PointAddress,Postal,Locality";
		return requestData;
	}

	private Object fetchReverseResult(String requestData) throws OperationException {
		// The full query, including the token, goes into the GET URL built from serviceUrl plus
		// "/reverseGeocode".
		String u = this.serviceUrl + "/reverseGeocode" + "?" + requestData;
		// The query carries the access token, so only the endpoint is logged.
		log.trace(this.serviceUrl + "/reverseGeocode");

		JSONParser parser = new JSONParser();
		try {
			// try-with-resources closes the reader and the underlying stream whether or not
			// parsing succeeds.
			try (Reader sr = new InputStreamReader(new URL(u).openStream(), StandardCharsets.UTF_8)) {
				return parser.parse(sr);
			}
		}
		// catch MalformedURLException, ProtocolException, IOException
		catch (IOException e) {
			throw new OperationException("GeoCode service communication failure.", e);
		} catch (ParseException e) {
			throw new OperationException("Could not parse result from GeoCode service.", e);
		}
	}

	/**
	 * Needs geocodeIndexed to have run first on the same row order, since it reads recordJsons[n]
	 * for every n below addresses.length.
	 */
	@Override
	public final void geocodeNearby(String[] addresses, double minConfidence, String langCode,
			ArrayList<Double> confidence, ArrayList<String> addresslabels, ArrayList<Point> result_points,
			ArrayList<String> original_addresses, ArrayList<String> countrynames, ArrayList<String> postalcodes,
			ArrayList<String> cities, ArrayList<String> regions, ArrayList<String> streets,
			ArrayList<String> housenumbers) throws OperationException {
		Object jdt;
		this.langCode = langCode;
		String token = EsriTokenService.getToken(this.username, this.password);
		// Slices rows into half-open ranges, e.g. 450 rows with batchSize 200 give [0,200),
		// [200,400) and [400,450).
		for (int argn = 0; argn < addresses.length; argn += this.batchSize) {
			int toSize = Math.min(argn + this.batchSize, addresses.length);

			StringBuilder requestData = new StringBuilder();
			requestData.append("{\"records\":[");

			for (int n = argn, imax = toSize, firstitem = 1; n < imax; n++) {
				// Rows whose stored record or address is empty, or whose address is "-", are left
				// out; the OBJECTIDs of kept records are unchanged, so ResultID still maps back.
				if ((!this.recordJsons[n].isEmpty()) && (!addresses[n].isEmpty()) && (!"-".equals(addresses[n]))) {
					// firstitem stays 1 until the first record is written, so commas go only
					// between records.
					if (firstitem == 0)
						requestData.append(',');
					firstitem = 0;
					requestData.append(this.recordJsons[n]);
				}
			}
			requestData.append("]}");

			// Each batch is posted even if every row in it was skipped, in which case the body is
			// {"records":[]}.
			jdt = postAndParse(requestData.toString(), token, langCode);
			parseCandidates(jdt, addresses, minConfidence, confidence, addresslabels, result_points, original_addresses,
					countrynames, postalcodes, cities, regions, streets, housenumbers);
		}
		if (this.usageTracker != null)
			this.usageTracker.noteUsage("geoanalytics:geocoding:esri", this.source, original_addresses.size());
	}

	private void parseCandidates(Object result, String[] addresses, double minConfidence,
			ArrayList<Double> confidence, ArrayList<String> addresslabels, ArrayList<Point> result_points,
			List<String> original_addresses, ArrayList<String> countrynames, ArrayList<String> postalcodes,
			ArrayList<String> cities, ArrayList<String> regions, ArrayList<String> streets,
			ArrayList<String> housenumbers) throws OperationException {
		try {
			if (log.isTraceEnabled())
				log.trace(result);

			JSONObject data = (JSONObject) result;
			checkServiceError(data);

			JSONArray locations = (JSONArray) data.get("locations");
			int ndrslt = locations.size();
			for (int i = 0; i < ndrslt; i++) {
				JSONObject location = (JSONObject) locations.get(i);

				// The service score is divided by 100, so a score of 87 becomes 0.87 and is
				// dropped when minConfidence is 0.9.
				double ptconf = ((Number) location.get("score")).doubleValue() / 100;
				// Rejected candidates are skipped before any list is touched, which keeps all
				// output lists aligned.
				if (ptconf < minConfidence) {
					continue;
				}
				confidence.add(Double.valueOf(ptconf));

				JSONObject loc = (JSONObject) location.get("location");
				Number x = (Number) loc.get("x");
				Number y = (Number) loc.get("y");
				Point point = GeometryFactoryHolder.geometryFactory.createPoint(new Coordinate(x.doubleValue(), y.doubleValue()));
				result_points.add(point);

				JSONObject attributes = (JSONObject) location.get("attributes");
				// Prefers the Country attribute and falls back to CountryCode when it is absent.
				String srcCountry = (String) attributes.get("Country");
				if (srcCountry == null) {
					srcCountry = (String) attributes.get("CountryCode");
				}

				// The US country code is kept untranslated.
				String countryLabel = "USA".equals(srcCountry) ? srcCountry
						: CountryData.translate(srcCountry, this.langCode);

				String match = (String) attributes.get("Place_addr");
				if (match.length() == 0)
					match = (String) attributes.get("ShortLabel");
				match = match + ", " + countryLabel;
				addresslabels.add(match);
				countrynames.add(CountryData.getCountryName(srcCountry));
				postalcodes.add((String) attributes.get("Postal"));
				cities.add((String) attributes.get("City"));
				String regionAbbrev = (String) attributes.get("RegionAbbr");
				if ((regionAbbrev == null) || (regionAbbrev.length() == 0))
					regionAbbrev = (String) attributes.get("Region");
				regions.add(regionAbbrev);

				streets.add(stripHouseNumber(attributes, true));
				housenumbers.add((String) attributes.get("AddNum"));

				// ResultID equals the OBJECTID set in geocodeIndexed, which is the row index, so
				// it selects the matching entry of addresses.
				Number resultID = (Number) attributes.get("ResultID"); // matches the OBJECTID of the submitted record
				original_addresses.add(addresses[resultID.intValue()]);
				resultID.intValue();
			}
		} catch (ClassCastException e) {
			log.warn("Could not parse result from GeoCode service.", e);
			if (this.usageTracker != null)
				this.usageTracker.noteUsage("geoanalytics:geocoding:esri", this.source, 0);
			throw new OperationException("Could not parse result from GeoCode service.", e);
		}
	}

	private static String stripHouseNumber(JSONObject attributes, boolean fromGeocodeAddresses) {
		// Batch results carry the street under StAddr and reverse results under Address.
		String streetaddr = (String) attributes.get(fromGeocodeAddresses ? "StAddr" : "Address");
		String strippedstreetaddr = streetaddr;
		String housenumber = (String) attributes.get("AddNum");
		// Removes a leading "AddNum " or trailing " AddNum", e.g. "12 Main St" with AddNum "12"
		// gives "Main St", and "Hauptstrasse 12" gives "Hauptstrasse".
		if (strippedstreetaddr.startsWith(housenumber + " "))
			strippedstreetaddr = strippedstreetaddr.substring(housenumber.length() + 1);
		else if (strippedstreetaddr.endsWith(" " + housenumber))
			strippedstreetaddr = strippedstreetaddr.substring(0, strippedstreetaddr.length() - (1 + housenumber.length()));
		return strippedstreetaddr;
	}

	private Object postAndParse(String httpData, String token, String langCode) throws OperationException {
		try {
			HttpURLConnection connection = openGeocodeConnection(httpData, token, langCode);

			// Reading the status sends the request body written in openGeocodeConnection and waits
			// for the reply.
			int responseCode = connection.getResponseCode();
			// Only status 200 is parsed as JSON; any other status becomes an
			// OperationException that carries the code.
			if (responseCode == 200) {
				try (InputStream is = connection.getInputStream()) {
					JSONParser parser = new JSONParser();
					return parser.parse(new InputStreamReader(is, StandardCharsets.UTF_8));
				}
			}

			// The status message can be null, in which case the exception carries only the numeric
			// code.
			String response_message = connection.getResponseMessage();
			if (response_message == null) {
				throw new OperationException(
						"The GeoCode server responded with error: " + responseCode + ".");
			}

			throw new OperationException(
					"The GeoCode server responded with error: " + responseCode + ", " + response_message);
		}
		// catching MalformedURLException, ProtocolException, IOException
		catch (IOException e) {
			throw new OperationException("Could not contact GeoCode service.", e);
		} catch (ParseException e) {
			throw new OperationException("Could not parse result from GeoCode service.", e);
		}
	}

	private HttpURLConnection openGeocodeConnection(String httpData, String token, String langCode) throws IOException {
		String s = this.serviceUrl + "/geocodeAddresses";
		log.trace(s);
		log.trace(httpData);

		URL u = new URL(s);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		// Output must be enabled before getOutputStream can be used for the form body.
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		OutputStream os = connection.getOutputStream();

		// Closing the writer also closes the request stream, completing the body before the caller
		// reads the response.
		try (Writer osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
			String credentials = "f=json&token=" + token;
			if (this.sourceCountry != null) {
				credentials = credentials + "&sourceCountry=" + this.sourceCountry;
			}
			if ((langCode != null) && (langCode.length() > 0)) {
				credentials = credentials + "&langCode=" + langCode;
			}
			// Only the records JSON is URL-encoded; the token, sourceCountry and langCode are
			// appended as given.
			osw.write(credentials + "&addresses=" + URLEncoder.encode(httpData, "UTF-8"));
			osw.flush();
		}
		return connection;
	}

	// Builds one JSON record per row for later geocodeAddresses requests.
	@Override
	public final void geocodeIndexed(int size, String[] examples, String[] addresses, String[] states, String[] cities,
			String[] zipcodes, String[] street1, String[] street2, String loadCountry) {
		// Each record gets OBJECTID i and either one comma-joined SingleLine value, when examples
		// is non-null, or separate address, postal, city, region and countryCode attributes.
		// Values without any alphanumeric character are dropped.
		this.recordJsons = new String[size];

		boolean singleLine = examples != null;
		this.sourceCountry = loadCountry;
		// With both street arrays present their entries are joined by a space, e.g. "Main St" and
		// "Apt 4" give "Main St Apt 4"; with only one, that array is used directly.
		String[] streetCombined = street1 == null ? street2 : (street2 == null ? street1 : new String[street1.length]);

		if (street1 != null && street2 != null) {
			for (int i = 0; i < streetCombined.length; i++) {
				streetCombined[i] = (street1[i] + " " + street2[i]);
			}
		}

		// Entries of addresses are converted with CountryData.getCountryCode and serve as the
		// per-record country.
		String[] source_countries = sanitizeAll(addresses);

		for (int i = 0; i < size; i++) {
			// A finished single-line record looks like
			// {"attributes":{"OBJECTID":3,"SingleLine":"Main St,10115,Berlin"}}.
			StringBuilder sptr = new StringBuilder("{\"attributes\":{\"OBJECTID\":" + i);
			if (singleLine) {
				sptr.append(",\"SingleLine\":\"");

				boolean more = false;
				more = appendValue(examples, i, sptr, more);
				more = appendValue(streetCombined, i, sptr, more);
				more = appendValue(zipcodes, i, sptr, more);
				more = appendValue(cities, i, sptr, more);
				more = appendValue(states, i, sptr, more);
				// The country joins the record only when no loadCountry was given; otherwise the
				// request-level sourceCountry covers it.
				if (this.sourceCountry == null)
					appendValue(source_countries, i, sptr, more);
				sptr.append("\"");
			} else {
				appendAttribute("address", streetCombined, i, sptr);
				appendAttribute("postal", zipcodes, i, sptr);
				appendAttribute("city", cities, i, sptr);
				appendAttribute("region", states, i, sptr);
				if (this.sourceCountry == null) {
					appendAttribute("countryCode", source_countries, i, sptr);
				}
			}
			sptr.append("}}");
			this.recordJsons[i] = sptr.toString();
		}
	}

	/**
	 * A null array stays null so that appendValue and appendAttribute skip it; null entries become
	 * empty strings.
	 */
	private static String[] sanitizeAll(String[] items) {
		if (items == null)
			return null;
		String[] result = new String[items.length];
		for (int i = 0; i < result.length; i++) {
			if (items[i] == null)
				result[i] = "";
			else
				result[i] = CountryData.getCountryCode(items[i]);
		}
		return result;
	}

	/**
	 * Writes ,"name":"value" only when the array and entry are non-null and containsAlphanumeric
	 * accepts the value.
	 */
	private void appendAttribute(String attrName, String[] values, int i, StringBuilder sptr) {
		if ((values != null) && (values[i] != null) && (containsAlphanumeric(values[i]))) {
			sptr.append(",\"");
			sptr.append(attrName);
			sptr.append("\":\"");
			sptr.append(escapeJson(values[i]));
			sptr.append("\"");
		}
	}

	/**
	 * Returns whether a comma is needed before the next value, e.g. a null zip between street
	 * "Main St" and city "Berlin" still gives "Main St,Berlin".
	 */
	private boolean appendValue(String[] values, int i, StringBuilder sptr, boolean appendComma) {
		if ((values != null) && (values[i] != null) && (containsAlphanumeric(values[i]))) {
			if (appendComma)
				sptr.append(',');
			sptr.append(escapeJson(values[i]));
			appendComma = true;
		}
		return appendComma;
	}

	private static String escapeJson(String source) {
		source = source.trim();
		source = source.replace('"', '\'');
		source = source.replace("\\", "\\\\");
		StringBuilder escaped = new StringBuilder(source.length());
		for (char c : source.toCharArray())
			escaped.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return escaped.toString();
	}
}
