/*
 * Holds what is needed to create one parameter handler: its class, loaded through the given class
 * loader, and its Argument name/value pairs as Properties. ParameterHandlers later creates handler
 * objects from it.
 */
package prirotor.server.impl;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

final class ParameterHandlerInfo {
	
	static final Logger logger = LogManager.getLogger("prirotor.server.mapmodule.mapproducer.ParameterHandlerInfo");
	
	@NonNull final Class<?> handlerClass;

	@NonNull final Properties arguments;
	
	public ParameterHandlerInfo(@NonNull ConfigNode config, @NonNull ClassLoader loader) throws ConfigException2, ClassNotFoundException {
		super();
		
		// Read handler class
		String className = config.getValue("className");
		if (logger.isDebugEnabled())
			logger.debug("Loading parameter handler class " + className);
		// A class that cannot be found makes this constructor throw ClassNotFoundException, which
		// propagates through the factory and stops that producer from being built.
		this.handlerClass = loader.loadClass(className);
		if (logger.isDebugEnabled())
			logger.debug("Parameter handler class " + className + " loaded.");
		
		// Read arguments
		this.arguments = readArguments(config);
	}
	
	@NonNull private static Properties readArguments(@NonNull ConfigNode config) throws ConfigException2 {
		// Read additional arguments for the handler
		Properties arguments = new Properties();
		ConfigNode[] argumentNodes = config.getSubNodes("Argument"); 
		for (ConfigNode argument : argumentNodes)
			arguments.setProperty(argument.getValue("name"), argument.getValue("value"));
		return arguments;
	}

}
