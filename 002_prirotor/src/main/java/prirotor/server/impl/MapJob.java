/*
 * One map-rendering request tied to its HTTP request. A worker calls applyParameters to read the
 * request, then prepare to set up the map, then renders, and finally calls unprepare. Each phase
 * runs the subclass hook first and then every parameter handler in order. The result fields carry
 * the image or error back to the thread waiting on this job.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.map.GeoMap;
import prirotor.server.mapmodule.ParameterHandler;

public abstract class MapJob {
   private final HttpServletRequest request;
   /**
    * Set by the pool. When it is true, the worker first asks the renderer whether the layers need
    * drawing and may skip rendering.
    */
   boolean reuseImage = false;
   public String name;
   public BufferedImage image;
   @Nullable
   Color color = null;
   public boolean failed = false;
   @Nullable
   public String errorMessage = null;

   public MapJob(String name, HttpServletRequest req) {
      this.name = name;
      this.request = req;
   }

   public final BufferedImage getImage() {
      return this.image;
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void applyParameters(ParameterHandlers params) throws IllegalArgumentException {
      // The subclass reads its own parameters before the handlers do. An IllegalArgumentException
      // from either stops the remaining reads.
      this.readRequest(this.request);
      HttpServletRequest req = this.request;
      Iterator iterator = params.handlers.iterator();

      while(iterator.hasNext()) {
         ParameterHandler handler = (ParameterHandler)iterator.next();
         handler.readParameters(req);
      }

   }

   public final void prepare(GeoMap map, ParameterHandlers params) throws RaveException {
      this.prepareMap2(map);
      Iterator iterator = params.handlers.iterator();

      while(iterator.hasNext()) {
         ParameterHandler handler = (ParameterHandler)iterator.next();
         handler.prepareMap(map);
      }

   }

   public final void unprepare(GeoMap map, ParameterHandlers params) {
      this.unprepareMap2(map);
      Iterator iterator = params.handlers.iterator();

      while(iterator.hasNext()) {
         ParameterHandler handler = (ParameterHandler)iterator.next();
         handler.unprepareMap(map);
      }

   }

   protected abstract void readRequest(HttpServletRequest req) throws IllegalArgumentException;

   protected abstract void prepareMap2(GeoMap map) throws RaveException;

   protected abstract void unprepareMap2(GeoMap map);

   public final void setColor(@Nullable Color color) {
      this.color = color;
   }
}
