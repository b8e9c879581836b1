package prirotor.server.common;

import java.util.Map;

/** Decides whether requests to the server's services are allowed. */
public interface RequestAccessController {
  /**
   * The same decision codes as AccessController, so a result can be compared against either
   * interface's constants.
   */
  int DEFAULT = 0;
  int GRANT = 1;
  int DENY = 2;
  int DENY_EXPIRED = 3;

  /** Configures this controller.
   *
   * @param operations the configuration values
   */
  void config(Map<String, String> operations) throws Exception;

  /** Tests whether a request is allowed.
   * @param userId the user id of the request
   * @param request the request parameters
   * @param operation the requested operation
   */
  int request(String userId, Map<String, String> request, String operation);
}
