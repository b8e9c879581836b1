package prirotor.server.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Class for querying LEF files from the LEF servers.
 *
 */
public final class LefConnector {

  private static final Logger logger =
      LogManager.getLogger("prirotor.server.accessmodule.LefConnector");

  /** The system property prirotor.lefServers (comma separated URLs) replaces these servers. */
  private static final String[] lefServers = System.getProperty("prirotor.lefServers") != null
      ? System.getProperty("prirotor.lefServers").split(",") : new String[] {"http://lef1.server.example",
      "http://lef2.server.example", "http://lef3.server.example"};
  private static final Pattern errorPattern =
      Pattern.compile("\\|Error \\((?<code>[\\d]+)\\)\\|(?<message>[^|]+)\\|");

  /**
   * Returns the first response whose trimmed text starts with a serial. Returns null when no
   * server list can be fetched or no server has the LEF. A server error other than code 3 aborts
   * the search with LefException.
   */
  public static @Nullable String requestLef(@NonNull String serial,
      @NonNull String version, @NonNull String user, @NonNull String org,
      boolean verbose) throws LefException {

    // Request the LEF from the server:

    if (logger.isTraceEnabled()) {
      logger.trace("Requesting LEF " + serial);
    }

    List<String> servers;
    // The list comes from the first configured server that answers with at least one line, and
    // each line is used as a base URL.
    if ((servers = fetchServerList(verbose)).isEmpty()) {

      if (verbose) {
        logger.error("Could not contact the main LEF servers.");
      } else {
        logger.info("Could not contact the main LEF servers.");
      }

      return null;
    }

    // Prepare a URL for the LEF loading.
    // These are fixed parameters:
    String reason = "101", machine = "RavegoServer";

    // Arch, OS, and OS version
    String os = System.getProperty("os.name");
    String osVersion = System.getProperty("os.version");
    String arc = System.getProperty("os.arch");

    String osArc = arc + '.' + os + '.' + osVersion;
    // Escaping happens before both the checksum and the URL encoding, so chk is computed over
    // exactly the text sent as user and org.
    user = escapeNonAscii(user);
    org = escapeNonAscii(org);

    // Calculate checksum
    long initial = 4711;
    // Each step feeds on the previous value, so the order of these calls is part of chk;
    // reordering or adding a field changes it.
    initial = checksum(serial, initial);
    initial = checksum(version, initial);
    initial = checksum(user, initial);
    initial = checksum(org, initial);
    initial = checksum(osArc, initial);
    initial = checksum(reason, initial); // reason is always "101"
    initial = checksum(machine, initial);
    long chk = initial;

    // The query starts with '?' and is appended to every server base URL; reason goes unencoded
    // since it holds only digits.
    String url = "?serial=" + urlEncode(serial) + "&" + "ver="
        + urlEncode(version) + '&' + "user=" + urlEncode(user) + '&' + "org="
        + urlEncode(org) + '&' + "os=" + urlEncode(osArc) + '&' + "cause="
        + reason + "&" + "hw=" + urlEncode(machine) + '&' + "chk=" + chk;

    Matcher matcher;

    // Iterate all servers until we find the correct LEF.
    for (String server : servers) {
      try {
        StringBuilder sb = new StringBuilder();

        // Append line by line
        try (BufferedReader bufferedReader = openReader(new URL(server + url))) {

          while (bufferedReader.ready()) {

            sb.append(bufferedReader.readLine()).append('\n');
          }
        }

        String lef = sb.toString();

        // Check if the LEF contains an error:
        if ((matcher = errorPattern.matcher(lef.trim())).matches()) {

          // If not found, continue checking the other servers:
          if ("3".equals(matcher.group("code"))) {
            continue;
          } else {
            // Else, some other error has occurred:
            throw new LefException(matcher.group("message"));
          }
        }

        // Check that the response starts with a serial:
        if (!LefUtils.serialPrefixPattern.matcher(lef.trim()).find()) {
          // Parsing failed, nothing to store:
          logger.warn("Got garbage data from LEF server:\n" + lef);
        } else {

          if (logger.isTraceEnabled()) {
            logger.trace("Got LEF '" + serial + "'");
          }

          return lef;
        }
      } catch (IOException e) {
        if (verbose) {
          logger.error(e);
        } else {
          logger.warn(e);
        }
      }
    }

    // fall-through, nothing found -> return null
    if (logger.isDebugEnabled()) {
      logger.debug("LEF '" + serial + "' not found");
    }

    return null;
  }

  private static @NonNull List<String> fetchServerList(boolean verbose) {

    List<String> result = new ArrayList<>();

    // For each server of our three servers:
    for (String lefServer : lefServers) {
      try {
        // Open a streamReader to read file content line by line
        try (BufferedReader streamReader = openReader(new URL(lefServer))) {

          while (streamReader.ready()) {
            // Copy the line
            result.add(streamReader.readLine());
          }
        }

        // Once we got at least one server from this list, we're good.
        if (result.size() > 0) {
          return result;
        }
      } catch (IOException e) {
        if (verbose) {
          logger.error(e);
        } else {
          logger.debug(e);
        }
      }
    }

    // Fall-through, nothing happened
    return result;
  }

  /**
   * Each UTF-16 unit of 0x80 or above becomes a decimal reference, e.g. 0xE9 gives "&#233;"; a
   * surrogate pair yields two references.
   */
  private static @NonNull String escapeNonAscii(@NonNull String str) {
    StringBuilder sb = new StringBuilder();

    for (char c : str.toCharArray()) {
      if (c < 0x80) {
        sb.append(c);
      } else {
        sb.append("&#").append((int) c).append(';');
      }
    }

    return sb.toString();
  }

  private static @NonNull BufferedReader openReader(@NonNull URL url)
      throws IOException {
    return new BufferedReader(
        new InputStreamReader(url.openStream(), StandardCharsets.US_ASCII));
  }

  /**
   * Stays within 0..65535 when started there: the shift gives at most 131070, the fold brings that
   * to at most 65535, and XOR with a char keeps 16 bits. Example: 4711 with 'A' (65) gives 9422 ^
   * 65 = 9359; 40000 shifts to 80000 and folds to 14465.
   */
  private static long checksum(@NonNull String value, long checksum) {
    for (char c : value.toCharArray()) {
      // Shift left one bit:
      checksum = checksum << 1;

      // Fold back within 16 bits:
      if (checksum >= 65536) {
        checksum -= 65535;
      }

      // Xor:
      checksum = checksum ^ c;
    }

    return checksum;
  }

  /**
   * Keeps only digits, ASCII letters and '.'; other chars below 256 become %XX, the rest %uXXXX.
   * For example, a space gives %20 and U+20AC gives %u20AC.
   */
  private static @NonNull String urlEncode(@NonNull String value) {
    StringBuilder sb = new StringBuilder();

    for (char ch : value.toCharArray()) {
      if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z'
          || ch >= 'a' && ch <= 'z' || ch == '.') {
        sb.append(ch);
      } else if (ch < 256) {
        sb.append('%');
        sb.append(toHexDigit(ch / 16));
        sb.append(toHexDigit(ch % 16));
      } else {
        sb.append('%');
        sb.append('u');
        sb.append(toHexDigit(ch / 4096));
        sb.append(toHexDigit(ch / 256 % 16));
        sb.append(toHexDigit(ch / 16 % 16));
        sb.append(toHexDigit(ch % 16));
      }
    }

    return sb.toString();
  }

  private static char toHexDigit(int d) {
    return (char) ((d < 10) //
        ? '0' + d
        : 'A' + (d - 10));
  }

}
