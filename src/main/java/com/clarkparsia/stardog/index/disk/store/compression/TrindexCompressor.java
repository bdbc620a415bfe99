/*
 * Builds the compressors for three-component quad orders: an unsorted one that writes each quad
 * whole, and a delta one for sorted input. The delta compressor encodes each quad against the
 * previous one. It picks one header byte from which of X, Y, Z changes first and whether the
 * context is new, reused or absent, then writes only the needed values as variable-length longs.
 * Its decoder switches on that header and rebuilds the quad from the previous one through the same
 * transformer, so both sides must keep the same codes and value order.
 */
package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * <p>
 *   This class provides methods to get ready-to-use trindex compressors for quads.
 * </p>
 */
public class TrindexCompressor {

	/**
	 * Creates a compressor for unsorted quads.
	 *
	 * @param transformer the transformer giving the component order
	 * @return the unsorted compressor
	 */
	public static UnsortedDataCompressor<Quad> unsorted(final QuadTransformer transformer) {
		return new UnsortedQuadCompressor(transformer);
	}

	/**
	 * Creates a compressor for sorted quads.
	 *
	 * @param transformer the transformer giving the component order
	 * @return the sorted compressor
	 */
	public static SortedDataCompressor<Quad> sorted(final QuadTransformer transformer) {
		// The sorted compressor expects quads increasing in the transformer's X, Y, Z order, so
		// the first component that changes has a positive difference.
		return new DeltaQuadCompressor(transformer);
	}

	/**
	 * Compresses each quad of a sorted stream as a delta from the previous quad.
	 */
	private static class DeltaQuadCompressor extends QuadCompressor implements SortedDataCompressor<Quad> {

		protected DeltaQuadCompressor(final QuadTransformer transformer) {
			super(transformer);
		}

		@Override
		public int compressedMinSize() {
			return 3;
		}

		// small Z deltas are stored directly in the header byte
		private byte encodeDelta(final int delta) {
			// Maps Z deltas 1 to 245 onto header bytes -117 to 127, which stay clear of the
			// reserved codes -128 to -118; a delta of 5 becomes header -113.
			return (byte) (delta - 118);
		}

		private int decodeDelta(final byte b) {
			// Reverses encodeDelta: header -113 gives 5.
			return b + 118;
		}

		@Override
		protected void compressTo(final ByteWriter writer, final Quad prev, final Quad next) throws IOException {
			// X, then Y, then Z are compared, so the first differing component picks the header;
			// the components after it are written in full rather than as deltas.
			if (x(next) == x(prev)) {
				if (y(next) == y(prev)) {
					if (z(next) == z(prev)) {
						if (prev.hasContext()) {
							if (next.hasContext()) {
								if (prev.getContext() == next.getContext()) {
									// same quad, nothing to write
								} else {
									// X, Y and Z are unchanged but the context differs, so header
									// -119 carries only the new context.
									writer.writeByte((byte) -119);
									writer.writeVLong(next.getContext());
								}
							} else {
								// context removed
								writer.writeByte((byte) -118);
							}
						} else {
							if (next.hasContext()) {
								writer.writeByte((byte) -119);
								writer.writeVLong(next.getContext());
							} else {
								return;
							}
						}
					} else {
						final long d = z(next) - z(prev);

						if (next.hasContext()) {
							if (prev.hasContext() && prev.getContext() == next.getContext()) {
								writer.writeByte((byte) -120);
								writer.writeVLong(d);
							} else {
								writer.writeByte((byte) -121);
								writer.writeVLong(d);
								writer.writeVLong(next.getContext());
							}
						} else {
							// Without a context, a Z delta up to 245 fits in the header byte
							// alone; a quad that drops the previous context also lands here,
							// because the decoder builds it without one.
							if (d <= 245) {
								// small increment of Z, we use a
								// single byte to store it.
								writer.writeByte(encodeDelta((int) d));
							} else {
								writer.writeByte((byte) -122);
								writer.writeVLong(d);
							}
						}
					}
				} else {
					final long d = y(next) - y(prev);
					if (next.hasContext()) {
						if (prev.hasContext() && prev.getContext() == next.getContext()) {
							writer.writeByte((byte) -123);
							writer.writeVLong(d);
							writer.writeVLong(z(next));
						} else {
							writer.writeByte((byte) -124);
							writer.writeVLong(d);
							writer.writeVLong(z(next));
							writer.writeVLong(next.getContext());
						}
					} else {
						writer.writeByte((byte) -125);
						writer.writeVLong(d);
						writer.writeVLong(z(next));
					}
				}
			} else {
				final long d = x(next) - x(prev);
				if (next.hasContext()) {
					// An X change uses -128 with no context, -127 with a new context, or -126 when
					// the previous context is reused and not written.
					if (prev.hasContext() && prev.getContext() == next.getContext()) {
						writer.writeByte((byte) -126);
						writer.writeVLong(d);
						writer.writeVLong(y(next));
						writer.writeVLong(z(next));
					} else {
						writer.writeByte((byte) -127);
						writer.writeVLong(d);
						writer.writeVLong(y(next));
						writer.writeVLong(z(next));
						writer.writeVLong(next.getContext());
					}
				} else {
					writer.writeByte((byte) -128);
					writer.writeVLong(d);
					writer.writeVLong(y(next));
					writer.writeVLong(z(next));
				}
			}
		}

		@Override
		protected Quad decompressFrom(final ByteReader from, final Quad prev) throws IOException {
			final byte header = from.readByte();

			switch (header) {
				case -128:
					// Java evaluates arguments left to right, so the readVLong calls read the
					// delta, Y, Z and context in the order compressTo wrote them.
					return quad(x(prev) + from.readVLong(), from.readVLong(), from.readVLong());
				case -127:
					return quad(x(prev) + from.readVLong(), from.readVLong(), from.readVLong(), from.readVLong());
				case -126:
					return quad(x(prev) + from.readVLong(), from.readVLong(), from.readVLong(), prev.getContext());
				case -125:
					return quad(x(prev), y(prev) + from.readVLong(), from.readVLong());
				case -124:
					return quad(x(prev), y(prev) + from.readVLong(), from.readVLong(), from.readVLong());
				case -123:
					return quad(x(prev), y(prev) + from.readVLong(), from.readVLong(), prev.getContext());
				case -122:
					return quad(x(prev), y(prev), z(prev) + from.readVLong());
				case -121:
					return quad(x(prev), y(prev), z(prev) + from.readVLong(), from.readVLong());
				case -120:
					return quad(x(prev), y(prev), z(prev) + from.readVLong(), prev.getContext());
				case -119:
					return quad(x(prev), y(prev), z(prev), from.readVLong());
				case -118:
					return quad(x(prev), y(prev), z(prev));
				default:
					// Any header outside -128 to -118 is a one-byte Z delta for a quad without a
					// context.
					return quad(x(prev), y(prev), z(prev) + decodeDelta(header));
			}
		}
	}
}
