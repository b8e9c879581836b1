package prirotor.server.impl;

/**
 * Checked exception with an optional message and the HTTP status code that reports it.
 */
public class ServerException extends Exception {

  /** Status code sent to the client; subclasses set their own. */
  protected int statusCode = 500;

  public ServerException() {

    super();

  }
  
  public ServerException(String message) {

    super(message);

  }

  /**
   * The only constructor that sets a status; all the others keep 500 unless a subclass changes it.
   */
  public ServerException(String message, int statusCode) {

    super(message);
    this.statusCode = statusCode;

  }

  public ServerException(String message, Throwable cause) {

    super(message, cause);

  }

  public ServerException(Throwable cause) {

    super(cause);

  }

  public final int getStatusCode() {
    return statusCode;
  }
  
}
