package prirotor.server.impl;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * A class which can be used to determine whether or not a particular client has permission to invoke a
 * GeoAnalytics operation.
 */
public final class AccessPolicy2 implements AccessPolicy
{
    /**
     * Initializes a new instance of the class.
     * 
     * @param context
     *            : The context used to determine security policy.
     * @param settings
     *            : The server configuration settings to apply.
     */
    @SuppressWarnings({
                         "unused", "null"
    })
    public AccessPolicy2( @NonNull final AccessManager context, @NonNull final ConfigNode settings )
    {
        // Operation names are stored lowercased, and canRead and canWrite lowercase the incoming
        // name before the lookup, so "closest", "CLOSEST" and "Closest" all resolve to the same
        // category.
        this.context = context;
        this.operationCategories.put("Binning".toLowerCase(), "indexing");
        this.operationCategories.put("SpatialIndex".toLowerCase(), "indexing");
        this.operationCategories.put("Closest".toLowerCase(), "geometrics");
        this.operationCategories.put("Closer".toLowerCase(), "geometrics");
        this.operationCategories.put("Cluster".toLowerCase(), "geometrics");
        this.operationCategories.put("Dissolve".toLowerCase(), "geometrics");
        this.operationCategories.put("Simplify".toLowerCase(), "geometrics");
        this.operationCategories.put("Intersects".toLowerCase(), "geometrics");
        this.operationCategories.put("IntersectsMost".toLowerCase(), "geometrics");
        this.operationCategories.put("IPLookup".toLowerCase(), "geometrics");
        
        this.operationCategories.put("NamedPointLookup".toLowerCase(), "geometrics");
        this.operationCategories.put("NamedAreaLookup".toLowerCase(), "geometrics");
        this.operationCategories.put("AddressPointLookup".toLowerCase(), "geocoding");
        this.operationCategories.put("PointToAddressLookup".toLowerCase(), "geocoding");
        this.operationCategories.put("Within".toLowerCase(), "geometrics");
        this.operationCategories.put("Load".toLowerCase(), "geometrics");
        this.operationCategories.put("Routes".toLowerCase(), "geometrics");
        this.operationCategories.put("TravelAreas".toLowerCase(), "geometrics");
        // Data source names share this map with operation names. canWrite("csv", ...) therefore
        // looks up the same table that canRead uses, and a source name passed to canRead also
        // resolves to a category.
        this.operationCategories.put("csv", "file");
        this.operationCategories.put("geofile", "file");
        this.operationCategories.put("inline", "inline");
        this.operationCategories.put("locationservice", "locationservice");

        // "database" is registered only when enableDatabaseAccess is true. Otherwise the lookup
        // yields null, and both canRead and canWrite deny it. It maps to "file", so it needs the
        // same dataset permission as csv and geofile.
        final boolean extraLicences = settings.getValue( "enableDatabaseAccess", false );
        if ( extraLicences )
        {
            this.operationCategories.put("database", "file");
        }

        // When this is false, canUpdate grants every IP data set without asking the access
        // manager.
        this.checkIpDatabase = settings.getValue( "checkIpDatabaseAccess", false );
    }

    /**
     * Determines whether or not this policy allows the user to read.
     * 
     * @param operationName
     *            : The operation to execute.
     * @param descriptor
     *            : Details of the service being accessed.
     * @return true if access is allowed, otherwise false.
     */
    @Override
    public final boolean canRead( final String operationName, final DatasetDescriptor descriptor )
    {
        // An operation name with no category is denied before the access manager is consulted. A
        // null name throws NullPointerException from toLowerCase.
        final String opCategory = this.operationCategories.get( operationName.toLowerCase() );
        if ( opCategory == null )
        {
            return false;
        }

        // For owner "u1" and operation "Closest" this builds "u1:operations:geometrics".
        final String permissionName = descriptor.owner + ":operations:" + opCategory;
        // This is the only check that passes descriptor.enabled; every other check here passes
        // false.
        final boolean hasAccess = this.context.checkAccess( descriptor.sourceName, permissionName,
                descriptor.suffix, descriptor.url, descriptor.enabled ).isSuccess();
        if ( !hasAccess )
        {
            return false;
        }

        //special case - named lookups also need the locationservice dataset permission
        if ( operationName.equalsIgnoreCase("NamedPointLookup") || operationName.equalsIgnoreCase("NamedAreaLookup"))
        {
            // Named lookups need two grants: the operation permission checked above, and
            // "<owner>:datasets:locationservice" through canWrite. Either one missing denies the
            // read.
            return canWrite("locationservice", descriptor);
        }

        return true;
    }

    /**
     * Determines whether or not this policy allows the user to write.
     * 
     * @param operationName
     *            : The operation to execute.
     * @param descriptor
     *            : Details of the service being accessed.
     * @return true if access is allowed, otherwise false.
     */
    @Override
    public final boolean canWrite( final String operationName, final DatasetDescriptor descriptor )
    {
        final String opCategory = this.operationCategories.get( operationName.toLowerCase() );
        if ( opCategory == null )
        {
            return false;
        }

        // For owner "u1" this builds "u1:datasets:file" for both "csv" and "geofile".
        final String permissionName = descriptor.owner + ":datasets:" + opCategory;
        return this.context.checkAccess( descriptor.sourceName, permissionName, descriptor.suffix,
                descriptor.url, false ).isSuccess();
    }

    /**
     * Determines whether or not this policy allows the user to use the given geometry type.
     * 
     * @param typeName
     *            : The geometry type to check.
     * @param descriptor
     *            : Details of the service being accessed.
     * @return true if access is allowed, otherwise false.
     */
    @Override
    public final boolean canCreate( final String typeName, final DatasetDescriptor descriptor )
    {
        // The type name is lowercased, so "Polygon" checks "u1:geometry:polygon" for owner "u1".
        final String permissionName = descriptor.owner + ":geometry:" + typeName.toLowerCase();
        return this.context.checkAccess( descriptor.sourceName, permissionName, descriptor.suffix,
                descriptor.url, false ).isSuccess();
    }

    /**
     * Determines whether or not this policy allows the user to use an ip data set.
     * 
     * @param geoFileName
     *            : The name of the data set.
     * @param descriptor
     *            : Details of the service being accessed.
     * @return true if access is allowed, otherwise false.
     */
    @Override
    public final boolean canUpdate( final String geoFileName, final DatasetDescriptor descriptor )
    {
        if ( !this.checkIpDatabase )
        {
            return true;
        }

        // For owner "u1" and file "World.dat" this checks "u1:iplookup:world.dat".
        final String permissionName = descriptor.owner + ":iplookup:" + geoFileName.toLowerCase();
        return this.context.checkAccess( descriptor.sourceName, permissionName, descriptor.suffix,
                descriptor.url, false ).isSuccess();
    }

    /**
    * Determines whether or not this policy allows the user to use the given route type.
    * @param typeName
    *            : The route type to check.
    * @param descriptor
    *            : Details of the service being accessed.
    * @return true if access is allowed, otherwise false.
    */
    @Override
    public final boolean canDelete( String typeName, DatasetDescriptor descriptor )
    {
        // For owner "u1" and type "Fastest" this checks "u1:route:fastest".
        final String permissionName = descriptor.owner + ":route:" + typeName.toLowerCase();
        return this.context.checkAccess( descriptor.sourceName, permissionName, descriptor.suffix,
                descriptor.url, false ).isSuccess();
    }

    /**
     * Determines whether or not this policy allows the user to load a big data file.
     *
     * @param descriptor
     *            : Details of the service being accessed.
     * @return true if access is allowed, otherwise false.
     */
    @Override
    public final boolean canLoad( final DatasetDescriptor descriptor )
    {
        final String permissionName = descriptor.owner + ":datasets:bigdata";
        return this.context.checkAccess( descriptor.sourceName, permissionName, descriptor.suffix,
                descriptor.url, false ).isSuccess();
    }

    /**
    * Determines whether or not this policy allows the user to access the plus datasets.
    * @param descriptor
    *            : Details of the service being accessed.
    * @return true if access is allowed, otherwise false.
    */
    @Override
    public final boolean canSave( final DatasetDescriptor descriptor )
    {
        final String permissionName = descriptor.owner + ":datasets:plus";
        return this.context.checkAccess( descriptor.sourceName, permissionName, descriptor.suffix,
                descriptor.url, false ).isSuccess();
    }

    /**
     * Determines whether or not this policy allows the user to export the result data.
     * 
     * @param urlString
     *            : The full url of the output file.
     * @param descriptor
     *            : Details of the service being accessed.
     * @return true if access is allowed, otherwise false.
     */
    @Override
    public final boolean canExport( final String urlString, final DatasetDescriptor descriptor )
            throws IOException
    {
        // An unparsable string throws MalformedURLException, which is an IOException, so it
        // propagates to the caller rather than returning false.
        final URL url = new URL( urlString );
        // java.net.URL lowercases the protocol, so "FILE:" also takes this branch.
        if ( url.getProtocol().equals( "file" ) )
        {
            // A local file needs this permission and must still pass the isAllowedUrl check at the
            // end. Other protocols, except jar, go straight to that check.
            final String permName = descriptor.owner + ":datasets:localfile";

            //can write to local files only if the client owns a file writing permission
            if ( this.context.checkAccess( descriptor.sourceName, permName, descriptor.suffix,
                    descriptor.url, false ).isSuccess() == false )
            {
                return false;
            }
        }

        else if ( url.getProtocol().equals( "jar" ) )
        {
            //cannot write to jar files
            return false;
        }

        //finally check the url itself
        return RequestUtils.isAllowedUrl( url, true, false );
    }

    /**
     * Notifies this policy of an operation's usage.
     * 
     * @param operationName
     *            : The operation to execute.
     * @param descriptor
     *            : Details of the service being accessed.
     * @param usageCount
     *            : The usage count to record.
     */
    @Override
    public final void noteUsage( final String operationName, final DatasetDescriptor descriptor,
            final int usageCount )
    {
        // The usage record is sent with an empty second argument. The source name goes through
        // GeoUtils.stripAfterColon, and the origin is taken from descriptor.suffix rather than
        // descriptor.url.
        if ( this.context != null )
        {
            //send usage stats to controller if there is one
            this.context.sendAccessRecord( operationName, "",
                    GeoUtils.stripAfterColon( descriptor.sourceName ),
                    RequestUtils.getOriginFromUrl( descriptor.suffix ), descriptor.url, usageCount );
        }
    }

    //class members
    private final Map<String, String> operationCategories = new HashMap<>();
    private final boolean checkIpDatabase;
    private final AccessManager context;
}
