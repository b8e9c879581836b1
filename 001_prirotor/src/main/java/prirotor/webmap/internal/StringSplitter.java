/*
 * Static string helpers: splitting on one delimiter or on runs of spaces, capitalizing words,
 * joining parts, and finding chars. Both split methods first count separators to size the result
 * array exactly, then fill it in one pass. Every slot except the last holds the text up to a
 * delimiter, and the last slot always takes the rest of the string. The methods keep no state, so
 * they can be called from any thread.
 */
package prirotor.webmap.internal;

import java.util.Vector;

/**
 * Utilities for the String classes.
 */
public final class StringSplitter
{
    /**
     * Index n holds the prefix for 1024 to the power n (binary tables) or 1000 to the power n
     * (decimal tables); index 0 is empty.
     */
    private static final String[] binaryPrefixFull = { "", "kibi", "mebi", "gibi", "tebi", "pebi", "exbi", "zebi", "yobi" };
    private static final String[] binaryPrefixShort = { "", "Ki", "Mi", "Gi", "Ti", "Pi", "Ei", "Zi", "Yi" };
    private static final String[] decimalPrefixFull = { "", "kilo", "mega", "giga", "tera", "peta", "exa", "zetta", "yotta" };
    private static final String[] decimalPrefixShort = { "", "K", "M", "G", "T", "P", "E", "Z", "Y" };
    
    
    /**
     * Splits a String into an array of Strings on given
     * delimiter.
     */
    public static String[] split(String str, char delim)
    {
        WebMapUtils.checkNotNull(str, "str");
        char c = delim;
        
        // Count separators
        
        int sepCount = 0;
        // The result has one element per separator plus one, so adjacent, leading or trailing
        // delimiters give empty strings. For example "a,,b," on ',' gives "a", "", "b", "".
        for (int i=0; i<str.length(); i++)
        {
            if (str.charAt(i) == c)
                sepCount++;
        }
        
        // Allocate the array
        
        String[] result = new String[Math.min(sepCount + 1, Integer.MAX_VALUE)];
        
        // The split
        
        int resultIndex = 0;
        
        int from = 0;
        int index = str.indexOf(c);
        
        // Stops one slot early so the final slot is filled by the remainder below; an empty input
        // gives [""].
        while ((index >= 0) && (resultIndex < result.length - 1))
        {
            String sub = str.substring(from, index);
            result[resultIndex++] = sub;
            
            from = index + 1;
            index = str.indexOf(c, from);
        }
        
        // After the last delimiter, from points past it, so the tail after the final delimiter
        // lands here.
        result[result.length - 1] = str.substring(from);
        
        return result;
    }
    
    /**
     * Splits the trimmed string on runs of spaces. The delimiter
     * argument is not used.
     */
    public static String[] splitWords(String str, char delim)
    {
        char c = ' ';
        // trim removes every char up to ' ', including tabs, but only ' ' separates words, so
        // inner tabs stay inside words. Trimming also guarantees that no space run reaches either
        // end.
        str = (str == null) ? null : str.trim();
        
        // Count separators
        
        int sepCount = 0;
        // Counts runs, not single spaces. For example "a  b c" has two runs and gives three words.
        for (int i=0; i<str.length(); i++)
        {
            if (str.charAt(i) == c)
                sepCount++;
            
            // Moves i to the first non-space of the run. The trim guarantees one exists, and the
            // loop's i++ then skips that word char.
            while (str.charAt(i) == c)
                i++;
        }
        
        // Allocate the array
        
        String[] result = new String[sepCount + 1];
        
        // The split
        
        int resultIndex = 0;
        
        int from = 0;
        int index = str.indexOf(c);
        
        while ((index >= 0) && (resultIndex < result.length - 1))
        {
            String sub = str.substring(from, index);
            result[resultIndex++] = sub;
            
            from = index + 1;
            // Skips the rest of the run so that "a  b" gives "b" and not an empty word.
            while (str.charAt(from) == c)
                from++;
            index = str.indexOf(c, from);
        }
        
        // The last word runs to the end; for an empty or blank input this yields [""].
        String sub = str.substring(from);
        result[result.length - 1] = sub;
        
        return result;
    }
    
    
    /**
     * Capitalizes the first <code>to</code> characters of <code>str</code>:
     * letters after spaces and punctuation are upper-cased, others lower-cased.
     * The <code>from</code> argument is not used.
     */
    public static String capitalizeWords(String str, int from, int to)
    {
        StringBuffer buffer = new StringBuffer(to);
        
        boolean upCaseNextLetter = true;
        
        // Only chars before index to are read and returned, so to must not exceed str.length();
        // the rest of the string is dropped.
        for (int i=0; i < to; i++)
        {
            char c = str.charAt(i);
            
            // A letter followed by an apostrophe stays lower case
            boolean canUpcase = true;
            // The check stays within the first to chars. Example: "o'neil-smith" becomes
            // "o'Neil-Smith", because 'o' precedes an apostrophe and is kept lower case.
            if (i+1 < to && str.charAt(i+1) == '\'')
                canUpcase = false;
            
            if (upCaseNextLetter && canUpcase)
                buffer.append(Character.toUpperCase(c));
            else
                buffer.append(Character.toLowerCase(c));
            
            // Decided after the char is appended, so the flag affects only the next char.
            // Non-letters pass through both case calls unchanged.
            upCaseNextLetter = (
                c == ' ' ||
                c == '\'' ||
                c == '-' ||
                c == '.' ||
                c == '/' ||
                c == '(');
        }
        return new String(buffer);
    }
    
    
    public static boolean isEmpty(String str)
    {
        return ((str == null) || (str.length() == 0));
    }
    
    public static boolean isNotEmpty(String str)
    {
        return ((str != null) && (str.length() > 0));
    }
    
    
    public static String join(Vector parts, String glue)
    {
        WebMapUtils.checkNotNull(parts, "parts");
        String[] outParts = new String[parts.size()];
        // The copy into a String array throws ArrayStoreException if any element is not a String.
        parts.copyInto(outParts);
        WebMapUtils.checkNotNull(outParts, "parts");
        WebMapUtils.checkNotNull(glue, "glue");
        StringBuffer sb = new StringBuffer();
        // Glue goes only between parts. For example ["a","b"] with "," gives "a,b", and an empty
        // vector gives "".
        for (int i=0; i<outParts.length; i++)
        {
            if (i>0) {
                sb.append(glue);
            }
            
            sb.append(outParts[i]);
        }
        return sb.toString();
    }
    
    
    public static boolean isAsciiLetter(char c)
    {
        // Lower-casing first lets both cases match the single lower-case alphabet.
        return "abcdefghijklmnopqrstuvwxyz".indexOf(
            Character.toLowerCase(c)) != -1;
    }
    
    
    /**
     * Returns the index of the first character in <code>str</code> that
     * occurs in <code>find</code>, or -1 if there is none or either
     * string is empty.
     */
    public static int indexOfAny(String str, String find)
    {
        if (isEmpty(str) || isEmpty(find))
            return -1;
        
        // Returns the first position in str, not the first char of find. For example "tile_12.png"
        // with "._" gives 4.
        for (int i=0; i<str.length(); i++)
        {
            char c = str.charAt(i);
            if (find.indexOf(c) != -1)
                return i;
        }
        
        return -1;
    }
}
