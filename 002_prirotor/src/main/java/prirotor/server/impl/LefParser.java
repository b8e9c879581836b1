/*
 * Parses a LEF text into a LicenseBlock: the first line becomes the header, each following line
 * that contains a semicolon becomes a ConfigLine, and the first line without one is kept as the
 * expected hash. Call parse before reading response, because every call replaces response.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Class for parsing the LEF file as given by the LEF server.
 *
 */
public final class LefParser {

  public LicenseBlock response;

  public LefParser() {}

  public final boolean parse(@NonNull String wholeLef) {

    // A new block on each call, so nothing from an earlier parse is kept in the result.
    this.response = new LicenseBlock();

    // Removing CR lets CRLF input split on '\n' the same way as LF input.
    wholeLef = wholeLef.replace("\r", "").trim();

    StringBuffer lef = new StringBuffer(wholeLef);
    String line;
    boolean blacklisted = false;

    // Read the header
    if ((line = nextLine(lef)).length() > 0) {
      line = line.trim();
      response.header = line;
    }

    // Process the rest:
    for (line = nextLine(lef); line.length() > 0
        && line.indexOf(';') >= 0; line = nextLine(lef)) {

      ConfigLine cl = new ConfigLine(line);
      if (!Strings.isEmpty(cl.name)) {
        response.lines.add(cl);
        if (LefUtils.hasFlagYes(cl, "BLACKLISTED")) {
          blacklisted = true;
        }
      }
    }

    // The last line is the hash of the remainder
    line = line.trim();
    // The loop stops at the first line without ';' or at the end of input, so this is that line or
    // the empty string, and any lines after it are ignored.
    response.expectedHash = line;

    // A BLACKLISTED=YES line fails the parse before verify() is tried.
    if (blacklisted) {
      response.verified = false;
      return false;
    }

    return !Strings.isEmpty(response.expectedHash) && response.verify();
  }

  private static String nextLine(StringBuffer buffer) {

    if (buffer.length() == 0) {
      return "";
    }

    String result;
    int pos;

    // The last line has no newline after it, so take the rest and empty the buffer; otherwise cut
    // up to and including the newline.
    if ((pos = buffer.indexOf("\n")) < 0) {
      result = buffer.toString();
      buffer.setLength(0);
    } else {
      result = buffer.substring(0, pos);
      buffer.delete(0, pos + 1);
    }

    return result;
  }
}
