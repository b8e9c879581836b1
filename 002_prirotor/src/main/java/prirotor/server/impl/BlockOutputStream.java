package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes blocks.
 */
public final class BlockOutputStream extends OutputStream
{
    private final FileSystem  fileSystem;
    private final String      blockPrefix;
    private final long        blockSize;
    private final boolean     append;

    private OutputStream      current      = null;
    // Current position inside file (in bytes).
    private long              position     = 0l;
    // Index of the currently open block, or -1.
    private long              currentBlock = -1l;

    public BlockOutputStream( FileSystem fileSystem, String blockPrefix, long blockSize )
            throws IOException
    {
        this( fileSystem, blockPrefix, blockSize, false );
    }

    public BlockOutputStream( FileSystem fileSystem, String filename,
                              long blockSize, boolean append )
            throws IOException
    {
        this.fileSystem  = fileSystem;
        this.blockPrefix        = filename;
        this.blockSize   = blockSize;
        this.append      = append;
        // When appending, writing starts at the current total size, so the first block opened is
        // the partly filled last block.
        this.position = this.append ? fileSystem.getTreeSize(filename) : 0;

        openCurrentBlock();
    }

    @Override
    public void write( byte buffer[] )
            throws IOException
    {
        write( buffer, 0, buffer.length );
    }

    @Override
    public void write( byte[] buffer, int offset, int len )
            throws IOException
    {
        // For example, with blockSize 100 at position 250, 50 bytes fit before block 3 starts.
        int reminder = (int) (blockSize - (position % blockSize));

        while( reminder < len ) {
            // Fill up the current block
            writeBlock(buffer, offset, reminder);
            offset += reminder;
            len -= reminder;

            // Compute new remainder
            reminder = (int) (blockSize - (position%blockSize));
        }

        writeBlock(buffer, offset, len);
    }

    private void writeBlock( byte[] buffer, int offset, int len )
            throws IOException
    {
        openCurrentBlock();
        current.write(buffer,offset,len);
        // position advances before the next openCurrentBlock, which moves on to a new block once a
        // boundary is reached.
        position += len;
    }

    @Override
    public void write( int b )
            throws IOException
    {
        openCurrentBlock();
        current.write( b );
        position ++;
    }

    /** Opens the file for the specified position, if needed. */
    private void openCurrentBlock()
            throws IOException
    {
        long blockNr = position/blockSize;
        if( blockNr==currentBlock ) return;

        // Close current stream, if any.

        if( current!= null ) {
            current.close();
        }

        // The requested file is not the file that is currently stream, so we
        // need to open the new one.

        String filenameBlock = blockPrefix + blockNr;

        // In append mode every block is opened for append, including blocks that do not exist yet.
        if( append ) {
            this.current = fileSystem.openAppend( filenameBlock );
        } else {
            this.current = fileSystem.openWrite( filenameBlock );
        }

        this.currentBlock = blockNr;
    }

    @Override
    public void close()
            throws IOException
    {
        if( current!= null ) current.close();
    }

} // end of class BlockOutputStream
