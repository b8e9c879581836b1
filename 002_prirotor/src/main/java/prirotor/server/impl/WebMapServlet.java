/*
 * Handles GET and POST alike. It looks up the tiled map named in the request in the WebMapRegistry
 * and passes the request to that entry's loadingImage handler. A missing name parameter is left to
 * ServerUtils, and its null result ends the request here.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards requests to the handler of a named tiled map configuration.
 */
public final class WebMapServlet extends HttpServlet {
    
    // Webmap service to access.
    private final WebMapRegistry mapService;
    
    public WebMapServlet(WebMapRegistry mapService) {
        this.mapService = mapService;
    }

    @Override
    protected final void doGet(final HttpServletRequest request,
                         final HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected final void doPost(final HttpServletRequest request,
                         final HttpServletResponse response) throws IOException {
        // Get the name of the known, configured Tiling service
        final String name = ServerUtils.getRequiredParameterOrFail(request, "name", response); 
        if (name == null)
            return;
        
        PendingEntry entry;
        // getTiledMap returns null for an unknown name. For name=foo with no such entry, the
        // client gets a 400 whose message contains 'foo'.
        if ((entry = mapService.getTiledMap(name)) == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No WebMap configuration with name '%s'.", name));
            return;
        }
        
        // Handle request
        entry.loadingImage.handle(request, response);
    }
}
