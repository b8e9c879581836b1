/*
 * Rewrites a path or name before DatasetRegistry opens a database at it.
 */
package prirotor.webmap.internal;

public interface NameResolver {
    String resolve(String uri);
}
