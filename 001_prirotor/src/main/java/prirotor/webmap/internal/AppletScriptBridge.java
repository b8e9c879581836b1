/*
 * Sends JavaScript to the applet's host page. Each public method builds a script string, wraps it
 * in a ScriptTask and hands it to the evaluator, whose task calls eval on the page window. Map
 * calls go to the page-side object stored under the applet id in prirotor.AppletMap.appletMaps.
 * Errors and console messages pass their text as the argument of a self-invoking function.
 */
package prirotor.webmap.internal;

import java.applet.Applet;

import netscape.javascript.JSObject;

public final class AppletScriptBridge
{
    private final Applet applet;
    private final String appletId;
    public final ThreadPool evaluator;
    /**
     * Looked up by getWindow on first use and kept for all later scripts.
     */
    private JSObject window;
    
    public AppletScriptBridge(Applet owner, String id)
    {
        evaluator = new ThreadPool(1, "JavaScriptEvaluator");
        applet = owner;
        appletId = id;
    }
    
    /**
     * The inner call sits inside a string literal given to setTimeout, so id and method are quoted
     * once and then escaped again; for example id m1 becomes "m1" and then \"m1\". arg is raw
     * expression text and is escaped only for the outer literal.
     */
    public final void callMapMethod(String method, String arg)
    {
        // the call is wrapped in setTimeout so the page runs it later
        final String js =
                "setTimeout(\"prirotor.AppletMap.appletMaps["
                + escapeJs(quoteJs(appletId))
                + "][" + escapeJs(quoteJs(method)) + "](" + escapeJs(arg) + ");\",0);";
        Runnable run = new ScriptTask(js);
        evaluator.execute(run);
    }
    
    /**
     * Escapes backslash, double quote and the control characters \b, \f, \n, \r and \t; every
     * other character, single quotes included, is copied unchanged.
     */
    private static String escapeJs(String s)
    {
        StringBuffer o = new StringBuffer("");
        
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\b':
                    o.append("\\b");
                    break;
                case '\f':
                    o.append("\\f");
                    break;
                case '\n':
                    o.append("\\n");
                    break;
                case '\r':
                    o.append("\\r");
                    break;
                case '\t':
                    o.append("\\t");
                    break;
                default:
                    if (c == '\\' || c == '"' || c == '\"')
                    {
                        o.append("\\");
                    }
                    o.append(c);
                    break;
            }
        }
        
        return o.toString();
    }
    
    private static String quoteJs(String s)
    {
        return "\"" + escapeJs(s) + "\"";
    }
    
    /**
     * arg is spliced in as JavaScript source, so callers pass an expression such as a quoteJs
     * result. runCode is deferred with setTimeout, so a throw happens in a later timer callback
     * rather than inside the eval called from Java.
     */
    private void evalWithArg(String code, String arg)
    {
        StringBuffer b = new StringBuffer("(function(arg) {");
        
        StringBuffer f = new StringBuffer("function runCode() {");
        f.append(code);
        f.append("};");
        
        b.append(f);
        b.append("setTimeout(runCode, 0);");
        
        b.append("})(");
        b.append(arg);
        b.append(")");
        
        Runnable task = new ScriptTask(b.toString());
        evaluator.execute(task);
    }
    
    public final void throwError(String message)
    {
        evalWithArg(
                "throw new Error(arg);",
                quoteJs(message));
    }
    
    /**
     * Checks that the console method exists before calling it, so an unknown name logs nothing and
     * raises no page error.
     */
    public final void logToConsole(String message, String method)
    {
        String func = "console[" + quoteJs(method) + "]";
        evalWithArg(
                "if (" + func + ")"
                + " {" + func + "(arg); }",
                quoteJs(message));
    }
    
    /**
     * Loops with Thread.yield until the plugin returns a window, then caches it; the lock keeps
     * two tasks from both doing the lookup.
     */
    synchronized JSObject getWindow()
    {
        if (window != null)
        {
            return window;
        }
        
        JSObject w;
        while ((w = JSObject.getWindow(applet)) == null)
        {
            Thread.yield();
        }
        window = w;
        return window;
    }
    
    
    final class ScriptTask
            implements Runnable
    {
        private final String script;
        
        private ScriptTask(String script)
        {
            this.script = script;
        }
        
        @Override
        public final void run()
        {
            getWindow().eval(script);
        }
    }
}
