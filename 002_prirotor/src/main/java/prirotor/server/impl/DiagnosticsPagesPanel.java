/*
 * A window that lists diagnostics pages as name/link rows, with one sortable table per category.
 * The constructor builds the tables from the category names. onInit clears each table, asks the
 * subclass to refill it through populateTable, and then sorts it by name. Subclasses add rows with
 * addRow, which appends the server's diagnostic key to each link.
 */
package prirotor.server.impl;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Link;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Displays the diagnostics pages which are available.
 */
@SuppressWarnings( "null" )
public abstract class DiagnosticsPagesPanel extends BaseWindow
{

    public DiagnosticsPagesPanel( final AbstractServerModule module, final String... categories )
    {
        super( "Available Diagnostics Pages" );

        setName( "diagnostics_pages" );
        AccessManager accessManager;
        accessManager = module.server.getAccessServices();
        attachView( module );

        // The diagnostic key settings are read once here from the access manager and used for
        // every link that addRow builds.
        this.settings = accessManager.diagnosticKey;

        final VerticalLayout layout = (VerticalLayout)getContent();
        layout.setSpacing( true );
        layout.addComponent( UiFactory.heading1Label( "Available Diagnostics Pages" ) );
        // With two or more categories, each one gets its own tab. With one category, its table is
        // placed directly. With none, a single table is created under the name unnamed.
        if ( categories.length > 1 )
        {
            final TabSheet sheet = new TabSheet();
            for ( final String category : categories )
            {
                sheet.addTab( createTablePage( category ), category, null );
            }

            sheet.setSizeFull();
            layout.addComponent( sheet );
            layout.setExpandRatio( sheet, 1.0f );
            layout.setSizeFull();
        }
        else
        {
            final Layout tableLayout = createTablePage( categories.length <= 0 ? "unnamed" : categories[ 0 ] );
            tableLayout.setMargin( false );
            layout.addComponent( tableLayout );
            layout.setExpandRatio( tableLayout, 1.0f );
            tableLayout.setSizeFull();
            layout.setSizeFull();
        }
    }

    private Layout createTablePage( final String category )
    {
        final VerticalLayout drawLayout = new VerticalLayout();

        final Table contactTable = new Table();
        // Tables are registered by category name so that onInit can refill them. A repeated
        // category name replaces the earlier entry, so the earlier table is never refilled.
        this.tablesByName.put( category, contactTable );

        contactTable.addContainerProperty( "NAME", Label.class, null );
        contactTable.addContainerProperty( "LINK", Link.class, null );
        contactTable.setColumnExpandRatio( "NAME", 0.6f );
        contactTable.setColumnExpandRatio( "LINK", 0.4f );

        // Set the sort order.
        contactTable.setSortContainerPropertyId( "NAME" );

        drawLayout.setMargin( true );
        drawLayout.addComponent( contactTable );
        drawLayout.setExpandRatio( contactTable, 1.0f );
        contactTable.setSizeFull();
        drawLayout.setSizeFull();
        return drawLayout;
    }

    protected final Table getTable( @Nullable final String category )
    {
        return this.tablesByName.get( category );
    }

    /**
     * Refills and sorts every table.
     */
    @Override
    public void onInit()
    {
        // Clearing each table before populateTable means every call starts from empty, so calling
        // onInit again does not duplicate rows.
        for ( final Map.Entry<String, Table> entry : this.tablesByName.entrySet() )
        {
            final Table table = entry.getValue();
            table.removeAllItems();
            populateTable( entry.getKey(), table );
            // Enable Sorting
            table.sort();
        }
    }

    /**
     * Called once per table on each onInit, after the table has been emptied. Implementations add
     * their rows through addRow.
     */
    protected abstract void populateTable( final String category, final Table table );

    @Nullable
    protected final Object addRow( final Table table, final String name, final String firstLevelPage )
    {
        final String key = this.settings.key;

        // The key becomes an extra query parameter. For example, status.html?a=1 becomes
        // status.html?a=1&key=K, and status.html becomes status.html?key=K.
        final String joiner = firstLevelPage.contains( "?" ) ? "&" : "?";
        final String keyPart = joiner + "key=" + key;

        // The row name doubles as the item id. A second row with the same name is therefore not
        // added, and the method returns null.
        return table.addItem( new Object[]
        {
                new Label( name ),
                new Link( "Go to Diagnostics Pages", new ExternalResource( firstLevelPage + keyPart ) )
        }, name );
    }
    
    /**
     * Holds the server's configured diagnostic settings.
     */
    protected final LicenseKey2 settings;
    
    /**
     * The tables by name.
     */
    final private Map<String, Table> tablesByName = new ConcurrentHashMap<>();

//end class
}
