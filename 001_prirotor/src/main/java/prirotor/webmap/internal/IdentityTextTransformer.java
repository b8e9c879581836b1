/*
 * A PathResolver that returns every path unchanged, null included.
 */
package prirotor.webmap.internal;

public final class IdentityTextTransformer implements PathResolver {
    public final String resolve(String path) {
        return path;
    }
}
