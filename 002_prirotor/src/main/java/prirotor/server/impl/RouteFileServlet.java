/*
 * Serves a previously generated route file as raw bytes. GET goes to the same handler as POST. The
 * id parameter is mapped to a subdirectory of the route module's route directory, the id and the
 * optional seqno choose the file inside it, and that file is streamed to the response.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import prirotor.server.routemodule.RouteModule1;

/**
 * Sends an existing route to the client.
 */
public final class RouteFileServlet extends HttpServlet {
	private final RouteModule1 routeModule;

	public RouteFileServlet(final RouteModule1 routeModule) {
		super();
		this.routeModule = routeModule;
	}

	protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		this.doPost(request, response);
	}

	protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		RequestUtils.setCorsHeaders(response, "*", "GET,POST");
		
		// Validate parameters:

		final String id;
		// A missing id is rejected with 400 before any other parameter is read.
		if ((id = request.getParameter("id")) == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: id");
			return;
		}

		final String seqParam;
		// An absent seqno means sequence 0.
		final int seqNo = ((seqParam = request.getParameter("seqno")) == null) ? 0 : Integer.parseInt(seqParam);

		final String routeDirName;
		try {
			// Any exception while deriving the directory name from the id becomes a 400 that
			// carries its message.
			routeDirName = ServerUtils.extractId(id);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid id: " + e.getMessage());
			return;
		}

		try {

			// Transmit the route file:
		
			final File file = new File(new File((this.routeModule).routeDirectory, routeDirName), ServerUtils.buildRouteKey(id, seqNo));
			try (FileInputStream inputStream = new FileInputStream(file)) {
				response.setContentType("application/octet-stream");
				try (ServletOutputStream outputStream = response.getOutputStream()) {
					try {
						Streams.copy(inputStream, outputStream);
					} finally {
						outputStream.flush();
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Reached when the file cannot be opened, which happens before the content type is set
			// or the output stream is taken, so the error can still be sent.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No route found with id '%s'.", id));
		}
	}

}
