/*
 * Bulk loader that gathers incoming quads into a QuadList sized by the configured bulk-loading
 * bucket size and hands the list to the base class's addQuads whenever the list's add reports
 * true, and once more at the end.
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
import java.util.concurrent.ExecutionException;

final class ConcurrentDiskIndexLoader extends AbstractConcurrentDiskIndexLoader implements IndexBulkLoader {

	private QuadList quads;

	@Inject
	ConcurrentDiskIndexLoader(@Disk SelectivityStatistics.Factory statFactory, DiskFile.Factory diskFileFactory, @Assisted final Metadata options) throws IOException {
		super(statFactory, diskFileFactory, options);

		final int bulkLoadingBucketSize = DiskOptions.bulkLoadingBucketSize(mOptions);
		quads = new QuadList(bulkLoadingBucketSize);
	}

	/**
	 * Synchronized so concurrent callers share the one list; any failure, including one from
	 * addQuads, comes back as an IOException.
	 */
	@Override
	protected synchronized void _add(Quad quad) throws IOException {
		try {
			if (quads.add(quad)) {
				addQuads(quads);
			}
		}
		catch (Exception e) {
			throw new IOException(e);
		}

	}
	/**
	 * Passes the remaining list to addQuads at the end of the load, then drops the reference to
	 * it.
	 */
	@Override
	protected void loadQuads() throws ExecutionException, InterruptedException {
		addQuads(quads);
		quads = null;
	}
}
