package prirotor.app;

import java.net.InetAddress;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.InetAccessHandler;

import prirotor.server.impl.RequestUtils;

/**
 * Do not allow remote access to specific web api paths. <br>
 * Other requests go through the parent class address check.
 */
public final class PathInetAccessHandler extends InetAccessHandler {
    private static final Logger log = LogManager.getLogger("prirotor.server.misc.jetty.PathInetAccessHandler");

    /**
     * Compiled path block pattern.
     */
    private final Pattern pattern;

    /**
     * @param regex Chunk of path to block.
     */
    public PathInetAccessHandler(@NonNull final String regex) {
        pattern = Pattern.compile(regex);
    }

    @Override
    protected final boolean isAllowed(final InetAddress inetAddress, final Request httpReq, final HttpServletRequest httpServRequest) {

        // see if path blocked and accessor not allowed
        final String path = RequestUtils.getTrimmedPathInfo(httpServRequest);
        // A blocked path is refused only when the address is not local; otherwise the usual include
        // and exclude rules still apply.
        if (pattern.matcher(path).matches() && !RequestUtils.isLocalAddress(inetAddress)) {
            log.warn("Blocked access to '" + path + "' from " + inetAddress);
            return false;
        }

        // otherwise perform original check
        return super.isAllowed(inetAddress, httpReq, httpServRequest);
    }
}
