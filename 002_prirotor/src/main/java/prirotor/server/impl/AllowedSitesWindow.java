/*
 * Builds a two-pane window. On the left is a list of alias names from the AliasConfig. On the
 * right is a one-cell grid that shows an AllowedSitesPanel for whichever alias is selected. Each
 * selection clears the grid and adds a new panel bound to the shared AccessInfoMapConfig cursor,
 * so the panel, not this window, edits the site data. onInit reloads the alias list, sorted, from
 * the same config.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableSortedSet;
import com.vaadin.data.Property;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.VerticalLayout;

/** A dialog for configuration of allowed sites list. */
public final class AllowedSitesWindow extends BaseWindow
{
    private final AliasConfig             config;
    private final Cursor<AccessInfoMapConfig> sitesHolder;
    private final GridLayout              sitesLayout;
    private final ListSelect              siteList;

    public AllowedSitesWindow( AliasConfig config,
                               Cursor<AccessInfoMapConfig>    sites)
    {
        super("Allowed Sites");

        this.config      = config;
        this.sitesHolder = sites;

        setName("allowed_sites");

        VerticalLayout vl = (VerticalLayout) getContent();
        vl.addComponent( UiFactory.heading1Label("Allowed Sites") );

        // Create horizontal layout with aliases list on the left and
        // aliased sites list on the right.

        HorizontalLayout hl = new HorizontalLayout();

        // Alias list

        siteList = new ListSelect( "Select alias to configure", ImmutableSortedSet.copyOf(config.getAliasNames()) );
        // The listener reads sitesLayout, which is assigned further down the constructor; it only
        // runs on a later selection event, by which time the constructor has assigned the field.
        siteList.addListener( new Property.ValueChangeListener() {
            @Override
            public final void valueChange(Property.ValueChangeEvent event) {
                final String site = event.getProperty().toString();

                // Remove any previous content from the sites panel and populate it with
                // the new content.

                sitesLayout.removeAllComponents();
                // A panel is added only for a name still present in the config, so an alias
                // removed since the list was filled leaves the right pane empty.
                if( site!= null && config.getAliasNames().contains(site) ) {
                    sitesLayout.addComponent( new AllowedSitesPanel(site, sitesHolder, AllowedSitesWindow.this) );
                }

            }
        });   // end of valueChangeListener
        attachView(config);

        // With null selection disallowed and immediate mode on, each click reaches the server at
        // once and fires the listener.
        siteList.setNullSelectionAllowed( false );
        siteList.setImmediate( true );
        siteList.setSizeFull();
        hl.addComponent( siteList );
        hl.setSpacing( true );
        // The alias list takes 15% of the width; the sites grid, added below, takes the other 85%.
        hl.setExpandRatio( siteList, 0.15f );
        hl.setSizeFull();

        // Allowed sites layout

        sitesLayout = new GridLayout(1, 1);
        sitesLayout.setSizeFull();
        hl.addComponent( sitesLayout );
        hl.setExpandRatio( sitesLayout, 0.85f );

        vl.addComponent( hl );
        vl.setExpandRatio( hl, 1.0f );
        vl.setSizeFull();
    }

    @Override
    public void onInit()
    {
        // The list is cleared before refilling; ImmutableSortedSet gives alphabetical order with
        // no duplicates.
        siteList.removeAllItems();
        for( String aliasName : ImmutableSortedSet.copyOf(config.getAliasNames()) ) {
            siteList.addItem( aliasName );
        }
    }

} // end of class AllowedSitesWindow
