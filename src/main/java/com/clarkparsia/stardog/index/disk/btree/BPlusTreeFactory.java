package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.TreePage;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.util.SizeFunction;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.ForwardingCache;
import com.google.common.cache.Weigher;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Comparator;

/**
 * <p>
 * A helper class for constructing BPlusTree
 * instances with various configurations.
 * </p>
 *
 */
public final class BPlusTreeFactory<T> {

	private final Keys.Factory keysFactory;
	private final TreePage.Factory pageFactory;

	private int cacheSize;
	private long cacheBytes;
	private SizeFunction<TreePage<T>> sizeFunction;
	private SortedDataCompressor<T> dataCompressor;
	private Comparator<T> dataComparator;

	/**
	 * Typed with Object so one instance can serve trees of any element type; build() casts it to
	 * the caller's type. Null when index caching is disabled.
	 */
	private static final Cache<BPlusTreePageKey, TreePage<Object>> sharedCache;

	static {
		// init our shared cache according to those Stardog configs
		if (StardogConfiguration.get().INDEX_CACHING_ENABLED) {
			// One cache shared by every tree that sets no cache of its own. Weak values let
			// unreferenced pages be collected before the weight limit is reached.
			sharedCache = CacheBuilder.newBuilder()
									  .weakValues()
									  .maximumWeight(StardogConfiguration.get().INDEX_CACHE_SIZE)
									  .weigher(new PageCacheWeigher<>())
									  .build();
		}
		else {
			sharedCache = null;
		}
	}

	@Deprecated
	BPlusTreeFactory() {
		this(new ArrayKeys.Factory(), new ArrayTreePage.Factory());
	}

	@Inject
	BPlusTreeFactory(final Keys.Factory theKeysFactory, final TreePage.Factory thePageFactory) {
		// -1 marks a cache limit as unset. build() relies on this to choose which cache to use.
		cacheSize = -1;
		cacheBytes = -1;
		sizeFunction = null;
		dataCompressor = null;
		dataComparator = null;

		keysFactory = theKeysFactory;
		pageFactory = thePageFactory;
	}

    /**
     * <p>
     * Creates a new BPlusTreeFactory with the default keys and page factories.
     * </p>
     *
     * @return a new factory
     */
    public static <T> BPlusTreeFactory<T> factory() {
		return new BPlusTreeFactory<T>();
	}

	public static <T> BPlusTreeFactory<T> factory(final SortedDataCompressor<T> theDataCompressor,
	                                              final Comparator<T> theDataComparator) {
		return new BPlusTreeFactory<T>().compressor(theDataCompressor).comparator(theDataComparator);
	}

	public static <T> BPlusTreeFactory<T> factory(final Keys.Factory theKeysFactory,
	                                              final TreePage.Factory thePageFactory) {
		return new BPlusTreeFactory<T>(theKeysFactory, thePageFactory);
	}

    /**
     * Caches up to {@code size} pages in memory. The maximum size must be greater than 0 and this method is mutually exclusive
     * to {@link #cache(long, com.clarkparsia.stardog.util.SizeFunction)}. Note that the maximum cache size is a best effort.
     *
     * @param size the maximum number of cached pages
     * @return this factory
     */
    public BPlusTreeFactory<T> cache(int size) {
		// Setting a page-count limit clears any byte limit. Whichever cache call came last
		// therefore wins.
		Preconditions.checkArgument(size > 0, "Cache size must be a positive number");

		// a cap by page count and by byte size are mutually exclusive
		this.cacheBytes = -1;
		this.sizeFunction = null;

		this.cacheSize = size;
		return this;
	}

    /**
     * Caches at most {@code bytes} bytes of pages in memory. The maximum size must be greater than 0, a {@link com.clarkparsia.stardog.util.SizeFunction} for the
     * {@link com.clarkparsia.stardog.index.disk.TreePage}s must be given, and this method is mutually exclusive to {@link #cache(int)}.
     * Note that the maximum cache size is a best effort.
     *
     * @param bytes the maximum number of cached bytes
     * @param sizer the function giving the size of a page
     * @return this factory
     */
    public BPlusTreeFactory<T> cache(long bytes, SizeFunction<TreePage<T>> sizer) {
		// A byte limit cannot work without a way to weigh pages, so the sizer is required.
		Preconditions.checkNotNull(sizer, "A weigher must be specified if you are providing a max cache size in bytes");
		Preconditions.checkArgument(bytes > 0, "Cache size in bytes must be a positive number");

		// a cap by page count and by byte size are mutually exclusive
		this.cacheSize = -1;

		this.sizeFunction = sizer;
		this.cacheBytes = bytes;

		return this;
	}

	public BPlusTreeFactory<T> compressor(final SortedDataCompressor<T> theDataCompressor) {
		Preconditions.checkNotNull(theDataCompressor, "Cannot provide a null data compressor");

		this.dataCompressor = theDataCompressor;
		return this;
	}

	public BPlusTreeFactory<T> comparator(final Comparator<T> theDataComparator) {
		Preconditions.checkNotNull(theDataComparator, "Cannot provide a null comparator");

		this.dataComparator = theDataComparator;
		return this;
	}

	public BPlusTree<T> build(PageManager thePageMgr, Page theRootPage, Page theHeaderPage) throws IOException {
		Preconditions.checkState(dataComparator != null, "BPlusTree requires a comparator.");
		Preconditions.checkState(dataCompressor != null, "BPlusTree requires a sorted data compressor");

		// Used when no limit is set and shared caching is disabled, in which case the supplier
		// yields null. The order of precedence is page count, then bytes, then the shared cache.
		Supplier<Cache<BPlusTreePageKey, TreePage<T>>> cacheSupplier = Suppliers.ofInstance(null);

		if (cacheSize != -1) {
			cacheSupplier = new CountCacheSupplier<T>(cacheSize);
		}
		else if (cacheBytes != -1) {
			cacheSupplier = new WeightedCacheSupplier<T>(cacheBytes, new SizeWeigher<T>(sizeFunction));
		}
		else if (StardogConfiguration.get().INDEX_CACHING_ENABLED) {
			// All trees built this way get the same cache instance; the count and weighted
			// suppliers build a new cache on every get().
			cacheSupplier = new SharedCacheSupplier<T>((Cache) sharedCache);
		}

		return new BPlusTreeImpl<T>(thePageMgr, theRootPage, theHeaderPage, pageFactory, keysFactory, dataCompressor, dataComparator, (Supplier) cacheSupplier);
	}

	/**
	 * A Cache wrapper that keeps a secondary weighted cache in front of the wrapped cache. The first
	 * insertion of a key goes to the secondary cache; a key that is inserted again while still held
	 * there is moved into the wrapped cache.
	 */
	public static class InceptionCache<K, V> extends ForwardingCache<K, V> {

		private final Cache<K, V> mainCache;
		private final Cache<K, V> weightCache;

		public InceptionCache(Cache<K, V> cache, long maxWeight, Weigher<K, V> weigher) {
			this.mainCache = cache;
			this.weightCache = CacheBuilder.newBuilder()
										   .weakValues()
										   .maximumWeight(maxWeight)
										   .weigher(weigher)
										   .build();
		}

		@Override
		protected Cache<K, V> delegate() {
			// Reads, and anything not overridden, go to the main cache only. A page held only in
			// the weight cache is therefore a miss for getIfPresent.
			return mainCache;
		}

		@Override
		public void put(K key, V value) {
			// A key reaches the main cache only when it is put a second time while still held in
			// the weight cache. If it was evicted or collected in between, it starts over in the
			// weight cache.
			if (weightCache.getIfPresent(key) != null) {
				// second insertion goes to main cache
				weightCache.invalidate(key);
				mainCache.put(key, value);
			}
			else {
				// by default, all insertions go to the weight cache
				weightCache.put(key, value);
			}
		}

		@Override
		public void invalidate(Object key) {
			// Both layers are cleared so that a stale page cannot be promoted later.
			super.invalidate(key);
			weightCache.invalidate(key);
		}

		@Override
		public void invalidateAll() {
			super.invalidateAll();
			weightCache.invalidateAll();
		}

		@Override
		public void invalidateAll(Iterable<?> keys) {
			super.invalidateAll(keys);
			weightCache.invalidateAll(keys);
		}

		@Override
		public void cleanUp() {
			super.cleanUp();
			weightCache.cleanUp();
		}
	}

	private static class SizeWeigher<T> implements Weigher<BPlusTreePageKey, TreePage<T>> {

		private final SizeFunction<TreePage<T>> sizer;

		private SizeWeigher(SizeFunction<TreePage<T>> sizer) {
			this.sizer = sizer;
		}

        /**
         * the weight of a page is a fixed 24 bytes plus the size of the page itself, as returned by the sizer
         */
        @Override
        public int weigh(BPlusTreePageKey key, TreePage<T> page) {
            // The weight is 24 plus the sizer's result; for example, a page sized 1000 weighs
            // 1024.
            return 24 + sizer.sizeOf(page);
        }
	}

	private class WeightedCacheSupplier<T> implements Supplier<Cache<BPlusTreePageKey, TreePage<T>>> {

		private final long maxWeight;
		private final Weigher<BPlusTreePageKey,TreePage<T>> weigher;

		public WeightedCacheSupplier(long maxWeight, Weigher<BPlusTreePageKey,TreePage<T>> weigher) {
			this.maxWeight = maxWeight;
			this.weigher = weigher;
		}

		@Override
		public Cache<BPlusTreePageKey, TreePage<T>> get() {
			return CacheBuilder.newBuilder().weakValues().maximumWeight(maxWeight).weigher(weigher).build();
		}
	}

	private static class CountCacheSupplier<T> implements Supplier<Cache<BPlusTreePageKey, TreePage<T>>> {
		private final int capacity;

		private CountCacheSupplier(int capacity) {
			this.capacity = capacity;
		}

        @Override
        public Cache<BPlusTreePageKey, TreePage<T>> get() {
            // Caps the cache by entry count, with the initial capacity preallocated to that cap.
            // Weak values may drop pages before the cap is reached.
            return CacheBuilder.newBuilder().weakValues().initialCapacity(capacity).maximumSize(capacity).build();
        }
    }

	private static class SharedCacheSupplier<T> implements Supplier<Cache<BPlusTreePageKey, TreePage<T>>> {

		private final Cache<BPlusTreePageKey, TreePage<T>> cache;

		private SharedCacheSupplier(Cache<BPlusTreePageKey, TreePage<T>> cache) {
			this.cache = cache;
		}

		@Override
		public Cache<BPlusTreePageKey, TreePage<T>> get() {
			return cache;
		}
	}
}
