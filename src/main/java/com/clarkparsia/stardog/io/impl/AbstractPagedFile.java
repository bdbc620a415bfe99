package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.PagedFile;

/**
 * <p>Base {@link PagedFile}.  The file starts with a header of {@link #FILE_HEADER_SIZE} bytes followed by the pages,
 * each of the page size of the manager.  A page of the file numbered n has the manager-wide id
 * {@code fileId * maxPagesPerFile + n}.</p>
 */
abstract class AbstractPagedFile implements PagedFile {

	/**
	 * The header is the magic int and the page count
	 */
	protected static final int FILE_HEADER_SIZE = 8;

	protected final PageManager mManager;

	protected final int mID;

	protected int mNumberOfPages;

	protected AbstractPagedFile(final PageManager theManager, final int theID) {
		mManager = theManager;
		mID = theID;
	}

	@Override
	public PageManager getManager() {
		return mManager;
	}

	@Override
	public int getPageSize() {
		return mManager.getPageSize();
	}

	@Override
	public int getID() {
		return mID;
	}

	@Override
	public int getNumberOfPages() {
		return mNumberOfPages;
	}

	/**
	 * The position in the file of the first byte of the given page.
	 */
	protected long getPosition(final int thePageNo) {
		return FILE_HEADER_SIZE + (long) thePageNo * getPageSize();
	}

	/**
	 * The manager-wide id of the given page of this file.
	 */
	protected long getPageID(final int thePageNo) {
		return (long) mID * mManager.getMaxNumberPagesPerFile() + thePageNo;
	}

	/**
	 * Adds a page to the file and returns its number.
	 */
	protected synchronized int incrementSize() {
		if (mNumberOfPages >= mManager.getMaxNumberPagesPerFile()) {
			throw new IllegalStateException("Paged file " + mID + " is full: " + mNumberOfPages + " pages");
		}

		return mNumberOfPages++;
	}
}
