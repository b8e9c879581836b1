package prirotor.webmap.internal;

import java.util.Hashtable;

import prirotor.PointArray;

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
            if (beg.labels[i].text.equals(s)) {
                PathLabel famous = beg.labels[i];
                boolean foundPair = false;
                for (int j = 0; j < famous.nodes.length; j++) {
                    if (famous.nodes[j] == end) {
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
