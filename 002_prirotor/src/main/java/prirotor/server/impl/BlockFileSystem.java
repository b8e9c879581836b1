package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A file system that stores each file as a set of smaller blocks.
 */
public final class BlockFileSystem extends FileSystem
{
    private final PlainFileSystem base;
    private final long        blockSize;

    BlockFileSystem( PlainFileSystem base, long blockSize )
    {
        super( base.getName() );

        this.base      = base;
        this.blockSize = blockSize;
    }

    /**
     * Checks to see if a file or directory exists.
     * @param filename the file or directory
     */
    @Override
    public boolean exists2( String filename )
    {
        try {
            // A name ending in '/' throws here, so it is looked up as a plain entry instead.
            String blocksName = blockDirectoryPath(filename);
            return base.exists2(blocksName);

        } catch( IllegalArgumentException e ) {
            return base.exists2( filename );
        }
    }

    /**
     * Lists files that are stored under a specified directory.
     * @param recursive	true if this function is to list recursively, false otherwise.
     * @param fileList	vector with file entries (or null).
     * @param dirList	vector with directory entries (or null).
     */
    @Override
    public void list2( String dirname, String wildcard, boolean recursive,
                       Vector fileList, Vector dirList )
            throws IOException
    {
        // Null vectors are replaced with local ones, so callers may pass null, but they then see
        // no results.
        if( fileList ==null ) fileList = new Vector();
        if( dirList  ==null ) dirList  = new Vector();

        base.list2( dirname, wildcard, recursive, fileList, dirList );

        // Move block entries from fileList -> dirList
        for( int i= 0; i<fileList.size(); i++ ) {
            String entryName = fileList.elementAt(i).toString();

            // The base system reports a block directory as "_BLOCKS_<name>/". Stripping the
            // 8-character prefix and the trailing '/' gives "<name>", which is listed as a
            // directory.
            if( entryName.startsWith("_BLOCKS_") ) {
                dirList.addElement( entryName.substring(8,entryName.length()-1) );
                fileList.removeElementAt( i );
                // Step back one because removing an element shifts the later elements down.
                i --;
            }

        }
    }

    @Override
    public boolean isDirectory2( String filename )
            throws IOException
    {
        try {
            String blocksName = blockDirectoryPath(filename);
            // A file stored as blocks is never reported as a directory, even though it is held in
            // one.
            if(base.exists2(blocksName) ) return false;

        } catch( IllegalArgumentException e ) {
            ;
        }

        return base.isDirectory2(filename);
    }

    @Override
    protected long getFileSize( String filename )
            throws IOException
    {
        // A plain file takes priority; otherwise the size is the total size of its block files.
        if( base.exists2(filename) ) {
            return base.getTreeSize( filename );
        } else {
            String blocksName = blockDirectoryPath(filename);
            return base.getTreeSize(blocksName);
        }
    }

    /** Returns the directory holding the blocks of a file; throws if the name ends with '/'. */
    private static String blockDirectoryPath( String filename )
    {
        int splitPos = filename.lastIndexOf('/')+1;
        // A name ending in '/' has no file part, so there is no block directory for it.
        if( splitPos== filename.length() )
            throw new IllegalArgumentException("");

        String path   = splitPos> 0 ? filename.substring(0,splitPos) : "";
        String prefix = filename.substring( splitPos );

        // For example, "maps/x.bin" becomes "maps/_BLOCKS_x.bin/" and "x.bin" becomes
        // "_BLOCKS_x.bin/".
        return path + "_BLOCKS_" + prefix + '/';
    }

    @Override
    public InputStream openRead( String filename )
            throws IOException
    {
        try {
            String        blocksName = blockDirectoryPath(filename);
            boolean exists     = base.exists2(blocksName);

            // If there is no block directory, the file is read as a plain file.
            if( exists ) return new BlockInputStream( base,blocksName,blockSize );

        } catch( IllegalArgumentException e ) {
            ;
        }

        return base.openRead( filename );
    }

    @Override
    public OutputStream openWrite( String filename )
            throws IOException
    {
        try {
            String blocksName = blockDirectoryPath(filename);

            // Existing blocks are deleted first, so no blocks from a longer old version remain
            // after the rewrite.
            if( base.exists2(blocksName) )
                base.delete2(blocksName);

            base.makeDirectories(blocksName);

            return new BlockOutputStream( base, blocksName, blockSize );

        } catch( IllegalArgumentException e ) {
            return base.openWrite( filename );
        }
    }

    @Override
    public OutputStream openAppend( String filename )
            throws IOException
    {
        // This call throws IllegalArgumentException for names ending in '/', with no fallback to a
        // plain file.
        String blocksName = blockDirectoryPath(filename);
        return new BlockOutputStream( base,blocksName,blockSize,true );
    }

    @Override
    public long remove( String filename )
            throws IOException
    {
        try {
            String blocksName = blockDirectoryPath( filename );
            if( base.exists2(blocksName) ) {
                // Compute length of file
                final long size = base.getTreeSize( blocksName );
                // Delete blocks directory.
                base.delete2( blocksName );
                // The return value is the number of bytes freed, measured before the delete.
                return size;
            }

        } catch( IllegalArgumentException e ) {
            ;
        }

        return base.remove( filename );
    }

    @Override
    public String getName() { return base.getName(); }

    @Override
    public void delete2( String filename )
            throws IOException
    {
        base.delete2( filename );
    }

} // end of class BlockFileSystem
