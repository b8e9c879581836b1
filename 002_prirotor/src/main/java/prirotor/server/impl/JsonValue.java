/*
 * Base of the JSON value tree: toString returns render, so StringUtils.join in wrap renders nested
 * values recursively.
 */
package prirotor.server.impl;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public abstract class JsonValue
{
    protected abstract String render();

    @Override
    public final String toString()
    {
        return render();
    }

    protected static String wrap(final Vector<?> parts, final char prefix, final char postfix)
    {
        return prefix + StringUtils.join(parts, ",") + postfix;
    }
}
