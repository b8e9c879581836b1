package prirotor.server.impl;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import prirotor.misc.ConfigNode;

/**
 * Class writing the contents of a {@link ConfigNode} as xml to an output stream.
 *
 * It reads only the public structure of the node (names, values, contents and sub nodes).
 *
 */
public final class XmlConfigWriter {

    private final ConfigNode node;
    /**
     * Instantiate a new writer.
     * @param node The node to write. Must not be null.
     */
    public XmlConfigWriter(final ConfigNode node) {
        this.node = node;
    }

    /**
     * Writes the content of the config node as an xml document to the given stream.
     *
     * The stream is not closed.
     *
     * @param stream The destination stream.
     * @throws ConfigException2 If any required data could not be read from the config node.
     */
    public final void writeTo(final OutputStream stream) throws ConfigException2 {
        writeTo(stream, true);
    }

    /**
     * Writes the content of the config node as an xml fragment or document to the given stream.
     *
     * The stream is not closed.
     *
     * @param stream The destination stream.
     * @param includeHeader Whether to include the xml declaration for utf-8 encoding.
     * @throws ConfigException2 If any required data could not be read from the config node.
     */
    public final void writeTo(final OutputStream stream, final boolean includeHeader) throws ConfigException2 {
        // The output is UTF-8 to match the declared encoding. The stream is left open for the
        // caller.
        final PrintStream out = ServerUtils.utf8PrintStream(stream, false);
        if(includeHeader) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println();
        }
        writeNode(this.node, out, "");
    }

    /**
     * Writes a node to a print stream.
     * @param node The node to write.
     * @param out The stream.
     * @param indent A indentation string to prepend to each line.
     */
    private static void writeNode(final ConfigNode node, final PrintStream out, final String indent) throws ConfigException2 {
        out.print(indent);
        out.print('<');
        out.print(node.getName());

        for(final Enumeration<?> names = node.getNames(); names.hasMoreElements();) {
            final String n = (String) names.nextElement();
            out.print(' ');
            out.print(n);
            out.print("=\"");
            out.print(escapeXml(node.getValue(n)));
            out.print('"');
        }

        final String contents = node.getContents();
        final ConfigNode[] subNodes = node.getSubNodes();

        // A node with text content is written inline, and its sub nodes are then not written. Only
        // a node with no content writes its sub nodes. A node with neither becomes a self-closing
        // tag.
        if(contents != null && contents.length() > 0) {
            out.print('>');
            out.print(escapeXml(contents));
            writeClosingTag(node, out);
        }
        else if(subNodes.length > 0) {
            out.println('>');

            for(int i = 0; i < subNodes.length; i++) {
                // Each nesting level adds four spaces of indent.
                writeNode(subNodes[i], out, indent + "    ");
            }

            out.print(indent);
            writeClosingTag(node, out);
        }
        else {
            out.println(" />");
        }
    }

    /**
     * Escapes the xml characters &amp;, &lt;, &gt; and &quot; in the argument and returns the
     * resulting string.
     * @param text The string to escape.
     * @return The escaped string.
     */
    static String escapeXml(final String text) {
        // "&" is replaced first so the entities added afterwards are not escaped twice.
        // Apostrophes are not escaped; attributes use double quotes.
        return text
                .replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;");
    }

    private static void writeClosingTag(final ConfigNode node, final PrintStream out) {
        out.print("</");
        out.print(node.getName());
        out.println('>');
    }

}
