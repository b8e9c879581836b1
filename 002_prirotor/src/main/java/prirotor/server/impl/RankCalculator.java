package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * This class is used to rank the address elements in most significant order.
 * <p>
 * It computes the similarity of names and the combined scores of address item chains.
 */
public final class RankCalculator {
    // the application logger
    @SuppressWarnings({
        "null"
    })
    private static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.RankCalculator");

    /**
     * Computes the similarity of two strings, tolerating single inserted, omitted or replaced characters;
     * mismatches on digits weigh more.
     *
     * @param str1 the searched string
     * @param str2 the string to compare with
     * @param criteria the search parameters
     * @return a float up to 1; 1 for exact match
     *
     */
    @SuppressWarnings("unused")
    public static float computeSimilarity(@NonNull final String str1, @NonNull final String str2, @NonNull final SearchParams criteria) {
        if (str1.equals(str2))
            // that's the best we can do
            return 1F;
        final int sLen = str1.length();
        final int dLen = str2.length();
        // With either string empty the result is 0, unless both are empty and already returned 1
        // above.
        final int mLen = Math.min(sLen, str2.length()); // minimum length
        if (mLen == 0)
            return 0F;

        // compare character by character, allowing single-character shifts
        int xi;
        int outPos = 0; // shift of the position in str2
        int mismatches = 0;
        float digitPenalty = 0F;
        // outPos shifts the str2 index to absorb one inserted or omitted character; a negative
        // outPos means a str1 character was skipped.
        for (xi = 0; xi < sLen; ++xi) {
            final int destPos = xi + outPos;
            if (destPos >= dLen)
                break;
            @SuppressWarnings("null")
            final char ch = str1.charAt(xi);
            if (ch != str2.charAt(destPos)) {
                // mismatch
                ++mismatches;
                if (Character.isDigit(ch) || Character.isDigit(str2.charAt(destPos)))
                    digitPenalty += 0.4F;
                // discard chars if a match is found along the char sequence
                // try with source
                if (xi + 1 < sLen && str1.charAt(xi + 1) == str2.charAt(destPos)) {
                    --outPos;
                    ++xi;
                } else if (destPos + 1 < dLen && ch == str2.charAt(destPos + 1))
                    // try with destination
                    ++outPos;
            }
        }

        // if there are unmatched chars vs this
        final int delta = dLen - outPos;
        // Each mismatch costs 1, and 1.4 if either character is a digit.
        float dyScore = digitPenalty + mismatches;
        // distinguish which string is larger
        if (delta > sLen) {
            // Surplus characters in str2 cost 0.1 each, surplus in str1 0.5 each, plus 0.4 if the
            // first surplus character is a digit.
            dyScore += (delta - sLen) * 0.1F;
            if (Character.isDigit(str2.charAt(xi + outPos)))
                dyScore += 0.4F;
        } else if (sLen > delta) {
            dyScore += (sLen - delta) * 0.5F;
            if (Character.isDigit(str1.charAt(xi)))
                dyScore += 0.4F;
        }

        // The floor of 3 keeps short strings from dropping too far. For example, "AB" against
        // "AC": one mismatch, so the result is (3 - 1) / 3 = 0.67. The result may be negative.
        final int weightedLength = Math.max(3, mLen);
        // weighted base score
        return 1F * (weightedLength - dyScore) / weightedLength;
    }

    /**
     * Ranks the specified node.
     *
     * @param node the item to be evaluated
     * @param criteria the search metadata
     * @return the combinedBaseScore value
     */
    @SuppressWarnings("unused")
    public static float computeRank(@NonNull final AddressItem node, @NonNull final SearchParams criteria) {
        // compute overall base(i.e. depth) score
        if (node.combinedScore() < criteria.getPartialWeight() * 0.5) {
            // skip it
            node.baseScore = 0F;
            return node.combinedBaseScore();
        }
        // hist is filled by countUncovered and read below, so the call order matters.
        final boolean[] hist = new boolean[criteria.itemCount];
        final int diff = countUncovered(node, hist);
        float scoreSum = node.textScore;
        // number of contributing items, the node itself included
        int sumDiff = 1;
        final AddressItem first = node;
        AddressItem next = node.parent;
        // exit at the root (its parent is null)
        while (next != null) {
            final float contribution = computeOverlapPenalty(first, next);
            // skip items whose level is already covered
            if (next.streetName == null || !hist[next.streetName.kind]) {
                if (contribution > 0.1)
                    ++sumDiff;
                // A negative value is an overlap penalty, but its magnitude is still added to the
                // score.
                if (contribution < 0F)
                    scoreSum += -contribution;
                else
                    scoreSum += contribution;
            }
            next = next.parent;
        }
        final int mismatch = diff - sumDiff;

        float matchFactor = 1.3F;
        // diff is at least 1 here because mismatch = diff - sumDiff = 1 and sumDiff is at least 1,
        // so the division is safe.
        if (node.typeCode == 4110 && mismatch == 1 && node.streetName != null) {
            // a single mismatch on a node of type 4110 with a street name
            if (node.streetName.prefix != null)
                matchFactor = criteria.strictMatch ? 2F : 50F;
            else if (criteria.wordBased)
                matchFactor = 2.5F;
            node.baseScore = scoreSum / sumDiff * (1F - mismatch / (matchFactor * diff));
        } else {
            // multiple item discrepancy
            if (mismatch >= sumDiff && sumDiff > 1)
                // more differences than items?
                matchFactor = 1F;
            node.baseScore = scoreSum / sumDiff * (1F - mismatch / (matchFactor * diff));
        }
        return node.combinedBaseScore();
    }

    /**
     * Find how many levels are covered in this chain.
     *
     * @param node the node to examine
     * @param hist place to store the coverage scanning result
     * @return the number of uncovered levels
     */
    private static int countUncovered(@NonNull final AddressItem node, @NonNull final boolean[] hist) {
        // scan on 'hist' mark, covered levels
        for (int xi = 0; xi < hist.length; ++xi)
            hist[xi] = false;
        int diff = hist.length;
        AddressItem item = node;
        // first perform a set difference to see how many items are not covered
        int iter = 0;
        while (item != null) {
            if (item.streetName != null) {
                // An item marks levels kind+1 through kind+matchType, so matchType 0 marks
                // nothing. The indices must stay below itemCount.
                final int count = 1 + item.matchType;
                for (int xi = item.streetName.kind + 1; xi < item.streetName.kind + count; ++xi) {
                    if (!hist[xi]) {
                        hist[xi] = true;
                        --diff;
                    }
                }
            }
            item = item.parent;
            // A chain of more than 50 items is treated as a cycle in the parent links and fails
            // instead of looping forever.
            if (++iter > 50) {
                logger.error("Loop in address item chain, partition=" + node.partition.name + " id=" + node.itemId + " aliasId=" + node.aliasId);
                throw new RuntimeException("Internal Error, loop in address item chain.");
            }
        }
        return diff;
    }

    /**
     * Detects whether the contribution generated by the given parent node overlaps with
     * an item of the same street name below it.
     *
     * @param me the current node to evaluate
     * @param parentNode a node further up the chain of the current node
     * @return the text score of the parent node, 0 for no contribution,
     * 		   or a negative value indicating the severity of the overlap
     */
    private static float computeOverlapPenalty(@NonNull final AddressItem me, @NonNull final AddressItem parentNode) {
        // score of an earlier item with the same street name
        float contenderScore = 0F;
        if (parentNode.textScore <= 0.1F)
            // no contribution
            return 0F;
        // scan up to the given point
        AddressItem item = me;
        // parentNode must be an ancestor of me, or the walk ends on a null item and throws.
        while (item != parentNode) {
            if (item.streetName != null && item.streetName == parentNode.streetName && item.textScore > 0.1F) {
                if (item == me)
                    return 0F;
                // A nameless node and its direct parent sharing a name are not counted twice.
                if (item == me.parent && me.streetName == null)
                    return 0F;
                contenderScore = item.textScore;
            }
            item = item.parent;
        }
        if (contenderScore > 0F)
            return -(Math.max(parentNode.textScore, contenderScore) * 1.0001F - contenderScore);
        else
            return parentNode.textScore;
    }

    /**
     * For Checking purposes, get how many mismatches occur.
     *
     * @see #computeRank(AddressItem, SearchParams)
     *
     * @param node the node to examine
     * @param criteria user search metadata
     * @return the number of mismatches
     */
    public static int countMismatches(@NonNull final AddressItem node, @NonNull final SearchParams criteria) {
        // This mirrors the counting in computeRank and must be kept in step with it so the
        // reported mismatch agrees with the rank.
        final boolean[] hist = new boolean[criteria.itemCount];
        final int diff = countUncovered(node, hist);
        AddressItem item = node.parent;
        // number of contributing items, the node itself included
        int sumDiff = 1;

        while (item != null) {
            final float mismatchDiff = computeOverlapPenalty(node, item);
            if (item.streetName == null || !hist[item.streetName.kind])
                if (mismatchDiff > 0.1)
                    ++sumDiff;
            item = item.parent;
        }
        return diff - sumDiff;
    }
}
