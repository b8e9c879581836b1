/*
 * Renders a read-only status page for a WebMapModule2. It shows a heading and an Information list
 * whose single item holds WebMapModule2.getDefaultSettings(). Only when the module's registry has
 * web map names does it add an alphabetical list of those names. Content is built in the
 * constructor and rebuilt in onInit after clearing the layout, so it reflects the registry at each
 * re-init.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;

import prirotor.server.webmapmodule.WebMapModule2;

public final class ModuleStatusWindow2 extends BaseWindow
{
    private final WebMapModule2 module;
    private final VerticalLayout layout;

    public ModuleStatusWindow2( WebMapModule2 module )
    {
        super("WebMap Module Status");

        this.module = module;

        this.layout = new VerticalLayout();

        layout.setSpacing( true );
        layout.setSizeFull();

        // This added layout, not getContent(), is the one that onInit clears and refills.
        addComponent( layout );

        setName( "module_status" );

        buildContent();
    }

    private void buildContent()
    {
        layout.addComponent( UiFactory.heading1Label("WebMap Module Status"   ));
        layout.addComponent( UiFactory.heading2Label("Information"            ));
        layout.addComponent( new Label(buildVersionHtml(), Label.CONTENT_XHTML));

        // The producers heading and list are skipped entirely when no names are registered.
        if( !module.webMapRegistry.getWebMapNames().isEmpty() ) {
            layout.addComponent( UiFactory.heading2Label("Configured Map Producers") );
            layout.addComponent( new Label(buildProducersHtml(), Label.CONTENT_XHTML));
        }
    }

    private String buildVersionHtml()
    {
        StringBuilder str = new StringBuilder();

        str.append("<ul>")
                .append("<li>Module Version: ")
                .append(WebMapModule2.getDefaultSettings())
                .append("</li>")
                .append("</ul>");

        return str.toString();
    }

    private String buildProducersHtml()
    {
        StringBuilder str = new StringBuilder();

        str.append("<ul>");

        // Names are copied into a new list before sorting, so the registry's own collection is not
        // reordered.
        ArrayList<String> sorted = new ArrayList<String>();
        sorted.addAll( module.webMapRegistry.getWebMapNames() );
        Collections.sort(sorted);
        for( String name : sorted ) {
            str.append("<li>").append( name ).append("</li>");
        }

        str.append("</ul>");

        return str.toString();
    }

    @Override
    public void onInit()
    {
        layout.removeAllComponents();
        buildContent();
    }

} // end of class ModuleStatusWindow2
