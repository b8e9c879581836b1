/*
 * Pairs a service's name with a RouteEngine built from that service's XML configuration, turning
 * construction failures into the server's own exceptions.
 */
package prirotor.server.impl;

import com.mivalor.route.RouteEngine;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.misc.XmlConfig;

public final class RouteService
{
	public final String name;
	public final RouteEngine engine;

	public RouteService(final @NonNull MetaService s) throws ConfigException2, RaveException
	{
		this.name = s.getName();

		final XmlConfig config = s.config;
		if (config == null)
			throw new RaveException("Config is null.");

		// Running out of memory while loading the graph becomes a RaveException; any other failure
		// becomes a LocatedConfigException tied to the config.
		try
		{
			this.engine = new RouteEngine(config);
		}
		catch (final OutOfMemoryError e)
		{
			throw new RaveException("Error creating RouteEngine: Not enough memory to load route graph.");
		}
		catch (final Exception e)
		{
			throw new LocatedConfigException(config, "Error creating RouteEngine: " + e.getMessage());
		}
	}
}
