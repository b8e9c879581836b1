/*
 * Builds a fixed-length byte payload with writeInt and writeString at caller-chosen offsets;
 * encrypt then turns it into text. A CRC32 of the data is prepended, and the result is AES/CBC
 * encrypted with the same fixed IV that HandleBuffer uses. The Base64 output has '+' and '/'
 * replaced by '-' and '_'. The length given at construction is fixed, so every write must fit
 * inside it.
 */
package prirotor.server.impl;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TokenBuffer {
    public final byte[] data;

    public TokenBuffer(int len) {
        this.data = new byte[len];
    }

    /**
     * Writes big-endian: 0x01020304 at pos 0 stores 01 02 03 04, matching HandleBuffer.readInt.
     */
    public final void writeInt(int pos, int intValue) {
        this.data[pos] = (byte) (intValue >>> 24);
        this.data[pos + 1] = (byte) (intValue >>> 16);
        this.data[pos + 2] = (byte) (intValue >>> 8);
        this.data[pos + 3] = (byte) (intValue);
    }

    public final void writeString(int pos, String str) {
        for (int i = 0; i < str.length(); i++) {
            // Keeps only the low 8 bits of each char.
            this.data[pos + i] = (byte) str.charAt(i);
        }
    }

    public final String encrypt(byte[] encryptionKey)
        throws Exception {
        byte[] plainText = this.data;

        byte[] ivBytes = {0x11, 0x42, 0x52, 0x01, 0x65, (byte) 0xAA, 0x45, 0x39, 0x77, 0x1A, 0x7C,
            (byte) 0xCE, (byte) 0xFE, 0x23, 0x5D, (byte) 0xDF};
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(encryptionKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

        byte[] checksum = HandleBuffer.computeChecksum(plainText);
        byte[] dataWithChecksum = new byte[plainText.length + 4];
        System.arraycopy(checksum, 0, dataWithChecksum, 0, 4);
        System.arraycopy(plainText, 0, dataWithChecksum, 4, plainText.length);

        byte[] cipherData = cipher.doFinal(dataWithChecksum);

        return Base64Codec.getInstance().encode(cipherData).replace('+', '-').replace('/', '_');
    }
}
