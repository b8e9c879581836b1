/*
 * Answers one action, isAllowedPlus, which checks a key against a floating license, and answers
 * 400 for anything else. It verifies a checksum of the request, classifies the client environment
 * for the "gaplus" service, and picks the highest-numbered accessible service matching the
 * requested name. The access check then runs, followed by that license's per-user limiter. The
 * reply is "OK" or the result's message, followed by "&" and a hex checksum derived from the
 * request checksum.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;
import prirotor.server.impl.AccessManager.AccessResult;

/**
 * Servlet checking keys against floating licenses.
 */
public final class RemoteOpenAccessServlet extends HttpServlet {
  private static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.admin.RemoteOpenAccessServlet");
  
  private final @NonNull AccessModule module;
  /**
   * When false, requests that are not secure are refused with 403.
   */
  private final boolean allowInsecure;
  
  static final class MissingParameterException extends Exception {
    MissingParameterException(final @NonNull String message) {
      super(message);
    }
  }
  
  /**
   * @param module the module for which to provide an interface
   * @param allowInsecure whether to allow insecure connections to check keys
   */
  public RemoteOpenAccessServlet(final @NonNull AccessModule module, final boolean allowInsecure) {
    this.module = module;
    this.allowInsecure = allowInsecure;
  }
  
  @Override
  protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    doPost(request, response);
  }
  
  @SuppressWarnings("resource") // writer
  @Override
  protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    RequestUtils.setCorsHeaders(response, "*", "GET,POST");
    final AccessManager accessManager = module.accessManager;
    final String action = RequestUtils.getTrimmedPathInfo(request);
    try (final OutputStream writer = response.getOutputStream()) {
        
      if (action.equalsIgnoreCase("isAllowedPlus")) {
        // only if connection is secure allow using of keys
        if (!allowInsecure && !request.isSecure()) {
          response.sendError(HttpServletResponse.SC_FORBIDDEN, "Connection is not secure.");
          return;
        }
        final String apiKey = getRequiredParameter(request, "key");
        final String hostName = request.getParameter("hostname");
        // The environment parameter is URL-decoded once more as UTF-8 after the container has read
        // it.
        final String environment = URLDecoder.decode(getRequiredParameter(request, "environment"), "UTF-8");
        final String serviceName = getRequiredParameter(request, "service");
        final String referrer = request.getParameter("referer");
        final String alternateReferrer = request.getParameter("sum");
        final String referer = referrer == null ? request.getHeader("referer") : referrer;
        // The checksum covers key, host name, environment and service concatenated, and is checked
        // against the "sum" parameter. A null host name joins in as the text "null". A negative
        // result rejects the request. A non-negative value is reused to sign the reply.
        final long checksum = ServerUtils.verifyChecksum(apiKey + hostName + environment + serviceName, alternateReferrer);
        if (checksum < 0) {
          response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unsecured request.");
          return;
        }
        final String clientEnvironment = environment;
        final String serviceEnvironment;
        // For "gaplus" (in any case) the environment is split on commas. The rules apply in order:
        // the lowercased first part containing "qv.exe" gives client, containing "qvb.exe" gives
        // server, a second part exactly "0" gives server, a first part containing "users" gives
        // client, and anything else gives server. For example, "abc,0" gives server. Other
        // services pass the environment through unchanged.
        if (serviceName.equalsIgnoreCase("gaplus")) {
          final String[] clientEnvironmentSplit = clientEnvironment.split(",");
          final String env = clientEnvironmentSplit[0].toLowerCase();
          String svId = "";
          if (clientEnvironmentSplit.length > 1) {
            svId = clientEnvironmentSplit[1];
          }
          final String environmentIntermediate;
          if (env.contains("qv.exe")) {
            environmentIntermediate = "client";
          } else if (env.contains("qvb.exe")) {
            environmentIntermediate = "server";
          } else if (svId.equals("0")) {
            environmentIntermediate = "server";
          } else if (env.contains("users")) {
            environmentIntermediate = "client";
          } else {
            environmentIntermediate = "server";
          }
          serviceEnvironment = environmentIntermediate;
        } else {
          serviceEnvironment = clientEnvironment;
        }
        
        AccessResult isAllowed;
        final AccessKey key;
        if ((key = accessManager.findKey(apiKey)) != null) {
          // find the highest number among the accessible services matching the service name
          int number = -1;
          // Uses substring containment, so "gaplus" also matches "mygaplus-3". The number is the
          // text after the first '-', or the whole name if there is no '-'. For example,
          // "gaplus-2", "gaplus-5" and "gaplus-x" give 5, because "gaplus-x" fails to parse and is
          // skipped.
          for (final String service : accessManager.getAccessibleServices(key.key)) {
            if (service.contains(serviceName)) {
              try {
                final int thisNumber = Integer.parseInt(service.substring(service.indexOf('-') + 1));
                if (thisNumber > number) {
                  number = thisNumber;
                }
              } catch (final NumberFormatException e) {
                // services without a numeric suffix are skipped
              }
            }
          }
          if (number < 0) {
            isAllowed = AccessResult.BAD_SERVICE;
          } else {
            // For service gaplus and number 5 this gives "access:floatinglicense:gaplus-5", and
            // the limiter is looked up by its third colon-separated part, "gaplus-5".
            final String floatingName = "access:floatinglicense:" + serviceName + "-" + number;
            if ((isAllowed = accessManager.checkAccess(key.key, floatingName, referer, RequestUtils.getNormalizedClientAddress(request), true)) == AccessResult.OK) {
              final UserLimiter limiter;
              if ((limiter = module.floatingLicenses.get(floatingName.split(":")[2])) != null) {
                // After the access check succeeds, the limiter decides using the key, host name
                // and classified environment.
                isAllowed = limiter.checkUserLimit(key.key, hostName, serviceEnvironment);
              } else {
                isAllowed = AccessResult.BAD_SERVICE;
              }
            }
          }
        } else {
          isAllowed = AccessResult.KEY_NOT_FOUND;
        }
        String response_str = "OK";
        if (isAllowed != AccessResult.OK) {
          response_str = isAllowed.getMessage();
        }
        // The reply has the form "<text>&<hex>", with the hex computed from the reply text and the
        // request checksum.
        response_str += "&" + ServerUtils.checksumToHex(String.valueOf(response_str), checksum);
        final byte[] bytes;
        final int responseSize = (bytes = response_str.getBytes(StandardCharsets.UTF_8)).length;
        writer.write(bytes);
        response.setContentLength(responseSize);
        writer.flush();
      } else {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
        
    } catch (final MissingParameterException e) {
      // A missing parameter gives 400 with its message; any other failure is logged and gives 500.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
    } catch (final Exception e) {
      LOG.error("Error processing request.", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }
  
  private static @NonNull String getRequiredParameter(final @NonNull HttpServletRequest request, final @NonNull String parameter) throws MissingParameterException {
    final String value;
    if ((value = request.getParameter(parameter)) == null) {
      throw new MissingParameterException("Missing required parameter '" + parameter + "'");
    }
    return value;
  }
}
