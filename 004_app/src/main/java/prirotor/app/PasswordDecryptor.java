package prirotor.app;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Gets a plain text version of an obfuscated password.
 */
public final class PasswordDecryptor {

    /**
     * Get a plain text version of a config password, decrypt if needed.
     *
     * @param text Password value, unencrypted or encrypted with a common xor method.
     * @param key Key used to perform the decryption.
     * @return Decrypted text.
     * @throws Exception On decrypt error.
     */
    public static @NonNull String decrypt(@NonNull final String text, @NonNull final String key) throws Exception {
        // Values without the ":enc:" prefix are returned unchanged as plain text.
        if (text.startsWith(":enc:")) {
            final String xored = xorHex(text.substring(5), key);
            // The decrypted text must end in "13"; a wrong key almost never gives that ending, so
            // it acts as a check and is stripped from the result.
            if (xored.endsWith("13")) {
                return xored.substring(0, xored.length() - 2);
            }
            throw new Exception("Could not decrypt key, was it encrypted on another machine?");
        }
        return text;
    }

    /**
     * Create a new text string xor'ed with a key from a hex string. <br>
     * Each pair of hex digits at position i is parsed into a number and <br>
     * xor'ed with the key char at i / 2 (wrapping around the key).
     * 
     * @param hexText Hex encoded text.
     * @param key Key to xor with.
     * @return The string built out of this process.
     */
    private static @NonNull String xorHex(@NonNull final String hexText, @NonNull final String key) {

        // decode two hex digits per char
        final StringBuilder sb = new StringBuilder();
        // An odd number of hex digits makes substring throw; digits that are not hex throw
        // NumberFormatException.
        for(int i = 0; i < hexText.length(); i += 2) {

            // get raw number
            final int n = Integer.parseInt(hexText.substring(i, i + 2), 16);

            // xor and add char
            sb.append((char)(n ^ key.charAt(i / 2 % key.length())));
        }

        return sb.toString();
    }
}
