/*
 * Maps Directory file names to java.io.File entries under one root directory and opens them
 * through a DiskFile.Factory, which picks the DiskFile implementation. Names are resolved with new
 * File(rootDir, name) and no further checks, and deleting, existence, length, listing, moving and
 * copying go straight to java.io.File and Guava Files. The no-argument constructor roots the
 * directory in a new temporary directory, and close releases nothing.
 */
package com.clarkparsia.stardog.io.disk;

import com.clarkparsia.common.io.Files2;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.impl.AbstractDirectory;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * <p>An implementation of directory backed by a on disk file system root directory using DiskFiles.</p>
 *
 */
public class DiskDirectory extends AbstractDirectory {
    private final File rootDir;
    private final DiskFile.Factory fileFactory;

    public DiskDirectory(DiskFile.Factory fileFactory) throws IOException {
        this(Files.createTempDir(), fileFactory);
    }

    public DiskDirectory(File rootDir, DiskFile.Factory fileFactory) throws IOException {
        Files2.createDirectory(rootDir);

        this.rootDir = rootDir;
        this.fileFactory = fileFactory;
    }

    @Override
    public String toString() {
        return rootDir.toString();
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public boolean deleteFile(String name) throws IOException {
        // File.delete returns false, rather than throwing, when the file is absent or cannot be
        // removed.
        return resolveFile(name).delete();
    }

    @Override
    public boolean fileExists(String name) throws IOException {
        return resolveFile(name).exists();
    }

    @Override
    public DiskFile getFile(String name, IOFile.Mode mode, long length) throws IOException {
        // The requested length and this directory as parent are passed to the factory, which opens
        // the file.
        return fileFactory.create(resolveFile(name), mode, length, this);
    }

    @Override
    public String[] getFilenames() throws IOException {
        // File.list returns null when the root is not a readable directory.
        return rootDir.list();
    }

    @Override
    public long getFileLength(String name) throws IOException {
        // File.length returns 0 for a name that does not exist.
        return resolveFile(name).length();
    }

    private File resolveFile(final String name) {
        return new File(rootDir, name);
    }

    @Override
    public void moveFile(String source, String target) throws IOException {
        Files.move(resolveFile(source), resolveFile(target));
    }

    @Override
    public void copyFile(String source, String target) throws IOException {
        Files.copy(resolveFile(source), resolveFile(target));
    }

    public File getRootDir() {
        return rootDir;
    }

    public DiskFile.Factory getFileFactory() {
        return fileFactory;
    }
}
