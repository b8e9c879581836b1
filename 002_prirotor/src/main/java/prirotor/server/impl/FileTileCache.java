/*
 * Stores tiles as files under a cache directory, one file per tile. The files are nested by zoom
 * step, x bucket, y bucket and x column, and a file's modification time serves as the tile's
 * timestamp. The constructor makes sure the base directory exists and is writable, and every
 * operation finds its file through tileFile. A write goes to a temp file in the target directory
 * and is renamed into place, so the final name only appears once the bytes are written. An
 * existing tile file is never overwritten.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class FileTileCache implements TileRepository {
  @NonNull private final File directory;
  @NonNull private final String extension;

  /**
   * The cache root is cacherDir/folderName: an existing path that is not a writable directory is
   * rejected, and a missing one is created along with its parents.
   */
  public FileTileCache(@NonNull File cacherDir, @NonNull String folderName, @NonNull String extension_) throws HttpStatusException {
    extension = extension_;
    directory = new File(cacherDir, folderName);
    if (directory.exists()) {
      if (!directory.isDirectory() || !directory.canWrite())
        throw new HttpStatusException("Cache path exists but is not a writable directory.");
    } else if (!directory.mkdirs())
      throw new HttpStatusException("Failed to create cache directory.");
  }

  @Override
  public final void close() {
  }

  @Override
  public final boolean exists3(@NonNull TileCoordinate tile) {
    File file = tileFile(tile);
    return file.exists();
  }

  @Override
  public final boolean isCurrent(@NonNull TileCoordinate tile, long since_) {
    File file = tileFile(tile);
    // lastModified returns 0 for a missing file, which is reported as modified so the servlet does
    // not answer 304. With since_ 5000, a file time of 5000 gives false and 5001 gives true.
    long fileDate = file.lastModified();
    return fileDate == 0 ? true : //
      since_ < fileDate;
  }

  @Override
  public final @Nullable TileData read(@NonNull TileCoordinate tile) throws HttpStatusException {
    File file = tileFile(tile);
    // A missing file means the tile is not cached yet, so the caller gets null and may create it.
    if (!file.exists()) return null;
    long date = file.lastModified();
    byte[] data;
    try {
      data = ServerUtils.readFileBytes(file);
    } catch (IOException e) {
      throw new HttpStatusException("Failed to get tile.", e);
    }
    return new TileData(data, date);
  }

  @Override
  public final void write(@NonNull TileCoordinate tile, @NonNull byte[] data) throws HttpStatusException {
    File file = tileFile(tile);
    // The first stored version of a tile wins; later writes of the same tile are dropped.
    if (file.exists()) return;
    File subDirectory = file.getParentFile();
    ensureDirectory(subDirectory);
    try {
      // The temp file sits in the same directory as the target, so the rename stays within one
      // file system.
      File tmpFile = File.createTempFile("tile", "tmp", subDirectory);
      FileOutputStream fileOut = new FileOutputStream(tmpFile);
      try {
        fileOut.write(data);
        fileOut.flush();
      } finally {
        fileOut.close();
      }
      renameTile(tmpFile, file);
    } catch (IOException e) {
      throw new HttpStatusException("Failed to write tile file.", e);
    }
  }

  private static void renameTile(@NonNull File source, @NonNull File target) throws HttpStatusException {
    try {
      if (!source.renameTo(target)) {
        // If target already exists, somebody seems to have generated the same tile concurrently. We can ignore
        // this fact and simply use the other file and delete ours. If target file does not exist, something
        // went wrong.
        if (!target.exists()) {
          throw new HttpStatusException("Failed to rename tile from " + source + " to " + target);
        }
      }
    } finally {
      // Runs on every path: after a successful rename the source name is gone, and after a lost
      // race or a failure this removes our temp copy.
      source.delete();
    }
  }
  
  /**
   * Synchronized on the cache so that two writers of this instance cannot race in mkdirs, where
   * the loser would see false for a directory that now exists.
   */
  private synchronized void ensureDirectory(@NonNull File subDirectory) throws HttpStatusException {
    if (subDirectory.exists()) return;
    if (!subDirectory.mkdirs()) throw new HttpStatusException("Failed to create cache sub directory: " + subDirectory);
  }

  private @NonNull File tileFile(@NonNull TileCoordinate tile) {
    File zoom = new File(directory, "ZoomStep" + tile.zoomStep);

    String xPrefix = tile.tx >= 0 ? "xp" : "xm";
    String yPrefix = tile.ty >= 0 ? "yp" : "ym";
    // Groups columns in buckets of 1000 by magnitude: tx 0 and 998 give 1 (xp1000), tx 999 gives 2
    // (xp2000), and tx -5 gives 1 (xm1000).
    int xMul = tile.tx >= 0 ? 1 + (tile.tx + 1) / 1000 : 1 + (-tile.tx + 1) / 1000;
    int yMul = tile.ty >= 0 ? 1 + (tile.ty + 1) / 1000 : 1 + (-tile.ty + 1) / 1000;

    String xDir = xPrefix + 1000 * xMul;
    String yDir = yPrefix + 1000 * yMul;

    // For example, tx 1234, ty -7 at zoom 3 with extension png gives
    // ZoomStep3/xp2000/ym1000/xp1234/Tile_xp1234_ym7.png.
    File dir = new File(new File(new File(zoom, xDir), yDir), xPrefix + Math.abs(tile.tx));

    return new File(dir, "Tile_" + xPrefix + Math.abs(tile.tx) + "_" + yPrefix + Math.abs(tile.ty) + "." + extension);
  }
}
