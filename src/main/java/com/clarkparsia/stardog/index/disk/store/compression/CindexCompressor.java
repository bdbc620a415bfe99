/*
 * Factories for compressors of ContextCount values. The sorted and unsorted variants both encode
 * each value on its own, without reference to the previous one. An entry is marker 6 followed by
 * count and context, or marker 7 followed by count only. The decoder treats any marker other than
 * 6 as having no context and gives the context as -1L.
 */
package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.ContextCountImpl;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * <p>
 * Compressors for the context counts of a cindex.
 * </p>
 */
public class CindexCompressor {

	public static UnsortedDataCompressor<ContextCount> unsorted() {
		return new UnsortedContextCountCompressor();
	}

	public static SortedDataCompressor<ContextCount> sorted() {
		return new SortedContextCountCompressor();
	}

	private static abstract class ContextCountCompressorBase extends AbstractDataCompressor<ContextCount> {
		@Override
		protected void compressTo(final ByteWriter to, final ContextCount val) throws IOException {
			if (val.hasContext()) {
				// Example: count 3 with context 42 writes byte 6, VLong 3 and VLong 42.
				to.writeByte((byte) 6);
				to.writeVLong(val.getCount());
				to.writeVLong(val.getContext());
			}
			else {
				to.writeByte((byte) 7);
				to.writeVLong(val.getCount());
			}
		}

		@Override
		protected ContextCount[] array(final int num) {
			return new ContextCount[num];
		}

		@Override
		protected ContextCount decompressFrom(final ByteReader from) throws IOException {
			byte type = from.readByte();

			if (type == (byte) 6) {
				return new ContextCountImpl(from.readVLong(), from.readVLong());
			}
			else {
				// Any byte other than 6 lands here, so the stream does not check for marker 7.
				return new ContextCountImpl(from.readVLong(), -1L);
			}
		}

		@Override
		public int uncompressedSize() {
			// 24 bytes, which compressedMaxSize also returns as its upper bound.
			return 8 * 3;
		}

		@Override
		public int compressedMinSize() {
			return 2;
		}

		@Override
		public int compressedMaxSize() {
			return uncompressedSize();
		}
	}

	/**
	 * Ignores last, so its output is identical to the sorted variant below; only the marker
	 * interface differs.
	 */
	private static class UnsortedContextCountCompressor extends ContextCountCompressorBase implements UnsortedDataCompressor<ContextCount> {
		@Override
		protected void compressTo(final ByteWriter to, final ContextCount last, final ContextCount val) throws IOException {
			compressTo(to, val);
		}

		@Override
		protected ContextCount decompressFrom(final ByteReader from, final ContextCount last) throws IOException {
			return decompressFrom(from);
		}
	}

	private static class SortedContextCountCompressor extends ContextCountCompressorBase implements SortedDataCompressor<ContextCount> {
		@Override
		protected void compressTo(final ByteWriter to, final ContextCount last, final ContextCount val) throws IOException {
			compressTo(to, val);
		}

		@Override
		protected ContextCount decompressFrom(final ByteReader from, final ContextCount last) throws IOException {
			return decompressFrom(from);
		}
	}
}
