/*
 * Shared singleton tile holding fixed prebuilt bytes, sent in place of tiles that are missing,
 * denied or have no file.
 */
package prirotor.server.impl;

public final class EmptyTile extends SimpleTile
{
    private static final byte[] emptyData = {11, 0, 0, 0, 0, 0, -79, 15, 98, 0, 49, -128, 122, -27, 5, -86, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    private static final EmptyTile instance = new EmptyTile();
    
    public static EmptyTile getInstance()
    {
        return instance;
    }
    
    private EmptyTile()
    {
        super(-1, emptyData, 1, 0);
    }
}
