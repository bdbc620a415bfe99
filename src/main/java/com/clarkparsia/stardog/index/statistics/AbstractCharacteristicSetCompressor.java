/*
 * Serializes characteristic sets for sorted storage: each set is written as its distinct count
 * followed by its property map, and subclasses rebuild the concrete set in decompressFrom. The
 * overloads that take a previous element ignore it, so every entry is encoded on its own.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.cursors.LongIntCursor;
import com.clarkparsia.stardog.index.disk.store.compression.AbstractDataCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * An abstract compressor for characteristic sets that allows to
 * compress characteristic sets to byte buffers and back.
 * 
 */
public abstract class AbstractCharacteristicSetCompressor extends
		AbstractDataCompressor<AbstractCharacteristicSet> implements SortedDataCompressor<AbstractCharacteristicSet> {

	@Override
	protected void compressTo(ByteWriter out, AbstractCharacteristicSet set) throws IOException {
		// Distinct is written before the map, so decompressFrom must read them in that order.
		out.writeVLong(set.getDistinct());
		serializeLongIntMap(out,set.getPropertyMap());
	}

	/**
	 * The size is a fixed four-byte int, while keys and counts use variable-length encoding. Pairs
	 * follow the map's iteration order.
	 */
	protected void serializeLongIntMap(ByteWriter out, LongIntOpenHashMap map) throws IOException {
		out.writeInt(map.size());
		for (LongIntCursor c: map) {
			out.writeVLong(c.key);
			out.writeVInt(c.value);
		}
	}

	/**
	 * Inverse of serializeLongIntMap. Presizing with the stored size avoids rehashing, and a size
	 * of 0 yields an empty map.
	 */
	protected LongIntOpenHashMap readLongIntMap(ByteReader in) throws IOException {
		int size = in.readInt();
		LongIntOpenHashMap map = new LongIntOpenHashMap(size);
		for (int i=0; i<size; i++) {
			map.put(in.readVLong(), in.readVInt());
		}
		return map;
	}

	@Override
	protected abstract AbstractCharacteristicSet decompressFrom(ByteReader in) throws IOException;

	@Override
	public int uncompressedSize() {
		return 4096;
	}

	@Override
	protected void compressTo(ByteWriter out, AbstractCharacteristicSet previous, AbstractCharacteristicSet set)
			throws IOException {
		compressTo(out, set);
	}

	@Override
	protected AbstractCharacteristicSet decompressFrom(ByteReader in, AbstractCharacteristicSet previous)
			throws IOException {
		return decompressFrom(in);
	}

	@Override
	protected AbstractCharacteristicSet[] array(int size) {
		return new AbstractCharacteristicSet[size];
	}
}
