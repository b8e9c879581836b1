/*
 * Derives an authority code from a WKT coordinate reference system string. It tokenizes the string
 * into a tree of named nodes, then looks for an ID or AUTHORITY node directly under the root.
 * Without one, it builds a WKT: code from the name of the root's first child. A parse failure and
 * a missing code raise the same DataSetException.
 */
package prirotor.server.impl;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Pattern;

public final class WktParser2 {
    /**
     * PROJCS["My Proj",GEOGCS[...],AUTHORITY["EPSG","3857"]] yields EPSG:3857. Only direct root
     * children are searched, and the first ID or AUTHORITY node ends the search even when it has
     * fewer than two values. A null string always throws.
     */
    public static String toAuthorityCode(String wkt) throws DataSetException {
        String result = null;
        if(wkt != null) {

            WktNode root = parseWkt(wkt);

            outer: for(WktNode node : root.children) {
                if(node.name.equalsIgnoreCase("ID") || node.name.equalsIgnoreCase("AUTHORITY")) {
                    if(node.children.size() >= 2) {
                        result = node.children.get(0).name + ":" + node.children.get(1).name;
                    }

                    break outer;
                }
            }


            if(result == null) {
                // Non-word characters become underscores and runs of them collapse to one, so "My
                // Proj" gives WKT:My_Proj and "A - B" gives WKT:A_B; a root without children
                // leaves result null and throws.
                result = root.children.size() > 0 ? "WKT:" + MULTI_UNDERSCORE_PATTERN.matcher(NON_WORD_PATTERN.matcher(root.children.get(0).name).replaceAll("_")).replaceAll("_") : null;

            }
        }
        if(result == null) {
            throw new DataSetException("Could not parse WKT CRS. Please set manually.");
        }
        else {
            return result;
        }
    }

    private static final Pattern MULTI_UNDERSCORE_PATTERN = Pattern.compile("_{2,}");

    private static final Pattern NON_WORD_PATTERN = Pattern.compile("\\W");

    private static WktNode parseWkt(String wkt) throws DataSetException {
        // Typographic double quotes are turned into straight ones so the tokenizer recognises them
        // as quote characters.
        String wktFix = wkt.replace('“', '\"').replace('”', '\"');
        Stack<WktNode> stack = new Stack();
        WktNode result = null;
        WktNode current = null;

        try(StringReader input = new StringReader(wktFix)) {
            StreamTokenizer tok = new StreamTokenizer(input);
            // After the reset, letters, digits, minus, plus, dot and the Latin-1 range 160 to 255
            // form words. Commas stay ordinary characters that the switch ignores.
            tok.resetSyntax();
            tok.wordChars(97, 122); // a-z
            tok.wordChars(65, 90); // A-Z
            tok.wordChars(160, 255);
            tok.wordChars(48, 57); // 0-9
            tok.wordChars(45, 45); // -
            tok.wordChars(43, 43); // +
            tok.wordChars(46, 46); // .
            tok.whitespaceChars(0, ' ');
            tok.commentChar('#');
            tok.eolIsSignificant(false);
            tok.quoteChar('"');

            while(tok.nextToken() != StreamTokenizer.TT_EOF) {
                switch(tok.ttype) {
                    case '"': {
                        // quoted values are leaves and never become the current parent
                        stack.peek().children.add(new WktNode(tok.sval));
                        break;
                    }
                    case '[': {
                        // Pushing the most recent word makes it the parent of the tokens up to the
                        // matching ']', which pops back to the enclosing parent.
                        stack.push(current);
                        break;
                    }
                    case ']': {
                        stack.pop();
                        break;
                    }
                    case StreamTokenizer.TT_WORD: {
                        String upCase = tok.sval.toUpperCase();
                        // Words are upper-cased, so authority becomes AUTHORITY. A word read while
                        // the stack is empty becomes the root, and a later top-level word replaces
                        // it.
                        current = new WktNode(upCase);
                        if(!stack.isEmpty()) {
                            stack.peek().children.add(current);
                        }
                        else {
                            result = current;
                        }

                        break;
                    }

                }
            }

        } catch(Exception e) {
            // Any exception, such as peek or pop on an empty stack when a quote or ']' appears
            // outside brackets, is reported with this one message.
            throw new DataSetException("Could not parse WKT CRS. Please set manually.");
        }

        // Input with no word token returns an EMPTY node without children, which toAuthorityCode
        // turns into its exception.
        return result != null ?  result : new WktNode("EMPTY");
    }

    static final class WktNode {
        final String name;
        final ArrayList<WktNode> children = new ArrayList<>();

        WktNode(String name) {
            this.name = name;
        }
    }
}
