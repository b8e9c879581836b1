/*
 * Reads the name of a web map configuration and its "ResourceFolder" sub nodes. Each folder's
 * absolute "dir" path is turned into a normalised directory URI and stored under the folder's
 * "name" in resourceFolders. With duplicate folder names, the last one wins.
 */
package prirotor.server.impl;

import java.net.URI;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Loads the resource folders of a web map configuration.
 *
 */
public final class WebMapService {
    private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.WebMapService");

    @NonNull
    private final String name;

    public final HashMap<String,URI> resourceFolders = new HashMap<>();


    public WebMapService(
            @NonNull final ConfigNode node,
            @Nullable final String name) throws ConfigException2 {

        // An explicit name wins; otherwise the node's "name" value is required.
        this.name = name == null ? node.getValue("name") : name;

        if(logger.isTraceEnabled()) {
            // Only an XmlConfig can report the document it was loaded from.
            if(node instanceof XmlConfig) {
                final XmlConfig cfg = (XmlConfig)node;
                logger.trace("Loaded config '" + this.name + "' from " + cfg.getDocumentName());
            }
            else {
                logger.trace("Loaded config '" + this.name + "'");
            }
        }

        {
            ConfigNode resourceNode;
            for(final ConfigNode resourceNodes : node.getSubNodes("ResourceFolder")) {
                resourceNode = resourceNodes;

                String path = resourceNode.getAbsolutePathValue("dir");
                // A trailing slash makes the URI denote a directory, so relative references
                // resolved against it append to the folder instead of replacing its last segment.
                if(!path.endsWith("/")) {
                    path += "/";
                }

                // Escape percent signs and spaces so the path can be parsed as a URI.
                path = path.replaceAll("%", "%25");
                // This runs after the percent escaping; in the other order, the "%20" just added
                // would become "%2520".
                path = path.replace(" ", "%20");

                // normalize removes "." and ".." segments. URI.create throws
                // IllegalArgumentException for paths that still contain characters invalid in a
                // URI.
                this.resourceFolders.put(resourceNode.getValue("name"), URI.create(path).normalize());
            }
        }
    }


    @NonNull
    public final String getName() {
        return this.name;
    }
}
