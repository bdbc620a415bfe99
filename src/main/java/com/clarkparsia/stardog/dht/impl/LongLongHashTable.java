/*
 * Maps long keys to long values by spreading them over a power-of-two number of disk hash tables,
 * chosen by the key's low bits. Keys and values are encoded with the variable-length long
 * serializer. Each operation locks only the table it uses, so work on different tables can run in
 * parallel. An absent value comes back as 0.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.DiskHashTable;
import com.clarkparsia.stardog.dht.HashUtil;
import com.clarkparsia.stardog.dht.Serializers;

import java.io.File;
import java.io.IOException;

public class LongLongHashTable {

	private final DiskHashTable[] tables;
	private final int mask;

	public LongLongHashTable(final PagedDiskHashTableBuilder builder, final int numberOfTables) throws IOException {
		int powerOf2 = HashUtil.nextPowerOf2(numberOfTables);
		mask = powerOf2 - 1;
		tables = new DiskHashTable[powerOf2];
		final File originalFile = builder.file;
		for (int i=0; i < powerOf2; i++) {
			// The builder's file field is overwritten for each table, giving files named after the
			// original with suffixes .0, .1 and so on, and it is left pointing at the last one.
			builder.file = new File(originalFile + "." + i);
			tables[i] = builder.build();
		}
	}

	private int bucketIndex(final long key) {
		// Example: with 8 tables the mask is 7, so key 13 goes to table 13 & 7 = 5; a negative key
		// still gives an index from 0 to 7.
		return  (int) (key & mask);
	}

	private DiskHashTable tableFor(final long key) {
		return tables[bucketIndex(key)];
	}

	public long putIfAbsent(final long key, final long value) throws IOException {
		DiskHashTable table = tableFor(key);
		synchronized (table) {
			final byte[] putIfAbsent = table.putIfAbsent(Serializers.VAR_LONG.serialize(key), Serializers.VAR_LONG.serialize(value));
			return putIfAbsent == null ? 0 : Serializers.VAR_LONG.deserialize(putIfAbsent);
		}
	}

	public long put(final long key, final long value) throws IOException {
		DiskHashTable table = tableFor(key);
		synchronized (table) {
			final byte[] put = table.put(Serializers.VAR_LONG.serialize(key), Serializers.VAR_LONG.serialize(value));
			return put == null ? 0 : Serializers.VAR_LONG.deserialize(put);
		}
	}

	public long get(final long key) throws IOException {
		DiskHashTable table = tableFor(key);
		synchronized (table) {
			final byte[] get = table.get(Serializers.VAR_LONG.serialize(key));
			return get == null ? 0 : Serializers.VAR_LONG.deserialize(get);
		}
	}

	public long remove(final long key) throws IOException {
		DiskHashTable table = tableFor(key);
		synchronized (table) {
			final byte[] remove = table.remove(Serializers.VAR_LONG.serialize(key));
			return remove == null ? 0 : Serializers.VAR_LONG.deserialize(remove);
		}
	}

	public long size() {
		long size = 0;
		// Sums table sizes without taking the table locks.
		for (DiskHashTable table : tables) {
			size += table.size();
		}
		return size;
	}
}
