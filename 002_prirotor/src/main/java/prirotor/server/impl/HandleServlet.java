package prirotor.server.impl;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Delivers a handle for a WebMap configuration with a tiled map, after
 * checking the access rights of the requesting page.
 */
public final class HandleServlet extends HttpServlet {

    /** Checks the access to handles. */
    private final AccessState handleService;
    /** The registry of WebMap configurations. */
    private final WebMapRegistry mapService;

    private final static Logger logger = LogManager.getLogger("prirotor.server.webmapmodule.GetHandle");

    /** Create a new instance.
     * @param mapService The registry of WebMap configurations.
     * @param handleService Checks the access to handles.
     */
    public HandleServlet(WebMapRegistry mapService, AccessState handleService) 
    {
        this.mapService    = mapService;
        this.handleService = handleService;
    }

    @Override
    protected final void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException {
        // GET and POST are handled identically.
        doPost(request, response);
    }

    /** 
     * Delivers a handle to a tiled map configuration.
     */
    @Override
    protected final void doPost(HttpServletRequest request,
                         HttpServletResponse response) throws IOException {

        // Response is JavaScript
        ServerUtils.setNoCacheHeaders(response);
        // Errors below are written into the script body with status 200, so the page can load the
        // script and read the error.
        StructuredWriter out = ServerUtils.createResponse(request, response, "javascript", null, true);
        
        String name;

        // Get name of the WebMap configuration.
        if ((name = request.getParameter("name")) == null) {
            out.writeError("PARAM_ERROR", "Missing parameter: name", HttpServletResponse.SC_OK);
            return;
        }
        
        // Get URL of page accessing the service - this is necessary for restricted access to 
        // handles
        String referer = request.getHeader("Referer");
        // The Referer header takes precedence over the referer parameter. With neither, an empty
        // string goes to the access check, as does a missing key.
        if (referer == null)
            referer = request.getParameter("referer");
        if (referer == null)
            referer = "";
        
        // Same for key
        String key;
        if ((key = request.getParameter("key")) == null)
            key = "";
        
        // Get access for the handle.
        int[] ageMinutes = new int[1];
        int access;
        // Results 2 and 3 reject the request, and any other result proceeds. ageMinutes is filled
        // by the call but not used here.
        if ((access = handleService.open(name, key, referer, ageMinutes, false)) == 2) {
            out.writeError("ACCESS_DENIED", "May not be used from this page.", HttpServletResponse.SC_OK);
            
            return;
        } else if (access == 3) {
            out.writeError("ACCESS_DENIED", "May no longer be used from this page.", HttpServletResponse.SC_OK);
            
            logger.warn("Expired handle requested.");
            
            return;
        }
        
        // Find the WebMap configuration.
        WebMapConfig config;
        if ((config = mapService.getWebMap(name)) == null) {
            out.writeError("NO_SERVICE", "No such WebMap configuration.", HttpServletResponse.SC_OK);
            
            return;
        }
        
        PendingEntry tiledMap;
        if ((tiledMap = config.tiledMap) == null) {
            out.writeError("NO_SERVICE", "No such TiledMap configuration.", HttpServletResponse.SC_OK);
            
            return;
        }

        long timeout = config.sessionTimeout;
        
        // Create complete tile server url
        URL url;
        if ((url = tiledMap.url) == null) {
            URL requestUrl = new URL(request.getRequestURL().toString());
            url = new URL(requestUrl, tiledMap.basePath);
        }

        // Write response - this can be loaded as a script in the HTML page
        out.beginObject("handle");
          out.writeValue("timeout",        Long.toString(timeout));
          if (tiledMap.copyright != null)
            out.writeString("copyright",   tiledMap.copyright);
          out.writeString("tileServiceUrl",url.toExternalForm());
          out.writeString("tileServiceName",tiledMap.name);
        out.endObject();
        
        out.finish();
    }

}
