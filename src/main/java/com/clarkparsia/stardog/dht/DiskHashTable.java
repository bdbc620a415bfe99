/*
 * Contract for a hash table that maps byte-array keys to byte-array values, with explicit persist
 * and close steps, iteration that yields an EntryCursor per entry, and a cache size ceiling that
 * can be read and changed.
 */
package com.clarkparsia.stardog.dht;

import java.io.IOException;
import java.util.Iterator;

/**
 * A disk backed hash table.
 */
public interface DiskHashTable extends Iterable<EntryCursor> {
	boolean contains(byte[] key) throws IOException;

	byte[] get(byte[] key) throws IOException;

	byte[] put(byte[] key,byte[] value) throws IOException;

	byte[] putIfAbsent(byte[] key,byte[] value) throws IOException;

	byte[] remove(byte[] key) throws IOException;

	void persist() throws IOException;

	void close() throws IOException;

	long size();

	@Override
	Iterator<EntryCursor> iterator();

	long getMaxCacheSize();

	void setMaxCacheSize(long maxCacheSize);
}
