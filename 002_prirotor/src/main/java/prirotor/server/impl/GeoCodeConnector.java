package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.locationtech.jts.geom.Point;

/**
 * Connector base class for geocoding services.
 */
public abstract class GeoCodeConnector {

    /**
     * Perform a non-indexed geocoding batch request. Results are added to the
     * ends of the output arrays.
     *
     * @param addresses Concatenated addresses
     * @param geocoded Points supplied for the addresses
     * @param country Country name
     * @param matchedAddresses Output array for addresses that were found during
     *                         geocoding
     * @param matchedNames Output array for names of respective matches
     * @param matchedPoints Output array for search result points
     * @param matchedTypes Output array describing the type of each match
     * @param matchedStatuses Output array for search statuses
     * @param matchedCities Output array for city names
     * @param matchedRegions Output array for region names
     * @param matchedPostals Output array for postal codes
     * @param matchedCountries Output array for country names
     * @param matchedScores Output array for match scores
     * @throws OperationException
     */
    public abstract void geocodeBatch(String[] addresses, List<Point> geocoded, String country, 
            ArrayList<String> matchedAddresses, 
            ArrayList<String> matchedNames, 
            ArrayList<Point> matchedPoints, 
            ArrayList<String> matchedTypes, 
            ArrayList<String> matchedStatuses, 
            ArrayList<String> matchedCities, 
            ArrayList<String> matchedRegions, 
            ArrayList<String> matchedPostals, 
            ArrayList<String> matchedCountries, 
            ArrayList<Double> matchedScores) throws OperationException;
    
    /**
     * Perform an indexed geocode batch operation on addresses that are
     * provided in separate columns.
     *
     * @param subSource rows indexed to match source data
     * @param streets Street address
     * @param cities City address
     * @param regions Region address
     * @param postals Postal code address
     * @param countries Country address
     * @param matchLatitudes Search result latitude values
     * @param matchLongitudes Search result longitude values
     * @param table Name of the source data
     */
    public abstract void geocodeIndexed(int subSource, 
            String[] streets, 
            String[] cities, 
            String[] regions, 
            String[] postals, 
            String[] countries,
            String[] matchLatitudes,
            String[] matchLongitudes,
            String table);    
    /**
     * Perform a nearby point search around each given point.
     *
     * @param points Search centroid points
     * @param radius Search radius
     * @param countryCode Search country restriction
     * @throws OperationException
     */
    public abstract void geocodeNearby(String[] points, 
            double radius, 
            String countryCode, 
            ArrayList<Double> matchedDistances, 
            ArrayList<String> matchedAddresses, 
            ArrayList<Point> matchedPoints, 
            ArrayList<String> matchedTypes, 
            ArrayList<String> matchedStatuses, 
            ArrayList<String> matchedCities, 
            ArrayList<String> matchedRegions, 
            ArrayList<String> matchedPostals, 
            ArrayList<String> matchedCountries, 
            ArrayList<String> matchedNames) throws OperationException;
    
    /**
     * Perform a geocoding operation that gets table address data from a data source.
     * Not supported by default.
     */
    public void setSourceInData(DataSet sourceData, String streetFieldName, 
            String countryFieldName, String cityFieldName, String regionFieldName,
            String postalFieldName, String ipFieldName, String latitudeFieldName,
            String longitudeFieldName) throws ServerException {
        // Subclasses that override this should also return true from supportsSourceInData.
        throw new NotImplementedException("Internal: method setSourceInData not supported in GeoCodeConnector");
    }
    
    /**
     * Callers should check this before calling setSourceInData, because the default throws.
     */
    public boolean supportsSourceInData() { return false; }
    
    protected static boolean containsAlphanumeric(String string) {
        // Returns false for an empty string. Letters and digits from any script count, so
        // punctuation-only or whitespace-only input is rejected.
        for (int i = 0; i < string.length(); ++i) {
            char ch = string.charAt(i);
            if (Character.isAlphabetic(ch) || Character.isDigit(ch))
                return true;
        }
        return false;
    }
}
