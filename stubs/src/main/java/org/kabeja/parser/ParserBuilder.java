/*
 * Stand-in for Kabeja's org.kabeja.parser.ParserBuilder (Kabeja is served by no registry): hands
 * out the DXF parser.
 */
package org.kabeja.parser;

public final class ParserBuilder {

    private ParserBuilder() {
    }

    public static Parser createDefaultParser() {
        return new Parser();
    }
}
