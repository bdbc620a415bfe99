package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.PagedFile;
import com.clarkparsia.stardog.io.PagedFileFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>A {@link PageManager} keeping its pages in a series of numbered files of a {@link Directory}, named
 * {@code fileName.0}, {@code fileName.1} and so on, each of the given file size.  A page id is
 * {@code fileNumber * maxPagesPerFile + pageNumber}.  Freed pages are handed out again by {@link #newPage()} before
 * the last file grows; the free list lives in memory only, so pages freed before a restart are not reused.</p>
 */
final class FilePageManager implements PageManager {

	private final PagedFileFactory mPagedFileFactory;

	private final Page.Factory mPageFactory;

	private final int mPageSize;

	private final int mMaxPagesPerFile;

	private final SerialFileCreator mFiles;

	/**
	 * The open paged files, the one at index i being file number i
	 */
	private final List<PagedFile> mPagedFiles = new CopyOnWriteArrayList<PagedFile>();

	private final Set<Long> mFreePages = ConcurrentHashMap.newKeySet();

	FilePageManager(final Directory theDir, final String theFileName, final PagedFileFactory thePagedFileFactory,
	                final Page.Factory thePageFactory, final long theFileSize, final int thePageSize,
	                final boolean theClear) throws IOException {
		mPagedFileFactory = thePagedFileFactory;
		mPageFactory = thePageFactory;
		mPageSize = thePageSize;

		final long aMaxPages = (theFileSize - AbstractPagedFile.FILE_HEADER_SIZE) / thePageSize;
		Preconditions.checkArgument(aMaxPages > 0, "File size %s cannot hold a page of size %s", theFileSize, thePageSize);
		mMaxPagesPerFile = (int) Math.min(Integer.MAX_VALUE, aMaxPages);

		// only files numbered without a gap from 0 can be addressed by page ids
		mFiles = new SerialFileCreator(theDir, theFileName,
		                               theClear ? SerialFileCreator.DirectoryMode.CLEAR : SerialFileCreator.DirectoryMode.KEEP_FIRSTS_ORDERED,
		                               IOFile.Mode.READ_WRITE, theFileSize);

		for (IOFile aFile : mFiles.listFiles()) {
			mPagedFiles.add(open(aFile));
		}
	}

	private PagedFile open(final IOFile theFile) throws IOException {
		return mPagedFileFactory.create(theFile, this, mPageFactory, (int) SerialFileCreator.indexOf(theFile));
	}

	@Override
	public Page getPage(final long thePageId) throws IOException {
		return getPage(thePageId, true);
	}

	/**
	 * A validated page must also not have been freed.
	 */
	@Override
	public Page getPage(final long thePageId, final boolean theValidate) throws IOException {
		final long aFileNo = thePageId / mMaxPagesPerFile;

		if (thePageId < 0 || aFileNo >= mPagedFiles.size() || (theValidate && mFreePages.contains(thePageId))) {
			throw new PageNotFoundException(thePageId);
		}

		return mPagedFiles.get((int) aFileNo).getPage((int) (thePageId % mMaxPagesPerFile));
	}

	@Override
	public synchronized Page newPage() throws IOException {
		final Iterator<Long> aFree = mFreePages.iterator();

		if (aFree.hasNext()) {
			final long aPageId = aFree.next();
			mFreePages.remove(aPageId);

			// a reused page starts empty like a new one
			final AbstractPagedFile aFile = (AbstractPagedFile) mPagedFiles.get((int) (aPageId / mMaxPagesPerFile));
			aFile.getFile().writeInt(0, aFile.getPosition((int) (aPageId % mMaxPagesPerFile)));

			return getPage(aPageId, false);
		}

		PagedFile aFile = mPagedFiles.isEmpty() ? null : mPagedFiles.get(mPagedFiles.size() - 1);

		if (aFile == null || aFile.getNumberOfPages() >= mMaxPagesPerFile) {
			aFile = open(mFiles.createNextFile());
			mPagedFiles.add(aFile);
		}

		return aFile.newPage();
	}

	@Override
	public void freePage(final long thePageId) {
		mFreePages.add(thePageId);
	}

	@Override
	public int getPageSize() {
		return mPageSize;
	}

	@Override
	public int getMaxNumberPagesPerFile() {
		return mMaxPagesPerFile;
	}

	@Override
	public int getFreePageCount() {
		return mFreePages.size();
	}

	/**
	 * The number of pages in use or free.
	 */
	@Override
	public long size() {
		long aSize = 0;

		for (PagedFile aFile : mPagedFiles) {
			aSize += aFile.getNumberOfPages();
		}

		return aSize;
	}

	@Override
	public void flush() throws IOException {
		for (PagedFile aFile : mPagedFiles) {
			aFile.flush();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		for (PagedFile aFile : mPagedFiles) {
			aFile.close();
		}

		mPagedFiles.clear();
		mFreePages.clear();
	}

	/**
	 * Deletes every file, leaving no pages.
	 */
	@Override
	public synchronized void clear() throws IOException {
		close();

		mFiles.reset(SerialFileCreator.DirectoryMode.CLEAR);
	}
}
