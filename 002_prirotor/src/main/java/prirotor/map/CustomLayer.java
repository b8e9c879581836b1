package prirotor.map;

import java.awt.Graphics;

import prirotor.map.geoobjects.CustomGeoObject;
import prirotor.map.geoobjects.CustomLine;
import prirotor.map.geoobjects.CustomPolygon;
import prirotor.map.geoobjects.CustomSymbol;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;
import prirotor.server.impl.ConfigException2;

/**
 * Layer keeping an ordered stack of custom geo objects. Index 0 is drawn first (bottom); the last
 * index is drawn on top and picked first.
 */
public class CustomLayer extends Layer {

    /**
     * Constant indicating that an CustomGeoObject is moved to top of the stack.
     * Used as the second parameter of {@link #changeDrawOrder} .
     */
    public static final int TOP = 0;
    /**
     * Constant indicating that an CustomGeoObject is moved to bottom of the
     * stack. Used as the second parameter of {@link #changeDrawOrder} .
     */
    public static final int BOTTOM = 1;
    /**
     * Constant indicating that an CustomGeoObject is to be moved up on the
     * stack. Used as the second parameter of {@link #changeDrawOrder} .
     */
    public static final int RAISE = 2;
    /**
     * Constant indicating that an CustomGeoObject is to be moved down on the
     * stack. Used as the second parameter of {@link #changeDrawOrder} .
     */
    public static final int LOWER = 3;
    /**
     * Backing array; only the first count entries are valid, and it grows when full.
     */
    private CustomGeoObject[] objects = new CustomGeoObject[20];
    /**
     * The number of custom geographic objects in this layer.
     */
    private int count;

    private boolean background = false;

    public CustomLayer() {
    }

    CustomLayer(ConfigNode node, MapResources mapRes) throws Exception {
        super(node);
        readBackground(node);
        ConfigNode[] geoObjNodes = node.getSubNodes();
        for (int i = 0; i < geoObjNodes.length; i++) {
            ConfigNode optionsNode = geoObjNodes[i];
            String typeName = optionsNode.getName();
            // Subnodes with other names are ignored silently.
            if (typeName.equals("CustomSymbol")) {
                add(new CustomSymbol(geoObjNodes[i], mapRes));
            } else if (typeName.equals("CustomLine")) {
                add(new CustomLine(geoObjNodes[i], mapRes));
            } else if (typeName.equals("CustomPolygon")) {
                add(new CustomPolygon(geoObjNodes[i], mapRes));
            }
        }
    }

    private void readBackground(ConfigNode node) throws ConfigException2 {
        this.background = node.getValue("background", background);
    }

    @Override
    public String getProperty(String name) {
        if (("background").equals(name)) {
            return "" + background;
        } else {
            return super.getProperty(name);
        }
    }

    @Override
    public void setProperties(ConfigNode node) throws ConfigException2 {
        readBackground(node);
        super.setProperties(node);
    }

    /**
     * Removes an CustomGeoObject from this layer.
     *
     * @param ao the object to be removed
     */
    public final void remove(CustomGeoObject ao) {
        for (int i = 0; i < count; i++) {
            if (objects[i] == ao) {
                removeAt(i);
                break;
            }
        }
    }

    /**
     * Changes the stacking order of the custom geographic object.
     *
     * @param ao        the object to move
     * @param direction one of TOP, BOTTOM, RAISE or LOWER
     */
    public void changeDrawOrder(CustomGeoObject ao,
                                int direction) {
        for (int i = 0; i < count; i++) {
            if (objects[i] == ao) {
                // Unknown direction values do nothing. An object not in the layer is ignored.
                switch (direction) {
                    case TOP:
                        removeAt(i);
                        add(ao);
                        break;
                    case BOTTOM:
                        removeAt(i);
                        insert(0, ao);
                        break;
                    case RAISE:
                        if (i == count - 1) {
                            // Already is at top.
                        } else {
                            objects[i] = objects[i + 1];
                            objects[i + 1] = ao;
                        }
                        break;
                    case LOWER:
                        if (i == 0) {
                            // Already is at bottom.
                        } else {
                            objects[i] = objects[i - 1];
                            objects[i - 1] = ao;
                        }
                        break;
                }
                return;
            }
        }
    }

    /**
     * Returns all currently selected objects.
     */
    public final CustomGeoObject[] getSelection() {
        int numSelected = 0;
        for (int i = 0; i < count; i++) {
            if (objects[i].isSelected()) {
                numSelected++;
            }
        }
        CustomGeoObject[] results = new CustomGeoObject[numSelected];
        for (int i = 0; i < count; i++) {
            if (objects[i].isSelected()) {
                // Results are filled from the end, so they come out in reverse stack order,
                // topmost first.
                results[--numSelected] = objects[i];
            }
        }
        return results;
    }

    /**
     * Clears all custom geographic objects.
     */
    public final void clear() {
        // With count 0 it allocates an empty array; otherwise it only sets count to 0, leaving
        // stale references in the array.
        resize(0, false);
    }

    /**
     * Returns an array of all custom geographic object of this layer.
     */
    public final CustomGeoObject[] getCustomGeoObjects() {
        CustomGeoObject[] results = new CustomGeoObject[count];
        System.arraycopy(objects, 0, results, 0, count);
        return results;
    }

    @Override
    public void prepare(boolean quick, boolean delayed, MapComponent mapComp) throws Exception {
        super.prepare(quick, delayed, mapComp);
    }

    @Override
    public void draw(Graphics g) {
        if (!isActive()) {
            return;
        }
        double[] bounds = getGeoBounds();
        double[] b1 = new double[2], b2 = new double[2];
        for (int i = 0; i < count; i++) {
            objects[i].bounds(b1, b2);
            if (b2[0] > bounds[0]
                    && b1[0] < bounds[2]
                    && b2[1] > bounds[1]
                    && b1[1] < bounds[3]) {
                objects[i].draw(g, getTransformer());
            }
        }
    }

    /**
     * Returns the geographic boundary of the current view and a bit extra on
     * each side in order to avoid popping objects.
     */
    protected double[] getGeoBounds() {
        double[] bounds = new double[4];
        getTransformer().getBounds(bounds);
        // Widens the view by 20% of its size on each side. Example: a 1000 unit wide view spans
        // from -200 to 1200 relative to its left edge.
        double dx = 0.20 * (bounds[2] - bounds[0]);
        double dy = 0.20 * (bounds[3] - bounds[1]);
        bounds[0] -= dx;
        bounds[1] -= dy;
        bounds[2] += dx;
        bounds[3] += dy;
        return bounds;
    }

    /**
     * Adds a geo object to this layer.
     */
    public final void add(CustomGeoObject gObj) {
        int c = count;
        if (count == objects.length) {
            // Growth example: 20 full slots grow to 20*3/2+4 = 34. The add then sets count itself.
            resize((count * 3) / 2 + 4, false);
        }
        objects[c] = gObj;
        this.count = c + 1;
    }

    /**
     * Enlarges or shrinks the array, keeping the existing objects, and sets the count to the new size.
     */
    private final void resize(int newSize, boolean preserve) {
        // Reallocates only when growing or when empty. A shrink just lowers count, keeping the old
        // array.
        if (count == 0 || newSize > objects.length) {
            CustomGeoObject[] newObjects = new CustomGeoObject[newSize];
            if (count > 0) {
                System.arraycopy(objects, 0, newObjects, 0, newSize > count ? count : newSize);
            }
            objects = newObjects;
        }
        // count becomes newSize, so callers that grow for capacity must restore count afterwards,
        // as add does.
        count = newSize;
    }

    public final void removeAt(int i) {
        // Shifts later entries down one slot. The old last slot keeps its reference. The index is
        // not range-checked.
        for (int k = i; k < count - 1; k++) {
            objects[k] = objects[k + 1];
        }
        --count;
    }

    /**
     * Inserts an element at the specified position.
     */
    public final void insert(int i, CustomGeoObject go) {
        // Always allocates a fresh array with headroom, even when there is spare room. Example:
        // count 20 gives a length of 21*3/2+4 = 35.
        CustomGeoObject[] newObjects = new CustomGeoObject[((count + 1) * 3) / 2 + 4];
        if (count > 0) {
            System.arraycopy(objects, 0, newObjects, 0, i);
            newObjects[i] = go;
            System.arraycopy(objects, i, newObjects, i + 1, count - i);
        } else {
            newObjects[0] = go;
        }
        objects = newObjects;
        count++;
    }

    @Override
    public void pick(int x, int y, int x2, int y2, int maxPicks, ObjectArray array) {
        if (!isAlwaysPickable() && (!isActive() || !isPickable())) {
            return;
        }

        CoordinateTransformer transformer = getTransformer();

        // Without a transformer no picking can be done.
        if (transformer == null) {
            return;
        }

        int[] start = {x, y};
        int[] end = {x2, y2};

        int picks = 0;

        // Walks from the top of the stack so the visually uppermost objects are reported first,
        // stopping after maxPicks hits.
        for (int i = count - 1; i >= 0; i--) {
            if (objects[i].pick(start, end, getTransformer())) {
                array.add(objects[i]);
                if (++picks >= maxPicks) {
                    return;
                }
            }
        }
    }

    @Override
    public final boolean isBackground() {
        return background;
    }

    public final void setBackground(boolean b) {
        background = b;
    }

}
