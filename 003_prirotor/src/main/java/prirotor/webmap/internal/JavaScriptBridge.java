/*
 * Sends JavaScript to the page that hosts an applet. Each script is wrapped in a setTimeout call
 * and queued on a pool of size 1 as an EvalTask, which evaluates it in the window object that
 * getWindow fetches lazily. Map methods are called on the page's registry entry for this applet's
 * id. Error and console texts are passed as quoted JavaScript strings.
 */
package prirotor.webmap.internal;

import java.applet.Applet;

import netscape.javascript.JSObject;

public final class JavaScriptBridge {
    private final Applet applet;
    private final String appletId;
    public final ThreadPool evaluator = new ThreadPool(1, "JavaScriptEvaluator");
    private JSObject window;

    public JavaScriptBridge(Applet applet, String appletId) {
        this.applet = applet;
        this.appletId = appletId;
    }

    /**
     * The args text is inserted raw inside a double-quoted script string, so it must already be
     * valid JavaScript and must not contain unescaped double quotes.
     */
    public final void invokeMapMethod(String method, String args) {
        StringBuffer buffer;
        (buffer = new StringBuffer("setTimeout(\"")).append("prirotor.AppletMap.appletMaps['");
        buffer.append(this.appletId);
        buffer.append("'].");
        buffer.append(method);
        buffer.append('(');
        buffer.append(args);
        buffer.append(");\",0);");
        String script = buffer.toString();
        this.evaluator.execute(new EvalTask(this, script));
    }

    private static String escapeJs(String text) {
        StringBuffer buffer = new StringBuffer("");

        // Escapes control characters, backslashes and double quotes so that the text can sit
        // inside a double-quoted JavaScript literal; a line break becomes a backslash followed by
        // n.
        for (int index = 0; index < text.length(); ++index) {
            char ch;
            switch (ch = text.charAt(index)) {
                case '\b':
                    buffer.append("\\b");
                    break;
                case '\t':
                    buffer.append("\\t");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                case '\f':
                    buffer.append("\\f");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                default:
                    if (ch == '\\' || ch == '"' || ch == '"') {
                        buffer.append("\\");
                    }

                    buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    private static String quoteJs(String text) {
        return (new StringBuffer("\"")).append(escapeJs(text)).append("\"").toString();
    }

    private void runScriptWithArg(String code, String arg) {
        StringBuffer buffer;
        (buffer = new StringBuffer("(function(arg) {")).append((new StringBuffer("function runCode() {")).append(code).append("};").toString());
        buffer.append("setTimeout(runCode, 0);");
        buffer.append((new StringBuffer("})(")).append(arg).append(")").toString());
        this.evaluator.execute(new EvalTask(this, buffer.toString()));
    }

    public final void throwJsError(String message) {
        this.runScriptWithArg("throw new Error(arg);", quoteJs(message));
    }

    public final void logToConsole(String message, String function) {
        String call = (new StringBuffer("console.")).append(function).toString();
        // The console function is checked first, so a browser without it does nothing instead of
        // failing.
        this.runScriptWithArg((new StringBuffer("if (")).append(call).append(") {").append(call).append("(arg); }").toString(), quoteJs(message));
    }

    /**
     * Synchronized so that concurrent callers share one lookup; the window that is found is cached
     * for later calls.
     */
    synchronized JSObject getWindow() {
        if (this.window != null) {
            return this.window;
        }

        // poll until the browser provides the window object
        JSObject found;
        while ((found = JSObject.getWindow(this.applet)) == null) {
            Thread.yield();
        }

        this.window = found;
        return this.window;
    }
}
