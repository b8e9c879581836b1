/*
 * Parses fields in order from one text, moving a single cursor: numbers end at the next ';', a
 * string is a count field followed by that many raw chars, and an array is a count followed by
 * that many numbers.
 */
package prirotor.webmap.internal;

public final class CommandTokenizer {

  public CommandTokenizer(String text) {
    this.input = text;
  }

  public final char nextChar() {
    return input.charAt(position++);
  }

  public final double nextDouble() {
    int j = input.indexOf(';', position);
    String valueText = input.substring(position, j);
    position = j + 1;
    return Double.valueOf(valueText);
  }

  public final int nextInt() {
    int j = input.indexOf(';', position);
    String valueText = input.substring(position, j);
    position = j + 1;
    return Integer.valueOf(valueText);
  }

  public final String nextString() {
    int n = nextInt();
    // The string has no terminator; for "3;abc5;" it returns "abc" and leaves position at the 5.
    String valueText = input.substring(position, position + n);
    position += n;
    return valueText;
  }

  public final boolean nextBoolean() {
    int value = nextInt();
    // Any positive integer reads as true; zero and negatives read as false.
    if (value > 0) {
      return true;
    } else {
      return false;
    }
  }

  public final double[] nextDoubleArray() {
    int n = nextInt();
    double[] array = new double[n];
    int i = 0;
    while (i < n) {
      double val = nextDouble();
      array[i++] = val;
    }

    return array;
  }

  public final boolean hasMore() {
    if (position < input.length()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * An empty field, with ';' right at the cursor, is consumed and reports false; otherwise the
   * cursor stays put.
   */
  public final boolean nextFieldPresent() {
    int k = input.indexOf(';', position);
    if (k == position) {
      position++;
      return false;
    } else {
      return true;
    }
  }

  private final String input;
  private int position;
}
