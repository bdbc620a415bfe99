/*
 * Maps RDF values to long IDs and back, where each ID is the offset of the value's serialized
 * bytes in a value file. A disk hash table maps the 64-bit Murmur hash of those bytes to either a
 * value offset (positive) or a negated index into in-memory collision lists (negative), and those
 * lists are saved to a separate file. Lookups go through a string-keyed index cache, then the hash
 * table, then a byte comparison against the stored value to tell equal values from hash
 * collisions. Adds hold a read lock so persist, which takes the write lock, never runs while an
 * add is half done.
 */
package com.clarkparsia.stardog.dht.dictionary;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.stardog.dht.DiskHashTable;
import com.clarkparsia.stardog.dht.HashFunctions;
import com.clarkparsia.stardog.dht.Serializers;
import com.clarkparsia.stardog.dht.impl.PagedDiskHashTableBuilder;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.MappingDictionaryBuilder;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.util.MurmurHash;
import com.clarkparsia.stardog.util.OSUtil;
import com.clarkparsia.stardog.util.ReportInterval;
import com.clarkparsia.stardog.util.io.ByteOutput;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dictionary backed by a persistent hash table ({@link DiskHashTable}).
 */
public class HashDictionary implements MappingDictionary {
	private static final Logger logger = LoggerFactory.getLogger(HashDictionary.class);

	/**
	 * Written at the start of both the value file header and the collision file, and checked again
	 * when either is read.
	 */
	public static final int MAGIC = 1418588567;

	public static final int VERSION = 3;

	private static final Serializers.VarLongSerializer varLongSerializer = Serializers.VAR_LONG;

	private DiskHashTable hashTable;

	/**
	 * Index 0 holds an empty placeholder, so every real list has an index of at least 1 and its
	 * negation can never be confused with a zero offset.
	 */
	private ObjectArrayList<LongArrayList> collisionLists;

	/**
	 * Keyed by value.toString() and storing offsets boxed by toNumber; long literals are never put
	 * here.
	 */
	private Cache<String, Number> indexCache;

	/**
	 * Keys must come from toNumber, since an Integer key and a Long key of the same number are not
	 * equal.
	 */
	private Cache<Number, Value> valueCache;

	private File keyFile;

	private ValueFile valueFile;

	private File collisionFile;

	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Set by commitValue and cleared by persist, so persist does no work when nothing was
	 * committed since the last flush.
	 */
	private boolean dirty = false;

	private final ReportInterval reportInterval = new ReportInterval(2000000);

	/**
	 * Indexed by the first byte of each serialized value, its type tag, which is why there is one
	 * slot more than there are value types.
	 */
	private long[] valueTypeCounts = new long[ValueIO.ValueType.values().length + 1];

	private long indexCacheHits = 0, indexCacheMisses = 0, valueCacheHits = 0, valueCacheMisses = 0;

	private long rollbacks = 0;

	private SummaryStatistics valueLengthStats = new SummaryStatistics();

	public HashDictionary(final Directory dir) throws IOException {
		this(dir, false);
	}

	/**
	 * The iterator flag, set only by Builder, gives the index cache 40% of the cache memory
	 * instead of 5%, because building mostly looks up IDs.
	 */
	private HashDictionary(final Directory dir, final boolean iterator) throws IOException {
		Preconditions.checkArgument(dir instanceof DiskDirectory, "Expecting a disk directory but got " + dir);
		DiskDirectory ddir = (DiskDirectory) dir;
		final String filename = DiskOptions.DICT_FILENAME.getDefaultValue();
		this.keyFile = new File(ddir.getRootDir(), filename + ".key");
		this.valueFile = new SimpleMappedValueFile(this, new File(ddir.getRootDir(), filename + ".val"));
		this.collisionFile = new File(ddir.getRootDir(), filename + ".hcf");
		final long maxMem = Memory.max();
		final long maxMemForCaches;
		// Example: a 4 GiB maximum heap gives 2 GiB for caches; any heap of 512 MiB or less gets a
		// fixed 128 MiB.
		if (maxMem > 512 * 1024 * 1024) {
			maxMemForCaches = maxMem / 2;
		}
		else {
			maxMemForCaches = 128 * 1024 * 1024;
		}
		final long maxIndexCacheMem;
		if (iterator) {
			maxIndexCacheMem = (long) (maxMemForCaches * 0.4f);
		}
		else {
			maxIndexCacheMem = (long) (maxMemForCaches * 0.05f);
		}
		final long AVG_INDEX_ENTRY_SIZE = 256;
		// Continuing that example, 5% of 2 GiB divided by 256 bytes per entry gives about 419
		// thousand index cache entries, and the 20% value share divided by 128 gives about 3.36
		// million value entries.
		final long maxIndexCacheSize = maxIndexCacheMem / AVG_INDEX_ENTRY_SIZE;
		final long maxIndexMapMem = 64 * 1024 * 1024;
		final long maxValueCacheMem = (long) (maxMemForCaches * 0.2f);
		final long AVG_VALUE_SIZE = 64 * 2L;
		final int maxValueCacheSize = (int) (maxValueCacheMem / AVG_VALUE_SIZE);
		indexCache = CacheBuilder.newBuilder()
				.concurrencyLevel(16)
				.maximumSize(maxIndexCacheSize).build();
		valueCache = CacheBuilder.newBuilder().concurrencyLevel(16)
				.maximumSize(maxValueCacheSize).softValues().build();
		// The keys are already hashes, so the table applies the identity hash rather than hashing
		// them again.
		hashTable = new PagedDiskHashTableBuilder(keyFile).memoryMapped(true).pageSizeInBytes(2048)
				.maxCacheSizeInBytes(maxIndexMapMem).initTableSizeInBytes(64 * 1024)
				.overflowRatioThreshold(0.35f).fillRatioThreshold(0.95f).hashFunction(HashFunctions.IDENTITY)
				.build();
		// An empty hash table means a new dictionary, so no collision file is expected yet.
		if (hashTable.size() > 0) {
			readCollisions();
		}
		else {
			collisionLists = new ObjectArrayList<LongArrayList>();
			// dummy entry, because the offsets are negative. i=0 is invalid
			collisionLists.add(new LongArrayList());
		}
		// Opening fails with an IOException when the value file's entry count disagrees with the
		// hash table and the collision lists.
		checkConsistency();

		if (logger.isDebugEnabled()) {
			logger.debug("MAX_MEMORY {}", Memory.readable(Memory.max()));
			logger.debug("MAX_INDEX_MAP_MEM {}", Memory.readable(maxIndexMapMem));
			logger.debug("MAX_INDEX_CACHE_MEM {} ({} entries) Max Length: {}",
					new Object[] { Memory.readable(maxIndexCacheMem), Numbers.readable(maxIndexCacheSize),
					32 });
			logger.debug("MAX_VALUE_CACHE_SIZE {} ({} entries)", Memory.readable(maxValueCacheMem),
					Numbers.readable(maxValueCacheSize));
		}
		onOpen();
	}

	private void checkConsistency() throws IOException {
		long v = valueFile.size();
		long hash = hashTable.size();
		int coll = 0;
		// Each list's first offset was already counted through its hash table entry, so it adds
		// one less than its size; e.g. 10 hash entries plus one list of 3 offsets must match 12
		// values.
		for (int i = 1; i < collisionLists.size(); i++) {
			coll += collisionLists.get(i).elementsCount - 1;
		}
		if (v != hash + coll) {
			logger.error("Dictionary corruption {} != {}", valueFile.size(),
					hashTable.size());
			throw new IOException("Dictionary file is corrupt, rebuild the database");
		}
	}

	private void onOpen() {
	}

	private synchronized void readCollisions() throws IOException {
		logger.debug("Reading the dictionary from file {}", collisionFile);
		DataInputStream din = new DataInputStream(new BufferedInputStream(
				new FileInputStream(collisionFile)));
		try {
			int magicNum = din.readInt();
			if (magicNum != MAGIC) {
				throw new IllegalArgumentException("Invalid dictionary file, magic number does not match: "
						+ magicNum);
			}
			int version = din.readInt();
			// Older versions are accepted here, unlike the value file header, which requires the
			// exact version.
			if (version > VERSION) {
				throw new IllegalArgumentException("Invalid dictionary file, unsupported version: " + version);
			}
			int count = din.readInt();
			logger.debug("Read Collision count {}", count);
			collisionLists = new ObjectArrayList<LongArrayList>(count);
			for (int i = 0; i < count; i++) {
				int size = din.readInt();
				LongArrayList list = new LongArrayList(size);
				for (int j = 0; j < size; j++) {
					// The list was created with capacity size, so its backing buffer is filled
					// directly and elementsCount is set afterwards.
					list.buffer[j] = din.readLong();
				}
				list.elementsCount = size;
				collisionLists.add(list);
			}
			logger.debug("Collision map {}", collisionLists);
		}
		catch (Exception e) {
			// Any failure, including a bad magic or version, is reported as an IOException that
			// keeps only the message.
			throw new IOException("Invalid dictionary file: " + e.getMessage());
		}
		finally {
			din.close();
		}
		logger.debug("Reading complete. Mem:{} Size:{}", Memory.readable(Memory.used()),
				Numbers.readable(size()));
	}

	private void writeCollisions() throws IOException {
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(collisionFile)));
		dout.writeInt(MAGIC);
		dout.writeInt(VERSION);
		// The placeholder at index 0 is written too, so indexes stay the same after reading the
		// file back.
		dout.writeInt(collisionLists.size());
		for (ObjectCursor<LongArrayList> cursor : collisionLists) {
			LongArrayList list = cursor.value;
			dout.writeInt(list.elementsCount);
			for (int j = 0; j < list.elementsCount; j++) {
				dout.writeLong(list.buffer[j]);
			}
		}
		dout.close();
	}

	private Number toNumber(long l) {
		// Values below Integer.MAX_VALUE are boxed as Integer to keep cache entries small; larger
		// ones stay Long.
		return l < Integer.MAX_VALUE ? (Number) Integer.valueOf((int) l) : Long.valueOf(l);
	}

	public boolean isClosed() {
		return hashTable == null;
	}

	protected void checkClosed() {
		if (isClosed()) {
			throw new IllegalStateException("Dictionary already closed");
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (isClosed()) {
			return;
		}
		persist();
		hashTable.close();
		valueFile.close();
		// A null hash table is what isClosed tests, so a second close returns at once.
		hashTable = null;
		indexCache = null;
	}

	private void commitValue(long offset, ByteOutput out) throws IOException {
		dirty = true;

		valueLengthStats.addValue(out.length);
		// Counts this value under its type tag for reportStats.
		valueTypeCounts[out.data[0]] += 1;

		// The assert checks that the bytes committed are the same object that was reserved for
		// this offset.
		ByteOutput val = valueFile.commitWrite(offset);
		assert out == val;
		if (reportInterval.isReport(hashTable.size())) {
			reportStats();
		}
	}

	private void reportStats() {
		if (!logger.isDebugEnabled()) {
			return;
		}

		logger.debug(String.format(
				"Total Dict Size: %s JVM Mem: %s OS Mem: %s HashCollisions: %d ValueLength: Avg(%3.1f) Min(%3.1f) Max(%3.1f)",
				Numbers.readable(size()), Memory.readable(Memory.used()),
				Memory.readable(OSUtil.getNativeMemory().mResidentMem),
				(collisionLists.elementsCount - 1),
				valueLengthStats.getMean(),
				valueLengthStats.getMin(),
				valueLengthStats.getMax()));

		logger.debug(String.format(
				"Index Cache Size: %s Success: %1.2f Hits: %s Misses: %s Rollbacks: %s",
				Numbers.readable(indexCache.size()),
				(float) indexCacheHits / (indexCacheHits + indexCacheMisses),
				Numbers.readable(indexCacheHits), Numbers.readable(indexCacheMisses),
				Numbers.readable(rollbacks)));

		if (valueCache.size() > 0) {
			logger.debug(String.format("Value Cache Size: %s Success: %1.2f Hits: %s Misses %s",
					Numbers.readable(valueCache.size()),
					(float) valueCacheHits / (valueCacheHits + valueCacheMisses),
					Numbers.readable(valueCacheHits), Numbers.readable(valueCacheMisses)));
		}

		logger.debug(String.format("Value File Size: %s Unused: %s Fill ratio: %.2f",
				Memory.readable(valueFile.length()),
				Memory.readable(valueFile.length() - valueFile.usedLength()),
				(float) valueFile.usedLength() / (valueFile.length())));

		// debug
		logger.debug(valueFile.toString());

		// debug
		StringBuilder sb = new StringBuilder("Value types: ");
		for (int i = 1; i < valueTypeCounts.length; i++) {
			long count = valueTypeCounts[i];
			if (count > 0) {
				sb.append(ValueIO.typeOf(i)).append("=").append(Numbers.readable(count))
						.append("; ");
			}
		}
		logger.debug(sb.toString());
	}

	@Override
	public long add(Value value) {
		// need to acquire read lock to prevent persisting of the dictionary in the
		// meantime
		Lock rlock = lock.readLock();
		rlock.lock();
		try {
			return getOrAddID(value, true);
		}
		finally {
			rlock.unlock();
		}
	}

	@Override
	public long getID(Value value) {
		return getOrAddID(value, false);
	}

	protected long getOrAddID(Value value, boolean add) {
		checkClosed();
		Preconditions.checkNotNull(value);
		try {
			// Long literals, with labels of 32 or more characters, skip the index cache for both
			// lookup and insert.
			boolean cached = !(value instanceof Literal) || ((Literal) value).getLabel().length() < 32;
			// Cache hit
			if (cached) {
				Number offset = indexCache.getIfPresent(value.toString());
				if (offset != null) {
					indexCacheHits++;
					return offset.longValue();
				}
			}

			ByteOutput out = valueFile.io().writeValue(value, this, add);
			if (out == null) {
				// No serialized bytes means there is nothing to hash, so the -3 'no ID' result is
				// returned at once.
				return -3L;
			}
			long hash = MurmurHash.hash64(out.data, out.length);
			long offset = getOrAddID(value, out, hash, add);
			if (offset != -3L && cached) {
				indexCache.put(value.toString(), toNumber(offset));
			}
			return offset;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected long getOrAddID(Value value, ByteOutput out, long hash, boolean add) throws IOException {
		// When adding, space is reserved before the hash table is touched, so the offset can be
		// stored as the table value; without add the -3 placeholder stands in.
		long index = add ? valueFile.beginWrite(out) : -3L;
		byte[] key = varLongSerializer.serialize(hash);
		byte[] val = add ? varLongSerializer.serialize(index) : null;
		// see if there's an entry in the hash table
		byte[] res = add ? hashTable.putIfAbsent(key, val) : hashTable.get(key);
		if (res == null) {
			// entry inserted
			if (add) {
				commitValue(index, out);
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Index: %d Hash: %d Value: %s Bytes (%d): %s", index, hash,
							value, out.length, Arrays.toString(out.data)));
				}
			}
			// A lookup for an unknown hash returns -3 here, because index holds that placeholder.
			return index;
		}
		// hash already exists. check if it is a collision
		// value is an offset in the dictionary
		long offsetValue = varLongSerializer.deserialize(res);

		// A positive stored value is a direct offset; a negative one points at a collision list.
		if (offsetValue > 0) {
			// could be the same value or another value with the same hash, need to
			// check
			boolean match = valueFile.contains(offsetValue, out);

			if (match) {
				// same value
				indexCacheMisses++;
				if (add) {
					rollbacks++;
					// The value already exists, so the reserved space is released and the existing
					// offset becomes the ID.
					valueFile.rollbackWrite(index);
				}
				return offsetValue;
			}
			else if (!add) {
				return -3L;
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format(
							"First Hash collison - Index: %d Hash: %d Value: %s Prev: %s", index, hash,
							value, offsetValue));
				}
				// hash collision, offset points to the real collisione list
				synchronized (collisionLists) {
					// The entry is read again under the lock because another thread may have
					// turned it into a collision list since the putIfAbsent.
					long current = varLongSerializer.deserialize(hashTable.get(key));
					if (current != offsetValue) {
						// another thread already turned this entry into a collision list
						return addToCollisionList((int) -current, index, out, add);
					}
					// The new list holds the existing offset first and then the new one, and the
					// table entry is rewritten to the negated list index.
					int offsetIndex = addCollisionList(offsetValue, index);
					commitValue(index, out);
					val = varLongSerializer.serialize(-offsetIndex);
					hashTable.put(key, val);
				}
			}
		}
		else {
			// offset points to the collision list
			int offsetIndex = (int) -offsetValue;
			long found = addToCollisionList(offsetIndex, index, out, add);
			if (found != -3L) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format(
							"Multiple Hash collison - Index: %d Hash: %d Value: %s Prev: %s", index, hash,
							value, collisionLists.get(offsetIndex)));
				}
			}
			return found;
		}
		return index;
	}

	private int addCollisionList(long firstEntry, long newEntry) {
		// The new list's index is the list count before adding it, so it is always at least 1
		// thanks to the placeholder.
		final int offsetIndex;
		synchronized (collisionLists) {
			offsetIndex = collisionLists.size();
			LongArrayList list = new LongArrayList();
			list.add(firstEntry);
			list.add(newEntry);
			collisionLists.add(list);
		}
		return offsetIndex;
	}

	/**
	 * Add a new offset to the specified collision list. If the list already
	 * contains the value (matched by content) then it will return the found id.
	 * 
	 * @return The existing and unmodified offset, the newly added offset or {@code -3}
	 *         if no new offset was added.
	 */
	private long addToCollisionList(int collisionListIndex, long offset, ByteOutput out, boolean add)
			throws IOException {
		// Every list is scanned and extended under one monitor, so two threads cannot both add the
		// same new value to a list.
		synchronized (collisionLists) {
			LongArrayList list = collisionLists.get(collisionListIndex);
			for (LongCursor o : list) {
				if (valueFile.contains(o.value, out)) {
					indexCacheMisses++;
					rollbacks++;
					if (add) {
						valueFile.rollbackWrite(offset);
					}
					return o.value;
				}
			}
			if (!add) {
				return -3L;
			}
			// No stored value in the list matched, so the reserved offset is appended and
			// committed.
			list.add(offset);
			commitValue(offset, out);
			return offset;
		}
	}

	@Override
	public Value getValue(long id) {
		checkClosed();
		Number nOffset = toNumber(id);
		// Missing values are cached under the same boxed key after a file read.
		Value value = valueCache.getIfPresent(nOffset);
		if (value == null) {
			try {
				// IDs below 256 are never read from the value file and come back as null when not
				// cached; read errors are logged and also return null.
				if (id >= 256L) {
					value = valueFile.read(id);
					valueCacheMisses++;
					valueCache.put(nOffset, value);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				logger.debug("Error reading index " + id, e);
			}
		}
		else {
			valueCacheHits++;
		}
		return value;
	}

	@Override
	public void persist() throws IOException {
		checkClosed();
		if (!dirty) {
			return;
		}
		// The write lock waits for running adds to finish and blocks new ones while the files are
		// flushed.
		Lock wlock = lock.writeLock();
		wlock.lock();
		try {
			logger.debug("Persisting the dictionary " + keyFile);
			// The value file is flushed first, then the collision lists, then the hash table that
			// refers to both.
			valueFile.persist();
			writeCollisions();
			hashTable.persist();
			logger.debug("Persisting the dictionary completed");
			dirty = false;
		}
		finally {
			wlock.unlock();
		}
	}

	@Override
	public long size() {
		return valueFile.size();
	}

	public long getKeyFileSize() throws IOException {
		return keyFile.length();
	}

	public long getValueFileSize() throws IOException {
		return valueFile.length();
	}

	@Override
	public Iterator<Value> iterator() {
		return valueFile.iterator();
	}

	public static final class Builder implements MappingDictionaryBuilder {
		private final Directory directory;
		private final HashDictionary dictionary;

		public Builder(final Directory dir) throws IOException {
			// Opens the dictionary with the larger index-cache share; map adds values without
			// taking the read lock.
			this.dictionary = new HashDictionary(dir, true);
			this.directory = dir;
		}

		@Override
		public long map(final Value value) {
			return dictionary.getOrAddID(value, true);
		}

		@Override
		public long size() {
			return dictionary.size();
		}

		@Override
		public HashDictionary build() {
			try {
				// Closing persists everything, and the dictionary is then reopened with the normal
				// cache split for querying.
				dictionary.close();
				return new HashDictionary(directory, false);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
