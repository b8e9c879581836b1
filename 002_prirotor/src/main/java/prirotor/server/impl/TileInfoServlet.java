package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Returns the tile settings of a named tile cacher.
 */
public final class TileInfoServlet extends HttpServlet
{
/**
 * Supplies the tile settings of the available tile cachers.
 */
public interface TileCacherSource
    {

    /**
     * Gets cacher with given name.
     *
     * @param name The name of cacher (i.e., configuration) to return.
     *
     * @return The cacher, or <code>null</code> if there is no such cacher.
     */
    public GridSettings getTileCacher(final String name) throws IOException;
    }

/**
 * Source of information about the available tile cachers.
 */
private final TileCacherSource tileCacherSource;

/**
 * Checks access to aliased cachers.
 */
private final BaseAccessController accessController;

/**
 * Checks and records access and resolves names.
 */
private final AccessManager accessManager;

/**
 * Creates servlet.
 *
 * @param source	The source of information about the available tile cachers.
 * @param controller	Checks access to aliased cachers.
 * @param manager	Checks and records access and resolves names.
 */
public TileInfoServlet (
    final TileCacherSource source,
    final BaseAccessController controller,
    final AccessManager manager) {
    this.tileCacherSource = source;
    this.accessController = controller;
    this.accessManager = manager;
    }

@Override
protected final void doGet (
    final HttpServletRequest req, 
    final HttpServletResponse response) throws ServletException, IOException
    {
    // GET is handled exactly like POST, so the name may come from either the query or the body.
    doPost (req, response);
    }
    
@Override
protected final void doPost (
    final HttpServletRequest req, 
    final HttpServletResponse response) throws ServletException, IOException
    {
    // Headers are set before any branch so error responses carry them too.
    RequestUtils.setCorsHeaders (response, "*", "GET,POST");
    ServerUtils.setNoCacheHeaders (response);
    
    final String name;
    if ((name = req.getParameter ("name")) == null)
        {
        ServerUtils.createResponse (req, response, "javascript", null, true).writeError (
            "PARAM_ERROR",
            "Missing parameter: name",
            HttpServletResponse.SC_BAD_REQUEST);
        return;
        }
    
    /* Check if name is an alias. */
    
    final GridSettings tiles;
    // Aliases bypass the access manager's request check; only the access controller's expiry
    // result gates them, and the alias name itself is passed to the cacher source rather than a
    // resolved URL.
    if (this.accessController.aliasRegistry.containsAlias (name))
        {
        /* If so, ensure that access is allowed. */
        
        final int accessAllowed;
        // Only the result 3 is treated as expired here; every other result falls through and the
        // cacher is looked up.
        if ((accessAllowed = this.accessController.isAccessAllowed (
            name,
            req.getRequestURL ().toString ())) == 3)
            {
            ServerUtils.createResponse (req, response, "javascript", null, true).writeError (
                "ACCESS_DENIED",
                String.format ("Alias '%s' has expired.", name),
                HttpServletResponse.SC_OK);
            return;
            }
        
        /* Get configuration information from the aliased cacher. */
        
        if ((tiles = this.tileCacherSource.getTileCacher (name)) != null)
            this.accessManager.recordAccess (req, "map2", "tilecacher", name, 1);
        }
    
    /* Name is not an alias. Check access and resolve the name. */
    
    else
        {
        final AccessManager.AccessResult acc;
        // The request access check comes before name resolution, so a denied request never reaches
        // the cacher source.
        if (!(acc = this.accessManager.checkRequestAccess (req, "map2", "tilecacher", name, false)).isSuccess ())
            {
            ServerUtils.createResponse (req, response, "javascript", null, true).writeError (
                "ACCESS_DENIED", acc.getMessage (),
                acc.getStatus ());
            return;
            }
        
        /* Get configuration information from the cacher the name resolves to. */
        
        final String tilesUrl = this.accessManager.resolveServiceUrl ("map2", "tilecacher", name);
        // The lookup key on this path is the resolved service URL, while the error below still
        // quotes the requested name.
        tiles = this.tileCacherSource.getTileCacher (tilesUrl);
        }
    
    // Both paths converge here; a null from either lookup yields the same 400 response.
    if (tiles == null)
        {
        ServerUtils.createResponse (req, response, "javascript", null, true).writeError (
            "PARAM_ERROR",
            String.format ("No tile cacher with name '%s'.", name),
            HttpServletResponse.SC_BAD_REQUEST);
        return;
        }
    
    final StructuredWriter out = ServerUtils.createResponse (req, response, "javascript", null, true);
    
    out.beginObject ("tilesInfo");
    {
    if (StringUtils.isNotEmpty (tiles.copyright))
        out.writeString ("copyright", tiles.copyright);
    out.writeValue ("originX", Double.toString (tiles.originX));
    out.writeValue ("originY", Double.toString (tiles.originY));
    out.writeValue ("tileWidthPix", Integer.toString (tiles.tileWidthPix));
    out.writeValue ("tileHeightPix", Integer.toString (tiles.tileHeightPix));
    out.writeValue ("nominalToMeter", Double.toString (tiles.nominalToMeter));
    out.writeString ("projection", tiles.projection);
    
    out.beginArray ("zoomStepExtents");
    {
    // One entry per zoom step; tileHeightGeo is indexed by the same i, so it must be at least as
    // long as tileWidthGeo.
    for (int i = 0; i < tiles.tileWidthGeo.length; ++ i)
        {
        out.beginArray ("zoomStepExtent");
        out.writeValue ("width", Double.toString (tiles.tileWidthGeo [i]));
        out.writeValue ("height", Double.toString (tiles.tileHeightGeo [i]));
        out.endArray ();
        }
    }
    out.endArray ();
    }
    out.endObject ();
    
    out.finish ();
    }

}
