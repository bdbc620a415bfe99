package com.clarkparsia.stardog.index.disk.btree;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongObjectOpenHashMap;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.KeysCursor;
import com.clarkparsia.stardog.index.disk.TreePage;
import com.clarkparsia.stardog.index.disk.TreePageFullException;
import com.clarkparsia.stardog.index.disk.TreePageManager;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.util.BinaryFunction;
import com.clarkparsia.stardog.util.SkippingIterators;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkState;

/**
 * An on-disk B+Tree.
 *
 *
 * @see TreePage
 * @see TreePageManager
 */
public final class BPlusTreeImpl<T> implements BPlusTree<T> {

	private static final Logger logger = LoggerFactory.getLogger(BPlusTreeImpl.class);

	/**
	 * Static counter shared by all trees; each tree takes the next value as its id when
	 * constructed.
	 */
	private static long instanceCounter = 0;

	/**
	 * Cache keys carry this id, so invalidateCache drops only this tree's entries even when the
	 * cache holds pages of other trees.
	 */
	private final long instanceId = instanceCounter++;

	/**
	 * The current state of this tree
	 */
	private State state;

	/**
	 * Page manager for the B+Tree
	 */
	private final TreePageManager<T> pageManager;

	/** A mapping between the first element on each page in the tree and the page id */
	private Keys<T> keys;

	/**
	 * Parent tree, only used for pending frees
	 */
	private BPlusTreeImpl<T> parent;

	/** 
	 * Mapping of pageId to dirty pages that have been modified in this tree and need to be persisted 
	 */
	private LongObjectOpenHashMap<TreePage<T>> dirtyPages;

	/**
	 * List of pending pages, only used by READABLE tree copies
	 */
	private LongArrayList pendingFreePages;

	/**
	 * List of pages that have been cleared but not yet removed from the disk
	 */
	private LongArrayList clearedPages;

	/**
	 * An optional cache of recently accessed leaf pages in this tree.
	 */
	private final Cache<BPlusTreePageKey, TreePage<?>> pageCache;
	private final Supplier<Cache<BPlusTreePageKey, TreePage<?>>> cacheSupplier;

	private final Lock lock = new ReentrantLock();

	/**
	 * The states this tree can be in.  Once DISPOSED the tree can never be
	 * used again and any attempt to use it is illegal.
	 * In the WRITABLE state it can be modified and also spawn a child tree
	 * by using {@link BPlusTreeImpl#copy()}, which makes this tree READABLE.
	 */
	private enum State {
		/**
		 * An writable tree
		 */
		WRITABLE,

		/**
		 * A tree that is read-only
		 */
		READABLE,

		/**
		 * A disposed tree that should not be used anymore
		 */
		DISPOSED
	}

	public BPlusTreeImpl(final PageManager manager,
	                     final Page keysPage,
	                     final Page valuesPage,
	                     final TreePage.Factory pageFactory,
	                     final Keys.Factory keysFactory,
	                     final SortedDataCompressor<T> compressor,
	                     final Comparator<T> cmp,
	                     final Supplier<Cache<BPlusTreePageKey, TreePage<?>>> cacheSupplier) throws IOException

	{
		this(null, keysFactory.create(keysPage, valuesPage, compressor, cmp), new TreePageManagerImpl<>(manager, pageFactory, compressor, cmp), cacheSupplier);
	}
	/**
	 * Create a B+Tree for the given manager
	 *
	 * @param oldTree
	 * @param keys
	 * @param pageManager the manager to allocate new pages
	 */
	private BPlusTreeImpl(final BPlusTreeImpl<T> oldTree,
	                      final Keys<T> keys,
	                      final TreePageManager<T> pageManager,
	                      final Supplier<Cache<BPlusTreePageKey, TreePage<?>>> cacheSupplier)
	{
		this.parent = oldTree;
		this.keys = keys;
		this.pageManager = pageManager;
		this.dirtyPages = new LongObjectOpenHashMap<>();
		this.cacheSupplier = cacheSupplier;
		this.pageCache = cacheSupplier.get();
		this.pendingFreePages = null;

		this.state = State.WRITABLE;
		this.clearedPages = null;
	}

	@Override
	public boolean isReadOnly() {
		return state == State.READABLE;
	}

	@Override
	public BPlusTreeImpl<T> copy() {
		// A copy may only be taken after persist, because the child shares the page manager and
		// reads pages through the saved keys.
		checkState(state == State.WRITABLE);
		checkState(dirtyPages.isEmpty());

		// This tree becomes read-only; pages the child rewrites are parked in pendingFreePages
		// instead of being freed while this tree can still read them.
		state = State.READABLE;
		this.pendingFreePages = new LongArrayList();
		return new BPlusTreeImpl<>(this, keys.copy(), pageManager, cacheSupplier);
	}

	@Override
	public void dispose()
	{
		lock.lock();
		try {
			// Locks are taken child first, then parent, holding one ancestor lock at a time while
			// skipping ancestors that are already disposed.
			while (parent != null) {
				// we can only free from a parent tree if we are still allowed to modify them
				parent.lock.lock();
				if (parent.state != State.DISPOSED)
					break;
				// otherwise we have to travel further up to a tree that is not disposed
				parent.lock.unlock();
				parent = parent.parent;
			}

			if (state == State.WRITABLE)
			{
				// No live ancestor shares these pages, so every page the keys point to can be
				// freed.
				if (parent == null) {
					for (KeysCursor<T> cursor : keys)
						pageManager.freePage(cursor.page);
				}
				else {
					// do not free anything modified in this branch.  The parent
					// tree becomes writable again.
					parent.state = State.WRITABLE;
					// Frees deferred for this child are dropped; those pages stay allocated
					// because the parent still refers to them.
					parent.pendingFreePages = null;
				}
			}
			else if (state == State.READABLE) {
				// No reader is left for the deferred pages, so they are freed now.
				if (parent == null) {
					for (LongCursor pendingFreePage : pendingFreePages)
						pageManager.freePage(pendingFreePage.value);
				}
				else {
					// An ancestor may still read these pages, so their release is handed up to it.
					parent.pendingFreePages.addAll(pendingFreePages);
				}
			}

			if (pageCache != null)
				invalidateCache();

			pendingFreePages = null;
			keys = null;

			state = State.DISPOSED;
		}
		finally {
			lock.unlock();
			// After the loop, parent is either null or the nearest non-disposed ancestor, whose
			// lock is still held here.
			if (parent != null) parent.lock.unlock();
		}
	}

	private void invalidateCache() {
		if (pageCache != null) {
			final Iterable<BPlusTreePageKey> keys =
				Iterables.filter(pageCache.asMap().keySet(), new Predicate<BPlusTreePageKey>() {
					@Override
					public boolean apply(BPlusTreePageKey input) {
						return input.instanceId() == instanceId;
					}
				});

			pageCache.invalidateAll(keys);
		}
	}

	@Override
	public Comparator<T> comparator() {
		return keys.comparator();
	}

	public Collection<TreePage<T>> getDirty() {
		// Returns a new list, so callers can iterate it while the tree changes.
		final List<TreePage<T>> result = Lists.newArrayList();
		for (LongObjectCursor<TreePage<T>> cursor : dirtyPages)
			result.add(cursor.value);
		return result;
	}

	/**
	 * Drops the cached copy so a later read after persist cannot return the old contents.
	 */
	private void markDirty(final TreePage<T> page)
	{
		if (pageCache != null)
			pageCache.invalidate(BPlusTreePageKey.of(instanceId, page.getID()));

		dirtyPages.put(page.getID(), page);
	}

	public TreePage<T> getPage(final long pageId, boolean cache) throws IndexException {
		// Dirty pages come first so unpersisted changes are always seen; after that the cache,
		// then disk.
		TreePage<T> result = dirtyPages.get(pageId);
		if (result == null && pageCache != null)
			result = (TreePage<T>) pageCache.getIfPresent(BPlusTreePageKey.of(instanceId, pageId));

		// Pages are cached only when the caller asks and a cache exists.
		if (result == null) {
			result = pageManager.getPage(pageId);

			// Only cache pages whose compressor reports an uncompressed size.
			if (cache && pageCache != null && result.getCompressor().uncompressedSize() != -1)
				pageCache.put(BPlusTreePageKey.of(instanceId, pageId), result);
		}

		return result;
	}

	/**
	 * @param element
	 * @return the TreePage containing the given value or <code>null</code> if no page contains the value
	 * @throws IndexException
	 */
	private TreePage<T> findPage(T element, boolean cache) throws IndexException {
		// -1 means no page covers the element. insert treats that as sorting before every key and
		// uses the first page.
		long pageId = keys.getPage(element);
		if (pageId != -1L)
			return getPage(pageId, cache);
		else
			return null;
	}

	@Override
	public boolean contains(final T element) throws IndexException {
		return contains(element, true);
	}

	@Override
	public boolean delete(final T element) throws IndexException {
		checkState(state == State.WRITABLE);

		final TreePage<T> page = findPage(element, false);
		if (page != null) {
			// The key entry is indexed by the page's first element, which may be the one being
			// deleted, so it is read beforehand.
			T pageFirst = page.getFirst();
			boolean result = page.delete(element);
			if (result) {
				markDirty(page);
				keys.updateTotalSize(-1);
				if (page.isEmpty())
					keys.delete(pageFirst);
			}

			return result;
		}

		return false;
	}

	@Override
	public boolean insert(final T element) throws IndexException {
		checkState(state == State.WRITABLE);

		TreePage<T> page = findPage(element, false);
		if (page == null) {
			// Insert into first page
			long pageId = keys.getFirstPage();
			if (pageId != -1L) {
				page = getPage(pageId, false);
				// The first page's key is lowered to the new element so later lookups route it to
				// this page.
				keys.update(element, pageId);
			}
			else  {
				page = pageManager.newPage();
				keys.insert(element, page.getID());
			}
		}

		boolean result = page.insert(element);
		if (result) {
			keys.updateTotalSize(1);
			markDirty(page);
		}

		return result;
	}


	@Override
	public boolean applyChanges(final IndexedCollection<T> insertions, final IndexedCollection<T> deletions) throws IndexException {
		checkState(state == State.WRITABLE);

		// Non-short-circuit | so deletions run even when insertions changed something.
		return insertAll(insertions) | deleteAll(deletions);
	}

	private boolean insertAll(final IndexedCollection<T> elements) throws IndexException {
		if (elements.size() == 0)
			return false;

		long oldSize = size();
		if (oldSize == 0) {
			// Empty btree
			final TreePage<T> page = pageManager.newPage();
			if (page.applyChanges(elements, IndexUtils.<T>emptyCollection()))
				markDirty(page);

			keys.insert(page.getFirst(), page.getID());
			keys.updateTotalSize(page.size());
		}
		else {
			long prevPageId = -1;

			ObjectArrayList<T> chunk = new ObjectArrayList<>();
			// Grouping relies on the elements arriving sorted, so values bound for one page are
			// consecutive. The first flush runs with an empty chunk and does nothing.
			for (T value: elements) {
				long pageId = keys.getPage(value);
				if (prevPageId != pageId) {
					// If we get here, we are beginning to populate a new chunk
					insertChunk(chunk.buffer, chunk.elementsCount, prevPageId);
					chunk.clear();
					prevPageId = pageId;
				}

				chunk.add(value);
			}

			insertChunk(chunk.buffer, chunk.elementsCount, prevPageId);
		}

		// Reports a change only when the net element count differs.
		return oldSize != size();
	}

	/**
	 * Inserts a chunk of sorted elements into the page with id {@code pageId}.
	 * Assumes that the elements will be inserted into the same page. If this
	 * assumption is broken, this method might skip some elements
	 */
	private void insertChunk(T[] elements, int len, long pageId) throws IndexException {
		if (len == 0) return;

		TreePage<T> page = null;

		// First page in the index
		if (pageId == -1) {
			pageId = keys.getFirstPage();
			page = getPage(pageId, false);
			// Lowers the first page's key to the smallest element of the chunk.
			keys.update(elements[0], page.getID());
		}
		else {
			page = getPage(pageId, false);
		}

		insertChunkIntoPage(elements, len, page);
	}

	private void insertChunkIntoPage(final T[] elements, final int len, final TreePage<T> page) throws IndexException
	{
		if (len == 1) {
			if (page.insert(elements[0])) {
				keys.updateTotalSize(1);
				markDirty(page);
			}
		}
		else {
			long oldSize = page.size();

			if (page.applyChanges(SortedArray.build(elements, len, comparator()), IndexUtils.<T>emptyCollection())) {
				markDirty(page);
				keys.updateTotalSize(page.size() - oldSize);
			}
		}
	}

	private boolean deleteAll(final IndexedCollection<T> elements) throws IndexException {
		long oldSize = size();

		if (elements.size() == 0 || oldSize == 0)
			return false;

		long prevPageId = -1;

		ObjectArrayList<T> chunk = new ObjectArrayList<>();
		for (T value: elements) {
			long pageId = keys.getPage(value);
			if (prevPageId != pageId) {
				// If we get here, we are beginning to populate a new chunk
				deleteChunk(chunk.buffer, chunk.elementsCount, prevPageId);
				chunk.clear();
				prevPageId = pageId;
			}

			chunk.add(value);
		}

		deleteChunk(chunk.buffer, chunk.elementsCount, prevPageId);

		return size() != oldSize;
	}

	private void deleteChunk(T[] elements, int len, long pageId) throws IndexException {
		// pageId -1 means the values sort before every key, so none of them can be present.
		if (len == 0 || pageId == -1)
			return;

		final TreePage<T> page = getPage(pageId, false);
		// Taken before deleting, because the key entry must be removed under the page's original
		// first element.
		T pageFirst = page.getFirst();

		if (len == 1) {
			if (page.delete(elements[0])) {
				markDirty(page);
				keys.updateTotalSize(-1);
			}
		}
		else {
			long oldSize = page.size();
			// Batch delete
			if (page.applyChanges(IndexUtils.<T>emptyCollection(), SortedArray.build(elements, len, comparator())))
			{
				markDirty(page);
				keys.updateTotalSize(page.size() - oldSize);
			}
		}

		if (page.isEmpty()) {
			// Remove the page from the tree
			keys.delete(pageFirst);
		}
	}

	@Override
	public T get(T value) throws IndexException {
		return get(value, true);
	}

	@Override
	public boolean apply(T update, BinaryFunction<T, T, T> updateFn) throws IndexException {
		checkState(state == State.WRITABLE);

		boolean changed = false;
		final TreePage<T> page = findPage(update, false);
		if (page != null) {
			long oldSize = page.size();
			T oldFirst = page.getFirst();
			if (page.apply(update, updateFn)) {
				markDirty(page);
				keys.updateTotalSize(page.size() - oldSize);

				if (page.isEmpty())
					keys.delete(oldFirst);
				else if (page.getID() == keys.getFirstPage() &&
						page.getFirst() != oldFirst)
					keys.update(oldFirst, page.getID());
				changed = true;
			}
		}
		else {
			changed |= insert(update);
		}

		return changed;
	}

	@Override
	public boolean apply(IndexedCollection<T> update, BinaryFunction<T, T, T> updateFn) throws IndexException {
		checkState(state == State.WRITABLE);

		// On an empty tree the values are inserted as they are, without calling updateFn.
		if (size() == 0)
			return insertAll(update);

		boolean changed = false;

		long prevPageId = -1;
		ObjectArrayList<T> chunk = new ObjectArrayList<>();
		for (T value: update) {
			long pageId = keys.getPage(value);

			if (prevPageId != pageId) {
				// If we get here, we are beginning to populate a new chunk

				changed |= applyChunk(chunk.buffer, chunk.elementsCount, updateFn, prevPageId);
				chunk.clear();
				prevPageId = pageId;
			}

			chunk.add(value);
		}

		changed |= applyChunk(chunk.buffer, chunk.elementsCount, updateFn, prevPageId);

		return changed;
	}

	private boolean applyChunk(T[] elements, int len, BinaryFunction<T, T, T> op, long pageId) throws IndexException {
		if (len == 0) return false;

		TreePage<T> page = null;

		// First page in the index
		if (pageId == -1) {
			// Values sorting before every key go to the first page, whose key is lowered to the
			// chunk's first element.
			pageId = keys.getFirstPage();
			page = getPage(pageId, false);
			keys.update(elements[0], page.getID());
		}
		else {
			page = getPage(pageId, false);
		}

        return applyChunkToPage(elements, len, op, page);
	}

	private boolean applyChunkToPage(final T[] elements, final int len, final BinaryFunction<T, T, T> op,
	                                 final TreePage<T> page) throws IndexException {
		boolean changed = false;

		long oldSize = page.size();
		T oldFirst = page.getFirst();
		if (len == 1) {
			changed = page.apply(elements[0], op);
		}
		else {
			changed = page.apply(SortedArray.build(elements, len, comparator()), op);
		}

		if (changed) {
			markDirty(page);
			keys.updateTotalSize(page.size() - oldSize);

			if (page.isEmpty())
				keys.delete(oldFirst);
			else if (page.getID() == keys.getFirstPage() &&
			         page.getFirst() != oldFirst)
				keys.update(oldFirst, page.getID());
		}
		return changed;
	}

	@Override
	public long size() {
		return keys.getTotalSize();
	}

	public Keys<T> getKeys() {
		return keys;
	}

	public TreePageManager<T> getPageManager() {
		return pageManager;
	}

	@Override
	public SkippingIterator<T> iterator(T first, T last) {
		return iterator(first, last, true);
	}

	private long startPageFor(T first) {
		long pageId = -1;
		if (first != null)
			pageId = keys.getPage(first);

		// A null start, or one before every key, starts at the first page.
		if (pageId == -1)
			pageId = keys.getFirstPage();

		return pageId;
	}

	private long endPageFor(T last) {
		// If last is null, than this iterator will stream until the end of the tree.
		if (last == null) {
			return keys.getLastPage();
		}
		else {
			// Also -1 when last sorts before every key, which yields an empty iterator.
			return keys.getPage(last);
		}
	}


	@Override
	public SkippingIterator<T> iterator(T first) {
		return iterator(first, null, true);
	}

	@Override
	public SkippingIterator<T> iterator() {
		return iterator(null, null, true);
	}

	/**
	 * A page is freed at once only when no live ancestor exists; otherwise it waits in the nearest
	 * non-disposed ancestor's pending list.
	 */
	private void releasePage(long pageId) {
		while (parent != null && parent.state == State.DISPOSED)
			parent = parent.parent;
		if (parent == null)
			pageManager.freePage(pageId);
		else
			parent.pendingFreePages.add(pageId);
	}

	@Override
	public void persist() throws IndexException {
		try {
			// Pages dropped by clear are released only here, so until persist they stay readable.
			if (clearedPages != null) {
				for (LongCursor page : clearedPages)
					releasePage(page.value);
				clearedPages = null;
			}
			persistDirtyPages();

			// Persist the keys
			keys.save();

			// Cached pages may refer to ids just released or rewritten, so this tree's entries are
			// dropped.
			if (pageCache != null)
				invalidateCache();
		}
		catch (IOException e) {
			throw new IndexException("Unable to persist B+Tree keys", e);
		}
	}

	private void persistDirtyPages() throws IndexException {
		if (dirtyPages.isEmpty())
			return;

		logger.debug("Persisting {} dirty pages", dirtyPages.size());

		for (LongObjectCursor<TreePage<T>> cursor : dirtyPages) {
			TreePage<T> page = cursor.value;
			// Empty pages are not written; their key entry was already removed when they became
			// empty.
			if (page.isEmpty()) {
				if (page.isNew() == false)
					releasePage(page.getID());
				continue;
			}

			// Copy-on-write: a page already on disk is never overwritten. It goes to a fresh page
			// and the old id is released, so a read-only parent keeps its contents.
			if (page.isNew() == false)
			{
				// Free the old page
				releasePage(page.getID());

				page = pageManager.newPage(page);
				// Points the key entry at the new page id.
				keys.update(page.getFirst(), page.getID());
			}

			persistPage(page);
		}

		dirtyPages.clear();
	}

	private void persistPage(final TreePage<T> page) throws IndexException {
		final Queue<TreePage<T>> queue = new ArrayDeque<>();

		queue.add(page);
		while (!queue.isEmpty()) {
			TreePage<T> current = queue.remove();
			try {
				current.persist();
			}
			catch (TreePageFullException e) {
				int size = (int) current.size();
				// Splits so each part is about 90% full. For example, 1000 elements with a max
				// count of 400 give 1000 / 360 = 2.78, so 3 parts. Math.max keeps the divisor at
				// least 1.
				int count = (int) Math.ceil(size / Math.max(1.0, e.getMaxCount() * .9));
				for (TreePage<T> child : current.split(count, pageManager)) {
					// Reinsert the keys values
					keys.insert(child.getFirst(), child.getID());
					// A new page may still be too large, so it goes back on the queue and can be
					// split again.
					queue.add(child);
				}

				// If we couldn't insert it logically, then we should definitely be able to store them physically
				current.persist();
			}
		}
	}

	@Override
	public void clear() throws IndexException {
		checkState(state == State.WRITABLE);

		// clear dirty pages because when the actual clear() is called next,
		// they'll be destroyed any-way. all work is discarded.
		this.dirtyPages.clear();
		if (this.clearedPages == null)
			this.clearedPages = new LongArrayList();
		for (KeysCursor<T> cursor : keys)
			clearedPages.add(cursor.page);
		this.keys.clear();
	}

	/**
	 * Returns the b+tree key/value structure as a string.  Only intended to
	 * be used for debugging purposes.
	 */
	public String debugString() throws IndexException {
		StringBuilder b = new StringBuilder();
		for (KeysCursor<T> cursor : keys) {
			long pageId = cursor.page;
			b.append(cursor.key).append("->").append(pageId).append(" ");
			Joiner.on(",").appendTo(b, getPage(pageId, false));
			b.append("\n");
		}
		return b.toString();
	}

	@Override
	public String toString() {
		return "BPlusTree(" + System.identityHashCode(this) + ")";
	}

	@Override
	public List<SkippingIterator<T>> partitionedIterators(int nSplits) {
		List<? extends T> splitPoints = keys.partitionKeys(nSplits);
		List<SkippingIterator<T>> result = Lists.newArrayList();

		int i;
		for (i = 0; i < splitPoints.size(); i++) {
			// Each iterator runs from its split point to the next one, and the last has no upper
			// bound.
			result.add(iterator(splitPoints.get(i), i == splitPoints.size() - 1 ? null : splitPoints.get(i + 1)));
		}

		// Pads with empty iterators up to nSplits when there are fewer split points.
		for (; i < nSplits; i++)
			result.add(SkippingIterators.<T>emptyIterator());

		return result;
	}

	public SkippingIterator<T> iterator(boolean cache) {
		return iterator(null, null, cache);
	}

	public SkippingIterator<T> iterator(T first, boolean cache) {
		return iterator(first, null, cache);
	}

	public SkippingIterator<T> iterator(T first, T last, boolean cache) {

		long firstPage = startPageFor(first);
		long lastPage = endPageFor(last);

		if (lastPage == -1)
			// no pages in this tree
			return SkippingIterators.emptyIterator();

		if (firstPage == lastPage) {
			try {
				if (last != null)
					return getPage(firstPage, cache).iterator(first, last);
				else if (first != null)
					return getPage(firstPage, cache).iterator(first);
				else
					return getPage(firstPage, cache).iterator();
			}
			catch (IndexException e) {
				throw Throwables.propagate(e);
			}
		}
		else {
			// The range spans several pages, so iteration crosses page boundaries.
			return new MultiPageRangeIterator<T>(this, first, firstPage, last, lastPage);
		}
	}

	public boolean contains(T value, boolean cache) throws IndexException {
		try {
			final TreePage<T> page = findPage(value, cache);
			if (page != null) {
				return page.contains(value);
			}
			else
				return false;
		}
		catch (IndexException e) {
			// Read failures are logged and reported as absent, not thrown.
			logger.warn("Problem acessing page with value = " + value, e);
			return false;
		}
	}

	public T get(T value, boolean cache) throws IndexException {
		final TreePage<T> page = findPage(value, cache);
		if (page != null)
			return page.get(value);
		else
			return null;

	}
}
