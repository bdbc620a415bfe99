/*
 * Spills each bucket of elements from the base builder into a temporary page file, compressing
 * them page after page, and later streams a bucket back from its recorded page range so the base
 * builder can feed the final tree. The temporary file takes its page size and file size from the
 * metadata options and is opened in single-page mode. It is cleared and closed when the tree is
 * built or the builder is closed.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.AddListener;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageByteWriter;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.impl.PageManagerBuilder;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;

/**
 * A default {@link UnsortedBPlusTreeBuilder} which writes buckets on disk
 * before reading them back for streaming them into the final B+Tree in
 * a sorted order.
 */
public class DefaultUnsortedBPlusTreeBuilder<T> extends UnsortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {

	/**
	 * Temporary page manager
	 */
	private final PageManager tempPageManager;

	/**
	 * One writer is reused across buckets and is pointed at each fresh page in turn; it is null
	 * until the first bucket is written.
	 */
	private PageByteWriter currentWriter;

	public DefaultUnsortedBPlusTreeBuilder(final Metadata metadata,
	                                       final Directory dir,
	                                       final PageManager pageManager,
	                                       final Page indexPage,
	                                       final Page valuePage,
	                                       final SortedDataCompressor<T> compressor,
	                                       final Comparator<T> comparator,
	                                       final ProgressMonitor monitor,
	                                       final AddListener<T> listener) throws IOException {

		super(metadata, pageManager, indexPage, valuePage, compressor, comparator, monitor, listener);

		int pageSize = DiskOptions.pageSize(metadata);
		long fileSize = DiskOptions.fileSize(metadata);

		String tempFileName = dir.getTempFilename();
		tempPageManager = new PageManagerBuilder().fileName(tempFileName)
				.fileSize(fileSize)
				.pageSize(pageSize)
				.singlePage()
				.build(dir);


		currentWriter = null;
	}

	/**
	 * Allocates a new page for each bucket, so an empty bucket still gets a one-page range with
	 * nothing written. compressUntil fills the page up to its maximum size, and the page is
	 * flushed before another page is taken. The returned range holds the first and last page ids
	 * used.
	 */
	@Override
	protected BucketRange writeBucket(PeekingIterator<T> bucket) throws IOException {
		Page page = tempPageManager.newPage();
		long begin = page.getID();
		if (currentWriter == null) {
			currentWriter = page.write();
		}
		else {
			currentWriter.reset(page);
		}

		while(bucket.hasNext()) {
			mCompression.compressUntil(bucket, page.getMaxSize(), currentWriter);
			currentWriter.flush();
			if (bucket.hasNext()) {
				page = tempPageManager.newPage();
				currentWriter.reset(page);
				currentWriter = page.write();
			}
		}
		long end = page.getID();
		return new BucketRange(begin, end);
	}

	/**
	 * Decompresses the pages between the range's begin and end ids back into an iterator.
	 */
	@Override
	protected PeekingIterator<T> readBucket(BucketRange range) {
		return new UnsortedPageIterator<>(tempPageManager, mCompression, range.begin, range.end);
	}

	/**
	 * The temporary pages are only needed while the base builder merges the buckets, so they are
	 * cleared and closed once the tree exists.
	 */
	@Override
	public BPlusTree<T> build() throws IOException {
		BPlusTree<T> tree = super.build();
		tempPageManager.clear();
		tempPageManager.close();
		return tree;
	}
	
	/**
	 * Closing sits in a finally block, so the temporary file is closed even if clearing it throws,
	 * and the base builder is closed afterwards.
	 */
	@Override
	public void close() throws IOException {
		try {
			tempPageManager.clear();
		}
		finally {
			tempPageManager.close();	
		}
		super.close();
	}
	
}
