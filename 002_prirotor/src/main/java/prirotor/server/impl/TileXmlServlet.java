/*
 * Answers with an XML description of a tile producer: its image format, grid origin,
 * nominal-to-meter factor, tile pixel size, and column and row counts, plus one ZoomStep element
 * per zoom step giving the geographic tile size. The producer is looked up by the given name
 * first, then by the name the access manager resolves it to. The XML text is built once and stored
 * in the producer info's extra field, and each later request for that producer writes the stored
 * text without rebuilding it.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

/** Returns XML description of requested tile producer. */
public final class TileXmlServlet extends HttpServlet {

	/** Tile producer registry. */
	private final @NonNull TileProducerRegistry producerRegistry;

	/** Service access manager. */
	private final @NonNull AccessManager keyChecker;

	/** Creates XML servlet. */
	public TileXmlServlet(@NonNull TileProducerRegistry producerRegistry, @NonNull AccessManager keyChecker) {
		this.producerRegistry = producerRegistry;
		this.keyChecker = keyChecker;
	}

	@Override protected final void doGet(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws ServletException, IOException
			{
		doPost(request, response);
	}

	@Override protected final void doPost(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws ServletException, IOException {
		RequestUtils.setCorsHeaders(response, "*", "GET,POST");
		ServerUtils.setNoCacheHeaders(response);

		// get tile producer
		String name = ServerUtils.getRequiredParameterOrFail(request, "name", response);
		if (name == null) {
			return;
		}
		LocalTileProducer producer = producerRegistry.getProducer(name);
		if (producer == null) {
			// When the plain name is unknown, the access manager maps it to a full entry name for
			// the map2 tileproducer service, and the lookup is retried once with that name. The
			// 400 message quotes the name as sent.
			String resolvedName = keyChecker.resolveServiceUrl("map2", "tileproducer", name);
			producer = producerRegistry.getProducer(resolvedName);
			if (producer == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No tile producer with name '%s'.", name));
				return;
			}
		}
		TileProducerInfo state = producer.info;

		// create xml text of the description
		if (state.extra == null) {
			// Runs only while extra is still null. The finished text is stored there at the end,
			// so the description is built once per producer info and then reused.
			StringBuilder text = new StringBuilder();

			text.append("<TileProducer\n");

			text.append("imageFormat=\"").append(state.imageFormat).append("\"\n");

			text.append("originX=\"").append(state.geometry.originX).append("\"\n");
			text.append("originY=\"").append(state.geometry.originY).append("\"\n");

			text.append("nominalToMeter=\"").append(state.geometry.nominalToMeter).append("\"\n");

			text.append("tileWidthPix=\"").append(state.geometry.tileWidthPix).append("\"\n");
			text.append("tileHeightPix=\"").append(state.geometry.tileHeightPix).append("\"\n");

			// nX and nY carry the producer's columns and rows, the block size that TileJob aligns
			// tile numbers to.
			text.append("nX=\"").append(state.columns).append("\"\n");
			text.append("nY=\"").append(state.rows).append("\"\n");

			text.append(">\n");

			// Emits one ZoomStep per entry of tileWidthGeo. tileHeightGeo is read with the same
			// index, so it must be at least as long.
			for (int i = 0; i < state.geometry.tileWidthGeo.length; i++) {
				text.append("<ZoomStep\n");

				text.append("tileWidthGeo=\"").append(state.geometry.tileWidthGeo[i]).append("\"\n");
				text.append("tileHeightGeo=\"").append(state.geometry.tileHeightGeo[i]).append("\"\n");

				text.append("/>\n");
			}

			text.append("</TileProducer>\n");

			state.extra = text.toString();
		}

		// write it out
		response.setContentType("text/xml");
		try (OutputStream output = response.getOutputStream()) {
			// The declaration names ISO-8859-1, and both parts are encoded with that charset, so
			// characters outside it in the stored text are replaced during encoding.
			output.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n".getBytes(StandardCharsets.ISO_8859_1));
			output.write(state.extra.getBytes(StandardCharsets.ISO_8859_1));
		}
	}
}
