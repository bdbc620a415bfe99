package com.clarkparsia.stardog.io;

import java.io.IOException;

/**
 * <p>A directory containing a number of files</p>
 *
 */
public interface Directory {
    /**
     * @param name the name of the file to read or write
     * @param mode the file mode
     * @return an IOFile for name
     */
    IOFile getFile(String name, IOFile.Mode mode) throws IOException;

    /**
     * Like getFile(name, mode), plus the length the file is opened with; DiskDirectory hands it to
     * the file factory, and MMapFile maps exactly that many bytes.
     */
    IOFile getFile(String name, IOFile.Mode mode, long size) throws IOException;

    /**
     * @return a name of a temporary file
     */
    String getTempFilename() throws IOException;

    /**
     * List of files in directory.
     */
    String[] getFilenames() throws IOException;

    /**
     * Delete file.
     */
    boolean deleteFile(String name) throws IOException;

    /**
     * True iff the file exists.
     */
    boolean fileExists(String name) throws IOException;

    /**
     * Returns the byte length of a file in the directory.
     */
    long getFileLength(String name) throws IOException;

    /**
     * Move a file to a new location
     * @param source source file
     * @param target target file
     * @throws IOException
     */
    void moveFile(String source, String target) throws IOException;

    /**
     * Copy a file to a new location.  Note that the source and target filenames must be different.
     *
     * @param source the file to be copied
     * @param target the new location for the copied file
     * @throws IOException
     */
    void copyFile(String source, String target) throws IOException;

    /**
     * Releases what the directory holds; DiskDirectory holds nothing and does no work here.
     */
    void close() throws IOException;
}
