/*
 * Holds a module, service and name together with the id "module:service:name", which buildId
 * checks with ArtifactUtil.isCoordinate in every constructor. equals and hashCode compare the id
 * together with the exact runtime class, so a subclass instance never equals a base instance that
 * has the same id. getConfig and newConfigBuilder write the three parts back as the properties
 * that the ConfigNode constructor reads.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

/**
 * Represents a service that is available as an alias or a service.
 *
 *
 */
public class ServiceIdentity implements ConfigSupplier {

  /**
   * id is built once in the constructor and is the only field used for equality, hashing and
   * toString.
   */
  protected final @NonNull String module, service, name, id;

  public ServiceIdentity(@NonNull String module, @NonNull String service,
      @NonNull String name) throws ConfigException2 {
    this.module = module;
    this.service = service;
    this.name = name;
    this.id = buildId(module, service, name);
  }

  /**
   * Sugar constructor that takes an encoded ID.
   *
   * @param serviceId the encoded ID
   * @throws RaveException if the ID is not valid
   * @throws ConfigException2 if the rebuilt ID is not valid
   */
  public ServiceIdentity(@NonNull String serviceId)
      throws RaveException, ConfigException2 {

    String[] ids = serviceId.split(":");

    // Both checks must pass: the whole string must be a coordinate and must split into exactly
    // three parts, so "a:b:c:d" is rejected here.
    if (!ArtifactUtil.isCoordinate(serviceId) || ids.length != 3) {
      throw new RaveException("Invalid service id");
    }

    this.module = ids[0];
    this.service = ids[1];
    this.name = ids[2];
    // Rebuilding the id from its parts runs the coordinate check a second time, throwing
    // ConfigException2 instead of RaveException.
    this.id = buildId(module, service, name);
  }

  public ServiceIdentity(@NonNull ConfigNode node)
      throws LocatedConfigException {
    try {

      this.module = node.getValue("module");
      this.service = node.getValue("service");
      this.name = node.getValue("name");
      this.id = buildId(module, service, name);

    } catch (Exception e) {
      // Any exception from reading the values or from buildId is rethrown with the node attached,
      // and only its message is kept.
      throw new LocatedConfigException(node, e.getMessage());
    }
  }

  @Override
  public ConfigNode getConfig() {
    return newConfigBuilder("Service").getNode();
  }

  /**
   * Creates a basic ConfigBuilder for service subclasses.
   */
  protected final @NonNull ConfigBuilder newConfigBuilder(
      @NonNull String subclass) {
    return //
    ConfigBuilder.create(subclass) //
        .setProperty("module", module) //
        .setProperty("service", service) //
        .setProperty("name", name);
  }

  protected static @NonNull String buildId(@NonNull String module,
      @NonNull String service, @NonNull String name) throws ConfigException2 {
    String id = module + ":" + service + ":" + name;

    if (!ArtifactUtil.isCoordinate(id)) {
      throw new ConfigException2("Id '" + id + "' is not valid");
    }

    return id;
  }

  public final @NonNull String getModule() {
    return module;
  }

  public final @NonNull String getService() {
    return service;
  }

  public final @NonNull String getName() {
    return name;
  }

  /**
   * @return the identifier in the form {@code module:service:name}.
   */
  public final @NonNull String getId() {
    return id;
  }

  @Override
  public String toString() {
    return id;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }

    // Comparing with getClass rather than instanceof keeps equals symmetric between a base
    // instance and a subclass instance.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    ServiceIdentity that = (ServiceIdentity) obj;

    return this.id.equals(that.id);
  }

  @Override
  public int hashCode() {
    // Hashing the id alone stays consistent with equals, because equal objects always share the
    // same id.
    return this.id.hashCode();
  }

}
