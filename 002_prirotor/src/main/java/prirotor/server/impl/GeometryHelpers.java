package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.Connector;
import prirotor.DataObject;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.misc.ObjectArray;

/**
 * Helper routines for building point arrays from the edges of geometry
 * objects.
 */
final class GeometryHelpers
{
  private final static Logger logger =
    Logger.get("prirotor.GeometryHelpers");

  /**
   * Linear interpolator.
   *
   * Given two points and a value between them on the horizontal axis,
   * interpolate the corresponding point on the vertical axis.
   */
  private static int interpolate
    (final int x1, final int y1, final int x2, final int y2, final int x)
  {
    // Integer division truncates toward zero. x2 must differ from x1, or the division throws
    // ArithmeticException.
    return ((((y2 - y1) * (x - x1)) / (x2 - x1)) + y1);
  }

  /**
   * Clip a point to a box.
   *
   * If the point (sx[0], sy[0]) lies outside the box given by p0 and p1, one
   * of its coordinates is moved onto the matching edge of the box given by
   * src and dst, depending on the lines through the corners of both boxes.
   */
  final static void clipSegment
    (final int[] sx, final int[] sy, final int[] src, final int[] dst,
     final int[] p0, final int[] p1)
  {
    // Determine on which sides of the box the point lies.
    boolean pw = false;
    boolean pe = false;
    boolean pn = false;
    boolean ps = false;

    if (sx[0] < p0[0])
    {
      pw = true;
    }
    else if (sx[0] > p1[0])
    {
      pe = true;
    }

    if (sy[0] < p0[1])
    {
      ps = true;
    }
    else if (sy[0] > p1[1])
    {
      pn = true;
    }

    // The checks run in order south, north, west, east, and the first one that matches moves a
    // single coordinate and returns. A point that is already inside the box is left unchanged.
    if (ps && ((!pw || (sy[0] <= interpolate(src[0], src[1], p0[0], p0[1], sx[0]))) &&
               (!pe || (sy[0] <= interpolate(dst[0], src[1], p1[0], p0[1], sx[0])))))
    {
      sy[0] = src[1];
      return;
    }

    if (pn && ((!pw || (sy[0] >= interpolate(p0[0], p1[1], src[0], dst[1], sx[0]))) &&
               (!pe || (sy[0] >= interpolate(p1[0], p1[1], dst[0], dst[1], sx[0])))))
    {
      sy[0] = dst[1];
      return;
    }

    if (pw && ((!ps || (sy[0] > interpolate(src[0], src[1], p0[0], p0[1], sx[0]))) &&
               (!pn || (sy[0] < interpolate(p0[0], p1[1], src[0], dst[1], sx[0])))))
    {
      sx[0] = src[0];
      return;
    }

    if (pe && ((!ps || (sy[0] > interpolate(dst[0], src[1], p1[0], p0[1], sx[0]))) &&
               (!pn || (sy[0] < interpolate(p1[0], p1[1], dst[0], dst[1], sx[0])))))
    {
      sx[0] = dst[0];
      return;
    }
  }

  static final class EdgeKey
  {
    final Tile ring;
    final int index;

    /**
     * Two keys are equal only when they hold the same ring instance and the same index. sameAs
     * does not override equals.
     */
    EdgeKey(final Tile ring, final int index)
    {
      this.ring = ring;
      this.index = index;
    }

    final boolean sameAs(final EdgeKey other)
    {
      return this.ring == other.ring && this.index == other.index;
    }
  }

  static final class RingVertex
  {
    final Tile ring;
    final int index;
    final boolean reversed;

    RingVertex(final Tile ring, final int index, final boolean reversed)
    {
      this.ring = ring;
      this.index = index;
      this.reversed = reversed;
    }
  }

  static void getRingPoints(final GeoObject object, final PointArray points)
  {
    final ObjectArray array = object.owner.objects;
    points.resize(0);
    addPolygonRing(array, object.owner, points);
  }

  /**
   * Append the box corner with the given index (0 to 3) to the points.
   */
  private static final void addVertex(final int vertex,
    final int[] srcPosition, final int[] destPosition, final PointArray points)
  {
    points.addSlot();
    // The corner index picks the x value: 0 and 1 take srcPosition, while 2 and 3 take
    // destPosition.
    if (vertex < 2)
    {
      points.setX(points.size() - 1, srcPosition[0]);
    }
    else
    {
      points.setX(points.size() - 1, destPosition[0]);
    }

    // The corner index picks the y value: 1 and 2 take srcPosition, while 0 and 3 take
    // destPosition. Going from 0 to 3 walks the box corners in order.
    if (vertex > 0 && vertex < 3)
    {
      points.setY(points.size() - 1, srcPosition[1]);
    }
    else
    {
      points.setY(points.size() - 1, destPosition[1]);
    }
  }

  /**
   * Add a polygon ring to the array of points.
   *
   * The ring is built from the given edges; where an edge does not start at
   * the end of the previous one, the gap is closed along the bounding box.
   * Without edges the whole box is added.
   */
  private static void addPolygonRing(final ObjectArray ringElements,
    final ConnectedCluster parent, final PointArray points)
  {
    final SegmentRouter router = parent.connector.connectionIndex;
    final int edgeCount = ringElements.size();
    if (edgeCount == 0)
    {
      // With no edges, the ring is the four corners of the router's box.
      addVertex(0, router.items, router.maxBounds, points);
      addVertex(1, router.items, router.maxBounds, points);
      addVertex(2, router.items, router.maxBounds, points);
      addVertex(3, router.items, router.maxBounds, points);
      return;
    }

    // A lastEnd of 0 marks that there is no previous edge yet, so the first edge never adds a gap
    // segment.
    int lastEnd = 0;
    int firstStart = 0;
    final RingVertex v0 = (RingVertex)ringElements.get(0);
    RingVertex pe = null;
    int j;
    for (j = 0; j < edgeCount; ++j)
    {
      // Write the segment for the current slot;
      final RingVertex v = (RingVertex)ringElements.get(j);
      if (j - 1 >= 0)
      {
        pe = (RingVertex)ringElements.get(j - 1);
      }

      final DataObject obj =
        DataObject.ofSession(v.ring, v.index);
      final int x = obj.getInt((short)0);
      final int y = obj.getInt((short)1);
      int start = x;
      int end = y;

      // Reversed edges run from their second vertex to their first.
      if (v.reversed)
      {
        start = y;
        end = x;
      }

      // Check the edge to ensure that the current edge originates where the
      // previous edge terminated, if it does not then introduce a segment
      // clipped to the local bounding box.
      boolean isCont = true;
      // On the first pass pe is still null; the first edge never continues a previous one.
      if (start != lastEnd || pe == null || pe.ring != v.ring)
      {
        isCont = false;
        if (lastEnd != 0)
        {
          final int[] src = new int[2];
          final int[] dst = new int[2];
          getVertexCoords(lastEnd, pe.ring, src);
          getVertexCoords(start, v.ring, dst);
          addClippedEdge(points, router.items, router.maxBounds,
            router.sourcePoint, router.targetPoint, src, dst);
        }
      }

      ServerGeoObject.appendSegment(points, v.ring, obj, v.reversed, isCont);

      lastEnd = end;
      if (j == 0)
      {
        firstStart = start;
      }
    }

    // Close the ring back to the start of the first edge.
    final RingVertex last = (RingVertex)ringElements.get(j - 1);
    // The ring is closed only when the last edge does not already end at the first edge's start on
    // the same ring.
    if (firstStart != lastEnd || last.ring != v0.ring)
    {
      final int[] src = new int[2];
      final int[] dst = new int[2];
      getVertexCoords(lastEnd, last.ring, src);
      getVertexCoords(firstStart, v0.ring, dst);
      addClippedEdge(points, router.items, router.maxBounds,
        router.sourcePoint, router.targetPoint, src, dst);
    }
  }

  /**
   * Retrieve the coordinates of a specific vertex on a tile of the ring.
   */
  private static final void getVertexCoords(final int vertex,
    final Tile ring, final int[] outGoing)
  {
    final int x = ring.data.getInt(vertex, (short)1);
    final int y = ring.data.getInt(vertex, (short)2);
    outGoing[0] = x;
    outGoing[1] = y;
  }

  /**
   * Scan the edge between the two input points and add vertices at the
   * bounding box corners between them.
   */
  private static void addClippedEdge(final PointArray points,
    final int[] srcPosition, final int[] destPosition,
    final int[] srcNormal, final int[] destNormal,
    final int[] srcExtend, final int[] destExtend)
  {
    // When both ends coincide, no corner vertices are needed.
    if (srcExtend[0] == destExtend[0] && srcExtend[1] == destExtend[1])
    {
      return;
    }

    // Step1: Clip both of the points to the boundary of the source.
    final int[] c0 = new int[1];
    final int[] c1 = new int[1];
    c0[0] = srcExtend[0];
    c1[0] = srcExtend[1];
    // clipSegment works on one-element arrays, so the copied coordinates go in and the clipped
    // values come back through them.
    clipSegment(c0, c1, srcPosition, destPosition, srcNormal, destNormal);
    srcExtend[0] = c0[0];
    srcExtend[1] = c1[0];

    c0[0] = destExtend[0];
    c1[0] = destExtend[1];
    clipSegment(c0, c1, srcPosition, destPosition, srcNormal, destNormal);
    destExtend[0] = c0[0];
    destExtend[1] = c1[0];

    // Now that the points have been clipped, add vertices so that the series
    // of segments wraps around the source bounding box.
    final int srcSide = ServerUtils.edgeDistance(
      srcExtend[0], srcExtend[1], srcPosition, destPosition);
    final int dstSide = ServerUtils.edgeDistance(
      destExtend[0], destExtend[1], srcPosition, destPosition);

    // Integer.MAX_VALUE from edgeDistance means no side was found, so nothing is added.
    if (srcSide == Integer.MAX_VALUE || dstSide == Integer.MAX_VALUE)
    {
      return;
    }

    // The top bits of the distance hold the box side. A right shift keeps the sign, so this only
    // works for non-negative values.
    final int vSrcSide = srcSide >> 29;
    final int vDstSide = dstSide >> 29;

    if (vSrcSide == vDstSide && srcSide > dstSide)
    {
      for (int i = vSrcSide; i < vSrcSide + 4; ++i)
      {
        addVertex(i % 4, srcPosition, destPosition, points);
      }
    }
    else
    {
      // Corners are added walking from the source side toward the destination side, with
      // wrap-around after 3.
      for (int i = vSrcSide; i != vDstSide; i = (i + 1) % 4)
      {
        addVertex(i, srcPosition, destPosition, points);
      }
    }
  }

  /**
   * Retrieve the points of the edges stored within the geometry object.
   * The edges are not joined, so the points are not guaranteed to be
   * continuous around the object.
   */
  static void getPoints(final GeoObject object, final PointArray points)
  {
    final ObjectArray array = object.owner.objects;
    points.resize(0);
    for (int i = 0; i < array.size(); ++i)
    {
      final RingVertex v = (RingVertex)array.get(i);
      final ClassTable2 table = v.ring.edgeData;
      final DataObject segment =
        DataObject.createRoot(table, object.store, v.index);
      ServerGeoObject.appendSegment(points, v.ring, segment, v.reversed, false);
    }
  }

  /**
   * Build the outer ring and the inner rings of a polygon, recording the end
   * offset of each ring in the points.
   */
  public static void buildRings
    (final ServerGeoObject object, final ConnectedCluster parent,
      final PointArray points, final IntArray rings)
  {
    rings.resize(0);
    getRingPoints(object, points);
    // rings holds the end offset of each ring in points, and the outer ring comes first.
    rings.add(points.size());

    final ArrayConnector arrayConnector = (ArrayConnector) parent;
    final Connector connector = arrayConnector.connector;
    final ObjectArray edges = arrayConnector.extraArray;
    final ObjectArray extent = new ObjectArray();

    // Iterate over the inner ring edges.
    for (int e = 0; e < edges.size(); ++e)
    {
      final EdgeKey edge = (EdgeKey)edges.get(e);
      final Tile ring = edge.ring;
      final int edgeIndex = edge.index;

      // Scan for the filled polygon in the container.
      DataObject polygon = new DataObject();
      final short classKey =
        object.getBlock().classObject.getId();
      final ClassTable2 table = ring.findTable(classKey);
      if (table != null)
      {
        // Rows are visited from 1 up to offsets[0], because DataObject.create is given i + 1.
        for (int i = 0; i < table.offsets[0]; ++i)
        {
          final DataObject testObject =
            DataObject.create(table, (short)0, ring, i + 1);
          if (testObject.getArraySize() == 0)
          {
            continue;
          }

          final int ringHead =
            ((int[])testObject.getArrayData())[testObject.getArrayStart()];
          if (ringHead == edgeIndex)
          {
            polygon = DataObject.createRoot(table, ring, i + 1);
            break;
          }
        }
      }

      // An inner ring with no matching polygon is logged and skipped instead of failing the whole
      // build.
      if (!polygon.hasBlock())
      {
        logger.error("Polygon that references ring not found");
        continue;
      }

      final DataObject sub = polygon.getSubobject(0);
      // Entry 0 is skipped. Each later entry starts one inner ring, and a ring is recorded only
      // when a route for it is found.
      for (int i = 1; i < sub.getArraySize(); ++i)
      {
        final int ringLead = sub.getArrayValue(i).getInt();

        extent.setSize(0);
        if (connector.connectionIndex.findRoute(edge.ring, ringLead, extent,
          new ObjectArray(), connector.resultBuffer))
        {
          addPolygonRing(extent, parent, points);
          rings.add(points.size());
        }
      }
    }
  }
}
