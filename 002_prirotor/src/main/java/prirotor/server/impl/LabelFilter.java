package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.QuickLabeler;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;

/**
 * Filter that labels the objects of its source using a QuickLabeler.
 */
public final class LabelFilter extends LabelFilterBase
{
    /**
     * Index into labels, which holds one entry per source object in source order, null where
     * nothing was placed.
     */
    private int index = -1;
    private final short priorityBase;
    private ObjectArray labels = new ObjectArray();
    private QuickLabeler labeler;
    private boolean labelsPrepared;
    private final CoordinateTransformer transform;
    private final TextAccessor textAccessor;
    private final LabelPlacement labelStyle;
    private final boolean rotated;
    private final short subPriorityAttribute;
    private final double subPriorityScale;
    
    private static final Logger LOGGER =
        Logger.get("prirotor.labeler.LabelFilter2");

    /**
     * Creates the Filter
     * @param indata    	   the reference
     */
    public LabelFilter(
        GeoIterator indata,
        QuickLabeler quickLabeler,
        TextAccessor textAccessor,
        LabelPlacement labelStyle,
        short priority,
        CoordinateTransformer transform,
        boolean rotation,
        short subPriorityAttribute,
        double subPriorityScale
        ) throws RaveException
    {
	super(indata);
        this.priorityBase = priority;
        labeler = quickLabeler;
        this.textAccessor = textAccessor;
        this.labelStyle = labelStyle;
        this.transform = transform;
        this.rotated = rotation;
        this.subPriorityAttribute = subPriorityAttribute;
        this.subPriorityScale = subPriorityScale;
        
        initLabels();
    }
    /**
     * Resets the Filter from the beginning.
     */
    @Override
    public final void reinitialize() throws RaveException
    {
	super.reinitialize();

        initLabels();
    }

    /**
     * Places the labels of all source objects.
     */
    private void initLabels() throws RaveException
    {
        index = -1;
    	// With no root source, labels stay as they were and only the index is reset.
    	if (getRootSource() == null)
    	    return;
        
        labels = new ObjectArray();
        // Setup labeler
        int[] region = new int[4];
        transform.getDisplayRect(region);
        labeler.setBounds(
            region[0], region[1], region[2], region[3]);
        
        if (rotated)
            placeRotatedLabels();
        else
            placeLabels();
    } // initLabels

    private void placeLabels() throws RaveException
    {
    	GeoIterator indata = getSource();
	labelsPrepared = true;
	short type = indata.getClassObject().getBaseType();
	// Base types 1 and 4 are read as points; all others get an anchor computed from their line
	// geometry.
	boolean nonPoint = (type != 1) &&
	    (type != 4);
	PointArray temp = nonPoint ? new PointArray() : null;
	labeler.invalidate();
	GeoObject geoObject = indata.createGeoObject();
	int[] point = new int[indata.getDataset().getDimension()];
	int[] displayPosition = new int[indata.getDataset().getDimension()];
	short subPriorityAttributeType = -1;
    	while (indata.next(geoObject)) {
    		String text = textAccessor.getText(geoObject);
    		if (text.length() == 0) {
    			// A null entry keeps labels aligned with source positions, so next() can step the
    			// source once per entry.
    			labels.add(null);
    			continue;
    		}

    		// Either find a suitable position for label
    		// or use the concrete position in the current geoObject
    		int priority = 0;
    		if (nonPoint) {
    			priority = computeAnchor(geoObject, type, temp, point);
    		} else {
    			geoObject.pointGeometry(point);
    		}
    		// Get subPriority
    		if (subPriorityAttribute != Short.MAX_VALUE) {
    			// Get type of subpriority object
    			if (subPriorityAttributeType == -1) {
    				subPriorityAttributeType = geoObject.getClassObject()
    						.getAttributeClass(subPriorityAttribute)
    						.getPrimitiveType();
    			}
    			double subPriority = subPriority(geoObject, subPriorityAttributeType);
    			// The scaled sub-priority is added to the anchor's size estimate; the int cast
    			// truncates it.
    			priority = (int)(priority + subPriority*subPriorityScale);
    		}

    		transform.dataset2display(point, displayPosition);
    		QuickPlacedLabel label = labeler.addTextLabel(displayPosition[0], displayPosition[1],
    				textAccessor, text, priorityBase, priority, labelStyle, geoObject);
    		labels.add(label);
    		// A fresh object is needed because the label keeps a reference to the current one; the
    		// empty-text path reuses it.
    		geoObject = indata.createGeoObject();
    	}
    	// The source is rewound so next() can walk it again in step with labels.
    	indata.reset();
    }
    
    private double subPriority(GeoObject geoObject, short type) throws RaveException {
    	switch(type){
    	case 4: return geoObject.getByte(subPriorityAttribute);
    	case 2: return geoObject.getShort(subPriorityAttribute);
    	case 0: return geoObject.getInt(subPriorityAttribute);
    	case 9: return geoObject.getFloat(subPriorityAttribute);
    	case 10: return geoObject.getDouble(subPriorityAttribute);
    	default: throw new RaveException("Unsupported subPriorityAttribute type!");
    	}
    }
    
    private void placeRotatedLabels() throws RaveException
    {
	GeoIterator indata = getSource();
	labelsPrepared = true;
	labeler.invalidate();
	GeoObject geoObject = indata.createGeoObject();
	// Reused as both input and output of dataset2display; this relies on the transform accepting
	// the same array.
	int[] point = new int[2];
	int[] textSize = new int[2];
	PointArray temp = new PointArray();
	
	while(indata.next(geoObject)) {
	    String text = textAccessor.getText(geoObject);
	    if (text.length() == 0) {
		labels.add(null);
		continue;
	    }
	    
	    geoObject.lineGeometry(temp);
	    if (temp.size() < 2) {
		LOGGER.error(
		    "Rotated labels must have more than one point, skipped " +
		    text);
		labels.add(null);
		continue;
	    }
	    
	    PointArray points = new PointArray(2, temp.size());
	    for (int i=0; i<temp.size(); i++) {
		transform.dataset2display(temp.get(i, point), point);
		points.setX(i, point[0]);
		points.setY(i, point[1]);
	    }
	    
	    // A two-point line whose ends coincide in display space has no direction, so it gets no
	    // label.
	    if (points.size() == 2 &&
		(points.getX(0) == points.getX(points.size()-1)) &&
		(points.getY(0) == points.getY(points.size()-1))) {
		labels.add(null);
		continue;
	    }
	    
	    textAccessor.textSize(text, geoObject, textSize);

	    LineLabel label = labeler.addLineLabel(
		points, (short)textSize[0], (short)textSize[1],
		text, priorityBase, labelStyle, geoObject);

	    labels.add(label);
	    geoObject = indata.createGeoObject();
	}
	indata.reset();
    }
    
    /**
     * Computes the label anchor of a line or area object into labelPosition
     * and returns a size estimate of the object.
     */
    private int computeAnchor(
        GeoObject ref, short type, PointArray temp, int[] labelPosition)
    {
	ref.lineGeometry(temp);
	if (temp.size() == 0) {
	    return 0;
	}
	
	int sortKey;
	// For these types the label sits at the middle vertex, and the size is the larger extent
	// between first and last point.
	if (type == 5 || type == 2 ||
	    type == 8) {
	    // Take middle point of object as label
	    labelPosition[0] = temp.getX(temp.size()/2);
	    labelPosition[1] = temp.getY(temp.size()/2);
	    sortKey = Math.max(
		Math.abs(temp.getX(0)-temp.getX(temp.size()-1)),
		Math.abs(temp.getY(0)-temp.getY(temp.size()-1)));
	} else {
	    int numLabels = temp.size();
	    // numLabels equals size, so step is always 1 and every vertex is visited.
	    float step = temp.size()/numLabels;
	    
	    int xMin = Integer.MAX_VALUE;
	    int xMax = Integer.MIN_VALUE;
	    int yMin = Integer.MAX_VALUE;
	    int yMax = Integer.MIN_VALUE;
	    
	    // Look for the bounding rectangle surrounding the shape
	    for (int i=0; i<numLabels; i++)
	    {
		int pointIndex = (int)(0.01f + i*step);
		int x1 = temp.getX(pointIndex);
		int y1 = temp.getY(pointIndex);

		if (x1 < xMin) {
		    xMin = x1;
		}
		if (x1 > xMax) {
		    xMax = x1;
		}
		if (y1 < yMin) {
		    yMin = y1;
		}
		if (y1 > yMax) {
		    yMax = y1;
		}
	    } // for
	    
	    // Remember the center of the full bounding rectangle
	    int xCenter = (xMin+xMax)/2;
	    int yCenter = (yMin+yMax)/2;
	    
	    if (labeler.viewOptimization)
	    {	// Only place the label in the intersection between view and bbox
		int[] view = new int[4];
	        transform.getDisplayRect(view);
		// view is filled by getDisplayRect and then by getBounds, so only the values from
		// getBounds are used.
		transform.getBounds(view);

		xMin=Math.max(xMin,view[0]);
		yMin=Math.max(yMin,view[1]);
		xMax=Math.min(xMax,view[2]);
		yMax=Math.min(yMax,view[3]);
	    }
	    
	    // Form size estimate as the shortest side of the bounding box
	    sortKey = Math.min(xMax-xMin, yMax-yMin);
	    
	    // Center of the (possibly clipped) bounding box
	    int areaPosX = (xMax+xMin)/2;
	    int areaPosY = (yMax+yMin)/2;
	    
	    // Take the mean value of the clipped and the full bbox center
	    labelPosition[0] = (areaPosX+xCenter)/2;
	    labelPosition[1] = (areaPosY+yCenter)/2;
	}
	return sortKey;
    } // computeAnchor()


    /**
     * Advances the source to the object of the next label to output.
     * @return   true when a new object is available, otherwise false
     */
    @Override
    public final boolean next(GeoObject ref) throws RaveException
    {
        // update refreshes the visible flags before they are read.
        labeler.update();
        // Skip empty labels and labels flagged visible
        for (index++; index < labels.size(); index++) {
            LabelCandidate geoObj = (LabelCandidate)labels.get(index);
            // Before labels are prepared, every non-null label is returned; afterwards, labels
            // already visible are skipped.
            if ((geoObj != null) && (!labelsPrepared || !geoObj.visible))
                break;
            else
                getSource().next(ref);
        }

        // This final step moves the source onto the object for the chosen label.
        if ((index >= labels.size()) || (!getSource().next(ref)))
            return false;
        else
            return true;
    } // next()


    /**
     * Advances to the next label to output without moving the source.
     * @return   true if a new label is available, otherwise false
     */
    @Override
    public final boolean hasMoreLabels()
    {
        labeler.update();
        
        // Skip empty labels and labels flagged visible
        for (index++; index < labels.size(); index++) {
            LabelCandidate geoObj = (LabelCandidate)labels.get(index);
            if ((geoObj != null) && (!labelsPrepared || !geoObj.visible)) {
                break;
            }
        }

        if (index >= labels.size())
            return false;
        else
            return true;
    } // hasMoreLabels()

    /**
     * Resets the Filter.
     */
    @Override
    public final void reset()
    {
        super.reset();
    	// Only the index is rewound; labels are kept, so the same labels are returned again
    	// without being placed again.
    	index = -1;
    }


    /**
     * Returns the current label.
     */
    @Override
    public final LabelData currentLabel()
    {
        // Throws if index is out of range, e.g. before the first advance; it may return null only
        // if the index was not moved by the advance methods.
        return (LabelCandidate)labels.get(index);
    } // currentLabel()
} // LabelFilter
