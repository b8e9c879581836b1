/*
 * Builds the Route2 module status page: a heading, then, only when the module has route services,
 * a second heading and an XHTML bullet list of their names.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.route2module.Route2Module;

public final class ModuleStatusPage extends ContentPanel
{
	public ModuleStatusPage(final @NonNull Route2Module pc)
	{
		super(pc, "module_status", "Route2 Module Status");
	}

	@Override
	public final void buildContent(final @NonNull AbstractServerModule pc1, final @NonNull VerticalLayout layout)
	{
		// The cast requires the module passed in to be a Route2Module.
		final Route2Module pc = (Route2Module) pc1;

		layout.addComponent(UiFactory.heading1Label("Route2 Module Status"));
		// The list follows the iteration order of the module's routes map, read through an
		// unmodifiable view.
		final Map<String, RouteService> services = Collections.unmodifiableMap(pc.routes);
		if (!services.isEmpty())
		{
			layout.addComponent(UiFactory.heading2Label("Route Services"));
			final StringBuilder sb = new StringBuilder();
			sb.append("<ul>");
			for (final RouteService rs : services.values())
				sb.append("<li>").append(rs.name).append("</li>");
			sb.append("</ul>");

			layout.addComponent(new Label(sb.toString(), Label.CONTENT_XHTML));
		}
	}
}
