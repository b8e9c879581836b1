package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.common.RequestAccessController;
import prirotor.server.geocodemodule.GeocodeModule2;

/**
 * The manager class to get the geocode system to serve requests. This does the checks for the scheme and checks access
 * to the API.
 *
 */
public final class GeocodeManager {

  private static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.GeocodeManager");

  private final GeocodeModule2 geocodeModule;

  private final AccessManager recorder;

  private final BaseAccessController aliasValidator;

  /**
   * Constructs a new instance of {@code GeocodeManager} with basic information for accessing the geocode module.
   * @param geocodeModule to get the schemes
   * @param recorder to handle and verify access for the schemes and aliases
   * @param aliasValidator to verify access to aliases separately
   */
  public GeocodeManager(final GeocodeModule2 geocodeModule, final AccessManager recorder, final BaseAccessController aliasValidator) {
    this.geocodeModule = geocodeModule;
    this.recorder = recorder;
    this.aliasValidator = aliasValidator;
  }

  /**
   * Checks that the scheme is not empty and sends an error response if it is.
   * @param scheme Scheme name to check.
   * @param response to send if "scheme" parameter is missing.
   * @return true if the "scheme" parameter has a nonempty value.
   * @throws IOException If writing the response fails.
   */
  public static boolean validateScheme(final String scheme, final HttpServletResponse response) throws IOException {
    // Null and "" are both treated as a missing scheme and give a 400 reply.
    if (scheme == null || scheme.equals("")) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: scheme");
      return false;
    }
    return true;
  }

  /**
   * Resolves the geocoding scheme that will be used. This also checks access to the alias. Note that the access to the
   * key is checked by {@link #checkAccess(HttpServletRequest, GeocodingScheme)}.
   * @param request to get the IP address from.
   * @param response to reply in case of client side problem.
   * @param schemeKey an optionally unique scheme key or alias name that can be used to reference the scheme to use.
   * @param apiKey the API key to access the scheme and record usage. The ID is not needed.
   * @return the scheme that was found and check for access and usage successfully or {@code null} if failed. In this case
   *         the response has the error message and should be ended too.
   * @throws IOException If writing response fails.
   */
  public final GeocodingScheme resolveScheme(final HttpServletRequest request, final HttpServletResponse response, String schemeKey, final String apiKey)
                                                                                                                                                        throws IOException {
    if (schemeKey == null) {
      // With no scheme parameter the module's default scheme is used. It can still be empty, which
      // validateScheme rejects.
      schemeKey = this.geocodeModule.geocodeSchemes.defaultScheme;
    }
    // check scheme name:
    if (!validateScheme(schemeKey, response)) {
      return null;
    }
    AccessManager.AccessResult checkedKey = null;
    GeocodingScheme scheme;
    // Alias names go through the alias validator and do not need an API key; other names are
    // checked against the API key.
    if (this.geocodeModule.geocodeSchemes.aliases.next().containsAlias(schemeKey)) {
      // The name is a alias, check access
      final int status = this.aliasValidator.isAccessAllowed(schemeKey, request.getRequestURL().toString());
      // Check for expired alias
      if (status == 3) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Alias '%s' has expired.", schemeKey));
        return null;
      }
      scheme = this.geocodeModule.geocodeSchemes.getScheme(schemeKey);
    } else {
      final AccessManager recorder = this.recorder;
      // The key check result is held back and acted on only after the scheme is known to exist, so
      // an unknown scheme gives 503 first.
      checkedKey = recorder.checkAccess(apiKey, ArtifactUtil.toCoordinate("geocode2", "geocode", schemeKey), request.getHeader("referer"), RequestUtils.getClientAddress(request), false);
      // The scheme is looked up by the resolved service id, not by the raw name.
      final String serviceId = this.recorder.resolveServiceUrl("geocode2", "geocode", schemeKey);
      scheme = this.geocodeModule.geocodeSchemes.getScheme(serviceId);
    }

    // Check that the scheme exists
    if (scheme == null) {
      final String message = String.format("Scheme '%s' does not exist.", schemeKey);
      logger.info(message);
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
      return null;
    }

    // Check that the API key (if necessary) is valid
    if (checkedKey != null && !checkedKey.isSuccess()) {
      checkedKey.sendError(response);
      return null;
    }
    return scheme;
  }

  /**
   * Checks if access to the geocoding scheme's access is allowed. Aliases are not checked for access here.
   * @param request to get information about the request that is checked for access.
   * @param scheme to get the access controller from.
   * @throws HttpStatusException if access is denied.
   */
  public static void checkAccess(final HttpServletRequest request, final GeocodingScheme scheme) throws HttpStatusException {
    // Check requestors access rights..
    final RequestAccessController accessController = scheme.accessController;
    // Schemes without an access controller allow every request.
    if (accessController == null) {
      return;
    }
    final RequestParameterMap info = new RequestParameterMap(request);
    final int status = accessController.request("Geocode", info, GeoUtils.getSessionKey(request));
    // Statuses 2 and 3 deny access with 403; any other status allows it.
    switch (status) {
      case 2:
      case 3:
        throw new HttpStatusException(null, 403, (byte) 0);
      default:
        return;
    }
  }

  /**
   * Records usage of the service to be logged.
   * @param request to get the IP address from.
   * @param apiKey the API key used to access the scheme.
   * @param scheme the name of the accessed scheme.
   * @param usage the usage parameter increment for the access.
   */
  public final void recordUsage(@NonNull final HttpServletRequest request, @Nullable final String apiKey, @Nullable final String scheme, final int usage) {
    // Usage without a scheme name is not recorded.
    if (scheme != null) {
      this.recorder.recordAccessWithKey(request, "geocode2", "geocode", scheme, apiKey, usage);
    }
  }
}
