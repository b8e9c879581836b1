/*
 * Rewrites an address held in a StringBuilder in place, using a table of upper-cased from/to pairs
 * loaded from configuration and kept sorted by the from text. The constructor fills and sorts the
 * table once. applyRules then walks the text by rule type, picking word, prefix, suffix or
 * substring positions, and hands each position to one of three matchers. Whole-word lookups use a
 * binary search. Prefix, substring and suffix lookups grow a match one character at a time,
 * narrowing the sorted range with findStart and findEnd. Suffix rules are stored reversed so the
 * same narrowing can run backwards from a word's last character.
 */
package prirotor.server.impl;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

final class AddressSubstitutor {
    /**
     * Indexed by the rule type number used in applyRules and the constructor, so the order must
     * follow those switch cases.
     */
    private static final String TYPE_NAMES[] = new String[] {"prefix", "suffix", "part", "word", "firstword", "lastword", "alias", "nonfirstword"};
    public static String typeName(int type) { return TYPE_NAMES[type]; }
    /**
     * Ordered only by the from text, which is the order the binary search and the range narrowing
     * rely on; two entries with the same from compare equal.
     */
    static final class Substitution implements Comparable {
        final String from;
        final String to;

        public Substitution(@NonNull String f, @NonNull String t) {
            from = f;
            to = t;
        }
        
        public final int compareTo(@NonNull Object obj) {
            Substitution other = (Substitution) obj;
            return this.from.compareTo(other.from);
        }
    }
    
    /**
     * Sorted ascending by from once the constructor finishes.
     */
    private Substitution[] substitutions;
    private int count;
    /**
     * Fixed at construction; it decides both how from values are stored and which branch of
     * applyRules runs.
     */
    private final int type;
    

    /**
     * Types: 0=prefix, 1=suffix, 2=substring, 3=word, 4=first word, 5=last word, 6=aliases, 7=nonfirstwords
     */
    public final void applyRules(StringBuilder builder) {
        // An empty table turns every branch into a no-op, so it returns before scanning. Words are
        // split on single space characters, and loop bounds are re-read on each pass because
        // replacements change the builder's length. Type 6 is accepted by the constructor but
        // changes nothing here.
        if (this.count == 0) return;
        switch (this.type) {
            case 1: // Ending
                // Each space at i ends a word at i-1, whose ending is matched backwards from
                // there; a space at index 0 or at the last index is not taken as a separator.
                for (int i = 1; i < builder.length() - 1; i++) {
                    if (builder.charAt(i) == ' ') replaceEndingAt(builder, i - 1);
                }
                // The last word has no following space, so its ending is matched separately from
                // the final character.
                replaceEndingAt(builder, builder.length() - 1);
                break;
            case 0: { // Prefixes
                    int start = 0;
                    // A prefix can start at the beginning of the text or just after any space
                    // between the first and last character.
                    replaceFrom(builder, start);
                    for (int i = start + 1; i < builder.length() - 1; i++) {
                        if (builder.charAt(i) == ' ') replaceFrom(builder, i + 1);
                    }
                }
                break;
            case 7: // Non-first words
            case 3: // Words
                {
                    int start = 0;
                    boolean first = true;
                    // start marks the first character of the current word; for type 7 the first
                    // space only clears the flag, leaving the first word as it is.
                    for (int i = 1; i < builder.length() - 1; i++) {
                        if (builder.charAt(i) == ' ') {
                            if (this.type == 7 && first) first = false;
                            else {
                                int before = builder.length();
                                // before is captured so that i can be shifted by the length change
                                // and stay on the space that ends the replaced word.
                                if (replaceSpan(builder, start, i - start)) {
                                    // An empty replacement leaves the separating space at start,
                                    // and deleting it removes the word together with its space.
                                    // Example: "THE MAIN ST" with THE mapped to empty becomes "
                                    // MAIN ST", then "MAIN ST"; i goes from 3 to 3 + (7 - 11) =
                                    // -1, so start becomes 0.
                                    if (builder.charAt(start) == ' ') builder.replace(start, start + 1, "");
                                    i += builder.length() - before;
                                }
                            }
                            start = i + 1;
                        }
                    }
                    replaceSpan(builder, start, builder.length() - start);
                    // The length guard covers an empty replacement of the final word, which leaves
                    // start equal to the length.
                    if (builder.length() > start && builder.charAt(start) == ' ') builder.replace(start, start + 1, "");
                }
                break;
            case 4: // First words
                {
                    // Only the first space counts; text with no space between index 1 and the
                    // second-last character is left unchanged.
                    for (int i = 1; i < builder.length() - 1; i++) {
                        if (builder.charAt(i) == ' ') {
                            replaceSpan(builder, 0, i);
                            if (builder.length() > 0 && builder.charAt(0) == ' ') builder.replace(0, 1, "");
                            break;
                        }
                    }
                }
                break;
            case 5: // Last words
                {
                    for (int i = builder.length() - 2; i > 0; i--) {
                        if (builder.charAt(i) == ' ') {
                            replaceSpan(builder, i + 1, builder.length() - i - 1);
                            if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ' ') builder.replace(builder.length() - 1, builder.length(), "");
                            break;
                        }
                    }
                }
                break;
            case 2: // Parts
                // Every offset is tried, including offsets inside text produced by an earlier
                // replacement, because the bound is re-read.
                for (int offset = 0; offset < builder.length(); offset++) {
                    replaceFrom(builder, offset);
                }
                break;
            case 6: // Aliases
                break;
            default: throw new Error("Illegal type");
        }
    }
    
    /**
     * Finds the longest entry that matches the text starting at offset, replaces it and reports
     * whether it did.
     */
    private boolean replaceFrom(@NonNull StringBuilder builder, int offset) {
        int to = builder.length() - offset;
        // We know we will match within this range, unless we have no match at all, in which case we return false below
        int fromStart = 0;
        int fromEnd = this.count;
        int tempFrom;
        int tempTo;
        int bestSpan = 0;
        @Nullable Substitution bestSub = null;
        
        // To check if we match at "offset"
        for (int len = 1; len <= to; len++) {
            // Each step extends the match by one character: findStart and findEnd shrink
            // [fromStart, fromEnd) to entries whose character at len-1 equals the text's. An empty
            // range ends the search, since no longer entry can match.
            if ((tempFrom = findStart(builder, offset, len, fromStart, fromEnd)) != -1) {
                if ((tempTo = findEnd(builder, offset, len, tempFrom, fromEnd)) != -1) {
                    fromStart = tempFrom;
                    fromEnd = tempTo;
                    // Among entries sharing the len-character prefix, one of exactly that length
                    // is a complete match; later iterations overwrite it, so the longest complete
                    // match wins.
                    Substitution candidate = this.findByLength(len, fromStart, fromEnd);
                    // Check if it is followed by a word, i.e. if we should skip it
                    if (candidate != null && (this.type != 0 || !(offset + len == builder.length() || builder.charAt(offset + len) == ' '))) {
                        bestSub = candidate;
                        bestSpan = len;
                    }
                } else {
                    throw new Error("Internal, getEnd should not return -1");
                }
            } else {
                break;
            }
        }
        
        if (bestSub != null) {
            builder.replace(offset, offset + bestSpan, bestSub.to);
            return true;
        }
        return false;
    }
    
    /**
     * Matches the reversed suffix entries against the word ending at offset, reading the text
     * right to left, and replaces the longest suffix found.
     */
    private boolean replaceEndingAt(@NonNull StringBuilder builder, int offset) {
        int from = offset + 1;
        // We know we will match within this range, unless we have no match at all, in which case we return false below
        int fromStart = 0;
        int fromEnd = this.count;
        int tempFrom;
        int tempTo;
        int bestSpan = 0;
        
        // To check if we match at "offset"
        for (int len = 1; len <= from; len++) {
            if ((tempFrom = findStart(builder, offset, len, fromStart, fromEnd)) != -1) {
                if ((tempTo = findEnd(builder, offset, len, tempFrom, fromEnd)) != -1) {
                    // Lowering offset by 2 while len rises by 1 moves offset + len - 1 one
                    // character left per step. So entry character len-1 is compared with the text
                    // len-1 places before the word's end. Example: word end 5; len 1 reads index
                    // 5, offset becomes 3, len 2 reads index 4.
                    offset -= 2;
                    fromStart = tempFrom;
                    fromEnd = tempTo;
                    bestSpan = len;
                } else {
                    throw new Error("Internal, getEnd should not return -1");
                }
            } else {
                break;
            }
        }
        
        // Only the longest span is looked up. After bestSpan steps offset is the original end
        // minus 2 * bestSpan, so offset + bestSpan + 1 is where the suffix starts: end 5 with span
        // 2 gives offset 1 and start 4.
        if (bestSpan > 0) {
            // Check if it is preceded by a word, i.e. if we should skip it
            if (this.type != 1 || !(offset + bestSpan + 1 == 0 || builder.charAt(offset + bestSpan + 1 - 1) == ' ')) {
                Substitution sub = findByLength(bestSpan, fromStart, fromEnd);
                if (sub != null) {
                    builder.replace(offset + bestSpan + 1, offset + bestSpan + bestSpan + 1, sub.to);
                    return true;
                }
            }
        }
        return false;
    }
    
    /*
     * Fast search
     */
    private boolean replaceSpan(@NonNull StringBuilder builder, int offset, int length) {
        // Replaces [offset, offset + length) only when some entry equals that text exactly; used
        // by the whole-word rules.
        Substitution sub = searchSubstitution(builder, offset, length, 0, this.count);
        if (sub != null) {
            builder.replace(offset, offset + length, sub.to);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Binary search over [from, to) that keeps entries not greater than the key, so the one entry
     * left is the only possible exact match. Example with A, B, C and key B: mid 2 sets to = 2,
     * mid 1 sets from = 1, then B is compared exactly.
     */
    @Nullable private Substitution searchSubstitution(@NonNull StringBuilder builder, int offset, int length, int from, int to) {
        while (true) {
            if (to - from == 0) return null;
            if (to - from == 1) {
                if (matchesExactly(builder, offset, length, this.substitutions[from].from)) return this.substitutions[from];
                return null;
            }
            // Rounding mid up keeps it above from, so from = mid always shrinks a range of two or
            // more.
            int mid = (from + to + 1) / 2;
            if (precedes(builder, offset, length, this.substitutions[mid].from)) to = mid;
            else from = mid;
        }
    }
    
    /**
     * Same order as String.compareTo used for sorting: the first differing character decides, a
     * proper prefix of ref comes first, and equal text does not precede.
     */
    private static boolean precedes(@NonNull StringBuilder builder, int offset, int length, @NonNull String ref) {
        int shortestLength = Math.min(length, ref.length());
        for (int i = 0; i < shortestLength; i++) {
            if (builder.charAt(offset + i) != ref.charAt(i)) {
                if (builder.charAt(offset + i) < ref.charAt(i)) return true;
                else return false;
            }
        }
        if (length < ref.length()) return true;
        else return false;
    }
    
    private static boolean matchesExactly(@NonNull StringBuilder builder, int offset, int length, @NonNull String ref) {
        if (ref.length() != length) return false;
        for (int i = 0; i < length; i++) {
            if (builder.charAt(offset + i) != ref.charAt(i)) return false;
        }
        return true;
    }
    
    /**
     * Returns the first entry in the range whose from has exactly the given length, which after
     * narrowing is a complete match; null when the range holds only longer entries.
     */
    @Nullable private Substitution findByLength(int length, int from, int to) {
        for (int i = from; i < to; i++) {
            if (this.substitutions[i].from.length() == length) return this.substitutions[i];
        }
        return null;
    }
    
    /**
     * Finds the first matching subs, by length and letter at that length, otherwise partitions array and keeps searching
     */
    private int findStart(@NonNull StringBuilder builder, int offset, int length, int from, int to) {
        // Returns the lowest index in [from, to) whose entry is at least length long and has the
        // text's character at position length-1, or -1. The left half is searched first, then the
        // loop continues on the right half, so entries are checked in order.
        int pivot;
        while (true) {
            if (to - from == 0) return -1;
            else {
                // Match tested here, or recursively in deeper levels
                if (this.substitutions[from].from.length() >= length && builder.charAt(offset + length - 1) == this.substitutions[from].from.charAt(length - 1)) return from;
                if (to - from == 1) return -1;
                pivot = (from + to) / 2;
                int first;
                if ((first = findStart(builder, offset, length, from, pivot)) != -1) return first;
                // Otherwise, continue by the middle, but keep reference as first to test
                from = pivot;
            }
        }
    }
    
    /**
     * Finds one matching previous subs, by length and letter
     */
    private int findEnd(@NonNull StringBuilder builder, int offset, int length, int from, int to) {
        // Mirror of findStart: returns one past the highest matching index, searching the right
        // half first, or -1 when nothing matches.
        int pivot;
        while (true) {
            if (to - from == 0) return -1;
            else {
                // Match tested here, or recursively in deeper levels
                if (this.substitutions[to - 1].from.length() >= length && builder.charAt(offset + length - 1) == this.substitutions[to - 1].from.charAt(length - 1)) return to;
                if (to - from == 1) return -1;
                pivot = (from + to) / 2;
                int first;
                if ((first = findEnd(builder, offset, length, pivot, to)) != -1) return first;
                // Otherwise, continue by the middle, but keep reference as last end to test
                to = pivot;
            }
        }
    }
    
    /**
     * The array is sized to the node count and each node fills one slot, so count ends equal to
     * the array length and Arrays.sort covers only filled slots. Values are upper-cased and
     * matching is character-exact, so text must be upper case to match.
     */
    public AddressSubstitutor(@NonNull ConfigNode[] matchSubstitutions, int recType) throws Exception {
        this.type = recType;
        this.substitutions = new Substitution[matchSubstitutions.length];
        this.count = 0;
        switch (recType) {
            case 0: // Prefixes
            case 2: // Parts
            case 3: // Words
            case 4: // First words
            case 5: // Last words
            case 6: // Aliases
            case 7: // Non-first words
                for (ConfigNode node : matchSubstitutions) {
                    this.addSubstitution(new Substitution(node.getValue("val").toUpperCase(), node.getValue("subst").toUpperCase()));
                }
                break;
            case 1: { // Suffixes
                    StringBuilder builder = new StringBuilder();
                    for (ConfigNode node : matchSubstitutions) {
                        String val = node.getValue("val").toUpperCase();
                        builder.setLength(0);
                        builder.append(val);
                        // Suffixes are stored reversed so the prefix-style narrowing in
                        // replaceEndingAt can read them from a word's last character backwards.
                        builder.reverse();
                        this.addSubstitution(new Substitution(builder.toString(), node.getValue("subst").toUpperCase()));
                    }
                }
                break;
            default: throw new Exception("Illegal type");
        }
        Arrays.sort(this.substitutions);
    }

    /**
     * Grows the array to newCapacity, copying existing entries, and sets count to newCapacity.
     */
    private void ensureCapacity(int newCapacity, boolean ignoreExisting) {
        if (newCapacity > this.substitutions.length) {
            Substitution[] newRules = new Substitution[newCapacity];
            if (this.count > 0) System.arraycopy(substitutions, 0, newRules, 0, newCapacity > this.count ? this.count : newCapacity);
            this.substitutions = newRules;
        }
        this.count = newCapacity;
    }
    
    private void addSubstitution(@NonNull Substitution newSubstitution) {
        // pos keeps the old count because ensureCapacity overwrites count; the last line sets it
        // to one past the new entry.
        int pos = count;
        if (this.count == this.substitutions.length) {
            ensureCapacity(this.count * 3 / 2 + 4, false);
        }
        this.substitutions[pos] = newSubstitution;
        count = pos + 1;
    }
}
