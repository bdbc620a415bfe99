package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.io.ByteWriter;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 *     <p>
 *       This interface must be implemented to offer
 *       data compression algorithms for sorted streams of data.
 *     </p>
 *     <p>
 *       More formally, a sorted data compression algorithm will generate
 *       a compressed byte array by taking a chunk of data and a threshold, and
 *       the items will be added in that chunk as long as their compressed size
 *       keeps below that threshold.
 *     </p>
 * @param <T> the type of the compressed items
 */
public interface SortedDataCompressor<T> extends DataCompressor<T> {

	/**
	 * This method compresses {@code data}, starting (included) at the {@code from}th position,
	 * until the compressed data becomes larger than {@code until} on an item granularity.
	 * It is assumed that the items are increasing with respect to a global order {@code <}.
	 * 
	 * @param data the raw data chunk
	 * @param from the index of the first element to compress (included)
	 * @param length the length of {@code data}.
	 * @param until the maximum compressed array size.
	 * @param out the buffer into which to write the data.
	 * @return the exclusive index of the last element in
	 *         {@code data} that got compressed.
	 * @throws IOException for obvious IO reasons
	 */
	@Override
	int compressUntil(final T[] data, final int from, final int length, final int until, final ByteWriter out) throws IOException;

	/**
	 * This method compresses {@code data}, starting (included) at the {@code from}th position,
	 * until the compressed data becomes larger than {@code until} on an item granularity.
	 * It is assumed that the items are increasing with respect to a global order {@code <}.
	 * 
	 * @param data the raw data chunk
	 * @param from the index of the first element to compress (included)
	 * @param until the maximum compressed array size
	 * @param out the buffer into which to write the data
	 * @return the index of the first item in {@code data} that was not compressed
	 * @throws IOException for obvious IO reasons
	 */
	@Override
	int compressUntil(final T[] data, final int from, final int until, final ByteWriter out) throws IOException;

	/**
	 * This method compresses items taken from {@code data}, up to approximately {@code count} items.
	 * It is assumed that the items are increasing with respect to a global order {@code <}.
	 * 
	 * @param data the source of the items
	 * @param count the number of items to compress
	 * @param out the buffer into which to write the data
	 * @return the result of the compression
	 * @throws IOException for obvious IO reasons
	 */
	@Override
	public int compressUntil(PeekingIterator<T> data, final int count, final ByteWriter out) throws IOException;
}
