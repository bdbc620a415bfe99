/*
 * Maps absolute file positions onto fixed-size memory-mapped segments: getBuffer splits a position
 * into a segment number and an in-segment offset, asks the subclass's getSegment for that
 * segment's mapping, and returns a slice of it. Subclasses decide how mappings are kept, creating
 * them through mapSegment and exposing them through segments(), which flush forces and close
 * unmaps before closing the channel. maxSegment records the highest segment mapped so far and
 * drives length().
 */
package com.clarkparsia.stardog.util.io;

import com.clarkparsia.stardog.util.MMapUtil;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <p>
 * An abstract implementation of {@link SegmentedFile} which uses the {@link SegmentedFileBuilder} to initialize the
 * instance then handles {@link ByteBuffer} retrieval logic using a simple, {@link MappedByteBuffer} method stub:
 * {@link #mapSegment(int)}.
 * </p>
 */
public abstract class AbstractSegmentedFile implements SegmentedFile {
    protected final int segmentSize;
    protected final int fileOffset;

    private FileChannel fileChannel;
    private int maxSegment;

    public AbstractSegmentedFile(final SegmentedFileBuilder builder) {
        this.fileChannel = builder.file();
        this.segmentSize = builder.segmentSize();
        this.fileOffset = builder.fileOffset();
        this.maxSegment = 0;
    }

    @Override
    public ByteBuffer getBuffer(final long index) throws IOException {
        return getBuffer(index, -1);
    }

    protected abstract MappedByteBuffer getSegment(int segment) throws IOException;

    protected MappedByteBuffer mapSegment(final int segment) throws IOException {
        maxSegment = Math.max(segment, maxSegment);

        // The segment is widened to long before multiplying so large files don't overflow int; for
        // example, segment 300 times 8 MiB is 2,516,582,400 bytes.
        final long offset = segment * (long) segmentSize + fileOffset;
        return fileChannel.map(FileChannel.MapMode.READ_WRITE, offset, segmentSize);
    }

    @Override
    public ByteBuffer getBuffer(final long index, final int length) throws IOException {
        // Example: with fileOffset 100 and segmentSize 1000, index 2550 gives offset 2450, segment
        // 2, and begin 450; a length of -1 makes end 1000.
        final long offset = index - fileOffset;
        final int segment = (int) (offset / segmentSize);
        final int begin = (int) (offset % segmentSize);
        final int end = length == -1 ? segmentSize : begin + length;
        final MappedByteBuffer mappedBuf = getSegment(segment);
        return sliceSegment(mappedBuf, begin, end);
    }

    protected ByteBuffer sliceSegment(final MappedByteBuffer mappedBuf, final int begin, final int end) {
        // Working on a duplicate leaves the shared mapping's position and limit untouched for
        // other callers, and the slice starts at position zero.
        final ByteBuffer buf = mappedBuf.duplicate();
        buf.position(begin);
        buf.limit(end);
        return buf.slice();
    }

    protected abstract Iterable<MappedByteBuffer> segments();

    @Override
    public int getSegmentSize() {
        return segmentSize;
    }

    @Override
    public int getMaxSegment() {
        return maxSegment;
    }

    @Override
    public long length() {
        // This counts through the end of the highest mapped segment, not the channel's real size;
        // for example, maxSegment 2 with segmentSize 1000 gives 3000.
        return (maxSegment + 1L) * segmentSize;
    }

    @Override
    public String debugString() {
        return String.format("Max segment: %,d", maxSegment);
    }

    @Override
    public void flush() {
        if (fileChannel == null)
            return;

        for (final MappedByteBuffer entry : segments()) {
            entry.force();
        }
    }

    @Override
    public void close() {
        try {
            for (final MappedByteBuffer buf : segments()) {
                MMapUtil.unmap(buf);
            }
        } finally {
            Closeables.closeQuietly(fileChannel);
            // A null channel makes any later flush return without doing anything.
            fileChannel = null;
        }
    }
}
