package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A generic abstract superclass for {@link DataCompressor}'s that handles the common functionality of writing bytes
 * via the {@link ByteWriter} and managing compression boundaries.
 * </p>
 *
 * @param <T> the type being compressed by this {@link DataCompressor}.
 */
public abstract class AbstractDataCompressor<T> implements DataCompressor<T> {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDataCompressor.class);

	/**
	 * Compresses the value to the byte writer and if a boundary has been reached and data is lost we will reset
	 * the byte writer to the state before the write and return false.
	 *
	 * @param val the value to compress.
	 * @param to  the byte writer where the output will be written.
	 * @return true iff the value was successfully compressed and false if the boundary was reached before the entire value
	 *         could be written.
	 */
	public final boolean compress(T val, ByteWriter to) throws IOException {
		// The start position is kept so that an overflowing write can be undone, leaving the
		// writer as it was before the call.
		long prevpos = to.getPosition();
		compressTo(to, val);

		if (to.isOverflowed()) {
			to.setPosition(prevpos);

			return false;
		}

		return true;
	}

	@Override
	public void compress(final T[] values, ByteWriter to) throws IOException {
		compress(values, values.length, to);
	}

	@Override
	public void compress(final T[] vals, final int len, ByteWriter to) throws IOException {
		// With Integer.MAX_VALUE as the limit, only writer overflow stops the writing. The count
		// of values written is not passed back.
		compressUntil(vals, len, Integer.MAX_VALUE, to);
	}

	@Override
	public void compress(PeekingIterator<T> values, ByteWriter to) throws IOException {
		compressUntil(values, Integer.MAX_VALUE, to);
	}

	@Override
	public int compressUntil(T[] values, int num, int maxSize, ByteWriter to) throws IOException {
		return compressUntil(values, 0, num, maxSize, to);
	}

	@Override
	public int compressUntil(final T[] vals, int start, int end, int maxSize, ByteWriter to) throws IOException {
		return compressUntil(ArrayUtil.iterator(vals, start, end), maxSize, to);
	}

	@Override
	public int compressUntil(PeekingIterator<T> values, int maxSize, ByteWriter to) throws IOException {
		// The stop position is absolute and the check is >=. For example, from position 100 with
		// maxSize 50, a value ending at 150 is rejected, so at most 49 bytes are used.
		long stop = to.getPosition() + maxSize;

		if (!values.hasNext()) {
			return 0;
		}

		int count = 0;

		// The first value uses the standalone form. Values are peeked before next(), so a value
		// that does not fit stays in the iterator for the next call.
		T last = values.peek();
		long prevposition = to.getPosition();
		compressTo(to, last);

		if (to.isOverflowed() || to.getPosition() >= stop) {
			to.setPosition(prevposition);
			
			// The result is 0 when even the first value does not fit.
			return count;
		}

		++count;
		values.next();

		while (values.hasNext()) {
			T next = values.peek();

			prevposition = to.getPosition();
			compressTo(to, last, next);
			if (to.isOverflowed() || to.getPosition() >= stop) {
				to.setPosition(prevposition);
				
				break;
			}

			// last advances only for accepted values, so each delta is always taken from the value
			// actually written before it.
			last = values.next();

			count++;
		}

		return count;
	}

	/**
	 * An IOException is logged and yields an empty array rather than being thrown.
	 */
	public T[] decompress(byte[] bytes) {
		try {
			return decompress(new MemoryByteReader(bytes));
		}
		catch (IOException e) {
			LOG.warn("Problem decompressing " + bytes.length + " bytes", e);
			
			return array(0);
		}
	}

	public PeekingIterator<T> decompressLazy(byte[] bytes) {
		return decompressLazy(new MemoryByteReader(bytes));
	}

	@Override
	public T[] decompress(ByteReader bytes) throws IOException {
		final long length = bytes.length();

		// An exhausted reader yields an empty array. Otherwise the first value is read in the
		// standalone form, mirroring compressUntil.
		if (bytes.getPosition() >= length) {
			return array(0);
		}

		List<T> ret = Lists.newArrayList();

		T last = decompressFrom(bytes);
		ret.add(last);

		while (bytes.getPosition() < length) {
			last = decompressFrom(bytes, last);
			ret.add(last);
		}

		return ret.toArray(array(ret.size()));
	}

	@Override
	public PeekingIterator<T> decompressLazy(final ByteReader bytes) {
		return new PeekingIterator<T>() {
			// A null current marks the end, so decompressFrom must never return null. The first
			// value is read eagerly at construction.
			private T current = null;
			{
				advance();
			}

			private void advance() {
				try {
					if (bytes.getPosition() < bytes.length()) {
						if (current == null) {
							current = decompressFrom(bytes);
						}
						else {
							current = decompressFrom(bytes, current);
						}
					}
					else {
						current = null;
					}
				}
				catch (IOException e) {
					// Iterator methods cannot throw checked exceptions, so read failures surface
					// as RuntimeException.
					throw new RuntimeException("Unexpected error while decompressing ", e);
				}
			}

			@Override
			public boolean hasNext() {
				return current != null;
			}

			@Override
			public T peek() {
				// An exhausted iterator is caught here only when assertions are enabled.
				assert current != null;

				return current;
			}

			@Override
			public T next() {
				assert current != null;

				T temp = current;

				advance();

				return temp;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Compresses a single item after the previous item, {@code last}, in an existing stream of values.
	 *
	 * @param to the location to which the compressed form is written.
	 * @param last the previous values.
	 * @param val the current values.
	 * @throws IOException if there is a problem writing to the destination.
	 */
	protected abstract void compressTo(ByteWriter to, T last, T val) throws IOException;

	/**
	 * Compresses a single item.
	 * @param to the location to which the compressed form is written.
	 * @param val the current values.
	 * @throws IOException if there is a problem writing to the destination.
	 */
	protected abstract void compressTo(ByteWriter to, T val) throws IOException;

	/**
	 * Decompresses a single item from the given byte reader without a previous item.
	 * @param from the byte reader.
	 * @return the single decompressed value.
	 * @throws IOException if there is a problem reading from the reader.
	 */
	protected abstract T decompressFrom(ByteReader from) throws IOException;

	/**
	 * Decompresses the next item in an existing stream of values given a reader and the previous item.
	 * @param from the reader.
	 * @param last the previous item in the stream.
	 * @return the next decompressed value.
	 * @throws IOException if there is a problem reading from the reader.
	 */
	protected abstract T decompressFrom(ByteReader from, T last) throws IOException;

	/**
	 * Subclasses create the typed array, since a generic T[] cannot be instantiated here.
	 */
	protected abstract T[] array(int size);

	@Override
	public int uncompressedSize() {
		// Size queries default to UNKNOWN or UnsupportedOperationException unless a subclass
		// overrides them.
		return UNKNOWN;
	}

	@Override
	public int compressedMinSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int compressedMaxSize() {
		throw new UnsupportedOperationException();
	}
}
