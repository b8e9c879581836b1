package prirotor.server.impl;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import prirotor.server.vectormodule.VectorModule2;

/**
 * Creates a client key for a database of the vector module, from the form of CreateKeyServlet.
 */
public final class CreateClientKeyServlet extends HttpServlet {
    private final VectorModule2 vectorModule;

    public CreateClientKeyServlet(VectorModule2 vectorModule) {
        this.vectorModule = vectorModule;
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // GET is handled like POST, so the fields may also come in the query string.
        doPost(request, response);
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        ServerUtils.setNoCacheHeaders(response);

        final DatabaseInfo db = vectorModule.state.findDatabase(request.getParameter("db"));
        if (db == null || db.key == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown database or database without a key.");
            return;
        }
        final String key;
        try {
            // A missing parameter makes trim throw NullPointerException, which the catch below
            // turns into the same 400 as a non-numeric value.
            final int customer = Integer.parseInt(request.getParameter("customer").trim());
            final int type = Integer.parseInt(request.getParameter("type").trim());
            final String expires = request.getParameter("expires");
            // A blank or missing date gives 0, which the form describes as never expiring.
            // Otherwise the value is midnight of that day in the server's default time zone.
            final long expiry = StringUtils.isBlank(expires) ? 0L
                    : new SimpleDateFormat("yyyy-MM-dd").parse(expires.trim()).getTime();
            // Only the exact value "true", which the checkbox sends, requires SSL; an unchecked
            // box sends no parameter at all.
            key = HandleGenerator.create(customer, type, expiry).toHandleString(db.key,
                    "true".equals(request.getParameter("secure")));
        } catch (NumberFormatException | NullPointerException | ParseException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid customer number, type or date.");
            return;
        } catch (Exception e) {
            // Other failures, such as those from creating the key, go to the container as a
            // ServletException rather than a 400.
            throw new ServletException(e.getMessage(), e);
        }

        response.setContentType("text/html; charset=UTF-8");
        final HtmlWriter writer = new HtmlWriter(response.getWriter());
        try {
            writer.beginPage();
            writer.writeHead("PriroTor Client Key");
            writer.beginBody();
            writer.writeSubtitle("Client key for " + db.name);
            writer.writeLine("<pre>" + StringEscapeUtils.escapeHtml4(key) + "</pre>");
            writer.endBody();
            writer.endPage();
        } finally {
            // Closing the writer in finally ends the response even when writing the page fails.
            writer.writer.close();
        }
    }
}
