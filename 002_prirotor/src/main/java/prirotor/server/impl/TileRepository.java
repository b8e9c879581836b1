package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Defines the interface for objects that can store and read tiles.
 */
public interface TileRepository {

    /**
     * Reads a stored tile from the repository.
     */
    @Nullable TileData read(@NonNull TileCoordinate tile) throws HttpStatusException;
    /**
     * Writes a tile to the repository.
     */
    void write(@NonNull TileCoordinate tile, byte[] data) throws HttpStatusException;
    /**
     * Checks whether this tile exists in the repository.
     */
    boolean exists3(@NonNull TileCoordinate tile) throws HttpStatusException;
    /**
     * Tells whether the stored tile is current for the given Unix time in seconds.
     */
    boolean isCurrent(@NonNull TileCoordinate tile, long unixTimestampSec) throws HttpStatusException;
    /**
     * Closes the repository.
     */
    void close();
}
