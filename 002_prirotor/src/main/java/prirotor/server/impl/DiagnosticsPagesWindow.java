/*
 * Shows a sortable table with one row per alias name from the AliasConfig. Each row holds a
 * checkbox bound to that name's flag in the shared DiagnosticsPagesSettings cursor, a label with
 * the name, and a relative link to that name's diagnostics index page. The table is built in the
 * constructor and rebuilt from scratch in onInit, so rows follow the current alias list and stored
 * flags. Checkbox changes go through DiagnosticsPageCheckBoxListener, which reaches back into this
 * window's logger and settingsHolder; that is why both are package-visible.
 */
package prirotor.server.impl;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A dialog for enabling diagnostics pages. */

public final class DiagnosticsPagesWindow extends BaseWindow
{
    static final Logger logger = LogManager.getLogger("prirotor.server.webmapmodule.admin.DiagnosticsPagesWindow");

    private final AliasConfig            config;
    final             Cursor<DiagnosticsPagesSettings> settingsHolder;
    private final VerticalLayout       contentLayout;

    public DiagnosticsPagesWindow( AliasConfig config,
                           Cursor<DiagnosticsPagesSettings>    diagnosticsPages)
    {
        super("Available Diagnostics Pages", "diagnostics_pages");

        this.config    = config;
        this.settingsHolder = diagnosticsPages;
        this.contentLayout =  (VerticalLayout) getContent();

        buildContent();

        attachView(config);
    }

    @Override
    public void onInit()
    {
        // Everything is removed first so re-init does not stack a second heading and table under
        // the first.
        contentLayout.removeAllComponents();
        buildContent();
    }

    private void buildContent()
    {
        contentLayout.addComponent( UiFactory.heading1Label("Available Diagnostics Pages") );

        Table table = createTable();
        contentLayout.addComponent( table );
        contentLayout.setExpandRatio( table, 1.0f );

        table.setSizeFull();
        contentLayout.setSpacing( true );
        contentLayout.setSizeFull();
    }

    private Table createTable()
    {
        // Create table that contains all aliases
        Table res = new Table();
        res.addContainerProperty( "ENABLED", CheckBox.class, null    );
        res.addContainerProperty( "NAME", Label.class, null );
        res.addContainerProperty( "LINK", Link.class, null );

        res.setColumnExpandRatio("ENABLED", 0.1f);
        res.setColumnExpandRatio("NAME", 0.45f);
        res.setColumnExpandRatio("LINK", 0.45f);

        res.setColumnAlignment("ENABLED", "c");

        // NAME is the sort key, and sort() is called only after all rows are added.
        res.setSortContainerPropertyId("NAME");

        addRows( res, config.getAliasNames(), false );

        res.setSizeFull();
        res.sort();

        return res;
    }

    private void addRows( Table table,
                          Iterable<String> names,
                          boolean recursive )
    {
        // Add rows to be selected
        for( String name : names ) {
            boolean bold = false;

            // Add checkbox
            CheckBox box = new CheckBox();
            // Each row reads its initial state from the cursor's current settings, so names with
            // no stored entry start unchecked.
            boolean enabled = settingsHolder.next().isEnabled(name);
            box.setValue(enabled);
            box.addListener( new DiagnosticsPageCheckBoxListener(this, box, name));
            // Immediate mode sends each toggle to the server at once, so the listener saves it
            // without a separate submit.
            box.setImmediate( true );

            // Add label
            Label lbl;

            if( bold ) {
                lbl = new Label("<b>" + name + "</b>");
                lbl.setContentMode( Label.CONTENT_XHTML );
            } else {
                lbl = new Label(name);
            }

            // For the name "roads" the target is
            // ../../webmap2/diagnostics_pages/html/roads/index.html, resolved relative to the
            // page's URL.
            Link link = new Link("Go to Diagnostics Pages", new ExternalResource("../../webmap2/diagnostics_pages/html/"+name+"/index.html"));

            // The alias name is the row's item id.
            table.addItem( new Object[]{box,lbl,link}, name );
        }
    }

} // end of class DiagnosticsPagesWindow
