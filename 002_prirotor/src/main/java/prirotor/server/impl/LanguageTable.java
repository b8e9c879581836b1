/*
 * Loads the language table from the database into a two-way mapping between upper-case language
 * codes and short ids. The constructor runs cached statement 15 against "lang", fills languageIds
 * from each row, then rebuilds languageCodes as the reverse array indexed by id, replacing the
 * built-in list.
 */
package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

/**
 * Translates strings into short integers using a hash table.
 */
public final class LanguageTable {

    String[] languageCodes = new String[]{ "UND", "AAR", "ABK", "AVE", "AFR", "AKA", "AMH", "ARG", "ARA",
        "ASM", "AVA", "AYM", "AZE", "BAK", "BEL", "BUL", "BIH", "BIS", "BAM", "BEN", "BOD", "BRE",
        "BOS", "CAT", "CHE", "CHA", "COS", "CRE", "CES", "CHU", "CHV", "CYM", "DAN", "DEU", "DIV",
        "DZO", "EWE", "ELL", "ENG", "EPO", "SPA", "EST", "EUS", "FAS", "FUL", "FIN", "FIJ", "FAO",
        "FRA", "FRY", "GLE", "GLA", "GLG", "GRN", "GUJ", "GLV", "HAU", "HEB", "HIN", "HMO", "HRV",
        "HAT", "HUN", "HYE", "HER", "INA", "IND", "ILE", "IBO", "III", "IPK", "IDO", "ISL", "ITA",
        "IKU", "JPN", "JAV", "KAT", "KON", "KIK", "KUA", "KAZ", "KAL", "KHM", "KAN", "KOR", "KAU",
        "KAS", "KUR", "KOM", "COR", "KIR", "LAT", "LTZ", "LUG", "LIM", "LIN", "LAO", "LIT", "LUB",
        "LAV", "MLG", "MAH", "MRI", "MKD", "MAL", "MON", "MOL", "MAR", "MSA", "MLT", "MYA", "NAU",
        "NOB", "NDE", "NEP", "NDO", "NLD", "NNO", "NOR", "NBL", "NAV", "NYA", "OCI", "OJI", "ORM",
        "ORI", "OSS", "PAN", "PLI", "POL", "PUS", "POR", "QUE", "ROH", "RUN", "RON", "RUS", "KIN",
        "SAN", "SRD", "SND", "SME", "SAG", "HBS", "SIN", "SLK", "SLV", "SMO", "SNA", "SOM", "SQI",
        "SRP", "SSW", "SOT", "SUN", "SWE", "SWA", "TAM", "TEL", "TGK", "THA", "TIR", "TUK", "TGL",
        "TSN", "TON", "TUR", "TSO", "TAT", "TWI", "TAH", "UIG", "UKR", "URD", "UZB", "VEN", "VIE",
        "VOL", "WLN", "WOL", "XHO", "YID", "YOR", "ZHA", "ZHO" };

    final HashMap<String, Short> languageIds = new HashMap<String, Short>();

    /**
     * Initializes the translation table based on the database contents.
     * @param database A reference to the configured ConnectionPool.
     * @throws RaveException
     * @throws SQLException
     */
    public LanguageTable(@NonNull ConnectionPool database) throws RaveException, SQLException {
        PreparedStatement stmt = database.prepareCachedStatement(15, "lang", null, null);
        int maxId = 0;
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                // Column 1 of each row is the numeric id and column 2 the code; a code that
                // appears twice keeps the id of its last row, since put overwrites.
                while (rs.next()) {
                    int nId = rs.getInt(1);
                    String key = rs.getString(2).toUpperCase();
                    // The id is narrowed to short here, so an id outside the short range does not
                    // keep its value.
                    languageIds.put(key, (short)nId);
                    maxId = Math.max(maxId, nId);
                }
            } finally {
                // The result set is closed before the statement goes back to the pool, and both
                // happen even when reading a row throws.
                rs.close();
            }
        } finally {
            database.release(stmt);
        }

        // Sized by the largest id seen: rows (1, "eng") and (38, "deu") give 39 slots, with ENG at
        // 1, DEU at 38 and null everywhere else; an empty result leaves a single null slot.
        languageCodes = new String[maxId + 1];
        for (String key : languageIds.keySet()) {
            languageCodes[languageIds.get(key)] = key;
        }
    }

}
