/*
 * Static helpers for a tiled vector map: console logging, parsing and formatting of numbers,
 * colours and strings, a heap sort, zlib inflation and decoding of packed integer arrays, heatmap
 * rendering, and the logic that joins face rings across tile borders. The joining works on a
 * shared list of Link records: buildRingLinks gives each border vertex of a tile a link, matched
 * by coordinates to the vertex of a neighbouring tile, and stores the link index in tile.indexes.
 * setRingEdge and setRingId then record edge numbers, rings and cells on those links.
 * addSegmentEdges records border stretches as Events, and collectRingSegments walks faces from
 * tile to tile through the links and those events, using visited lists and FlagSet marks so that
 * no face or link crossing is handled twice. Positions on a tile border are packed as side<<29
 * plus an offset along that side, and the code reads the side back with >>29.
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

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public class WebMapUtils {

  /**
   * Debug and info share the first constructor stream, and warnings and errors share the second.
   */
  final PrintStream debugStream;

  final PrintStream errorStream;

  final PrintStream logWarning;

  final PrintStream infoStream;

  /**
   * Each log line reads "<source> [LEVEL]: <text>"; the second parameter is the message text
   * despite its name.
   */
  public void logDebug(String string, String exception) {
    debugStream.println(string + " [DEBUG]: " + exception);
  }

  public void logInfo(String string, String exception) {
    infoStream.println(string + " [INFO]: " + exception);
  }

  public void logWarn(String string, String exception) {
    logWarning.println(string + " [WARNING]: " + exception);
  }

  /**
   * The cause's message is appended after a comma. printStackTrace() with no argument writes to
   * System.err, not to errorStream.
   */
  public void logError(String string, String message, Throwable cause)
  {
    String output;
    output = message + (cause != null ? ", " + cause.getMessage() : "");
    errorStream.println(string + " [ERROR]: " + output);

    if(cause != null)
      cause.printStackTrace();
  }

  public WebMapUtils(PrintStream printStream, PrintStream err) {
    debugStream = printStream;
    infoStream = printStream;
    logWarning = err;
    errorStream = err;
  }

  /**
   * Returns the location of the given file, using its canonical path.
   * @param fileName
   * @return
   */
  public static Url loadFile(String fileName)
  {
    // A null name fails here with the argument name "path", before any file access. The canonical
    // path resolves relative names against the working directory and removes "." and "..".
    requireNonNull(fileName, "path");

    try {
      return Url.fromUrl(
              new File(fileName).getCanonicalPath());
    } catch (IOException e) {
      // Only the message of the IOException is kept; the original exception is not chained.
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Performs heap sort on the provided objects.
   * @param items
   * @param count
   */
  public static void heapSort(Ranked[] items, int count)
  {
    // Sorts items[0..count-1] in place into ascending order, where a.rank(b) > 0 means a ranks
    // above b. Entries at count and beyond are not touched.
    if(count <= 1)
      return;

    int last;
    int start;

    last = count-1;
    // start is decremented before each sift, so the first node sifted is count/2-1, the last node
    // that has a child; for count=5 the nodes sifted are 1 and then 0.
    start = count/2;

    do
    {
      start--;
      int node = start;
      int root;

      // Sift-down: node moves to the higher-ranked of root and its two children (2r+1 and 2r+2),
      // and the loop stops once root already outranks both.
      do
      {
        root = node;
        int child = 2*root+1;

        // child <= last keeps the sift inside the heap, which shrinks during the second phase.
        if(child <= last && items[ child ].rank( items[root] ) > 0)
          node = child;

        child++;

        if(child <= last && items[ child ].rank( items[node] ) > 0)
          node = child;

        if(node != root)
        {
          Ranked r;

          r = items[node];
          items[node] = items[ root ];
          items[root] = r;
        }
      }
      while(node != root);
    }
    while(start > 0);

    // Second phase: the maximum at index 0 is swapped to the end of the heap and the heap is
    // repaired. For count=3, end 2 swaps [0] with [2], then end 1 swaps [0] with [1].
    int end = count;

    do
    {
      // last shrinks before the sift, so the element just placed at end stays out of the heap.
      last--;
      end--;

      Ranked r;
      r = items[ end ];
      items[end] = items[0];
      items[0] = r;

      int node = 0;
      int root;

      do
      {
        root = node;
        int child = 2*root+1;

        if(child <= last && items[ child ].rank( items[root] ) > 0)
          node = child;

        child++;

        if(child <= last && items[ child ].rank( items[node] ) > 0)
          node = child;

        if(node != root)
        {
          r = items[ node ];
          items[node] = items[root];
          items[root] = r;
        }
      }
      while(node != root);
    }
    while(end > 1);
  }

  public static double parseLocaleDouble(String input)
  {
    NumberFormat f;

    // The English locale fixes '.' as decimal point and ',' as grouping, so "1,234.5" gives
    // 1234.5. NumberFormat.parse reads the longest valid prefix, so "2.5kg" gives 2.5.
    f    = NumberFormat.getInstance(Locale.ENGLISH);

    try {
      // Any failure, including a null input failing at trim(), becomes a RuntimeException with a
      // fixed message and no cause.
      return f.parse(input.trim()).doubleValue();
    } catch (Exception e) {
      throw new RuntimeException("Unable to parse double");
    }
  }

  public static void checkArgument(boolean success, String errorString)
  {
    if(success == false)
      throw new IllegalArgumentException(errorString);
  }

  /**
   * Throws the project's NullArgumentException carrying the argument name instead of a plain
   * NullPointerException.
   */
  public static void requireNonNull(Object ref, String name)
  {
    if(ref == null)
      throw new NullArgumentException(name);
  }

  /**
   * Percent-encodes every char except ASCII letters, digits, '_', '-' and '.'; for example "a b/c"
   * becomes "a%20b%2fc", with lowercase hex from Integer.toHexString.
   */
  public static String urlEncode(String uri)
  {
    StringBuffer tmp;

    tmp = null;

    for(int i=0; i< uri.length(); i++)
    {
      char ch;
      ch = uri.charAt(i);

      boolean encode;
      encode = false;

      if((ch >= 'a' && ch <= 'z')
         || (ch >= 'A' && ch <= 'Z')
         || (ch >= '0' && ch <= '9')
         || ch == '_' || ch == '-' || ch == '.')
      {

      }
      else
        encode = true;

      if(encode)
      {
        // The buffer is created only at the first char that needs encoding, and the untouched
        // prefix is copied in. When nothing needs encoding, the same input instance is returned.
        if(tmp == null)
        {
          tmp = new StringBuffer(uri.length() << 1);
          tmp.append(uri.substring(0, i));
        }

        try {
          byte[] buf;

          // The char is turned into its UTF-8 bytes, and each byte becomes one %xx group; the &
          // 0xFF drops the sign of bytes above 0x7F.
          buf = new StringBuffer().append(ch).toString().getBytes("UTF-8");
          for (int j = 0; j < buf.length; j++) {
            tmp.append("%");
            tmp.append(Integer.toHexString(((int) buf[j]) & 0xFF));
          }
        } catch(UnsupportedEncodingException e) {

        }
      }
      else if(tmp != null)
        tmp.append(uri.charAt(i));
    }

    if(tmp == null)
      return uri;

    return tmp.toString();
  }

  public static void inflateZlib(byte[] inData, byte[]  outData)
  {
    requireNonNull(inData, "inData");
    requireNonNull(outData, "outData");

    // Only a stream whose first two bytes are 0x78 and 0xDA is accepted; other zlib header pairs
    // fail here with "Invalid zlib format".
    checkArgument(inData.length >= 2
                  && inData[0] == 0x78
                  && inData[1] == (byte) 0xDA, "Invalid zlib format");

    Inflater inflater;

    inflater = new Inflater();
    inflater.setInput(inData);

    try
    {
       // One inflate call must consume the whole stream. If outData fills before the stream ends,
       // finished() is false and the call fails, so callers must size outData to at least the full
       // decompressed length.
       inflater.inflate(outData);
       if(inflater.finished() == false)
         throw new IllegalArgumentException("Not enough memory allocated.");
    }
    catch( DataFormatException e )
    {
      throw new IllegalArgumentException("Could not decompress invalid data (" + e.getMessage() + ")");
    }
  }

  /**
   * Reads the x and y of vertex a through column 1 of the vertex table. Returns true only when
   * both values sit on the tile's min or max, which means the vertex is a tile corner.
   */
  public static boolean matchesEndpoints(int a, Tile tile)
  {
    DataObject segp;
    int x,y;

    segp = DataObject.wrap(tile.vertices,
                           (short)1,
                           tile,
                           a);

    x = segp.offsetBy(0).getInt();
    y = segp.offsetBy(1).getInt();

    if ((x == tile.getMinCoords()[0] || x == tile.getMaxCoords()[0]) &&
        (y == tile.getMinCoords()[1] || y == tile.getMaxCoords()[1]))
      return true;

    return false;
  }

  /**
   * Links that share a connection form a chain through nextIndex. A forward successor (nextIndex >
   * prev) is reused and receives prev's tiles, sides, startCost and startOrder. Otherwise prev is
   * cloned, the clone's ring and cell fields are cleared, the clone is appended and spliced in
   * after prev. Returns the index of the segment to use.
   */
  public static int cloneSegment(ObjectList links, int prev)
  {
    int i;
    Link l;

    // A nextIndex that does not point forward, such as an initial 0, is treated as the end of the
    // chain.
    if((i = ((Link)links.elements[prev]).nextIndex) > prev)
    {
      ((Link)links.elements[i]).start = ((Link)links.elements[prev]).start;
      ((Link)links.elements[i]).end = ((Link)links.elements[prev]).end;
      ((Link)links.elements[i]).startSide = ((Link)links.elements[prev]).startSide;
      ((Link)links.elements[i]).endSide = ((Link)links.elements[prev]).endSide;
      ((Link)links.elements[i]).startCost = ((Link)links.elements[prev]).startCost;
      ((Link)links.elements[i]).startOrder = ((Link)links.elements[prev]).startOrder;
      return i;
    }

    l = null;
    try
    {
      l = (Link)((Link)links.elements[prev]).clone();
    }
    catch(CloneNotSupportedException e)
    {
    }

    l.startLeftRing = 0;
    l.startRightRing = 0;
    l.endLeftRing = 0;
    l.endRightRing = 0;
    l.leftCell = 0;
    l.rightCell = 0;
    // Splice: the clone takes over prev's old successor, and prev then points at the clone, which
    // now sits at the end of the list.
    l.nextIndex = i;
    links.add(l);
    ((Link)links.elements[prev]).nextIndex = links.size-1;
    return links.size-1;
  }

  /**
   * Corners run 0 (minX,minY), 1 (maxX,minY), 2 (maxX,maxY), 3 (minX,maxY), so corner k starts
   * side k in getSideOffset's numbering. The array has the tile's dimension, but only x and y are
   * filled.
   */
  public static int[] getBoundaryCoords(int i, Tile tile)
  {
    int coords[];

    coords = new int[tile.getDimension()];
    // x takes the max for corners 1 and 2, and y takes the max for corners 2 and 3.
    coords[0] = (i != 0 && i != 3 ? tile.getMaxCoords() : tile.getMinCoords())[0];
    coords[1] = (i > 1 ? tile.getMaxCoords() : tile.getMinCoords())[1];
    return coords;
  }

  /**
   * Builds the border connections of one tile. Every visible vertex on the tile border is matched
   * to an existing link by coordinates, or gets a new link, and its link index goes into
   * tile.indexes; other vertices keep -1. Link sides store vertex numbers plus one, so 0 means
   * none. Afterwards every edge's two vertices get their edge number through setRingEdge.
   */
  public static void buildRingLinks(ObjectList links, Tile tile)
  {
    int nv;
    int coords[];

    coords = new int[nv = tile.getDimension()];

    PrimitiveTable vertices;

    if((vertices = tile.vertices) == null)
      return;

    int numVertices;
    boolean visible[];

    // Vertex table layout as read here: counts[0] is the vertex count, values[0] the visibility
    // flags, and values[j+1] the coordinate column for axis j.
    numVertices = vertices.counts[0];
    visible = (boolean[])vertices.values[0];

    // Every slot is reset to -1 first, so interior or hidden vertices are marked as having no
    // link.
    tile.indexes.ensureCapacity(numVertices, true);
    for (int k = 0; k < tile.indexes.size; k++)
      tile.indexes.values[k] = -1;

    for (int i = 0; i < numVertices; i++) {
      if (visible[i]) {
        for (int j = 0; j < nv; j++) {
          coords[j] = ((int[])vertices.values[j + 1])[i];
        }

        // Find the first coordinate on a tile border; swap is true for a minimum border
        boolean swap = false;
        // When no axis lies on the min or max, the vertex is inside the tile and gets no link.
        boolean onBorder = false;
        for (int j = 0; j < coords.length; j++) {
          if (coords[j] == tile.getMinCoords()[j]) {
            swap = true;
            onBorder = true;
            break;
          }
          if (coords[j] == tile.getMaxCoords()[j]) {
            swap = false;
            onBorder = true;
            break;
          }
        }

        if (onBorder)
        {
          // onBoundary is true only for a tile corner, where both x and y lie on a min or max; a
          // vertex on just one border line is handled in the else branch.
          boolean onBoundary = false;
          if (coords[0] == tile.getMinCoords()[0] || coords[0] == tile.getMaxCoords()[0]) {
            if (coords[1] != tile.getMinCoords()[1] && coords[1] != tile.getMaxCoords()[1]) {
              onBoundary = false;
            }
            else {
              onBoundary = true;
            }
          }
          int index = -1;
          if (onBoundary)
          {
            // Corner vertex: look for a link with exactly one tile attached, where that tile is a
            // different one and its attached vertex has the same coordinates.
            for (int k = 0; k < links.size; k++) {
              Link link;
              boolean b0;
              boolean b1;
              if ((b0 = ((link = (Link)links.elements[k]).start == null)) != (b1 = (link.end == null))) {
                Tile tile2;
                int ort;
                tile2 = link.start != null ? link.start : link.end;
                // The side field holds the vertex number plus one, which is why index ort-1 is
                // read below.
                ort = (link.start == null) ? link.endSide : link.startSide;
                if (tile2 != tile) {
                  boolean e = true;
                  for (int l = 0; l < coords.length; l++) {
                    if (coords[l] != ((int[])tile2.vertices.values[l + 1])[ort - 1]) {
                      e = false;
                      break;
                    }
                  }
                  if (e) {
                    index = k;
                    break;
                  }
                }
              }
            }
          }
          else {
            // Non-corner vertex: a vertex on a min border takes the link's end slot and a vertex
            // on a max border takes its start slot. prev is the slot this tile would fill, and
            // tile2 is the opposite slot to match against.
            for (int k = 0; k < links.size; k++) {
              boolean e;
              e = true;

              boolean m;
              m = false;

              final Link y;
              y = (Link)links.elements[k];

              Tile prev;
              Tile tile2;

              prev = (swap ? y.end : y.start);
              tile2 = swap ? y.start : y.end;

              int l;
              if (prev != null)
              {
                // When the slot this tile needs is taken, the link is still used if it was made at
                // a corner (dirty) and its other slot is empty. The stored vertex is then
                // compared, and on a match the link is flipped.
                if(y.dirty == false || tile2 != null)
                  continue;

                l = swap ? y.endSide : y.startSide;
                tile2 = prev;
                m = true;
              }
              else
              {
                l = swap ? y.startSide : y.endSide;
              }

              if (tile2 != null)
              {
                for (int j2 = 0; j2 < coords.length; j2++)
                {
                  // All coordinate axes must be equal for a match; the first difference rejects
                  // the link.
                  if (coords[j2] != ((int[])tile2.vertices.values[j2 + 1])[l - 1]) {
                    e = false;
                    break;
                  }
                }

                if (e)
                {
                  if (m) /* to resolve link-segment endpoint conflicts */
                  {
                    // The flip swaps tiles, sides, and startCost with startOrder, since those two
                    // hold the edge numbers of the start and end tiles. This frees the slot this
                    // tile needs.
                    final Tile temp = y.start;
                    int temp2 = 0;

                    y.start = y.end;
                    y.end = temp;
                    temp2 = y.startSide;
                    y.startSide = y.endSide;
                    y.endSide = temp2;
                    temp2 = y.startCost;
                    y.startCost = y.startOrder;
                    y.startOrder = temp2;
                  }

                  index = k;
                  break;
                }
              }
            }
          }
          // No match: a fresh Link is appended and the other tile fills its second slot later.
          if (index < 0) {
            links.add(new Link());
            index = links.size - 1;
          }
          Link ea;
          ea = (Link)links.elements[index];
          // A corner fills the end slot unless it is already taken, in which case it fills start.
          // dirty = true marks corner links so the non-corner search above may flip them.
          if (onBoundary)
          {
            if (ea.end != null)
            {
              ea.start = tile;
              ea.startSide = i + 1;
            }
            else
            {
              ea.end = tile;
              ea.endSide = i + 1;
            }
            ea.dirty = true;
          }
          else {
            if (swap)
            {
              ea.end = tile;
              ea.endSide = i + 1;
            }
            else
            {
              ea.start = tile;
              ea.startSide = i + 1;
            }
            ea.dirty = false;
          }
          tile.indexes.values[i] = index;
        }
      }
    }

    PrimitiveTable edges;

    // Edge table: counts[0] is the edge count, and values[0] and values[1] hold each edge's two
    // vertex numbers.
    if ((edges = tile.edges) != null) {
      int numEdges = edges.counts[0];
      final int[] x;
      final int[] y2;
      x = (int[])edges.values[0];
      y2 = (int[])edges.values[1];
      for (int i = 0; i < numEdges; i++) {
        // The ring value passed is the 1-based edge number.
        setRingEdge(links, i + 1, tile, x[i]);
        setRingEdge(links, i + 1, tile, y2[i]);
      }
    }
  }

  /**
   * obj is a 1-based vertex number. If it has a link, the edge number is stored in startCost when
   * this tile is the link's start and in startOrder otherwise.
   */
  public static void setRingEdge(ObjectList links, int ring, Tile tile, int obj)
  {
    final boolean right;
    int index;
    index = obj - 1;
    if (tile.indexes.values[index] >= 0) {
      index = tile.indexes.values[index];
      final Link ea;
      right = (ea = (Link)links.elements[index]).start == tile;

      if (right)
      {
        // A second edge at the same vertex clears the vertex's link index to -1. For example,
        // vertex 7 on edges 3 and 4 gets startCost 3 and is then detached, so from then on it
        // behaves like a vertex with no link.
        if (ea.startCost != 0)
        {
          tile.indexes.values[obj - 1] = -1;
          return;
        }
        ea.startCost = ring;
      }
      else
      {
        if (ea.startOrder != 0)
        {
          tile.indexes.values[obj - 1] = -1;
          return;
        }
        ea.startOrder = ring;
      }
    }
  }

  /**
   * id is a 1-based vertex number. Records on its link which ring lies on the given side and in
   * which cell. Seen from the end tile, left and right are mirrored: its right ring sits beside
   * leftCell and its left ring beside rightCell.
   */
  public static void setRingId(ObjectList links, int ring, Tile tile, int id, boolean right, short cell)
  {
    int linkIndex;

    if (tile.indexes.values[id - 1] >= 0)
    {
      linkIndex = tile.indexes.values[id - 1];

      Link link;

      if ((link = (Link)links.elements[linkIndex]).start == tile)
      {
        if(right)
        {
          // While the cell slot holds a different nonzero cell, the walk moves to (or creates) the
          // next segment in the clone chain. Each cell therefore gets its own copy of the
          // connection.
          while (link.rightCell != 0 && link.rightCell != cell)
          {
            linkIndex = cloneSegment(links, linkIndex);
            link = (Link)links.elements[linkIndex];
          }

          // A different ring already stored here only prints a message to stdout; the new ring
          // then overwrites it.
          if(link.startRightRing != 0 && link.startRightRing != ring)
            System.out.println("Error: Multiple rings at same connection (ring0right)");

          link.startRightRing = ring;
          link.rightCell = cell;
        }
        else
        {
          while (link.leftCell != 0 && link.leftCell != cell)
          {
            linkIndex = cloneSegment(links, linkIndex);
            link = (Link)links.elements[linkIndex];
          }

          if(link.startLeftRing != 0 && link.startLeftRing != ring)
            System.out.println("Error: Multiple rings at same connection (ring0left)");

          link.startLeftRing = ring;
          link.leftCell = cell;
        }
      }
      else if (link.end == tile)
      {
        if(right)
        {
          while (link.leftCell != 0 && link.leftCell != cell)
          {
            linkIndex = cloneSegment(links, linkIndex);
            link = (Link)links.elements[linkIndex];
          }

          if(link.endRightRing != 0 && link.endRightRing != ring)
            System.out.println("Error: Multiple rings at same connection (ring1right)");

          link.endRightRing = ring;
          link.leftCell = cell;
        }
        else
        {
          while (link.rightCell != 0 && link.rightCell != cell)
          {
            linkIndex = cloneSegment(links, linkIndex);
            link = (Link)links.elements[linkIndex];
          }

          if(link.endLeftRing != 0 && link.endLeftRing != ring)
            System.out.println("Error: Multiple rings at same connection (ring1left)");

          link.endLeftRing = ring;
          link.rightCell = cell;
        }
      }
    }
  }

  /**
   * Takes the vertex the link holds, from the start tile if set and otherwise the end tile.
   * Returns that vertex's perimeter position measured against tile's bounds, which are the
   * parameter tile's, not the linked one's. A point off that border gives Integer.MAX_VALUE.
   */
  public static int traceNextSegment(ObjectList links, int link, Tile tile)
  {
    int a;
    int b;
    Tile tile2;
    int ep;
    Link ea;

    ea = (Link)links.elements[link];

    if (ea.start == null)
    {
        tile2 = ea.end;
        ep = ea.endSide;
    }
    else
    {
      tile2 = ea.start;
      ep = ea.startSide;
    }
    DataObject segp = DataObject.wrap(tile2.vertices, (short)1,
                                      tile2, ep);
    a = segp.offsetBy(0).getInt();
    b = segp.offsetBy(1).getInt();
    return getSideOffset(a, b, tile.getMinCoords(), tile.getMaxCoords());
  }

  /**
   * Returns the coordinates of the vertex the link holds, preferring the start tile. At least one
   * of start and end must be set, since the array size comes from that tile.
   */
  public static int[] getSegmentCoords(Link link)
  {
    Tile tile;
    int coords[];

    tile = null;

    if(link.start != null)
      tile = link.start;
    else if(link.end != null)
      tile = link.end;

    coords = new int[tile.getDimension()];

    if (link.start != null)
    {
      link.start.readBounds(DataObject.forRoot(
                              link.start,
                              link.startSide), coords);
    }
    else if(link.end != null)
    {
      link.end.readBounds(DataObject.forBlock(
                            link.end.vertices,
                            link.end,
                            link.endSide), coords);
    }

    return coords;
  }

  /**
   * Edge index to first vertex number (edge column 0) to that vertex's link index, which is -1
   * when the vertex has no link. getSecondLink does the same with column 1.
   */
  public static int getFirstLink(Tile tile, int index)
  {
    return tile.indexes.values[ getLinkValue((short) 0, tile, index) - 1];
  }

  public static int getSecondLink(Tile tile, int index)
  {
    return tile.indexes.values[ getLinkValue((short) 1, tile, index) - 1 ];
  }


  /**
   * Coordinates of the edge's first or second vertex, chosen by the same column as getFirstLink
   * and getSecondLink.
   */
  public static int[] getFirstLinkCoords(Tile tile, int index)
  {
    return readCoords(tile, getLinkValue((short)0, tile, index));
  }

  public static int[] getSecondLinkCoords(Tile tile, int index)
  {
    return readCoords(tile, getLinkValue((short)1, tile, index));
  }


  public static int[] readCoords(Tile tile, int index)
  {
    int coords[];

    coords = new int[tile.getDimension()];
    tile.readBounds(DataObject.forRoot(tile, index), coords);

    return coords;
  }

  /**
   * name is the column offset in the edge block: 0 gives the first vertex number and 1 the second.
   * A tile without an edge table fails with an Error, not an exception.
   */
  public static int getLinkValue(short name, Tile tile, int index)
  {
    DataObject af1;

    if(tile.edges == null)
      throw new Error("Fatal, can not get link table.");

    af1 = DataObject.forBlock(tile.edges, tile, index);
    af1 = af1.offsetBy((int) name);
    return af1.getInt();
  }

  /**
   * Appends RingRefs for positions writeIndex up to indx-1 of face readIndex, wrapping past the
   * end. With length 5, writeIndex 3 and indx 1 it adds 3, 4, 0; when indx equals writeIndex the
   * whole ring is added, starting at writeIndex.
   */
  public static void addRingSegments(ObjectList segments, Tile tile, int readIndex, int writeIndex, int indx)
  {
    PrimitiveTable faces;
    faces = tile.faces;

    if(faces == null)
      return;

    int length, j, indx0;
    DataObject af1;
    DataObject af2;
    af1 = DataObject.forBlock(faces, tile, readIndex);
    af2 = af1.offsetBy(0);
    length = af2.getLength();

    int links[];
    boolean reverse[];
    // The face block holds parallel arrays, edge numbers in column 0 and reverse flags in column
    // 1, and this face starts at offset j in both.
    links = (int[]) af2.getObjectAt((short) 0);
    reverse = (boolean[]) af2.getObjectAt((short) 1);

    j = af2.getOffset();
    // indx0 caps the first run: it stops at indx when indx lies ahead of writeIndex, and otherwise
    // runs to the end of the ring.
    indx0 = (indx > writeIndex ? Math.min(length, indx) : length);

    for (int i = writeIndex; i < indx0; i++)
      segments.add(new RingRef(tile, links[j + i], reverse[j + i]));

    // The range wraps around the end of the ring
    if (indx <= writeIndex)
      for (int i = 0; i < indx; i++)
        segments.add(new RingRef(tile, links[j + i], reverse[j + i]));
  }

  /**
   * Depth-first walk of face facePtr of tile and every face connected to it across tile borders.
   * Crossings go into refs, and neighbour faces are gathered in next and recursed into. visited
   * stops repeat faces, and the two FlagSet sets (mark, visit) stop a link from queueing its
   * neighbour twice. Returns true when this call found any change or crossing.
   */
  public static boolean collectRingSegments(ObjectList tiles, ObjectList tileLinks, ObjectList tileEvents,
                                            int tolerance,
                                            Tile tile,
                                            int facePtr,
                                            ObjectList refs,
                                            ObjectList visited,
                                            FlagSet flags)
  {
    if (tile == null)
      return false;

    if (facePtr == 0)
      return false;

    // With a single tile there is nothing to join: the face is only recorded as visited.
    if (tiles.size == 1) {
      visited.add(new RingKey(tile, facePtr));
      return true;
    }

    RingKey b2 = new RingKey(tile, facePtr);

    for(int j=0;j< visited.size;j++)
      if (b2.sameAs((RingKey)visited.elements[j]))
        return false;

    PrimitiveTable faces;
    PrimitiveTable edges;

    if((faces = tile.faces) == null)
      return false;

    edges = tile.edges;
    visited.add(new RingKey(tile, facePtr));

    DataObject af2;
    af2 = DataObject.forBlock(faces, tile, facePtr).offsetBy(0);
    int length = af2.getLength();

    ObjectList next = new ObjectList();
    boolean unchanged = true;

    // A face with no edges is handled once, using flags.items as the seen list, and is matched
    // against other tiles' events along all four tile sides in the cell found for it in
    // tileEvents.
    if(length == 0)
    {
      RingKey staging = new RingKey(tile, facePtr);

      boolean seen = false;
      for(int j=0;j<flags.items.size;j++)
      {
        if(staging.sameAs((RingKey)flags.items.elements[j]))
        {
          seen = true;
          break;
        }
      }

      if(seen)
        return false;

      short band = 0;

      for(int k = 0; k < tileEvents.size; k++)
      {
        Event event;
        if((event = (Event)tileEvents.elements[k]).tile == tile
              && event.face == facePtr)
        {
          band = event.cell;
          break;
        }
      }

      // With several tiles, an edgeless face that has no event entry (band 0) has no cell to match
      // in, so the walk stops.
      if(tiles.size > 1 && band == 0)
        return false;

      overlapsSegment(tileEvents, getBoundaryCoords(0, tile), true, getBoundaryCoords(1, tile), true, tile, facePtr, band, next);
      overlapsSegment(tileEvents, getBoundaryCoords(1, tile), true, getBoundaryCoords(2, tile), true, tile, facePtr, band, next);
      overlapsSegment(tileEvents, getBoundaryCoords(2, tile), true, getBoundaryCoords(3, tile), true, tile, facePtr, band, next);
      overlapsSegment(tileEvents, getBoundaryCoords(3, tile), true, getBoundaryCoords(0, tile), true, tile, facePtr, band, next);

      flags.items.add(new RingKey(tile, facePtr));
      unchanged = false;
    }
    else
    {
      int eb0[]; /* edge */
      eb0 = (int[]) af2.getObjectAt((short)0);

      boolean ec0[]; /* flag*/
      ec0 = (boolean[]) af2.getObjectAt((short)1);

      // j is this face's start in the flat edge and flag arrays; b1 walks the face's edges in
      // order.
      int j = af2.getOffset();

      TileRef refCopy;
      refCopy = new TileRef(tile, facePtr, 0);
      int b1;
      b1 = 0;

      int ty;
      ty = refs.size;

      while(b1 < length)
      {
        int t0; /* start point. */
        int t2; /* end point. */
        // The reverse flag chooses the column: t0 is one vertex of edge b1 and t2 one vertex of
        // the next edge, the pair that would coincide if the two edges met. (b1+1) % length wraps
        // the last edge to the first.
        t0 = ec0[j + b1] ?
             DataObject.wrap(edges, (short)0, tile, eb0[j + b1]).getInt()
             : DataObject.wrap(edges, (short)1, tile, eb0[j + b1]).getInt();

        int nextEdge = (b1 + 1) % length;

        t2 = ec0[j + nextEdge] ?
             DataObject.wrap(edges, (short)1, tile, eb0[j + nextEdge]).getInt()
             : DataObject.wrap(edges, (short)0, tile, eb0[j + nextEdge]).getInt();

        // Only where the two vertices differ is there a break in the ring here; the code then
        // follows the links at both vertices.
        if(t0 != t2)
        {
          // If either vertex has no link, this break is skipped.
          if(tile.indexes.values[t2 - 1] < 0 || tile.indexes.values[t0 - 1] < 0)
          {
            int tv[];
            tv = new int[tile.dataset.levelCount];
            tile.readBounds(DataObject.forBlock(tile.vertices, tile, t0 - 1), tv);
            b1++;
            continue;
          }

          // fromEdge is 1-based, while toEdge below is set to the 0-based nextEdge.
          refCopy.fromEdge = b1 + 1;
          refCopy.fromLink = tile.indexes.values[t0 - 1];

          boolean error = false;
          short band;

          Link ea;
          ea = (Link)tileLinks.elements[refCopy.fromLink];

          // Walks the clone chain forward to the segment whose left ring on this tile's side is
          // this face. If no segment matches, error is set; if the match was not yet flagged, the
          // face on the other tile is queued.
          if(tile == ea.start)
          {
            while(ea.startLeftRing != facePtr && ea.nextIndex > refCopy.fromLink)
            {
              refCopy.fromLink = ea.nextIndex;
              ea = (Link)tileLinks.elements[refCopy.fromLink];
            }

            if(ea.startLeftRing != facePtr)
            {
              error = true;
              unchanged = false;
            }
            else if(flags.isMarked(refCopy.fromLink) == 0)
            {
              unchanged = false;
              flags.mark(refCopy.fromLink);

              if(ea.end != null)
                next.add(new FaceRef(ea.end, ea.endRightRing));
            }
            band = ea.leftCell;
          }
          else
          {
            // Mirror of the start-tile case for a tile at the link's end. It uses endLeftRing, the
            // visit set of flags, the start tile's startRightRing and rightCell.
            while(ea.endLeftRing != facePtr && ea.nextIndex > refCopy.fromLink)
            {
              refCopy.fromLink = ea.nextIndex;
              ea = (Link)tileLinks.elements[refCopy.fromLink];
            }

            if(ea.endLeftRing != facePtr)
            {
              error = true;
              unchanged = false;
            }
            else if(flags.isVisited(refCopy.fromLink) == 0)
            {
              unchanged = false;
              flags.visit(refCopy.fromLink);

              if(ea.start != null)
                next.add(new FaceRef(ea.start, ea.startRightRing));
            }
            band = ea.rightCell;
          }

          // before lets the error check below tell whether the border search queued anything new.
          int before = next.size;

          // Look for neighbouring faces along the tile border between the two points
          sides:
          if(tiles.size >= 2)
          {
            int sector0;
            int sector1;

            // Both vertex numbers 0: only side 0, from corner 0 to corner 1, is checked.
            if(t0 == 0 && t2 == 0)
            {
              sector0 = 0;
              sector1 = 0;
              overlapsSegment(tileEvents, getBoundaryCoords(0, tile), true, getBoundaryCoords(1, tile), true,
                              tile, facePtr, band, next);
            }
            else
            {
              if(t2 == t0)
                break sides;

              int level0 = tile.getStoredLevel(t0);
              int level1 = tile.getStoredLevel(t2);

              if(level0 == Integer.MAX_VALUE || level1 == Integer.MAX_VALUE)
                break sides;

              // The stored level holds the side in its top bits (side<<29 plus offset), so >>29
              // gives a side 0..3.
              sector0 = level0 >> 29;
              sector1 = level1 >> 29;

              // adj counts the sides passed going around from t0 to t2. For level0 on side 3 and
              // level1 on side 0 with level1 < level0, adj = 0+4-3 = 1. adj <= 0 only when both
              // points share a side and t2 lies further along it.
              int adj = level1 >= level0 ? sector1 - sector0 : sector1 + 4 - sector0;

              // Same side: a single direct segment is checked, and only when the points lie more
              // than tolerance apart along it.
              if(adj <= 0)
              {
                int[] sep = new int[tile.dataset.levelCount];
                int[] dir = new int[tile.dataset.levelCount];
                tile.getBounds(t0, sep);
                tile.getBounds(t2, dir);

                if(Math.abs(level0 - level1) > tolerance)
                  overlapsSegment(tileEvents, sep, false, dir, false, tile, facePtr, band, next);

                break sides;
              }
            }

            // Otherwise the stretch is split into t0 to the end corner of its side, each whole
            // side in between, and the start corner of t2's side to t2. For t0 on side 1 and t2 on
            // side 3, this checks t0 to corner 2, corner 2 to corner 3, and t2 to corner 3.
            int[] sep = new int[tile.dataset.levelCount];
            int[] dir = getBoundaryCoords((sector0 + 1) % 4, tile);

            if(t0 != 0)
            {
              tile.getBounds(t0, sep);
              // Pieces no longer than tolerance in Manhattan distance are skipped. Each border
              // piece is tested with overlapsSegment, which appends matching faces of other tiles
              // to next.
              if(manhattanDistance(sep, dir) > tolerance)
                overlapsSegment(tileEvents, sep, false, dir, true, tile, facePtr, band, next);
            }

            for(int i = (sector0 + 1) % 4; i != sector1; i = (i + 1) % 4)
            {
              sep = dir;
              dir = getBoundaryCoords((i + 1) % 4, tile);
              overlapsSegment(tileEvents, sep, true, dir, true, tile, facePtr, band, next);
            }

            if(t2 != 0)
            {
              tile.getBounds(t2, sep);
              if(manhattanDistance(sep, dir) > tolerance)
                overlapsSegment(tileEvents, sep, false, dir, true, tile, facePtr, band, next);
            }
          }

          // A link that could not be matched is still kept if the border search found new
          // neighbours; otherwise the break is skipped.
          if(error && next.size <= before)
          {
            b1++;
            continue;
          }

          // The ref just stored stays in refs; work continues on a clone that gets the to side.
          refs.add(refCopy);
          refCopy = (TileRef)refCopy.clone();
          refCopy.toEdge = nextEdge;
          refCopy.toLink = tile.indexes.values[t2 - 1];

          ea = (Link)tileLinks.elements[refCopy.toLink];
          // Same chain walk on the t2 link, using the right-ring fields; the flag set used is the
          // opposite of the one used for the from side at the same tile position.
          if(tile == ea.start)
          {
            while(ea.startRightRing != facePtr && ea.nextIndex > refCopy.toLink)
            {
              refCopy.toLink = ea.nextIndex;
              ea = (Link)tileLinks.elements[refCopy.toLink];
            }

            if(ea.startRightRing != facePtr)
            {
              unchanged = false;
            }
            else if(flags.isVisited(refCopy.toLink) == 0)
            {
              unchanged = false;
              flags.visit(refCopy.toLink);

              if(ea.end != null)
                next.add(new FaceRef(ea.end, ea.endLeftRing));
            }
          }
          else
          {
            while(ea.endRightRing != facePtr && ea.nextIndex > refCopy.toLink)
            {
              refCopy.toLink = ea.nextIndex;
              ea = (Link)tileLinks.elements[refCopy.toLink];
            }

            if(ea.endRightRing != facePtr)
            {
              unchanged = false;
            }
            else if(flags.isMarked(refCopy.toLink) == 0)
            {
              unchanged = false;
              flags.mark(refCopy.toLink);

              if(ea.start != null)
                next.add(new FaceRef(ea.start, ea.startLeftRing));
            }
          }
        }

        b1++;
      }

      // Nothing added in this call counts as a change, and the walk ends here if nothing was
      // queued either. Otherwise the first ref of this call takes the to fields of the last ref.
      if(refs.size == ty)
      {
        unchanged = false;

        if(next.size == 0)
          return true;
      }
      else
      {
        ((TileRef)refs.elements[ty]).toEdge = refCopy.toEdge;
        ((TileRef)refs.elements[ty]).toLink = refCopy.toLink;
      }
    }

    FaceRef part;

    // Queued faces with no tile or face number 0 are skipped; the rest are walked with the same
    // refs, visited and flags.
    for(int i=0;i<next.size;i++)
      if((part = (FaceRef)next.elements[i]).tile != null && part.face != 0)
        collectRingSegments(tiles, tileLinks,
                       tileEvents, tolerance, part.tile,
                       part.face, refs,
                       visited, flags);

    if(unchanged == false)
      return true;

    return false;
  }

  /**
   * Finds faces of other tiles whose border events lie along the segment start-end in the same
   * cell, and appends them to the last list as FaceRefs. The flags mark endpoints that are tile
   * corners, as the Events built elsewhere do. The return value is always false; results arrive
   * only through the list.
   */
  public static boolean overlapsSegment(ObjectList events, int[] start, boolean startFlag, int[] end, boolean s2, Tile tile, int ring, short cell,
                                         ObjectList tiles)
  {
    boolean vertical;
    boolean swap0 = startFlag;
    boolean swap1 = s2;
    // Segments are taken as axis-parallel: equal x means vertical, and the interval is then read
    // on y.
    vertical = (start[0] == end[0] ? true : false);

    int x0;
    int y0;

    // The interval is ordered low to high, and the corner flags are swapped with it so swap0
    // belongs to the low end and swap1 to the high end.
    if(vertical)
    {
      x0 = Math.min(start[1], end[1]);
      y0 = Math.max(start[1], end[1]);

      if(x0 == end[1])
      {
        swap0 = s2;
        swap1 = startFlag;
      }
    }
    else
    {
      x0 = Math.min(start[0], end[0]);
      y0 = Math.max(start[0], end[0]);

      if(x0 == end[0])
      {
        swap0 = s2;
        swap1 = startFlag;
      }
    }

    for(int k = 0; k < events.size; k++)
    {
      Event event;

      // Events from the same tile or from another cell are ignored.
      if((event = (Event)events.elements[k]).tile != tile
         && event.cell == cell)
      {
        int x1, y1;

        boolean swap2 = event.fromCorner;
        boolean swap3 = event.toCorner;

        if(vertical)
        {
          // The event must lie on the same line: both of its endpoints share the segment's fixed
          // coordinate.
          if(event.from[0] != start[0] ||
                  event.to[0] != start[0])
            continue;

          x1 = Math.min(event.from[1], event.to[1]);
          y1 = Math.max(event.from[1], event.to[1]);

          if(x1 == event.to[1])
          {
            swap2 = event.toCorner;
            swap3 = event.fromCorner;
          }
        }
        else
        {
          if(event.from[1] != start[1] ||
                  event.to[1] != start[1])
            continue;

          x1 = Math.min(event.from[0], event.to[0]);
          y1 = Math.max(event.from[0], event.to[0]);

          if(x1 == event.to[0])
          {
            swap2 = event.toCorner;
            swap3 = event.fromCorner;
          }
        }

        // The intervals must overlap with more than one point. At each end where one interval
        // stops short of the other, the shorter one's endpoint must be a corner. Example: segment
        // 0..100 with a corner at 0 and event 40..100 passes only if 40 is flagged as a corner.
        if(y1 > x0 && x1 < y0
                && (y1 >= y0 || swap3)
                && (x1 <= x0 || swap2)
                && (y0 >= y1 || swap1)
                && (x0 <= x1 || swap0))
        {
          FaceRef nref;

          nref = new FaceRef(event.tile, event.face);

          for(int i0=0;i0 < tiles.size;i0++)
            nref.equals((FaceRef)tiles.elements[i0]);

          final DataObject segp = new DataObject();
          final DataObject segp2 = new DataObject();

          // The neighbour is accepted when either face lacks a segment record in this cell, or
          // when both records match under dataset parameter 10.
          if(!(findSegmentLink(event.tile, event.face, cell, segp) &&
               findSegmentLink(tile, ring, cell, segp2)) ||
             segp.matches(segp2, tile.dataset.getParameter((short) 10).getValue()))
          {
            tiles.add(new FaceRef(event.tile, event.face));
          }
        }
      }
    }

    return false;
  }

  /**
   * Scans the cell's layer table for the first block whose column 0 is not empty and starts with
   * seg, and copies that whole block into target. Returns false when the tile has no such layer or
   * no block matches.
   */
  public static boolean findSegmentLink(Tile tile,
                                        int seg,
                                        short cell,
                                        DataObject target)
  {
    PrimitiveTable ds;

    if((ds = tile.findLayer(cell)) == null)
      return false;

    for(int i = 0;i < ds.counts[0];i++)
    {
      DataObject segp;

      if ((segp = DataObject.wrap(ds, (short) 0, tile, i + 1)).getLength() > 0) {
        if (segp.descend(0).getInt() == seg)
        {
          target.copyFrom(DataObject.forBlock(ds, tile, i + 1));
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Adds Events for the tile border stretch between perimeter points p0 and p1 of a segment. The
   * split into pieces is the same as in collectRingSegments, and x is the tolerance. Corner
   * endpoints are flagged true and vertex endpoints false.
   */
  public static void addSegmentEdges(ObjectList cursors, ObjectList events,
                                     int x, int p0, int p1, Tile tile,
                                     int segment, short cell)
  {
    // With fewer than two cursors there are no neighbouring tiles to match, so no events are
    // recorded.
    if(cursors.size < 2)
      return;

    int level0, level1, sector0, sector1;

    sector0 = sector1 = 0;

    if(p0 == 0 && p1 == 0)
    {
      events.add(new Event(getBoundaryCoords(0, tile), true,
                    getBoundaryCoords(1, tile), true,
                          tile, segment, cell));
    }
    else
    {
      if(p1 == p0)
        return;

      level0 = tile.getStoredLevel(p0);
      level1 = tile.getStoredLevel(p1);

      if(level0 == Integer.MAX_VALUE || level1 == Integer.MAX_VALUE)
        return;

      sector0 = level0>>29;
      sector1 = level1>>29;

      // Same side count as in collectRingSegments: a wrap past side 3 adds 4, so side 3 to side 1
      // with level1 < level0 gives 2.
      int adj = sector1-sector0;
      if(level1 < level0)
        adj += 4;

      // Same side and going forward: one direct event, only if the offsets differ by more than x.
      if(adj <= 0)
      {
        int[] coords;
        int[] ta;

        coords = new int[tile.getDimension()];
        ta = new int[tile.getDimension()];

        tile.getBounds(p0, coords);
        tile.getBounds(p1, ta);

        if(Math.abs(level0 - level1) > x)
          events.add(new Event(coords, false, ta, false, tile, segment, cell));

        return;
      }
    }

    int[] coords;
    coords = new int[tile.getDimension()];
    int[] coords2;
    coords2 = getBoundaryCoords((sector0 + 1) % 4, tile);

    if(p0 != 0)
    {
      tile.getBounds(p0, coords);
      if (manhattanDistance(coords, coords2) > x)
        events.add(new Event(coords, false, coords2, true, tile, segment, cell));
    }

    // One event per whole side passed, from its start corner to its end corner.
    for(int i = (sector0+1) % 4; i != sector1; i = (i+1) % 4)
    {
      coords = coords2;
      coords2 = getBoundaryCoords((i+1) % 4, tile);
      events.add(new Event(coords, true, coords2, true, tile, segment, cell));
    }

    // The last event runs from p1 back to the start corner of p1's side, kept only if longer than
    // x.
    if(p1 != 0)
    {
      coords = new int[tile.getDimension()];
      tile.getBounds(p1, coords);
      if(manhattanDistance(coords, coords2) > x)
        events.add(new Event(coords, false, coords2, true, tile, segment, cell));
    }
  }

  /**
   * Tries to close a ring at link c1, which must join two tiles. It looks back through refs for
   * the ref that holds the edge recorded on that link. If found and the collected ring's signed
   * area is not positive, those refs are popped and true is returned. A positive area sets
   * noExit[0] and leaves refs unchanged.
   */
  public static boolean tryCloseRing(ObjectList links, int id, int c1, ObjectList refs, boolean[] noExit)
  {
    noExit[0] = false;
    int startIndex = -1;
    Link ea;

    if((ea = (Link)links.elements[c1]).start != null && ea.end != null)
    {
      for(int i=refs.size-2;i>=0;i--)
      {
        final RingRef ringRef1 = (RingRef)refs.elements[i];
        final Tile ringRef2 = ringRef1.ring;
        final int ringRef3 = ringRef1.index;

        // startCost holds the start tile's edge number and startOrder the end tile's (see
        // setRingEdge), so a match means this ref begins the loop.
        if((ringRef2 == ea.start && ringRef3 == ea.startCost)
              || (ringRef2 == ea.end && ringRef3 == ea.startOrder))
        {
          startIndex = i;
          break;
        }

        int k;

        // The backward search stops at the first ref whose edge touches a link with only one tile,
        // since the loop cannot be closed past it.
        if((k = getFirstLink(ringRef2, ringRef3)) >= 0)
        {
          Link other = (Link)links.elements[k];
          if(other.start == null || other.end == null)
            break;
        }

        if((k = getSecondLink(ringRef2, ringRef3)) >= 0)
        {
          Link other = (Link)links.elements[k];
          if(other.start == null || other.end == null)
            break;
        }
      }
    }

    if(startIndex >= 0)
    {
      PointArray s = new PointArray(id, 0);

      for(int i=startIndex;i<refs.size;i++)
      {
        RingRef ringRef = (RingRef)refs.elements[i];

        // Each ref adds both edge endpoints, in walking order: a reversed ref adds its second
        // vertex first.
        s.add(ringRef.reversed ?
              getSecondLinkCoords(ringRef.ring, ringRef.index) :
              getFirstLinkCoords(ringRef.ring, ringRef.index));
        s.add(ringRef.reversed ?
              getFirstLinkCoords(ringRef.ring, ringRef.index) :
              getSecondLinkCoords(ringRef.ring, ringRef.index));
      }

      {
        // Signed area of the collected ring (shoelace formula)
        float area = 0.0f;
        if(s.size() < 3)
          area = 0;
        else
        {
          int i = 0;
          double tmp = 0;

          // The result is twice the signed area. For the square (0,0),(1,0),(1,1),(0,1): 0*(0-1) +
          // 1*(1-0) + 1*(1-0) + 0*(0-1) = 2, which is positive, as it is for counter-clockwise
          // rings in a y-up frame.
          tmp = (double) s.getX(i) * (s.getY(i+1) - s.getY(s.size()-1));
          for(i=1;i<s.size()-1;i++)
            tmp += (double) s.getX(i) * (s.getY(i+1) - s.getY(i-1));

          tmp += (double) s.getX(i) * ( s.getY(0) - s.getY(i-1) );
          area = (float)tmp;
        }

        if(area > 0.0f)
        {
          noExit[0] = true;
          return false;
        }
      }

      // Pops every ref from the top down to and including startIndex, which removes the closed
      // loop.
      for(int i=refs.size-1;i>=startIndex;i--)
      {
        RingRef ringRef;
        ringRef = (RingRef)refs.peek();
        getFirstLink(ringRef.ring, ringRef.index);
        getSecondLink(ringRef.ring, ringRef.index);
        refs.pop();
      }
      return true;
    }

    return false;
  }

  /**
   * Uses only the first two coordinates: (0,0) and (3,-4) give 7.
   */
  public static int manhattanDistance(int[] a, int[] b)
  {
    return Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
  }

  /**
   * a and b are the min and max of one box, c and d of the other. Boxes that only touch, such as
   * b[i] == c[i], do not count as intersecting.
   */
  public static boolean boundsIntersect(int[] a, int[] b, int[] c, int[] d)
  {
    for(int i=0;i<a.length;i++)
      if(b[i] <= c[i] || a[i] >= d[i])
        return false;

    return true;
  }

  // 0 - min y, 1 - max x, 2 - max y, 3 - min x
  public static int getCornerIndex(int pointIndex, Tile tile)
  {
    // Columns 1 and 2 of the vertex table are x and y. Sides are tested in order 0 to 3, so a
    // corner reports the earlier side: (maxX,minY) gives 0, not 1.
    int a = tile.vertices.getInt(pointIndex, (short)1);
    int b = tile.vertices.getInt(pointIndex, (short)2);

    if(b == tile.getMinCoords()[1])
      return 0;
    else if(a == tile.getMaxCoords()[0])
      return 1;
    else if(b == tile.getMaxCoords()[1])
      return 2;
    else if(a == tile.getMinCoords()[0])
      return 3;

    return -1;
  }

  /**
   * Maps a border point to a position along the perimeter, walking corner 0, 1, 2, 3, with the
   * side in bits 29 and up. For bounds (0,0)-(100,100): (100,30) gives (1<<29)+30, and (40,100)
   * gives (2<<29)+60. A point off the border gives Integer.MAX_VALUE.
   */
  public static int getSideOffset(int x, int y, int[] minCoords, int[] maxCoords)
  {
    if(y == minCoords[1])
      return (x - minCoords[0]);
    else if(x == maxCoords[0])
      return ((y + (1<<29)) - minCoords[1]);
    else if(y == maxCoords[1])
      return (2*(1<<29) + maxCoords[0] - x);
    else if(x ==  minCoords[0])
      return (3*(1<<29) + maxCoords[1] - y);

    return Integer.MAX_VALUE;
  }

  public static byte getDirectionMask(Tile tile, int left, int right)
  {
    byte direction = 0;

    int leftIndex;
    int rightIndex;

    // Vertex number 0, or a vertex not on the border, yields an empty mask.
    if(left == 0 || right == 0)
      return 0;

    leftIndex = getCornerIndex(left, tile);
    rightIndex = getCornerIndex(right, tile);

    if(leftIndex == -1 || rightIndex == -1)
      return 0;

    boolean swap = false;

    // Both vertices on one side: if right lies behind left in that side's direction (x rising on
    // side 0, y rising on 1, x falling on 2, y falling on 3), every side is flagged with 0xF.
    if(leftIndex == rightIndex)
    {
      switch(leftIndex)
      {
        case 0:
          swap = tile.vertices.getInt(left, (short) 1)
                 > tile.vertices.getInt(right, (short) 1);
          break;
        case 1:
          swap = tile.vertices.getInt(left, (short) 2)
                 > tile.vertices.getInt(right, (short) 2);
          break;
        case 2:
          swap = tile.vertices.getInt(left, (short) 1)
                 < tile.vertices.getInt(right, (short) 1);
          break;
        case 3:
          swap = tile.vertices.getInt(left, (short) 2)
                 < tile.vertices.getInt(right, (short) 2);
          break;
        default:
          throw new IllegalArgumentException();
      }

      if(swap)
        return 0xF;
    }

    // Sets one bit per side from left's side up to, but not including, right's side. Left on 3 and
    // right on 1 gives bits 3 and 0, which is 9. Same side in order gives 0.
    int i = leftIndex;

    while(i != rightIndex)
    {
      direction |= 1 << (i % 4);
      i = (i + 1) % 4;
    }

    return direction;
  }

  public static int[] decodeIntArray(GolombReader golomb, int bitsPerValue)
  {
    int count;

    // The count is read with Golomb parameter 8, and a count of 0 returns null, not an empty
    // array.
    if((count = golomb.readUnsignedGolomb(8)) == 0)
      return null;

    final int[] ids;

    ids = new int[count];

    final byte xp;
    final TileHeader th;

    // The header follows the count. values[0] is the parameter or bit width used by the per-value
    // readers below.
    th = new TileHeader(golomb);
    xp = th.values[0];

    // type picks the value coding: 0 signed Golomb, 1 unsigned Golomb, 2 signed fixed-width, 3
    // unsigned fixed-width, 5 a zlib block, 6 one raw 32-bit value followed by signed Golomb
    // values. Any other type fails with an Error.
    switch(th.type)
    {
      case 0:
        for(int i=0;i< ids.length;i++)
        {
          ids[i] = golomb.readSignedGolomb(xp);
        }
      break;
      case 1:
        for(int i = 0; i< ids.length; i++)
        {
          ids[i] = golomb.readUnsignedGolomb(xp);
        }
        break;
      case 2:
        for(int i=0;i< ids.length;i++)
        {
          ids[i] = golomb.readSignedBits(xp);
        }
      break;
      case 3:
        for(int i=0;i< ids.length;i++)
        {
          ids[i] = golomb.readBits(xp);
        }
      break;
      case 5:
      {
        final byte[] compressed;

        {
          int length;
          BitBuffer bitIn;
          // The byte length of the zlib block is read with Golomb parameter 3.
          length = golomb.readUnsignedGolomb(3);
          bitIn = golomb.bits;

          // Bits left in a partly read word are skipped, so the block starts at a whole word.
          if(bitIn.bitsLeft != 0 &&
             bitIn.bitsLeft != 32)
          {
            bitIn.skipBits(bitIn.bitsLeft);
          }

          // The length is checked against the words still available, four bytes each, before any
          // word is read.
          checkArgument(length >= 0
                        && length <= 4L * (bitIn.words.length - bitIn.index),
                        "Invalid compressed length");
          compressed = new byte[length];

          for(int i=0;i<length;i++)
          {
            // Bytes come out of each 32-bit word low byte first, so byte i is bits 8*(i%4) of word
            // i/4. The byte cast keeps only the low 8 bits, so the >> on the top byte gives the
            // same result as >>>.
            switch(i%4)
            {
              case 0:
                compressed[i] = ((byte)bitIn.words[bitIn.index + i/4]);
                break;
              case 1:
                compressed[i] = ((byte)(bitIn.words[bitIn.index + i/4] >>> 8));
                break;
              case 2:
                compressed[i] = ((byte)(bitIn.words[bitIn.index + i/4] >>> 16));
                break;
              case 3:
                compressed[i] = ((byte)(bitIn.words[bitIn.index + i/4] >> 24));
                break;
            }
          }
          // The word index moves on by the whole words used: 5 bytes consume 2 words.
          bitIn.index += ((length + 3) / 4);
        }

        final byte[] buf2;

        // The inflated size must equal count times the value width in bytes, or inflateZlib fails
        // on a stream that does not finish.
        buf2 = new byte[ids.length * (bitsPerValue / 8)];

        inflateZlib(compressed, buf2);

        final int width = bitsPerValue/8;
        // Values are read little-endian. A width above 2 reads four bytes, and widths of 1 or 2
        // are zero-extended.
        if(width > 2)
        {
          for(int i = 0; i < ids.length; i++)
            ids[i] = (0xFF & buf2[i * width])
                     | ((buf2[i*width + 1] << 8) & 0xFF00)
                     | ((buf2[i*width + 2] << 16) & 0xFF0000)
                     | ((buf2[i*width + 3] << 24) & 0xFF000000);
        }
        else if(width > 1)
        {
          for(int i = 0; i < ids.length; i++)
            ids[i] = (0xFF & buf2[i * width])
                     | ((buf2[i * width + 1] << 8) & 0xFF00);
        }
        else
        {
          for(int i = 0; i < ids.length; i++)
          {
            ids[i] = (0xFF & buf2[i * width]);
          }
        }
      }
      break;

      case 6:
        ids[0] = golomb.readSignedBits(32);
        for(int i = 1;i < ids.length; i++)
        {
          ids[i] = golomb.readSignedGolomb(xp);
        }
      break;

      default:
        throw new Error("Unsupported encoding");
    }

    // mode and flags each may apply one prefix sum, so both set to 1 integrate twice: [3,1,2]
    // becomes [3,4,6] and then [3,7,13].
    switch(th.mode)
    {
      case 0:

      break;
      case 1:
        prefixSum(ids);
      break;
      default:
        throw new Error("Unsupported filter0 in encoding");
    }

    switch(th.flags)
    {
      case 0:
      break;
      case 1:
        prefixSum(ids);
      break;
      default:
        throw new Error("Unsupported filter1 in encoding");
    }


    return ids;
  }

  /**
   * Turns deltas into running totals in place, with int overflow wrapping; arrays of length 0 or 1
   * stay unchanged.
   */
  public static void prefixSum(int[] x)
  {
    for(int i=1;i<x.length;i++)
      x[i] = x[i] + x[i-1];
  }

  public static Enumeration enumerate(ElementGroup elements)
  {
    return new SymbolEnumerator(elements);
  }

  /**
   * Reads "minPoint" and "maxPoint" as "x y" strings into the two corners of the rectangle.
   */
  public static DoubleRect parseBounds(ConfigNode config)
  {
    if(config == null)
      throw new NullArgumentException("config");

    final DoublePoint minPoint, maxPoint;

    minPoint = parsePoint(config.getValue("minPoint"));
    maxPoint = parsePoint(config.getValue("maxPoint"));
    return new DoubleRect(minPoint, maxPoint);
  }

  /**
   * The text is split on single spaces; the first two parts become x and y, and any further parts
   * are ignored.
   */
  public static DoublePoint parsePoint(String msg)
  {
    final double x, y;
    final String[] comp;

    comp = StringSplitter.split(msg, ' ');
    x = Double.parseDouble(comp[0]);
    y = Double.parseDouble(comp[1]);

    return new DoublePoint(x, y);
  }

  /**
   * The transformer fills four values, and the first pair and second pair become the two corners
   * of the rectangle.
   */
  public static DoubleRect getBoundsOf(final CoordinateTransformer ct)
  {
    final double[] bounds;

    bounds = new double[4];
    ct.getBounds(bounds);
    return new DoubleRect(
            new DoublePoint(bounds[0], bounds[1]),
            new DoublePoint(bounds[2], bounds[3]));
  }

  public static double hypot(double x, double y)
  {
    return Math.sqrt(x*x + y*y);
  }

  /**
   * The value is read as a count of KiB: the default 20000 gives 20,480,000 bytes. Non-numeric
   * text throws NumberFormatException.
   */
  public static long getCacheSize(ConfigNode config)
  {
    String sCache;
    long cacheSize;

    if(config.hasValue("cacheSize"))
      sCache = config.getValue("cacheSize");
    else
      sCache = "20000";

    cacheSize = Long.parseLong(sCache);
    return cacheSize * 1024L;
  }

  /**
   * Type codes: 0 int, 4 byte, 2 short, 12 the name of the referenced object, 13 string. Any other
   * code yields "".
   */
  public static String getValueAsString(GeometrySink sink, short column, short type)
  {
    switch(type)
    {
    case 0:
      return Integer.toString(sink.getInt(column));

    case 4:
      return Byte.toString(sink.getByte(column));

    case 2:
      return Short.toString(sink.getShort(column));

    case 12:
      return sink.getObject((int) column).getName();

    case 13:
      return sink.getString(column);
    }

    return "";
  }

  /**
   * Composite columns report code 13, so getValueAsString reads them as strings.
   */
  public static short getColumnType(Schema schema, short k)
  {
    if(schema.getColumn(k).isComposite())
      return 13;
    else
      return schema.getColumn(k).getTypeCode();
  }

  /* The 'heat' parameter is the radius, in pixels, over which each point's
   * intensity fades out */
  public static BufferedImage renderHeatmap(
          ArrayList pixels,
          ArrayList intensities,
          int width,
          int height,
          int heat,
          Color[] colors,
          float[] fractions,
          float opacity,
          boolean fullRange) {
    // An empty point list returns a fully transparent image of the requested size.
    BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    if (pixels.size() <= 0)
      return out;

    float[] mat = new float[width * height];
    float maxIntensity = 0;

    // pixels is a flat list of Integer x,y pairs, and intensities holds one Float per point.
    for (int i = 0; i < pixels.size()/2; i++)
    {
      float intensity = ((Float)(intensities.get(i))).floatValue();
      int xpos = ((Integer)(pixels.get(i << 1))).intValue();
      int ypos = ((Integer)(pixels.get((i << 1) + 1))).intValue();

      // The window runs from pos-heat to pos+heat-1, clipped to the image. Cells farther than heat
      // are skipped below, and heat 0 adds nothing.
      for(int yy =  Math.max(0,ypos-heat); yy < Math.min(height,ypos+heat); yy++)
        for (int xx = Math.max(0,xpos-heat); xx < Math.min(width,xpos+heat); xx++)
        {
          float dx = xx - xpos;
          float dy = yy - ypos;
          float dist = (float)Math.sqrt(dx*dx + dy*dy);

          if (dist > heat)
            continue;

          // Contribution falls off linearly with distance: intensity 2 at distance 5 with heat 10
          // adds 2*(1-0.5) = 1.0. maxIntensity tracks the largest accumulated cell.
          float amt = intensity * (1.0f - (dist / heat));
          int idx = (yy * width + xx);
          float total = amt + mat[idx];
          maxIntensity = Math.max(maxIntensity, total);
          mat[idx] = total;
        }
    }

    for(int y = 0; y < height; y++)
      for(int x = 0; x < width; x++)
      {
        // With fullRange, values are divided by the peak so the hottest cell maps to 1; otherwise
        // raw sums are used, capped at 1.
        float mi = Math.min(1.0f, mat[(y*width+x)] / ((fullRange == false) ? 1 : maxIntensity));
        if(mi > 0)
        {
          int a = 0;
          // a ends at the first fraction not below mi. fractions must ascend, start below every
          // positive value (for example 0) and end at 1 or more, with one colour per fraction.
          while (mi > fractions[a] && a < fractions.length)
            a++;

          // Linear blend between the two neighbouring colours: fractions {0,0.5,1} with mi 0.75
          // give a=2 and m=0.5, the midpoint of colours 1 and 2.
          float m = (mi-fractions[a-1])/(fractions[a]-fractions[a-1]);
          Color c1 = colors[a-1], c2 = colors[a];
          m = Math.max(Math.min(m,1),0);
          int r = c1.getRed() + (int)((c2.getRed() - c1.getRed()) * m);
          int g = c1.getGreen() + (int)((c2.getGreen() - c1.getGreen()) * m);
          int b = c1.getBlue() + (int)((c2.getBlue() - c1.getBlue()) * m);
          // Alpha is scaled by opacity, then every channel is clamped to 0..255 and packed as
          // ARGB.
          int a2 = c1.getAlpha() + (int)((c2.getAlpha() - c1.getAlpha()) * m);
          out.setRGB(x, y,
                     (Math.max(Math.min(((int)(a2*opacity)), 255), 0) << 24)
                     | (Math.max(Math.min(r, 255), 0) << 16)
                     | (Math.max(Math.min(g, 255), 0) << 8)
                     | (Math.max(Math.min(b, 255), 0)));
        }
      }

    return out;
  }

  /**
   * Accepts an optional '#' followed by "rrggbb" or "aarrggbb" with alpha first, so "#80ff0000"
   * gives red with alpha 128. Any failure, such as null, too short or non-hex text, returns
   * defaultColor.
   */
  public static Color parseColor(String str, Color defaultColor) {
    try {
      if(str.startsWith("#"))
        str = str.substring(1);

      String r, g, b, a;

      a = "ff";

      // Only exactly eight chars carry alpha; other lengths use their first six chars and alpha
      // 255.
      if(str.length() == 8)
      {
        a = str.substring(0, 2);
        str = str.substring(2);
      }
      r = str.substring(0, 2);
      g = str.substring(2, 4);
      b = str.substring(4, 6);

      return PlatformSpecifics.createColor(Integer.parseInt(r, 16),
              Integer.parseInt(g, 16),
              Integer.parseInt(b, 16),
              Integer.parseInt(a, 16));
    }
    catch(Throwable t)
    {
      return defaultColor;
    }
  }

  /**
   * Formats as "[1.0,2.5]", using Java's default double text and no spaces; an empty array gives
   * "[]".
   */
  public static String arrayToString(double[] array)
  {
    final StringBuffer buf;

    buf = new StringBuffer("[");

    for(int i = 0;i < array.length;i++)
    {
      if(i > 0)
        buf.append(',');

      buf.append(array[i]);
    }

    buf.append(']');
    return buf.toString();
  }

  /**
   * Puts a backslash before every backslash and double quote, then wraps the result in double
   * quotes: a"b\c becomes "a\"b\\c".
   */
  public static String quoteString(String token)
  {
    if (token.indexOf('\\') != -1 || token.indexOf('"') != -1) {
      String tmp = token;
      int i, j;

      StringBuffer buf = new StringBuffer((int) (tmp.length() * 1.2));

      for (;;) {
        i = tmp.indexOf('\\');
        j = tmp.indexOf('"');

        if (i == -1 && j == -1) {
          buf.append(tmp);
          token = buf.toString();
          break;
        }

        // Each step handles whichever special char comes first and continues after it, so the
        // result keeps the original order.
        if (i != -1 && (i < j || j == -1)) {
          buf.append(tmp.substring(0, i));
          buf.append("\\\\");
          tmp = tmp.substring(i + 1);
        }
        else if (j != -1 && (j < i || i == -1)) {
          buf.append(tmp.substring(0, j));
          buf.append("\\\"");
          tmp = tmp.substring(j + 1);
        }
      }
    }

    return new StringBuffer("\"").append(token).append('"').toString();
  }

  /**
   * getRGB is ARGB, and toHexString drops leading zeros, so the text is padded to 8 digits: alpha
   * 0 red gives "00ff0000".
   */
  public static String colorToHex(Color color)
  {
    String hex = Integer.toHexString(color.getRGB());
    int size = 8;

    while(hex.length() < size)
      hex = new StringBuffer("0").append(hex).toString();

    // Opaque colours lose the "ff" alpha and come out as #rrggbb; others stay #aarrggbb, the
    // layout parseColor reads.
    if(hex.startsWith("ff"))
      hex = hex.substring(2);

    return new StringBuffer("#").append(hex).toString();
  }

  /**
   * Finds the bounding box of the points and returns true only when, on both axes, its minimum
   * lies below the lower value and its maximum above the upper value. Empty arrays leave infinite
   * bounds and give false.
   */
  public static boolean boundsOverlap(double[] xp, double[] yp, double upperX, double upperY, double lowerX, double lowerY)
  {
    double[] x0;
    double[] x1;

    x0 = new double[2];
    x1 = new double[2];

    x0[0] = x0[1] = Double.POSITIVE_INFINITY;
    x1[0] = x1[1] = Double.NEGATIVE_INFINITY;

    for (int i=0;i<xp.length;i++)
    {
      if(xp[i] < x0[0]) x0[0] = xp[i];
      if(xp[i] > x1[0]) x1[0] = xp[i];
      if(yp[i] < x0[1]) x0[1] = yp[i];
      if(yp[i] > x1[1]) x1[1] = yp[i];
    }

    if(x0[0] < lowerX && x1[0] > upperX
           && x0[1] < lowerY && x1[1] > upperY)
      return true;

    return false;
  }

  /**
   * Widens in place: upper receives running minimums and lower running maximums of x (index 0) and
   * y (index 1). Callers must seed them, for example with +infinity and -infinity.
   */
  public static void computeBounds(double[] xp, double[] yp, double[] upper, double[] lower)
  {
    for(int i=0;i<xp.length;i++)
    {
      if(xp[i] < upper[0]) upper[0] = xp[i];
      if(xp[i] > lower[0]) lower[0] = xp[i];
      if(yp[i] < upper[1]) upper[1] = yp[i];
      if(yp[i] > lower[1]) lower[1] = yp[i];
    }
  }

  public static boolean isNullOrEmpty(final String text)
  {
    if(text == null || "".equals(text))
      return true;

    return false;
  }

  /**
   * Swaps the element at the same index between two arrays.
   */
  public static void swapAt(final int[] list0, final int[] list1, final int index)
  {
    final int tmp;

    tmp = list0[index];
    list0[index] = list1[index];
    list1[index] = tmp;
  }

  /**
   * Either array may be null, and its values are then taken from points. The output is interleaved
   * x0,y0,x1,y1; its length follows x, so y must be at least as long.
   */
  public static PointArray2D combineCoords(final double[] x, final double[] y, final PointArray2D points)
  {
    final double[] combined;

    double[] x0 = x;
    double[] y0 = y;

    if(x0 == null)
    {
      x0 = new double[points.count];
      for(int i=0;i<x0.length;i++)
        x0[i] = points.getX(i);
    }

    if(y0 == null)
    {
      y0 = new double[points.count];
      for(int i=0;i<y0.length;i++)
        y0[i] = points.getY(i);
    }

    combined = new double[x0.length << 1];

    for(int i=0;i<x0.length;i++)
    {
      combined[i << 1] = x0[i];
      combined[(i << 1)+1] = y0[i];
    }

    return new PointArray2D(combined);
  }

  /**
   * Inverse of combineCoords: separates the points into an x array and a y array, returned as {x,
   * y}.
   */
  public static double[][] splitCoords(final PointArray2D points)
  {
    final double[] x1, y1;

    x1 = new double[points.count];
    y1 = new double[points.count];

    for(int i=0;i<x1.length;i++)
    {
      x1[i] = points.getX(i);
      y1[i] = points.getY(i);
    }

    return new double[][]{ x1, y1 };
  }

}
