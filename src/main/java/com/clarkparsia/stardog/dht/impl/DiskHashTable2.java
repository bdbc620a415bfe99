package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.util.io.SegmentedFile;
import com.clarkparsia.stardog.util.io.SegmentedFileBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>A {@link PagedDiskHashTable} whose pages are memory mapped: each {@link MemMapCompactPage} works directly on
 * the mapped bytes of its place in the main file, or in the overflow file for overflow pages, so that page contents
 * need no reading or writing besides the page header.</p>
 */
class DiskHashTable2 extends PagedDiskHashTable {

	private final SegmentedFile mPages;

	private final SegmentedFile mOverflowPages;

	private boolean mClosed = false;

	DiskHashTable2(final PagedDiskHashTableBuilder theBuilder) throws IOException {
		super(theBuilder);

		mPages = SegmentedFileBuilder.newBuilder().file(file.getChannel()).build();
		mOverflowPages = SegmentedFileBuilder.newBuilder().file(overflowFile.getChannel()).build();
	}

	/**
	 * @return the mapped bytes of the page, from the start of the page to its end
	 */
	ByteBuffer mapPage(final MemMapCompactPage thePage) throws IOException {
		final SegmentedFile aFile = thePage.isTransient() ? mOverflowPages : mPages;

		return aFile.getBuffer(pageOffset(thePage), pageSize);
	}

	/**
	 * Forces the mapped pages to disk; does nothing once the table is closed, as a flush run in the background may come
	 * late.
	 */
	@Override
	public synchronized void flush() throws IOException {
		if (!mClosed) {
			mPages.flush();
			mOverflowPages.flush();
		}
	}

	@Override
	public void close() throws IOException {
		super.close();

		synchronized (this) {
			flush();

			mClosed = true;
			mPages.close();
			mOverflowPages.close();
		}
	}
}
