/*
 * Routes servlet requests to handlers kept in registration order. Each add method wraps a folder,
 * resource, nested router, servlet or redirect in a RequestHandler and returns a Registration
 * token. handle offers a request to each route whose prefix matches and stops at the first handler
 * that returns true; otherwise it passes the request to the next filter chain. The tokens are
 * later used to remove and destroy routes.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HandlerRouter
{
	/**
	 * Order matters: routes registered earlier get the first chance at a request.
	 */
	private final ArrayList<WebServiceHolder> routes = new ArrayList<>();

	private final ServletContext context;

	public HandlerRouter(ServletContext context)
	{
		this.context = context;
	}

	public final Registration addFolder(String context, File target, ServletMappings mappings, boolean listing)
	{
		return add(context, new StaticFileHandler(target, mappings.mappings, false));
	}

	public final Registration addResource(String context, String resourceFolder, ServletMappings mappings)
	{
		return add(context, new ResourceHandler(resourceFolder, mappings.mappings));
	}

	public final Registration addRouter(String context, HandlerRouter target)
	{
		return add(context, new RouterHandler(target));
	}

	public final Registration addServlet(String context, Servlet servlet, String className, HashMap<String, String> initParams)
			throws ServletException
	{
		// The servlet is initialised before its route is added, so if init throws, no route is
		// registered.
		servlet.init(new FilterServletConfig(this.context, null, initParams));
		return add(context, new ServletHandler(servlet));
	}

	public final Registration addRedirect(String context, String targetAddress)
	{
		return add(context, new RedirectHandler(targetAddress));
	}

	public final void remove(Collection<Registration> registrations)
	{
		for (Registration mapping : registrations)
			for (Iterator<WebServiceHolder> iterator = routes.iterator(); iterator.hasNext(); )
			{
				WebServiceHolder route = iterator.next();
				// Tokens are compared by identity, and each token removes at most one route, which
				// is destroyed after it leaves the list.
				if (route.mapping == mapping)
				{
					iterator.remove();
					route.service.destroy();
					break;
				}
			}
	}

	public Registration add(String context, RequestHandler service)
	{
		WebServiceHolder newRoute = new WebServiceHolder(context, service, new Registration());
		routes.add(newRoute);
		return newRoute.mapping;
	}

	public final void handle(HttpServletRequest req, HttpServletResponse res, FilterChain next, String prefix) throws IOException, ServletException
	{
		for (WebServiceHolder route : routes)
			if (route.matches(prefix))
			{
				String subPath = route.stripPrefix(prefix);
				if (route.service.handle(req, res, subPath))
					return;
			}
		// Reached only if no matching handler claimed the request; with a null next, nothing
		// further happens here.
		if (next != null)
			next.doFilter(req, res);
	}

	public final void destroy()
	{
		// A failing handler is logged and the loop goes on, so every remaining handler is still
		// destroyed.
		for (WebServiceHolder route : routes)
			try
			{
				route.service.destroy();
			}
			catch (Throwable t)
			{
				if (context != null) context.log("Exception during destruction of a WebApplication.", t);
			}
	}


	/**
	 * The private constructor means only HandlerRouter can create tokens.
	 */
	public static final class Registration //Class just for equality
	{
		private Registration()
		{
		}
	}
}
