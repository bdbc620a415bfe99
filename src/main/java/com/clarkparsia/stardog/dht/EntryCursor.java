/*
 * Read-only view of one stored entry: its key and value bytes, their lengths, and byte-wise
 * equality tests.
 */
package com.clarkparsia.stardog.dht;

public interface EntryCursor {
	byte[] key();

	byte[] value();

	boolean keyEquals(byte[] key);

	boolean valueEquals(byte[] value);

	int keyLength();

	int valueLength();

	int entryLength();
}
