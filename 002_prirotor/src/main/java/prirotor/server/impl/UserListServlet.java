/*
 * Renders an HTML page listing either the current users or, with old=true, the logged-out users.
 * The text comes from the vector module's service and its whois URL.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import prirotor.server.vectormodule.VectorModule2;

public final class UserListServlet extends HttpServlet {
    private final VectorModule2 vectorModule;
    
    public UserListServlet(VectorModule2 vectorModule) {
        this.vectorModule = vectorModule;
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        ServerUtils.setNoCacheHeaders(response);
        
        String oldString = request.getParameter("old");
        
        // Only the exact lowercase value true selects the logged-out list; a missing parameter or
        // any other value shows current users.
        boolean old = "true".equals(oldString);
        
        response.setContentType("text/html; charset=UTF-8");
        
        HtmlWriter writer = new HtmlWriter(response.getWriter());

        try {
            writer.beginPage();

            writer.writeHead(old ? "PriroTor Logged Out Server Users" : "PriroTor Current Server Users");
            
            writer.beginBody();
            
            // The logged-out list comes from renderTiles and the current list from renderUsers;
            // either string is inserted into the page exactly as returned.
            if (old) {
                writer.writeSubtitle("Logged out users");
                final String oldList = vectorModule.getVectorService().renderTiles(vectorModule.whoisUrl);
                writer.writeLine(oldList);
            } else {
                writer.writeSubtitle("Current users");
                final String oldList = vectorModule.getVectorService().renderUsers(vectorModule.whoisUrl);
                writer.writeLine(oldList);
            }
            writer.endBody();
            
            writer.endPage();
        } finally {
            // The underlying writer is closed even when rendering throws.
            writer.writer.close();
        }

    }
}
