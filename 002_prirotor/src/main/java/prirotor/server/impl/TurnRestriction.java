/*
 * Holds one turn restriction between two edges and chains restrictions through next, which the
 * static isAllowed walks to decide whether a turn from a given edge is permitted.
 */
package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TurnRestriction
{
    int fromEdgeId;
    int toEdgeId;
    byte restrictionType;

    byte viaMask;

    byte flags;

    TurnRestriction next = null;
    TurnRestriction previous = null;

    private static final Logger LOGGER = LogManager.getLogger(
            "prirotor.server.routemodule.TurnRestriction");

    /**
     * A null or unmatched chain allows the turn. The first match with no previous and type 1
     * decides: the turn is allowed only when viaMask is non-zero and its bit at position bitmask
     * is clear, so viaMask 5 allows bitmask 1 but not 2. Matches with previous set or another type
     * are logged and skipped.
     */
    public static boolean isAllowed(final int edge, final TurnRestriction rs,
            final int bitmask)
    {
        if (rs == null) {
            return true;
        }

        TurnRestriction r = rs;

        while (r != null) {
            if (r.fromEdgeId == edge) {
                if ((r.previous != null) || (r.restrictionType != 1)) {
                    LOGGER.debug("Multirestriction ignored");
                }
                else {
                    return (((r.viaMask >> bitmask) & 1) == 0) && (r.viaMask != 0);
                }
            }

            r = r.next;
        }

        return true;
    }

    void link(final TurnRestriction previous, final TurnRestriction next)
    {
        if (previous != null) {
            previous.previous = this;
        }

        this.previous = next;
    }
}
