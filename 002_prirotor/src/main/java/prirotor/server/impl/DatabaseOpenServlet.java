package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.server.common.AccessController;
import prirotor.server.vectormodule.VectorServiceAccessController;

/**
 * %Servlet for initiating the user session.
 * <p>
 * The returning message is &quot;OK&quot; if the service was successful, or &quot;&lt;ExceptionName&gt;&quot;
 * followed by three lines defining the context of the error, e.g.
 * the reason of the failure. The last line is always &quot;&lt;EOM&gt;&quot;.
 * If the service was performed successfully, the OK line is followed by the
 * session handle, a line with the visible dataset names, the database message
 * followed by &lt;EOM&gt; and possibly the version string. The version string is sent only
 * if available.
 *
 */
public final class DatabaseOpenServlet extends HttpServlet {

    private static final Logger log = LogManager.getLogger("prirotor.server.vectormodule.DatabaseOpen");
    private final ServiceState context;

    public DatabaseOpenServlet(ServiceState context) {
        this.context = context;
    }

    /**
     * GET is handled exactly like POST, so the parameters may come from the query string or the
     * form body.
     */
    @Override
    public final void doGet(HttpServletRequest request,
                            HttpServletResponse response)
            throws IOException, ServletException {
        doPost(request, response);
    }

    @Override
    public final void doPost(HttpServletRequest request,
                             HttpServletResponse response)
            throws IOException, ServletException {

        ServerUtils.setNoCacheHeaders(response);

        String dbName = request.getParameter("db");
        String key = request.getParameter("key");
        String sessionId = GeoUtils.getSessionKey(request);
        String appidStr = request.getParameter("appid");
        String oldHandle = request.getParameter("oldhandle");

        // A missing or empty appid becomes 0; any other non-numeric value makes parseInt throw
        // before a response is written.
        int appId = (appidStr == null || appidStr.isEmpty() ? 0 : Integer.parseInt(appidStr));
        if (key == null) {
            key = "";
        }
        // Preserving all tokens keeps empty fields, so a key starting with "|" yields an empty
        // alias instead of shifting the remaining fields.
        String splitKey[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(key, "|");
        String alias = splitKey.length == 0 ? "" : splitKey[0];

        response.setContentType("application/octet-stream");
        response.setCharacterEncoding("UTF-8");
        PrintWriter output = response.getWriter();
        // When renewing a session, the database named inside the old handle replaces the db
        // parameter.
        if (oldHandle != null) {
            dbName = VectorModuleUtils.decodeHandle(oldHandle);
        }

        DatabaseInfo db = context.findDatabase(dbName);
        if (db == null) {
            writeError(output, "AccessDenied", "", "", "Not a valid database: " + dbName);
            if (log.isDebugEnabled()) {
                log.debug("Invalid database: " + dbName);
            }
            return;
        }

        // A database that requires SSL is refused over a plain connection before any key is
        // examined.
        if (db.requireSsl && !request.isSecure()) {
            writeError(output, "UseSSL", "", "", "Database requires SSL login: " + dbName);
            log.warn("Attempt to open protected database without SSL: " + dbName);
            return;
        }

        File dbFile = db.file;

        Date now = new Date();
        int customerNumber = -1;
        int userType = -1;

        // use an access controller if installed
        boolean customKey = false;
        Object attach = context.attachment;
        if (attach != null && (attach instanceof AccessController)) {
            customKey = true;
        }
        // openSession returns 0 when it does not handle the key, 1 to accept it, and any other
        // value to refuse it; the customer number is returned through arr[0].
        if (customKey) {
            // use custom key
            final int[] arr = new int[]{-1};
            final AccessController ac = (AccessController) attach;
            final int ret = ac.openSession(db.name, key, null, arr);
            if (ret == 0) {
                // Not handled by the access controller, fall back to the license key
                customKey = false;
            } else {
                customerNumber = arr[0];
                // Sessions accepted by the access controller are always recorded with user type 9.
                userType = 9;
                if (ret != 1) {
                    writeError(output, "AccessDenied", "", "", accessDeniedMessage(ret, alias));
                    if (log.isDebugEnabled()) {
                        log.debug("Access denied by access controller to " + db.name + " (" + ret + ")");
                    }

                    return;
                }
            }
        }

        // check if key is valid (if using custom key then this is skipped)
        boolean licensed = customKey;
        if (!licensed) {
            // Starting from an empty key means a key that throws while parsing is reported as an
            // invalid key rather than as an exception.
            LicenseKey licenseKey = LicenseKey.createEmpty();
            try {
                licenseKey = LicenseKey.fromString(key, db.key);
            } catch (Exception e) {
                // Not load the key
            }
            if (!licenseKey.isValid()) {
                writeError(output, "AccessDenied", "", "", "Invalid key.");
                if (log.isDebugEnabled()) {
                    log.debug("AccessDenied, invalid key");
                }

                return;
            }

            long expires = licenseKey.getExpiration();
            customerNumber = licenseKey.getCustomerNumber();
            userType = licenseKey.getCustomerType();

            if (attach != null && (attach instanceof VectorServiceAccessController)) {
                VectorServiceAccessController vsac = (VectorServiceAccessController) attach;
                // For this controller 1 means accepted with no expiry check, 0 means not handled
                // so the key's own expiry still applies, and anything else means denied.
                int ret = vsac.openDatabase(customerNumber, expires, db.name);
                if (ret == 1) {
                    expires = 0; // No further check needed
                } else if (ret != 0) {
                    writeError(output, "AccessDenied", "", "", accessDeniedMessage(ret, alias));
                    if (log.isDebugEnabled()) {
                        log.debug("Access denied by access controller to " + db.name);
                    }

                    return;
                }
            }

            // Restrict access by expire time (expires = 0 means no expiration)
            if (expires != 0) {
                // Expiration is stored in units of 65535 ms, so for example 20000 becomes 20000 *
                // 65535 = 1,310,700,000 ms after the epoch.
                Date dt = new Date(expires * 65535L);
                if (dt.before(now)) {
                    writeError(output, "AccessDenied", "", "", "License key has expired.");
                    if (log.isDebugEnabled()) {
                        log.debug("User license has expired, rejected");
                    }

                    return;
                }
            }
        }

        // Create the handle: 12 bytes of header followed by the database name
        TokenBuffer bb = new TokenBuffer(12 + db.name.length());
        short ip = GeoUtils.parseDottedValue(sessionId);
        // The handle layout is: byte 0 holds the low byte of the time, bytes 1-4 the expiry, bytes
        // 5-8 the customer number, byte 9 the type, bytes 10-11 the session address value, and the
        // database name from byte 12 on.
        bb.data[0] = (byte) (now.getTime() & 0xFF); // Low byte of the current time
        // Expiry of the handle, the timeout is clamped to 1..15
        int minutes = Math.max(1, Math.min(db.handleTimeout, 15));
        // Expiry is written in the same 65535 ms units plus the clamped timeout, so a
        // handleTimeout of 0 gives 1 and a timeout of 60 gives 15.
        bb.writeInt(1, (int) (now.getTime() / 65535L + minutes));
        bb.writeInt(5, customerNumber);
        bb.data[9] = 11; // Type
        bb.data[10] = (byte) ip;
        bb.data[11] = (byte) (ip >> 8);
        bb.writeString(12, db.name);

        // Encrypt the handle so that user enters no other info than db name
        String handle = encrypt(bb); // Handle for the entire session

        // The handle is built before this check, but it is only used once the database directory
        // is known to exist.
        if (!dbFile.isDirectory()) {
            writeError(output, "Failure", "", "", "Database can not be opened: " + dbName);
            if (log.isDebugEnabled()) {
                log.debug("Invalid database: " + dbName);
            }

            return;
        }

        // Store handle and clientId
        String clientHandle = context.worker.logAccess(customerNumber, appId, (short) userType, sessionId,
                handle, oldHandle != null);

        // Delete old handle
        if (oldHandle != null && oldHandle.length() != 0) {
            context.worker.releaseUser(oldHandle, true, customerNumber, sessionId);
        }

        if (log.isDebugEnabled()) {
            log.debug("db=" + db.name + " handle=" + clientHandle + " customer=" + customerNumber + " type=" + userType);
        }

        if (clientHandle == null) {
            writeError(output, "AccessDenied", "", "", "Too many users logged in.");
            log.debug("Too many users logged in, user rejected!");
            return;
        }

        String version = readVersion(dbFile);
        log.trace("Using version " + version + " of " + dbName);

        output.println("OK");
        output.println(clientHandle);
        // Only subdirectories that contain a "1.rlib" tile and that isHidden does not hide are listed,
        // each followed by "|"; the line is empty when names are not public.
        if (db.datasetNamesPublic) {
            File[] files = dbFile.listFiles();
            if (files != null) {
                // Get the first tile of all possible datasets and check if we'll find a dataset.
                for (File file : files) {
                    File tile = new File(file, "1.rlib");
                    if (tile.exists()) {
                        String dsName = file.getName();
                        if (VectorModuleUtils.isHidden(db, dsName)) {
                            continue;
                        }
                        output.print(dsName + "|");
                    }
                }
            }
        }

        output.print("\n");
        output.println(db.message);
        output.println("<EOM>");
        // The version line is sent after <EOM> and only when the version is non-empty, so clients
        // must treat it as optional.
        if (version.length() > 0) {
            output.println(version);
        }
        output.flush();
        output.close();
    }

    private static String encrypt(final TokenBuffer bb) throws ServletException {
        try {
            return bb.encrypt(VectorModuleUtils.getHandleKey());
        } catch (Exception e) {
            // The failure is rethrown with only its message; the original exception is not
            // attached as the cause.
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * Reads version from a file called &quot;version&quot; inside the database.
     */
    private static String readVersion(File dbFile) throws IOException {
        File vFile = new File(dbFile, "version");
        if (vFile.exists()) {
            log.trace("Using version file " + vFile.getAbsolutePath());
            FileInputStream is = new FileInputStream(vFile);
            try {
                // At most 40 bytes are read, and a single read may return fewer, so longer version
                // strings are truncated.
                byte[] b = new byte[40];
                int length = is.read(b);
                if (length < 0) {
                    // Empty version file
                    return "";
                }
                return new String(b, 0, length, "UTF-8");
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    log.warn("Failed to close version file.", e);
                }
            }
        }

        log.trace("Could not find " + vFile.getAbsolutePath());
        return "";
    }

    /**
     * Every error is exactly five lines: the name, three context lines, then <EOM>.
     */
    private static void writeError(PrintWriter output, final String errorName, final String s1, final String s2, final String s3) {
        output.println(errorName);
        output.println(s1);
        output.println(s2);
        output.println(s3);
        output.println("<EOM>");
    }

    private String accessDeniedMessage(int ret, String alias) {
        // 3 means the key has expired
        String appendTxt = ret == 3 ? context.expiredKeyMessage : context.invalidKeyMessage;
        return appendTxt + " Alias name: " + alias;
    }
}
