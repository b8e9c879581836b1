package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class FileSystem
{
    private String name;

    protected FileSystem( String name )
    {
        this.name = name;
    }

    /**
     * Returns name of file system.
     * @return name of file system.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Lists files that are stored under a specified directory.
     * @param recursive	true if this function is to list recursively, false otherwise.
     * @param fileList	vector with file entries.
     * @param dirList	vector with directory entries.
     */
    public abstract void list2( String dirname, String wildcard,
                               boolean recursive,
                               Vector  fileList, Vector dirList )
            throws IOException;

    /**
     * Checks to see if a file or directory exists.
     * @param filename the file or directory
     */
    public abstract boolean exists2( String filename );

    /**
     * Gets the size of an entire directory treem including all subdirectories.
     * @param filename name of directory.
     * @return total size of directory and all subdirectories.
     */
    public final long getTreeSize( String filename )
            throws IOException
    {
        // Missing entries count as size 0.
        if( !exists2(filename) ) return 0;

        if( isDirectory2(filename) ) {
            Vector dirList  = new Vector();
            Vector fileList = new Vector();
            list2(filename, null, true, fileList, dirList );

            long size = 0;

            // First get sum of blocks directories
            for( int i = 0; i < dirList.size(); i++) {
                // Block directories are measured through getFileSize, which for a block file
                // system sums that file's blocks.
                size += getFileSize( filename + dirList.elementAt(i) );
            }
            dirList.removeAllElements();

            for( int i = 0; i < fileList.size(); i++ ) {
                // Names are joined to the directory without a separator, so the directory name
                // must end with '/'.
                size += getTreeSize( filename + fileList.elementAt(i) );
            }

            return size;
        }

        return getFileSize( filename );
    }

    /**
     * Gets size of file (or directory).
     * @param filename name of file (or directory).
     * @return size of file (or directory) in bytes.
     * @exception IOException thrown on I/O error.
     */
    protected abstract long getFileSize( String filename )
            throws IOException;

    public abstract OutputStream openWrite( String filename )
            throws IOException;

    public abstract OutputStream openAppend( String filename )
            throws IOException;

    public abstract InputStream openRead( String filename )
            throws IOException;

    /**
     * Returns true if file is a directory, false otherwise.
     * @exception IOException thrown on I/O error.
     */
    public abstract boolean isDirectory2( String filename )
            throws IOException;

    /**
     * Reads text file and returns the result string.
     * @throws IOException if file cannot be read.
     * @return text contents of specified file, decoded as UTF-8.
     */
    public final String readText( String file )
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream       in  = this.openRead( file );

        try {
            byte[] buffer = new byte[1024];
            int    bufLen;
            // The loop stops at -1. A zero-length read continues the loop.
            while((bufLen = in.read(buffer, 0, buffer.length))>= 0) {
                out.write(buffer, 0, bufLen);
            }
        } finally {
            in.close();
        }

        // The bytes are decoded as UTF-8, whatever the platform's default charset.
        return new String( out.toByteArray(), "UTF-8" );
    }

    public final void deleteEntries( String dirname, Vector entries )
            throws IOException
    {
        for( int i=0; i<entries.size(); i++ ) {
            String filename = entries.elementAt(i).toString();
            // The directory name must end with '/', because names are joined directly.
            filename = dirname + filename;
            delete2( filename );
        }
    }

    public abstract void delete2( String filename )
            throws IOException;

    public abstract long remove( String filename )
            throws IOException;

    public final void removeEntries( String dirname, Vector entries )
            throws IOException
    {
        for( int i=0; i<entries.size(); i++ ) {
            String filename = entries.elementAt(i).toString();
            filename = dirname + filename;
            remove( filename );
        }
    }

    /**
     * Converts string to safe name. Any characters that are not a-z or A-Z
     * or 0-9 or - or _ or . will be replaced by '-'.
     * @param s            unescaped string.
     * @return safe version of input string.
     */
    public static final String toSafeName(String s)
    {
        char[]  chars     = s.toCharArray();
        boolean escaped   = false;

        for( int i=0; i<chars.length; i++ ) {
            char c = chars[i];
            boolean valid = (c>='a' && c<='z')
                    || (c>='A' && c<='Z')
                    || (c>='0' && c<='9')
                    || (c=='-') || (c=='_') || (c=='.');
            if( !valid ) {
                escaped = true;
                chars[i] = '-';
            }

        }

        // The original string is returned when nothing needed replacing. For example, "a b"
        // becomes "a-b".
        if( escaped ) return new String(chars);

        return s;
    }

}
