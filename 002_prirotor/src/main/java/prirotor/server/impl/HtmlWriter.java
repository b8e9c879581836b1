package prirotor.server.impl;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Writes the plain HTML pages of the module admin servlets.
 */
public final class HtmlWriter {
    public final PrintWriter writer;

    public HtmlWriter(PrintWriter writer) {
        // This class writes and flushes but never closes the writer.
        this.writer = writer;
    }

    public final void beginPage() {
        writer.println("<!DOCTYPE html>");
        writer.println("<html>");
    }

    public final void writeHead(String title) {
        // The title and subtitle are HTML-escaped. writeLine's text is not.
        writer.println("<head><meta charset=\"UTF-8\"><title>" + StringEscapeUtils.escapeHtml4(title) + "</title></head>");
    }

    public final void beginBody() {
        writer.println("<body>");
    }

    public final void writeSubtitle(String subtitle) {
        writer.println("<h2>" + StringEscapeUtils.escapeHtml4(subtitle) + "</h2>");
    }

    /** Writes the line as it is (it may hold markup). */
    public final void writeLine(String line) {
        // The caller must escape any untrusted text in the line.
        writer.println(line);
    }

    public final void endBody() {
        writer.println("</body>");
    }

    public final void endPage() {
        writer.println("</html>");
        // Flushed only here, so output of a page that is never ended may stay buffered.
        writer.flush();
    }
}
