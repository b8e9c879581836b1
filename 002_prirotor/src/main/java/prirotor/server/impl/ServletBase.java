/*
 * Base for servlets that render FreeMarker templates; GET and POST take the same path. The request
 * URI after the context path is split at its first slash. The subclass builds the model through
 * buildModel, the value from GeoUtils.getKeyParameter is added under "key", and the template named
 * by the part from that slash onward is rendered. Templates load either from a directory under
 * src/main/resources, relative to the working directory, or from the classpath relative to this
 * class. A missing slash or template gives 404, and an HttpStatusException from buildModel gives
 * its own status code.
 */
package prirotor.server.impl;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ServletBase extends HttpServlet {
    private static final Logger LOG = LogManager
            .getLogger("prirotor.server.misc.DiagnosticsPagesServlet");

    private final Configuration templateConfig = new Configuration();

    public ServletBase(String templateRoot, boolean rootOnFileSystem) {
        if (rootOnFileSystem) {
            try {
                final File srcDir = new File("src/main/resources/");
                final File templateDir = new File(srcDir, templateRoot);
                // A missing or unreadable directory throws IOException here. It is rethrown
                // unchecked, so the servlet fails at construction.
                templateConfig.setDirectoryForTemplateLoading(templateDir);
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            templateConfig.setClassForTemplateLoading(ServletBase.class, templateRoot);
        }
        templateConfig.setObjectWrapper(new DefaultObjectWrapper());
    }

    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        final String basePath = req.getContextPath();
        // Example: context path /app and URI /app/diag/status.ftl give path /diag/status.ftl.
        final String path = req.getRequestURI().substring(basePath.length());

        if (LOG.isDebugEnabled()) {
            LOG.debug("Getting diagnostics page for " + path);
        }

        final int indexOfSlash = path.indexOf('/');
        if (indexOfSlash < 0) {
            LOG.warn(path + " does not contain a slash character.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // With the slash at index 0, as in that example, resourceRoot is empty and resourceName is
        // /diag/status.ftl. resourceRoot reaches only buildModel and the log message in
        // loadTemplate.
        final String resourceRoot = path.substring(0, indexOfSlash);
        final String resourceName = path.substring(indexOfSlash);
        final String key = GeoUtils.getKeyParameter(req);

        try {
            final Map<String, Object> model = buildModel(req, resourceRoot);
            // A missing key is stored as an empty string, because FreeMarker rejects null model
            // values.
            model.put("key", key == null ? "" : key);

            final Template template = this.loadTemplate(resourceRoot, resourceName);
            if (template == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            processTemplate(resp, template, model);
        } catch (HttpStatusException e) {
            resp.sendError(e.statusCode, e.getMessage());
        }
    }

    protected abstract Map<String, Object> buildModel(HttpServletRequest req, String page) throws HttpStatusException;

    private static void processTemplate(HttpServletResponse resp, Template template, Map<String, Object> model)
            throws IOException {
        // try-with-resources closes the writer, which flushes the rendered output to the response
        // stream.
        try (Writer w = new OutputStreamWriter(resp.getOutputStream())) {
            template.process(model, w);
        } catch (TemplateException e) {
            LOG.error("Failure processing template.", e);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Only templateName selects the template. An IOException such as a missing file is logged and
     * becomes null, which doPost answers with 404.
     */
    private Template loadTemplate(String contentName, String templateName) {
        try {
            return this.templateConfig.getTemplate(templateName);
        } catch (IOException e) {
            LOG.warn("Failed to load resource " + templateName + " for " + contentName, e);
            return null;
        }
    }
}
