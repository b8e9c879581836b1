package prirotor.server.impl;

/**
 * Encapsulates the different reply extents.
 *
 */
public final class ReplyExtentFlags {

    /**
     * These are bit flags; each extent letter sets a cumulative set: S=1, M=3, L=7.
     */
    private static final int ADDRESS = 1;
    private static final int DETAILS = 2;
    private static final int LINEAGE = 4;

    private final int flags;

    private ReplyExtentFlags(final int flags) {
        this.flags = flags;
    }

    /**
     * Parses a single character extent specifier.
     *
     * <ol>
     * <li>S - Short</li>
     * <li>M - Medium</li>
     * <li>L - Long</li>
     * </ol>
     *
     * @param extent the symbolic extent
     * @return the parsed flags
     */
    public static ReplyExtentFlags parse(final String extent) {
        // The check is case-sensitive and allows exactly one character; null throws
        // NullPointerException.
        if (extent.length() != 1)
            throw new RuntimeException("Invalid replyExtent " + extent);
        return new ReplyExtentFlags(charToFlag(extent.charAt(0)));
    }

    private static int charToFlag(final char aChar) {
        switch (aChar) {
        case 'S':
            return ADDRESS;
        case 'M':
            return ADDRESS + DETAILS;
        case 'L':
            return ADDRESS + DETAILS + LINEAGE;
        default:
            throw new RuntimeException("Invalid replyExtent " + aChar);
        }
    }

    /**
     * Tells whether the address is included.
     *
     * @return a boolean value
     */
    public final boolean includesAddress() {
        return (flags & ADDRESS) != 0;
    }

    /**
     * Tells whether the details are included.
     *
     * @return a boolean value
     */
    public final boolean includesDetails() {
        return (flags & DETAILS) != 0;
    }

    /**
     * Tells whether the items are included.
     *
     * @return a boolean value
     */
    public final boolean includesItems() {
        // Items are reported only for the L extent, which is the one that sets LINEAGE.
        return (flags & LINEAGE) != 0;
    }

}
