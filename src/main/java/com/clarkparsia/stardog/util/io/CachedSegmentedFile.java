package com.clarkparsia.stardog.util.io;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.concurrent.ExecutionException;

/**
 * <p>
 * Implements a {@link SegmentedFile} that keeps up to a fixed number of memory mapped segments in a cache, the number
 * being the builder's max memory divided by the segment size. Segments beyond that limit are evicted from the cache.
 * </p>
 * 
 * @see AbstractSegmentedFile
 */
class CachedSegmentedFile extends AbstractSegmentedFile implements SegmentedFile {
    private LoadingCache<Integer, MappedByteBuffer> cache;

    CachedSegmentedFile(final SegmentedFileBuilder builder) {
        super(builder);

        // 64 MiB of memory with 8 MiB segments keeps 8 segments. Memory below one segment gives 0,
        // and a Guava cache of maximum size 0 keeps nothing.
        final int maxSegments = (int) (builder.maxMemory() / builder.segmentSize());

        // An evicted segment is mapped again on its next access.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSegments)
                .concurrencyLevel(builder.concurrencyLevel())
                .recordStats()
                .build(new SegmentLoader());
    }

    @Override
    protected MappedByteBuffer getSegment(final int segment) throws IOException {
        try {
            // A miss maps the segment through SegmentLoader. Guava lets concurrent requests for
            // one segment share a single load.
            return cache.get(segment);
        } catch (final ExecutionException e) {
            // IOException is rethrown as is; any other cause becomes unchecked.
            Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
            throw Throwables.propagate(e.getCause());
        }
    }

    @Override
    protected Iterable<MappedByteBuffer> segments() {
        // Only segments still in the cache are returned, so flush and close reach only those.
        return cache.asMap().values();
    }

    @Override
    public String debugString() {
        final CacheStats stats = cache.stats();
        return String.format("%s Cached segment: %,d Hit ratio: %.2f %s", super.debugString(), cache.size(),
                stats.hitRate(), stats);
    }

    /**
     * A cache loader implementation for Guava's cache wrapper interface
     */
    public class SegmentLoader extends CacheLoader<Integer, MappedByteBuffer> {
        @Override
        public MappedByteBuffer load(final Integer segment) throws Exception {
            return mapSegment(segment);
        }
    }
}
