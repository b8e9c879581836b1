/*
 * A JSON object whose property names are validated and whose values go through
 * ServerUtils.toJsonValue. Properties are kept in a TreeMap, so rendering lists keys in sorted
 * order and a repeated name replaces the earlier value.
 */
package prirotor.server.impl;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class JsonObject extends JsonValue
{
    private final Map<String, JsonValue> properties = new TreeMap<>();

    public static JsonObject empty()
    {
        return new JsonObject();
    }

    public static JsonObject of(final String name, final Object value)
    {
        return new JsonObject().put(name, value);
    }

    /**
     * Keys become their toString text and pass through put. A key that fails the name check throws
     * IllegalArgumentException, and when two keys share the same text, the value iterated last is
     * kept.
     */
    public static JsonValue fromMap(final Map<?, ?> normalized)
    {
        final JsonObject object = new JsonObject();

        for (final Object oKey : normalized.keySet())
        {
            final Object oValue = normalized.get(oKey);
            object.put(oKey.toString(), ServerUtils.toJsonValue(oValue));
        }

        return object;
    }

    public static JsonObject of(final String name1, final Object value1, final String name2, final Object value2)
    {
        return of(name1, value1).put(name2, value2);
    }

    public final JsonObject put(final String name, final Object value)
    {
        checkName(name);
        properties.put(name, ServerUtils.toJsonValue(value));
        return this;
    }

    private static void checkName(final String name)
    {
        if (name == null)
            throw new IllegalArgumentException("property names cannot be null");

        // Underscores are mapped to a letter before the test, so "max_speed" passes.
        // StringUtils.isAlpha follows Character.isLetter, so letters beyond a-z pass too, while
        // digits, spaces and the empty string fail.
        final boolean isInvalid = !StringUtils.isAlpha(name.replace("_", "a"));

        final boolean isEmpty = StringUtils.isEmpty(name);

        if (isInvalid || isEmpty)
            throw new IllegalArgumentException("property names may only contain characters a-z, A-Z or _");
    }

    @Override
    protected final String render()
    {
        final Vector<String> parts = new Vector<>();
        for (final Map.Entry<String, JsonValue> entry : properties.entrySet())
        {
            // Keys are quoted without escaping, which relies on checkName having allowed only
            // letters and underscores.
            final String keyStr = "\"" + entry.getKey() + '"';
            final JsonValue value = entry.getValue();
            final String valStr = keyStr + ":" + value.render();
            parts.add(valStr);
        }
        return wrap(parts, '{', '}');
    }
}
