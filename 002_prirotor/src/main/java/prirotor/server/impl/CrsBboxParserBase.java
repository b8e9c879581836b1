/*
 * Turns the BBOX parameter of a map request into DoubleBounds, with the parsing strategy chosen by
 * protocol version. Versions below 1.3.0 get a parser whose CRS parameter is "SRS" and which takes
 * the four values in order. Later versions get one whose parameter is "CRS", which checks that CRS
 * with CrsManager and swaps the axes when that CRS lists them reversed. Each of the two parsers is
 * created on first request and then shared.
 */
package prirotor.server.impl;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.crs.CrsManager;

public abstract class CrsBboxParserBase {

	/**
	 * Created lazily by forVersion, which is synchronized, so concurrent first calls still create
	 * at most one instance of each parser.
	 */
	private static @Nullable CrsBboxParserBase SRS_PARSER;
	private static @Nullable CrsBboxParserBase CRS_PARSER;
	/**
	 * Name of the request parameter that holds the CRS; callers read it to fetch the CRS string
	 * themselves.
	 */
	@NonNull final String axisParameterName;
	private static final VersionComparator versionComparator = new VersionComparator();

	private CrsBboxParserBase(@NonNull String axisParameterName) {
		this.axisParameterName = axisParameterName;
	}

	public static synchronized @NonNull CrsBboxParserBase forVersion(@NonNull String version) {
		// Example: "1.1.1" compares below "1.3.0" and gets the SRS parser, while "1.3.0" itself
		// gets the CRS parser; a malformed version makes compareVersions throw
		// IllegalArgumentException.
		if (VersionComparator.compareVersions(version, "1.3.0") < 0) {
			if (SRS_PARSER == null) {
				SRS_PARSER = new SrsBboxParser("SRS");
			}
			return SRS_PARSER;
		} else {
			if (CRS_PARSER == null) {
				CRS_PARSER = new CrsBboxParser("CRS");
			}
			return CRS_PARSER;
		}
	}

	public abstract DoubleBounds parseBounds(HttpServletRequest req);

	private static @NonNull double[] parseBboxParameter(@NonNull HttpServletRequest req)
			throws IllegalArgumentException {

		String bboxStr = req.getParameter("BBOX");
		if (bboxStr == null) {
			throw new IllegalArgumentException("Missing parameter: BBOX");
		}
		// Values past the fourth are ignored, so "0,0,10,20,5" parses as 0, 0, 10, 20; fewer than
		// four values are rejected.
		String[] bboxSplit = bboxStr.split(",");
		if (bboxSplit.length < 4) {
			throw new IllegalArgumentException("BBOX parameter has wrong format.");
		}
		double[] bbox = new double[4];
		try {
			for (int i = 0; i < 4; i++) {
				bbox[i] = Double.parseDouble(bboxSplit[i]);
			}
			return bbox;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("BBOX parameter has wrong format.");
		}
	}

	private static @NonNull CrsManager getCrsManager() {
		try {
			return CrsManager.getInstance();
		} catch (RaveException e) {
			// The checked RaveException becomes an unchecked exception, so parseBounds needs no
			// throws clause.
			throw new IllegalStateException("CRS support is not available in the server.");		
		}
	}

	static final class SrsBboxParser extends CrsBboxParserBase {
		private SrsBboxParser(@NonNull String axisParameterName) {
			super(axisParameterName);
		}

		@Override
		public @NonNull DoubleBounds parseBounds(@NonNull HttpServletRequest req) {
			double[] bbox = parseBboxParameter(req);
			return new DoubleBounds(bbox[0], bbox[1], bbox[2], bbox[3]);
		}
	}

	final static class CrsBboxParser extends CrsBboxParserBase {
		private CrsBboxParser(@NonNull String axisParameterName) {
			super(axisParameterName);
		}

		@Override
		public @NonNull DoubleBounds parseBounds(@NonNull HttpServletRequest req) {

			double[] bbox = parseBboxParameter(req);
			String crs = req.getParameter("CRS");

			CrsManager crsManager = getCrsManager();
			if (!crsManager.isSupported(crs)) {
				throw new IllegalArgumentException("Provided CRS is not supported.");
			}
			// Example: "10,20,30,40" under a reversed-axis CRS yields DoubleBounds(20, 10, 40,
			// 30), with the first and second values and the third and fourth values each trading
			// places.
			if (crsManager.isAxesOrderReversed(crs)) {
				return new DoubleBounds(bbox[1], bbox[0], bbox[3], bbox[2]);
			}
			return new DoubleBounds(bbox[0], bbox[1], bbox[2], bbox[3]);
		}
	}
}
