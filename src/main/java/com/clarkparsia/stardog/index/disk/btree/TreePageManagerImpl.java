package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.disk.TreePage;
import com.clarkparsia.stardog.index.disk.TreePageManager;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.PageManager;

import java.io.IOException;
import java.util.Comparator;

/**
 * A {@link TreePageManager} that keeps the leaf pages of a tree in the pages of a {@link PageManager}.
 * A tree page has the id of the page holding it, and the page factory turns pages into tree pages
 * with the tree's compressor and comparator.
 */
final class TreePageManagerImpl<T> implements TreePageManager<T> {

	private final PageManager mPageManager;

	private final TreePage.Factory mPageFactory;

	private final SortedDataCompressor<T> mCompressor;

	private final Comparator<T> mComparator;

	TreePageManagerImpl(final PageManager thePageManager, final TreePage.Factory thePageFactory,
	                    final SortedDataCompressor<T> theCompressor, final Comparator<T> theComparator) {
		mPageManager = thePageManager;
		mPageFactory = thePageFactory;
		mCompressor = theCompressor;
		mComparator = theComparator;
	}

	/**
	 * Reads the page with the given id from disk.
	 */
	@Override
	public TreePage<T> getPage(final long theId) throws IndexException {
		try {
			return mPageFactory.createDiskPage(mPageManager.getPage(theId), mCompressor, mComparator);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public void freePage(final long theId) {
		mPageManager.freePage(theId);
	}

	/**
	 * Allocates a new page and returns it as an empty tree page.
	 */
	@Override
	public TreePage<T> newPage() throws IndexException {
		try {
			return mPageFactory.createEmptyPage(mPageManager.newPage(), mCompressor, mComparator);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Allocates a new page holding the contents of the given tree page.
	 */
	@Override
	public TreePage<T> newPage(final TreePage<T> theTemplate) throws IndexException {
		try {
			return mPageFactory.createCopyPage(mPageManager.newPage(), theTemplate);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}
}
