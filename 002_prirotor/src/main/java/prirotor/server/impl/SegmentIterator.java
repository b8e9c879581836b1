package prirotor.server.impl;

/** A source of {@link SegmentData}. */
public interface SegmentIterator
{
    /**
     * Must return true before next() is called, and the implementations throw
     * IllegalStateException otherwise.
     */
    boolean hasNext();
    SegmentData next();
}
