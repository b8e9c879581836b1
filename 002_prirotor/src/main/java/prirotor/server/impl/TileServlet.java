/*
 * Serves one tile image per request. GET and POST take the same path: doPost looks up the named
 * producer, parses tx, ty and zoomStep, builds a TileJob (whose constructor aligns the tile
 * numbers down to the producer's block of columns and rows) and submits it to the producer. The
 * resulting TileBatch is serialized into memory first, so that the exact Content-Length is set
 * before any body bytes are written. Socket and image I/O failures while writing end the request
 * quietly; any other failure is logged and rethrown as ServletException.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import javax.imageio.IIOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/** Servlet serving tile streams of tile producers. */
public final class TileServlet extends HttpServlet {

	// tile producer registry serving requests
	private final @NonNull TileProducerRegistry producers;

	// logger
	private final static @NonNull Logger LOG = LogManager.getLogger("prirotor.server.mapmodule.tiling.producer.Tiles");

	/** Creates tile servlet. */
	public TileServlet(@NonNull TileProducerRegistry producers) {
		this.producers = producers;
	}

	/**
	 * GET requests are handled exactly like POST.
	 */
	@Override protected final void doGet(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws ServletException, IOException {
		RequestUtils.setCorsHeaders(response, "*", "GET,POST");
		ServerUtils.setNoCacheHeaders(response);

		long startTime = System.currentTimeMillis();

		// find producer
		String name = ServerUtils.getRequiredParameterOrFail(request, "name", response);
		// Returns at once when no name came back; the helper was given the response for this case,
		// so nothing more is written here.
		if (name == null) {
			return;
		}
		LocalTileProducer producer = producers.getProducer(name);
		if (producer == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No tile producer with name '%s'.", name));
			return;
		}
		TileProducerInfo info = producer.info;

		// tile coordinates of requested tile
		TileCoordinate coords = parseTileCoords(request);

		// zoomStep indexes tileWidthGeo and tileHeightGeo in TileJob.prepareMap2, so it is bounded
		// by the width array's length here; with 18 zoom steps the valid values are 0 to 17.
		// Unlike an unknown producer, which gets a 400, this exception is not caught here.
		if (coords.zoomStep < 0 || coords.zoomStep >= info.geometry.tileWidthGeo.length) {
			throw new IllegalArgumentException("Undefined zoom step requested");
		}

		// wait for tile producer
		if (LOG.isDebugEnabled()) {
			LOG.debug("Request: " + request.getQueryString());
		}

		TileJob job = new TileJob(info, coords);
		// The image is checked right after submit, so this code relies on submit returning only
		// after the job has run. A null image means production failed, and errorMessage is logged
		// and sent with status 500.
		producer.submit(job);
		if (job.image == null) {
			LOG.error(job.errorMessage);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, job.errorMessage);
			return;
		}

		long mapProductionTime = System.currentTimeMillis();

		// write image stream
		if (LOG.isDebugEnabled()) {
			LOG.debug("Writing tile stream " + name);
		}

		response.setContentType("application/octet-stream");

		try {
			TileBatch batch = job.createStream();
			// Buffering the whole batch lets setContentLength carry the exact byte count. The
			// 20000 is only the initial capacity; the buffer grows as needed.
			try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(20000)) {
				// write image to byte array stream
				batch.writeTo(byteOut);
				// write image bytes to response
				byte[] batchBytes = byteOut.toByteArray();
				response.setContentLength(batchBytes.length);
				try (OutputStream output = response.getOutputStream()) {
					output.write(batchBytes);
				}
			}
		} catch (SocketException | IIOException e) {
			// Socket and image I/O failures end the request without logging, rethrowing or sending
			// an error response.
			return;
		} catch (Exception e) {
			// Any other failure is logged by its message only and wrapped as ServletException for
			// the container.
			LOG.error(e.getMessage());
			throw new ServletException(e);
		}

		long endTime = System.currentTimeMillis();
		if (LOG.isDebugEnabled()) {
			// Splits production time (start until the image is ready) from serialization and
			// sending time. For example, a start at 1000 ms, an image at 1250 ms and an end at
			// 1300 ms log 250 and 50.
			LOG.debug("Map production time=" + (mapProductionTime - startTime)+" tile stream writing time=" + (endTime - mapProductionTime));
		}
	}

	/** Parses tile coordinates from request. */
	private static @NonNull TileCoordinate parseTileCoords(@NonNull HttpServletRequest request) {

		// Every failure, whether a missing parameter or a non-numeric value such as tx=abc,
		// surfaces as IllegalArgumentException carrying the original message.
		try {
			int tx = Integer.parseInt(ServerUtils.getRequiredParameter(request, "tx"));
			int ty = Integer.parseInt(ServerUtils.getRequiredParameter(request, "ty"));
			int zoomStep = Integer.parseInt(ServerUtils.getRequiredParameter(request, "zoomStep"));
			return new TileCoordinate(tx, ty, zoomStep);
		} catch (Exception e) {
			// recast any service exception to illegal argument
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
