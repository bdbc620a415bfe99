package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.disk.TreePage;
import com.google.common.cache.Weigher;

/**
 * Weighs a cached page by its uncompressed size: the fixed 24 bytes of a cache entry plus the
 * number of elements times the size of one element as reported by the page's compressor. Only pages
 * whose compressor reports a size are put in a cache (see BPlusTreeImpl#getPage).
 */
final class PageCacheWeigher<T> implements Weigher<BPlusTreePageKey, TreePage<T>> {

	@Override
	public int weigh(final BPlusTreePageKey theKey, final TreePage<T> thePage) {
		// For example, 200 elements of 40 bytes each weigh 24 + 8000 = 8024.
		return (int) (24 + thePage.size() * thePage.getCompressor().uncompressedSize());
	}
}
