package com.clarkparsia.stardog.util.io;

import com.google.common.base.Preconditions;

import java.nio.channels.FileChannel;

/**
 * <p>
 * Provides a builder for creating or opening {@link SegmentedFile} instances.
 * </p>
 * <p>
 * Segmented files follow the convention of been logically divided into equal sized segments. An important attribute of
 * a segmented file is that any offset into the underlying file can be referenced by its segment and that offset. A
 * segment size can be specified which should correspond to a reasonably sized portion of the file to be read or written
 * on the order of several megabytes. An offset within the underlying file can also be defined.
 * </p>
 * <p>
 * Builder objects support a fixed arity, fluent interface for creating or opening files. It is important to call the
 * {@link #newBuilder()} method to get an instance to building files.
 * </p>
 */
public class SegmentedFileBuilder {
    private int segmentSize, fileOffset, concurrencyLevel;
    private long maxMemory;
    private FileChannel fileChannel;

    /**
     * The constructor is private, so this is the only way to get a builder.
     */
    public static final SegmentedFileBuilder newBuilder() {
        return new SegmentedFileBuilder();
    }

    private SegmentedFileBuilder() {
        this.segmentSize = SegmentedFile.DEFAULT_SEGMENT_SIZE;
        this.fileOffset = 0;
        // With this default and no maxMemory, build() returns a MapSegmentedFile.
        this.concurrencyLevel = 16;
        // -1 means no memory limit, so build() chooses one of the uncached implementations.
        this.maxMemory = -1;
    }

    public SegmentedFileBuilder file(final FileChannel fileChannel) {
        this.fileChannel = fileChannel;
        return this;
    }

    public FileChannel file() {
        return fileChannel;
    }

    public SegmentedFileBuilder fileOffset(final int offset) {
        this.fileOffset = offset;
        return this;
    }

    public int fileOffset() {
        return fileOffset;
    }

    public SegmentedFileBuilder segmentSize(final int segmentSize) {
        this.segmentSize = segmentSize;
        return this;
    }

    public int segmentSize() {
        return segmentSize;
    }

    public SegmentedFileBuilder maxMemory(final long maxMemory) {
        // Zero is rejected; any negative value also means no limit.
        Preconditions.checkArgument(maxMemory != 0, "Max Memory cannot be zero");

        this.maxMemory = maxMemory;
        return this;
    }

    public long maxMemory() {
        return maxMemory;
    }

    public SegmentedFileBuilder concurrencyLevel(final int concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
        return this;
    }

    public int concurrencyLevel() {
        return concurrencyLevel;
    }

    public SegmentedFile build() {
        // Only the channel is checked; segment size, offset and concurrency level are used as
        // given.
        Preconditions.checkNotNull(fileChannel, "File channel cannot be null");
        
        // A positive limit gives a cache of maxMemory / segmentSize segments. Otherwise, a
        // concurrency level of at most 2 selects SimpleSegmentedFile. Anything higher keeps every
        // accessed segment mapped in a concurrent map.
        if (maxMemory > 0) {
            return new CachedSegmentedFile(this);
        }
        else if (concurrencyLevel <= 2) {
            return new SimpleSegmentedFile(this);
        }
        else {
            return new MapSegmentedFile(this);
        }
    }
}
