package prirotor.server.common;

import java.util.Properties;

/** An access controller validates requests to the server's services. */
public interface AccessController {
  /** Neither granted nor denied explicitly. */
  int DEFAULT = 0;

  /** Grants this request. */
  int GRANT = 1;

  /** Denies access for this request. */
  int DENY = 2;

  /** Denies access for this request because the access has expired. */
  int DENY_EXPIRED = 3;

  /** Configures the access controller with the values in <code>props</code>. */
  void config(Properties props) throws Exception;

  /** Opens an access session for the given service, operation and scope.
   *
   * @param service the service name
   * @param op the operation
   * @param scope the scope of the operation
   * @param subjectIdPtr holds the subject ID at position zero
   * @return one of {@link #DEFAULT}, {@link #GRANT}, {@link #DENY} or {@link #DENY_EXPIRED}
   */
  int openSession(final String service, final String op, final String scope, int[] subjectIdPtr);
}
