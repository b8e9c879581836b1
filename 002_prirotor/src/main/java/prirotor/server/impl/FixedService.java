package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

/**
 * A service that a running module publishes. It lives only as long as the module publishes it
 * and is never written to the configuration.
 */
public final class FixedService extends ServiceIdentity {

  public FixedService(@NonNull String serviceId) throws RaveException, ConfigException2 {
    super(serviceId);
  }

  @Override
  public ConfigNode getConfig() {
    return null;
  }
}
