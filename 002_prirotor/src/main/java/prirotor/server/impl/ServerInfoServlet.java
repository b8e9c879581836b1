package prirotor.server.impl;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

import prirotor.server.vectormodule.VectorModule2;

/**
 * Writes the status page of the vector module: version, user limit, databases and aliases.
 */
public final class ServerInfoServlet extends HttpServlet {
    private final VectorModule2 vectorModule;

    public ServerInfoServlet(VectorModule2 vectorModule) {
        this.vectorModule = vectorModule;
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The state shown here changes while the module runs, so the page must not be served from
        // a cache.
        ServerUtils.setNoCacheHeaders(response);
        response.setContentType("text/html; charset=UTF-8");

        // Read once, so the whole page is built from the same state object.
        final ServiceState state = vectorModule.state;
        final HtmlWriter writer = new HtmlWriter(response.getWriter());
        try {
            writer.beginPage();
            writer.writeHead("PriroTor Vector Module Status");
            writer.beginBody();
            writer.writeSubtitle(vectorModule.getModuleKey());
            writer.writeLine("<p>Version: " + VectorModule2.getDefaults() + "<br>");
            writer.writeLine("Maximum concurrent users: " + vectorModule.maxUsers + "<br>");
            writer.writeLine("Service active: " + (state.active ? "yes" : "no") + "</p>");

            writer.writeSubtitle("Databases");
            writer.writeLine("<table border=\"1\" cellspacing=\"0\">");
            writer.writeLine("<tr class=\"tableheader\"><td>Name</td><td>Folder</td><td>Datasets</td><td>Protected</td></tr>");
            // Copied into a TreeMap so the rows come out sorted by database name.
            for (DatabaseInfo db : new TreeMap<>(state.databases).values()) {
                // Names and paths go straight into the markup, so they are HTML-escaped; a
                // database counts as protected when it has a key of its own.
                writer.writeLine("<tr><td>" + StringEscapeUtils.escapeHtml4(db.name) + "</td><td>"
                        + StringEscapeUtils.escapeHtml4(db.file.getAbsolutePath()) + "</td><td>"
                        + db.datasets.size() + "</td><td>" + (db.key != null ? "yes" : "no") + "</td></tr>");
            }
            writer.writeLine("</table>");

            // The alias table is left out entirely when there are no aliases.
            if (!state.aliases.isEmpty()) {
                writer.writeSubtitle("Aliases");
                writer.writeLine("<table border=\"1\" cellspacing=\"0\">");
                writer.writeLine("<tr class=\"tableheader\"><td>Alias</td><td>Database</td></tr>");
                // Sorted by alias name in the same way as the databases.
                for (Map.Entry<String, String> e : new TreeMap<>(state.aliases).entrySet()) {
                    writer.writeLine("<tr><td>" + StringEscapeUtils.escapeHtml4(e.getKey()) + "</td><td>"
                            + StringEscapeUtils.escapeHtml4(e.getValue()) + "</td></tr>");
                }
                writer.writeLine("</table>");
            }
            writer.endBody();
            writer.endPage();
        } finally {
            // Closed in finally, so the response writer is closed even when writing a row fails.
            writer.writer.close();
        }
    }
}
