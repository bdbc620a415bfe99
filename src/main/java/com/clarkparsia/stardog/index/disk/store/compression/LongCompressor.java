package com.clarkparsia.stardog.index.disk.store.compression;

import com.carrotsearch.hppc.LongArrayList;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.index.disk.LongIterator;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteReaders;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.clarkparsia.stardog.io.mem.MemoryByteWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A compressor for arrays of long values.
 * </p>
 */
public class LongCompressor {

	private static final Logger LOG = LoggerFactory.getLogger(LongCompressor.class);

	public static final LongCompressor INSTANCE = new LongCompressor();

	/**
	 * Only the first count values are written after the id, capped at vals.length.
	 */
	public void compress(ByteWriter to, long id, long[] vals, int count) throws IOException{
		to.writeVLong(id);
		writeLongs(to, vals, count);
	}

	/**
	 * The layout is the id followed by each value, which decompressToPair reads back as a pair.
	 */
	public void compress(ByteWriter to, long id, LongIterator vals) throws IOException {
		to.writeVLong(id);
		while (vals.hasNext()) {
			to.writeVLong(vals.next());
		}
	}

	/**
	 * If writing fails, the bytes written before the failure are still returned.
	 */
	public byte[] compress(long[] vals, int count) {
		MemoryByteWriter to = new MemoryByteWriter();
		
		try {
			writeLongs(to, vals, count);
		}
		catch (IOException e) {
			LOG.warn("Problem compressing " + count + " bytes", e);
		}
		
		return to.toArray();
	}
	
	private void writeLongs(final ByteWriter to, final long[] vals, int count) throws IOException {
		// For example, count 10 with 4 values writes 4. A count of zero or less writes nothing.
		if (count > vals.length) {
			count = vals.length;
		}

		for (int ii = 0; ii < count; ++ii) {
			to.writeVLong(vals[ii]);
		}
	}

	public Pair<Long, long[]> decompressToPair(ByteReader from) throws IOException {
		// A consumed reader yields (0, empty). A failed read of the first value is logged and
		// thrown to the caller.
		if (!ByteReaders.isConsumed(from)) {
			long first;
			try {
				first = from.readVLong();
			}
			catch (IOException e) {
				LOG.warn("Problem decompressing " + from.length() + " bytes", e);
				throw e;
			}
			
			final long[] rest = readLongs(from);
			return Pair.create(first, rest);
		}
		else {
			return Pair.create(0L, new long[0]);
		}
	}

	public long[] decompress(byte[] data) {
		return readLongs(new MemoryByteReader(data));
	}

	/**
	 * The result is all or nothing: a read failure discards the values already read and returns an
	 * empty array.
	 */
	private long[] readLongs(final ByteReader from) {
		LongArrayList ret = new LongArrayList();
		
		try {
			while (!ByteReaders.isConsumed(from)) {
				ret.add(from.readVLong());
			}
		}
		catch (IOException e) {
			LOG.warn("Problem decompressing data", e);
			
			return new long[0];
		}
		
		return ret.toArray();
	}
}
