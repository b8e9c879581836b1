package prirotor.server.impl;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.crs.CrsManager;
import prirotor.crs.CrsTransformer;
import prirotor.misc.ConfigNode;
import prirotor.server.common.RequestAccessController;

/**
 * This class corresponds to a single GeocodingScheme element in the configuration. It keeps track of the database
 * used to load the actual data. It also keeps a list of partitions created for this scheme.
 */
public final class GeocodingScheme
{
	private static String []EMPTY = new String[0];

	private short flags = 0xc40;

	public interface SchemeResolver
	{
		GeocodingScheme getScheme(String name);
	}

	@NonNull String charset = "UTF-8";

	/**
	 * Name of this scheme.
	 */
	public @NonNull final String name;

	/**
	 * Measurement units used in this scheme.
	 */
	@NonNull GeoMath lengthUnits;

	/**
	 * Any coordinate transformer needed to transform data produced by an underlying query into user (service)
	 * coordinates.
	 */
	@Nullable CrsTransformer transformer;

	/**
	 * Coordinate reference system of the source data. Specified in the same format as CrsManager.
	 */
	@NonNull final String crs;

	@NonNull final SearchParams defaultQuery;

	@NonNull List<GeoPartition> partitions = new ArrayList<>();

	private Map<String,AddressStringFormatter> partitionFormatters = new HashMap<>();

	Map<String,AddressStringFormatter> formatters = new HashMap<>();

	private static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.GeocodingScheme");

	LanguageTable resolver;

	@NonNull private Map<String,TransformChain> normalizers = new HashMap<>();

	/**
	 * Parent scheme, if this one is basing its data on one of the other ones.
	 */
	@Nullable public final GeocodingScheme parent;

	/**
	 * The root partition of this scheme.
	 */
	@NonNull final GeoPartition rootPartition;

	@Nullable HouseNumberMatcher roadNetwork;

	@Nullable PointQuery pointAddresses;

	/**
	 * A list of partitions in use. If null all partitions are used.
	 */
	@Nullable HashSet<String> partitionFilter;

	/**
	 * A regexp describing where numbers may occur in a word, set from the numberFormat setting.
	 */
	@NonNull String numberPattern = "[0-9]+";

	/**
	 * Access controller used by this scheme.
	 */
	final RequestAccessController accessController;

	/**
	 * Classloader used by this scheme.
	 */
	@NonNull private final ClassLoader classLoader;

	/**
	 * The database used by this scheme.
	 */
	@Nullable private final ConnectionPool database;

	//-----------------------------------------------------------------------------------------------------------------
	// Constructors & initialization
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Creates a new geocoding scheme instance. Note that a scheme by default inherits everything from its parent
	 * scheme, if the attribute specifying the parent is present and refers to a valid scheme.
	 *
	 * @param config Configuration data
	 * @param aliasFor Name of this scheme, or null if the name is read from the configuration
	 * @param parent Callback object for resolving parent schemes
	 * @param baseDir Name of other directory containing data for file-based services
	 * @param loadOnDemand Default value for "load on demand" for partitions
	 * @param classLoader Classloader to be used by this scheme, or null if default is to be used.
 	 * @param resources System-wide resources (so special resources are accessible)
	 * @throws Exception if the scheme can not be set up
	 */
	public GeocodingScheme(@NonNull ConfigNode config, @Nullable String aliasFor, @Nullable SchemeResolver parent,
			@NonNull String baseDir, boolean loadOnDemand, @Nullable ClassLoader classLoader, @NonNull SharedResources resources)
			throws Exception
	{
		String crs = "EPSG:4326";
		String crs2;

		name = aliasFor == null ? config.getValue("name") : aliasFor;
		this.classLoader = (classLoader == null) ? this.getClass().getClassLoader() : classLoader;
		String parentScheme = config.getValue("parent",(String)null);
		// Resolving the parent goes through the resolver, so the parent scheme must already be
		// loaded; a named parent that resolves to null fails construction.
		this.parent = (parentScheme != null) ? parent.getScheme(parentScheme) : null;
		if (this.parent == null && parentScheme != null)
			throw new RaveException("Unknown parent, " + parentScheme + ", in scheme " + name);
		accessController = createAccessController(config.getSubNode("AccessController"));
		ConfigNode defNode = config.getSubNode("DefaultQuery");
		// Without a DefaultQuery element an empty configuration node is used, so defaultQuery is
		// never null.
		if (defNode == null)
			defNode = new MapConfigNode(new HashMap<String,Object>(),"dummyQuery",false);
		defaultQuery = new SearchParams(defNode,this.parent,false);
		// The charset defaults to the parent's value, otherwise to UTF-8.
		charset = config.getValue("charset",this.parent == null ? charset : this.parent.charset);
		// crs2 is reused here for the numberFormat setting and later for the target CRS.
		crs2 = config.getValue("numberFormat",(String)null);
		if (crs2 != null)
		{
			if (crs2.equalsIgnoreCase("NUMBER"))
				numberPattern = "[0-9]+";
			else if (crs2.equalsIgnoreCase("NUMBERFIRST"))
				numberPattern = "[0-9]+.*";
			else if (crs2.equalsIgnoreCase("NUMBERLAST"))
				numberPattern = ".*[0-9]+";
			else if (crs2.equalsIgnoreCase("NUMBERSOMEWHERE"))
				numberPattern = ".*[0-9]+.*";
			else
				throw new RaveException("Invalid value for numberFormat in Scheme configuration: " + crs2);
		}
		// Assumes version 21 data unless the metadata table says otherwise; also used when
		// metadata cannot be read.
		boolean v21 = true;

		// Extend the configuration of the parent scheme, if present
		if (this.parent != null)
		{
			// A derived scheme owns no database; the shared components belong to the root scheme,
			// which is why release() does nothing for a child.
			database = null;
			resolver = this.parent.resolver;
			roadNetwork = this.parent.roadNetwork;
			pointAddresses = this.parent.pointAddresses;
			// Partitions and the component maps are copied so filtering or adding components here
			// does not alter the parent's collections.
			partitions = new ArrayList<>(this.parent.partitions);
			rootPartition = this.parent.rootPartition;
			lengthUnits = this.parent.lengthUnits;
			transformer = this.parent.transformer;
			normalizers = new HashMap<>(this.parent.normalizers);
			formatters = new HashMap<>(this.parent.formatters);
			partitionFormatters = new HashMap<>(this.parent.partitionFormatters);
			numberPattern = this.parent.numberPattern;
			crs = this.parent.crs;

			// Select partitions
			String []p = config.getValue("partitions", (String[])null);
			if (p != null)
			{
				partitionFilter = new HashSet<>();
				partitionFilter.addAll(Arrays.asList(p));
				// Removes by index from the end so earlier indices stay valid while removing.
				for (int i = partitions.size() - 1; i >= 0; --i)
				{
					GeoPartition part = partitions.get(i);
					if (!partitionFilter.contains(part.name))
						partitions.remove(i);
				}
			}
			// Runs after the parent's maps are copied so entries with the same name in this scheme
			// replace the inherited ones.
			loadComponents(config); // Extension may have it's own normalizers and such
		}
		else
		{
			// Connect to the database
			defNode = config.getSubNode("Database");
			if (defNode == null)
				throw new RaveException("Missing element database in geocoding scheme configuration "+config.getName());
			database = ConnectionPool.fromConfig(defNode,this.classLoader);
			resolver = new LanguageTable(database);

			// Read metadata
			Connection conn = database.getConnection();
			SqlConfigSource metaQ = new SqlConfigSource(conn);
			// Any failure reading metadata, including an empty result at nm[0], leaves crs as
			// EPSG:4326 and v21 true.
			try
			{
				metaQ.registerQuery("Metadata","GeocodingScheme","select * from metadata",EMPTY,EMPTY);
				ConfigNode []nm = metaQ.resolveNodes(config, "Metadata");
				crs = nm[0].getValue("crs",crs);
                v21 = nm[0].getValue("version",21)==21;
			} catch (Exception e)
			{
				// We just use default parameter values.
			}
			database.releaseConnection(conn);

			// Fails construction if the CRS or its length unit is not meter, degree or foot.
			int unitType2 = unitCodeForCrs(crs);

			// Set up road network
			defNode = config.getSubNode("RoadNetwork");
			if (defNode != null)
			{
				roadNetwork = new HouseNumberMatcher(defNode,database,resources );
				// The road network must use exactly the metadata CRS; any difference fails
				// construction.
				if (crs.equals(roadNetwork.params.coordinateSystem))
					crs = roadNetwork.params.coordinateSystem;
				else
					throw new RaveException("Data in geocoding scheme +"+name+" uses different coordinate systems: "+
						roadNetwork.params.coordinateSystem);
			}
			else
				logger.info("No road network configured, not using range addresses.");

			// Set up point based addresses
			defNode = config.getSubNode("PointAddresses");
			if (defNode == null)
			{
				logger.info("No point addresses configured.");
			}
			else
				pointAddresses = new PointQuery(defNode, database, unitType2, v21);

			// Load address components such as normalizers etc.
			loadComponents(config);

			// Add partitions as well
			loadOnDemand = config.getValue("loadOnDemand",loadOnDemand);
			// Partitions are read ordered by minLevel, and each GeoPartition receives the list
			// built so far, so parents are presumably expected to come earlier.
			conn = database.getConnection();
			metaQ = new SqlConfigSource(conn);
			metaQ.registerQuery("Partition", "GeocodingScheme",
				"select * from partitions order by minLevel", EMPTY, 
				new String[]{"prefixes"});
			metaQ.registerQuery("prefixes", "Partition", "select prefix from prefixes where id=?",
				new String[]{"prefixid"}, EMPTY);
			ConfigNode []partitionNodes = metaQ.resolveNodes(config, "Partition");
			database.releaseConnection(conn);
			// Cache files live under the root scheme's name, which for a root scheme is its own
			// name.
			String baseDir2 = baseDir + File.separatorChar + rootName();

			// Set up all partitions
			HashMap pmap = new HashMap<>();
			for (ConfigNode defPart:  partitionNodes)
				partitions.add( new GeoPartition(defPart,partitions,database,baseDir2,normalizers,pmap, loadOnDemand, v21));
			// Partitions declared in the configuration are added after those from the database.
			for (ConfigNode defPart:  config.getSubNodes("Partition"))
				partitions.add( new GeoPartition(defPart,partitions,database,baseDir2,normalizers,pmap, loadOnDemand, v21));

			// Register base partitions
			rootPartition = findPartition(config.getValue("rootPartition", "root"));
			lengthUnits = new GeoMath(unitType2);
		}
		crs2 = config.getValue("crs", (String)null);
		// crs always holds a value at this point, so this check does not trigger.
		if (crs == null && crs2 != null)
			throw new RaveException("Crs not specified for source data, can not reproject in scheme +"+name);
		// A transformer is created only when the configured output CRS differs from the source
		// CRS; otherwise the inherited or null transformer stays.
		if (crs != null && crs2 != null && !crs.equals(crs2))
			this.transformer = CrsManager.getInstance().getTransformer(null, crs, crs2);
		this.crs = crs;

		logger.info("Geocoding scheme "+name+" initialized.");
	}

	// Create normalizers, formatters etc.
	private void loadComponents(ConfigNode config) throws Exception
	{
		// Each alias maps to the same TransformChain instance as the normalizer's own name.
		for (ConfigNode nn: config.getSubNodes("Normalizer"))
		{
			TransformChain nf = new TransformChain(nn);
			this.normalizers.put(nf.name, nf);
			for (ConfigNode alias: nn.getSubNodes("normalizerAlias"))
				this.normalizers.put(alias.getValue("name"), nf);
		}
		for (ConfigNode nn: config.getSubNodes("AddressFormatter"))
		{
			AddressStringFormatter nf = new AddressStringFormatter(nn);
			this.formatters.put(nf.name, nf);
		}
		// A PartitionStyle may only name a formatter defined earlier or inherited; otherwise
		// loading fails.
		for (ConfigNode nn: config.getSubNodes("PartitionStyle"))
		{
			String part = nn.getValue("partition");
			String f = nn.getValue("formatter");
			AddressStringFormatter gf = formatters.get(f);
			if (gf == null)
				throw new RaveException("Unknown formatter "+f+" in partitionStyle.");
			partitionFormatters.put(part,gf);
		}
	}

	/**
	 * Returns the unit code used by GeoMath and GridParameters: 1 meter, 0 degree, 2 foot.
	 */
	private static int unitCodeForCrs(@NonNull String crs) throws RaveException
	{
		try
		{
			String unitType = CrsManager.getInstance().getLengthUnit(crs);
			if ("meter".equals(unitType))
				return 1;
			else if ("degree".equals(unitType))
				return 0;
			else if ("foot".equals(unitType))
				return 2;
			else
				throw new RaveException("length unit in CRS in scheme unknown: "+crs);
		} catch (IllegalArgumentException e)
		{
			throw new RaveException("CRS in scheme unknown: "+crs);
		}
	}

	/**
	 * Only a root scheme releases resources, because child schemes share its database, road
	 * network and partitions.
	 */
	public final void release()
	{
		if (parent == null)
		{
		if (roadNetwork != null)
			{
			roadNetwork.params.close();
			roadNetwork = null;
			}
			if (pointAddresses != null)
				pointAddresses = null;
			if (database != null)
				database.close();
			partitions.clear();
			partitionFormatters.clear();
			formatters.clear();
			normalizers.clear();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Helper functions
	//-----------------------------------------------------------------------------------------------------------------

	@NonNull private String rootName()
	{
		GeocodingScheme d = this;
		while (d.parent != null)
			d = d.parent;
		return d.name;
	}

	/**
	 * Walks up the partition parents and returns the nearest style match, or null if no ancestor
	 * has one.
	 */
	public final AddressStringFormatter findFormatter(GeoPartition partition)
	{
		do
		{
			AddressStringFormatter i = partitionFormatters.get(partition.name);
			if (i != null)
				return i;
			partition = partition.parent;
		}
		while (partition != null);
		return null;
	}

	@NonNull private GeoPartition findPartition(@NonNull String lookFor) throws RaveException
	{
		for (GeoPartition p: partitions)
			if (lookFor.equals(p.name))
				return p;
		throw new RaveException("Unknown partition: "+lookFor);
	}

	private static void loadArguments(@NonNull ConfigNode ctx, @NonNull HashMap<String, String> params) throws ConfigException2
	{
		for (ConfigNode an: ctx.getSubNodes("Argument"))
		{
			// A missing name or value becomes an empty string; a repeated name keeps the last
			// value.
			String name = an.getValue("name","").trim();
			String value = an.getValue("value","").trim();
			params.put(name, value);
		}
	}

	@Nullable private RequestAccessController createAccessController(@Nullable ConfigNode acNode) throws Exception
	{
		// Without its own element a scheme inherits the parent's controller, or has none.
		if (acNode == null) 
		{
			logger.info("No plugin access controller in use in scheme "+name);
			return parent != null ? parent.accessController : null;
		}
		String cn = acNode.getValue("class", (String)null);

		Object o;
		try
		{
			o = classLoader.loadClass(cn).newInstance();
		} catch (Exception e)
		{
			logger.error("Dataset configuration invalid, failed to create access controller "+
				e.getClass().getName()+" ("+e.getMessage()+") for scheme "+name);
			throw new Exception("Failed to create access controller",e);
		}
		if (!(o instanceof RequestAccessController))
		{
			String msg = "Access controller is not a RequestAccessController in scheme "+name;
			logger.error(msg);
			throw new Exception(msg);
		}
		HashMap<String,String> params = new HashMap<>();
		GeocodingScheme.loadArguments(acNode, params);
		((RequestAccessController)o).config(params);

        logger.info("Access controller "+cn+" is in use in scheme "+name);
		return (RequestAccessController)o;
	}
}
