/*
 * Typed wrapper over a DiskHashTable: each call serializes the key, and the value where given,
 * into bytes with the supplied serializers, delegates to the table, and decodes any returned bytes
 * with the value serializer. A null byte result from the table becomes a null object result.
 */
package com.clarkparsia.stardog.dht;

import com.clarkparsia.stardog.dht.Serializers.ObjectSerializer;

import java.io.IOException;

public class ObjectObjectDHT<K,V> {

	private final DiskHashTable table;
	private final ObjectSerializer<K> keySerializer;
	private final ObjectSerializer<V> valueSerializer;

	/**
	 * Keys are matched by their serialized bytes, so the key serializer must give identical bytes
	 * for keys meant to be equal.
	 */
	public ObjectObjectDHT( final DiskHashTable table,
							final ObjectSerializer<K> keySerializer,
							final ObjectSerializer<V> valueSerializer ) {
		this.table = table;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
	}

	public boolean contains( final K key ) throws IOException{
		return table.contains( keySerializer.serialize(key) );
	}

	public V get( final K key ) throws IOException {
		final byte[] value = table.get( keySerializer.serialize(key) );
		return ( null==value ) ? null : valueSerializer.deserialize(value);
	}

	public V put( final K key,final V value ) throws IOException {
		final byte[] ret = table.put( keySerializer.serialize(key), valueSerializer.serialize(value) );
		// Whatever bytes the table returns are decoded with the value serializer; null passes
		// through unchanged.
		return ( null==ret ) ? null : valueSerializer.deserialize(ret);
	}

	public V putIfAbsent( final K key, final V value ) throws IOException {
		final byte[] ret = table.putIfAbsent( keySerializer.serialize(key), valueSerializer.serialize(value) );
		return ( null==ret ) ? null : valueSerializer.deserialize(ret);
	}

	public V remove( final K key ) throws IOException {
		final byte[] ret = table.remove( keySerializer.serialize(key) );
		return ( null==ret ) ? null : valueSerializer.deserialize(ret);
	}

	/**
	 * Forwards directly; this class keeps no state of its own to flush.
	 */
	public void persist() throws IOException {
        table.persist();
	}

	public long size() {
		return table.size();
	}
}
