/*
 * Thrown when a tile's .rlib file is absent; the servlet then sends an empty tile.
 */
package prirotor.server.impl;

public final class MissingTileException extends Exception
{
    public MissingTileException(String msg)
    {
        super(msg);
    }
}
