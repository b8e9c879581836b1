package prirotor.server.impl;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;

/*
 * Performs IP lookups against a MaxMind database file. The file is given by the "database" setting of the
 * configuration; "$HERE" in that setting is replaced by the directory of the configuration.
 */
public final class IpLookupService extends BatchGeocodingService
{
    private File databaseFile;
    public DatabaseReaderPool readerPool;
    private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.ip.server.IPLookupService");


    /*
     * Creates this resource from a configuration node.
     *
     * @param configNode A node read from the configuration.
     */
    public IpLookupService(ConfigNode configNode, String resolveName) throws ServerException
    {
        super(resolveName);

        // An empty relative path yields the configuration's own location, whose path part becomes
        // the value substituted for "$HERE".
        String basePath = configNode.absolutePath("");

        Url url = Url.parsePath(basePath);
        String currDir = url.getPath();

        try
        {
            // Only the literal "$HERE" is replaced; a missing "database" value surfaces as
            // ConfigException2 and is rethrown with the node name.
            String dbFilePath = configNode.getValue("database").replace("$HERE", currDir);
            databaseFile = new File(dbFilePath);
        }
        catch (ConfigException2 configErr)
        {
            throw new ServerException("Failed to get value from configuration " + configNode.getName() + ".");
        }

        // The size, age and timeout given here are ignored by DatabaseReaderPool, which uses its
        // own fixed settings.
        readerPool = new DatabaseReaderPool(databaseFile, 10, 30 * 60 * 1000, 30 * 1000);
    }


    /*
     * IP lookups are geocoded by performing an offline query against a MaxMind database.
     */
    @Override
    public final List<GeocodeResult> geocode(String[] ips)
    {
        // Used to resolve ip addresses.
        InetAddress ip;

        // Holds the query results.
        CityResponse withCity;
        List<GeocodeResult> resultSet = new ArrayList<>();

        // Timing and error counting variables.
        long lookupStart;
        long lookupEnd;
        int unknownCount = 0;
        int networkErrorCount = 0;

        // Start timing and take a DatabaseReader from the pool.
        lookupStart = System.nanoTime();
        // One reader serves the whole batch. It is released only after the loop, so an unchecked
        // exception inside the loop keeps it out of the pool.
        DatabaseReader ipLookupService = (DatabaseReader)readerPool.acquire();

        for (String nextIp : ips)
        {
            try
            {
                // Run the query and add it to the result set.
                ip = InetAddress.getByName(nextIp);
                // Addresses missing from the database or malformed names are counted and skipped,
                // so the result list can be shorter than ips and carries no gap markers.
                withCity = ipLookupService.city(ip);
                resultSet.add(new GeocodeResultImpl(withCity, nextIp));
            }
            // Occurs when the IP is not found in the database.
            catch (GeoIp2Exception unknownIP)
            {
                unknownCount++;
            }
            // Occurs on I/O errors, including host names that cannot be resolved.
            catch (IOException networkError)
            {
                networkErrorCount++;
            }
        }

        // Return the DatabaseReader to the pool when we are done.
        readerPool.release(ipLookupService);

        if (logger.isTraceEnabled())
        {
            lookupEnd = System.nanoTime();
            // Nanoseconds divided by 1000000 give whole milliseconds, e.g. 2500000 ns logs as 2
            // ms. The end time is only taken when tracing is on.
            String logMessage = "Loaded " + resultSet.size() + "/" + ips.length + " IP locations in " +  ((lookupEnd - lookupStart) / 1000000) +
                            " ms. Failed lookup(s): " + unknownCount + ". IO errors: " + networkErrorCount + ".";
            logger.trace(logMessage);
        }

        // Return the list of results.
        return resultSet;
    }
}
