/*
 * Animates the map view from its current center and scale to a target, driven by paint callbacks
 * rather than a timer thread. animateTo records start and target values and registers a Callback
 * renderer on the MapComponent. Each paintFront call goes through tick to applyFrame, which on its
 * first run sets up the duration, then interpolates center and scale from the elapsed time and
 * asks the container to repaint, so the next paint continues the loop. Once progress reaches 1,
 * stop unregisters the callback and restores the saved sync mode.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Graphics;

public final class MapAnimator {
	private final GeoMap model;
	/**
	 * If the computed duration exceeds this value, the animation is skipped and the view jumps
	 * straight to the target.
	 */
	public volatile int durationMs = 3000;
	/**
	 * When the current scale is above this limit, animateTo jumps without animating; the default
	 * of Integer.MAX_VALUE never triggers this.
	 */
	private volatile int scaleLimit = Integer.MAX_VALUE;
	private final MapComponent component;
	private final Callback listener = new Callback();
	private double zoomSpeed;
	private int frameCount;
	private double startX;
	private double startY;
	private int startScale;
	private double targetX;
	private double targetY;
	private int targetScale;
	/**
	 * Set by animateTo so that the next applyFrame runs the one-time setup before interpolating.
	 */
	private boolean pending;
	private boolean running = false;
	private int savedSyncMode = 0;
	private long startTime = 0;
	private boolean wheelZoom = false;

	MapAnimator(MapComponent mapComponent) {
		if (mapComponent == null) {
			throw new IllegalArgumentException("mapComponent must no be null.");
		}
		this.component = mapComponent;
		initSpeed(1);
		model = mapComponent.model;
		savedSyncMode = mapComponent.syncMode;
	}

	/**
	 * Offsets are fractions of the view around its center with y pointing up: width 800 and
	 * animateX 0.25 give pixel 400 + 200 = 600; the scale is multiplied by factor.
	 */
	public final synchronized void animateToScreen(double animateX, double animateY, double factor) {
		int halfWidth = model.width / 2;
		int halfHeight = model.height / 2;
		double coordX = halfWidth + animateX * model.width;
		double coordY = halfHeight - animateY * model.height;
		int[] px = new int[]{(int)coordX, (int)coordY};
		double[] geo = new double[2];
		model.display2geo(px, geo);
		int scale = model.transformer.getScale();
		scale = (int)(scale * factor);
		animateTo(geo[0], geo[1], scale);
	}

	/**
	 * An animation already running is stopped first so its listener is removed and the sync mode
	 * restored before the new one starts.
	 */
	public final synchronized void animateTo(double targetX, double targetY, int targetScale) {
		if (running) {
			stop();
		}

		synchronized (model) {
			if (model.transformer.getScale() > scaleLimit) {
				model.setGeoCenter(targetX, targetY);
				model.setScaleFromPixels(targetScale);
				component.repaint();
				return;
			}
		}

		// Elapsed time in applyFrame is measured from this moment.
		startTime = System.currentTimeMillis();
		this.targetX = targetX;
		this.targetY = targetY;
		this.targetScale = targetScale;

		synchronized (model) {
			startX = model.geoCenter[0];
			startY = model.geoCenter[1];
			startScale = model.transformer.getScale();
		}

		pending = true;
		component.addListener(listener);
		running = true;
		component.repaint();
	}

	public final synchronized void zoomAt(double factorX, double factorY, int val) {
		wheelZoom = true;
		double zoomFactor = 0.2;
		// Scale factor 1.0 keeps the zoom level; the center moves by factorX*0.2 pixels
		// horizontally, e.g. factorX 100 shifts it 20 pixels, and wheelZoom selects the ease-out
		// curve.
		animateToScreen(-factorX * zoomFactor / component.model.width, factorY * zoomFactor / component.model.height, 1.0);
	}

	public final void stop() {
		running = false;
		wheelZoom = false;
		component.endDrag();
		component.removeListener(listener);
		component.setSyncMode(savedSyncMode);
	}

	private static double lerp(double lo, double hi, double f) {
		return lo + (hi - lo) * f;
	}

	/**
	 * Fixes zoomSpeed at 1.5 whatever the argument; it multiplies the duration computed in
	 * applyFrame.
	 */
	private synchronized void initSpeed(double speed) {
		zoomSpeed = 1.5;
	}

	static void tick(MapAnimator animator) {
		animator.applyFrame();
	}

	private synchronized void applyFrame() {
		// The layers are first updated once at the target view, with their exceptions ignored, and
		// then the model is put back at the start view.
		if (pending) {
			model.setGeoCenter(targetX, targetY);
			model.setScaleFromPixels(targetScale);
			int layerCount = model.getLayerCount();
			for (int i = 0; i < layerCount; i++) {
				AbstractMapLayer layer = model.getLayer(i);
				try {
					layer.updateState(true, true);
				} catch (Exception aioobe) {
				}
			}

			model.setGeoCenter(startX, startY);
			model.setScaleFromPixels(startScale);
			pending = false;
			// The current sync mode is saved and mode 4 is used during the animation; stop
			// restores the saved value.
			savedSyncMode = component.syncMode;
			component.setSyncMode(4);
			// Distances are measured in pixels at the scale halfway between start and target.
			int scaleDelta = startScale + (targetScale - startScale) / 2;
			int cx = model.width;
			int cy = model.height;
			int diag = (cx + cy) / 2;
			double pixelHeight = scaleDelta * (model.displayPixelWidth * cy) / model.getScale();
			double pixelWidth = pixelHeight * cx / cy * model.widthHeightRatio;
			double dx = (targetX - startX) / pixelWidth;
			double dy = (targetY - startY) / pixelHeight;
			double angle = Math.sqrt(dx * dx + dy * dy);
			double logZoom = 0.75 * Math.abs(Math.log((double)targetScale / (double)startScale));
			double normalizedDist = diag * Math.max(angle, logZoom) * zoomSpeed;
			// Pan distance in pixels and 0.75 times the log zoom ratio are combined by max, times
			// the view size and zoomSpeed; the result is divided into elapsed milliseconds, so it
			// acts as the duration in ms.
			frameCount = (int)normalizedDist;

			// Too long a duration becomes 0, which leaves progress at 1 and finishes at the target
			// on this frame.
			if (frameCount > durationMs) {
				frameCount = 0;
			}
		}

		double progress = 1.0;
		if (frameCount > 0) {
			double elapsed = (System.currentTimeMillis() - startTime) / (double)frameCount;
			progress = elapsed;

			// Wheel zooms ease out with 1-(t-1)^2, e.g. t 0.5 gives 0.75.
			if (wheelZoom) {
				double tt = elapsed;
				if (tt >= 1.0) {
					tt = 1.0;
				} else {
					tt -= 1.0;
					tt = 1.0 - tt * tt;
				}
				progress = tt;
			}
		}

		if (progress < 1.0) {
			component.dragging = true;
			double zoomT = progress;
			// The zoom curve t*(0.75+(t-0.5)^2) starts slowly: t 0.5 gives 0.375 and t 1 gives 1.
			zoomT = zoomT * (0.75 + (zoomT - 0.5) * (zoomT - 0.5));
			int interpolatedScale = (int)lerp(startScale, targetScale, zoomT);
			double interpolatedX = lerp(startX, targetX, progress);
			double interpolatedY = lerp(startY, targetY, progress);
			model.setScaleFromPixels(interpolatedScale);
			model.setGeoCenter(interpolatedX, interpolatedY);
		} else {
			// At the end the exact target is applied so rounding in the interpolation does not
			// leave the view off target.
			stop();
			model.setScaleFromPixels(targetScale);
			model.setGeoCenter(targetX, targetY);
		}

		// This repaint leads to the next paintFront call, which runs the following frame.
		component.container.repaint(5);
	}

	/**
	 * Registered with the MapComponent only while an animation runs; paintFront is the one hook
	 * that advances it.
	 */
	final class Callback implements LayerRenderer {
		private final MapAnimator owner;

		private Callback() {
			owner = MapAnimator.this;
		}

		public final void paintFront(Graphics g, int layerIndex) {
			MapAnimator.tick(owner);
		}

		public final void onError(Throwable throwable) {
			MapAnimator.getLogger().error("Exception during update", throwable);
		}

		public final void reset() {
		}

		public final void paintBack(Graphics g, int layerIndex) {
		}
	}

	private static final Logger logger = Logger.get("prirotor.map.MapAnimator");
	private static Logger getLogger() {
		return logger;
	}
}
