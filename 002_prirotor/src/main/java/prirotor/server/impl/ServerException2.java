package prirotor.server.impl;

/**
 * Checked exception with an optional message.
 */
public final class ServerException2 extends Exception {

  public ServerException2() {

    super();

  }
  
  public ServerException2(String message) {

    super(message);

  }
  
}
