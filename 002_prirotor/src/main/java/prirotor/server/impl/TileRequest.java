/*
 * Turns an incoming tile request into a cacher and a tile coordinate, or returns null after
 * rejecting it. Two address forms are accepted: a slippy path of name, z, x and y with an optional
 * extension, or the query parameters name, tx, ty and zoomStep. Names found among the aliases go
 * through alias access checks and are looked up as given. Other names go through
 * checkRequestAccess and are mapped by resolveServiceUrl before the lookup. Coordinates are parsed
 * only once the cacher is known, because slippy coordinates are converted with its XYZ API
 * settings and grid geometry, and the zoom step is then checked against the cacher's range.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class TileRequest {
  /**
   * Matches a trailing extension such as ".png" so it can be removed before the path is split.
   */
  private final static Pattern extensionPattern = Pattern.compile("\\.[a-zA-Z]+$");

  public final @NonNull TileCoordinate tile;
  public final @NonNull TileCacherInfo cacher;
  private @NonNull String cacherName;
  
  private TileRequest(@NonNull String cacherName, @NonNull TileCoordinate tile, @NonNull TileCacherInfo cacher) {
    this.cacherName = cacherName;
    this.tile = tile;
    this.cacher = cacher;
  }

  public static @Nullable TileRequest parse( //
    @NonNull HttpServletRequest request, //
    @NonNull HttpServletResponse response, //
    @NonNull TileCacheManager cachers, //
    @NonNull BaseAccessController aliasAccess, //
    @NonNull AccessManager authorizer //
  ) throws IOException {
    
    String cacherName = null;
    TileCoordinate tile = null;
    TileCacherInfo cacher;
    String path = request.getPathInfo();
    // Any non-empty path info selects the slippy form; otherwise the query parameters are used.
    boolean xyzSlippyMap = path != null && !path.isEmpty();
    String[] pathFragments = ArrayUtils.EMPTY_STRING_ARRAY;
    if (xyzSlippyMap) {
      // After the extension is removed, the path is split on "/" and must give exactly four
      // pieces, read as name, z, x and y.
      pathFragments = extensionPattern.matcher(path).replaceAll("").split("/");
      if (pathFragments.length != 4) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid slippy path: " + path);
        return null;
      }

      cacherName = pathFragments[0];
    } else {
      cacherName = ServerUtils.getRequiredParameterOrFail(request, "name", response);
      if (cacherName == null) return null;
    }

    if (cachers.aliases.next().containsAlias(cacherName)) {

      final int code = aliasAccess.isAccessAllowed(cacherName, request.getRequestURL().toString());
      // Code 3 is reported as an expired alias; every other code lets the request continue.
      if (code == 3) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Alias '%s' has expired.", cacherName));
        return null;
      }

      cacher = cachers.findCacher(cacherName);
      if (cacher != null) {
        // Access is recorded only when the alias resolves to a cacher.
        authorizer.recordAccess(request, "map2", "tilecacher", cacherName, 1);
      }
    } else {
      AccessManager.AccessResult r = authorizer.checkRequestAccess(request, "map2", "tilecacher", cacherName, true);
      if (!r.isSuccess()) {
        r.sendError(response);
        return null;
      }

      // The lookup uses the resolved name, while the request keeps the original cacherName.
      cacher = cachers.findCacher(authorizer.resolveServiceUrl("map2", "tilecacher", cacherName));
    }

    // An unknown cacher ends parsing here, with no response written by this method.
    if (cacher == null) return null;
    if (xyzSlippyMap) {
      tile = parseSlippyTile(pathFragments, cacher, response);
    } else {
      tile = parseQueryTile(request, response);
    }

    if (tile == null) return null;
    // Negative steps are rejected even if minZoomStep allows them, and the range is inclusive at
    // both ends.
    if (tile.zoomStep < 0 || tile.zoomStep < cacher.minZoomStep || tile.zoomStep > cacher.maxZoomStep) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Invalid zoom step '%d'.", tile.zoomStep));
      return null;
    }

    return new TileRequest(cacherName, tile, cacher);
  }

  private static @Nullable TileCoordinate parseQueryTile( //
    @NonNull HttpServletRequest request, //
    @NonNull HttpServletResponse response //
  ) throws IOException {

    TileCoordinate tile = null;
    try {
      // A missing or non-numeric parameter throws, and the catch turns it into 400 with the
      // exception message.
      int x = Integer.parseInt(ServerUtils.getRequiredParameter(request, "tx"));
      int y = Integer.parseInt(ServerUtils.getRequiredParameter(request, "ty"));
      int z = Integer.parseInt(ServerUtils.getRequiredParameter(request, "zoomStep"));
      tile = new TileCoordinate(x, y, z);
    } catch (Exception e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
      return null;
    }
    return tile;
  }

  private static TileCoordinate parseSlippyTile( //
    @NonNull String[] pathFragments, // 
    @NonNull TileCacherInfo cacher, //
    @NonNull HttpServletResponse response //
  ) throws IOException {
    TileCoordinate tile;
    try {
      // 0 = alias
      // 1 = z
      // 2 = x
      // 3 = y
      TileCacherInfo.XyzApiConfig api = cacher.xyzApi;
      if (api == null) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No XYZApi configured for map '%s'.", pathFragments[0]));
        return null;
      }
      GridSettings geo = cacher.tileSource.geometry;
      int z = Integer.parseInt(pathFragments[1]);
      int tx = Integer.parseInt(pathFragments[2]);
      int ty = Integer.parseInt(pathFragments[3]);
      // Maps API zoom to grid zoom: with offsetZ 2 and z 5, the result is 7, or -3 when either
      // reverse flag is set.
      if (!api.reverseZ && !api.reverseZaxis) z = api.offsetZ + z;
      else z = api.offsetZ - z;
      // Checked before z indexes the geometry arrays; a z that is still out of their range throws,
      // and the catch turns that into 400.
      if ((z < 0 && z < cacher.minZoomStep) || z > cacher.maxZoomStep) throw new Exception("Invalid zoom step requested.");

      // Shifts x by whole tiles between the API origin and the grid origin: an API originX of
      // 1000, a grid originX of 0 and a width of 250 add 4.
      if (api.originX != null) tx += (int) Math.round((api.originX - geo.originX) / geo.tileWidthGeo[z]);
      if (api.originY != null) {
        double start = api.originY;
        if (api.reverseY) start = -start;
        // Flips the row to count from the other side of the origin, so ty 0 becomes -1 and ty 3
        // becomes -4, before the origin offset is added.
        if (api.reverseY || api.reverseYaxis) ty = -(ty + 1);
        ty += (int) Math.round((start - geo.originY) / geo.tileHeightGeo[z]);
      }

      tile = new TileCoordinate(tx, ty, z);
    } catch (Exception e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
      return null;
    }
    return tile;
  }
}
