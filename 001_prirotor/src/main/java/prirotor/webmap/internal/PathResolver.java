/*
 * Rewrites a string; DatasetManager passes each database key hint through it before opening.
 */
package prirotor.webmap.internal;

public interface PathResolver {
	String resolve(String src);
}
