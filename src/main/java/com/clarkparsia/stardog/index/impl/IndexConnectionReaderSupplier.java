/*
 * Supplies index readers backed by a connection: each get call asks the connection for its reader,
 * and isOpen reports the connection's own open state.
 */
package com.clarkparsia.stardog.index.impl;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexReaderSupplier;

public final class IndexConnectionReaderSupplier implements IndexReaderSupplier {

	private final IndexConnection connection;

	public IndexConnectionReaderSupplier(final IndexConnection theConnection) {
		connection = theConnection;
	}

	/**
	 * {@inheritDoc}
	 */
	public IndexReader get() {
		return connection.getReader();
	}

	public boolean isOpen() {
		return connection.isOpen();
	}
}
