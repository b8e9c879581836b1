package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.map.GeoMap;
import prirotor.map.Layer;

/**
 * Snapshot of a GeoMap's center, scale range, length unit, width and layer names, taken once at
 * construction, so later changes to the map are not seen. Values stay in map units; MapInfoServlet
 * multiplies the center by the producer's coordinate factor before reporting it.
 */
public final class MapInfo {
	final double geoCenterX;

	final double geoCenterY;

	final int minScale;

	private final int scale;

	final int maxScale;

	@NonNull
	final String lengthUnitCode;

	private final double geoWidth;

	@NonNull
	final ImmutableList<String> layerNames;

	public MapInfo(@NonNull final GeoMap map) {
		geoCenterX = map.getGeoCenterX();
		geoCenterY = map.getGeoCenterY();
		lengthUnitCode = map.getLengthUnitCode();
		minScale = map.getMinScale();
		scale = map.getScale();
		maxScale = map.getMaxScale();
		geoWidth = map.getGeoWidth();

		// Duplicate layer names collapse to one and the result is sorted, e.g. roads, water, roads
		// gives [roads, water].
		final var layers = collectLayerNames(map);
		final var layerArray = new String[layers.size()];
		layers.toArray(layerArray);
		Arrays.sort(layerArray);
		layerNames = ImmutableList.<String> copyOf(layerArray);
	}

	@NonNull
	private static Set<String> collectLayerNames(@NonNull final GeoMap map) {
		final Set<String> layerNames = new HashSet<>();

		for (int layerCount = 0; layerCount < map.getLayerCount(); layerCount++) {
			final Layer layer = map.getLayer(layerCount);

			if (!layerNames.contains(layer.getName())) {
				layerNames.add(layer.getName());
			}
		}

		return layerNames;
	}

	@NonNull
	public final Map<String, Object> toMap() {
		final Map<String, Object> objectMap = new HashMap<>();
		objectMap.put("geoCenterX", geoCenterX);
		objectMap.put("geoCenterY", geoCenterY);
		objectMap.put("geoWidth", geoWidth);
		objectMap.put("scale", scale);
		return objectMap;
	}
}
