package prirotor.webmap.internal;

/**
 * Exception to be thrown if a <code>null</code> value was specified as argument value.
 */
public final class NullArgumentException extends IllegalArgumentException {
  /**
   * The message names the argument, for example "x must not be null."
   */
  public NullArgumentException(String name) {
    super(name + " must not be null.");
  }
}
