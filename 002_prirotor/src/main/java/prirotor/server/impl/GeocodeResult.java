package prirotor.server.impl;

/**
 * The location found for one looked up value, such as an IP address.
 */
public interface GeocodeResult {
	/** The value that was looked up. */
	String getRequestId();

	String getCountryName();

	String getCountryCode();

	String getCityName();

	/** The point as a JSON array "[lon,lat]". */
	String getCoordinates();

	String getRegionCode();

	String getPostalCode();
}
