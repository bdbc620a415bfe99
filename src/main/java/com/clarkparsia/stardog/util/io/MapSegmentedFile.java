package com.clarkparsia.stardog.util.io;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * <p>
 * An implementation of a {@link SegmentedFile} that contains all of the segments in memory once they have been
 * accessed. Rather than contain up to a fixed maximum number of segments, this implementation will allow for expanding
 * memory usage to a point that would contain the entire file which could affect both performance and memory usage.
 * Each segment is mapped once through a {@link FutureTask}; concurrent requests for the same segment wait on that
 * task. The initial capacity of the underlying hash map is set from the concurrency level parameter.
 * </p>
 * 
 *
 * @see AbstractSegmentedFile
 * @see FutureTask
 * @see ConcurrentHashMap
 */
public class MapSegmentedFile extends AbstractSegmentedFile implements SegmentedFile {
    private ConcurrentMap<Integer, Future<MappedByteBuffer>> futures;

    public MapSegmentedFile(final SegmentedFileBuilder builder) {
        super(builder);
        // The concurrency level is passed as the map's initial capacity.
        this.futures = new ConcurrentHashMap<Integer, Future<MappedByteBuffer>>(builder.concurrencyLevel());
    }

    private FutureTask<MappedByteBuffer> createTask(final int segment) {
        return new FutureTask<MappedByteBuffer>(new Callable<MappedByteBuffer>() {
            @Override
            public MappedByteBuffer call() throws IOException {
                return mapSegment(segment);
            }
        });
    }

    @Override
    protected MappedByteBuffer getSegment(final int segment) throws IOException {
        // only the thread whose task gets into the map runs it; others wait on the stored future
        Future<MappedByteBuffer> future = futures.get(segment);
        if (future == null) {
            final FutureTask<MappedByteBuffer> task = createTask(segment);
            // putIfAbsent picks one task per segment. A losing thread discards its task unrun and
            // waits on the stored future.
            future = futures.putIfAbsent(segment, task);
            if (future == null) {
                future = task;
                // The task runs in the calling thread. An exception from mapSegment is stored in
                // the future and surfaces from get().
                task.run();
            }
        }

        try {
            // The future stays in the map whatever its outcome, so later calls get the same buffer
            // or the same failure.
            return future.get();
        } catch (final InterruptedException ex) {
            throw new IOException(ex);
        } catch (final ExecutionException ex) {
            throw new IOException(ex.getCause());
        }
    }

    @Override
    protected Iterable<MappedByteBuffer> segments() {
        // This is a lazy view: each element waits on its mapping, and a failed mapping throws
        // unchecked during flush or close.
        return Iterables.transform(futures.values(), new Function<Future<MappedByteBuffer>, MappedByteBuffer>() {
            @Override
            public MappedByteBuffer apply(final Future<MappedByteBuffer> input) {
                try {
                    return input.get();
                } catch (final Exception e) {
                    throw Throwables.propagate(e);
                }
            }
        });
    }
}
