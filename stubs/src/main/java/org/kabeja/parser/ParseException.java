/*
 * Stand-in for Kabeja's org.kabeja.parser.ParseException (Kabeja is served by no registry): a
 * DXF input that can not be read.
 */
package org.kabeja.parser;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
