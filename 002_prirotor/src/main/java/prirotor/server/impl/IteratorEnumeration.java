package prirotor.server.impl;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This is a utility class for presenting enumerations when they are backed by real iterators.
 */
final class IteratorEnumeration implements Enumeration {
    private final Iterator iterator;

    /**
     * Calls pass straight through, so the caller's iterator is advanced too. nextElement throws
     * NoSuchElementException once it is exhausted.
     */
    IteratorEnumeration(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public final boolean hasMoreElements() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object nextElement() {
        return this.iterator.next();
    }
}
