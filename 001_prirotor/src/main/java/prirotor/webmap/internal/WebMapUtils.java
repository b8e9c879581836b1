/*
 * Static helpers for a tiled web map: argument checks, parsing and formatting of numbers, colours
 * and strings, zlib and bit-stream integer decoding, bounding-box tests and heatmap rendering.
 * Most of the code stitches polygon rings that cross tile boundaries. traceRings matches a tile's
 * boundary keys to shared EdgeLink records in an edges list and fills tile.workList with
 * key-to-record indexes, which assignRingEdge, assignRingId and the link lookups read afterwards.
 * addBoundarySegments records each ring's boundary stretches, and traceRingEdge then walks from a
 * ring through records and overlapping stretches into rings of other tiles, while tryClosePolygon
 * tests a collected loop's orientation.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.mivalor.debug.StreamLogHandler;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

/**
 * The constructor only forwards the two streams to StreamLogHandler; every other member is static
 * and uses no instance state.
 */
public class WebMapUtils extends StreamLogHandler {

    public WebMapUtils(PrintStream debugStream, PrintStream warningStream) {
        super(debugStream, warningStream);
    }       

    /**
     * Turns filename into its canonical absolute path through File.getCanonicalPath, which
     * resolves "." and ".." segments, then parses that into a ResourceUrl. A null name fails the
     * check under the name "path", and an IOException is rethrown as an unchecked RuntimeException
     * carrying only its message.
     */
    public static ResourceUrl resolveCanonicalFile(String filename) {
        checkNotNull(filename, "path");
        try {
            return ResourceUrl.parse(new File(filename).getCanonicalPath());
        }
        catch(IOException error) {
            throw new RuntimeException(error.getMessage());
        }
    }

    /** Sorts a list of objects in place using heap sort. 
     * @param array An array of <code>Orderable</code> objects
     * @param size The number of elements to sort.
     */
    public static void heapSort(Orderable[] array, int size) {

        // Make sure the array is large enough
        if (size <= 1) return;

        // Initial index for the last available index and number of elements
        int last = size -1;
        // Start just past the last parent: for size 7, i is 3, so after the pre-decrement the loop
        // sifts down nodes 2, 1 and 0, building a max-heap with the largest element per compareTo
        // at index 0.
        int i = size/2;

        // Build the heap
        do {
            
            // Current node
            int k = --i;

            // Sort nodes
            do {

                // Left and right
                int l = 2*k + 1; 
                int r = l + 1;
                int v = k;

                // v tracks the largest of the node and its children; a child counts only while its
                // index is within last, the final heap slot.
                if(l <= last && (array[l].compareTo(array[v])) > 0) v = l; 
                if(r <= last && (array[r].compareTo(array[v])) > 0) v = r; 

                // Move the parent down into the larger child's slot and keep sifting from there
                // until neither child is larger.
                if(v != k) {
                    Orderable tmp = array[v]; 
                    array[v] = array[k]; 
                    array[k] = tmp;
                    k = v;
                }
                else
                    break;
            } while(true);
        } while(i > 0);

        // Extract the elements in order
        int s = size;
        do {
            // Each pass shrinks the heap by one: last becomes the new final heap slot before the
            // swap, so the maximum moved to s lies outside the heap. For size 3 the passes put the
            // maximum at 2, then the next at 1, and stop once s reaches 1, leaving the array
            // ascending.
            last--;
            s--;
            Orderable v = array[s]; 
            array[s] = array[0]; 
            array[0] = v;

            int k = 0; 
            do {                
                // Left and right
                int l = 2*k + 1; 
                int r = l + 1;                 
                int m = k;

                if(l <= last && (array[l].compareTo(array[m])) > 0) m = l; 
                if(r <= last && (array[r].compareTo(array[m])) > 0) m = r; 
                if(m != k) {
                    v = array[m]; 
                    array[m] = array[k]; 
                    array[k] = v;
                    k = m;
                }
                else
                    break;
            } while(true);

        } while(s > 1);
    }

    /**
     * Parses with English locale rules, so "." is the decimal point and "," groups thousands: "
     * 1,234.5 " gives 1234.5. NumberFormat.parse reads a leading number and ignores trailing text,
     * so "12px" gives 12. Null or unparsable input becomes a RuntimeException with a fixed
     * message.
     */
    public static double parseLocaleDouble(String doubleValue) {
        NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
        try {
            return format.parse(doubleValue.trim()).doubleValue();
        }
        catch(Exception e) {
            throw new RuntimeException("Unable to parse double");
        }
    }

    public static void checkArgument(boolean expression, String errorMessage) {
        if(!expression) throw new IllegalArgumentException(errorMessage);
    }
    
    public static void checkNotNull(Object reference, String name) {
        if(reference == null)
            throw new NullArgumentException(name);
    }
    
    /**
     * Keeps only ASCII letters, digits, underscore, hyphen and period; every other character
     * becomes lowercase two-digit percent escapes of its UTF-8 bytes, so "a b/é" becomes
     * "a%20b%2f%c3%a9". The buffer is created only at the first character that needs escaping,
     * with the unchanged prefix copied then, so a string needing no escapes is returned as the
     * same instance.
     */
    public static String urlEncode(String string) {
        StringBuffer buffer = null;
        for(int i=0; i<string.length(); i++) {
            char ch = string.charAt(i);
            if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
            }
            else if(ch >= '0' && ch <= '9') {
            }
            else if(ch == '_' || ch == '-' || ch == '.') {
            }
            else {
                // Needs escaping
                if(buffer == null) {
                    // Room for twice the length as a starting size; StringBuffer still grows when
                    // escapes take more.
                    buffer = new StringBuffer(string.length() << 1);
                    buffer.append(string.substring(0, i));
                }
                try {
                    byte[] bytes = new StringBuffer().append(ch).toString().getBytes("UTF-8");
                    for(int j=0; j<bytes.length; j++) {
                        int value = bytes[j] & 0xFF;
                        buffer.append("%");
                        // Pad values below 16, since toHexString drops the leading zero: 0x0a is
                        // written as "%0a", not "%a".
                        if(value < 0x10) buffer.append('0');
                        buffer.append(Integer.toHexString(value));
                    }
                }
                catch(UnsupportedEncodingException error) {
                    // Continue
                }
                // Skip the copy below, which would otherwise append the raw character after its
                // escapes.
                continue;
            }

            // Copy unescaped characters once escaping has started
            if(buffer != null) buffer.append(string.charAt(i));
        }

        // Nothing needed escaping
        if(buffer == null) return string;

        // Return the re-rendered buffer
        return buffer.toString();
    }

    /**
     * Decompresses a zlib stream into the caller-sized outData in a single inflate call. Only
     * input whose first two bytes are 0x78 and 0xDA is accepted; anything else, including input
     * shorter than two bytes, is rejected before inflating. A stream that has not finished once
     * outData is full, because the output is too small or the input is cut short, or corrupt data,
     * ends in an IllegalArgumentException.
     */
    public static void inflateZlib(byte[] inData, byte[] outData) {
        checkNotNull(inData, "inData");
        checkNotNull(outData, "outData");
        if(inData.length < 2 || !(inData[0] == 0x78 && inData[1] == (byte)0xda)) {
            throw new IllegalArgumentException("Invalid zlib format");
        }

        // Create inflator
        Inflater inflater = new Inflater();
        inflater.setInput(inData);
        try {
            inflater.inflate(outData);
            if(!inflater.finished())
                throw new IllegalArgumentException("Not enough memory allocated.");
        }
        catch(DataFormatException error) {
            throw new IllegalArgumentException("Could not decompress invalid data (" + error.getMessage() + ")");
        }
    }

    
    /**
     * Reads the first two values for key edge from the tile's coarse data through a cursor, as x
     * and y, and returns true only when the point is a tile corner: x on the minimum or maximum x
     * bound and y on the minimum or maximum y bound. A point on one side but away from the corners
     * gives false.
     */
    public static boolean isOnEdgeBoundary(final int edge, final MapTile tile) {

        final DataCursor ring = DataCursor.wrap(tile.coarseData, (short)1, tile, edge);

        int x = ring.shift(0).getInt();
        int y = ring.shift(1).getInt();

        return
            (x == tile.getMinBounds()[0] || x == tile.getMaxBounds()[0]) &&
            (y == tile.getMinBounds()[1] || y == tile.getMaxBounds()[1]);
    }

    /**
     * Gives the record at index a copy further along its nextIndex chain and returns that copy's
     * index. If nextIndex already points to a later record, that record takes index's nodes,
     * positions and tags but keeps its own spans and kinds. Otherwise a clone with spans and kinds
     * cleared is appended after index. Example: with 10 records and record 4's nextIndex 0, the
     * clone lands at 10 with nextIndex 0, and record 4 then points to 10.
     */
    public static int duplicateRecord(ObjectList edges, int index) {
        int i;

        // Get the next item
        if((i=((EdgeLink)edges.elements[index]).nextIndex) > index) {
            // Copy the end pos
            EdgeLink target = (EdgeLink)(edges.elements[i]);
            EdgeLink source = (EdgeLink)(edges.elements[index]);

            // Copy segment interactions
            target.startNode = source.startNode;
            target.endNode = source.endNode;
            target.startPos = source.startPos;
            target.endPos = source.endPos;

            // Copy links
            target.leftTag = source.leftTag;
            target.rightTag = source.rightTag;

            // Return the duplicate
            return i;
        }

        EdgeLink segmentB = (EdgeLink)edges.elements[index];
        EdgeLink segmentA = null;
        try { segmentA = (EdgeLink)segmentB.clone(); } catch(CloneNotSupportedException e) { }

        // Remove ownerships
        segmentA.aSpan1 = 0;
        segmentA.aSpan2 = 0;
        segmentA.bSpan2 = 0;
        segmentA.bSpan1 = 0;
        segmentA.startKind = 0;
        segmentA.endKind = 0;
        // The clone inherits index's old successor, so it is inserted into the chain rather than
        // cutting off its tail; the walks in traceRingEdge stop at any nextIndex that is not
        // higher than the current one.
        segmentA.nextIndex = i;

        // Add the item at the end of the list
        edges.push(segmentA);

        // Update linked list
        segmentB.nextIndex = edges.size - 1;

        // Return the new index
        return edges.size - 1;
    }

    /**
     * Maps a corner number to its point: 0 is (min x, min y), 1 is (max x, min y), 2 is (max x,
     * max y) and 3 is (min x, max y), so corner k begins side k and ends side k-1 in the numbering
     * used by edgeOffset. Only the first two entries are set; further dimensions stay 0.
     */
    public static int[] getCornerPair(final int iCorner, final MapTile tile) {

        int[] v = new int[tile.getDimension()];

        v[0] = ((iCorner == 0 || iCorner == 3) ? tile.getMinBounds()[0] : tile.getMaxBounds()[0]);
        v[1] = ((iCorner > 1) ? tile.getMaxBounds()[1] : tile.getMinBounds()[1]);

        return v;
    }

    /**
     * Builds the shared edge records for one tile. Each coarse key flagged in field 0 that lies on
     * the tile boundary is matched to an existing record from a neighboring tile, or to a new
     * record. tile.workList then maps each key to its record, with -1 for keys that have none.
     * Positions are stored 1-based (iKey+1), so 0 means unset. Fine data then assigns ring ids to
     * those records. A tile without coarse data is left untouched.
     */
    public static void traceRings(final ObjectList edges, final MapTile tile) {

        final int dim = tile.getDimension();

        int iEdge, iKey, iness;

        // Create temporary index space
        int[] v = new int[dim];

        // Get coarse fields
        InstanceData coarse;
        // Without coarse data there is nothing to match, and workList is left as it was.
        if((coarse = tile.coarseData) == null) return;

        // Number of keys
        int cntKeys = coarse.counts[0];

        // The first field flags the keys that start an edge
        boolean[] edgeFlags = (boolean[])coarse.values[0];

        // Create order lookup
        tile.workList.setSize(cntKeys, true);
        IntList order = tile.workList;
        // Reset every entry to -1 so keys that are not flagged or not on the boundary keep meaning
        // "no record".
        for(int i=0; i<order.size; i++) order.values[i] = -1;

        // Iterate all keys and trace rings
        for(iKey=0; iKey<cntKeys; iKey++) {

            // This key define the left edge
            if(edgeFlags[iKey]) {

                // Loop all n coordinates for a point to translate rows to columns
                for(int iAxis=0; iAxis<dim; iAxis++)
                    v[iAxis] = ((int[])coarse.values[iAxis+1])[iKey];

                // A one-element array used as a settable flag: true when the first axis (x before
                // y) that touches a bound touches its minimum. It decides whether a side point
                // takes the end or the start slot of its record.
                boolean flipped[] = new boolean[1];

                // Fast lookup on min/max bounds
                for(iEdge=0, iness=-1; iEdge < v.length; iEdge++) {
                    // iness stays -1 for interior points, which are skipped. A point at (min x,
                    // max y) is caught by the x test first, so it counts as flipped.
                    if(v[iEdge] == tile.getMinBounds()[iEdge])  {
                        iness = 0;
                        flipped[0] = true;
                        break;
                    }
                    else if(v[iEdge] == tile.getMaxBounds()[iEdge]) {
                        iness = 0;
                        flipped[0] = false;
                        break;
                    }
                }

                if(iness == 0) {

                    final boolean isFlipped = flipped[0];

                    // The point lies on a corner of the tile
                    final boolean isEdge = 
                        ((v[0] == tile.getMinBounds()[0] || v[0] == tile.getMaxBounds()[0]) &&
                         (v[1] == tile.getMinBounds()[1] || v[1] == tile.getMaxBounds()[1]));

                    // Find existing node
                    iEdge = -1;
                    // A corner point is matched only against records from another tile with
                    // exactly one slot filled, in either slot. The stored key is 1-based, hence
                    // otherKey-1 when reading that tile's coordinates.
                    if(isEdge) {
                        for(int i=0; i<edges.size; i++) {

                            final EdgeLink link = (EdgeLink)edges.elements[i];

                            // Only links with exactly one side set are candidates
                            if((link.startNode == null) == (link.endNode == null))
                                continue;

                            // Head or tail?
                            final MapTile otherNode = (link.startNode != null ? link.startNode : link.endNode);
                            final int otherKey = (link.startNode == null ? link.endPos : link.startPos);
                            if(otherNode == tile)
                                continue;

                            // Compare coordinates
                            boolean ok = true;
                            for(int iAxis=0; iAxis < v.length; iAxis++) {
                                if(v[iAxis] != ((int[])otherNode.coarseData.values[iAxis+1])[otherKey-1]) {
                                    ok = false;
                                    break;
                                }
                            }
                            if(ok) {
                                iEdge = i; 
                                break;
                            }
                        }
                    }
                    else {
                        // For a side point, the slot this tile would take is the end slot when
                        // flipped, else the start slot. If that slot is free, a record matches
                        // when its opposite slot holds a key with the same coordinates. If it is
                        // taken, the record qualifies only when visited, which corner points set,
                        // is true and the opposite slot is free; the occupant is then compared
                        // and, on a match, moved across.
                        for(int i=0; i<edges.size; i++) {

                            final EdgeLink link = (EdgeLink)edges.elements[i];

                            final MapTile otherNode1 = (isFlipped ? link.endNode : link.startNode);
                            MapTile otherNode = (isFlipped ? link.startNode : link.endNode);

                            int     otherKey;
                            boolean endRole   = false;

                            // Evaluate which link is a valid one
                            if(otherNode1 != null) {
                                if(!link.visited || otherNode != null)
                                    continue;
                                otherKey = (isFlipped ? link.endPos : link.startPos);
                                otherNode = otherNode1;
                                endRole = true;
                            }
                            else
                                otherKey = (isFlipped ? link.startPos : link.endPos);

                            if(otherNode == null)
                                continue;

                            // Compare coordinates
                            boolean ok = true;
                            for(int iAxis=0; iAxis < v.length; iAxis++) {
                                if(v[iAxis] != ((int[])otherNode.coarseData.values[iAxis+1])[otherKey-1]) {
                                    ok = false;
                                    break;
                                }
                            }

                            if(ok) {

                                // Swap head and tail
                                if(endRole) {
                                    // Move the occupant to the other slot together with its
                                    // position and tag, so this tile's slot is free for the
                                    // assignment below.
                                    final MapTile temp = link.startNode;
                                    link.startNode = link.endNode;
                                    link.endNode = temp;
                                    int tmp = link.startPos;
                                    link.startPos = link.endPos;
                                    link.endPos = tmp;
                                    tmp = link.leftTag;
                                    link.leftTag = link.rightTag;
                                    link.rightTag = tmp;
                                }

                                // Done searching
                                iEdge = i;
                                break;
                            }
                        }
                    }

                    // Need to add a new record
                    if(iEdge < 0) {
                        // No match: a fresh record takes this key, where a neighbouring tile
                        // processed afterwards can find it.
                        edges.push(new EdgeLink());
                        iEdge = edges.size-1;
                    }

                    EdgeLink link = (EdgeLink)edges.elements[iEdge];

                    // Apply coordinates to the correct side
                    if(isEdge) {
                        // A corner point fills whichever slot is free, preferring the end slot,
                        // and marks the record visited so a side point of another tile may later
                        // swap it.
                        if(link.endNode != null) {
                            link.startNode = tile;
                            link.startPos = iKey + 1;
                        }
                        else {
                            link.endNode = tile;
                            link.endPos = iKey + 1;
                        }
                        link.visited = true;
                    }
                    else {
                        // Side points use the slot picked by flipped, overwriting it, and clear
                        // visited.
                        if(isFlipped) {
                            link.endNode = tile;
                            link.endPos = iKey + 1;
                        }
                        else {
                            link.startNode = tile;
                            link.startPos = iKey + 1;
                        }
                        link.visited = false;
                    }

                    // Assign this to the node
                    order.values[iKey] = iEdge;
                }
            }
        }

        // Now also fill with internal nodes (to detect vertex continuations)
        if((coarse = tile.fineData) != null) {

            // Each fine key carries two 1-based coarse keys in fields 0 and 1; both are offered
            // ring id iKey+1, so the first ring to reach each record claims a tag.
            cntKeys = coarse.counts[0];
            int[] e0 = (int[])coarse.values[0];
            int[] e1 = (int[])coarse.values[1];
            for(iKey=0; iKey<cntKeys; iKey++) {
                assignRingEdge(edges, iKey+1, tile, e0[iKey]);
                assignRingEdge(edges, iKey+1, tile, e1[iKey]);
            }
        }
    }

    /**
     * i is a 1-based key into tile.workList. The first ring to reach an edge record claims its left
     * tag (when this tile is the start node) or its right tag. A second ring on the same side
     * clears the order entry instead, so that key no longer refers to a link.
     */
    public static void assignRingEdge(final ObjectList edges, final int iRingId, final MapTile tile, final int i) {

        // Keys without a record (-1) are ignored.
        if(tile.workList.values[i-1] >= 0) {

            // Get edge pointer
            EdgeLink edge = (EdgeLink)(edges.elements[tile.workList.values[i-1]]);

            // Drop the link if the side is already taken
            if(edge.startNode == tile) {
                if(edge.leftTag != 0) {
                    tile.workList.values[i-1] = -1;
                    return;
                }
                edge.leftTag = iRingId;
                return;
            }
            // Any tile other than the start node is treated as the end side and uses the right
            // tag.
            if(edge.rightTag != 0) {
                tile.workList.values[i-1] = -1;
                return;
            }
            edge.rightTag = iRingId;
        }
    }

    /**
     * Stores ring iRingId and kind tag on the record of 1-based key i, in a span chosen by the
     * tile's slot and right: start+right sets aSpan2 with endKind, start+left aSpan1 with
     * startKind, end+right bSpan1 with startKind, end+left bSpan2 with endKind. When the kind
     * already holds another nonzero tag, duplicateRecord moves along the chain or adds a record
     * until a free or matching one is found. A different ring already in the span is printed, then
     * overwritten.
     */
    public static void assignRingId(final ObjectList edges, final int iRingId, final MapTile tile, final int i, final boolean right, final short tag) {

        // Get next edge pointer
        if(tile.workList.values[i-1] >= 0) {
            int linkIndex = tile.workList.values[i-1];
            EdgeLink link = (EdgeLink)(edges.elements[linkIndex]);

            // Get start edge
            if(link.startNode == tile) {

                if(right) {

                    // Duplicate record if needed
                    while(link.endKind != 0 && link.endKind != tag) {
                        // Example: endKind 2 and tag 5 on record 3 whose nextIndex is not later
                        // create a cleared copy at the end of the list; its endKind of 0 ends the
                        // loop, and the copy receives the ring.
                        linkIndex = duplicateRecord(edges, linkIndex);
                        link = (EdgeLink)edges.elements[linkIndex];
                    }

                    // Already been set
                    if(link.aSpan2 != 0 && link.aSpan2 != iRingId) {
                        System.out.println("Error: Multiple rings at same connection (ring0right)");
                    }

                    // Store right
                    link.aSpan2 = iRingId;
                    link.endKind = tag;
                    return;
                }

                // Duplicate record if needed
                while(link.startKind != 0 && link.startKind != tag) {
                    linkIndex = duplicateRecord(edges, linkIndex);
                    link = (EdgeLink)edges.elements[linkIndex];
                }

                // Already been set
                if(link.aSpan1 != 0 && link.aSpan1 != iRingId)
                    System.out.println("Error: Multiple rings at same connection (ring0left)");

                // Store left
                link.aSpan1 = iRingId;
                link.startKind = tag;
                return;
            }

            // Get last edge
            if(link.endNode == tile) {

                if(right) {

                    // Duplicate record if needed
                    while(link.startKind != 0 && link.startKind != tag) {
                        linkIndex = duplicateRecord(edges, linkIndex);
                        link = (EdgeLink)edges.elements[linkIndex];
                    }

                    // Already been set
                    if(link.bSpan1 != 0 && link.bSpan1 != iRingId) {
                        System.out.println("Error: Multiple rings at same connection (ring1right)");
                    }

                    // Store right
                    link.bSpan1 = iRingId;
                    link.startKind = tag;
                    return;
                }

                // Duplicate record if needed
                while(link.endKind != 0 && link.endKind != tag) {
                    linkIndex = duplicateRecord(edges, linkIndex);
                    link = (EdgeLink)edges.elements[linkIndex];
                }

                // Already been set
                if(link.bSpan2 != 0 && link.bSpan2 != iRingId) {
                    System.out.println("Error: Multiple rings at same connection (ring1left)");
                }

                // Store left
                link.bSpan2 = iRingId;
                link.endKind = tag;
            }
        }
    }

    /**
     * Takes the filled slot of the record at index, start slot first, reads the first two values
     * of that key in the owning tile's coarse data as x and y, and returns their perimeter offset
     * against this tile's bounds through edgeOffset, or Integer.MAX_VALUE when the point is off
     * this tile's boundary.
     */
    public static int findOppositeRecord(ObjectList edges, final int index, final MapTile tile) {
        MapTile nextTile;
        int nextPos;

        EdgeLink edge = (EdgeLink)edges.elements[index];

        // Get next pair
        if(edge.startNode == null) {
            nextTile = edge.endNode;
            nextPos = edge.endPos;
        }
        else {
            nextTile = edge.startNode;
            nextPos = edge.startPos;
        }

        // Get XY
        final DataCursor ring = DataCursor.wrap(nextTile.coarseData, (short)1, nextTile, nextPos);

        final int x = ring.shift(0).getInt();
        final int y = ring.shift(1).getInt();

        return edgeOffset(x, y, tile.getMinBounds(), tile.getMaxBounds());
    }

    /**
     * Reads the coordinates of the record's start key when a start node is set, else of its end
     * key, into an array sized by that tile's dimension.
     */
    public static int[] getRingCoordinates(final EdgeLink edge) {

        MapTile tile = (edge.startNode != null ? edge.startNode : edge.endNode);

        int[] coordinates = new int[tile.getDimension()];
        if(edge.startNode != null) {
            edge.startNode.readValues(DataCursor.wrapRoot(edge.startNode, edge.startPos), coordinates);
        }
        else if(edge.endNode != null) {
            tile = edge.endNode;
            edge.endNode.readValues(DataCursor.create(tile.coarseData, edge.endNode, edge.endPos), coordinates);
        }

        return coordinates;
    }

    /**
     * findLinkIndex with side 0 yields a 1-based coarse key from the fine data; workList turns it
     * into an edge record index, or -1 when that key has none.
     */
    public static int getLeftLink(final MapTile tile, final int marker) {
        return tile.workList.values[findLinkIndex((short)0, tile, marker)-1];
    }

    /**
     * Same lookup as getLeftLink through side 1.
     */
    public static int getRightLink(final MapTile tile, final int marker) {
        return tile.workList.values[findLinkIndex((short)1, tile, marker)-1];
    }

    /**
     * Coordinates of the side-0 key of marker rather than its record.
     */
    public static int[] getLeftCoords(final MapTile tile, final int marker) {
        return readCoords(tile, findLinkIndex((short)0, tile, marker));
    }

    public static int[] getRightCoords(final MapTile tile, final int marker) {
        return readCoords(tile, findLinkIndex((short)1, tile, marker));
    }

    public static int[] readCoords(final MapTile tile, final int index) {
        int[] coordinates = new int[tile.getDimension()];
        tile.readValues(DataCursor.wrapRoot(tile, index), coordinates);

        return coordinates;
    }

    /**
     * Reads field side (0 or 1) of fine record marker; a tile without fine data makes this throw
     * an Error.
     */
    public static int findLinkIndex(final short side, final MapTile tile, final int marker) {

        InstanceData links;

        if((links = tile.fineData) == null)
            throw new Error("Fatal, can not get link table.");

        // Get edge
        return DataCursor.create(links, tile, marker).shift(side).getInt();
    }


    /**
     * Appends RingParts for pieces canonFrom up to canonUntil of fill entry iEdge, reading tile
     * ids and direction flags at offset i in the shared arrays. When canonUntil is not after
     * canonFrom the range wraps: with 5 pieces, from 3 until 1 gives 3, 4, 0, and from 2 until 2
     * gives all five starting at 2. A tile without fill data adds nothing.
     */
    public static void addSegments(final ObjectList tmpSegments, final MapTile canonTile, int iEdge, final int canonFrom, int canonUntil) {
        int k1, k2, i;
        int[] edgeList;
        boolean[] intoFlag;

        if(canonTile.fillData == null) return;

        DataCursor target = DataCursor.create(canonTile.fillData, canonTile, iEdge).shift(0);

        k1 = target.getLength();
        edgeList = (int[])target.getObjectAt((short)0);
        intoFlag = (boolean[])target.getObjectAt((short)1);
        i = target.getOffset();

        // Without a wrap, stop at canonUntil but never past the piece count.
        k2 = (canonUntil <= canonFrom ? k1 : Math.min(k1, canonUntil));

        // From first
        for(k1=canonFrom; k1<k2; k1++) {
            tmpSegments.push(new GeometryHelpers.RingPart(canonTile, edgeList[i+k1], intoFlag[i+k1]));
        }

        // Wrap around to the elements at the start
        if(canonUntil <= canonFrom) {
            for(k1 = 0; k1<canonUntil; k1++) {
                tmpSegments.push(new GeometryHelpers.RingPart(canonTile, edgeList[i+k1], intoFlag[i+k1]));
            }
        }
    }

    /**
     * Follows ring iEdge of tile outward through shared edge records and overlapping boundary
     * segments into rings of other tiles, recursing into each one found. Every visited ring goes
     * onto trace, which also stops revisits; candidates gets a CandidateNode per gap between
     * consecutive pieces, and marks records which record ends were crossed. Returns false for a
     * null tile, ring 0, a ring already traced, no fill data, or a pieceless ring already marked
     * or lacking a kind; otherwise true when this call marked, found blocked or added anything.
     */
    public static boolean traceRingEdge(final ObjectList rings, final ObjectList edges, final ObjectList boundarySegments, final int tolerance, final MapTile tile, final int iEdge, final ObjectList candidates, final ObjectList trace, final MarkBuffer marks) {

        int k1;

        if(tile == null) return false;
        if(iEdge == 0) return false;

        // Special case for a single ring
        if(rings.size == 1) {
            trace.push(new GeometryHelpers.RingRef(tile, iEdge));
            return true;
        }

        // Check for circular loop
        GeometryHelpers.RingRef testTracer = new GeometryHelpers.RingRef(tile, iEdge);
        // A ring already on trace ends this branch, which keeps the recursion below finite.
        for(k1=0; k1<trace.size; k1++)
            if(testTracer.sameAs((GeometryHelpers.RingRef)(trace.elements[k1]))) return false;

        // No edges if no data fields
        InstanceData canonPieces;
        if((canonPieces = tile.fillData) == null) return false;
        InstanceData leafField = tile.fineData;

        // Add start marker
        trace.push(new GeometryHelpers.RingRef(tile, iEdge));

        // Field 0 of the fill entry lists the ring's pieces: their fine keys and a flag that
        // decides which of each key's two link fields is the piece's end.
        DataCursor key = DataCursor.create(canonPieces, tile, iEdge).shift(0);
        int pieceCount = key.getLength();

        // Tiles and edges still to be traced
        ObjectList viaParts = new ObjectList();
        boolean isUnchanged = true;

        // Test if this has no pieces
        if(pieceCount == 0) {

            // Void the jump if this edge was already marked, to avoid a circular loop
            testTracer = new GeometryHelpers.RingRef(tile, iEdge);
            for(k1=0; k1<marks.marks.size; k1++)
                if(testTracer.sameAs((GeometryHelpers.RingRef)(marks.marks.elements[k1])))
                    return false;

            // Locate the boundary segment kind to use for this transition
            short kind = 0;
            for(k1=0; k1<boundarySegments.size; k1++) {
                BoundarySegment seg = (BoundarySegment)boundarySegments.elements[k1];
                if(seg.tile == tile && seg.index == iEdge) {
                    kind = seg.kind; 
                    break;
                }
            }

            // With several rings, a pieceless ring without a kind is not followed. Otherwise all
            // four sides, corner 0 to 1, 1 to 2, 2 to 3 and 3 to 0, are matched against other
            // tiles' segments of that kind, and the ring is added to marks so it is crossed only
            // once.
            if(rings.size > 1 && kind == 0)
                return false;

            // Overlaps along all four sides of the tile
            addOverlapEdges(boundarySegments, getCornerPair(0, tile), true, getCornerPair(1, tile), true, tile, iEdge, kind, viaParts);
            addOverlapEdges(boundarySegments, getCornerPair(1, tile), true, getCornerPair(2, tile), true, tile, iEdge, kind, viaParts);
            addOverlapEdges(boundarySegments, getCornerPair(2, tile), true, getCornerPair(3, tile), true, tile, iEdge, kind, viaParts);
            addOverlapEdges(boundarySegments, getCornerPair(3, tile), true, getCornerPair(0, tile), true, tile, iEdge, kind, viaParts);

            // End mark node
            marks.marks.push(new GeometryHelpers.RingRef(tile, iEdge));
            isUnchanged = false;
        }
        else {

            int[] edgeList = (int[])key.getObjectAt((short)0);
            boolean[] intoFlag = (boolean[])key.getObjectAt((short)1);
            int i = key.getOffset();

            // One CandidateNode object is filled per gap, pushed, then cloned for the next gap;
            // startCount lets the end of the loop find this call's first candidate.
            CandidateNode candidate = new CandidateNode(tile, iEdge, 0);
            int startCount = candidates.size;

            // Walk pieces of this key
            for(k1=0; k1<pieceCount; k1++) {

                // Link point at the end of this piece
                int endCorner = (intoFlag[i+k1]
                    ? DataCursor.wrap(leafField, (short)0, tile, edgeList[i+k1]).getInt()
                    : DataCursor.wrap(leafField, (short)1, tile, edgeList[i+k1]).getInt());

                // A piece ends at fine field 0 of its key when intoFlag is set, else field 1, and
                // the next piece starts at the other field; k2 wraps to 0, so the final gap leads
                // back to the first piece.
                int k2 = ((k1+1)%pieceCount);

                // Link point at the start of the next piece
                int nextCorner = (intoFlag[i+k2]
                    ? DataCursor.wrap(leafField, (short)1, tile, edgeList[i+k2]).getInt()
                    : DataCursor.wrap(leafField, (short)0, tile, edgeList[i+k2]).getInt());

                // Pieces are directly connected
                if(endCorner == nextCorner)
                    continue;

                // Both corners are 1-based coarse keys; if either has no edge record, this gap
                // yields no candidate.
                int nextLink = tile.workList.values[nextCorner-1];
                int endLink = tile.workList.values[endCorner-1];
                if(nextLink < 0 || endLink < 0) {
                    int[] coords0 = new int[tile.database.rootCount];
                    tile.readValues(DataCursor.create(tile.coarseData, tile, endCorner - 1), coords0);
                    continue;
                }

                // depth and otherRank describe the end of piece k1: its position plus one and its
                // edge record.
                candidate.depth = k1 + 1;
                candidate.otherRank = tile.workList.values[endCorner-1];

                boolean blocked = false;
                EdgeLink link = (EdgeLink)edges.elements[candidate.otherRank];
                short kind;
                // On the start side the end link belongs to aSpan1 with startKind, the span
                // assignRingId fills for left links; duplicates are walked, while nextIndex moves
                // forward, to the copy holding this ring, and finding none blocks the gap. The
                // first crossing sets the mark and queues the end node's ring bSpan1. Marks pair
                // aSpan1 with bSpan1 and locks pair aSpan2 with bSpan2, one flag for each of a
                // record's two connections.
                if(tile == link.startNode) {

                    // Follow duplicates to the record owned by this ring
                    while(link.aSpan1 != iEdge && link.nextIndex > candidate.otherRank) {
                        candidate.otherRank = link.nextIndex;
                        link = (EdgeLink)edges.elements[candidate.otherRank];
                    }
                    if(link.aSpan1 != iEdge) {
                        blocked = true;
                        isUnchanged = false;
                    }
                    else if(marks.isMarked(candidate.otherRank) == 0) {
                        isUnchanged = false;
                        marks.mark(candidate.otherRank);
                        if(link.endNode != null)
                            viaParts.push(new LayerSlot(link.endNode, link.bSpan1));
                    }
                    kind = link.startKind;
                }
                else {
                    // The end side mirrors this with bSpan2 and endKind, the lock flag and the
                    // start node's ring aSpan2.
                    while(link.bSpan2 != iEdge && link.nextIndex > candidate.otherRank) {
                        candidate.otherRank = link.nextIndex;
                        link = (EdgeLink)edges.elements[candidate.otherRank];
                    }
                    if(link.bSpan2 != iEdge) {
                        blocked = true;
                        isUnchanged = false;
                    }
                    else if(marks.isLocked(candidate.otherRank) == 0) {
                        isUnchanged = false;
                        marks.lock(candidate.otherRank);
                        if(link.startNode != null)
                            viaParts.push(new LayerSlot(link.startNode, link.aSpan2));
                    }
                    kind = link.endKind;
                }

                // partCount lets a blocked gap still count when the boundary overlaps below add
                // parts.
                int partCount = viaParts.size;

                // Collect overlaps along the tile boundary between the two link points
                overlap:
                if(rings.size >= 2) {
                    // With two or more rings, the tile boundary between the two link points is
                    // walked counterclockwise and each stretch is matched against other tiles'
                    // segments, with the same side arithmetic as addBoundarySegments.
                    int fromSide, toSide;
                    if(endCorner == 0 && nextCorner == 0) {
                        fromSide = 0;
                        toSide = 0;
                        addOverlapEdges(boundarySegments, getCornerPair(0, tile), true, getCornerPair(1, tile), true, tile, iEdge, kind, viaParts);
                    }
                    else {
                        if(nextCorner == endCorner)
                            break overlap;

                        int levFrom = tile.readLevel(endCorner);
                        int levTarget = tile.readLevel(nextCorner);
                        if(levFrom == Integer.MAX_VALUE || levTarget == Integer.MAX_VALUE)
                            break overlap;

                        // The level shifted right by 29 is taken as the side number 0 to 3, the
                        // layout edgeOffset produces. Example: side 3 to side 1 with a lower
                        // target level gives 1 + 4 - 3 = 2; the same side with a lower target
                        // level gives 4, a full turn.
                        fromSide = levFrom >> 29;
                        toSide = levTarget >> 29;
                        int segments = (levTarget >= levFrom ? toSide - fromSide : toSide + 4 - fromSide);

                        // Both points on the same side
                        if(segments <= 0) {
                            // Same side with the target ahead: only the stretch between the two
                            // points, and only when their levels differ by more than tolerance.
                            int[] v0 = new int[tile.database.rootCount];
                            int[] v1 = new int[tile.database.rootCount];
                            tile.readLevelValues(endCorner, v0);
                            tile.readLevelValues(nextCorner, v1);
                            if(Math.abs(levFrom - levTarget) > tolerance)
                                addOverlapEdges(boundarySegments, v0, false, v1, false, tile, iEdge, kind, viaParts);
                            break overlap;
                        }
                    }

                    int[] v0 = new int[tile.database.rootCount];
                    // v1 is the corner that ends fromSide; the stretch from the start point to it
                    // is skipped when its Manhattan length is within tolerance.
                    int[] v1 = getCornerPair((fromSide+1)%4, tile);
                    if(endCorner != 0) {
                        tile.readLevelValues(endCorner, v0);
                        if(manhattanDistance(v0, v1) > tolerance)
                            addOverlapEdges(boundarySegments, v0, false, v1, true, tile, iEdge, kind, viaParts);
                    }
                    // Whole sides strictly between fromSide and toSide, corner to corner; v1 ends
                    // as the corner that begins toSide. Example: side 0 to side 2 crosses side 1,
                    // corner 1 to corner 2.
                    for(int side = (fromSide+1)%4; side != toSide; side = (side+1)%4) {
                        v0 = v1;
                        v1 = getCornerPair((side+1)%4, tile);
                        addOverlapEdges(boundarySegments, v0, true, v1, true, tile, iEdge, kind, viaParts);
                    }
                    // Then the stretch from that corner to the target point, under the same
                    // tolerance.
                    if(nextCorner != 0) {
                        tile.readLevelValues(nextCorner, v0);
                        if(manhattanDistance(v0, v1) > tolerance)
                            addOverlapEdges(boundarySegments, v0, false, v1, true, tile, iEdge, kind, viaParts);
                    }
                }

                // A blocked gap is dropped unless boundary overlaps supplied other rings to
                // follow.
                if(blocked && viaParts.size <= partCount)
                    continue;

                // Store the candidate and continue with a copy for the end link
                candidates.push(candidate);
                // The clone keeps depth and otherRank and takes priority k2 and the record of the
                // next piece's start, so when every gap yields a candidate, each pushed candidate
                // pairs a piece's start record with its end record.
                candidate = (CandidateNode)candidate.clone();
                candidate.priority = k2;
                candidate.rank = tile.workList.values[nextCorner-1];

                // The start link uses the right-link spans; the flags stay paired as above, lock
                // for aSpan2 and mark for bSpan1, and the partner ring queued is the other tile's
                // matching span.
                link = (EdgeLink)edges.elements[candidate.rank];
                if(tile == link.startNode) {
                    while(link.aSpan2 != iEdge && link.nextIndex > candidate.rank) {
                        candidate.rank = link.nextIndex;
                        link = (EdgeLink)edges.elements[candidate.rank];
                    }
                    if(link.aSpan2 != iEdge)
                        isUnchanged = false;
                    else if(marks.isLocked(candidate.rank) == 0) {
                        isUnchanged = false;
                        marks.lock(candidate.rank);
                        if(link.endNode != null)
                            viaParts.push(new LayerSlot(link.endNode, link.bSpan2));
                    }
                }
                else {
                    while(link.bSpan1 != iEdge && link.nextIndex > candidate.rank) {
                        candidate.rank = link.nextIndex;
                        link = (EdgeLink)edges.elements[candidate.rank];
                    }
                    if(link.bSpan1 != iEdge)
                        isUnchanged = false;
                    else if(marks.isMarked(candidate.rank) == 0) {
                        isUnchanged = false;
                        marks.mark(candidate.rank);
                        if(link.startNode != null)
                            viaParts.push(new LayerSlot(link.startNode, link.aSpan1));
                    }
                }
            }

            // No gap produced a candidate: the call counts as a change, and with nothing queued it
            // ends here.
            if(candidates.size == startCount) {
                isUnchanged = false;
                if(viaParts.size == 0)
                    return true;
            }
            else {
                // The first candidate ends where the last one ended
                ((CandidateNode)candidates.elements[startCount]).priority = candidate.priority;
                ((CandidateNode)candidates.elements[startCount]).rank = candidate.rank;
            }
        }

        // Trace all connected parts
        for(k1=0; k1<viaParts.size; k1++) {
            // Each queued slot names another tile and ring; slots with a null tile or ring 0 are
            // skipped, and candidates, trace and marks are shared so the recursion adds to the
            // same results.
            LayerSlot slot = (LayerSlot)viaParts.elements[k1];
            if(slot.layer != null && slot.index != 0)
                traceRingEdge(rings, edges, boundarySegments, tolerance, slot.layer, slot.index, candidates, trace, marks);
        }

        return !isUnchanged;
    }

    /**
     * Compares the stretch ptA to ptB with every segment in t from another tile with the same kind
     * on the same line, and pushes a LayerSlot for that segment's tile and ring onto trace when
     * they overlap. The line is vertical when both points share x, else horizontal; each stretch
     * becomes an interval with its flags reordered to match. A slot is pushed when either tile
     * lacks a matching record of that kind, or when both cursors are equal under deepEquals over
     * class 10's field count.
     */
    public static boolean addOverlapEdges(final ObjectList t, final int[] ptA, final boolean startFlagA, final int[] ptB, final boolean startFlagB, final MapTile tileC, final int iEdgeC, final short kind, final ObjectList trace) {
        boolean result = false;

        int ccw;

        boolean vertical = (ptA[0] == ptB[0]);
        boolean startFlag = startFlagA;
        boolean endFlag = startFlagB;
        int startSection;
        int endSection;

        // Find the start and end of the section
        if(vertical) {
            startSection = Math.min(ptA[1], ptB[1]);
            endSection = Math.max(ptA[1], ptB[1]);
            if(startSection == ptB[1]) {
                startFlag = startFlagB;
                endFlag = startFlagA;
            }
        }
        else {
            startSection = Math.min(ptA[0], ptB[0]);
            endSection = Math.max(ptA[0], ptB[0]);
            if(startSection == ptB[0]) {
                startFlag = startFlagB;
                endFlag = startFlagA;
            }
        }

        for(ccw=0; ccw<t.size; ccw++) {

            BoundarySegment seg = (BoundarySegment)(t.elements[ccw]);

            // Only segments of other tiles with the same kind
            if(seg.tile == tileC || seg.kind != kind)
                continue;

            boolean startFlag0 = seg.startFlag;
            boolean endFlag0 = seg.endFlag;
            int startSection0;
            int endSection0;

            // Find start and end of the other section on the same line
            if(vertical) {
                // Only segments with both ends on the same vertical line as ptA qualify.
                if(seg.startPoint[0] != ptA[0] || seg.endPoint[0] != ptA[0])
                    continue;
                startSection0 = Math.min(seg.startPoint[1], seg.endPoint[1]);
                endSection0 = Math.max(seg.startPoint[1], seg.endPoint[1]);
                if(startSection0 == seg.endPoint[1]) {
                    startFlag0 = seg.endFlag;
                    endFlag0 = seg.startFlag;
                }
            }
            else {
                if(seg.startPoint[1] != ptA[1] || seg.endPoint[1] != ptA[1])
                    continue;
                startSection0 = Math.min(seg.startPoint[0], seg.endPoint[0]);
                endSection0 = Math.max(seg.startPoint[0], seg.endPoint[0]);
                if(startSection0 == seg.endPoint[0]) {
                    startFlag0 = seg.endFlag;
                    endFlag0 = seg.startFlag;
                }
            }

            // Interval overlap check on the two sections
            if(endSection0 > startSection && startSection0 < endSection && (endSection0 >= endSection || endFlag0) && (startSection0 <= startSection || startFlag0) && (endSection >= endSection0 || endFlag) && (startSection <= startSection0 || startFlag)) {

                // Reached when the open intervals overlap and every end of one lying strictly
                // inside the other is a corner, its flag set. Example: [0,10] against [5,15] needs
                // both the end at 5 and the end at 10 to be corners; equal intervals match
                // whatever the flags.
                LayerSlot canonTracer = new LayerSlot(seg.tile, seg.index);

                // The comparison result is not used
                for(int n=0; n<trace.size; n++)
                    canonTracer.equals((LayerSlot)trace.elements[n]);

                DataCursor value1 = new DataCursor();
                DataCursor value2 = new DataCursor();
                if(!(findMatchingEdgeCursor(seg.tile, seg.index, kind, value1) && findMatchingEdgeCursor(tileC, iEdgeC, kind, value2)) || value1.deepEquals(value2, tileC.database.classAt((short)10).getFieldCount()))
                    trace.push(new LayerSlot(seg.tile, seg.index));
            }
        }

        return result;
    }

    /**
     * Looks in the tile's record of type corner, which callers fill with the segment kind, for the
     * first 1-based entry whose field 0 is non-empty and whose value read there equals index,
     * copies a cursor over that entry into cursor and returns true. False means no such record
     * type or no matching entry, and cursor is then left untouched.
     */
    public static boolean findMatchingEdgeCursor(MapTile tileX, int index, short corner, DataCursor cursor) {

        // Get field and check it
        InstanceData canonField;
        if((canonField = tileX.findRecordByType(corner)) == null) return false;

        for(int u=0; u<canonField.counts[0]; u++) {

            DataCursor record;

            if((record = DataCursor.wrap(canonField, (short)0, tileX, u + 1)).getLength() > 0 && record.advance(0).getInt() == index) {

                cursor.copyFrom(DataCursor.create(canonField, tileX, u + 1));
                return true;
            }
        }

        // Failure
        return false;
    }

    /**
     * Registers the boundary of this tile walked counterclockwise from key iFrom to key iTarget as
     * BoundarySegments tagged with tile, ring index and kind, for addOverlapEdges to match later;
     * a flag is true where an end is a tile corner. Stretches within iError, by level difference
     * or Manhattan distance, are left out, and nothing is added with fewer than two rings, equal
     * keys or a point off the boundary. Keys 0 and 0 register side 0 only.
     */
    public static void addBoundarySegments(ObjectList rings, ObjectList segments, int iError, int iFrom, int iTarget, MapTile tile, int index, short kind) {
        int SI0, SI1;
        int[] v0, v1;

        if(rings.size < 2) return;

        // Corners match, bridge the first side
        if(iFrom == 0 && iTarget == 0) {
            SI0 = 0;
            SI1 = 0;
            segments.push(new BoundarySegment(getCornerPair(0, tile), true, getCornerPair(1, tile), true, tile, index, kind));
        }
        else {
            if(iTarget == iFrom)
                return;

            int levFrom = tile.readLevel(iFrom);
            int levTarget = tile.readLevel(iTarget);

            if(levFrom == Integer.MAX_VALUE || levTarget == Integer.MAX_VALUE)
                return;

            // Compute winding sides
            SI0 = (levFrom >> 29);
            SI1 = (levTarget >> 29);
            // Example: SI0 1 and SI1 3 with a higher target level give 2 sides; from side 3 to
            // side 0 wraps to 0 + 4 - 3 = 1, a start stretch to corner 0 and an end stretch from
            // it.
            int count = (levTarget >= levFrom ? SI1-SI0 : SI1+4-SI0);

            // Both points on the same side
            if(count <= 0) {
                v0 = new int[tile.getDimension()];
                v1 = new int[tile.getDimension()];
                tile.readLevelValues(iFrom, v0);
                tile.readLevelValues(iTarget, v1);

                if(Math.abs(levFrom - levTarget) > iError) {
                    segments.push(new BoundarySegment(v0, false, v1, false, tile, index, kind));
                }
                return;
            }
        }

        v0 = new int[tile.getDimension()];
        // v1 becomes the corner where the start side ends; with iFrom 0 no start stretch is added.
        v1 = getCornerPair((SI0+1)%4, tile);

        if(iFrom != 0) {
            tile.readLevelValues(iFrom, v0);
            if(manhattanDistance(v0, v1) > iError)
                segments.push(new BoundarySegment(v0, false, v1, true, tile, index, kind));
        }

        // Full sides between the two points
        for(int k2 = (SI0+1)%4; k2 != SI1; k2 = (k2+1)%4) {
            v0 = v1;
            v1 = getCornerPair((k2+1)%4, tile);
            segments.push(new BoundarySegment(v0, true, v1, true, tile, index, kind));
        }

        if(iTarget != 0) {
            // A new array, as v0 is the start point of the segment pushed last.
            v0 = new int[tile.getDimension()];
            tile.readLevelValues(iTarget, v0);
            if(manhattanDistance(v0, v1) > iError)
                segments.push(new BoundarySegment(v0, false, v1, true, tile, index, kind));
        }
    }

    /**
     * Uses only the first two coordinates.
     */
    public static int manhattanDistance(final int[] va, final int[] vb) {
        return Math.abs(vb[0] - va[0]) + Math.abs(vb[1] - va[1]);
    }

    /**
     * Strict test on every axis up to minA's length: boxes that only touch, such as a max of 5
     * against a min of 5, do not overlap.
     */
    public static boolean boundsOverlap(int[] minA, int[] maxA, int[] minB, int[] maxB) {
        for(int i=0; i<minA.length; i++) {
            if(maxA[i] <= minB[i] || minA[i] >= maxB[i])
                return false;
        }
        return true;
    }

    /**
     * Tries to close a loop in the stack segments at the record linkIndex, which needs both slots
     * filled. Walking down from just below the top, it looks for the part that began at that
     * record (start node with leftTag, or end node with rightTag) and gives up at the first part
     * whose left or right link record has an empty slot. If found, the parts from there up give a
     * loop: a positive area sets turn[0] and returns false with segments untouched; otherwise they
     * are popped and true is returned.
     */
    public static boolean tryClosePolygon(ObjectList segmentTable, int capacity, int linkIndex, ObjectList segments, boolean[] turn) {
        turn[0] = false;

        int k1, k2, k3;
        int startIndex = -1;
        GeometryHelpers.RingPart part, part2;

        EdgeLink closing = (EdgeLink)segmentTable.elements[linkIndex];
        if(closing.startNode != null && closing.endNode != null) {
            for(k1=segments.size-2; k1>=0; k1--) {

                part = (GeometryHelpers.RingPart)(segments.elements[k1]);
                MapTile tile = part.ring;
                int marker = part.index;

                // Found the start of the route
                if((tile == closing.startNode && marker == closing.leftTag) || (tile == closing.endNode && marker == closing.rightTag)) {
                    startIndex = k1;
                    break;
                }

                // Follow left link
                k2 = getLeftLink(tile, marker);
                if(k2 >= 0 && (((EdgeLink)(segmentTable.elements[k2])).startNode == null || ((EdgeLink)(segmentTable.elements[k2])).endNode == null))
                    break;

                // Follow right link
                k2 = getRightLink(tile, marker);
                if(k2 >= 0 && (((EdgeLink)(segmentTable.elements[k2])).startNode == null || ((EdgeLink)(segmentTable.elements[k2])).endNode == null))
                    break;
            }
        }

        if(startIndex >= 0) {

            PointArray loopPoints = new PointArray(capacity, 0);

            for(k3 = startIndex; k3 < segments.size; k3++) {
                part2 = (GeometryHelpers.RingPart)(segments.elements[k3]);
                // Each part adds two points, its left then right link coordinates, swapped when
                // the part is reversed.
                loopPoints.add(part2.reversed ? getRightCoords(part2.ring, part2.index) : getLeftCoords(part2.ring, part2.index));
                loopPoints.add(part2.reversed ? getLeftCoords(part2.ring, part2.index) : getRightCoords(part2.ring, part2.index));
            }

            // Signed area (shoelace formula)
            float carea;
            if(loopPoints.size() < 3) {
                carea = 0.0f;
            }
            else {
                // The sum of x[n] * (y[n+1] - y[n-1]) around the loop is twice the signed area,
                // positive for counterclockwise order with y up. Example: (0,0), (1,0), (1,1),
                // (0,1) gives 0 + 1 + 1 + 0 = 2. Fewer than three points count as area 0, so the
                // loop closes.
                double sum = (double)loopPoints.getX(0) * (loopPoints.getY(1) - loopPoints.getY(loopPoints.size() - 1));
                int n;
                for(n = 1; n < loopPoints.size() - 1; n++)
                    sum += (double)loopPoints.getX(n) * (loopPoints.getY(n + 1) - loopPoints.getY(n - 1));
                // n is now the last index, and its term wraps to point 0.
                carea = (float)(sum + (double)loopPoints.getX(n) * (loopPoints.getY(0) - loopPoints.getY(n - 1)));
            }

            // Reverse patch
            if(carea > 0.0f) {
                turn[0] = true;
                return false;
            }

            // Remove the closed parts
            for(k3 = segments.size-1; k3 >= startIndex; k3--) {
                // Pops exactly the parts from startIndex to the top, newest first.
                part2 = (GeometryHelpers.RingPart)(segments.peek());
                getLeftLink(part2.ring, part2.index);
                getRightLink(part2.ring, part2.index);
                segments.pop();
            }

            return true;
        }

        // No traceback
        return false;
    }

    /**
     * Returns the side key marker lies on, reading coarse fields 1 and 2 as x and y: 0 for min y,
     * 1 for max x, 2 for max y, 3 for min x, or -1 when inside. Tests run in that order, so
     * corners resolve as (min x, min y) and (max x, min y) to 0, (max x, max y) to 1 and (min x,
     * max y) to 2.
     */
    public static int getCornerIndex(int marker, MapTile tile) {

        int tmp, tmp2;

        tmp = tile.coarseData.getInt(marker, (short)1);
        tmp2 = tile.coarseData.getInt(marker, (short)2);

        if(tmp2 == tile.getMinBounds()[1])
            return 0;
        if(tmp == tile.getMaxBounds()[0])
            return 1;
        if(tmp2 == tile.getMaxBounds()[1])
            return 2;
        if(tmp == tile.getMinBounds()[0])
            return 3;

        // Not on any side
        return -1;
    }

    /**
     * Maps a boundary point to a position counterclockwise along the perimeter from (min x, min
     * y), with the side number in the bits from 29 up. Bottom counts x from min x, right counts y
     * from min y plus 1<<29, top counts back from max x plus 1<<30, left counts back from max y
     * plus 3<<29. Example with bounds (0,0) to (100,50): (100,20) gives 20 + (1<<29); (40,50)
     * gives (1<<30) + 60. Corners take the first matching side, and offsets stay in their band
     * only while side lengths are below 1<<29.
     */
    public static int edgeOffset(int x, int y, int[] minBounds, int[] maxBounds) {

        // On lower edge
        if(y == minBounds[1])
            return x - minBounds[0];
        else if(x == maxBounds[0])
            return (y - minBounds[1]) + (1 << 29);
        else if(y == maxBounds[1])
            return ((1 << 30) + maxBounds[0]) - x;
        else if(x == minBounds[0])
            return ((3 << 29) + maxBounds[1]) - y;

        // Not on the boundary
        return Integer.MAX_VALUE;
    }

    /**
     * Returns bit k for each side k passed going counterclockwise from the side of key ie1 up to,
     * but not including, the side of ie2. Example: sides 3 and 1 give bits 3 and 0, which is 9.
     * Key 0 or a key off the boundary gives 0.
     */
    public static byte getEdgeMask(MapTile tile, int ie1, int ie2) {
        int irange;
        byte bitMask;

        if(ie1 == 0 || ie2 == 0)
            return 0;

        int p1 = getCornerIndex(ie1, tile);
        int p2 = getCornerIndex(ie2, tile);

        if(p1 == -1 || p2 == -1)
            return 0;

        bitMask = 0;

        // On the same side, all sides are covered if the second point comes first
        if(p1 == p2) {
            // On one side the mask is 0 unless ie2 lies behind ie1 in the counterclockwise
            // direction (x rising on side 0, y rising on 1, x falling on 2, y falling on 3); then
            // the walk goes all the way round and every side bit, 0xF, is set.
            boolean wraps;
            switch (p1) {
                case 0:
                    wraps = tile.coarseData.getInt(ie1, (short)1) > tile.coarseData.getInt(ie2, (short)1);
                    break;
                case 1:
                    wraps = tile.coarseData.getInt(ie1, (short)2) > tile.coarseData.getInt(ie2, (short)2);
                    break;
                case 2:
                    wraps = tile.coarseData.getInt(ie1, (short)1) < tile.coarseData.getInt(ie2, (short)1);
                    break;
                case 3:
                    wraps = tile.coarseData.getInt(ie1, (short)2) < tile.coarseData.getInt(ie2, (short)2);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            if(wraps)
                return 0xF;
        }

        // Give range of sides
        for(irange=p1; irange != p2; irange=(irange+1)%4) {
            bitMask |= (byte)(1 << irange%4);
        }

        return bitMask;
    }

    /**
     * Reads the value count (Exp-Golomb, k=8), then a block header, then the values encoded as the
     * header's type code. Both filters may apply; with both set to delta, the values are summed
     * twice. A count of 0 returns null, not an empty array. bits is used only by the zlib type and
     * must be 8, 16 or 32 there.
     */
    public static int[] decodeIntArray(BitReader data, int bits) {
        int[] retval;

        // The count comes before the header, so an empty array consumes no header bits.
        int count = data.readUnsignedExp(8);

        if(count == 0)
            return null;

        // Create return value
        retval = new int[count];

        // Read the block header
        BlockHeader hdr = new BlockHeader(data);

        // codes[0] is the parameter handed to the readers of types 0 to 3 and to the later values
        // of type 6.
        byte cbits = hdr.codes[0];

        switch (hdr.typeCode)
        {
            case 0:
                for (int i = 0; i < count; i++) {
                    retval[i] = data.readExpGolomb(cbits);
                }
                break;

            case 1:
                for (int i = 0; i < count; i++) {
                    retval[i] = data.readUnsignedExp(cbits);
                }
                break;

            case 2:
                for (int i = 0; i < count; i++) {
                    retval[i] = data.peekSigned(cbits);
                }
                break;

            case 3:
                for (int i = 0; i < count; i++) {
                    retval[i] = data.readBits(cbits);
                }
                break;

            case 5: {

                // Read the zlib compressed bytes, packed into 32 bit words
                int byteCount = data.readUnsignedExp(3);
                byte[] huffSymbols = new byte[byteCount];
                // A partly read word is skipped so the bytes start on a word boundary; bitsLeft of
                // 0 or 32 is taken as already aligned.
                if(data.buffer.bitsLeft != 0 && data.buffer.bitsLeft != 32)
                    data.buffer.skipBits(data.buffer.bitsLeft);
                // Bytes come from the words low byte first: byte 0 is bits 0 to 7 of the first
                // word, byte 5 bits 8 to 15 of the second. The loop reads words directly, then
                // index advances by the words used, (byteCount + 3) / 4, which is 2 for 6 bytes.
                for(int i1=0; i1<byteCount; i1++) {
                    switch (i1 % 4) {
                        case 0:
                            huffSymbols[i1] = (byte)(data.buffer.words[data.buffer.index + i1/4]);
                            break;
                        case 1:
                            huffSymbols[i1] = (byte)(data.buffer.words[data.buffer.index + i1/4] >>> 8);
                            break;
                        case 2:
                            huffSymbols[i1] = (byte)(data.buffer.words[data.buffer.index + i1/4] >>> 16);
                            break;
                        case 3:
                            huffSymbols[i1] = (byte)(data.buffer.words[data.buffer.index + i1/4] >> 24);
                            break;
                        default:
                            break;
                    }
                }
                data.buffer.index += ((byteCount + 3) / 4);

                // The output holds count values of bits / 8 bytes each; inflateZlib rejects a
                // stream that does not finish within it.
                byte[] l1 = new byte[count * (bits / 8)];
                inflateZlib(huffSymbols, l1);

                // Assemble little-endian values
                int bytesPerValue = bits / 8;
                if(bytesPerValue > 2) {
                    for(int i=0; i<count; i++) {
                        // Example: bytes 0x34, 0x12, 0x00, 0x00 give 0x1234; the masks remove the
                        // sign extension a shifted negative byte would bring.
                        retval[i] = (l1[i * bytesPerValue] & 0xFF) |
                                    (l1[i * bytesPerValue + 1] << 8) & 0xFF00 |
                                    (l1[i * bytesPerValue + 2] << 16) & 0x00FF0000 |
                                    (l1[i * bytesPerValue + 3] << 24) & 0xFF000000;
                    }
                    break;
                }
                if(bytesPerValue > 1) {
                    for(int i=0; i<count; i++) {
                        retval[i] = (l1[i * bytesPerValue] & 0xFF) |
                                    (l1[i * bytesPerValue + 1] << 8) & 0xFF00;
                    }
                    break;
                }
                for(int i=0; i<count; i++) {
                    retval[i] = l1[i * bytesPerValue] & 0xFF;
                }
                break;
            }

            case 6:

                // First value is stored in full
                retval[0] = data.peekSigned(32);

                for (int i = 1; i < count; i++) {
                    retval[i] = data.readExpGolomb(cbits);
                }
                break;

            default:
                throw new Error("Unsupported encoding");
        }

        // Switch filter 0
        switch (hdr.subCode) {
            case 0:
                break;
            case 1:
                // Example: [3, 1, 2] becomes [3, 4, 6] after one pass, and [3, 7, 13] when filter
                // 1 is also delta.
                deltaDecode(retval);
                break;
            default:
                throw new Error("Unsupported filter0 in encoding");
        }

        // Switch filter 1
        switch (hdr.shapeCode) {
            case 0:
                break;
            case 1:
                deltaDecode(retval);
                break;
            default:
                throw new Error("Unsupported filter1 in encoding");
        }

        return retval;
    }

    /**
     * Works in place; arrays of length 0 or 1 are unchanged, and sums wrap on int overflow as Java
     * arithmetic does.
     */
    public static void deltaDecode(int[] m) {
        // Running sum turns differences back into values
        for (int i = 1; i < m.length; i++) {
            m[i] += m[i-1];
        }
    }

    /**
     * Returns an Enumeration over layer.symbols that reads symbolCount at each hasMoreElements, so
     * it yields symbols[0] up to the current count rather than the array length. Each call creates
     * a fresh enumeration starting at 0.
     */
    public static Enumeration enumerate(final SymbolLayer layer) {

        return new Enumeration() {
            private int i;
            private final SymbolLayer l;
            {
                l = layer;
                i = 0;
            }
            public final boolean hasMoreElements() {
                if (i < l.symbolCount)
                    return true;
                else
                    return false;
            }
            public final Object nextElement() {
                return l.symbols[i++];
            }
        };
    }

    /**
     * minPoint and maxPoint are read as "x y" strings by parsePoint, such as "0 0" and "10 5"; a
     * null config fails under the name "config".
     */
    public static DoubleRect parseBounds(ConfigNode config) {
        
        checkNotNull(config, "config");

        DoublePoint minPnt =
            parsePoint(config.getValue("minPoint"));
        DoublePoint maxPnt =
            parsePoint(config.getValue("maxPoint"));

        return new DoubleRect(minPnt, maxPnt);
    }

    /**
     * Only the first two space-separated tokens are used; Double.parseDouble throws
     * NumberFormatException for a token that is not a number.
     */
    public static DoublePoint parsePoint(String value) {

        String[] pntSplit = StringSplitter.split(value, ' ');

        double x = Double.parseDouble(pntSplit[0]);
        double y = Double.parseDouble(pntSplit[1]);

        return new DoublePoint(x, y);
    }
    
    /**
     * The four values the transformer writes are taken as min x, min y, max x and max y, in that
     * order.
     */
    public static DoubleRect getTransformedBounds(CoordinateTransformer transformer) {
        // Read the bounds of the transformer
        double[] transRect = new double[4];
        transformer.getBounds(transRect);
        return new DoubleRect(new DoublePoint(transRect[0], transRect[1]), new DoublePoint(transRect[2], transRect[3]));
    }
    
    public static double hypot(final double a, final double b) {
        return Math.sqrt(a * a + b * b);
    }
    
    /** Returns the configured cache size multiplied by 1024, with a default value of 20000.
    */
    public static long readCacheSize(ConfigNode optNode) {
        // Example: a cacheSize of "64" gives 65536; a value that is not an integer makes
        // Long.parseLong throw.
        return 1024L * 
            (optNode.hasValue("cacheSize") ? 
             Long.parseLong(optNode.getValue("cacheSize")) : 
             20000L);
    }

    /** Returns a string representation of the object field at the given index.
    */
    public static String formatValue(GeometryBuilder target, short index, short type) {
        // Type codes: 0 int, 2 short, 4 byte, 13 string (the code getFieldType gives string
        // fields), 12 the name of the field reached by shift; any other code yields the empty
        // string.
        String retval = "";
        switch (type) {
            case 0: retval = Integer.toString(target.getIntAt(index));
                break;
            case 2: retval = Short.toString(target.getShortAt(index));
                break;
            case 13: retval = target.getStringAt(index);
                break;
            case 4: retval = Byte.toString(target.getByteAt(index));
                break;
            case 12: retval = target.shift(index).getFieldName();
                break;
        }
        return retval;
    }


    /**
     * Strings report 13 instead of their descriptor code, the code formatValue reads as text.
     */
    public static short getFieldType(TypeDescriptor desc, short index) {

        if(desc.getFieldType(index).isString()) {
            return 13;
        }

        return desc.getFieldType(index).getDescriptorCode();
    }

    /**
     * Builds an ARGB image from point samples: pixels holds x, y pairs flat, weights one Float per
     * pair. Each sample adds weight * (1 - dist / radius) to every pixel within radius, a linear
     * cone. Values are divided by the peak when equalize is set, capped at 1, and coloured by
     * interpolating between the stops whose thresholds in trans enclose them. Pixels with no
     * contribution stay fully transparent, as a new TYPE_INT_ARGB image starts at 0.
     */
    public static BufferedImage renderHeatmap(ArrayList pixels, ArrayList weights, int width, int height, int radius, Color[] stops, float[] trans, float uniform, boolean equalize) {

        // If there are no samples to render we return early.
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        
        if(pixels.size() <= 0) {
            return result;
        }
        
        // Create a temporary raster for holding intermediates.
        float[] hmap = new float[width * height];
        
        // Stamp out samples
        float max = 0.0f;
        
        for(int i=0; i<pixels.size()/2; i++) {
            float weight = ((Float)weights.get(i)).floatValue();
            int sx = ((Integer)pixels.get(2*i)).intValue();
            int sy = ((Integer)pixels.get(2*i+1)).intValue();
            // The scan box is [s - radius, s + radius) clipped to the image, so the row and column
            // at exactly s + radius are not visited. Example: with radius 10, a pixel 5 away
            // receives half the weight.
            for(int y=Math.max(0, sy-radius); y<Math.min(height, sy+radius); y++)
                for(int x=Math.max(0, sx-radius); x<Math.min(width, sx+radius); x++) {
                    float dx = x - sx;
                    float dy = y - sy;
                    float dist = (float)Math.sqrt(dx*dx+dy*dy);
                    if(dist > radius)
                        continue;
                    float weightContribution = weight * (1.0f-dist/radius);
                    int fp = y*width+x;
                    hmap[fp] = hmap[fp] + weightContribution;
                    max = Math.max(max, hmap[fp]);
                }
        }
        
        // Draw heatmap
        for(int row=0; row<height; row++)
            for(int col=0; col<width; col++) {
                // With equalize the densest pixel maps to exactly 1 and the rest scale linearly,
                // so a peak of 2.0 puts a value of 1.0 at 0.5; without it, any sum of 1 or more
                // saturates at 1.
                float sample = Math.min(1.0f, hmap[row * width + col] / (equalize ? max : 1.0f));
                if(sample <= 0.0f) {
                    continue;
                }
                // Map sample to color range.
                int stopIndex = 0;
                // trans must ascend, with trans[0] below every positive sample (0 works) and some
                // entry at least 1, and stops needs a colour per threshold; the loop finds the
                // first threshold not below the sample. Example: trans [0, 0.5, 1] and sample 0.75
                // give stopIndex 2 and factor 0.5, halfway from stops[1] to stops[2].
                while(sample > trans[stopIndex] && stopIndex < trans.length)
                    stopIndex++;
                float factor = (sample-trans[stopIndex-1])/(trans[stopIndex]-trans[stopIndex-1]);
                Color low = stops[stopIndex-1];
                Color high = stops[stopIndex];
                int rangeLo = 0;
                int rangeHi = 255;
                float clampedT = Math.max(Math.min(factor, 1.0f), 0.0f);
                // Each step is simply a linear interpolation ...
                int baseRed = low.getRed();
                int baseGreen = low.getGreen();
                int baseBlue = low.getBlue();
                int baseAlpha = low.getAlpha();
                // Compute color deltas
                int deltaRed = high.getRed() - baseRed;
                int deltaGreen = high.getGreen() - baseGreen;
                int deltaBlue = high.getBlue() - baseBlue;
                int deltaAlpha = high.getAlpha() - baseAlpha;
                // Compute base colors
                int red = baseRed + (int)(deltaRed * clampedT);
                int green = baseGreen + (int)(deltaGreen * clampedT);
                int blue = baseBlue + (int)(deltaBlue * clampedT);
                int alpha = baseAlpha + (int)(deltaAlpha * clampedT);
                // Clamp channels to the valid range
                red = Math.min(red, rangeHi);
                red = Math.max(red, rangeLo);
                green = Math.min(green, rangeHi);
                green = Math.max(green, rangeLo);
                blue = Math.min(blue, rangeHi);
                blue = Math.max(blue, rangeLo);
                // Only alpha is scaled by uniform after interpolation, then clamped to 0 to 255.
                alpha = (int)(alpha * uniform);
                alpha = Math.min(alpha, rangeHi);
                alpha = Math.max(alpha, rangeLo);
                result.setRGB(col, row, (alpha << 24) | (red << 16) | (green << 8) | blue);
            }
        return result;
    }
    
    /**
     * Accepts an optional "#", then RRGGBB or, with eight digits, AARRGGBB with alpha first:
     * "#80ff0000" gives alpha 128 and red 255. Any failure, including null, non-hex digits or too
     * few characters, returns fallback, since every Throwable is caught.
     */
    public static Color parseHexColor(String def, Color fallback) {
        try {
            // Check prefix
            if(def.startsWith("#"))
                def = def.substring(1);
            int alpha = 255;
            if(def.length() == 8) {
                alpha = Integer.parseInt(def.substring(0, 2), 16);
                def = def.substring(2);
            }
            return PlatformSpecifics.createColor(Integer.parseInt(def.substring(0,2), 16), Integer.parseInt(def.substring(2,4), 16), Integer.parseInt(def.substring(4,6), 16), alpha);
        }
        catch(Throwable e) {
            return fallback;
        }
    }

    /** Formats a double array as a bracketed, comma separated list. */
    public static String formatArray(double[] vec) {
        // Example: {1.0, 2.5} gives "[1.0,2.5]" without spaces, and an empty array gives "[]".
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        for(int i=0; i<vec.length; i++) {
            if(i>0) buffer.append(',');
            buffer.append(vec[i]);
        }
        buffer.append("]");
        return buffer.toString();
    }
    
    /** Escapes backslashes and double quotes and encloses the string in double quotes.
    */
    public static String escapeAndQuote(String str) {
        // Strings with neither character skip the rewriting loop.
        boolean backslashes = ((str.indexOf('\\') != -1) || str.indexOf('"') != -1);
        if(backslashes) {
            String txt = str;
            StringBuffer buffer = new StringBuffer((int)(txt.length() * 1.2));
            int bs = -1, cm = -1;
            // Each pass escapes whichever of the two characters comes first and continues after
            // it; for example a"b\ comes out as "a\"b\\" once quoted.
            do {
                bs = txt.indexOf('\\');
                cm = txt.indexOf('"');
                if(bs == -1 && cm == -1) {
                    buffer.append(txt);
                    break;
                }
                else if(bs != -1 && (bs < cm || cm == -1)) {
                    buffer.append(txt.substring(0, bs));
                    buffer.append("\\\\");
                    txt = txt.substring(bs+1);
                }
                else if(cm != -1 && (cm < bs || bs == -1)) {
                    buffer.append(txt.substring(0, cm));
                    buffer.append("\\\"");
                    txt = txt.substring(cm+1);
                }
            } while(true);
            str = buffer.toString();
        }
        return '"' + str + '"';
    }
    
    /** Renders a java.awt.Color instance as a hexadecimal ARGB color value
    * including a '#' sign; a fully opaque alpha is left out. For example: 
    * Returns '#ffffff' for opaque white
    * Returns '#00000000' for transparent black 
    */
    public static String toHex(Color col) {
        int rgbValue = col.getRGB();
        // toHexString drops leading zeros, so low alpha values come out short; padding restores
        // eight digits, turning transparent black's "0" into "00000000". Digits are lowercase.
        String raw = Integer.toHexString(rgbValue);
        // Pad to exactly 8 chars.
        while(raw.length() < 8)
            raw = '0' + raw;
        // Strip off the default alpha value.
        if(raw.startsWith("ff"))
            raw = raw.substring(2);
        return '#' + raw;
    }
    

    /** Tests if the bounding box of a set of points intersects a rectangle.
    * @param xCoords X coordinates of the points.
    * @param yCoords Y coordinates of the points.
    * @param minX Minimum x of the rectangle.
    * @param minY Minimum y of the rectangle.
    * @param maxX Maximum x of the rectangle.
    * @param maxY Maximum y of the rectangle.
    */
    public static boolean boxIntersects(double[] xCoords, double[] yCoords, double minX, double minY, double maxX, double maxY) {
        
        // Bounds start at the infinities so the first point sets them; with no points they stay
        // there and the test is false. Comparisons are strict, so a box only touching the
        // rectangle does not count, and yCoords must be at least as long as xCoords.
        final double[] minBounds = new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY },
            maxBounds = new double[] { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
      
        // Find bounding box of feature
        for(int i=0; i<xCoords.length; i++) {
            if(xCoords[i] < minBounds[0])
                minBounds[0] = xCoords[i];
            if(xCoords[i] > maxBounds[0])
                maxBounds[0] = xCoords[i];
            if(yCoords[i] < minBounds[1])
                minBounds[1] = yCoords[i];
            if(yCoords[i] > maxBounds[1])
                maxBounds[1] = yCoords[i];
        }
      
        return (minBounds[0] < maxX && maxBounds[0] > minX && minBounds[1] < maxY && maxBounds[1] > minY);
    }
    
    /**
     * Only widens the bounds passed in, so callers seed them, for example with infinities or a
     * previous box; with empty input they are unchanged.
     */
    public static void computeBounds(final double[] xCoords, final double[] yCoords, final double[] minBounds, final double[] maxBounds) {
        // Find bounding box of feature
        for(int i=0; i<xCoords.length; i++) {
            if(xCoords[i] < minBounds[0])
                minBounds[0] = xCoords[i];
            if(xCoords[i] > maxBounds[0])
                maxBounds[0] = xCoords[i];
            if(yCoords[i] < minBounds[1])
                minBounds[1] = yCoords[i];
            if(yCoords[i] > maxBounds[1])
                maxBounds[1] = yCoords[i];
        }
    }
    
    /**
     * Escapes backslashes, single quotes and line breaks, so the text (null as "null") stays one
     * string inside single quotes in a script call.
     */
    public static String escapeSingleQuoted(Object text) {
        // Backslashes are doubled first, so the backslashes inserted by the later replacements are
        // not doubled again.
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    public static boolean isEmpty(String str) {
        if(str == null || "".equals(str))
            return true;
        else
            return false;
    }

    public static void swapAt(int[] inds0, int[] inds1, int i) {
        int temp = inds0[i];
        inds0[i] = inds1[i];
        inds1[i] = temp;
    }

    /**
     * Interleaves x and y into x0, y0, x1, y1 and so on for a new PointArray2D; a null array is
     * filled from input's x or y values, so input is read only then. The point count follows
     * xCoords, and yCoords must be at least that long.
     */
    public static PointArray2D combineCoordinates(double[] xCoords, double[] yCoords, PointArray2D input) {

        if(xCoords == null) {
            xCoords = new double[input.size];
            for(int i=0; i<xCoords.length; i++) xCoords[i] = input.getX(i);
        }

        if(yCoords == null) {
            yCoords = new double[input.size];
            for(int i=0; i<yCoords.length; i++) yCoords[i] = input.getY(i);
        }

        double[] coords = new double[xCoords.length << 1];

        for(int i=0; i<xCoords.length; i++) {
            coords[i << 1] = xCoords[i];
            coords[(i << 1) + 1] = yCoords[i];
        }
        return new PointArray2D(coords);
    }
    
    /**
     * The reverse of combineCoordinates: returns the x values and the y values as two new arrays
     * of coords.size entries each.
     */
    public static double[][] splitCoordinates(PointArray2D coords) {

        double[] xCoords = new double[coords.size];
        double[] yCoords = new double[coords.size];
        for(int i=0; i<xCoords.length; i++) {
            xCoords[i] = coords.getX(i);
            yCoords[i] = coords.getY(i);
        }
        return new double[][] { xCoords, yCoords };
    }
}
