/*
 * Answers routing queries over a road graph loaded at construction: single routes, route batches,
 * distance matrices and reachable areas, all emitted through a GeoResponseWriter. Each public
 * entry reads parameters from a ConfigNode and turns "lat,lng" text into packed longs. It then
 * snaps those points to the nearest usable link within searchRadius and runs a RouteCalculator
 * whose stop condition and cost model follow the request's criteria. Transport modes flagged as
 * flying skip the graph and get a great-circle line or a circle instead. Request faults become
 * PARAM_ERROR, unsnappable or unreachable points NO_ROUTE_FOUND, and other exceptions
 * INTERNAL_ERROR.
 */
package com.mivalor.route;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDatabase;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.BorderFilter;
import prirotor.server.impl.GeoResponseWriter;
import prirotor.server.impl.SpatialGrid;
import prirotor.server.impl.GeoUtil;
import prirotor.server.impl.PolygonTracer;
import prirotor.server.impl.PolygonTracer.TraceException;
import prirotor.server.impl.Graph;
import prirotor.server.impl.Graph.SearchNode;
import prirotor.server.impl.LinkWeight;
import prirotor.server.impl.Transportation;
import prirotor.server.impl.RoadSnapper;
import prirotor.server.impl.ThresholdTermination;
import prirotor.server.impl.Termination;
import prirotor.server.impl.DistanceCost;
import prirotor.server.impl.TransportCost;
import prirotor.server.impl.MultiTargetTermination;
import prirotor.server.impl.RouteNotFoundException;
import prirotor.server.impl.FlatCost;
import prirotor.server.impl.PenaltyCost;
import prirotor.server.impl.RouteCalculator;
import prirotor.server.impl.RouteGoal;
import prirotor.server.impl.ThresholdCost;
import prirotor.server.impl.SpeedCost;
import prirotor.server.impl.Url;
import prirotor.server.impl.ConfigException2;

/**
 * Holds the loaded graph and the snapper's dataset for its whole life; close releases the dataset
 * and its database.
 */
public final class 
RouteEngine 
{
  /**
   * Splits coordinate text on any run of commas and spaces, so "52.5,13.4", "52.5 13.4" and "52.5,
   * 13.4" all yield the same two tokens.
   */
  private final static Pattern delimiterPattern = Pattern.compile("[, ]+");
  private final static Logger logger = LogManager.getLogger(RouteEngine.class);
  /**
   * Keyed by lower-cased mode name so lookups in getTransportation ignore case; a later config
   * node with the same name replaces an earlier one.
   */
  private final HashMap<String,Transportation> transportModes = new HashMap<String,Transportation>();
  private @NonNull Graph graph;
  
  private @NonNull RoadSnapper roadCache;
  /**
   * Maximum snapping distance passed to every findNearest call; read from searchRadiusM with
   * default 10000.0.
   */
  private double searchRadius;
  
  /**
   * Reply detail level: S writes only summaries, M adds the low-resolution polyline, and L also
   * opens and closes a routeSegments array.
   */
  enum Level
  {
    S(0), 
    M(1), 
    L(2);
    
    public final boolean 
    isAtLeast(@NonNull Level level)
    {
      // Compares ranks, so L.isAtLeast(M) is true and S.isAtLeast(M) is false.
      return(rank >= level.rank)?true:false;
    }
    
    private int rank;
  
    Level(int rank)
    {
      this.rank = rank;
    }
    
    static Level 
    parse(@NonNull String level) throws InvalidRequestException
    {
      try 
      {
        // Trims and upper-cases first, so " m " parses to M; any other text, e.g. "X", makes
        // valueOf throw and surfaces as a request error that quotes the raw value.
        return RouteEngine.Level.valueOf(level.trim().toUpperCase());
      } 
      catch (IllegalArgumentException e)
      {
        throw new InvalidRequestException("Invalid reply value '" + level + "'");
      }
    }
  }
  
  static final class InvalidRequestException extends Exception
  {
    InvalidRequestException(@NonNull String msg)
    {
      super(msg);
    }
  }
  
  public 
  RouteEngine(
    @NonNull ConfigNode conf
  ) throws IOException, ConfigException2
  {
    // All settings are read before loading: the path is made absolute and reduced to its file
    // path, and both the graph and the road snapper are opened from that same location; cache size
    // defaults to 10 and optimized graph storing to true.
    final String graphPath   = Url.parsePath(conf.getAbsolutePathValue("path")).getPath();
    final int roadCacheSize  = conf.getValue("roadCacheSizeMB", 10);
    searchRadius             = conf.getValue("searchRadiusM", 10000.0);
    final boolean saveGraph  = conf.getValue("storeGraphOptimized", true);
    
    graph = Graph.load(graphPath, saveGraph);
    roadCache = new RoadSnapper(graphPath, roadCacheSize);
    
    // Each Transportation sub-node becomes one mode; route, routes, travelArea and travelAreas
    // default to "CAR", so a request without a mode fails with an invalid-mode error unless such a
    // mode is configured.
    for (ConfigNode node: conf.getSubNodes("Transportation"))
    {
      final Transportation t = new Transportation(node);
      transportModes.put(t.name.toLowerCase(), t);
    }
  }
  
  public final void 
  close()
  {    
    RoadSnapper rc = roadCache;
    if (rc.dataset != null)
    {
      // The database handle is taken before the dataset is closed, because it is reached through
      // the dataset, and is closed after it.
      GeoDatabase db = rc.dataset.getDatabase();
      rc.dataset.close();
      db.close();
    }
    // Clearing the field makes a second close skip the block.
    rc.dataset = null;
  }
  
  private static void 
  writeRequestId(@Nullable String requestId, @NonNull GeoResponseWriter writer)
  {
    writer.writeOptionalElement("response", "requestId", requestId);
  }
  
  private static void 
  writeRouteHeader(
    @Nullable String        routeId,
    @NonNull GeoResponseWriter     writer,
    @NonNull String              criteria,
    long                           origin, 
    long                      destination
  )
  {
    writer.writeOptionalElement("route", "routeId", routeId);
    writer.writePoint("origin", origin);
    writer.writePoint("destination", destination);
    writer.writeString("criteria", criteria);
  }
  
  private static void 
  writeTravelAreaHeader(
    @NonNull GeoResponseWriter   writer,
    @Nullable String                   id,
    float                          cost, 
    @NonNull String              criteria,
    long                           origin)
  {
    writer.writeOptionalElement("travelArea", "id", id);
    writer.writeString("criteria", criteria);
    writer.writeValue("cost", String.valueOf(cost));
    writer.writePoint("origin", origin);
  }
  
  private @NonNull Transportation 
  getTransportation(@Nullable String transportMode) throws InvalidRequestException
  {
    // Null is replaced before toLowerCase, so a missing mode goes through the lookup and, on a
    // miss, ends in InvalidRequestException rather than a NullPointerException.
    if (transportMode == null) transportMode = "";
    Transportation vp = transportModes.get(transportMode.toLowerCase());
    
    if (vp == null) throw new InvalidRequestException("Invalid transportation mode '" + 
      transportMode + "'.");
      
    return vp;
  }
  
  private static long
  parseCoordinate(@NonNull String coord) throws InvalidRequestException
  {
    try
    {
      // Tokens are read as latitude then longitude, while packLngLat takes longitude first:
      // "52.5,13.4" packs lng 13.4 and lat 52.5. Extra tokens are ignored; fewer than two tokens,
      // a leading delimiter (empty first token) or non-numeric text throws, and every such
      // exception is rethrown as InvalidRequestException.
      String[] latlng = delimiterPattern.split(coord);
      return GeoUtil.packLngLat(Double.parseDouble(latlng[1]), Double.parseDouble(latlng[0]));
    }
    catch (Exception e)
    {
       throw new InvalidRequestException("Invalid coordinate: " + coord);
    }
  }
  
  private @NonNull RouteCalculator 
  buildRoute(long origin, long destination, @NonNull Transportation vp, 
        @NonNull String criteria) throws IOException, 
        RouteNotFoundException, InvalidRequestException
  {
    // Both endpoints are snapped with this one filter built for the mode; a point with no
    // acceptable link within searchRadius yields null and the route is abandoned with
    // RouteNotFoundException.
    BorderFilter startFilter = new BorderFilter(graph, vp);
    LinkWeight startLink = roadCache.findNearest(GeoUtil.unpackLat(origin), 
      GeoUtil.unpackLng(origin), searchRadius, startFilter);
    
    if (startLink == null) throw new RouteNotFoundException("Could not find start link.");

    LinkWeight endLink = roadCache.findNearest(GeoUtil.unpackLat(destination), GeoUtil.unpackLng(destination), searchRadius, startFilter);
    
    if (endLink == null) throw new RouteNotFoundException("Could not find end link.");
    
    // Checked after snapping, so an unsnappable point is reported before a bad criteria;
    // "shortest" selects DistanceCost, while "fastest" and "auto" select TransportCost.
    boolean shortest = isShortest(criteria);
    
    // The seed list holds only the start link; RouteGoal gets both links and the destination
    // point, and writeSingleRoute later casts the calculator's stopCondition back to RouteGoal.
    return 
      new RouteCalculator(
        graph, vp, 
        new ArrayList<LinkWeight>(Collections.singletonList(startLink)), 
        new RouteGoal(endLink, destination, graph, startLink),
        (shortest)?new DistanceCost(destination):
          new TransportCost(destination, vp)
      );
  }
  
  /**
   * Case-insensitive: true only for "shortest", false for "fastest" and "auto", and any other
   * value throws a request error.
   */
  private static boolean 
  isShortest(@NonNull String criteria) throws InvalidRequestException {
    boolean shortest;
    switch (criteria.toLowerCase())
    {
      case "shortest":
        shortest = true;
        break;
      case "fastest":
        shortest = false;
        break;
      case "auto":
        shortest = false;
        break;
      default:
        throw new InvalidRequestException("Invalid parameter, criteria.");
    }
    return shortest;
  }

  private @NonNull RouteCalculator 
  buildTravelArea(long origin, @NonNull String transportMode, float radius, @NonNull String criteria)
    throws IOException, RouteNotFoundException, InvalidRequestException
  {
    // Checked before any snapping, so the 0.0 default cost of the travel-area entries fails fast
    // as a request error.
    if (radius <= 0) throw new InvalidRequestException("The cost parameter must be specified to a value > 0");
    Transportation vp = getTransportation(transportMode);
    BorderFilter startFilter = new BorderFilter(graph, vp);
    LinkWeight startLink = roadCache.findNearest(GeoUtil.unpackLat(origin), GeoUtil.unpackLng(origin), searchRadius, startFilter);
    
    if (startLink == null) throw new RouteNotFoundException("Could not find start link.");

    
    // One mutable seed; writeHull later reads seeds.get(0) as the polygon origin.
    final ArrayList<LinkWeight> seeds = new ArrayList<LinkWeight>();
    seeds.add(startLink);
        
    boolean shortest = isShortest(criteria);
    
    // ThresholdTermination carries the cost limit that writeHull reads back as threshold; shortest
    // pairs it with ThresholdCost, other criteria with SpeedCost.
    return 
      new RouteCalculator(
        graph, vp, seeds, 
        new ThresholdTermination(radius), 
        (shortest)?new ThresholdCost():new SpeedCost(vp)
      );
  }

  /**
   * Handles one route request end to end: request errors reach the client as PARAM_ERROR with 400,
   * snapping or search failures as NO_ROUTE_FOUND with 400, and any other exception as
   * INTERNAL_ERROR with 500.
   */
  public final void 
  route(@NonNull ConfigNode requestNode, @NonNull GeoResponseWriter writer) throws IOException
  {
    try
    {
      // Defaults are reply M, transportation CAR and criteria FASTEST; requestId and routeId may
      // be absent and are then written as null.
      String levelStr = requestNode.getValue("reply", "M");
      Level level = Level.parse(levelStr);
      String requestId = requestNode.getValue("requestId", (String)null);
      writeRequestId(requestId, writer);
      Transportation vp = getTransportation(requestNode.getValue("transportation", "CAR"));
  
      final long origin = parseCoordinate(requestNode.getValue("origin"));
      
      final long destination = parseCoordinate(requestNode.getValue("destination"));
  
      String criteria = requestNode.getValue("criteria", "FASTEST");
      
      String routeId = requestNode.getValue("routeId", (String)null);
      writeRouteHeader(routeId, writer, criteria, origin, destination);
      // The flying path never touches the graph or the snapper, and criteria is written to the
      // header but not validated there.
      if (vp.flying)
      {
        writeDirectRoute(writer, level, vp, origin, destination);
      }
      else
      {
        RouteCalculator rc = buildRoute(origin, 
          destination, vp, criteria);
        // run must come before writeSingleRoute, which writes nothing unless the stop condition
        // reports done.
        rc.run();
        writeSingleRoute(rc, writer, level);
      }
      writer.endObject();
      writer.endObject();
    }
    catch (RouteNotFoundException e)
    {
      logger.error("No route found", e);
      writer.writeError("NO_ROUTE_FOUND", e.getMessage(), 400);
      return;
    }
    catch (InvalidRequestException e)
    {
      writer.writeError("PARAM_ERROR", e.getMessage(), 400);
    }
    catch (Exception e)
    {
      logger.error("Failed to get route.", e);
      writer.writeError("INTERNAL_ERROR", e.getMessage(), 500);
      return;
    }
    writer.finish();
  }
  
  private static void 
  writeDirectRoute(
    @NonNull GeoResponseWriter writer, 
    @NonNull Level       level, 
    @NonNull Transportation vp, 
    long              origin, 
    long         destination)
  {
    double dist = GeoUtil.haversineDistance(origin, destination);
    // Flight time is the great-circle distance over the mode's top speed, with no network costs or
    // penalties.
    double duration = dist / vp.maxSpeed;
    
    // Write route geom
    int res = (int)(dist / 111111.0); // 1 degree roughly 111 km on equator
    // res is the distance in whole degrees and is handed to greatCirclePoints as its resolution,
    // e.g. a distance of 500000 gives 4 (4.5 truncated).
    TLongArrayList points = GeoUtil.greatCirclePoints(origin, destination, res);
    // A direct route has no snapped links, hence the two nulls.
    writer.writeRouteSummary(null, null, duration, dist);
    
    if (level.isAtLeast(Level.M))
    {
      writer.writePointList("lowResRoute", points);
    }
    
    if (level.isAtLeast(Level.L))
    {
      writer.beginArray("routeSegments");
      writer.endArray();
    }
  }
  
  private static void 
  writeCircle(
    @NonNull GeoResponseWriter writer, 
    @NonNull Transportation        vp, 
                              long center,
                            double radius,
       boolean                radiusIsM)
  {
    // When criteria is not shortest the cost is a travel time and is turned into a distance with
    // the mode's top speed: cost 3600 with maxSpeed 250 gives 900000.
    if (!radiusIsM)
    {
      radius *= vp.maxSpeed;
    }
    
    // Vertex count grows by six per 111111 of circumference and is clamped to 64..360: radius
    // 100000 gives 33, raised to 64. The loops step by 360/vertices in integer division, so 64
    // vertices step 5 degrees and emit 72 points.
    final int vertices = 
        Math.min(
        // min vertices
          Math.max(
            (int)((radius * 2.0 * Math.PI) / 111111.0 * 6.0), 64),
        // max vertices
          360);
    
    TLongArrayList points = new TLongArrayList();
    
    // Latitude bounds of the output polygon
    final double maxLat = 85.0, minLat = -85.0;
      
    // De facto WGS boundaries in contemporary libs.   
    final double maxLng = 180.0, minLng = -180.0;
    
    // A pole counts as covered when its great-circle distance from the center is below the radius.
    boolean coversNorth = GeoUtil.haversineDistance(center, GeoUtil.packLngLat(0.0, 90.0)) < radius;
    boolean coversSouth = GeoUtil.haversineDistance(center, GeoUtil.packLngLat(0.0, -90.0)) < radius;
    
    // With both poles inside, the area is the whole map minus an uncovered cap around the opposite
    // point, or the whole map once the radius reaches the fixed bound.
    if (coversNorth && coversSouth)
    {
      if (radius < 19814935.928060364)
      {
        // Opposite point of the center: latitude negated, longitude shifted by +180 when below 90
        // and by -180 otherwise, so 30 becomes 210 and 120 becomes -60.
        final long basePoint = GeoUtil.packLngLat(GeoUtil.unpackLng(center) + (GeoUtil.unpackLng(center) < 90.0?180:-180), -GeoUtil.unpackLat(center));
        
        // Uncovered cap around the opposite side of the globe
        TLongArrayList uncoveredCap = new TLongArrayList();
        final int degDelta = 360 / vertices;
        double maxX = -99999.0;
        for (int i = 0; i < 360; i += degDelta)
        {
          final double pi = Math.PI;
          
          // Cap boundary points lie the fixed constant minus radius away from the opposite point,
          // so the cap shrinks as the radius grows; latitudes are clamped to ±85 to match the
          // output bounds, and maxX tracks the largest cap longitude.
          long point = GeoUtil.destinationPoint(basePoint, ((double)i)/180.0 * pi, 20015086.79602057 - radius, false);
          
          if (GeoUtil.unpackLat(point) < -85.0)
            point = GeoUtil.packLngLat(GeoUtil.unpackLng(point), -85.0);
          else if (GeoUtil.unpackLat(point) > 85.0)
            point = GeoUtil.packLngLat(GeoUtil.unpackLng(point),  85.0);
          
          if (GeoUtil.unpackLng(point) > maxX)
            maxX = GeoUtil.unpackLng(point);
          
          uncoveredCap.add(point);
        }
        
        uncoveredCap.add(uncoveredCap.get(0));
        
        // The outer rectangle spans 360 degrees ending at maxX, which is at least 180, so its east
        // edge is never left of the cap's largest longitude.
        if (maxX < 180.0)
          maxX = 180.0;
        
        points.add(GeoUtil.packLngLat(maxX,  85.0));
        points.add(GeoUtil.packLngLat(maxX, -85.0));
        points.add(GeoUtil.packLngLat(maxX - 360.0, -85.0));
        points.add(GeoUtil.packLngLat(maxX - 360.0,  85.0));
        points.add(points.get(0));
        
        // The cap is appended in reverse after the closed rectangle, giving an inner ring with the
        // opposite winding; the last point rejoins the rectangle's first corner.
        for (int i = uncoveredCap.size() - 1; i >= 0; i--)
          points.add(uncoveredCap.get(i));
        
        points.add(points.get(0));
      } 
      else
      {
        points.add(GeoUtil.packLngLat(maxLng, maxLat)); // TR
        points.add(GeoUtil.packLngLat(maxLng, minLat)); // BR
        points.add(GeoUtil.packLngLat(minLng, minLat)); // BL
        points.add(GeoUtil.packLngLat(minLng, maxLat)); // TL
        points.add(GeoUtil.packLngLat(maxLng, maxLat)); // TR
      }
    }
    else
    {
      // Generate vertices
      final int degDelta = 360 / vertices;
      // Remembers the previous vertex longitude to detect antimeridian jumps; starting at 0.0
      // keeps the first vertex from triggering one.
      double lng = 0.0;
      boolean pole = false;
      for (int i = 0; i < 360; i+= degDelta)
      {
        final double pi = Math.PI;
        // The last argument to destinationPoint is true only when one pole is covered.
        final long point = GeoUtil.destinationPoint(center, ((double)i)/180.0 * pi, radius, coversNorth || coversSouth);
        if (coversNorth || coversSouth)
        {
          final double newLng = GeoUtil.unpackLng(point);
          // Crossing the antimeridian: close the outline around the covered pole
          if (coversNorth && lng < -100.0 && newLng > 100.0)
          {
            pole = true;
            encloseNorth(points, point);
          }
          else if (coversSouth && lng > 100.0 && newLng < -100.0)
          {
            pole = true;
            encloseSouth(points, point);
          }
          lng = newLng;
        }
        points.add(point);
      }
      // If no jump was seen, the enclosure for the covered pole is appended after the last vertex,
      // so the pole is still wrapped.
      if (coversNorth && !pole)
      {
        // enclose at TL
        encloseNorth(points, points.get(points.size() - 1));
      }
      if (coversSouth && !pole)
      {
        // enclose at BR
        encloseSouth(points, points.get(points.size() - 1));
      }
      
      // Repeating the first vertex closes the ring.
      points.add(points.get(0));
    }
    
    // A circle has no associated link, hence the null.
    writer.writeBorderSummary((LinkWeight)null, points);
  }
  
  /**
   * Appends a detour from the edge point's latitude along -180 up to 85, across to +180 and back
   * down, so the ring wraps over the north side of the map.
   */
  private static void 
  encloseNorth(TLongArrayList points, long edgePoint)
  {
    double lat = GeoUtil.unpackLat(edgePoint);
    points.add(GeoUtil.packLngLat(-180.0, lat)); // L
    points.add(GeoUtil.packLngLat(-180.0, 85.0)); // TL
    points.add(GeoUtil.packLngLat(180.0, 85.0)); // TR
    points.add(GeoUtil.packLngLat(180.0, lat)); // R
  }
  
  /**
   * Mirror of encloseNorth: runs along +180 down to -85, across to -180 and back up to the edge
   * point's latitude.
   */
  private static void 
  encloseSouth(TLongArrayList points, long edgePoint)
  {
    double lat = GeoUtil.unpackLat(edgePoint);
    points.add(GeoUtil.packLngLat(180.0, lat)); // R
    points.add(GeoUtil.packLngLat(180.0, -85.0)); // BR
    points.add(GeoUtil.packLngLat(-180.0, -85.0)); // BL
    points.add(GeoUtil.packLngLat(-180.0, lat)); // L
  }
  
  /**
   * Runs one search per origin against all destinations, writing one route object per pair the
   * termination reports; only config and request errors are caught here, and other exceptions
   * propagate to the caller.
   */
  public final void 
  matrix(
    @NonNull ConfigNode requestNode, 
    @NonNull GeoResponseWriter writer
  ) throws IOException
  {
    try
    {
      String levelStr = requestNode.getValue("reply", "S");
      Level level = Level.parse(levelStr);
      // Matrix replies are capped at M, so no routeSegments array is ever written here.
      if (level == Level.L)
        level = Level.M;
      
      // The default "auto" is not shortest for isShortest, so PenaltyCost is used unless
      // "shortest" is asked for.
      String criteria = requestNode.getValue("criteria", "auto");
      boolean shortest = isShortest(criteria);
      
      Transportation vp = getTransportation(requestNode.getValue("transportation", "CAR"));
  
      BorderFilter startFilter = new BorderFilter(graph, vp);
      
      TLongArrayList sources = new TLongArrayList();
      ArrayList<String> sourceNames = new ArrayList<String>();
      
      TLongArrayList destinations = new TLongArrayList();
      ArrayList<String> destinationNames = new ArrayList<String>();
      
      final String reqNodeName = requestNode.getName();
      
      // Two input shapes: a DistanceMatrixRequest node with Origin and Destination children
      // carrying ids, or flat "origins" and "destinations" strings parsed by
      // parseOriginDestinations. Both fill the same parallel point and name lists.
      if ("DistanceMatrixRequest".equals(reqNodeName))
      {
        for (ConfigNode node: requestNode.getSubNode("Origins").getSubNodes("Origin"))
        {
          sourceNames.add(node.getValue("originId", (String)null));
          sources.add(parseCoordinate(node.getValue("origin")));
        }
        
        for (ConfigNode node: requestNode.getSubNode("Destinations").getSubNodes("Destination"))
        {
          destinationNames.add(node.getValue("destinationId", (String)null));
          destinations.add(parseCoordinate(node.getValue("destination")));
        }
      }
      else
      {
        parseOriginDestinations(requestNode.getValue("origins"), sources, sourceNames);
        parseOriginDestinations(requestNode.getValue("destinations"), destinations, destinationNames);
      }
      
      // Null snap results are kept so positions stay aligned with sources and names; a null source
      // is reported through writeUnreachable, and null destination links are passed on to
      // MultiTargetTermination as they are.
      ArrayList<LinkWeight> sourceLinks = new ArrayList<LinkWeight>();
      for (int i = 0; i < sources.size(); i++)
      {
        sourceLinks.add(
          roadCache.findNearest(
            GeoUtil.unpackLat(sources.get(i)), 
            GeoUtil.unpackLng(sources.get(i)), 
            searchRadius, startFilter));
      }
      
      ArrayList<LinkWeight> destLinks = new ArrayList<LinkWeight>();
      for (int i = 0; i < destinations.size(); i++)
      {
        destLinks.add(
          roadCache.findNearest(
            GeoUtil.unpackLat(destinations.get(i)), 
            GeoUtil.unpackLng(destinations.get(i)), 
            searchRadius, startFilter));
      }
      
      final String requestId = requestNode.getValue("requestId", (String)null);
      
      writeRequestId(requestId, writer);
      
      writer.beginArray("routes");
      
      // One termination serves every origin and is reset at the top of each iteration; maxCost and
      // maxDestinations default to 999999999, and maxCost is narrowed to float.
      final MultiTargetTermination mtt = new MultiTargetTermination(destLinks, 
        destinationNames, 
        (float)requestNode.getValue("maxCost", 999999999.0), 
        requestNode.getValue("maxDestinations", 999999999), graph);
  
      for (int i = 0; i < sources.size(); i++)
      {
        mtt.reset();
        LinkWeight sourceLink = sourceLinks.get(i);
        String sourceName = sourceNames.get(i);
        
        if (sourceLink == null)
        {
          writeUnreachable(writer, destinationNames, sourceName, true);
          continue;
        }
        // The snapped source's weight is set after reset and before the search.
        mtt.startWeight = sourceLink.weight;
        
        for (int j = 0; j < destinationNames.size(); j++)
        {
          LinkWeight destLink = destLinks.get(j);
          String destName = destinationNames.get(j);
          // A destination with the same non-null name as the origin and snapped to the same link
          // is marked reached up front, with both end nodes of that link and its name;
          // writeMatrixRoute later drops that pair from the output.
          if (Objects.equals(sourceName, destName) && 
              sourceName != null && 
              destLink != null) {
            if (sourceLink.link == destLink.link) {
              // Same named point on the same link counts as reached
              final int link = destLink.link;
              mtt.reachedNodes.add(mtt.graph.fromNode(link));
              mtt.reachedNodes.add(mtt.graph.toNode(link));
              mtt.reachedNames.add(destName);
            }
          }
        }
        
        RouteCalculator route = new RouteCalculator(
          graph, vp, new ArrayList<LinkWeight>(Collections.singletonList(sourceLink)), 
          mtt, (shortest)?new FlatCost():new PenaltyCost(vp));
  
        // A failed search does not stop the matrix: writeMatrixRoutes still runs and writes what
        // the termination holds, or nothing when it is not done.
        try {
          route.run();
        } catch (RouteNotFoundException e) {
          if (mtt.found.length == 0) {
            writeUnreachable(writer, destinationNames, sourceName, false);
          }
        }
  
        writeMatrixRoutes(route, writer, level, sourceName, sourceLink.link);
      }
  
      writer.endArray();
      writer.endObject();
      writer.finish();
    }
    catch (ConfigException2 | InvalidRequestException e)
    {
      writer.writeError("PARAM_ERROR", e.getMessage(), 400);
    }
  }
  
  /**
   * Writes one zero-length, zero-cost route object per destination name with NO_ROUTE_FOUND;
   * sourceUnreachable chooses the origin-link message over the per-destination one, and each
   * message quotes an id only when it is present.
   */
  private static void 
  writeUnreachable(
    @NonNull GeoResponseWriter writer, 
    @NonNull ArrayList<String> destinationNames, 
    @Nullable String sourceName,
    boolean sourceUnreachable)
  {
    for (String destName: destinationNames)
    {
      writer.beginObject("route");
  
      if (sourceName != null)
        writer.writeString("originId", sourceName);
      if (destName != null)
        writer.writeString("destinationId", destName);
      writer.writeRouteSummary(null, null, 0.0, 0.0);
      
      if (sourceUnreachable)
        writer.writeStatus("NO_ROUTE_FOUND", "Could not find link for origin" + 
          ((sourceName!=null)?" '"+sourceName+"'":""));
      else
        writer.writeStatus("NO_ROUTE_FOUND", "Could not reach destination" + 
          ((destName!=null)?" '"+destName+"'":""));
      
      writer.endObject();
    }
  }
  
  private static void 
  writeMatrixRoutes(
    @NonNull RouteCalculator route, 
    @NonNull GeoResponseWriter writer, 
    @NonNull Level level, 
    @Nullable String sourceName,
    long originEdge)
  {
    Termination term = route.stopCondition;
    if (!term.isDone()) return; // No result
    
    MultiTargetTermination mtt = (MultiTargetTermination)term;
    SearchNode[] found = mtt.found;
    ArrayList<LinkWeight> targetLinks = mtt.links;
    ArrayList<String> targetNames = mtt.names;
    
    // Every reached target is written; unreached ones are added only while the written count is
    // below mtt.required. Example: 5 targets, required 3, 2 reached gives both reached routes plus
    // the first unreached one.
    int written = 0;
    // Reached destinations first
    for (int i = 0; i < found.length; i++)
    {
      if (found[i] != null)
      {
        written++;
        writeMatrixRoute(writer, route, level, targetLinks.get(i), found[i], 
          targetNames.get(i), sourceName, originEdge);
      }
    }
    
    // Then unreached ones, up to the destination limit
    for (int i = 0; i < found.length; i++)
    {
      if (written >= mtt.required)
        return;
      if (found[i] == null)
      {
        written++;
        writeMatrixRoute(writer, route, level, targetLinks.get(i), found[i], 
          targetNames.get(i), sourceName, originEdge);
      }
    }
  }
  
  private static void 
  writeMatrixRoute(
    @NonNull GeoResponseWriter writer, 
    @NonNull RouteCalculator route, 
    @NonNull Level level, 
    @NonNull LinkWeight destLink, 
    @Nullable SearchNode reached,
    @Nullable String destName,
    @Nullable String sourceName,
    long originEdge) 
  {
    // A pair whose origin and destination share a non-null name and the origin's link produces no
    // object at all.
    if (Objects.equals(sourceName, destName) && 
        sourceName != null && originEdge == destLink.link)
      return;

    writer.beginObject("route");

    if (sourceName != null)
      writer.writeString("originId", sourceName);
    if (destName != null)
      writer.writeString("destinationId", destName);

    // Reached pairs get a full summary and geometry; unreached ones a zero summary with a status.
    if (reached != null)
      writeRouteSegments(route, destLink, reached, writer, level);
    else
    {
      writer.writeRouteSummary(null, null, 0.0, 0.0);
      writer.writeStatus("NO_ROUTE_FOUND", "Could not reach destination" + 
        ((destName!=null)?" '"+destName+"'":""));
    }

    writer.endObject();
  }

  private static void 
  parseOriginDestinations(
    @NonNull String          originDestinations, 
    @NonNull TLongArrayList     sources, 
    @NonNull ArrayList<String> sourceNames
  ) throws InvalidRequestException
  {
    for (String origin: originDestinations.split(";"))
    {
      String name = null, pair = origin;
      // Text before the first colon is the name; without a colon indexOf gives -1 and substring(0)
      // keeps the whole entry. "home:52.5,13.4;52.6,13.5" yields names home and null, appended in
      // step with the points so indices match.
      int colon = pair.indexOf(':');
      if (colon >= 0)
      {
        name = pair.substring(0, colon);
      }
      sources.add(parseCoordinate(pair.substring(colon + 1))); // Skip name if exists
      sourceNames.add(name);
    }
  }

  /**
   * Runs each RouteRequest child with one shared criteria, mode and reply level and returns how
   * many routes were computed without an exception; per-route failures become a status inside that
   * route's output, while request-level errors write one PARAM_ERROR and return 0.
   */
  public final int 
  routes(
    @NonNull ConfigNode requestNode, 
    @NonNull GeoResponseWriter writer) throws IOException
  {
    int success = 0;
    String criteria = null;
    String tp = null;
    String requestId = null;
    Level  level = null;
    Transportation vp = null;
    
    try
    {
      String levelStr = requestNode.getValue("reply", "M");
      level = Level.parse(levelStr);
      
      criteria = requestNode.getValue("criteria", "FASTEST");
      tp = requestNode.getValue("transportation", "CAR");
      requestId = requestNode.getValue("requestId", (String)null);
      
      vp = getTransportation(tp);
      
      writeRequestId(requestId, writer);
  
      writer.beginArray("routes");
      
      for (ConfigNode requestNode2: requestNode.getSubNodes("RouteRequest"))
      {
        final String routeId = requestNode2.getValue("routeId", (String)null);
        // Coordinates are parsed outside the per-route try, so an invalid one reaches the outer
        // catch and ends the whole batch with PARAM_ERROR.
        final long origin = parseCoordinate(requestNode2.getValue("origin"));
        final long destination = parseCoordinate(requestNode2.getValue("destination"));
        writeRouteHeader(routeId, writer, criteria, origin, destination);
        try
        {
          if (vp.flying)
          {
            writeDirectRoute(writer, level, vp, origin, destination);
          }
          else
          {
            final RouteCalculator rc = buildRoute(origin, destination, vp, criteria);
            rc.run();
            
            writeSingleRoute(rc, writer, level);
          }
          // Counted when no exception escaped the route, whether it was flown or searched.
          success++;
        }
        catch (InvalidRequestException e)
        {
          writer.writeRouteSummary(null, null, 0.0, 0.0);
          writer.writeStatus("PARAM_ERROR", e.getMessage());
        }
        catch (RouteNotFoundException e)
        {
          writer.writeRouteSummary(null, null, 0.0, 0.0);
          writer.writeStatus("NO_ROUTE_FOUND", e.getMessage());
        }
        catch (Exception e)
        {
          writer.writeRouteSummary(null, null, 0.0, 0.0);
          writer.writeStatus("INTERNAL_ERROR", e.getMessage());
        }
        writer.endObject();
      }
      
      writer.endArray();
      writer.endObject();
    }
    catch (ConfigException2 | InvalidRequestException e)
    {
      logger.error("Failed to parse posted data.", e);
      writer.writeError("PARAM_ERROR", e.getMessage(), 400);
      return 0;
    }
    
    writer.finish();
    return success;
  }

  private static void 
  writeSingleRoute(
    @NonNull RouteCalculator rc, 
    @NonNull GeoResponseWriter w, 
    @NonNull Level levl
  ) throws IOException
  {
    // Nothing is written when the search ended without being done; otherwise the RouteGoal's
    // result node is traced back by writeRouteSegments, anchored at the goal's sourceEdge.
    Termination term = rc.stopCondition;
    if (!term.isDone()) return; // No result
    
    RouteGoal rg = (RouteGoal)term;
    SearchNode reached = rg.result;
    
    writeRouteSegments(rc, ((RouteGoal)term).sourceEdge, reached, w, levl);
  }
  
  /**
   * Walks parent links from goal back to the search root, collecting coordinates and summing
   * length and cost. Each whole link costs its length over the lower of link speed and the mode's
   * maxSpeed, plus PenaltyCost.penalties at the higher functional class of the link and its
   * parent. Points start at ep and end at seed 0, and the partial links at both ends count only
   * their weighted fraction.
   */
  private static void 
  writeRouteSegments(
    @NonNull RouteCalculator  rc, 
    @NonNull LinkWeight       ep, 
    @NonNull SearchNode     goal, 
    @NonNull GeoResponseWriter w,
    @NonNull Level            levl
  )
  {
    SearchNode segment = goal;
    
    TLongArrayList polyCoords = new TLongArrayList();
    
    float length = 0;
    float cost = 0;
    
    final float vehicleMaxSpeed = rc.vehicleProfile.maxSpeed;
    
    polyCoords.add(GeoUtil.packLngLat(ep.lng, ep.lat));

    float w2 = rc.graph.weightOf(ep, segment.getTo());
    // Along the start link itself the part past the destination is not driven: it comes off.
    if (segment.parent == null && segment.node == ep.link && w2 <= rc.graph.weightOf(rc.seeds.get(0), segment.getTo())) w2 = -w2;
    // Only the w2 fraction of the end link counts: length 100 with w2 0.3 adds 30, and at speed 20
    // (below maxSpeed) adds cost 1.5; a negated w2 subtracts that part instead.
    float linkLen = w2 * rc.graph.getLength(ep.link);
    
    length += linkLen;
    cost   += linkLen / Math.min(rc.graph.getSpeed(ep.link), vehicleMaxSpeed);
    
    // Negative w2 means the goal lies on the start link itself, so that link's far coordinate is
    // left out.
    if (w2 >= 0) polyCoords.add(segment.getToCoord());
    
    while (segment.parent != null)
    {
      polyCoords.add(segment.getFromCoord());
      
      // edge length, cost
      byte fc1 = segment.getFuncClass();
      byte fc2 = segment.parent.getFuncClass();
      int max = Math.max(fc1, fc2);
      int penalty = PenaltyCost.penalties[max];
      
      length += segment.getLinkLength();
      cost += segment.getLinkLength() / Math.min(segment.getLinkSpeed(),
        vehicleMaxSpeed) + penalty;
      
      // Next segment
      segment = segment.parent;
    }

    LinkWeight sp = rc.seeds.get(0);
    polyCoords.add(GeoUtil.packLngLat(sp.lng, sp.lat));
    
    // After the loop segment is the root; the start seed's partial link is weighted the same way
    // as the end one.
    w2 = rc.graph.weightOf(sp, segment.getTo());
    linkLen = w2 * rc.graph.getLength(sp.link);
    length += linkLen;
    cost += linkLen / Math.min(rc.graph.getSpeed(sp.link), vehicleMaxSpeed);
    
    w.writeRouteSummary(sp, ep, cost, length);
    
    // Write geometry
    if (levl.isAtLeast(Level.M))
    {
      w.writePointList("lowResRoute", polyCoords);
    }

    if (levl.isAtLeast(Level.L))
    {
      w.beginArray("routeSegments");

      w.endArray();
    }
  }
  
  /**
   * Builds the reachable-area outline from three point sets fed to a PolygonTracer centered on the
   * seed: where the cost threshold cuts each open-queue link, evenly spaced points along the
   * reached part of those links, and the calculator's sample points. calc.run must have finished
   * first, since costs and the open queue are read here.
   */
  private static void 
  writeHull(@NonNull RouteCalculator  calc, 
            @NonNull GeoResponseWriter   w) throws IOException
  {
    LinkWeight ep = calc.seeds.get(0);
    PolygonTracer poly = new PolygonTracer(ep.lat, ep.lng);
    ThresholdTermination eval = (ThresholdTermination)calc.stopCondition;
    
    // Add border segments, calculate percentage 
    // of the threshold they reach into the link
    final float altitude = eval.threshold;
    
    ArrayList<SearchNode> edges = new ArrayList<SearchNode>(calc.openQueue);
    for (SearchNode edge : edges)
    {
      SearchNode segment = edge;
      final float ascent = segment.cost;
      final float descent = segment.parent != null?segment.parent.cost:0;
      
      // Linear interpolation between parent cost and own cost: parent 80, own 120, threshold 100
      // gives 0.5, the link midpoint; results outside 0..1 mean the threshold does not cut this
      // link.
      final float percentage = (altitude - descent)/(ascent - descent);
      if (percentage < 0 || percentage > 1) continue;
      
      double baseX = GeoUtil.unpackLng(segment.getFromCoord());
      double baseY = GeoUtil.unpackLat(segment.getFromCoord());
      
      // Borders are added as distance from the start of a link
      double lx = (baseX + percentage * (GeoUtil.unpackLng(segment.getToCoord()) - baseX));
      // lx holds the longitude and rx the latitude of the cut point.
      double rx = (baseY + percentage * (GeoUtil.unpackLat(segment.getToCoord()) - baseY));
              
      poly.addPoint(GeoUtil.packLngLat(lx, rx));
    }

    // Add hull vertices
    SpatialGrid grid = new SpatialGrid(poly.minX * 1e-5, poly.minY * 1e-5, 
      poly.maxX * 1e-5, poly.maxY * 1e-5, 
      poly.originLng, poly.originLat, PolygonTracer.GRID_SIZE);
    
    // Smallest grid cell side in degrees, longitude scaled by latitude
    double basePixel = Math.min(grid.cellHeight, grid.cellWidth * 
        GeoUtil.cosDegrees(grid.minY + grid.cellHeight * grid.rows / 2.0
    ));
    
    // Number of degrees to meters
    basePixel = (int)(basePixel * 111111.0);
    
    // Pixel length adjustment
    basePixel *= 0.9;
    
    // Spacing is the smaller grid cell side, the longitude side scaled by the cosine of the middle
    // latitude, converted at 111111 per degree, truncated, cut to 90 percent and kept at least 2:
    // a 0.001-degree cell gives 111, then 99.9, then 99.
    int scaledPixel = Math.max(2, (int)basePixel);
    
    for (SearchNode edge : edges)
    {
      SearchNode segment = edge;
      final float ascent = segment.cost;
      final float descent = segment.parent != null?segment.parent.cost:0;
      
      final float percentage = (altitude - descent)/(ascent - descent);
      // linkDist is the reached part of the link; if it is under half a spacing, the link adds
      // nothing in this pass.
      final float linkDist = percentage * segment.getLinkLength();
      
      // Do not plot border where link does not cross geographic pixel
      if (percentage < 0 || percentage > 1 || linkDist < scaledPixel/2) continue;
      
      // Points are spread over the reached length beyond the first half spacing: linkDist 250 with
      // spacing 99 gives ceil(200.5/99) = 3 points, at link fractions offset, offset+div and
      // offset+2·div.
      final int count = (int)Math.ceil((linkDist - scaledPixel * 0.5)/scaledPixel);
      final float div = ((linkDist - scaledPixel * 0.5f)/count)/segment.getLinkLength();
      final float offset = (scaledPixel * 0.5f)/segment.getLinkLength();
      
      double baseX = GeoUtil.unpackLng(segment.getFromCoord());
      double baseY = GeoUtil.unpackLat(segment.getFromCoord());
      
      final double dx = GeoUtil.unpackLng(segment.getToCoord()) - baseX;
      final double dy = GeoUtil.unpackLat(segment.getToCoord()) - baseY;
      
      // Step along the link one pixel at a time
      for (int i = 0; i < count; i++)
      {
        double lx = (baseX + (i * div + offset) * dx);
        double rx = (baseY + (i * div + offset) * dy);
                
        poly.addPoint(GeoUtil.packLngLat(lx, rx));
      }
    }
    
    // Add intra hull vertices
    TLongArrayList samples = calc.samplePoints(scaledPixel);

    // The calculator's sample points are added at the same spacing as the border points.
    for (int i = 0; i < samples.size(); i++) {
      poly.addPoint(samples.get(i));
    }
    
    TLongArrayList geom;
    try 
    {
      geom = poly.traceOutline();
    } 
    catch (TraceException e) 
    {
      // Tracing failure becomes an unchecked exception, which travelArea reports as INTERNAL_ERROR
      // and travelAreas as a status on that area.
      throw new RuntimeException("Could not calculate hull");
    }
    
    w.writeBorderSummary(ep, geom);
  }
  
  /**
   * Handles one travel-area request; defaults are transportation CAR, criteria auto and cost 0.0,
   * and that zero cost is rejected by buildTravelArea on the graph path.
   */
  public final void
  travelArea(
    @NonNull ConfigNode requestNode,
    @NonNull GeoResponseWriter writer) throws IOException
  {
    try
    {
      final long origin = parseCoordinate(requestNode.getValue("origin"));
      
      String transportation = requestNode.getValue("transportation", "CAR");
      float cost            = (float)requestNode.getValue("cost", 0.0);
      String id             = requestNode.getValue("id", (String)null);
      String criteria       = requestNode.getValue("criteria", "auto");
      
      String requestId      = requestNode.getValue("requestId", (String)null);
      
      writeRequestId(requestId, writer);
      writeTravelAreaHeader(writer, id, cost, criteria, origin);
      // For flying modes the circle radius is the cost itself when criteria is shortest and cost
      // times maxSpeed otherwise; an invalid criteria throws from isShortest as a request error.
      if (getTransportation(transportation).flying)
      {
        // Draw circle
        writeCircle(writer, getTransportation(transportation), origin, cost, isShortest(criteria));
      }
      else
      {
        // run must precede writeHull, which reads the open queue and the threshold.
        RouteCalculator calc = buildTravelArea(origin, transportation, cost, criteria);
  
        calc.run();
  
        writeHull(calc, writer);
      }
      
      writer.endObject();
      writer.endObject();
      writer.finish();
    }
    catch (RouteNotFoundException e)
    {
      logger.error("No route found", e);
      writer.writeError("NO_ROUTE_FOUND", e.getMessage(), 400);
      return;
    }
    catch (InvalidRequestException e)
    {
      writer.writeError("PARAM_ERROR", e.getMessage(), 400);
    }
    catch (Exception e)
    {
      writer.writeError("INTERNAL_ERROR", e.getMessage(), 500);
    }
  }

  /**
   * Writes one area per TravelAreaRequest child with shared criteria and mode and returns how many
   * hulls were traced; a failure inside an area becomes a border summary with null geometry plus a
   * status for that area.
   */
  public final int 
  travelAreas(
    @NonNull  GeoResponseWriter writer, 
    @NonNull ConfigNode requestNode) throws IOException
  {
    int success = 0;
    String criteria = null;
    String tp = null;
    String requestId = null;
    
    try
    {
      String levelStr = requestNode.getValue("reply", "M");
      // The reply value is parsed only to validate it; areas have no detail levels.
      Level.parse(levelStr);
      
      criteria = requestNode.getValue("criteria", "FASTEST");
      
      tp = requestNode.getValue("transportation", "CAR");
      
      requestId = requestNode.getValue("requestId", (String)null);
      
      writeRequestId(requestId, writer);
      writer.beginArray("travelAreas");
      
      for (ConfigNode requestNode2: requestNode.getSubNodes("TravelAreaRequest"))
      {
        final String originId   = requestNode2.getValue("originId", (String)null);
        // The coordinate parse and the mode lookup in the next condition run outside the per-area
        // try blocks, so a bad coordinate or mode ends the whole batch with PARAM_ERROR.
        final long origin       = parseCoordinate(requestNode2.getValue("origin"));
        final float cost        = (float)requestNode2.getValue("cost", 0.0);
        writeTravelAreaHeader(writer, originId, cost, criteria, origin);
        if (getTransportation(tp).flying)
        {
          // Draw circle
          try
          {
            writeCircle(writer, getTransportation(tp), origin, cost, isShortest(criteria));
          } catch (Exception e)
          {
            writer.writeBorderSummary((LinkWeight)null, (TLongArrayList)null);
            writer.writeStatus("INTERNAL_ERROR", e.getMessage());
          }
        }
        else
        {
          RouteCalculator calc = null;
          try
          {
            calc = buildTravelArea(origin, tp, cost, criteria);
            calc.run();
          }
          catch (RouteNotFoundException e)
          {
            writer.writeBorderSummary((LinkWeight)null, (TLongArrayList)null);
            writer.writeStatus("NO_ROUTE_FOUND", e.getMessage());
            // Resetting calc makes the hull step below skip an area whose search failed.
            calc = null;
          }
          catch (InvalidRequestException e)
          {
            writer.writeBorderSummary((LinkWeight)null, (TLongArrayList)null);
            writer.writeStatus("PARAM_ERROR", e.getMessage());
            calc = null;
          }
          catch (Exception e)
          {
            writer.writeBorderSummary((LinkWeight)null, (TLongArrayList)null);
            writer.writeStatus("INTERNAL_ERROR", e.getMessage());
            calc = null;
          }
          // Only traced hulls raise success; flying circles are written but never counted.
          if (calc != null)
          try
          {
            writeHull(calc, writer);
            success++;
          }
          catch (Exception e)
          {
            writer.writeBorderSummary((LinkWeight)null, (TLongArrayList)null);
            writer.writeStatus("INTERNAL_ERROR", e.getMessage());
          }
        }
        
        writer.endObject();
      }
      
      writer.endArray();
      writer.endObject();
    }
    catch (ConfigException2 | InvalidRequestException e)
    {
      logger.error("Failed to parse posted data.", e);
      writer.writeError("PARAM_ERROR", e.getMessage(), 400);
      return 0;
    }
    
    writer.finish();
    return success;
  }
}
