package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.misc.PointFunctions;

/**
 * Cursor that reads point, curve and subtree geometries from a tile node.
 */
final class RouteGeometry extends GeometryBuilder {

  /**
   * The node is cast to whichever view a step needs; both casts must succeed for the geometry
   * types used here.
   */
  private MapTile getPolyline() { return (MapTile) strings; }
  private TileNode getValueRange() { return (TileNode) strings; }

  /**
   * Fills <code>indices</code> with a representative point for the geometry.
   */
  public final void setIndices(int[] indices) {
    // Cases that break out of the switch leave a cursor whose field 1 holds the point coordinates
    // read after the switch; cases that return fill indices themselves.
    DataCursor cursor;
    switch (getSchema().position) {
    case 1:
      cursor = this;
      break;
    case 2:
      cursor = openChildAtInto((short) 0, new RouteGeometry());
      break;
    case 3:
      {
        // A subtree with no blocks has no vertex to use, so the centre of the node bounds stands
        // in.
        DataCursor c0 = shift(0);
        if (c0.getLength() == 0) {
          // Return centre of node bounds.
          int[] centre = PointFunctions.div(PointFunctions.add(getValueRange().getMinBounds(), getValueRange().getMaxBounds()), 2);
          for (int i = 0; i < centre.length; i++)
            indices[i] = centre[i];
          return;
        }
        // The first block is opened, then its start/end pair, so the representative point is the
        // first block's start node.
        cursor = c0.advance(0).openChildInto(new RouteGeometry()).openChildAtInto((short) 0, new RouteGeometry());
      }
      break;
    case 4:
      {
        // Reference values are 1-based, so count - 1 indexes the coarse arrays, and a count of
        // zero leaves indices untouched.
        int count = getInt();
        if (count == 0)
          return;

        InstanceData fas = getPolyline().coarseData;
        for (short i = 0; i < getValueRange().getDimension(); i++) {
          // Field 0 of the coarse store is skipped; dimension d is read from field d + 1.
          indices[i] = ((int[]) fas.values[i + 1])[count - 1]; // Coordinate of according reference.
        }
      }
      return;
    case 5:
      {
        DataCursor c0 = openChildAtInto((short) 0, new RouteGeometry());
        if (c0 != null) {
          cursor = c0.openChildAtInto((short) 0, new RouteGeometry());
          break;
        }
        // With no start/end pair every dimension is set to Integer.MIN_VALUE to mark a geometry
        // with no location.
        for (int i = 0; i < getValueRange().getDimension(); i++)
          indices[i] = Integer.MIN_VALUE; // no finite location
      }
      return;
    case 6:
      {
        DataCursor ring0 = shift(0);
        DataCursor ringCursor = new RouteGeometry();
        if (ring0.getLength() > 0) {
          cursor = ring0.advance(0).openChildInto(ringCursor); // Open the first ring.
          cursor = cursor.shift(0);
          if (cursor.getLength() == 0) {
            // Fall back to the centre of the node's bounds.
            int[] centre = PointFunctions.div(PointFunctions.add(getValueRange().getMinBounds(), getValueRange().getMaxBounds()), 2);
            for (int i = 0; i < centre.length; i++)
              indices[i] = centre[i];
            return;
          }
          cursor = cursor.advance(0).openChildInto(ringCursor); // Open the first component.
          cursor = cursor.openChildAtInto((short) 0, ringCursor); // Start pair.
          break;
        }
      }
      // This is reached only when the polygon has no rings.
      for (int i = 0; i < getValueRange().getDimension(); i++) {
        indices[i] = Integer.MIN_VALUE; // no finite location
      }
      return;
    default:
      throw new UnexpectedShapeException();
    }
    // Field 1 of the chosen cursor holds the coordinate values.
    cursor = cursor.shift(1);
    for (short i = 0; i < getValueRange().getDimension(); i++)
      indices[i] = cursor.getIntAt(i);
  }

  /**
   * Used for a <code>PointArray</code> to reference this geometry.
   */
  public final void setPoints(PointArray coordinates) {
    coordinates.setDimension(getValueRange().getDimension()); // Set the dimension.

    // Test for tree operation.
    if (listener != null) {
      // Tree operations on subtree and polygon shapes go through fillGeometry; all other shapes
      // are filled as rings.
      if (getSchema().position == 3 || getSchema().position == 6)
        GeometryHelpers.fillGeometry(this, coordinates);
      else
        GeometryHelpers.fillRings(this, coordinates);
      return;
    }
    DataCursor cursor;
    switch (getSchema().position) {
    case 1:
      {
        coordinates.resize(1); // Create new points.
        int[] array = new int[coordinates.getDimension()];
        DataCursor cursorValue = shift(1);
        for (short i = 0; i < array.length; i++)
          array[i] = cursorValue.getIntAt(i);
        coordinates.set(0, array); // Set the coordinate.
      }
      return;
    case 2:
      coordinates.resize(0); // Remove existing points.
      addCurveVertices(coordinates, getPolyline(), this, false, false);
      return;
    case 3:
      coordinates.resize(0); // Remove existing points.
      addSubtreeVertices(coordinates, this, getPolyline());
      return;
    case 4:
      {
        coordinates.resize(1); // Create new point.
        int[] array = new int[coordinates.getDimension()];
        setIndices(array);
        coordinates.set(0, array);
      }
      return;
    case 5:
      coordinates.resize(0); // Remove existing points.
      {
        cursor = openChildAtInto((short) 0, new RouteGeometry()); // Start pair.
        if (cursor != null) {
          // Field 1 says whether the curve is walked from end to start.
          boolean reverse = getBooleanAt((short) 1);
          addCurveVertices(coordinates, getPolyline(), cursor, reverse, false);
        }
      }
      return;
    case 6:
      coordinates.resize(0); // Remove existing points.
      cursor = shift(0);
      if (cursor.getLength() > 0)
        addSubtreeVertices(coordinates, cursor.advance(0).openChildInto(new RouteGeometry()), getPolyline());
      return;
    default:
      throw new UnexpectedShapeException();
    }
  }
  /**
   * Corner index maps to the bounds as 0 -> (max, min), 1 -> (max, max), 2 -> (min, max), 3 ->
   * (min, min), so indices 0 to 3 trace the box in order.
   */
  private static void setVertexFromBounds(int index, int[] min, int[] max, PointArray coordinates) {
    coordinates.reserveNext();
    if (index < 2)
      coordinates.setX(coordinates.size() - 1, max[0]);
    else
      coordinates.setX(coordinates.size() - 1, min[0]);
    if (index > 0 && index < 3)
      coordinates.setY(coordinates.size() - 1, max[1]);
    else
      coordinates.setY(coordinates.size() - 1, min[1]);
  }

  /**
   * Adds vertices from <code>MapTile</code> needed to construct a segment from <code>start</code> to
   * <code>end</code>.
   */
  private static void addSegmentVertices(PointArray coordinates, MapTile poly, int start, int end) {
    // Disregard uninitialised nodes.
    if (start == 0 || end == 0)
      return;

    // Obtain levels and find corresponding indices.
    int levStart = poly.readLevel(start);
    // A level of Integer.MAX_VALUE marks a node with no level, and no connecting vertices are
    // added.
    int levEnd = poly.readLevel(end);
    if (levStart == Integer.MAX_VALUE || levEnd == Integer.MAX_VALUE) {
      return;
    }
    int[] keys = poly.pointKeys;
    int idxStart = 0;
    // idxStart is the first key above the start level; the loops begin at k = 1, so a level below
    // every key leaves the index at 0.
    for (int k = 1; k < keys.length; k++) {
      if (levStart >= keys[k])
        continue;
      idxStart = k;

      // Have to check special case of two nodes in same maximum region.
      if (idxStart > 0 && levEnd >= levStart && levEnd < keys[idxStart] && levEnd > keys[idxStart - 1])
        return; // Exclude start node completely.

      break;
    }
    int idxEnd = 0;
    // idxEnd is the first key above the end level, or 0 if none is.
    for (int k = 1; k < keys.length; k++) {
      if (levEnd < keys[k]) {
        idxEnd = k;
        break;
      }
    }

    // Handle special case idxStart == idxEnd.
    if (idxStart == idxEnd) {
      // Both nodes fall in the same region with the end not below the start, so nothing needs
      // adding. Otherwise idxEnd is pushed a full turn ahead so the walk wraps round every key.
      if (levEnd >= levStart)
        return;
      idxEnd = idxEnd + keys.length;
    }

    // Get all nodes into coordinates array.
    PointArray nodes = poly.points;
    // The walk goes round the key points from idxStart and stops at idxEnd, taken modulo the key
    // count, adding at most keys.length points. For 4 keys, idxStart 3 and idxEnd 1, it adds
    // points 3 and 0.
    for (int k = 0; k < keys.length && (k + idxStart) % keys.length != idxEnd; k++) {
      coordinates.add((poly).points.getX((k + idxStart) % keys.length), nodes.getY((k + idxStart) % keys.length));
    }
  }

  /**
   * Adds vertices from <code>MapTile</code> needed to construct the subtree under <code>cursor</code>. The
   * subtree must have the same value range as <code>poly</code>.
   */
  private static void addSubtreeVertices(PointArray coordinates, DataCursor cursor, MapTile poly) {
    DataCursor subCursor = new DataCursor();
    // From here on the cursor is positioned on the blocks array.
    cursor = cursor.shiftInto(0, new RouteGeometry()); // Open into the blocks array.
    int length = cursor.getLength();
    // With no blocks the subtree covers the whole tile, so the four corners of its bounds are
    // added.
    if (length == 0) {
      // The four corners of the bounds.
      setVertexFromBounds(0, poly.getMinBounds(), poly.getMaxBounds(), coordinates);
      setVertexFromBounds(1, poly.getMinBounds(), poly.getMaxBounds(), coordinates);
      setVertexFromBounds(2, poly.getMinBounds(), poly.getMaxBounds(), coordinates);
      setVertexFromBounds(3, poly.getMinBounds(), poly.getMaxBounds(), coordinates);
      return;
    }
    int[] blocks = (int[]) cursor.getObject(); // Reference to blocks of ref type.
    int offset = cursor.getOffset();
    boolean[] reverse = (boolean[]) cursor.getObjectAt((short) 1); // Reference to start/end flags.

    int p = offset, prevNodeStart = 0, prevNodeEnd = 0, startNodeStart = 0;
    for (int i = 0; i < length; i++) {
      int start, end; // Starting and end node for the segment.
      // Block references are 1-based, so they are turned into fine-data indices by subtracting 1.
      subCursor.bind(poly.fineData, poly, blocks[offset + i] - 1);
      int start0 = subCursor.getIntAt((short) 0); // Load start node.
      int end0 = subCursor.getIntAt((short) 1); // Load end node.
      if (reverse[p + i]) {
        start = end0;
        end = start0;
      }
      else {
        start = start0;
        end = end0;
      }

      boolean trimmed = true; // Indicate if the segment continues from the previous end node.
      // If the segment does not start where the last one ended, the gap is bridged with tile
      // points. The first segment has no predecessor because prevNodeEnd is still 0.
      if (start != prevNodeEnd) {
        trimmed = false;
        if (prevNodeEnd != 0) // Test if it's the first segment.
          addSegmentVertices(coordinates, poly, prevNodeEnd, start); // Construct a connecting segment.
      }
      // A segment that continues from the previous end is added trimmed, so the shared node is not
      // added twice.
      addCurveVertices(coordinates, poly, subCursor, reverse[p + i], trimmed);

      prevNodeEnd = end;
      if (i == 0)
        startNodeStart = start;
    }

    // Close the ring if necessary.
    if (startNodeStart != prevNodeEnd)
      addSegmentVertices(coordinates, poly, prevNodeEnd, startNodeStart);
  }

  /**
   * Adds vertices from <code>MapTile</code> to <code>coordinates</code> according to reference. Vertices are
   * added between <code>start</code> and <code>end</code>.
   *
   * @param trimmed    Set this to <code>true</code> if the start and the end points form part of the current contour and
   *                   should be omitted.
   */
  static void addCurveVertices(PointArray coordinates, MapTile poly, DataCursor cursor, boolean isReversed, boolean trimmed) {
    int startNode = cursor.getIntAt((short) 0);
    int endNode = cursor.getIntAt((short) 1);

    final int difference = cursor.getLengthAt(2);
    final int oldSize = coordinates.size();
    // Untrimmed curves add both end nodes. Trimmed curves add one: the start when reversed,
    // otherwise the end.
    final int size = oldSize + difference + (trimmed ? 1 : 2);

    // The buffer grows by about 1.5 times plus 3 to spread the cost of repeated appends. For size
    // 10 this is 18 points.
    int factor = 3 * size / 2 + 3;

    if (factor < size)
      factor = size;

    if (size * coordinates.getDimension() > coordinates.data.length)
      coordinates.resize(factor);

    // The size is set ahead of time, so the end node is written at the final slot, size - 1.
    coordinates.size = size;
    int index = oldSize;
    int[] array = new int[poly.getDimension()];
    // Add the start node if necessary.
    if (!trimmed || isReversed) {
      copyCurveValues(startNode, poly, array);
      coordinates.set(index++, array);
    }

    final int dim = poly.getDimension();
    final int tileShift = poly.rootLevel;
    final int offset = cursor.getOffsetAt(2);
    for (short d = 0; d < dim; d++) {
      // Stored values are shifted right by shiftBits and then offset per dimension by
      // childCounts[d].
      int offs = poly.childCounts[d];
      int[] values = (int[]) cursor.getObjectAt((short) (d + 2));
      for (int k = 0; k < difference; k++)
        coordinates.set(k + index, d, (values[k + offset] >> tileShift) + offs);
    }

    // Add the end node if necessary.
    if (!trimmed || !isReversed) {
      copyCurveValues(endNode, poly, array);
      coordinates.set(coordinates.size() - 1, array);
    }
    // The whole appended range is reversed in place, one point at a time, swapping dimension-long
    // slices.
    if (isReversed) {
      // Reverse the array.
      int fromIndex = oldSize;
      int length = coordinates.size() - fromIndex;
      final int iterations = length / 2;
      for (int i = 0; i < iterations; i++) {
        int src = (fromIndex + i) * coordinates.getDimension();
        int dest = (fromIndex + length - 1 - i) * coordinates.getDimension();
        for (int k = 0; k < coordinates.getDimension(); k++) {
          int tmp = coordinates.data[src];
          coordinates.data[src] = coordinates.data[dest];
          coordinates.data[dest] = tmp;
          src++;
          dest++;
        }
      }
    }
  }

  private static void copyCurveValues(int node, MapTile poly, int[] coordinates) {
    InstanceData fas = poly.coarseData;
    for (short i = 0; i < coordinates.length; i++) {
      // Node numbers are 1-based, and field 0 of the coarse store is skipped.
      coordinates[i] = ((int[]) fas.values[i + 1])[node - 1];
    }
  }

  /**
   * Used for a <code>PointArray</code> to reference this geometry.
   *
   * @param lengths List of part sizes in the case of a multipart vertex set. Set to zero size if the points set isn't
   *                multipart.
   */
  public final void setPointsAndRings(PointArray coordinates, IntList lengths) {
    coordinates.setDimension(getPolyline().getDimension()); // Set the dimension.

    // Test for tree operation.
    if (getSchema().position == 6) {
      // Only tree operations with flag bit 2 set are filled directly as polygons.
      if (listener != null && (listener.kind & 2) > 0) {
        GeometryHelpers.fillPolygon(this, listener, coordinates, lengths);
        return;
      }
      coordinates.resize(0); // Remove existing points.
      DataCursor cursor = shift(0);
      int componentCount = cursor.getLength();
      // After each contour, lengths[i] holds the running end offset of that contour in
      // coordinates.
      lengths.setSize(componentCount, false);
      DataCursor subCursor = new RouteGeometry();
      for (int i = 0; i < componentCount; i++) {
        DataCursor part = cursor.advanceInto(i, subCursor); // Open cursor at the current contour.
        part = part.openChildInto(subCursor); // Open at curve.
        // An unbound contour voids the whole polygon: the output becomes one empty part.
        if (!part.isBound()) {
          // This means that there's no shape and we have to disregard the part.
          coordinates.resize(0);
          lengths.setSize(1, false);
          lengths.values[0] = 0;
          return;
        }
        addSubtreeVertices(coordinates, part, getPolyline()); // Add points to coordinates.
        lengths.values[i] = coordinates.size(); // End of part.
      }
    }
    else {
      setPoints(coordinates);
      lengths.setSize(1, false);
      lengths.values[0] = coordinates.size(); // One ring.
    }
  }

  /**
   * Fills the minimum and maximum bounds arrays from a subtree provided as a cursor instance in <code>blockCursor</code>.
   * The bounds are derived from the values at the block vertices.
   */
  private static void collectSubtreeBounds(DataCursor blockCursor, int[] minBounds, int[] maxBounds) {
    int[] blocks = (int[]) blockCursor.getObjectAt((short) 0); // Reference to blocks of ref type.
    int offset = blockCursor.getOffsetAt(0);
    int length = blockCursor.getLengthAt(0);
    MapTile poly = (MapTile) blockCursor.strings;
    if (length > 0) {
      poly.getBounds(blocks[offset], minBounds, maxBounds); // Initialise to first block's bounds.
      for (int i = 1; i < length; i++)
        poly.expandBounds(blocks[offset + i], minBounds, maxBounds); // Expand by all blocks.
      // The corner at column + 1 is also folded into the block bounds.
      poly.getCornerBounds(blockCursor.column + 1, minBounds, maxBounds); // Include the lower corner.
    }
    else {
      for (int i = 0; i < minBounds.length; i++) {
        minBounds[i] = poly.getMinBounds()[i];
        maxBounds[i] = poly.getMaxBounds()[i];
      }
    }
  }

  /**
   * Fills the minimum and maximum bounds arrays from a coordinate provided as a cursor instance in
   * <code>blockCursor</code> at the value field.
   */
  private static void applySubtreeBounds(DataCursor blockCursor, int[] minBounds, int[] maxBounds) {
    MapTile poly = (MapTile) blockCursor.strings;
    poly.readValues(blockCursor, minBounds);
    for (int i = 0; i < maxBounds.length; i++) {
      int v = minBounds[i];
      maxBounds[i] = v;
    }
  }

  /**
   * Sets the minimum and maximum bounds arrays to the bounds of the geometry subtree.
   */
  public final void setRange(int[] minBounds, int[] maxBounds) {
    // Test for tree operation.
    if (listener != null) {
      // With no source parts the bounds come from the owning node's entries.
      if (listener.source.size == 0) {
        // If there are no parts; this is set from the node.
        System.arraycopy(listener.owner.entries.minBounds, 0, minBounds, 0, minBounds.length);
        System.arraycopy(listener.owner.entries.maxBounds, 0, maxBounds, 0, maxBounds.length);
        return;
      }
      for (int i = 0; i < listener.source.size; i++) {
        GeometryHelpers.RingPart part = (GeometryHelpers.RingPart) listener.source.elements[i];
        part.ring.hasLevels();
        if (i == 0)
          part.ring.getBounds(part.index, minBounds, maxBounds);
        else
          part.ring.expandBounds(part.index, minBounds, maxBounds);
      }
      return;
    }

    ((MapTile) strings).hasLevels();
    DataCursor cursor;

    switch (getSchema().position) {
    case 1:
      applySubtreeBounds(this, minBounds, maxBounds);
      return;
    case 2:
      // The bounds are taken from the entry after this cursor's column.
      getPolyline().getBounds(column + 1, minBounds, maxBounds); // Get the end point.
      return;
    case 3:
      collectSubtreeBounds(this, minBounds, maxBounds);
      return;
    case 4:
      cursor = openChildAtInto((short) 0, new ShapeReader());
      applySubtreeBounds(cursor, minBounds, maxBounds);
      return;
    case 5:
      cursor = openChildAtInto((short) 0, new ShapeReader()); // Cursor by start/end pairs.
      if (cursor != null)
        getPolyline().getBounds(cursor.column + 1, minBounds, maxBounds);
      else {
        for (int i = 0; i < getValueRange().getDimension(); i++) {
          // Integer.MIN_VALUE in both bounds marks a geometry with no extent.
          minBounds[i] = Integer.MIN_VALUE;
          maxBounds[i] = Integer.MIN_VALUE;
        }
      }
      return;
    case 6:
      cursor = shiftInto(0, new RouteGeometry()); // polygons.
      if (cursor.getLength() > 0) {
        // A non-empty shape exists.
        cursor = cursor.advanceInto(0, cursor).openChildInto(cursor); // First polygon.
        collectSubtreeBounds(cursor, minBounds, maxBounds);
      }
      else {
        for (int i = 0; i < getValueRange().getDimension(); i++) {
          minBounds[i] = Integer.MIN_VALUE;
          maxBounds[i] = Integer.MIN_VALUE;
        }
      }
      return;
    default:
      throw new UnexpectedShapeException();
    }
  }
}
