package prirotor.labeler;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.webmap.internal.AbstractTileItem;
import prirotor.webmap.internal.Cursor2;
import prirotor.webmap.internal.LabelAnchor;
import prirotor.webmap.internal.LabelCursor;
import prirotor.webmap.internal.LabelSolver;
import prirotor.webmap.internal.NetworkLabeler;
import prirotor.webmap.internal.PathLabeler;

/**
 * The LabelerClassic is used to generate some very classic traditional cartographic
 * labels.
 */
public class LabelerClassic extends Labeler {

	/**
	 * The amount of time allowed per tile in order to place all labels for this tile.
	 */
	public int maxTileMs = 400;

	/**
	 * Holds the on or off state and the shared layout helpers used by created labels.
	 */
	public boolean enabled = true;

	public NetworkLabeler layout;

	public LabelSolver layoutOptions;

	/**
	 * Configures labels according to configuration data given in config
	 * @param config the configuration node holding the settings for this Labeler
	 * @category config
	 */
	@Override
	public final void configure( ConfigNode config ) {
		super.configure( config );
		// A missing key keeps the current value, so the default of 400 ms survives an empty
		// config.
		maxTileMs = config.getValue( "maxTileMs", maxTileMs );
	}

	/**
	 * Creates the item for a label; outer labeling uses a PathLabeler.
	 */
	@Override
	public final AbstractTileItem createLabel( Cursor2 cursor,
			TextAccessor labelAccessor,
			LabelAnchor anchor,
			short theme,
			CoordinateTransformer tc,
			final boolean outerLabeling,
			final short borderWidth,
			double maxDeviation
			) throws RaveException
		{
		if ( outerLabeling ) {
			// Labels marked for outer labeling get a PathLabeler; an iteration limit above 100
			// sets the flag passed on.
			return new PathLabeler( cursor, this, labelAccessor, theme, anchor.iterationLimit > 100, tc );
		}
		else {
			return new LabelCursor( cursor, this, labelAccessor, anchor, theme, anchor.iterationLimit > 100, tc );
		}
	}

}
