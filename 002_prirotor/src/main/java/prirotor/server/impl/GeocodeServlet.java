/*
 * Serves geocoding over HTTP GET only. It first resolves the scheme through GeocodeManager, then
 * checks the scheme's access controller. Next it builds SearchParams from the request's
 * "parameters" config and runs a ReverseGeocoder, retrying with a larger answer count when too few
 * answers survive formatting. The reply is written as XML in the scheme's charset. Usage is
 * recorded and access logged only when at least one answer was written.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.server.geocodemodule.GeocodeModule2;

/**
 * This servlet performs geocoding.
 */
public final class GeocodeServlet extends HttpServlet {

  private static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.Geocode");

  private final GeocodeModule2 geocodeModule;

  /**
   * Built in the constructor from the same module the servlet holds, so both see the same scheme
   * set.
   */
  private final GeocodeManager manager;

  public GeocodeServlet(final GeocodeModule2 geocodeModule, final AccessManager recorder, final BaseAccessController aliasAccessController) {
    this.geocodeModule = geocodeModule;
    this.manager = new GeocodeManager(geocodeModule, recorder, aliasAccessController);
  }

  @Override
  protected final void doGet(final HttpServletRequest request, final HttpServletResponse response)
                                                                                                  throws ServletException, IOException {

    // Allows any origin, and only the GET method, for cross-origin callers.
    RequestUtils.setCorsHeaders(response, "*", "GET");

    final String scheme = request.getParameter("scheme");
    final String apiKey = GeoUtils.getKeyParameter(request);
    final GeocodingScheme geocodeScheme = this.manager.resolveScheme(request, response, scheme, apiKey);
    // A null scheme means resolveScheme has already written an error response, so nothing more may
    // be written here.
    if (geocodeScheme == null) {
      return;
    }
    try {
      // Usage is counted only for requests that produced at least one written answer; denied or
      // empty requests are not recorded.
      if (processRequest(request, response, geocodeScheme)) {
        this.manager.recordUsage(request, apiKey, scheme, 1);
        this.geocodeModule.logAccess("GC", scheme, RequestUtils.getClientAddress(request));
      }
    } catch (final HttpStatusException ex) {
      // Exceptions from fetchAnswers and createSearchContext arrive here with status 406 and wrap
      // the real cause, which is what gets logged.
      logger.error("Geocoding failed for " + describeRequest(request), ex.getCause());
      response.sendError(ex.statusCode, ex.getMessage());
    }
  }

  @Override
  protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    response.sendError(500, "This servlet only support GET communication.");
  }

  /**
   * Does the actual geocoding.
   * @return <code>true</code> if the operation was successful.
   * @throws HttpStatusException When the operation fails.
   */
  private static boolean processRequest(final HttpServletRequest request, final HttpServletResponse response, final GeocodingScheme scheme)
                                        throws HttpStatusException, IOException {
    // Check if access is allowed
    try {
      // A denial sends only the status code, with no message, and returns false, so no usage is
      // recorded.
      GeocodeManager.checkAccess(request, scheme);
    } catch (final HttpStatusException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("Access not allowed for " + describeRequest(request), ex.getCause());
      }
      response.sendError(ex.statusCode);
      return false;
    }
    final RequestConfig input = new RequestConfig(request, "parameters");
    final SearchParams context = createSearchContext(scheme, input);
    final int answers = queryWithRetry(request, response, scheme, input, context);
    if (answers > 0) {
      return true;
    }
    return false;
  }

  /** Does the query. If not enough answers, tries again with more results */
  private static int queryWithRetry(final HttpServletRequest request, final HttpServletResponse response, final GeocodingScheme geoCodeScheme,
                                    final ConfigNode params, SearchParams context)
                                                                               throws HttpStatusException, IOException {
    // The retry loop trace: with maxAnswers 5, a search returning 12 items of which 3 are written
    // retries with 10, then 20, then 40. It stops when enough are written, after the fourth
    // search, when the search returns no more than requested, or when the result size equals the
    // previous attempt's.
    final int requestCount = context.maxAnswers;
    int desiredCount = requestCount;
    int retryCount = 0;
    int maxCount = 0;
    do {
      ++retryCount;
      final ReverseGeocoder geocoder = new ReverseGeocoder(context);
      final List<AddressItem> output = fetchAnswers(geocoder);
      if (logger.isDebugEnabled()) {
        logger.debug(describeRequest(request) + " (" + output.size() + " answers)");
      }
      final int size = output.size();
      // Answers are written with the originally requested count
      context.maxAnswers = requestCount;
      // Write answers
      final StructuredWriter answer = ServerUtils.createResponse(request, response, "xml", geoCodeScheme.charset, false);
      int found = ReplyFormatter.writeReply(output, context, answer);

      // Check if we found enough answers
      if (found >= requestCount || retryCount > 3 || size <= requestCount ||
          size == maxCount) {
        answer.finish();
        return found; // No/enough answers found.
      }
      // Update values for the next iteration:
      maxCount = size;
      // A fresh SearchParams is built from the same config for each retry, and its maxAnswers is
      // then set to the doubled count.
      context = createSearchContext(geoCodeScheme, params);
      context.maxAnswers = desiredCount <<= 1; // Double the requested count
      // Log retrying
      logger.debug("Retrying to get more answers.");
    } while (true);
  }

  /**
   * Used only for log text; an absent parameter appears as the word null.
   */
  private static String describeRequest(final HttpServletRequest request) {
    return "address=" + request.getParameter("address") + " x=" + request.getParameter("x") + " y=" + request.getParameter("y");
  }

  private static List<AddressItem> fetchAnswers(final ReverseGeocoder geocoder) throws HttpStatusException {
    try {
      // Any exception from the search, checked or not, becomes an HttpStatusException with status
      // 406.
      return geocoder.search();
    } catch (final Exception ex) {
      throw new HttpStatusException(ex, 406);
    }
  }

  private static SearchParams createSearchContext(final GeocodingScheme scheme, final ConfigNode params) throws HttpStatusException {
    try {
      // A RaveException while reading the search parameters is reported to the client as status
      // 406.
      return new SearchParams(params, scheme, false);
    } catch (final RaveException e) {
      throw new HttpStatusException(e, 406);
    }
  }
}
