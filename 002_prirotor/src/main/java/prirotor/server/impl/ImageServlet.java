package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Loads images from a given url and returns them. */
public final class ImageServlet extends HttpServlet {

    private final static Logger logger = LogManager.getLogger("prirotor.server.webmapmodule.GetImage");

    @Override
    protected final void doGet(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException 
    {
        // GET and POST are handled identically.
        doPost(request, response);
    }

    @Override
    protected final void doPost(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException 
    {
        // Get the image url
        final String image = ServerUtils.getRequiredParameterOrFail(request, "url", response); 
        // A null means the parameter is missing, and the request ends here.
        if (image == null)
            return;
        
        try {
            // Try to open the url
            final URL url = new URL(image);
            final String protocol = url.getProtocol();
            // Only http and https are fetched. Any other protocol is rejected through the catch
            // block with status 400.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
                throw new MalformedURLException("Unsupported protocol: "+protocol);
            if (logger.isTraceEnabled())
                logger.trace("Trying to get image "+url.toExternalForm());
            
            // Get result
            copyImage(url.openConnection(), response);
        } catch (Exception e) {
            // On error send error code
            final String message = "Failed to get image: "+image;
            logger.warn(message, e);
            // Every failure, an unreachable host included, is answered with 400 and the requested
            // URL in the message.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
        }
    }
    
    /** 
     * Copies the image pointed to by the given url to the servlet response.
     * @param connection The opened connection to the image resource. 
     * @param response The servlet response to copy the data to.
     */
    private static void copyImage(final URLConnection connection, 
                           final HttpServletResponse response) 
        throws IOException 
    {
        // Check the connection
        RequestUtils.trustAllHosts(connection);
        
        // The remote content type is passed on unchanged, before the body is copied.
        response.setContentType(connection.getContentType());
        try (
                InputStream is = connection.getInputStream();
                OutputStream os = response.getOutputStream();
            ) {
            // Copy data
            IOUtils.copy(is, os);
        }
    }
}
