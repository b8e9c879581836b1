/*
 * Stand-in for Kabeja's org.kabeja.parser.Parser (Kabeja is served by no registry): reads an ASCII
 * DXF stream into a DXFDocument. Without an encoding given, the text is read as UTF-8 for DXF 2007
 * and later ($ACADVER AC1021 on), else in the code page of $DWGCODEPAGE, else as UTF-8 where it is
 * valid UTF-8 and as windows-1252 where not. Binary DXF is refused.
 */
package org.kabeja.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kabeja.dxf.DXFDocument;

/**
 * A class here, made through ParserBuilder; Kabeja's Parser is an interface.
 */
public class Parser {

    private static final Pattern ACADVER = Pattern.compile("\\$ACADVER\\s*\\r?\\n\\s*1\\s*\\r?\\n\\s*AC(\\d+)");
    private static final Pattern CODEPAGE = Pattern.compile("\\$DWGCODEPAGE\\s*\\r?\\n\\s*3\\s*\\r?\\n\\s*ANSI_(\\d+)");

    private DXFDocument document;

    Parser() {
    }

    /**
     * Reads the stream to its end.
     *
     * @param encoding the text's charset, or null or "" to find it from the DXF header
     * @throws ParseException where the stream is no ASCII DXF or the encoding unknown
     * @throws NumberFormatException where a group code or a number is not one
     */
    public void parse(InputStream in, String encoding) throws ParseException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        byte[] data = bytes.toByteArray();
        String latin1 = new String(data, StandardCharsets.ISO_8859_1);
        if (latin1.startsWith("AutoCAD Binary DXF")) {
            throw new ParseException("Binary DXF is not supported");
        }
        String text;
        if (encoding != null && !encoding.isEmpty()) {
            try {
                text = new String(data, encoding);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new ParseException("Unknown encoding " + encoding);
            }
        } else {
            text = decode(data, latin1);
        }
        document = DXFDocument.read(text);
    }

    private static String decode(byte[] data, String latin1) {
        Matcher version = ACADVER.matcher(latin1);
        if (version.find() && Integer.parseInt(version.group(1)) >= 1021) {
            return new String(data, StandardCharsets.UTF_8);
        }
        Matcher codepage = CODEPAGE.matcher(latin1);
        if (codepage.find() && Charset.isSupported("windows-" + codepage.group(1))) {
            return new String(data, Charset.forName("windows-" + codepage.group(1)));
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, Charset.forName("windows-1252"));
        }
    }

    /** The document of the last parse, or null before one. */
    public DXFDocument getDocument() {
        return document;
    }
}
