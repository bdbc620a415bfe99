package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 * <p>
 * An interface for a class responsible for compressing and decompressing a specific type of data.
 * </p>
 * 
 * @param <T> the type of data compressed/decompressed by this class.
 */
public interface DataCompressor<T> {
	/**
	 * A value of {@code -1} which indicates that the specified size is unknown.
	 */
	public static final int UNKNOWN = -1;

	/**
	 * The size in bytes of one value, or UNKNOWN. Implementations may throw
	 * UnsupportedOperationException instead.
	 */
	int uncompressedSize() throws UnsupportedOperationException;

	int compressedMaxSize() throws UnsupportedOperationException;

	int compressedMinSize() throws UnsupportedOperationException;

	/**
	 * Decompress all values from the reader.
	 */
	T[] decompress(ByteReader r) throws IOException;

	/**
	 * Creates a peeking iterator over the compressed data that decompresses objects lazily from the stream,
	 * unlike {@link #decompress(ByteReader)} which decompresses all values at once.
	 */
	PeekingIterator<T> decompressLazy(ByteReader from) throws IOException;

	/**
	 * Compress all values in the array pushing output to @param to
	 */
	void compress(T[] values, ByteWriter to) throws IOException;

	/**
	 * Compress a subset of values in the array pushing output to @param to
	 */
	void compress(T[] values, int len, ByteWriter to) throws IOException;

	/**
	 * Compress all of the given values pushing output to @param to
	 */
	void compress(PeekingIterator<T> values, ByteWriter to) throws IOException;

	/**
	 * Attempts to compresss as many of the given values as possible up to a byte boundary, pushing output to @param to.
	 * @return the number of values that were compressed without going over the boundary.
	 */
	int compressUntil(T[] values, int len, int boundary, ByteWriter to) throws IOException;

	/**
	 * AbstractDataCompressor passes len to ArrayUtil.iterator as the end bound, not as a count
	 * from position.
	 */
	int compressUntil(T[] values, int position, int len, int boundary, ByteWriter to)
			throws IOException;

	/**
	 * Attempts to compresss as many of the given values as possible up to a byte boundary, pushing output to @param to.
	 * 
	 * @return the number of values that were compressed without going over the boundary
	 */
	int compressUntil(PeekingIterator<T> values, int boundary, ByteWriter to) throws IOException;
}
