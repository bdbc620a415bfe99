/*
 * Backs an IOFile with a MappedByteBuffer that covers bytes 0 to length of the file, mapped
 * read-only or read-write to match the mode. Sequential reads and writes use and advance the
 * buffer's position, not the channel's, and positional int, long and byte calls use absolute
 * indexes that leave it alone. Positions are narrowed to int before indexing the buffer. Closing
 * unmaps the buffer through MMapUtil before the channel and file close, and flushing forces the
 * mapped pages and then the channel.
 */
package com.clarkparsia.stardog.io.disk;

import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.util.MMapUtil;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <p>An implementation of a {@link IOFile} which is backed by a memory mapped region.</p>
 *
 *
 */
public class MMapFile extends DiskFile {
    public static class Factory implements DiskFile.Factory {

        @Override
        public MMapFile create(File file, IOFile.Mode mode, long length, Directory parentDir) throws IOException {
            return new MMapFile(file, mode, length, parentDir);
        }
    }

    private final MappedByteBuffer mappedBuffer;

    public MMapFile(File file, IOFile.Mode mode, long length, Directory parentDirectory) throws IOException {
        super(file, mode, length, parentDirectory);

        FileChannel.MapMode mapMode = mode == IOFile.Mode.READ_ONLY ? FileChannel.MapMode.READ_ONLY
                : FileChannel.MapMode.READ_WRITE;

        // The superclass constructor has already opened the channel and file; if map throws, they
        // are closed here, because the caller never receives an object it could close.
        boolean mapped = false;
        try {
            // In READ_WRITE mode, mapping a region longer than the file extends the file to the
            // mapped size.
            mappedBuffer = mChannel.map(mapMode, 0 , length);
            mapped = true;
        }
        finally {
            if (!mapped) {
                try {
                    super.close();
                }
                catch (IOException e) {
                    // the mapping failure is the one reported
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // Unmapping runs first, and the finally block closes the channel and file even if
            // unmapping throws.
            MMapUtil.unmap(mappedBuffer);
        }
        finally {
            super.close();
        }
    }

    @Override
    public void flush() throws IOException {
        mappedBuffer.force(); // attempts to commit to the underlying file the changes in the mmap

        super.flush();
    }

    @Override
    public long getPosition() throws IOException {
        return mappedBuffer.position();
    }

    @Override
    public void setPosition(final long pos) throws IOException {
        // Buffer.position throws IllegalArgumentException when pos is beyond the mapping's limit.
        mappedBuffer.position((int) pos);
    }

    @Override
    public byte readByte(long pos) throws IOException {
        return mappedBuffer.get((int) pos);
    }

    @Override
    public byte readByte() throws IOException {
        return mappedBuffer.get();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // get(b) throws BufferUnderflowException when fewer than b.length bytes remain, so this
        // never returns a short count or -1, unlike the channel-based read.
        mappedBuffer.get(b);

        return b.length;
    }

    @Override
    public int readInt() throws IOException {
        return mappedBuffer.getInt();
    }

    @Override
    public int readInt(long pos) throws IOException {
        return mappedBuffer.getInt((int) pos);
    }

    @Override
    public long readLong() throws IOException {
        return mappedBuffer.getLong();
    }

    @Override
    public long readLong(long pos) throws IOException {
        return mappedBuffer.getLong((int) pos);
    }

    @Override
    public void writeByte(final byte b, long pos) throws IOException {
        mappedBuffer.put((int) pos, b);
    }

    @Override
    public void writeByte(final byte b) throws IOException {
       // A put past the end of the mapping throws BufferOverflowException instead of growing the
       // file, and any put on a READ_ONLY mapping throws ReadOnlyBufferException.
       mappedBuffer.put(b);
    }

    @Override
    public void writeInt(final int b) throws IOException {
        mappedBuffer.putInt(b);
    }

    @Override
    public void writeInt(final int b, final long pos) throws IOException {
        mappedBuffer.putInt((int)pos, b);
    }

    @Override
    public void writeLong(final long b) throws IOException {
        mappedBuffer.putLong(b);
    }

    @Override
    public void writeLong(final long b, final long pos) throws IOException {
        mappedBuffer.putLong((int) pos, b);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        mappedBuffer.put(b);
    }

    @Override
    public void write(final byte[] b, final int offset, final int length) throws IOException {
        mappedBuffer.put(b, offset, length);
    }

    @Override
    public void write(final byte[] b, long writePosition) throws IOException {
        // Unlike the positional int and long writes, this moves the buffer position: writing 4
        // bytes at 10 leaves it at 14.
        setPosition(writePosition);
        write(b);
    }

    @Override
    public void write(final byte[] b, long writePosition, final int offset, final int length) throws IOException {
        // The same applies here: the position ends at writePosition + length.
        setPosition(writePosition);
        write(b, offset, length);
    }
}
