/*
 * Sends one file from the "logs" folder under the server data directory as HTML, with each line
 * escaped and followed by a break tag. When no "file" parameter is given it sends "main.log".
 */
package prirotor.server.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

public final class LogFileServlet extends HttpServlet {
    private final PriroTorServer server;

    public LogFileServlet(PriroTorServer server) {
        this.server = server;
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request,response);
    }
    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String file = request.getParameter("file");
        if(file == null) {
            file = "main.log";
        }
        // Only plain file names inside the log directory are served
        File logFile = new File(new File(server.dataDir, "logs"), new File(file).getName());
        // FileInputStream opens before the content type is set. If the file is missing,
        // FileNotFoundException propagates out of doPost and nothing is written.
        try (BufferedReader reader = new BufferedReader(ServerUtils.utf8Reader(new FileInputStream(logFile))); ServletOutputStream out = response.getOutputStream()) {
            response.setContentType("text/html; charset=UTF-8");
            copyLines(reader, out);
        }
    }

    /**
     * readLine strips CR, LF or CRLF, so every line ends with exactly one break tag, whatever
     * endings the file uses. Output is written in UTF-8 one line at a time rather than buffered as
     * a whole.
     */
    private static void copyLines(BufferedReader reader, OutputStream out) throws IOException {
        String line;
        while((line = reader.readLine()) != null) {
            // Each line ends with "<br/>" so it shows as a line in HTML; the line text itself is
            // HTML-escaped.
            out.write(ServerUtils.toUtf8Bytes(StringEscapeUtils.escapeHtml4(line) + "<br/>"));
        }
    }
}
