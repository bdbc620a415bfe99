/*
 * Keeps the leaf-page index of a B+tree in memory as a TreeMap from each page's key to its page
 * ID. The map is read from and written to two pages: one holds the compressed keys, the other the
 * compressed page pointers plus a total size. A key belongs to the page of the greatest stored key
 * not after it, which drives getPage, delete, update and iteratorFrom. index is assigned only in
 * load, so the map exists only after load has run. CursorIterator turns map entries into
 * KeysCursor objects and can skip ahead to the page for a key.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.KeysCursor;
import com.clarkparsia.stardog.index.disk.KeysIterator;
import com.clarkparsia.stardog.index.disk.LongIterator;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.FlushableByteWriter;
import com.clarkparsia.stardog.io.Page;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A simple navigable keyset with map like search.
 *
 */
public class NavigableKeys<K> extends AbstractKeys<K> {

	private NavigableMap<K, Long> index;

	/**
	 * One KeysCursor is reused for every entry, so each apply overwrites the key and page of the
	 * cursor it returned the time before.
	 */
	private static <T> Function<Entry<T, Long>, KeysCursor<T>> entryToCursor() {
		return new Function<Entry<T, Long>, KeysCursor<T>>() {
			private KeysCursor<T> cursor = new KeysCursor<T>();

			@Override
			public KeysCursor<T> apply(final Entry<T, Long> entry) {
				cursor.key = entry.getKey();
				cursor.page = entry.getValue();
				return cursor;
			}
		};
	}

	public NavigableKeys(final Page pKeys, final Page ppos, final SortedDataCompressor<K> compression, final Comparator<K> comparator) throws IOException {
		super(pKeys, ppos, compression, comparator);
	}

	@Override
	public Comparator<K> comparator() {
		//noinspection unchecked
		return (Comparator<K>) index.comparator();
	}

	@Override
	public void load() throws IOException {

		index = new TreeMap<K, Long>(mComparator);

		K[] keys = mCompression.decompress(mPKeys.read());
		final Pair<Long, long[]> pair = POINTER_COMPRESSOR.decompressToPair(mPPos.read());

		// Keys and pointers are paired by position; the loop also stops at the shorter array, and
		// the pair's first value becomes mTotalSize.
		assert keys.length == pair.second.length;

		for (int i = 0; i < keys.length && i < pair.second.length; i++) {
			index.put(keys[i], pair.second[i]);
		}

		mTotalSize = pair.first;
	}

	@Override
	public void save() throws IOException {
		final FlushableByteWriter keysWriter = mPKeys.write();
		// Keys and page IDs are both written in the map's sorted order, so position i of each
		// stream belongs to the same entry, which load relies on when pairing them.
		mCompression.compress(Iterators.peekingIterator(index.keySet().iterator()), keysWriter);
		keysWriter.flush();

		final FlushableByteWriter ppWriter = mPPos.write();
		POINTER_COMPRESSOR.compress(ppWriter, mTotalSize, toLongIterator(index.values().iterator()));
		ppWriter.flush();
	}

	@Override
	public void delete(final K key) {
		// Removes the entry covering key, not necessarily key itself: with {10→p1, 20→p2},
		// delete(15) removes 10. A key below every stored key makes floorEntry null, and the call
		// then throws NullPointerException.
		index.remove(index.floorEntry(key).getKey());
	}

	@Override
	public long getPage(final K key) {
		// With {10→p1, 20→p2}, keys 10 to 19 give p1, 25 gives p2 and 5 gives NULL_PAGE.
		final Entry<K, Long> entry = index.floorEntry(key);
		if (entry != null) {
			return entry.getValue();
		}
		return NULL_PAGE;
	}

	@Override
	public void insert(final K key, final long page) {
		index.put(key, page);
	}

	@Override
	public void update(final K key, final long page) {
		// Re-keys the covering entry to key. With {10→p1, 20→p2}, update(15, p3) gives {15→p3,
		// 20→p2} and update(5, p3) gives {5→p3, 20→p2}. An empty index throws
		// NullPointerException.
		Entry<K, Long> entry = index.floorEntry(key);

		if (entry == null) {
			entry = index.firstEntry();
		}

		if (mComparator.compare(key, entry.getKey()) != 0) {
			index.remove(entry.getKey());
		}

		index.put(key, page);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Keys<K> copy() {
		try {
			// The copy is built on this object's keys and pointer pages rather than on this map;
			// on IOException the warning is logged and null returned.
			return new NavigableKeys<K>(mPKeys, mPPos, mCompression, mComparator);
		} catch (IOException e) {
			LOGGER.warn("Unexpected error while copying the keys", e);
			return null;
		}
	}

	@Override
	public void clear() {
		super.clear();
		index.clear();
	}

	private LongIterator toLongIterator(final Iterator<Long> values) {
		return new LongIterator() {
			@Override
			public long next() {
				return values.next();
			}

			@Override
			public boolean hasNext() {
				return values.hasNext();
			}
		};
	}

	private KeysIterator<K> cursorIterator(NavigableMap<K, Long> index) {
		return new CursorIterator<K>(index.entrySet().iterator(),	comparator());
	}

	@Override
	public KeysIterator<K> iterator() {
		return cursorIterator(index);
	}

	@Override
	public KeysIterator<K> iteratorFrom(K start) {
		// Starts from the entry covering start, so the first cursor names the page that may hold
		// it; a start below every key falls back to the full iterator.
		final K actualStart = index.floorKey(start);
		return (actualStart == null) ? iterator() : cursorIterator(index.tailMap(actualStart, true));
	}

	@Override
	public List<K> partitionKeys(final int numPartitions) {
		Iterator<K> itr = index.keySet().iterator();

		// With fewer keys than partitions, every key becomes its own partition start.
		if (index.size() < numPartitions) {
			return Lists.newArrayList(itr);
		} else {
			// With 10 keys and 3 partitions the size is 3, and the keys at positions 0, 3 and 6
			// are picked.
			final int partitionSize = index.size() / numPartitions;
			final List<K> keys = Lists.newArrayList();
			for (int i = 0; i < numPartitions; i++) {
				// The first key is taken without advancing; each later pick skips partitionSize -
				// 1 keys, because the previous next already moved one.
				if (i>0) Iterators.advance(itr, partitionSize - 1);
				keys.add(itr.next());
			}
			return keys;
		}
	}

	@Override
	public long getFirstPage() {
		// NULL_PAGE is returned for an empty index, here and in getLastPage.
		return index.isEmpty() ? NULL_PAGE : index.firstEntry().getValue();
	}

	@Override
	public long getLastPage() {
		return index.isEmpty() ? NULL_PAGE : index.lastEntry().getValue();
	}

	public static class Factory implements Keys.Factory {

		@Override
		public <K> Keys<K> create(final Page pKeys, final Page ppos, final SortedDataCompressor<K> compression, final Comparator<K> comparator) throws IOException {
			return new NavigableKeys<K>(pKeys, ppos, compression, comparator);
		}
	}

	/**
	 * Wraps the entry iterator with lookahead so skipToPageContaining can check the next key
	 * without consuming it; a cursor it steps over but must still hand out is held in floor and
	 * returned by next before any other.
	 */
	private static class CursorIterator<T> extends UnmodifiableIterator<KeysCursor<T>> implements KeysIterator<T> {

		private final PeekingIterator<KeysCursor<T>> cursors;

		private final Comparator<T> keyComparator;

		/**
		 * The cursor of the page containing the key last skipped to, taken from cursors but not yet returned.
		 */
		private KeysCursor<T> floor;

		public CursorIterator(final Iterator<Entry<T, Long>> iterator, final Comparator<T> keyComparator) {
			this.cursors = Iterators.peekingIterator(Iterators.transform(iterator, NavigableKeys.<T>entryToCursor()));
			this.keyComparator = keyComparator;
		}

		@Override
		public boolean hasNext() {
			return floor != null || cursors.hasNext();
		}

		@Override
		public KeysCursor<T> next() {
			if (floor != null) {
				final KeysCursor<T> aCursor = floor;
				floor = null;
				return aCursor;
			}
			return cursors.next();
		}

		@Override
		public boolean skipToPageContaining(final T key) {
			// The page containing key is the last one whose key is not after it.
			while (cursors.hasNext() && keyComparator.compare(cursors.peek().key, key) <= 0) {
				floor = cursors.next();
			}
			return hasNext();
		}
	}
}
