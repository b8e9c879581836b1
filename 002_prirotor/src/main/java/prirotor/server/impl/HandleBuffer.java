/*
 * Reverses the layout that TokenBuffer.encrypt builds. Text is Base64-decoded, AES/CBC decrypted
 * with the caller's key and the same fixed IV, and its leading 4-byte CRC32 is checked against the
 * bytes that follow. The checked bytes become the public data array, which readInt reads
 * big-endian. The byte[] constructor skips decryption and keeps a copy instead. computeChecksum is
 * shared with TokenBuffer, so both sides lay out the checksum the same way.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HandleBuffer {
    public final byte[] data;

    private int position = 0;

    public HandleBuffer(String encoded, byte[] decryptionKey)
            throws Exception {
        // Throws if decryption or the checksum check fails, so a buffer built this way only ever
        // holds bytes whose checksum matched.
        this.data = decrypt(encoded, decryptionKey);
    }

    public HandleBuffer(byte[] data) {
        // Copied so that later changes to the caller's array do not reach this buffer.
        this.data = data.clone();
    }

    public final int readInt(int pos) {
        // Reads four bytes at pos big-endian, mirroring TokenBuffer.writeInt. Each byte is masked
        // because Java bytes are signed and would otherwise sign-extend into the high bits.
        // Example: bytes FF 00 00 01 give 0xFF000001, which is -16777215. Requires pos + 3 <
        // data.length.
        return (data[pos] << 24) & 0xFF000000 |
                (data[pos + 1] << 16) & 0xFF0000 |
                (data[pos + 2] << 8) & 0xFF00 |
                (data[pos + 3]) & 0xFF;
    }

    public final String readString(int pos, int len) {
        int arraySize = this.data.length - 12;
        char[] cStr = new char[arraySize];
        for (int i = 0; i < arraySize; i++) {
            cStr[i] = (char) this.data[12 + i];
            cStr[i] &= 0xff;
        }
        return new String(cStr);
    }

    /**
     * Any failure, including a checksum mismatch, is rethrown as a plain Exception. Its message is
     * "Error while decrypting message. " followed by the original message.
     */
    private static byte[] decrypt(String encodedEncryptedText, byte[] decryptionKey)
            throws Exception
    {
        try {
            final byte[] encryptedText = Base64Codec.getInstance().decode(encodedEncryptedText);

            byte[] ivBytes = {0x11, 0x42, 0x52, 0x01, 0x65, (byte) 0xAA, 0x45, 0x39, 0x77, 0x1A, 0x7C,
                    (byte) 0xCE, (byte) 0xFE, 0x23, 0x5D, (byte) 0xDF};
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // The key must be a valid AES length (16, 24 or 32 bytes), or cipher.init throws.
            SecretKeySpec newKey = new SecretKeySpec(decryptionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
            byte[] decryptedText = cipher.doFinal(encryptedText);

            byte[] test = computeChecksum(new byte[]{1, 2});
            byte[] checksum = new byte[4];
            // The decrypted layout is [4-byte CRC32][payload]. Fewer than 4 decrypted bytes make
            // this array size negative, and the resulting exception is rewrapped by the catch
            // below.
            byte[] decryptedData = new byte[decryptedText.length - 4];
            System.arraycopy(decryptedText, 0, checksum, 0, 4);
            System.arraycopy(decryptedText, 4, decryptedData, 0, decryptedText.length - 4);
            byte[] checksumTest = computeChecksum(decryptedData);
            if (Arrays.equals(checksumTest, checksum)) {
                return decryptedData;
            }

            throw new Exception("Checksum error while decrypting message.");
        } catch (Exception e) {
            throw new Exception("Error while decrypting message. " + e.getMessage());
        }
    }

    /**
     * Returns the CRC32 of data as 4 big-endian bytes. The CRC value fits in 32 bits, so intValue
     * keeps every bit. Example: a CRC of 0xCBF43926 gives CB F4 39 26.
     */
    static byte[] computeChecksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        long crcval = crc.getValue();
        Integer ii = Long.valueOf(crcval).intValue();
        byte[] checksum = new byte[4];
        checksum[0] = (byte) (ii >> 24);
        checksum[1] = (byte) ((ii >> 16) & 0xFF);
        checksum[2] = (byte) (((int) ii >> 8) & 0xFF);
        checksum[3] = (byte) (ii & 0xFF);
        return checksum;
    }

}
