/*
 * Reads the route request parameters into fields and then copies them onto a RouteBuilder, so
 * parseRequest must run before applyTo. Start and end are each given either as a coordinate pair
 * or as a line id with an optional position. Via points are likewise given as coordinate pairs or
 * as line ids with positions. On missing or malformed input, parseRequest writes a PARAM_ERROR
 * response and returns null, so the caller only has to check for null.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Parameters of a route request, parsed from the HTTP request.
 */
public final class RouteParams {
	private double startX;
	private double startY;
	private double endX;
	private double endY;
	private double[] viaXs;
	private double[] viaYs;
	private long startLineId;
	private int startPos;
	private long endLineId;
	private int endPos;
	private long[] viaLineIds;
	private int[] viaPos;
	/**
	 * Package-visible because RouteGenerationServlet reads it when creating the RouteBuilder.
	 */
	String transportMode;
	private String criteria;
	private String viaPoints;
	private String startPoint;
	private String endPoint;
	private float criteriaWeight;
	private double speed;

	RouteParams() {
		this.startX = 0.0;
		this.startY = 0.0;
		this.endX = 0.0;
		this.endY = 0.0;
		this.viaXs = null;
		this.viaYs = null;
		this.startLineId = 0L;
		// 5000 is the default position on a line whenever startPos, endPos or viaPos is absent.
		this.startPos = 5000;
		this.endLineId = 0L;
		this.endPos = 5000;
		this.viaLineIds = null;
		this.viaPos = null;
		// A speed of -1 means not given, and applyTo copies only a speed of zero or more;
		// criteriaWeight is copied only when criteria was given.
		this.criteriaWeight = -1.0f;
		this.speed = -1.0;
	}

	RouteParams parseRequest(final HttpServletRequest request, final HttpServletResponse response, final String defaultTransport) throws IOException {
		try {
			this.startPoint = request.getParameter("startPoint");
			// Coordinates take precedence, and startLineId is read only when startPoint is absent.
			if (this.startPoint == null) {
				final String lineId;
				if ((lineId = request.getParameter("startLineId")) == null) {
					GeoUtils.writeErrorResponse(request, response, "PARAM_ERROR", "Parameter startPoint/startLineId is missing!");
					return null;
				}

				this.startLineId = Long.parseLong(lineId);

				final String pos;
				if ((pos = request.getParameter("startPos")) != null) {
					this.startPos = Integer.parseInt(pos);
				}
			} else {
				try {
					// startPoint has the form x;y; parts after the second are ignored, and a
					// missing part or a bad number leads to the format error below.
					final String[] split = this.startPoint.split(";");
					this.startX = Double.parseDouble(split[0]);
					this.startY = Double.parseDouble(split[1]);
				} catch (Throwable t2) {
					GeoUtils.writeErrorResponse(request, response, "PARAM_ERROR", "Parameter startPoint incorrectly formatted!");
					return null;
				}
			}

			// The end mirrors the start, with endLineId and endPos as the fallback.
			this.endPoint = request.getParameter("endPoint");
			if (this.endPoint == null) {
				final String lineId;
				if ((lineId = request.getParameter("endLineId")) == null) {
					GeoUtils.writeErrorResponse(request, response, "PARAM_ERROR", "Parameter endPoint is missing!");
					return null;
				}

				this.endLineId = Long.parseLong(lineId);

				final String pos;
				if ((pos = request.getParameter("endPos")) != null) {
					this.endPos = Integer.parseInt(pos);
				}
			} else {
				try {
					final String[] split = this.endPoint.split(";");
					this.endX = Double.parseDouble(split[0]);
					this.endY = Double.parseDouble(split[1]);
				} catch (Throwable t3) {
					GeoUtils.writeErrorResponse(request, response, "PARAM_ERROR", "Parameter endPoint incorrectly formatted!");
					return null;
				}
			}

			this.viaPoints = request.getParameter("viaPoints");
			if (this.viaPoints != null) {
				try {
					final String[] split5 = this.viaPoints.split(";");

					// Values are taken as x;y pairs and the count is halved rounding down, so
					// 1;2;3;4;5 yields (1,2) and (3,4) and drops the trailing 5.
					this.viaXs = new double[split5.length / 2];
					this.viaYs = new double[split5.length / 2];
					for (int i = 0, endValue = this.viaXs.length; i < endValue; ++i) {
						final String[] array = split5;
						final int idx = (i * 2);
						this.viaXs[i] = Double.parseDouble(array[idx]);
						final String[] array2 = split5;
						final int idx2 = (i * 2 + 1);
						this.viaYs[i] = Double.parseDouble(array2[idx2]);
					}
				} catch (Throwable t4) {
					GeoUtils.writeErrorResponse(request, response, "PARAM_ERROR", "Parameter viaPoints incorrectly formatted!");
					return null;
				}
			} else {
				// viaLineIds is read only when viaPoints is absent.
				final String lineIds;
				if ((lineIds = request.getParameter("viaLineIds")) != null) {
					try {
						final String[] split6 = lineIds.split(";");

						this.viaLineIds = new long[split6.length];
						this.viaPos = new int[split6.length];
						for (int j = 0, endValue2 = this.viaLineIds.length; j < endValue2; ++j) {
							final String[] array3 = split6;
							final int idx3 = j;
							this.viaLineIds[j] = Long.parseLong(array3[idx3]);
							this.viaPos[j] = 5000;
						}
						final String positions;
						// viaPos needs at least as many entries as viaLineIds; fewer throws an
						// index error that is reported as a format error, and extra entries are
						// ignored.
						if ((positions = request.getParameter("viaPos")) != null) {
							final String[] split7 = positions.split(";");

							for (int k = 0, endValue3 = this.viaLineIds.length; k < endValue3; ++k) {
								final String[] array4 = split7;
								final int idx4 = k;
								this.viaPos[k] = Integer.parseInt(array4[idx4]);
							}
						}
					} catch (Throwable t5) {
						GeoUtils.writeErrorResponse(request, response, "PARAM_ERROR", "Parameter viaLineIds/viaPos incorrectly formatted!");
						return null;
					}
				}
			}

			this.transportMode = request.getParameter("transp");
			if (this.transportMode == null) {
				this.transportMode = defaultTransport;
			}
			this.criteria = request.getParameter("criteria");
			if (this.criteria != null) {
				// The match is case-insensitive: fastest gives weight 1, shortest gives 0, and any
				// other value is rejected.
				if (this.criteria.equalsIgnoreCase("fastest")) {
					this.criteriaWeight = 1.0f;
				} else {
					if (!this.criteria.equalsIgnoreCase("shortest")) {
						GeoUtils.writeErrorResponse(request, response, "PARAM_ERROR", "Parameter criteria must if supplied be either fastest or shortest!");
						return null;
					}
					this.criteriaWeight = 0.0f;
				}
			}

			final String speedParam;
			if ((speedParam = request.getParameter("speed")) != null) {
				this.speed = Double.parseDouble(speedParam);
			}

			return this;
		} catch (Throwable t6) {
			GeoUtils.writeErrorResponse(request, response, "PARAM_ERROR", t6.getMessage());
			return null;
		}
	}

	@Override
	public final String toString() {
		return "xs=" + this.startX + " ys=" + this.startY + " xe=" + this.endX + " ye=" + this.endY + " transp=" + this.transportMode + " viaPoints=" + this.viaPoints;
	}

	public final void applyTo(final RouteBuilder builder) throws Exception {
		if (this.startPoint != null) {
			// Coordinates are divided by the network's level-0 scale and truncated to int; for
			// example, x 12.5 with xScale 0.5 becomes builder coordinate 25.
			builder.setStartPoint((int) (this.startX / builder.network.getLevel(0).xScale), (int) (this.startY / builder.network.getLevel(0).yScale));
		} else {
			builder.startLink = this.startLineId;
			builder.startPosition = this.startPos;
		}

		if (this.endPoint != null) {
			builder.setEndPoint((int) (this.endX / builder.network.getLevel(0).xScale), (int) (this.endY / builder.network.getLevel(0).yScale));
		} else {
			builder.endLink = this.endLineId;
			builder.endPosition = this.endPos;
		}

		// Coordinate via points are checked before line-id via points.
		if (this.viaXs != null) {
			for (int i = 0, endValue2 = this.viaXs.length; i < endValue2; ++i) {
				builder.addViaPoint((int) (this.viaXs[i] / builder.network.getLevel(0).xScale), (int) (this.viaYs[i] / builder.network.getLevel(0).yScale));
			}
		} else if (this.viaLineIds != null) {
			for (int j = 0, endValue3 = this.viaLineIds.length; j < endValue3; ++j) {
				builder.viaPoints.add(this.viaLineIds[j]);
				builder.viaIndices.add(this.viaPos[j]);
			}
		}
		if (this.criteria != null) {
			// The criteria weight is stored in the builder's heading field.
			builder.heading = this.criteriaWeight;
		}
		if (this.speed >= 0.0) {
			builder.detourFactor = this.speed;
		}
	}
}
