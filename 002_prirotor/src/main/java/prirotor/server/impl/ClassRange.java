/*
 * Immutable record pairing a ClassObject with start and end ints; the constructor stores them
 * without checking their order.
 */
package prirotor.server.impl;

import prirotor.ClassObject;

public final class ClassRange {
    public final ClassObject classObject;
    public final int start;
    public final int end;

    public ClassRange(ClassObject classObject, int start, int end) {
        this.classObject = classObject;
        this.start = start;
        this.end = end;
    }
}
