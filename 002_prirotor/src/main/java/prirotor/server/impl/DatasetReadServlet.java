/*
 * Serves vector dataset tiles over HTTP as one binary stream, with doGet delegating to doPost.
 * doPost parses the request, resolves the handle to a database and app id, checks the dataset
 * path, and then writes the requested tiles in order. Each tile goes out as a 10-byte header built
 * by GeoUtils.encodeThreeInts from its length, x and y, followed by its bytes. A loaded tile can
 * append its overlapping children to the same tileinfo list, so one request can walk down the tile
 * tree until the requested level or the byte limit is reached. Failures are answered by writing a
 * header carrying a code from 999996 to 999999 and returning.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.IntArray;
import prirotor.server.vectormodule.VectorServiceAccessController;

@SuppressWarnings("serial")
public final class DatasetReadServlet extends HttpServlet
{
    private static final Logger		logger		    = LogManager.getLogger("prirotor.server.vectormodule.DatasetRead");
    private final ServiceState       server;

    public DatasetReadServlet(@NonNull ServiceState vectormodule)
    {
        server = vectormodule;
    }
    
    @Override
    public final void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        doPost(req, resp);
    }

    @Override
    public final void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        ServerUtils.setNoCacheHeaders(resp);
        ServletOutputStream os = resp.getOutputStream();
        resp.setContentType("application/octet-stream");
        resp.setCharacterEncoding("UTF-8");
        
        String  handle = null;
        String  dsName          = null;
        String  v               = null;
        IntArray    boundsInfo  = null;
        int         level       = 0;
        IntArray    subtileInfo = null;
        
        // Any parse failure lands in the catch below and is answered with 999999. This includes a
        // missing parameter: getParameter returns null, which parseIntList and Integer.parseInt
        // both reject.
        try
        {
            handle = req.getParameter("handle");
            dsName          = req.getParameter("ds");
            v               = req.getParameter("v");
            boundsInfo      = parseIntList(req.getParameter("bounds"));
            level           = Integer.parseInt(req.getParameter("level"));
            subtileInfo     = parseIntList(req.getParameter("tileinfo"));
            
            // tileinfo is a flat list of 7-int records: left, bottom, right, top, level, tile x,
            // tile y. A count such as 13 is rejected here.
            if(subtileInfo.size() % 7 != 0)
                throw new Exception("Illegal number of entries in parameter tileinfo");
        }
        catch(Exception e)
        {
            if(logger.isDebugEnabled())
                logger.debug("Illegal parameters in request:" + e.getMessage());
            
            // Every request parameter is dumped at debug level so the malformed request can be
            // seen.
            Enumeration<String>  parameterNames = req.getParameterNames();
            
            while(parameterNames.hasMoreElements())
            {
                String key = parameterNames.nextElement();
                
                if(logger.isDebugEnabled())
                    logger.debug(key +"=" + req.getParameter(key));
            }
            
            GeoUtils.writeHeaderBytes(os, 999999);
            return;
        }
        
        // The peer key is parsed into a dotted value to validate the handle, and is passed
        // unchanged to the request log at the end.
        final String    peer    = GeoUtils.getSessionKey(req);
        
        if(logger.isTraceEnabled())
            logger.trace("ds="+dsName+" v="+v+" bounds="+req.getParameter("bounds")+" level="+level+" tileinfo="+req.getParameter("tileinfo"));
        
        String      databaseName;
        int         appId;
        
        try
        {
            // The two failure types of parseHandle map to distinct codes: 999998 for an invalid
            // handle and 999996 for a denied one.
            HandleResult ri = VectorModuleUtils.parseHandle(handle, GeoUtils.parseDottedValue(peer));
            
            databaseName    = ri.databaseName;
            appId           = ri.appId;
        }
        catch(InvalidHandleException ihe)
        {
            logInvalidHandle(handle, ihe.getMessage());
            GeoUtils.writeHeaderBytes(os, 999998);
            return;
        }
        catch(AccessDeniedException ade)
        {
            logInvalidHandle(handle, ade.getMessage());
            GeoUtils.writeHeaderBytes(os, 999996);
            return;
        }
        
        final DatabaseInfo	db      = server.findDatabase(databaseName);
        final String 		dbName  = db.file.getAbsolutePath();
        
        // The path is the database directory plus the dataset name, plus "." and the version when
        // one is given. For example, ds "roads" with v "2" gives <dbdir>/roads.2.
        String  tilePath = dbName + "/" + dsName;
        
        if(v != null && !v.isEmpty())
            tilePath += '.' + v;
        
        final File 台目  = new File(tilePath);
        
        // dsName and v come straight from the request, so the path is checked to stay inside the
        // database directory before any file is touched.
        if(! GeoUtils.isInsideDirectory(new File(dbName), 台目))
        {
            logger.warn("Potential attack: will not read dataset " + dsName);
            GeoUtils.writeHeaderBytes(os, 999997);
            return;
        }
        
        if(! 台目.exists())
        {
            if(logger.isDebugEnabled())
                logger.debug("Can not read dataset " + dsName);
            
            GeoUtils.writeHeaderBytes(os, 999997);
            return;
        }

        // totalRead counts only tile payload bytes, not the 10-byte headers; header is reused for
        // every tile.
        int      totalRead = 0;
        int         tiles   = 0;
        byte[]      header  = new byte[10];

        DatasetInfo ds = db.getDataset(dsName);

        // A dataset that is missing from the database info or marked hidden gets the same 999997
        // answer as a missing directory.
        if(ds == null || ds.hidden)
        {
           logger.warn("Attempt to read from non existing dataset " + dsName + " in database " + dbName);
           GeoUtils.writeHeaderBytes(os, 999997);
           return;
        }
        
        // The size is read again on every pass because collectSubtiles appends records to
        // subtileInfo inside the loop. For example, one root record with two overlapping children
        // grows from 7 to 21 entries, and the loop goes on to the children.
        for(int i=0; i<subtileInfo.size(); i += 7)
        {
            // The result stays 0 when no access controller is attached, so every tile is then
            // loaded without a check.
            int	resultConstant  = 0;

           	int tileLevel = subtileInfo.get(i+4);
            int tileX     = subtileInfo.get(i+5);
            int tileY     = subtileInfo.get(i+6);
            
            Object aic;
            if((aic = server.attachment) != null && aic instanceof VectorServiceAccessController)
            {
                VectorServiceAccessController ac = (VectorServiceAccessController) aic;
                int[] bounds = new int[] {subtileInfo.get(i), subtileInfo.get(i+1), subtileInfo.get(i+2), subtileInfo.get(i+3)};
            	
            	// The record's bounds are scaled by the dataset's x and y factors before they are
            	// checked.
            	resultConstant = ac.readTile(appId, databaseName, dsName, tileLevel, bounds[0]*ds.xFactor, bounds[1]*ds.yFactor, bounds[2]*ds.xFactor, bounds[3]*ds.yFactor);

            	// Results 2 and 3 deny access to the tile
            	if(resultConstant == 2 || resultConstant == 3)
            	{
				    logger.warn("Access denied for user " + appId + ", tile"+ bounds[0]+bounds[1]+bounds[2]+bounds[3]);
            	}
            }

            // Any result other than 0 or 1 keeps the shared empty tile, so a denied tile still
            // produces a header and the empty payload instead of ending the response.
            SimpleTile tile = EmptyTile.getInstance();
            
            if(resultConstant == 1 ||
               resultConstant == 0)
            {
                tile = new SimpleTile(tileLevel, ds.simple ? 1 : 0, ds.subtileInfoId);
                
                try
                {
                    // Tile x names the .rlib file and tile y is the byte offset into it. For
                    // example, x 3 and y 1200 read <path>/3.rlib starting at byte 1200.
                    tile.load(tilePath, String.valueOf(tileX), tileY);
                }
                catch(MissingTileException mte)
                {
                    // Tile does not exist, that is okay.
                    tile = EmptyTile.getInstance();
                }
                catch(Exception e)
                {
                    logger.warn("Exception loading tile from" + databaseName + "." + dsName + " " + e);
                    // This return comes after earlier tiles may already have been written, and it
                    // skips both the close and the request log below.
                    GeoUtils.writeHeaderBytes(os, 999999);
                    return;
                }
            }
            
            totalRead += tile.length;
            
            GeoUtils.encodeThreeInts(tile.length, tileX, tileY, header);

            // Throttling is applied with the payload size before the bytes are written.
            server.throttle(tile.length);
            
            os.write(header, 0, 10);
            os.write(tile.data, 0, tile.length);
            
            if(logger.isTraceEnabled())
                logger.trace("Returned tile in dataset " + dsName + " level " + tile.level + ", tile " + tileX + ":" + tileY);
            
            tiles++;
            
            // The limit is checked after a tile is written, so a response can go past server.maxBytesPerRequest
            // by up to one tile.
            if(totalRead > server.maxBytesPerRequest)
            {
                logger.debug("Max size per request reached, prematurely stopping request");
                break;
            }
            
            // Only tiles above the requested level expand their children. EmptyTile has no subtile
            // section, so collecting from it adds nothing.
            if(tile.level > level)
                tile.collectSubtiles(boundsInfo, subtileInfo);
        }
        
        try
        {
            os.close();
        }
        catch(SocketException SE)
        {
            // This is ok.
            logger.debug("Socket closed by client (close).");
        }
        
        // Scaled request bounds are built only while the worker is active; otherwise null is
        // passed to logRequest.
        final double[]	bounds  = server.worker.isActive() ? new double[] {boundsInfo.get(0)*ds.xFactor, boundsInfo.get(1)*ds.yFactor, boundsInfo.get(2)*ds.xFactor, boundsInfo.get(3)*ds.yFactor} : null;
        
        server.worker.logRequest(handle, totalRead, bounds, level, dsName, appId, peer);

        if(logger.isDebugEnabled())
            logger.debug("Read dataset " + dsName + " level " + level + ", " + tiles + " tiles, totally " + totalRead + " bytes for customer " + appId);
    }

    private static void logInvalidHandle(String handle, String message)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Invalid handle:" + message);
            logger.debug("handle=" + handle);
        }
    }
    
    /**
     * Splits on runs of whitespace and parses each token, so " 10  20 -5" gives [10, 20, -5] and
     * an empty string gives an empty list. A non-numeric token throws NumberFormatException.
     */
    private static @NonNull IntArray parseIntList(@NonNull String s)
    {
        IntArray    list = new IntArray();
        int         pos = 0;
        
        for(;;)
        {
            while(pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
            
            int begin = pos;
            
            while(pos < s.length() && !Character.isWhitespace(s.charAt(pos)))
                pos++;
            
            if(begin == pos)
                break;
            
            int v = Integer.parseInt(s.substring(begin, pos));
            
            list.add(v);
        }

        return list;
    }
}
