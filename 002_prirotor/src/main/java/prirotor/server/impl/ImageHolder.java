/*
 * Models the three ways an image request can be answered, each as a subclass whose handle writes
 * the whole response: stream a file, redirect, or send 404. The private constructor means only the
 * nested classes can extend it. Callers pick an outcome first and later call handle once with the
 * servlet request and response.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ImageHolder {
    private ImageHolder() {
    }

    abstract public void handle(HttpServletRequest req, HttpServletResponse resp)
        throws IOException;

    public static final class FileResponse extends ImageHolder {
        private final File file;

        public FileResponse(File file) {
            this.file = file;
        }

        @Override
        public final void handle(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
            final String nativePath = this.file.getAbsolutePath();

            // The extension is the text after the last dot, lowercased, so /img/Logo.PNG is served
            // as image/png.
            final int extensionStart = nativePath.lastIndexOf('.') + 1;
            final String extension = nativePath.substring(extensionStart).toLowerCase();

            resp.setContentType("image/" + extension);
            ServerUtils.serveFile(this.file, req, resp, 864000L);
        }
    }

    public static final class RedirectResponse extends ImageHolder {
        private final String uri;

        public RedirectResponse(String uri) {
            this.uri = uri;
        }

        @Override
        public final void handle(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
            resp.sendRedirect(this.uri);
        }
    }

    public static final class NotFoundResponse extends ImageHolder {

        public NotFoundResponse() {
        }

        @Override
        public final void handle(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
