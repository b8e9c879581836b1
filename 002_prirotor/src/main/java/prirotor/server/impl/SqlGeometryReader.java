package prirotor.server.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import prirotor.misc.ConfigNode;

/**
 * Reads geometries in WKT format (POLYGON, LINESTRING or POINT) from an SQL
 * database and passes them to a GeometrySink. The configured query may
 * contain ":inMBR", which is replaced by a condition selecting the geometries
 * that intersect the requested envelope. The result set must contain a
 * "category" column and the configured geometry column.
 */
public final class SqlGeometryReader extends Operation
{
    // Configuration values
    private final String connectionString;
    private final String driver;
    private final String geometryField;
    private final String geometryQueryField;
    private final String queryTemplate;
    private final String dbEngine; /* "mysql" or "postgresql" */
    private final String crsId;
    private final String extraClause = null;
    private final String categoryColumn = "category";
    
    private double lineRadius = 0;
    private double pointRadius = 0;

    private final DbConnectionPool connectionFactory;
    
    
    public SqlGeometryReader(ConfigNode configuration) throws ConfigException2
    {

        connectionString = configuration.getValue("connectionString");
        driver = configuration.getValue("driver", (String) null);
        geometryField = configuration.getValue("geometryField", "geometry");
        geometryQueryField = configuration.getValue(
        	"geometryQueryField",
        	geometryField);
        dbEngine = configuration.getValue("dbEngine", "mysql");
        crsId = configuration.getValue("CRSID", "4326"); // Default to "EPSG:4326"/WGS84
        lineRadius = configuration.getValue("lineRadius",lineRadius);
        pointRadius = configuration.getValue("pointRadius", pointRadius);
	queryTemplate = configuration.getContents();

	if (driver == null)
	{
	    connectionFactory = new DbConnectionPool(null, connectionString, 1);
	}
	else
	{
	    connectionFactory = new DbConnectionPool(driver, connectionString, getClass().getClassLoader(), 1);
	}           		
    }

    /**
     * WKT parser to parse the results from a SQL query. The parser
     * makes assumptions on how the input is formated and contains neither
     * sophisticated validity or error checking.
     * @param envelope	Specifies the envelope to use for selection
     * @param sink 	receives the parsed geometries.
     */
    @Override
    public final void apply(Envelope2 envelope, GeometrySink sink)
    {
	Connection dbCon = null;
	PreparedStatement stmt = null;
	ResultSet result = null;
	long start = System.currentTimeMillis();
	int counter = 0;
	try
	{
	    // Open a database connection
	    dbCon = (Connection) connectionFactory.acquire();

	    // Execute the query
	    String sqlEnvelopePolygon = "'Polygon((" +
		envelope.getX() + " " +
		envelope.getY() + "," +
		envelope.getMaxX() + " " +
		envelope.getY() + "," +
		envelope.getMaxX() + " " +
		envelope.getMaxY() + "," +
		envelope.getX() + " " +
		envelope.getMaxY() + "," +
		envelope.getX() + " " +
		envelope.getY() + "))'";
	    
	    // Any engine name other than "mysql" (case ignored) gets the PostgreSQL "&&" form, which
	    // also carries the CRS id as SRID; the MySQL form carries none.
	    String inMBR =
	    	dbEngine.equalsIgnoreCase("mysql") ?
	    	    "MBRIntersects(GeomFromText(" +
		    	    sqlEnvelopePolygon + ")," + geometryQueryField + ")" :
		    // PostgreSQL
		    	    geometryQueryField + " && ST_GeomFromText(" +
			    	    sqlEnvelopePolygon + "," + crsId + ")";

	    // Every ":inMBR" in the template is replaced by the envelope test; a template without it
	    // runs unchanged and returns every row, whatever the envelope.
	    stmt = dbCon.prepareStatement(queryTemplate.replaceAll("\\:inMBR", inMBR));
	    stmt.setFetchSize(20);
	    result = stmt.executeQuery();

	    // Convert into data structure
	    ArrayList xpoints = new ArrayList();
	    ArrayList ypoints = new ArrayList();
            while (result.next())
            {
        	counter++;
        	String category = result.getString(categoryColumn);
        	String geometry = result.getString(geometryField);
        	boolean ok = true;

        	// Parse the geometry (WKT format)
        	if (geometry.startsWith("POLYGON"))
        	{
        	    // Support for holes (multiple rings) -> using multiple calls to parsePolygon
        	    int offset = geometry.indexOf('(') + 1;

        	    try
        	    {
        		// Each call parses the ring starting at the next '(' after offset and returns the
        		// position just past its ')', so rings are collected in order until no '(' is
        		// left.
        		while ((offset =
        		    parsePolygon(geometry, offset, xpoints, ypoints)) != -1)
        		    ;
        	    }
        	    catch (RuntimeException e)
        	    {
        		System.out.println("Error when reading polygon coordinates " +
        					"(skipped) for category : " + category +
        					", geometry (too big??), " + geometry.length() + ", " +
        					geometry.substring(0, Math.min(100,geometry.length())) + " ...");
        		e.printStackTrace();
        		ok = false;
        	    }

        	    // Pass the polygon rings to the sink
        	    if (ok)
        	    {
        		// Rings parsed before a failure are dropped along with the rest, because the lists
        		// are cleared below in both cases.
        		sink.addLineStrings(
        		    xpoints, ypoints,
        		    category
        		    );
        	    }
        	    // The lists are reused for every polygon row, so they must be emptied before the
        	    // next row is parsed.
        	    xpoints.clear();
        	    ypoints.clear();
        	}
        	else if (geometry.startsWith("LINESTRING"))
        	{
        	    double[][] points = null;
        	    try
        	    {
        		points = parseLineString(geometry);
        	    }
        	    catch (RuntimeException e)
        	    {
        		System.out.println("Error when reading linestring coordinates " +
    					"(skipped) for category : " + category +
    					", geometry (too big??), " + geometry.length());
		
		e.printStackTrace();
		ok = false;
        	    }
        	    if (ok)
        	    {
        		// points is non-null here, because ok stays true only when parseLineString
        		// returned normally.
        		sink.addRings(
        		    points[0], points[1],
        		    lineRadius,
        		    category
        		    );
        	    }
        	} // Linestring
        	else if (geometry.startsWith("POINT"))
        	{
        	    // Parses WKT format
        	    String str = geometry;

        	    int offset = str.indexOf('(');
        	    if (offset < 0)
        	    {
        		// Unlike polygon and linestring errors, a bad point or an unknown geometry type
        		// aborts the whole read rather than skipping the row.
        		throw new RuntimeException("Invalid point");
        	    }
        	    int end = str.indexOf(')',offset);
        	    String pointStr = str.substring(offset+1, end);
        	    // Coordinates are split on runs of spaces; a leading space would yield an empty
        	    // first component and a NumberFormatException.
        	    String[] pointXY = pointStr.split(" +");
        	    if (pointXY.length < 2)
        	    {
        		throw new RuntimeException(
        			"Invalid point, too few components");
        	    }

        	    double[] point =
        		new double[]{
        		Double.parseDouble(pointXY[0]),
        		Double.parseDouble(pointXY[1])
        	    };

        	    sink.addPoint(point[0], point[1], pointRadius, category);
        	}
        	else
        	{
        	    throw new RuntimeException(
        		"Unsupported geometry in reply: " +
        		geometry);
        	}
            } // result.next()[while]
            stmt.close();
	}
	catch (SQLException e)
	{
	    // Only the message is kept; the SQLException itself is not attached as the cause.
	    throw new RuntimeException("SQL Reader failed: " + e.getMessage());
	}
	finally
	{
	    if (result != null)
	    {
		try
		{
		    result.close();
		}
		catch(SQLException ee)
		{
		    System.out.println("Error when closing result: " + ee);
		}
	    }
	    if (stmt != null)
	    {
		try
		{
		    stmt.close();
		}
		catch(SQLException ee)
		{
		    System.out.println("Error when closing statement: " + ee);
		}
	    }
	    if (dbCon != null)
	    {
		// The connection goes back to the pool on every path, including parse exceptions that
		// escape the loop.
		connectionFactory.release(dbCon);
	    }
	    long end = System.currentTimeMillis();
	    // The count includes rows that were skipped or that caused the read to fail.
	    System.out.println("Added " + counter + " objects in " + (end-start) + "ms");
	}
    }

    /**
     * Parses one polygon. The return value is the position of the
     * next polygon, or -1 if no more polygons (rings) are found.
     */
    private static int parsePolygon(
	String str,
	int offset,
	ArrayList<double[]> xpoints,
	ArrayList<double[]> ypoints)
    {
	// find the start of points
	int start = str.indexOf('(', offset);
	// No further '(' means no more rings; this is the loop's stop signal.
	if (start < 0)
	{
	    return -1;
	}
	// find the end of points
	int end = str.indexOf(')', start);
	// Assumes a ')' follows; if it is missing, end is -1 and substring throws, which the caller
	// turns into a skipped polygon.
	String pointsStr = str.substring(start+1, end);
	String[] points = pointsStr.split(",");
	double[] x = new double[points.length];
	double[] y = new double[points.length];
	for (int i = 0; i < points.length; i++)
	{
	    String[] pointXY = points[i].split(" +");
	    x[i] = Double.parseDouble(pointXY[0]);
	    y[i] = Double.parseDouble(pointXY[1]);
	}
	xpoints.add(x);
	ypoints.add(y);

	// Resuming just past ')' lets the next search find the following ring's '('.
	return end + 1;
    }
    
    /**
	 * Parses one linestring.
	 * @param str	string
	 */
	private static double[][] parseLineString(String str) {
		int start = str.indexOf('(');
		if (start < 0) {
			throw new RuntimeException("Invalid linestring");
		}
		int end = str.indexOf(')',start);
		// Only the first parenthesised list is read, so for nested input only the first part is
		// returned.
		String pointsStr = str.substring(start + 1, end);
		String[] points = pointsStr.split(",");
		double[] x = new double[points.length];
		double[] y = new double[points.length];
		for (int i = 0; i < points.length; i++) {
			String[] pointXY = points[i].split(" +");
			x[i] = Double.parseDouble(pointXY[0]);
			y[i] = Double.parseDouble(pointXY[1]);
		}
		// Index 0 holds the x array and index 1 the y array, both the same length.
		return new double[][] { x, y };
	}
}
