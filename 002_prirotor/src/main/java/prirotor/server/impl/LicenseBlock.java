package prirotor.server.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.jdt.annotation.NonNull;

public final class LicenseBlock {

    /**
     * Accepted letters for hashing algorithm (base 32 character set)
     */
    private static final char[] alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
            'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7', '8', '9' };

    public String header;

    public String expectedHash;

    public String normalizedText;

    public boolean verified = false;

    public final List<ConfigLine> lines = new ArrayList<>();

    /**
     * Verifies the license block
     * 
     * @return true if the expected hash matches the checksum computed from the
     *         header and the lines.
     */
    public final boolean verify() {
        StringBuilder value = new StringBuilder(header + "\r\n");
        for (ConfigLine line : lines) {
            value.append(line.name);
            value.append(";");
            value.append(line.type);
            value.append(";");
            value.append(line.owner);
            value.append(";");
            value.append(line.comment);
            value.append("\r\n");
        }
        final String string = value.toString();
        return expectedHash.equalsIgnoreCase(computeChecksum(string));
    }

    /**
     * Method implementing the licensing hashing algorithm.
     * 
     * @param s
     *            The string for which the hashing should be performed
     * @return Groups of four characters from the base 32 alphabet (uppercase
     *         letters without I and O, digits 2 to 9), separated by '-'; empty
     *         if the trimmed string is longer than 8000 characters.
     */
    @NonNull
    private String computeChecksum(@NonNull String s) {
        s = s.trim();
        // We limit the character length of the blocks to 8000
        if (s.length() > 8000) {
            return "";
        }
        normalizedText = s;
        byte[] rawBytes = s.getBytes(StandardCharsets.US_ASCII);
        byte[] withoutDelims = new byte[rawBytes.length];
        int t = 0;
        for (byte c : rawBytes) {
            if (c != 0x0A && c != 0x0D && c != 0x20 && c != 0x09) {
                if (c >= 0x61 && c <= 0x7A) {
                    withoutDelims[t++] = (byte) (c - 0x20);
                } else {
                    withoutDelims[t++] = c;
                }
            }
        }
        byte[] raw = java.util.Arrays.copyOf(withoutDelims, t);
        final List<Long> state = Arrays.asList(0x67452301L, 0xEFCDAB89L,
                0x98BADCFEL, 0x10325476L, 0xC3D2E1F0L);
        final MutableLong[] M = { new MutableLong(0), new MutableLong(0),
                new MutableLong(0), new MutableLong(0), new MutableLong(0),
                new MutableLong(0), new MutableLong(0), new MutableLong(0),
                new MutableLong(0), new MutableLong(0), new MutableLong(0),
                new MutableLong(0), new MutableLong(0), new MutableLong(0),
                new MutableLong(0), new MutableLong(0) };

        int offset = 0;
        for (int n = raw.length; n > 63; n -= 64) {
            for (int j = 0; j < 16; j++) {
                M[j].setValue(raw[offset + 3]);
                M[j].setValue(M[j].longValue() << 24);
                M[j].setValue(M[j].longValue() | raw[offset + 2] << 16);
                M[j].setValue(M[j].longValue() | raw[offset + 1] << 8);
                M[j].setValue(M[j].longValue() | raw[offset]);
                offset += 4;
            }
            GeoUtils.compressBlock(state, M);
        }
        GeoUtils.processBlock(state,
                Arrays.copyOfRange(raw, offset,
                        offset + new byte[raw.length % 64].length),
                raw.length, 0L);
        byte[] digest = new byte[20];

        for (int index = 0; index < 20; index += 4) {
            digest[index] = (byte) (state.get(index >> 2).longValue());
            digest[index + 1] = (byte) (state.get(index >> 2) >> 8);
            digest[index + 2] = (byte) (state.get(index >> 2) >> 16);
            digest[index + 3] = (byte) (state.get(index >> 2) >> 24);

        }

        // emit base32 rep
        byte[] encoding = new byte[100];
        int patch = 0;
        for (int i = 0; i < 20; ++i) {
            if (i > 0 && (i % 4) == 0) {
                encoding[i + patch] = '-';
                patch++;
            }
            encoding[i + patch] = (byte) alphabet[digest[i] & 0x1f];
        }

        String result = new String(encoding, StandardCharsets.US_ASCII);
        // Strip the unused zero bytes at the end
        return result.substring(0, result.indexOf('\u0000'));
    }

}
