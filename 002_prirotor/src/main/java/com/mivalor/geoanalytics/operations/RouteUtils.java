/*
 * Builds JTS line geometry from a posList of space-separated numbers and defines the units in
 * which route costs can be expressed. It also assembles a chain of raster and vector processing
 * stages from configuration nodes. Each appendNode call creates the stage matching the node name
 * and passes it the shared filterContext map, whose "_prev_" entry holds the stage created just
 * before; the new stage then becomes the current filter. Tile processors are collected separately
 * and bound to whichever filter is current when they are added, so they must come after the stage
 * they read from.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;

import prirotor.misc.ConfigNode;
import prirotor.server.impl.BaseReader;
import prirotor.server.impl.GeometryFactoryHolder;
import prirotor.server.impl.KernelFilter;
import prirotor.server.impl.OverlayFilter;
import prirotor.server.impl.ReclassifyFilter;
import prirotor.server.impl.MajorityDownsampler;
import prirotor.server.impl.RasterRenderer;
import prirotor.server.impl.StaticTextSource;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.TileProcessor;
import prirotor.server.impl.VectorizeOperation;
import prirotor.server.impl.GeoViewer;
import prirotor.server.impl.TravelerFilter;

public class RouteUtils {

	private ArrayList<TileProcessor> tileProcessors = new ArrayList<>();
	/**
	 * Shared by every stage built here; each stage receives this same map instance in its
	 * constructor.
	 */
	private Map<String, Object> filterContext = new HashMap<>();

	private BaseReader currentFilter;

	/**
	 * Treats the whole posList as one line, so the result always holds exactly one LineString. A
	 * missing node, or a list with no space, yields an empty line.
	 */
	public static MultiLineString parseMultiLineString(ConfigNode node) throws ConfigException2 {
		Coordinate[] coords = parseCoordinates(node, false);
		LineString[] lines = new LineString[1];
		lines[0] = GeometryFactoryHolder.geometryFactory.createLineString(coords);
		return GeometryFactoryHolder.geometryFactory.createMultiLineString(lines);
	}

	public static Coordinate[] parseCoordinates(ConfigNode node, boolean createLoop) throws ConfigException2 {
		if (node == null) return new Coordinate[0];
		String goodData = node.getValue("posList");
		if (!goodData.contains(" ")) return new Coordinate[0];
		String[] values = goodData.split(" ");
		int coordCount = values.length;
		boolean needsTail = false;
		// Add another point at the end of the list if createLoop is true and the x, y pairs of first and last
		// values are not equal.
		if (createLoop && !(values[0].equals(values[values.length - 2]) && values[1].equals(values[values.length - 1])))
		{
			needsTail = true;
		}
		// A loop needs more than two pairs, so with createLoop a list of four or fewer numbers,
		// such as "1 2 3 4", gives an empty array.
		if (createLoop && values.length <= 4) return new Coordinate[0];
		// Each pair fills one coordinate, plus one spare slot when a closing point is needed: six
		// numbers that do not close give 3 + 1 = 4 coordinates.
		if (needsTail) coordCount = values.length / 2 + 1;
		else coordCount = values.length / 2;
		Coordinate[] coords = new Coordinate[coordCount];
		for (int ix = 0; ix < values.length; ix += 2) {
			// The first number of a pair becomes y and the second becomes x, so "59.9 10.5" yields
			// x 10.5 and y 59.9.
			coords[ix / 2] = new Coordinate(Double.parseDouble(values[ix + 1]),
					Double.parseDouble(values[ix]));
		}
		if (createLoop && !(values[0].equals(values[values.length - 2]) && values[1].equals(values[values.length - 1]))) {
			// The spare last slot reuses the first Coordinate object, which closes the ring.
			if (needsTail)
				coords[coords.length - 1] = coords[0];
		}
		return coords;
	}

	/**
	 * Units a route cost can be reported in. timeBased separates durations from distances, and
	 * factor is the size of one unit in seconds or meters; for example, 2 Miles is 2 × 1609.34 =
	 * 3218.68 meters.
	 */
	public enum CostUnit {
		Seconds(true, 1.0, 0), Minutes(true, 60.0, 0), Hours(true, 3600.0, 2),
		Meters(false, 1.0, 0), Yards(false, 0.9144, 0),
		Kilometers(false, 1000.0, 2),
		Miles(false, 1609.34, 2);
		public boolean timeBased;
		public double factor;
		public int decimalPlaces;
		CostUnit(boolean isTime, double multiplier, int decimals)
				{ timeBased = isTime; factor = multiplier; decimalPlaces = decimals; }
		/**
		 * Both entries are the constant's name, for example {"Hours", "Hours"}.
		 */
		public final String[] getLabels()
				{ return new String[]{ this.toString(), this.toString() }; }
	}

	/**
	 * An unrecognised name creates nothing, and a TileProcessor is not a filter, so in both cases
	 * filter stays null. "_prev_" is then set to null while currentFilter keeps the last real
	 * stage.
	 */
	public void appendNode(ConfigNode filterNode) throws ConfigException2 {
		String name = filterNode.getName();
		BaseReader filter = null;
		if (name.equals("KernelFilter")) {
			filter = new KernelFilter(filterNode, filterContext);
		} else if (name.equals("ResampleFilter")) {
			filter = new MajorityDownsampler(filterNode, filterContext);
		} else if (name.equals("ReclassifyFilter")) {
			filter = new ReclassifyFilter(filterNode, filterContext);
		} else if (name.equals("Source")) {
			filter = new RasterRenderer(filterNode, filterContext);
		} else if (name.equals("Vectorizer")) {
			filter = new VectorizeOperation(filterNode, filterContext);
		} else if (name.equals("ViewFilter")) {
			filter = new GeoViewer(filterNode, filterContext);
		} else if (name.equals("StaticSource")) {
			filter = new StaticTextSource(filterNode, filterContext);
		} else if (name.equals("OverlayFilter")) {
			filter = new OverlayFilter(filterNode, filterContext);
		} else if (name.equals("TravelerFilter")) {
			filter = new TravelerFilter(filterNode, filterContext);
		} else if (name.equals("TileProcessor")) {
			TileProcessor tileProcessor = new TileProcessor(filterNode);
			tileProcessors.add(tileProcessor);
			tileProcessor.tileStore = currentFilter;
		}
		filterContext.put("_prev_", filter);
		if (filter != null)
			currentFilter = filter;
	}

	/**
	 * Splices in a stage built elsewhere. It becomes the "_prev_" entry seen by the next appended
	 * stage and the tile store for tile processors added later.
	 */
	public void setCurrentFilter(BaseReader currentFilter) {
		filterContext.put("_prev_", currentFilter);
		this.currentFilter = currentFilter;
	}

	/**
	 * Uses the same binding as the TileProcessor branch of appendNode, for processors the caller
	 * builds.
	 */
	public void addTileProcessor(TileProcessor tileProcessor) {
		this.tileProcessors.add(tileProcessor);
		tileProcessor.tileStore = currentFilter;
	}

	public ArrayList<TileProcessor> getTileProcessors() {
		return tileProcessors;
	}

	public BaseReader getCurrentFilter()
		{ return currentFilter; }


}
