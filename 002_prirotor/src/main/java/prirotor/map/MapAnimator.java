package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Graphics;

import prirotor.server.impl.MapState;

/**
 * Used for controlled map view transitions
 * The animator remembers the start state and the target state of the view, and changes the map's display properties gradually once triggered for a transition
 */

public final class MapAnimator{

    private static final Logger logger = Logger.get("prirotor.map.MapAnimator");

    private AnimationListener listener = new AnimationListener();

    private GeoMap map;
    
    private MapState component;
    
    /**
     * Animations with duration longer than this milliseconds will be made instant regardless of distance.
     */
    private volatile int maxAnimationMillis;
    
    /**
     * If map scale is more than this, animation will be instant
     */
    private volatile int maxScale;
        
    /**
     * Animation time per normalized distance unit.
     * Higher time value per distance unit means slower animation
     */
    private double durationFactor;
    
    // total length of animation
    private int animationTime;
    
    // start state
    private double startX;
    private double startY;
    private int startScale;
    
    // end state
    private double targetX;
    private double targetY;
    private int targetScale;
    
    private boolean animating;
    // set while a transition is running; a new transition resets the running one
    private boolean started;
    
    private int savedMode;

    // start time of animation
    private long startTime;
    
    // ease-out timing for directional moves
    private boolean directional;

    public MapAnimator(MapState component){
        this.component = component;
        this.map = component.map;
        this.savedMode = component.syncMode;
    }

    public final synchronized void animateDelta(double dx, double dy, double scaleStep){
        // dx, dy represent coordinates relative to the map size, this will be transformed into new center coordinates
        // find out the current pixel position of the center
        int cx = map.getWidth() / 2;
        int cy = map.getHeight() / 2;

        // transform coordinates of the display pixel center point to geographic coordinates
        double[] temp = new double[2];
        // Display y grows downward, so a positive dy moves the target above the center: on a 400
        // pixel high map, dy 0.1 gives pixel row 200 - 40 = 160.
        int[] temp2 = new int[]{(int)(cx + (dx * map.getWidth())), (int)(cy - (dy * map.getHeight()))};
        map.display2geo(temp2, temp);

        // start animation
        animateTo(temp[0], temp[1], (int)(scaleStep * map.getScale()));
    }
    
    /**
     * Animates a transition from the current to the given attributes of the geomap
     */
    public final synchronized void animateTo(double geoX, double geoY, int scale){

	// A transition still running is cut off and its listener and sync mode are restored before the
	// new start state is read.
	if(started)
	    reset();
        
        synchronized(map){
            // Above maxScale the view jumps at once and no listener is registered.
            if(map.getScale() > maxScale){
                map.setGeoCenter(geoX, geoY);
                map.setScale(scale);
                component.repaint();
                return;
            }
        }

        startTime = System.currentTimeMillis();
        
        // set the target position and scale
        this.targetX = geoX;
        this.targetY = geoY;
        this.targetScale = scale;

        synchronized(this.map){

            // get the current center coordinates
            this.startX = map.getGeoCenterX();
            this.startY = map.getGeoCenterY();
            this.startScale = map.getScale();
        }

        // animate
	animating = true;

        // add self as update listener
        component.updateListeners.add(listener);

	// start external updates
	started = true;

	// another repaint
        component.repaint();
    }
    
    /**
     * Moves map center in an animated way toward the given direction relative to the map widget's center,
     * scaling by the given step, with an ease-out timing.
     */
    public final synchronized void animateDirection(double dx, double dy, int scaleStep){
        directional = true;
        
        double scaleStepD = 0.2;
        
        // The 0.2 factor and the division by the map size turn pixel offsets into fractions of the
        // map; the x sign is reversed, so the view moves opposite to dx.
        dx = - scaleStepD * dx / component.map.getWidth();
        dy = scaleStepD * dy / component.map.getHeight();
        
        animateDelta(dx, dy, scaleStep);
    }

    /**
     * Reset the dirty regions and animating state
     */
    public final void reset(){
        started = false;
	directional = false;
        // Clearing dirty keeps a finished or replaced transition from scheduling more frames.
        if(component.dirty)
            component.dirty = false;
        component.updateListeners.remove(listener);
        // restore sync state
        component.setSyncMode(savedMode);
    }

    private static double lerp(double pt1, double pt2, double t){
	return pt1 + (pt2 - pt1) * t;
    }
    
    /**
     * Runs after each buffer switch while the listener is registered; the first call sets up the
     * transition and later calls advance it.
     */
    private synchronized void updateAnimation(){

        // if animating, calculate the animation steps
        if(animating){

            // go to destination without draw()
            map.setGeoCenter(targetX, targetY);
            map.setScale(targetScale);
            // trigger updates on layers
            int layerCount = map.getLayerCount();
            for(int i = 0; i < layerCount; i++){
		Layer layer = map.getLayer(i);
                try{
                    layer.update(true, true);
                }catch(Exception ex){}
            }
            // go back to starting scale, center
            map.setGeoCenter(startX, startY);
            map.setScale(startScale);

            // set the state
            animating = false;

            savedMode = component.syncMode;
            

            // No loading while frames run; reset() restores the saved mode.
            component.setSyncMode(MapComponent.NOLOAD);
            
            
            // go to a scale that should include the entire data extracts
	    int s = startScale + (targetScale - startScale) / 2;

	    // a "canonic" approximation of the dimensions of the currently residing data extracts that we basically need to load
	    int w = map.getWidth();
	    int h = map.getHeight();
            int dp = (w + h) / 2;
            double hr = s * (map.getDisplayPixelWidthM() * h) / map.getNominalToMeter();
            double wr = hr * w / h * map.getWidthHeightRatio();

	    // geographic distances normalized to estimated pixel distances
	    double xd = (targetX - startX) / wr;
            double yd = (targetY - startY) / hr;

	    // normalized rectangular distance
            double d = Math.sqrt(xd * xd + yd * yd);
            
	    // normalized scale distance
	    double sLog = Math.abs(Math.log((double)targetScale / startScale)) * 0.75;

	    // the larger distance also counts !
	    d = Math.max(d, sLog);

	    // animation time, max display pixels per second in addition to scalelog depending on zoom level ...
	    this.animationTime = (int)(d * dp * durationFactor);
            if(animationTime > maxAnimationMillis)
                animationTime = 0;
	 }

        double f;


        // calculate animation parameter
        if(animationTime > 0){
	    f = (System.currentTimeMillis() - startTime) / (double)animationTime;
	    if(directional){
		// Ease-out: f 0.5 becomes 0.75, so moves start quickly and slow down near the end.
		f = f < 1 ? 1 - (1-f) * (1-f) : 1;
	    }
	}else{
            f = 1;
	}

        // if animation not done
        if(f < 1){
            // set the repaint flag so the event will occur again
            component.dirty = true;

            // calculate the current scale
            int scale = (int)lerp(startScale, targetScale, f * (0.75 + (f - 0.5) * (f - 0.5)));

            // calculate the center
            double x = lerp(startX, targetX, f);
            double y = lerp(startY, targetY, f);

            // set the new center and scale. Dont redraw.
            map.setScale(scale);
            map.setGeoCenter(x, y);

        // if animation is done
        }else{
            // reset tiles
            reset();

            // set the final visual state
            map.setScale(targetScale);
            map.setGeoCenter(targetX, targetY);
        }
        
        // repaint with some delay, because often there will be more repaints coming
        component.component.repaint(5L);
    }

    /**
     * Animations that would take longer than this many milliseconds are done instantly.
     */
    public final void setMaxAnimationTime(int millis){
        maxAnimationMillis = millis;
    }
    
    public final int getMaxAnimationTime(){
        return maxAnimationMillis;
    }
    
    /**
     * Approximate speed of animation.
     */
    public final synchronized void setSpeed(double fac){
        // Speed and durationFactor are inverse: speed 1 gives factor 1.5, and speed 3 gives 0.5,
        // which is three times faster.
        durationFactor = 1.5 / fac;
    }

    public final synchronized double getSpeed(){
        return 1.5/durationFactor;
    }
    
    /**
     * When the map viewing scale is larger than the value set, the next transition will be done instantly.
     */
    public final void setMaxScale(int scale){
        maxScale = scale;
    }

    public final int getMaxScale(){
        return maxScale;
    }
    
    
    /**
     * Forwards buffer switches to the animator so each frame advances the transition.
     */
    final class AnimationListener implements UpdateListener{

        private MapAnimator animator = MapAnimator.this;
        
        @Override
        public final void afterBufferSwitch(Graphics g, int w, int h){
            animator.updateAnimation();
        }

        @Override
        public final void exceptionDuringUpdate(Throwable ex){
            logger.error("Exception during update", ex);
        }
        

        @Override
        public final void beforeUpdate(Graphics g, int width, int height){}
        
        @Override
        public final void beforeBufferSwitch(Graphics g, int width, int height){}
        
    }
    
}
