/*
 * Implements the IOFile reads and writes of bytes, ints, longs and byte arrays directly on
 * DiskFile's FileChannel, wrapping or allocating a fresh ByteBuffer per call. Methods without a
 * position use and advance the channel's own position, which getPosition and setPosition expose;
 * methods taking a pos use the channel's positional read and write, which leave that position
 * unchanged. Multi-byte values use ByteBuffer's default big-endian order, so writeInt(1) stores
 * the bytes 00 00 00 01. Array writes throw IOException when the channel reports fewer bytes
 * written than requested.
 */
package com.clarkparsia.stardog.io.disk;

import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  <p>Basic disk based implementation of {@link IOFile} using {@link java.nio.channels.FileChannel}s and
 *  {@link ByteBuffer}.</p>
 *
 *
 */
public class ChannelFile extends DiskFile {
    public static class Factory implements DiskFile.Factory {
        @Override
        public ChannelFile create(File file, IOFile.Mode mode, long length, Directory parentDirectory) throws IOException {
            return new ChannelFile(file, mode, length, parentDirectory);
        }
    }

    public ChannelFile(File file, IOFile.Mode mode, long length, Directory parentDirectory) throws IOException {
        super(file, mode, length, parentDirectory);
    }

    @Override
    public long getPosition() throws IOException {
        return mChannel.position();
    }

    @Override
    public byte readByte(long pos) throws IOException {
        // The count returned by read is not checked; at end of file nothing is read and get(0)
        // returns the zero the new buffer was allocated with.
        ByteBuffer buffer = ByteBuffer.allocate(1);
        mChannel.read(buffer, pos);
        return buffer.get(0);
    }

    @Override
    public byte readByte() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        mChannel.read(buffer);
        return buffer.get(0);
    }

    @Override
    public int read(final byte[] b) throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(b);

        // Returns what one channel read delivers, which may be fewer than b.length, or -1 at end
        // of file.
        return mChannel.read(buffer);
    }

    @Override
    public int read(byte[] b, long pos) throws IOException {
        // A positional read does not move the channel position, so it can be mixed with sequential
        // reads without disturbing them.
        final ByteBuffer buffer = ByteBuffer.wrap(b);
        return mChannel.read(buffer, pos);
    }

    @Override
    public int readInt() throws IOException {
        // Bytes the read does not fill stay zero in the freshly allocated buffer, and getInt(0)
        // decodes them along with the rest.
        final ByteBuffer buffer = ByteBuffer.allocate(4);

        mChannel.read(buffer);

        return buffer.getInt(0);
    }

    @Override
    public int readInt(long pos) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(4);

        mChannel.read(buffer, pos);

        return buffer.getInt(0);
    }

    @Override
    public long readLong() throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(8);

        mChannel.read(buffer);

        return buffer.getLong(0);
    }

    @Override
    public long readLong(long pos) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(8);

        mChannel.read(buffer, pos);

        return buffer.getLong(0);
    }

    @Override
    public void setPosition(final long pos) throws IOException {
        mChannel.position(pos);
    }

    @Override
    public void writeByte(final byte b, long pos) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(1);

        buffer.put(b);
        // flip sets the limit to 1 and the position to 0 so that write sends the byte just put;
        // without it the buffer would look empty and nothing would be written.
        buffer.flip();

        mChannel.write(buffer, pos);
    }

    @Override
    public void writeByte(final byte b) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(1);

        buffer.put(b);
        buffer.flip();

        mChannel.write(buffer);
    }

    @Override
    public void writeInt(final int b) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(4);

        buffer.putInt(b);
        // After putInt the position is 4; flip makes the buffer span bytes 0 to 3 so all four are
        // written.
        buffer.flip();

        mChannel.write(buffer);
    }

    @Override
    public void writeInt(final int b, final long pos) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(4);

        buffer.putInt(b);
        buffer.flip();

        mChannel.write(buffer, pos);
    }

    @Override
    public void writeLong(final long b) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(8);

        buffer.putLong(b);
        buffer.flip();

        mChannel.write(buffer);
    }

    @Override
    public void writeLong(final long b, final long pos) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(8);

        buffer.putLong(b);
        buffer.flip();

        mChannel.write(buffer, pos);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(b);

        final int written = mChannel.write(buffer);

        // The count from a single channel write call is compared with the array length, and any
        // shortfall becomes an IOException carrying both numbers.
        if (written != b.length) {
            throw new IOException("Write error: " + written + " != " + b.length);
        }
    }

    @Override
    public void write(final byte[] b, long pos) throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(b);

        final int written = mChannel.write(buffer, pos);

        if (written != b.length) {
            throw new IOException("Write error: " + written + " != " + b.length);
        }
    }

    @Override
    public void write(final byte[] b, final int offset, final int length) throws IOException {
        // wrap(b, offset, length) sets position to offset and limit to offset + length, so only
        // that slice is written; for example, offset 2 and length 3 writes b[2] to b[4].
        final ByteBuffer buffer = ByteBuffer.wrap(b, offset, length);

        final int written = mChannel.write(buffer);

        if (written != length) {
            throw new IOException("Write error: " + written + " != " + length);
        }
    }

    @Override
    public void write(final byte[] b, long writePosition, final int offset, final int length) throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(b, offset, length);

        final int written = mChannel.write(buffer, writePosition);

        if (written != length) {
            throw new IOException("Write error: " + written + " != " + length);
        }
    }
}
