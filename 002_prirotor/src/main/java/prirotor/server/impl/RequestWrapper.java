/*
 * Makes parameter lookup case-insensitive. At construction it copies the request's parameter map
 * once under upper-cased keys, and getParameter and getParameterMap both answer from that copy.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public final class RequestWrapper extends HttpServletRequestWrapper {
    private final Map<String, String[]> uppercasedParameters;

    public RequestWrapper(HttpServletRequest request) {
        super(request);

        final Map<?, ?> original = request.getParameterMap();

        this.uppercasedParameters = new HashMap<>();

        for (Object keyObj : original.keySet()) {
            // Names that differ only in case collapse to one key; whichever comes last in the
            // original map's iteration order wins.
            this.uppercasedParameters.put(((String) keyObj).toUpperCase(), (String[]) original.get(keyObj));
        }
    }

    @Override
    public final String getParameter(String key) {
        // Returns the first value. A null key throws NullPointerException from toUpperCase.
        final String[] arr = this.uppercasedParameters.get(key.toUpperCase());
        if (arr == null) {
            return null;
        }
        return arr[0];
    }

    @Override
    public final Map<String, String[]> getParameterMap() {
        return this.uppercasedParameters;
    }
}
