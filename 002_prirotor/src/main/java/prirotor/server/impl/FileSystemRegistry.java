/*
 * Hands out shared FileSystem instances from static caches, each accessed under its own lock.
 * Plain file systems are keyed by normalized root prefix and kept in two separate tables,
 * depending on whether stream caching is requested. Block file systems are keyed by their base.
 * getFileSystem picks the kind from the block size, and since entries are never removed, repeated
 * calls for the same directory return the same object.
 */
package prirotor.server.impl;

import java.util.Hashtable;

/** Factory for file systems. */
public final class FileSystemRegistry
{
    private  static final Hashtable rawFileSystems   = new Hashtable();
    private  static final Hashtable fileSystems      = new Hashtable();
    private  static final Hashtable blockFileSystems = new Hashtable();

    public static PlainFileSystem getRoot( String rootPrefix )
    {
        return getRootCached( rootPrefix, true );
    }

    private static PlainFileSystem getRootCached( String rootPrefix, boolean doCache )
    {
        // Because the two tables are separate, one prefix can map to two PlainFileSystem objects
        // that differ only in the caching flag.
        Hashtable cache = doCache ? fileSystems : rawFileSystems;

        synchronized( cache ) {
            rootPrefix    = PlainFileSystem.absolutePath( rootPrefix );
            rootPrefix    = rootPrefix.replace('\\','/');
            boolean hasSlash = rootPrefix.indexOf('/')!= -1;
            // A trailing slash is added only when the normalized path has no slash at all; a path
            // such as "C:\data" becomes "C:/data" and gets none.
            rootPrefix    = hasSlash ? rootPrefix : rootPrefix + '/';
            PlainFileSystem fs = (PlainFileSystem) cache.get(rootPrefix);
            if( fs== null ) {
                fs = new PlainFileSystem(rootPrefix,doCache);
                cache.put(rootPrefix,fs);
            }

            return fs;
        }
    }

    /**
     * Gets a file system for a specified directory.
     * @param blockSize the block size, in bytes, or 0 for a plain file system.
     * @return the file system.
     */
    public static FileSystem getFileSystem( String   directory,
                                            long blockSize )
    {
        // A block size of 0 gives a cached plain file system. A positive size gives an uncached
        // base wrapped in a block file system. A negative size skips both branches and returns the
        // uncached base.
        boolean doCache = blockSize== 0;

        if( blockSize> 0 && doCache )
            throw new IllegalArgumentException("Stream caching not supported for block file systems");

        PlainFileSystem base = getRootCached( directory, doCache );

        if( blockSize> 0 ) {
            return getBlockFileSystem(base, blockSize);
        }

        return base;
    }

    private static BlockFileSystem getBlockFileSystem(
            PlainFileSystem base,  long blockSize )
    {
        if( blockSize<= 0 ) {
            throw new IllegalArgumentException("Invalid block size, has to be > 0");
        }

        synchronized( blockFileSystems ) {
            // The key is the base alone, so later callers for the same base get the block size
            // used on first creation.
            BlockFileSystem fs = (BlockFileSystem) blockFileSystems.get( base );
            if( fs== null ) {
                fs = new BlockFileSystem(base,blockSize);
                blockFileSystems.put( base,fs );
            }

            return fs;
        }

    }

    public static String getRootPrefix( String filename )
    {
        int n = 0;
        if( filename.startsWith("file:///") ) {
            n = 8;
        }

        return filename.substring( n, filename.indexOf('/',n) + 1 );
    }

} // end of class FileSystemRegistry
