/*
 * HTTP endpoint that picks an action from the trimmed path info. The actions are: resolve an
 * alias, check access, export the keys or the service registry as XML, create a key, drop a serial
 * from the LEF cache, and check LEF access. GET is handled exactly like POST. Each successful
 * branch writes its bytes and adds their count to responseSize, which becomes the content length
 * at the end; branches that send an error return before that. A missing parameter or a
 * ServiceException gives 400, and any other exception is logged and gives 500.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.server.accessmodule.AccessModule;
import prirotor.server.impl.AccessManager.AccessResult;

/**
 * Servlet giving remote access to keys, services and access checks of an access module.
 */
public final class RemoteAccessServlet extends HttpServlet {
  private static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.admin.RemoteAccessServlet");
  
  private final @NonNull AccessModule module;
  private final @NonNull Cursor<@NonNull KeyManager> provider;
  private final @NonNull ServiceMap registry;
  /**
   * When false, getKeys, getServices and createKey answer 403 unless request.isSecure() is true.
   */
  private final boolean allowInsecure;
  
  /**
   * Thrown by getRequiredParameter and turned into a 400 response that carries its message.
   */
  static final class MissingParameterException extends Exception {
    MissingParameterException(final @NonNull String message) {
      super(message);
    }
  }
  
  /**
   * @param module the module for which to provide an interface
   * @param provider the key manager to use
   * @param registry the service registry to use
   * @param allowInsecure whether to allow insecure connections to get/create keys
   */
  public RemoteAccessServlet(final @NonNull AccessModule module, final @NonNull Cursor<@NonNull KeyManager> provider, final @NonNull ServiceMap registry, final boolean allowInsecure) {
    this.module = module;
    this.provider = provider;
    this.registry = registry;
    this.allowInsecure = allowInsecure;
  }
  
  @Override
  protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    doPost(request, response);
  }
  
  @SuppressWarnings("resource") // writer
  @Override
  protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // Allows cross-origin GET and POST from any origin.
    RequestUtils.setCorsHeaders(response, "*", "GET,POST");
    final AccessManager accessManager = module.accessManager;
    final String action = RequestUtils.getTrimmedPathInfo(request);
    try (final OutputStream writer = response.getOutputStream()) {
      // Sums the bytes written by the branch that runs and is used as the content length.
      int responseSize = 0;
      try {
        String serviceUrl;
        
        // Actions are matched without regard to case; any unknown action gives 400.
        if (action.equalsIgnoreCase("resolveAlias")) {
          serviceUrl = accessManager.getServiceUrl(getRequiredParameter(request, "alias"));
          final byte[] bytes = serviceUrl.getBytes(StandardCharsets.UTF_8);
          responseSize += bytes.length;
          writer.write(bytes);
          
        } else if (action.equalsIgnoreCase("isAllowed")) {
          final String apiKey = GeoUtils.getKeyParameter(request);
          final String service = getRequiredParameter(request, "service");
          // The referrer comes from the "referer" parameter and falls back to the request header
          // of the same name.
          String referrer = request.getParameter("referer");
          if (referrer == null) referrer = request.getHeader("referer");
          // The access result is written as its String.valueOf text in UTF-8.
          final byte[] bytes = String.valueOf(accessManager.checkAccess(apiKey, service, referrer, RequestUtils.getNormalizedClientAddress(request), true)).getBytes(StandardCharsets.UTF_8);
          responseSize += bytes.length;
          writer.write(bytes);
          
        } else if (action.equalsIgnoreCase("getKeys")) {
          // only if connection is secure allow reading of keys
          if (!allowInsecure && !request.isSecure()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Connection is not secure.");
            return;
          }
          final String previousModified = request.getParameter("timestamp");
          // If the client only wants the keys if they have changed
          if (previousModified != null && previousModified.equals(String.valueOf(provider.next().lastModified))) {
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            return;
          }
          // The compound assignment narrows the long byte count from writeConfig to int.
          responseSize += writeConfig(writer, provider.next().getConfig());
          
        } else if (action.equalsIgnoreCase("getServices")) {
          // only if connection is secure allow reading of registry
          if (!allowInsecure && !request.isSecure()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Connection is not secure.");
            return;
          }
          final String previousModified = request.getParameter("timestamp");
          // If the client only wants the registry if it has changed
          if (previousModified != null && previousModified.equals(String.valueOf(registry.lastModified))) {
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            return;
          }
          responseSize += writeConfig(writer, registry.getConfig());
          
        } else if (action.equalsIgnoreCase("createKey")) {
          // only if connection is secure allow creation of new keys
          if (!allowInsecure && !request.isSecure()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Connection is not secure.");
            return;
          }
          // A module with a remote service refuses to create keys.
          if (module.hasRemoteService()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access module is in slave mode. Create licenses on the master server.");
            return;
          }
          
          boolean problem = true;
          String apiKey;
          final String userName = getRequiredParameter(request, "user");
          final String serviceNames = getRequiredParameter(request, "services");
          final String expiryDateString = request.getParameter("expiration");
          final String description = request.getParameter("description");
          final String allowedReferrers = request.getParameter("allowedReferrers");
          final Date expiryDate;
          // Without an expiration parameter, the key expires one month after the current time.
          if (expiryDateString != null) {
            expiryDate = AccessKey.parseDate(expiryDateString);
          } else {
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 1);
            expiryDate = calendar.getTime();
          }
          // The post-decrement allows exactly 10 addKey attempts. Each DuplicateAliasException
          // replaces the key with a newly generated one.
          int maxTries = 10;
          apiKey = provider.next().generateKey();
          while (problem && maxTries-- > 0) {
            try {
              // The service list is split on commas without trimming, so "a,b" gives ["a", "b"].
              provider.next().addKey(userName, apiKey, expiryDate, description, allowedReferrers, true, serviceNames.split(","));
              problem = false;
            } catch (final DuplicateAliasException e) {
              apiKey = provider.next().generateKey();
            }
          }
          if (problem) {
            // Caught by the generic handler below, which logs it and answers 500.
            throw new Exception("Could not generate a unique key");
          }
          provider.close();
          if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Created key for user '%s'.", userName));
          }
          final byte[] bytes = apiKey.getBytes(StandardCharsets.UTF_8);
          responseSize += bytes.length;
          writer.write(bytes);
          
        } else if (action.equalsIgnoreCase("resetLEFSerial")) {
          final String serial = getRequiredParameter(request, "serial");
          
          // Without a LEF cache the action does nothing and the reply has an empty body.
          final KeyManager lefCache = module.accessManager.lefCache != null ? module.accessManager.lefCache.next() : null;
          if (lefCache != null) {
            lefCache.removeKey(serial);
          }
        } else if (action.equalsIgnoreCase("allowedLEF")) {
          // A failed check gives 403; a successful one gives an empty reply.
          final @NonNull AccessResult isAllowed = accessManager.checkRequestAccess(request, "access", "multi", "GEOPLUS", true);
          if (!isAllowed.isSuccess()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
          }
        } else {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
        
      } catch (final MissingParameterException | ServiceException e) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        return;
      } catch (final Exception e) {
        LOG.error("Error processing request.", e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
      // Runs after a normal branch and also after the generic catch, which does not return.
      response.setContentLength(responseSize);
      writer.flush();
    }
  }
  
  /**
   * Counts the bytes that XmlConfigWriter writes through a CountingOutputStream wrapped around the
   * response stream, and returns that count for the content length.
   */
  private static long writeConfig(final @NonNull OutputStream writer, final @NonNull ConfigNode gaNode) throws ConfigException2 {
    final CountingOutputStream countingStream = new CountingOutputStream(writer);
    new XmlConfigWriter(gaNode).writeTo(countingStream, true);
    return countingStream.getByteCount();
  }
  
  /**
   * Only an absent parameter (null) is rejected; an empty value is returned as it is.
   */
  private static @NonNull String getRequiredParameter(final @NonNull HttpServletRequest request, final @NonNull String parameter) throws MissingParameterException {
    final String value;
    if ((value = request.getParameter(parameter)) == null) {
      throw new MissingParameterException("Missing required parameter '" + parameter + "'");
    }
    return value;
  }
}
