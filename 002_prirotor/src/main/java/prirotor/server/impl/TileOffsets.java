/*
 * Holds lists of integer pairs in offset groups. sum folds a group's pairs with plus starting from
 * (0, 0), and total folds the group sums the same way. Both lists are mutable and start empty.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public final class TileOffsets {
    public TileOffsets() {
        groups = new ArrayList<>();
    }

    public static final class OffsetGroup {
        OffsetGroup() {
            offsets = new ArrayList<>();
        }

        public final @NonNull List< @NonNull IntPair> offsets;

        public final @NonNull IntPair sum() {
            IntPair result = new IntPair(0, 0);
            for(final IntPair offset : offsets)
                result = result.plus(offset);
            return result;
        }
    }

    public final @NonNull List< @NonNull OffsetGroup> groups;

    public final @NonNull IntPair total() {
        IntPair result = new IntPair(0, 0);
        for(final OffsetGroup group : groups)
            result = result.plus(group.sum());
        return result;
    }
}
