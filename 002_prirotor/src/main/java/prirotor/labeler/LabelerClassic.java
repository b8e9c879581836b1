package prirotor.labeler;

import prirotor.GeoIterator;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.LabelFilterBase;
import prirotor.server.impl.LabelPlacement;
import prirotor.server.impl.LabelPlacer;
import prirotor.server.impl.NetworkLabeler;
import prirotor.server.impl.PathLabelIterator;
import prirotor.server.impl.PointLabelIterator;

/**
 * This is the "classic" labeler which just tries to put labels in an unintelligent spot
 * based on spacing requirements.
 */
public class LabelerClassic extends Labeler {
	/**
	 * Configuration
	 */
	/** Maximum time spent on a single tile in ms */
	public int maxTileMs = 400;
	/** Labelers can be enabled and disabled */
	public boolean enabled = true;

	/**
	 * Unused by the shown methods.
	 */
	private int counter = 0;

	@Override
	public final void configure(ConfigNode cfg) {
		super.configure(cfg);
		// Keeps the current value when the key is absent.
		maxTileMs = cfg.getValue("maxTileMs", maxTileMs);
	}

	/**
	 * Lazily created helpers
	 */
	private NetworkLabeler labelCache;
	private LabelPlacer textCache;

	/**
	 * The helper is created on first use and then reused for every later job of this labeler; no
	 * locking, so concurrent first calls may each create one.
	 */
	public final NetworkLabeler getLabelCache() {
		if (this.labelCache == null)
			this.labelCache = new NetworkLabeler();
		return this.labelCache;
	}

	public final LabelPlacer getTextCache() {
		if (this.textCache == null)
			this.textCache = new LabelPlacer();
		return this.textCache;
	}

	@Override
	public final LabelFilterBase createJob(GeoIterator objs,
			TextAccessor accessor, LabelPlacement placement, short outsideTest,
			CoordinateTransformer coordTransformer, boolean drawPaths,
			short pathOffset, double coordsScale) throws Exception {
		// Spacing above 100 is passed as a boolean flag to both iterator kinds; pathOffset and
		// coordsScale are not used here.
		if (drawPaths)
			return new PathLabelIterator(objs, this, accessor, outsideTest,
					placement.spacing > 100, coordTransformer);
		return new PointLabelIterator(objs, this, accessor, placement,
				outsideTest, placement.spacing > 100, coordTransformer);
	}
}
