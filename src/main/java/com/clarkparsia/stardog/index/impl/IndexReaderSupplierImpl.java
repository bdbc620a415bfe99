/*
 * Supplies one fixed reader, wrapped at construction so that a caller closing what get returns
 * leaves the underlying reader open.
 */
package com.clarkparsia.stardog.index.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexReaderSupplier;

public final class IndexReaderSupplierImpl implements IndexReaderSupplier {

	private final IndexReader reader;

	public IndexReaderSupplierImpl(final IndexReader reader) {
		this.reader = new UncloseableIndexReader(reader);
	}

	public boolean isOpen() {
		return reader.isOpen();
	}

	/**
	 * {@inheritDoc}
	 */
	public IndexReader get() {
		return reader;
	}
}
