package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstracts reading and deleting files so that implementations can share resources, which cleanUp
 * releases.
 */
public interface FileAccessor
{

    /**
     * Opens a file for reading.
     * @param file the file to be opened.
     * @return an InputStream that can be used to read the file.
     */
    InputStream openFile(File file)
            throws IOException;

    /**
     * Deletes the specified file from persistent storage.
     * @param file the file.
     */
    void deleteFile(File file)
            throws IOException;

    /**
     * Cleans up any resources that are shared between {@link #openFile(File)}
     * and {@link #deleteFile(File)} operations.
     */
    void cleanUp();

}
