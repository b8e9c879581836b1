/*
 * Obtains and caches OAuth client-credentials access tokens from the ArcGIS token service.
 * getToken looks up a cached token by client id and secret, and calls requestToken only when none
 * is cached or the cached one has passed its expiry. requestToken sends the credentials as query
 * parameters and parses the JSON reply. It logs network failures, parse failures and replies with
 * no expiry, and turns each into an OperationException.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class EsriTokenService {

    /**
     * One cached token: the access string and the wall-clock time in epoch milliseconds after
     * which getToken requests a new one.
     */
    final private static class Token {
        String accessToken;
        long expiresAt;
    }

    /**
     * Shared by all callers and touched only inside the synchronized getToken, so concurrent
     * requests for the same credentials wait for one fetch instead of each calling the service.
     */
    private static HashMap<String, Token> tokenCache = new HashMap<>();
    private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.geocoding.EsriTokenService");
    /** The token service's address; the system property prirotor.esriTokenService replaces it. */
    private static final String tokenUrl = System.getProperty("prirotor.esriTokenService",
            "https://www.arcgis.com/sharing/oauth2/token");

    public synchronized static String getToken(String clientId, String clientSecret) throws OperationException {
        // The secret is part of the key, so a changed secret for the same client id gets its own
        // token.
        final String key = clientId + ':' + clientSecret;
        Token token = tokenCache.get(key);
        // If requestToken throws, the put is skipped and any expired entry stays, so the next call
        // tries again.
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            token = requestToken(clientId, clientSecret);
            tokenCache.put(key, token);
        }
        return token.accessToken;
    }

    private static Token requestToken(String clientId, String clientSecret) throws OperationException {
        final URL obj;
        try {
            obj = new URL(tokenUrl + "?"
                    + "grant_type=client_credentials&f=json&"
                    + "client_id=" + clientId + "&"
                    + "client_secret=" + clientSecret);
            try (InputStream inputStream = obj.openStream()) {
                JSONParser parser = new JSONParser();
                final JSONObject responseObj = (JSONObject) parser.parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                Token token = new Token();
                token.accessToken = (String) responseObj.get("access_token");
                // The token expires 10 seconds early, so one used near its end is still valid on
                // arrival. For example, expires_in 7200 gives now + 7,190,000 ms. A reply without
                // expires_in, such as an error reply, is logged and reported as an OperationException.
                final Number expiresIn = (Number) responseObj.get("expires_in");
                if (expiresIn == null) {
                    final String message = "ESRI token service returned no token: " + responseObj.toJSONString();
                    logger.error(message);
                    throw new OperationException(message, new IllegalStateException(message));
                }
                token.expiresAt = System.currentTimeMillis() + (expiresIn.intValue() - 10) * 1000;
                return token;
            }
        } catch (IOException ex) {
            // The logged and reported address stops before client_id, so the credentials do not
            // appear in the message.
            logger.error("Could not contact ESRI token service at " + tokenUrl + "?grant_type=client_credentials&f=json&", ex);
            throw new OperationException("Could not contact ESRI token service at " + tokenUrl + "?grant_type=client_credentials&f=json&", ex);
        } catch (ParseException ex) {
            logger.error("Could not parse value from ESRI token service.", ex);
            throw new OperationException("Could not parse value from ESRI token service.", ex);
        }
    }
}
