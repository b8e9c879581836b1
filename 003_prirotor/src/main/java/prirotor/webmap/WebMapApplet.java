/*
 * Embeds a map in a web page as a Swing applet and exposes its operations as public methods for
 * page JavaScript to call. init reads the applet parameters, creates the JavaScript bridge and
 * starts a separate thread, and the static initMap builds the WebMapController and tells the page
 * through "_mapLoaded" or "_errorDuringInit". Nearly every public method reads the shared
 * mapController field and either returns a controller result directly or changes the registry,
 * transformer or a layer, repaints the canvas and sends any exception to the controller's
 * reportError. destroy shuts down the bridge and controller queues and disposes the layers while
 * holding the map's lock.
 */
package prirotor.webmap;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.JApplet;

import prirotor.RaveException;
import prirotor.webmap.internal.AbstractMapLayer;
import prirotor.webmap.internal.ArrangedSymbolLayer;
import prirotor.webmap.internal.CommandTokenizer;
import prirotor.webmap.internal.Ellipse;
import prirotor.webmap.internal.ExceptionReporter;
import prirotor.webmap.internal.GeoMap;
import prirotor.webmap.internal.HeatmapLayer;
import prirotor.webmap.internal.JavaScriptBridge;
import prirotor.webmap.internal.MapItem;
import prirotor.webmap.internal.MapLayer;
import prirotor.webmap.internal.Polygon;
import prirotor.webmap.internal.Polyline;
import prirotor.webmap.internal.ScaleBar;
import prirotor.webmap.internal.Symbol2;
import prirotor.webmap.internal.WebMapController;
import prirotor.webmap.internal.WebMapParameters;
import prirotor.webmap.internal.WebMapThread;
import prirotor.webmap.internal.WebMapUtils;

public final class WebMapApplet extends JApplet
{
    /**
     * Volatile because initMap assigns it on whichever thread calls it, while the page's calls
     * arrive on other threads. It stays null until initMap succeeds, and destroy is the only
     * method here that checks it.
     */
    private volatile WebMapController mapController;
    /**
     * Assigned only in init and only when callbacks are enabled, so destroy must check it for
     * null.
     */
    private JavaScriptBridge bridge;
    
    static
    {
    	// Runs once when the class loads; the returned logger is not stored.
    	Logger.get("prirotor.webmap.WebMapApplet");
    }

    public final void init()
    {
        // With callbacks disabled, init returns before anything is created, leaving both bridge
        // and mapController null.
        if(!WebMapParameters.isCallbackEnabled(this))
            return;
        WebMapParameters parameters = new WebMapParameters(this);
        // The bridge is created on the applet thread before the initiator starts, so getBridge can
        // return it as soon as init has finished.
        bridge = new JavaScriptBridge(this, parameters.callbackId);
        // The remaining setup runs on a separate thread named PriroTorWebMapInitiator, so init
        // returns without waiting for it.
        final WebMapThread initiator = new WebMapThread(this, "PriroTorWebMapInitiator", parameters);
        initiator.start();
    }

    public final String getAppletInfo()
    {
        return "PriroTor WebMap";
    }

    /**
     * start and stop do nothing; all setup is in init and all teardown is in destroy.
     */
    public final void start()
    {
    }

    public final void stop()
    {
        
    }

    public final void destroy()
    {
        // Stop the JavaScript bridge
        if(bridge != null)
            bridge.evaluator.queue.shutdown();
        // Stop the map controller
        if(mapController != null && mapController.registry.canvas != null)
        {
        	// Reads the volatile field once so that every later step works on the same controller.
        	WebMapController controller = mapController;
        	GeoMap map = controller.registry.canvas.engine.map;
        	// Locking the map makes the destroyed flag, the loader stop and the layer disposal one
        	// step with respect to other code that synchronizes on this map.
        	synchronized(map)
        	{
        		// The flag is set before the loader and layers are torn down, inside the same
        		// lock.
        		controller.registry.canvas.engine.destroyed = true;
        		// loaderStopped prevents tileLoader.stop from running again on a loader that has
        		// already stopped.
        		if(!map.loaderStopped)
        			map.tileLoader.stop();
        		// Loops to layers.size rather than to the length of layers.items, so only the
        		// occupied slots are disposed.
        		for(int i = 0; i < map.layers.size; i++)
        			((AbstractMapLayer) map.layers.items[i]).dispose();
        	}
        	// running is cleared before stop is called on the refresher.
        	controller.refresher.running = false;
        	controller.refresher.stop();
        	// Shuts down the notifier's evaluator queue; the applet's own bridge queue was shut
        	// down above.
        	controller.notifier.dispatcher.evaluator.queue.shutdown();
        }
    }

    public final void emptyMethod()
    {
        
    }

    /**
     * These getters delegate without a try/catch, so a controller exception reaches the JavaScript
     * caller instead of going through reportError.
     */
    public final double getCenterX()
    {
        return mapController.getCenterX();
    }

    public final double getCenterY()
    {
        return mapController.getCenterY();
    }

    public final int getScale()
    {
        return mapController.getScale();
    }

    public final String getGeoBounds()
    {
        return mapController.getBoundsJson();
    }
    
    public final void setGeoBounds(double left, double bottom, double right, double top)
    {
    	// Every mutator takes a local copy of mapController so that the catch block reports
    	// through the same controller that was used in the try block.
    	WebMapController apprentice = mapController;
    	try
    	{
    		// Compute the requested geo center
    		double nextCenterX = (left + right) / 2;
    		// Example: left 10, right 30, bottom 40, top 50 gives a center of (20, 45), a width of
    		// 20 and a requested height of 10.
    		double nextCenterY = (bottom + top) / 2;
    		// Compute the requested geo height
    		double nextHeight = Math.abs(top - bottom);
    		// Try to center the map
    		apprentice.registry.transformer.setGeoCenter(nextCenterX, nextCenterY);
    		// Set geo width
    		apprentice.registry.transformer.setGeoWidth(Math.abs(right - left));
    		// Permit pushing the bounds
    		if(apprentice.registry.transformer.geoHeight < nextHeight)
    			apprentice.registry.transformer.setGeoHeight(nextHeight);
    		// The width is set first and then the height is raised only if it still falls short,
    		// so the view covers both requested extents and can be taller than requested but never
    		// shorter. In the example, a transformer height of 8 after setGeoWidth is raised to
    		// 10, while 12 is kept.
    		apprentice.registry.canvas.repaint();
    	}
    	catch(Exception ex)
    	{
    		apprentice.reportError(ex);
    	}
    }

    public final int setViewArea(double centerX, double centerY, int scale)
    {
        return mapController.setView(centerX, centerY, scale);
    }

    public final int newLayer(String layerName)
    {
        return mapController.addLayer(layerName);
    }

    public final void removeLayer(int layer)
    {
    	WebMapController apprentice = mapController;
    	try
    	{
    		// getLayer is called on the registry here, not on the controller as in the other layer
    		// methods.
    		MapLayer l = apprentice.registry.getLayer(layer);
            GeoMap map = l.registry.canvas.getView();
            // The symbol style is always removed, and the heatmap style is removed only when one
            // has been created.
            map.removeLayer(l.style);
            if(l.heatmapStyle != null)
                map.removeLayer(l.heatmapStyle);
            l.registry.canvas.repaint();
            
            // The int is boxed into an Integer so that the remove call matches the Integer key of
            // shapesByIndex.
            apprentice.registry.shapesByIndex.remove(new Integer(layer));
    	}
    	catch(Exception ex)
    	{
    		apprentice.reportError(ex);
    	}
    }

    public final void setLayerVisible(int layer, boolean visible)
    {
    	WebMapController apprentice = mapController;
    	try
    	{
    		// Hides or shows the layer through MapLayer.setVisible, which setDisplayMode also uses
    		// to restore visibility.
    		apprentice.getLayer(layer).setVisible(visible);
    	}
    	catch(Exception ex)
    	{
    		apprentice.reportError(ex);
    	}
    }

    public final void clearGeoObjects(int layerIndex)
    {
        WebMapController apprentice = mapController;
    	try
    	{    		
    		// Get the GeoObject layer
    		MapLayer apprenticeLayer = apprentice.getLayer(layerIndex);

    		// Clear the GeoObjects
    		ArrangedSymbolLayer geoObjectLayer = apprenticeLayer.style;
            // ensureCapacity(0, false) is used here, and in addGeoObjects, as the way to empty the
            // object layer.
            geoObjectLayer.ensureCapacity(0, false);
    		
    		// Clear the heatmap
    		apprenticeLayer.disposeHeatmap();
			
			// The heatmap is dropped together with the objects, and every method here that changes
			// the objects also calls disposeHeatmap before repainting.
			apprenticeLayer.registry.canvas.repaint();
    	}
    	catch(Exception ex)
    	{
    		apprentice.reportError(ex);
    	}
    }

    /**
     * Adds GeoObjects to a layer. If clear is set to true then all of the
     * previous objects are removed, else the old ones with ids matching the
     * new objects being added are replaced.
     * 
     * @param layerIndex
     * @param pCommand
     *        The object data stream.
     * @param clear
     */
    public final void addGeoObjects(int layerIndex, String pCommand, boolean clear)
    {
        // Each record in the stream is a type character and an id, followed by fields that the
        // matching constructor reads from the same tokenizer.
        WebMapController controller = this.mapController;
        try
        {
            // getLayer comes before parsing, so a bad layer index is reported before any object is
            // changed.
            MapLayer vectorLayer = controller.getLayer(layerIndex);
            String command = pCommand;
            if(clear)
            {
            	ArrangedSymbolLayer geoObjectLayer = vectorLayer.style;
                geoObjectLayer.ensureCapacity(0, false);
            }
            CommandTokenizer tokenizer = new CommandTokenizer(command);
            while(tokenizer.hasNext())
            {
            	// The tokenizer is shared across records, so each constructor must consume exactly
            	// its own fields for the next record to start in the right place.
            	char objectType = tokenizer.nextChar();
            	// Pull the id off the command stream
            	String id = tokenizer.nextString();
            	// Get the item being replaced only if it exists
            	MapItem replacing = vectorLayer.findGeoObject(id);
            	// An existing item with the same id is removed from the style before parsing and
            	// passed on as `replacing`, so the new item can use it. Duplicate ids within one
            	// stream therefore end with the last one.
            	if(replacing != null)
            		vectorLayer.style.remove(replacing);
            	// Interpret the object
            	MapItem toAdd = null;
            	// For a type character not listed below, no constructor runs, so that record's
            	// fields are not consumed. The item with its id has already been removed at this
            	// point.
            	switch(objectType)
            	{
            	case 's': // This is a symbol
            		// Symbols are the only type that also receives the registry's layers and the
            		// layer's source.
            		toAdd = new Symbol2(id, tokenizer, replacing, vectorLayer.registry.layers, vectorLayer.source);
                    break;
            	case 'l': // This is a polyline
            		toAdd = new Polyline(id, tokenizer, replacing);
                    break;
            	case 'g': // This is a polygon
            		toAdd = new Polygon(id, tokenizer, replacing);
                    break;
            	case 'e': // This is an ellipse
            		toAdd = new Ellipse(id, tokenizer, replacing);
                    break;
            	}
            	// Unknown object types are skipped
            	if(toAdd != null)
            		vectorLayer.style.add(toAdd);
            }
            // Clear the heatmap
            vectorLayer.disposeHeatmap();
            // One repaint covers the whole batch rather than one per record.
            vectorLayer.registry.canvas.repaint();
        }
        catch(Exception ex)
        {
        	controller.reportError(ex);
        }
        
    }

    public final String getGeoObjectIds(int layerIndex, boolean labelOnly)
    {
        return mapController.listObjectIds(layerIndex, labelOnly);
    }

    public final String getGeoObject(int layerIndex, String id)
    {
        return mapController.getObjectProperty(layerIndex, id);
    }

    public final String getRecommendedScales()
    {
        return mapController.getZoomLevels();
    }

    public final String geoToDisplay(double x, double y)
    {
        return mapController.geoToDisplay(x, y);
    }

    public final String displayToGeo(int x, int y)
    {
        return mapController.displayToGeo(x, y);
    }

    /**
     * Removes the geo objects from the layer with the specified ids.
     * 
     * @param layerIndex
     *        The layer where objects should be removed
     * @param pCommand
     *        The ids of the geo objects to be removed.
     */
    public final void removeGeoObjects(int layerIndex, String pCommand)
    {
    	// The stream here holds only ids, with no type character.
    	WebMapController apprentice = mapController;
    	try
    	{
    		MapLayer vectorLayer = apprentice.getLayer(layerIndex);
    		String command = pCommand;
    		CommandTokenizer idsToRemove = new CommandTokenizer(command);
    		while(idsToRemove.hasNext())
    		{
    			String id = idsToRemove.nextString();
    			// findGeoObject returns null when nothing has the id, and that null is passed to
    			// remove as it is.
    			vectorLayer.style.remove(vectorLayer.findGeoObject(id));
    		}
    		// Clear the heatmap
    		vectorLayer.disposeHeatmap();
    		vectorLayer.registry.canvas.repaint();
    	}
        catch(Exception ex)
        {
        	apprentice.reportError(ex);
        }
    }

    /**
     * Zooms by zoomFactor
     */
    public final void zoom(double zoomFactor)
    {
        WebMapController controller = this.mapController;
        try
        {
        	// A zero offset means only the zoom factor takes effect.
        	controller.registry.canvas.engine.getNavigator().scrollBy(0, 0, zoomFactor);
        }
        catch(Exception ex)
        {
        	controller.reportError(ex);
        }
    }

    /**
     * Zooms to a specific zoomLevel
     */
    public final void zoomTo(int zoomLevel)
    {
    	WebMapController controller = this.mapController;
        try
        {
        	// Keeps the transformer's current geo center and changes only the zoom level.
        	controller.registry.canvas.engine.getNavigator().moveTo(controller.registry.transformer.geoCenter[0], controller.registry.transformer.geoCenter[1], zoomLevel);
        }
        catch(Exception ex)
        {
        	controller.reportError(ex);
        }
    }

    /**
     * Pans the map
     */
    public final void pan(double deltaX, double deltaY)
    {
    	WebMapController controller = this.mapController;
        try
        {
        	// A factor of 1.0 means only the offset takes effect.
        	controller.registry.canvas.engine.getNavigator().scrollBy(deltaX, deltaY, 1.0);
        }
        catch(Exception ex)
        {
        	controller.reportError(ex);
        }
    }

    public final void moveTo(double x, double y, int scale)
    {
        WebMapController controller = this.mapController;
        try
        {
        	controller.registry.canvas.engine.getNavigator().moveTo(x, y, scale);
        }
        catch(Exception ex)
        {
        	controller.reportError(ex);
        }
    }

    /**
     * Zooms to the bounding box of all geo objects of a layer.
     * 
     * @param layerIndex
     *        The layer containing the objects to be shown.
     * @param zoomIfNone
     *        The smallest scale to use.
     */
    public final void showGeoObjects(int layerIndex, int zoomIfNone)
    {
        WebMapController controller = this.mapController;
        try
        {
            MapLayer layer = controller.getLayer(layerIndex);
            // Locked on the transformer so that the bounds, center and scale below are computed
            // from one consistent view.
            synchronized(layer.registry.transformer)
            {
                // A layer with objects is fitted to their bounds; an empty layer only enforces
                // zoomIfNone as a minimum scale.
                if(layer.style.count > 0)
                {
                    // Create the min and max points (used later)
                    double minXY[] = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
                    // The bounds start at positive and negative infinity, so the first item's
                    // addGeoBounds sets them and later items only widen them.
                    double maxXY[] = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
                    // Loop through map objects to find the geoBounds
                    Enumeration objects = WebMapUtils.enumerate(layer.style);
                    while(objects.hasMoreElements())
                    {
                        // Store each item in an interim variable
                        MapItem item = (MapItem) objects.nextElement();
                        // Extend the bounds by the geo bounds of the item
                        item.addGeoBounds(minXY, maxXY);
                    }
                    // Compute bounds center
                    double centerX = minXY[0] + (maxXY[0] - minXY[0]) / 2.0;
                    // Example: bounds x from 10 to 30 and y from 40 to 60 give a center of (20,
                    // 50), a geoWidth of 20 and a geoHeight of 20.
                    double centerY = minXY[1] + (maxXY[1] - minXY[1]) / 2.0;
                    // Compute the scale for the area
                    double geoWidth = maxXY[0] - minXY[0];
                    double geoHeight = maxXY[1] - minXY[1];
                    GeoMap transformer = layer.registry.transformer;
                    double unitScale = transformer.getUnitScale();
                    double pixelSize = transformer.pixelSize;
                    // Turns the width into the height it would take up on the display. With
                    // geoWidth 20 on a 600 by 300 pixel view, widthAsHeight = 20 * 300 / 600 = 10.
                    double widthAsHeight = geoWidth * transformer.pixelHeight / transformer.pixelWidth;
                    double latitudeFactor;
                    if(transformer.geographic)
                    {
                        // Use the latitude closest to the equator, capped at 65 degrees
                        double halfWidth = geoWidth / 2.0;
                        double latitude;
                        // A negative product means that center minus halfWidth and center plus
                        // halfWidth lie on opposite sides of zero, so zero is used. Otherwise the
                        // edge nearer zero is used. The span comes from geoWidth, not geoHeight.
                        if((centerY - halfWidth) * (centerY + halfWidth) < 0.0)
                            latitude = 0.0;
                        else if(centerY < 0.0)
                            latitude = centerY + halfWidth;
                        else
                            latitude = centerY - halfWidth;
                        // Both +70 and -70 become 65; the sign makes no difference to the cosine.
                        if(Math.abs(latitude) > 65.0)
                            latitude = 65.0;
                        // Example: at latitude 60 the factor is 1 / cos(60°) = 2, and at 0 it is
                        // 1.
                        latitudeFactor = 1.0 / Math.cos(latitude * Math.PI / 180.0);
                    }
                    else
                        latitudeFactor = 1.0;
                    // The larger of the height and the corrected width decides the size. With
                    // geoHeight 20, widthAsHeight 10 and factor 2, the size is max(20, 5) = 20
                    // times unitScale.
                    double size = Math.max(geoHeight, widthAsHeight / latitudeFactor) * unitScale;
                    // Divides the size by the display height in ground units (pixelSize times
                    // pixelHeight) to get an integer scale. The cast truncates the fraction.
                    int scale = (int) (size / (pixelSize * transformer.pixelHeight));
                    // zoomIfNone acts as the lowest scale allowed here as well.
                    if(scale < zoomIfNone)
                        scale = zoomIfNone;
                    // Nudge the zoom level outward
                    scale = (int) (scale * 1.25);
                    // Center the map on the bounds
                    layer.registry.canvas.engine.getNavigator().moveTo(centerX, centerY, scale);
                }
                // Else in this case zoom to some reasonable layer
                else if(layer.registry.transformer.viewport.getScale() < zoomIfNone)
                {
                    layer.registry.canvas.engine.getNavigator().moveTo(layer.registry.transformer.geoCenter[0], layer.registry.transformer.geoCenter[1], zoomIfNone);
                }
            }
            
        }
        catch(Exception ex)
        {
        	controller.reportError(ex);
        }
    }

    public final void highlightGeoObject(int layerIndex, String objectId, String zoom, boolean show, boolean label)
    {
        WebMapController controller = this.mapController;
        try
        {
        	// Get the GeoObject layer
        	MapLayer apprenticeLayer = controller.getLayer(layerIndex);
        	// Locked on the transformer so that the focus, the z-order and the zoom decision use a
        	// consistent view.
        	synchronized(apprenticeLayer.registry.transformer)
        	{
        		// If a shape was hovered previously then remove its focus
        		if(apprenticeLayer.registry.hoveredShape != null)
        			apprenticeLayer.registry.hoveredShape.setFocus(false, false);
        		// Check if there is anything to hover, if not, then clear the hovered shape
        		if(objectId == null || "".equals(objectId))
        		{
        			// A null or empty id clears the hover entirely, and only this branch and the
        			// found-item branches repaint.
        			apprenticeLayer.registry.hoveredShape = null;
        			apprenticeLayer.registry.canvas.repaint();
        		}
        		else
        		{
        			MapItem item = apprenticeLayer.findGeoObject(objectId);
        			if(item != null)
        			{
        				apprenticeLayer.registry.hoveredShape = item;
        				// Now perform ordering stuff only if the item is found
        				item.setFocus(show, label);
        				// Calls reorder with position 0 on the focused item.
        				apprenticeLayer.style.reorder(item, 0);
        				// Zoom only when the item is outside the central part of the view
        				if("WhenNotShowing".equalsIgnoreCase(zoom))
        				{
        					double[] minXY = new double[2];
        					double[] maxXY = new double[2];
        					// getGeoBounds fills the two new arrays, which do not start at
        					// infinity as in showGeoObjects.
        					item.getGeoBounds(minXY, maxXY);
        					double centerX = (minXY[0] + maxXY[0]) / 2.0;
        					double centerY = (minXY[1] + maxXY[1]) / 2.0;
        					double worldX = apprenticeLayer.registry.transformer.geoCenter[0];
        					double worldY = apprenticeLayer.registry.transformer.geoCenter[1];
        					// A margin of 0.43 on each side of the center marks the central 86% of
        					// the view. Example: with a center x of 0 and geoWidth 100, an item
        					// centered at 50 lies outside -43..43 and is zoomed to.
        					double worldTop = worldY + (apprenticeLayer.registry.transformer.geoHeight * .43);
        					double worldBottom = worldY - (apprenticeLayer.registry.transformer.geoHeight * .43);
        					double worldLeft = worldX - (apprenticeLayer.registry.transformer.geoWidth * .43);
        					double worldRight = worldX + (apprenticeLayer.registry.transformer.geoWidth * .43);
        					// Now check if it is off the screen center pane
        					if(centerX < worldLeft || centerX > worldRight || centerY < worldBottom || centerY > worldTop)
        						apprenticeLayer.zoomToObject(item);
        					else
        						apprenticeLayer.registry.canvas.repaint();
        				}
        				// Always zoom
        				else if(!"Never".equalsIgnoreCase(zoom))
        					apprenticeLayer.zoomToObject(item);
        				// Never zoom
        				else
        				{
        					apprenticeLayer.registry.canvas.repaint();
        				}
        			}
        		}
        	}    		
        }
        catch(Exception ex)
        {
        	controller.reportError(ex);
        }
    }

    public final void moveGeoObject(int layerIndex, String objectId, double x, double y)
    {
        WebMapController controller = this.mapController;
        try
        {
            // Get the GeoObject layer
            MapLayer vectorLayer = controller.getLayer(layerIndex);
            String id = objectId;
            // Get the item to move only if it exists
            MapItem toMove = vectorLayer.findGeoObject(id);
            if(toMove != null)
            	toMove.moveTo(x, y);
            // Clear the heatmap
            vectorLayer.disposeHeatmap();
            vectorLayer.registry.canvas.repaint();
        }
        catch(Exception ex)
        {
        	controller.reportError(ex);
        }
    }

    public final String pickGeoObjectIds(int layerIndex, double displayX, double displayY)
    {
        return mapController.getObjectsAt(layerIndex, displayX, displayY);
    }

    public final int getUpDirection()
    {
        return mapController.getDisplayWidth();
    }

    /**
     * Sets the rotation of the map in degrees.
     */
    public final void setUpDirection(int degrees)
    {
        WebMapController apprentice = mapController;
        try
        {
            // dirty is set only when the rotation actually changes, while refreshTransformer runs
            // on every call.
            if(apprentice.registry.transformer.rotation != degrees)
                apprentice.registry.transformer.dirty = true;
            apprentice.registry.transformer.rotation = degrees;
            apprentice.registry.transformer.refreshTransformer();
            apprentice.registry.canvas.repaint();
        }
        catch(Exception ex)
        {
            apprentice.reportError(ex);
        }
    }

    public final double getPitch()
    {
        return mapController.getDisplayHeight();
    }

    public final void setPitch(double degrees)
    {
        WebMapController apprentice = mapController;
        try
        {
            // Pitch capped with these boundaries
            if(degrees > 90)
                degrees = 90;
            if(degrees < 5)
                degrees = 5;
            if(apprentice.registry.transformer.viewTilt != degrees)
            {
                apprentice.registry.transformer.dirty = true;
                apprentice.registry.transformer.viewTilt = degrees;
                apprentice.registry.transformer.refreshTransformer();
            }
            apprentice.registry.canvas.repaint();
        }
        catch(Exception ex)
        {
            apprentice.reportError(ex);
        }
    }

    public final void setPanningEnabled(boolean enabled)
    {
    	WebMapController apprentice = mapController;
    	try
    	{
    		if(enabled)
    		{
    			// The canvas becomes the drag target when panning is enabled, and null removes it.
    			// The chosen cursor is saved in the registry and applied below.
    			apprentice.registry.renderer.setDragTarget(apprentice.registry.canvas);
    			apprentice.registry.currentCursor = apprentice.registry.moveCursor;
    		}
    		else
    		{
    			apprentice.registry.renderer.setDragTarget(null);
    			apprentice.registry.currentCursor = apprentice.registry.defaultCursor;
    		}
    		apprentice.registry.canvas.setCursor(apprentice.registry.currentCursor);
    	}
    	catch(Exception ex)
    	{
    		apprentice.reportError(ex);
    	}
    }
    
    public final void setDoubleClickZoomingEnabled(boolean enabled)
    {
    	WebMapController apprentice = mapController;
    	try
    	{
			// The second argument is always true here.
			apprentice.registry.tileSource.setDoubleClickZoom(enabled, true);
    	}
    	catch(Exception ex)
    	{
    		apprentice.reportError(ex);
    	}
    }

    /**
     * Adds a map control to the canvas
     * 
     * @param spec
     */
    public final void addControl(String spec)
    {
        WebMapController apprentice = mapController;
        try
        {
            // The spec is a control code character followed by an integer position.
            CommandTokenizer parameters = new CommandTokenizer(spec);
            char controlCode = parameters.nextChar();
            int position = parameters.nextInt();
            // The same call that removeControl makes runs before a new control is stored under
            // this code.
            apprentice.registry.dispatchKey(controlCode);
            switch(controlCode)
            {
                case 's':
                {
                    // 's' is the only code that creates a control: a ScaleBar stored under that
                    // character in keyHandlers. Other codes get the dispatchKey call and a repaint
                    // but no new control.
                    apprentice.registry.keyHandlers.put(new Character('s'), new ScaleBar(position, apprentice.registry.canvas));
                    break;
                }
            }
            apprentice.registry.canvas.repaint();
        }
        catch(Exception ex)
        {
            apprentice.reportError(ex);
        }
    }

    public final void removeControl(String controlCode)
    {
        WebMapController apprentice = mapController;
        try
        {
            // Only the first character is used, and an empty string throws an exception that
            // reportError receives.
            apprentice.registry.dispatchKey(controlCode.charAt(0));
        }
        catch(Exception ex)
        {
            apprentice.reportError(ex);
        }
    }

    public final void setArrangeGeoObjects(int layerIndex, boolean enabled)
    {
    	WebMapController apprentice = mapController;
    	try
    	{
    		MapLayer mapLayer = apprentice.getLayer(layerIndex);
            // Only the flag is set, followed by a repaint.
            mapLayer.style.arrangeEnabled = enabled;
            apprentice.registry.canvas.repaint();
    	}
    	catch(Exception ex)
    	{
    		apprentice.reportError(ex);
    	}
    }

    public final String getDisplayMode(int layerIndex)
    {
        return mapController.getLayerType(layerIndex);
    }

    public final void setDisplayMode(final int layerIndex, final String newDisplayMode)
    {
        final WebMapController controller = this.mapController;
        try
        {
            final MapLayer mapLayer = controller.getLayer(layerIndex);
            final boolean wasVisible;
            // Visibility is read from whichever style the current mode uses, before layerType
            // changes, so that it can be restored after the switch.
            if(mapLayer.hasGeoObjects())
            {
                wasVisible = mapLayer.style.visible;
            }
            else
            {
                assert(mapLayer.hasHeatmap());
                assert(mapLayer.heatmapStyle != null);
                wasVisible = mapLayer.heatmapStyle.visible;
            }
            // Modes map to layerType 0, 1 and 2, ignoring case. An unknown mode throws before
            // layerType is assigned, so the layer keeps its old mode.
            if(newDisplayMode.equalsIgnoreCase("GeoObjects"))
                mapLayer.layerType = 0;
            else if(newDisplayMode.equalsIgnoreCase("Heatmap"))
                mapLayer.layerType = 1;
            else if(newDisplayMode.equalsIgnoreCase("HeatmapAndGeoObjects"))
                mapLayer.layerType = 2;
            else
                throw new RaveException("Unsupported displayMode passed to setDisplayMode. Got: \"" + newDisplayMode +"\"");
            
            // Create the heatmap if the new display mode uses one
            if(mapLayer.hasHeatmap())
            	mapLayer.getOrCreateHeatmap();
            
            // Restore the previous visibility
            mapLayer.setVisible(wasVisible);
            
        }
        catch(final Exception ex)
        {
            // Reached both for an unsupported mode and for a failure in getLayer.
            controller.reportError(ex);
        }
    }

    public final String getHeatmapOptions(int layerIndex)
    {
        return mapController.getHeatmapStyle(layerIndex);
    }

    /**
     * Each null argument leaves that option unchanged. Options are applied in order, so a failure
     * partway through keeps the changes made before it.
     */
    public final void setHeatmapOptions(int layerIndex, Integer radius, String radiusUnit, String colors, String colorStops, Float intensity,
            Boolean smoothing, Float commonWeight, Boolean relativeIntensity)
    {
        final WebMapController controller = this.mapController;
        try
        {
            final MapLayer mapLayer = controller.getLayer(layerIndex);
            // The heatmap is created before any argument is checked, so even a call that fails
            // validation leaves it in place.
            final HeatmapLayer heatmap = mapLayer.getOrCreateHeatmap();
            String pixelRadiusUnits = radiusUnit;
            if(pixelRadiusUnits != null)
            {
                // "pixels" sets mode 0 and "meters" sets mode 1, ignoring case; anything else
                // throws before any other option is applied.
                if(pixelRadiusUnits.equalsIgnoreCase("pixels"))
                    heatmap.mode = 0;
                else if(pixelRadiusUnits.equalsIgnoreCase("meters"))
                    heatmap.mode = 1;
                else
                    throw new RaveException("Unsupported radiusUnit passed to setHeatmapOptions. Got: \"" + radiusUnit + "\"");
            }
            Color paletteElement = null;
            Color[] colorList = null;
            if(colors != null)
            {
                CommandTokenizer commandList = new CommandTokenizer(colors);
                if(commandList.hasNext())
                {
                    // The first number is the array length, and each following token fills the
                    // next slot: a string token is parsed as a color with black as the fallback,
                    // and any other token stores black. More tokens than the count overflow the
                    // array and the exception is reported; fewer leave null slots.
                    colorList = new Color[commandList.nextInt()];
                    int j = 0;
                    while(commandList.hasNext())
                    {
                        if(commandList.hasString())
                            paletteElement = WebMapUtils.parseColor(commandList.nextString(), Color.black);
                        else
                            paletteElement = Color.black;
                        colorList[j++] = paletteElement;
                    }
                }
            }
            float[] stops = null;
            float pstop = 0;
            if(colorStops != null)
            {
                CommandTokenizer stopList = new CommandTokenizer(colorStops);
                if(stopList.hasNext())
                {
                    // Uses the same layout as colors: a count, then one number per stop, with the
                    // same overflow behaviour.
                    stops = new float[stopList.nextInt()];
                    int j = 0;
                    while(stopList.hasNext())
                    {
                        pstop = (float) stopList.nextDouble();
                        stops[j++] = pstop;
                    }
                }
            }
            if(radius != null)
                heatmap.radius = radius.intValue();
            if(commonWeight != null)
            {
                float nintensity = commonWeight.floatValue();
                // commonWeight must lie between 0 and 1 inclusive. For example, 1.5 throws,
                // leaving radius and mode changed but not the later options.
                if(nintensity > 1 || nintensity < 0)
                    throw new RaveException("Invalid heatmap commonWeight value: " + nintensity);
                heatmap.intensityScale = nintensity;
            }
            if(smoothing != null)
                heatmap.smoothing = smoothing.booleanValue();
            if(colorList != null)
                heatmap.colors = colorList;
            if(intensity != null)
                heatmap.intensity = intensity.floatValue();
            // Stops are passed only when colors were given, and stops may still be null at this
            // point.
            if(colorList != null)
                heatmap.setColorDistribution(stops);
            if(relativeIntensity != null)
                heatmap.setRelativeIntensity(relativeIntensity.booleanValue());
            
            // invalidate runs once, after all options are set, followed by a single repaint.
            heatmap.invalidate();
            
            mapLayer.registry.canvas.repaint();
        }
        catch(final Exception ex)
        {
            controller.reportError(ex);
        }
    }

    public final void setErrorHandlingOptions(boolean logRave, boolean logOther, boolean reportRave, boolean reportOther, boolean showTraceRave,
            String jsErrorFunction, String actionRave, String actionOther, boolean showTraceOther)
    {
        // This method has no try/catch, so a null argument or controller throws directly to the
        // caller.
        final WebMapController controller = this.mapController;
        ExceptionReporter reporter = controller.errorReporter;
        JavaScriptBridge errorPoster = controller.registry.callback;
        reporter.logRaveExceptions = logRave;
        reporter.logOtherExceptions = logOther;
        reporter.reportRaveExceptionsToJs = reportRave;
        reporter.reportOtherExceptionsToJs = reportOther;
        reporter.stackTraceForRave = showTraceRave;
        reporter.jsErrorFunction = jsErrorFunction;
        reporter.stackTraceForOther = showTraceOther;
        // Actions map to 1 (throw in Java), 2 (throw in JavaScript) and 0 (nothing), ignoring
        // case.
        if(actionRave.equalsIgnoreCase("ThrowExceptionInJava"))
            reporter.raveExceptionAction = 1;
        else if(actionRave.equalsIgnoreCase("ThrowErrorInJavaScript"))
            reporter.raveExceptionAction = 2;
        else if(actionRave.equalsIgnoreCase("ThrowNothing"))
            reporter.raveExceptionAction = 0;
        else
        {
            // An unknown action for rave exceptions falls back to 2 before reporting, so the
            // report is raised in JavaScript.
            reporter.raveExceptionAction = 2;
            reporter.handle(new RaveException("Error in setErrorHandlingOptions. Invalid raveExceptionThrowAction, Got: \"" + actionRave + "\""), errorPoster);
        }
        // An unknown action here keeps the previous otherExceptionAction, and it is reported using
        // the flags already set above.
        if(actionOther.equalsIgnoreCase("ThrowExceptionInJava"))
            reporter.otherExceptionAction = 1;
        else if(actionOther.equalsIgnoreCase("ThrowErrorInJavaScript"))
            reporter.otherExceptionAction = 2;
        else if(actionOther.equalsIgnoreCase("ThrowNothing"))
            reporter.otherExceptionAction = 0;
        else
            reporter.handle(new RaveException("Error in setErrorHandlingOptions. Invalid otherExceptionThrowAction, Got: \"" + actionOther + "\""),
                    errorPoster);
    }

    /**
     * A static accessor for the bridge field set in init; it returns null when init stopped early.
     */
    public static JavaScriptBridge getBridge(WebMapApplet source)
    {
        return source.bridge;
    }

    /**
     * Static, so it can receive the applet, parameters and bridge from outside the instance. The
     * page hears about success or failure through the bridge.
     */
    public static void initMap(WebMapApplet source, WebMapParameters w, JavaScriptBridge s)
    {
        try
        {
            source.mapController = new WebMapController(source, w, s);
            // "_mapLoaded" is sent only after the controller has been assigned, so calls the page
            // makes in response will find it set.
            s.invokeMapMethod("_mapLoaded", "");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // The exception message is put inside single quotes as the second JavaScript argument,
            // after the failure code.
            s.invokeMapMethod("_errorDuringInit", "'AppletInitializationFailure','" + ex.getMessage()+"'");
        }
    }
}
