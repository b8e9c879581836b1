/*
 * A JSON string literal: render escapes the text with StringEscapeUtils.escapeJson and adds the
 * surrounding double quotes.
 */
package prirotor.server.impl;

import org.apache.commons.lang3.StringEscapeUtils;

public final class JsonString extends JsonValue
{
    private final String s;

    JsonString(final String s)
    {
        this.s = s;
    }

    @Override
    protected final String render()
    {
        return '"' + StringEscapeUtils.escapeJson(s) + '"';
    }
}
