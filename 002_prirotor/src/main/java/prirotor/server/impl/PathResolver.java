package prirotor.server.impl;

/**
 * Resolves paths.
 */
public interface PathResolver {
    /** Resolve the path into an absolute path or URL. */
    public String resolve(String path);
}
