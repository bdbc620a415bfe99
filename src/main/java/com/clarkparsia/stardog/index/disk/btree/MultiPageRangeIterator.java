/*
 * Walks keys across a run of leaf pages of a BPlusTreeImpl, from the page holding startKey to
 * endPage. It pairs a KeysIterator over the tree's page index with a SkippingIterator over the
 * page currently loaded. The constructor seeks to the start page; hasNext and next pull from the
 * page iterator and, when it runs dry, load the page named by the next cursor, until endPage is
 * done or the keys end. skipTo can jump straight to the page that may contain a key, and the cache
 * strategy only counts sequential and skipped page loads.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.KeysCursor;
import com.clarkparsia.stardog.index.disk.KeysIterator;
import com.clarkparsia.stardog.index.disk.TreePage;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MultiPageRangeIterator<T> extends UnmodifiableIterator<T> implements SkippingIterator<T> {

	private static final Logger LOG = LoggerFactory.getLogger(MultiPageRangeIterator.class);

	private final BPlusTreeImpl<T> tree;

	private final Comparator<T> comparator;

	private final T endKey;
	private final long endPage;

	private SkippingIterator<T> pageIterator;
	private TreePage<T> currentPage = null;
	private KeysIterator<T> keysIterator;

	private boolean exhausted = false;
	private boolean started = true;

	private final boolean coversAllPages;

	private final CacheStrategy cacheStrategy;

	public MultiPageRangeIterator(final BPlusTreeImpl<T> tree, final T startKey, final long startPage, final T endKey, final long endPage) {
		// Callers must give two different pages as the start and end of the range.
		assert startPage != endPage;
		this.tree = tree;
		this.comparator = tree.comparator();
		this.endKey = endKey;
		this.endPage = endPage;

		this.cacheStrategy = StardogConfiguration.get().INDEX_CACHING_ENABLED ? new BoundedCacheStrategy(100) : new UncachedStrategy();

		final Keys<T> keys = tree.getKeys();
		coversAllPages = keys.getFirstPage() == startPage && keys.getLastPage() == endPage;

		seek(keys, startKey, startPage);
	}

	private void seek(final Keys<T> keys, final T startKey, final long startPage) {

		// The first cursor must name startPage, as the assert checks; consuming it here means
		// advance continues with the page after it.
		keysIterator = (startKey == null) ? keys.iterator() : keys.iteratorFrom(startKey);

		// Load first page
		final KeysCursor<T> current = keysIterator.next();
		assert startPage == current.page;
		loadPage(startPage, startKey);
	}

	@Override
	public Comparator<T> comparator() {
		return comparator;
	}

	/**
	 * Every page load asks the tree to cache the page.
	 */
	private boolean shouldCache() {
		return true;
	}

	@Override
	public boolean hasNext() {
		advance();
		return ! exhausted;
	}

	@Override
	public T next() {
		advance();
		return pageIterator.next();
	}

	/**
	 * Moves to the next page only once the current page iterator is empty, and stops after endPage
	 * even if the keys iterator has more cursors; exhausted, once set here, is never cleared.
	 */
	private void advance() {
		if (!pageIterator.hasNext()) {

            // Counts one sequential step each time the current page runs dry, before it is known
            // whether another page follows.
            cacheStrategy.incrementConsecutiveSequentialPages();

			// End of page -> load next page
			if (!exhausted && keysIterator.hasNext() && currentPage.getID() != endPage) {
				final KeysCursor<T> entry = keysIterator.next();
				loadPage(entry.page, null);
			} else {
				exhausted = true;
			}
		}
	}

	@Override
	public T skipTo(final T key) {
		if (exhausted) return null;

		// Stays on the current page while it still has elements and key is not after its last
		// element.
		boolean inCurrentPage = pageIterator.hasNext() && comparator.compare(key, currentPage.getLast()) <= 0;

		// If `key` is not contained in the current page then move to a later page.
		if (!inCurrentPage) {

			// Otherwise moves the keys iterator to the page that may hold key and loads that page
			// from its start; finding no such page ends the iteration.
			boolean found = keysIterator.skipToPageContaining(key);
			if (!found) {
				exhausted = true;
				return null;
			}

			final KeysCursor<T> entry = keysIterator.next();
			loadPage(entry.page, null);
		}

		T skipped = pageIterator.skipTo(key);

		if (skipped == null) {
			// Skip to the first element of a new page or completely exhausted
			advance();
			skipped = exhausted ? null : pageIterator.next();
		}

		// if `skipped` is beyond endKey, exhaust the iterator
		if (endKey != null && skipped != null && comparator.compare(skipped, endKey) > 0) {
			skipped = null;
			exhausted = true;
		}

		// Recomputes exhausted from the final result: null or beyond endKey means no more
		// elements, while an element equal to endKey is still returned here.
		exhausted = skipped == null || (endKey != null && comparator.compare(skipped, endKey) > 0);

		assert skipped == null || comparator.compare(key, skipped) <= 0;

		return skipped;
	}

	/**
	 * On endPage the page iterator starts at the page's first element and is cut at endKey; on
	 * other pages it starts at startKey when one is given. Each load counts as a skipped page,
	 * which resets the sequential streak.
	 */
	private void loadPage(final long pageID, final T startKey) {
		try {
            cacheStrategy.incrementConsecutiveSkippedPages();
			this.currentPage = tree.getPage(pageID, shouldCache());
		} catch (IndexException e) {
			throw new RuntimeException(e);
		}
		if (pageID != endPage) {
			pageIterator = (startKey == null) ? currentPage.iterator() : currentPage.iterator(startKey);
		} else {
			pageIterator = (endKey == null) ? currentPage.iterator() : currentPage.iterator(currentPage.getFirst(), endKey);
		}
	}

	private interface CacheStrategy {

		public void incrementConsecutiveSkippedPages();

		public void incrementConsecutiveSequentialPages();
	}

    private static final class BoundedCacheStrategy	extends AbstractCacheStrategy {

        private final long capacity;

        protected BoundedCacheStrategy(final long capacity) {
            this.capacity = capacity;
        }
    }

	/**
	 * Each increment resets the opposite consecutive counter, so the two consecutive counts track
	 * only the current streak, while the totals keep growing and totalPageReads counts both kinds.
	 */
	public static abstract class AbstractCacheStrategy implements CacheStrategy {
        protected long numConsecutiveSkippedPages;
        protected long numConsecutiveSeqPageReads;
        protected long totalSequentialPages;
        protected long totalSkippedPages;
        protected long totalPageReads;



        @Override
        public void incrementConsecutiveSequentialPages() {
            numConsecutiveSkippedPages = 0;
            numConsecutiveSeqPageReads++;
            totalSequentialPages++;
            totalPageReads++;
        }

        @Override
        public void incrementConsecutiveSkippedPages() {
            numConsecutiveSeqPageReads = 0;
            numConsecutiveSkippedPages++;
            totalSkippedPages++;
            totalPageReads++;
        }
    }

    private static final class UncachedStrategy extends AbstractCacheStrategy {
    }
}
