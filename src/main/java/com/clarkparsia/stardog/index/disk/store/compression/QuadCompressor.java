package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * <p>
 *   This class holds compression logic common to quad compressors: the
 *   uncompressed serialization of a single quad, with its components read
 *   through a {@link QuadTransformer}.
 * </p>
 */
public abstract class QuadCompressor extends AbstractDataCompressor<Quad> {

	/**
	 * Maps quads to and from the X, Y, Z order used by this compressor.
	 */
	private final QuadTransformer transformer;

	/**
	 * Construct a new {@link QuadCompressor} with the provided {@code transformer}.
	 * 
	 * @param transformer the quad transformer.
	 */
	protected QuadCompressor(final QuadTransformer transformer) {
		this.transformer = transformer;
	}

	/**
	 * Return the X component of the provided {@code quad},
	 * according to the {@link QuadTransformer} that was used to construct this object.
	 * 
	 * @param quad the quad from which to extract the X component
	 * @return the X component of the provided {@code quad}
	 */
	protected long x(final Quad quad) {
		return transformer.getX(quad);
	}

	/**
	 * Return the Y component of the provided {@code quad},
	 * according to the {@link QuadTransformer} that was used to construct this object.
	 * 
	 * @param quad the quad from which to extract the Y component
	 * @return the Y component of the provided {@code quad}
	 */
	protected long y(final Quad quad) {
		return transformer.getY(quad);
	}

	/**
	 * Return the Z component of the provided {@code quad},
	 * according to the {@link QuadTransformer} that was used to construct this object.
	 * 
	 * @param quad the quad from which to extract the Z component
	 * @return the Z component of the provided {@code quad}
	 */
	protected long z(final Quad quad) {
		return transformer.getZ(quad);
	}

	/**
	 * Rebuilds a quad from components given in this compressor's X, Y, Z order; the transformer
	 * puts them back into the quad's own positions.
	 */
	protected Quad quad(final long x, final long y, final long z) {
		return transformer.create(x, y, z);
	}

	protected Quad quad(final long x, final long y, final long z, final long context) {
		return transformer.create(x, y, z, context);
	}

	@Override
	protected Quad[] array(final int size) {
		return new Quad[size];
	}

	@Override
	protected void compressTo(final ByteWriter to, final Quad quad) throws IOException {
		// Header 6 marks a quad with context and 7 one without. decompressFrom treats any byte
		// other than 6 as having no context, so the two methods must change together.
		to.writeByte(quad.hasContext() ? (byte) 6 : (byte) 7);
		to.writeVLong(x(quad));
		to.writeVLong(y(quad));
		to.writeVLong(z(quad));
		if (quad.hasContext()) {
			to.writeVLong(quad.getContext());
		}
	}

	@Override
	protected Quad decompressFrom(final ByteReader from) throws IOException {
		if (from.readByte() == 6) {
			// Java evaluates arguments left to right, so the reads happen in the written order X,
			// Y, Z, context.
			return quad(from.readVLong(), from.readVLong(), from.readVLong(), from.readVLong());
		} else {
			return quad(from.readVLong(), from.readVLong(), from.readVLong());
		}
	}

	@Override
	public int uncompressedSize() {
		return 32;
	}

	@Override
	public int compressedMaxSize() {
		// This reuses uncompressedSize, so changing that value changes both limits.
		return uncompressedSize();
	}

	@Override
	public String toString() {
		// Prints the order name of the transformer, such as "SPO".
		return transformer.toString();
	}
}
