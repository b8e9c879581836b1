package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * A service id entered in the configuration ({@code CustomService} element) rather than
 * published by a module.
 */
public final class CustomService extends ServiceIdentity {

  public CustomService(@NonNull ConfigNode node) throws LocatedConfigException {
    super(node);
  }

  @Override
  public ConfigNode getConfig() {
    // Written under the CustomService element name that this class is read from.
    return newConfigBuilder("CustomService").getNode();
  }
}
