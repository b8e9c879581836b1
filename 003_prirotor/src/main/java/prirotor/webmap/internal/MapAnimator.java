package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

public final class MapAnimator
{
	private static final Logger logger = Logger.get("prirotor.map.MapAnimator");
	private final AnimationCallback callback = new AnimationCallback(this);
	private final GeoMap view;
	private final MapPanel component;
	/**
	 * Also the cap on the computed frame length; a longer animation is cut to an immediate jump.
	 */
	public volatile int duration = 3000;  // milliseconds
	private volatile int maxScale = Integer.MAX_VALUE;

	private double speedFactor;  // bigger is slower

	private int frameCount;
	private double startX;
	private double startY;
	private int startScale;
	private double targetX;
	private double targetY;
	private int targetScale;

	private boolean pending;  // setup of a new animation still to do
	private boolean running = false;  // animation in progress
	private int savedMode = 0;  // component's main gesture mode
	private long startTime = 0;
	private boolean zooming = false;


	MapAnimator(MapPanel map)
	{
		if (map == null)
			throw new IllegalArgumentException("mapComponent must no be null.");
		component = map;
		setSpeed(1.0);
		view  = map.view;
		savedMode = map.gestureMode;  // restore mode to this when done
	}


	public final synchronized void pan(double panX, double panY, double zoom)
	{
		// geo position of the screen point offset from the center by panX and panY
		int cx = view.width  / 2;
		int cy = view.height / 2;

		double[] locMove = new double[2];
		int[] screenMove = {(int) (cx + panX*view.width), (int) (cy - panY*view.height)};
		view.displayToGeo(screenMove, locMove);

		// animate to that location and zoom by required factor
		animateTo(locMove[0], locMove[1], (int) (zoom*view.transformer.getScale()));
	}


	/// Perform animated zoom and pan.
	/// Jumps without animation when the current scale is above maxScale.
	public final synchronized void animateTo(double x, double y, int scale)
	{
		if (running) {
			stop();
		}
		synchronized (view) {
			// Above maxScale the move is applied at once, with no listener and no frames.
			boolean tooFar = view.transformer.getScale() > maxScale;
			if (tooFar) {  // jump rather than animate
				view.setGeoCenter(x, y);
				view.zoomBy(scale);
				component.start();
				return;
			}
		}
		startTime = System.currentTimeMillis();
		targetX     = x;
		targetY     = y;
		targetScale = scale;

		// Start values are read under the view lock so centre and scale come from the same state.
		synchronized (view) {
			startX     = view.geoCenter[0];
			startY     = view.geoCenter[1];
			startScale = view.transformer.getScale();
		}

		// The rest of the setup is left to the first step, which runs from the component's render
		// callback.
		pending = true;
		component.addListener(callback);
		running = true;
		component.start();
	}


	/// Pans the map by a fraction of the pan offsets, with an ease-out motion.
	public final synchronized void zoom(double zoomX, double zoomY, int zoom)
	{
		zooming = true;
		pan(-zoomX*0.2/component.view.width, zoomY*0.2/component.view.height, 1);
	}


	public final void stop()
	{
		running = false;
		zooming = false;
		component.stopRendering();
		component.removeListener(callback);
		component.setGestureMode(savedMode);
	}


	// The speed argument is not used; the factor is fixed.
	private synchronized void setSpeed(double speed)
	{
		speedFactor = 1.5;
	}


	private static double lerp(double start, double end, double scale)
	{
		return start + (end - start)*scale;
	}


	private synchronized void step()
	{
		// On the first frame the layers are refreshed for the target view, then the animation length is computed.
		if (pending) {
			view.setGeoCenter(targetX, targetY);
			view.zoomBy(targetScale);
			int layerCount = view.getLayerCount();
			for (int i=0; i<layerCount; i++) {
				AbstractMapLayer layer = view.getLayer(i);
				try
				{
					layer.refresh(true, true);
				}
				catch (Exception ex)
				{
				}
			}
			view.setGeoCenter(startX, startY);
			view.zoomBy(startScale);
			pending = false;
			savedMode = component.gestureMode;
			component.setGestureMode(4);
			// Distance is measured in screen units at the midway scale and is at least 0.75 times
			// the log of the zoom ratio, so a pure zoom still animates.
			int zoomPoint = startScale + (targetScale - startScale)/2;
			int width = view.width;
			int height = view.height;
			int ss = (width + height)/2;
			double scaleY = zoomPoint * (view.scaleFactor * height) / view.getScaleBase();
			double scaleX = scaleY * width / height * view.aspectRatio;
			double dx = (targetX - startX)/scaleX;
			double dy = (targetY - startY)/scaleY;
			double disXYZ = Math.sqrt(dx*dx + dy*dy);
			disXYZ = Math.max(disXYZ, 0.75*Math.abs(Math.log((double)targetScale/startScale)) );
			// frameCount is used as a length in milliseconds: t is elapsed time divided by it.
			frameCount =  (int) (disXYZ * ss * speedFactor);
			if ((frameCount) > duration)
				frameCount = 0;
		}
		double t = 1.;
		if (frameCount > 0) {
			t = (System.currentTimeMillis() - startTime)/(double) frameCount;
			if (zooming) {
				if (t < 1.0)
					t = 1.0 - (t - 1.0)*(t - 1.0);  // ease out
				else
					t = 1.0;
			}
		}
		if (t < 1.) {
			component.animating = true;
			// The scale eases by t*(0.75+(t-0.5)^2), which is 0 at t=0 and 1 at t=1.
			int scale = (int) (startScale + ((double) targetScale - startScale) * (t*(0.75 + (t - 0.5)*(t - 0.5))));
			double tx = lerp(startX, targetX, t);
			double ty = lerp(startY, targetY, t);
			view.zoomBy(scale);
			view.setGeoCenter(tx, ty);
		}
		else  // we're done
		{
			// The final frame sets the exact target, so rounding in earlier frames does not
			// remain.
			stop();
			view.zoomBy(targetScale);
			view.setGeoCenter(targetX, targetY);
		}
		component.canvas.repaint(5L);
	}


	static void stepFrom(MapAnimator animator)
	{
		animator.step();
	}


	static Logger getLogger()
	{
		return logger;
	}

}
