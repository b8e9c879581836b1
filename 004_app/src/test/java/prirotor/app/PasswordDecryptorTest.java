package prirotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PasswordDecryptorTest {

    /** Encrypts the way the decryptor reverses it: text plus "13", xor'ed with the key, as hex. */
    private static String encrypt(final String text, final String key) {
        // The "13" goes on before the xor, so it is encrypted with the text and must come back out
        // with it.
        final String plain = text + "13";
        final StringBuilder sb = new StringBuilder(":enc:");
        for(int i = 0; i < plain.length(); i++) {
            // Key characters repeat by position modulo key length: with the 11-character key
            // below, the 12th character uses the 1st. A result above 255 would take more than two
            // hex digits.
            sb.append(String.format("%02x", plain.charAt(i) ^ key.charAt(i % key.length())));
        }
        return sb.toString();
    }

    @Test
    public void plainPasswordIsKeptAndForeignEncryptionRefused() throws Exception {
        assertEquals("secret", PasswordDecryptor.decrypt("secret", "ideHOSTAvio"));
        assertEquals("secret", PasswordDecryptor.decrypt(encrypt("secret", "ideHOSTAvio"), "ideHOSTAvio"));
        try {
            // The two keys differ in one character only, and that must be enough for the password
            // to be refused.
            PasswordDecryptor.decrypt(encrypt("secret", "ideHOSTBvio"), "ideHOSTAvio");
            fail("a password encrypted on another host was accepted");
        }
        catch(final Exception ex) {
            assertEquals("Could not decrypt key, was it encrypted on another machine?", ex.getMessage());
        }
    }
}
