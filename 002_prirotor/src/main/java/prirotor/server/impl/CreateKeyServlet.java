package prirotor.server.impl;

import java.io.IOException;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

import prirotor.server.vectormodule.VectorModule2;

/**
 * Writes the form for creating a client key of a database; the form is sent to CreateClientKey.
 */
public final class CreateKeyServlet extends HttpServlet {
    private final VectorModule2 vectorModule;

    public CreateKeyServlet(VectorModule2 vectorModule) {
        this.vectorModule = vectorModule;
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        ServerUtils.setNoCacheHeaders(response);
        response.setContentType("text/html; charset=UTF-8");

        final HtmlWriter writer = new HtmlWriter(response.getWriter());
        try {
            writer.beginPage();
            writer.writeHead("PriroTor Create Client Key");
            writer.beginBody();
            writer.writeSubtitle("Create client key");
            writer.writeLine("<form action=\"CreateClientKey\" method=\"post\"><table>");
            writer.writeLine("<tr><td>Database</td><td><select name=\"db\">");
            // The names are copied into a TreeSet so the options appear in natural String order.
            for (String name : new TreeSet<>(vectorModule.state.databases.keySet())) {
                // The same escaped name serves as value and label; the browser unescapes the
                // value, so CreateClientKey receives the raw name to look up.
                final String n = StringEscapeUtils.escapeHtml4(name);
                writer.writeLine("<option value=\"" + n + "\">" + n + "</option>");
            }
            writer.writeLine("</select></td></tr>");
            writer.writeLine("<tr><td>Customer number</td><td><input name=\"customer\" value=\"0\"></td></tr>");
            // The option values 1 to 3 are the type numbers that CreateClientKeyServlet parses;
            // the labels are only shown.
            writer.writeLine("<tr><td>Type</td><td><select name=\"type\"><option value=\"1\">standard</option>"
                    + "<option value=\"2\">evaluation</option><option value=\"3\">demo</option></select></td></tr>");
            // Left empty, the expiry becomes 0 in CreateClientKeyServlet.
            writer.writeLine("<tr><td>Expires (yyyy-mm-dd, empty for never)</td><td><input name=\"expires\"></td></tr>");
            writer.writeLine("<tr><td>Requires SSL</td><td><input type=\"checkbox\" name=\"secure\" value=\"true\"></td></tr>");
            writer.writeLine("</table><input type=\"submit\" value=\"Create\"></form>");
            writer.endBody();
            writer.endPage();
        } finally {
            writer.writer.close();
        }
    }
}
