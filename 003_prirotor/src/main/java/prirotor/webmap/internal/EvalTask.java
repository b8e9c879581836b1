/*
 * Evaluates one JavaScript string in the bridge's browser window when run, so that scripts can be
 * queued on a thread pool.
 */
package prirotor.webmap.internal;

final class EvalTask implements Runnable {
    private final String script;
    private final JavaScriptBridge bridge;

    EvalTask(JavaScriptBridge bridge, String script) {
        this.bridge = bridge;
        this.script = script;
    }

    public final void run() {
        this.bridge.getWindow().eval(this.script);
    }
}
