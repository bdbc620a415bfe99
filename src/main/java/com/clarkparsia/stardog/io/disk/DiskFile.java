/*
 * Base for IOFile implementations over a local file: it opens a RandomAccessFile with the mode's
 * string and keeps its FileChannel, positioned at 0, for subclasses to read and write through. The
 * length reported is the value given at construction, not the size on disk. It supplies ranged
 * positional reads, flushing via FileChannel.force, closing, and a transferTo that uses the
 * channel's own transfer when the target is also a DiskFile and AbstractFile's otherwise.
 */
package com.clarkparsia.stardog.io.disk;

import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.impl.AbstractFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <p>A {@link IOFile} implemented via on disk file I/O</p>
 *
 */
public abstract class DiskFile extends AbstractFile {


    protected final FileChannel mChannel;
    protected final long mLength;
    protected final RandomAccessFile mFile;

    public DiskFile(File file, IOFile.Mode mode, long length, Directory parentDirectory) throws IOException {
        super(file.getName(), mode, parentDirectory);

        // Mode.toString yields "r" or "rw", which are the mode strings RandomAccessFile accepts;
        // "rw" creates the file if it is missing.
        mFile = new RandomAccessFile(file, mode.toString());

        // length() returns this stored value even when the file on disk is shorter or longer.
        mLength = length;

        mChannel = mFile.getChannel();
        mChannel.position(0);
    }

    public FileChannel getChannel() {
        return mChannel;
    }

    @Override
    public void close() throws IOException {
        try {
            // The channel is closed first, and the finally block closes the RandomAccessFile even
            // if closing the channel throws.
            if (mChannel != null) {
                mChannel.close();
            }
        }
        finally {
            if (mFile != null) {
                mFile.close();
            }
        }
    }

    @Override
    public int read(final byte[] b, final int offset, final int length, final long pos) throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(b);

        // Position and limit restrict the read to the requested slice; for example, offset 4 and
        // length 8 fills at most b[4] to b[11].
        buffer.position(offset);
        buffer.limit(offset + length);

        return mChannel.read(buffer, pos);
    }

    @Override
    public void flush() throws IOException {
        // force(false) writes file content to the device without also forcing metadata updates.
        mChannel.force(false);
    }

    @Override
    public long length() throws IOException {
        return mLength;
    }

    @Override
    public long transferTo(final long position, final long length, final IOFile file) throws IOException {
        if (file instanceof DiskFile) {
            final DiskFile f = (DiskFile) file;

            // The channel transfer may move fewer bytes than requested; the returned count says
            // how many were moved.
            return mChannel.transferTo(position, length, f.mChannel);
        }
        else {
            return super.transferTo(position, length, file);
        }
    }

    public static interface Factory {
        DiskFile create(File file, IOFile.Mode mode, long length, Directory parentDirectory) throws IOException;
    }
}
