/*
 * Vaadin panel that shows the route module's status. It contains a heading, the module version
 * and, only when they are non-empty, a sorted list of scheme names and a sorted list of scheme
 * aliases. Each list is built as an XHTML fragment and shown in a Label.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.routemodule.RouteModule1;

/** Panel showing the status of the route module. */
public final class RouteStatusPanel extends ContentPanel
{
    public RouteStatusPanel(RouteModule1 module)
    {
        super(module, "module_status", "Route Module Status");
    }

    private static String buildSchemesHtml(SchemeRegistry registry)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        // The names are copied into a list so they can be sorted. The sort uses plain String
        // order, which puts upper-case letters before lower-case ones.
        ArrayList<String> names = new ArrayList<String>();
        names.addAll(registry.getSchemeNames());
        Collections.sort(names);
        for (String name : names)
        {
            sb.append("<li>").append(name).append("</li>");
        }
        sb.append("</ul>");
        return sb.toString();
    }

    private static String buildAliasesHtml(SchemeRegistry registry)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        ArrayList<String> aliasTexts = new ArrayList<String>();
        // Each alias is shown as "<alias> alias for <target>". Because sorting uses this text,
        // entries are ordered by alias name first.
        for (AliasEntry a : registry.mapProducers.next().getAliases())
        {
            aliasTexts.add(a.alias + " alias for " + a.aliasFor);
        }
        Collections.sort(aliasTexts);
        for (String aliasText : aliasTexts)
        {
            sb.append("<li>").append(aliasText).append("</li>");
        }
        sb.append("</ul>");
        return sb.toString();
    }

    @Override
    public void buildContent(@NonNull AbstractServerModule m,@NonNull  VerticalLayout container)
    {
        // A module that is not a RouteModule1 throws ClassCastException here.
        RouteModule1 module = (RouteModule1) m;
        SchemeRegistry rm = module.routeManager;
        container.addComponent(UiFactory.heading1Label("Route Module Status"));
        container.addComponent(UiFactory.heading2Label("Information"));
        container.addComponent(new Label("<ul>" +
                "<li>Module Version: "  + RouteModule1.getVersionInfo() + "</li></ul>", Label.CONTENT_XHTML));
        // The section is omitted entirely when there are no scheme names.
        if (!rm.getSchemeNames().isEmpty())
        {
            container.addComponent(UiFactory.heading2Label("Schemes"));
            container.addComponent(new Label(buildSchemesHtml(rm), Label.CONTENT_XHTML));
        }

        // As with schemes, no alias heading or list appears when there are no aliases.
        if (!rm.mapProducers.next().getAliases().isEmpty())
        {
            container.addComponent(UiFactory.heading2Label("Scheme Aliases"));
            container.addComponent(new Label(buildAliasesHtml(rm), Label.CONTENT_XHTML));
        }
    }
}
