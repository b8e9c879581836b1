/*
 * Serves module administration over HTTP: the command parameter selects listing modules, reporting
 * one module's status, or starting, stopping or restarting it, and GET is handled exactly like
 * POST. Each branch answers through a StructuredWriter from ServerUtils after no-cache headers are
 * set; an unknown or missing command gets only the headers. Start, stop and restart failures are
 * logged and still answered with an empty JSON body, so the response carries no error; the info
 * command shows the resulting state.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ModulesServlet extends HttpServlet {
    private static final Logger logger = LogManager.getLogger("prirotor.server.admin.ModulesInfo");

    private final ModuleManager modules;

    public ModulesServlet(final ModuleManager modules) {
        this.modules = modules;
    }

    @Override
    public final void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    public final void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        final String command = request.getParameter("command");
        ServerUtils.setNoCacheHeaders(response);

        if ("list".equals(command)) {
            // Each flag is true only for the value "true" in any letter case; a missing parameter
            // counts as false.
            final boolean links = "true".equalsIgnoreCase(request.getParameter("links"));
            final boolean startedOnly = "true".equalsIgnoreCase(request.getParameter("startedOnly"));

            // Sorts a copy by id, so the output order is stable and the manager's own collection
            // is left unchanged.
            final ArrayList<ModuleHolder> list = new ArrayList<>(modules.getModules());

            list.sort(Comparator.comparing(ModuleHolder::getId));

            final StructuredWriter w = ServerUtils.createResponse(request, response, "json", "UTF-8", true);
            w.beginArray("items");
            for (final ModuleHolder holder: list) {
                // With startedOnly set, modules that are not running are skipped.
                if (startedOnly && !holder.started) {
                    continue;
                }
                final String className = holder.className;
                w.beginObject("item");
                    w.writeString("clazz", className);
                    w.writeString("displayName", holder.getId());
                    if (links) {
                        w.beginArray("links");
                        final List<DocumentLink> descriptions = holder.module.getEntries();

                        // Link paths are built from the module's name, while displayName above
                        // uses its id.
                        final String name = holder.getName();
                        final String prefix = "../" + name;
                        for (final DocumentLink ld: descriptions) {
                            w.beginObject("link");
                                w.writeString("title", ld.title);
                                w.writeString("icon", joinPath(prefix, ld.icon));
                                w.writeString("url", linkUrl(name, ld.url));
                            w.endObject();
                        }
                        w.endArray();
                    }
                w.endObject();
            }
            w.endArray();
            w.finish();
        } else if ("info".equals(command)) {
            final String className = request.getParameter("clazz");
            final ModuleHolder holder = modules.getModule(className);

            final StructuredWriter w = ServerUtils.createResponse(request, response, "javascript", "UTF-8", true);
            w.beginObject("module");
                // Status is the string "1" for a started module and "0" otherwise, written in
                // javascript format instead of JSON.
                w.writeValue("status", holder.started ? "1" : "0");
            w.endObject();
            w.finish();
        } else if ("start".equals(command)) {
            final String className = request.getParameter("clazz");
            final ModuleHolder holder = modules.getModule(className);
            try {
                holder.start();
            } catch (final Exception ex) {
                logger.error("Failed to start module.", ex);
            }
            finishJson(request, response);
        } else if ("stop".equals(command)) {
            final String className = request.getParameter("clazz");
            final ModuleHolder holder = modules.getModule(className);
            try {
                holder.stop();
            } catch (final Exception ex) {
                logger.error("Failed to stop module.", ex);
            }
            finishJson(request, response);
        } else if ("restart".equals(command)) {
            final String className = request.getParameter("clazz");
            final ModuleHolder holder = modules.getModule(className);
            // Restart is stop then start; if stop throws, start is skipped and the failure is
            // logged.
            try {
                holder.stop();
                holder.start();
            } catch (final Exception ex) {
                logger.error("Failed to restart module.", ex);
            }
            finishJson(request, response);
        }
    }

    /**
     * Writes an empty JSON body, used to acknowledge start, stop and restart.
     */
    private static void finishJson(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        final StructuredWriter w = ServerUtils.createResponse(request, response, "json", "UTF-8", true);
        w.finish();
    }

    /**
     * A url beginning with "%VAADIN%/" (9 characters) is rewritten under ../vaadin/ with the id
     * prefixed, e.g. id maps and %VAADIN%/app give ../vaadin/maps__app; any other url is resolved
     * relative to ../id.
     */
    static String linkUrl(final String id, final String url) {
        if (url.startsWith("%VAADIN%/")) {
            final String path = url.substring(9);
            return "../vaadin/" + id + "__" + path;
        } else {
            final String prefix = "../" + id;
            return joinPath(prefix, url);
        }
    }

    /**
     * Absolute urls (containing ://) and root paths (starting with /) are returned unchanged;
     * anything else is prefixed, e.g. ../maps and help.html give ../maps/help.html.
     */
    static String joinPath(final String prefix, final String url) {
        if (url.contains("://") || url.startsWith("/")) {
            return url;
        } else {
            return prefix + '/' + url;
        }
    }
}
