package prirotor;

/**
 * Implements an attribute filter based on attribute keys.
 *
 */
public final class CategoryFilter extends Filter {

    /**
     * The attribute id.
     */
    private final short attributeId;
    /**
     * All values which are excluded from the view.
     */
    private int excludedMask = 0; // by default, all are included.

    /**
     * Constructor.
     *
     * @param source    the source iterator.
     * @param attribute the attribute id.
     */
    public CategoryFilter(GeoIterator source, short attribute) {
        super(source);
        attributeId = attribute;
    }

    /**
     * Set the inclusion of the given key.
     *
     * @param key      the attribute key.
     * @param included true if included.
     */
    public final void setIncluded(short key, boolean included) {
        // One bit per key in an int, so only keys 0 to 31 map to distinct bits: Java masks the
        // shift count, so key 33 shares a bit with key 1.
        if (included)
            excludedMask &= ~(1 << key);
        else
            excludedMask |= 1 << key;
    }

    /**
     * Gets the inclusion of the given key.
     *
     * @param key the attribute key.
     * @return true if included.
     */
    public final boolean isIncluded(short key) {
        // A clear bit means included, so every key starts out included.
        return (excludedMask & (1 << key)) == 0;
    }

    /**
     * Filters the input iterator for features with the given attribute values.
     *
     * @param object the feature (inout)
     * @return true if another feature exists.
     * @throws RaveException on error.
     */
    @Override
    public final boolean next(GeoObject object) throws RaveException {
        GeoIterator source = getSource();
        boolean exists;
        // The attribute type is looked up again on every call to next.
        short attributeType = source.getClassObject().
                getAttributeClass(attributeId).getPrimitiveType();
        // Skips excluded objects and returns with the first included one, or returns false once
        // the source is exhausted.
        while (exists = source.next(object)) {
            short key;
            switch (attributeType) {
                case 4: // byte
                    key = object.getByte(attributeId);
                    break;
                case 2:
                case 3:
                case 12: // short sized types
                    key = object.getShort(attributeId);
                    break;
                case 0:
                case 1: // int sized types
                    // Int values are truncated to short before the mask check.
                    key = (short) object.getInt(attributeId);
                    break;
                default:
                    throw new RaveException("Unsupported attribute type in CategoryFilter");
            }
            if (isIncluded(key))
                break;
        }
        return exists;
    }
}
