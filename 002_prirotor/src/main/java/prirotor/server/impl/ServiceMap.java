/*
 * Keeps the service registry keyed by id: plain services, aliases (Alias), multi-services
 * (LocalService), custom services and fixed services, plus a separate set of ids that need no key.
 * Config is loaded by passing the list from parseEntries to replaceEntries, and writeConfig writes
 * the key flags before the entries. insertService and updateService check for alias loops first;
 * the mutators publish Added, Changed or Removed events to the optional event sink and most call
 * notifySync. Lookups turn short ids into versioned ids with resolvePrefix and follow alias
 * chains.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Representation of all registered services.
 *
 *
 */
@NonNullByDefault
public final class ServiceMap extends ConfigurableMap<ServiceIdentity> {

  private static final Logger logger =
      LogManager.getLogger("prirotor.server.accessmodule.ServiceMap");

  /**
   * Ids marked as needing no key; the ConcurrentHashMap backing lets the set be iterated while
   * other calls add or remove ids.
   */
  private final Set<String> noKeyServiceIds =
      Collections.newSetFromMap(new ConcurrentHashMap<>());

  /*
   * Carries a ServiceKeyReq node from parseEntries() to replaceEntries(). It is
   * never stored as an entry and produces no config node of its own.
   */
  static final class KeyRequiredService extends ServiceIdentity {

    final boolean requiresKey;

    KeyRequiredService(ConfigNode configNode) throws ConfigException2 {
      super(configNode.getValue("module"), //
          configNode.getValue("service"), //
          configNode.getValue("name"));
      // true is the fallback value passed to getValue when reading the flag.
      this.requiresKey = configNode.getValue("requiresKey", true);
    }

    @Override
    public final ConfigNode getConfig() {
      // Returning null makes writeConfig skip this object; its flag is written from
      // noKeyServiceIds instead.
      return null;
    }

  }

  public ServiceMap() {
    this(null);
  }

  public ServiceMap(@Nullable AbstractLogWriter eventSink) {
    super(eventSink, "Services");
  }

  /**
   * Aliases log their target, multis log their member ids after the id, FixedService events are
   * never logged, and any other service logs only its id; without an event sink nothing is logged.
   */
  private void publish(@NonNull String action, @NonNull ServiceIdentity id) {

    if (eventSink == null) {
      return;
    }

    if (id instanceof Alias) {

      var alias = (Alias) id;
      eventSink.log(action, "alias", alias.getId(), alias.target);

    } else if (id instanceof LocalService) {

      var service = (LocalService) id;
      // A mutable list, so the member ids can be appended after the action, the kind and the id.
      var data = new ArrayList<>(Arrays.asList(action, "multi", id.getId()));
      data.addAll(service.members.keySet());
      eventSink.log(data.toArray(ArrayUtils.EMPTY_STRING_ARRAY));

    } else if (!(id instanceof FixedService)) {
      eventSink.log(action, "service", id.getId());
    }
  }

  @Override
  public final @NonNull List<ServiceIdentity> parseEntries(
      @NonNull ConfigNode configNode) throws ConfigException2 {

    var result = new ArrayList<ServiceIdentity>();

    // Node kinds are read in a fixed order (key flags, multis, custom services, aliases), so when
    // ids repeat, replaceEntries keeps the entry read last.
    for (var serviceNode : collectNodes(configNode, "ServiceKeyReq")) {
      try {

        result.add(new KeyRequiredService(serviceNode));

      } catch (Exception e) {
        throw new LocatedConfigException(serviceNode, e.getMessage());
      }
    }

    for (var multiNode : collectNodes(configNode, "MultiAlias")) {
      try {

        result.add(new LocalService(multiNode));

      } catch (Exception e) {
        throw new LocatedConfigException(multiNode, e.getMessage());
      }
    }

    for (var customServiceNode : collectNodes(configNode, "CustomService")) {
      try {

        result.add(new CustomService(customServiceNode));

      } catch (Exception e) {
        throw new LocatedConfigException(customServiceNode, e.getMessage());
      }
    }

    for (var aliasNode : collectNodes(configNode, "ServiceAlias")) {
      try {

        result.add(new Alias(aliasNode));

      } catch (Exception e) {
        throw new LocatedConfigException(aliasNode, e.getMessage());
      }
    }

    return result;
  }

  /**
   * Registers one ServiceAlias or MultiAlias element the way parseEntries reads them, replacing
   * an entry with the same id.
   */
  public final void loadAlias(@NonNull ConfigNode node) throws ConfigException2 {
    ServiceIdentity service;
    try {
      // Any element name other than MultiAlias is read as a ServiceAlias.
      service = "MultiAlias".equals(node.getName()) ? new LocalService(node) : new Alias(node);
    } catch (Exception e) {
      throw new LocatedConfigException(node, e.getMessage());
    }
    // This goes through replaceEntries, so unlike addService there is no loop check, no event and
    // no notifySync.
    replaceEntries(Collections.singletonList(service));
  }

  @Override
  public final void replaceEntries(@NonNull List<ServiceIdentity> entries) {

    for (var service : entries) {

      if (service instanceof KeyRequiredService) {

        var krs = (KeyRequiredService) service;

        // Only a false flag is recorded; a true flag adds nothing and does not remove an id that
        // is already in the set.
        if (!krs.requiresKey) {
          noKeyServiceIds.add(krs.getId());
        }

      } else if (this.entries.putIfAbsent(service.getId(), service) != null) {

        logger.warn("Service '" + service.getId()
            + "' already exists, overwriting.");

        // putIfAbsent found an existing entry, so this second put overwrites it and the later
        // entry wins.
        this.entries.put(service.getId(), service);
      }
    }
  }

  @Override
  public final void writeConfig(@NonNull ConfigBuilder rootElementBuilder) {

    // Write ServiceKeyReq elements
    for (var serviceId : noKeyServiceIds) {

      var builder = ConfigBuilder.create("ServiceKeyReq");
      var parts = serviceId.split(":");

      // Module, service and name are rebuilt from the colon parts; an id with fewer than three
      // parts cannot fill them and is skipped with a warning.
      if (parts.length < 3) {

        logger.warn("Invalid service id '" + serviceId + "', not serializing.");

      } else {

        builder.setProperty("module", parts[0]);
        builder.setProperty("service", parts[1]);
        builder.setProperty("name", parts[2]);
        builder.setProperty("requiresKey", "false");

        rootElementBuilder.setNode(builder.getNode());
      }
    }

    // Write service identities
    for (var node : entries.values()) {

      ConfigNode configNode;

      // Entries whose getConfig returns null, such as KeyRequiredService, are left out.
      if ((configNode = node.getConfig()) != null) {
        rootElementBuilder.setNode(configNode);
      }
    }
  }

  public final @NonNull Set<String> getKeyRequiredIds() {

    // The result is a new HashSet of the ids for which requiresKey is false, so a caller can
    // change it without affecting the map.
    var result = new HashSet<>(noKeyServiceIds);

    for (var service : entries.values()) {
      if (!requiresKey(service.getId())) {
        result.add(service.getId());
      }
    }

    return result;
  }

  public final void replaceMember(@NonNull LocalService multi,
      @NonNull ServiceIdentity toAdd) {

    // Stores, under the multi's id, the copy that LocalService.copyWithMember builds from the
    // multi and toAdd's id; no loop check is made here.
    this.entries.put(multi.getId(),
        LocalService.copyWithMember(multi, toAdd.getId()));
    publish("Changed", multi);

    notifySync();
  }

  public final void addService(@NonNull ServiceIdentity service)
      throws DuplicateAliasException, AliasLoopException {

    insertService(service);
    notifySync();
  }

  public final void insertService(@NonNull ServiceIdentity service)
      throws AliasLoopException, DuplicateAliasException {

    String id = service.getId();
    List<String> allServices = new ArrayList<>();
    // The loop check runs before insertion, so a rejected service never enters the map;
    // allServices collects each id visited.
    checkLoop(service, service.getId(), allServices);

    // An existing id is never overwritten here: the caller gets DuplicateAliasException and no
    // event is published.
    if (this.entries.putIfAbsent(id, service) != null) {
      throw new DuplicateAliasException(
          "Service id '" + id + "' is already being used.");
    }

    publish("Added", service);
  }

  /**
   * Depth-first walk that adds each visited id to allIds and throws when an id repeats. Short ids
   * are followed to their resolved id, aliases to their target and multis to each member. Example:
   * alias x targets y and alias y targets x, so the walk visits x, then y, then x again and
   * throws. An id with no entry is passed with a null service and ends the walk unless it resolves
   * further.
   */
  private void checkLoop(@NonNull ServiceIdentity service, @NonNull String id,
      @NonNull List<String> allIds) throws AliasLoopException {

    if (allIds.contains(id)) {
      throw new AliasLoopException("Service caused a loop.");
    }

    allIds.add(id);
    var canonicalId = resolvePrefix(id);

    if (!canonicalId.equals(id)) {
      checkLoop(this.entries.get(canonicalId), canonicalId, allIds);
    } else if (service instanceof Alias) {
      var alias = (Alias) service;
      checkLoop(this.entries.get(alias.target), alias.target, allIds);
    } else if (service instanceof LocalService) {
      var multi = (LocalService) service;
      for (var member : multi.members.values()) {
        checkLoop(this.entries.get(member.getId()), member.getId(), allIds);
      }
    }
  }

  public final void updateService(@NonNull ServiceIdentity service)
      throws AliasLoopException {

    List<String> allServices = new ArrayList<>();
    // Unlike insertService, an entry with the same id is overwritten instead of rejected.
    checkLoop(service, service.getId(), allServices);

    this.entries.put(service.getId(), service);
    publish("Changed", service);

    notifySync();
  }

  public final void removeService(@NonNull String serviceId) {

    removeServiceEntry(serviceId, true);
  }

  public final void removeServiceEntry(@NonNull String serviceId,
      boolean notify) {

    ServiceIdentity removed;

    if ((removed = this.entries.remove(serviceId)) != null) {

      // Removing a FixedService publishes nothing and leaves the multis as they are.
      if (!(removed instanceof FixedService)) {

        // If we are a member of a multi, we need to update the multi:
        for (var service : this.entries.values()) {
          if (service instanceof LocalService) {

            LocalService multi;

            if (((multi = (LocalService) service).hasMember(serviceId))) {

              // Each multi that lists the removed id is replaced by the copy that copyWithMember
              // builds with that id, and a Changed event is published for it.
              var updatedMulti = LocalService.copyWithMember(multi, serviceId);
              this.entries.put(updatedMulti.getId(), updatedMulti);
              publish("Changed", updatedMulti);
            }
          }
        }

        publish("Removed", removed);
      }

      // notifySync runs only when an entry was actually removed and the caller asked for it.
      if (notify) {
        notifySync();
      }
    }
  }

  public final @NonNull String getCanonicalId(@NonNull String shortId) {

    // Aliases are resolved first, then the final id is passed to ArtifactUtil.getVersion.
    return ArtifactUtil.getVersion(resolveAlias(shortId));
  }

  public final @NonNull String resolveAlias(@NonNull String shortId) {

    while (true) {

      // Each step resolves a short id to its versioned form before the lookup; the loop ends at
      // the first id that is not an Alias entry and returns that id, even when the map has no
      // entry for it.
      var resolvedId = resolvePrefix(shortId);
      var alias = entries.get(resolvedId);

      if (alias instanceof Alias) {
        shortId = ((Alias) alias).target;
      } else {
        return resolvedId;
      }
    }
  }

  /**
   * Resolves {@code shortId} to a versioned service id that has
   * {@code shortId} as a prefix, if there is one.
   *
   * @param shortId may be the full service id.
   *
   * @return the matching versioned service id, or {@code shortId} itself
   */

  private @NonNull String resolvePrefix(@NonNull String shortId) {

    // Ids with three parts are taken as complete and returned unchanged.
    if (ArtifactUtil.hasThreeParts(shortId)) {
      return shortId;
    }

    var longestId = shortId;
    var hasVersion = ArtifactUtil.isVersion(shortId);

    // The trailing dot makes "a:b" match "a:b.1" but not "a:bc.1".
    shortId = shortId + ".";

    for (String id : this.entries.keySet()) {
      // Among keys that extend shortId by a dot and are versions, the one that ranks lowest under
      // VERSION_COMPARATOR wins; if shortId is itself a version it is the first candidate,
      // otherwise the first match is.
      if (id.startsWith(shortId) && ArtifactUtil.isVersion(id)
          && (!hasVersion
              || ArtifactUtil.VERSION_COMPARATOR.compare(id, longestId) < 0)) {
        hasVersion = true;
        longestId = id;
      }
    }
    return longestId;
  }

  public final boolean dependsOn(@NonNull String id1, @NonNull String id2) {

    // In case the following statements return true then there is a
    // dependency.
    while (true) {

      // True when the ids are equal, when id2 is a versioned id under id1, or when id2 is the id
      // that id1 resolves to; otherwise aliases are followed and multis are searched member by
      // member.
      if (id1.equals(id2)) {
        return true;
      }

      if (ArtifactUtil.isVersion(id2) && id2.startsWith(id1 + ".")) {
        return true;
      }

      var shortId = resolvePrefix(id1);
      var service = this.entries.get(shortId);

      if (id2.equals(shortId)) {
        return true;
      }

      if (service instanceof Alias) {
        // For an alias, the loop starts again from its fully resolved target.
        id1 = resolveAlias(service.getId());
      } else if (service instanceof LocalService) {
        for (var canonicalId : ((LocalService) service).members.keySet()) {
          if (dependsOn(canonicalId, id2)) {
            return true;
          }
        }

        return false;
      } else {
        return false;
      }
    }
  }

  public final @NonNull HashSet<String> expandIds(@NonNull String serviceId) {

    var result = new HashSet<String>();
    // The lookup uses serviceId exactly as given; aliases and multis are expanded recursively, and
    // an unknown or plain id gives its resolvePrefix form.
    var service = this.entries.get(serviceId);

    if (service instanceof Alias) {

      result.addAll(expandIds(resolveAlias(service.getId())));

    } else if (service instanceof LocalService) {

      for (var id : ((LocalService) service).members.keySet()) {
        result.addAll(expandIds(id));
      }

    } else {
      result.add(resolvePrefix(serviceId));
    }

    return result;
  }

  @Override
  public final void clearEntries() {

    this.noKeyServiceIds.clear();

    // FixedService entries survive a clear; all other entries and every key flag are dropped.
    for (var entry : entries.entrySet()) {
      if (!(entry.getValue() instanceof FixedService)) {
        this.entries.remove(entry.getKey());
      }
    }
  }

  public final boolean requiresKey(@NonNull String serviceId) {
    // Every id needs a key unless it is in noKeyServiceIds.
    return noKeyServiceIds.contains(serviceId) ? false : true;
  }

  public final void setRequiresKey(@NonNull String serviceId,
      boolean setRequiresKey) {
    if (setRequiresKey) {
      noKeyServiceIds.remove(serviceId);
    } else {
      noKeyServiceIds.add(serviceId);
    }

    if (eventSink != null) {
      // The event is logged even when the flag did not change, and unlike the service mutators no
      // notifySync follows.
      eventSink.log("RequireKey", String.valueOf(setRequiresKey), serviceId);
    }
  }

}
