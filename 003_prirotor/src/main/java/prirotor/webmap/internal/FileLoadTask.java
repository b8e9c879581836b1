package prirotor.webmap.internal;

import java.io.IOException;

// Task that fetches a dataset and reports a failure to its callback.
public final class FileLoadTask extends AbstractTileTask {

  private FileLoadTask(TileLoaderRemoteHelper helper, String name, TileResultHandler callback, String key) {
    super(helper, name, callback, key, (byte) 0);
  }

  public final void run() {
    try {
      // Only an IOException is turned into a callback error; any other exception escapes run to
      // whatever thread executes the task.
      TileLoaderRemoteHelper.fetchDataset(helper, name, callback, key);
    } catch (IOException e) {
      // The callback receives just the exception message, which may be null, not the exception
      // itself.
      callback.deliverError(e.getMessage());
    }
  }

  // the byte parameter only distinguishes this constructor
  public FileLoadTask(TileLoaderRemoteHelper helper, String name, TileResultHandler callback, String key, byte unused) {
    this(helper, name, callback, key);
  }
}
