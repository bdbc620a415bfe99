package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.io.ByteWriter;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 *   <p>
 *     This interface must be implemented to offer
 *     data compression algorithms for unsorted streams of data.
 *   </p>
 *   <p>
 *     More formally, an unsorted data compression algorithm will generate
 *     a compressed byte array by taking a chunk of data and a threshold, and
 *     the items will be added in that chunk as long as their compressed size
 *     keeps below that threshold.
 *   </p>
 * @param <T> the type of the compressed items
 */
public interface UnsortedDataCompressor<T> extends DataCompressor<T> {

	/**
	 * Compresses a single item.
	 * 
	 * @param value the item to compress
	 * @param out the output to write to
	 * @return the result of the compression
	 * @throws IOException if an IO exception occurs
	 */
	boolean compress(T value, ByteWriter out) throws IOException;

	/**
	 * This method will compress {@code data}, starting at position {@code from},
	 * until the compressed byte block size hits {@code until}, or until the
	 * end of data is reached.
	 * 
	 * @param data the raw data chunk
	 * @param from the index of the first element to compress
	 * @param length the length of {@code data}
	 * @param until the maximum compressed size
	 * @param out the output to write to
	 * @return the first index of {@code data} that was not encoded.
	 * @throws IOException for usual IO reasons.
	 */
	@Override
	int compressUntil(final T[] data, final int from, final int length, final int until, final ByteWriter out) throws IOException;

	/**
	 * This method will compress {@code data}, starting at position {@code from},
	 * until the compressed byte block size hits {@code until}, or until the
	 * end of data is reached.
	 * 
	 * @param data the raw data chunk
	 * @param from the index of the first element to compress
	 * @param until the maximum compressed size
	 * @param out the output to write to
	 * @return the first index of {@code data} that was not encoded.
	 * @throws IOException for usual IO reasons.
	 */
	@Override
	int compressUntil(final T[] data, final int from, final int until, final ByteWriter out) throws IOException;

	/**
	 * @param data the data to write
	 * @param until the byte size to which is writing should stop
	 * @param out the output to which the data should be written
	 * @return the result of the compression
	 * @throws IOException if an IO exception occurs
	 */
	@Override
	int compressUntil(PeekingIterator<T> data, final int until, final ByteWriter out) throws IOException;
}
