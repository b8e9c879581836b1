package prirotor.server.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * Thread-safe representation of a list of services.
 */
public class ServiceList {

    /**
     * Set of service names, possibly with their versions.
     */
    protected final Set<String> services;

    /**
     * Parses services from a node of the server configuration file.
     * 
     * @param node
     *            The node.
     * @return The parsed list of services.
     * @throws ConfigException2
     *             If any service path is malformed.
     */
    @NonNull
    protected static String[] parseServices(@NonNull ConfigNode node)
            throws ConfigException2 {

        // Each Service sub-node becomes one entry, in node order; the first malformed one aborts
        // with ConfigException2.
        ConfigNode[] subNodes = node.getSubNodes("Service");
        String[] paths = new String[subNodes.length];
        for (int i = 0; i < subNodes.length; i++) {
            paths[i] = ArtifactUtil.getId(subNodes[i]);
            if (!ArtifactUtil.isCoordinate(paths[i])) {
                throw new ConfigException2("Malformed service: " + paths[i]);
            }
        }

        return paths;
    }

    /**
     * Duplicates collapse, and the set is an unmodifiable copy, so later changes to the array are
     * not seen; this immutability is what makes the list thread-safe.
     */
    public ServiceList(@NonNull String... services) {
        this.services = Collections
                .unmodifiableSet(new HashSet<>(Arrays.asList(services)));
    }

    /**
     * Returns the services in the list.
     * 
     * @return Unmodifiable set of services in the list.
     */
    @NonNull
    public Set<String> getServices() {
        return services;
    }

    /**
     * Checks whether an artifact matches any of the services in this list.
     * First, it checks the exact name, then it checks the version
     * transformations: no version, short version.
     * 
     * @param artifactName
     *            The artifact name.
     * @return true if it matches any service in the list, false otherwise.
     */
    public boolean matchesService(@NonNull String artifactName) {

        if (services.contains(artifactName)) {
            return true;
        }
        // Only versioned names get the stripped or shortened variants tried; unversioned names
        // need an exact match.
        if (ArtifactUtil.isVersion(artifactName)) {
            if (services.contains(ArtifactUtil.stripVersion(artifactName))) {
                return true;
            }
            if (services.contains(ArtifactUtil.shortenVersion(artifactName))) {
                return true;
            }
        }
        return false;
    }
}
