package com.clarkparsia.stardog.util.io;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.Map;

/**
 * <p>
 * A {@link SegmentedFile} for little concurrency which keeps every segment mapped once it has been accessed, in a map
 * guarded by the lock of the file.
 * </p>
 *
 * @see AbstractSegmentedFile
 */
class SimpleSegmentedFile extends AbstractSegmentedFile implements SegmentedFile {
    private final Map<Integer, MappedByteBuffer> segments = Maps.newHashMap();

    SimpleSegmentedFile(final SegmentedFileBuilder builder) {
        super(builder);
    }

    @Override
    protected synchronized MappedByteBuffer getSegment(final int segment) throws IOException {
        MappedByteBuffer buffer = segments.get(segment);
        if (buffer == null) {
            buffer = mapSegment(segment);
            segments.put(segment, buffer);
        }
        return buffer;
    }

    @Override
    protected synchronized Iterable<MappedByteBuffer> segments() {
        // a copy, so that flush and close do not iterate the map while a segment is mapped
        return ImmutableList.copyOf(segments.values());
    }
}
