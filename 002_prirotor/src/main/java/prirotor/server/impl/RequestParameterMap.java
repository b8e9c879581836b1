/*
 * Presents a servlet request as a read-only Map from names to strings. get and containsKey look up
 * a request parameter first. If there is none and the key starts with "header:", they fall back to
 * the request header named by the rest of the key. keySet, size, isEmpty and values cover only
 * parameter names, which are read once and cached. Every mutating method throws
 * UnsupportedOperationException, and so does entrySet.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;

public final class RequestParameterMap implements Map {
    private final HttpServletRequest request;

    /**
     * Built on the first keySet call and reused afterwards; callers receive this same set
     * instance.
     */
    private HashSet<String> keyCache;

    public RequestParameterMap(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException("clear");
    }

    @Override
    public final boolean containsKey(Object key) {
        // Header-backed keys count as present here, even though keySet never lists them.
        final Object value = lookup(key);
        return value != null;
    }

    @Override
    public final boolean containsValue(Object value) {
        return this.values().contains(value);
    }

    @Override
    public final @NonNull Set<Entry<String, String>> entrySet() {
        throw new UnsupportedOperationException("entrySet");
    }

    /**
     * Keys must be Strings, or the cast throws ClassCastException. Example: get("header:Accept")
     * with no parameter of that name returns the Accept header. get("Accept") with no such
     * parameter returns null without checking headers.
     */
    private String lookup(Object key) {
        final String value = this.request.getParameter((String) key);
        if (value != null) {
            return value;
        }

        final String keyStr = (String) key;
        if (!keyStr.startsWith("header:")) {
            return value;
        }

        return this.request.getHeader(keyStr.substring("header:".length()));
    }

    @Override
    public final boolean isEmpty() {
        return this.keySet().size() == 0;
    }

    @Override
    public final @NonNull Set<String> keySet() {
        if (this.keyCache == null) {
            this.keyCache = new HashSet<>();
            final Enumeration<?> keyEnum = this.request.getParameterNames();
            while (keyEnum.hasMoreElements()) {
                this.keyCache.add((String) keyEnum.nextElement());
            }
        }
        return this.keyCache;
    }

    @Override
    public final void putAll(@SuppressWarnings("null") @NonNull Map badMap) {
        throw new UnsupportedOperationException("putAll");
    }

    @Override
    public final int size() {
        return this.keySet().size();
    }

    @Override
    public final @NonNull Collection<String> values() {
        final Set<String> keys = this.keySet();
        final ArrayList<String> ret = new ArrayList<>();
        // getParameter yields only the first value of a multi-valued parameter.
        for (String key : keys) {
            ret.add(this.request.getParameter(key));
        }
        return ret;
    }

    @Override
    public final Object remove(Object key) {
        throw new UnsupportedOperationException("remove");
    }

    @Override
    public final Object put(Object key, Object value) {
        throw new UnsupportedOperationException("put");
    }

    @Override
    public final Object get(Object key) {
        return lookup(key);
    }
}
