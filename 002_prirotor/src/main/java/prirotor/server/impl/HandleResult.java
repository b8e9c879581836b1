package prirotor.server.impl;

/**
 * Holds the result of parsing a session handle.
 */
public final class HandleResult {
    /**
     * Database name if handle is valid.
     */
    public final String databaseName;
    /**
     * Application id if handle is valid.
     */
    public final int appId;

    public HandleResult(String databaseName, int appId) {
        this.databaseName = databaseName;
        this.appId = appId;
    }
}
