package com.clarkparsia.stardog.dht.dictionary;

import com.clarkparsia.stardog.util.io.ByteOutput;

import java.io.IOException;

import org.openrdf.model.Value;

interface ValueFile extends Iterable<Value> {

	/**
	 * The first 256 bytes of the file are kept for the header.
	 */
	static final int HEADER_SIZE = 256;

	/**
	 * offset of the first value, right after the header
	 */
	static final int MIN_INDEX = HEADER_SIZE;

	ValueIO io();

	/**
	 * Start a write operation.
	 * @return a position which is passed to commitWrite or rollbackWrite.
	 */
	long beginWrite(ByteOutput bytes) throws IOException;
	ByteOutput commitWrite(long alloc) throws IOException;
	ByteOutput rollbackWrite(long alloc) throws IOException;

	/**
	 * An id is the byte offset where a value's bytes start.
	 */
	boolean contains(long id, ByteOutput bytes) throws IOException;

	Value read(long id) throws IOException;

	long size();

	long length();

	long usedLength();

	void persist() throws IOException;

	void close() throws IOException;

}
