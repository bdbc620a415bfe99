/*
 * Wraps a DiskHashTable with String keys stored as UTF-8 bytes and int values as four big-endian
 * bytes. Each call encodes its arguments, delegates to the table, and decodes any returned bytes,
 * reporting a null result as NON_EXISTENT.
 */
package com.clarkparsia.stardog.dht;

import static com.clarkparsia.stardog.dht.Serializers.INT;
import static com.clarkparsia.stardog.dht.Serializers.STRING;

import com.clarkparsia.stardog.dht.Serializers.IntSerializer;
import com.clarkparsia.stardog.dht.Serializers.ObjectSerializer;

import java.io.IOException;

public class StringIntDHT {

    /**
     * Integer.MIN_VALUE can also be stored as a real value, so callers who store it need contains
     * to tell it apart from an absent key.
     */
    public final static int NON_EXISTENT = Integer.MIN_VALUE;

    /**
     * Public so other code can produce the same key and value bytes this wrapper passes to the
     * table.
     */
    public final static ObjectSerializer<String> KEY = STRING;
    public final static IntSerializer VAL = INT;

	private final DiskHashTable table;

	public StringIntDHT( final DiskHashTable table ) {
		this.table = table;
	}

	public boolean contains( final String key ) throws IOException{
		return table.contains( KEY.serialize(key) );
	}

	public int get( final String key ) throws IOException {
		final byte[] value = table.get( KEY.serialize(key) );
		// INT.deserialize reads the first four bytes; shorter arrays throw
		// ArrayIndexOutOfBoundsException.
		return ( null==value ) ? NON_EXISTENT : VAL.deserialize(value);
	}

	public int put( final String key,final int value ) throws IOException {
		final byte[] ret = table.put( KEY.serialize(key), VAL.serialize(value) );
		// Returned bytes are decoded as an int; a null from the table maps to NON_EXISTENT.
		return ( null==ret ) ? NON_EXISTENT : VAL.deserialize(ret);
	}

	public int putIfAbsent( final String key, final int value ) throws IOException {
		final byte[] ret = table.putIfAbsent( KEY.serialize(key), VAL.serialize(value) );
		return ( null==ret ) ? NON_EXISTENT : VAL.deserialize(ret);
	}

	public int remove( final String key ) throws IOException {
		final byte[] ret = table.remove( KEY.serialize(key) );
		return ( null==ret ) ? NON_EXISTENT : VAL.deserialize(ret);
	}

	/**
	 * Forwards directly, since this wrapper holds no pending data of its own.
	 */
	public void persist() throws IOException {
        table.persist();
	}

	public long size() {
		return table.size();
	}
}
