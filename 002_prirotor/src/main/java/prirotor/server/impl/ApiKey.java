package prirotor.server.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.spec.SecretKeySpec;

import prirotor.misc.ConfigNode;

/**
 * Class describing a single key.
 *
 */
public final class ApiKey {
    /**
     * SimpleDateFormat is not thread-safe, and this one is static and shared by all keys.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private final SecretKeySpec signingKey;

    /**
     * The key itself.
     */
    public final String key;
    /** The string identifying the key owner */
    final String user;
    /** Resources this key is allowed to access */
    final ArrayList<String> resources;
    /** The expiration date of the key. */
    final Date expiration;
    /** A description of the key */
    private final String description;
    /**
     * Pattern for the referrers allowed to use the key, or null if any referrer is allowed. */
    final Pattern referrerPattern;

    public ApiKey(final ConfigNode node, final SecretKeySpec signingKey) throws ConfigException2, ParseException {
        this(signingKey,
                node.getValue("user"),
                node.getValue("key"),
                node.getValue("expiration"),
                node.getValue("resources"),
                node.getValue("description", ""),
                node.getValue("allowedReferrer", (String)null));
    }

    private ApiKey(final SecretKeySpec signingKey, final String user, final String key,
            final String expirationDate, final String resources,
            final String description, final String allowedReferrer)
                    throws ParseException, PatternSyntaxException {

        this.signingKey = signingKey;
        this.key = key;
        this.user = user;
        // The expiration must be given as yyyyMMdd. A string that cannot be parsed throws, so the
        // key fails to load.
        this.expiration = dateFormat.parse(expirationDate);
        this.description = description == null ? "" : description;
        // Resources are split on commas without trimming, so "a, b" yields " b".
        this.resources = new ArrayList<>(Arrays.asList(resources.split(",")));

        if(allowedReferrer == null) {
            this.referrerPattern = null;
        }
        else {
            // The referrer pattern must match the whole referer, because the servlet uses
            // matches().
            this.referrerPattern = Pattern.compile(allowedReferrer);
        }
    }
}
