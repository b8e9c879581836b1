/*
 * Manages one session with a remote geodata server: create derives the server base address and an
 * id from a path, opens the session, and callers then fetch the session handle to send with
 * requests. In asynchronous mode open queues doOpen on the worker pool and blocks on lock until
 * handleReply, or the IOException path in doOpen, moves state off PENDING and notifies. refresh
 * clears a handle older than sixty seconds and queues reconnect, which installs a new handle and
 * calls the ReconnectListener, or restores the old handle when it fails. close queues a
 * DatabaseClose request carrying the current handle.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import prirotor.RaveException;

/**
 * Controls a connection to a remote geodata database.
 */
public final class RemoteGeoConnection extends ResourceBase
{
  /**
   * Bridges a successful reconnect back to the owning TileLoaderRemote, whose held tasks are then
   * submitted to its pool with the new handle.
   */
  public static class ReconnectListener
  {
    final TileLoaderRemote owner;

    public void onReconnect()
    {
      TileLoaderRemote.runPending(this.owner);
    }

    ReconnectListener(TileLoaderRemote owner)
    {
      this.owner=owner;
    }
  }

  private static final Logger log=Logger.get("prirotor.internal.TileLoaderConnectionRemote"); //$NON-NLS-1$

  /**
   * Maps null or empty to a single space, so the charAt(0) checks in the constructor always find a
   * first character; any other value is returned unchanged.
   */
  private static String orBlank(String k)
  {
    return k==null||k.length()==0?" ":k; //$NON-NLS-1$
  }

  /**
   * The id is the text after the first "/geodata/", so a path ending in "/geodata/world" gives id
   * "world". If the alias is absent, indexOf gives -1 and x becomes 8, which is below the alias
   * length 9, so the path is rejected. The connection is opened before it is returned, which
   * blocks in asynchronous mode until the server answers.
   */
  public static RemoteGeoConnection create(String path, String dataBaseName, MapMarker mm, int appId, ServiceWorkers threads, boolean synchronous, ReconnectListener listener)
      throws RaveException
  {
    WebMapUtils.checkNotNull(path,"path"); //$NON-NLS-1$

    String alias="/geodata/"; //$NON-NLS-1$
    int x=path.indexOf(alias)+alias.length();
    if (x<alias.length())
      throw new IllegalArgumentException("Illegal url "+path+" (must contain "+alias+")");
    String id=path.substring(x);
    RemoteGeoConnection result=new RemoteGeoConnection(path,id,dataBaseName,mm,appId,threads,synchronous,listener);
    result.open();
    return result;
  }

  /**
   * Set when the database name, after any M-prefix handling, starts with 'S'; it forces https for
   * DatabaseOpen when the base uses http.
   */
  private final boolean secure;

  public final String databaseName;

  /**
   * Text after the 'C' of the second '|' part of an M-prefixed name, and otherwise null.
   */
  public final String cacheKey;

  /**
   * True unless created synchronous; only then does open contact the server and do refresh and
   * doClose do any work.
   */
  public final boolean asyncOpen;

  private final ResourceUrl baseUrl;

  private final MapMarker marker;

  private final int appId;

  private final ServiceWorkers workers;

  private final ReconnectListener reconnectListener;

  private boolean closing=false;

  /**
   * Time in milliseconds of the last accepted open or reconnect reply; refresh measures its sixty
   * second window from this.
   */
  private long lastConnected=0;

  /**
   * Session handle sent with every request. It is null before the first open reply and while a
   * reconnect is in flight, which makes TileLoaderRemote hold its tasks.
   */
  private String handle=null;

  /**
   * Last line after "<EOM>" in the most recent open or reconnect reply, returned by describe.
   */
  private String reply;

  // State of async open operation.
  private int state=PENDING;

  private static final int PENDING=0; // In progress...

  private static final int READY=1; // Open and ready to go.

  private static final int ERROR=2; // Failed to open.

  private static final int DENIED=3; // Access denied.

  // List of current entries.
  private final Vector entries=new Vector();

  /**
   * Holds the error lines of open replies, appended without separators, or the IOException message
   * of a failed doOpen, which replaces them; open puts it in the exception text.
   */
  private final StringBuffer errorBuffer=new StringBuffer();

  /**
   * Monitor guarding state, handle, lastConnected and entries, and the object open waits on until
   * a worker reports the result.
   */
  private Object lock=new Object();

  /**
   * A leading 'M' means the rest of the name is split on '|': the first part becomes the name, and
   * a second part starting with 'C' supplies cacheKey. The name's first character then only
   * selects secure and is dropped. For example, "MSroads|Ck1" gives databaseName "roads", secure
   * true and cacheKey "k1", while "Proads" gives "roads", not secure, with no cacheKey.
   */
  private RemoteGeoConnection(
      String path,
      String id,
      String dataBaseName,
      MapMarker mm,
      int appId,
      ServiceWorkers threads,
      boolean synchronous,
      ReconnectListener listener)
  {
    super(path,id);

    WebMapUtils.checkNotNull(threads,"threads"); //$NON-NLS-1$
    WebMapUtils.checkNotNull(listener,"listener"); //$NON-NLS-1$

    dataBaseName=RemoteGeoConnection.orBlank(dataBaseName);
    String cacheKey=null;
    if (dataBaseName.charAt(0)=='M') {
      String[] parts=StringSplitter.split(dataBaseName.substring(1),'|');
      dataBaseName=RemoteGeoConnection.orBlank(parts[0]);
      if (parts.length>1 && parts[1].charAt(0)=='C')
        cacheKey=parts[1].substring(1);
    }

    // The server address is everything before "geodata/".

    String baseUrl=path.substring(0,path.indexOf("geodata/"))+"PriroTorServer2_0"; //$NON-NLS-1$ //$NON-NLS-2$
    // The base is the path up to "geodata/" plus "PriroTorServer2_0", so a path ending in
    // "/geodata/world" maps to the "/PriroTorServer2_0" directory on the same server.
    this.baseUrl=ResourceUrl.parseDirectory(baseUrl);

    this.secure=dataBaseName.charAt(0)=='S';

    this.databaseName=dataBaseName.substring(1);
    this.cacheKey=cacheKey;

    this.marker=mm;
    this.appId=appId;
    this.asyncOpen=!synchronous;
    this.workers=threads;
    this.reconnectListener=listener;
  }

  @Override
  public final String describe()
  {
    return this.reply;
  }

  @Override
  public final boolean isValid()
  {
    return this.asyncOpen;
  }

  /**
   * Clears entries and reply first, so a reopen starts empty. In synchronous mode no request is
   * made and state becomes READY at once.
   */
  private void open() throws RaveException
  {
    synchronized (this.lock) {
      // Reset connection status.
      this.entries.setSize(0);
      this.reply=""; //$NON-NLS-1$

      if (this.asyncOpen) {
        // Queue the connection request.

        this.workers.submit(new Runnable()
        {
          @Override
          public final void run()
          {
            RemoteGeoConnection.doOpen(RemoteGeoConnection.this);
          }
        });

        // Wait for connection to complete.

        try {
          // wait releases lock, which lets the worker's handleReply or doOpen enter it, set state
          // and notifyAll; the loop keeps waiting through wake-ups that leave state PENDING.
          while (this.state==PENDING)
            this.lock.wait();
        }
        catch (InterruptedException ex) {
        }

        // DENIED becomes a WebmapException and ERROR a RaveException, both carrying the text in
        // errorBuffer.
        if (this.state==DENIED)
          throw new WebmapException("Failed to open "+this.name+": "+this.errorBuffer); //$NON-NLS-1$ //$NON-NLS-2$
        else if (this.state==ERROR)
          throw new RaveException("Failed to open "+this.name+": "+this.errorBuffer); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else
        this.state=READY;
    }
  }

  /**
   * Resolves a command name such as "DatasetOpen" against the server base directory and attaches
   * args through buildRequest.
   */
  public final StreamSource.Builder request(String command, String args)
  {
    ResourceUrl url=this.baseUrl.resolve(command);
    return RemoteGeoConnection.buildRequest(url,args);
  }

  /**
   * Carries the argument string in the builder's userInfo field and sends Version.VERSION as
   * User-Agent; callers may still change the builder, for example turning caching off, before
   * build.
   */
  private static StreamSource.Builder buildRequest(ResourceUrl u, String args)
  {
    StreamSource.Builder b=StreamSource.builder(u);
    b.userInfo=args;
    b.headers.put("User-Agent",Version.VERSION); //$NON-NLS-1$
    return b;
  }

  /**
   * Expects status, handle and pipe-separated entries on the first three lines, then error lines
   * up to a line "<EOM>", then an optional reply line. End of input before "<EOM>", or any
   * IOException, clears status, which handleReply then treats as a failure; the other buffers keep
   * whatever text they already hold.
   */
  private void readOpenReply(InputStream in, StringBuffer status, StringBuffer handle, StringBuffer entries, StringBuffer err, StringBuffer reply)
  {
    try {
      LineReader lines=RemoteGeoConnection.lineReader(in);
      status.append(lines.readLine());
      handle.append(lines.readLine());
      entries.append(lines.readLine());
      for (;;) {
        String line=lines.readLine();
        if (line==null)
          throw new IOException("Invalid reply from database open"); //$NON-NLS-1$

        if (line.equals("<EOM>")) //$NON-NLS-1$
          break;

        err.append(line);
      }

      String temp=lines.readLine();
      if (temp!=null)
        reply.append(temp);
    }
    catch (IOException ex) {
      status.setLength(0);
      log.error("Failed to open database",ex);
    }
  }

  /**
   * For example, status "OK", handle "h1" and entries "a||b" store handle h1, add entries a and b
   * with the empty piece skipped, set READY and wake open.
   */
  private void handleReply(InputStream in, boolean reconnect)
  {
    StringBuffer status=new StringBuffer();
    StringBuffer handle=new StringBuffer();
    StringBuffer entries=new StringBuffer();
    StringBuffer replyBuffer=new StringBuffer();
    this.readOpenReply(in,status,handle,entries,this.errorBuffer,replyBuffer);

    this.reply=replyBuffer.toString();
    synchronized (this.lock) {
      // A reconnect refreshes only the handle, and only when the reply is OK; state and entries
      // stay as set by the first open, and no waiter is notified.
      if (!reconnect) {
        this.handle=handle.toString();
        this.lastConnected=System.currentTimeMillis();
        String st=status.toString();
        if (st.equals("OK")) { //$NON-NLS-1$
          String[] ents=StringSplitter.split(entries.toString(),'|');
          for (int n=0;n<ents.length;n++) {
            String ue=ents[n];
            if (ue.length()>0)
              this.entries.addElement(ue);
          }

          this.state=READY;
        }
        else if (st.equals("AccessDenied")) { //$NON-NLS-1$
          this.state=DENIED;
        }
        else {
          // Any status other than OK or AccessDenied, including the status cleared after a bad
          // reply, becomes ERROR.
          this.state=ERROR;
        }
        this.lock.notifyAll();
      }
      else if (status.toString().equals("OK")) { //$NON-NLS-1$
        this.handle=handle.toString();
        this.lastConnected=System.currentTimeMillis();
      }
    }
  }

  /**
   * ISO-8859-1 maps each byte to one char, so reply lines are read byte for byte.
   */
  private static LineReader lineReader(InputStream in)
  {
    LineReader lines;
    try {
      lines=new LineReader(new InputStreamReader(in,"ISO-8859-1")); //$NON-NLS-1$
    }
    catch (UnsupportedEncodingException ex) {
      lines=new LineReader(new InputStreamReader(in));
    }
    return lines;
  }

  /**
   * Sets closing, which reconnect checks before retrying. In asynchronous mode it sends
   * DatabaseClose on a worker; a synchronous connection sends nothing. ResourceBase.close ensures
   * this runs only once.
   */
  @Override
  protected final void doClose()
  {
    this.closing=true;
    if (this.asyncOpen) {
      this.workers.submit(new Runnable()
      {
        @Override
        public final void run()
        {
          RemoteGeoConnection.closeDatabase(RemoteGeoConnection.this);
        }
      });
    }
  }

  /**
   * Reads under lock, so callers see handle changes made on worker threads; null means no session
   * can be used right now.
   */
  public final String getHandle()
  {
    synchronized (this.lock) {
      return this.handle;
    }
  }

  /**
   * Acts only for an asynchronous connection holding a handle whose last accepted reply is more
   * than sixty seconds old, and otherwise returns at once. A second call while a reconnect is in
   * flight finds handle null and does nothing. Clearing handle before queueing reconnect makes
   * TileLoaderRemote hold new tasks until onReconnect runs.
   */
  public final void refresh(boolean force)
  {
    synchronized (this.lock) {
      if (!this.asyncOpen)
        return;

      if (this.handle==null)
        return;

      final String oldHandle;
      long time=System.currentTimeMillis();
      // For example, lastConnected 10000 and time 75000 differ by 65000, which is over 60000, so a
      // reconnect is queued.
      if (time-this.lastConnected>60000L) {
        oldHandle=this.handle;
        this.handle=null;
      }
      else
        return;

      this.workers.submit(new Runnable()
      {
        @Override
        public final void run()
        {
          RemoteGeoConnection.reconnect(RemoteGeoConnection.this,oldHandle);
        }
      });
    }
  }

  /**
   * Closes the source's stream and logs a failure instead of throwing it, so it can run in finally
   * blocks without hiding an earlier exception.
   */
  public static void closeStream(StreamSource stream)
  {
    try {
      stream.stream.close();
    }
    catch (IOException e) {
      log.error("Failed to close connection.",e); //$NON-NLS-1$
    }
  }

  /** The DatabaseOpen address; a secure database on a plain http base is opened over https. */
  private static ResourceUrl databaseOpenUrl(RemoteGeoConnection geoConnection)
  {
    ResourceUrl url=geoConnection.baseUrl;
    if (geoConnection.secure && url.protocol.equals("http")) //$NON-NLS-1$
      url=ResourceUrl.parse("https://"+url.toString().substring(7)); //$NON-NLS-1$
    return url.resolve("DatabaseOpen"); //$NON-NLS-1$
  }

  /**
   * Runs on a worker. It sends db (the id after "/geodata/"), appid and the URL-encoded database
   * name to DatabaseOpen with caching off. On an IOException it replaces errorBuffer with the
   * message, sets ERROR and notifies, which releases the waiting open.
   */
  static void doOpen(RemoteGeoConnection geoConnection)
  {
    // Make a connection.
    ResourceUrl url=databaseOpenUrl(geoConnection);
    String url2=new StringBuffer("db=").append(geoConnection.prefix).append("&appid=").append(geoConnection.appId).append("&key=").append(WebMapUtils.urlEncode(geoConnection.databaseName)).toString(); //$NON-NLS-1$ //$NON-NLS-2$

    try {
      StreamSource.Builder builder=RemoteGeoConnection.buildRequest(url,url2);
      builder.cacheEnabled=false;
      StreamSource f=builder.build();
      try {
        InputStream in=f.takeStream();

        geoConnection.handleReply(in,false);
      }
      finally {
        RemoteGeoConnection.closeStream(f);
      }
    }
    catch (IOException iOException) {
      String msg=iOException.getMessage();
      synchronized (geoConnection.lock) {
        geoConnection.errorBuffer.setLength(0);
        geoConnection.errorBuffer.append(msg);
        geoConnection.state=ERROR;
        geoConnection.lock.notifyAll();
      }
    }
  }

  /**
   * Sends the current handle to DatabaseClose and closes the reply stream unread; failures are
   * only logged.
   */
  static void closeDatabase(RemoteGeoConnection geoConnection)
  {
    String url=new StringBuffer("handle=").append(geoConnection.handle).toString(); //$NON-NLS-1$

    try {
      StreamSource x=geoConnection.request("DatabaseClose",url).build(); //$NON-NLS-1$
      x.stream.close();
    }
    catch (IOException e) {
      log.error("Failed to close database.",e); //$NON-NLS-1$
    }
  }

  /**
   * Runs on a worker after refresh has cleared handle, and sends the same fields as doOpen plus
   * oldhandle. handleReply with reconnect set to true installs a new handle only on an OK status,
   * and then the listener flushes the loader's held tasks.
   */
  static void reconnect(RemoteGeoConnection geoConnection, String oldHandle)
  {
    String url=new StringBuffer("db=").append(geoConnection.prefix).append("&appid=").append(geoConnection.appId).append("&key=").append(WebMapUtils.urlEncode(geoConnection.databaseName)).append("&oldhandle=").append(oldHandle).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    try {
      StreamSource.Builder builder=RemoteGeoConnection.buildRequest(databaseOpenUrl(geoConnection),url);
      builder.cacheEnabled=false;
      StreamSource f=builder.build();
      try {
        InputStream in=f.takeStream();

        geoConnection.handleReply(in,true);
        if (geoConnection.getHandle()!=null)
          geoConnection.reconnectListener.onReconnect();
        else
          synchronized (geoConnection.lock) {
            // A refused reopen puts the old handle back, as a failed one does, so refresh tries
            // again.
            if (geoConnection.handle==null)
              geoConnection.handle=oldHandle;
          }
      }
      finally {
        RemoteGeoConnection.closeStream(f);
      }
    }
    catch (IOException e) {
      e.getMessage();
      log.error("Failed to reconnect!"); //$NON-NLS-1$
      // The old handle is put back with or without a marker, as refresh does nothing while the
      // handle is null.
      synchronized (geoConnection.lock) {
        if (geoConnection.handle==null)
          geoConnection.handle=oldHandle;
      }
      // lastConnected was not updated, so the refresh below normally finds the restored handle
      // still over sixty seconds old and queues another reconnect. With a marker set, retries
      // therefore go on until one succeeds or close sets closing.
      if (geoConnection.marker!=null) {
        // Did someone close us?
        if (geoConnection.closing)
          return;

        if (geoConnection.closing)
          return;

        geoConnection.refresh(false);
      }
    }
  }
}
