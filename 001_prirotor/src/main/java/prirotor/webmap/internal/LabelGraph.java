package prirotor.webmap.internal;

import java.util.Hashtable;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

final class LabelGraph {

    // true unless the point lies strictly inside the bounds
    final boolean isFree(int logicalLeft, int logicalTop) {
        // The bounds themselves count as free.
        if (logicalLeft > left && logicalLeft < right && logicalTop > top && logicalTop < bottom) return false;
        return true;
    }
    
    /**
     * Returns the node for a key, creating and storing it on first use.
     */
    LabelNode nodeAt(long key) {
        Long l = new Long(key);
        LabelNode node;
        if ((node = (LabelNode)nodes.get(l)) == null) {
            node = new LabelNode();
            nodes.put(l, node);
        }
        return node;
    }
    
    // looks for a possible label
    static boolean attachLabel(LabelNode beg, LabelNode end, int size, String s, short minLength, short maxLength, GeometryBuilder gb, PointArray segmentPoints) {
        if (beg.labels == null) return false;
        for (int i = 0; i < beg.labels.length; i++) {
            if (beg.labels[i].label.equals(s)) {
                PathLabel pathLabel = beg.labels[i];
                boolean foundPair = false;
                for (int j = 0; j < pathLabel.nodes.length; j++) {
                    if (pathLabel.nodes[j] == end) {
                        foundPair = true;
                        break;
                    }
                }
                // Skipping a label that already has end avoids making a loop.
                if (foundPair) continue;
                // add this segment in the forward or backward direction
                if (beg == beg.labels[i].nodes[0]) {
                    beg.labels[i].insertSegment(end, true, size, maxLength, minLength, gb, segmentPoints);
                    end.addLabel(beg.labels[i]);
                    return true;
                }
                if (beg == beg.labels[i].nodes[beg.labels[i].nodes.length - 1]) {
                    beg.labels[i].insertSegment(end, false, size, maxLength, minLength, gb, segmentPoints);
                    end.addLabel(beg.labels[i]);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Adds a line that carries the label text. In display coordinates its end points are the
     * nodes of the graph: the line extends a label of the same text at either end, or becomes a
     * new label. Returns the new label, or null when the line was joined to another label or can
     * carry none (empty text, or both ends on one pixel).
     */
    final PathLabel append(String text, short width, short height, short weight, GeometryBuilder style, CoordinateTransformer transformer) {
        if (width == 0) return null;
        style.setPoints(scratch);
        int n = scratch.size();
        PointArray display = new PointArray(2, n);
        for (int i = 0; i < n; i++) {
            transformer.dataset2display(scratch.get(i, point), point);
            display.setX(i, point[0]);
            display.setY(i, point[1]);
        }
        int x = display.getX(0), y = display.getY(0);
        int x1 = display.getX(n - 1), y1 = display.getY(n - 1);
        int dx = x1 - x, dy = y1 - y;
        if (dx == 0 && dy == 0) return null;
        LabelNode beg = nodeAt(LabelNode.packKey(x, y));
        LabelNode end = nodeAt(LabelNode.packKey(x1, y1));
        int length = (int)Math.sqrt(dx * dx + dy * dy);
        // joined to a label that ends at one of the nodes, read forward or backward
        if (attachLabel(beg, end, length, text, width, weight, style, display)
            || attachLabel(end, beg, -length, text, width, weight, style, display)) return null;
        if (labels == null) {
            labels = new PathLabel[40];
            labelCount = 0;
        }
        if (labelCount >= labels.length) {
            PathLabel[] grown = new PathLabel[labels.length << 1];
            System.arraycopy(labels, 0, grown, 0, labels.length);
            labels = grown;
        }
        PathLabel label = new PathLabel(beg, end, text, width, height, weight, length, style, display);
        labels[labelCount++] = label;
        beg.addLabel(label);
        end.addLabel(label);
        return label;
    }

    LabelGraph() {
    }
    
    PathLabel[] labels;
    int left, top, right, bottom;
    int labelCount = 0;
    // scratch buffers
    PointArray scratch = new PointArray();
    int[] point = new int[2];
    // path labeler state
    Hashtable nodes = new Hashtable(100);
    // keep only the longest label for each text
    boolean uniqueNames = true;
}
