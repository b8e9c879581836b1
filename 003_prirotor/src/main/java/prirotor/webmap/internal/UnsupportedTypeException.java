package prirotor.webmap.internal;

/**
 * Runtime exception thrown when data has an unexpected schema type.
 */
public final class UnsupportedTypeException extends RuntimeException
{}
