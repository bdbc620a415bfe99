package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.PagedFile;

import java.io.IOException;

/**
 * <p>A {@link PagedFile} whose pages are read and written through the {@link IOFile} itself.  The header has the
 * layout of {@link MemMappedPagedFile}: the magic int at byte 0 and the page count at byte 4.</p>
 */
final class FilePagedFile extends AbstractPagedFile {

	private static final int HEADER_MAGIC = 91901190;

	private final IOFile mFile;

	private final Page.Factory mPageFactory;

	FilePagedFile(final IOFile theFile, final PageManager theManager, final Page.Factory thePageFactory, final int theID) throws IOException {
		super(theManager, theID);

		mFile = theFile;
		mPageFactory = thePageFactory;

		// a file without the magic, such as a new one, starts with no pages
		if (mFile.length() >= FILE_HEADER_SIZE && mFile.readInt(0) == HEADER_MAGIC) {
			mNumberOfPages = mFile.readInt(4);
		}
		else {
			clear();
		}
	}

	@Override
	public Page getPage(final int thePageNo) throws IOException {
		if (thePageNo < 0 || thePageNo >= mNumberOfPages) {
			throw new PageNotFoundException(getPageID(thePageNo));
		}

		return mPageFactory.create(this, getPosition(thePageNo), getPageID(thePageNo));
	}

	/**
	 * The new page starts empty: its first int, the size or kind of the page content, is zeroed.
	 */
	@Override
	public Page newPage() throws IOException {
		final int aPageNo = incrementSize();

		mFile.writeInt(0, getPosition(aPageNo));

		return getPage(aPageNo);
	}

	@Override
	public IOFile getFile() {
		return mFile;
	}

	private void writeHeader() throws IOException {
		mFile.writeInt(HEADER_MAGIC, 0);
		mFile.writeInt(mNumberOfPages, 4);
	}

	@Override
	public void flush() throws IOException {
		writeHeader();
		mFile.flush();
	}

	@Override
	public void close() throws IOException {
		writeHeader();
		mFile.close();
	}

	@Override
	public void clear() throws IOException {
		mNumberOfPages = 0;
		writeHeader();
	}
}
