/*
 * Stand-in for GeoTools' org.geotools.factory.Hints (GeoTools is served by no registry): rendering
 * hints that choose how the referencing factories of this stand-in behave. Only the hint
 * LENIENT_DATUM_SHIFT is known.
 */
package org.geotools.factory;

import java.awt.RenderingHints;

public class Hints extends RenderingHints {

    /**
     * Boolean.TRUE lets an operation between two datums be built although no datum shift between
     * them is known; the shift is then left out and the operation's accuracy says so.
     */
    public static final Key LENIENT_DATUM_SHIFT = new Key(Boolean.class);

    public Hints(RenderingHints.Key key, Object value) {
        super(key, value);
    }

    /** A hint key that takes values of one class. */
    public static class Key extends RenderingHints.Key {
        private static int count = 0;

        private final Class<?> valueClass;

        public Key(Class<?> valueClass) {
            super(nextId());
            this.valueClass = valueClass;
        }

        private static synchronized int nextId() {
            return count++;
        }

        @Override
        public boolean isCompatibleValue(Object value) {
            return valueClass.isInstance(value);
        }
    }
}
