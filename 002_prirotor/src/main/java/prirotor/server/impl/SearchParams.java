package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

/**
 * Describes a single geocoding request.
 * <p>
 * The following request parameters are recognized:
 * <dl>
 * <dt>x</dt>
 * <dd>X coordinate to use for results ranking, specify with y.</dd>
 *
 * <dt>y</dt>
 * <dd>Y coordinate to use for results ranking, specify with x.</dd>
 *
 * <dt>radius</dt>
 * <dd>Search radius. If not specified, the default of the partition is used.</dd>
 *
 * <dt>lang</dt>
 * <dd>Preferred language code.</dd>
 *
 * <dt>maxAnswers</dt>
 * <dd>Maximum number of answers to return (at most 400).</dd>
 *
 * <dt>replyExtent</dt>
 * <dd>The following values are accepted: {@code "S"} - short, {@code "M"} - medium,
 * {@code "L"} - long.</dd>
 *
 * <dt>formatter</dt>
 * <dd>Name of the formatter to use to compose address, must be defined in the geocoding partition.</dd>
 *
 * <dt>meta</dt>
 * <dd>Whether to include request meta-data in the reply(true or false).</dd>
 *
 * <dt>deepSearch</dt>
 * <dd>Whether to extend the search (default=false).</dd>
 *
 * <dt>wordBased</dt>
 * <dd>If set to true, then free addresses are split at commas, semicolons and spaces, otherwise at commas and semicolons only (default=false).</dd>
 *
 * <dt>locationId</dt>
 * <dd>Optional identifier, echoed in the reply.</dd>
 *
 * <dt>address</dt>
 * <dd>The address to geocode.</dd>
 *
 * </dl>
 *
 */
public final class SearchParams {
    // encapsulates the parameters of a geocoding request

    @Nullable GeocodingScheme partition;
    /**
     * Double.MAX_VALUE marks "no reference point"; hasCoordinates tests only coordX against it, so
     * x alone is enough to count as given.
     */
    double coordX = Double.MAX_VALUE;                                // reference point x
    double coordY = Double.MAX_VALUE;                                // reference point y
    int searchRadius = 10000;                        // search radius
    short languageId = 0;   // preferred language
    private String replyExtent = "M";                           // S-Short, M-Medium, L-Long
    final ReplyExtentFlags replyFlags;                              // computed from 'replyExtent'
    int maxAnswers = 10;                               // default max response
    private final boolean defaultEnabled = true;
    boolean deepSearch = false;                       // extend the search
    boolean wordBased = false;							       // separate items also by space
    String address;                                    // the address to be geocoded
    String locationId;                                 // optional identifier
    private final int baseOffset = 0;
    final boolean strictMatch;
    @Nullable private AddressStringFormatter formatter;   // explicitly requested formatter
    final ArrayList<StreetName> items = new ArrayList<StreetName>(); // elements of the address
    int itemCount = 0; // number of items, a prefix counts as an extra item
    final @Nullable String metaQuery;

    /**
     * Creates a new application level request.
     *
     * @param prams the application-level request
     * @param effPartition the effective partition
     * @param strictMatch tells whether strict matching is requested
     *
     * @throws RaveException if erroneous parameters are given
     */
    public SearchParams(final @NonNull ConfigNode prams, final @Nullable GeocodingScheme effPartition, final boolean strictMatch) throws RaveException {
        // Without a partition a fresh default instance supplies the fallbacks; otherwise the
        // partition's defaultQuery does, so every missing request parameter takes the partition's
        // value.
        final SearchParams defPrams = effPartition == null ? new SearchParams() : effPartition.defaultQuery;
        // metaQuery must be set before any field is read, since it echoes the raw request names
        // and values, not the resolved ones.
        this.metaQuery = prams.getValue("meta", false) ? buildMeta(prams) : null;
        this.partition = effPartition;
        this.strictMatch = strictMatch;
        coordX = prams.getValue("x", defPrams.coordX);
        coordY = prams.getValue("y", defPrams.coordY);
        if (effPartition != null && effPartition.transformer != null && coordX != Double.MAX_VALUE) {
            // apply the reverse transformation to the reference point
            final double[] point = new double[] {
                coordX, coordY
            };
            // Reverse is applied in place to the two-element array, so the stored point is in the
            // partition's own coordinates, not the request's.
            effPartition.transformer.reverse(point, point);
            coordX = point[0];
            coordY = point[1];
        }
        searchRadius = prams.getValue("radius", defPrams.searchRadius);

        // determine language to be used
        if (effPartition == null)
            languageId = 0;
        else {
            // The fallback language code is looked up from the default's languageId, then
            // upper-cased before the id lookup; an unknown code quietly maps to id 0 rather than
            // failing.
            final Short langId = effPartition.resolver.languageIds.get(
                prams.getValue("lang", effPartition.resolver.languageCodes[defPrams.languageId]).toUpperCase());
            languageId = langId == null ? 0 : langId.shortValue();
        }
        // Requests above 400 are capped at 400; a negative or zero value is passed through
        // unchanged.
        maxAnswers = Math.min(prams.getValue("maxAnswers", defPrams.maxAnswers), 400);
        replyExtent = prams.getValue("replyExtent", defPrams.replyExtent);
        // parse throws RuntimeException for anything but a single S, M or L, so a bad replyExtent
        // aborts construction.
        replyFlags = ReplyExtentFlags.parse(replyExtent);
        deepSearch = prams.getValue("deepSearch", defPrams.deepSearch);
        wordBased = prams.getValue("wordBased", defPrams.wordBased);

        // identify the formatter
        final String format	= prams.getValue("formatter", (String)null);
        if (format != null) {
            // partition is dereferenced here, so a formatter request with a null partition fails
            // with NullPointerException instead of RaveException.
            formatter = partition.formatters.get(format);
            if (formatter == null)
                throw new RaveException("No formatter named " + format);
        }
        // get actual data to resolve
        this.address = prams.getValue("address", (String)null);
        this.locationId = prams.getValue("locationId", (String)null);
        // Word-based splitting collapses runs of separators; the plain pattern yields empty pieces
        // for ",,", which the empty check below drops.
        final String delim = wordBased ? ("[,; ]+") : "[,;]";
        // parse the request, splice it up in items
        if (address != null) {
            for (final String item : address.split(delim)) {
                // allow for item parameters, ex.
                // xxx|0|17
                short[] itVal = null;
                String itItem = item;
                // An item such as "MAIN|0|17" becomes the text "MAIN" with values {0, 17}; each
                // value must fit in a short.
                if (item.indexOf('|') >= 0) {
                    final String[] itTokens = item.split("[|]");
                    itItem = itTokens[0];
                    if (itTokens.length > 1) {
                        // decode parms
                        try {
                            itVal = new short[itTokens.length - 1];
                            for (int xi = 0; xi < itVal.length; ++xi)
                                itVal[xi] =  Short.parseShort(itTokens[xi + 1]);
                        } catch (final NumberFormatException e) {
                            throw new RaveException("Invalid type specified to item " + itItem);
                        }
                    }
                }
                // Upper-casing uses the English locale so results do not depend on the server
                // default locale.
                final String qs = itItem.trim().toUpperCase(Locale.ENGLISH);
                // skip empty items
                if (!qs.isEmpty()) {
                    // items.size() passes the zero-based position among non-empty items, not among
                    // raw split pieces. Without a partition a scheme's default numberFormat applies.
                    final StreetName str = new StreetName(qs, itVal, partition == null ? "[0-9]+" : partition.numberPattern, items.size());
                    ++itemCount;
                    // A prefix counts as its own item, so itemCount can exceed items.size(); rank
                    // arrays are sized by itemCount.
                    if (str.prefix != null)
                        ++itemCount;
                    items.add(str);
                }
            }
        }
        // now compute the structure
        for (int xi = 0; xi < items.size() - 1; ++xi) {
            final StreetName h1 = items.get(xi);
            final StreetName h2 = items.get(xi + 1);
            h1.parent = h2;
        }
    }

    /**
     * Joins all readable request values as key=value pairs separated by "&"; values are not
     * escaped, and names whose value cannot be read are left out.
     */
    private static String buildMeta(final ConfigNode prams) {
        final Enumeration<String> e =  prams.getNames();
        final StringBuilder meta = new StringBuilder();
        while (e.hasMoreElements()) {
            final String key = e.nextElement();
            try {
                final String val =  prams.getValue(key);
                if (meta.length() > 0)
                    meta.append("&");
                meta.append(key);
                meta.append("=");
                meta.append(val);
            } catch (final ConfigException2 ex) {
                // skip names without a readable value
            }
        }
        return meta.toString();
    }

    // creates the default parameters
    SearchParams() {
        this.strictMatch = false;
        this.replyFlags = ReplyExtentFlags.parse("M");
        this.metaQuery = null;
    }

    /**
     * Tells whether coordinates have been specified.
     *
     * @return true or false
     */
    public final boolean hasCoordinates() {
        return this.coordX != Double.MAX_VALUE;
    }

    /**
     * Gives the item match weight according to user preferences.
     *
     * @return the match weight to use on elements
     */
    public final float getMatchWeight() {
        return strictMatch ? 0.9F : 0.7F;
    }

    /**
     * Gives the partial weight according to user preferences.
     *
     * @return the partial weight to use on elements
     */
    public final float getPartialWeight() {
        return strictMatch ? 0.8F : 0.5F;
    }

    /**
     * Initializes search depth.
     *
     * @return the maximum initial depth
     */
    public final int getMaxDepth() {
        return strictMatch ? 4 : 2;
    }

    /**
     * Tells whether the reply omits items.
     *
     * @return true if items should not be reported
     */
    public final boolean omitsItems() {
        return !replyFlags.includesItems();
    }

    /**
     * Entry point to resolve a formatter.
     *
     * @param fallback the fallback partition
     * @return the selected formatter
     */
    public final AddressStringFormatter resolveFormatter(final GeoPartition fallback) {
        if (formatter != null)
            return formatter;
        return this.partition.findFormatter(fallback);
    }

    /**
     * Tells whether this search request is not a pure coordinate search.
     *
     * @return false if no address items but coordinates are specified, true otherwise
     */
    public final boolean hasContent() {
        // False only for a pure coordinate search: no items but a reference point.
        return !(items.isEmpty() && this.hasCoordinates());
    }
}
