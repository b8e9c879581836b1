/*
 * Builds a read-only admin window listing the host name, version, server id, Java version, JVM
 * memory figures and the server's data folder as an XHTML bullet list. The text is assembled once
 * in the constructor, so the figures are a snapshot from when the window was created and do not
 * refresh. Lookup failures fall back to placeholder text, so the window is still built.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerStatusWindow extends Window {
    private static final Logger logger = LogManager.getLogger("prirotor.server.admin.ServerStatusWindow");

    private final PriroTorServer owner;

    public ServerStatusWindow(final PriroTorServer priroTorServer) {
        super("Server Status");
        setName("server_status");
        owner = priroTorServer;
        addComponent(UiFactory.heading1Label("Server Status"));
        addComponent(new Label(buildInfo(), Label.CONTENT_XHTML));
    }

    private String buildInfo() {
        String serverName = "UnknownHost";
        // Falls back to "UnknownHost" when the local host name cannot be resolved; the error is
        // only logged.
        try {
            serverName = InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException ex) {
            logger.error("Failed to retrieve hostname", ex);
        }

        final ServerUtils version = PriroTorServer.getVersion();
        final String serverId = ServerUtils.buildServerId(version);
        final String javaVersion = System.getProperty("java.version", "Unknown");
        // Free and total describe the heap the JVM currently holds, and max is the limit it may
        // grow to; each figure is formatted by Strings.formatBytes.
        final long freeMemory = Runtime.getRuntime().freeMemory();
        final long totalMemory = Runtime.getRuntime().totalMemory();
        final long maxMemory = Runtime.getRuntime().maxMemory();

        final StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        sb.append("<li>").append("Release: June 2020").append("</li>");
        sb.append("<li>").append("Version: ").append(version).append("</li>");
        sb.append("<li>").append("Server Name: ").append(serverName).append("</li>");
        sb.append("<li>").append("Server ID: ").append(serverId).append("</li>");
        sb.append("<li>").append("Java Version: ").append(javaVersion).append("</li>");
        sb.append("<li>").append("Free Memory for the Java VM: ")
                .append(Strings.formatBytes(freeMemory)).append("</li>");
        sb.append("<li>").append("Total Memory for the Java VM: ")
                .append(Strings.formatBytes(totalMemory)).append("</li>");
        sb.append("<li>").append("Max Memory for the Java VM: ")
                .append(Strings.formatBytes(maxMemory)).append("</li>");
        sb.append("<li>").append("Server Home Folder: ").append(homeFolderPath()).append("</li>");
        sb.append("</ul>");

        // Adds a warning paragraph when ServerUtils2 reports low memory.
        if (ServerUtils2.isLowMemory()) {
            sb.append("<p class=\"warning\">");
            sb.append("    The maximum amount of memory available for the Java VM seems low. ");
            sb.append("    Please consider increasing it.");
            sb.append("</p>");
        }

        return sb.toString();
    }

    /**
     * Returns the canonical path of owner.dataDir; if it cannot be resolved, an error notification
     * is shown and "<unknown>" is returned so the list is still built.
     */
    private String homeFolderPath() {
        try {
            return owner.dataDir.getCanonicalPath();
        } catch (final IOException ex) {
            showNotification("Failed to get server home folder<br/>",
                    ex.getMessage(), Notification.TYPE_ERROR_MESSAGE);
            return "<unknown>";
        }
    }
}
