/*
 * Holds a thread-safe map from each alias name to its entry. It fills the map from an "Aliases"
 * configuration node and writes it back out as one. Every change made through load, addAlias or
 * removeAlias ends with a call to the inherited refresh().
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

public final class AliasConfig extends ServiceMapBase implements ConfigLoader {

    public final Map<String, AliasEntry> aliases;

    public AliasConfig() {
        this.aliases = new ConcurrentHashMap<>();
    }

    @Override
    public void load(@NonNull ConfigNode config) throws ConfigException2 {
        // The root node must be named exactly "Aliases", otherwise nothing is loaded. Entries
        // already in the map are kept, and an "Alias" sub-node whose name matches an existing key
        // replaces that entry, so the last duplicate read wins.
        if (!config.getName().equals("Aliases")) {
            throw new ConfigException2("This configurable map must be configured using a \"Aliases\" configuration.");
        }
        for (ConfigNode alias : config.getSubNodes("Alias")) {
            AliasEntry entry = new AliasEntry(alias);
            aliases.put(entry.alias, entry);
        }
        refresh();
    }

    @Override
    public ConfigNode getConfig() {
        ConfigBuilder root = ConfigBuilder.create("Aliases");
        for (AliasEntry entry : aliases.values()) {
            // Each entry becomes one "Alias" node with the target, the alias name and the expiry
            // time written as an HTTP date string.
            ConfigBuilder aliasNode = ConfigBuilder.create("Alias")
                    .setProperty("aliasFor", entry.aliasFor)
                    .setProperty("alias", entry.alias)
                    .setProperty("expireDate", HttpDates.formatHttpDate(entry.expireTime));
            root.setNode(aliasNode.getNode());
        }
        return root.getNode();
    }

    public String getAliasFor(@NonNull String alias) {
        AliasEntry entry = aliases.get(alias);
        return entry == null ? null : entry.aliasFor;
    }

    /**
     * Returns a read-only view of the live key set, so it reflects later additions and removals.
     */
    public Collection<String> getAliasNames() {
        return Collections.unmodifiableCollection(aliases.keySet());
    }

    /**
     * Replaces any entry already stored under the same name and returns that previous entry, or
     * null if there was none.
     */
    public AliasEntry addAlias(@NonNull String alias, AliasEntry entry) {
        AliasEntry prev = aliases.put(alias, entry);
        refresh();
        return prev;
    }

    public AliasEntry removeAlias(@NonNull String alias) {
        AliasEntry prev = aliases.remove(alias);
        refresh();
        return prev;
    }

    public AliasEntry getAlias(@NonNull String alias) {
        return aliases.get(alias);
    }

    /**
     * Returns the map's live values view. Changes made through it skip refresh().
     */
    public Collection<AliasEntry> getAliases() {
        return aliases.values();
    }

    public boolean containsAlias(@NonNull String alias) {
        return aliases.containsKey(alias);
    }
}
