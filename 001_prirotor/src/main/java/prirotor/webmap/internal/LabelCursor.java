package prirotor.webmap.internal;

import java.util.Hashtable;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.LabelerClassic;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;

/**
 * A cursor which collects label candidates from the inner cursor, solves their placement and serves the labels that
 * are not merged or hidden.
 */
public final class LabelCursor extends AbstractTileItem
{
//~ Fields -------------------------------------------------------------------------------------------------------------------------------------------

    /** Cursor position */
    private int index = -1;

    /** Array of candidates*/
    private CandidateLabel[] entries;

    /** Label candidate count. */
    private int count;

    /**
     * Maps label positions from dataset coordinates to display pixels before sizing and placement.
     */
    private final CoordinateTransformer transformer;

    /** Text source */
    private final TextAccessor textSource;

    /** Labeling style */
    private final LabelAnchor labelStyle;

    /** Labeling engine settings */
    private final LabelerClassic labeler;

    /** Labeling engine */
    private LabelSolver solver;

    /**
     * Copied into every new candidate label.
     */
    private final short fontSize;

    /** Skip hidden labels; the solver marks a hidden label by setting its visible flag.  */
    private boolean skipHidden;

    /** Only one placement per name if true. */
    private final boolean mergeDuplicates;

//~ Constructors -------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new LabelCursor object.
     *
     * @throws  RaveException
     */
    public LabelCursor(
        Cursor2 inner, LabelerClassic labeler, TextAccessor nameSource, LabelAnchor fontStyle, short fontSize, boolean unique,
        CoordinateTransformer transformer) throws RaveException {
        // The inner cursor must be set before layout reads candidates from it.
        super(inner);
        this.fontSize = fontSize;
        this.labeler = labeler;
        this.textSource = nameSource;
        this.labelStyle = fontStyle;
        this.mergeDuplicates = unique;
        this.transformer = transformer;
        // Starts with room for 100 candidates and grows by doubling in layout.
        entries = new CandidateLabel[100];
        // Layout runs in the constructor, so candidates are ready before the first read.
        layout();
    }

//~ Methods ------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Closes cursor
     * @throws  RaveException
     */
    public final void close()
                      throws RaveException
    {
        super.close();
        // Layout runs again after closing; it returns early with no candidates once innermost() is
        // null.
        layout();
    }

    /**
     * Reads the label candidates of the inner cursor into the labeling engine.
     *
     * @throws  RaveException
     */
    private void layout()
                 throws RaveException
    {
        // The solver is kept in the shared labeler settings, so it lasts across cursors built from
        // the same settings.
        LabelerClassic settings = labeler;
        if (settings.layoutOptions == null)
            settings.layoutOptions = new LabelSolver();
        // Every later step reads and writes this shared solver.
        solver = settings.layoutOptions;

        // Clearing the position and count first means a cursor with no innermost source serves no
        // labels.
        index = -1;
        count = 0;

        if (innermost() == null)
            return;

        final Cursor2 inner = this.inner;

        // Update settings.
        skipHidden = labeler.enabled;
        // Solver state is shared, so this cursor's merge flag must be copied in before any
        // candidate is read.
        solver.mergeDuplicates = mergeDuplicates;
        if (solver.nameIndex != null)
            solver.nameIndex.clear();

        // Half of the tile time budget goes to solving, e.g. maxTileMs 600 gives 300 ms.
        solver.timeLimitMillis = settings.maxTileMs / 2;

        // Read points
        final TypeDescriptor info = inner.getClassInfo();
        final short position = info.position;
        // Positions 1 and 4 take the anchor from setIndices; every other position samples the
        // points.
        final boolean pointAccessRequested = (position != 1 && position != 4);

        final PointArray points = (pointAccessRequested? new PointArray() : null);

        // Old candidates are only cleared when the last layout has already been solved; otherwise
        // new ones are added to the pending set.
        final boolean redrawRequested = solver.needsSolve;
        if (!redrawRequested)
        {
            if (solver.nameIndex != null)
                solver.nameIndex.clear();
            solver.labelCount = 0;
            solver.population = null;
            solver.needsSolve = true;
        }

        // A new builder is created for each feature, because each kept candidate holds on to its
        // builder.
        GeometryBuilder geom = inner.createBuilder();
        // Both buffers are sized by the dataset root count; only the first two entries are used as
        // x and y.
        int[] xy = new int[inner.getDataset().rootCount];
        int[] pixelxy = new int[inner.getDataset().rootCount];
        int[] txy = new int[2];

        count = 0;
        while (inner.fillBuilder(geom))
        {
            String id = textSource.getText(geom);
            float size = 0;
            if (pointAccessRequested)
            {
                geom.setPoints(points);
                // A feature with no points gives no candidate, only a null entry, so it is skipped when
                // reading too.
                if (points.size() == 0)
                {
                    if (count >= entries.length) //make bigger
                    {
                        CandidateLabel[] temp = new CandidateLabel[(2 * count) + 4];
                        System.arraycopy(entries, 0, temp, 0, count);
                        entries = temp;
                    }
                    entries[count++] = null;
                    continue;
                }
                if (position != 5 && position != 2)
                { // Estimate size and center from a sample of the points
                    // Takes at least 3 samples, or about one point in five. With 21 points: max(3,
                    // 4) = 4 samples, step 5, so indices 0, 5, 10 and 15.
                    int samples = Math.max(3, (points.size() - 1) / 5);
                    // The division is done in integers before it is widened to float, so the step
                    // is truncated.
                    float step = points.size() / samples;
                    int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
                    for (int i = 0; i < samples; i++)
                    {
                        int n = (int)(i * step);
                        int x = points.getX(n), y = points.getY(n);
                        if (x < x0)
                            x0 = x;
                        if (x > x1)
                            x1 = x;
                        if (y < y0)
                            y0 = y;
                        if (y > y1)
                            y1 = y;
                    }
                    // The size is the shorter side of the sampled bounding box, and it is used
                    // later as a merge weight.
                    size = Math.min(x1 - x0, y1 - y0);
                    xy[0] = (x0 + x1) / 2;
                    xy[1] = (y0 + y1) / 2;
                }
                else
                { // Use the middle point and the larger axis extent between the end points
                    // Uses the middle point by index, not the geometric midpoint of the line.
                    xy[0] = points.getX(points.size() / 2);
                    xy[1] = points.getY(points.size() / 2);
                    size = Math.max(
                        Math.abs(points.getX(0) - points.getX(points.size() - 1)), Math.abs(points.getY(0) - points.getY(points.size() - 1)));
                }
            }
            else
                geom.setIndices(xy);

            transformer.dataset2display(xy, pixelxy);

            textSource.textSize(id, geom, txy);
            // Shifts the anchor up by the text height so that y is the top edge; solve later adds
            // the height back.
            final int x = pixelxy[0], y = pixelxy[1] - txy[1];
            final short width = (short)txy[0], height = (short)txy[1];
            CandidateLabel n2;
            add:
            {
                if (solver.mergeDuplicates)
                {
                    if (solver.nameIndex == null)
                        solver.nameIndex = new Hashtable<>();
                    if (solver.nameIndex.containsKey(id))
                    { // merge into the label already present for this name
                        CandidateLabel cluster = (CandidateLabel)solver.nameIndex.get(id);
                        if (labelStyle.averaging)
                        { // insert weighted average
                            // The candidate's angle field holds the total size merged so far. For
                            // example, existing 30 and new 10 give weight 0.75.
                            float total = cluster.angle + size;
                            float weight = (total > 0) ? cluster.angle / total : 0.5f;
                            cluster.xPos = (int)(cluster.xPos * weight + x * (1 - weight));
                            cluster.yPos = (int)(cluster.yPos * weight + y * (1 - weight));
                            cluster.angle += size;
                        }
                        else if (size > cluster.angle)
                        { // keep the position of the largest feature
                            cluster.xPos = x;
                            cluster.yPos = y;
                            cluster.angle = size;
                        }
                        n2 = null;
                        break add;
                    }
                }
                // The labels array grows to 2n+4 so that growth stays amortized and an empty array
                // can still grow.
                if (solver.labelCount >= solver.labels.length) //make bigger
                {
                    CandidateLabel[] temp = new CandidateLabel[(2 * solver.labelCount) + 4];
                    System.arraycopy(solver.labels, 0, temp, 0, solver.labelCount);
                    solver.labels = temp;
                }
                solver.labels[solver.labelCount++] = new CandidateLabel(x, y, width, height, id, fontSize, size, labelStyle);
                if (solver.mergeDuplicates)
                    solver.nameIndex.put(id, solver.labels[solver.labelCount - 1]);
                n2 = solver.labels[solver.labelCount - 1];
            }
            if (count >= entries.length) //make bigger
            {
                CandidateLabel[] temp = new CandidateLabel[(2 * count) + 4];
                System.arraycopy(entries, 0, temp, 0, count);
                entries = temp;
            }
            // merged entries stay null and are skipped when reading
            if (n2 != null)
                n2.style = geom;
            // A merged feature still takes an entry, stored as null, so entries stay aligned one
            // to one with inner geometries.
            entries[count++] = n2;
            geom = inner.createBuilder();
        }
        // Rewinds the inner cursor so reads start again from the first feature, in the same order
        // as entries.
        inner.reset();
    }

    /**
     * Fills the geometry of the next visible label.
     *
     * @throws  RaveException
     */
    public final boolean fillBuilder(GeometryBuilder geometry)
                              throws RaveException
    {
        // The first read triggers the solve; later reads only copy the final positions again.
        solver.solve();
        // Each skipped entry also uses up one inner geometry so the two streams stay in step.
        for (index++; (index < count) && ((entries[index] == null) || (skipHidden && entries[index].visible)); index++)
            inner.fillBuilder(geometry); // skip the matching inner geometry
        return (index < count) && inner.fillBuilder(geometry);
    }

    /** 
     * Advances to the next visible label.
     */
    public final boolean isReady()
    {
        solver.solve();
        // Only advances the index and does not read the inner cursor, so it must not be mixed with
        // fillBuilder on one pass.
        for (index++; (index < count) && ((entries[index] == null) || (skipHidden && entries[index].visible)); index++);
        return (index < count);
    }

    /** 
     * Rewinds this cursor.
     */
    public final void reset()
    {
        super.reset();
        // The solution is kept; only the read position goes back to the start.
        index = -1;
    }

    /** 
     * Returns the label candidate at the current position of this cursor.
     */
    public final TileInfo getInfo()
    {
        // Valid only after a successful advance; it holds no null entry because null entries are
        // skipped.
        return entries[index];
    }
}
