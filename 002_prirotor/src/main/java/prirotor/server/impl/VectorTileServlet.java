/*
 * Serves vector tiles for paths of the form package.dataset/mode with optional x/y segments, and
 * POST behaves as GET. The first segment is split at its last dot. The part before it is a data
 * package name, which is access-checked and resolved to a VectorTileService; the part after it is
 * a dataset name looked up in that service. Dynamic datasets render from all request parameters,
 * while the others need x and y packed into a 64-bit tile key. The rendered bytes are buffered,
 * then sent as binary or, in mode ie, as base64 text.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

/**
 * Servlet for serving vector tiles.
 * 
 */
public final class VectorTileServlet extends HttpServlet {
    private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.GetVectorTile");
    
    private final Map<String, VectorTileService> databases;
    private final PriroTorServer registry;

    /**
     * Construct this servlet
     * @param databases map that provides access to vector tile databases
     * @param registry service registry
     */
    public VectorTileServlet(@NonNull Map<String, VectorTileService> databases, @NonNull PriroTorServer registry) {
		this.databases = databases;
		this.registry = registry;
	}

    @Override
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestUtils.setCorsHeaders(response, "*", "GET,POST");
    	
    	String subPath = RequestUtils.getTrimmedPathInfo(request);
		String[] parts = subPath.split("/");
		if (parts.length < 2) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid url.");
			return;
		}
		String packageAndDataset = parts[0];
    	String mode = parts[1]; //Mode, e.g. 'be' or 'ie'
		
		// The last dot splits the name, so pkg.sub.roads gives package pkg.sub and dataset roads;
		// a segment with no dot gets a 400.
		int idx = packageAndDataset.lastIndexOf('.');
		if (idx == -1) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid dataset name: " + packageAndDataset);
			return;
		}
		String name = packageAndDataset.substring(0, idx); //Name of this data package in the database services
		
		AccessManager accessManager = registry.getAccessServices();
		AccessManager.AccessResult access = accessManager.checkRequestAccess(request, "webmap5", "vectortile", name, true);
		if (! access.isSuccess()) {
			access.sendError(response);
			return;
		}
		// Only be and ie are recognized; ie sends base64 of the non-simple format, and any other
		// mode sends the non-simple format as binary.
		boolean simpleFormat = mode.equals("be");
		boolean base64encoded = mode.equals("ie");
		
		try {
			DatasetService service = findDataset(name, packageAndDataset.substring(idx + 1), accessManager);
			byte[] result = renderTile(service, request, parts, simpleFormat);
		    // Set only after rendering succeeded, so lookup and rendering failures are answered
		    // without it.
		    response.setHeader("Cache-Control", "max-age=8640000");

			if (base64encoded) {
				response.setContentType("text/plain");
				Base64Codec base64 = Base64Codec.getInstance();
				result = base64.encode(result).getBytes();
			} else {
				response.setContentType("arraybuffer");
			}
			try (OutputStream stream = response.getOutputStream()) {
				stream.write(result);
			}
		} catch (RaveException | IllegalArgumentException | IOException ex) {
			logger.error("Error getting vector tile '" + subPath + "'", ex);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
			}
		}
    }
	
	@NonNull
	private static byte[] renderTile(@NonNull DatasetService service, @NonNull HttpServletRequest request, @NonNull String[] parts, boolean simpleFormat) throws RaveException, IOException {
		// The whole tile is built in memory, so errors surface before any byte is sent and the
		// result can be base64-encoded in one piece.
		try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
			if (service.dataset.isDynamicDataset()) {
				// Names and values come back in matching order; getParameter gives only the first
				// value of a repeated parameter.
				String[] parameters = getParameterNames(request);
				String[] values = getParameterValues(request, parameters);
		        service.writeDynamicData(parameters, values, stream, simpleFormat);
			} else {
				// Static tiles need exactly four segments, with x at index 2 and y at index 3.
				if (parts.length != 4) {
					throw new IllegalArgumentException("Invalid url");
				}
				try {
					int x = Integer.parseInt(parts[2]);
					int y = Integer.parseInt(parts[3]);
					// y fills the upper 32 bits and x is shifted left by 22: x=3, y=5 gives 5·2^32
					// + 3·2^22 = 21487419392.
					long tileQuadKey = (((long) y) << 32) + (((long) x) << 22);
					try {
						service.writeTile(tileQuadKey, stream, simpleFormat);
					} catch (RaveException ex) {
						// Both this and the NumberFormatException below become
						// IllegalArgumentException, which doGet answers with 400.
						throw new IllegalArgumentException("Can not get tile with id " + tileQuadKey + " (" + ex.toString() + ")");
					}
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException("Invalid numeric part in url");
				}
			}
			return stream.toByteArray();
		}
	}
	
	@NonNull
	private static String[] getParameterNames(@NonNull HttpServletRequest request) {
		List<String> parameterNames = new ArrayList<>();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
        	parameterNames.add(names.nextElement());
	    }
        return parameterNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	@NonNull
	private static String[] getParameterValues(@NonNull HttpServletRequest request, @NonNull String[] parameterNames) {
		List<String> parameterValues = new ArrayList<>();
        for (String name : parameterNames) {
        	parameterValues.add(request.getParameter(name));
	    }
        return parameterValues.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
	
	/**
	 * Synchronized on the servlet instance, so concurrent requests take turns only for this
	 * lookup; rendering runs outside the lock. The map is keyed by the resolved service name,
	 * while the errors report the name as given.
	 */
	@NonNull
	private synchronized DatasetService findDataset(@NonNull String name, @NonNull String layer, @NonNull AccessManager access) throws RaveException {
		String serviceName = access.resolveServiceUrl("webmap5", "vectortile", name);
		VectorTileService service = databases.get(serviceName);
		if (service == null) {
			throw new RaveException("Database '" + name + "' not found");
		}
		DatasetService ds = service.getDataset(layer);
		if (ds == null) {
			throw new RaveException("Dataset '" + layer + "' not found");
		}
    	return ds;
	}
	
    @Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
    
}
