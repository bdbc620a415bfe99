package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.TripleImpl;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * This class contains utility methods for creating triple compressors.
 */
public class UnindexCompressor {

	/**
	 * Creates a compressor for unsorted triples.
	 * 
	 * @return the unsorted compressor
	 */
	public static UnsortedDataCompressor<Triple> unsorted() {
		return new UnsortedTripleCompressor();
	}

	/**
	 * Creates a compressor for sorted triples.
	 * 
	 * @return the sorted compressor
	 */
	public static SortedDataCompressor<Triple> sorted() {
		return new DeltaTripleCompressor();
	}

	//*************************************************************************
	//
	// PRIVATE CLASSES
	//
	//*************************************************************************

	/**
	 * Uncompressed serialization of a single triple, shared by the triple compressors.
	 */
	private abstract static class AbstractTripleCompressor extends AbstractDataCompressor<Triple> {

		@Override
		protected Triple[] array(final int size) {
			return new Triple[size];
		}

		@Override
		protected void compressTo(ByteWriter to, Triple triple) throws IOException {
			// Same header scheme as quads: 6 means a context follows X and Y, and 7 means none.
			// decompressFrom treats any byte other than 6 as having no context.
			to.writeByte(triple.hasContext() ? (byte) 6 : (byte) 7);
			to.writeVLong(triple.getX());
			to.writeVLong(triple.getY());
			if (triple.hasContext()) {
				to.writeVLong(triple.getContext());
			}
		}

		@Override
		protected Triple decompressFrom(ByteReader from) throws IOException {
			if (from.readByte() == 6) {
				// Arguments are read left to right: X, Y, then the context.
				return new TripleImpl(from.readVLong(), from.readVLong(), from.readVLong());
			} else {
				return new TripleImpl(from.readVLong(), from.readVLong());
			}
		}

		@Override
		public int uncompressedSize() {
			return 24;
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
	 * <p>
	 * This class compresses a sorted list of triples, each one relative to the previous one.
	 * A header byte tells the kind of entry: a change of X is written as a delta (stored in
	 * the header byte itself when it is small and there is no context), followed by Y and
	 * the context when needed; an unchanged X is followed by Y and the context when needed.
	 * </p>
	 */
	private static class DeltaTripleCompressor extends AbstractTripleCompressor implements SortedDataCompressor<Triple> {
		private DeltaTripleCompressor() { /* Hide constructor */}

		/**
		 * Stores a small X delta in a single header byte.
		 * 
		 * @return the header byte
		 */
		private final byte encodeDelta(final int delta) {
			// Deltas 1..251 map to bytes -123..127, clear of the tags -128..-124. Sorted input
			// keeps the delta at least 1 when X changes. Example: delta 5 encodes as -119.
			return (byte) (delta - 124);
		}

		private final int decodeDelta(final byte compressed) {
			// Inverse of encodeDelta: byte -119 gives -119 + 124 = 5.
			return compressed + 124;
		}

		/**
		 * Header tags: -128 is an X delta without context, -127 an X delta with a new context, and
		 * -126 an X delta keeping the context of prev. -125 is the same X with the context
		 * dropped, and -124 the same X with a new context. Every other byte is a small X delta. Y
		 * is always written in full after the header and any delta.
		 */
		@Override
		protected void compressTo(final ByteWriter writer, final Triple prev, final Triple next) throws IOException {
			// X stays the same as the previous triple.
			if (next.getX() == prev.getX()) {
				if (prev.hasContext()) {
					if (next.hasContext()) {
						// x is the same and no delta on the context.
						if (prev.getContext() == next.getContext()) {
							// nothing is written
							return;
						} else {
							// write y and the new context.
							writer.writeByte((byte) -124);
							writer.writeVLong(next.getY());
							writer.writeVLong(next.getContext());
						}
					} else {
						// Remove context.
						writer.writeByte((byte) -125);
						writer.writeVLong(next.getY());
					}
				} else {
					// Add context.
					if (next.hasContext()) {
						writer.writeByte((byte) -124);
						writer.writeVLong(next.getY());
						writer.writeVLong(next.getContext());
					} else {
						return;
					}
				}
			} else {
				// get x difference
				final long d = next.getX() - prev.getX();
				if (next.hasContext()) {
					if (prev.hasContext() && prev.getContext() == next.getContext()) {
						writer.writeByte((byte) -126);
						writer.writeVLong(d);
						writer.writeVLong(next.getY());
					} else {
						writer.writeByte((byte) -127);
						writer.writeVLong(d);
						writer.writeVLong(next.getY());
						writer.writeVLong(next.getContext());
					}
				} else {
					// The one-byte delta is used only without context, and Y is still written
					// after it.
					if (d <= 251) {
						writer.writeByte(encodeDelta((int) d));
						writer.writeVLong(next.getY());
					} else {
						writer.writeByte((byte) -128);
						writer.writeVLong(d);
						writer.writeVLong(next.getY());
					}
				}
			}
		}

		@Override
		protected Triple decompressFrom(final ByteReader from, final Triple prev) throws IOException {
			final byte header = from.readByte();
			switch (header) {
				case -128:
					return new TripleImpl(prev.getX() + from.readVLong(), from.readVLong());
				case -127:
					return new TripleImpl(prev.getX() + from.readVLong(), from.readVLong(), from.readVLong());
				case -126:
					// Takes the context from prev, so prev must be the triple decoded just before
					// this one.
					return new TripleImpl(prev.getX() + from.readVLong(), from.readVLong(), prev.getContext());
				case -125:
					return new TripleImpl(prev.getX(), from.readVLong());
				case -124:
					return new TripleImpl(prev.getX(), from.readVLong(), from.readVLong());
				default:
					return new TripleImpl(prev.getX() + decodeDelta(header), from.readVLong());
			}
		}
	}

	/**
	 * Writes every triple in uncompressed form, ignoring the previous one.
	 */
	private static class UnsortedTripleCompressor extends AbstractTripleCompressor implements UnsortedDataCompressor<Triple> {

		private UnsortedTripleCompressor() { /* Hide constructor */}

		@Override
		protected void compressTo(ByteWriter writer, Triple prev, Triple next) throws IOException {
			// Ignores prev, so each entry stands alone and decodes without the entries before it,
			// and the input need not be sorted.
			compressTo(writer, next);
		}

		@Override
		protected Triple decompressFrom(ByteReader from, Triple prev) throws IOException {
			// Reads the full form written by compressTo; prev is not used.
			return decompressFrom(from);
		}
	}
}
