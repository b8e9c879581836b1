package prirotor.server.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

/**
 * A multialias: one service id ({@code access:multi:<name>}) that stands for a group of
 * services, aliases and other multialiases. Configured as a {@code MultiAlias} element with one
 * {@code Service} child per member. Instances are not changed; edits make copies.
 */
public final class LocalService extends ServiceIdentity {

  /**
   * Together with the name, this gives the id access:multi:<name>.
   */
  static final String MODULE = "access", SERVICE = "multi";

  /** The members by id, in the order they were added. */
  public final @NonNull Map<String, ServiceIdentity> members;

  public LocalService(@NonNull String name) throws ConfigException2 {
    this(name, Collections.emptyMap());
  }

  public LocalService(@NonNull String name, @NonNull Map<String, ServiceIdentity> members)
      throws ConfigException2 {
    super(MODULE, SERVICE, name);
    // Copied into a new ordered map, so later changes to the caller's map do not reach this one.
    this.members = Collections.unmodifiableMap(new LinkedHashMap<>(members));
  }

  public LocalService(@NonNull ConfigNode node) throws ConfigException2, RaveException {
    super(node);
    final Map<String, ServiceIdentity> read = new LinkedHashMap<>();
    for (final ConfigNode member : node.getSubNodes("Service")) {
      // Members are read only by id, so a nested multialias comes back as a plain ServiceIdentity
      // without its members.
      final ServiceIdentity service = new ServiceIdentity(ArtifactUtil.getId(member));
      // With a duplicate id, the later member replaces the earlier one but keeps its first
      // position.
      read.put(service.getId(), service);
    }
    this.members = Collections.unmodifiableMap(read);
  }

  public final boolean hasMember(@NonNull String serviceId) {
    return members.containsKey(serviceId);
  }

  /** A copy of the multialias with the given members instead of its own. */
  public static @NonNull LocalService withMembers(@NonNull LocalService multi,
      @NonNull Collection<ServiceIdentity> newMembers) {
    final Map<String, ServiceIdentity> map = new LinkedHashMap<>();
    for (final ServiceIdentity member : newMembers) {
      // Duplicate ids are handled as in the config constructor.
      map.put(member.getId(), member);
    }
    return copy(multi, map);
  }

  /** A copy of the multialias without the member of the given id. */
  public static @NonNull LocalService copyWithMember(@NonNull LocalService multi,
      @NonNull String serviceId) {
    final Map<String, ServiceIdentity> map = new LinkedHashMap<>(multi.members);
    // Removing an id that is not a member gives an equal copy.
    map.remove(serviceId);
    return copy(multi, map);
  }

  private static LocalService copy(LocalService multi, Map<String, ServiceIdentity> map) {
    try {
      // The copy keeps the original name, so it has the same service id.
      return new LocalService(multi.getName(), map);
    } catch (ConfigException2 e) {
      // The name was valid when the multialias was made.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public ConfigNode getConfig() {
    final ConfigBuilder builder = newConfigBuilder("MultiAlias");
    // Only member ids are written. Members are read back from them.
    for (final String id : members.keySet()) {
      builder.setNode(ArtifactUtil.createServiceNode(id));
    }
    return builder.getNode();
  }
}
