/*
 * Fills the diagnostics link tables with one row per tile cacher, map producer or WMS layer, and
 * each row links to that item's diagnostics index page. The three names passed to the superclass
 * name the containers, and populateTable matches on the same names to decide which source to list.
 */
package prirotor.server.impl;

import com.vaadin.ui.Table;

import java.util.Collections;

import prirotor.server.mapmodule.MapModule2;

/**
 * A vaadin window which allows linking to the diagnostics pages.
 */
public final class DiagnosticPagesWindow extends DiagnosticsPagesPanel
{
	private final MapProducers     mapProducers;
	private final TileCacheManager tileCachers;
	private final WmsProducers     wmsLayers;
	
	public DiagnosticPagesWindow(final MapModule2 module, final MapProducers mapProducers, 
			final TileCacheManager tileCachers, final WmsProducers wmsLayers)
	{
		// These strings must equal the names tested in populateTable, or that container gets no
		// rows.
		super(module, "TileCachers", "MapProducers", "WMS");
		this.mapProducers = mapProducers;
		this.tileCachers = tileCachers;
		this.wmsLayers = wmsLayers;
		// Runs only after the three fields are set, so anything it triggers sees the sources
		// rather than nulls.
		onInit();
	}

	/**
	 * A null source or an unknown container name adds nothing. For example, a cacher named "osm"
	 * gets the link "../../map2/tiling/cacher/diagnostics_pages/html/osm/index.html".
	 */
	@Override
	public void populateTable(final String containerName, final Table linksTable)
	{
		// Add a row for each: tile cachers
		if(tileCachers != null && "TileCachers".equals(containerName))
			for(final TileCacherInfo cacher: tileCachers.cachers.values())
				addRow(linksTable, cacher.name, "../../map2/tiling/cacher/diagnostics_pages/html/"+cacher.name+"/index.html");

		// Add a row for each: maps
		if(mapProducers != null && "MapProducers".equals(containerName))
			for(final MapProducerInfo map: mapProducers.producersByName.values())
				addRow(linksTable, map.name, "../../map2/mapproducer/diagnostics_pages/html/"+map.name+"/index.html");

		// Add a row for each: WMS layers
		if(wmsLayers != null && "WMS".equals(containerName))
			for(final WmsProducer layer: Collections.unmodifiableCollection(wmsLayers.producersByName.values()))
				addRow(linksTable, layer.name, "../../map2/wms/diagnostics_pages/html/"+layer.name+"/index.html");
	}
}
