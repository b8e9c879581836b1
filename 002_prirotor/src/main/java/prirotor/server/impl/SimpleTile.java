/*
 * Loads one tile from a .rlib file and exposes its bytes and its child tiles. load reads, in
 * order, a 12-byte file header (root tile only), a 6-byte tile header giving the index size, the
 * index, and then the rest of the tile. All of it goes into data, with filled tracking how many
 * bytes are in. The index lists section ids and sizes: the section whose id equals option holds
 * child boxes, and id -19 holds child tile positions. collectSubtiles decodes both sections with
 * BitReader2, and data[0..length) is what the servlet sends.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.IntArray;

public class SimpleTile
{
    /**
     * Children get level-1 unless the dataset is simple, in which case each child's level is read
     * from the subtile section.
     */
    final int       level;
    private final int option;
    /**
     * The value is 1 for simple, 0 for not simple and -1 for unknown. load sets it from the file
     * header for the root tile, and collectSubtiles throws while it is -1.
     */
    private int     simpleFlag = -1;
    
    private static final Logger  LOG = LogManager.getLogger("prirotor.server.vectormodule.SimpleTile");
    
    /**
     * The buffer starts at 10000 bytes and is replaced by a larger copy in load when the tile
     * needs more.
     */
    byte[]		data    = new byte[10000];
    int         length;
    /**
     * The count of bytes already read into data; each further read appends at this position.
     */
    private int filled;

    private short	headerSize = 0;
    /**
     * These hold the positions in data and sizes of the sections chosen in readIndex. A
     * subtileLength of zero means no children are collected.
     */
    private int subtileOffset = 0;
    private int subtileLength = 0;
    private int indexOffset = 0;
    private int indexLength = 0;

    SimpleTile(int level, int simple, int option)
    {
        this.level = level;
        this.simpleFlag = simple;
        this.option = option;
    }
    
    /**
     * Wraps data_ as an already complete tile, with length and filled equal to its size and level
     * -1. simpleFlag is set to 1 and option to 0 whatever is passed.
     */
    protected SimpleTile(int level_, byte[] data_, int simple, int option)
    {
        this.level = -1;
        this.data = data_;
        this.length = data.length;
        this.filled = this.length;
        this.simpleFlag = 1;
        this.option = 0;
    }
    
    private static InputStream openLibraryStream(String tilePath, String tag) throws IOException, MissingTileException
    {
        // Tiles are stored as <tag>.rlib inside the dataset directory, one file holding tiles at
        // different offsets.
        File tile = new File(tilePath, tag + ".rlib");
        
        if(! tile.exists())
            throw new MissingTileException("Missing library file " + tile.toString() + ".");
        
        return new FileInputStream(tile);
    }

    public final void load(String tilePath, String tag, int offset) throws IOException, MissingTileException
    {
        try (InputStream is = openLibraryStream(tilePath, tag))
        {
            is.skip(offset);
            
            // The root tile starts with the RAVE file header, which tells whether the dataset is simple.
            if(offset == 0 && tag.equals("1"))
            {
                // The 12 header bytes land at data[0..12) and count toward filled, so the root
                // tile's sent bytes begin with them.
                readSimpleFlag(is);
                if (simpleFlag == 1)
                {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Loading root, dataset is simple, " + tilePath);
                }
                else
                {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Loading root, dataset is not simple, " + tilePath);
                }
            }

            readHeader(is);
            readIndex(is);

            // The header and index are read into the initial buffer first. Only then does the
            // buffer grow, keeping the filled bytes; for example, a length of 25000 gives a new
            // array of 25004.
            if(length + 4 > 10000)
            {
                byte[] dataOld = data;
                data = new byte[length+4];
                System.arraycopy(dataOld, 0, data, 0, filled);
            }
            
            // Load size that are not yet loaded.
            int rl = length - filled;
            
            readFully(is, data, filled, rl);
            
            filled += rl;
        }
    }
        
    /**
     * The loop is needed because read may return fewer bytes than asked. A return of 0 or -1
     * raises IOException, so a truncated file fails instead of looping forever.
     */
    private static void readFully(InputStream is, byte[] data, int off, int size) throws IOException
    {
        int read = 0;
        
        while(read != size)
        {
            int now = is.read(data, off+read, size-read);

            if(now <= 0)
                throw new IOException("Could not read tile");

            read += now;
        }
    }
    
    /**
     * Appends a 7-int record (left, bottom, right, top, level, x, y) for each child whose box
     * overlaps viewport (left, bottom, right, top), matching the servlet's tileinfo layout.
     */
    public final void collectSubtiles(IntArray viewport, IntArray tileInfo)
    {
        if(subtileLength == 0)
            return;

        BitReader2 br = new BitReader2();

        br.feed(data, subtileOffset, subtileLength);
        
        br.readExpGolomb(1);
        int[] resolutions = ServerUtils.readIntArray(br);
        ServerUtils.readIntArray(br);
        
        // bboxX holds a left/right pair per child, and bboxY holds a bottom/top pair.
        int[] bboxX = ServerUtils.readIntArray(br);
        int[] bboxY = ServerUtils.readIntArray(br);

        int[] levels = null;
        
        if (simpleFlag == 1)
        {
            levels = ServerUtils.readIntArray(br);
        }
        else if (simpleFlag == -1)
            throw new RuntimeException("Unknown if dataset is simple.");
        
        // The same reader is fed again, this time with the index section, to get the children's
        // file tags and offsets.
        br.feed(data, indexOffset, indexLength);
        
        br.readExpGolomb(1);
        int[] tileX = ServerUtils.readIntArray(br);
        int[] tileY = ServerUtils.readIntArray(br);

        for(int i=0;i<resolutions.length;i++)
        {
            int le = bboxX[i*2];
            int ri = bboxX[i*2+1];
            int bo = bboxY[i*2];
            int to = bboxY[i*2+1];
            
            // This is an overlap test. With a viewport of [0,0,100,100], a child with left 50,
            // right 150, bottom 20 and top 80 is added, while a child with left 120 is skipped.
            if(le <= viewport.get(2) &&
               ri >= viewport.get(0) &&
               bo <= viewport.get(3) &&
               to >= viewport.get(1))
            {
                int nlevel = levels == null ? level-1 : levels[i];
                tileInfo.add(le);
                tileInfo.add(bo);
                tileInfo.add(ri);
                tileInfo.add(to);
                tileInfo.add(nlevel);
                // resolutions holds 1-based positions into tileX and tileY.
                tileInfo.add(tileX[resolutions[i]-1]);
                tileInfo.add(tileY[resolutions[i]-1]);

                if(LOG.isTraceEnabled())
                    LOG.trace("Added subtile " + tileX[resolutions[i]-1] + ":" + tileY[resolutions[i]-1] + " level " + nlevel);
            }
        }
    }
    
    private void readHeader(InputStream is) throws IOException
    {
        readFully(is, data, filled, 6);
        // The first two of the six bytes give the index size that readIndex reads next.
        headerSize = readShort(data, filled);
        filled += 6;
    }
    
    private static final short readShort(byte[] data, int offset)
    {
        // The value is little-endian: bytes 0x34, 0x12 give 0x1234 (4660).
        return (short)((data[offset] & 0xff) | ((data[offset+1] << 8) & 0xff00));
    }

    private void readSimpleFlag(InputStream ins) throws IOException
    {
        simpleFlag = readRaveMagic(ins, data) ? 1 : 0;
        filled += 12;
    }
    
    // The 12 bytes in *data* is enough anyway.
    private static final boolean readRaveMagic(InputStream ins, byte[] data) throws IOException
    {
        // The file header is always read into data[0..12), which is only valid because this runs
        // for the root tile before anything else is filled.
        readFully(ins, data, 0, 12);
        
        BitReader2 br = new BitReader2();

        br.feed(data, 0, 12);
        
        if(br.readBits(32) != 0x65766172)
            throw new IOException("Not a valid RAVE file!");
        
        int flags;
        
        // The dataset counts as simple when this bit of the second 32-bit word is set.
        if(((flags = br.readBits(32)) & 0x2000000) != 0)
            return true;
        return false;
    }
    
    private void readIndex(InputStream is) throws IOException
    {
        // The index follows the 6-byte header and has the size that header gave.
        readFully(is, data, filled, headerSize);

        BitReader2 br = new BitReader2();
        
        br.feed(data, filled, headerSize);
        filled += headerSize;
        
        br.readExpGolomb(1);
        
        int[] ids = ServerUtils.readIntArray(br);
        
        // Sections start right after the index; a tile with no ids therefore ends there.
        length = filled;
        
        if(ids == null)
            return;
        
        int[] sizes = ServerUtils.readIntArray(br);
        
        for(int i=0;i<ids.length;i++)
        {
            // When an id appears twice, the later occurrence wins.
            if(ids[i] == option)
            {
                subtileOffset = length;
                subtileLength = sizes[i];
            }
            else if(ids[i] == -19)
            {
                indexOffset = length;
                indexLength = sizes[i];
            }

            // Each section, chosen or not, extends length, so the whole tile is read and sent.
            length += sizes[i];
        }
    }

}
