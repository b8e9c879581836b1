package prirotor.server.impl;

import prirotor.Filter;
import prirotor.GeoIterator;

/**
 * Base class for filters that label the objects of their source.
 */
public abstract class LabelFilterBase extends Filter
{
    /**
     * Advances to the next label without moving the source.
     */
    public abstract boolean hasMoreLabels();
    /**
     * Valid only after hasMoreLabels or next has returned true.
     */
    public abstract LabelData currentLabel();
    
    /**
     * Creates the Filter
     * @param indata    	   the reference
     */
    protected LabelFilterBase(GeoIterator indata)
    {
	super(indata);
    }
} // LabelFilterBase
