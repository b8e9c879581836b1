/*
 * Builds a read-only status page for the WebMap5 module. The page has a title, an information list
 * showing WebMap5Module.getDefaults(), and then one tree each for WebMap services with their
 * resource folders, geometry services with connection and driver, vector tile services with their
 * datasets, and map configurations with their document path. Each buildContent call clears and
 * rebuilds the page. A section with no entries is left out together with its heading.
 */
package prirotor.server.impl;

import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.webmap5module.WebMap5Module;

/**
 * Content panel showing the current status of the WebMap5Module.
 *
 */
public final class ModuleStatusWindow extends ContentPanel {

	public ModuleStatusWindow(WebMap5Module module) {
		super(module, "module_status", "WebMap5 Module Status");
	}

	@Override
	public final void buildContent(@NonNull AbstractServerModule module, @NonNull VerticalLayout panel) {
		// The cast relies on the panel having been created for a WebMap5Module, as the constructor
		// requires.
		buildContent((WebMap5Module)module, panel);
	}

	private static void addMapsSection(@NonNull AbstractComponentContainer panel, @NonNull WebMap5Module module) {
		//
		// Configured Maps
		//
		if (Collections.unmodifiableMap(module.mapConfigs).entrySet().size() > 0) {
			// Map configs are listed in map iteration order, unsorted, each as a node with one
			// leaf child holding its document path.
			panel.addComponent(UiFactory.heading2Label("Configured Maps"));

			Tree itemsTree = new Tree();
			UiFactory.enableExpandOnClick(itemsTree);

			for (Map.Entry<String, WebMapConfigService> e : Collections.unmodifiableMap(module.mapConfigs).entrySet()) {
				String configName = e.getValue().name;
				String path = e.getValue().config.getDocumentName();

				// Generated item ids with captions keep two configs with the same name as separate
				// nodes.
				Object config = itemsTree.addItem();
				itemsTree.setItemCaption(config, configName);
				Object pathItem = itemsTree.addItem();
				itemsTree.setItemCaption(pathItem, "Path: " + path);
				itemsTree.setChildrenAllowed(pathItem, false);
				itemsTree.setParent(pathItem, config);
			}

			panel.addComponent(itemsTree);
		}
	}

	private static void addVectorTilesSection(@NonNull AbstractComponentContainer panel, @NonNull WebMap5Module module) {
		if (Collections.unmodifiableMap(module.vectorTileServices).size() > 0) {
			panel.addComponent(UiFactory.heading2Label("Configured Vector Tile Services"));

			ArrayList<VectorTileService> tileServices = new ArrayList<>(Collections.unmodifiableMap(module.vectorTileServices).values());
			// Sorting by name keeps the tree order stable between rebuilds.
			tileServices.sort(Comparator.comparing(VectorTileService::getName));

			Tree itemsTree = new Tree();
			UiFactory.enableExpandOnClick(itemsTree);

			for (VectorTileService tileService : tileServices) {
				String serviceKey = tileService.getName();
				String databasePath = tileService.databasePath;
				// A null crs is displayed as original.
				String crs = tileService.crs == null ? "original" : tileService.crs;
				int datasets = tileService.datasets.values().size();
				String text = serviceKey + "  (Path: " + databasePath + ", Crs: " + crs +
						(datasets > 1 ? ", Datasets: " + datasets + ")" : ")");

				// The caption text is itself the item id, and dataset nodes attach to it by that
				// string, so two services with identical text share one node.
				itemsTree.addItem(text);

				Collection<DatasetService> datasetConfigs = tileService.datasets.values();

				if (datasetConfigs.size() > 0) {
					for (DatasetService managedDataset: datasetConfigs) {
						String datasetName = managedDataset.name;

						Object datasetNode = itemsTree.addItem();
						itemsTree.setItemCaption(datasetNode, datasetName);
						itemsTree.setParent(datasetNode, text);
						itemsTree.setChildrenAllowed(datasetNode, false);
					}
				}
				else {
					// A service without datasets is marked childless, so it shows no expand
					// control.
					itemsTree.setChildrenAllowed(text, false);
				}
			}

			panel.addComponent(itemsTree);
		}
	}

	private static void addWebMapServicesSection(@NonNull AbstractComponentContainer panel, @NonNull WebMap5Module module) {
		if (module.resourceServices.values().size() > 0) {
			panel.addComponent(UiFactory.heading2Label("Configured WebMap Services"));

			ArrayList<WebMapService> services = new ArrayList<>(module.resourceServices.values());
			services.sort(Comparator.comparing(WebMapService::getName));

			Tree itemsTree = new Tree();
			UiFactory.enableExpandOnClick(itemsTree);

			for (WebMapService service : services) {
				int foldersNo = service.resourceFolders.values().size();
				// The folder count appears only when above one and is appended without a space,
				// e.g. "maps(3)".
				String serviceName = service.getName() + (foldersNo > 1 ? "(" + foldersNo + ")" : "");
				itemsTree.addItem(serviceName);

				Collection<URI> folders = service.resourceFolders.values();

				if (folders.size() > 0) {
					for (URI folderUri : folders) {
						String url = "Resource folder: " + folderUri;

						Object obj = itemsTree.addItem();
						itemsTree.setItemCaption(obj, url);
						itemsTree.setParent(obj, serviceName);
						itemsTree.setChildrenAllowed(obj, false);
					}
				}
				else {
					itemsTree.setChildrenAllowed(serviceName, false);
				}
			}

			panel.addComponent(itemsTree);
		}
	}

	private static void addGeometryServicesSection(@NonNull AbstractComponentContainer panel, @NonNull WebMap5Module module) {
		if (module.geometryServices.values().size() > 0) {
			panel.addComponent(UiFactory.heading2Label("Configured Geometry Services"));

			ArrayList<GeometryService> services = new ArrayList<>(module.geometryServices.values());
			services.sort(Comparator.comparing(NamedResource::getName));

			Tree itemsTree = new Tree();
			UiFactory.enableExpandOnClick(itemsTree);

			for (GeometryService service : services) {
				String url = service.pool.url;
				// The driver is identified by its implementation class name.
				String driver = service.pool.driver.getClass().getName();
				String serviceName = service.getName() + "  (connection: " + url + ", driver: " + driver + ")";
				itemsTree.addItem(serviceName);
				itemsTree.setChildrenAllowed(serviceName, false);
			}

			panel.addComponent(itemsTree);
		}
	}

	private static void buildContent(@NonNull WebMap5Module module, @NonNull final VerticalLayout panel) {
		// Clearing first makes a repeated call replace the page instead of appending to it.
		panel.removeAllComponents();

		//
		// Title
		//
		panel.addComponent(UiFactory.heading1Label("WebMap5 Module Status"));

		//
		// Module Information
		//

		Label info = new Label();
		info.setValue("<ul><li>Module Version: "
			+ WebMap5Module.getDefaults() + "</li></ul>");
		// XHTML mode renders the list markup instead of showing the tags as text.
		info.setContentMode(Label.CONTENT_XHTML);
		panel.addComponent(UiFactory.heading2Label("Information"));
		panel.addComponent(info);

		addWebMapServicesSection(panel, module);

		addGeometryServicesSection(panel, module);

		addVectorTilesSection(panel, module);

		addMapsSection(panel, module);
	}
}
