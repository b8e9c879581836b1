/*
 * Maps FileSystem operations onto a local directory tree. Each name passes through resolve, which
 * anchors relative names at the root returned by getName() and rejects paths outside it. The
 * FileAccessor picked at construction sees opens and deletes: DefaultFileAccess when defaultlocks
 * is set, otherwise PassthroughAccess, which opens files directly and does nothing on delete or
 * cleanup.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

public final class PlainFileSystem
    extends FileSystem
{
    /**
     * Consulted before every write, append, remove and delete2, and for every read. cleanUp is
     * called from finalize.
     */
    private final FileAccessor access;

    static
    {
        Logger.get( "com.mivalor.filesystem.PlainFileSystem" );
    }


    static final class PassthroughAccess
        implements FileAccessor
    {
        @Override
        public final InputStream openFile(File file)
            throws IOException
        {
            return new FileInputStream(file);
        }

        @Override
        public final void deleteFile(File file)
            throws IOException
        {}

        @Override
        public final void cleanUp()
        {}

        private PassthroughAccess() {}

    }


    PlainFileSystem(String mountPoint, boolean defaultlocks)
    {
        super(mountPoint);
        access = defaultlocks ? ((FileAccessor) (new DefaultFileAccess())) : ((FileAccessor) (new PassthroughAccess()));
    }

    static String absolutePath(String path)
    {
    	File f = new File(path);
        return f.getAbsolutePath();
    }

    /**
     * Creates missing parent directories and lets the accessor handle the existing file, then
     * opens the file for overwriting. makeDirectories resolves the parent again, so the parent
     * must also lie under the root.
     */
    @Override
    public final OutputStream openWrite(String name)
        throws IOException
    {
        File diskFile = resolve(name);
        makeDirectories(diskFile.getParent());
        access.deleteFile(diskFile);
        return new FileOutputStream(diskFile);
    }

    /**
     * Unlike openWrite, this creates no directories, so the parent has to exist already.
     */
    @Override
    public final OutputStream openAppend(String name)
        throws IOException
    {
        File diskFile = resolve(name);
        access.deleteFile(diskFile);
        return new FileOutputStream(diskFile.getAbsolutePath(), true);
    }

    /**
     * Reads the size before deleting and returns it. A failed delete raises a RuntimeException,
     * not an IOException.
     */
    @Override
    public final long remove(String name)
        throws IOException
    {
        File diskFile = resolve(name);
        access.deleteFile(diskFile);
        long size = diskFile.length();
        if(!diskFile.delete())
            throw new RuntimeException((new StringBuilder()).append("failed to delete ").append(diskFile).toString());
        else
            return size;
    }

    @Override
    protected final long getFileSize(String fileName)
        throws IOException
    {
        return resolve(fileName).length();
    }

    /**
     * mkdirs returns false when the directory already exists; openWrite ignores this result.
     */
    public final boolean makeDirectories(String name)
    {
        File file = resolve(name);
        return file.mkdirs();
    }

    @Override
    public final boolean isDirectory2(String name)
        throws IOException
    {
        File file = resolve(name);
        return file.isDirectory();
    }

    /**
     * The only operation serialized on the instance.
     */
    @Override
    public final synchronized InputStream openRead(String name)
        throws IOException
    {
        File diskFile = resolve(name);
        return access.openFile(diskFile);
    }

    /**
     * Collects entries including hidden ones, removes the files, then deletes the subfolders
     * (whose names carry a trailing slash), and finally removes the folder itself, ignoring the
     * result of that last delete.
     */
    @Override
    public final void delete2(String file)
        throws IOException
    {
        File diskFile = resolve(file);
        access.deleteFile(diskFile);
        // Empty the folder (files first, then sub folders) before removing it
        Vector files = new Vector();
        Vector dirs = new Vector();
        list2(file, null, true, dirs, files);
        removeEntries(file, files);
        files.removeAllElements();
        deleteEntries(file, dirs);
        File diskPath = resolve(file);
        diskPath.delete();
    }

    /**
     * Names starting with "." are skipped unless includeHidden is set, and directories are
     * reported with a trailing "/". A null vector means that kind of entry is not collected. A
     * path that does not list as a directory raises an IOException.
     */
    @Override
    public final void list2(String folder, String filter, boolean includeHidden, Vector dirs, Vector files)
        throws IOException
    {
        File diskPath = resolve(folder);
        String list[] = diskPath.list();
        if(list == null)
            throw new IOException((new StringBuilder()).append("Directory not found: ").append(folder).toString());
        for(int i = 0; i < list.length; i++)
        {
            String name = list[i];
            if(name.startsWith(".") && !includeHidden)
                continue;
            if(!Strings.matchesWildcard(name, filter))
                continue;
            File diskFile = new File(diskPath, name);
            if(dirs != null && diskFile.isDirectory())
                dirs.addElement((new StringBuilder()).append(name).append("/").toString());
            else
            if(files != null && !diskFile.isDirectory())
                files.addElement(name);
        }

    }

    @Override
    public final boolean exists2(String file)
    {
        File f = resolve(file);
        return f.exists();
    }

    /**
     * Relative names are placed under the root; any name is accepted only when its normalized
     * path lies within the root.
     */
    private File resolve(String name)
    {
        File file = new File(name);
        if(!file.isAbsolute())
            file = new File(this.getName(), name);
        // The comparison is made on normalized path components, so parent segments and sibling
        // folders sharing the root's prefix do not match.
        if (isUnderRoot(file))
            return file;
        throw new IllegalArgumentException((new StringBuilder()).append("cannot handle file from different root, file: ").append(file).append(", root: ").append(this.getName()).toString());
    }

    /**
     * Path.startsWith compares whole components, so with root /data/a the path /data/ab/x is
     * rejected, and sub/../../b normalizes to /data/b and is rejected too.
     */
    private boolean isUnderRoot(File f) {
        Path root = Paths.get(this.getName()).toAbsolutePath().normalize();
        return f.toPath().toAbsolutePath().normalize().startsWith(root);
    }
    
    /**
     * Lets the accessor release its resources when this object is garbage-collected, so the timing
     * depends on the collector.
     */
    @Override
    protected final void finalize()
        throws Throwable
    {
        access.cleanUp();
    }

}
