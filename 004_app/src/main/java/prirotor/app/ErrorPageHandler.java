package prirotor.app;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * HTTP status code error page handler.
 */
public final class ErrorPageHandler extends ErrorHandler {

    @Override
    protected final void writeErrorPageBody(final HttpServletRequest request, final Writer writer, final int code, final String message,
            @SuppressWarnings("unused") final boolean showStacks) throws IOException {

        // write only the status message, without stack traces
        writeErrorPageMessage(request, writer, code, message, request.getRequestURI());
    }
}
