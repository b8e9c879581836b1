/*
 * Shows a status page for the map module: a version line, then a heading and a table for each
 * available source of map producers, tile producers, tile cachers and WMS names, plus alias tables
 * where aliases exist. buildLayout clears and refills one vertical layout, so it can run from the
 * constructor and again from onInit without duplicating content. A source passed as null leaves
 * its section out.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.mapmodule.MapModule2;

public final class ModuleStatusWindow4 extends BaseWindow
{
	private final MapModule2 module;
	private final TileProducerRegistry tileProducers;
	private final TileCacheManager tileCachers;
	private final MapProducers mapProducers;
	private final WmsProducers wmsLayers;
	private final VerticalLayout layout;
	
	public ModuleStatusWindow4(@NonNull final MapModule2 module, @Nullable final TileProducerRegistry tileProducers, 
			@Nullable final TileCacheManager tileCachers, @Nullable final MapProducers mapProducers, 
			@Nullable final WmsProducers wmsLayers)
	{
		super("Map Module Status");
		this.module = module;
		this.tileProducers = tileProducers;
		this.tileCachers = tileCachers;
		this.mapProducers = mapProducers;
		this.wmsLayers = wmsLayers;
		this.layout = new VerticalLayout();
		layout.setSpacing(true);
		layout.setSizeFull();
		addComponent(layout);
		setName("module_status");
		// Builds the content once here, and onInit rebuilds it from the same stored sources.
		buildLayout();
		attachView(module);
	}
	
	private void buildLayout()
	{
		// Clearing first keeps a rebuild from appending a second copy of every section.
		layout.removeAllComponents();
		layout.addComponent(UiFactory.heading1Label("Map Module Status"));
		final Label info = new Label(moduleVersionInfo(), Label.CONTENT_XHTML);
		layout.addComponent(UiFactory.heading2Label("Information"));
		layout.addComponent(info);
		
		// Map producers
		if(mapProducers != null)
		{
			layout.addComponent(UiFactory.heading2Label("Configured Map Producers"));
			addMapProducerTable();
			// The alias heading and table appear only when the set returned by aliases.next() is
			// non-empty. addMapProducerAliases then reads it again with a fresh next() call.
			if(!mapProducers.aliases.next().getAliases().isEmpty())
			{
				layout.addComponent(UiFactory.heading2Label("Map Producer Aliases"));
				addMapProducerAliases();
			}
		}
			
		// Tile producers
		if(tileProducers != null && !tileProducers.producers.isEmpty())
		{
			// Unlike the other sources, tile producers get a heading only when the registry holds
			// at least one producer.
			layout.addComponent(UiFactory.heading2Label("Configured Tile Producers"));
			addTileProducerTable();
		}
		
		// Tile cachers & producers
		if(tileCachers != null)
		{
			layout.addComponent(UiFactory.heading2Label("Configured Tile Cachers"));
			addTileCacherTable();
			if(!tileCachers.aliases.next().getAliases().isEmpty())
			{
				layout.addComponent(UiFactory.heading2Label("Tile Cacher Aliases"));
				addTileCacherAliases();
			}
		}
		
		// WMS
		if(wmsLayers != null)
		{
			layout.addComponent(UiFactory.heading2Label("Configured WMS names"));
			addWmsTable();
		}
	}
	
	@NonNull
	private String moduleVersionInfo()
	{
		final StringBuilder s = new StringBuilder();
		// Shown as XHTML by the Label above, so the text is a one-item bullet list.
		s.append("<ul>")
		.append("<li>Module Version: ")
		.append(MapModule2.getDefaults())
		.append("</li>")
		.append("</ul>");
		return s.toString();
	}
	
	private void addMapProducerTable()
	{
		final Table table = createTable("Default Image Format");
		for(final MapProducerInfo b: mapProducers.producersByName.values())
		{
			final String producerName = b.name;
			final String imageFormat = b.imageFormat;
			// The producer name is also the item id, so a second producer with the same name is
			// not added again.
			table.addItem(new Object[]{producerName, imageFormat}, producerName);
		}
		// An empty table is left out, but the heading added before it is still shown.
		if(table.size() > 0) layout.addComponent(table);
	}

	private void addMapProducerAliases()
	{
		final Collection<AliasEntry> aliases = mapProducers.aliases.next().getAliases();
		addAliasTable(aliases);
	}
	
	private void addTileProducerTable()
	{
		final Table table = createTable("Image Format");
		for(final TileProducerInfo b: tileProducers.getInfos())
		{
			final String producerName = b.name;
			final String imageFormat = b.imageFormat;
			table.addItem(new Object[]{producerName, imageFormat}, producerName);
		}
		if(table.size() > 0) layout.addComponent(table);
	}
	
	private void addTileCacherTable()
	{
		// Name is the only container property. The other three columns are generated for each row
		// from the cacher found under that row's name.
		final Table table = new Table();
		table.addContainerProperty("Name", Label.class, null);		
		table.setColumnExpandRatio("Name", 0.25f);
		table.setWidth("800px");
		// A page length of 0 shows every row at once instead of a scrolled view.
		table.setPageLength(0);
		table.addGeneratedColumn("Background Worker", new Table.ColumnGenerator() { @Override public Object generateCell(final Table source, final Object itemId, final Object columnId) {
			final String name = itemId.toString();
			final TileCacherInfo cacher = tileCachers.findCacher(name);
			// A name with no matching cacher yields an empty cell rather than an error.
			if(cacher == null) return null;
			final String backgroundWorker = cacher.worker == null ? "no" : "yes";
			return new Label(backgroundWorker);
		}});
		table.addGeneratedColumn("XYZApi", new Table.ColumnGenerator() { @Override public Object generateCell(final Table source, final Object itemId, final Object columnId) {
			final String name = itemId.toString();
			final TileCacherInfo cacher = tileCachers.findCacher(name);
			if(cacher == null) return null;

			final String xyzApiDescription = cacher.xyzApi == null ? "no" : "yes";
			return new Label(xyzApiDescription);
		}});
		table.addGeneratedColumn("Tile producer", new Table.ColumnGenerator() { @Override public Object generateCell(final Table source, final Object itemId, final Object columnId) {
			final String name = itemId.toString();
			final TileCacherInfo cacher = tileCachers.findCacher(name);
			if(cacher == null) return null;
			// For example, a tile source named "base" with format "png" shows as "base (png)".
			final String tproducerDescription = cacher.tileSource.name + " (" + cacher.tileSource.imageFormat + ")";
			return new Label(tproducerDescription);
		}});
		for(final TileCacherInfo b: tileCachers.cachers.values())
		{
			final String producerName = b.name;
			table.addItem(new Object[]{producerName}, producerName);
		}
		if(table.size() > 0) layout.addComponent(table);
	}
	
	private void addTileCacherAliases()
	{
		final Collection<AliasEntry> aliases = tileCachers.aliases.next().getAliases();
		addAliasTable(aliases);
	}
	
	@SuppressWarnings("boxing")
	private void addAliasTable(@NonNull final Collection<AliasEntry> aliases)
	{
		// An empty collection adds no table at all, so the section shows only its heading.
		if(!aliases.isEmpty())
		{
			final Table table = createTable("Alias For");
			for(final AliasEntry e: aliases)
			{
				final String alias = e.alias;
				final String aliasFor = e.aliasFor;
				// Rows are keyed by the alias, so duplicate aliases keep only the first row.
				table.addItem(new Object[]{alias, aliasFor}, alias);
			}
			layout.addComponent(table);
		}
	}
	
	private void addWmsTable()
	{
		final Table table = createTable("Available versions");
		// All rows share one label: the supported versions joined with ", ", for example "a, b"
		// for two versions a and b.
		final String versionLabel = Strings.join(WmsServlet.SUPPORTED_VERSIONS, ", ");
		// This method is reached only from buildLayout after its null check, and the assert states
		// that for the null analysis.
		assert wmsLayers != null;
		for(final String name: wmsLayers.getNames())
			table.addItem(new Object[]{name, versionLabel}, name);
		if(table.size() > 0) layout.addComponent(table);
	}
	
	@NonNull
	private static Table createTable(@NonNull final String columnLabel)
	{
		// Both columns are Label-typed with no default value. The width is fixed at 800px, and a
		// page length of 0 shows all rows.
		final Table table = new Table();
		table.addContainerProperty("Name", Label.class, null);
		table.addContainerProperty(columnLabel, Label.class, null);
		table.setWidth("800px");
		table.setPageLength(0);
		return table;
	}

	@Override
	public void onInit()
	{
		// Rebuilds the whole layout from the stored sources and discards what was shown before.
		buildLayout();
	}
}
