/*
 * Fetches dataset root tiles and dynamic data from a remote geodata server over a
 * RemoteGeoConnection. Each request becomes a Runnable task passed to enqueue, which submits it to
 * the worker pool at once when the connection has a handle, and otherwise holds it in pendingTasks
 * until a reconnect calls runPending. A task sends the current handle with its request, reads the
 * whole reply and checks the little-endian 24-bit value at its start against the range 999990 to
 * 999999; some of those codes trigger refresh and queue the same request again. Good replies skip
 * a 10-byte header before reaching a ResponseWriter or PayloadReader.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.RaveException;

public final class TileLoaderRemote
{

  /**
   * Loads a dataset root tile. An IOException from the request reaches the writer as text.
   */
  public static final class TileTask extends LoadTask
  {
    private TileTask(TileLoaderRemote geoConnection, String dataset, ResponseWriter writer, String key)
    {
      super(geoConnection,dataset,writer,key);
    }

    @Override
    public final void run()
    {
      try {
        TileLoaderRemote.fetchDataset(this.geoConnection,this.dataset,this.writer,this.key);
      }
      catch (IOException ex) {
        this.writer.writeText(ex.getMessage());
      }
    }
  }

  /**
   * Carries every argument of getDynamicData, so handleDynamic can rebuild the same request for a
   * retry. Results go to payloadReader, and failures go only to the log.
   */
  public static final class DynamicDataTask implements Runnable
  {
    private final TileLoaderRemote geoConnection;

    private final Object id;

    private final String[] names;

    private final String[] values;

    private final String dataset;

    private final MapMarker marker;

    private final PayloadReader payloadReader;

    private DynamicDataTask(TileLoaderRemote geoConnection, Object id, String dataset, String[] names, String[] values, MapMarker marker, PayloadReader payloadReader)
    {
      super();
      this.geoConnection=geoConnection;
      this.id=id;
      this.names=names;
      this.values=values;
      this.dataset=dataset;
      this.marker=marker;
      this.payloadReader=payloadReader;
    }

    @Override
    public final void run()
    {

      TileLoaderRemote.fetchDynamic(this.geoConnection,this.dataset,this.id,this.names,this.values,this.marker,this.payloadReader);
    }
  }

  static abstract class LoadTask implements Runnable
  {
    protected final TileLoaderRemote geoConnection;

    protected final String dataset;

    protected final ResponseWriter writer;

    protected final String key;

    private LoadTask(TileLoaderRemote geoConnection, String dataset, ResponseWriter writer, String key)
    {
      this.geoConnection=geoConnection;
      this.dataset=dataset;
      this.key=key;
      this.writer=writer;
    }
  }

  private static final Logger log=Logger.get("prirotor.internal.TileLoaderRemoteHelper"); //$NON-NLS-1$

  /**
   * new String makes an instance distinct from the interned literal, so identity comparison
   * matches only this object.
   */
  public static final Object GEODATA_EVENT=new String("TileLoader.GEODATA_EVENT"); //$NON-NLS-1$

  /**
   * Tasks waiting for a handle. Its monitor also serialises enqueue with the flush done in
   * runPendingTasks.
   */
  private final ObjectList pendingTasks=new ObjectList();

  private final EmptyHolder dataSource;

  public final ServiceWorkers pool;

  // Connection being filled up.

  public RemoteGeoConnection geoConnection;

  /**
   * Creating the connection opens it, so in asynchronous mode this blocks until the server answers
   * and throws RaveException if the open is refused or fails.
   */
  public TileLoaderRemote(
      String url,
      String databaseName,
      int appId,
      MapMarker mm,
      EmptyHolder dataSource,
      boolean synchronous,
      ServiceWorkers pool) throws RaveException
  {
    this.geoConnection=RemoteGeoConnection.create(url,databaseName,mm,appId,pool,synchronous,new RemoteGeoConnection.ReconnectListener(
        this));

    this.dataSource=dataSource;
    this.pool=pool;
  }

  /**
   * Submits every held task in insertion order, then empties the list in finally, even if a submit
   * throws. Called from enqueue with the monitor already held, which works because Java monitors
   * are reentrant, and from onReconnect on a worker thread.
   */
  private void runPendingTasks()
  {
    synchronized (this.pendingTasks) {
      try {
        for (int n=0;n<this.pendingTasks.size;n++) {
          Object o=this.pendingTasks.elements[n];
          Runnable task=(Runnable)o;
          this.pool.submit(task);
        }
      }
      finally {
        this.pendingTasks.clear();
      }
    }
  }

  /**
   * A task queued while handle is null is submitted, together with any later ones, by the first
   * enqueue that sees a handle or by onReconnect. getHandle takes the connection's lock while
   * pendingTasks is held.
   */
  private void enqueue(Runnable task)
  {
    synchronized (this.pendingTasks) {
      this.pendingTasks.push(task);
      if (this.geoConnection.getHandle()!=null)
        this.runPendingTasks();
    }
  }

  // Loader methods.

  /**
   * Loads the root tile of a dataset into the writer, once a handle is there.
   */
  public final void getRoot(String dataset, ResponseWriter writer)
  {
    this.enqueue(new TileTask(this,dataset,writer,this.tileKey(dataset,1,0)));
  }

  public final void getDynamicData(String dataset, PayloadReader payloadReader, String[] names, String[] values, Object id, MapMarker marker)
  {
    this.enqueue(new DynamicDataTask(this,id,dataset,names,values,marker,payloadReader));
  }

  private void handleTile(byte[] data, String dataset, ResponseWriter writer)
  {
    // Extract data length.

    int result=RlibReader.readFirstUInt24(data);
    // Only 999996 is retried. refresh clears the handle when the session is over sixty seconds
    // old, so the requeued task waits for the reconnect; otherwise the handle stays set and
    // enqueue resubmits the task at once. 999997 reaches the writer as "Not found", and any other
    // code as "code=" followed by the number.
    if (isErrorCode(result)) {
      if (result==999996) {
        // Stale handle: reconnect and retry once the new handle is there.
        this.geoConnection.refresh(false);
        String doneLabel=this.tileKey(dataset,1,0);

        this.enqueue(new TileTask(this,dataset,writer,doneLabel));
      }
      else
        writer.writeText(result==999997?"Not found":"code="+result); //$NON-NLS-1$ //$NON-NLS-2$

      this.tileKey(dataset,1,0);
  
     return;
    }
	
    // Sizes above 200000 are refused before any buffer is allocated.
    if (result>200000) {
    	writer.writeText("Illegal tile size");
    	return;
    }
    	
    // Skip the 10-byte header.

    byte[] bytes=new byte[result];
    // The data must hold at least 10 plus result bytes for this copy; for example, result 500
    // copies bytes 10 to 509.
    System.arraycopy(data,10,bytes,0,result);

    // Put output tile.
    writer.write(new ByteStreamSource(bytes,result));
  }

  /**
   * Both ends are included, so 999990 and 999999 count as codes while 999989 does not.
   */
  public static boolean isErrorCode(int result)
  {
    return result>=999990 && result<=999999;
  }

  /**
   * Retries on 999996 and 999998 the same way handleTile does. Any other code is only logged, and
   * payloadReader is not called.
   */
  private void handleDynamic(byte[] content, String[] names, String[] dbValues, Object id, MapMarker marker, String dataset, PayloadReader payloadReader)
  {
    int read=RlibReader.readFirstUInt24(content);
    if (isErrorCode(read)) {
      if (read==999996 || read==999998) {
        this.geoConnection.refresh(false);
        this.enqueue(new DynamicDataTask(this,id,dataset,names,dbValues,marker,payloadReader));
      }
      else
        log.error("Failed to load dynamic data with ID "+id+", got error code "+read+"."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      return;
    }

    // Obtain the payload.

    ByteStreamSource payload=new ByteStreamSource(content,content.length);

    // Skip the 10-byte header.
    payload.position=10;

    try {
      // The reader gets the whole reply positioned past the 10-byte header; a RaveException from
      // it is logged, not passed on.
      payloadReader.read(payload);
    }
    catch (RaveException ex) {
      log.error("Failed to load dynamic tile",ex); //$NON-NLS-1$
    }
  }

  /**
   * For connection id "world", dataset "roads_v", level 1 and tile 0, the key is
   * "world_roads-v_1_0".
   */
  public final String tileKey(String dataset, int level, int tile)
  {
    return new StringBuffer() .append(this.geoConnection.keyFor(dataset)).append('_').append(level).append('_').append(tile)
        .toString();
  }

  /**
   * Sends the handle and dataset name to DatasetOpen with caching off, reads the full reply and
   * passes it to handleTile. The stream is closed in finally, and an IOException propagates to
   * TileTask.run.
   */
  static void fetchDataset(TileLoaderRemote geoConnection, String dataset, ResponseWriter writer, String doneLabel) throws IOException
  {
    // Make a connection.
    String req=new StringBuffer("handle=").append(geoConnection.geoConnection.getHandle()).append("&ds=").append(dataset).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    StreamSource.Builder builder=geoConnection.geoConnection.request("DatasetOpen",req); //$NON-NLS-1$
    builder.cacheEnabled=false;
    StreamSource source=builder.build();

    try {
      InputStream in2=source.takeStream();

      byte[] b=StreamUtils.readAll(in2);

      geoConnection.handleTile(b,dataset,writer);
    }
    finally {
      RemoteGeoConnection.closeStream(source);
    }
  }

  /**
   * Appends one name=value pair per entry of names, URL-encoding only the value, so values needs
   * at least as many entries as names. IOExceptions are only logged.
   */
  static void fetchDynamic(TileLoaderRemote geoConnection, String dataset, Object id, String[] names, String[] values,
      MapMarker marker, PayloadReader payloadReader)
  {
    // Build request string.

    StringBuffer sb=new StringBuffer();
    sb.append("handle="); //$NON-NLS-1$
    sb.append(geoConnection.geoConnection.getHandle());
    sb.append("&ds="); //$NON-NLS-1$
    sb.append(dataset);
    for (int n=0;n<names.length;n++) {
      sb.append('&');
      sb.append(names[n]);
      sb.append('=');
      sb.append(WebMapUtils.urlEncode(values[n]));
    }
    String req=sb.toString();

    try {
      // Make a connection.

      StreamSource source=geoConnection.geoConnection.request("DatasetDynamic",req).build(); //$NON-NLS-1$

      try {
        InputStream in=source.takeStream();
        byte[] b=StreamUtils.readAll(in);

        // Process the header.

        geoConnection.handleDynamic(b,names,values,id,marker,dataset,payloadReader);
      }
      finally {
        RemoteGeoConnection.closeStream(source);
      }
    }
    catch (IOException e) {
      log.error("Failed to load dynamic data with ID "+id+".",e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Entry point for RemoteGeoConnection.ReconnectListener, which cannot reach the private
   * runPendingTasks from another top-level class.
   */
  static void runPending(TileLoaderRemote geoConnection)
  {
    geoConnection.runPendingTasks();
  }
}
