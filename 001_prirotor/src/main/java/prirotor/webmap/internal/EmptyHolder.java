/*
 * Declares a final class with no fields, methods or constructors of its own.
 */
package prirotor.webmap.internal;

public final class EmptyHolder {
}
