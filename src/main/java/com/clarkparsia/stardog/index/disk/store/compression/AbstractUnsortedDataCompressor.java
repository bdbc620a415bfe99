package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * Each value is written and read on its own, without reference to the previous one, so any entry
 * decodes independently.
 */
public abstract class AbstractUnsortedDataCompressor<T> extends AbstractDataCompressor<T> implements UnsortedDataCompressor<T> {
	@Override
	protected void compressTo(ByteWriter to, T last, T val) throws IOException {
		// default does not consider differences between values at all
		compressTo(to, val);
	}

	@Override
	protected T decompressFrom(ByteReader from, T last) throws IOException {
		// same as above
		return decompressFrom(from);
	}
}
