package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads blocks. */
final class BlockInputStream extends InputStream
{
    private final FileSystem fileSystem;
    private final String     blockPrefix;
    private final long       blockSize;

    private InputStream      current      = null;
    // Current position inside file (in bytes).
    private long             position     = 0L;
    // Index of the currently open block, or -1.
    private long             currentBlock = -1L;

    public BlockInputStream( FileSystem fs, String blockPrefix, long blockSize )
    {
        this.fileSystem  = fs;
        this.blockPrefix = blockPrefix;
        this.blockSize   = blockSize;
    }

    @Override
    public synchronized long skip( long n )
            throws IOException
    {
        // position moves forward by n, even if the underlying skip does less.
        position += n;

        if( openCurrentBlock() ) {
            // Need to jump into new block, so skip to the offset inside it.
            current.skip(position % blockSize);
            return n;
        } else {
            return current.skip(n);
        }
    }

    private boolean openCurrentBlock()
            throws IOException, IllegalArgumentException
    {
        // For example, with blockSize 100, position 250 is block 2.
        long blockNr = position/blockSize;
        if( blockNr==currentBlock ) return false;

        // Close current stream, if any.

        if( current!= null ) {
            current.close();
        }

        // The requested file is not the file that is currently stream, so we
        // need to open the new one.

        String currentName = blockPrefix + blockNr;
        // Check if file exists.
        if( !fileSystem.exists2(currentName) ) {
            this.current = new ByteArrayInputStream( new byte[0] );
            return false;
        }

        this.current = fileSystem.openRead( currentName );
        this.currentBlock = blockNr;

        return true;
    }

    @Override
    public int read( byte[] buffer )
            throws IOException
    {
        return read( buffer, 0, buffer.length );
    }

    @Override
    public int read( byte[] buffer, int offset, int len )
            throws IOException
    {
        int readTotal = 0;

        // This is the number of bytes left in the current block. At position 250 with blockSize
        // 100, it is 50.
        int reminder = (int) (blockSize - (position % blockSize));

        // Reads that cross block boundaries are split so that each readFromBlock call stays inside
        // one block.
        while( reminder < len ) {
            int res = readFromBlock(buffer, offset, reminder);
            if( res> 0 ) readTotal += res;
            if( res< reminder ) return (res== -1 && readTotal==0) ? -1 : readTotal;
            // The offset moves by the full chunk, which was read completely.
            offset += reminder;
            len -= reminder;

            reminder = (int) (blockSize - (position%blockSize));
        }

        int res = readFromBlock( buffer, offset, len );
        // -1 is returned only when no byte at all was read; otherwise the count read so far is
        // returned.
        if( res== -1 && readTotal==0 ) // If end of stream.
            return -1;
        else if( res> 0 )
            readTotal +=  res;

        return readTotal;
    }

    private int readFromBlock( byte[] buffer, int offset, int len )
            throws IOException
    {
        openCurrentBlock();

        int n = current.read(buffer, offset, len);
        if( n>0 ) {
            position += n;
        }

        return n;
    }

    @Override
    public synchronized int read()
            throws IOException
    {
        openCurrentBlock();

        // Read next byte.

        int res = current.read();
        if( res==-1 ) {
            // End of stream.
            return -1;
        }

        position ++;
        return res;
    }

    @Override
    public void close()
            throws IOException
    {
        if( current!= null ) current.close();
    }

} // end of class BlockInputStream
