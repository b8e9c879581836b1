/*
 * Abstract base for labelers: each subclass turns a stream of geo objects, a text accessor and
 * placement settings into a label filter through createJob, after optional configuration.
 */
package prirotor.labeler;

import prirotor.GeoIterator;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.LabelFilterBase;
import prirotor.server.impl.LabelPlacement;

/**
 * A generic interface for a labeler.
 */
public abstract class Labeler {
	/**
	 * Builds a label filter.
	 */
	public abstract LabelFilterBase createJob(GeoIterator objs,
			TextAccessor accessor, LabelPlacement placement, short outsideTest,
			CoordinateTransformer coordTransformer, boolean drawPaths,
			short pathOffset, double coordsScale) throws Exception;

	/**
	 * Does nothing here; subclasses override it and call it first before reading their own
	 * settings.
	 */
	public void configure(ConfigNode cfg)
	{

	}
}
