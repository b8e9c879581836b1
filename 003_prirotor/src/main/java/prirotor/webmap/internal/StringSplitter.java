package prirotor.webmap.internal;

import java.util.Vector;

/**
 * String utilities, such as splitting a string into an array of String.
 */
public final class StringSplitter {
  public StringSplitter() {
  }

  static {
    final String[] BINARY_NAMES = {
        "", "kibi", "mebi", "gibi", "tebi", "pebi", "exbi",
        "zebi", "yobi"
    };
    final String[] BINARY_ABBREVIATIONS = {
      "", "Ki", "Mi", "Gi", "Ti", "Pi", "Ei", "Zi", "Yi"
    };
    final String[] DECIMAL_NAMES = {
      "", "kilo", "mega", "giga", "tera", "peta", "exa", "zetta", "yotta"
    };
    final String[] DECIMAL_ABBREVIATIONS = {
      "", "K", "M", "G", "T", "P", "E", "Z", "Y"
    };
  }

  /**
   * Splits the input string into a String array of the tokens separated by
   * <code>separator</code>.
   */
  public static String[] split(String str, char separator) {
    Checks.requireNonNull(str, "str");

    // Count number of separators.
    int n = 0;
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == separator) {
        n++;
      }
    }
    // There is one more token than separators: "a,,b" on ',' gives "a", "", "b".
    int count = Math.min(n + 1, Integer.MAX_VALUE);

    // Create a new string array for the tokens.
    String[] array = new String[count];

    // Fill the array.
    int pos = 0;
    int i = 0;
    int k = str.indexOf(separator);
    // Stops after count - 1 tokens; the text after the last separator becomes the final token,
    // which is empty if str ends with a separator.
    while (k >= 0 && i < (count - 1)) {
      String token = str.substring(pos, k);
      array[i++] = token;
      pos = k + 1;
      k = str.indexOf(separator, pos);
    }
    array[count - 1] = str.substring(pos);

    return array;
  }

  /**
   * Same as {@link #split(String,char) split} on spaces, but treats two or
   * more consecutive spaces as one.
   */
  public static String[] splitOnSpaces(String str, char separator) {
    // Trimming keeps leading and trailing spaces from producing empty tokens. Only ' ' splits; the
    // separator argument is not read.
    str = (str == null) ? null : str.trim();

    // Count number of separators.
    int n = 0;
    // Each run of spaces counts once: "a  b c" gives n = 2. After trimming, a run always ends at a
    // non-space, which the loop's i++ then steps over.
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == ' ') {
        n++;
      }

      while (str.charAt(i) == ' ') {
        i++;
      }
    }

    // Create a new string array for the tokens.
    String[] array = new String[n + 1];

    // Fill the array.
    int pos = 0;
    int i = 0;
    int k = str.indexOf(' ');
    while (k >= 0 && i < n) {
      String token = str.substring(pos, k);
      array[i++] = token;
      pos = k + 1;
      // Skips the rest of the space run so the next token starts at a non-space; trimming
      // guarantees one exists.
      while (str.charAt(pos) == ' ') {
        pos++;
      }
      k = str.indexOf(' ', pos);
    }
    String token = str.substring(pos);
    array[array.length - 1] = token;

    return array;
  }

  /**
   * Upper-cases the first character and any after a space, apostrophe, hyphen, period, slash or
   * '('; all others are lower-cased. Processes the first len characters of str.
   */
  public static String toTitleCase(String str, int ofs, int len) {
    StringBuffer buf = new StringBuffer(len);

    boolean capitalize = true;
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      // A character right before an apostrophe stays lower-case, so "o'neil" becomes "o'Neil".
      if (((i + 1) < len) && (str.charAt(i + 1) == '\'')) {
        // Do not capitalize a character followed by an apostrophe.
        capitalize = false;
      }
      c = capitalize ? Character.toUpperCase(c) : Character.toLowerCase(c);
      buf.append(c);
      capitalize = (c == ' ' || c == '\'' || c == '-' || c == '.' || c == '/'
          || c == '(');
    }

    return new String(buf);
  }

  /**
   * True for null as well as "".
   */
  public static boolean isEmpty(String str) {
    return (str != null) && (str.length() != 0) ? false : true;
  }

  public static boolean isNotEmpty(String str) {
    return (str != null) && (str.length() > 0);
  }

  /** Joins the strings of a vector, separated by <code>glue</code>. */
  public static String join(Vector parts, String glue) {
    // Every element must be a String, or copyInto throws ArrayStoreException; a null element is
    // appended as "null".
    Checks.requireNonNull(parts, "parts");
    String[] array = new String[parts.size()];
    parts.copyInto(array);
    Checks.requireNonNull(array, "parts");
    Checks.requireNonNull(glue, "glue");
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      if (i > 0) {
        buffer.append(glue);
      }
      buffer.append(array[i]);
    }
    return buffer.toString();
  }

  /**
   * Lower-cases before the lookup, so upper-case ASCII letters match too.
   */
  public static boolean isAsciiLetter(char ch) {
    return "abcdefghijklmnopqrstuvwxyz".indexOf(
        Character.toLowerCase(ch)) != -1;
  }

  /**
   * Returns the index of the first character of str that occurs in chars, or -1 if none does or
   * either string is null or empty.
   */
  public static int indexOfAnyChar(String str, String chars) {
    if (isEmpty(str) || isEmpty(chars)) {
      return -1;
    }
    for (int i = 0; i < str.length(); i++) {
      if (chars.indexOf(str.charAt(i)) != -1) {
        return i;
      }
    }
    return -1;
  }
}
