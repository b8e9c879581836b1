/*
 * Decides how an uncaught exception is reported. It may be printed to standard output, logged to
 * the browser console through a JavaScriptBridge, and then rethrown, turned into a JavaScript
 * error, or dropped. RaveException and all other exceptions are configured separately through the
 * public fields. The bridge may be null, and then only printing and rethrowing can happen.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class ExceptionReporter {
    public boolean logRaveExceptions = true;
    public boolean reportRaveExceptionsToJs = false;
    public boolean logOtherExceptions = true;
    public boolean reportOtherExceptionsToJs = false;
    public String jsErrorFunction = "error";
    public boolean stackTraceForRave = false;
    public boolean stackTraceForOther = false;
    /**
     * Action codes apply to both kinds of exception: 1 rethrows the exception from handle, 2
     * throws a JavaScript Error carrying the text in the page, and any other value swallows it.
     */
    public int raveExceptionAction = 1;
    public int otherExceptionAction = 1;

    /**
     * Printing and console logging run before the action, so a rethrown exception has already been
     * reported by the time it leaves.
     */
    public final void handle(Exception exception, JavaScriptBridge bridge) {
        boolean rethrow = false;
        String message = (new StringBuffer("Uncaught Java Exception: ")).append(exception.toString()).toString();
        // The trace text starts with the exception's toString and then lists each frame on its own
        // indented line inside braces.
        String trace = formatStackTrace(exception, "    Stack trace = {\n        ", ",\n        ", "\n    }");
        String consoleText = this.stackTraceForRave ? trace : message;
        String errorText = this.stackTraceForOther ? trace : message;
        if (exception instanceof RaveException) {
            if (this.logRaveExceptions) {
                printException(exception, this.stackTraceForRave);
            }

            if (this.reportRaveExceptionsToJs && bridge != null) {
                bridge.logToConsole(consoleText, this.jsErrorFunction);
            }

            switch (this.raveExceptionAction) {
                case 1:
                    rethrow = true;
                    break;
                case 2:
                    if (bridge != null) {
                        bridge.throwJsError(errorText);
                    }
            }
        } else {
            if (this.logOtherExceptions) {
                printException(exception, this.stackTraceForRave);
            }

            if (this.reportOtherExceptionsToJs && bridge != null) {
                bridge.logToConsole(consoleText, this.jsErrorFunction);
            }

            switch (this.otherExceptionAction) {
                case 1:
                    rethrow = true;
                    break;
                case 2:
                    if (bridge != null) {
                        bridge.throwJsError(errorText);
                    }
            }
        }

        if (rethrow) {
            // sneakyThrow lets a checked exception leave a method that declares none, so callers
            // see the original exception type instead of a wrapper.
            throw sneakyThrow(exception);
        }
    }

    private static String formatStackTrace(Exception exception, String prefix, String separator, String suffix) {
        StringBuffer buffer = new StringBuffer(exception.toString());
        StackTraceElement[] stackTrace;
        if ((stackTrace = exception.getStackTrace()) != null) {
            buffer.append("\n");
            buffer.append(prefix);

            for (int index = 0; index < stackTrace.length; ++index) {
                if (index != 0) {
                    buffer.append(separator);
                }

                buffer.append(stackTrace[index].toString());
            }

            buffer.append(suffix);
        }

        return buffer.toString();
    }

    private static void printException(Exception exception, boolean withStackTrace) {
        // With the flag set, the full trace goes to standard error through printStackTrace;
        // otherwise only toString goes to standard output.
        if (withStackTrace) {
            exception.printStackTrace();
        } else {
            System.out.println(exception.toString());
        }

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
