/*
 * A graph node holding the path labels that meet at one packed display point; labels grows by one
 * slot per addLabel, and replaceLabel swaps, or with null detaches, every matching entry.
 */
package prirotor.webmap.internal;

final class LabelNode {

    // packs two ints into one key
    static long packKey(int lower, int upper) {
        return (((long)lower) & 0xFFFFFFFFL) | ((long)upper << 32);
    }
    
    final void addLabel(PathLabel l) {
        if (labels == null) labels = new PathLabel[1];
        else {
            PathLabel[] tmp = new PathLabel[labels.length + 1];
            System.arraycopy(labels, 0, tmp, 0, labels.length);
            labels = tmp;
        }
        labels[labels.length - 1] = l;
    }

    final void replaceLabel(PathLabel l1, PathLabel l2) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == l1) labels[i] = l2;
        }
    }

    PathLabel[] labels;
    int index = -1;
}
