package prirotor.server.impl;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility class for LEF data:
 *
 */
public final class LefUtils {

  private static final Logger logger =
      LogManager.getLogger("prirotor.server.accessmodule.lef.LefUtils");

  private static FastDateFormat dateFormat =
      FastDateFormat.getInstance("yyyy-MM-dd");

  // Matches four groups of four digits, optionally separated by spaces:
  private static Pattern serialPattern =
      Pattern.compile("^([0-9]{4} ?){4}$");

  /**
   * Unlike serialPattern, this has no end anchor and requires whitespace after the serial.
   */
  public static final Pattern serialPrefixPattern =
      Pattern.compile("^([0-9]{4} ?){4}\\s+");

  public static boolean hasFlagYes(@Nullable ConfigLine configLine,
      @NonNull String name) {

    if (configLine != null && configLine.name.equalsIgnoreCase(name)
        && configLine.type.equalsIgnoreCase("YES")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Non-numeric or out-of-int-range values give false rather than an exception.
   */
  public static boolean hasPositiveNumber(@Nullable ConfigLine configLine,
      @NonNull String name) {

    if (configLine != null && configLine.name.equalsIgnoreCase(name)) {
      try {
        return Integer.parseInt(configLine.type, 10) > 0;
      } catch (Exception e) {
        // Not a number
      }
    }

    return false;
  }

  public static @Nullable Date parseDate(@Nullable String dateString) {

    if (dateString == null || dateString.isEmpty()) {
      return null;
    }

    try {
      return dateFormat.parse(dateString);
    } catch (ParseException e) {
      logger.error("Problem with date in LEF file", e);
      return null;
    }
  }

  /**
   * owner holds the from-date and comment the to-date, both yyyy-MM-dd. Returns null when not yet
   * or no longer valid, else the earlier of current and the to-date.
   */
  public static @Nullable Date applyValidity(@NonNull ConfigLine configLine,
      @NonNull Date current) {
    Date now = new Date(), temp;

    // Validate to-date and from-date. An empty one is ignored.
    if ((temp = LefUtils.parseDate(configLine.owner)) != null) {
      if (now.before(temp)) {
        // The "from" date is in the future.
        return null;
      }
    }

    if ((temp = LefUtils.parseDate(configLine.comment)) == null) {
      // The right side does not indicate any date. Any duration is OK.
      return current;
    }

    Calendar c = Calendar.getInstance();
    c.setTime(temp);
    c.add(Calendar.DAY_OF_YEAR, 1); // Treat the right-side date **INCLUSIVE!**

    if (now.after(c.getTime())) {
      // The right-side date is in the past.
      return null;
    }

    // A to-date of day D stays valid until the start of D+1, but the value returned here is the
    // start of D.
    return current.before(temp) ? current : temp;
  }

  public static boolean isSerialFormat(@Nullable String s) {
    return s != null && serialPattern.matcher(s).matches();
  }

  public static boolean isSupportedCode(@Nullable String code) {
    return Objects.equals(code, "90") || Objects.equals(code, "50");
  }
}
