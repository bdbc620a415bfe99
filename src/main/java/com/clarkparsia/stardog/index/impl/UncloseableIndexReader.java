/*
 * Forwards reader calls through the delegating base class but turns close into a no-op, so the
 * wrapped reader stays open.
 */
package com.clarkparsia.stardog.index.impl;

import com.clarkparsia.stardog.index.DelegatingIndexReader;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexReader;

public final class UncloseableIndexReader extends DelegatingIndexReader {

	public UncloseableIndexReader(final IndexReader reader) {
		super(reader);
	}

	public void close() throws IndexException {
		// NO-OP
	}
}
