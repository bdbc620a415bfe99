package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * <p>
 * This class compresses an unsorted list of arbitrary quads by writing each quad
 * in uncompressed form, ignoring the previous one.
 * </p>
 * 
 */
public class UnsortedQuadCompressor extends QuadCompressor implements UnsortedDataCompressor<Quad> {
	protected UnsortedQuadCompressor(final QuadTransformer transformer) {
		super(transformer);
	}

	@Override
	protected void compressTo(final ByteWriter writer, final Quad prev, final Quad next) throws IOException {
		// Ignores prev: every quad is written in the full header form, so input order does not
		// matter and any entry decodes on its own.
		compressTo(writer, next);
	}

	@Override
	protected Quad decompressFrom(final ByteReader from, final Quad prev) throws IOException {
		// Reads the full form written by compressTo; prev is not needed.
		return decompressFrom(from);
	}
}
