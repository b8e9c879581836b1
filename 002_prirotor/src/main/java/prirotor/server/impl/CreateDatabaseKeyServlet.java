package prirotor.server.impl;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates a new random database key, to be set as the "key" of a database (or as the module's
 * defaultDatabaseKey).
 */
public final class CreateDatabaseKeyServlet extends HttpServlet {
    /**
     * One SecureRandom per servlet is shared by concurrent requests; SecureRandom allows use from
     * several threads.
     */
    private final SecureRandom random = new SecureRandom();

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        ServerUtils.setNoCacheHeaders(response);
        // 16 bytes give 128 random bits. A new key is made on every request and nothing is stored.
        final byte[] key = new byte[16];
        random.nextBytes(key);

        response.setContentType("text/html; charset=UTF-8");
        final HtmlWriter writer = new HtmlWriter(response.getWriter());
        try {
            writer.beginPage();
            writer.writeHead("PriroTor Create Database Key");
            writer.beginBody();
            writer.writeSubtitle("New database key");
            writer.writeLine("<pre>" + Base64Codec.getInstance().encode(key) + "</pre>");
            writer.endBody();
            writer.endPage();
        } finally {
            writer.writer.close();
        }
    }
}
