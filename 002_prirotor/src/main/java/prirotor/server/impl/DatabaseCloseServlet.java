/*
 * Answers a close request for a handle with the plain-text reply "closed", then asks the
 * database's worker to release that handle for the caller's session. GET and POST run the same
 * code. The handle is resolved against the session key to find its query id, and -1 is sent when
 * the handle cannot be resolved. The reply is written and closed before any release work starts.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DatabaseCloseServlet extends HttpServlet
{
    /**
     * Debug output goes to the logger with this name, not the class name, so that name must be
     * enabled to see the handle.
     */
    private static final Logger logger =
        LogManager.getLogger("prirotor.server.vectormodule.DatabaseClose");

    private final ServiceState database;
    public DatabaseCloseServlet(ServiceState database)
    {
        this.database = database;
    }

    /**
     * GET is served exactly like POST, so either method releases the handle.
     */
    @Override public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        doPost(request, response);
    }

    @SuppressWarnings("resource")
    @Override public void doPost(HttpServletRequest request, HttpServletResponse response)
               throws IOException, ServletException
    {
        // Encoding and headers are set before getWriter is called, because a servlet writer takes
        // its character encoding when it is obtained.
        ServerUtils.setNoCacheHeaders(response);
        response.setCharacterEncoding("UTF-8");

        final String handle = request.getParameter("handle");

        // The reply is sent first, so the client receives "closed" even when parsing fails or the
        // release itself throws.
        try (PrintWriter out = response.getWriter())
        {
            response.setContentType("text/plain");
            out.println("closed");
            out.flush();
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("handle=" + handle);
        }
        // The same session key is used to parse the handle and is passed on to releaseUser.
        String sessionKey = GeoUtils.getSessionKey(request);
        int queryId;
        try
        {
            // If the handle cannot be parsed or access is denied, queryId becomes -1, and
            // releaseUser is still called with the raw handle.
            queryId = VectorModuleUtils.parseHandle(handle, GeoUtils.parseDottedValue(sessionKey)).appId;
        }
        catch (InvalidHandleException ex)
        {
            queryId = -1;
        }
        catch (AccessDeniedException e)
        {
            queryId = -1;
        }

        database.worker.releaseUser(handle, false, queryId, sessionKey);
    }
}
