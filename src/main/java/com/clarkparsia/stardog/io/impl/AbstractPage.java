package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.PagedFile;

/**
 * <p>Base {@link Page} stored at a fixed position of a {@link PagedFile}.</p>
 */
abstract class AbstractPage implements Page {

	protected final PagedFile mPagedFile;

	/**
	 * The position of the first byte of the page in the file of the paged file
	 */
	protected final long mFilePosition;

	protected final long mID;

	protected AbstractPage(final PagedFile thePagedFile, final long thePosition, final long theID) {
		mPagedFile = thePagedFile;
		mFilePosition = thePosition;
		mID = theID;
	}

	public PagedFile getPagedFile() {
		return mPagedFile;
	}

	@Override
	public long getID() {
		return mID;
	}

	@Override
	public PageManager getManager() {
		return mPagedFile.getManager();
	}

	@Override
	public String toString() {
		return "Page[" + mID + "]";
	}
}
