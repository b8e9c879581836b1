/*
 * Handles HTTP requests that add or remove entries in an AliasConfig obtained from a Cursor. A
 * change fetches the registry with next(), modifies it, and then calls close() on the same cursor
 * through saveAliases. That call writes an empty JSON success response, or a 500 error if close()
 * throws WrappedServerException. Parameter problems get a JSON 400 error, and every error is also
 * logged.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AliasServlet extends HttpServlet {

	private static final Logger logger = LogManager.getLogger("prirotor.server.admin.Aliases");

	private final Cursor<AliasConfig> readerWriter;

	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by all requests of the
	 * servlet, so it is used only while synchronized on it.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public AliasServlet(final Cursor<AliasConfig> readerWriter) {
		this.readerWriter = readerWriter;
	}

	@Override
	public final void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		// GET is handled exactly like POST, so the parameters can come in a query string as well
		// as a form body.
		doPost(request, response);
	}

	@Override
	public final void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		final String command = request.getParameter("command");
		// Every request needs a command parameter; without it the request ends here with a 400
		// PARAM_ERROR.
		if (command == null) {
			writeError(request, response, "PARAM_ERROR", "Missing parameter: command", 400);
			return;
		}

		if ("add".equals(command)) {
			final AliasEntry entry = parseAlias(request, response);
			// parseAlias has already written the 400 response when it returns null, so returning
			// here avoids writing a second response.
			if (entry == null) {
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Adding alias " + entry.alias + " for " + entry.aliasFor + " via http.");
			}
			final AliasConfig registry = readerWriter.next();
			// The entry is stored under its alias name, so the remove command later finds it by
			// that same name.
			registry.addAlias(entry.alias, entry);
			saveAliases(request, response);
		}
		else if ("remove".equals(command)) {
			final String alias = request.getParameter("alias");
			if (alias == null) {
				writeError(request, response, "PARAM_ERROR", "Missing parameter: alias", 400);
				return;
			}
			final AliasConfig registry = readerWriter.next();
			registry.removeAlias(alias);
			saveAliases(request, response);
		}
	}

	private static AliasEntry parseAlias(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {

		final String alias = request.getParameter("alias");
		final String aliasFor = request.getParameter("aliasFor");

		if (alias == null || aliasFor == null) {
			writeError(request, response, "PARAM_ERROR", "Missing parameter(s): alias, aliasFor", 400);
			return null;
		}

		// expire is optional. Without it the entry is built by the two-argument constructor with
		// no date.
		final String expire = request.getParameter("expire");

		if (expire == null) {
			return new AliasEntry(aliasFor, alias);
		}

		try {
			final Date expireDate;
			// Parsing holds the lock on the shared format, as its field comment requires. A value
			// not in yyyy-MM-dd form becomes a 400 error instead of an exception.
			synchronized (dateFormat) {
				expireDate = dateFormat.parse(expire);
			}
			return new AliasEntry(aliasFor, alias, expireDate);
		}
		catch (final ParseException e) {
			writeError(request, response, "PARAM_ERROR", "Wrong date format. Should be 'yyyy-MM-dd'.", 400);
			return null;
		}
	}

	private void saveAliases(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

		try {
			// close() acts as the save step. Only after it returns is success written; a
			// WrappedServerException becomes a 500 INTERNAL_ERROR.
			readerWriter.close();
			writeSuccess(request, response);
		}
		catch (final WrappedServerException e) {
			writeError(request, response, "INTERNAL_ERROR", "Could not save new alias!", 500);
		}
	}

	private static void writeSuccess(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {

		// The success response carries no data: the JSON writer is created and finished straight
		// away.
		final StructuredWriter writer = ServerUtils.createResponse(request, response, "json", "UTF-8", true);
		writer.finish();
	}

	private static void writeError(final HttpServletRequest request, final HttpServletResponse response, final String type,
			final String message, final int status) throws IOException {

		final StructuredWriter writer = ServerUtils.createResponse(request, response, "json", "UTF-8", true);
		// Client parameter errors are logged at error level too, before the response is written.
		logger.error(message);
		writer.writeError(type, message, status);
	}
}
