/*
 * Serves a single tile image over HTTP, treating GET and POST the same way. TileRequest.parse
 * parses and authorizes the request. A tile outside the cacher's configured areas gets the
 * cacher's default image, a conditional request can end with 304 from the repository timestamp,
 * and an overloaded pool gets 503. Otherwise the tile is read from the cacher's store, created and
 * read again if it is missing, and written out. The content type comes from the image format, and
 * ten-day caching headers are added unless local caching is prevented. HttpStatusException from
 * the repository or from creation becomes 500.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class GetTileServlet extends HttpServlet {

  private final static String implName = "prirotor.server.mapmodule.tiling.cacher.GetTile";
  private final static Logger logger = LogManager.getLogger(implName);

  private final @NonNull TileCacheManager cachers;
  private final @NonNull AccessManager authorizer;
  private final @NonNull BaseAccessController aliases;

  public GetTileServlet( //
    final @NonNull TileCacheManager cachers, //
    final @NonNull BaseAccessController aliases, //
    final @NonNull AccessManager authorizer 
  ) {
    
    this.cachers = cachers;
    this.aliases = aliases;
    this.authorizer = authorizer;
  }

  /* @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) */
  @Override
  protected final void doGet(@NonNull HttpServletRequest req, @NonNull HttpServletResponse response) throws ServletException, IOException {
    // GET takes the same path as POST, so both accept the same parameters and checks.
    doPost(req, response);
  }

  /* @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) */
  @Override
  protected final void doPost(@NonNull HttpServletRequest req, @NonNull HttpServletResponse response) throws ServletException, IOException {
    RequestUtils.setCorsHeaders(response, "*", "GET,POST");

    final TileRequest request = TileRequest.parse(req, response, cachers, aliases, authorizer);
    // A null result ends the request here; any error status comes from parse.
    if (request == null) return;
    if (logger.isTraceEnabled()) logger.trace("Processing request: " + req.getQueryString());

    // Computes the tile's geographic bounds as origin plus index times tile size at that zoom
    // step. With originX 0, a tile width of 256 and tx 3, the bounds are minx 768 and maxx 1024.
    if (request.cacher.areas != null) {
      TileCoordinate tile = request.tile;
      TileCacherInfo cacher = request.cacher;
      final double minx = cacher.tileSource.geometry.originX + tile.tx * cacher.tileSource.geometry.tileWidthGeo[tile.zoomStep];
      final double maxx = minx + cacher.tileSource.geometry.tileWidthGeo[tile.zoomStep];
      final double miny = cacher.tileSource.geometry.originY + tile.ty * cacher.tileSource.geometry.tileHeightGeo[tile.zoomStep];
      final double maxy = miny + cacher.tileSource.geometry.tileHeightGeo[tile.zoomStep];
      if (!request.cacher.intersectsArea(minx, miny, maxx, maxy)) {
        request.cacher.defaultImage.handle(req, response);
        return;
      }
    }

    TileCoordinate tile = request.tile;
    TileCacherInfo cacher = request.cacher;
    
    TileCreator store = cacher.store;

    try {
      // getDateHeader returns -1 when the header is absent, which skips the conditional check.
      long since = req.getDateHeader("If-Modified-Since");
      // isCurrent reports whether the tile was modified after the given time
      if ((since != -1) && !store.repository.isCurrent(tile, since + 1000)) {
        response.setStatus(304);
        return;
      }

      // Checked only after the 304 path, so cheap conditional answers still go out while tile
      // generation is refused.
      if (PoolRegistry.isOverloaded()) {
        if (logger.isTraceEnabled()) logger.trace(cacher.name + ": preventing GenTile");
        response.sendError(503);
        return;
      }

      TileData tileData = getOrCreateTile(cacher, tile);
      // Null even after creation means the store produced nothing readable for this tile, which is
      // answered with 404.
      if (tileData == null) {
        logger.error("Not able to create tile (" + tile.toString() + ") for " + cacher.name);
        response.sendError(404);
        return;
      }
      writeTile(response, tileData, cacher.tileSource.imageFormat, cacher.preventLocalCaching);
    } catch (HttpStatusException e) {
      logger.error("Exception when getting tile.", e);
      response.sendError(500);
    }
  }

  /**
   * Reads, creates and reads again, so the result always comes back through the same repository
   * path. The cacher's disposable, when set, is disposed before creation, and creation's
   * IOException is wrapped.
   */
  private static @Nullable TileData getOrCreateTile(@NonNull TileCacherInfo cache, @NonNull TileCoordinate tile) throws HttpStatusException {
    TileCreator tileCreator = cache.store;
    TileData data = tileCreator.readTile(tile);

    if (data != null) return data;
    if (cache.disposable != null) cache.disposable.dispose();

    try {
      tileCreator.createTile(tile);
    } catch (IOException e) {
      throw new HttpStatusException(e);
    }
    return tileCreator.readTile(tile);
  }

  private static void writeTile( //
    @NonNull HttpServletResponse response, //
    final @NonNull TileData data, //
    final @NonNull String imageType, //
    final boolean preventLocalCaching //
  ) throws IOException {
    // Headers are set before getOutputStream is written, because they cannot change once the body
    // starts.
    ImageWriterBase writer = ImageFormats.writerFor(imageType);
    response.setContentType(writer.getMimeType());
    response.setContentLength(data.data.length);

    response.setHeader("Access-Control-Allow-Origin", "*");
    response.setHeader("Access-Control-Allow-Methods", "GET");
    if (!preventLocalCaching) {
      response.setDateHeader("Last-Modified", data.timestamp);
      // Expires is now plus 864,000,000 ms (10 days), which matches max-age 864000 seconds.
      final long millisInDay = 24 * 60 * 60 * 1000;
      response.setDateHeader("Expires", System.currentTimeMillis() + (10 * millisInDay));
      response.setHeader("Cache-Control", "max-age=" + (10 * 24 * 60 * 60));
    }
    try (OutputStream out = response.getOutputStream()) {
      out.write(data.data);
    }
  }
}
