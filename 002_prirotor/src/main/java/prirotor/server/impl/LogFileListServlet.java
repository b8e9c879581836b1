package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the log directory as JSON; entries are file names only.
 */
public final class LogFileListServlet extends HttpServlet {
    private final PriroTorServer server;

    public LogFileListServlet(PriroTorServer server) {
        this.server = server;
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request,response);
    }
    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ServerUtils.setNoCacheHeaders(response);
        File logDir = new File(server.dataDir, "logs");
        String charset = "UTF-8";

        StructuredWriter w = ServerUtils.createResponse(request, response, "json", charset, true);
        writeLogFiles(listLogFiles(logDir), w);
    }

    /**
     * Writes a collection of log file names into a structured writer.
     * @param files The log file names
     * @param w The writer
     * @throws IOException On I/O failure
     */
    private static void writeLogFiles(
            List<String> files,
            StructuredWriter w) throws IOException {
        w.beginObject("logFilesInfo");
        // Sent even when no main.log exists, so the client has to cope with a missing default.
        String defaultLogFile = "main.log";

        w.writeString("defaultLogFile", defaultLogFile);
        w.beginArray("logFiles");
        for(String file : files) {
            w.writeString("logFile", file);
        }
        w.endArray();
        w.endObject();

        w.finish();
    }

    /**
     * Lists the log files in a log directory.
     * @param dir The directory
     * @return The log file names as a list
     */
    static List<String> listLogFiles(File dir) {
        File[] listedFiles = dir.listFiles();
        List<String> files = new ArrayList<>();
        // listFiles returns null for a missing or unreadable directory, and that gives an empty
        // list instead of an exception.
        if(listedFiles != null) {
            for(File file : listedFiles) {
                files.add(file.getName());
            }
        }
        files.sort(new LogFileComparator());
        return files;
    }
}
