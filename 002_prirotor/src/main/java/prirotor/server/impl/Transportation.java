/*
 * Holds one transport's parameters from configuration; missing values default to code 0, maxSpeed
 * 999 and not flying, and PenaltyCost and TransportCost use maxSpeed as an upper bound on link
 * speed.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * Defines basic transportation-specific parameters for parts of the Graph algorithms.
 */
public final class Transportation {
	public final String name;
	public final int code;
	public final float maxSpeed;
	public final boolean flying;

	/** Construct transport information from configuration */
	public Transportation(@NonNull ConfigNode config) throws ConfigException2 {
		this(
			config.getValue("name"),
			config.getValue("code", 0),
			(float) config.getValue("maxSpeed", 999d),
			config.getValue("flying", false)
		);
	}

	private Transportation(@NonNull String name, int code, float maxSpeed, boolean flying) throws ConfigException2 {
		// A negative code fails construction with ConfigException2 naming the transport.
		if (code < 0)
			throw new ConfigException2("Invalid code configured for transportation " + name);
		this.name = name;
		this.code = code;
		this.flying = flying;
		this.maxSpeed = maxSpeed;
	}
}
