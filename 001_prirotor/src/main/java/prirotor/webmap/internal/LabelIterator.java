/*
 * Wraps a feature cursor and, when built and again on close, reads every feature once to make one
 * label per text-bearing feature. Each label goes to the shared QuickLabeler and into labelList in
 * feature order, with null where a feature gets no label. Rotated mode builds LineLabels from
 * display-space lines; otherwise layoutPlain builds PointLabels around a computed anchor. After
 * layout the inner cursor is rewound, so fillBuilder can replay it in step with labelList,
 * skipping entries that are null or, while filtering, flagged visible; isReady and getInfo walk
 * the same list without reading the cursor.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.QuickLabeler;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;

public final class LabelIterator extends AbstractTileItem {

    /**
     * levelAttrIndex names the attribute that raises each point label's radius, and
     * Short.MAX_VALUE turns that off. Layout runs here, so the labeler holds its labels before the
     * first fillBuilder or isReady call.
     */
    public LabelIterator(Cursor2 source, QuickLabeler ql, TextAccessor accessor, LabelAnchor style, short priority, CoordinateTransformer ct, boolean rotated, short levelAttrIndex, double levelAttrScale) throws RaveException {
        super(source);
        this.priority = priority;
        this.labeler = ql;
        this.textAccessor = accessor;
        this.style = style;
        this.transformer = ct;
        this.rotated = rotated;
        subPriorityAttribute = levelAttrIndex;
        scale = levelAttrScale;
        layout();
    }
    
    public final void close() throws RaveException {
        // The layout is rebuilt after the superclass close; if getSource() is then null, layout
        // only resets index.
        super.close();
        layout();
    }
    
    private void layout() throws RaveException {
        // index goes back before the first entry, so the next isReady or fillBuilder starts from
        // the top of labelList.
        index = -1;
        if (getSource() == null) return;
        int[] labelBox = new int[4];
        // The labeler bounds come from the display rectangle; y is taken with min and max because
        // its two y values may come in either order, so minY never exceeds maxY.
        transformer.getDisplayRect(labelBox);
        labeler.minX = labelBox[0];
        labeler.minY = Math.min(labelBox[1], labelBox[3]);
        labeler.maxX = labelBox[2];
        labeler.maxY = Math.max(labelBox[1], labelBox[3]);
        if (rotated) {
            filtering = true;
            labeler.reset();
            {
                int[] dataPt = new int[2];
                int[] labelDims = new int[2];
                PointArray src = new PointArray();
                GeometryBuilder gb = inner.createBuilder();
                for (String s = ""; inner.fillBuilder(gb); s = "") {
                    s = textAccessor.getText(gb);
                    if (s.length() == 0) {
                        // A null keeps labelList aligned with the cursor: entry k matches the k-th
                        // feature that fillBuilder later reads.
                        labelList.push(null);
                        continue;
                    }
                    gb.setPoints(src);
                    // A rotated label needs a line direction, so a single point or an empty
                    // geometry is logged and skipped.
                    if (src.size() < 2) {
                        logger.error(new StringBuffer("Rotated labels must have more than one point, skipped ").append(s).toString());
                        labelList.push(null);
                        continue;
                    }
                    PointArray pa = new PointArray(2, src.size());
                    for (int i = 0; i < src.size(); i++) {
                        transformer.dataset2display(src.get(i, dataPt), dataPt);
                        pa.setX(i, dataPt[0]);
                        pa.setY(i, dataPt[1]);
                    }
                    // A two-point line whose ends land on one pixel has no direction on screen and
                    // is dropped; lines with more points are kept even when closed.
                    if (pa.size() == 2) {
                        if (pa.getX(0) == pa.getX(pa.size() - 1) && pa.getY(0) == pa.getY(pa.size() - 1)) {
                            labelList.push(null);
                            continue;
                        }
                    }
                    // labelDims receives the text width and height, narrowed to short for the
                    // LineLabel.
                    textAccessor.textSize(s, gb, labelDims); 
                    labeler.labels.push(new LineLabel(pa, (short)labelDims[0], (short)labelDims[1], s, priority, style, gb));
                    // peek hands back the object just pushed, so labeler and labelList share one
                    // label and any change the labeler makes is seen through labelList.
                    LineLabel ll = (LineLabel)labeler.labels.peek();
                    labelList.push(ll);
                    // The builder was handed to the label, so a fresh one is made for the next
                    // feature instead of refilling it.
                    gb = inner.createBuilder();
                }
            }
            // Rewinding the cursor lets fillBuilder read the features again from the first one, in
            // step with labelList.
            inner.reset();
        } else layoutPlain();
    }
    
    private void layoutPlain() throws RaveException {
        filtering = true;
        TypeDescriptor classInfo = inner.getClassInfo();
        // Positions 1 and 4 take the anchor from gb.setIndices rather than from the geometry, so
        // no point buffer is made for them.
        boolean getGeometry = classInfo.position != 1 && classInfo.position != 4;
        PointArray src = null;
        if (getGeometry) src = new PointArray();
        labeler.reset();
        GeometryBuilder gb = inner.createBuilder();
        // Both arrays are sized by rootCount, but only slots 0 and 1 are set here as x and y.
        int[] anchor = new int[inner.getDataset().rootCount];
        int[] displayAnchor = new int[inner.getDataset().rootCount];
        // -1 means the sub-priority field type has not been read yet; it is looked up on the first
        // labelled feature and reused for all later ones.
        short subPrioritySchemaIndex = -1;
        for (String s = ""; inner.fillBuilder(gb); s = "") {
            s =  textAccessor.getText(gb);
            if (s.length() == 0) {
                labelList.push(null);
                continue;
            }
            int radius = 0;
            if (getGeometry) {
                gb.setPoints(src);
                // an empty geometry keeps the previous anchor
                if (src.size() == 0) radius = 0;
                else {
                    // Other positions anchor halfway between the full box center and the center of
                    // the box after clipping to the view. Example: box x 0..100, y 0..40, clipped
                    // to x 20..100, gives centers (50,20) and (60,20), anchor (55,20) and radius
                    // min(80,40) = 40.
                    if (classInfo.position != 5 && classInfo.position != 2 && classInfo.position != 8) {
                        // anchor between the bounding box center and the (optionally clipped) box center
                        int samples = src.size();
                        float increment = (src.size() / (float)samples);
                        int logicalLeft = Integer.MAX_VALUE, logicalTop = Integer.MAX_VALUE, logicalRight = Integer.MIN_VALUE, logicalBottom = Integer.MIN_VALUE;
                        int x, y;
                        for (int i = 0; i < samples; i++) {
                            // Since samples equals the point count, increment is 1 and idx visits
                            // every point in order.
                            int idx = (int)(i * increment + 0.01f);
                            x = src.getX(idx);
                            y = src.getY(idx);
                            if (x < logicalLeft) logicalLeft = x;
                            if (x > logicalRight) logicalRight = x;
                            if (y < logicalTop) logicalTop = y;
                            if (y > logicalBottom) logicalBottom = y;
                        }
                        x = (logicalLeft + logicalRight) / 2;
                        y = (logicalTop + logicalBottom) / 2;
                        if (labeler.viewOptimization) { // trim shape
                            int[] labelBox = new int[4];
                            transformer.getDisplayRect(labelBox);
                            transformer.getBounds(labelBox);
                            logicalLeft = Math.max(logicalLeft, labelBox[0]);
                            logicalTop = Math.max(logicalTop, labelBox[1]);
                            logicalRight = Math.min(logicalRight, labelBox[2]);
                            logicalBottom = Math.min(logicalBottom, labelBox[3]);
                        }
                        int remoteX = (logicalLeft + logicalRight) / 2;
                        int remoteY = (logicalTop + logicalBottom) / 2;
                        // radius is the shorter side of the box used for remoteX and remoteY,
                        // which is the full box when view optimization is off.
                        radius = Math.min(logicalRight - logicalLeft, logicalBottom - logicalTop);
                        anchor[0] = (remoteX + x) / 2;
                        anchor[1] = (remoteY + y) / 2;
                    } else {
                        // Positions 5, 2 and 8 anchor on the middle vertex and use as radius the
                        // larger axis distance between first and last point: from (0,0) to (30,10)
                        // the radius is 30.
                        anchor[0] = src.getX(src.size() / 2);
                        anchor[1] = src.getY(src.size() / 2);
                        radius = Math.max(Math.abs(src.getX(0) - src.getX(src.size() - 1)), Math.abs(src.getY(0) - src.getY(src.size() - 1)));
                    }
                }
            } else gb.setIndices(anchor);
            // When enabled, the attribute value times scale is added to radius, e.g. radius 40,
            // value 3, scale 2.5 gives 47.5, truncated to 47.
            if (subPriorityAttribute != Short.MAX_VALUE) {
                if (subPrioritySchemaIndex == -1)
                    subPrioritySchemaIndex = gb.getSchema().getFieldType(subPriorityAttribute).getDescriptorCode();
                double priorityValue = 0.0d;
                // Type codes 0, 2, 4, 9 and 10 are read with the int, short, byte, float and
                // double getters; any other type aborts the layout with an exception.
                switch (subPrioritySchemaIndex) {
                    case 0:
                        priorityValue = gb.getIntAt(subPriorityAttribute);
                    break;
                    case 2:
                        priorityValue = gb.getShortAt(subPriorityAttribute);
                    break;
                    case 4:
                        priorityValue = gb.getByteAt(subPriorityAttribute);
                    break;
                    case 9:
                        priorityValue = gb.getFloatAt(subPriorityAttribute);
                    break;
                    case 10:
                        priorityValue = gb.getDoubleAt(subPriorityAttribute);
                    break;
                    default: throw new RaveException("Unsupported subPriorityAttribute type!");
                }
                radius = (int)(radius + priorityValue * scale);
            }
            // The anchor is in dataset coordinates up to here; the label is given display
            // coordinates.
            transformer.dataset2display(anchor, displayAnchor);
            labeler.labels.push(new PointLabel(displayAnchor[0], displayAnchor[1], textAccessor, s, priority, radius, style, gb));
            PointLabel pl = (PointLabel)labeler.labels.peek();
            labelList.push(pl);
            gb = inner.createBuilder();
        }
        inner.reset();
    }

    public final boolean fillBuilder(GeometryBuilder builder) throws RaveException {
        // placeAll runs before each step, so placement is done before any label flag is read.
        labeler.placeAll();
        // skip empty entries and, when filtering, flagged labels
        for (index++; index < labelList.size && (labelList.elements[index] == null || (filtering && ((LabelItem)labelList.elements[index]).visible)); index++) inner.fillBuilder(builder);
        if (index < labelList.size)
            if (inner.fillBuilder(builder)) return true;
        // False once labelList is used up or the cursor has no feature left.
        return false;
    }
    
    public final boolean isReady() {
        labeler.placeAll();
        // skip empty entries and, when filtering, flagged labels
        for (index++; index < labelList.size && (labelList.elements[index] == null || (filtering && ((LabelItem)labelList.elements[index]).visible)); index++) ;
        if (index < labelList.size) return true;
        else return false;
    }
    
    public final void reset() {
        // labelList is kept, so a reset replays the same layout from its first entry.
        super.reset();
        index = -1;
    }
    
    public final TileInfo getInfo() {
        // Callers need isReady to have returned true first; with index at -1 the array access
        // throws.
        return (LabelItem)labelList.elements[index];
    }
    
    private int index = -1;
    private final short priority;
    /**
     * One entry per feature read during layout, null where no label was made.
     */
    private ObjectList labelList = new ObjectList();
    private QuickLabeler labeler;
    /**
     * Set true by both layout paths; it makes fillBuilder and isReady skip labels flagged visible.
     */
    private boolean filtering;
    private final CoordinateTransformer transformer;
    private final TextAccessor textAccessor;
    private final LabelAnchor style;
    private final boolean rotated;
    /**
     * Short.MAX_VALUE means no sub-priority attribute is applied.
     */
    private final short subPriorityAttribute;
    private final double scale;
    private static final Logger logger = Logger.get("prirotor.labeler.LabelFilter2");
}
