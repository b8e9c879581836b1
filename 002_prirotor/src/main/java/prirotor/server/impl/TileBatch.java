/*
 * Holds a rectangular block of encoded tiles keyed by tile coordinate, together with the
 * lower-left origin tile and the block's column and row counts. One constructor pair cuts a
 * rendered image into tiles and encodes each one. Another pair reads tiles from a binary stream
 * laid out as a count, then x, y, length and bytes for each tile. writeTo emits that same format
 * row by row from the origin, and storeTo copies every tile into a repository.
 */
package prirotor.server.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Wraps a batch of tiles.
 *
 * @see TileProducer#produce(TileCoordinate)
 */
public final class TileBatch {
    private static final Logger logger = LogManager.getLogger(
            "prirotor.server.mapmodule.tiling.producer.TileBatch");
    private final @NonNull TileCoordinate origin;
    private final Map<@NonNull TileCoordinate, byte @NonNull []> tiles =
            new HashMap<>();
    private final int columns, rows;

    /**
     * Cuts the image into tiles and encodes each tile in the given format.
     */
    private TileBatch(final @NonNull BufferedImage image,
                      final @NonNull String imageFormat,
                      final @NonNull TileCoordinate origin,
                      final int nX, final int nY,
                      final int tileWidthPix, final int tileHeightPix,
                      final int borderWidth, final int borderHeight) throws IOException {
        this.origin  = origin;
        this.columns = nX;
        this.rows    = nY;
        // One buffer is reused for every tile; resetting it after each copy keeps a tile from
        // carrying earlier tiles' bytes.
        try(final ByteArrayOutputStream buffer =
                    new ByteArrayOutputStream(20000)) { // Initial buffer size
            // X and Y are normal, starting from lower left
            for(int yIdx = 0; yIdx < this.rows; ++yIdx)
                for(int xIdx = 0; xIdx < this.columns; ++xIdx) {
                    final @NonNull TileCoordinate outTileIdx = this.tileAt(xIdx, yIdx);
                    // Image rows run top-down while batch rows run bottom-up, so batch row yIdx
                    // comes from image row rows-1-yIdx, shifted by the border. Example: 3 rows,
                    // 250-pixel tiles and a 250-pixel border give yIdx 0 a top edge of y = 250 +
                    // 2*250 = 750, the bottom tile row.
                    final @NonNull BufferedImage output =
                            image.getSubimage(borderWidth +  xIdx                   * tileWidthPix,
                                              borderHeight + (this.rows - 1 - yIdx) * tileHeightPix,
                                              tileWidthPix,
                                              tileHeightPix);
                    try {
                        ImageFormats.writerFor(imageFormat).write2(output, buffer);
                    } catch(final Exception cause) {
                        // Any encoding failure becomes an IOException carrying only the cause's
                        // message.
                        throw new IOException(cause.getMessage());
                    }
                    this.tiles.put(outTileIdx, buffer.toByteArray());
                    buffer.reset();
                } // End for xIdx
        }
    }

    public TileBatch(final @NonNull TileProducerInfo info, final @NonNull TileCoordinate origin, final @NonNull BufferedImage image, final @NonNull String imageFormat) throws IOException {
        this(image, imageFormat, origin, info.columns, info.rows, info.geometry.tileWidthPix, info.geometry.tileHeightPix, info.borderWidth, info.borderHeight);
    }

    /**
     * Reads a batch of tiles from a stream.
     */
    private TileBatch(final @NonNull InputStream input, final int zoomStep, int nX, int nY) throws IOException {
        this.columns = nX;
        this.rows = nY;
        try(DataInputStream        i  = new DataInputStream(input)) {
            final int nTiles = i.readInt();
            // The count is bounded by columns times rows in long arithmetic, so the product cannot
            // overflow; a 3 by 3 batch accepts 0 to 9 tiles.
            if(nTiles < 0 || (long) nTiles > (long) nX * (long) nY)
                throw new IOException("Invalid tile count: " + nTiles);
            for(int idx = 0; idx < nTiles; ++idx) {
                // The stream holds no zoom step, so every tile gets the one passed in by the
                // caller.
                final TileCoordinate tile = new TileCoordinate(i.readInt(), i.readInt(), zoomStep);
                final byte @NonNull[] data = readBytes(i, i.readInt());
                if(logger.isTraceEnabled())
                    logger.trace("Read tile (" + tile.toString() +
                                         ") from stream.");
                this.tiles.put(tile, data);
            }
        }
        // The origin is derived from the tiles read, so a count of 0 makes lowestTile throw
        // IllegalArgumentException.
        this.origin = lowestTile(tiles.keySet().iterator());
    }

    public TileBatch(final @NonNull TileProducerInfo info, final @NonNull InputStream input, final int zoomStep) throws IOException {
        this(input, zoomStep, info.columns, info.rows);
    }

    /**
     * Reads the given number of bytes, growing the buffer only as data arrives.
     */
    private static byte @NonNull [] readBytes(final @NonNull DataInputStream input, final int length) throws IOException {
        if(length < 0)
            throw new IOException("Invalid tile size: " + length);
        // Initial capacity is capped at 20000, so a large declared length allocates memory only as
        // bytes actually arrive.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 20000));
        final byte[] chunk = new byte[8192];
        int remaining = length;
        while(remaining > 0) {
            // read may return fewer bytes than requested, so the loop counts down what remains;
            // end of stream before length bytes throws EOFException.
            final int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if(n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Gives the tile in the lower left.
     */
    @NonNull
    private static TileCoordinate lowestTile(final @NonNull Iterator<@NonNull TileCoordinate> tiles) {
        if(!tiles.hasNext())
            throw new IllegalArgumentException("Can't find lower left tile" +
                                                       " in empty set.");
        TileCoordinate output = tiles.next();
        for(; tiles.hasNext();) {
            final TileCoordinate candidate = tiles.next();
            // A candidate replaces the current tile only if it is at or below it in both tx and
            // ty. Whenever the set holds a tile minimal in both axes, that tile is the result.
            if(candidate.tx <= output.tx && candidate.ty <= output.ty)
                output = candidate;
        }
        return output;
    }

    /**
     * Gives the tile <b>at these coordinates in the batch</b>.
     */
    @NonNull
    private TileCoordinate tileAt(final int xIdx, final int yIdx) {
        // Batch indices are tile offsets from the origin: origin (6, 3) with index (1, 2) gives
        // tile (7, 5) at the same zoom step.
        return new TileCoordinate(origin.tx + xIdx,
                                  origin.ty + yIdx,
                                  origin.zoomStep);
    }

    public final void writeTo(final @NonNull OutputStream output) throws IOException {
        final DataOutputStream o = new DataOutputStream(output);
        // The header announces columns times rows tiles, and each grid position is looked up from
        // the origin, so every position must be present in the map.
        o.writeInt(columns * rows);
        // X and Y are normal, starting from lower left
        for(int yIdx = 0; yIdx < rows; ++yIdx)
            for(int xIdx = 0; xIdx < columns; ++xIdx) {
                final @NonNull TileCoordinate outTileIdx = this.tileAt(xIdx, yIdx);
                o.writeInt(outTileIdx.tx);
                o.writeInt(outTileIdx.ty);
                final byte @NonNull[] data = tiles.get(outTileIdx);
                o.writeInt(data.length);
                o.write(data);
            }
        // Only flushed, not closed, so the caller's stream stays open.
        o.flush();
    }

    /**
     * Writes all tiles of this batch to the repository.
     */
    public final void storeTo(final @NonNull TileRepository repository) throws HttpStatusException{
        for(final @NonNull TileCoordinate tile : this.tiles.keySet()) {
            if(logger.isTraceEnabled())
                logger.trace("Writing tile (" + tile.toString() +
                                     ") to repository.");
            repository.write(tile, this.tiles.get(tile));
        }
    }
}
