/*
 * A JSON array built by appending values. Each value is converted by ServerUtils.toJsonValue on
 * the way in, and the values render comma-separated inside brackets, so an empty array renders as
 * [].
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Vector;

public class JsonArray extends JsonValue
{
    private final Vector<JsonValue> elements = new Vector<>();

    public static JsonArray empty()
    {
        return new JsonArray();
    }

    public static JsonArray fromCollection(final Collection<?> objects)
    {
        final JsonArray array = new JsonArray();
        for (final Object value : objects)
            array.add(ServerUtils.toJsonValue(value));

        return array;
    }

    /**
     * Returns this so calls can chain.
     */
    public final JsonArray add(final Object value)
    {
        elements.add(ServerUtils.toJsonValue(value));
        return this;
    }

    @Override
    protected final String render()
    {
        return wrap(elements, '[', ']');
    }
}
