/*
 * Matches a house number against address link rows fetched through a pooled prepared statement and
 * turns the chosen row into a point. matchHouseNumber parses the query, scores each row for the
 * address item and returns a reused candidate holding link id, side, relative position and
 * quality. applyOffset walks the link's path to that position and shifts the point sideways by a
 * fixed distance. findGeoIds does the reverse, picking for each link id on a segment the house
 * number nearest a relative offset. Each query method releases its statement in a finally block.
 */
package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

public final class HouseNumberMatcher {
    @NonNull private final ConnectionPool database;
    @NonNull private final String tableName = "links";
    @NonNull final GeoSearchIndex params;
    /**
     * Five meters converted by GeoMath into the index's units; the sideways shift used by
     * applyOffset.
     */
    private double offsetDistance;
    /**
     * Divides the x part of the sideways shift; 0.7 when the index's unitIndex is 0, otherwise 1.
     */
    private double sideFactor = 1;
    
    public HouseNumberMatcher(@NonNull ConfigNode node, @NonNull ConnectionPool connectionPool, @Nullable SharedResources sharedResources) throws Exception {
        this.database = connectionPool;
        this.params = GeoSearchIndex.fromConfig(node, sharedResources);
        this.offsetDistance = GeoMath.metersToUnit(5, this.params.units.unitIndex);
        if (this.params.units.unitIndex == 0) sideFactor = 0.7;
    }
    
    static final class HouseNumber {
        String prefix;
        int number;
        String suffix;
        
        HouseNumber(@NonNull String input) {
            prefix = "";
            number = 0;
            suffix = "";
            // Trailing non-digits become the suffix, the digit run before them the number, and the
            // rest the prefix. Examples: "12B" gives "", 12, "B"; "A12-3B" gives "A12-", 3, "B"; a
            // string with no digits lands wholly in suffix with number 0.
            int i = input.length() - 1;
            while (i >= 0 && !Character.isDigit(input.charAt(i))) i--;
            int start = i + 1;
            if (start < input.length()) {
                suffix = input.substring(start);
            }
            while (i >= 0 && Character.isDigit(input.charAt(i))) i--;
            i++;
            // Integer.parseInt throws NumberFormatException when the digit run exceeds int range.
            if (start - i > 0) {
                number = Integer.parseInt(input.substring(i, start));
            }
            if (i > 0) prefix = input.substring(0, i);
        }
        
        @Override
        public final @NonNull String toString() {
            return prefix + number + suffix;
        }
        
        public final boolean isEmpty() {
            return (number == 0 && prefix.isEmpty() && suffix.isEmpty());
        }
        
        /**
         * 0 unless the numbers are equal; then a prefix difference gives 90, a suffix difference
         * alone 95, identical parts 100.
         */
        public final int matchScore(@NonNull HouseNumber other) {
            if (number != other.number) return 0;
            if (!prefix.equals(other.prefix)) return 90;
            if (!suffix.equals(other.suffix)) return 95;
            return 100;
        }
        
        static boolean isOdd(int n) {
            // Halving truncates toward zero, so the doubled half differs from n only for odd n,
            // negatives included: 7 gives 6, -3 gives -2.
            return (n / 2 << 1) != n;
        }
    }
    
    /**
     * score holds a relative position along the link between 0 and 1, which applyOffset reads;
     * pointX and pointY are filled by applyOffset.
     */
    static final class HouseNumberCandidate {
        int groupId;
        byte side;
        double score;
        public double pointX;
        public double pointY;
        public String matchedName;
        public int matchQuality;
        
        private HouseNumberCandidate() {}
        
        /**
         * Sets every field except the point, so one instance can be reused each time a better row
         * is found.
         */
        private void init(int groupId, byte side, double score, int matchQuality, String matchedName) {
            this.groupId = groupId;
            this.side = side;
            this.score = score;
            this.matchQuality = matchQuality;
            this.matchedName = matchedName;
        }
    }
    
    /**
     * Searches the links of the given address item for the house number and returns the best candidate,
     * or null if none was found or the house number could not be parsed.
     */
    public final @Nullable HouseNumberCandidate matchHouseNumber(int aiid, @NonNull String houseNumberString, @NonNull String searchid) throws RaveException {
        // Statement 11 is bound to the address item id; rows give from and to numbers in columns 1
        // and 2, side in 3, a short in 4 that decides how the row is read, and the link id in 5.
        PreparedStatement findAIIDStatement = this.database.prepareCachedStatement(11, tableName, searchid, null);

        // Only a strictly higher quality replaces the result, so on equal scores the earlier row
        // wins and a score of 0 is never kept.
        int topScore = 0;
        HouseNumberCandidate result = null;
        
        try {
            HouseNumber queryNumber;
            try {
                // A digit run too long for int makes the query unusable, so the method returns
                // null.
                queryNumber = new HouseNumber(houseNumberString);
            } catch (NumberFormatException ex) {
                return null;
            }
            
            findAIIDStatement.setInt(1, aiid);
            try (ResultSet messageEdges = findAIIDStatement.executeQuery()) {
                ElementQuery.queryCount++;
                while (messageEdges.next()) {
                    short findex = messageEdges.getShort(4);
                    HouseNumber indexFrom = new HouseNumber(messageEdges.getString(1));
                    HouseNumber indexTo = new HouseNumber(messageEdges.getString(2));
                    byte side = messageEdges.getByte(3);
                    int entityId = messageEdges.getInt(5);

                    // Negative column 4: the two numbers are scored separately as the link's ends,
                    // placed at 0.05 and 0.95.
                    if (findex < 0) {
                        int quality;
                        if ((quality = indexFrom.matchScore(queryNumber)) > topScore) {
                            if (result == null) result = new HouseNumberCandidate();
                            result.init(entityId, side, 0.05, quality, indexFrom.toString());
                            topScore = result.matchQuality;
                        }
                        if ((quality = indexTo.matchScore(queryNumber)) > topScore) {
                            if (result == null) result = new HouseNumberCandidate();
                            result.init(entityId, side, 0.95, quality, indexTo.toString());
                            topScore = result.matchQuality;
                        }
                    } else if (findex > 0) {
                        int quality;
                        if ((quality = indexFrom.matchScore(queryNumber)) > topScore) {
                            if (result == null) result = new HouseNumberCandidate();
                            // Positive column 4: one number whose position is column 4 divided by
                            // 10000, so 2500 gives 0.25.
                            result.init(entityId, side, findex / 10000f, quality, indexFrom.toString());
                            topScore = result.matchQuality;
                        }
                    } else {
                        // Zero column 4: the row is a range; position stays -1 unless the query
                        // fits, and a positive position returns at once with quality 100, ahead of
                        // any endpoint candidate kept so far.
                        double position = -1;
                        HouseNumber first = indexFrom;
                        HouseNumber second = indexTo;
                        // form and to are non-null
                        if (first.prefix.equals(queryNumber.prefix) && second.prefix.equals(queryNumber.prefix)) {
                            // The range may run in either direction.
                            if (queryNumber.number >= first.number && queryNumber.number <= second.number ||
                                            queryNumber.number >= second.number && queryNumber.number <= first.number) {
                                // n in range
                                boolean allOdd = HouseNumber.isOdd(first.number) && HouseNumber.isOdd(second.number);
                                // An odd query is rejected by an all-even range and an even query
                                // by an all-odd one; a mixed-parity range accepts both.
                                boolean allEven = !HouseNumber.isOdd(first.number) && !HouseNumber.isOdd(second.number);
                                // if n=odd and all odd => OK, n=even && all odd => FAIL, even && even => OK, odd && even => FAIL
                                if (HouseNumber.isOdd(queryNumber.number) && allEven || !HouseNumber.isOdd(queryNumber.number) && allOdd) {
                                    // Mismatch
                                } else {
                                    if (second.number == first.number) {
                                        position = 0.5;
                                    } else if (second.number > first.number) {
                                        // Centres the number in its slot so the result stays
                                        // strictly between 0 and 1: from 10 to 20, query 14 gives
                                        // 4.5 / 11 ≈ 0.41, query 10 gives ≈ 0.05.
                                        position = (queryNumber.number - first.number + 0.5) / (second.number - first.number + 1);
                                    } else {
                                        // Descending form of the same formula: from 20 to 10,
                                        // query 14 gives -6.5 / -11 ≈ 0.59.
                                        position = (queryNumber.number - first.number - 0.5) / (second.number - first.number - 1);
                                    }
                                }
                            }
                        } else {
                            // Exact match
                            if (queryNumber.number == first.number && queryNumber.prefix.equals(first.prefix)) {
                                // With differing prefixes only an exact number and prefix at
                                // either end counts, placed at 0.05 or 0.95.
                                position = .05;
                            } else if (queryNumber.number == second.number && queryNumber.prefix.equals(second.prefix)) {
                                position = .95;
                            }
                        }
                    
                        if (position > 0) {
                            if (result == null) result = new HouseNumberCandidate();
                            result.init(entityId, side, position, 100, houseNumberString);
                            return result;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            throw new RaveException("Failed to execute query: HOUSE_NUMBER_AIID_QUERY (" + ex.getMessage() + ")");
        } finally {
            // Runs on every exit, including both early returns.
            this.database.release(findAIIDStatement);
        }
        return result;
    }
    
    /**
     * Turns a candidate's relative position into a point on the path, shifted sideways, and writes
     * it into match.
     */
    void applyOffset(@NonNull PointArray path, double centerX, double centerY, @NonNull HouseNumberCandidate match) {
        double x = 0;
        double y = 0;
        double deltaX = 0;
        double deltaY = 0;
        double position = match.score;
        byte side = match.side;
        
        // At or before the start the first vertex is used with the first segment's direction; a
        // single-point path leaves the direction zero.
        if (position <= 0) {
            x = centerX * path.getX(0);
            y = centerY * path.getY(0);
            if (path.size() > 1) {
                deltaX = centerX * path.getX(1) - x;
                deltaY = centerY * path.getY(1) -y;
            }
        } else if (position >= 1) {
            x = centerX * path.getX(path.size() - 1);
            y = centerY * path.getY(path.size() - 1);
            if (path.size() > 1) {
                deltaX = x - centerX * path.getX(path.size() - 2);
                deltaY = y - centerY * path.getY(path.size() - 2);
            }
        } else {
            // Segment lengths use unscaled path coordinates, while the resulting point is
            // multiplied per axis by centerX and centerY.
            double totalDistance = 0;
            for (int i = 1; i < path.size(); i++) {
                totalDistance += segmentLength(path, i - 1, i);
            }
            double distance = position * totalDistance;
            
            // Example: path (0,0),(3,0),(3,4) is 7 long; position 0.5 gives 3.5, which passes the
            // first segment with 0.5 left and lands at fraction 0.125 of the second, (3, 0.5)
            // before scaling.
            for (int i = 1; i < path.size(); i++) {
                double segmentLength = segmentLength(path, i - 1, i);
                if (distance <= segmentLength) {
                    // A zero-length segment gives fraction 0 instead of dividing by zero.
                    double fraction = segmentLength == 0 ? 0 : distance / segmentLength;
                    x = centerX * (path.getX(i-1) + fraction * (path.getX(i) - path.getX(i-1)));
                    y = centerY * (path.getY(i-1) + fraction * (path.getY(i) - path.getY(i-1)));
                    deltaX = centerX * path.getX(i) - x;
                    deltaY = centerY * path.getY(i) - y;
                    break;
                }
                distance -= segmentLength;
            }
        }
        
        // Side 2 or a zero direction leaves the point on the line. Otherwise the unit direction
        // (dx, dy) becomes (dy, -dx) for side 0 and (-dy, dx) for other sides, times
        // offsetDistance, with the x part divided by sideFactor.
        if ((deltaX != 0 || deltaY != 0) && side != 2) {
            double p = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            deltaX /= p;
            deltaY /= p;
            if (side == 0) {
                x += offsetDistance * deltaY / sideFactor;
                y -= offsetDistance * deltaX;
            } else {
                x -= offsetDistance * deltaY / sideFactor;
                y += offsetDistance * deltaX;
            }
        }
        
        match.pointX = x;
        match.pointY = y;
    }
    
    private static double segmentLength(@NonNull PointArray path, int i, int j) {
        double dx = path.getX(j) - path.getX(i);
        double dy = path.getY(j) - path.getY(i);
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * One result of findGeoIds: a link id and its chosen house number label, which may be null.
     */
    public static final class GeoIdMatch {
        int segmentId;
        String label;
        
        public GeoIdMatch(int segmentId, String label) {
            this.segmentId = segmentId;
            this.label = label;
        }
    }
    
    /**
     * Searches the links of the given segment and returns, for each run of rows with the same id,
     * the house number closest to the given offset
     */
    public final ArrayList<GeoIdMatch> findGeoIds(int segmentId, double offset, boolean singleDirection, @NonNull String searchid) throws RaveException {
        // Statement 12 is bound to the segment id and read with the same column layout as in
        // matchHouseNumber; a change of link id closes the previous group, so rows of one id must
        // arrive together.
        PreparedStatement findAIIDStatement = this.database.prepareCachedStatement(12, tableName, searchid, null);

        // 99999 marks no best yet; row distances are far smaller, so the first row of each group
        // always becomes its best.
        double bestOffset = 99999;
        String bestResult = null;
        int bestId = 0;
        ArrayList results = new ArrayList();
        
        try {
            findAIIDStatement.setInt(1, segmentId);

            try (ResultSet messageEdges = findAIIDStatement.executeQuery()) {
                ElementQuery.queryCount++;
                while (messageEdges.next()) {
                    short findex = messageEdges.getShort(4);
                    HouseNumber indexFrom = new HouseNumber(messageEdges.getString(1));
                    HouseNumber indexTo = new HouseNumber(messageEdges.getString(2));
                    byte side = messageEdges.getByte(3);
                    int entityId = messageEdges.getInt(5);
                    
                    // Flushes the finished group; bestId needs no reset because the next row
                    // always replaces it.
                    if (entityId != bestId && bestOffset < 99999) {
                        results.add(new GeoIdMatch(bestId, bestResult));
                        bestOffset = 99999;
                        bestResult = null;
                    }

                    double distance = 0;
                    // Side penalty of 0.1: side 2 never pays it, side 0 only when singleDirection
                    // is set, side 1 only when it is not, and any other side value always does.
                    if (side != 2) {
                        if (side != 1 || !singleDirection) {
                            if (side != 0 || singleDirection) {
                                distance += 0.1;
                            }
                        }
                    }
                    
                    // Negative column 4: above offset 0.5 the to number is chosen, otherwise the
                    // from number, adding the distance to that end.
                    if (findex < 0) {
                        if (offset > 0.5) {
                            distance += 1 - offset;
                            if (distance < bestOffset) {
                                bestOffset = distance;
                                bestResult = !indexTo.isEmpty() ? indexTo.toString() : null;
                                bestId = entityId;
                            }
                        } else {
                            distance += offset;
                            if (distance < bestOffset) {
                                bestOffset = distance;
                                bestResult = !indexFrom.isEmpty() ? indexFrom.toString() : null;
                                bestId = entityId;
                            }
                        }
                    } else if (findex > 0) {
                        // Positive column 4: the distance is how far offset lies from column 4
                        // divided by 10000.
                        distance += Math.abs(offset - (findex / 10000.0));
                        if (distance < bestOffset) {
                            bestOffset = distance;
                            bestResult = !indexFrom.isEmpty() ? indexFrom.toString() : null;
                            bestId = entityId;
                        }
                    } else {
                        if (distance < bestOffset) {
                            bestOffset = distance;
                            // Zero column 4: interpolates in steps of 2 so the from number's
                            // parity is kept, with integer division for half the span. Example: 10
                            // to 20 at offset 0.37 gives 5 * 0.37 = 1.85, rounded to 2, so 14.
                            bestResult = !indexFrom.isEmpty() ? indexFrom.prefix + ((int) (indexFrom.number + 2 * Math.round(offset * ((indexTo.number - indexFrom.number) / 2)))) + indexFrom.suffix : null;
                            bestId = entityId;
                        }
                    }
                }
                
                // Adds the last group, which no change of id flushes.
                if (bestOffset < 99999) results.add(new GeoIdMatch(bestId, bestResult));
            }
        } catch (SQLException ex) {
            throw new RaveException("Failed to execute query: HOUSE_NUMBER_GEOID_QUERY (" + ex.getMessage() + ")");
        } finally {
            this.database.release(findAIIDStatement);
        }
        return results;
    }
}
