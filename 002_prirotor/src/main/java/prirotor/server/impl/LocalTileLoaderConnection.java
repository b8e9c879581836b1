/*
 * Opens a rave database stored on a local file system. open turns the location into a file URL and
 * cuts out the path after the file system root prefix; the constructor uses that path as the
 * table. It gets a FileSystem for the prefix, keeps each listed level directory that holds a
 * 1.rlib file, and reads an optional version file, so the getters only read state collected at
 * construction.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.util.Vector;

import prirotor.RaveException;

/**
 * Local tile loader connection.
 *
 */
public final class LocalTileLoaderConnection extends TileLoaderConnection {

    public final FileSystem fileSystem;
    public final String layerName;
    private final Vector tables;
    private final String version;
    
    /** Opens a new tile loader connection to a local rave database. */
    public static LocalTileLoaderConnection open(String url, String layerName, long expectedTileSize) throws RaveException {
        if (url == null) {
            throw new NullArgumentException("path");
        }
        
        // Normalize url:
        String fileUrl = toFileUrl(url);
        
        String prefix = FileSystemRegistry.getRootPrefix(fileUrl);
        int index = fileUrl.indexOf(prefix, 8) + prefix.length();
        int end = fileUrl.length();
        
        if (fileUrl.endsWith("/")) {
            --end;
        }

        String path = fileUrl.substring(index, end);
        return new LocalTileLoaderConnection(url, path, layerName, expectedTileSize);
    }
    
    private LocalTileLoaderConnection(String url, String path, String layerName, long expectedTileSize) throws RaveException {
        super(url, path);
        
        String prefix = FileSystemRegistry.getRootPrefix(toFileUrl(url));
        this.fileSystem = FileSystemRegistry.getFileSystem(prefix, expectedTileSize);
        // A name is kept only if it starts with L, minus that letter, so Lroads becomes roads;
        // anything else, including null or empty, gives null.
        this.layerName = layerName != null && layerName.length() > 0 && layerName.charAt(0) == 'L'? layerName.substring(1): null;
        
        try {
            // Query tables:
            String table = getTable();
            FileSystem fs = this.fileSystem;
            Vector directories = new Vector();
            Vector files = new Vector();
            fs.list2(table, "*", false, files, null);
            
            for (int i = 0; i < files.size(); i++) {
                String levelDir = (String)files.elementAt(i);
                // For an entry such as a/, the check is table/a/1.rlib, and the stored name drops
                // the last character, giving a.
                String rlibFile = table + '/' + levelDir + "1.rlib";
                
                if (fs.exists2(rlibFile)) {
                    // Add table name:
                    directories.addElement(levelDir.substring(0, levelDir.length() - 1));
                }
            }
    
            // Set structure:
            this.tables = directories;

            // Get version string:
            this.version = readVersion();
        }
        
        catch (IOException e) {
            throw new RaveException("Failed to open " + getDatabase() + ": " + e.getMessage());
        }
        
        catch (Throwable e) {
            // Runtime errors and other throwables are reported the same way as I/O failures, so
            // this block can only fail with a RaveException.
            throw new RaveException("Failed to open " + getDatabase() + ": " + e.getMessage());
        }
    }
    
    private static final Logger log = Logger.get("prirotor.internal.TileLoaderConnectionLocal");
    
    @Override
    public final String getRootPath() {
        return "";
    }
    
    @Override
    public final String getVersion() {
        return this.version;
    }

    @Override
    public final int getSize() {
        return this.tables.size();
    }
    
    @Override
    public final String getEntry(int index) {
        if (index >= 0 && index < this.tables.size()) {
            return (String)this.tables.elementAt(index);
        }
        
        throw new IndexOutOfBoundsException();
    }
    
    /** Converts a windows path to a file url. */
    private static String toFileUrl(String url) {
        url = url.replace('\\', '/');
        
        if (url.startsWith("file:///")) {
            // Do nothing
        } else {
            url = "file:///" + url;
        }
        
        return url;
    }

    /**
     * A missing version file and a read error both give an empty string; the error is logged
     * rather than thrown.
     */
    private String readVersion() {
        try {
            // Check if database version file exists:
            String path = getTable() + "/version";
    
            if (!this.fileSystem.exists2(path)) {
                return "";
            }
            
            // Read file:
            return fileSystem.readText(path);
        }
        
        catch (IOException e) {
            log.error("failed to read database version", e);
            return "";
        }
    }
    
    @Override
    protected final void onClose() {
    }
    
}
