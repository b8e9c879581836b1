/*
 * Builds the set of Vaadin windows for the map module and hands each window the producer, cacher
 * and WMS sources given at construction. Any of those sources may be null, and the windows receive
 * them as they are.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.mapmodule.MapModule2;

public final class MapModuleWindows implements WindowFactory2
{
	@NonNull
	private final MapModule2                   module;
	@Nullable
	private final TileProducerRegistry          tileProducers;
	@Nullable
	public final TileCacheManager               tileCachers;
	@Nullable
	private final MapProducers                  mapProducers;
	@Nullable
	private final WmsProducers                  wmsLayers;
	/**
	 * Stays null until createVaadinWindows runs, and each call replaces it with a new window.
	 */
	@Nullable
	public WorkersListWindow progressWindow;
	
	public MapModuleWindows(@NonNull final MapModule2 module,
			@Nullable final TileProducerRegistry   tileProducers,
			@Nullable final TileCacheManager       tileCachers,
			@Nullable final MapProducers           mapProducers,
			@Nullable final WmsProducers           wmsLayers
			)
	{
		this.module = module;
		this.tileProducers = tileProducers;
		this.tileCachers = tileCachers;
		this.mapProducers = mapProducers;
		this.wmsLayers = wmsLayers;
	}

	@Override
	@NonNull
	public Collection<Window> createVaadinWindows()
	{
		// One controller window is both listed on its own and passed to the workers list window,
		// so the two share it.
		final WorkerControllerWindow controllerWindow = new WorkerControllerWindow();
		progressWindow = new WorkersListWindow(tileCachers, controllerWindow);
		// The cast makes Arrays.asList infer Window as the element type. The returned list has a
		// fixed size.
		return Arrays.asList(
				(Window)new ModuleStatusWindow4(module, tileProducers, tileCachers, mapProducers, wmsLayers),
				new AliasConfigWindow(module, mapProducers, tileCachers, wmsLayers),
				controllerWindow,
				progressWindow,
				new DiagnosticPagesWindow(module, mapProducers, tileCachers, wmsLayers)
				);
	}
}
