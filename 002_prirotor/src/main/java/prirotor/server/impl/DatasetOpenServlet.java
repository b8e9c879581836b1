/*
 * Sends the first tile of a dataset to a client that already holds a session handle. doGet hands
 * over to doPost, which reads the handle and dataset name, parses the handle against the caller's
 * session key to recover the database name and app id, and then checks the dataset. The dataset
 * must exist, not be hidden, resolve inside the database directory and pass any installed
 * VectorServiceAccessController. On success it throttles by the tile size, writes a 10-byte header
 * and the tile bytes, and logs the transfer through the shared worker. Each failure writes only a
 * header carrying an error code and returns.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.server.vectormodule.VectorServiceAccessController;

/**
 * %Servlet for opening a dataset. Returns a 10 byte header followed by tile 1 of the
 * dataset, or a header with an error code. The transferred volume is logged through
 * the worker of the service.
 *
 */
public final class DatasetOpenServlet extends HttpServlet {

    private static final Logger log = LogManager.getLogger("prirotor.server.vectormodule.DatasetOpen");
    /**
     * Shared service state supplies the database lookup, the optional access-controller
     * attachment, the throttle and the worker that records transfers.
     */
    private final ServiceState context;

    public DatasetOpenServlet(ServiceState context) {
        this.context = context;
    }

    /**
     * Forwards GET requests to {@link #doPost}.
     */
    @Override
    public final void doGet(final HttpServletRequest request,
                            final HttpServletResponse response)
            throws IOException {
        doPost(request, response);
    }

    @Override
    public final void doPost(final HttpServletRequest request,
                             final HttpServletResponse response)
            throws IOException {

        ServerUtils.setNoCacheHeaders(response);

        // Try-with-resources closes the stream on every return, including the early error headers,
        // so each reply is complete once doPost exits.
        try (ServletOutputStream os = response.getOutputStream()) {
            response.setContentType("application/octet-stream");
            response.setCharacterEncoding("UTF-8");

            String dsName, handle;
            try {
                handle = request.getParameter("handle");
                dsName = request.getParameter("ds");
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Illegal parameters in request:" + e.getMessage());
                }
                for (Enumeration en = request.getParameterNames(); en.hasMoreElements(); ) {
                    String name = (String) en.nextElement();
                    if (log.isDebugEnabled()) {
                        log.debug(name + "=" + request.getParameter(name));
                    }
                }
                GeoUtils.writeHeaderBytes(os, 999999);
                return;
            }
            String sessionId = GeoUtils.getSessionKey(request);
            if (log.isTraceEnabled()) {
                log.trace("handle=" + handle + " ds=" + dsName);
            }

            String databaseName;
            int appId;
            try {
                // The value passed here is derived from the session key in the same way
                // DatabaseOpenServlet derives the value it packs into bytes 10 and 11 of the
                // handle.
                HandleResult result = VectorModuleUtils.parseHandle(handle, GeoUtils.parseDottedValue(sessionId));
                databaseName = result.databaseName;
                appId = result.appId;
            } catch (InvalidHandleException ex) {
                logInvalidHandle(handle, ex.getMessage());
                // An invalid handle answers 999998, while a handle refused for access answers
                // 999996, so the client can tell the two apart.
                GeoUtils.writeHeaderBytes(os, 999998);
                return;
            } catch (AccessDeniedException ex) {
                logInvalidHandle(handle, ex.getMessage());
                GeoUtils.writeHeaderBytes(os, 999996);
                return;
            }

            // Get the database of the dataset
            DatabaseInfo db = context.findDatabase(databaseName);
            DatasetInfo dsInfo = db.getDataset(dsName);

            // Check that the dataset name seems ok
            if (dsInfo == null || dsInfo.hidden) {
                if (dsInfo != null) {
                    log.warn("Attempt to open hidden dataset " + dsName);
                }

                // Unknown and hidden datasets get the same code, 999997, so the reply does not
                // reveal whether a hidden one exists.
                GeoUtils.writeHeaderBytes(os, 999997);
                return;
            }

            String groupDir = db.file.getAbsolutePath();
            File fch = new File(groupDir + "/" + dsName);
            File pth = new File(groupDir);

            // The dataset name is joined onto the database path as raw text, so a name that does
            // not pass isInsideDirectory is refused with the same 999997 code.
            if (!GeoUtils.isInsideDirectory(pth, fch)) {
                log.warn("Potential attack: will not open dataset " + dsName);
                GeoUtils.writeHeaderBytes(os, 999997);
                return;
            }

            // use an access controller if installed
            Object attachment;
            if ((attachment = context.attachment) != null && (attachment instanceof VectorServiceAccessController)) {
                VectorServiceAccessController ac = (VectorServiceAccessController) attachment;
                int ret = ac.openDataset(appId, databaseName, dsName);
                // 1 means access granted, 0 means the controller does not handle it
                if (ret != 1 && ret != 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Access denied by access controller to " + databaseName + "." + dsName);
                    }
                    GeoUtils.writeHeaderBytes(os, 999997);
                    return;
                }
            }

            // Load tile 1 of the dataset
            SimpleTile tile = new SimpleTile(-1, -1, 0);
            try {
                // A missing tile 1 is treated like an unknown dataset and answered with 999997.
                tile.load(groupDir + "/" + dsName, "1", 0);
            } catch (MissingTileException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Can not open dataset " + dsName);
                }
                GeoUtils.writeHeaderBytes(os, 999997);
                return;
            }

            // Throttling runs before any bytes are written and uses the tile's byte count.
            context.throttle(tile.length);

            // Return header and the data itself
            byte[] h = new byte[10];
            // The header packs the tile length, tile number 1 and 0; a 4096-byte tile gives
            // encodeThreeInts(4096, 1, 0, h). Only the first tile.length bytes of tile.data are
            // sent afterwards.
            GeoUtils.encodeThreeInts(tile.length, Integer.parseInt("1"), 0, h);
            os.write(h, 0, 10);
            os.write(tile.data, 0, tile.length);
            os.flush();

            // The transfer is recorded only after the flush, so a write that throws leaves no
            // record, and the 99 code sets this request apart in the worker's log.
            context.worker.logRequest(handle, tile.length, null, 99, dsName, appId, sessionId);
            if (log.isDebugEnabled()) {
                log.debug("Opened dataset " + dsName + " for " + appId + ", " + tile.length + " bytes");
            }
        }
    }

    private static void logInvalidHandle(final String handle, final String message) {
        if (log.isDebugEnabled()) {
            log.debug("Invalid handle:" + message);
            log.debug("handle=" + handle);
        }
    }
}
