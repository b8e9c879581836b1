package prirotor.server.impl;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Knows how to write down search results.
 *
 */
public final class ReplyFormatter {

    // the application logger
    @SuppressWarnings({
        "null"
    })
    private static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.ReplyFormatter");

    /**
     * Entry point to write out search results.
     *
     * @param nodes the results to output
     * @param request the search metadata
     * @param writer the writer to store content
     * @return how many results were written
     */
    public static int writeReply(final @NonNull List<AddressItem> nodes, final @NonNull SearchParams request, final @NonNull StructuredWriter writer) {
        writer.beginArray("resultset");
        final int count = writeResults(nodes, request, writer, false);
        writer.endArray(); // resultset
        return count;
    }

    /**
     * Writes down results.
     *
     * @param nodes the results to output
     * @param request the search information
     * @param writer the writer to use
     * @param includeMessage tells whether to include the original message
     * @return how many results have been written
     */
    public static int writeResults(final List<AddressItem> nodes, final SearchParams request, final StructuredWriter writer,
            final boolean includeMessage) {
        // Only shorter replies, without items, drop consecutive identical addresses; long replies
        // keep every node because their item chains differ.
        final boolean deduplicate = request.omitsItems();

        final ReplyExtentFlags flags = request.replyFlags;
        if (request.metaQuery != null) {
            writer.beginObject("meta");
            writer.writeString("query", request.metaQuery);
            // This assumes a partition whenever meta was requested.
            writer.writeString("crs", request.partition.crs);
            writer.writeString("charset", request.partition.charset);
            writer.endObject();
        }

        int count = 0;
        // Starting from "" means a first address that formats as empty is treated as a duplicate
        // in deduplicating mode.
        String lastAddr = "";
        for (final AddressItem node : nodes) {
            // maxAnswers counts written locations, so skipped duplicates do not use up the limit.
            if (count >= request.maxAnswers)
                break; // enough
            AddressItem item = node;
            // the first node of the list
            final AddressItem first = node;
            if (flags.includesAddress()) {
                // format the address
                final AddressStringFormatter formatter = request.resolveFormatter(item.partition);
                final String value = formatter.format(item);
                if (!deduplicate || !lastAddr.equals(value)) {
                    lastAddr = value;
                    logger.trace("    ->" + value);
                    // write out the formatted address
                    writer.beginObject("location");
                    writer.writeString("address", value);
                } else {
                    logger.trace("Removing duplicate");
                    continue;
                }
            } else
                writer.beginObject("location");
            // The count rises only after a location object has been opened, which matches the
            // single endObject at the bottom.
            ++count;
            if (flags.includesDetails()) {
                // now write the node coordinates and rank
                writer.writeValue("x", formatCoordinate(item.longitude));
                writer.writeValue("y", formatCoordinate(item.latitude));
                writer.writeValue("rank", Float.toString(item.combinedBaseScore()));
                writer.writeString("type", Short.toString(item.typeCode));
                writer.writeString("subtype", item.getMatchKind());
                // only report free-text searches
                if (request.hasContent()) {
                    writer.writeString("mismatch", Integer.toString(RankCalculator.countMismatches(item, request)));
                    writer.writeString("similarity", Float.toString(Math.min(item.baseScore, 1F)));
                }
                // add the original address
                if (includeMessage)
                    writer.writeString("originalAddress", request.address);
                // echo the provided locationId
                if (request.locationId != null)
                    writer.writeString("locationId", request.locationId);
            }
            if (flags.includesItems()) {
                writer.beginArray("items");
                // The walk goes from the leaf up to the root through parent, so item is null after
                // this block.
                while (item != null) {
                    writer.beginObject("item");
                    writer.writeString("name", item.name);
                    writer.writeString("type", Short.toString(item.typeCode));
                    writer.writeString("subtype", item.getMatchKind());
                    // only report free-text searches
                    if (request.hasContent())
                        writer.writeString("similarity", Float.toString(item.textScore));
                    writer.endObject();
                    item = item.parent; // superior item
                }
                writer.endArray(); // items
            }
            // first is kept because item has been moved through the chain; attributes come from
            // the leaf node.
            if (flags.includesItems() && first.labels != null) {
                writer.beginObject("attributes");
                final String[] keys    = first.labels.first;
                final String[] values        = first.labels.second;
                for (int xi2 = 0; xi2 < keys.length; ++xi2)
                    writer.writeString(keys[xi2], values[xi2]);
                writer.endObject();
            }
            writer.endObject();
        }
        return count;
    }

    /**
     * Converts the specified floating-point value to a string.
     *
     * @param coord a full-precision floating-point value
     * @return a string in which the digits beyond eight places after the first significant digit are dropped
     */
    @NonNull
    private static String formatCoordinate(final double coord) {
        // Scientific notation is left as it is, because trimming digits would corrupt the
        // exponent.
        String xLat = Double.toString(coord);
        if (xLat.length() > 8 && xLat.indexOf('E') < 0) {
            int highBegin = 0;
            for (int xi = 0; xi < xLat.length(); ++xi) {
                final char ch = xLat.charAt(xi);
                if (ch >= '1' && ch <= '9')
                    break;
                ++highBegin;
            }
            // This keeps at most eight characters after the first significant digit, counting the
            // point. For example, "12.3456789012" becomes "12.3456789", and "0.00123456789"
            // becomes "0.00123456".
            final int mantissaStart = highBegin + 8;
            int lowEnd = 0;
            for (int xi = xLat.length() - 1; xi > mantissaStart; --xi) {
                final char ch = xLat.charAt(xi);
                if (ch >= '0' && ch <= '9')
                    ++lowEnd;
                else
                    break;
            }
            if (lowEnd > 0) {
                xLat = xLat.substring(0, xLat.length() - lowEnd);
            }
        }
        return xLat;
    }

}
