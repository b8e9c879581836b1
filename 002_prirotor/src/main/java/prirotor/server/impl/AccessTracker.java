/*
 * Contract for logging user accesses and per-handle requests, releasing a user's handle, reporting
 * whether tracking is active, and flushing.
 */
package prirotor.server.impl;

public interface AccessTracker {
	
	public String logAccess(int userId, int ip, short type, String logIp, String handle, boolean gotRange);
	public void releaseUser(String handle, boolean timedOut, int userId, String ipAddress);
	public void logRequest(String handle, int token, double[] bbox, int lod, String ip, int code, String error);
	public boolean isActive();
	public void flush();
}
