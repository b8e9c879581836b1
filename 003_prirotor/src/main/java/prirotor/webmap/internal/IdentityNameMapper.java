/*
 * Resolves every name to itself, returning the argument unchanged.
 */
package prirotor.webmap.internal;

public final class IdentityNameMapper implements NameResolver {

    public final String resolve(final String file) {
        return file;
    }
}
