package prirotor.server.mapmodule;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import prirotor.RaveException;
import prirotor.map.GeoMap;

/**
 * Handles request parameters for map production.
 */
public interface ParameterHandler {
  /**
   * Initializes the handler for a map.
   * @param map                   {@link GeoMap} the handler is used with.
   * @param handlerConfig         {@link Properties} with the configuration of this handler.
   */
  public void initMap(GeoMap map, Properties handlerConfig);

  /**
   * Reads the parameters of a request and stores the read information.
   * @param request               {@link HttpServletRequest Servlet request} to be processed.
   * @exception IllegalArgumentException if the request parameters are invalid.
   */
  public void readParameters(HttpServletRequest request) throws IllegalArgumentException;

  /**
   * Applies the read request parameters to a {@link GeoMap}.
   * @param map                   {@link GeoMap} whose parameters need to be applied.
   * @exception RaveException if the parameters cannot be applied.
   */
  public void prepareMap(GeoMap map) throws RaveException;

  /**
   * Counterpart of {@link #prepareMap(GeoMap)}, called when the prepared map is no longer needed.
   * @param map                   {@link GeoMap} whose parameters can be unapplied.
   */
  public void unprepareMap(GeoMap map);
}
