package prirotor;

/**
 * Thrown on errors in geometry handling.
 */
public final class RaveGeometryException extends RuntimeException {

}
