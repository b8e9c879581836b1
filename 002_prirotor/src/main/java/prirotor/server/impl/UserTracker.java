/*
 * Turns access events into text lines published to two listener groups, one for request lines and
 * one for tile lines. Column strings set the behavior. In setUserColumns, 'R' publishes denied
 * requests, while 'P' publishes allowed requests and suppresses the normal release and timeout
 * lines. In setTileColumns, 'X' enables tile tracking, which isActive reports. The listener and
 * column setters and the logAccess, releaseUser and logRequest entry points are synchronized. The
 * protected helpers take a session, and null stands for a new session or the shared timeoutUser.
 */
package prirotor.server.impl;

public class UserTracker implements AccessTracker
{
    public final ListenerGroup requestTracker = new ListenerGroup();
    public final ListenerGroup tileTracker = new ListenerGroup();

    /**
     * The default columns contain neither 'R' nor 'P', matching the initial flags below. The
     * default tile columns contain 'X', matching trackTiles being true.
     */
    private String      userColumns = "U;Y;I;B;d;t;D;T;O;AN";
    /**
     * Collects the bytes read by tile entries logged without a session.
     */
    private final UserSession timeoutUser;
    private String      tileColumns = "U;Y;I;X;L;EN";
    private boolean     logRequests = false;
    private boolean     logPlain = false;
    private boolean     logNormal = true;
    private boolean     trackTiles = true;
    
    public UserTracker()
    {
        timeoutUser = new UserSession(0, (short) 0, "timed out user");
    }
    
    public final synchronized void addRequestListener(Url url)
    {
        requestTracker.addListener(url);
    }
    
    public final synchronized void addTileListener(Url url)
    {
        tileTracker.addListener(url);
    }
    
    public final synchronized void setUserColumns(String columns)
    {
        userColumns = columns;
        
        // The flags are reset first, so a column string without 'R' or 'P' restores normal
        // logging. For example, "U;R" logs denied requests and keeps normal lines, and "P" turns
        // to plain lines.
        logRequests = false;
        logPlain    = false;
        logNormal   = true;
        
        if(columns.indexOf('R') >= 0)
            logRequests = true;
        
        if(columns.indexOf('P') >= 0)
        {
            logNormal   = false;
            logPlain    = true;
        }
    }
    
    public final synchronized void setTileColumns(String columns)
    {
        tileColumns = columns;
        trackTiles  = columns.indexOf('X') >= 0;
    }
    
    @Override
    public final boolean isActive()
    {
        return trackTiles;
    }
    
    public String renderUsers(String host)
    {
        return "<div>Users are not being tracked.</div>";
    }
    
    public String renderTiles(String query)
    {
        return "<div>Users are not being tracked.</div>";
    }
    
    @Override
    public synchronized String logAccess(int appId, int hitLimit, short remoteAddress, String remoteName, String handle, boolean denied)
    {
        // Each call builds a new session through logRequestEntry and returns the handle unchanged.
        logRequestEntry(null, appId, remoteAddress, remoteName, handle, denied);
        
        return handle;
    }

    protected final UserSession logRequestEntry(UserSession us, int appId, short hitLimit, String remoteAddress, String remoteName, boolean denied)
    {
        if(us == null)
            us  = new UserSession(appId, hitLimit, remoteAddress);
        
        us.addDatabase(remoteName, denied);
            
        // Allowed entries are published only in plain mode, and denied ones only when 'R' was set.
        if((logPlain && !denied) || (logRequests && denied))
        {
            if(requestTracker.hasListeners())
                requestTracker.publish(us.formatLogLine(userColumns, denied, appId, remoteAddress));
        }
        
        return us;
        
    }
    
    @Override
    public synchronized void releaseUser(String syndicatedId, boolean unknown_timeout, int appId, String discard)
    {
        // Release lines are skipped for timeouts of unknown cause and in plain mode.
        if(!unknown_timeout && logNormal)
        {
            if(requestTracker.hasListeners())
                requestTracker.publish(UserSession.formatDefaultLine(userColumns, syndicatedId,  false, appId, discard));
        }
    }
    
    protected final void logTimeout(UserSession us, int appId, String discard)
    {
        if(logNormal)
        {
            if(requestTracker.hasListeners())
                requestTracker.publish(us.formatLogLine(userColumns, false, appId, discard));
        }
    }
    
    @Override
    public synchronized void logRequest(String handle, int bytesRead, double[] ds, int level, String id, int appId, String peer)
    {
        logTileEntry(null, handle, bytesRead, ds, level, id, appId, peer);
    }
    
    protected final void logTileEntry(UserSession us, String handle, int bytesRead, double[] ds, int level, String id, int appId, String remoteAddresses)
    {
        if(us == null)
        {
            timeoutUser.addReadBytes(bytesRead);
            
            // Nothing is published without bounds, which the servlet passes as null while tracking
            // is off.
            if(tileTracker.hasListeners() && ds != null)
                tileTracker.publish(UserSession.formatDefaultPattern(tileColumns, handle, false, appId, remoteAddresses, ds, level, id));
        }
        else
        {
            us.addReadBytes(bytesRead);
            
            if(tileTracker.hasListeners() && ds != null)
                tileTracker.publish(us.formatPattern(tileColumns, false, appId, remoteAddresses, ds, level, id));
        }
    }
    
    @Override
    public final void flush()
    {
        // Clearing drops every listener in both groups.
        requestTracker.clear();
        tileTracker.clear();
    }
}
