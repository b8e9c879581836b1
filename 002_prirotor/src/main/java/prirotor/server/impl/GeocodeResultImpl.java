/*
 * Holds the country, city, postal, location and first-subdivision values of a GeoIP2 city lookup,
 * paired with the caller's request id. Everything is copied out of the CityResponse once in the
 * constructor and then served by plain getters.
 */
package prirotor.server.impl;

import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.City;
import com.maxmind.geoip2.record.Country;
import com.maxmind.geoip2.record.Location;
import com.maxmind.geoip2.record.Postal;
import com.maxmind.geoip2.record.Subdivision;

import java.util.List;

public final class GeocodeResultImpl implements GeocodeResult {
    private String requestId;
    private String countryName;
    private String countryCode;
    private String cityName;
    private String coordinates;
    private String regionCode;
    private String postalCode;

    public GeocodeResultImpl(CityResponse resp, String requestId) {
        Country country = resp.getCountry();
        City city = resp.getCity();
        Postal postal = resp.getPostal();
        Location location = resp.getLocation();
        List<Subdivision> subdivisions = resp.getSubdivisions();
        this.requestId = requestId;
        countryCode = country.getIsoCode();
        countryName = country.getName();
        cityName = city.getName();
        postalCode = postal.getCode();
        // Stored as array text with longitude first, e.g. longitude 13.4 and latitude 52.5 give
        // [13.4,52.5]; a missing value is concatenated as null.
        coordinates = "[" + location.getLongitude() + "," + location.getLatitude() + "]";
        // Only the ISO code of the first subdivision is kept; a null or empty subdivision list
        // gives an empty string rather than null.
        if(subdivisions != null && !subdivisions.isEmpty()) {
            regionCode = subdivisions.get(0).getIsoCode();

        }
        else {
            regionCode = "";
        }
    }

    @Override
    public final String getRequestId() {
        return this.requestId;
    }

    @Override
    public final String getCountryName() {
        return this.countryName;
    }

    @Override
    public final String getCountryCode() {
        return this.countryCode;
    }

    @Override
    public final String getCityName() {
        return this.cityName;
    }

    @Override
    public final String getCoordinates() {
        return this.coordinates;
    }

    @Override
    public final String getRegionCode() {
        return this.regionCode;
    }

    @Override
    public final String getPostalCode() {
        return this.postalCode;
    }
}
