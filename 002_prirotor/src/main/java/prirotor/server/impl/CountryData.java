/*
 * Loads a semicolon-separated country table from the classpath once, when the class is first used,
 * and answers lookups from four static maps built from it. Each row is code;name;tags, where tags
 * is a |-separated list: most entries are language keys, while iso2 or iso3 mark the row as an
 * alternative name form. getCountryCode maps a name back to its code, translate picks a default or
 * language-specific name, and getCountryName returns the iso2-tagged name. Every lookup that
 * misses returns its input unchanged, so unknown values pass through.
 */
package prirotor.server.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CountryData {
    /**
     * Keyed by lower-cased name, so name matching ignores case; a later row with the same name
     * replaces the earlier code.
     */
    private static HashMap<String,String> nameToCode = new HashMap<>();
    private static HashMap<String,String> localizedNames = new HashMap<>();
    private static HashMap<String,String> namesByCode = new HashMap<>();
    private static HashMap<String,String> iso2Names = new HashMap<>();
    private final static Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.geocoding.CountryData");

    static {
        loadCountries();
    }

    public static String getCountryCode(String nameOrCode) {
        if (nameOrCode == null) return null;
        final String code = nameToCode.get(nameOrCode.toLowerCase(Locale.US));
        if (code == null) return nameOrCode;
        return code;
    }

    public static String translate(String code, String language) {
        if (code == null) return null;
        String name;
        // An empty or null language falls back to the default name, which rows tagged iso2 or iso3
        // never supply.
        if (language == null || language.length() == 0)
            name = namesByCode.get(code);
        else
            name = localizedNames.get(code + ':' + language.toLowerCase(Locale.US));
        if (name != null)
            return name;
        return code;
    }

    private static void loadCountries() {
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream countryStream = cl.getResourceAsStream("com/mivalor/geoanalytics/geocoding/countries.csv")) {
            // A missing resource is logged and leaves all maps empty, so every lookup returns its
            // input.
            if (countryStream == null) {
                logger.error("Failed to load country translations for geocoding.");
                return;
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(countryStream));
            String line;
            
            while ((line = bufferedReader.readLine()) != null) {
                String[] parts = line.split(";");
                if (parts.length < 2) {
                    logger.error("Invalid line in geocode translation: " + line);
                    continue;
                }
                String code = parts[0];
                String name = parts[1];
                String translations = parts.length < 3 ? "" : parts[2];
                
                nameToCode.put(name.toLowerCase(Locale.US), code);
                if (!"iso2".equals(translations) && !"iso3".equals(translations))
                    namesByCode.put(code, name);
                if ("iso2".equals(translations))
                    iso2Names.put(code, name);
                
                // For the row DE;Deutschland;de|at the keys DE:de and DE:at both map to
                // Deutschland; a row tagged iso2 also stores DE:iso2, so translate(code, "iso2")
                // finds that name too.
                for (String translation : translations.split("[|]")) {
                    if (translation.length() > 0)
                        localizedNames.put(code + ':' + translation.toLowerCase(Locale.US), name);
                }
            }
        } catch (IOException ex) {
            logger.error("Failed to load country translations for geocoding.");
        }
    }

    public static String getCountryName(String countryCode) {
        final String name = iso2Names.get(countryCode);
        if (name == null) return countryCode;
        return name;
    }
}
