package prirotor.webmap.internal;

import prirotor.RaveException;

/**
 * Configures how the applet should handle different kinds of exceptions.
 */

public final class ExceptionHandler
{
    
    /**
     * If true, RaveException instances will be printed to standard output.
     */
    public boolean logRaveExceptions;
    
    /**
     * If true, RaveException instances will be sent to the host web page's
     * console.
     */
    public boolean sendRaveExceptions;
    
    /**
     * If true, non-RaveException instances will be printed to standard output.
     */
    public boolean logOtherExceptions;
    
    /**
     * If true, non-RaveException instances will be sent to the host web page's
     * console.
     */
    public boolean sendOtherExceptions;
    
    /**
     * Which Web Console method to use.
     */
    public String consoleMethod;
    
    /** If true, stack traces will be printed. */
    public boolean stackTraceInLog;
    
    /**
     * If true, stack traces will be included in console (web console) output.
     * Otherwise, only the <i>toString</i> of each exception is printed. This
     * is disabled by default.
     */
    public boolean stackTraceInJs;
    
    /**
     * Indicates how to handle {@link RaveException} instances: 1 rethrows,
     * 2 throws in the page's JavaScript, anything else ignores.
     */
    public int raveAction;
    
    /**
     * Indicates how to handle exceptions that are not {@link RaveException}
     * instances: 1 rethrows, 2 throws in the page's JavaScript, anything else
     * ignores.
     */
    public int otherAction;
    
    /**
     * By default both kinds of exception are printed to standard output without a stack trace,
     * nothing is sent to the page, and both are rethrown.
     */
    public ExceptionHandler()
    {
        logRaveExceptions = true;
        sendRaveExceptions = false;
        logOtherExceptions = true;
        sendOtherExceptions = false;
        consoleMethod = "error";
        stackTraceInLog = false;
        stackTraceInJs = false;
        raveAction = 1;
        otherAction = 1;
    }
    
    /**
     * Logging and console output happen before the action, so they occur even when the exception
     * is rethrown. A null js skips console output and JavaScript throws, but action 1 still
     * rethrows.
     */
    public final void handle(Exception e, AppletScriptBridge js)
    {
        // print error to standard output
        
        boolean rethrow = false;
        
        String raw = "Uncaught Java Exception: " + e.toString();
        String stack = formatStackTrace(
                e,
                "    Stack trace = {\n        ",
                ",\n        ",
                "\n    }");
        String messageLog = stackTraceInLog ? stack : raw;
        String messageJs  = stackTraceInJs ? stack : raw;
        
        if (e instanceof RaveException)
        {
            if (logRaveExceptions)
            {
                printException(e, stackTraceInLog);
            }
            
            if (sendRaveExceptions && js != null)
            {
                js.logToConsole(messageLog, consoleMethod);
            }
            
            // then act on exception
            switch(raveAction)
            {
                case 1:
                    rethrow = true;
                    break;
                case 2:
                    if (js != null)
                    {
                        js.throwError(messageJs);
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            if (logOtherExceptions)
            {
                printException(e, stackTraceInLog);
            }
            
            if (sendOtherExceptions && js != null)
            {
                js.logToConsole(messageLog, consoleMethod);
            }
            
            // then act on exception
            switch(otherAction)
            {
                case 1:
                    rethrow = true;
                    break;
                case 2:
                    if (js != null)
                    {
                        js.throwError(messageJs);
                    }
                    break;
                default:
                    break;
            }
        }
        
        if (rethrow)
        {
            // Rethrows the original exception unchanged, even a checked one, without wrapping it.
            throw rethrow(e);
        }
    }
    
    /**
     * The result is toString, a newline, the header, the elements joined by the separator, then
     * the footer. An empty stack gives the header directly followed by the footer.
     */
    private static String formatStackTrace(
            Exception e,
            String traceHeader,
            String elementSeparator,
            String traceFooter)
    {
        StringBuffer b = new StringBuffer(e.toString());
        StackTraceElement[] stack = e.getStackTrace();
        if (stack != null)
        {
            b.append("\n");
            
            b.append(traceHeader);
            for (int i = 0; i < stack.length; i++)
            {
                if (i != 0)
                {
                    b.append(elementSeparator);
                }
                b.append(stack[i].toString());
            }
            b.append(traceFooter);
        }
        
        return b.toString();
    }
    
    
    private static void printException(Exception e, boolean printStack)
    {
        if (printStack)
        {
            e.printStackTrace();
        }
        else
        {
            System.out.println(e.toString());
        }
    }
    
    /**
     * The RuntimeException return type lets callers write "throw rethrow(e)" to satisfy flow
     * analysis. The method never actually returns.
     */
    private static RuntimeException rethrow(Throwable e)
    {
        ExceptionHandler.<RuntimeException>rethrow2(e);
        return null; // can't happen
    }
    
    /**
     * The cast to the erased E does nothing at runtime, so any throwable leaves without being
     * declared.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void rethrow2(Throwable e) throws E
    {
        throw (E)e;
    }
}
