/*
 * Stores serialized RDF values at byte offsets handed out by a free-space tracker, and leaves the
 * storage-specific header I/O, reads, content checks and raw writes to subclasses. A write is
 * two-phase: beginWrite reserves space and keeps the bytes in a concurrent pending map, then
 * commitWrite writes them out or rollbackWrite gives the space back. Until commit, read and
 * contains answer from the pending map, so other threads can see a value whose offset was handed
 * out but not yet written. initialize must run before any allocation, since it creates or restores
 * the tracker and the compression settings held in the header.
 */
package com.clarkparsia.stardog.dht.dictionary;

import com.clarkparsia.stardog.dht.HashUtil;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.util.LongAdder;
import com.clarkparsia.stardog.util.io.ByteOutput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractValueFile implements ValueFile {

	private static final Logger logger = LoggerFactory.getLogger(AbstractValueFile.class);

	protected final MappingDictionary mDictionary;

	protected ValueIO mValueIO;

	/**
	 * Counts committed entries only; reservations and rolled-back writes are never counted, and
	 * the total is saved in and restored from the header.
	 */
	private final LongAdder entryCount = new LongAdder();

	/**
	 * Null until initialize builds it fresh or from the header, and cleared again by close.
	 */
	private FreeSpaceTracker freeSpace;

	/**
	 * Maps a reserved offset to its bytes from beginWrite until commitWrite or rollbackWrite
	 * removes it.
	 */
	private ConcurrentMap<Long, ByteOutput> pendingWrites;

	private ArrayBlockingQueue<Long> writeQueue;

	private Thread writerThread;

	private boolean asyncWrites = false;

	public AbstractValueFile(MappingDictionary dictionary) {
		mDictionary = dictionary;
		mValueIO = new ValueIO();
		pendingWrites = new ConcurrentHashMap<Long, ByteOutput>();

		if (asyncWrites) {
			writeQueue = new ArrayBlockingQueue<Long>(1000);
			writerThread = new Thread("Stardog.Dictionary.Writer") {
				@Override
				public void run() {
					long offset = 0;
					while (true) {
						try {
							offset = writeQueue.take();
							if (offset == -1) {
								break;
							}
							ByteOutput val = pendingWrites.get(offset);
							write(offset, val);
							entryCount.increment();
							pendingWrites.remove(offset);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
						catch (IOException e) {
							logger.error("Error writing value in offset " + offset, e);
						}
					}
				}
			};
			writerThread.setDaemon(true);
			writerThread.start();
		}
	}

	/**
	 * With init the tracker starts empty at MIN_INDEX with the given capacity and the header is
	 * written straight away; otherwise the header supplies the tracker state and the compression
	 * flags.
	 */
	protected void initialize(boolean init, long capacity) throws IOException {
		if (init) {
			freeSpace = new FreeSpaceTracker(MIN_INDEX, capacity);
			writeHeader();
		}
		else {
			readHeader();
		}
		logger.debug("COMPRESS_URIS {}", mValueIO.isCompressURIs());
		logger.debug("COMPRESS_LITS {}", mValueIO.getCompressLiteralThreshold());
	}

	@Override
	public ValueIO io() {
		return mValueIO;
	}

	protected abstract ByteBuffer readHeaderData() throws IOException;

	protected abstract void writeHeaderData(ByteOutput out) throws IOException;

	/**
	 * Fields are read in exactly the order writeHeader emits them, so the two methods must change
	 * together.
	 */
	protected void readHeader() throws IOException {
		ByteBuffer in = readHeaderData();
		int magicNum = in.getInt();
		if (magicNum != HashDictionary.MAGIC) {
			throw new IllegalArgumentException("Invalid dictionary file, magic number does not match: " + magicNum);
		}
		int version = in.getInt();
		if (version != HashDictionary.VERSION) {
			throw new IllegalArgumentException("Invalid dictionary file, unsupported version: " + version);
		}
		// The adder starts at zero, so adding the stored count restores it.
		entryCount.add(in.getLong());
		long baseOffset = in.getLong();
		long capacity = in.getLong();
		long usedLength = in.getLong();
		int freeCount = in.getInt();
		freeSpace = new FreeSpaceTracker(baseOffset, capacity);
		freeSpace.setUsedLength(usedLength);
		freeSpace.setFreeCount(freeCount);
		boolean compressUris = false;
		boolean compressLiteralTypes = false;
		int compressLiteralThreshold = Integer.MAX_VALUE;
		if (version > 1) {
			compressUris = in.get() != 0;
			compressLiteralTypes = in.get() != 0;
			compressLiteralThreshold = in.getInt();
		}
		// Replaces the default ValueIO made in the constructor, so stored compression settings
		// only take effect once the header has been read.
		mValueIO = new ValueIO(compressUris, compressLiteralTypes, compressLiteralThreshold);
	}

	/**
	 * Layout: magic and version ints, then the entry count, base offset, capacity and used length
	 * as longs, then the free count int, two flag bytes and the literal threshold int.
	 */
	protected void writeHeader() throws IOException {
		ByteOutput out = new ByteOutput(HEADER_SIZE);
		out.writeInt(HashDictionary.MAGIC);
		out.writeInt(HashDictionary.VERSION);
		out.writeLong(entryCount.longValue());
		out.writeLong(freeSpace.getBaseOffset());
		out.writeLong(freeSpace.getCapacity());
		out.writeLong(freeSpace.getUsedLength());
		out.writeInt(freeSpace.getFreeCount());
		out.writeBoolean(mValueIO.isCompressURIs());
		out.writeBoolean(mValueIO.isCompressLiteralTypes());
		out.writeInt(mValueIO.getCompressLiteralThreshold());
		writeHeaderData(new ByteOutput(out.data));
	}

	@Override
	public boolean contains(long offset, ByteOutput val) throws IOException {

		// first check in the pending write list,
		// in case we are committing the value in
		// another thread
		ByteOutput pending = pendingWrites.get(offset);
		if (pending != null) {
			// Compares only the first val.length bytes of the pending entry against the candidate.
			return HashUtil.rangeEquals(val.data, 0, pending.data, 0, val.length);
		}

		// read the data from disks
		return containsInternal(offset, val);
	}

	protected abstract boolean containsInternal(long offset, ByteOutput val) throws IOException;

	@Override
	public final Value read(long offset) throws IOException {
		// first check in the pending write list,
		// in case we are committing the value in
		// another thread
		ByteOutput pending = pendingWrites.get(offset);
		if (pending != null) {
			return mValueIO.readValue(ByteBuffer.wrap(pending.data, 0, pending.length), mDictionary);
		}

		// read the data from disks
		return readInternal(offset);
	}

	protected abstract Value readInternal(long offset) throws IOException;

	@Override
	public long beginWrite(ByteOutput val) throws IOException {
		// The offset returned doubles as the value's ID in the dictionary; the bytes go into the
		// pending map before the caller can pass the offset elsewhere.
		long offset = freeSpace.allocate(val.length);
		pendingWrites.put(offset, val);
		return offset;
	}

	@Override
	public ByteOutput commitWrite(long offset) throws IOException {
		// An offset that is not pending, because it was never begun, was already committed or was
		// rolled back, is rejected.
		ByteOutput val = pendingWrites.get(offset);
		if (val == null) {
			throw new IllegalArgumentException("Invalid ID: " + offset);
		}

		if (asyncWrites) {
			try {
				writeQueue.put(offset);
			}
			catch (InterruptedException e) {
				logger.debug("Interrupted while waiting for put", e);
			}
		}
		else {
			write(offset, val);
			// The counter is bumped before the pending entry is removed, so readers checking the
			// map first still find the bytes until they are on disk.
			entryCount.increment();
			pendingWrites.remove(offset);
		}
		return val;
	}

	@Override
	public ByteOutput rollbackWrite(long offset) throws IOException {
		// Removes the pending entry first, so a second rollback of the same offset fails, and then
		// returns its bytes to the tracker for reuse.
		ByteOutput val = pendingWrites.remove(offset);
		if (val == null) {
			throw new IllegalArgumentException("Invalid ID: " + offset);
		}
		freeSpace.release(offset, val.length);
		return val;
	}

	protected abstract void write(long offset, ByteOutput val) throws IOException;

	@Override
	public long size() {
		return entryCount.longValue();
	}

	@Override
	public long usedLength() {
		return freeSpace.getUsedLength();
	}

	@Override
	public void close() throws IOException {
		if (asyncWrites) {
			try {
				writeQueue.put(-1L);
				writerThread.join();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Persists before the tracker and pending map are dropped, so the header is written with
		// the final counts.
		persist();
		freeSpace = null;
		pendingWrites = null;
	}

	@Override
	public String toString() {
		return freeSpace.toString();
	}
}
