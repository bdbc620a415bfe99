/*
 * Factories for the quad compressors used by bindexes. The unsorted variant wraps
 * UnsortedQuadCompressor, and the sorted variant encodes each quad against the previous one. Each
 * sorted entry is one type byte followed by VLongs. Markers -128 to -121 select which fields are
 * written, and bytes -120 to 127 carry a small y delta inline for quads without a context.
 * Decoding reads that byte and rebuilds the quad from the previous one.
 */
package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * <p>
 * Implementation components of {@link QuadCompressor} for a bindex.
 * </p>
 */
public class BindexCompressor {

	public static UnsortedDataCompressor<Quad> unsorted(QuadTransformer t) {
		return new UnsortedQuadCompressor(t);
	}

	public static SortedDataCompressor<Quad> sorted(QuadTransformer t) {
		return new SortedBindexCompressor(t);
	}

	private static class SortedBindexCompressor extends QuadCompressor implements SortedDataCompressor<Quad> {
		public SortedBindexCompressor(final QuadTransformer transformer) {
			super(transformer);
		}

		@Override
		public int compressedMinSize() {
			return 2;
		}

		// y deltas of 1..248 are stored as the bytes -120..127, above the type markers
		private final byte encodeDelta(int delta) {
			// Example: a delta of 5 becomes byte -116, and decodeDelta(-116) gives back 5.
			return (byte)(delta - 121);
		}

		private final int decodeDelta(byte delta) {
			return delta + 121;
		}

		/**
		 * decompressFrom switches on these eight values; any other byte is read as an inline y
		 * delta, so they must stay below -120.
		 */
		public static final byte TRIPLE = (byte) -128;
		public static final byte QUAD = (byte) -127;
		public static final byte QUADTX = (byte) -126;
		public static final byte TRIPLEY = (byte) -125;
		public static final byte QUADY = (byte) -124;
		public static final byte QUADYTX = (byte) -123;
		public static final byte TRIPLEZ = (byte) -122;
		public static final byte QUADZ = (byte) -121;

		@Override
		protected void compressTo(ByteWriter to, final Quad last, final Quad v) throws IOException {
			// x
			if (x(v) == x(last)) {
				// y
				if (y(v) == y(last)) {
					// z
					if (last.hasContext()) {
						if (v.hasContext()) {
							if (last.getContext() == v.getContext()) {
								// no write!
								return;
							}

							// Reached when the context changed, or when the previous quad had
							// none; z and the new context are both written.
							to.writeByte(QUADZ);

							to.writeVLong(z(v));
							to.writeVLong(v.getContext());
						}
						else {
							// The previous quad had a context but this one has none; TRIPLEZ
							// decodes as a quad without a context.
							to.writeByte(TRIPLEZ);

							to.writeVLong(z(v));
						}
					}
					else if (v.hasContext()) {
						to.writeByte(QUADZ);

						to.writeVLong(z(v));
						to.writeVLong(v.getContext());
					} 
					else {
						// same x and y and neither has a context: nothing is written
						return;
					}
				}
				else {
					// Only y changes from here on, so x is never written and the decoder copies it
					// from the previous quad.
					long delta = y(v) - y(last);
					
					if (v.hasContext()) {
						if (last.hasContext() && last.getContext() == v.getContext()) {
							// The TX markers leave out the context, and the decoder takes
							// last.getContext() instead, which saves one VLong.
							to.writeByte(QUADYTX);
							
							to.writeVLong(delta);
							to.writeVLong(z(v));
						}
						else {
							to.writeByte(QUADY);
							
							to.writeVLong(delta);
							to.writeVLong(z(v));
							
							to.writeVLong(v.getContext());
						}
					}
					else {
						// Only quads without a context use the inline form; for example, y going
						// from 10 to 15 writes byte -116 followed by z.
						if (delta <= 248L) {
							to.writeByte(encodeDelta((int) delta));
							
							to.writeVLong(z(v));
						}
						else {
							to.writeByte(TRIPLEY);
							
							to.writeVLong(delta);
							to.writeVLong(z(v));
						}
					}
				}
			}
			else {
				// When x changes, y and z are written in full rather than as deltas, since they
				// restart under a new x.
				long delta = x(v) - x(last);
				
				if (v.hasContext()) {
					if (last.hasContext() && last.getContext() == v.getContext()) {
						to.writeByte(QUADTX);
						to.writeVLong(delta);
						to.writeVLong(y(v));
						to.writeVLong(z(v));
						
					}
					else {
						to.writeByte(QUAD);
						to.writeVLong(delta);
						to.writeVLong(y(v));
						to.writeVLong(z(v));
						to.writeVLong(v.getContext());
					}
				}
				else {
					to.writeByte(TRIPLE);
					to.writeVLong(delta);
					to.writeVLong(y(v));
					to.writeVLong(z(v));
				}
			}
		}

		@Override
		protected Quad decompressFrom(ByteReader from, final Quad last) throws IOException {
			byte type = from.readByte();

			switch (type) {
				case TRIPLE:
					return quad(x(last) + from.readVLong(), from.readVLong(), from.readVLong());
				case QUAD:
					return quad(x(last) + from.readVLong(), from.readVLong(), from.readVLong(), from.readVLong());
				case QUADTX:
					return quad(x(last) + from.readVLong(), from.readVLong(), from.readVLong(), last.getContext());
				case TRIPLEY:
					return quad(x(last), y(last) + from.readVLong(), from.readVLong());
				case QUADY:
					return quad(x(last), y(last) + from.readVLong(), from.readVLong(), from.readVLong());
				case QUADYTX:
					return quad(x(last), y(last) + from.readVLong(), from.readVLong(), last.getContext());
				case TRIPLEZ:
					return quad(x(last), y(last), from.readVLong());
				case QUADZ:
					return quad(x(last), y(last), from.readVLong(), from.readVLong());
				default:
					// Inline form written above: x is copied, and y is the previous y plus the
					// decoded delta.
					return quad(x(last), y(last) + decodeDelta(type), from.readVLong());
			}
		}
	}
}
