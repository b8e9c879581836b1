package com.mivalor.debug;

import java.io.PrintStream;

/**
 * Writes log messages to print streams.
 */
public class StreamLogHandler implements LogHandler {

    /**
     * There are four fields but only two streams: the constructor points info at the debug stream
     * and errors at the warning stream.
     */
    final PrintStream debugOut, errorOut, warningOut, infoOut;

    public void debug(String prefix, String message) {
        debugOut.println(prefix + " [DEBUG]: " + message);
    }

    public void info(String prefix, String message) {
        infoOut.println(prefix + " [INFO]: " + message);
    }

    public void warning(String prefix, String message) {
        warningOut.println(prefix + " [WARNING]: " + message);
    }

    public void error(String prefix, String message, Throwable error) {
        // A null throwable adds nothing. A throwable without a message still appends ", null",
        // because string concatenation prints null that way.
        String text = message + (error != null ? ", " + error.getMessage() : "");
        errorOut.println(prefix + " [ERROR]: " + text);
        // printStackTrace writes to System.err, not to errorOut.
        if (error != null) error.printStackTrace();
    }


    /**
     * Info output shares the debug stream, and errors share the warning stream.
     */
    public StreamLogHandler(PrintStream debugStream, PrintStream warningStream) {
        this.debugOut = debugStream;
        this.infoOut = debugStream;
        this.warningOut = warningStream;
        this.errorOut = warningStream;
    }       
}
