package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;

/**
 * The class is used to query elements from the database.
 */
public class ElementQuery {

  @NonNull
  private final ConnectionPool database;

  @NonNull
  private final String tableName;

  private final String scheme;

  protected final boolean alias;

  private final boolean extended;

  public static int queryCount = 0;

  public ElementQuery(@NonNull final ConnectionPool database, final boolean alias, final String scheme, final boolean extended) {
    this.database = database;
    this.alias = alias;
    this.tableName = alias ? "alias" : "main";
    this.scheme = scheme;
    this.extended = extended;
  }

  @NonNull
  protected final ConnectionPool getDatabase() {
    return this.database;
  }

  @NonNull
  protected final String getTableName() {
    return this.tableName;
  }

  protected final String getScheme() {
    return this.scheme;
  }

  protected final boolean isAlias() {
    return this.alias;
  }

  /**
   * Searches for elements having names starting with specified prefix. The whole input is tried first. If it gives no
   * match, a shorter prefix (of the maximum depth given by the search parameters) is tried and made longer while it
   * matches too many elements. When the street has a parent, the input combined with the parent's name is also used to
   * rank the elements by name.
   *
   * @param input the input name to search
   * @param currentStreet the street containing the element we are searching
   * @param params the search parameters (max distances, similarities etc.)
   * @param foundItems the current list of found items to add matched items to
   * @throws RaveException on query execution failure or when the whole input matches too many elements
   */
  public void searchByPrefix(@NonNull final String input, @NonNull final StreetName currentStreet, @NonNull final SearchParams params, @NonNull final ArrayList<AddressItem> foundItems) throws RaveException {
    // Starts with the whole input as prefix; the first pass uses the full length, and a pass that
    // matches nothing switches to the shorter depth from params.
    boolean fullDepth = true;
    int maxDepth = input.length();
    int resultsFound = 0;
    // Statement 8 is used for the alias table and 1 for the main table; it is handed back to the
    // pool in the finally block on every exit path.
    final PreparedStatement statement = this.database.prepareCachedStatement(this.alias ? 8 : 1, this.tableName, this.scheme, null);
    try {
      String parentName = null;
      // The combined name is only built for word-based search when the street has a parent;
      // otherwise streetPrefix stays null and only the plain input is scored.
      if (params.wordBased && currentStreet.parent != null) {
        parentName = input + " " + currentStreet.parent.name;
      }
      final String streetPrefix = parentName;
      // Loops until something matches. After the first pass it continues only while the prefix is
      // shorter than the input, so a depth grown to the input length ends the search.
      while (resultsFound == 0 && (fullDepth || maxDepth < input.length())) {
        // Prefix pattern: for input "Mainstreet" at depth 4 this binds "Main%".
        statement.setString(1, input.substring(0, maxDepth) + "%");
        boolean tooManyMatches = false;
        try (final ResultSet set = statement.executeQuery()) {
          ++queryCount;
          int matchCount = 0;
          while (set.next()) {
            ++matchCount;
            // Only the first 999 rows are scored; reaching the 1000th row means the prefix is too
            // broad.
            if (matchCount < 1000) {
              final String name = set.getString(1);
              float sim = RankCalculator.computeSimilarity(input, name, params);

              // Also compare against the input combined with the parent's name
              if (streetPrefix != null) {
                final float wordBasedSim = RankCalculator.computeSimilarity(streetPrefix, name, params);
                sim = Math.max(sim, wordBasedSim);
              }
              if (sim > params.getPartialWeight()) {
                final int itemId = set.getInt(2);
                final int typeCode = set.getInt(3);
                final short confidence = set.getShort(6);
                AddressItem item = new AddressItem(itemId, name, currentStreet, typeCode, sim, confidence);
                if (alias) {
                  item.flags = (short) 512;
                  item.aliasId = set.getInt(4);
                }
                foundItems.add(item);
                ++resultsFound;
              }
            } else if (fullDepth) {
              // On the full-input pass there is no longer prefix to fall back to, so too many
              // matches is reported as an error.
              throw new GeocodeException(tableName);
            } else {
              // Too many matches: drop them and retry with a longer prefix
              while (resultsFound > 0) {
                // Only the items added in this pass are removed; items already in foundItems
                // before the call stay.
                foundItems.remove(foundItems.size() - 1);
                --resultsFound;
              }
              ++maxDepth;
              tooManyMatches = true;
              break;
            }
          }
        }
        // Nothing matched the whole input, so the next pass retries with the configured maximum
        // depth.
        if (resultsFound == 0 && fullDepth) {
          fullDepth = false;
          maxDepth = params.getMaxDepth();
        } else if (!tooManyMatches) {
          return;
        }
      }
    } catch (final SQLException ex) {
      throw new RaveException("Failed to execute query: MAIN_ELEMENTS_EXACT_QUERY (" + ex.getMessage() + ")");
    } finally {
      this.database.release(statement);
    }
  }

  /**
   * Fills the missing element information from the data base.
   */
  public final void fillElement(final AddressItem output, final SearchParams searchParams) throws RaveException {
    // An item with a type code has already been filled, so no query is needed.
    if (output.hasTypeCode()) {
      // Already read this one
      return;
    }
    // Query choice: 2 for main and 7 for alias, or 20 and 21 when extended rows are read.
    int queryType = this.alias ? 7 : 2;
    if (extended) {
      queryType = this.alias ? 21 : 20;
    }
    final PreparedStatement statement = this.database.prepareCachedStatement(queryType, this.tableName, this.scheme, null);
    try {
      // Alias tables are keyed by the alias id, not the main item id.
      final int elementId = this.alias ? output.aliasId : output.itemId;
      statement.setInt(1, elementId);
      try (final ResultSet set = statement.executeQuery()) {
        ++queryCount;
        if (set.next()) {
          output.name = set.getString(1);
          readElement(set, output, searchParams);
        } else {
          throw new RaveException("Element not found with id " + elementId);
        }
      }
    } catch (final SQLException ex) {
      throw new RaveException("Failed to execute query: MAIN_ELEMENTS_ID_QUERY (" + ex.getMessage() + ")");
    } finally {
      this.database.release(statement);
    }
  }

  /**
   * Finds the correct element with specified id from database. This method sets id and type codes, name etc.
   *
   * @param elementId a id to search for
   * @param searchParams search parameters used for distance calculator
   * @return an address item with name resolved from the data base
   * @throws RaveException on database access problem or if element with given id could not be found
   */
  @NonNull
  public final AddressItem findById(final int elementId, final SearchParams searchParams) throws RaveException {
    // Query ids 2 and 20 for the main table; an alias table takes 13 and 22, which also read its
    // column 9 and, as here, look the row up by its id.
    final PreparedStatement statement = this.database.prepareCachedStatement(this.extended ? (this.alias ? 22 : 20) : (this.alias ? 13 : 2), this.tableName, this.scheme, null);
    try {
      statement.setInt(1, elementId);
      try (final ResultSet set = statement.executeQuery()) {
        ++queryCount;
        if (set.next()) {
          final String name = set.getString(1);
          final int itemId = set.getInt(2);
          final int typeCode = set.getInt(3);
          final short confidence = set.getShort(6);
          // The street is null and the similarity is 0 because the item comes from an id lookup,
          // not a name search.
          final AddressItem output = new AddressItem(itemId, name, null, typeCode, 0, confidence);
          // Add dynamic values and optional extra values
          readElement(set, output, searchParams);

          return output;
        }
        throw new RaveException("Element not found with id " + elementId);
      }
    } catch (final SQLException ex) {
      throw new RaveException("Failed to execute query: MAIN_ELEMENTS_ID_QUERY (" + ex.getMessage() + ")");
    } finally {
      this.database.release(statement);
    }
  }

  /**
   * Reads the element from given result set.
   */
  private void readElement(final ResultSet set, @NonNull final AddressItem output, final SearchParams searchParams) throws SQLException {
    // This overwrites the type code from column 3 with column 4 and the confidence already passed
    // to the constructor. Columns 7 and 8 hold the x and y location.
    output.typeCode = set.getShort(4);
    output.flags = (short) set.getInt(5);
    output.confidence = set.getShort(6);
    final double x = set.getDouble(7);
    final double y = set.getDouble(8);
    output.setLocation(x, y, searchParams);
    if (this.alias) {
      // Column 9 exists only in alias result rows.
      output.aliasId = set.getInt(9);
    }
  }

  /**
   * Calls {@link #findById(int, SearchParams)} and returns the same result.
   */
  @NonNull
  public AddressItem getElement(final int itemId, final SearchParams searchParams) throws RaveException {
    return findById(itemId, searchParams);
  }

  /**
   * Searches for the best matching alias element of the given main element id.
   *
   * @param mainElement the main element id to find the match
   * @param searchFlags the flags the found element must have
   * @param filterCode an optional filter to the type code
   * @param searchParams to find the location for found element
   * @return the matching alias item or null if the element was not found
   * @throws RaveException on failure
   */
  @Nullable
  public final AddressItem findAliasElement(final int mainElement, final short searchFlags, final short filterCode, final SearchParams searchParams) throws RaveException {
    if (!this.alias) {
      throw new RaveException("Only allowed on alias tables!");
    }
    // Only reachable on alias tables because of the check above; uses query 22 when extended, else
    // 13.
    final PreparedStatement statement = this.database.prepareCachedStatement(this.extended ? 22 : 13, this.tableName, this.scheme, null);
    try {
      AddressItem result = null;
      statement.setInt(1, mainElement);
      try (final ResultSet set = statement.executeQuery()) {
        ++queryCount;
        int prevScore = -1;
        while (set.next()) {
          // Read the flags first
          final short flags = (short) set.getInt(5);
          // Direct matching
          if ((flags & searchFlags) != searchFlags) {
            continue;
          }

          // Elements with the 0x8000 flag score one extra point
          final boolean isAlias = (flags & 0x8000) != 0;
          int score = isAlias ? 1 : 0;

          // Check if the type code filter should be applied or not
          if (filterCode != 0) {
            // The low 9 bits of the flags hold the type code compared with the filter.
            final short typeCode = (short) (flags & 0x1FF);
            // A matching type code adds to the score
            score += typeCode == filterCode ? 2 : 0;
          } else {
            // Always add score if no filter is given
            score += 2;
          }

          // Check if the score is higher than previous found
          if (score <= prevScore) {
            // Ties keep the earlier row, so among equal scores the first row in result order wins.
            continue;
          }
          final String name = set.getString(1);
          final int itemId = set.getInt(2);
          final int typeCode = set.getInt(3);
          final short confidence = set.getShort(6);
          result = new AddressItem(itemId, name, null, typeCode, 0, confidence);
          // Add dynamic values and optional extra values
          readElement(set, result, searchParams);

          // Store the score for later use
          prevScore = score;

          // Stop here if we already have the max score achievable
          if (prevScore == 3) {
            // The highest possible score is 3: 1 for the 0x8000 flag plus 2 for the type match. No
            // later row can beat it.
            break;
          }
        }
      }
      return result;
    } catch (final SQLException ex) {
      throw new RaveException("Failed to execute query: ALIAS_ELEMENTS_ID_QUERY (" + ex.getMessage() + ")");
    } finally {
      this.database.release(statement);
    }
  }
}
