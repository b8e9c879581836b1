/*
 * Unchecked exception that ShapeReader throws for a shape position it cannot handle.
 */
package prirotor.webmap.internal;

public final class UnexpectedShapeException extends RuntimeException {
}
