/*
 * Writes routing responses as JSON, JSONP or XML by handing every structural call to an inner
 * StructuredWriter, which the constructor picks once. The geometry helpers add packed points,
 * border polygons and route summaries. Each helper chooses its XML or JSON layout from the xml
 * flag, which is set together with the writer. Coordinates are always written longitude first,
 * then latitude, through one shared DecimalFormat.
 */
package prirotor.server.impl;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class GeoResponseWriter implements StructuredWriter
{
    /**
     * At most six decimals with trailing zeros dropped, and US symbols so the decimal separator is
     * a dot whatever the server locale; 12.3400001 prints as 12.34.
     */
    private static final DecimalFormat coordFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * DecimalFormat keeps mutable state, so both formatters lock the shared instance; formatX
     * formats the latitude half of the point and formatY the longitude half.
     */
    private static String formatX(final long point) { synchronized (coordFormat) { return coordFormat.format(GeoUtil.unpackLat(point)); } }
    private static String formatY(final long point) { synchronized (coordFormat) { return coordFormat.format(GeoUtil.unpackLng(point)); } }

    private final StructuredWriter writer;
    private final boolean xml;

    /**
     * Creates a writer using the given parameters. Throws if responseFormat is not "json" or "xml",
     * or if callback is not a dotted JavaScript identifier
     */
    public GeoResponseWriter(@Nullable String responseFormat,
                          @NonNull HttpServletResponse response,
                          @Nullable String callback) throws Exception
    {
        // A missing format falls back to JSON, and matching ignores case, so "XML" also selects
        // the XML writer.
        if(responseFormat == null)
            responseFormat = "json";

        switch(responseFormat.toLowerCase())
        {
            case "json":
                // A callback turns JSON into JSONP; the name is checked before it becomes the
                // "callback(" prefix and ")" suffix given to JavaScriptWriter.
                if (callback != null && !isCallbackName(callback))
                    throw new Exception("Invalid callback name");
                writer = callback == null
                        ? new JsonWriter(response, "UTF-8")
                        : new JavaScriptWriter(response, callback + "(", ")", "UTF-8");
                xml = false;
                break;
            case "xml":
                // The XML branch ignores any callback.
                writer = new XmlWriter(response, "UTF-8", true);
                xml = true;
                break;
            default:
                throw new Exception("Invalid response format");
        }
    }

    /**
     * Accepts dotted names such as "app.cb_1". The limit of -1 keeps empty pieces, so "", ".a",
     * "a." and "a..b" all fail. Each piece must start with a Java identifier start character and
     * continue with identifier parts that are not ignorable.
     */
    static boolean isCallbackName(@NonNull final String name)
    {
        for (final String part : name.split("\\.", -1))
        {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
                return false;
            for (int i = 1; i < part.length(); ++i)
                if (!Character.isJavaIdentifierPart(part.charAt(i)) || Character.isIdentifierIgnorable(part.charAt(i)))
                    return false;
        }
        return true;
    }

    public final void writePointList(@NonNull final String listName, @NonNull final TLongArrayList points)
    {
        writePoints(listName, points, true);
    }

    /**
     * Both layouts emit points from last to first. XML puts every coordinate into one
     * space-separated posList inside an object. JSON opens one inner array per point, holding
     * longitude and then latitude.
     */
    private void writePoints(@NonNull final String listName,
                             @NonNull final TLongArrayList points,
                             boolean isRing)
    {
        // NOTE: The points are written in reverse order.
        if(xml)
        {
            writer.beginObject(listName);

            // Two strings per point, so the array holds twice the point count; polyCursor runs
            // forward while i runs backward, which reverses the order.
            final String[] parts = new String[points.size() << 1];

            for (int i = points.size() - 1, polyCursor = 0; i >= 0; --i, ++polyCursor)
            {
                parts[2 * polyCursor] = formatY(points.get(i));
                parts[2 * polyCursor + 1] = formatX(points.get(i));
            }

            writer.writeString("posList", StringUtils.join(parts, " "));

            writer.endObject();
        }
        else
        {
            writer.beginArray(listName);
            for (int i = points.size() - 1; i >= 0; --i)
            {
                writer.beginArray("point");
                writer.writeValue("", formatY(points.get(i)));
                writer.writeValue("", formatX(points.get(i)));
                writer.endArray();
            }
            writer.endArray();
        }
    }

    /**
     * XML writes the point as one string "lng lat", and JSON as a two-element array in the same
     * order.
     */
    public final void writePoint(@NonNull final String listName, final long point)
    {
        if(xml)
        {
            writer.writeString(listName, formatY(point) + " " + formatX(point));
        }
        else
        {
            writer.beginArray(listName);
            writer.writeValue("", formatY(point));
            writer.writeValue("", formatX(point));
            writer.endArray();
        }
    }

    /**
     * Opens groupName and returns without closing it. The element is written inside it only for a
     * non-null value, so the group may stay empty.
     */
    public final void writeOptionalElement(@NonNull final String groupName,
                                     @NonNull final String elementName,
                                     @Nullable final String value)
    {
        writer.beginObject(groupName);
        if(value != null)
            writer.writeString(elementName, value);
    }

    /**
     * Length and duration are rounded to the nearest whole number, so 1234.5 becomes 1235; status
     * "ok" is written last.
     */
    public final void writeRouteSummary(@Nullable final LinkWeight first,
                                        @Nullable final LinkWeight last,
                                        final double routeDuration,
                                        final double routeLength)
    {
        writer.writeValue("length", String.valueOf(Math.round(routeLength)));
        writer.writeValue("duration", String.valueOf(Math.round(routeDuration)));
        writeDistance("distanceFromOrigin", first);
        writeDistance("distanceToDestination", last);
        writer.writeString("status", "ok");
    }

    /**
     * The border polygon is optional, but the origin distance and the status are always written.
     */
    public final void writeBorderSummary(@Nullable final LinkWeight first, @Nullable final TLongArrayList border)
    {
        if(border != null)
            writePoints("border", border, true);
        writeDistance("distanceFromOrigin", first);
        writer.writeString("status", "ok");
    }

    public final void writeStatus(@NonNull final String status, @NonNull final String message)
    {
        writer.writeString("status", status);
        writer.writeString("message", message);
    }

    /**
     * A null weight writes "0". Otherwise it writes the rounded flat distance between w.point and
     * the point packed from w.lat and w.lng.
     */
    private void writeDistance(@NonNull final String name, @Nullable final LinkWeight w)
    {
        if (w == null)
            writer.writeValue(name, "0");
        else
            writer.writeValue(name,
                    String.valueOf(Math.round(GeoUtil.equirectangularDistance(w.point, GeoUtil.packLatLng(w.lat, w.lng)))));
    }

    /**
     * The methods below forward unchanged to the inner writer, so callers can mix raw structure
     * with the helpers above.
     */
    @Override
    public final void writeError(final String title, final String excName, final int code) throws IOException {
        writer.writeError(title, excName, code);
    }

    @Override
    public final void finish() throws IOException {
        writer.finish();
    }

    @Override
    public final void beginArray(final String title) {
        writer.beginArray(title);
    }

    @Override
    public final void endArray() {
        writer.endArray();
    }

    @Override
    public final void beginObject(final String default_) {
        writer.beginObject(default_);
    }

    @Override
    public final void endObject() {
        writer.endObject();
    }

    @Override
    public final void writeString(final String name, final String value) {
        writer.writeString(name, value);
    }

    @Override
    public final void writeValue(final String title, final String value) {
        writer.writeValue(title, value);
    }
}
