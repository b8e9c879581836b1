package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Another name for a service (or for another alias) of the same module and service type,
 * configured as a {@code ServiceAlias} element.
 */
public final class Alias extends ServiceIdentity {

  /** Id of the service or alias that this alias stands for. */
  public final @NonNull String target;

  public final @Nullable String description;

  /**
   * @param targetName the name part of the target, whose module and service are this alias's.
   */
  public Alias(@NonNull String module, @NonNull String service, @NonNull String name,
      @NonNull String targetName, @Nullable String description) throws ConfigException2 {
    super(module, service, name);
    // The target is built from this alias's own module and service, so an alias can only name a
    // target within them.
    this.target = buildId(module, service, targetName);
    this.description = description;
  }

  public Alias(@NonNull ConfigNode node) throws ConfigException2 {
    // The description is optional and null when absent.
    this(node.getValue("module"), node.getValue("service"), node.getValue("name"),
        node.getValue("target"), node.getValue("description", (String) null));
  }

  @Override
  public ConfigNode getConfig() {
    // Only the part after the last ':' of the target is written, which is the name the constructor
    // takes back; an id ending in ":x" is written as "x".
    return newConfigBuilder("ServiceAlias") //
        .setProperty("target", target.substring(target.lastIndexOf(':') + 1)) //
        .setPropertyIfNotNull("description", description) //
        .getNode();
  }
}
