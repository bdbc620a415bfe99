/*
 * Bulk loader that gives each adding thread its own QuadList and hands that buffer to addQuads
 * whenever QuadList.add reports true. Every buffer is recorded in a shared queue when it is
 * created. This lets loadQuads later pass all buffers to addQuads, including those of threads that
 * have stopped adding.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

class MultiBufferConcurrentDiskIndexLoader extends AbstractConcurrentDiskIndexLoader implements IndexBulkLoader {

	private final Collection<QuadList> quadLists;
    private ThreadLocal<QuadList> buffers;
   

    @Inject
    MultiBufferConcurrentDiskIndexLoader(@Disk SelectivityStatistics.Factory statsFactory, DiskFile.Factory fileFactory, @Assisted final Metadata options) throws IOException {
    	super(statsFactory, fileFactory, options);
    	
        final int bucketSize = DiskOptions.bulkLoadingBucketSize(mOptions);
        // A concurrent queue, because buffers are registered from whichever threads first call
        // add.
        quadLists = new ConcurrentLinkedQueue<>();
        // one buffer per thread, each registered so it can be flushed at the end
        buffers = new ThreadLocal<QuadList>() {
			@Override
			protected QuadList initialValue() {
				// Each buffer is sized with bulkLoadingBucketSize, 1000000 by default.
				QuadList buffer = new QuadList(bucketSize);
				quadLists.add(buffer);
				return buffer;
			}
        };
    }
    
    
	@Override
	protected void _add(Quad element) throws IOException {
		try {
			QuadList buffer = buffers.get();
			if (buffer.add(element) == true) {
				// addQuads runs on the adding thread itself, so that thread waits until the call
				// returns.
				addQuads(buffer);
			}
		}
		catch (Exception e) {
			// Any failure, checked or unchecked, reaches the caller as an IOException.
			throw new IOException(e);
		}
	}
    
    @Override
	protected void loadQuads() throws ExecutionException, InterruptedException {
    	// Flushes leftovers: each registered buffer goes to addQuads once here, whatever it still
    	// holds.
    	for (QuadList buffer : quadLists) {
    		addQuads(buffer);
    	}
    }
   
}
