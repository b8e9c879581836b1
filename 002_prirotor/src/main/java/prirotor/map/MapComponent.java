package prirotor.map;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Interface for map rendering Components.
 */
public interface MapComponent{

    /**
     * Sync modes used by setSyncMode and getSyncMode; the animator uses NOLOAD during a
     * transition.
     */
    int ASYNC = 1;
    int SYNC = 2;
    int SEMISYNC = 3;
    int NOLOAD = 4;

    GeoMap getMap();
    
    Component getComponent();
    
    void addUpdateListener(UpdateListener listener);

    void removeUpdateListener(UpdateListener listener);

    void beginInteracting();
    
    void endInteracting();

    boolean isInteracting();
    
    void delete();
    
    /**
     * The applet where the map is used.
     */
    Applet getApplet();

    /**
     * Set the applet where the map will be used.
     */
    void setApplet(Applet applet);

    /**
     * The back buffer
     */
    Graphics getBackGraphics();
    
    Image getBackImage();
    
    /**
     * Whether a middle buffer is used for back buffering.
     */
    boolean isMiddleBufferEnabled();
    
    void setMiddleBufferEnabled(boolean b);
    
    boolean isReady();

    void repair();
    
    /**
     * The synchronization mode during an update: ASYNC, SYNC, SEMISYNC or NOLOAD
     */
    int getSyncMode();
    
    void setSyncMode(int v);
    
    /**
     * Map view animator
     */
    MapAnimator getAnimator();

    /**
     * The animator uses a short delay so that repaints requested close together can be merged.
     */
    void repaint(long delayMillis);
    
    void setIntermediateDrawingEnabled(boolean v);

    boolean isIntermediateDrawingEnabled();
}
